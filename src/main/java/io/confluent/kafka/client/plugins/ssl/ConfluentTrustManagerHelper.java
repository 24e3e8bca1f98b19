package io.confluent.kafka.client.plugins.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.kafka.common.metrics.Sensor;

/**
 * The extra checks of a trust manager: every DNS subject alternative name of the leaf certificate
 * goes to a caller's verifier. For client chains the leaf's time left is recorded on the sensor.
 */
public class ConfluentTrustManagerHelper {
  // The type of a DNS name among X509Certificate#getSubjectAlternativeNames
  private static final int DNS_NAME_TYPE = 2;

  /** Rules on one DNS subject alternative name. */
  @FunctionalInterface
  public interface DnsNameVerifier {
    boolean verify(String dnsName) throws CertificateException;
  }

  private final Optional<Sensor> minExpirySensor;

  public ConfluentTrustManagerHelper(Map<String, ?> configs, Optional<Sensor> minExpirySensor) {
    this.minExpirySensor = minExpirySensor;
  }

  /**
   * @return false for a null or empty chain, true for an accepted one
   * @throws CertificateException when the verifier refuses a DNS name of the leaf certificate
   */
  public boolean verifyClientCerts(X509Certificate[] chain, DnsNameVerifier verifier) throws CertificateException {
    if (!verifyCerts(chain, verifier)) {
      return false;
    }
    // Time left until the leaf certificate expires, in ms
    minExpirySensor.ifPresent(sensor -> sensor.record(chain[0].getNotAfter().getTime() - System.currentTimeMillis()));
    return true;
  }

  /**
   * @return false for a null or empty chain, true for an accepted one
   * @throws CertificateException when the verifier refuses a DNS name of the leaf certificate
   */
  public boolean verifyServerCerts(X509Certificate[] chain, DnsNameVerifier verifier) throws CertificateException {
    return verifyCerts(chain, verifier);
  }

  private boolean verifyCerts(X509Certificate[] chain, DnsNameVerifier verifier) throws CertificateException {
    if (chain == null || chain.length == 0) {
      return false;
    }
    Collection<List<?>> altNames = chain[0].getSubjectAlternativeNames();
    if (altNames != null) {
      for (List<?> altName : altNames) {
        if ((Integer) altName.get(0) == DNS_NAME_TYPE && !verifier.verify((String) altName.get(1))) {
          throw new CertificateException("Subject alternative name " + altName.get(1) + " is not accepted");
        }
      }
    }
    return true;
  }
}
