/*
 * Wraps an Apache response with its status code and optional entity for header lookup.
 */
package com.alvator.http.client

import org.apache.http._

import scala.collection.JavaConversions._

case class Response(code: Int, response: HttpResponse, optEntity: Option[HttpEntity]) {
  def header(name: String): Option[String] = Option(response.getFirstHeader(name)).map(_.getValue)

  /**
   * For repeated header names, toMap keeps the last value, while header returns the first.
   */
  def headers(): Map[String, String] = response.getAllHeaders.map(header => (header.getName, header.getValue)).toMap
}
