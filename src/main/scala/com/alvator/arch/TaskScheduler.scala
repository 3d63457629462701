/*
 * Runs callbacks repeatedly on a shared two-thread scheduled pool.
 */
package com.alvator.arch

import java.util.concurrent.{Executors, TimeUnit}

object TaskScheduler {

  private val pool = Executors.newScheduledThreadPool(2)

  /**
   * The first run waits one interval, and fn is evaluated afresh on each run.
   */
  def repeat(fn: => Unit, interval: Long, units: TimeUnit): Unit = {
    pool.scheduleAtFixedRate(new Runnable {
      def run(): Unit = fn
    }, interval, interval, units)
  }

}
