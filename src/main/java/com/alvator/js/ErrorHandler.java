package com.alvator.js;

import com.alvator.arch.ElxLoggerJ;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

/**
 * Logs Rhino warnings and errors under the "JavaScript" logger; sourceName and lineOffset are not
 * used.
 */
public class ErrorHandler implements ErrorReporter {
  public void warning(String message, String sourceName, int line,
      String lineSource, int lineOffset) {
    m_Log.warn(message + " : line " + line + " : " + lineSource);
  }

  public void error(String message, String sourceName, int line,
      String lineSource, int lineOffset) {
    m_Log.error(message + " : line " + line + " : " + lineSource);
  }

  public EvaluatorException runtimeError(String message, String sourceName,
      int line, String lineSource, int lineOffset) {
    String msg = message + " : line " + line + " : " + lineSource;
    m_Log.error(msg);
    // The exception is returned, not thrown, as ErrorReporter expects; Rhino decides when to throw
    // it.
    return new EvaluatorException(msg);
  }

  // private
  private static ElxLoggerJ m_Log = ElxLoggerJ.getLogger("JavaScript");
}
