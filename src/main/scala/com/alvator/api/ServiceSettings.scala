/*
 * Exposes the web domain-router actor, looked up lazily on first use, and the IStaticRoute
 * instance from Elixir.
 */
package com.alvator.api

import com.alvator.arch.Elixir
import ServiceAPI.IStaticRoute
import akka.actor.ActorRef

object ServiceSettings extends AmbienceSettings {

  // root actor for services
  lazy private val root = getModule("elixir.web.domain-router.module")

  def getDomainRouter() = root

  def getStaticRoute() = Elixir.get(classOf[IStaticRoute])
}
