/*
 * Sends StatsD metrics through one actor built from the elixir.statsd config; when disabled, each
 * public method returns false. Every metric method formats its value and calls send, which samples
 * before passing the line to the actor.
 */
package com.alvator.arch.statsd

import akka.actor.{ActorRef, ActorSystem, Props}
import com.alvator.arch.{Elixir, LoggingHelper2}

object StatsD extends LoggingHelper2 {
  private val system = Elixir get classOf[ActorSystem]
  private val rand = new scala.util.Random

  /**
   * actorRef is null when disabled, so send must only run after an enabled check.
   */
  private val (actorRef, enabled) = {
    val config = system.settings.config getConfig "elixir.statsd"
    val configEnabled = config getBoolean "enabled"
    log info s"Enabled: $configEnabled"

    if (configEnabled) {
      (system.actorOf(Props(new StatsDActor(config)), "StatsD"), true)
    } else {
      (null: ActorRef, false)
    }
  }

  RRDActor startup system
  
  def timing(key: String, value: Int, sampleRate: Double = 1.0): Boolean =
    if (enabled) send(key, value.toString, StatsDProtocol.TIMING_METRIC, sampleRate)
    else false

  /**
   * Forwards to increment, so the default -1 becomes a counter line key:-1|c.
   */
  def decrement(key: String, magnitude: Int = -1, sampleRate: Double = 1.0): Boolean =
    if (enabled) increment(key, magnitude, sampleRate)
    else false

  def increment(key: String, magnitude: Int = 1, sampleRate: Double = 1.0): Boolean =
    if (enabled) send(key, magnitude.toString, StatsDProtocol.COUNTER_METRIC, sampleRate)
    else false

  def gauge(key: String, value: String = "1", sampleRate: Double = 1.0): Boolean =
    if (enabled) send(key, value, StatsDProtocol.GAUGE_METRIC, sampleRate)
    else false

  def set(key: String, value: Int, sampleRate: Double = 1.0): Boolean =
    if (enabled) send(key, value.toString, StatsDProtocol.SET_METRIC, sampleRate)
    else false

  private def send(key: String, value: String, metric: String, sampleRate: Double): Boolean = {
    // Rates of 1 or more always send; at 0.25 roughly a quarter of calls send, and the Boolean
    // reports which.
    val sent = (sampleRate >= 1 || rand.nextDouble <= sampleRate)

    if (sent) {
      val stat = StatsDProtocol.stat(key, value, metric, sampleRate)

      actorRef ! SendStat(stat)
    }

    sent
  }
}
