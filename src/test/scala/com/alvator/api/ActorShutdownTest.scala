/*
 * Checks the shutdown protocol. An actor that handles Shutdown stops once its children have
 * stopped, and a Reaper completes its promise only after every actor it watches has terminated.
 * Actors that ignore Shutdown keep a parent or a reaper waiting until they are killed.
 */
package com.alvator.api

import scala.concurrent.{Await, Promise}
import scala.concurrent.duration._

import akka.actor.{Actor, PoisonPill, Props}
import com.alvator.TestSystem
import com.alvator.api.AmbienceSettings.Shutdown
import com.alvator.arch.{LoggingHelper2, Reaper}
import com.alvator.arch.Reaper.WatchMe
import com.alvator.arch.test.{JUnitRunner, TestSuite}
import org.junit.runner.RunWith

/**
 * Handles Shutdown through ShutdownHandler, so it stops on request.
 */
class Obedient extends Actor with ShutdownHandler with LoggingHelper2 {
  def receive: Receive = { case Shutdown => handleShutdown() }
}

/**
 * Ignores every message, Shutdown included; only PoisonPill stops it.
 */
class Stubborn extends Actor {
  def receive: Receive = Actor.emptyBehavior
}

/**
 * Creates one child named "child", which the second test addresses as parent.path / "child".
 */
class Parent(child: Props) extends Actor with ShutdownHandler with LoggingHelper2 {
  buildChild(child, "child")
  def receive: Receive = { case Shutdown => handleShutdown() }
}

/**
 * Completes the promise once, when every actor it watches has been reaped.
 */
class Watcher(done: Promise[Unit]) extends Reaper {
  def allSoulsReaped(): Unit = done.success(())
}

@RunWith(classOf[JUnitRunner])
class ActorShutdownTest extends TestSuite {
  private val system = TestSystem.start()

  /**
   * Each call makes a new reaper with its own promise, so different sets of actors can be awaited
   * separately.
   */
  private def reaperOf(refs: akka.actor.ActorRef*) = {
    val done = Promise[Unit]()
    val reaper = system.actorOf(Props(new Watcher(done)))
    refs.foreach(reaper ! WatchMe(_))
    done
  }

  test("actor shutdown: a parent stops after its children, and the reaper then fires") {
    val parent = system.actorOf(Props(new Parent(Props[Obedient])))
    val done = reaperOf(parent)
    parent ! Shutdown
    Await.result(done.future, 3.seconds)
  }

  test("a parent waits for a child that has not stopped; the reaper waits for every watched actor") {
    val parent = system.actorOf(Props(new Parent(Props[Stubborn])))
    val other = system.actorOf(Props[Stubborn])
    val parentDone = reaperOf(parent)
    val allDone = reaperOf(parent, other)
    parent ! Shutdown
    // The pause gives the parent time to stop, if it were going to, before the test asserts that
    // it has not.
    Thread.sleep(300)
    assertFalse(parentDone.isCompleted)
    system.actorSelection(parent.path / "child") ! PoisonPill
    Await.result(parentDone.future, 3.seconds)
    // The parent is gone, but this reaper also watches other, which is still running.
    assertFalse(allDone.isCompleted)
    other ! PoisonPill
    Await.result(allDone.future, 3.seconds)
  }
}
