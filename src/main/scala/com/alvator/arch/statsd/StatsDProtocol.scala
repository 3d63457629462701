/*
 * Formats one StatsD line, e.g. stat("hits","1","c",0.5) gives hits:1|c|@0.5; rates of 1 or more
 * add no suffix.
 */
package com.alvator.arch.statsd

object StatsDProtocol {
  /**
   * StatsD Metric types
   */
  val TIMING_METRIC = "ms"
  val COUNTER_METRIC = "c"
  val GAUGE_METRIC = "g"
  val SET_METRIC = "s"

  def stat(key: String, value: String, metric: String, sampleRate: Double) = {
    val sampleRateString = if (sampleRate < 1) "|@" + sampleRate else ""
    key + ":" + value + "|" + metric + sampleRateString
  }
}
