/*
 * Adds a typed ask operator on ActorRef for Replyable messages: the reply is cast to the message's
 * type parameter, an ask timeout becomes ReplyTimeoutException, and other failures pass through
 * unchanged.
 */
package com.alvator.ask

import scala.concurrent.{ExecutionContext, Future}
import scala.reflect.ClassTag

import akka.actor.ActorRef
import akka.pattern.{AskTimeoutException, ask}
import akka.util.Timeout

trait ReplySupport {
  implicit class ReplyActorRef(actorRef: ActorRef) {

    /**
     * The ClassTag lets mapTo check the reply's runtime class, so a reply of another type fails
     * the future with ClassCastException.
     */
    def ?[T](message: Replyable[T])
            (implicit timeout: Timeout, exeCxt: ExecutionContext, tag: ClassTag[T]): Future[T] =
      ask(actorRef, message).mapTo[T].
        transform(identity, wrap(actorRef, message))

    // Turns an ask timeout into a ReplyTimeoutException naming the target and message
    def wrap(actorRef: ActorRef, message: Any)(ex: Throwable): Throwable = ex match {
      case _: AskTimeoutException => new ReplyTimeoutException(s"Reply timeout: ${actorRef.path} message: $message")
      case x => x
    }
  }
}
