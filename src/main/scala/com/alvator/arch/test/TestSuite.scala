/*
 * Registers named test bodies in a suite and runs them through a JUnit RunNotifier, alongside
 * assertion helpers built on JUnit Assert and ScalaCheck. test and ignore append Test objects to
 * the shared tests buffer, and run walks that buffer in registration order, then calls afterAll
 * once. If withCredentials was called before run, the whole pass, afterAll included, executes
 * inside Authentication.withCredentials.
 */
package com.alvator.arch.test

import java.io._
import junit.framework.AssertionFailedError
import org.junit.Assert
import org.junit.runner.notification.{ Failure, RunNotifier }
import org.junit.runner.Description
import org.scalacheck.util.{ ConsoleReporter, Pretty }
import org.scalacheck.{ Prop, Test => ScalaTest }
import scala.collection.mutable.ListBuffer
import scala.reflect.ClassTag
import com.alvator.arch.security.Authentication
import com.alvator.arch.Credentials

trait TestSuite {
  
  val tests: ListBuffer[Test] = new ListBuffer
  private var credentials: Option[Credentials] = None

  def assertTrue(b: Boolean): Unit = {
    Assert.assertTrue(b)
  }

  def assertFalse(b: Boolean): Unit = {
    Assert.assertFalse(b)
  }

  def assertEquals(a: Any, b: Any): Unit = {
    Assert.assertEquals(a.asInstanceOf[AnyRef], b.asInstanceOf[AnyRef])
  }
  
  def assertNull(a: Any): Unit = {
    Assert.assertNull(a.asInstanceOf[AnyRef])
  }
  
  def assertNotNull(a: Any): Unit = {
    Assert.assertNotNull(a.asInstanceOf[AnyRef])
  }

  /**
   * A failing result reaches the reporter callback, which prints it and then throws
   * AssertionFailedError, so Test.run records it as a test failure.
   */
  def assert(prop: Prop): Unit = {    
    val reporter = new ConsoleReporter(1) {
      override def onTestResult(name: String, res: ScalaTest.Result) {
        super.onTestResult(name, res)
        if (!res.passed) {
          throw new AssertionFailedError(
            "ScalaCheck: " + Pretty.pretty(res, Pretty.Params(1)))
        }
      }
    }
    val params = ScalaTest.Parameters.default.withTestCallback(reporter)
    ScalaTest.check(params, prop)
  }
  
  /**
   * Round-trips o through in-memory Java serialization and requires the copy to match by both
   * JUnit equals and Scala ==, then returns the copy.
   */
  def assertSerializable(o: AnyRef): AnyRef = {
    val baos = new ByteArrayOutputStream()
    val oos  = new ObjectOutputStream(baos)
    oos.writeObject(o)
    val bytes = baos.toByteArray()
    
    val ois = new ObjectInputStream(new ByteArrayInputStream(bytes))
    val o2  = ois.readObject()
    assertEquals(o, o2)
    assertTrue(o == o2)
    o2
  }

  /**
   * Evaluates f once; for example, intercept[IllegalArgumentException] around require(false)
   * returns that exception. A throwable of another type, or no throwable at all, fails with
   * AssertionFailedError.
   */
  def intercept[T <: Throwable](f: => Any)(implicit ct: ClassTag[T]): T = {
    val clazz = ct.runtimeClass
    val caught = try {
      f
      None
    } catch {
      case e: Throwable =>
        // isAssignableFrom accepts T itself or any subclass of T.
        if (!clazz.isAssignableFrom(e.getClass))
          throw new AssertionFailedError(
            "Exception " + e + " is not a kind " + clazz);
        Some(e)
    }
    caught match {
      case None =>
        throw new AssertionFailedError(
          "No exception " + clazz + " intercepted")
      case Some(e) => e.asInstanceOf[T]
    }
  }
  
  def fail(message: String): Nothing = {
    if (message == null) {
      throw new NullPointerException("message is null");
    } else {
      throw new AssertionFailedError(message);
    }
  }

  def test(name: String)(code: => Unit) {
    // The by-name code is stored unevaluated and runs only when Test.run is called.
    tests += new Test(this, name, code, false)
  }
  
  def ignore(name: String)(code: => Unit) {
    // Stored with the ignore flag set, so Test.run reports it as ignored and never evaluates the
    // code.
    tests += new Test(this, name, code, true)
  }
  
  def run(notifier: RunNotifier): Unit = {
    credentials match {
      case Some(creds) =>
        Authentication.withCredentials(creds) {
          tests.foreach(_.run(notifier))
          afterAll()
        }
      case None =>
        tests.foreach(_.run(notifier))
        afterAll()
    }
  }
 
  def withCredentials(creds: Credentials): Unit = {
    credentials = Some(creds)
  }

  def afterAll(): Unit = {}

  override def toString(): String = {
    // With tests a and b plus ignored c, the result is "run: a,b" and "ignore: c" on separate
    // lines.
    val (ignored, run) = tests.partition(_.ignore)
    s"run: ${run.mkString(",")}\nignore: ${ignored.mkString(",")}"
  }
}

class Test(suite: TestSuite, name: String, code: => Unit, var ignore: Boolean) {
  
  val description = 
    Description.createTestDescription(suite.getClass(), name)
  
  def run(notifier: RunNotifier) {
    if (ignore) {
      notifier.fireTestIgnored(description)
      return
    }
    
    notifier.fireTestStarted(description)
    try {
      code
    } catch {
      case ae: AssertionError =>
        notifier.fireTestFailure(new Failure(description, ae))
      case ex: Exception => 
        notifier.fireTestFailure(new Failure(description, ex))
    }
    // Fired whether or not a failure was reported, so every started test also finishes.
    notifier.fireTestFinished(description)
  }
  
  override def toString(): String = name
}
