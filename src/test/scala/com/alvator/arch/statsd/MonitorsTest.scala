/*
 * Runs MemoryMonitor and ProcStatMonitor both through main, checking what they print, and through
 * run, checking the data map against the JVM's memory pools and against the previous run's ticks.
 */
package com.alvator.arch.statsd

import java.io.ByteArrayOutputStream
import java.lang.management.ManagementFactory

import scala.collection.JavaConverters._

import com.alvator.arch.test.{JUnitRunner, TestSuite}
import org.junit.runner.RunWith

@RunWith(classOf[JUnitRunner])
class MonitorsTest extends TestSuite {

  test("memory monitor: prints used and max bytes of every memory pool of the JVM") {
    val out = new ByteArrayOutputStream
    Console.withOut(out) { MemoryMonitor.main(Array()) }
    assertTrue(out.toString.startsWith("MemoryMetrics(Map("))
    val data = MemoryMonitor.run().data
    for (pool <- ManagementFactory.getMemoryPoolMXBeans.asScala) {
      // A pool's key is its lowercased name with spaces turned to dashes, so "Compressed Class
      // Space" becomes "memory.compressed-class-space".
      val key = "memory." + pool.getName.toLowerCase.replace(" ", "-")
      assertTrue(data(key) >= 0)
      // The max entry equals the pool's reported maximum exactly, which the JVM gives as -1 when
      // undefined.
      assertEquals(pool.getUsage.getMax, data(key + ".max"))
    }
  }

  test("CPU monitor: prints the ticks of /proc/stat, then the ticks since its last run") {
    val out = new ByteArrayOutputStream
    Console.withOut(out) { ProcStatMonitor.main(Array()) }
    // Parses the printed "name -> value, ..." text back into a map of longs.
    val printed = """ProcStatMetrics\(Map\((.*)\)\)""".r.findFirstMatchIn(out.toString).get.group(1)
      .split(", ").map(_.split(" -> ")).map(a => a(0) -> a(1).toLong).toMap
    assertEquals(Set("user", "nice", "system", "idle", "iowait", "softirq", "steal"), printed.keySet)
    (1 to 2000000).map(_.toString.length).sum
    val since = ProcStatMonitor.run().data
    assertTrue(since.values.forall(_ >= 0))
    // After main, run reports ticks since main's reading, so user plus idle must be smaller than
    // the printed totals.
    assertTrue(since("user") + since("idle") < printed("user") + printed("idle"))
  }
}
