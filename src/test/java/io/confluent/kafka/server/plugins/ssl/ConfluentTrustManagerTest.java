/*
 * Checks ConfluentTrustManager against the JDK's PKIX trust manager it wraps. It uses two
 * self-signed EC certificates made once for the class: A, with the DNS name broker.example.com,
 * and B, named by REFUSED. A refusal by the DNS-name check is told apart from a PKIX refusal by
 * whether the message contains REFUSED. Client chains are checked directly, through sockets and
 * engines with and without client auth, and in an in-memory TLS handshake; server chains are
 * checked with and without a socket or engine. A manager whose broker session uuid is registered
 * in MetricsStore is expected to report a client certificate's time left.
 */
package io.confluent.kafka.server.plugins.ssl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.confluent.kafka.server.metrics.util.MetricsStore;

import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.KafkaMetric;
import org.apache.kafka.common.metrics.Metrics;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ConfluentTrustManagerTest {
  private static final char[] PASSWORD = "changeit".toCharArray();
  /**
   * B's DNS name; the DNS check's refusal message includes the refused name, which lets
   * assertRefused tell it from a PKIX refusal.
   */
  private static final String REFUSED = "client.other.test";

  @TempDir
  static Path dir;
  // A: trusted by the wrapped manager and used in handshakes; B: trusted only where a test says so.
  static KeyStore storeA;
  static X509Certificate[] chainA;
  static X509Certificate[] chainB;

  @BeforeAll
  static void makeCertificates() throws Exception {
    storeA = keytool("broker.example.com");
    chainA = new X509Certificate[] {(X509Certificate) storeA.getCertificate("peer")};
    chainB = new X509Certificate[] {(X509Certificate) keytool(REFUSED).getCertificate("peer")};
  }

  /** A self-signed certificate with a DNS subject alternative name, made by the JDK's keytool. */
  private static KeyStore keytool(String dnsName) throws Exception {
    Path file = dir.resolve(dnsName + ".p12");
    // Each certificate is valid for 30 days, which bounds the expiry the metric test compares;
    // keytool's output is merged and discarded.
    Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-genkeypair", "-alias", "peer", "-keyalg", "EC", "-dname", "CN=" + dnsName, "-ext", "SAN=dns:" + dnsName,
        "-validity", "30", "-storetype", "PKCS12", "-keystore", file.toString(), "-storepass", new String(PASSWORD))
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    assertEquals(0, process.waitFor());
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(file)) {
      store.load(in, PASSWORD);
    }
    return store;
  }

  /** The JDK's PKIX trust manager, trusting the given certificates. */
  private static X509ExtendedTrustManager pkix(X509Certificate... trusted) throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    store.load(null, null);
    for (X509Certificate certificate : trusted) {
      // Entries are keyed by subject name, so A and B, whose subjects differ, can both be trusted
      // at once.
      store.setCertificateEntry(certificate.getSubjectX500Principal().getName(), certificate);
    }
    TrustManagerFactory factory = TrustManagerFactory.getInstance("PKIX");
    factory.init(store);
    return (X509ExtendedTrustManager) factory.getTrustManagers()[0];
  }

  private static ConfluentTrustManager refusing(String suffix, X509ExtendedTrustManager wrapped) {
    return new ConfluentTrustManager(Map.of(), wrapped) {
      @Override
      protected boolean verifyAltNameDnsDomainSuffix(String subDomainName) {
        // Names ending in the suffix fail, so ".other.test" refuses only B and ".example.com"
        // refuses A.
        return !subDomainName.endsWith(suffix);
      }
    };
  }

  private static void assertRefused(ThrowingCheck check) {
    assertTrue(assertThrows(CertificateException.class, check::run).getMessage().contains(REFUSED));
  }

  private interface ThrowingCheck {
    void run() throws Exception;
  }

  /** A TLS handshake between two engines in memory, with the server asking for the client's certificate. */
  private static void handshake(TrustManager serverTrust, TrustManager clientTrust) throws Exception {
    SSLEngine server = context(serverTrust).createSSLEngine();
    server.setUseClientMode(false);
    // The server demands the client's certificate, so the server's trust manager runs a client
    // chain check.
    server.setNeedClientAuth(true);
    SSLEngine client = context(clientTrust).createSSLEngine("broker.example.com", 9093);
    client.setUseClientMode(true);
    ByteBuffer toServer = ByteBuffer.allocate(1 << 16);
    ByteBuffer toClient = ByteBuffer.allocate(1 << 16);
    client.beginHandshake();
    server.beginHandshake();
    // Each round lets the client act once, then the server; the 100-round cap ends a stuck
    // handshake, and the assert after the loop then fails the test.
    for (int i = 0; i < 100 && (handshaking(client) || handshaking(server)); i++) {
      step(client, toClient, toServer);
      step(server, toServer, toClient);
    }
    assertFalse(handshaking(client) || handshaking(server));
  }

  private static SSLContext context(TrustManager trustManager) throws Exception {
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(storeA, PASSWORD);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keys.getKeyManagers(), new TrustManager[] {trustManager}, null);
    return context;
  }

  private static boolean handshaking(SSLEngine engine) {
    HandshakeStatus status = engine.getHandshakeStatus();
    return status != HandshakeStatus.NOT_HANDSHAKING && status != HandshakeStatus.FINISHED;
  }

  private static void step(SSLEngine engine, ByteBuffer in, ByteBuffer out) throws SSLException {
    switch (engine.getHandshakeStatus()) {
      case NEED_TASK:
        for (Runnable task = engine.getDelegatedTask(); task != null; task = engine.getDelegatedTask()) {
          task.run();
        }
        break;
      case NEED_WRAP:
        // Wrapping an empty application buffer makes the engine write its next handshake records
        // into out.
        engine.wrap(ByteBuffer.allocate(0), out);
        break;
      case NEED_UNWRAP:
      case NEED_UNWRAP_AGAIN:
        // flip exposes the peer's bytes for reading; compact keeps any unread bytes and puts the
        // buffer back in write mode for the peer.
        in.flip();
        engine.unwrap(in, ByteBuffer.allocate(engine.getSession().getApplicationBufferSize()));
        in.compact();
        break;
      default:
    }
  }

  @Test
  public void clientChainsAreVerifiedThenHandedOn() throws Exception {
    ConfluentTrustManager plain = new ConfluentTrustManager(Map.of(), pkix(chainA[0]));
    plain.checkClientTrusted(chainA, "EC");
    CertificateException wrappedRefusal =
        assertThrows(CertificateException.class, () -> plain.checkClientTrusted(chainB, "EC"));
    // B is not in the wrapped manager's store, so PKIX refuses it and the message lacks REFUSED.
    assertFalse(wrappedRefusal.getMessage().contains(REFUSED));
    assertFalse(plain.verifyClientCerts(new X509Certificate[0]));
    assertFalse(plain.verifyClientCerts(null));

    // The wrapped manager trusts both A and B here, so any refusal of B comes from the DNS check.
    ConfluentTrustManager refusing = refusing(".other.test", pkix(chainA[0], chainB[0]));
    refusing.checkClientTrusted(chainA, "EC");
    assertRefused(() -> refusing.checkClientTrusted(chainB, "EC"));
    assertRefused(() -> refusing.checkClientTrusted(chainB, "EC", (Socket) null));

    // A socket or engine with no client auth skips the helper and goes straight to the wrapped manager.
    SSLSocket socket = (SSLSocket) SSLContext.getDefault().getSocketFactory().createSocket();
    // This socket wants no client auth, so B goes straight to the wrapped manager, which trusts
    // it.
    refusing.checkClientTrusted(chainB, "EC", socket);
    socket.setWantClientAuth(true);
    assertRefused(() -> refusing.checkClientTrusted(chainB, "EC", socket));

    SSLEngine engine = SSLContext.getDefault().createSSLEngine();
    engine.setUseClientMode(false);
    // The JDK's manager itself refuses an engine with no handshake under way.
    assertEquals("No handshake session",
        assertThrows(CertificateException.class, () -> refusing.checkClientTrusted(chainB, "EC", engine)).getMessage());
    engine.setNeedClientAuth(true);
    assertRefused(() -> refusing.checkClientTrusted(chainB, "EC", engine));

    // In a real handshake the server's refusing manager turns down the client's certificate.
    handshake(plain, plain);
    // The server refuses names ending in .example.com, so the client's certificate A fails and the
    // handshake throws SSLException.
    assertThrows(SSLException.class, () -> handshake(refusing(".example.com", pkix(chainA[0])), plain));
  }

  @Test
  public void serverChainsAreAlwaysVerifiedThenHandedOn() throws Exception {
    X509ExtendedTrustManager wrapped = pkix(chainA[0]);
    ConfluentTrustManager plain = new ConfluentTrustManager(Map.of(), wrapped);
    plain.checkServerTrusted(chainA, "EC");
    plain.checkServerTrusted(chainA, "EC", (Socket) null);
    assertThrows(CertificateException.class, () -> plain.checkServerTrusted(chainB, "EC"));
    assertArrayEquals(wrapped.getAcceptedIssuers(), plain.getAcceptedIssuers());

    ConfluentTrustManager refusing = refusing(".other.test", pkix(chainA[0], chainB[0]));
    // Unlike client chains, server chains are refused even on a socket or engine with no client
    // auth set.
    assertRefused(() -> refusing.checkServerTrusted(chainB, "EC"));
    assertRefused(() -> refusing.checkServerTrusted(chainB, "EC",
        SSLContext.getDefault().getSocketFactory().createSocket()));
    assertRefused(() -> refusing.checkServerTrusted(chainB, "EC", SSLContext.getDefault().createSSLEngine()));
    // The client's refusing manager turns down the server's certificate in a handshake.
    assertThrows(SSLException.class, () -> handshake(plain, refusing(".example.com", pkix(chainA[0]))));
  }

  @Test
  public void serverModeRecordsMinimumClientCertificateExpiry() throws Exception {
    Metrics metrics = new Metrics();
    MetricsStore.put("session-1", metrics);
    MetricName name = metrics.metricName("min-remote-client-cert-expiry-ms", "confluent-trust-manager");

    // Without the key, or with a uuid nothing registered, there is no metric and the checks still work.
    new ConfluentTrustManager(Map.of(), pkix(chainA[0])).checkClientTrusted(chainA, "EC");
    new ConfluentTrustManager(Map.of("broker.session.uuid", "session-2"), pkix(chainA[0]))
        .checkClientTrusted(chainA, "EC");
    assertNull(metrics.metric(name));

    ConfluentTrustManager broker = new ConfluentTrustManager(Map.of("broker.session.uuid", "session-1"), pkix(chainA[0]));
    KafkaMetric metric = metrics.metric(name);
    // Construction alone registers the metric, seeded with 365 days in ms before any check.
    assertEquals((double) TimeUnit.DAYS.toMillis(365), metric.metricValue());

    // The broker is the server side, so it checks the client's certificate A and records A's time
    // left.
    handshake(broker, new ConfluentTrustManager(Map.of(), pkix(chainA[0])));
    double timeLeft = chainA[0].getNotAfter().getTime() - System.currentTimeMillis();
    // The one-minute tolerance covers the time between the record during the handshake and this
    // read.
    assertEquals(timeLeft, (double) metric.metricValue(), TimeUnit.MINUTES.toMillis(1));
  }
}
