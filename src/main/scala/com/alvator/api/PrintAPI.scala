/*
 * Message types for print requests: one prints a file at a path, the other a test page, and both
 * carry credentials and properties.
 */
package com.alvator.api

import akka.actor.ActorRef
import com.alvator.arch.{Credentials, Path}

object PrintAPI {

  case class Print(credentials: Credentials, path: Path, properties: Map[String, String], iw: Option[ActorRef])

  case class PrintTestPage(credentials: Credentials, properties: Map[String, String])

}
