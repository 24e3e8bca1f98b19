package io.confluent.databalancer.metrics;

import java.util.Map;
import java.util.function.Supplier;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.Gauge;
import org.apache.kafka.common.metrics.Metrics;

/**
 * Registers gauges in a kafka-clients {@link Metrics}, grouped by the simple name of the class
 * that owns them.
 */
public class GeneralSBCMetricsRegistry {
  private final Metrics metrics;

  public GeneralSBCMetricsRegistry(Metrics metrics) {
    this.metrics = metrics;
  }

  /**
   * Register a gauge whose value is the supplier's. A gauge already registered under the same name,
   * group and tags is kept.
   */
  public <T> void newGauge(Class<?> owner, String name, Supplier<T> supplier, Map<String, String> tags) {
    MetricName metricName = metrics.metricName(name, owner.getSimpleName(), tags);
    metrics.addMetricIfAbsent(metricName, null, (Gauge<T>) (config, now) -> supplier.get());
  }
}
