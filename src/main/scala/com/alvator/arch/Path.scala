/*
 * Models a slash-separated path as a list of segments stored leaf first, so the name is the head,
 * the parent is the tail and adding a child is a prepend. Parsing trims segments and drops empty,
 * "." and ".." ones. On serialization a path is written as its string and rebuilt by parsing it
 * again through SerializedPath.
 */
package com.alvator.arch

import java.io.ObjectStreamException

case class SerializedPath(value: String) {
  @throws[ObjectStreamException]
  def readResolve(): Object = Path(value)
}

object Path {
  def apply(s: String): Path = new Path(buildParts(s))

  private def buildParts(s: String): List[String] = s.trim match {
    case ""             => Nil
    case _ if s.startsWith("/")  => s.substring(1).trim.split("/").map(_.trim).filter(allowed).toList.reverse
    case _              => s.trim.split("/").map(_.trim).filter(allowed).toList.reverse
  }

  private def allowed(part: String): Boolean = part match {
    case x if x == "" => false
    case x if x == ".." => false
    case x if x == "." => false
    case _=> true
  }
}

@SerialVersionUID(97970055419825682L)
final case class Path(parts: List[String]) extends Serializable {
  def name: String = parts.headOption.getOrElse("")

  def parent: Path = new Path(parts.tail)

  def child(s :String): Path = new Path(s :: parts)

  def domain: Path = new Path(parts.last :: Nil)

  def domainName: String = parts match {
    case _ if parts.isEmpty => ""
    case _ => parts.last
  }

  def split(idx: Int): (Path, Path) = {
    // Because parts run leaf first, idx counts segments from the root: for /a/b/c, split(1) gives
    // (/a, /b/c).
    val (end, start) = parts.splitAt(parts.length - idx)
    (new Path(start), new Path(end))
  }

  def descend(idx: Int): Path = if (idx == 0) this else new Path(parts.take(parts.length - idx))

  def isEmpty: Boolean = parts.isEmpty

  def map(fn: String => String): Path = new Path(parts.map(fn))

  def / (path: String): Path = new Path(Path.buildParts(path) ::: parts)

  def / (path: Path): Path = new Path(path.parts ::: parts)

  lazy val extension: Option[String] = Some(name.lastIndexOf('.')) filter (_ >= 0) map (i => name.substring(i + 1))

  override lazy val toString: String = parts.reverse.mkString("/", "/", "")

  def toRelativeString(): String = parts.reverse.mkString("", "/", "")

  def withoutExtension(): Path = {
    val n = name
    val idx = n.lastIndexOf(".")
    // A dot at index 0 does not count as an extension, so .bashrc stays unchanged, while a.tar.gz
    // becomes a.tar.
    if (idx > 0)
      parent / n.substring(0, idx)
    else
      this
  }

  def withExtension(ext: String): Path = {
    val n = name
    val idx = n.lastIndexOf(".")
    // Adds a missing leading dot, so gz and .gz both give .gz, and an empty ext only strips the
    // old extension.
    val suffix = if (ext.startsWith(".")) ext else if (ext.length > 0) "." + ext else ext
    if (idx > 0)
      parent / (n.substring(0, idx) + suffix)
    else
      parent / (n + suffix)
  }

  // Serialized in its string form
  @throws[ObjectStreamException]
  def writeReplace(): Object = SerializedPath(toString)
}
