/*
 * Resolves actor references to the JDBC drivers module, lazily for the root and cached per domain.
 */
package com.alvator.api

import java.util.concurrent.ConcurrentHashMap

import akka.actor.ActorRef
import com.alvator.arch.Domain

import scala.collection.concurrent
import scala.collection.JavaConverters._

object JDBCDriversSettings extends AmbienceSettings {

  private lazy val root: ActorRef = getModule("elixir.jdbc.drivers.module")
  private val domainMap: concurrent.Map[Domain, ActorRef] = new ConcurrentHashMap[Domain, ActorRef]().asScala

  def getJDBCDriversRoot():ActorRef = root

  def getJDBCDriversClient(domain: Domain): ActorRef = {
      // Looked up only on a cache miss, suffixing the domain name, so domain "sales" requests
      // "/sales".
      domainMap.getOrElseUpdate(domain, getModule("elixir.jdbc.drivers.module", s"/${domain.name}"))
  }
}
