/*
 * Wraps a count of epoch milliseconds as a comparable timestamp. The companion parses ISO-8601
 * text with Joda-Time or takes a java.util.Date. The instance methods split the instant into date
 * and time-of-day parts, either in a named zone or, when no zone is given, in the JVM default
 * zone.
 */
package com.alvator.fact

import com.alvator.arch.LoggingHelper2
import org.joda.time.format.ISODateTimeFormat
import org.joda.time.{DateTime, DateTimeZone, LocalDateTime}

object Timestamp extends LoggingHelper2 {
	val ISO8601 = "yyyy-MM-dd'T'HH:mm:ssX"
	val parser = ISODateTimeFormat.dateTimeParser()
	val format = ISODateTimeFormat.dateTime()

	def apply(s:String):Timestamp =
		// Every space becomes 'T', so text with a space between date and time parses like ISO text
		// with the 'T' separator.
		Timestamp(parser.parseMillis(s.trim.replace(" ", "T")))

	def apply(dt:java.util.Date):Timestamp =  Timestamp(dt.getTime)

	def toJava(t:Timestamp):java.util.Date = new java.util.Date(t.value)
}

case class Timestamp(value:Long) extends Comparable[Timestamp] {
	import Timestamp._

	/**
	 * Printed once, on first use, in Joda's full ISO form with milliseconds and offset.
	 */
	lazy private val string = format.print(value)

	override def toString():String = string

	def getMillis():Long = value

	def getDate(tzId:String):Date = {
		val tz = DateTimeZone.forID(tzId)
		val dt = new DateTime(value, tz)
		Date(dt.getYear.shortValue(), dt.getMonthOfYear.byteValue(), dt.getDayOfMonth.byteValue())
	}

	def getDate():Date = {
		val ldt = new LocalDateTime(value)
		Date(ldt.getYear.shortValue(), ldt.getMonthOfYear.byteValue(), ldt.getDayOfMonth.byteValue())
	}

	def getTime(tzId:String):Time = {
		val tz = DateTimeZone.forID(tzId)
		val dt = new DateTime(value, tz)
		val ms = dt.getMillisOfSecond
		// A whole-second time carries no millisecond part, so 12:00:00.000 gives None.
		val optMs = if (ms == 0) None  else Some(ms.shortValue)
		Time(dt.getHourOfDay.byteValue, dt.getMinuteOfHour.byteValue, dt.getSecondOfMinute.byteValue, optMs)
	}

	def getTime():Time = {
		val ldt = new LocalDateTime(value)
		val ms = ldt.getMillisOfSecond
		val optMs = if (ms == 0) None  else Some(ms.shortValue)
		Time(ldt.getHourOfDay.byteValue, ldt.getMinuteOfHour.byteValue, ldt.getSecondOfMinute.byteValue, optMs)
	}

	/**
	 * Orders by the raw millisecond value, with earlier timestamps first.
	 */
	def compareTo(other:Timestamp):Int = long2Long(value).compareTo(long2Long(other.value))
}
