/*
 * Wraps JVM system properties and per-user settings files kept under ~/.alvator. On first use it
 * copies ~/.alvator/system.properties into the JVM properties. Settings files are read as
 * key=value lines, skipping # comments and blank lines. One overload writes a defaults text first
 * when the file is absent.
 */
package com.alvator.arch

import java.io.File

object System {

  // Runs during object initialization, so the file's entries override existing system properties
  // before any other member is used.
  loadSystemProperties()

  final def currentTimeMillis: Long = java.lang.System.currentTimeMillis

  def property(name: String): Option[String] = Option(java.lang.System.getProperty(name))
  def propertyOrElse(name: String, default: String): String =
    Option(java.lang.System.getProperty(name)) getOrElse default
  def propertyOrFail(name: String): String = {
    val ret = java.lang.System.getProperty(name)
    if (ret == null)
      throw new IllegalStateException(s"Missing System property: $name")
    ret
  }

  def exit(code: Int): Unit =  java.lang.System.exit(code)

  def loadProperties(filename: String): Map[String, String] = {
    val userHome = new File(java.lang.System.getProperty("user.home"))
    val elxProps = userHome /("." +"alvator")/(filename)
    if (elxProps.exists())
      loadMap(elxProps)
    else
      Map.empty[String, String]
  }

  /**
   * Unlike the one-argument overload, creates the file and its directory from defaults when
   * absent, so it always reads a file.
   */
  def loadProperties(filename: String, defaults: String): Map[String, String] = {
    val userHome = new File(java.lang.System.getProperty("user.home"))
    val elxProps = userHome /("." +"alvator")/(filename)
    if (!elxProps.exists())
      writeDefaults(elxProps, defaults)
    loadMap(elxProps)
  }

  def propertiesFile(filename: String): File = {
    val userHome = new File(java.lang.System.getProperty("user.home"))
    val elxProps = userHome /("." +"alvator")/(filename)
    elxProps
  }

  private def writeDefaults(file: File, defaults: String): Unit = {
    file.getParentFile.mkdirs()
    ARM.run { arm ⇒
      val out = arm.manage(file.output.utf8)
      out.append(defaults)
    }
  }

  def loadMap(file: File): Map[String, String] = {
    // skips comment lines and blank lines
    def validLine(s: String): Boolean = !s.startsWith("#") && s.trim().length() > 0

    ARM.run { arm ⇒
      val in = arm.manage(file.input.utf8.buffered)
      // Each line becomes a pair split at its first '='. A later duplicate key replaces the
      // earlier value.
      in.filter(validLine).foldLeft(Map.empty[String, String]) { (map, line) ⇒
        map + (line sliceAtFirst '=')
      }
    }
  }

  private def loadSystemProperties(): Unit = {
    val map = loadProperties("system.properties")
    val sysProps = java.lang.System.getProperties
    map foreach { case (key, value) => sysProps.setProperty(key, value) }
    java.lang.System.setProperties(sysProps: java.util.Properties)
  }

}
