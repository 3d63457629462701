/*
 * Logging contract whose level checks let callers skip building debug or info messages.
 */
package com.alvator.js;

public interface ILogger {
  boolean isDebugEnabled();
  boolean isInfoEnabled();
  void debug(Object message);
  void error(Object message, Throwable t);
  void error(Object message);
  void info(Object message);
  void warn(Object message, Throwable t);
  void warn(Object message);
}
