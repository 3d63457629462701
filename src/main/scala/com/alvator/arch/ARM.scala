/*
 * Runs code that opens resources and closes them afterwards. run and runOpt create an ARM, pass it
 * to the function (which registers resources through manage), and call closeAll in finally
 * whatever happens. runOpt also logs any Throwable through the implicit logger and returns None.
 * close picks the close call by type and ignores NullPointerException.
 */
package com.alvator.arch

import java.io.{Closeable, IOException}
import java.sql.{Connection, ResultSet, Statement}

import scala.collection.mutable

object ARM {
  def run[T](fn: ARM => T): T = {
    val arm = new ARM
    try {
      fn(arm)
    } finally {
      arm.closeAll()
    }
  }

  def runOpt[T](fn: ARM => Option[T])(implicit logger: LoggingMixin): Option[T] = {
    val arm = new ARM
    try {
      fn(arm)
    } catch {
      case e: Throwable => logger.log().error(e.toString, e); None
    } finally {
      arm.closeAll()
    }
  }
}

class ARM extends LoggingHelper {
  type MyCloseable = {def close(): Unit}

  def close(closeable: MyCloseable): Unit = {
    try {
      closeable match {
        case c: Closeable => c.close()
        case c: Connection => c.close()
        case s: Statement => s.close()
        case r: ResultSet => r.close()
        case _ => try {
          closeable.close()
        } catch {
          case ioe: IOException => /* ignore */
        }
      }
    } catch {
      case npe: NullPointerException => /* ignore */
    }
  }

  val resources = new mutable.Stack[MyCloseable]

  /**
   * Returns its argument so it can wrap a constructor inline; null is returned but never pushed,
   * so closeAll skips it.
   */
  def manage[T <: MyCloseable](resource: T): T = {
    if (resource != null) resources.push(resource)
    resource
  }

  def closeAll(): Unit = {
    // Walks the stack from its top, so the most recently managed resource closes first.
    resources.foreach(close)
    resources.clear()
  }
}
