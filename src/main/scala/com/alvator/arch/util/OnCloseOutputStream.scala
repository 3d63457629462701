/*
 * Forwards writes and flushes to the wrapped stream and runs a by-name callback after its first
 * close.
 */
package com.alvator.arch.util

import java.io.OutputStream

class OnCloseOutputStream(os: OutputStream, onClose: => Unit)
  extends OutputStream {
  require(os != null)

  private var _closed = false

  override def flush() = os.flush()
  override def write(b: Array[Byte]) = os.write(b)
  override def write(b: Array[Byte], off: Int, len: Int) =
    os.write(b, off, len)
  override def write(b: Int) = os.write(b)

  override def close() = synchronized {
    if (!_closed) {
      os.close()
      onClose
      // Set only after both succeed, so a throwing close or callback leaves closing open to retry.
      _closed = true
    }
  }
}
