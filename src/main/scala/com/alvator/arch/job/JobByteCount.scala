/*
 * A timestamped job log entry for a byte count; a negative count throws on construction.
 */
package com.alvator.arch.job

case class JobByteCount(bytes: Long,
                       timestamp: Long = System.currentTimeMillis()) extends JobEntry with JobResultEntry {
  require(bytes >= 0, "Byte count must be positive")
  val text = s"ByteCount $bytes"
}
