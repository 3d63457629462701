package com.alvator.example

import scala.concurrent.ExecutionContext.Implicits.global

import akka.actor.{ActorSystem, Props}
import com.alvator.api.{AmbienceModule, AmbienceSettings}
import com.alvator.api.VivaceAPI.{Ping, Pong}
import com.alvator.arch.{Elixir, LoggingHelper2}
import com.alvator.ask._

/** The module's actor: answers Ping with a Pong. */
class PingActor extends ReplyingActor with LoggingHelper2 {
  def receiveReplyable[T]: PartialFunction[Replyable[T], T] = {
    case Ping => Pong(s"pong from ${self.path}")
  }

  def receiveOther: Receive = PartialFunction.empty
}

/**
 * A module started as the server starts one: its ActorSystem comes from the elx-vivace section of
 * application.conf, and the module's actor is found again through the module path in config.
 */
object PingModule extends AmbienceModule with AmbienceSettings with LoggingHelper2 {
  def moduleName = "elx-vivace"
  def actorProps = Props[PingActor]

  override def main(args: Array[String]): Unit = {
    super.main(args)
    val module = getModule(moduleLookup)
    val reply: Pong = waitFor(module ? Ping)
    println(reply)
    Elixir.get(classOf[ActorSystem]).terminate()
  }
}
