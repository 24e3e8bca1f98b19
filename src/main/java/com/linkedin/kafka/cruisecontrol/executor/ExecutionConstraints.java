/*
 * Reads the executor limits out of a parsed config into final fields and turns the three bound
 * lists into number arrays. The copy constructor duplicates every field and clones the arrays, so
 * writing into one object's arrays does not change the other's. When the dynamic executor is on,
 * the source and destination move limits double as the slot totals that size-based move costs are
 * charged against.
 */
package com.linkedin.kafka.cruisecontrol.executor;

import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;

import java.util.Arrays;

/**
 * The executor's per-broker limits, read once from a {@link KafkaCruiseControlConfig}.
 * The slot totals of the dynamic executor are the per-broker source and destination move limits,
 * so a partition under every size bound costs one slot.
 */
public class ExecutionConstraints {
  private final int concurrentPartitionMovementsPerBroker;
  private final int concurrentReplicaMovementsAsSourcePerBroker;
  private final int concurrentReplicaMovementsAsDestinationPerBroker;
  private final boolean dynamicExecutorEnabled;
  /**
   * Size bounds in MB, largest first as the config describes them; index i pairs with index i of
   * both concurrency arrays.
   */
  private final long[] dynamicExecutorReplicaSizeBounds;
  /**
   * How many moves of each size bucket fit in the source slot total: with a total of 12 and an
   * entry of 4, four moves of that bucket fill the slots.
   */
  private final int[] dynamicExecutorSourceConcurrencyBounds;
  private final int[] dynamicExecutorDestinationConcurrencyBounds;

  public ExecutionConstraints(KafkaCruiseControlConfig config) {
    concurrentPartitionMovementsPerBroker =
        config.getInt(KafkaCruiseControlConfig.NUM_CONCURRENT_PARTITION_MOVEMENTS_PER_BROKER_CONFIG);
    concurrentReplicaMovementsAsSourcePerBroker =
        config.getInt(KafkaCruiseControlConfig.NUM_CONCURRENT_REPLICA_MOVEMENTS_AS_SOURCE_PER_BROKER_CONFIG);
    concurrentReplicaMovementsAsDestinationPerBroker =
        config.getInt(KafkaCruiseControlConfig.NUM_CONCURRENT_REPLICA_MOVEMENTS_AS_DESTINATION_PER_BROKER_CONFIG);
    dynamicExecutorEnabled = config.getBoolean(KafkaCruiseControlConfig.DYNAMIC_EXECUTOR_ENABLED_CONFIG);
    // An empty list gives an empty array; an entry that is not a whole number makes the parse
    // throw NumberFormatException.
    dynamicExecutorReplicaSizeBounds = config.getList(KafkaCruiseControlConfig.DYNAMIC_EXECUTOR_REPLICA_SIZE_BOUNDS_CONFIG)
        .stream().mapToLong(Long::parseLong).toArray();
    dynamicExecutorSourceConcurrencyBounds =
        config.getList(KafkaCruiseControlConfig.DYNAMIC_EXECUTOR_SOURCE_CONCURRENCY_BOUNDS_CONFIG)
            .stream().mapToInt(Integer::parseInt).toArray();
    dynamicExecutorDestinationConcurrencyBounds =
        config.getList(KafkaCruiseControlConfig.DYNAMIC_EXECUTOR_DESTINATION_CONCURRENCY_BOUNDS_CONFIG)
            .stream().mapToInt(Integer::parseInt).toArray();
  }

  public ExecutionConstraints(ExecutionConstraints other) {
    concurrentPartitionMovementsPerBroker = other.concurrentPartitionMovementsPerBroker;
    concurrentReplicaMovementsAsSourcePerBroker = other.concurrentReplicaMovementsAsSourcePerBroker;
    concurrentReplicaMovementsAsDestinationPerBroker = other.concurrentReplicaMovementsAsDestinationPerBroker;
    dynamicExecutorEnabled = other.dynamicExecutorEnabled;
    // Cloned rather than shared, so later writes into one array do not show in the other object.
    dynamicExecutorReplicaSizeBounds = other.dynamicExecutorReplicaSizeBounds.clone();
    dynamicExecutorSourceConcurrencyBounds = other.dynamicExecutorSourceConcurrencyBounds.clone();
    dynamicExecutorDestinationConcurrencyBounds = other.dynamicExecutorDestinationConcurrencyBounds.clone();
  }

  public int concurrentPartitionMovementsPerBroker() {
    return concurrentPartitionMovementsPerBroker;
  }

  public int concurrentReplicaMovementsAsSourcePerBroker() {
    return concurrentReplicaMovementsAsSourcePerBroker;
  }

  public int concurrentReplicaMovementsAsDestinationPerBroker() {
    return concurrentReplicaMovementsAsDestinationPerBroker;
  }

  public boolean isDynamicExecutorEnabled() {
    return dynamicExecutorEnabled;
  }

  public long[] dynamicExecutorReplicaSizeBounds() {
    return dynamicExecutorReplicaSizeBounds;
  }

  public int[] dynamicExecutorSourceConcurrencyBounds() {
    return dynamicExecutorSourceConcurrencyBounds;
  }

  public int[] dynamicExecutorDestinationConcurrencyBounds() {
    return dynamicExecutorDestinationConcurrencyBounds;
  }

  /** The source slot total of a broker: its source move limit. */
  public int maxInProgressSourceSlots() {
    // This one value serves as both the cap on source moves and the pool their size-based costs
    // draw from; with 12 here, a bucket whose source bound is 6 costs 2 slots a move.
    return concurrentReplicaMovementsAsSourcePerBroker;
  }

  /** The destination slot total of a broker: its destination move limit. */
  public int maxInProgressDestinationSlots() {
    return concurrentReplicaMovementsAsDestinationPerBroker;
  }

  @Override
  public String toString() {
    // Arrays.toString prints the contents, such as [1000, 100], rather than the array's identity.
    return "ExecutionConstraints{" +
        "concurrentPartitionMovementsPerBroker=" + concurrentPartitionMovementsPerBroker +
        ", concurrentReplicaMovementsAsSourcePerBroker=" + concurrentReplicaMovementsAsSourcePerBroker +
        ", concurrentReplicaMovementsAsDestinationPerBroker=" + concurrentReplicaMovementsAsDestinationPerBroker +
        ", dynamicExecutorEnabled=" + dynamicExecutorEnabled +
        ", dynamicExecutorReplicaSizeBounds=" + Arrays.toString(dynamicExecutorReplicaSizeBounds) +
        ", dynamicExecutorSourceConcurrencyBounds=" + Arrays.toString(dynamicExecutorSourceConcurrencyBounds) +
        ", dynamicExecutorDestinationConcurrencyBounds=" + Arrays.toString(dynamicExecutorDestinationConcurrencyBounds) +
        '}';
  }
}
