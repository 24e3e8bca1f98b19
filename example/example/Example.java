/*
 * Runs two demonstrations in turn: per-broker movement limits on a BrokerExecutionTaskTracker,
 * then certificate checks through ConfluentTrustManager. The first builds a config with count
 * limits and exercises the participant count. It reads a per-broker gauge from the shared Metrics,
 * then switches the same config's updatable constraints to size-based slots and takes a snapshot
 * before adding sized moves. The second makes a self-signed EC certificate with the JDK's keytool
 * and wraps a PKIX trust manager that trusts it. It checks the chain as a server chain and as a
 * client chain, last for a broker session whose Metrics is registered in MetricsStore, so the
 * expiry metric gets recorded.
 */
package example;

import com.linkedin.kafka.cruisecontrol.config.KafkaCruiseControlConfig;
import com.linkedin.kafka.cruisecontrol.executor.BrokerExecutionTaskTracker;

import io.confluent.databalancer.metrics.GeneralSBCMetricsRegistry;
import io.confluent.kafka.server.metrics.util.MetricsStore;
import io.confluent.kafka.server.plugins.ssl.ConfluentTrustManager;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.kafka.common.metrics.KafkaMetric;
import org.apache.kafka.common.metrics.Metrics;

/** A caller of the library: limits replica movements per broker, then checks a certificate chain. */
public final class Example {
  public static void main(String[] args) throws Exception {
    trackMovements();
    checkCertificates();
  }

  private static void trackMovements() {
    Map<String, Object> props = new HashMap<>();
    // Each broker may take part in at most 3 moves at once in any role; the source and destination
    // limits of 12 become the slot totals once the dynamic executor is on.
    props.put("num.concurrent.partition.movements.per.broker", 3);
    props.put("num.concurrent.replica.movements.as.source.per.broker", 12);
    props.put("num.concurrent.replica.movements.as.destination.per.broker", 12);
    KafkaCruiseControlConfig config = new KafkaCruiseControlConfig(props);
    Metrics metrics = new Metrics();
    BrokerExecutionTaskTracker tracker = new BrokerExecutionTaskTracker(config, new GeneralSBCMetricsRegistry(metrics));

    tracker.maybeAddBroker(1);
    tracker.maybeAddBroker(2);
    // Both brokers were registered first, since adding tasks to an unknown broker is refused;
    // broker 1 is now at 2 of 3 and broker 2 at the full 3.
    tracker.addTaskForBroker(1, 2);
    tracker.addTaskForBroker(2, 3);
    System.out.println("movements: broker 1 = " + tracker.brokerTaskCount(1) + ", broker 2 = " + tracker.brokerTaskCount(2));
    try {
      // 2 more on broker 1 would make 4, above the limit of 3, so this throws and the count stays
      // at 2.
      tracker.addTaskForBroker(1, 2);
    } catch (IllegalArgumentException e) {
      System.out.println("refused: " + e.getMessage());
    }
    // The gauge group is the tracker's simple class name and the tag is the broker id as a string;
    // this reads broker 2's live count of 3.
    Object gauge = metrics.metric(metrics.metricName("in-progress-movements", "BrokerExecutionTaskTracker",
        Map.of("broker-id", "2"))).metricValue();
    System.out.println("gauge in-progress-movements{broker-id=2} = " + gauge);

    // Size-based slots: above 1000 MB a move costs 12 / 4 slots, above 100 MB 12 / 6, else 1.
    props.put("dynamic.executor.enabled", true);
    props.put("dynamic.executor.replica.size.bounds", "1000,100");
    props.put("dynamic.executor.source.concurrency.bounds", "4,6");
    props.put("dynamic.executor.destination.concurrency.bounds", "4,6");
    // The new values reach the tracker only after takeSnapshot; until then the earlier constraints
    // stay in force.
    config.updatableExecutionConstraints().update(new KafkaCruiseControlConfig(props));
    config.updatableExecutionConstraints().takeSnapshot();
    // As a source, broker 1 holds 2 moves of 5000 MB at 12 / 4 = 3 slots each, one of 500 MB at 12
    // / 6 = 2 and 3 of 10 MB at 1 each: 11 of 12 slots.
    tracker.addTaskForBrokerAsSource(1, 2, 5000);
    tracker.addTaskForBrokerAsSource(1, 1, 500);
    tracker.addTaskForBrokerAsSource(1, 3, 10);
    // As a destination, broker 2 uses 3 + 2 = 5 of its 12 slots.
    tracker.addTaskForBrokerAsDestination(2, 5000);
    tracker.addTaskForBrokerAsDestination(2, 500);
    // Another 5000 MB move needs 3 slots and 11 + 3 = 14 exceeds 12, so this prints false.
    System.out.println("broker 1 has room for another 5000 MB move as a source: "
        + !tracker.wouldOverloadBrokerAsSource(1, 1, 5000));
    System.out.println(tracker);
    metrics.close();
  }

  private static void checkCertificates() throws Exception {
    Path dir = Files.createTempDirectory("example");
    Path file = dir.resolve("broker.p12");
    // deleteOnExit deletes in reverse order of registration, so the file goes before its
    // directory, which could not be deleted while it still held the file.
    dir.toFile().deleteOnExit();
    file.toFile().deleteOnExit();
    Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-genkeypair", "-alias", "broker", "-keyalg", "EC", "-dname", "CN=broker", "-ext", "SAN=dns:broker.example.com",
        "-validity", "90", "-storetype", "PKCS12", "-keystore", file.toString(), "-storepass", "changeit")
        .inheritIO().start();
    // A nonzero exit means the keystore may not exist, so loading it below would fail.
    if (keytool.waitFor() != 0) {
      throw new IllegalStateException("keytool failed");
    }
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(file)) {
      store.load(in, "changeit".toCharArray());
    }
    X509Certificate[] chain = {(X509Certificate) store.getCertificate("broker")};
    System.out.println("certificate: " + chain[0].getSubjectX500Principal() + ", DNS names "
        + chain[0].getSubjectAlternativeNames() + ", expires " + chain[0].getNotAfter().toInstant());

    // The JDK's PKIX trust manager, trusting that certificate, is the one wrapped.
    KeyStore trusted = KeyStore.getInstance("PKCS12");
    // Loading with null input creates an empty keystore; setCertificateEntry throws on a keystore
    // that was never loaded.
    trusted.load(null, null);
    trusted.setCertificateEntry("broker", chain[0]);
    TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX");
    factory.init(trusted);
    X509ExtendedTrustManager pkix = (X509ExtendedTrustManager) factory.getTrustManagers()[0];

    // With no broker session uuid in the configs, this manager registers no expiry metric, but
    // both checks still run.
    ConfluentTrustManager client = new ConfluentTrustManager(Map.of(), pkix);
    client.checkServerTrusted(chain, "EC");
    System.out.println("server chain accepted: " + client.verifyServerCerts(chain));
    client.checkClientTrusted(chain, "EC");
    System.out.println("client chain accepted: " + client.verifyClientCerts(chain));

    Metrics metrics = new Metrics();
    MetricsStore.put("broker-session-1", metrics);
    // The uuid names the Metrics put in MetricsStore just before, and construction registers the
    // expiry metric there, so the lookup below finds it.
    ConfluentTrustManager broker = new ConfluentTrustManager(Map.of("broker.session.uuid", "broker-session-1"), pkix);
    KafkaMetric expiry = metrics.metric(metrics.metricName(ConfluentTrustManager.MIN_REMOTE_CLIENT_CERT_EXPIRY_MS,
        ConfluentTrustManager.METRICS_GROUP));
    Object seeded = expiry.metricValue();
    // A client chain check records the leaf's time left, a little under 90 days for this
    // certificate; dividing by 86,400,000 ms per day prints it in days.
    broker.checkClientTrusted(chain, "EC");
    Object recorded = expiry.metricValue();
    System.out.printf("min-remote-client-cert-expiry-ms: seeded %.0f, after the client check %.0f (%.1f days)%n",
        seeded, recorded, (Double) recorded / 86_400_000);
    metrics.close();
  }
}
