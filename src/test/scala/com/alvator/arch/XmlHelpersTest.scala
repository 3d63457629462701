package com.alvator.arch

import javax.xml.parsers.SAXParserFactory

import scala.collection.mutable.ListBuffer

import com.alvator.arch.XMLUtil._
import com.alvator.arch.test.{JUnitRunner, TestSuite}
import com.alvator.arch.xml.DefaultNamespaceStripper
import org.junit.runner.RunWith
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

@RunWith(classOf[JUnitRunner])
class XmlHelpersTest extends TestSuite {
  private val doc = <a id="1"><b>x</b><b>y</b><c><d/></c></a>

  test("XML helpers: read attributes and children, measure depth and breadth, merge attributes") {
    assertEquals(Some("1"), text(doc, "@id"))
    assertEquals("xy", textOrFail(doc, "b"))
    assertEquals("none", textOrElse(doc, "@missing", "none"))
    intercept[IllegalArgumentException](textOrFail(doc, "@missing"))
    assertEquals("1", doc ^ "@id")
    assertEquals(None, doc ^? "@missing")
    assertEquals(<d/>, doc --> "c" --> "d")
    intercept[IllegalArgumentException](childOrFail(doc, "z"))
    assertEquals(3, depth(doc))
    assertEquals(1, breadth(doc))
    assertEquals(List("b", "b", "c"), childElements(doc).map(_.label).toList)
    val attrs = merge(List(new BasicAttr(None, "a", "1"), new CompositeAttr(List(new BasicAttr(None, "b", "2")))))
    assertEquals(" a=\"1\" b=\"2\"", attrs.toString)
    assertEquals("<x>é</x>", new String(toBytes(<x>é</x>), "UTF-8"))
  }

  test("the namespace stripper passes unprefixed elements on without their default namespace") {
    val seen = ListBuffer.empty[String]
    val handler = new DefaultHandler {
      override def startElement(uri: String, local: String, q: String, a: Attributes): Unit = seen += s"$q:$uri"
    }
    val factory = SAXParserFactory.newInstance()
    factory.setNamespaceAware(true)
    val xml = """<r xmlns="urn:default" xmlns:p="urn:p"><p:x/><y/></r>"""
    factory.newSAXParser().parse(new java.io.ByteArrayInputStream(xml.getBytes), new DefaultNamespaceStripper(handler))
    assertEquals(List("r:null", "p:x:urn:p", "y:null"), seen.toList)
  }
}
