/*
 * Drives the StatsD client and the RRD poster against local fakes: a UDP socket stands in for the
 * StatsD server and a JDK HttpServer queues each post to /rrd. The config handed to TestSystem
 * embeds both ports, so the socket and server must be bound before the system starts. Tests read
 * one datagram at a time through packet(), which blocks up to five seconds and so fails a test
 * whose stat never arrives.
 */
package com.alvator.arch.statsd

import java.net.{DatagramPacket, DatagramSocket, InetAddress, InetSocketAddress}
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

import akka.actor.{Actor, ActorPaths, ActorRef, Props}
import akka.dispatch.Envelope
import com.alvator.TestSystem
import com.alvator.akkaextras.MeteredMailbox
import com.alvator.arch.test.{JUnitRunner, TestSuite}
import com.sun.net.httpserver.HttpServer
import org.apache.commons.io.IOUtils
import org.json4s._
import org.json4s.native.JsonMethods.parse
import org.junit.runner.RunWith

/**
 * Drops every message; it exists so the metered mailbox has messages to count.
 */
class Sink extends Actor {
  def receive: Receive = { case _ => }
}

@RunWith(classOf[JUnitRunner])
class MetricsTest extends TestSuite {
  /**
   * Port 0 lets the OS choose a free port; the timeout makes a missing stat end in an exception
   * instead of a hang.
   */
  private val udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress, 0))
  udp.setSoTimeout(5000)

  private val posts = new LinkedBlockingQueue[(String, String)]()
  private val http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, 0), 0)
  // Each post is kept as its Content-Type and UTF-8 body, then answered 204 with no body (length
  // -1).
  http.createContext("/rrd", { ex =>
    posts.put(ex.getRequestHeaders.getFirst("Content-Type") -> IOUtils.toString(ex.getRequestBody, "UTF-8"))
    ex.sendResponseHeaders(204, -1)
    ex.close()
  })
  http.start()

  /**
   * packet-buffer-size 40 sets the batching the first test depends on, and batch-size 2 makes each
   * RRD post carry two samples.
   */
  private val system = TestSystem.start(s"""
    elixir.statsd { enabled = on, host = "127.0.0.1", port = ${udp.getLocalPort}, multi-metrics = on, packet-buffer-size = 40 }
    elixir.rrd { enabled = on, url = "http://127.0.0.1:${http.getAddress.getPort}/rrd", batch-size = 2, frequency = 300ms }
  """)

  /**
   * Reads one datagram of at most 1024 bytes and decodes only its received length as UTF-8.
   */
  private def packet(): String = {
    val p = new DatagramPacket(new Array[Byte](1024), 1024)
    udp.receive(p)
    new String(p.getData, 0, p.getLength, "UTF-8")
  }

  test("metrics: counters, gauges, timings and sets reach the StatsD server batched in one packet") {
    assertTrue(StatsD.increment("hits"))
    StatsD.gauge("mem", "5")
    StatsD.timing("t", 7)
    StatsD.set("s", 3)
    // The first four stats joined by newlines take 27 bytes; adding this one and its newline would
    // reach 52, past the 40-byte buffer, so it goes in a later packet.
    StatsD.gauge("long-gauge-name", "123456")
    assertEquals("hits:1|c\nmem:5|g\nt:7|ms\ns:3|s", packet())
  }

  test("a sample rate below one is written into the stat, and a zero rate sends nothing") {
    // The rate is appended as "|@0.5" only when below 1.0; a rate of 1.0 leaves the stat bare.
    assertEquals("hits:1|c|@0.5", StatsDProtocol.stat("hits", "1", StatsDProtocol.COUNTER_METRIC, 0.5))
    assertEquals("hits:-1|c", StatsDProtocol.stat("hits", "-1", StatsDProtocol.COUNTER_METRIC, 1.0))
    // A zero rate never sends, and decrement reports false.
    assertFalse(StatsD.decrement("never", sampleRate = 0.0))
  }

  test("the metered mailbox counts an actor's messages under the key its path gives") {
    // Naming the actor m under /user gives the stats their "m" prefix.
    val ref = system.actorOf(Props[Sink].withMailbox("elixir.metered-mailbox"), "m")
    (1 to 3).foreach(ref ! _)
    val wanted = Set("m.insert:1|c", "m.queueCount:", "m.wait:")
    var seen = Set.empty[String]
    // packet() fails the test when no further stat arrives
    while (seen != wanted) seen ++= packet().split("\n").flatMap(s => wanted.find(s.startsWith))
  }

  test("the metered mailbox times a message's wait in milliseconds") {
    val queue = new MeteredMailbox.MeteredMessageQueue("q")
    // The queue is used on its own, so the measured wait is just the gap between this enqueue and
    // the dequeue.
    queue.enqueue(null, Envelope("x", ActorRef.noSender, system))
    Thread.sleep(150)
    assertEquals("x", queue.dequeue().message)
    var waited: Option[Int] = None
    // Takes the number between the 7-character "q.wait:" prefix and the first "|".
    while (waited.isEmpty) waited = packet().split("\n").collectFirst { case s if s.startsWith("q.wait:") => s.drop(7).takeWhile(_ != '|').toInt }
    // The wait covers at least the 150 ms sleep and stays under the five-second bound.
    assertTrue(waited.get >= 150 && waited.get < 5000)
  }

  test("the path pattern takes the actor name under /user, and other paths are uncategorized") {
    // Only the first name after /user is kept, so a child counts under its ancestor; paths outside
    // /user get "uncategorized".
    assertEquals("m", MeteredMailbox.Paths.tagValue(ActorPaths.fromString("akka://test/user/m/child")))
    assertEquals("uncategorized", MeteredMailbox.Paths.tagValue(ActorPaths.fromString("akka://test/system/m")))
  }

  test("RRDActor posts its memory and CPU stats as JSON, a batch at a time") {
    StatsD.increment("start")
    val (contentType, body) = posts.poll(10, SECONDS)
    assertTrue(contentType.startsWith("application/json"))
    // The body must be a JSON array, and with batch-size 2 it holds exactly two samples.
    val JArray(stats) = parse(body)
    assertEquals(2, stats.size)
    stats.foreach { s =>
      assertTrue((s \ "ts").isInstanceOf[JInt])
      assertTrue((s \ "data" \ "memory.metaspace").isInstanceOf[JInt])
      assertTrue((s \ "data" \ "user").isInstanceOf[JInt])
    }
  }
}
