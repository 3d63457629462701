/*
 * Starts an actor system configured from the moduleName config section, registers it with Elixir,
 * then creates the module's top-level actor, logging whether it runs locally or remotely.
 */
package com.alvator.api

import akka.actor.{ActorRef, ActorSystem, Props}
import com.typesafe.config.ConfigFactory

import com.alvator.arch.{Elixir, LoggingMixin}

trait AmbienceModule {
  self: LoggingMixin =>

  def moduleName: String
  def actorProps: Props
  /**
   * For example, "elx-foo" becomes "elixir.foo.module".
   */
  def moduleLookup = s"${moduleName.replace("elx", "elixir").replace("-", ".")}.module"

  def main(args: Array[String]): Unit = {
    val system = ActorSystem(moduleName, ConfigFactory.load.getConfig(moduleName))
    // init fetches the system from Elixir, so it must be registered first.
    Elixir.registerInstance(classOf[ActorSystem], system)

    init()
  }

  def init(): ActorRef = {
    val system = Elixir.get(classOf[ActorSystem])
    val config = system.settings.config
    val modulePath = config.getString(moduleLookup)
    // A path beginning with "/" counts as local; otherwise the remote port must be configured.
    if (modulePath.startsWith("/"))
      log().info(s"$moduleName running locally")
    else {
      val port = system.settings.config.getInt("akka.remote.netty.tcp.port")
      log().info(s"$moduleName running on port $port")
    }
    system.actorOf(actorProps, moduleName)
  }
}
