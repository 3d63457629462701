package com.alvator.arch

import java.{util => ju}
import java.util.concurrent.atomic.AtomicLong

import org.slf4j._

import collection.JavaConverters._

/**
  * Logging helpers
  */
object LoggingHelper {

	def logName(cls: Class[_]): String = {
		val name = cls.getName
		// Scala object classes end in "$", so "a.Foo$" becomes "a.Foo". This gives an object the
		// same log category as its companion class.
		if(name.endsWith("$"))
			name.substring(0, name.length - 1)
		else
			name
	}

	/**
	 * A higher number means more verbose, from Error (100) up to Debug (400).
	 */
	sealed abstract class Level(val level: Int)
	object Debug extends Level(400)
	object Info extends Level(300)
	object Warn extends Level(200)
	object Error extends Level(100)

	/**
	  * Set the MDC map for the duration of the function invocation. The MDC is cleared before returning. Invocations
	  * of this method can be nested but the previous MDC map will be lost.
	  *
	  * This function works with the SLF4J MDC facility to make the MDC map available to the logging API.
	  *
	  * @param map the MDC map to establish
	  * @param fn the function to invoke
	  * @tparam T the return type of the function
	  * @return the return value of the function
	  */
	def withMDC[T](map: Map[String, String])(fn: => T): T = {

		// The MDC is per thread and is replaced wholesale. The finally block clears it even if fn
		// throws.
		MDC.setContextMap(map.asJava)
		try {
			fn
		}
		finally {
			MDC.clear()
		}
	}

	/**
	  * Set the MDC map for the duration of the function invocation (from a Java map). The MDC is cleared before returning.
	  *
	  * This function works with the SLF4J MDC facility to make the MDC map available to the logging API.
	  *
	  * @param map the (Java) MDC map to establish
	  * @param fn the function to invoke
	  * @tparam T the return type of the function
	  * @return the return value of the function
	  */
	def withMDC[T](map: ju.Map[String, String])(fn: => T): T = {

		MDC.setContextMap(map)
		try {
			fn
		}
		finally {
			MDC.clear()
		}
	}

	/**
	  * Return a string showing the stack several callers of the calling context.
	  *
	  * @param depth the number of stack items to show
	  * @return a string that shows the call tree
	  *
	  *         Example:
	  *
	  *         calling function is org.specs2.reporter.DefaultExporting.$anonfun$report$1(DefaultExporting.scala:124)
	  *
	  *         callTree(3) returns
	  *
	  *         DefaultExporting.scala:124 -> Executor.scala:657,649,2362 -> ForkJoinPool.java:1151,1142
	  */
	def callTree(depth: Int): String = {
		val sb = new StringBuilder
		var currentDepth = 0
		var currentName: String = null
		// The first two frames are Thread.getStackTrace and callTree itself.
		val items = Thread.currentThread.getStackTrace.drop(2)

		// Consecutive frames from the same file merge into one entry with comma-separated line
		// numbers. Depth counts these file entries, not frames.
		items.foreach { item =>
			val newName = item.getFileName
			if (newName != currentName) {
				currentName = newName
				currentDepth += 1
				if (currentDepth <= depth) {
					if (sb.nonEmpty)
						sb.append(" -> ")
					sb.append(newName)
					sb.append(':')
					sb.append(item.getLineNumber)
				}
			}
			else if (currentDepth <= depth) {
				sb.append(',')
				sb.append(item.getLineNumber)
			}
		}
		sb.toString()
	}

	/**
	 * Seeded with the start time in milliseconds, so ids are unlikely to repeat across runs. For
	 * example, a seed of 1000 gives "LOG_1001_" first. AtomicLong keeps ids distinct across
	 * threads.
	 */
	private lazy val _uniqueId = new AtomicLong(java.lang.System.currentTimeMillis())
	def uniqueId(): String = {
		s"LOG_${_uniqueId.incrementAndGet()}_"
	}
}

trait LoggingHelper extends SLF4J with LoggingMixin {

	/**
	 * Lazy so that an overridden logCategory, such as one returning a constructor field, is read
	 * after the subclass is initialised. A strict val would be set during trait initialisation,
	 * while that field is still null.
	 */
	implicit protected lazy val logger: Logger = LoggerFactory.getLogger(logCategory())
	protected def logCategory(): String = LoggingHelper.logName(getClass)

	def log(): LoggingInterface = this
}

trait LoggingHelper2 extends LoggingMixin {
	protected def logCategory(): String = LoggingHelper.logName(getClass)
	/**
	 * Lazy for the same reason as in LoggingHelper: logCategory may depend on subclass state.
	 */
	lazy val log: LoggingInterface = new SLF4JLogging(logCategory())
}

class SLF4JLogging(logCategory: String) extends SLF4J {
	protected val logger: Logger = LoggerFactory.getLogger(logCategory)
}

trait SLF4J extends LoggingInterface {

	protected def logger: Logger

	import LoggingHelper._

	/**
	 * Returns the most verbose enabled level. It falls back to Error even when error logging is
	 * disabled.
	 */
	def getLevel(): Level = {
		if(logger.isDebugEnabled) Debug
		else if(logger.isInfoEnabled) Info
		else if(logger.isWarnEnabled) Warn
		else Error
	}

	def error(message: => AnyRef): Unit = {
		// The message is by-name, so it is only built when the level is enabled. String.valueOf
		// turns a null message into "null".
		if(logger.isErrorEnabled)
			logger.error(String.valueOf(message))
	}

	def error(message: => AnyRef, t: Throwable): Unit = {
		if(logger.isErrorEnabled)
			logger.error(String.valueOf(message), t)
	}

	def warn(message: => AnyRef): Unit = {
		if(logger.isWarnEnabled)
			logger.warn(String.valueOf(message))
	}

	def warn(message: => AnyRef, t: Throwable): Unit = {
		if(logger.isWarnEnabled)
			logger.warn(String.valueOf(message), t)
	}

	def info(message: => AnyRef): Unit = {
		if(logger.isInfoEnabled)
			logger.info(String.valueOf(message))
	}

	def debug(message: => AnyRef): Unit = {
		if(logger.isDebugEnabled)
			logger.debug(String.valueOf(message))
	}

	/**
	 * If fn throws, the exception propagates and no elapsed-time line is written. Elapsed time is
	 * wall-clock milliseconds.
	 */
	def infoElapsedTime[T](name: => String)(fn: => T): T = {
		if(logger.isInfoEnabled) {
			logger.info(s"$name starting")
			val start = System.currentTimeMillis
			val t = fn
			val stop = System.currentTimeMillis
			logger.info(s"$name elapsed time: ${stop - start}ms")
			t
		}
		else
			fn
	}

	def debugElapsedTime[T](name: => String)(fn: => T): T = {
		if(logger.isDebugEnabled) {
			logger.debug(s"$name starting")
			val start = System.currentTimeMillis
			val t = fn
			val stop = System.currentTimeMillis
			logger.debug(s"$name elapsed time: ${stop - start}ms")
			t
		}
		else
			fn
	}

	/**
	  * Log a message and return a supplied value.
	  *
	  * @param t the value to return
	  * @param msg the message to log
	  * @tparam T the type of the value to return
	  * @return the supplied value
	  */
	def logAndReturn[T](t: T)(msg: LogMessage): T = {
		msg.log(this)
		t
	}
}

object ElxLoggerJ {

	def getLogger(cls: Class[_]): ElxLoggerJ = new ElxLoggerJ(LoggingHelper.logName(cls))
	def getLogger(s: String): ElxLoggerJ = new ElxLoggerJ(s)
}

class ElxLoggerJ(val s: String) extends LoggingHelper {

	override protected def logCategory(): String = s

	/**
	 * Unlike the SLF4J trait methods, these take the message eagerly and leave the level check to
	 * the logger.
	 */
	def error(msg: AnyRef) {
		logger.error(String.valueOf(msg))
	}

	def error(msg: AnyRef, t: Throwable) {
		logger.error(String.valueOf(msg), t)
	}

	def warn(msg: AnyRef) {
		logger.warn(String.valueOf(msg))
	}

	def warn(msg: AnyRef, t: Throwable) {
		logger.warn(String.valueOf(msg), t)
	}

	def info(msg: AnyRef) {
		logger.info(String.valueOf(msg))
	}

	def debug(msg: AnyRef) {
		logger.debug(String.valueOf(msg))
	}

	def isDebugEnabled(): Boolean = {
		logger.isDebugEnabled
	}

	def isInfoEnabled(): Boolean = {
		logger.isInfoEnabled
	}
}

class NamedLogger(val name: String) extends LoggingHelper {
	override protected def logCategory(): String = name
}

trait LoggingInterface {

	def getLevel(): LoggingHelper.Level

	def error(message: => AnyRef): Unit

	def error(message: => AnyRef, t: Throwable): Unit

	def warn(message: => AnyRef): Unit

	def info(message: => AnyRef): Unit

	def debug(message: => AnyRef): Unit

	/**
	  * Log the starting information message and elapsed time for the function execution. Logs nothing if info logging
	  * is disabled.
	  *
	  * @param name the message that is used for the starting message and included in the elapsed time message
	  * @param fn the function to invoke
	  * @tparam T the return type of the function
	  * @return the return value of the function
	  */
	def infoElapsedTime[T](name: => String)(fn: => T): T

	/**
	  * Log the starting debug message and elapsed time for the function execution. Logs nothing if debug logging
	  * is disabled.
	  *
	  * @param name the message that is used for the starting message and included in the elapsed time message
	  * @param fn the function to invoke
	  * @tparam T the return type of the function
	  * @return the return value of the function
	  */
	def debugElapsedTime[T](name: => String)(fn: => T): T

	def logAndReturn[T](t: T)(msg: LogMessage): T
}

trait LoggingMixin {
	def log(): LoggingInterface
}
