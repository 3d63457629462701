/*
 * A time of day that prints and parses as HH:mm:ss with optional .SSS millis, and sorts field by
 * field.
 */
package com.alvator.fact

object Time {
	private val Iso = """(\d{2}):(\d{2}):(\d{2})(?:\.(\d{3}))?""".r

	/** Parses the HH:mm:ss[.SSS] text that toString prints. */
	def apply(s:String):Time = s.trim match {
		// The millis group is optional; when it does not match, the extractor yields null, which
		// Option turns into None.
		case Iso(h, m, sec, ms) => Time(h.toByte, m.toByte, sec.toByte, Option(ms).map(_.toShort))
		case _ => throw new IllegalArgumentException(s"Bad time: $s")
	}
}

case class Time(hour:Byte, minute:Byte, second:Byte, millis:Option[Short]) extends Comparable[Time] {
	override def toString():String =
		f"$hour%02d:$minute%02d:$second%02d" + millis.map(ms => f".$ms%03d").getOrElse("")

	/**
	 * Missing millis compare as 0, so 12:00:00 and 12:00:00.000 compare equal here even though the
	 * case classes are not equal.
	 */
	def compareTo(other:Time):Int = Ordering[(Byte, Byte, Byte, Short)].compare(
		(hour, minute, second, millis.getOrElse(0: Short)),
		(other.hour, other.minute, other.second, other.millis.getOrElse(0: Short)))
}
