/*
 * Short names for building requests and reading responses. Each verb object turns a string into a
 * Request carrying that method name. Each extractor forwards to ResponseExtractor and yields
 * either a LogMessage or the extracted value. Extractors taking a leading parameter list are
 * curried, so partial application gives a plain Response function.
 */
package com.alvator.http

import java.io.{File, InputStream, OutputStream, Reader}

import com.alvator.arch.LogMessage
import org.jdom.Document
import org.json4s.{Formats, JValue}

import scala.xml.Elem

package object client {
  /**
   * Extending String => Request lets GET be passed wherever a function is expected; for example,
   * paths.map(GET) yields one GET Request per string.
   */
  object GET extends (String => Request) {
    override def apply(str: String) = Request("GET", str)
  }

  object PUT extends (String => Request) {
    override def apply(str: String) = Request("PUT", str)
  }

  object POST extends (String => Request) {
    override def apply(str: String) = Request("POST", str)
  }

  object DELETE extends (String => Request) {
    override def apply(str: String) = Request("DELETE", str)
  }

  object HEAD extends (String => Request) {
    override def apply(str: String) = Request("HEAD", str)
  }

  def ignore(r: Response): Either[LogMessage, Unit] = ResponseExtractor.ignore(r)

  /**
   * Curried, so header("ETag") alone is a Response => Either function, usable wherever ignore or
   * asBytes is.
   */
  def header(name: String)(r: Response): Either[LogMessage, Option[String]] = ResponseExtractor.header(name)(r)

  def asBytes(r: Response): Either[LogMessage, Array[Byte]] = ResponseExtractor.asBytes(r)

  def asTempFile(r: Response): Either[LogMessage, File] = ResponseExtractor.asTempFile(r)

  def asFile(file: File)(r: Response): Either[LogMessage, File] = ResponseExtractor.asFile(file)(r)

  def asJdom(r: Response): Either[LogMessage, Document] = ResponseExtractor.asJDom(r)

  def asJson(r: Response): Either[LogMessage, JValue] = ResponseExtractor.asJson(r)

  /**
   * T must be given explicitly, as in asJsonObject[Foo](r), with implicit Formats and a Manifest
   * for T in scope.
   */
  def asJsonObject[T](r: Response)(implicit formats: Formats, mf: Manifest[T]): Either[LogMessage, T] = ResponseExtractor.asJsonObject[T](r)

  def asString(r: Response): Either[LogMessage, String] = ResponseExtractor.asString(r)

  def asXml(r: Response): Either[LogMessage, Elem] = ResponseExtractor.asXml(r)

  /**
   * The parameters are reordered from ResponseExtractor's so fn is fixed first and the Response
   * comes last.
   */
  def withInputStream[T](fn: InputStream => Either[LogMessage, T])(r: Response): Either[LogMessage, T] = ResponseExtractor.withInputStream(r, fn)

  def withReader[T](fn: Reader => Either[LogMessage, T])(r: Response): Either[LogMessage, T] = ResponseExtractor.withReader(r, fn)

  def toOutputStream(out: OutputStream)(r: Response): Either[LogMessage, Unit] = ResponseExtractor.toOutputStream(r, out)
}
