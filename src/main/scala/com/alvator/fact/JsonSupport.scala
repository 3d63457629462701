/*
 * Converts between json4s JSON values and JVM objects, guided by a Data.Type that says what each
 * value should be. jValueToObj reads JSON into boxed primitives, strings, decoded byte arrays and
 * date/time objects, and recurses into arrays and maps with their element type. objToJValue does
 * the reverse with the same recursion.
 */
package com.alvator.fact

import org.json4s._

object JsonSupport {

  def jValueToObj(dt: Data.Type, v: JValue): Object = v match {
    // JNull becomes null for every type, before the type is checked.
    case JNull => null
    case _ =>
      (dt, v) match {
        case (Data.Boolean, JBool(b)) => java.lang.Boolean.valueOf(b)
        case (Data.ByteArray, JString(s)) => Data.decode(dt)(new Data.EncodedString(s))
        case (Data.Date, JString(x)) => Date(x)
        case (Data.Long, JInt(x)) => java.lang.Long.valueOf(x.toLong)
        case (Data.Time, JString(x)) => Time(x)
        case (Data.Timestamp, JString(x)) => Timestamp(x)
        case (Data.Decimal, JDecimal(d)) => d.bigDecimal
        // JSON integers are also accepted where a decimal or double is expected; for example,
        // JInt(3) under Data.Decimal gives BigDecimal 3.
        case (Data.Decimal, JInt(d)) => new java.math.BigDecimal(d.bigInteger)
        case (Data.Double, JDouble(d)) => java.lang.Double.valueOf(d)
        case (Data.Double, JInt(d)) => java.lang.Double.valueOf(d.toDouble)
        case (Data.Double, JDecimal(d)) => java.lang.Double.valueOf(d.toDouble)
        case (Data.String, JString(s)) => s
        case (Data.Unknown, _) => Data.Unknown.Value
        case (Data.Array(dt2), JArray(vs)) => vs.map(jValueToObj(dt2, _)).toArray
        case (Data.Map(dt2), JObject(fs)) => fs.map(f => f._1 -> jValueToObj(dt2, f._2)).toMap
        // Any other pairing, such as a JString under Data.Long, throws.
        case (a, b) => throw new IllegalStateException(s"Unknown pairing: $a,$b")
      }
  }

  def objToJValue(dt: Data.Type, value: Object): JValue =
    // Option(null) is empty, so a null value becomes JNull whatever the type.
    if (Option(value).isEmpty) JNull
    else dt match {
      case Data.Boolean => JBool(value.asInstanceOf[Boolean])
      case Data.ByteArray => JString(Data.encode(dt)(value).value)
      case Data.Date => JString(value.toString)
      case Data.Long => JInt(value.asInstanceOf[Long])
      case Data.Timestamp => JString(value.toString)
      case Data.Time => JString(value.toString)
      case Data.Decimal => JDecimal(value.asInstanceOf[java.math.BigDecimal])
      case Data.Double => JDouble(value.asInstanceOf[Double])
      case Data.String => JString(String.valueOf(value))
      // Unknown values are written as JNull, although reading one yields Data.Unknown.Value.
      case Data.Unknown => JNull
      case Data.Array(dt2) => JArray(value.asInstanceOf[Array[Object]].map(objToJValue(dt2, _)).toList)
      case Data.Map(dt2) =>
        // fields are written in key order
        JObject(value.asInstanceOf[Map[String, Object]].toList.sortBy(_._1).
          map(pair => JField(pair._1, objToJValue(dt2, pair._2))))
    }
}
