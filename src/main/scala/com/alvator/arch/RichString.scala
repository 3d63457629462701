/*
 * Adds parsing and slicing helpers to a String. Each toOpt method trims before converting and
 * turns any thrown failure into None.
 */
package com.alvator.arch

// Rich operations on strings
// Provides a richer API on the enriched object
class RichString (val s: String) {
  def opt(): Option[String] = {
    val st = s.trim
    st.length match {
      case 0 => None
      // Trimming is only a blankness test, so the untrimmed s comes back: "  a " stays padded.
      case _ => Some (s)
    }
  }

  def toOptByte(): Option[Byte] = {
    try {
      Some(s.trim.toByte)
    } catch {case _: Throwable => None}
  }

  def toOptShort(): Option[Short] = {
    try {
      Some(s.trim.toShort)
    } catch {case _: Throwable => None}
  }

  def toOptInt(): Option[Int] = {
    try {
      Some(s.trim.toInt)
    } catch {case _: Throwable => None}
  }

  def toOptLong(): Option[Long] = {
    try {
      Some(s.trim.toLong)
    } catch {case _: Throwable => None}
  }

  def toOptFloat(): Option[Float] = {
    try {
      Some(s.trim.toFloat)
    } catch {case _: Throwable => None}
  }

  def toOptDouble(): Option[Double] = {
    try {
      Some(s.trim.toDouble)
    } catch {case _: Throwable => None}
  }

  def sliceAtFirst(ch: Char): (String, String) = {
    val idx = s indexOf ch

    if (idx < 0) (s, "")
    else (s.substring(0, idx), s.substring(idx + 1))
  }

  def sliceAtLast(ch: Char): (String, String) = {
    val idx = s lastIndexOf ch

    // Unlike sliceAtFirst, a missing char puts the whole string on the right: "abc" gives ("",
    // "abc").
    if (idx < 0) ("", s)
    else (s.substring(0, idx), s.substring(idx + 1))
  }

  def splitList(ch: Char): List[String] = {
    // Each delimiter adds one element, so "a,,b" gives List("a", "", "b") and "" gives List("").
    def split(pos: Int): List[String] = {
      val idx = s indexOf (ch, pos)
      if (idx < 0) (s substring pos) :: Nil
      else s.substring(pos, idx) :: split(idx + 1)
    }

    split(0)
  }

  def reader: java.io.StringReader =
      new java.io.StringReader(s)
}
