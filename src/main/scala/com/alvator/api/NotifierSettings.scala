/*
 * Looks up actor references for the notifier module through getModule: a single root, plus one
 * client per domain that is found by the domain's name.
 */
package com.alvator.api

import java.util.concurrent.ConcurrentHashMap

import akka.actor.ActorRef
import com.alvator.arch.Domain

import scala.collection.JavaConverters._
import scala.collection.concurrent

object NotifierSettings extends AmbienceSettings {
  /**
   * Being lazy, this is looked up on the first getNotifierRoot call, not when the object starts.
   */
  private lazy val root = getModule("elixir.notifier.module")

  // One notifier client per domain, looked up once and then cached
  private val domainMap: concurrent.Map[Domain, ActorRef] = new ConcurrentHashMap[Domain, ActorRef]().asScala

  def getNotifierRoot(): ActorRef = root

  def getNotifierClient(domain: Domain): ActorRef = {
    // A domain not yet in the map is looked up with its name as a path, so a domain named x gets
    // "/x"; later calls return the cached reference.
    domainMap.getOrElseUpdate(domain, getModule("elixir.notifier.module", s"/${domain.name}"))
  }
}
