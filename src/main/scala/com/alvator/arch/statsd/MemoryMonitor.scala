/*
 * Each call to run reads every JVM memory pool's current usage and returns used and max bytes,
 * keyed "memory." plus the pool name lowercased with spaces turned into dashes.
 */
package com.alvator.arch.statsd

import java.lang.management.{ManagementFactory, MemoryPoolMXBean}

import com.alvator.api.MetricsAPI.MemoryMetrics

import scala.collection.JavaConverters._

object MemoryMonitor {
    private val memoryBeans: Array[MemoryPoolMXBean] = ManagementFactory.getMemoryPoolMXBeans.asScala.toArray
    private val beans: Map[String, MemoryPoolMXBean] = memoryBeans.map(b => raw"memory.${b.getName.toLowerCase.replace(" ", "-")}" -> b).toMap
    def run(): MemoryMetrics = {
        MemoryMetrics(beans.flatMap{ case (name, b) =>
            val usage = b.getUsage
            // getMax is -1 for a pool with no defined limit, and that value is passed through
            // unchanged.
            Map(name -> usage.getUsed,
                name + ".max" -> usage.getMax)
        })
        }

    def main(args: Array[String]): Unit = {
        println(run())
    }
}
