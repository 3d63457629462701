package com.alvator.arch

object StringUtil {
  /** Splits a line at its first '=' into the trimmed key and value; no '=' gives an empty value. */
  def keyAndValue(line: String): Array[String] = line.indexOf('=') match {
    case -1 => Array(line.trim, "")
    case n  => Array(line.substring(0, n).trim, line.substring(n + 1).trim)
  }

  def notEmpty(s: String): Boolean = s != null && !s.isEmpty
}
