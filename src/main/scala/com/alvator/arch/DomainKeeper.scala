/*
 * Declares a path-keyed node store (DomainKeeper) with versioned data, stat info, watchers, locks,
 * liveness markers and queues, together with UTF-8 and XML conversions between bytes, strings and
 * XML nodes. The companion object's implicit conversions let byte arrays pass where strings or
 * nodes are expected, and the reverse. DomainKeeperDefaults builds the text, XML, lock and
 * liveness members on top of getData, setData, create, delete and exists, so an implementation
 * must provide those. It needs the LoggingMixin self-type for its warnings.
 */
package com.alvator.arch

import java.io.ByteArrayInputStream

import javax.xml.parsers.SAXParserFactory

import scala.language.implicitConversions
import scala.xml.{Node, XML}

class DomainKeeperUpdateException(message: String) extends RuntimeException(message)

case class DKNodeInfo(version: Long)

case class DKStatInfo(version: Long, modifiedTime: Long)

object DomainKeeper {
  val EmptyBytes = new Array[Byte](0)

  // Parser that does not resolve external entities or load external DTDs
  private def secureXML = {
    val factory = SAXParserFactory.newInstance()
    factory.setNamespaceAware(false)
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    XML.withSAXParser(factory.newSAXParser())
  }

  /**
   * Every conversion uses UTF-8, so text written through s2bs reads back unchanged through bs2s;
   * the Option overloads keep None as None.
   */
  implicit def xml2bs(n: Node): Array[Byte] = n.toString.getBytes("UTF-8")
  implicit def xml2bs(n: Option[Node]): Option[Array[Byte]] = n map (_.toString.getBytes("UTF-8"))
  implicit def s2bs(s: String): Array[Byte] = s.getBytes("UTF-8")
  implicit def s2bs(s: Option[String]): Option[Array[Byte]] = s map (_.getBytes("UTF-8"))

  implicit def bs2s(b: Array[Byte]): String = new String(b, "UTF-8")
  implicit def bs2s(b: Option[Array[Byte]]): Option[String] = b map (new String(_, "UTF-8"))
  /**
   * Malformed bytes make the load throw rather than return a value; getXML relies on catching
   * that.
   */
  implicit def bs2xml(b: Array[Byte]): Node = secureXML.load(new ByteArrayInputStream(b))
  implicit def bs2xml(b: Option[Array[Byte]]): Option[Node] =
    b map (b => secureXML.load(new ByteArrayInputStream(b)))
}

trait DomainKeeper {
  this: LoggingMixin =>

  def domain(): Domain

  def close(): Unit

  def create(path: Path, data: Option[Array[Byte]], overwrite: Boolean): Unit

  def createOk(path: Path, data: Option[Array[Byte]]): Boolean

  def createSequential(path: Path, prefix: String, data: Option[Array[Byte]]): Unit

  def createSequentialOk(path: Path, prefix: String, data: Option[Array[Byte]]): Path

  def touch(path: Path): Unit

  def exists(path: Path): Boolean

  def stat(path: Path): Option[DKStatInfo]

  def getChildren(path: Path): List[String]

  def getChildCount(path: Path): Int

  def getData(path: Path): Option[Array[Byte]]

  def getText(path: Path): Option[String]

  def getTextOrFail(path: Path): String

  def getXML(path: Path): Option[Node]

  def getDataInfo(path: Path): Option[(Array[Byte], DKNodeInfo)]

  def setData(path: Path, data: Array[Byte]): Unit

  def setDataOk(path: Path, data: Array[Byte], version: Long): Boolean

  def setText(path: Path, text: String): Unit

  def setXML(path: Path, xml: Node): Unit

  // fn takes an XML node of existing data, and returns the updated node
  def updateXML(path: Path)(fn: Node => Node): Unit

  def ensureUpdateXML(path: Path, retry: Int = 10)(fn: Node => Node): Unit

  def clone(fromPath: Path, toPath: Path): Unit

  def descendentsAndSelf(path: Path): List[Path]

  def delete(path: Path): Unit

  // Adds a file underneath 'name', so that clients can know if the node
  // is still alive
  def alive(name: Path): Unit

  def aliveWithRetry(path: Path, retryLimit: Int = 6): Unit

  def isAlive(name: Path): Boolean

  def dead(name: Path): Unit

  def lock[T](name: Path)(code: => T): T

  def watchContent(path: Path, stopOnDelete: Boolean)
                  (fn: (DKWatcher, Option[Array[Byte]]) => Unit): DKWatcher

  def watchChildren(path: Path)(fn: (DKWatcher, List[String]) => Unit): DKWatcher

  def queue(path: Path): DKQueue
}

/**
 * Can only be mixed into a DomainKeeper with LoggingMixin, whose getData, setData, create, delete
 * and exists back every method here.
 */
trait DomainKeeperDefaults {
  this: DomainKeeper with LoggingMixin =>

  import DomainKeeper._

  /**
   * The type ascription applies bs2xml to the fetched bytes; IllegalArgumentException propagates,
   * while any other failure, such as unparseable data, is logged and yields None, so callers see
   * it the same as a missing node.
   */
  def getXML(path: Path): Option[Node] = {
    try {
      // converted by bs2xml
      getData(path): Option[Node]
    } catch {
      case ex: IllegalArgumentException =>
        throw ex
      case ex: Exception =>
        log.warn(s"getXML: exception reading from '$path': $ex")
        None
    }
  }

  def getText(path: Path): Option[String] = getData(path)

  /**
   * Present bytes become a String through bs2s; a missing node becomes an IllegalStateException
   * naming the path.
   */
  def getTextOrFail(path: Path): String = getData(path) match {
    case Some(bytes) ⇒ bytes
    case None ⇒ throw new IllegalStateException(s"Missing configuration item: $path")
  }

  def setText(path: Path, text: String): Unit = setData(path, text)

  def setXML(path: Path, xml: Node): Unit = setData(path, xml)

  /**
   * Creates a child named lock without overwrite, runs code, then deletes that child in finally so
   * it is removed even if code throws; if create itself throws, code never runs and nothing is
   * deleted.
   */
  def lock[T](name: Path)(code: => T): T = {
    create(name / "lock", None, overwrite = false)
    try {
      code
    }
    finally {
      delete(name / "lock")
    }
  }

  /**
   * Liveness is the existence of an alive child under name; dead removes that same child.
   */
  def isAlive(name: Path) = exists(name / "alive")

  def dead(name: Path) = delete(name / "alive")
}

trait DKWatcher extends java.io.Closeable {
  def init(): Unit

  def close(): Unit
}
