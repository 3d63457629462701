/*
 * Looks up the print module's actor reference on the first getPrintModule call and returns that
 * same reference afterwards.
 */
package com.alvator.api

import akka.actor.ActorRef

object PrintSettings extends AmbienceSettings {
  private lazy val root = getModule("elixir.print.module")

  def getPrintModule(): ActorRef = root
}
