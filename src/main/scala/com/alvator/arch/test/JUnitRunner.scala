/*
 * Adapts a TestSuite to JUnit; one instance per runner holds a mutable tests list that drives
 * description, count and run.
 */
package com.alvator.arch.test

import org.junit.runner.manipulation.{Filter, Filterable}
import org.junit.runner.notification.RunNotifier
import org.junit.runner.{Description, Runner}

final class JUnitRunner(testClass: Class[TestSuite]) extends Runner with Filterable {
  val instance = testClass.newInstance

  def run(notifier: RunNotifier): Unit = {
    instance.run(notifier)
  }

  def getDescription(): Description = {
    val desc = Description createSuiteDescription testClass.getName

    instance.tests foreach (test => desc addChild test.description)

    desc
  }

  def filter(f: Filter): Unit = {
    val newTests = instance.tests filter (test => f shouldRun test.description)

    // Fails when every remaining test is ignored
    if (newTests.find(!_.ignore).isEmpty)
      throw new org.junit.runner.manipulation.NoTestsRemainException

    // Replaced in place, so later run and testCount see only the kept tests.
    instance.tests.clear
    instance.tests ++= newTests
  }

  override def testCount(): Int = instance.tests.size
}
