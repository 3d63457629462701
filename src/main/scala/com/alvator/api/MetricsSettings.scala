/*
 * Looks up the metrics module's actor on first use and reuses that reference afterwards.
 */
package com.alvator.api

import akka.actor.ActorRef

object MetricsSettings extends AmbienceSettings {

  lazy private val root: ActorRef = getModule("elixir.metrics.module")

  def getMetricsModule(): ActorRef = root
}
