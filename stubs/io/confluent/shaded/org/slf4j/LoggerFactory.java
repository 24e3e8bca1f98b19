// Stand-in for the broker's relocated copy of slf4j, which no registry serves: hands on to org.slf4j.
package io.confluent.shaded.org.slf4j;

public final class LoggerFactory {
  private LoggerFactory() {
  }

  public static Logger getLogger(Class<?> clazz) {
    return new Logger(org.slf4j.LoggerFactory.getLogger(clazz));
  }
}
