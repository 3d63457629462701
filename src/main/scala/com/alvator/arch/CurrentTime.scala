/*
 * Gives the current instant and time zone from one of three sources: the system clock in the
 * default zone, the system clock in a chosen zone, or one fixed date.
 */
package com.alvator.arch

import org.joda.time._

trait CurrentTime {
  def nowMillis(): Long

  def nowDate(): ReadableDateTime

  def timeZone(): DateTimeZone
}

object ClockTime extends CurrentTime {
  def nowMillis(): Long = System.currentTimeMillis

  def nowDate(): DateTime = new DateTime

  def timeZone(): DateTimeZone = DateTimeZone.getDefault
}

class TimeZoneTime(val timeZone: DateTimeZone) extends CurrentTime {

  def nowMillis(): Long = System.currentTimeMillis

  def nowDate(): DateTime = new DateTime(timeZone)
}

/**
 * Each call gives the same instant, and the zone is the one the given date carries.
 */
class FixedTime(val nowDate: ReadableDateTime) extends CurrentTime {
  val nowMillis: Long = nowDate.getMillis
  val timeZone: DateTimeZone = nowDate.getZone
}
