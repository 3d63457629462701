/*
 * Stand-in for the server's file repository: serves the files under a folder of this machine by
 * their path relative to it. Register it with Elixir.registerInstance(classOf[Repository], ...).
 */
package com.alvator.stubs

import java.io.{File, FileInputStream, InputStream}

import com.alvator.v2.repository.{FileObject, Repository}

class FolderRepository(base: File) extends Repository {
  def getFileJ(name: String): FileObject = {
    val file = new File(base, name.stripPrefix("/"))
    if (!file.isFile) null
    else new FileObject {
      def lastModified: Long = file.lastModified
      def getInputStream(): InputStream = new FileInputStream(file)
    }
  }
}
