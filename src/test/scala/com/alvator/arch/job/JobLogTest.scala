/*
 * Checks that a job log derives its figures from its ordered entries: elapsed time, status, the
 * latest counts, the first reference, the results and the summary text. The tests build each log
 * in place from a list of entries.
 */
package com.alvator.arch.job

import com.alvator.api.SchedulerAPI.TriggerStatus
import com.alvator.arch.Path
import com.alvator.arch.test.{JUnitRunner, TestSuite}
import org.junit.runner.RunWith

/**
 * Minimal entry carrying only free text and a timestamp, so a log can open with a line that the
 * summary prints as the bare text.
 */
case class Note(text: String, timestamp: Long) extends JobEntry

@RunWith(classOf[JUnitRunner])
class JobLogTest extends TestSuite {
  /**
   * Entry order matters: elapsed time and the chosen counts and reference depend on position in
   * this list.
   */
  private def log(es: JobEntry*) = new IJobLog { val entries = es.toList }

  test("job log: summary, elapsed time, status, counts, result and reference come from the entries") {
    val jl = log(Note("started", 1000), JobReference(Path("/jobs/a.job"), 1001), JobPageCount(2, 1100),
      JobRecordCount(10, 1200), JobByteCount(300, 1300), JobPageCount(3, 1400), JobReference(Path("/other"), 1450),
      JobResultUnzipped(Path("/out/a"), 1480), JobResult(Path("/out/a.zip"), 1500))
    // Elapsed time is the last entry's timestamp minus the first's, here 1500 - 1000 = 500.
    assertEquals(500L, jl.elapsedTime())
    assertEquals(TriggerStatus.Completed, jl.statusCode())
    // There are two page counts, 2 and then 3, and the later one wins.
    assertEquals(3L, jl.pageCount())
    assertEquals(10L, jl.recordCount())
    assertEquals(300L, jl.byteCount())
    assertEquals(Some(Path("/out/a.zip")), jl.result().map(_.path))
    assertEquals(Some(Path("/out/a")), jl.resultUnzipped().map(_.path))
    // There are two references, and the first one, /jobs/a.job, is returned rather than /other.
    assertEquals(Some(Path("/jobs/a.job")), jl.reference().map(_.path))
    // Only the first three summary lines are compared; a note shows as its text and other entries
    // as a name followed by their value.
    assertEquals("started\nReference /jobs/a.job\nPageCount 2", jl.summary().split("\n").take(3).mkString("\n"))
  }

  test("an empty log has not started; a log without a result is still running; counts default to 0") {
    val empty = log()
    assertEquals(TriggerStatus.NotStarted, empty.statusCode())
    // An empty log reports -1, not 0, as its elapsed time.
    assertEquals(-1L, empty.elapsedTime())
    assertEquals(0L, empty.pageCount())
    assertEquals(None, empty.result())
    // Entries without any JobResult count as started but not finished.
    assertEquals(TriggerStatus.StartedButNotFinished, log(Note("started", 5), JobPageCount(1, 9)).statusCode())
  }

  test("a negative byte count is refused") {
    intercept[IllegalArgumentException](JobByteCount(-1))
    assertEquals("ByteCount 0", JobByteCount(0).text)
  }
}
