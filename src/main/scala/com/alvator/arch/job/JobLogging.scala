package com.alvator.arch.job

import com.alvator.api.SchedulerAPI.TriggerStatus

object JobLogging {
  def summary(entries: List[JobEntry]): String = entries.map(_.text).mkString("\n")

  /** The time from the first entry to the last; None when there are none. */
  def elapsed(entries: List[JobEntry]): Option[Long] =
    if (entries.isEmpty) None else Some(entries.last.timestamp - entries.head.timestamp)

  def statusCode(entries: List[JobEntry]): TriggerStatus =
    if (entries.isEmpty) TriggerStatus.NotStarted
    else if (entries.exists(_.isInstanceOf[JobResult])) TriggerStatus.Completed
    else TriggerStatus.StartedButNotFinished
}
