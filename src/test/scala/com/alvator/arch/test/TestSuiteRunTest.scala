/*
 * Runs a sample TestSuite through JUnitRunner against a RunNotifier and checks the reported
 * events, JUnitCore's counts, filtering and the assertion helpers TestSuite offers. SampleSuite
 * holds one passing, one failing, one throwing and one ignored test, so each outcome appears once.
 */
package com.alvator.arch.test

import scala.collection.mutable.ListBuffer

import com.alvator.arch.{Credentials, Domain, Token}
import com.alvator.arch.security.Authentication
import org.junit.runner.{Description, JUnitCore, Request}
import org.junit.runner.manipulation.{Filter, NoTestsRemainException}
import org.junit.runner.notification.{Failure, RunListener, RunNotifier}
import org.junit.runner.RunWith

/**
 * Carries no RunWith annotation; these tests build a JUnitRunner for it by hand.
 */
class SampleSuite extends TestSuite {
  // The credentials apply while each test runs, which the passes test checks through
  // Authentication.username.
  withCredentials(Credentials(Token(Domain("acme"), "t"), "bob", Set(), false, false))
  test("passes") { assertEquals("bob", Authentication.username) }
  test("fails") { assertEquals(1, 2) }
  test("throws") { throw new IllegalStateException("boom") }
  ignore("ignored") { fail("never runs") }
}

@RunWith(classOf[JUnitRunner])
class TestSuiteRunTest extends TestSuite {
  /**
   * Records each notification as the event and method name in arrival order, so a whole run
   * compares as one list.
   */
  private class Recorder extends RunListener {
    val events = ListBuffer.empty[String]
    override def testStarted(d: Description): Unit = events += s"started ${d.getMethodName}"
    override def testFinished(d: Description): Unit = events += s"finished ${d.getMethodName}"
    override def testFailure(f: Failure): Unit = events += s"failed ${f.getDescription.getMethodName}"
    override def testIgnored(d: Description): Unit = events += s"ignored ${d.getMethodName}"
  }

  /**
   * Runs synchronously against a fresh notifier and returns the recorded events.
   */
  private def run(runner: JUnitRunner): List[String] = {
    val notifier = new RunNotifier
    val recorder = new Recorder
    notifier.addListener(recorder)
    runner.run(notifier)
    recorder.events.toList
  }

  test("test suites: a suite run through JUnitRunner reports its tests, run under its credentials") {
    // The cast is needed because Class is invariant and the runner takes a Class[TestSuite].
    val runner = new JUnitRunner(classOf[SampleSuite].asInstanceOf[Class[TestSuite]])
    // The ignored test is counted too, giving 4.
    assertEquals(4, runner.testCount())
    assertEquals(4, runner.getDescription().getChildren.size)
    // A failure is reported between started and finished, while the ignored test gets only an
    // ignored event and never starts.
    assertEquals(List("started passes", "finished passes", "started fails", "failed fails", "finished fails",
      "started throws", "failed throws", "finished throws", "ignored ignored"), run(runner))
  }

  test("JUnitCore counts failed tests among those run") {
    val result = new JUnitCore().run(Request.runner(new JUnitRunner(classOf[SampleSuite].asInstanceOf[Class[TestSuite]])))
    // The run count of 3 leaves out the ignored test; fails and throws both count as failures.
    assertEquals((3, 2, 1), (result.getRunCount, result.getFailureCount, result.getIgnoreCount))
  }

  test("a filter keeps the tests JUnit asks for, and refuses to leave only ignored ones") {
    val runner = new JUnitRunner(classOf[SampleSuite].asInstanceOf[Class[TestSuite]])
    // Only passes survives the filter, so even the ignored test is not reported.
    runner.filter(Filter.matchMethodDescription(Description.createTestDescription(classOf[SampleSuite], "passes")))
    assertEquals(List("started passes", "finished passes"), run(runner))
    val other = new JUnitRunner(classOf[SampleSuite].asInstanceOf[Class[TestSuite]])
    // Keeping only the ignored test leaves nothing to run, which the runner refuses with
    // NoTestsRemainException.
    intercept[NoTestsRemainException](other.filter(Filter.matchMethodDescription(
      Description.createTestDescription(classOf[SampleSuite], "ignored"))))
  }

  test("assertion helpers fail as JUnit expects") {
    // An Int and a Long of equal value do not compare equal here.
    intercept[AssertionError](assertEquals(1, 1L))
    // intercept fails with AssertionFailedError both when nothing is thrown and when a different
    // exception type is.
    intercept[junit.framework.AssertionFailedError](intercept[IllegalStateException](()))
    intercept[junit.framework.AssertionFailedError](intercept[IllegalStateException](throw new RuntimeException))
    // fail with a null message throws NullPointerException, not an assertion error.
    intercept[NullPointerException](fail(null))
    // assert also accepts a ScalaCheck property, failing with AssertionFailedError when a
    // counterexample is found.
    assert(org.scalacheck.Prop.forAll { (a: Int, b: Int) => a + b == b + a })
    intercept[junit.framework.AssertionFailedError](assert(org.scalacheck.Prop.forAll { (a: Int) => a > a }))
  }
}
