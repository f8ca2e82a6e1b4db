/*
 * Checks through KafkaGateway that keys come from message content in both passes, that a null
 * result keeps the old key, and how a failed evaluation is handled.
 */
package com.mineza.policy.kafka.transformkey;

import static org.junit.Assert.assertEquals;

import java.util.List;
import org.junit.Test;

public class KafkaTransformKeyPolicyTest {

  @Test
  public void setsKeysFromContentAndKeepsThoseThatEvaluateToNull() throws Exception {
    assertEquals(List.of("request a", "request y", "response a", "response y"),
      KafkaGateway.run("{\"key\":\"{#message.content == 'x' ? null : #message.content}\"}", "a=x", "b=y"));
  }

  @Test
  public void failedEvaluationNullsKeysOrInterrupts() throws Exception {
    String key = "{\"key\":\"{#message.content.foo()}\"";
    assertEquals(List.of("request null", "response null"), KafkaGateway.run(key + ",\"setUnresolvedKeysToNull\":true}", "a=x"));
    // Without setUnresolvedKeysToNull the failure interrupts; only the line count and the first
    // line are checked.
    List<String> lines = KafkaGateway.run(key + "}", "a=x");
    assertEquals(2, lines.size());
    assertEquals("interrupted with INVALID_REQUEST", lines.get(0));
  }
}
