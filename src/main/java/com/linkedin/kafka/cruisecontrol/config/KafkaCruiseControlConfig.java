/*
 * Declares the seven executor settings with their types and defaults and parses a map of values
 * against them. Each parsed config gets one UpdatableExecutionConstraints, built from that config.
 * Without overrides, a broker gets 5 moves in any role, 5 as a source and 5 as a destination, and
 * the dynamic executor is off with empty bound lists.
 */
package com.linkedin.kafka.cruisecontrol.config;

import com.linkedin.kafka.cruisecontrol.executor.UpdatableExecutionConstraints;

import java.util.Collections;
import java.util.Map;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.ConfigDef.Importance;
import org.apache.kafka.common.config.ConfigDef.Type;

/**
 * The configuration of the executor's per-broker movement limits. It defines the keys that
 * {@link com.linkedin.kafka.cruisecontrol.executor.ExecutionConstraints} reads and hands out one
 * {@link UpdatableExecutionConstraints} built from itself.
 */
public class KafkaCruiseControlConfig extends AbstractConfig {
  public static final String NUM_CONCURRENT_PARTITION_MOVEMENTS_PER_BROKER_CONFIG =
      "num.concurrent.partition.movements.per.broker";
  public static final String NUM_CONCURRENT_REPLICA_MOVEMENTS_AS_SOURCE_PER_BROKER_CONFIG =
      "num.concurrent.replica.movements.as.source.per.broker";
  public static final String NUM_CONCURRENT_REPLICA_MOVEMENTS_AS_DESTINATION_PER_BROKER_CONFIG =
      "num.concurrent.replica.movements.as.destination.per.broker";
  public static final String DYNAMIC_EXECUTOR_ENABLED_CONFIG = "dynamic.executor.enabled";
  public static final String DYNAMIC_EXECUTOR_REPLICA_SIZE_BOUNDS_CONFIG = "dynamic.executor.replica.size.bounds";
  public static final String DYNAMIC_EXECUTOR_SOURCE_CONCURRENCY_BOUNDS_CONFIG =
      "dynamic.executor.source.concurrency.bounds";
  public static final String DYNAMIC_EXECUTOR_DESTINATION_CONCURRENCY_BOUNDS_CONFIG =
      "dynamic.executor.destination.concurrency.bounds";

  /**
   * A LIST value may be given as one comma-separated string: "1000,100" parses to the entries 1000
   * and 100, which ExecutionConstraints then turns into numbers. The three bound lists are matched
   * by position, so entry i of each concurrency list goes with size bound i.
   */
  private static final ConfigDef CONFIG = new ConfigDef()
      .define(NUM_CONCURRENT_PARTITION_MOVEMENTS_PER_BROKER_CONFIG, Type.INT, 5, Importance.MEDIUM,
          "The maximum number of replica movements a broker takes part in at once, in any role.")
      .define(NUM_CONCURRENT_REPLICA_MOVEMENTS_AS_SOURCE_PER_BROKER_CONFIG, Type.INT, 5, Importance.MEDIUM,
          "The maximum number of replica movements a broker is the source of at once; also the "
              + "source slot total of the dynamic executor.")
      .define(NUM_CONCURRENT_REPLICA_MOVEMENTS_AS_DESTINATION_PER_BROKER_CONFIG, Type.INT, 5, Importance.MEDIUM,
          "The maximum number of replica movements a broker is the destination of at once; also the "
              + "destination slot total of the dynamic executor.")
      .define(DYNAMIC_EXECUTOR_ENABLED_CONFIG, Type.BOOLEAN, false, Importance.LOW,
          "Whether moves are charged in size-based slots rather than counted.")
      .define(DYNAMIC_EXECUTOR_REPLICA_SIZE_BOUNDS_CONFIG, Type.LIST, Collections.emptyList(), Importance.LOW,
          "Partition size bounds in MB, largest first; a partition above a bound falls in its bucket.")
      .define(DYNAMIC_EXECUTOR_SOURCE_CONCURRENCY_BOUNDS_CONFIG, Type.LIST, Collections.emptyList(), Importance.LOW,
          "For each size bound, how many moves of that bucket fit in a broker's source slots.")
      .define(DYNAMIC_EXECUTOR_DESTINATION_CONCURRENCY_BOUNDS_CONFIG, Type.LIST, Collections.emptyList(),
          Importance.LOW, "For each size bound, how many moves of that bucket fit in a broker's destination slots.");

  /**
   * Created once per config and returned by the getter, so every caller of the same config shares
   * these updatable constraints.
   */
  private final UpdatableExecutionConstraints updatableExecutionConstraints;

  public KafkaCruiseControlConfig(Map<?, ?> originals) {
    // AbstractConfig checks each value against CONFIG here and throws ConfigException on a value
    // of the wrong type, such as a non-numeric INT.
    super(CONFIG, originals);
    // Built after super has parsed the values, so the constraints can read them through this.
    updatableExecutionConstraints = new UpdatableExecutionConstraints(this);
  }

  public UpdatableExecutionConstraints updatableExecutionConstraints() {
    return updatableExecutionConstraints;
  }
}
