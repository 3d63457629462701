package com.alvator.arch

import java.io._

// Rich decorator for writer
// allows easy construction of the most useful decorated writers
class RichWriter (val w: Writer) {
  /**
   * An existing BufferedWriter is returned as is, so it is not buffered twice.
   */
  @inline
  def buffered: BufferedWriter = w match {
    case bw: BufferedWriter => bw
    case _ => new BufferedWriter (w)
  }

  /**
   * Always wraps, even an existing BufferedWriter.
   */
  @inline
  def buffered (sz: Int) = new BufferedWriter (w, sz)
}
