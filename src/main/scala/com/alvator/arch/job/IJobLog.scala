/*
 * Derives job statistics from the entry list an implementer supplies. Page, record and byte counts
 * and the results take the last matching entry, while the reference takes the first. Summary,
 * elapsed time and status are delegated to JobLogging.
 */
package com.alvator.arch.job

import com.alvator.api.SchedulerAPI._

trait IJobLog {
  def entries: List[JobEntry]

  def summary() = JobLogging.summary(entries)

  /**
   * Returns -1 when JobLogging yields no elapsed time.
   */
  def elapsedTime(): Long = JobLogging.elapsed(entries).getOrElse(-1)

  def statusCode(): TriggerStatus = JobLogging.statusCode(entries)

  /**
   * Gives 0 when no page-count entry exists.
   */
  def pageCount(): Long = entries.collect{case e: JobPageCount => e}.lastOption.map(_.pages).getOrElse(0)

  def recordCount(): Long = entries.collect {case e: JobRecordCount => e}.lastOption.map(_.records).getOrElse(0)

  def byteCount(): Long = entries.collect {case e: JobByteCount => e}.lastOption.map(_.bytes).getOrElse(0)

  def result(): Option[JobResult] = entries.collect{case e: JobResult => e}.lastOption

  def resultUnzipped(): Option[JobResultUnzipped] = entries.collect{case e: JobResultUnzipped => e}.lastOption

  def reference(): Option[JobReference] = entries.collect{case e: JobReference => e}.headOption

}
