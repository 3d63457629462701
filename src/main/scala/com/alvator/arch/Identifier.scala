/*
 * Models a dotted, hierarchical name as a non-empty list of parts, with a string form in which
 * dots and backslashes inside a part are backslash-escaped. toString writes that form and
 * fromString parses it back. Both json4s serialization and Java serialization go through it; for
 * Java serialization, writeReplace substitutes a SerializedIdentifier holding the string, and its
 * readResolve parses it back.
 */
package com.alvator.arch

import org.json4s.{ Formats, JString, JValue, MappingException, TypeInfo }

object Identifier {

  def apply(name: String): Identifier = Identifier(List(name))

  def apply(name1: String, name2: String): Identifier = Identifier(List(name1, name2))

  def fromString(s: String): Identifier = {
    // Walks the string one character at a time, splitting on unescaped dots and copying an escaped
    // character literally. For example, "a\.b.c" gives List("a.b", "c"), and "" gives List("").
    def build(sb: StringBuilder, pos: Int, escape: Boolean): List[String] =
      if (pos == s.length) {
        // A lone trailing backslash is kept as a literal backslash.
        if (escape) sb.append("\\")
        List(sb.toString)
      } else {
        val c = s.charAt(pos)
        if (c == '.' && !escape) {
          val part = sb.toString
          part :: build(new StringBuilder, pos + 1, escape = false)
        } else if (c == '\\' && !escape) {
          build(sb, pos + 1, escape = true)
        } else {
          build(sb.append(c), pos + 1, escape = false)
        }
      }

    Identifier(build(new StringBuilder, 0, escape = false))
  }

  def escape(part: String): String =
    part.replace("\\", "\\\\")
        .replace(".", "\\.")

  class Serializer extends org.json4s.Serializer[Identifier] {

    val IdentifierClass = classOf[Identifier]

    def deserialize(implicit format: Formats): PartialFunction[(TypeInfo, JValue), Identifier] = {
      case (TypeInfo(IdentifierClass, _), json) =>
        json match {
          case JString(v) => fromString(v)
          case v => throw new MappingException("Can't convert " + v + " to Identifier")
        }
    }

    def serialize(implicit format: Formats): PartialFunction[Any, JValue] = {
      case id: Identifier =>
        JString(id.toString)
    }
  }

}

case class SerializedIdentifier(value: String) {
  @throws[java.io.ObjectStreamException]
  def readResolve(): AnyRef =
    Identifier.fromString(value)
}

@SerialVersionUID(87970055419825683L)
final case class Identifier(parts: List[String])
    extends Serializable {

  // An empty list throws IllegalArgumentException, so calling parent() on a one-part identifier
  // fails.
  require(parts.length > 0)

  def /(s: String): Identifier =
    Identifier(parts ::: List(s))

  def /(id: Identifier): Identifier =
    Identifier(parts ::: id.parts)

  override def toString(): String =
    parts.map(Identifier.escape).mkString(".")

  private def quote(q: String, sep: String = "."): String =
    parts.mkString(q, q + sep + q, q)

  private def bracket(b1: String, b2: String, sep: String = "."): String =
    parts.mkString(b1, b2 + sep + b1, b2)

  def parent(): Identifier =
    Identifier(parts.dropRight(1))

  def name(): String =
    parts.last

  /**
   * Shows the parts unescaped, so List("a.b", "c") yields Id([a.b].[c]).
   */
  def diagnostic(): String =
    parts.mkString("Id([", "].[", "])")

  @throws[java.io.ObjectStreamException]
  def writeReplace(): AnyRef =
    SerializedIdentifier(toString)

}
