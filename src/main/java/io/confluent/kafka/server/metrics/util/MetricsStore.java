package io.confluent.kafka.server.metrics.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.common.metrics.Metrics;

/** The {@link Metrics} of each broker in this process, by broker session uuid. */
public final class MetricsStore {
  private static final Map<String, Metrics> METRICS = new ConcurrentHashMap<>();

  private MetricsStore() {
  }

  /** Register a broker's metrics under its session uuid. */
  public static void put(String brokerSessionUuid, Metrics metrics) {
    METRICS.put(brokerSessionUuid, metrics);
  }

  /** @return the metrics registered under the uuid, or null */
  public static Metrics get(String brokerSessionUuid) {
    return METRICS.get(brokerSessionUuid);
  }
}
