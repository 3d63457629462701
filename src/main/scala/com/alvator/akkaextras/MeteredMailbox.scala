/*
 * Akka mailbox whose queues report message traffic to StatsD under a key taken from the owning
 * actor's path. create picks the key through Paths.tagValue. Each MeteredMessageQueue stamps
 * envelopes with their enqueue time in an unbounded lock-free queue. Enqueue counts inserts and
 * gauges size, dequeue records wait time and gauges size, and cleanUp counts leftover messages
 * before discarding them.
 */
package com.alvator.akkaextras

import java.util.concurrent._

import akka.actor.{ActorPath, ActorRef, ActorSystem}
import akka.dispatch._
import com.alvator.arch.statsd.StatsD
import com.alvator.arch.LoggingHelper2
import com.typesafe.config.{Config, ConfigFactory}

class MeteredMailbox(settings: ActorSystem.Settings, config: Config) extends MailboxType
    with ProducesMessageQueue[MeteredMailbox.MeteredMessageQueue] {

  import MeteredMailbox._

  final override def create(owner: Option[ActorRef], system: Option[ActorSystem]): MessageQueue = {
    // Queues created without an owner report under the key unknown.
    val path = owner.fold("unknown")(r => Paths.tagValue(r.path))
    new MeteredMessageQueue(path)
  }
}

object MeteredMailbox {

  private val config = ConfigFactory.load()

  object Paths {
    private val Path = config.getString("elixir.statsd.pathPattern").r

    def tagValue(path: ActorPath): String = {
      path.toString match {
        // The configured pattern must match the whole path and have one capture group; otherwise
        // the key falls back to uncategorized.
        case Path(v) => v
        case _ => "uncategorized"
      }
    }
  }

  // t is the enqueue time in nanoseconds, used to measure how long a message waited
  case class Entry(v: Envelope, t: Long = System.nanoTime())

  class MeteredMessageQueue(key: String) extends MessageQueue
    with UnboundedMessageQueueSemantics with LoggingHelper2 {

    private val queue = new ConcurrentLinkedQueue[Entry]()

    private val insertCounter = s"$key.insert"
    private val waitTimer = s"$key.wait"
    private val deadLettersCounter = s"$key.deadCount"
    private val queueSize = s"$key.queueCount"

    log.info(s"MeteredMailbox enabled for $key")

    override def enqueue(receiver: ActorRef, handle: Envelope): Unit = {
      StatsD.increment(insertCounter, 1)
      queue.offer(Entry(handle))
      StatsD.gauge(queueSize, queue.size.toString)
    }

    override def dequeue(): Envelope = {
      val entry = queue.poll()
      if (entry != null) {
        val dur = System.nanoTime - entry.t
        // Wait time is truncated to whole milliseconds, so 2,500,000 ns reports 2.
        StatsD.timing(waitTimer, TimeUnit.NANOSECONDS.toMillis(dur).toInt)
        StatsD.gauge(queueSize, queue.size.toString)
        entry.v
      } else null
    }

    override def numberOfMessages: Int = queue.size

    override def hasMessages: Boolean = !queue.isEmpty

    override def cleanUp(owner: ActorRef, deadLetters: MessageQueue): Unit = {
      // Remaining messages are counted as dead letters but dropped, not passed to deadLetters.
      StatsD.increment(deadLettersCounter, queue.size)
      queue.clear()
    }
  }

}
