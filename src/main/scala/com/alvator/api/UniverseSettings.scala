/*
 * Supplies actor references for the universe module: one root reference, fetched on first use, and
 * one reference per domain, found under "/" plus the domain's name.
 */
package com.alvator.api

import java.util.concurrent.ConcurrentHashMap

import akka.actor.ActorRef
import com.alvator.arch.Domain

import scala.collection.JavaConverters._

object UniverseSettings extends AmbienceSettings {
  private lazy val root = getModule("elixir.universe.module")
  private val domainMap = new ConcurrentHashMap[Domain, ActorRef]().asScala

  def getUniverseRoot(): ActorRef = root
  def getUniverseClient(domain: Domain): ActorRef =
    // A domain's reference is stored on its first request, so later calls for that domain get the
    // cached one back.
    domainMap.getOrElseUpdate(domain, getModule("elixir.universe.module", s"/${domain.name}"))
}
