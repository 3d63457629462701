/*
 * An actor that batches StatsD stat strings in a fixed-size byte buffer and sends them as UDP
 * datagrams to a configured host and port. SendStat appends to the buffer, which is flushed when
 * the next stat would not fit, after every stat when multi-metrics is off, and on stop. A
 * scheduled SendPermGen reports the perm gen memory pool as two gauges.
 */
package com.alvator.arch.statsd

import java.lang.management.{ManagementFactory, MemoryPoolMXBean}
import java.net.{InetAddress, InetSocketAddress}
import java.nio.channels.DatagramChannel
import java.nio.{BufferOverflowException, ByteBuffer}
import java.io.IOException
import java.util.concurrent.TimeUnit

import com.alvator.api.ShutdownHandler
import com.alvator.arch.LoggingHelper2
import akka.actor.Actor
import com.typesafe.config.Config

import scala.collection.JavaConverters._
import scala.concurrent.duration.Duration

object SendPermGen

final case class SendStat( stat: String ) extends AnyVal

class StatsDActor( config: Config ) extends Actor with ShutdownHandler with LoggingHelper2 {

  private def afterAt( s: String ): String = s.substring( s.indexOf( "@" ) + 1 ).replace( ".", "_" ).replace( ":", "." )

  val StatsDName:String = "ambience.cluster.metrics." + afterAt( self.path.toString )

  private val host: String = config.getString( "host" )
  private val port: Int = config.getInt( "port" )
  private val multiMetrics: Boolean = config.getBoolean( "multi-metrics" )
  private val packetBufferSize: Int = config.getInt( "packet-buffer-size" )
  private val logLocal: Boolean = config.getBoolean( "log-local" )

  private val sendBuffer: ByteBuffer = ByteBuffer.allocate( packetBufferSize )
  private val address: InetSocketAddress = new InetSocketAddress( InetAddress.getByName( host ), port )
  private val hostInfo: String = address.getHostName + ":" + address.getPort
  private val channel: DatagramChannel = DatagramChannel.open()

  implicit val exeCxt = context.dispatcher

  /**
   * The first memory pool whose name contains "perm gen", ignoring case. It is None when the JVM
   * has no such pool, and then neither the timer nor the gauges run.
   */
  val optPermGenMx: Option[MemoryPoolMXBean] = {
    val beans: java.util.List[MemoryPoolMXBean] = ManagementFactory.getMemoryPoolMXBeans
    beans.asScala.find( _.getName.toLowerCase.indexOf("perm gen") >= 0 )
  }
  // report perm gen usage once a minute, only when such a memory pool exists
  private val permGenTask = optPermGenMx.map( mx => context.system.scheduler.schedule(
    Duration(0, TimeUnit.MILLISECONDS), Duration( 1, TimeUnit.MINUTES), self, SendPermGen
  ) )

  def receive: Receive = {
    case SendStat( stat ) => doSend( stat )
    case SendPermGen      => doSendPermGen()
    case m => log.error( s"Unknown message: $m" )
  }

  override def postStop(): Unit = {
    // The timer is cancelled first, then batched stats are sent while the channel is still open.
    permGenTask.foreach( _.cancel() )
    flush()
    if ( channel.isOpen ) channel.close()
    sendBuffer.clear()
  }

  private def doSendPermGen(): Unit = {
    optPermGenMx.foreach { mx =>
      val currentUsage = mx.getUsage
      val used = currentUsage.getUsed
      val max = currentUsage.getMax
      // The multiply is done in Long before the division. For example, 50 MB used of 200 MB max
      // gives 25.
      val percentUsed = ( ( used * 100L ).toDouble / max ).toInt
      StatsD.gauge( StatsDName + ".permgen.actual", used.toString )
      StatsD.gauge( StatsDName + ".permgen.percent", percentUsed.toString )
    }
  }

  private def doSend( stat: String ): Unit = {
    if ( logLocal ) {
      log.info( stat )
    }
    try {
      val data = stat.getBytes( "UTF-8" )
      // is this going to go over the packetBufferSize ? if so, flush first
      if ( sendBuffer.remaining() < (data.length + 1) ) {
        flush()
      }
      // Stats in one packet are newline-separated, and an empty buffer gets no leading newline.
      if ( sendBuffer.position() > 0 ) {
        sendBuffer.put( '\n'.toByte )
      }
      sendBuffer.put( data )
      //if in single metric mode, immediately flush
      if ( !multiMetrics ) {
        flush()
      }
    } catch {
      case ioe @ ( _: IOException | _: BufferOverflowException ) =>
        log.error( s"Could not send stat $sendBuffer to $hostInfo", ioe )
    }
  }

  private def flush(): Unit = {
    try {
      val sizeOfBuffer: Int = sendBuffer.position()
      if (sizeOfBuffer > 0) {
        sendBuffer.flip()
        val nbSentBytes: Int = channel.send( sendBuffer, address )
        // Setting the limit back to capacity and the position to zero empties the buffer for the
        // next stat.
        sendBuffer.limit( sendBuffer.capacity() )
        sendBuffer.rewind()
        if (sizeOfBuffer != nbSentBytes) {
          log.error( s"Could not send entire stat $sendBuffer to $hostInfo. Only sent $nbSentBytes out of $sizeOfBuffer bytes" )
        }
      }
    } catch {
      case ioe: IOException =>
        log.error( s"Could not send stat $sendBuffer to $hostInfo", ioe )
    }
  }

}
