/*
 * Supplies indexer actors: a root resolved lazily once, and one actor per domain, found by
 * appending "/" plus the domain name to the module path.
 */
package com.alvator.api

import akka.actor.ActorRef

import com.alvator.arch.Domain

import java.util.concurrent.ConcurrentHashMap

import scala.collection.JavaConverters._
import scala.collection.concurrent.{Map => ConcurrentMap}

object IndexerSettings extends AmbienceSettings {
  private lazy val root: ActorRef = getModule("elixir.indexer.module")
  private val domainMap: ConcurrentMap[Domain,ActorRef] =
    new ConcurrentHashMap[Domain,ActorRef]().asScala

  def getIndexerRoot(): ActorRef = root

  def getIndexerClient(domain: Domain): ActorRef = {
    // Caches each domain's actor, so getModule runs only on that domain's first lookup.
    domainMap.getOrElseUpdate(domain,
      getModule("elixir.indexer.module", "/" + domain.name))
  }
}
