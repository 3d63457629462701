/*
 * Looks up the scheduler's root actor, caches one client actor per domain, and converts XML
 * between parsed nodes and UTF-8 byte strings.
 */
package com.alvator.api

import scala.collection.JavaConverters._
import scala.xml.Node
import java.util.concurrent.ConcurrentHashMap
import javax.xml.parsers.SAXParserFactory

import akka.util.{ ByteString, CompactByteString }
import scala.xml._
import com.alvator.arch.Domain

import VivaceAPI._
import akka.actor.ActorRef

object SchedulerSettings extends AmbienceSettings {

  // root actor for scheduler
  lazy private val root = getModule("elixir.scheduler.module")

  // client actors for scheduler, one per domain
  private val domainMap = (new ConcurrentHashMap[Domain, ActorRef]).asScala

  def getSchedulerRoot() = root

  def getSchedulerClient(domain: Domain) = domainMap getOrElseUpdate (domain, 
  {
    // For a domain named sales, the module is looked up with the path suffix /sales, and the
    // result is stored so later calls reuse it.
    getModule("elixir.scheduler.module", s"/${domain.name}")
  })

  // parser that does not resolve external entities or DTDs
  private def secureParser = {
    val factory = SAXParserFactory.newInstance()
    factory.setNamespaceAware(false)
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    factory.newSAXParser()
  }

  def toXml(nodeData: NodeData): Node = toXml(nodeData.data)
  /**
   * Builds a fresh parser on each call and reads the bytes as a stream, so the entity and DTD
   * settings above apply.
   */
  def toXml(data: ByteString): Node = XML.withSAXParser(secureParser).load(data.iterator.asInputStream)
  def toByteString(node: Node) = CompactByteString(node.toString.getBytes("UTF-8"))
}
