package com.alvator.arch.param

import akka.actor.ActorSystem
import com.alvator.arch.Elixir
import com.typesafe.config.{Config, ConfigFactory}

/**
 * Looks names up as paths in the application's config: that of the ActorSystem registered in
 * Elixir, else the one loaded from the class path.
 */
case class ConfigLookup() extends PartialFunction[String, String] {
  private val config: Config =
    Option(Elixir.get(classOf[ActorSystem])).map(_.settings.config).getOrElse(ConfigFactory.load())

  def isDefinedAt(name: String): Boolean = scala.util.Try(config.getString(name)).isSuccess

  def apply(name: String): String = config.getString(name)
}
