/*
 * Converts a Boolean or a String to Boolean; a null String gives false, and only "yes" or "true",
 * ignoring case, give true.
 */
package com.alvator.arch

import java.util.Locale

object BooleanUtil {
  def value(b: Boolean): Boolean = {
    Option(b).getOrElse(default = false)
  }

  def value(s: String): Boolean = {
    Option(s).map { as =>
      val lower = as.toLowerCase(Locale.getDefault)
      (lower == "yes") || (lower == "true")
    }.getOrElse(default = false)
  }
}
