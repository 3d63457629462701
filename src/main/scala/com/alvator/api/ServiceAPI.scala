package com.alvator.api

import java.io.InputStream
import javax.xml.parsers.SAXParserFactory

import akka.actor.ActorRef
import akka.util.CompactByteString
import com.alvator.arch.{Credentials, Domain, MimeType, Path}
import com.alvator.ask.Replyable

import xml.{Elem, XML}

object ServiceAPI {

  val EmptyBytes = CompactByteString()

  // registered as a service with some pathPrefix
  case class RegisterService(pathPrefix: Path, ref: ActorRef)

  val AsyncTimeout = "elx.async-timeout"
  val CrossOriginRequestMarker = "elx.cross.origin.request.marker"

  case class Request(path: Path, method: String, webapp: Path, servlet: Path, characterEncoding: Option[String],
                     bodyType: Option[String], headers: Map[String, String], cookies: Map[String, String],
                     params: Map[String, Seq[String]], bytes: CompactByteString, remoteAddr: String) {
    def header(key: String): Option[String] = headers.get(key)
    def cookie(key: String): Option[String] = cookies.get(key)
    /**
     * Only the first value of a repeated parameter is returned; a key with an empty value list
     * gives None.
     */
    def param(key: String): Option[String] = params.get(key).flatMap(_.headOption)

    def bodyLength(): Int = bytes.length
    /**
     * Each call builds a new stream over the same bytes, so the body can be read more than once.
     */
    def bodyStream(): InputStream = bytes.iterator.asInputStream
    def bodyBytes(): Array[Byte] = bytes.toArray
    def bodyText(): String = bytes.utf8String
    def bodyXML(): Elem = {
      // parser that does not resolve external entities or DTDs
      val factory = SAXParserFactory.newInstance()
      // These three features stop the parser from fetching external DTDs or expanding external
      // entities while reading the body.
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
      // The body is always decoded as UTF-8 here, whatever characterEncoding says.
      XML.withSAXParser(factory.newSAXParser()).loadString(bytes.utf8String)
    }

    def descend(depth: Int): Request = {
      val (start, end) = path.split(depth)
      // start is appended to servlet and end becomes the new path.
      copy(path = end, servlet = servlet / start)
    }

    override def toString: String =
      "Request(" +
        s"path=$path, method=$method, headers=$headers, cookies=$cookies, params=$params, bodyLength=${bytes.length})"
  }

  val BlankRequest = Request(Path(Nil), "GET", Path(Nil), Path(Nil), None, None,
    Map.empty[String, String], Map.empty[String, String], Map.empty[String, Seq[String]], ServiceAPI.EmptyBytes, "Unknown")

  case class Response(code: Int = 200, bytes: CompactByteString = ServiceAPI.EmptyBytes,
                      headers: Map[String, String] = Map(), cookies: Map[String, String] = Map()) {
    def withHeader(k: String, v: String): Response = copy(headers = headers + (k -> v))
    def withoutHeader(k: String): Response = copy(headers = headers - k)
    /**
     * On a duplicate key the value from map replaces the existing header.
     */
    def withHeaders(map: Map[String, String]): Response = copy(headers = headers ++ map)

    def withCookies(map: Map[String, String]): Response = copy(cookies = cookies ++ map)

    /**
     * The header map lookup is case-sensitive, so a "content-type" key is not found here or in
     * toString.
     */
    def mimeType: Option[String] = headers.get("Content-Type")

    // The check runs on every construction, copies included, so a code outside 100 to 599 throws
    // IllegalArgumentException, even from withHeader.
    require(code >= 100 && code < 600, "Bad response code: " + code)

    override def toString: String = {
      // The body is printed only for text/ types, so binary bodies never reach the log.
      val isText = mimeType map (_ startsWith "text/") getOrElse false
      if (isText)
        s"Response: $code ${bytes.utf8String}"
      else
        s"Response: $code"
    }
  }

  case class AuthenticatedRequest(credentials: Credentials, request: Request) extends Replyable[Response]

  case class StaticRequest(credentials: Credentials, request: Request, customLookup: Map[String, String]) extends Replyable[Response]

  trait IStaticRoute {

    /**
      * Provides the response to the given static request.
      *
      * @param creds the credentials to use
      * @param request the request
      * @param state the lookup map for the request
      * @return the response
      */
    def service(creds: Credentials, request: Request, state: Map[String, String]): Response

    /**
      * Provides a partial function for looking up a string.
      *
      * @param creds the credentials to use
      * @param state provides the table for generating the lookup function
      * @return the lookup function
      */
    def lookup(creds: Credentials, state: PartialFunction[String, String]): PartialFunction[String, String]

    /**
      * Provides the content type for the supplied path.
      *
      * @param domain the domain to use
      * @param path the path to use
      * @return the mime type
      */
    def getContentType(domain: Domain, path: Path): MimeType

    /**
      * Wraps a response with additional headers enabling a cross origin request.
      *
      * @param domain the domain to use
      * @param req the request
      * @param resp the response being wrapped
      * @return the wrapped response
      */
    def wrapCrossOrigin(domain: Domain, req: Request, resp: Response): Response

    def clearCache(): Unit

  }
}
