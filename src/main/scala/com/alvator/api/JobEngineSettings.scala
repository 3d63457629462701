/*
 * Exposes the job engine module's root actor, looked up once, lazily.
 */
package com.alvator.api

import akka.actor.ActorRef

object JobEngineSettings extends AmbienceSettings {

  private lazy val root: ActorRef = getModule("elixir.jobengine.module")

  def getJobEngineRoot(): ActorRef = root
}
