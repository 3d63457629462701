/*
 * Sends a Request through one shared Apache HttpClient and returns either a LogMessage or a value
 * produced by the caller's extractor. makeMessage builds the Apache method object inside a
 * Closeable ReqHolder, which ARM manages so the connection is released once the block ends. Status
 * codes from 200 through allowedMaxCode go to the extractor; all others become an error LogMessage
 * built by extractLogMessage.
 */
package com.alvator.http.client

import java.io.Closeable

import com.alvator.arch.{ARM, LogMessage, LoggedException, LoggingHelper, richWrapper}
import com.alvator.http.client.ResponseExtractor.asString
import org.apache.http.client.HttpClient
import org.apache.http.client.methods._
import org.apache.http.entity.ContentType
import org.apache.http.params.BasicHttpParams
import org.apache.http.util.EntityUtils

object Http {
  /**
   * Shared by every Http instance and every call.
   */
  final val client: HttpClient = new ConfiguredHttpClient()

  def apply[T](request: Request, extractor: Response ⇒ Either[LogMessage, T]): Either[LogMessage, T] =
    new Http().apply(request, extractor)

  case class ReqHolder(req: HttpRequestBase) extends Closeable {
    /**
     * ARM calls this when the managed block ends, returning the connection even if execution or
     * extraction throws.
     */
    override def close(): Unit = req.releaseConnection()
  }

  def extractLogMessage(r: Response): LogMessage = {
    val code = r.response.getStatusLine.getStatusCode

    val optMT = for {
      entity ← r.optEntity
      ct ← Option(ContentType.get(entity))
    } yield ct.getMimeType

    // plain text bodies give the reason, otherwise the status line's reason phrase
    val reason = optMT.flatMap { mt ⇒
      if (mt == "text/plain") asString(r).right.toOption.flatMap(_.opt) else None
    } getOrElse r.response.getStatusLine.getReasonPhrase

    // With that header present, its value is wrapped in a LoggedException and the text gets a
    // "(Logged)" suffix, e.g. "500 Server Error (Logged)".
    r.header("X-elx.job.LogFile") map (new LoggedException(_)) match {
      case Some(ex) ⇒ LogMessage.ErrorEx(s"$code $reason (Logged)", ex)
      case None ⇒ LogMessage.Error(s"$code $reason")
    }
  }
}

/**
 * With the default 204, a 205 or 206 response goes to the error path.
 */
class Http(allowedMaxCode: Int = 204) extends LoggingHelper {

  import Http._

  def apply[T](request: Request, extractor: Response ⇒ Either[LogMessage, T]): Either[LogMessage, T] =
    ARM.run {
      arm ⇒
        val msg = arm.manage(makeMessage(request))
        log("%s:%d %s", request.host.getHostName, request.host.getPort, msg.req.getRequestLine)
        val response = client execute(request.host, msg.req)
        val code = response.getStatusLine.getStatusCode

        val r = Response(code, response, Option(response.getEntity))
        try {
          // E.g. 201 reaches the extractor, while 302 or 404 yields Left.
          if (code >= 200 && code <= allowedMaxCode) extractor(r) else Left(extractLogMessage(r))
        }
        finally {
          // Consuming the entity in finally drains the body even when the extractor throws.
          r.optEntity foreach (EntityUtils.consume(_))
        }
    }

  def makeMessage(req: Request) = {
    val message = req.method.toUpperCase match {
      case "GET" ⇒ new HttpGet(req.path)
      case "HEAD" ⇒ new HttpHead(req.path)
      case "DELETE" ⇒ new HttpDelete(req.path)
      case "OPTIONS" ⇒ new HttpOptions(req.path)
      // Only POST and PUT reach this branch, and only they carry the request body.
      case method ⇒
        val message = method match {
          case "POST" ⇒ new HttpPost(req.path)
          case "PUT" ⇒ new HttpPut(req.path)
        }

        req.body.foreach(message.setEntity(_))
        message
    }

    req.headers.foreach(h ⇒ message.setHeader(h._1, h._2))

    // Per-request params switch off automatic redirect following.
    if (!req.redirects) {
      val params = new BasicHttpParams()
      params.setParameter("http.protocol.handle-redirects", false)
      message.setParams(params)
    }

    ReqHolder(message)
  }

  private def log(msg: String, items: Any*): Unit = info(msg.format(items: _*))
}
