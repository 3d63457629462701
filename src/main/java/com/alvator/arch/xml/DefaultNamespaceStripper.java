/*
 * Wraps another SAX DefaultHandler and forwards every callback to it unchanged, except element
 * start and end events. For an element whose local name equals its qualified name (no prefix, so
 * it is in the default namespace or none), the namespace URI is replaced with null before
 * forwarding, so the wrapped handler sees it as unqualified. Prefixed elements and all attributes
 * keep their namespaces. equals, hashCode and toString also delegate, so the wrapper reports the
 * wrapped handler's identity and text.
 */
package com.alvator.arch.xml;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class DefaultNamespaceStripper extends DefaultHandler {
  /**
   * h must be non-null, because every callback dereferences it without a check.
   */
  public DefaultNamespaceStripper(DefaultHandler h) {
    m_Handler = h;
  }

  public void characters(char[] ch, int start, int length)
      throws SAXException {
    m_Handler.characters(ch, start, length);
  }

  public void endDocument() throws SAXException {
    m_Handler.endDocument();
  }

  public void endElement(String uri, String localName, String qName)
      throws SAXException {
    // Example: qName "item" with localName "item" is forwarded with a null uri, while qName
    // "x:item" with localName "item" keeps its uri; a null localName also leaves uri untouched.
    if ((localName != null) && (localName.equals(qName))) {
      uri = null;
    }

    m_Handler.endElement(uri, localName, qName);
  }

  public void endPrefixMapping(String prefix) throws SAXException {
    m_Handler.endPrefixMapping(prefix);
  }

  /**
   * Compares the argument with the wrapped handler, not with this wrapper, so passing the wrapped
   * handler itself yields true.
   */
  public boolean equals(Object obj) {
    return m_Handler.equals(obj);
  }

  public void error(SAXParseException e) throws SAXException {
    m_Handler.error(e);
  }

  public void fatalError(SAXParseException e) throws SAXException {
    m_Handler.fatalError(e);
  }

  public int hashCode() {
    return m_Handler.hashCode();
  }

  public void ignorableWhitespace(char[] ch, int start, int length)
      throws SAXException {
    m_Handler.ignorableWhitespace(ch, start, length);
  }

  public void notationDecl(String name, String publicId, String systemId)
      throws SAXException {
    m_Handler.notationDecl(name, publicId, systemId);
  }

  public void processingInstruction(String target, String data)
      throws SAXException {
    m_Handler.processingInstruction(target, data);
  }

  public InputSource resolveEntity(String publicId, String systemId)
      throws SAXException {
    // Any exception from the wrapped handler, including a SAXException or IOException, is rethrown
    // as a new SAXException whose message contains only the caught exception's text.
    try {
      return m_Handler.resolveEntity(publicId, systemId);
    } catch (Exception ex) {
      throw new SAXException("Nested IO Exception " + ex);
    }
  }

  public void setDocumentLocator(Locator locator) {
    m_Handler.setDocumentLocator(locator);
  }

  public void skippedEntity(String name) throws SAXException {
    m_Handler.skippedEntity(name);
  }

  public void startDocument() throws SAXException {
    m_Handler.startDocument();
  }

  public void startElement(String uri, String localName, String qName,
      Attributes attributes) throws SAXException {
    // Same test as endElement, so a start and its matching end always agree on whether the uri was
    // cleared.
    if ((localName != null) && (localName.equals(qName))) {
      uri = null;
    }

    m_Handler.startElement(uri, localName, qName, attributes);
  }

  public void startPrefixMapping(String prefix, String uri)
      throws SAXException {
    m_Handler.startPrefixMapping(prefix, uri);
  }

  public String toString() {
    return m_Handler.toString();
  }

  public void unparsedEntityDecl(String name, String publicId, String systemId,
      String notationName) throws SAXException {
    m_Handler.unparsedEntityDecl(name, publicId, systemId, notationName);
  }

  public void warning(SAXParseException e) throws SAXException {
    m_Handler.warning(e);
  }

  /**
   * Receives every forwarded event; it is set once in the constructor.
   */
  private DefaultHandler m_Handler;
}
