/*
 * Starts named top-level actors under the module names the settings objects look up, then checks
 * that roots and per-domain clients resolve to them and answer typed asks. An exception thrown in
 * receiveReplyable fails the asker's future, and a message left unanswered ends in a
 * ReplyTimeoutException.
 */
package com.alvator.api

import scala.concurrent.Await
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._

import akka.actor.{Actor, ActorNotFound, ActorRef, Props}
import akka.util.Timeout
import com.alvator.TestSystem
import com.alvator.api.DaCapoAPI.ListStores
import com.alvator.api.VivaceAPI.{CreateDomain, Ping, Pong}
import com.alvator.arch.{Domain, LoggingHelper2}
import com.alvator.arch.test.{JUnitRunner, TestSuite}
import com.alvator.ask._
import com.typesafe.config.ConfigException
import org.junit.runner.RunWith

/**
 * Answers Ping with its own actor name, so a reply shows which actor was reached. CreateDomain
 * throws, and any other Replyable gets no reply.
 */
class Answering extends ReplyingActor with LoggingHelper2 {
  def receiveReplyable[T]: PartialFunction[Replyable[T], T] = {
    case Ping => Pong(self.path.name)
    case CreateDomain(d) => throw new IllegalStateException(s"no domain $d")
  }
  /**
   * Matches only the string "ignored" outside the replyable path.
   */
  def receiveOther: Receive = { case "ignored" => }
}

/**
 * Creates a child named acme, so a domain client for Domain("acme") resolves to root/acme.
 */
class ModuleRoot extends Actor {
  context.actorOf(Props[Answering], "acme")
  def receive: Receive = Actor.emptyBehavior
}

@RunWith(classOf[JUnitRunner])
class ModuleLookupTest extends TestSuite {
  /**
   * Sets the ask timeout that the settings read from config.
   */
  private val system = TestSystem.start("elixir.vivace.timeout = 2s")
  /**
   * Uses the name elx-audit so that AuditSettings resolves its root to this actor.
   */
  private val audit = system.actorOf(Props[Answering], "elx-audit")
  private val dacapo = system.actorOf(Props[ModuleRoot], "elx-dacapo")

  test("module lookup and typed ask: settings resolve roots and domain clients that answer") {
    import AuditSettings.DefaultTimeout
    assertEquals(audit, AuditSettings.getAuditRoot())
    val client = DaCapoSettings.getDaCapoClient(Domain("acme"))
    assertEquals(dacapo.path / "acme", client.path)
    // The reply Pong("acme") shows the ask reached the child named acme, not the root.
    assertEquals(Pong("acme"), AuditSettings.waitFor(client ? Ping))
    assertEquals(Pong("elx-audit"), AuditSettings.waitFor(audit ? Ping))
  }

  test("every settings object finds its root, and its domain clients, under its configured path") {
    val roots: List[(String, () => ActorRef)] = List(
      "elx-identity" -> IdentitySettings.getIdentityRoot _, "elx-indexer" -> IndexerSettings.getIndexerRoot _,
      "elx-jdbc-drivers" -> JDBCDriversSettings.getJDBCDriversRoot _, "elx-jobengine" -> JobEngineSettings.getJobEngineRoot _,
      "elx-licence" -> LicenceSettings.getLicenceRoot _, "elx-metrics" -> MetricsSettings.getMetricsModule _,
      "elx-notifier" -> NotifierSettings.getNotifierRoot _, "elx-print" -> PrintSettings.getPrintModule _,
      "elx-scheduler" -> SchedulerSettings.getSchedulerRoot _, "elx-web-domain-router" -> ServiceSettings.getDomainRouter _,
      "elx-universe" -> UniverseSettings.getUniverseRoot _, "elx-usergroup" -> UserGroupSettings.getUserGroupRoot _)
    // Starts a ModuleRoot under each module's name, then checks that the settings getter returns
    // that same ref.
    for ((name, root) <- roots) assertEquals(system.actorOf(Props[ModuleRoot], name), root())
    val acme = Domain("acme")
    for (client <- List(IndexerSettings.getIndexerClient _, JDBCDriversSettings.getJDBCDriversClient _,
      NotifierSettings.getNotifierClient _, SchedulerSettings.getSchedulerClient _, UniverseSettings.getUniverseClient _,
      UserGroupSettings.getUserGroupClient _))
      // Each client resolves to the acme child of its module's root.
      assertEquals("acme", client(acme).path.name)
  }

  test("lookup fails on a missing config key and on a module that is not running") {
    // A config path that does not exist fails before any actor lookup.
    intercept[ConfigException.Missing](AuditSettings.getModule("elixir.nothing.module"))
    // No actor is started under the mail module's name, so resolution finds nothing.
    intercept[ActorNotFound](MailSettings.getMailModule())
  }

  test("an exception in receiveReplyable fails the asker's future with it") {
    implicit val timeout = Timeout(2.seconds)
    // The IllegalStateException from receiveReplyable reaches the caller as itself, message
    // unchanged.
    val ex = intercept[IllegalStateException](Await.result(audit ? CreateDomain(Domain("x")), 3.seconds))
    assertEquals("no domain x", ex.getMessage)
  }

  test("a Replyable left unanswered ends in a ReplyTimeoutException naming the target") {
    implicit val timeout = Timeout(200.millis)
    // Answering's receiveReplyable has no case for ListStores, so no reply comes and the 200 ms
    // timeout fires.
    val ex = intercept[ReplyTimeoutException](Await.result(audit ? ListStores, 3.seconds))
    // The message starts with the target's path and then the message sent.
    assertTrue(ex.getMessage.startsWith(s"Reply timeout: ${audit.path} message: "))
  }
}
