package com.alvator.arch.statsd

import akka.actor._
import com.alvator.api.ShutdownHandler
import com.alvator.arch.{LoggingHelper2, System}
import com.alvator.http.client.{Request, ignore, Http}
import com.alvator.json.JsonFormatter

import concurrent.duration._
import scala.collection.mutable.ArrayBuffer

/**
 * Actor to build and send RRD stats
 *
 * Stats can be written to the app log and written to a configured endpoint
 *
 * Stats can be batched based on the @{link RRDActor#batchSize} property or sent as
 * individual messages
 *
 */
class RRDActor(config: com.typesafe.config.Config)
  extends Actor with ShutdownHandler with LoggingHelper2 {
  import RRDActor._

  implicit val exeCxt = context.dispatcher

  private val logLocal = config.getBoolean("log-local")
  private val url = config.getString("url")
  private val auth = config.getString("auth")
  private val batchSize = config.getInt("batch-size")
  /**
   * The frequency is read in milliseconds and wrapped as a FiniteDuration, so any sub-millisecond
   * part is dropped; the same value serves as both initial delay and interval.
   */
  private val frequency: FiniteDuration =
    Duration(config.getDuration("frequency", java.util.concurrent.TimeUnit.MILLISECONDS),
    java.util.concurrent.TimeUnit.MILLISECONDS)

  /**
   * Only used when batchSize is above 1; the capacity hint matches the flush size.
   */
  private val buffer = new ArrayBuffer[RRDStat](batchSize)
  private val headers = Map("Connection" -> "Keep-Alive", "Authorization" -> auth)

  log.info(s"Starting state: ${ProcStatMonitor.run}")

  /**
   * Sends BuildRRD to self every frequency; the handle is kept so any send or build error can stop
   * all further ticks.
   */
  private val cancel = context.system.scheduler.schedule(frequency, frequency, self, BuildRRD)

  /**
   * Handle stats messages
   */
  override def receive = {
    case BuildRRD => buildRRD
    case unknown  => log.error(s"Unknown message: $unknown")
  }

  /**
   * Build rrd stats
   */
  private def buildRRD(): Unit = {
    try {
      val memory = MemoryMonitor.run.data
      val cpu = ProcStatMonitor.run.data

      // Millisecond time divided by 1000 truncates to whole seconds, e.g. 1999 ms gives 1.
      val secs = System.currentTimeMillis / 1000
      // With Map ++, a key present in both maps takes the cpu value.
      doSend(RRDStat(secs, memory ++ cpu))
    }
    catch {
      // Cancelling here means one failure ends periodic reporting until the actor is recreated.
      case ex: Exception => log.error(s"Error sending RRD stats: $ex", ex); cancel.cancel
    }
  }

  /**
   * Do send stats
   *
   * @param stat the rrd stat
   */
  private def doSend(stat: RRDStat) = {
    if (logLocal) log.info(stat)

    try {
      if (batchSize == 1) {
        val json = JsonFormatter.build(stat)
        Http(Request("POST", url, false).withString(json, "application/json").withHeaders(headers), ignore(_))
      } else {
        buffer += stat
        // With batchSize 5, the fifth buffered stat triggers one POST of a five-element array,
        // then the buffer is emptied.
        if (buffer.size == batchSize) {
          val json = JsonFormatter.build(buffer.toArray)
          buffer.clear
          Http(Request("POST", url, false).withString(json, "application/json").withHeaders(headers), ignore(_))
        }
      }
    }
    catch {
      // Also cancels the schedule, so an HTTP or JSON error stops reporting like a build error
      // does.
      case ex: Exception => log.error(s"Could not send stat $stat to $url", ex); cancel.cancel
    }
  }
}

object RRDActor {

  case class RRDStat(ts: Long, data: Map[String, Long])

  object BuildRRD

  def startup(system: ActorSystem): Unit = {

    val config = system.settings.config.getConfig("elixir.rrd")
    val enabled = config.getBoolean("enabled")
    // When disabled no actor is created and nothing is scheduled.
    if (enabled) {
      system.actorOf(Props(new RRDActor(config)), name = "RRD")
    }
  }
}
