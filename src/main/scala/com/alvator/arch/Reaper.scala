/*
 * Watches actors that register by sending WatchMe and calls the subclass's allSoulsReaped once
 * every watched actor has terminated. It can fire again if new actors register later.
 */
package com.alvator.arch

import akka.actor.{Actor, ActorRef, Terminated}

import scala.collection.mutable.ArrayBuffer

abstract class Reaper extends Actor {

  import Reaper._

  val watched = ArrayBuffer.empty[ActorRef]

  def allSoulsReaped(): Unit

  final def receive: PartialFunction[Any, Unit] = {
    case WatchMe(ref) =>
      context.watch(ref)
      watched += ref
    case Terminated(ref) =>
      watched -= ref
      if (watched.isEmpty) allSoulsReaped()
  }
}

object Reaper {

  // Used by others to register an Actor for watching
  case class WatchMe(ref: ActorRef)

}
