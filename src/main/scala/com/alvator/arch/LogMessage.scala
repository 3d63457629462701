/*
 * Represents log outcomes as values: each LogMessage holds its text and logs itself at its own
 * level, with or without a context prefix. Try turns a thrown Exception into an ErrorEx. merge
 * folds many messages into one, dropping None and flattening lists.
 */
package com.alvator.arch

import java.io.ObjectStreamException

sealed trait LogMessage {
  def log(helper: LoggingInterface): Unit
  def log(context: String, helper: LoggingInterface): Unit
  def msg: String
}

object LogMessage {

  /**
   * Only Exception subclasses are caught; any other Throwable propagates.
   */
  def Try[T](fn: => T): Either[LogMessage, T] =
    try {
      Right(fn)
    } catch {
      case ex: Exception => Left(ErrorEx(ex.getMessage, ex))
    }

  // Serialized as SerializedNone so that deserialization gives back this single instance
  val None = new LogMessage with Serializable {
    val msg = ""
    def log(helper: LoggingInterface) = ()
    def log(context: String, helper: LoggingInterface) = ()
    override def toString() = "LogMessage.None"
    // merge matches None by reference, so a deserialized copy must resolve back to this instance,
    // or it would end up inside lists.
    @throws(classOf[ObjectStreamException])
    def writeReplace(): Object = SerializedNone()
  }

  case class SerializedNone() {
    @throws(classOf[ObjectStreamException])
    def readResolve(): Object = None
  }

  case class Info(msg: String) extends LogMessage {
    def log(helper: LoggingInterface) = helper.info(msg)
    def log(context: String, helper: LoggingInterface) = helper.info(context + ": " + msg)
  }
  case class Warn(msg: String) extends LogMessage {
    def log(helper: LoggingInterface) = helper.warn(msg)
    def log(context: String, helper: LoggingInterface) = helper.warn(context + ": " + msg)
  }
  case class Debug(msg: String) extends LogMessage {
    def log(helper: LoggingInterface) = helper.debug(msg)
    def log(context: String, helper: LoggingInterface) = helper.debug(context + ": " + msg)
  }
  case class Error(msg: String) extends LogMessage {
    def log(helper: LoggingInterface) = helper.error(msg)
    def log(context: String, helper: LoggingInterface) = helper.error(context + ": " + msg)
  }
  case class ErrorEx(msg: String, ex: Throwable) extends LogMessage {
    def log(helper: LoggingInterface) = helper.error(msg, ex)
    def log(context: String, helper: LoggingInterface) =
      helper.error(context + ": " + msg, ex)
  }

  case class ErrorCode(code: Int, args: Any*) extends LogMessage {
    /**
     * Computed on first use: ErrorCode(42, "a", 1) gives "42[a,1]", and with no args it gives
     * "42[]".
     */
    lazy val msg = code + args.mkString("[", ",", "]")
    def log(helper: LoggingInterface) = helper.error(msg)
    def log(context: String, helper: LoggingInterface) =
      helper.error(context + ": " + msg)
  }

  case class LogMessageList(logs: List[LogMessage]) extends LogMessage {
    /**
     * Entries are logged in list order, and each receives the same context.
     */
    def log(helper: LoggingInterface) =
      logs foreach { _.log(helper) }
    def log(context: String, helper: LoggingInterface) =
      logs foreach { _.log(context, helper) }
    def msg = logs map { _.msg } mkString "\n"
  }

  def merge(ms: Seq[LogMessage]): LogMessage =
    // Starts from None, so an empty sequence gives None and a single message comes back unwrapped;
    // Info("a"), None, Warn("b") gives LogMessageList(List(Info("a"), Warn("b"))).
    ms.foldLeft(None: LogMessage) { case (m1, m2) => merge(m1, m2) }

  private def merge(m1: LogMessage, m2: LogMessage): LogMessage = (m1, m2) match {
    // The None cases come first so None never enters a list; otherwise lists are joined or
    // extended so left-to-right order is kept.
    case (None, x) => x
    case (x, None) => x
    case (LogMessageList(a), LogMessageList(b)) =>
      LogMessageList(a ::: b)
    case (LogMessageList(a), x) =>
      LogMessageList(a :+ x)
    case (x, LogMessageList(a)) =>
      LogMessageList(x :: a)
    case (a, b) =>
      LogMessageList(List(a, b))
  }
}
