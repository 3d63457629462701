package com.alvator.arch.util

import java.net.URL

import scala.util.Try

object URLUtil {
  /** True when s parses as a URL with a scheme. */
  def isURL(s: String): Boolean = s != null && Try(new URL(s)).isSuccess
}
