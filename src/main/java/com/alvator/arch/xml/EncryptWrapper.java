package com.alvator.arch.xml;

import com.alvator.arch.ByteUtil;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Static methods to wrap JDOM documents as GZIP compressed, Base64 encoded
 * text inside a single element, and to unwrap them again.
 */
public class EncryptWrapper {
  /**
   * Take an XML document and "wrap" it in GZIP compressed description.
   */
  public static Document wrap(Document doc) throws IOException {
    // The document is serialized through GZIP into memory, then Base64 encoded as the text of a
    // new root element.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    GZIPOutputStream zos = new GZIPOutputStream(baos);
    XMLOutputter out = new XMLOutputter();

    out.output(doc, zos);
    // close() finishes the GZIP trailer; reading baos before this would give truncated,
    // undecodable data.
    zos.close();

    Element e = doc.getRootElement();
    // The new root is named "encrypted-" plus the old root name, in the same namespace, e.g. root
    // "report" becomes "encrypted-report".
    Element enc = new Element("encrypted-" + e.getName(), e.getNamespace());

    // The version attribute must match the check in unwrap; changing the format needs a new value
    // there too.
    enc.setAttribute("version", "1");
    enc.setText(ByteUtil.encodeBase64(baos.toByteArray()));

    return new Document(enc);
  }

  /**
   * Take a wrapped document and unwrap, release the contents.
   */
  public static Document unwrap(Document doc) throws IOException {
    Element e = doc.getRootElement();
    String version = e.getAttributeValue("version");
    // A missing attribute gives null, which also fails this check.
    if (!"1".equals(version)) {
      throw new IOException("Incorrect encryption version: " + version);
    }

    String s = e.getText();
    ByteArrayInputStream bais = new ByteArrayInputStream(ByteUtil
        .decodeBase64(s));
    GZIPInputStream zis = new GZIPInputStream(bais);

    try {
      SAXBuilder sb = new SAXBuilder();
      // do not resolve external entities from the unwrapped content
      sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
      sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      return sb.build(zis);
    } catch (JDOMException ex) {
      throw new IOException("Error reading encrypted data: " + ex);
    } finally {
      // Closing the GZIP stream on every path, including a parse failure.
      zis.close();
    }
  }
}
