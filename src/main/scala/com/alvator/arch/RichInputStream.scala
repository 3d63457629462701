package com.alvator.arch

import java.io.{DataInputStream, InputStream,
    InputStreamReader, BufferedInputStream, OutputStream}

import org.apache.commons.io.IOUtils

// Rich wrapper for input stream
// allows easy construction of the most useful decorated input streams
class RichInputStream (val is: InputStream) {
  import RichIO._

  /**
   * The decorators below wrap is and do not copy it. Closing a decorator closes is too.
   */
  @inline
  def utf8: InputStreamReader = new InputStreamReader (is, "UTF-8")

  def reader (enc: String) = new InputStreamReader(is, enc)

  @inline
  def buffered: BufferedInputStream = new BufferedInputStream (is)

  @inline
  def buffered (sz: Int) = new BufferedInputStream (is, sz)

  @inline
  def data: DataInputStream = new DataInputStream (is)

  @inline
  def copyTo(os: OutputStream): Unit =
      copy (is, os)

  /**
   * Reads to the end of the stream, leaving it open.
   */
  @inline
  def contents(): Array [Byte] =
      IOUtils.toByteArray (is)

  @inline
  def text(): String =
      IOUtils.toString (is, "UTF-8")

  // reads and discards the rest of the stream
  @inline
  def empty(): Unit = empty (Array.ofDim [Byte] (10240))

  /**
   * Reads up to 10240 bytes per call until read returns -1. The recursive call is in tail position
   * in a private method, so the stack does not grow.
   */
  private def empty (buff: Array [Byte]): Unit =
      is.read (buff) match {
        case x if x < 0 => ()
        case _ => empty (buff)
      }
}
