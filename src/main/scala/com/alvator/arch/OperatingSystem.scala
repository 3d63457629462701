/*
 * Resolves the Elixir home, preferring the elixir.home property with slashes normalised, else
 * ELIXIR_HOME on Windows, else an empty string or root.
 */
package com.alvator.arch

import com.alvator.arch.System._

object OperatingSystem {

  /**
   * The check ignores case, so an os.name of "Windows 10" lowercases to a string containing "win".
   */
  def isWindows: Boolean = {
    val os = java.lang.System.getProperty("os.name").toLowerCase
    os.indexOf("win") >= 0
  }

  def getElxRoot: String = property("elixir.home") match {
    case Some(special) => special.replace("\\", "/")
    case None => if (isWindows) java.lang.System.getenv(ELIXIR_HOME) else ""
  }

  def getElxRootDir: java.io.File = property("elixir.home") match {
    case Some(special) => new java.io.File(special.replace("\\", "/"))
    case None => if (isWindows) new java.io.File(java.lang.System.getenv(ELIXIR_HOME)) else new java.io.File("/")
  }

  val ELIXIR_HOME = "ELIXIR_HOME"
}
