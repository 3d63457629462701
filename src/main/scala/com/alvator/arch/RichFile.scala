/*
 * Wraps a java.io.File to open streams on it, read its whole contents as bytes or text, and walk
 * its directory tree. The read methods open the file through input and hand the stream to arm
 * manage inside ARM.run. The child, folder and glob queries all build on children, which yields
 * Nil when listFiles returns null, as it does for a plain file.
 */
package com.alvator.arch

import java.io.{File, FileInputStream, FileOutputStream}

// Rich wrapper for file
// allows easy construction of the most useful decorated input streams
class RichFile (val file: File) {

  @inline
  def input: FileInputStream = new FileInputStream (file)

  @inline
  def output: FileOutputStream = new FileOutputStream (file)

  @inline
  def append: FileOutputStream = new FileOutputStream (file, true)

  @inline
  def append (b: Boolean): FileOutputStream = new FileOutputStream (file, b)

  @inline
  def data(): Array [Byte] =
      ARM.run (arm => {
        org.apache.commons.io.IOUtils.toByteArray (arm manage input)
      })

  @inline
  def text(): String =
      ARM.run (arm => {
        org.apache.commons.io.IOUtils.toString (
          arm manage (input.utf8.buffered)
        )
      })

  @inline
  def text (enc: String): String =
      ARM.run (arm => {
        org.apache.commons.io.IOUtils.toString (
          arm manage (input.reader (enc).buffered)
        )
      })

  @inline
  def / (s: String): File = new File (file, s)

  @inline
  def * (s: String): List [File] = *(Glob(s))

  @inline
  def * (glob: Glob): List [File] =
      children.filter (f => GlobMatcher.matches (f.getName, glob))

  @inline
  def ** (s: String): List [File] = **(Glob(s))

  @inline
  def ** (glob: Glob): List [File] =
      // Depth first: matches in this folder come before those of each subfolder, recursively.
      *(glob) ++ (folders.flatMap (_ ** glob))

  @inline
  def children(): List [File] =
      Option (file.listFiles()) map (_.toList) getOrElse Nil

  @inline
  def files(): List [File] = children filter (_.isFile)

  @inline
  def folders(): List [File] = children filter (_.isDirectory)

  @inline
  def descendants(): List [File] =
    children ++ (folders.flatMap (_.descendants))

  @inline
  def extension(): String = {
    val name = file.getName
    val idx = name.lastIndexOf ('.')
    // An index of 0 is a leading dot, so ".bashrc" gives "" while "a.tar.gz" gives "gz".
    if (idx <= 0) "" else name substring (idx + 1)
  }
}
