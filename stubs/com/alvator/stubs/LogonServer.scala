/*
 * Stand-in for the remote server that RemoteConnectionInfo logs on to. On 127.0.0.1 it answers
 * POST /elx/id/<domain>/designer-logon (form fields username and password, checked against the
 * users it was started with) with the Credentials JSON, or 400 with the reason as plain text, and
 * POST /elx/go/<domain>/designer-logoff, which ends the session of the token in the request.
 */
package com.alvator.stubs

import java.net.{InetAddress, InetSocketAddress, URLDecoder}
import java.util.UUID

import scala.collection.concurrent.TrieMap

import com.alvator.arch.{Credentials, Domain, Token}
import com.alvator.api.IdentityAPI
import com.sun.net.httpserver.{HttpExchange, HttpServer}
import org.apache.commons.io.IOUtils
import org.json4s.DefaultFormats
import org.json4s.native.Serialization

class LogonServer(users: Map[String, String], listenPort: Int = 0) {
  private implicit val formats = DefaultFormats
  /** The open sessions: token id to user name. */
  val sessions = TrieMap.empty[String, String]

  private val LogonPath = "/elx/id/([^/]+)/designer-logon".r
  private val LogoffPath = "/elx/go/([^/]+)/designer-logoff".r

  // A TLS hello sent to this plain-HTTP port never ends its request line: drop such a request
  // after a second, as a web server does, so that a client's HTTPS probe fails and it goes on.
  java.lang.System.setProperty("sun.net.httpserver.maxReqTime", "1")
  val server: HttpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, listenPort), 0)
  server.createContext("/", { ex: HttpExchange =>
    (ex.getRequestMethod, ex.getRequestURI.getPath) match {
      case ("POST", LogonPath(domain)) =>
        val form = IOUtils.toString(ex.getRequestBody, "UTF-8").split("&").filter(_.contains("=")).map { kv =>
          val Array(k, v) = kv.split("=", 2)
          URLDecoder.decode(k, "UTF-8") -> URLDecoder.decode(v, "UTF-8")
        }.toMap
        val user = form.getOrElse("username", "")
        if (users.get(user).exists(form.get("password").contains)) {
          val id = UUID.randomUUID.toString
          sessions(id) = user
          reply(ex, 200, "application/json", Serialization.write(
            Credentials(Token(Domain(domain), id), user, Set("users"), false, false)))
        } else reply(ex, 400, "text/plain", "Bad user name or password")
      case ("POST", LogoffPath(_)) =>
        val token = Option(ex.getRequestHeaders.getFirst("Authorization")).map(_.stripPrefix(IdentityAPI.TokenPrefix))
        if (token.exists(sessions.remove(_).isDefined)) reply(ex, 204, "text/plain", "")
        else reply(ex, 401, "text/plain", "Not logged on")
      case _ => reply(ex, 404, "text/plain", "Not found")
    }
  })
  server.start()

  def port(): Int = server.getAddress.getPort

  private def reply(ex: HttpExchange, code: Int, contentType: String, body: String): Unit = {
    val bytes = body.getBytes("UTF-8")
    ex.getResponseHeaders.set("Content-Type", contentType + "; charset=UTF-8")
    ex.sendResponseHeaders(code, if (bytes.isEmpty) -1 else bytes.length)
    if (bytes.nonEmpty) ex.getResponseBody.write(bytes)
    ex.close()
  }
}

object LogonServer {
  /** Arguments: the port, then users as name:password. */
  def main(args: Array[String]): Unit = {
    val users = args.drop(1).map(_.split(":", 2)).map(a => a(0) -> a(1)).toMap
    val s = new LogonServer(users, args.headOption.map(_.toInt).getOrElse(8090))
    println(s"LogonServer on 127.0.0.1:${s.port} for ${users.keys.mkString(", ")}")
  }
}
