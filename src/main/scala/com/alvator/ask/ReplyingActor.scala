/*
 * Routes Replyable messages to receiveReplyable and answers the sender with the result, or with
 * Status.Failure when an Exception is thrown; other messages go to receiveOther.
 */
package com.alvator.ask

import akka.actor.{Actor, Status}

import com.alvator.arch.LoggingMixin

trait ReplyingActor extends Actor {
  this: LoggingMixin =>

  def receive: Receive = {
    // The type argument is erased, so the isDefinedAt guard alone decides; unhandled Replyables
    // fall through to receiveOther.
    case x: Replyable[Any @unchecked] if receiveReplyable[Any].isDefinedAt(x) =>
      try {
        sender ! receiveReplyable[Any](x)
      } catch {
        case e: Exception =>
          sender ! Status.Failure(e)
      }

    case x if receiveOther.isDefinedAt(x) =>
      try {
        receiveOther(x)
      } catch {
        // Only ReplyException is logged here; any other exception escapes to the actor's
        // supervisor.
        case e: ReplyException =>
          log.error(s"Error: $e")
      }
  }

  def receiveReplyable[T]: PartialFunction[Replyable[T], T]

  def receiveOther: Receive
}
