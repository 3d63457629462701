/*
 * Resolves the identity module's actor once, on first request.
 */
package com.alvator.api

import akka.actor.ActorRef

object IdentitySettings extends AmbienceSettings {
  private lazy val root: ActorRef = getModule("elixir.identity.module")

  def getIdentityRoot(): ActorRef = root
}
