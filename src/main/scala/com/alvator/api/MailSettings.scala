/*
 * Looks up the mail module's actor on first use and reuses that reference afterwards.
 */
package com.alvator.api

import akka.actor.ActorRef

object MailSettings extends AmbienceSettings {

  lazy private val root: ActorRef = getModule("elixir.mail.module")
  def getMailModule(): ActorRef = root
}
