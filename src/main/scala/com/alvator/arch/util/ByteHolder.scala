/*
 * Buffers written bytes in memory until the threshold is passed, when thresholdReached copies them
 * into a temp file and sends later writes there. Closing the stream hands onClose an InputStream
 * over every byte written.
 */
package com.alvator.arch.util

import java.io._

import org.apache.commons.io._
import org.apache.commons.io.output._
import java.io.ByteArrayOutputStream

class ByteHolder(threshold: Int, onClose: InputStream => Unit) extends ThresholdingOutputStream(threshold) {
  private var os: OutputStream = new ByteArrayOutputStream {
    override def close(): Unit = { super.close(); onClose(getBytes) }
  }

  private var optFile: Option[File] = None

  def thresholdReached: Unit = {
    val file = File.createTempFile("byteholder-temp",".bytes")
    val fos  = new FileOutputStream(file) { // overriding close to invoke callback, then delete the file
      // The file is deleted after onClose returns, even if it throws, so the callback must finish
      // reading before it returns.
      override def close(): Unit = { super.close(); try onClose(getBytes) finally file.delete() }
    }
    val is = getBytes
    IOUtils.copy(is, fos)
    optFile = Some(file)
    os = fos
  }

  def getStream = os

  private def getBytes: InputStream = optFile match {
    case Some(file) => new FileInputStream(file)
    case None       => new ByteArrayInputStream(os.asInstanceOf[ByteArrayOutputStream].toByteArray)
  }
}
