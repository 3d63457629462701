/*
 * Message protocol for a licence service keyed by Domain, where requests extending Replyable
 * expect an answer and the rest are sent without one.
 */
package com.alvator.api

import akka.actor._
import com.alvator.arch.{Domain, LogMessage}
import com.alvator.ask.Replyable

object LicenceAPI {

  val NotInitialized = "Licence Not Initialized"

  case class LicenceProperties(domain: Domain, map: Map[String,String], msg: LogMessage)

  /**
   * The Replyable type parameter names the expected reply: an ActorRef here, and LicenceProperties
   * for DeployLicence and GetLicenceProperties.
   */
  case class ForDomain(domain: Domain) extends Replyable[ActorRef]
  case class StartDomain(domain: Domain)
  case class DeployLicence(domain: Domain, licence: String) extends Replyable[LicenceProperties]
  case class GetLicenceProperties(domain: Domain) extends Replyable[LicenceProperties]
  case class WatchLicenceProperties(domain: Domain, watcher: ActorRef)
  case class UnwatchLicenceProperties(domain: Domain, watcher: ActorRef)
}
