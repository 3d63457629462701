package com.alvator.arch

object StringUtil {
  /** Splits a line at its first '=' into the trimmed key and value; no '=' gives an empty value. */
  def keyAndValue(line: String): Array[String] = {
    val (key, value) = line sliceAtFirst '='
    Array(key.trim, value.trim)
  }

  def notEmpty(s: String): Boolean = s != null && !s.isEmpty
}
