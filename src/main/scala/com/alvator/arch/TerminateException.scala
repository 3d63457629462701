package com.alvator.arch

/**
 * Thrown by a script to end its run; the script engine passes it on unchanged.
 */
class TerminateException(msg: String) extends RuntimeException(msg) {
  def this() = this("Terminated")
}
