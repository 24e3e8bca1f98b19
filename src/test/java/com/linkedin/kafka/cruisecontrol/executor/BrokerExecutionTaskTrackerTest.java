/*
 * Exercises BrokerExecutionTaskTracker through its public methods: the per-broker participant
 * count, the source and destination limits when moves are counted, and size-based slot charging
 * with the dynamic executor on. It also covers duplication and clearing, the per-broker gauges,
 * and run-time constraint updates that apply only after a snapshot. Each tracker gets its own
 * KafkaCruiseControlConfig and reports its gauges into this instance's Metrics, which JUnit
 * recreates for every test method by default.
 */
package com.linkedin.kafka.cruisecontrol.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;

import io.confluent.databalancer.metrics.GeneralSBCMetricsRegistry;

import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.metrics.Metrics;
import org.junit.jupiter.api.Test;

public class BrokerExecutionTaskTrackerTest {
  private final Metrics metrics = new Metrics();

  private BrokerExecutionTaskTracker tracker(Map<String, Object> props) {
    return new BrokerExecutionTaskTracker(new KafkaCruiseControlConfig(props), new GeneralSBCMetricsRegistry(metrics));
  }

  /**
   * Only the three count limits are set, so the dynamic executor stays off and the sizes passed to
   * the tracker do not change what a move costs.
   */
  private static Map<String, Object> limits(int partition, int source, int destination) {
    return Map.of("num.concurrent.partition.movements.per.broker", partition,
        "num.concurrent.replica.movements.as.source.per.broker", source,
        "num.concurrent.replica.movements.as.destination.per.broker", destination);
  }

  // 12 source and 20 destination slots; above 1000 MB a move costs 12/4 and 20/4, above 100 MB 12/6 and 20/10.
  private static Map<String, Object> dynamic() {
    return Map.of("num.concurrent.replica.movements.as.source.per.broker", 12,
        "num.concurrent.replica.movements.as.destination.per.broker", 20,
        "dynamic.executor.enabled", true,
        "dynamic.executor.replica.size.bounds", "1000,100",
        "dynamic.executor.source.concurrency.bounds", "4,6",
        "dynamic.executor.destination.concurrency.bounds", "4,10");
  }

  /**
   * The lookup must use the same group and broker-id tag the tracker registered with; metric
   * returns null for an unregistered name, and the metricValue call would then throw.
   */
  private Object gauge(String name, int broker) {
    return metrics.metric(metrics.metricName(name, "BrokerExecutionTaskTracker", Map.of("broker-id", "" + broker)))
        .metricValue();
  }

  @Test
  public void participantThrottle() {
    BrokerExecutionTaskTracker tracker = tracker(limits(5, 5, 5));
    // Tasks can be added only to a broker registered through maybeAddBroker.
    assertThrows(IllegalArgumentException.class, () -> tracker.addTaskForBroker(1, 1));
    tracker.maybeAddBroker(1);
    // Registering broker 2 as a source does not make it known for participant counts, so it still
    // refuses tasks.
    tracker.addBrokerAsSource(2);
    assertEquals(Set.of(1), tracker.knownBrokers());
    assertThrows(IllegalArgumentException.class, () -> tracker.addTaskForBroker(2, 1));
    assertThrows(IllegalArgumentException.class, () -> tracker.addTaskForBroker(1, 0));

    tracker.addTaskForBroker(1, 3);
    // Registering a known broker again keeps its count of 3.
    tracker.maybeAddBroker(1);
    assertEquals(3, tracker.brokerTaskCount(1));
    // With a limit of 5, 3 + 2 = 5 still fits and 3 + 3 = 6 would overload; the refused add leaves
    // the count at 3.
    assertFalse(tracker.wouldOverloadBroker(1, 2));
    assertTrue(tracker.wouldOverloadBroker(1, 3));
    assertThrows(IllegalArgumentException.class, () -> tracker.addTaskForBroker(1, 3));
    assertEquals(3, tracker.brokerTaskCount(1));

    tracker.removeTaskForBroker(1, 2);
    assertEquals(1, tracker.brokerTaskCount(1));
    // Only 1 task is left, so removing 2 would go below zero and is refused; negative counts are
    // refused by remove and by the overload check alike.
    assertThrows(IllegalArgumentException.class, () -> tracker.removeTaskForBroker(1, 2));
    assertThrows(IllegalArgumentException.class, () -> tracker.removeTaskForBroker(1, -1));
    assertThrows(IllegalArgumentException.class, () -> tracker.wouldOverloadBroker(1, -1));

    // A request above the limit is charged as the limit: it fits only on an idle broker.
    tracker.removeTaskForBroker(1, 1);
    // 8 on an idle broker is recorded as the limit of 5.
    tracker.addTaskForBroker(1, 8);
    assertEquals(5, tracker.brokerTaskCount(1));
  }

  @Test
  public void sourceAndDestinationLimitsInCountMode() {
    BrokerExecutionTaskTracker tracker = tracker(limits(10, 3, 2));
    // With limits 10, 3 and 2 each move counts 1 whatever its size, so 2 + 1 = 3 fits and 2 + 2 =
    // 4 does not.
    tracker.addTaskForBrokerAsSource(1, 2, 5000);
    assertFalse(tracker.wouldOverloadBrokerAsSource(1, 1, 5000));
    assertTrue(tracker.wouldOverloadBrokerAsSource(1, 2, 1));
    assertThrows(IllegalArgumentException.class, () -> tracker.addTaskForBrokerAsSource(1, 2, 1));

    tracker.addTaskForBrokerAsDestination(2, 5000);
    // With 2 of 2 destination moves, broker 1 has 1 unused source slot and broker 2 has none.
    tracker.addTaskForBrokerAsDestination(2, 1);
    assertTrue(tracker.wouldOverloadBrokerAsDestination(2, 1));
    assertThrows(IllegalArgumentException.class, () -> tracker.addTaskForBrokerAsDestination(2, 1));
    assertEquals(Map.of(1, 1), tracker.brokerToUnusedSourceSlots());
    assertEquals(Map.of(2, 0), tracker.brokerToUnusedDestinationSlots());

    tracker.removeTaskForBrokerAsSource(1, 2, 5000);
    tracker.removeTaskForBrokerAsDestination(2, 1);
    // A broker emptied by removals keeps its entry with a count of 0.
    assertEquals(Map.of(1, 0), tracker.inProgressMovementsAsSource());
    assertEquals(Map.of(2, 1), tracker.inProgressMovementsAsDestination());
    // Removing from a broker with no moves, or from one the tracker has never seen, throws.
    assertThrows(IllegalArgumentException.class, () -> tracker.removeTaskForBrokerAsSource(1, 1, 1));
    assertThrows(IllegalArgumentException.class, () -> tracker.removeTaskForBrokerAsDestination(3, 1));
  }

  @Test
  public void sizeBasedSlotsWithDynamicExecutor() {
    BrokerExecutionTaskTracker tracker = tracker(dynamic());
    // 2 large moves cost 2 * 3 slots, a medium one 2 and a small one 1: 9 of 12.
    tracker.addTaskForBrokerAsSource(1, 2, 5000);
    tracker.addTaskForBrokerAsSource(1, 1, 500);
    tracker.addTaskForBrokerAsSource(1, 1, 10);
    // This counts moves, 2 + 1 + 1 = 4, not the 9 slots they hold.
    assertEquals(Map.of(1, 4), tracker.inProgressMovementsAsSource());
    // 9 + 3 = 12 fills the slots exactly and is allowed; 9 + 2 * 2 = 13 is one over.
    assertFalse(tracker.wouldOverloadBrokerAsSource(1, 1, 5000));
    assertTrue(tracker.wouldOverloadBrokerAsSource(1, 2, 500));
    assertThrows(IllegalArgumentException.class, () -> tracker.addTaskForBrokerAsSource(1, 2, 500));
    tracker.removeTaskForBrokerAsSource(1, 2, 5000);
    // After that removal 3 slots are held, fewer than the 6 that two large moves would free, so it
    // throws.
    assertThrows(IllegalArgumentException.class, () -> tracker.removeTaskForBrokerAsSource(1, 2, 5000));

    // 5 large moves (15 slots) are charged as the 12 slots and fit only on an idle broker.
    tracker.addTaskForBrokerAsSource(2, 5, 5000);
    assertTrue(tracker.wouldOverloadBrokerAsSource(2, 1, 10));

    // Destination: a large move costs 5 of 20 slots, a medium one 2.
    for (int i = 0; i < 4; i++) {
      tracker.addTaskForBrokerAsDestination(3, 5000);
    }
    // Four moves of 5 slots fill all 20 destination slots, so even a 1-slot move is refused.
    assertTrue(tracker.wouldOverloadBrokerAsDestination(3, 10));
    assertThrows(IllegalArgumentException.class, () -> tracker.addTaskForBrokerAsDestination(3, 10));
    tracker.removeTaskForBrokerAsDestination(3, 5000);
    tracker.addTaskForBrokerAsDestination(3, 500);
    tracker.addTaskForBrokerAsDestination(3, 500);
    // One removal leaves 15 slots, and two medium moves bring it to 19; another medium move would
    // make 21.
    assertTrue(tracker.wouldOverloadBrokerAsDestination(3, 500));
    assertEquals(Map.of(3, 5), tracker.inProgressMovementsAsDestination());
  }

  @Test
  public void duplicateClearAndToString() {
    BrokerExecutionTaskTracker tracker = tracker(limits(5, 3, 2));
    tracker.maybeAddBroker(1);
    tracker.addTaskForBroker(1, 2);
    tracker.addTaskForBrokerAsSource(1, 1, 10);
    // The duplicate counts on its own: changes to the copy and the clear of the original do not
    // reach each other.
    BrokerExecutionTaskTracker copy = BrokerExecutionTaskTracker.duplicate(tracker);
    copy.addTaskForBroker(1, 1);
    assertEquals(2, tracker.brokerTaskCount(1));
    assertEquals(3, copy.brokerTaskCount(1));
    // In count mode, toString shows only the source and destination move counts and the two
    // limits; the participant count of 2 does not appear.
    assertEquals("BrokerExecutionTaskTracker{source={1=1}, destination={}, sourceLimit=3, destinationLimit=2}",
        tracker.toString());

    tracker.clear();
    assertTrue(tracker.isClear());
    assertEquals(3, copy.brokerTaskCount(1));

    BrokerExecutionTaskTracker dynamic = tracker(dynamic());
    dynamic.addTaskForBrokerAsSource(1, 1, 5000);
    // With the dynamic executor on, the same single move shows as 1 source move and 3 source
    // slots, followed by the bound arrays.
    assertEquals("BrokerExecutionTaskTracker{sourceMoves={1=1}, destinationMoves={}, sourceSlots={1=3}, "
        + "destinationSlots={}, replicaSizeBounds=[1000, 100], sourceConcurrencyBounds=[4, 6], "
        + "destinationConcurrencyBounds=[4, 10]}", dynamic.toString());
  }

  @Test
  public void perBrokerGaugesReportLiveCounts() {
    BrokerExecutionTaskTracker tracker = tracker(limits(5, 5, 5));
    tracker.maybeAddBroker(7);
    tracker.addTaskForBroker(7, 2);
    tracker.addTaskForBrokerAsSource(7, 3, 1);
    tracker.addTaskForBrokerAsDestination(7, 1);
    // The three gauges read separate counts, so the participant add and the source and destination
    // adds do not feed each other.
    assertEquals(2, gauge("in-progress-movements", 7));
    assertEquals(3, gauge("in-progress-movements-as-source", 7));
    assertEquals(1, gauge("in-progress-movements-as-destination", 7));

    // After clear() the gauges read 0, and registering the broker again keeps them.
    tracker.clear();
    assertEquals(0, gauge("in-progress-movements", 7));
    // The gauge from the first registration is kept and still reads the live count.
    tracker.maybeAddBroker(7);
    tracker.addTaskForBroker(7, 4);
    assertEquals(4, gauge("in-progress-movements", 7));
  }

  @Test
  public void runTimeUpdateAppliesAtSnapshot() {
    KafkaCruiseControlConfig config = new KafkaCruiseControlConfig(limits(5, 1, 1));
    BrokerExecutionTaskTracker tracker = new BrokerExecutionTaskTracker(config, new GeneralSBCMetricsRegistry(metrics));
    UpdatableExecutionConstraints constraints = config.updatableExecutionConstraints();
    tracker.addTaskForBrokerAsSource(1, 1, 5000);
    assertTrue(tracker.wouldOverloadBrokerAsSource(1, 1, 5000));

    constraints.update(new KafkaCruiseControlConfig(dynamic()));
    // update alone does not change the tracker; it still works on the limit of 1.
    assertTrue(tracker.wouldOverloadBrokerAsSource(1, 1, 5000));
    assertEquals(Map.of(1, 0), tracker.brokerToUnusedSourceSlots());
    constraints.takeSnapshot();
    assertEquals(Map.of(1, 11), tracker.brokerToUnusedSourceSlots());
    assertFalse(tracker.wouldOverloadBrokerAsSource(1, 4, 5000));
    assertTrue(tracker.toString().startsWith("BrokerExecutionTaskTracker{sourceMoves="));

    // Only exact key names match, and null gives false.
    assertTrue(constraints.isUpdatableConfig("dynamic.executor.enabled"));
    assertFalse(constraints.isUpdatableConfig("dynamic.executor.enabled.typo"));
    assertFalse(constraints.isUpdatableConfig(null));

    // Finished tasks still come off a broker whose count is above a lowered limit.
    tracker.maybeAddBroker(2);
    tracker.addTaskForBroker(2, 5);
    // Broker 2 holds 5 tasks when its limit falls to 2.
    constraints.update(new KafkaCruiseControlConfig(limits(2, 1, 1)));
    constraints.takeSnapshot();
    tracker.removeTaskForBroker(2, 1);
    assertEquals(4, tracker.brokerTaskCount(2));
  }
}
