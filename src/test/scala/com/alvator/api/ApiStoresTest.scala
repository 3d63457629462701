/*
 * Round-trips API values through their JSON stores and checks the type hints written into the
 * JSON. Each listed subclass is written with a jsonClass field holding its simple name, or a
 * prefixed name for schema attributes, and read back to an equal value. Enumeration values are
 * stored by name. A class missing from a store's hint list is written without a hint and cannot be
 * read back.
 */
package com.alvator.api

import akka.util.{ByteString, CompactByteString}
import com.alvator.api.DaCapoAPI._
import com.alvator.api.NotifierAPI._
import com.alvator.api.SchedulerAPI._
import com.alvator.arch.test.{JUnitRunner, TestSuite}
import org.json4s._
import org.json4s.native.JsonMethods.{compact, parse, render}
import org.junit.runner.RunWith

/**
 * A StoreInfo subclass that StoreStorage's hint list leaves out, used for the failing case.
 */
case class Unlisted(name: String, description: String) extends StoreInfo

@RunWith(classOf[JUnitRunner])
class ApiStoresTest extends TestSuite {
  /**
   * Shared time of day for the cron modes that take one.
   */
  private val time = TimeOfDay(6, 30, 0)
  /**
   * Builds a trigger that varies only in its trigger type and job type, so each case tests just
   * the part it swaps.
   */
  private def trigger(info: TriggerTypeInfo, job: JobTypeInfo) = Trigger("t1", "nightly", true, "bob", Some("UTC"), None, info,
    JobInfo(JobConstraintsInfo(Some("q"), None, Some(5), None), Map("p" -> "1"), job))

  test("API JSON stores: what is written reads back equal, with the type hints it needs") {
    val s3 = S3StoreInfo("s3", "bucket", "/b", S3BasicAccess("ak", "sk"), "remote")
    // Both store kinds must read back equal, including the nested S3 access value.
    for (info <- List(FileStoreInfo("files", "/data", "local"), s3))
      assertEquals(info, StoreStorage.read(StoreStorage.write(info)))
    // The hint is the bare simple class name, with no package prefix.
    assertEquals("FileStoreInfo", (parse(StoreStorage.write(FileStoreInfo("f", "/d", "x")).utf8String) \ "jsonClass").extract[String](DefaultFormats, manifest[String]))
    for (ep <- List(MailEndPoint("m"), FacebookEndPoint("f", "u", "a", "s"), TweetEndPoint("t", "k", "s", "tk", "ts")))
      assertEquals(ep, EndPointStore.read(EndPointStore.write(ep)))
    assertEquals(Topic("news", "daily"), TopicStore.read(TopicStore.write(Topic("news", "daily"))))
    for (s <- List(EmailSubscriber("e", "e@example.org"), TwitterSubscriber("t"), FacebookSubscriber("f")))
      assertEquals(s, SubscriberStore.read(SubscriberStore.write(s)))
    // Sets every optional calendar constraint to Some, so each constraint class goes through the
    // hints.
    val calendar = Calendar("c1", "work", "weekdays", Some("UTC"), Some(DayOfWeekConstraint(Set(SATURDAY, SUNDAY))),
      Some(DayOfMonthConstraint(Set(1))), Some(DailyConstraint(Set(DailyRange(0, 600)))),
      Some(HolidayConstraint(Set(HolidayDay(2026, 12, 25)))), Some(CronConstraint("0 0 12 * * ?")))
    assertEquals(calendar, CalendarStorage.fromJson(CalendarStorage.toJson(calendar)))
    // A simple trigger with a repeat count, an interval and a misfire instruction, holding a
    // file-based job.
    val t = trigger(SimpleTriggerInfo(Some(Instant(1)), None, Some(3), RepeatInterval(15, TimeUnits.Minutes),
      SimpleMisfire.RescheduleExistingRepeatCount, 0), JobFile("/jobs/a.job"))
    assertEquals(t, TriggerStorage.fromJson(TriggerStorage.toJson(t)))
    // The second invocation has no log, so the round trip covers both None and Some.
    val summary = TriggerSummary("t1", "nightly", List(TriggerInvocation("bob", Instant(5), 1, Some("log")), TriggerInvocation("sys", Instant(6), 4, None)))
    assertEquals(summary, TriggerSummaryStorage.fromJson(TriggerSummaryStorage.toJson(summary)))
  }

  test("every cron mode, trigger type and job type round-trips, enumerations stored by name") {
    val modes = List(CronFull("0 0 * * * ?"), CronWeekly("MON,FRI", time), CronMonthly("1-12", "1,15", time),
      CronMonthlyWeekday("*", 2, MONDAY, time), CronMonthlySpecialDay("*", SpecialDay.LastWeekday, time), CronDaily(time),
      CronOnce(2026, 12, 31, time))
    // Each cron mode is wrapped in a cron trigger with an embedded job, so all three hinted
    // hierarchies appear in one JSON document.
    for (mode <- modes) {
      val t = trigger(CronTriggerInfo(None, Some(Instant(9)), mode, CronMisfire.FireOnceNow), EmbeddedJob("/jobs/e.job", "<job/>"))
      val json = TriggerStorage.toJson(t)
      assertEquals(t, TriggerStorage.fromJson(json))
      // The mode's jsonClass must equal its simple class name, for example CronDaily.
      assertTrue(json.contains("\"jsonClass\":\"" + mode.getClass.getSimpleName + "\""))
      // The misfire instruction is written as its name string, not as an ordinal or an object.
      assertTrue(json.contains("\"misfireInstruction\":\"FireOnceNow\""))
    }
    // Serializing through the JobTypeInfo supertype still writes the hint ahead of the fields.
    assertEquals("""{"jsonClass":"JobFile","path":"/a"}""", TriggerStorage.toJson(JobFile("/a"): JobTypeInfo))
    // JSON without the required trigger fields must fail to read rather than fill in defaults.
    intercept[Exception](TriggerStorage.fromJson("""{"id":"t"}"""))
  }

  test("a class that is not listed gets no hint and cannot be read back") {
    val json = StoreStorage.write(Unlisted("u", "x"))
    // No hint is written for a class outside the list.
    assertFalse(json.utf8String.contains("jsonClass"))
    // Without a hint, reading cannot pick a StoreInfo subclass and fails with MappingException.
    intercept[MappingException](StoreStorage.read(json))
    // The same applies to a subscriber given with no hint.
    intercept[MappingException](SubscriberStore.read(ByteString("""{"name":"x"}""")))
  }

  // SchemaHints prefixes simple names, as FixedPrefixTypeHints does: CA for column attributes and
  // TA for table attributes. This lets both families share one formats value.
  test("the schema hints carry a CA or TA prefix and read both attribute kinds back") {
    import DataAPI._
    implicit val formats: Formats = DefaultFormats + SchemaHints
    val info = SchemaInfo(List(SchemaItemInfo("id", "Long", List(ColumnAttribute.PrimaryKey(0), ColumnAttribute.Nullable(true)))),
      "yyyy-MM-dd", "HH:mm", "iso")
    val json = compact(render(Extraction.decompose(info)))
    // PrimaryKey is a column attribute, so its hint is CA followed by its simple name.
    assertTrue(json.contains("\"jsonClass\":\"CAPrimaryKey\""))
    assertEquals(info, parse(json).extract[SchemaInfo])
    val table: List[TableAttribute.Info] = List(TableAttribute.SCDType1("sk"), TableAttribute.StaticCache())
    val tjson = compact(render(Extraction.decompose(table)))
    assertTrue(tjson.contains("\"jsonClass\":\"TAStaticCache\""))
    // StaticCache takes no arguments, and it still reads back through its TA hint.
    assertEquals(table, parse(tjson).extract[List[TableAttribute.Info]])
  }

  test("FactAPI formats round-trip the column and table attribute classes") {
    import FactAPI._
    // Uses the formats FactAPI provides rather than formats built in the test.
    implicit val formats: Formats = FactAPI.Formats
    val attrs = ColumnAttributes(constraint = Some(ColumnAttribute.Range("1", "9")),
      security = Some(ColumnAttribute.ColumnSecurity(List("staff"))))
    // Covers the Range and ColumnSecurity attribute classes inside ColumnAttributes.
    assertEquals(attrs, parse(compact(render(Extraction.decompose(attrs)))).extract[ColumnAttributes])
    val table = TableAttributes(scd = Some(TableAttribute.SCDType2("sk", "from", "to")))
    assertEquals(table, parse(compact(render(Extraction.decompose(table)))).extract[TableAttributes])
  }
}
