package com.linkedin.kafka.cruisecontrol.executor;

import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;

import io.confluent.databalancer.metrics.GeneralSBCMetricsRegistry;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * A metric tracker to validate if the concurrent replica movement tasks in progress allow the new tasks to execute.
 *
 * A broker may execute many replica movements in parallel, but there is an upper bound to ensure it doesn't become
 * a bottleneck during the process.
 * This tracker maintains an upper bound on the number of tasks the broker can participate in.
 * Brokers may be added if they shows up in proposals as source/destination. Where the throttle is hot tracked on how
 * many tasks are running on the broker. No distinction is made between the source/destination roles.
 * The number of replica movements being tracked on the broker is adjusted during {@link BrokerExecutionTaskTracker#addTaskForBroker},
 * {@link BrokerExecutionTaskTracker#removeTaskForBroker} and {@link BrokerExecutionTaskTracker#clear} operations.
 */
@NotThreadSafe
public final class BrokerExecutionTaskTracker {
  private final Map<Integer, Integer> inProgressMovements;
  private final Map<Integer, Integer> inProgressMovementsAsSource;
  private final Map<Integer, Integer> inProgressMovementsAsDestination;

  // Slots used by the dynamic executor
  private final Map<Integer, Integer> inProgressSourceSlots;
  private final Map<Integer, Integer> inProgressDestinationSlots;

  private final GeneralSBCMetricsRegistry metricRegistry;
  private final UpdatableExecutionConstraints updatableExecutionConstraints;

  // Metric names specific to the tracker
  static final String IN_PROGRESS_MOVEMENTS = "in-progress-movements";
  static final String IN_PROGRESS_MOVEMENTS_AS_SOURCE = "in-progress-movements-as-source";
  static final String IN_PROGRESS_MOVEMENTS_AS_DESTINATION = "in-progress-movements-as-destination";

  // Tag name for broker ID
  static final String BROKER_ID_TAG = "broker-id";

  /**
   * Create a task tracker with throttle per broker
   * @param config The configuration for Cruise Control.
   * @param metricRegistry The metric registry to record data
   */
  public BrokerExecutionTaskTracker(KafkaCruiseControlConfig config, GeneralSBCMetricsRegistry metricRegistry) {
    // Maps for active movements stats
    inProgressMovements = new HashMap<>();
    inProgressMovementsAsSource = new HashMap<>();
    inProgressMovementsAsDestination = new HashMap<>();

    // Slots for more complex algorithm
    inProgressSourceSlots = new HashMap<>();
    inProgressDestinationSlots = new HashMap<>();

    this.metricRegistry = metricRegistry;
    this.updatableExecutionConstraints = config.updatableExecutionConstraints();
  }

  // Copy constructor
  private BrokerExecutionTaskTracker(BrokerExecutionTaskTracker theTracker) {
    // Maps for active movements stats
    inProgressMovements = new HashMap<>(theTracker.inProgressMovements);
    inProgressMovementsAsSource = new HashMap<>(theTracker.inProgressMovementsAsSource);
    inProgressMovementsAsDestination = new HashMap<>(theTracker.inProgressMovementsAsDestination);

    // Slots for more complex algorithm
    inProgressSourceSlots = new HashMap<>(theTracker.inProgressSourceSlots);
    inProgressDestinationSlots = new HashMap<>(theTracker.inProgressDestinationSlots);

    metricRegistry = theTracker.metricRegistry;
    updatableExecutionConstraints = theTracker.updatableExecutionConstraints;
  }

  public static BrokerExecutionTaskTracker duplicate(BrokerExecutionTaskTracker theTracker) {
    return new BrokerExecutionTaskTracker(theTracker);
  }

  /**
   * Start tracking a brokerID if the tracker hasn't seen it yet. If the broker is already
   * being tracked, this has no effect (the roles aren't separately tracked)
   * @param brokerId The broker that needs to be tracked for active replica movement tasks
   */
  public void maybeAddBroker(int brokerId) {
    maybeRegisterMetrics(brokerId);
    // putIfAbsent keeps an existing count, so re-adding a broker never resets its movements.
    this.inProgressMovements.putIfAbsent(brokerId, 0);
  }

  /**
   * Start tracking a broker as a source if the tracker hasn't seen it yet. If the broker is already
   * being tracked as a source, this has no effect
   * @param brokerId The broker that needs to be tracked for active replica movement tasks
   */
  public void addBrokerAsSource(int brokerId) {
    maybeRegisterMetrics(brokerId);
    // putIfAbsent keeps any source count already recorded for this broker.
    this.inProgressMovementsAsSource.putIfAbsent(brokerId, 0);
  }

  /**
   * Start tracking a broker as destination if the tracker hasn't seen it yet. If the broker is already
   * being tracked as a destination, this has no effect
   * @param brokerId The broker that needs to be tracked for active replica movement tasks
   */
  public void addBrokerAsDestination(int brokerId) {
    maybeRegisterMetrics(brokerId);
    this.inProgressMovementsAsDestination.putIfAbsent(brokerId, 0);
  }

  /**
   * Returns the list of broker IDs currently being tracked by the tracker
   * @return unmodifiable set of broker IDs the tracker is trying to track
   */
  public Set<Integer> knownBrokers() {
    // Only brokers registered through maybeAddBroker appear. The view reflects later additions and
    // clear().
    return Collections.unmodifiableSet(inProgressMovements.keySet());
  }

  /**
   * Add {@code numMovements} replica movements as participant to the broker for tracking
   *
   * In case there's no room to track the requested number of movements on the specified
   * broker, the entire operation will fail with no effect.
   * In case the requested number of movements is greater than the maximum allowed for the broker,
   * we'll track only the maximum.
   *
   * @param brokerId The broker that needs to be tracked for active replica movement tasks
   * @param numMovements How many concurrent movements to track for the broker
   */
  public void addTaskForBroker(int brokerId, int numMovements) throws IllegalArgumentException {
    // maybeAddBroker must run first. Brokers added only as a source or destination are not
    // accepted here.
    if (!this.inProgressMovements.containsKey(brokerId)) {
      throw new IllegalArgumentException(String.format("Unknown broker ID %d", brokerId));
    } else if (numMovements <= 0) {
      throw new IllegalArgumentException(String.format("Number of replica movements to track must be positive (%d requested)", numMovements));
    }
    // A request larger than the per-broker limit is tracked as the limit itself. With a limit of
    // 5, a request for 8 is charged as 5 and fits only on an idle broker.
    numMovements = adjustMovementCount(numMovements);
    if (!brokerHasCapacity(brokerId, numMovements)) {
      throw new IllegalArgumentException(String.format("Broker %d doesn't have space for %d movements (currently at %d)", brokerId, numMovements, brokerTaskCount(brokerId)));
    }

    // Can add this many movements
    this.inProgressMovements.put(brokerId, brokerTaskCount(brokerId) + numMovements);
  }

  /**
   * Remove {@code numMovements} replica movements as participant to the broker for tracking
   *
   * In case the requested number of movements is greater than what's currently tracked,
   * the entire operation will fail with no effect.
   * In case the requested number of movements is greater than the maximum allowed for the broker,
   * we'll try to remove only the maximum allowed.
   *
   * @param brokerId The broker that needs to be tracked for active replica movement tasks
   * @param numMovements How many concurrent movements to track for the broker
   */
  public void removeTaskForBroker(int brokerId, int numMovements) throws IllegalArgumentException {
    // There is no known-broker check here. An unknown broker counts as 0, so any positive removal
    // throws from brokerHasCapacity.
    if (numMovements <= 0) {
      throw new IllegalArgumentException(String.format("Number of replica movements to remove must be positive (%d requested)", numMovements));
    }

    numMovements = adjustMovementCount(numMovements);

    // brokerHasCapacity with a negative count throws if the result would go below 0. Its result is
    // not needed: a count still above a lowered limit must go down too.
    brokerHasCapacity(brokerId, -numMovements);
    this.inProgressMovements.put(brokerId, brokerTaskCount(brokerId) - numMovements);
  }

  /**
   * @param brokerId The broker that needs to be validated
   * @return Number of active tasks the broker is performing
   */
  public int brokerTaskCount(int brokerId) {
    return this.inProgressMovements.getOrDefault(brokerId, 0);
  }

  /**
   * Check if a broker has room to perform {@code numMovements} replica movements. If numMovements
   * is greater than the maximum allowed for the broker, only the maximum will be asked for.
   *
   * @param brokerId The broker that needs to be validated
   * @param numMovements How many concurrent movements to track for the broker
   * @return true if there's no room for {@code numMovements} tasks by the broker
   */
  public boolean wouldOverloadBroker(int brokerId, int numMovements) throws IllegalArgumentException {
    // A negative count throws from adjustMovementCount. An unknown broker is treated as having 0
    // movements.
    numMovements = adjustMovementCount(numMovements);
    return !brokerHasCapacity(brokerId, numMovements);
  }

  // Dynamic executor specific methods

  /**
   * Add {@code numMovements} for a broker as source, depending on size (dynamic capabilities)
   * @param brokerId The broker that needs to be validated
   * @param moves how many movements are at this time
   * @param partitionSize the size of each partition in MB
   */
  public void addTaskForBrokerAsSource(int brokerId, int moves, long partitionSize) throws IllegalArgumentException {
    // The mode is read from the current constraints snapshot on every call. An add and its
    // matching remove must run under the same mode, because each mode updates different maps.
    if (dynamicExecutorEnabled()) {
      // Slot cost scales with the partition size: a move costs maxInProgressSourceSlots() divided
      // by the concurrency bound of its size bucket. For example, with 12 source slots and a bound
      // of 4, each move costs 3 slots, so 2 moves take 6. The total is capped at the slot limit,
      // so 5 such moves (15 slots) are charged as 12 and still fit on an idle broker.
      int slots = moves * getDynamicSourceSlots(partitionSize);
      // Each limit getter takes a fresh snapshot, so the cap here and the check below may see
      // different values if the constraints are updated in between.
      slots = Math.min(slots, maxInProgressSourceSlots());

      Integer inProgressSlots = this.inProgressSourceSlots.getOrDefault(brokerId, 0);
      if (inProgressSlots + slots > maxInProgressSourceSlots()) {
        throw new IllegalArgumentException(String.format("Broker %d doesn't have space for more %d MB / %d moves / %s slots as a source,"
                + " already has %d can have %d", brokerId, partitionSize, moves, slots, inProgressSlots, maxInProgressSourceSlots()));
      }
      this.inProgressSourceSlots.put(brokerId, inProgressSlots + slots);
      // In dynamic mode only the slot count is limited. The move count is recorded for reporting
      // and for the unused-slot maps.
      this.inProgressMovementsAsSource.put(brokerId, this.inProgressMovementsAsSource.getOrDefault(brokerId, 0) + moves);
      return;
    }

    // In the count-based mode a request above the limit is charged as the limit. Here
    // partitionSize only appears in the error message.
    moves = Math.min(moves, maxInProgressMovementsAsSource());
    Integer currentMoves = this.inProgressMovementsAsSource.getOrDefault(brokerId, 0);
    if (currentMoves + moves > maxInProgressMovementsAsSource()) {
      throw new IllegalArgumentException(partitionSize + " MB " + String.format(
              "Broker %d doesn't have space for more %s moves as a source, already has %d can have %d", brokerId, moves, currentMoves, maxInProgressMovementsAsSource()));
    }
    this.inProgressMovementsAsSource.put(brokerId, currentMoves + moves);
  }

  /**
   * Add one movements for a broker as destination, depending on size (dynamic capabilities)
   * @param brokerId The broker that needs to be validated
   * @param partitionSize the size of each partition in MB
   */
  public void addTaskForBrokerAsDestination(int brokerId, long partitionSize) throws IllegalArgumentException {
    if (dynamicExecutorEnabled()) {
      int slots = getDynamicDestinationSlots(partitionSize);

      int inProgressSlots = this.inProgressDestinationSlots.getOrDefault(brokerId, 0);
      if (inProgressSlots + slots > maxInProgressDestinationSlots()) {
        throw new IllegalArgumentException(String.format("Broker %d doesn't have space for more %d MB / %d slots as a destination,"
                + " already has %d can have %d", brokerId, partitionSize, slots, inProgressSlots, maxInProgressDestinationSlots()));
      }
      this.inProgressDestinationSlots.put(brokerId, inProgressSlots + slots);
      this.inProgressMovementsAsDestination.put(brokerId, this.inProgressMovementsAsDestination.getOrDefault(brokerId, 0) + 1);
      return;
    }
    int currentMoves = this.inProgressMovementsAsDestination.getOrDefault(brokerId, 0);
    // Each destination call counts exactly one move, so the limit is compared against currentMoves
    // + 1.
    if (currentMoves + 1 > maxInProgressMovementsAsDestination()) {
      throw new IllegalArgumentException(String.format("Broker %d doesn't have space for more movements as a destination, already has %d", brokerId, currentMoves));
    }
    this.inProgressMovementsAsDestination.put(brokerId, currentMoves + 1);
  }

  /**
   * Remove {@code numMovements} for a broker as source, depending on size (dynamic capabilities)
   * @param brokerId The broker that needs to be validated
   * @param moves how many movements are at this time
   * @param partitionSize the size of each partition in MB
   */
  public void removeTaskForBrokerAsSource(int brokerId, int moves, long partitionSize) throws IllegalArgumentException {
    if (dynamicExecutorEnabled()) {
      int slots = moves * getDynamicSourceSlots(partitionSize);
      slots = Math.min(slots, maxInProgressSourceSlots());

      Integer inProgressSlots = this.inProgressSourceSlots.getOrDefault(brokerId, 0);
      // The slots are recomputed from moves and partitionSize rather than remembered from the add.
      // The caller must pass the same values it used when adding, or the slot count drifts from
      // what was charged.
      if (inProgressSlots - slots < 0) {
        throw new IllegalArgumentException(String.format("Broker %d doesn't have %d MB / %d moves / %s slots to remove as a source",
                brokerId, partitionSize, moves, slots));
      }
      this.inProgressSourceSlots.put(brokerId, inProgressSlots - slots);
      // This uses get() without a default, so the broker must already have an entry in the
      // source-move map, either from addBrokerAsSource or an earlier add.
      this.inProgressMovementsAsSource.put(brokerId, this.inProgressMovementsAsSource.get(brokerId) - moves);
      return;
    }

    moves = Math.min(moves, maxInProgressMovementsAsSource());
    int inProgressMoves = this.inProgressMovementsAsSource.getOrDefault(brokerId, 0);
    if (inProgressMoves - moves < 0) {
      throw new IllegalArgumentException(String.format(
              "Broker %d doesn't have %d tasks to remove as a source.", brokerId, moves));
    }
    this.inProgressMovementsAsSource.put(brokerId, inProgressMoves - moves);
  }

  /**
   * Remove one movements for a broker as destination, depending on size (dynamic capabilities)
   * @param brokerId The broker that needs to be validated
   * @param partitionSize the size of each partition in MB
   */
  public void removeTaskForBrokerAsDestination(int brokerId, long partitionSize) throws IllegalArgumentException {
    if (dynamicExecutorEnabled()) {
      int slots = getDynamicDestinationSlots(partitionSize);
      int inProgressSlots = this.inProgressDestinationSlots.getOrDefault(brokerId, 0);
      if (inProgressSlots - slots < 0) {
        throw new IllegalArgumentException(String.format(
            "Broker %d doesn't have space for more %d MB / %d slots to remove as a destination",
            brokerId, partitionSize, slots));
      }
      this.inProgressDestinationSlots.put(brokerId, inProgressSlots - slots);
      // Only the slot count is checked in this branch. The move count is decremented without a
      // lower bound.
      this.inProgressMovementsAsDestination.put(brokerId, this.inProgressMovementsAsDestination.getOrDefault(brokerId, 0) - 1);
      return;
    }
    int inProgressMoves = this.inProgressMovementsAsDestination.getOrDefault(brokerId, 0);
    if (inProgressMoves - 1 < 0) {
      throw new IllegalArgumentException(String.format(
          "Broker %d doesn't have any tasks to remove as a destination.", brokerId));
    }
    this.inProgressMovementsAsDestination.put(brokerId, inProgressMoves - 1);
  }

  /**
   * A fine enough granularity method to check if a broker can fit {@code numMovements} new replica movements
   * about to be applied as a source. Wrapper around broker data structures.
   *
   * @param brokerId the broker ID
   * @param moves how many movements are at this time
   * @param partitionSize the size of each partition in MB
   *
   * @return true if the broker has no room as a source
   */
  public boolean wouldOverloadBrokerAsSource(int brokerId, int moves, long partitionSize)
      throws IllegalArgumentException {
    if (dynamicExecutorEnabled()) {
      int slots = moves * getDynamicSourceSlots(partitionSize);
      slots = Math.min(slots, maxInProgressSourceSlots());
      int inProgressSlots = this.inProgressSourceSlots.getOrDefault(brokerId, 0);
      return inProgressSlots + slots > maxInProgressSourceSlots();
    }

    moves = Math.min(moves, maxInProgressMovementsAsSource());
    int inProgressMoves = this.inProgressMovementsAsSource.getOrDefault(brokerId, 0);
    return inProgressMoves + moves > maxInProgressMovementsAsSource();
  }

  /**
   * A fine enough granularity method to check if a broker can fit {@code numMovements} new replica movements
   * about to be applied as a destination. Wrapper around broker data structures.
   *
   * @param brokerId the broker ID
   * @param partitionSize the size of each partition in MB
   *
   * @return true if the broker has no room as a destination
   */
  public boolean wouldOverloadBrokerAsDestination(int brokerId, long partitionSize)
      throws IllegalArgumentException {
    if (dynamicExecutorEnabled()) {
      int slots = getDynamicDestinationSlots(partitionSize);
      int inProgressSlots = this.inProgressDestinationSlots.getOrDefault(brokerId, 0);
      return inProgressSlots + slots > maxInProgressDestinationSlots();
    }
    int inProgressMoves = this.inProgressMovementsAsDestination.getOrDefault(brokerId, 0);
    return inProgressMoves + 1 > maxInProgressMovementsAsDestination();
  }

  /**
   * Clear the internal data structures for this tracker
   */
  public void clear() {
    // Only the counts are cleared. Gauges already registered stay in the registry and report 0.
    this.inProgressMovements.clear();
    this.inProgressMovementsAsSource.clear();
    this.inProgressMovementsAsDestination.clear();

    this.inProgressSourceSlots.clear();
    this.inProgressDestinationSlots.clear();
  }

  Map<Integer, Integer> inProgressMovementsReadonlyView() {
    return Collections.unmodifiableMap(this.inProgressMovements);
  }

  /**
   * This becomes false as soon as any broker is added, even with a count of zero, and becomes true
   * again only after clear().
   */
  boolean isClear() {
    return this.inProgressMovements.isEmpty()
            && this.inProgressMovementsAsSource.isEmpty()
            && this.inProgressMovementsAsDestination.isEmpty()
            && this.inProgressSourceSlots.isEmpty()
            && this.inProgressDestinationSlots.isEmpty();
  }

  public Map<Integer, Integer> inProgressMovementsAsSource() {
    return Collections.unmodifiableMap(this.inProgressMovementsAsSource);
  }

  public Map<Integer, Integer> inProgressMovementsAsDestination() {
    return Collections.unmodifiableMap(this.inProgressMovementsAsDestination);
  }

  private int getDynamicSourceSlots(long partitionSize) {
    for (int i = 0; i < Math.min(dynamicReplicaSizeBounds().length, dynamicSourceConcurrencyBounds().length); i++) {
      // The first index whose size bound the partition exceeds decides the cost. Only the length
      // of the shorter array is scanned, so extra entries in the longer array are ignored. Integer
      // division applies: 10 slots with a bound of 3 gives 3 slots per move.
      if (partitionSize > dynamicReplicaSizeBounds()[i]) {
        return maxInProgressSourceSlots() / dynamicSourceConcurrencyBounds()[i];
      }
    }

    // This means 1 slot for everything else
    return 1;
  }

  private int getDynamicDestinationSlots(long partitionSize) {
    for (int i = 0; i < Math.min(dynamicReplicaSizeBounds().length, dynamicDestinationConcurrencyBounds().length); i++) {
      // Same bucket rule as the source side. For example, 20 destination slots with a bound of 4
      // gives 5 slots for a partition above that size bound.
      if (partitionSize > dynamicReplicaSizeBounds()[i]) {
        return maxInProgressDestinationSlots() / dynamicDestinationConcurrencyBounds()[i];
      }
    }

    // 1 slot for everything else
    return 1;
  }

  @Override
  public String toString() {
    // In dynamic mode the slot maps and bounds are printed. Otherwise only the move counts and
    // their limits are printed.
    if (dynamicExecutorEnabled()) {
      return "BrokerExecutionTaskTracker{" +
              "sourceMoves=" + inProgressMovementsAsSource +
              ", destinationMoves=" + inProgressMovementsAsDestination +
              ", sourceSlots=" + inProgressSourceSlots +
              ", destinationSlots=" + inProgressDestinationSlots +
              ", replicaSizeBounds=" + Arrays.toString(dynamicReplicaSizeBounds()) +
              ", sourceConcurrencyBounds=" + Arrays.toString(dynamicSourceConcurrencyBounds()) +
              ", destinationConcurrencyBounds=" + Arrays.toString(dynamicDestinationConcurrencyBounds()) +
              '}';
    }
    return "BrokerExecutionTaskTracker{" +
            "source=" + inProgressMovementsAsSource +
            ", destination=" + inProgressMovementsAsDestination +
            ", sourceLimit=" + maxInProgressMovementsAsSource() +
            ", destinationLimit=" + maxInProgressMovementsAsDestination() +
            '}';
  }

  /**
   * This is based on move counts and the count-based limit, even in dynamic mode. Only brokers
   * present in the source map appear, and a limit lowered below the current count yields a
   * negative value.
   */
  public Map<Integer, Integer> brokerToUnusedSourceSlots() {
    Map<Integer, Integer> map = new HashMap<>();
    this.inProgressMovementsAsSource.keySet().forEach(b -> map.put(b, maxInProgressMovementsAsSource() - this.inProgressMovementsAsSource.get(b)));
    return map;
  }

  /**
   * Same rule as the source side: only brokers in the destination map appear, and a value can be
   * negative after the limit is lowered.
   */
  public Map<Integer, Integer> brokerToUnusedDestinationSlots() {
    Map<Integer, Integer> map = new HashMap<>();
    this.inProgressMovementsAsDestination.keySet().forEach(b -> map.put(b, maxInProgressMovementsAsDestination() - this.inProgressMovementsAsDestination.get(b)));
    return map;
  }

  /**
   * Check if a broker can perform a given number of tasks.
   *
   * @param brokerId The broker that needs to be validated
   * @param numMovements How many concurrent movements to track for the broker
   */
  private boolean brokerHasCapacity(int brokerId, int numMovements) {
    int movementsAfter = this.brokerTaskCount(brokerId) + numMovements;
    // A negative result throws rather than returning false. Only removals pass a negative count,
    // so this guards against over-removal.
    if (movementsAfter < 0) {
      throw new IllegalArgumentException(String.format(
              "Request of %d  brings broker %d active executions (currently %d) below 0",
              numMovements, brokerId, brokerTaskCount(brokerId)));
    }
    // The limit is inclusive: with a limit of 5, a broker at 3 can take 2 more.
    return movementsAfter <= maxInProgressMovements();
  }

  /**
   * Make sure {@code numMovements} is in the right range for a broker.
   * @param providedMovements <b>requested</b> movements count
   * @return number of movements in the range [0, Max Number of concurrent partition movements]
   */
  private int adjustMovementCount(int providedMovements) {
    // Negative counts throw. Zero passes here, and public callers reject it separately where
    // needed.
    if (providedMovements < 0) {
      throw new IllegalArgumentException("Can't have a negative movement count!");
    }
    return Math.min(providedMovements, maxInProgressMovements());
  }

  /**
   * Register metrics iff a brand new brokerID is being tracked
   * @param brokerId The broker ID to register metrics for
   */
  private void maybeRegisterMetrics(int brokerId) {
    // Gauges are registered once per broker ID across all three maps, so adding the same broker in
    // another role does not register them again. After clear() the maps are empty, so re-adding a
    // broker calls newGauge again.
    if (this.inProgressMovements.containsKey(brokerId)
            || this.inProgressMovementsAsSource.containsKey(brokerId)
            || this.inProgressMovementsAsDestination.containsKey(brokerId)) {
      // Other metric tracking maps already created
      return;
    }

    Map<String, String> tags = Collections.singletonMap(BROKER_ID_TAG, Integer.toString(brokerId));
    // The gauges read the live maps with a default of 0, so a cleared or missing broker reports 0.
    // They capture this instance, so a duplicate's changes to already-registered brokers are not
    // reflected in them.
    this.metricRegistry.newGauge(BrokerExecutionTaskTracker.class, IN_PROGRESS_MOVEMENTS, () -> this.inProgressMovements.getOrDefault(brokerId, 0), tags);
    this.metricRegistry.newGauge(BrokerExecutionTaskTracker.class, IN_PROGRESS_MOVEMENTS_AS_SOURCE, () -> this.inProgressMovementsAsSource.getOrDefault(brokerId, 0), tags);
    this.metricRegistry.newGauge(BrokerExecutionTaskTracker.class, IN_PROGRESS_MOVEMENTS_AS_DESTINATION, () -> this.inProgressMovementsAsDestination.getOrDefault(brokerId, 0), tags);
  }

  /**
   * Each limit is read from a fresh snapshot per call, so constraint updates apply to the next
   * check without rebuilding the tracker.
   */
  private int maxInProgressMovements() {
    return updatableExecutionConstraints.executionConstraintsSnapshot().concurrentPartitionMovementsPerBroker();
  }

  private int maxInProgressMovementsAsSource() {
    return updatableExecutionConstraints.executionConstraintsSnapshot().concurrentReplicaMovementsAsSourcePerBroker();
  }

  private int maxInProgressMovementsAsDestination() {
    return updatableExecutionConstraints.executionConstraintsSnapshot().concurrentReplicaMovementsAsDestinationPerBroker();
  }

///////////////////////////////////
// Dynamic executor config
///////////////////////////////////

  private boolean dynamicExecutorEnabled() {
    return updatableExecutionConstraints.executionConstraintsSnapshot().isDynamicExecutorEnabled();
  }

  private long[] dynamicReplicaSizeBounds() {
    return updatableExecutionConstraints.executionConstraintsSnapshot().dynamicExecutorReplicaSizeBounds();
  }

  private int[] dynamicSourceConcurrencyBounds() {
    return updatableExecutionConstraints.executionConstraintsSnapshot().dynamicExecutorSourceConcurrencyBounds();
  }

  private int[] dynamicDestinationConcurrencyBounds() {
    return updatableExecutionConstraints.executionConstraintsSnapshot().dynamicExecutorDestinationConcurrencyBounds();
  }

  private int maxInProgressSourceSlots() {
    return updatableExecutionConstraints.executionConstraintsSnapshot().maxInProgressSourceSlots();
  }

  private int maxInProgressDestinationSlots() {
    return updatableExecutionConstraints.executionConstraintsSnapshot().maxInProgressDestinationSlots();
  }
}
