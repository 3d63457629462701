package com.alvator.json

import com.alvator.fact.Data.EncodedString
import org.json4s._
import org.json4s.native.Serialization

/**
 * Compact JSON of any value; an EncodedString is written as the plain string it holds.
 */
object JsonFormatter {
  private object EncodedStringSerializer extends CustomSerializer[EncodedString](_ => (
    { case JString(s) => EncodedString(s) },
    { case EncodedString(s) => JString(s) }))

  private implicit val formats: Formats = DefaultFormats + EncodedStringSerializer

  def build(obj: Any): String = Serialization.write(obj.asInstanceOf[AnyRef])
}
