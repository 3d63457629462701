package com.alvator.arch

/**
  * Exception thrown when errors have been written to a log file. The error details have already been recorded elsewhere.
  *
  * @param logFile the log to which errors were written.
  */
class LoggedException(val logFile: String) extends Exception {
  /**
   * The message names only the log file, so details must be read there.
   */
  override def getMessage(): String = "Exception recorded in log: " + logFile
}
