/*
 * Checks the logging helpers by capturing System.err while they run and searching the text for
 * level, logger name and message. It also covers how LogMessage values merge, their msg text, the
 * Try wrapper and the None singleton. The output checks depend on the logging backend writing to
 * whatever System.err is when the stream is swapped.
 */
package com.alvator.arch

import java.io.{ByteArrayOutputStream, PrintStream}

import com.alvator.arch.test.{JUnitRunner, TestSuite}
import org.junit.runner.RunWith

@RunWith(classOf[JUnitRunner])
class LoggingTest extends TestSuite {
  private val helper = new NamedLogger("logging.test")

  /**
   * Swaps in an autoflushing UTF-8 PrintStream and restores the old stream in finally, even if the
   * block throws. Only output written during the block is returned.
   */
  private def logged(fn: => Unit): String = {
    val err = new ByteArrayOutputStream
    val old = java.lang.System.err
    java.lang.System.setErr(new PrintStream(err, true, "UTF-8"))
    try fn finally java.lang.System.setErr(old)
    err.toString("UTF-8")
  }

  test("logging: messages log at their level and the helpers return what they wrap") {
    val out = logged {
      // Logs the message at warn level and gives back 7 unchanged.
      assertEquals(7, helper.logAndReturn(7)(LogMessage.Warn("careful")))
      assertEquals("v", helper.infoElapsedTime("step") { "v" })
      ElxLoggerJ.getLogger(classOf[LoggingTest]).error("from Java")
    }
    assertTrue(out.contains("WARN logging.test - careful"))
    assertTrue(out.contains("step elapsed time: "))
    assertTrue(out.contains("ERROR com.alvator.arch.LoggingTest - from Java"))
    assertEquals("com.alvator.arch.LogMessage", LoggingHelper.logName(LogMessage.getClass))
    assertEquals(5, LoggingHelper.withMDC(Map("user" -> "bob")) { 5 })
    // The first frame of the call tree must name this file, followed by a colon.
    assertEquals("LoggingTest.scala", LoggingHelper.callTree(2).split(":").head)
    assertFalse(LoggingHelper.uniqueId() == LoggingHelper.uniqueId())
  }

  test("callTree merges the same-file lines of its last entry and adds nothing past it") {
    def inner = LoggingHelper.callTree(1)
    // Digits become #, so line numbers don't matter. The expected form is one file name with two
    // comma-separated line numbers and nothing after them.
    assertEquals("LoggingTest.scala:#,#", inner.replaceAll("\\d+", "#"))
  }

  test("merged messages keep their order, None vanishes, one message stays itself") {
    import LogMessage._
    assertEquals(LogMessageList(List(Info("1"), Info("2"), Info("3"))), merge(List(Info("1"), Info("2"), Info("3"))))
    // A merged list inside a merge is flattened, keeping order.
    assertEquals(LogMessageList(List(Info("0"), Info("1"), Info("2"))), merge(List(Info("0"), merge(List(Info("1"), Info("2"))))))
    assertEquals(Info("1"), merge(List(None, Info("1"), None)))
    assertEquals(None, merge(Nil))
    // msg joins the merged messages with newlines, whatever their levels.
    assertEquals("1\n2", merge(List(Info("1"), Error("2"))).msg)
    assertEquals("42[a,1]", ErrorCode(42, "a", 1).msg)
  }

  test("Try catches exceptions as ErrorEx, and None survives serialization as itself") {
    assertEquals(Right(1), LogMessage.Try(1))
    LogMessage.Try(throw new IllegalStateException("bad")) match {
      case Left(LogMessage.ErrorEx("bad", _: IllegalStateException)) =>
      case other => fail(s"unexpected $other")
    }
    // eq shows that deserializing yields the same None object, not a copy.
    assertTrue(assertSerializable(LogMessage.None) eq LogMessage.None)
    intercept[NotImplementedError](LogMessage.Try(???))
  }
}
