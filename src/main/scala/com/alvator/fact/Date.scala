/*
 * A calendar date that prints and parses as yyyy-MM-dd and sorts by year, then month, then day.
 */
package com.alvator.fact

object Date {
	private val Iso = """(\d{4})-(\d{2})-(\d{2})""".r

	/** Parses the yyyy-MM-dd text that toString prints. */
	def apply(s:String):Date = s.trim match {
		case Iso(y, m, d) => Date(y.toShort, m.toByte, d.toByte)
		case _ => throw new IllegalArgumentException(s"Bad date: $s")
	}
}

case class Date(year:Short, month:Byte, day:Byte) extends Comparable[Date] {
	override def toString():String = f"$year%04d-$month%02d-$day%02d"

	/**
	 * The tuples compare field by field, so 2024-01-31 sorts before 2024-02-01 because month 1 is
	 * less than 2.
	 */
	def compareTo(other:Date):Int = Ordering[(Short, Byte, Byte)].compare(
		(year, month, day), (other.year, other.month, other.day))
}
