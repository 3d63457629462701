/*
 * Converts Record values to and from JSON objects with json4s, taking each field's name and data
 * type from the Schema. serialize names each data slot after the schema item at the same index,
 * and deserialize looks each JSON field's item up by name through der.
 */
package com.alvator.fact

import com.alvator.arch.Identifier
import com.alvator.arch.LoggingHelper
import org.json4s._

class DataRecordSerializer (schema: Schema)
    extends Serializer[Record] with LoggingHelper {

  val DataRecordClass = classOf[Record]

  def ser (idx: Int, d: AnyRef)(implicit format: Formats): (String, JValue) = {
    val si  = schema items idx
    JField(si.name.toString, JsonSupport.objToJValue(si.dataType, d))
  }

  def der (n: String, v: JValue)(implicit format: Formats): AnyRef = {
    if (v == JNull) null else
      try {
        val item = (schema itemOption Identifier(n)).getOrElse(throw new MappingException("Can't get schema item for: " + n))
        JsonSupport.jValueToObj(item.dataType, v)
      }
      catch {
        // A missing schema item or a failed conversion is logged and becomes null, so one bad
        // field doesn't stop the whole record.
        case e: Exception =>
          error(s"JSONSerializers.der($n,$v) fails with $e")
          null
      }
  }

  def deserialize(implicit format: Formats):
      PartialFunction[(TypeInfo, JValue), Record] = {
    case (TypeInfo(DataRecordClass, _), json) => json match {
      case JObject(xs) =>
        // Slots are filled in the JSON's field order, not placed by schema index.
        val d = xs.map { case JField(n,v) => der(n,v) } . toArray
        new Record(schema,d)

      case x => throw new MappingException("Can't convert " + x + " to DataRecord")
    }
  }

  def serialize(implicit format: Formats): PartialFunction[Any, JValue] = {
    case x: Record =>
      val fields = x.data.zipWithIndex map {
        case (d,i) => ser(i,d)
      }
      JObject(fields.toList)
  }
}
