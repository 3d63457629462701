/*
 * Messages for announcing and listing job engine actors per domain.
 */
package com.alvator.api

import akka.actor.ActorRef
import com.alvator.arch.Domain
import com.alvator.ask.Replyable

object JobEngineAPI {
  case class AvailableJobEngines(engines: List[ActorRef])

  case class JobEngineAdded(domain: Domain, ref: ActorRef)
  /**
   * Answered with AvailableJobEngines, as its Replyable type parameter states.
   */
  case class GetJobEngines(domain: Domain) extends Replyable[AvailableJobEngines]
}
