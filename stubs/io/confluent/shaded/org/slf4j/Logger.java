// Stand-in for the broker's relocated copy of slf4j, which no registry serves: hands on to org.slf4j.
package io.confluent.shaded.org.slf4j;

public final class Logger {
  private final org.slf4j.Logger delegate;

  Logger(org.slf4j.Logger delegate) {
    this.delegate = delegate;
  }

  public void info(String format, Object arg) {
    delegate.info(format, arg);
  }

  public void warn(String format, Object arg) {
    delegate.warn(format, arg);
  }
}
