package com.alvator.http.client

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, File}
import java.net.{InetAddress, InetSocketAddress}
import java.nio.file.Files
import java.util.zip.GZIPOutputStream

import scala.collection.JavaConverters._

import com.alvator.arch.{Credentials, Domain, LoggedException, LogMessage, Token}
import com.alvator.arch.security.Authentication
import com.alvator.arch.test.{JUnitRunner, TestSuite}
import com.sun.net.httpserver.{HttpExchange, HttpServer}
import org.apache.commons.io.IOUtils
import org.json4s._
import org.junit.runner.RunWith

case class Item(name: String, count: Int)

@RunWith(classOf[JUnitRunner])
class HttpClientTest extends TestSuite {
  private implicit val formats: Formats = DefaultFormats

  private val server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, 0), 0)
  private def reply(ex: HttpExchange, code: Int, contentType: String, body: Array[Byte], headers: (String, String)*): Unit = {
    ex.getResponseHeaders.set("Content-Type", contentType)
    headers.foreach { case (k, v) => ex.getResponseHeaders.set(k, v) }
    ex.sendResponseHeaders(code, if (body.isEmpty) -1 else body.length)
    if (body.nonEmpty) ex.getResponseBody.write(body)
    ex.close()
  }
  private def text(s: String) = s.getBytes("UTF-8")
  // /echo answers with the request as JSON
  server.createContext("/echo", { ex: HttpExchange =>
    val headers = ex.getRequestHeaders.asScala.toList.map { case (k, vs) => k.toLowerCase -> vs.asScala.mkString("|") }
    val body = IOUtils.toString(ex.getRequestBody, "UTF-8")
    val json = Extraction.decompose(Map("method" -> ex.getRequestMethod, "uri" -> ex.getRequestURI.toString,
      "headers" -> headers.toMap, "body" -> body))
    reply(ex, 200, "application/json", text(native.JsonMethods.compact(native.JsonMethods.render(json))))
  })
  server.createContext("/xml", ex => reply(ex, 200, "text/xml; charset=UTF-8", text("<a><b>x</b></a>"), "ETag" -> "v1"))
  server.createContext("/gzip", { ex =>
    val bytes = new ByteArrayOutputStream
    val gz = new GZIPOutputStream(bytes); gz.write(text("zipped text")); gz.close()
    reply(ex, 200, "text/plain", bytes.toByteArray, "Content-Encoding" -> "gzip")
  })
  server.createContext("/missing", ex => reply(ex, 404, "text/plain", text("Nothing here")))
  server.createContext("/logged", ex => reply(ex, 500, "text/html", text("<p>failed</p>"), "X-elx.job.LogFile" -> "/logs/job1.log"))
  server.createContext("/redirect", ex => reply(ex, 302, "text/plain", Array(), "Location" -> "/xml"))
  server.createContext("/notmodified", ex => reply(ex, 304, "text/plain", Array()))
  server.createContext("/bad-json", ex => reply(ex, 200, "application/json", text("{not json")))
  server.start()
  private val base = s"http://127.0.0.1:${server.getAddress.getPort}"

  private def echo(request: Request): JValue = Http(request, asJson).right.get
  private def field(jv: JValue, name: String) = (jv \ name).extract[String]
  private def sentHeader(jv: JValue, name: String) = (jv \ "headers" \ name).extract[String]

  test("HTTP client: a request goes out with its parameters, headers and JSON body, and the reply is read") {
    val jv = echo(Request("POST", s"$base/echo?a=1", false).withParameters(Map("b" -> "x y"))
      .withHeaders(Map("X-Test" -> "yes")).withJsonObject(Item("pen", 2)))
    assertEquals("POST", field(jv, "method"))
    assertEquals("/echo?a=1&b=x+y", field(jv, "uri"))
    assertEquals("yes", sentHeader(jv, "x-test"))
    assertTrue(sentHeader(jv, "content-type").startsWith("application/json"))
    assertEquals(Item("pen", 2), native.JsonMethods.parse(field(jv, "body")).extract[Item])
  }

  test("every method is sent; parameters start a query where the path has none") {
    for (method <- List("GET", "DELETE", "OPTIONS", "PUT"))
      assertEquals(method, field(echo(Request(method, s"$base/echo", false)), "method"))
    assertEquals(Right(()), Http(Request("HEAD", s"$base/echo", false), ResponseExtractor.ignore))
    assertEquals("/echo?q=1", field(echo(Request("GET", s"$base/echo", false).withParameters(List("q" -> "1"))), "uri"))
    assertEquals("/echo", field(echo(Request("GET", s"$base/echo", false).withParameters(Nil)), "uri"))
  }

  test("the token header comes from the current credentials, and there is none without them") {
    val creds = Credentials(Token(Domain("acme"), "tok-1"), "bob", Set(), false, false)
    val jv = Authentication.withCredentials(creds) { echo(POST(s"$base/echo")) }
    assertEquals("Elx.Token tok-1", sentHeader(jv, "authorization"))
    intercept[IllegalStateException](GET(s"$base/echo"))
  }

  test("form fields append to a form body and are refused on another body") {
    val form = Request("POST", s"$base/echo", false).withForm(List("a" -> "1")).withForm(List("b" -> "2 3"))
    val jv = echo(form)
    assertEquals("a=1&b=2+3", field(jv, "body"))
    assertTrue(sentHeader(jv, "content-type").startsWith("application/x-www-form-urlencoded"))
    intercept[RuntimeException](Request("POST", s"$base/echo", false).withJson(JString("x")).withForm(List("a" -> "1")))
  }

  test("bodies carry their content types: XML, SOAP, bytes, streams and files") {
    val post = Request("PUT", s"$base/echo", false)
    def sent(r: Request) = { val jv = echo(r); (sentHeader(jv, "content-type").split(";").head, field(jv, "body")) }
    assertEquals(("text/xml", "<a>1</a>"), sent(post.withXml(<a>1</a>)))
    assertEquals(("application/soap+xml", "<s/>"), sent(post.withSoap(<s/>)))
    assertEquals(("application/json", "[1,2]"), sent(post.withJson(JArray(List(JInt(1), JInt(2))))))
    assertEquals(("application/octet-stream", "raw"), sent(post.withBytes(text("raw"))))
    assertEquals(("text/csv", "a,b"), sent(post.withBytes(text("a,b"), "text/csv")))
    assertEquals(("application/octet-stream", "streamed"), sent(post.withBytes(new ByteArrayInputStream(text("streamed")))))
    val file = File.createTempFile("body", ".txt")
    Files.write(file.toPath, text("from a file"))
    assertEquals(("text/plain", "from a file"), sent(post.withFile(file, "text/plain")))
  }

  test("the extractors read strings, XML, JDOM, bytes, headers, streams, files and gzip bodies") {
    def get[T](ex: Response => Either[LogMessage, T]) = Http(Request("GET", s"$base/xml", false), ex).right.get
    assertEquals("<a><b>x</b></a>", get(asString))
    assertEquals("x", (get(asXml) \ "b").text)
    assertEquals("x", get(asJdom).getRootElement.getChildText("b"))
    assertEquals("<a><b>x</b></a>", new String(get(asBytes), "UTF-8"))
    assertEquals(Some("v1"), get(header("ETag")))
    val out = new ByteArrayOutputStream
    get(toOutputStream(out))
    assertEquals("<a><b>x</b></a>", out.toString("UTF-8"))
    val temp = get(asTempFile)
    assertEquals("<a><b>x</b></a>", new String(Files.readAllBytes(temp.toPath), "UTF-8"))
    assertEquals(Right("zipped text"), Http(Request("GET", s"$base/gzip", false), asString))
    assertEquals(Right(Item("pen", 2)), Http(Request("POST", s"$base/echo", false).withJsonObject(Map("name" -> "pen", "count" -> 2)),
      { r: Response => asJson(r).right.map(jv => native.JsonMethods.parse((jv \ "body").extract[String]).extract[Item]) }))
    assertTrue(Http(Request("GET", s"$base/bad-json", false), asJson).isLeft)
    assertTrue(Http(Request("GET", s"$base/xml", false), asJsonObject[Item]).isLeft)
  }

  test("a 304 keeps the file that asFile was given; other codes overwrite it") {
    val file = File.createTempFile("cached", ".xml")
    Files.write(file.toPath, text("cached"))
    assertEquals(Right(file), new Http(304)(Request("GET", s"$base/notmodified", false), asFile(file)))
    assertEquals("cached", new String(Files.readAllBytes(file.toPath), "UTF-8"))
    Http(Request("GET", s"$base/xml", false), asFile(file))
    assertEquals("<a><b>x</b></a>", new String(Files.readAllBytes(file.toPath), "UTF-8"))
  }

  test("codes past the allowed maximum become errors, with the plain-text reason or the logged exception") {
    assertEquals(Left(LogMessage.Error("404 Nothing here")), Http(Request("GET", s"$base/missing", false), asString))
    Http(Request("GET", s"$base/logged", false), asString) match {
      case Left(LogMessage.ErrorEx(msg, ex: LoggedException)) =>
        assertEquals("500 Internal Server Error (Logged)", msg)
        assertEquals("/logs/job1.log", ex.logFile)
      case other => fail(s"unexpected $other")
    }
    assertEquals(Right("<a><b>x</b></a>"), Http(Request("GET", s"$base/redirect", false), asString))
    assertEquals(Left(LogMessage.Error("302 Temporary Redirect")), Http(Request("GET", s"$base/redirect", false).withNoRedirects(), asString))
  }

  test("RESTClient calls through Http") {
    val client = new RESTClient(s"$base/xml")
    val creds = Credentials(Token(Domain("acme"), "t"), "bob", Set(), false, false)
    assertEquals(Right("<a><b>x</b></a>"), Authentication.withCredentials(creds) { client.getText() })
    assertEquals(Left(LogMessage.Error("404 Nothing here")), Authentication.withCredentials(creds) { new RESTClient(s"$base/missing").post() })
  }
}
