/*
 * Replaces the key of each Kafka message flowing through the gateway, in both directions, with the
 * result of a configured template expression evaluated against that message. Request and response
 * hooks share one transform that sets the key on success. When evaluation fails, the configuration
 * chooses between nulling the key and interrupting the exchange with an invalid-request error.
 */
package com.mineza.policy.kafka.transformkey;

import com.mineza.policy.kafka.transformkey.configuration.KafkaTransformKeyPolicyConfiguration;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.context.kafka.KafkaMessageExecutionContext;
import io.gravitee.gateway.reactive.api.message.kafka.KafkaMessage;
import io.gravitee.gateway.reactive.api.policy.kafka.KafkaPolicy;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;

import lombok.extern.slf4j.Slf4j;

import org.apache.kafka.common.protocol.Errors;

@Slf4j
public class KafkaTransformKeyPolicy implements KafkaPolicy {

  private final KafkaTransformKeyPolicyConfiguration configuration;

  public KafkaTransformKeyPolicy(KafkaTransformKeyPolicyConfiguration configuration) {
    this.configuration = configuration;
  }

  @Override
  public String id() {
    return "kafka-transform-key";
  }

  @Override
  public Completable onMessageRequest(KafkaMessageExecutionContext ctx) {
    return ctx.request().onMessage(message -> transformMessageKey(ctx, message));
  }

  @Override
  public Completable onMessageResponse(KafkaMessageExecutionContext ctx) {
    return ctx.response().onMessage(message -> transformMessageKey(ctx, message));
  }

  /**
   * A template engine is built from this message so the expression can read it. The result emits
   * the same mutated message once the key step completes, or errors.
   */
  private Maybe<KafkaMessage> transformMessageKey(KafkaMessageExecutionContext ctx, KafkaMessage kafkaMessage) {
    return ctx
      .getTemplateEngine(kafkaMessage)
      .eval(configuration.key(), String.class)
      .flatMapCompletable(newKey -> {
        // If evaluation succeeds with no value, flatMapCompletable completes without reaching
        // here, so the original key is kept.
        kafkaMessage.key(Buffer.buffer(newKey));
        return Completable.complete();
      })
      .onErrorResumeNext(error -> {
        if (configuration.setUnresolvedKeysToNull()) {
          log.debug("Key expression evaluation failed, setting key to null: {}", error.getMessage());
          kafkaMessage.key((Buffer) null);

          return Completable.complete();
        } else {
          log.debug("Key expression evaluation failed, throwing error: {}", error.getMessage());
          // The interruption is set before the error is returned, and the error skips andThen, so
          // the message is not emitted.
          ctx.executionContext().interruptWith(Errors.INVALID_REQUEST);
          return Completable.error(error);
        }
      })
      // Returns the message.
      .andThen(Maybe.just(kafkaMessage));
  }
}
