package com.alvator.fact

import java.math.BigDecimal

import com.alvator.api.FactAPI._
import com.alvator.arch.Identifier
import com.alvator.arch.test.{JUnitRunner, TestSuite}
import org.junit.runner.RunWith

@RunWith(classOf[JUnitRunner])
class FactDataTest extends TestSuite {
  private val date = Date(2026, 12, 15)
  private val time = Time(13, 5, 9, Some(42))
  private val values: List[(Data.Type, AnyRef)] = List(
    Data.Boolean -> java.lang.Boolean.TRUE,
    Data.Long -> java.lang.Long.valueOf(42),
    Data.Double -> java.lang.Double.valueOf(2.5),
    Data.Decimal -> new BigDecimal("1000.10"),
    Data.String -> "text, \"quoted\"",
    Data.Date -> date,
    Data.Time -> time,
    Data.Timestamp -> Timestamp("2026-12-15T13:05:09.042Z"),
    Data.Map(Data.Long) -> Map("a" -> java.lang.Long.valueOf(1), "b" -> java.lang.Long.valueOf(2)))

  private val schema = Schema(
    SchemaItem(Identifier("id"), Data.Long, Schema.pkAttr(0)),
    SchemaItem(Identifier("tags"), Data.Array(Data.String)),
    SchemaItem(Identifier("scores"), Data.Map(Data.Double)),
    SchemaItem(Identifier("when"), Data.Date, ColumnAttributes(comments = Some("day"), nullable = true)))
  private val record = Record(schema, Array[AnyRef](java.lang.Long.valueOf(7), Array[AnyRef]("x", "y"),
    Map("m" -> java.lang.Double.valueOf(1.5)), date))

  private def sameRecord(a: Record, b: Record): Unit = {
    assertEquals(a.schema, b.schema)
    a.schema.items.zip(a.data.zip(b.data)).foreach { case (si, (x, y)) => assertEquals(0, si.dataType.compare(x, y)) }
  }

  test("fact data: values encode and decode, records and schemas go to JSON and XML and back") {
    values.foreach { case (dt, v) => assertEquals(v, dt.decode(dt.encode(v))) }
    val bytes = Data.ByteArray.decode(Data.ByteArray.encode(Array[Byte](1, 2, 3))).asInstanceOf[Array[Byte]]
    assertEquals(List[Byte](1, 2, 3), bytes.toList)
    sameRecord(record, JSONSerializers.toRecord(schema, JSONSerializers.toJson(record)))
    sameRecord(record, RecordXml(schema, RecordXml(record)))
    assertEquals(schema, JSONSerializers.toSchema(JSONSerializers.toJson(schema)))
    assertEquals(schema, SchemaXml(SchemaXml(schema)))
  }

  test("nested arrays and maps encode and decode; type names parse back, unknown ones do not") {
    val dt = Data.Array(Data.Map(Data.Long))
    val v = Array[AnyRef](Map("a" -> java.lang.Long.valueOf(1)), Map.empty[String, AnyRef])
    assertEquals(0, dt.compare(v, dt.decode(dt.encode(v))))
    assertEquals(Some(dt), Data.Type.getInstance("Array[Map[Long]]"))
    assertEquals(None, Data.Type.getInstance("Array[Money]"))
    intercept[org.json4s.MappingException](JSONSerializers.toSchema("""{"items":[{"name":"a","dataType":"Money"}]}"""))
    val unknownField = JSONSerializers.toRecord(schema, """{"id":1,"zz":["x"],"scores":{},"when":null}""")
    assertEquals(List(java.lang.Long.valueOf(1), null, Map(), null), unknownField.data.toList)
    intercept[Exception](JSONSerializers.toRecord(schema, "{not json"))
    intercept[IllegalArgumentException](Data.encode(Data.Long)(null))
    intercept[NumberFormatException](Data.Long.decode(Data.EncodedString("x")))
  }

  test("a decimal with a fraction reads back from record JSON exactly, and a double stays a double") {
    val s = Schema(SchemaItem(Identifier("price"), Data.Decimal), SchemaItem(Identifier("rate"), Data.Double))
    val back = JSONSerializers.toRecord(s, JSONSerializers.toJson(Record(s, Array[AnyRef](new BigDecimal("2.50"), java.lang.Double.valueOf(0.25)))))
    assertEquals(List(new BigDecimal("2.50"), java.lang.Double.valueOf(0.25)), back.data.toList)
  }

  test("array and map values decode into values of their container type") {
    val arr = Data.Array(Data.Long).decodeValue(Data.EncodedString("[\"1\",\"22\"]"))
    assertEquals(List(1L, 22L), arr.value.asInstanceOf[Array[AnyRef]].toList)
    assertEquals(Map("a" -> 1L), Data.Value(Data.Map(Data.Long), Data.EncodedString("{\"a\":\"1\"}")).value)
  }

  test("compare puts nulls first and orders containers by their encoding") {
    assertEquals(-1, Data.Long.compare(null, java.lang.Long.valueOf(1)))
    assertEquals(1, Data.Long.compare(java.lang.Long.valueOf(1), null))
    assertEquals(0, Data.Long.compare(null, null))
    assertTrue(Data.Date.compare(Date(2026, 1, 2), Date(2025, 12, 31)) > 0)
    assertTrue(Data.Time.compare(Time(1, 2, 3, None), Time(1, 2, 3, Some(1))) < 0)
    val arr = Data.Array(Data.Long)
    assertTrue(arr.compare(Array[AnyRef](java.lang.Long.valueOf(1)), Array[AnyRef](java.lang.Long.valueOf(2))) < 0)
    assertEquals(0, Data.Map(Data.String).compare(Map("k" -> "v"), Map("k" -> "v")))
  }

  test("type and function names come from the bundles; functions are looked up by name") {
    assertEquals("Long", Data.Long.i18n())
    assertEquals("Array(Map(Byte Array))", Data.Array(Data.Map(Data.ByteArray)).i18n())
    assertEquals(Some(Fn.Sum(Data.Decimal)), Fn.lookup(Data.Decimal, "Sum"))
    assertEquals(None, Fn.lookup(Data.Long, "sum"))
    assertEquals("Average of sales's total", Fn.resultName(Fn.Average(Data.Long), "sales's total"))
    assertEquals(Data.Decimal, Fn.Average(Data.Decimal).resultType(Data.Decimal))
    assertEquals(Data.Double, Fn.Variance(Data.Long).resultType(Data.Long))
  }

  test("primary keys follow their sequence, and augment renumbers them in column order") {
    val s = Schema(SchemaItem(Identifier("a"), Data.Long), SchemaItem(Identifier("b"), Data.String, Schema.pkAttr(5)),
      SchemaItem(Identifier("c"), Data.Long, Schema.pkAttr(2)))
    assertEquals(List(Identifier("c"), Identifier("b")), Schema.pks(s))
    assertEquals(List(2, 1), Schema.pkIdxs(s))
    val r = Record(s, Array[AnyRef](java.lang.Long.valueOf(1), "k", java.lang.Long.valueOf(3)))
    assertEquals(Data.PKValue(List(Data.Long.Value(3L), Data.String.Value("k"))), Schema.pkValue(Schema.pkIdxs(s))(r))
    val aug = Schema.augment(s, Map("a" -> Schema.pkAttr(9), "b" -> ColumnAttributes(comments = Some("key")), "zz" -> Schema.pkAttr(1)))
    assertEquals(List(Some(0), Some(1), Some(2)), aug.items.map(_.attributes.pk.map(_.seq)))
    assertEquals(Some("key"), aug.items(1).attributes.comments)
  }

  test("schema XML keeps column names with dots and parts, column and table attributes; a missing column name fails") {
    val attrs = ColumnAttributes(comments = Some("c"), format = Some(ColumnAttribute.Format("0.00")),
      constraint = Some(ColumnAttribute.Ordinal(List("lo", "hi"))), fk = Some(ColumnAttribute.ForeignKey("t", "c", 1)),
      pk = Some(ColumnAttribute.PrimaryKey(0)), joinableId = Some("j"),
      security = Some(ColumnAttribute.RowSecurity(List("admins", "staff"))), nullable = true, internal = true)
    val s = Schema(SchemaItem(Identifier("x"), Data.Decimal, attrs))
    assertEquals(s, SchemaXml(SchemaXml(s)))
    val dotted = Schema(SchemaItem(Identifier("unit.price"), Data.Decimal), SchemaItem(Identifier("sales", "when"), Data.Date))
    assertEquals(dotted, SchemaXml(SchemaXml(dotted)))
    val table = TableAttributes(3, true, Some(TableAttribute.Security(List("admins"))),
      Some(TableAttribute.SCDType2("sk", "from", "to")), Some(TableAttribute.CDCTimestamp(Some("i"), None, Some("d"))))
    assertEquals(table, SchemaXml.buildTableAttrs(SchemaXml(table)))
    intercept[Exception](SchemaXml(<schema><column type="Long"/></schema>))
  }

  test("timestamps parse and format, and give their date and time in a zone") {
    val ts = Timestamp("2026-12-15 23:30:00.250Z")
    assertEquals(Date(2026, 12, 16), ts.getDate("Asia/Tokyo"))
    assertEquals(Time(8, 30, 0, Some(250)), ts.getTime("Asia/Tokyo"))
    assertEquals(Time(23, 30, 0, None), Timestamp("2026-12-15T23:30:00Z").getTime("UTC"))
    assertEquals(ts, Timestamp(ts.toString))
    assertTrue(ts.compareTo(Timestamp(ts.value + 1)) < 0)
    assertEquals(Date(2026, 2, 3), Date("2026-02-03"))
    assertEquals("2026-02-03", Date(2026, 2, 3).toString)
    assertEquals("07:08:09.010", Time("07:08:09.010").toString)
    intercept[IllegalArgumentException](Date("3 Feb 2026"))
  }

  test("a tuple space keeps measures per tuple and derives the average from sum and count") {
    import TupleSpace._
    val space = new TupleSpace
    val t = Tuple(Map("region" -> Data.String.Value("north")))
    space.put(t, Measure(Sum, "sales"), Data.Double.Value(10.0))
    space.put(t, Measure(Count, "sales"), Data.Long.Value(4L))
    assertEquals(Some(Data.Double.Value(2.5)), space.get(t, Measure(Average, "sales")))
    assertEquals(None, space.get(t, Measure(Average, "cost")))
    assertEquals(Set(Measure(Sum, "sales"), Measure(Count, "sales")), space.getKeys(Tuple(Map("region" -> Data.String.Value("north")))))
    intercept[IllegalArgumentException](space.put(t, Measure(Average, "sales"), Data.Double.Value(1.0)))
  }
}
