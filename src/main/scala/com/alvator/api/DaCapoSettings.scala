/*
 * Hands out actor references for the module configured under "elixir.dacapo.module": one shared
 * root, plus one per domain, cached in a concurrent map.
 */
package com.alvator.api

import akka.actor.ActorRef

import com.alvator.arch.Domain

import java.util.concurrent.ConcurrentHashMap

import scala.collection.JavaConverters._
import scala.collection.concurrent

object DaCapoSettings extends AmbienceSettings {
	def getDaCapoRoot (): ActorRef = {
		root
	}

	// One client per domain, created on first request
	def getDaCapoClient (domain: Domain): ActorRef = {
		// The second argument is evaluated only on a cache miss, requesting the module at "/" plus
		// the domain name.
		domainMap.getOrElseUpdate (domain, getModule ("elixir.dacapo.module", "/" + domain.name))
	}

	/**
	 * Lazy, so the root is looked up on the first getDaCapoRoot call.
	 */
	private lazy val root: ActorRef = getModule ("elixir.dacapo.module")
	private val domainMap: concurrent.Map [Domain, ActorRef] = (new ConcurrentHashMap [Domain, ActorRef] ()).asScala
}
