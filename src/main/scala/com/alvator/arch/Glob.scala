package com.alvator.arch

import scala.collection.mutable.StringBuilder

/**
 * Glob pattern.  Supports '?' and '*'.  '\' simply prevents its following character from being
 * transformed and itself.
 */
object Glob {
	// Placeholder characters for unescaped '*' and '?'.
	val Star = 0xfffe.toChar
	val Question = 0xffff.toChar

	def apply(value: String): Glob =
		new Glob(replaceSpecials(value))

	def replaceSpecials(s: String): String = {
		// The Boolean records that the previous character was an unescaped backslash. The
		// backslash itself is dropped and the next character is kept literally, so "a\*b*" becomes
		// 'a', '*', 'b', Star.
		val (sb, _) = s.foldLeft(new StringBuilder, false) {
			case ((sb, b), c) => c match {
				case '\\' if ! b => (sb, true)
				case '*' if ! b => (sb.append(Star), false)
				case '?' if ! b => (sb.append(Question), false)
				case _ => (sb.append(c), false)
			}
		}

		sb.toString
	}
}

class Glob private (value: String) {
	def content = value

	def length = value.length

	def start(idx: Int) = new Glob(value.substring(0, idx))

	def skip(idx: Int) = new Glob(value.substring(idx))

	def split(idx: Int) =
		(new Glob(value.substring(0, idx)), new Glob(value.substring(idx)))

	/**
	 * Literal '\', '*' and '?' are escaped before the placeholders are turned back, so the result
	 * can be passed to apply again.
	 */
	def pattern(): String =
		value.replace("\\", "\\\\").replace("*", "\\*").replace("?", "\\?")
			.replace(Glob.Star.toString, "*").replace(Glob.Question.toString, "?")

	override def toString() = "Glob(" + pattern() + ")"
}
