/*
 * Reads the aggregate first line of /proc/stat and reports how much each CPU time counter grew
 * since the previous call. Readings persist in object-level Attribute fields, so the first call
 * returns totals since boot and later calls return deltas. When the file is absent, an empty map
 * is returned.
 */
package com.alvator.arch.statsd

import java.io.File

import com.alvator.api.MetricsAPI.ProcStatMetrics
import com.alvator.arch._

object ProcStatMonitor {
    val file: File = new File("/proc/stat")
    val available: Boolean = file.exists()

    /**
     * Holds the last reading of one counter: value 100 followed by update(130) stores 130 and
     * returns 30.
     */
    class Attribute(var value: Long = 0) {
        def update(nv: Long): Long = {
            val old = value
            value = nv
            value - old
        }

        /**
         * Throws NumberFormatException if the field is not a whole number.
         */
        def update(nv: String): Long = update(nv.toLong)
    }

    private val user    : Attribute = new Attribute
    private val nice    : Attribute = new Attribute
    private val system  : Attribute = new Attribute
    private val idle    : Attribute = new Attribute
    private val iowait  : Attribute = new Attribute
    private val irq     : Attribute = new Attribute
    private val softirq : Attribute = new Attribute
    private val steal   : Attribute = new Attribute

    def run(): ProcStatMetrics = {
        if(available) {
            val content = file.text.split("\n")(0)
            // The first line holds extra spaces after the "cpu" label, and splitting on single
            // spaces leaves empty strings there. Dropping them makes parts(1) the user time.
            val parts   = content.split(" ").map(_.trim).filter(_.length > 0)
            val us = user.update(parts(1))
            val ni = nice.update(parts(2))
            val sy = system.update(parts(3))
            val id = idle.update(parts(4))
            val io = iowait.update(parts(5))
            // irq is tracked but not reported
            irq.update(parts(6))
            val so = softirq.update(parts(7))
            val st = steal.update(parts(8))
            ProcStatMetrics(Map("user" -> us,
                                "nice" -> ni,
                                "system" -> sy,
                                "idle" -> id,
                                "iowait" -> io,
                                "softirq" -> so,
                                "steal" -> st))
        }
        else ProcStatMetrics(Map.empty)
    }

    def main(args: Array[String]): Unit = {
        println(run())
    }
}
