/*
 * Defines the scheduler's data model, how it is stored as JSON, and the messages sent to a
 * domain's scheduler. Calendars hold optional exclusion constraints. Triggers combine a CRON or
 * simple schedule with job details, and summaries list past invocations. The three storage objects
 * build JSON with json4s: decompose to a JValue, render, then print compactly, and reading runs in
 * the reverse order. Only TriggerStorage adds type hints and enum-name serializers, because
 * triggers contain sealed-trait fields and enumerations. Messages that mix in Replyable declare
 * the type of value their reply carries.
 */
package com.alvator.api

import org.json4s.{DefaultFormats, Extraction, Formats, JValue}
import org.json4s.ext.EnumNameSerializer
import org.json4s.native.{JsonMethods, JsonParser, Printer}

import com.alvator.arch.{Domain, LogMessage, Path}
import com.alvator.ask.Replyable

/**
  * Data, storage and messages of the Scheduler.
  *
  * The data is held in case classes and stored as JSON; the messages are sent to the
  * scheduler of a domain.
  */
object SchedulerAPI {

  /**
   * Storage roots for the three record kinds; each one appends a single segment to BasePath with
   * Path's / operator.
   */
  val BasePath: Path = Path("/module/scheduler")
  val CalendarBase: Path = BasePath / "calendar"
  val TriggerBase: Path = BasePath / "trigger"
  val TriggerSummaryBase: Path = BasePath / "trigger-summary"

  //////////////////////////////////////////////////////////////////////////////
  // Calendar Storage
  //////////////////////////////////////////////////////////////////////////////

  case class Instant(ms: Long)

  /**
   * Every constraint defaults to None, so a calendar built with only id, name, description and
   * timeZone excludes nothing.
   */
  case class Calendar (
    id : String,
    name: String,
    description: String,
    timeZone: Option[String],
    dayOfWeek: Option[DayOfWeekConstraint] = None,
    dayOfMonth: Option[DayOfMonthConstraint] = None,
    daily: Option[DailyConstraint] = None,
    holiday: Option[HolidayConstraint] = None,
    cron: Option[CronConstraint] = None
  ) {
    /**
     * Keeps only the constraints that are present, in a fixed order. For example, with only daily
     * and cron set this is List(daily, cron), and with none set it is empty.
     */
    val constraints: Seq[CalendarConstraint] = List(dayOfWeek, dayOfMonth, daily, holiday, cron).flatten
  }

  /**
   * Sealed, so its only subclasses are the five constraint case classes below.
   */
  sealed trait CalendarConstraint

  // Excluded days when the trigger will not fire. Monday = 1, Sunday = 7 (see the day of week values below).
  case class DayOfWeekConstraint(excludedDays: Set[Int]) extends CalendarConstraint

  // Excluded days when the trigger will not fire.
  case class DayOfMonthConstraint(excludedDays: Set[Int]) extends CalendarConstraint

  // Excluded times of day when the trigger will not fire.
  case class DailyConstraint(excludedRanges: Set[DailyRange]) extends CalendarConstraint

  // A daily time range to exclude.
  case class DailyRange(from: Int, to: Int)

  // Excluded days when the trigger will not fire.
  case class HolidayConstraint(excludedDays: Set[HolidayDay]) extends CalendarConstraint

  // A holiday to exclude.
  case class HolidayDay(year: Int, month: Int, day: Int)

  // Excluded CRON patterns when the trigger will not fire.
  case class CronConstraint(cronString: String) extends CalendarConstraint

  // Day of week values.
  val MONDAY = 1
  val TUESDAY = 2
  val WEDNESDAY = 3
  val THURSDAY = 4
  val FRIDAY = 5
  val SATURDAY = 6
  val SUNDAY = 7

  /**
   * Uses plain DefaultFormats with no type hints, because each constraint field of Calendar has a
   * concrete case-class type.
   */
  object CalendarStorage {
    val CalendarFormats = DefaultFormats

    /**
     * Turns any value into single-line JSON by decomposing it, rendering it and printing it
     * compactly.
     */
    def toJson(obj: Any) : String = Printer.compact(JsonMethods.render(toJsonValue(obj)))
    /**
     * Reads back only a Calendar; json4s throws if the text is not valid JSON or does not match
     * Calendar's fields.
     */
    def fromJson(json: String) : Calendar = fromJsonValue(JsonParser.parse(json))
    def toJsonValue(obj: Any) : JValue = Extraction.decompose(obj)(CalendarFormats)
    /**
     * Formats and manifest are passed explicitly because CalendarFormats is not implicit.
     */
    def fromJsonValue(json: JValue) : Calendar = json.extract[Calendar](CalendarFormats, manifest[Calendar])
  }

  //////////////////////////////////////////////////////////////////////////////
  // Trigger Storage
  //////////////////////////////////////////////////////////////////////////////

  // For a CRON trigger, the start/end times cover the whole CRON expression
  // For a SIMPLE trigger, the start/end times cover the whole repeat sequence, not just an individual firing
  sealed trait TriggerTypeInfo { def startTime: Option[Instant]; def endTime: Option[Instant] }

  // CRON modes and their fields:
  //   Full               // expression
  //   Weekly             // days_of_week time
  //   Monthly            // months days_of_month time
  //   MonthlySpecialDay  // months ("FirstDay" | "LastDay" | "FirstWeekday" | "LastWeekday") time
  //   MonthlyWeekday     // months count day_of_week time
  //   Daily              // time
  //   Once               // year month day time
  case class CronTriggerInfo(startTime: Option[Instant], endTime: Option[Instant], cron: CronMode, misfireInstruction: CronMisfire.Value) extends TriggerTypeInfo
  case class CronFull(expression: String) extends CronMode
  case class CronWeekly(daysOfWeek: String, time: TimeOfDay) extends CronMode
  case class CronMonthly(months: String, daysOfMonth: String, time: TimeOfDay) extends CronMode

  case class CronMonthlyWeekday(months: String, count: Int, dayOfWeek: Int, time: TimeOfDay) extends CronMode

  /**
   * specialDay is written to JSON as its enumeration name, such as "LastWeekday", through
   * TriggerFormats.
   */
  case class CronMonthlySpecialDay(months: String, specialDay: SpecialDay.Value, time: TimeOfDay) extends CronMode
  case class CronDaily(time: TimeOfDay) extends CronMode
  case class CronOnce(year: Int, month: Int, day: Int, time: TimeOfDay) extends CronMode

  /**
   * Sealed; each of its seven subclasses must also appear in TriggerStorage.CronClasses, or a
   * stored trigger using that mode cannot be read back.
   */
  sealed trait CronMode
  /**
   * No range is checked here; hour, minute and second are stored exactly as given.
   */
  case class TimeOfDay(hour: Int, minute: Int, second: Int)

  /**
   * Each value's name is the text written to JSON by EnumNameSerializer.
   */
  object SpecialDay extends Enumeration {
    type SpecialDay = Value
    val FirstDay = Value("FirstDay")
    val LastDay = Value("LastDay")
    val FirstWeekday = Value("FirstWeekday")
    val LastWeekday = Value("LastWeekday")
  }

  object CronMisfire extends Enumeration {
    type CronMisfire = Value
    val DoNothing = Value("DoNothing")
    val FireOnceNow = Value("FireOnceNow")
  }

  /**
   * repeatCount is optional, unlike the other counters. initialTimesTriggered is a plain Int, so
   * it must be present in stored JSON.
   */
  case class SimpleTriggerInfo (
    startTime: Option[Instant],
    endTime: Option[Instant],
    repeatCount: Option[Int],
    repeatInterval: RepeatInterval,
    misfireInstruction: SimpleMisfire.Value,
    initialTimesTriggered: Int
  ) extends TriggerTypeInfo

  object SimpleMisfire extends Enumeration {
    type SimpleMisfire = Value
    val FireNowExistingRepeatCount = Value("FireNowExistingRepeatCount")
    val FireNowRemainingRepeatCount = Value("FireNowRemainingRepeatCount")
    val RescheduleExistingRepeatCount = Value("RescheduleExistingRepeatCount")
    val RescheduleRemainingRepeatCount = Value("RescheduleRemainingRepeatCount")
  }

  /**
   * For example, RepeatInterval(15, TimeUnits.Minutes) stores its units as "minutes".
   */
  case class RepeatInterval(duration: Int, units: TimeUnits.Value)

  /**
   * Unlike the other enumerations, these names are lowercase, and the JSON must match them
   * exactly.
   */
  object TimeUnits extends Enumeration {
    type TimeUnits = Value
    val Days = Value("days")
    val Hours = Value("hours")
    val Minutes = Value("minutes")
    val Seconds = Value("seconds")
  }

  // A job is either referenced by its path or embedded together with its contents.
  sealed trait JobTypeInfo
  case class JobFile(path: String) extends JobTypeInfo
  case class EmbeddedJob(path: String, contents: String) extends JobTypeInfo
  case class JobConstraintsInfo(queueId: Option[String], waitForStart: Option[Int], waitForEnd: Option[Int], retry: Option[Int])
  case class JobInfo(jobConstraints: JobConstraintsInfo, jobParameters: Map[String, String], jobTypeInfo: JobTypeInfo)

  /**
   * triggerTypeInfo and jobInfo.jobTypeInfo have sealed-trait types, which is why TriggerFormats
   * needs type hints to read a Trigger back.
   */
  case class Trigger(id: String,
                     name: String,
                     enabled: Boolean,
                     username: String,
                     timeZone: Option[String],
                     calendarName: Option[String],
                     triggerTypeInfo: TriggerTypeInfo,
                     jobInfo: JobInfo)

  case class TriggerInvocation(by: String, ts: Instant, statusCode: Int, joblog: Option[String])
  case class TriggerSummary(id: String, name: String, items: List[TriggerInvocation])

  object TriggerStorage {
    /**
     * UnprefixedTypeHints records the simple class name in a "jsonClass" field, for example
     * "SimpleTriggerInfo". Reading uses that name to choose the subclass, so every concrete
     * subclass must be listed.
     */
    val TriggerClasses = List(
      classOf[SimpleTriggerInfo],
      classOf[CronTriggerInfo],
      classOf[JobFile],
      classOf[EmbeddedJob]
    )
    /**
     * A second hints list for the CronMode subclasses; both are added to TriggerFormats, which
     * then consults both lists.
     */
    val CronClasses = List(
      classOf[CronDaily],
      classOf[CronFull],
      classOf[CronMonthly],
      classOf[CronMonthlySpecialDay],
      classOf[CronMonthlyWeekday],
      classOf[CronOnce],
      classOf[CronWeekly]
    )
    /**
     * Besides the hints, registers each enumeration so its values are written and read as name
     * strings.
     */
    val TriggerFormats : Formats = DefaultFormats +
      new org.json4s.UnprefixedTypeHints(TriggerClasses) +
      new org.json4s.UnprefixedTypeHints(CronClasses) +
      new EnumNameSerializer(SimpleMisfire) +
      new EnumNameSerializer(CronMisfire) +
      new EnumNameSerializer(TimeUnits) +
      new EnumNameSerializer(SpecialDay)

    def toJson(obj: Any) : String = Printer.compact(JsonMethods.render(toJsonValue(obj)))
    def fromJson(json: String) : Trigger = fromJsonValue(JsonParser.parse(json))

    /**
     * Overload chosen when the argument's static type is JobTypeInfo; its output is the same as
     * the Any version.
     */
    def toJson(info: JobTypeInfo) : String = Printer.compact(JsonMethods.render(toJsonValue(info)))

    def toJsonValue(obj: Any) : JValue = Extraction.decompose(obj)(TriggerFormats)
    /**
     * json4s throws when a jsonClass name is not in the hint lists or a required field is missing.
     */
    def fromJsonValue(json: JValue) : Trigger = json.extract[Trigger](TriggerFormats, manifest[Trigger])
  }

  object TriggerSummaryStorage {
    /**
     * Implicit, so the extract and decompose calls below pick it up; no hints are needed because
     * TriggerSummary holds only concrete types.
     */
    implicit val TriggerStorageFormats = DefaultFormats

    def fromJson(json: String) : TriggerSummary = fromJsonValue(JsonParser.parse(json))
    def toJson(ts: TriggerSummary) : String = Printer.compact(JsonMethods.render(toJsonValue(ts)))
    def fromJsonValue(json: JValue) : TriggerSummary = json.extract[TriggerSummary]
    def toJsonValue(ts: TriggerSummary) : JValue = Extraction.decompose(ts)
  }

  //////////////////////////////////////////////////////////////////////////////
  // Scheduler Messages
  //////////////////////////////////////////////////////////////////////////////

  case class StartDomain(domain: Domain)
  /**
   * The reply is the ActorRef of the scheduler that serves the given domain.
   */
  case class ForDomain(domain: Domain) extends Replyable[akka.actor.ActorRef]

  case class Monitor(runningCount: Int)

  case class TriggerInfo(
    id: String,
    name: String,
    username: String,
    calendar: Option[String],
    enabled: Boolean,
    inProgress: Boolean,
    previousFireTime: Option[Instant],
    nextFireTime: Option[Instant],
    previousStatus: TriggerStatus
  )

  /**
   * Values order the statuses by severity, from Unknown (0) up to UnableToComplete (9).
   */
  case class TriggerStatus(value: Int, name: String) extends Serializable {
    // Combining two statuses keeps the one with the higher value
    def +(other: TriggerStatus) : TriggerStatus = if (this.value > other.value) this else other

    /**
     * Prints the readable name, for example "Not Started" rather than NotStarted.
     */
    override def toString : String = name
  }

  object TriggerStatus {
    val Unknown = new TriggerStatus(0, "Unknown")
    val Completed = new TriggerStatus(1, "Completed")
    val NotStarted = new TriggerStatus(2, "Not Started")
    val StartedButNotFinished = new TriggerStatus(3, "Started But Not Finished")
    val LoggedException = new TriggerStatus(4, "Logged Exception")
    val Disabled = new TriggerStatus(5, "Disabled")
    val InvalidUser = new TriggerStatus(6, "Invalid User")
    val InvalidQueue = new TriggerStatus(7, "Invalid Queue")
    val Cancelled = new TriggerStatus(8, "Cancelled")
    val UnableToComplete = new TriggerStatus(9, "Unable to Complete")
  }

  /**
   * Singleton request; its reply carries every calendar as a Set.
   */
  object GetCalendars extends Serializable with Replyable[Set[Calendar]]
  case class GetCalendar(id: String) extends Replyable[Calendar]
  case class AddCalendar(calendar: Calendar) extends Replyable[Calendar]
  /**
   * Unlike AddCalendar, this does not extend Replyable, so no typed reply is declared.
   */
  case class PutCalendar(calendar: Calendar)
  case class DeleteCalendar(id: String)

  /**
   * The three list requests differ only in which view of the triggers they reply with.
   */
  object GetTriggers extends Serializable with Replyable[Set[Trigger]]
  object GetTriggerInfos extends Serializable with Replyable[Set[TriggerInfo]]
  object GetTriggerSummaries extends Serializable with Replyable[Set[TriggerSummary]]
  case class GetTrigger(id: String) extends Replyable[Trigger]
  case class GetTriggerInfo(id: String) extends Replyable[TriggerInfo]
  case class GetTriggerSummary(id: String) extends Replyable[TriggerSummary]
  case class AddTrigger(trigger: Trigger) extends Replyable[Trigger]
  case class PutTrigger(trigger: Trigger)
  case class DeleteTrigger(id: String)

  /**
   * A case class with an empty parameter list, so it is sent as GetTimeZones().
   */
  case class GetTimeZones() extends Replyable[Set[String]]

  object GetMonitor extends Serializable with Replyable[Monitor]

  /**
   * Replies with a LogMessage that reports the outcome of checking the expression.
   */
  case class ValidateCRON(cron: String) extends Replyable[LogMessage]

  /**
   * Asks for the given trigger to fire at once; the outcome comes back as a LogMessage.
   */
  case class RunTriggerNow(id: String) extends Replyable[LogMessage]
}
