/*
 * Pairs a fixed URL with request builders and extractors for plain-text, JSON and body-ignoring
 * calls. The implicit Formats is in scope for withJsonObject and asJsonObject.
 */
package com.alvator.http.client

import com.alvator.arch.LogMessage
import org.json4s.{DefaultFormats, Formats}

class RESTClient(url: String, formats: Formats) {
  implicit val f: Formats = formats

  def this(url: String) = this(url, DefaultFormats)

  def getText(): Either[LogMessage, Any] = Http(GET(url), asString)

  def post(): Either[LogMessage, Unit] = Http(POST(url), ignore)

  def getJson(msg: Any): Either[LogMessage, Any] = Http(GET(url).withJsonObject(msg), asJsonObject[Any])

  def post(msg: Any): Either[LogMessage, Unit] = Http(POST(url).withJsonObject(msg), ignore)
}
