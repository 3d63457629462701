/*
 * Captures a Throwable's class name, message, stack frames and cause chain as plain data, and
 * prints or formats them with the deepest cause first, each followed by a Causing separator.
 */
package com.alvator.arch.util

case class ThrowableInfo(name: String, message: String, stackTrace: List[String], cause: Option[ThrowableInfo]) {
  def printStackTrace(): Unit = {
    cause.foreach { c =>
      c.printStackTrace()
      println("\n --- Causing --- \n")
    }
    println(stackTrace.mkString(s"${name}: ${message}\n", "\n", "\n"))
  }
  
  override def toString(): String = toString(new StringBuilder).toString
  
  /**
   * Appends into the caller's builder and returns it.
   */
  def toString(sb: StringBuilder): StringBuilder = {
    cause.foreach { c =>
      c.toString(sb).append("\n --- Causing --- \n")
    }
    sb.append(stackTrace.mkString(s"${name}: ${message}\n", "\n", "\n"))
  }
}

object ThrowableInfo {
  def apply(t: Throwable): ThrowableInfo = {
    val name = t.getClass.getName
    val message = t.getMessage
    val stackTrace = t.getStackTrace.map { _.toString }.toList
    // Causes are converted recursively until getCause returns null.
    val cause = Option[Throwable](t.getCause).map { ThrowableInfo(_) }
    
    new ThrowableInfo(name, message, stackTrace, cause)
  }
}
