/*
 * Runs the transform-key policy without a real gateway: run reads a JSON configuration into the
 * policy, wraps each key=content record in a proxy Kafka message and hands the policy a proxy
 * context. The request pass runs before the response pass over the same message objects, so the
 * response pass sees keys set in the request pass.
 */
package com.mineza.policy.kafka.transformkey;

// Does the Kafka gateway's part, which can't run here.
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.policy.kafka.transformkey.configuration.KafkaTransformKeyPolicyConfiguration;
import io.gravitee.el.TemplateEngine;
import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.context.kafka.*;
import io.gravitee.gateway.reactive.api.el.EvaluableMessage;
import io.gravitee.gateway.reactive.api.message.kafka.KafkaMessage;
import io.reactivex.rxjava3.core.*;
import java.lang.reflect.*;
import java.util.*;

public class KafkaGateway {

  public static void main(String[] args) throws Exception {
    run(args[0], Arrays.copyOfRange(args, 1, args.length)).forEach(System.out::println);
    System.exit(0);
  }

  public static List<String> run(String configuration, String... records) throws Exception {
    KafkaTransformKeyPolicy policy = new KafkaTransformKeyPolicy(new ObjectMapper().readValue(configuration, KafkaTransformKeyPolicyConfiguration.class));
    List<KafkaMessage> messages = new ArrayList<>();
    for (String record : records) {
      // Splits only at the first '=', so "k=a=b" gives key k and content "a=b"; a record with no
      // '=' makes keyValue[1] throw.
      String[] keyValue = record.split("=", 2);
      // A mutable copy, so setters can overwrite a field, even with null.
      Map<String, Object> fields = new HashMap<>(Map.of("key", Buffer.buffer(keyValue[0]), "content", Buffer.buffer(keyValue[1])));
      // A call without arguments returns the field named after the method; a one-argument call
      // stores its argument under that name and returns the message.
      messages.add(proxy(KafkaMessage.class, (message, method, args) -> {
        if (args == null) {
          return fields.get(method.getName());
        }
        fields.put(method.getName(), args[0]);
        return message;
      }));
    }
    List<String> lines = new ArrayList<>();
    KafkaMessageExecutionContext ctx = proxy(KafkaMessageExecutionContext.class, (context, method, args) -> switch (method.getName()) {
      // Every abstract call on this context, such as an interrupt, is logged with its first
      // argument and completes at once.
      case "executionContext" -> proxy(KafkaExecutionContext.class, (executionContext, interruptWith, errors) -> {
        lines.add("interrupted with " + errors[0]);
        return Completable.complete();
      });
      case "getTemplateEngine" -> {
        TemplateEngine templateEngine = TemplateEngine.templateEngine();
        templateEngine.getTemplateContext().setVariable("message", new EvaluableMessage((KafkaMessage) args[0]));
        yield templateEngine;
      }
      // Any other method yields a proxy that pipes all messages through the transformer passed
      // first and logs this method's name with each resulting key, e.g. "request a".
      default -> proxy(method.getReturnType(), (phase, onMessages, transformer) -> Flowable.fromIterable(messages)
        .compose((FlowableTransformer<KafkaMessage, KafkaMessage>) transformer[0])
        .doOnNext(message -> lines.add(method.getName() + " " + message.key()))
        .ignoreElements());
    });
    // An error becomes a line instead of being thrown.
    policy.onMessageRequest(ctx).andThen(policy.onMessageResponse(ctx)).blockingSubscribe(() -> {}, error -> lines.add(error.getMessage()));
    return lines;
  }

  /**
   * Default interface methods run their own bodies, so only abstract methods reach the handler.
   */
  private static <T> T proxy(Class<T> type, InvocationHandler handler) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) ->
      method.isDefault() ? InvocationHandler.invokeDefault(proxy, method, args) : handler.invoke(proxy, method, args)
    ));
  }
}
