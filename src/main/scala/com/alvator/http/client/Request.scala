/*
 * Describes an HTTP request as an immutable value (host, method, raw path, headers, optional body
 * entity, charset, redirect flag), where every builder method returns a copy with one field
 * changed, so calls can be chained. The companion turns a URI string into a host and a path with
 * its query, and by default adds an Authorization token header. Form bodies build up across calls:
 * each withForm adds more parameters to an existing form entity, while a different kind of
 * existing body causes an error.
 */
package com.alvator.http.client

import java.io._
import java.net.URI
import java.nio.charset.Charset
import javax.servlet.http.HttpServletRequest

import com.alvator.http.client.Request._
import com.alvator.arch._
import com.alvator.arch.security.Authentication
import org.apache.http._
import org.apache.http.entity._
import org.apache.http.util.EntityUtils
import org.json4s._
import org.json4s.native._

import scala.xml._

case class Request(host: HttpHost, method: String, path: String, creds: Option[Credentials] = None,
                   headers: Headers = Nil, body: Option[HttpEntity] = None, defaultCharset: Charset = UTF8,
                   redirects: Boolean = true) extends Encoders {

  // set parameters on the request path
  def withParameters(values: Traversable[(String, String)]): Request =
    // If the path already has a query, the encoded pairs are added after '&', otherwise after '?',
    // e.g. "/a?x=1" becomes "/a?x=1&" plus the pairs; an empty collection returns this request
    // unchanged.
    if (values.isEmpty) this else copy(path =
      if (path.contains('?')) path + "&" + form_enc(values)
      else path + (if (values.isEmpty) "" else "?" + form_enc(values)))

  // adds headers to the request
  def withHeaders(values: Traversable[(String, String)]): Request =
    // New headers go in front of the existing ones, and duplicate names are kept, not replaced.
    if (values.isEmpty) this else copy(headers = values.toList ::: headers)

  /**
   * The token is read when this is called, so calling it twice adds two Authorization headers.
   */
  def withToken(): Request = copy(headers = tokenHeader() :: headers)

  def withAccept(s: String): Request = copy(headers = ("Accept", s) :: headers)

  // octet stream data
  def withBytes(bytes: Array[Byte]): Request = copy(body = Some(new ByteArrayEntity(bytes, OctetStreamContentType)))

  // data with specified mime/type
  def withBytes(bytes: Array[Byte], contentType: String): Request =
    copy(body = Some(new ByteArrayEntity(bytes, ContentType.create(contentType))))

  /**
   * Reads the whole stream into memory and sends it as an octet-stream body.
   */
  def withBytes(is: InputStream): Request = {
    val baos = new ByteArrayOutputStream
    is.copyTo(baos)
    withBytes(baos.toByteArray)
  }

  // text with specified mime-type and the default charset
  def withString(s: String, mimeType: String) = copy(body =
    Some(new RefStringEntity(s, ContentType.create(mimeType, defaultCharset.name))))

  // json with content type application/json
  def withJson(jv: JValue) = withString(Printer.compact(
    JsonMethods.render(jv)), "application/json")

  /**
   * Converts the object to JSON with the implicit Formats, then renders it compactly in the same
   * way as withJson.
   */
  def withJsonObject(obj: Any)(implicit formats: Formats) = {
    val json = Extraction.decompose(obj)
    withString(Printer.compact(JsonMethods.render(json)), "application/json")
  }
  // xml with content type text/xml and default charset
  def withXml(xml: Node) = withString(xml.toString(), "text/xml")

  def withSoap(xml: Node) = withString(xml.toString(), "application/soap+xml")

  // with file
  def withFile(file: File, mimeType: String) = copy(body =
    Some(new FileEntity(file, ContentType.create(mimeType))))

  // set form parameters
  def withForm(values: Traversable[(String, String)]) =
    copy(body = Some(form_ent(values)))

  def withNoRedirects() = copy(redirects = false)

  /**
   * An existing form entity gets the new pairs added; a body that is not a form entity raises an
   * error; with no body, a new url-encoded entity is created.
   */
  private def form_ent(values: Traversable[(String, String)]) =
    body.map {
      case ent: FormEntity => ent add values
      case ent =>
        sys.error(s"trying to add post parameters << to entity: $ent")
    } getOrElse new UrlEncodedFormEntity(this, values)
}

object Request {
  type Headers = List[(String, String)]

  /**
   * The port is -1 when the URI gives none.
   */
  def buildHost(uriString: String): HttpHost = {
    val uri = URI.create(uriString)
    new HttpHost(uri.getHost, uri.getPort, uri.getScheme)
  }

  def buildPath(uriString: String): String = {
    val uri = URI.create(uriString)
    uri.getRawPath + queryString(uri)
  }

  def buildHostPath(uriString: String): (HttpHost, String) = {
    val uri = URI.create(uriString)
    // A relative URI has a null host and fails here with IllegalArgumentException.
    require(uri.getHost != null, s"uri host is null in $uriString")
    val host = new HttpHost(uri.getHost, uri.getPort, uri.getScheme)
    val path = uri.getRawPath + queryString(uri)
    (host, path)
  }

  def buildRelativeHostPath(request: HttpServletRequest, uriString: String): (HttpHost, String) = {
    val uri = URI.create(uriString)
    val host = new HttpHost(uri.getHost, uri.getPort, uri.getScheme)
    val path = uri.getRawPath + queryString(uri)
    (host, path)
  }

  /**
   * By default the request carries the current token header.
   */
  def apply(method: String, uriString: String): Request = apply(method, uriString, true)

  def apply(method: String, uriString: String, withToken: Boolean): Request = {
    val (host, path) = buildHostPath(uriString)
    new Request(host, method, path, headers = if (withToken) tokenHeader() :: Nil else Nil)
  }

  val UTF8 = Charset.forName("UTF-8")

  /**
   * The header value is Token.HttpPrefix followed directly by the token.
   */
  def tokenHeader(): (String, String) = ("Authorization", Token.HttpPrefix + Authentication.token)

  // same as string entity, but also provides access to original string
  class RefStringEntity(val string: String, contentType: ContentType)
    extends StringEntity(string, contentType)

  // allows appending of form data to request
  trait FormEntity extends HttpEntity {
    def params: Traversable[(String, String)]
    def add(values: Traversable[(String, String)]): FormEntity
  }

  // url-encoded form data
  class UrlEncodedFormEntity(val request: Request, val params: Traversable[(String, String)])
    extends RefStringEntity(request.form_join(request.body.map(EntityUtils.toString).filterNot(_.isEmpty).toSeq ++
      params.map(request.form_elem)), ContentType.create("application/x-www-form-urlencoded", request.defaultCharset))
      with FormEntity {
    /**
     * Builds a new entity from the same request and the longer list of params, so earlier entities
     * are left unchanged.
     */
    def add(values: Traversable[(String, String)]) =
      new UrlEncodedFormEntity(request, params ++ values)
  }

  val OctetStreamContentType = ContentType.create("application/octet-stream")

  /**
   * getRawQuery returns null when there is no query, which becomes an empty string here.
   */
  private def queryString(uri: URI): String = Option(uri.getRawQuery).map("?" + _).getOrElse("")
}
