/*
 * Log entries for a job, each with a text line built from its kind and value. The timestamp
 * defaults to the moment the entry is created, so entries built in order carry increasing times,
 * which JobLogging.elapsed subtracts last minus first.
 */
package com.alvator.arch.job

import com.alvator.arch.Path

/** One line of a job's log. */
trait JobEntry {
  def timestamp: Long
  def text: String
}

/** Marks the entries that tell of a job's result. */
trait JobResultEntry

case class JobPageCount(pages: Long, timestamp: Long = System.currentTimeMillis()) extends JobEntry with JobResultEntry {
  val text = s"PageCount $pages"
}

case class JobRecordCount(records: Long, timestamp: Long = System.currentTimeMillis()) extends JobEntry with JobResultEntry {
  val text = s"RecordCount $records"
}

case class JobResult(path: Path, timestamp: Long = System.currentTimeMillis()) extends JobEntry with JobResultEntry {
  val text = s"Result $path"
}

case class JobResultUnzipped(path: Path, timestamp: Long = System.currentTimeMillis()) extends JobEntry with JobResultEntry {
  val text = s"ResultUnzipped $path"
}

/**
 * This is not a JobResultEntry, so it records a related path without marking a result.
 */
case class JobReference(path: Path, timestamp: Long = System.currentTimeMillis()) extends JobEntry {
  val text = s"Reference $path"
}
