package com.alvator.arch

import java.io.{InputStream, OutputStream, OutputStreamWriter,
    DataOutputStream, BufferedOutputStream}

// Rich wrapper for output stream
// allows easy construction of the most useful decorated output streams
class RichOutputStream (val os: OutputStream) {
  import RichIO._

  /**
   * The writers and buffered streams hold bytes until flushed. Flush or close them before writing
   * to os directly, or output can be lost or reordered.
   */
  @inline
  def utf8: OutputStreamWriter = new OutputStreamWriter (os, "UTF-8")

  def writer (enc: String) = new OutputStreamWriter (os, enc)

  @inline
  def buffered: BufferedOutputStream = new BufferedOutputStream (os)

  @inline
  def buffered (sz: Int) = new BufferedOutputStream (os, sz)

  @inline
  def data: DataOutputStream = new DataOutputStream (os)

  @inline
  def copyFrom (is: InputStream): Unit =
      copy (is, os)
}
