/*
 * Exposes the licence module actor reference, looked up once on first access.
 */
package com.alvator.api

import akka.actor._

object LicenceSettings extends AmbienceSettings {
  private lazy val root: ActorRef = getModule("elixir.licence.module")

  def getLicenceRoot(): ActorRef = root
}
