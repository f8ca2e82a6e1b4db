/*
 * Holds the key expression and the flag that nulls keys on failure; both default to null and
 * false.
 */
package com.mineza.policy.kafka.transformkey.configuration;

import io.gravitee.policy.api.PolicyConfiguration;

public record KafkaTransformKeyPolicyConfiguration(String key, boolean setUnresolvedKeysToNull)
  implements PolicyConfiguration {
  public KafkaTransformKeyPolicyConfiguration() {
    this(null, false);
  }
}
