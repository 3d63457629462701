/*
 * Turns an HTTP Response into a typed result: raw bytes, a temp file or a given file, a string,
 * JSON or an object extracted from it, a Scala XML element, a JDOM document, or a copy into a
 * caller's stream. Each result comes back as an Either, with a LogMessage on the Left when
 * something fails. All body readers go through withInputStream or withReader, which get the
 * entity's content stream from asInputStream, catch IOException and flatten the callback's own
 * Either. A response without an entity yields Left "No contents", while ignore and header never
 * read the body.
 */
package com.alvator.http.client
import java.io._
import java.util.zip.GZIPInputStream
import javax.xml.parsers.SAXParserFactory

import scala.util.control.Exception._
import scala.xml.{Elem, XML}

import com.alvator.arch._
import org.jdom._
import org.jdom.input.SAXBuilder

import org.apache.http.HttpEntity
import org.apache.http.entity.ContentType
import org.json4s.{Formats, JValue, jvalue2extractable}
import org.json4s.native.{JsonParser}

object ResponseExtractor extends LoggingHelper {
  def ignore(r: Response): Either[LogMessage, Unit] =
    Right(())

  def header(name: String)(r: Response): Either[LogMessage, Option[String]] =
    Right(r.header(name))

  def asBytes(r: Response): Either[LogMessage, Array[Byte]] = withInputStream(r, { is ⇒
    val baos = new ByteArrayOutputStream
    is copyTo baos
    Right(baos.toByteArray)
  })

  def asTempFile(r: Response): Either[LogMessage, File] = withInputStream(r, { is ⇒
    ARM.run { arm ⇒
      val file = File.createTempFile("response", ".dat")
      val os = arm.manage(file.output.buffered)
      is copyTo os
      Right(file)
    }
  })

  // 304 Not Modified: the existing file is kept as it is
  def asFile(file: File)(r: Response): Either[LogMessage, File] =
    // Any code other than 304 writes the body over the file, while 304 returns the file without
    // reading the entity.
    if (r.code != 304)
      withInputStream(r, { is ⇒
        ARM.run { arm ⇒
          val os = arm.manage(file.output.buffered)
          is copyTo os
          Right(file)
        }
      })
    else Right(file)

  def asJson(r: Response): Either[LogMessage, JValue] =
    for {
      s ← asString(r).right
      // A Left from asString skips parsing, and a parse exception becomes a Left that carries the
      // exception instead of being thrown.
      v ← allCatch.either(JsonParser.parse(s)).left.map(ex ⇒ LogMessage.ErrorEx("Can't parse JSON", ex)).right
    } yield v

  def asJsonObject[T](r: Response)(implicit formats: Formats, mf: Manifest[T]): Either[LogMessage, T] =
    for {
      jv ← asJson(r).right
      // Extraction uses the implicit Formats and Manifest, and any exception it throws, such as a
      // missing field, becomes a Left.
      e ← allCatch.either(jv.extract[T]).left.map(log("Can't extract from JSON")).right
    } yield e

  def asString(r: Response): Either[LogMessage, String] = withReader(r, { reader ⇒
    Right(reader.text)
  })

  def asXml(r: Response): Either[LogMessage, Elem] = withReader(r, { reader ⇒
    allCatch.either {
      // external entities and DTDs are not loaded
      val factory = SAXParserFactory.newInstance()
      factory.setNamespaceAware(false)
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
      // The parser reads characters the reader has already decoded with the entity's charset.
      XML.withSAXParser(factory.newSAXParser()).load(reader)
    }.left.map(log("Can't parse XML"))
  })

  def asJDom(r: Response): Either[LogMessage, Document] = withInputStream(r, { is ⇒
    // external entities and DTDs are not loaded
    val sb = new SAXBuilder
    sb.setFeature("http://xml.org/sax/features/external-general-entities", false)
    sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    // The builder reads raw bytes, so the content-type charset chosen in asInputStream is not
    // applied here.
    allCatch.either(sb.build(is)).left.map(log("Can't parse JDOM"))
  })

  def toOutputStream(r: Response, out: OutputStream): Either[LogMessage, Unit] = withInputStream(r, { is ⇒
    ARM.run { arm ⇒
      is copyTo out
      Right(())
    }
  })

  def withInputStream[T](r: Response, fn: InputStream ⇒ Either[LogMessage, T]): Either[LogMessage, T] = r.optEntity match {
    case Some(entity) ⇒
      ARM.run { arm ⇒
        // Only IOException is turned into a Left, so other exceptions from fn propagate. joinRight
        // merges the two layers, so an IO Left and fn's own Left come out the same way.
        catching(classOf[IOException]).either {
          val (stm, _) = asInputStream(entity)
          fn(stm)
        }.left.map(log("InputStream error")).joinRight
      }
    case None ⇒
      Left(LogMessage.Error("No contents"))
  }

  def withReader[T](r: Response, fn: Reader ⇒ Either[LogMessage, T]): Either[LogMessage, T] = r.optEntity match {
    case Some(entity) ⇒
      ARM.run { arm ⇒
        catching(classOf[IOException]).either {
          val (stm, charset) = asInputStream(entity)
          val reader = arm.manage(new InputStreamReader(stm, charset))
          fn(reader)
        }.left.map(log("Reader error")).joinRight
      }
    case None ⇒
      Left(LogMessage.Error("No contents"))
  }

  private def log(msg: String)(ex: Throwable): LogMessage = LogMessage.ErrorEx(msg, ex)

  // Content stream (unzipped when gzip encoded) and its charset, UTF-8 if none is given
  private def asInputStream(entity: HttpEntity): (InputStream, String) = {
    require(entity ne null, "asInputStream entity is null")

    val stm = entity.getContent
    val enc = entity.getContentEncoding
    val stream = if (enc == null) stm else {
      // The stream is unzipped only when the encoding value is exactly "gzip", and any other
      // encoding passes through unchanged.
      if (enc.getValue == "gzip") new GZIPInputStream(stm) else stm
    }

    // For example, "text/html; charset=ISO-8859-1" gives "ISO-8859-1". A missing Content-Type, or
    // "application/json" with no charset, falls back to "UTF-8".
    val charset = Option(ContentType.get(entity)).flatMap { ct ⇒
      Option(ct.getCharset).map(_.name)
    }.getOrElse("UTF-8")

    (stream, charset)
  }
}
