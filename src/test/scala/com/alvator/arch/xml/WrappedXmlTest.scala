/*
 * Checks that EncryptWrapper.wrap turns a JDOM document into one whose root is "encrypted-" plus
 * the original root name and whose text hides the content, and that unwrap restores a document
 * that serializes identically. Unwrap refuses a changed version or a root that does not hold a
 * wrapped payload.
 */
package com.alvator.arch.xml

import java.io.IOException

import com.alvator.arch.test.{JUnitRunner, TestSuite}
import org.jdom.{Document, Element}
import org.jdom.output.XMLOutputter
import org.junit.runner.RunWith

@RunWith(classOf[JUnitRunner])
class WrappedXmlTest extends TestSuite {

  test("wrapped XML: a wrapped document unwraps to an equal one") {
    val root = new Element("report")
    // The ampersand must be escaped when serialized, so the round trip covers escaped text.
    root.addContent(new Element("title").setText("Sales & costs"))
    val doc = new Document(root)
    val wrapped = EncryptWrapper.wrap(doc)
    assertEquals("encrypted-report", wrapped.getRootElement.getName)
    assertFalse(wrapped.getRootElement.getText.contains("Sales"))
    val out = new XMLOutputter()
    // The documents are compared through their serialized strings.
    assertEquals(out.outputString(doc), out.outputString(EncryptWrapper.unwrap(wrapped)))
  }

  test("a wrapped document of another version, or with bad contents, is refused") {
    val wrapped = EncryptWrapper.wrap(new Document(new Element("r")))
    // Only the version is changed, and that alone makes unwrap throw IOException.
    wrapped.getRootElement.setAttribute("version", "2")
    intercept[IOException](EncryptWrapper.unwrap(wrapped))
    intercept[IOException](EncryptWrapper.unwrap(new Document(new Element("r").setText("plain"))))
  }
}
