package com.alvator.arch

import java.io._

// Rich decorator for reader
// allows easy construction of the most useful decorated readers
// and simple file I/O
class RichReader (val r: Reader) {
  /**
   * Reuses r when it is already a BufferedReader.
   */
  @inline
  def buffered: BufferedReader = r match {
    case br: BufferedReader => br
    case _ => new BufferedReader (r)
  }

  @inline
  def buffered (sz: Int) = new BufferedReader (r, sz)

  /**
   * Reads to the end; r is left open.
   */
  @inline
  def text(): String =
      org.apache.commons.io.IOUtils.toString (buffered)
}
