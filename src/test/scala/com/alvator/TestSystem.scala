package com.alvator

import akka.actor.ActorSystem
import com.alvator.arch.Elixir
import com.typesafe.config.ConfigFactory

/** Starts the test's ActorSystem and registers it in Elixir, as a server registers its own. */
object TestSystem {
  def start(config: String = ""): ActorSystem = {
    val system = ActorSystem("test", ConfigFactory.parseString(config).withFallback(ConfigFactory.load()))
    Elixir.registerInstance(classOf[ActorSystem], system)
    system
  }
}
