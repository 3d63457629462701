/*
 * Gives out the audit module's actor, looked up once on first use.
 */
package com.alvator.api

import akka.actor.ActorRef

object AuditSettings extends AmbienceSettings {

  private lazy val root: ActorRef = getModule("elixir.audit.module")

  def getAuditRoot(): ActorRef = root
}
