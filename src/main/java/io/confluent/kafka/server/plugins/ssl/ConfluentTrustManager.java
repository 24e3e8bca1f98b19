package io.confluent.kafka.server.plugins.ssl;

import io.confluent.kafka.client.plugins.ssl.ConfluentTrustManagerHelper;
import io.confluent.kafka.multitenant.utils.AuthUtils;
import io.confluent.kafka.server.metrics.util.MetricsStore;
import io.confluent.shaded.org.slf4j.Logger;
import io.confluent.shaded.org.slf4j.LoggerFactory;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.Sensor;
import org.apache.kafka.common.metrics.stats.Min;

/**
 * Wrapper over {@link X509ExtendedTrustManager} that performs additional certificate validations
 * through {@link ConfluentTrustManagerHelper} before delegating to the wrapped trust manager.
 * <ol>
 *     <li>
 *         Client certificates are checked by the helper, using
 *         {@link #verifyAltNameDnsDomainSuffix(String)} for subject alternative name DNS suffixes.
 *     </li>
 *     <li>
 *         Server certificates are checked by the helper in the same way.
 *     </li>
 * </ol>
 *
 * On the server side this class also registers a metric for the minimum remote client
 * certificate expiry.
 */
public class ConfluentTrustManager extends X509ExtendedTrustManager {

  public static final String MIN_REMOTE_CLIENT_CERT_EXPIRY_MS = "min-remote-client-cert-expiry-ms";
  public static final String METRICS_GROUP = "confluent-trust-manager";

  // Initial value recorded by the Min sensor before any client certificate has been seen
  private static final long DEFAULT_CERT_EXPIRY = TimeUnit.DAYS.toMillis(365);
  private static final Logger log = LoggerFactory.getLogger(ConfluentTrustManager.class);

  private final X509ExtendedTrustManager defaultTrustManager;
  protected final ConfluentTrustManagerHelper confluentTrustManagerHelper;

  public ConfluentTrustManager(Map<String, ?> configs,
      X509ExtendedTrustManager defaultTrustManager) {
    this.defaultTrustManager = defaultTrustManager;

    Optional<Sensor> sensor = Optional.empty();
    // The presence of this key is what marks server mode. Without it, or without a registered
    // Metrics instance, the helper gets an empty sensor.
    if (configs.containsKey(AuthUtils.BROKER_SESSION_UUID_CONFIG)) {
      String brokerSessionUuid = AuthUtils.getBrokerSessionUuid(configs);

      Metrics metrics = MetricsStore.get(brokerSessionUuid);
      if (metrics == null) {
        log.info("Metrics disabled in server mode as metrics instance not registered for "
                + "broker session uuid: {}",
            brokerSessionUuid);
      } else {
        sensor = Optional.of(createMinExpirySensor(metrics));
      }
    } else {
      log.warn("Metrics disabled in server mode as property {} is not set", AuthUtils.BROKER_SESSION_UUID_CONFIG);
    }
    // Whether or not a sensor is present, this class calls the same verification methods.
    this.confluentTrustManagerHelper = new ConfluentTrustManagerHelper(configs, sensor);
  }

  private Sensor createMinExpirySensor(Metrics metrics) {
    String sensorName = "sensor-" + MIN_REMOTE_CLIENT_CERT_EXPIRY_MS;

    MetricName metricName = metrics.metricName(MIN_REMOTE_CLIENT_CERT_EXPIRY_MS,
        METRICS_GROUP,
        "Minimum remote client certificate expiry ms observed by the trust manager");

    // The sensor name is fixed, so every trust manager built on the same Metrics instance gets
    // back the same sensor from metrics.sensor rather than a new one.
    Sensor sensor = metrics.sensor(sensorName, metrics.config());
    sensor.add(metricName, new Min());
    // Seeding gives the metric a value before any handshake. Because Min keeps the smallest
    // sample, the metric reads at most 365 days (31,536,000,000 ms) while this seed is still in
    // the sample window.
    sensor.record(DEFAULT_CERT_EXPIRY);
    return sensor;
  }

  @Override
  public void checkClientTrusted(X509Certificate[] x509Certificates, String authType, Socket socket)
      throws CertificateException {
    // A null socket fails instanceof and so takes the always-verify branch.
    if (socket instanceof SSLSocket) {
      // Do the verification only if the client needs to be authenticated
      if (((SSLSocket) socket).getNeedClientAuth() || ((SSLSocket) socket).getWantClientAuth()) {
        // The boolean result is ignored here. Only a thrown CertificateException stops the
        // handshake before delegation.
        verifyClientCerts(x509Certificates);
      }
    } else {
      // Always verify clientCerts if not a SSLSocket since there is no easy way of finding out if
      // socket is configured for needClientAuth or wantClientAuth
      verifyClientCerts(x509Certificates);
    }
    // Delegate to the wrapped trust manager
    defaultTrustManager.checkClientTrusted(x509Certificates, authType, socket);
  }

  @Override
  public void checkServerTrusted(X509Certificate[] x509Certificates, String authType, Socket socket)
      throws CertificateException {
    // Server chains are verified unconditionally, unlike client chains, which are skipped when the
    // peer has no client auth configured.
    verifyServerCerts(x509Certificates);
    // Delegate to the wrapped trust manager
    defaultTrustManager.checkServerTrusted(x509Certificates, authType, socket);
  }

  @Override
  public void checkClientTrusted(X509Certificate[] x509Certificates, String authType,
      SSLEngine sslEngine)
      throws CertificateException {
    // Do the verification only if the client needs to be authenticated
    if (sslEngine.getNeedClientAuth() || sslEngine.getWantClientAuth()) {
      verifyClientCerts(x509Certificates);
    }
    // Delegate to the wrapped trust manager
    defaultTrustManager.checkClientTrusted(x509Certificates, authType, sslEngine);
  }

  @Override
  public void checkServerTrusted(X509Certificate[] x509Certificates, String authType,
      SSLEngine sslEngine)
      throws CertificateException {
    verifyServerCerts(x509Certificates);
    // Delegate to the wrapped trust manager
    defaultTrustManager.checkServerTrusted(x509Certificates, authType, sslEngine);
  }

  @Override
  public void checkClientTrusted(X509Certificate[] x509Certificates, String authType)
      throws CertificateException {
    // Without a socket or engine there is no way to tell whether client auth is required,
    // so always verify the client certificates.
    verifyClientCerts(x509Certificates);
    // Delegate to the wrapped trust manager
    defaultTrustManager.checkClientTrusted(x509Certificates, authType);
  }

  @Override
  public void checkServerTrusted(X509Certificate[] x509Certificates, String authType)
      throws CertificateException {
    verifyServerCerts(x509Certificates);
    // Delegate to the wrapped trust manager
    defaultTrustManager.checkServerTrusted(x509Certificates, authType);
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    // Accepted issuers come only from the wrapped trust manager. The extra checks add no issuers.
    return defaultTrustManager.getAcceptedIssuers();
  }

  /**
   * Hook for subclasses to check the DNS domain suffix of a subject alternative name.
   * Accepts every name by default.
   */
  protected boolean verifyAltNameDnsDomainSuffix(String subDomainName)
      throws CertificateException {
    // Returning true means only the helper's other checks and the wrapped manager can reject a
    // chain.
    return true;
  }

  /**
   * Helper method to determine if the supplied client certificates can be accepted, using the
   * additional checks of {@link ConfluentTrustManagerHelper}. See the class documentation for
   * more details.
   */
  public boolean verifyClientCerts(X509Certificate[] x509Certificates) throws CertificateException {
    // The method reference binds to this instance, so a subclass override of
    // verifyAltNameDnsDomainSuffix is the one the helper calls.
    return confluentTrustManagerHelper
        .verifyClientCerts(x509Certificates, this::verifyAltNameDnsDomainSuffix);
  }

  /**
   * Helper method to determine if the supplied server certificates can be accepted, using the
   * additional checks of {@link ConfluentTrustManagerHelper}. See the class documentation for
   * more details.
   */
  public boolean verifyServerCerts(X509Certificate[] x509Certificates) throws CertificateException {
    return confluentTrustManagerHelper
        .verifyServerCerts(x509Certificates, this::verifyAltNameDnsDomainSuffix);
  }

}
