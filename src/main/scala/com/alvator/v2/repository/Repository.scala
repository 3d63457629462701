package com.alvator.v2.repository

import java.io.{IOException, InputStream}

import org.apache.commons.io.IOUtils

/**
 * The server's file repository, as the code that reads files from it sees it. The server hands in
 * the implementation by registering it in Elixir.
 */
trait Repository {
  /** The file of that name, or null when there is none. */
  def getFileJ(name: String): FileObject
}

trait FileObject {
  def lastModified: Long

  @throws(classOf[IOException])
  def getInputStream(): InputStream
}

object FileUtil {
  @throws(classOf[IOException])
  def getBytes(fo: FileObject): Array[Byte] = {
    val is = fo.getInputStream()
    try IOUtils.toByteArray(is) finally is.close()
  }
}
