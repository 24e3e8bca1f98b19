package io.confluent.kafka.multitenant.utils;

import java.util.Map;
import java.util.Objects;

/** Reads authentication settings from a plug-in's configs. */
public final class AuthUtils {
  public static final String BROKER_SESSION_UUID_CONFIG = "broker.session.uuid";

  private AuthUtils() {
  }

  /** @return the broker session uuid in the configs, or null where it is not set */
  public static String getBrokerSessionUuid(Map<String, ?> configs) {
    return Objects.toString(configs.get(BROKER_SESSION_UUID_CONFIG), null);
  }
}
