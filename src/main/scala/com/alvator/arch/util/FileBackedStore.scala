package com.alvator.arch.util

import java.io._

import org.apache.commons.io.output._

object FileBackedStore {
  val TempDir = new java.io.File(System.getProperty("java.io.tmpdir"))
}

class FileBackedStore(val threshold: Int) {
  import FileBackedStore._

  private var isClosed = false

  val outputStream: DeferredFileOutputStream = {
    // Closing more than once is ignored
    new DeferredFileOutputStream(threshold, "mem-", ".dat", TempDir) {
      override def close() {
        if (!isClosed) {
          isClosed = true
          super.close()
        }
      }
    }
  }

  def inputStream(): InputStream = {
    // Closing first finishes the write so isInMemory and the data or file are final; the guarded
    // close makes repeated calls harmless. A spilled file stays for each read and goes when the program exits.
    outputStream.close()
    if (outputStream.isInMemory)
      new ByteArrayInputStream(outputStream.getData())
    else {
      outputStream.getFile().deleteOnExit()
      new FileInputStream(outputStream.getFile())
    }
  }
}
