package com.alvator.api

import com.alvator.ask.Replyable

object MetricsAPI {

  /*
   *    -----------------------------------  M E T R I C S    M E S S A G E S -------------------------------------
   */

  case class ClusterMetrics(address: String, ts: Long, load: Double, memoryMb: Int)

  case class ProcStatMetrics(data: Map[String, Long])

  case class MemoryMetrics(data: Map[String, Long])

  /**
   * The reply is a Set, so identical ClusterMetrics values arrive only once.
   */
  object GetClusterMetrics extends Serializable with Replyable[Set[ClusterMetrics]]

}
