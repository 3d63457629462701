package com.alvator.arch

import java.io.{InputStream, OutputStream}

import org.apache.commons.io.IOUtils

object RichIO {
  /** Copies the rest of is to os, leaving both open. */
  def copy(is: InputStream, os: OutputStream): Unit = IOUtils.copyLarge(is, os)
}
