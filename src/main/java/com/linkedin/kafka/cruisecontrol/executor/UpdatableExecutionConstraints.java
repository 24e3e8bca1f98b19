/*
 * Keeps execution constraints that can be replaced at runtime while callers read a separate
 * snapshot that only moves forward on request. update() installs constraints built from a new
 * config and marks the snapshot stale. takeSnapshot() then builds a new snapshot from the live
 * constraints, so executionConstraintsSnapshot() reflects an update only after a snapshot is
 * taken. A fixed key set, built once at construction, answers which config keys may be changed
 * this way.
 */
package com.linkedin.kafka.cruisecontrol.executor;

import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;

import java.util.HashSet;
import java.util.Set;

public class UpdatableExecutionConstraints {
    private volatile ExecutionConstraints executionConstraints;
    private volatile ExecutionConstraints executionConstraintsSnapshot;
    /**
     * True once update() has replaced the live constraints since the last snapshot; takeSnapshot()
     * resets it.
     */
    private volatile boolean isSnapshotUnclean;
    private final Set<String> updatableConfigs;

    public UpdatableExecutionConstraints(KafkaCruiseControlConfig kafkaCruiseControlConfig) {
        executionConstraints = new ExecutionConstraints(kafkaCruiseControlConfig);
        // Built separately from the same config so the snapshot starts equal to the live
        // constraints with nothing pending.
        executionConstraintsSnapshot = new ExecutionConstraints(kafkaCruiseControlConfig);
        updatableConfigs = updatableConfigs();
        isSnapshotUnclean = false;
    }

    public synchronized void update(KafkaCruiseControlConfig kafkaCruiseControlConfig) {
        executionConstraints = new ExecutionConstraints(kafkaCruiseControlConfig);
        isSnapshotUnclean = true;
    }

    public synchronized void takeSnapshot() {
        // With no pending update the current snapshot object is kept, so repeated calls return the
        // same instance.
        if (!isSnapshotUnclean) {
            return;
        }
        executionConstraintsSnapshot = new ExecutionConstraints(executionConstraints);
        isSnapshotUnclean = false;
    }

    /**
     * Unsynchronized read; the volatile field still exposes the latest snapshot published by
     * takeSnapshot().
     */
    public ExecutionConstraints executionConstraintsSnapshot() {
        return executionConstraintsSnapshot;
    }

    public boolean isUpdatableConfig(String configKey) {
        // Keys must match the stored strings exactly; there is no prefix or case-insensitive
        // matching.
        return updatableConfigs.contains(configKey);
    }

    // Config keys that may be changed at runtime through update().
    private Set<String> updatableConfigs() {
        Set<String> configs = new HashSet<>();

        configs.add("v2.executor.enabled");

        configs.add(KafkaCruiseControlConfig.NUM_CONCURRENT_PARTITION_MOVEMENTS_PER_BROKER_CONFIG);
        configs.add(KafkaCruiseControlConfig.NUM_CONCURRENT_REPLICA_MOVEMENTS_AS_SOURCE_PER_BROKER_CONFIG);
        configs.add(KafkaCruiseControlConfig.NUM_CONCURRENT_REPLICA_MOVEMENTS_AS_DESTINATION_PER_BROKER_CONFIG);

        configs.add(KafkaCruiseControlConfig.DYNAMIC_EXECUTOR_ENABLED_CONFIG);

        configs.add("dynamic.executor.cutoff.size");

        configs.add(KafkaCruiseControlConfig.DYNAMIC_EXECUTOR_REPLICA_SIZE_BOUNDS_CONFIG);

        configs.add(KafkaCruiseControlConfig.DYNAMIC_EXECUTOR_SOURCE_CONCURRENCY_BOUNDS_CONFIG);

        configs.add(KafkaCruiseControlConfig.DYNAMIC_EXECUTOR_DESTINATION_CONCURRENCY_BOUNDS_CONFIG);

        return configs;
    }

    @Override
    public String toString() {
        return "UpdatableExecutionConstraints{" +
                "executionConstraints=" + executionConstraints +
                ", executionConstraintsSnapshot=" + executionConstraintsSnapshot +
                '}';
    }
}
