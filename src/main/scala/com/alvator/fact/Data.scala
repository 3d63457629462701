/*
 * Defines the closed set of data types that facts use. Each type can turn values to and from a
 * string form, wrap them as typed values, compare them and name itself in the user's language.
 * Base types are singleton objects, while Array and Map wrap an element type, so names like
 * Array[Map[Long]] nest. Each Type forwards encode, decode and compare to the matching functions
 * on Data. Those functions dispatch with one case per kind and recurse into Array and Map
 * elements. Types travel as their names, both through a json4s serializer and through a Java
 * serialization proxy that resolves back to the shared instance.
 */
package com.alvator.fact

import java.io.{InvalidObjectException, ObjectStreamException}
import java.math.BigDecimal
import java.util.{MissingResourceException, ResourceBundle}

import org.json4s.{Formats, MappingException}
import org.json4s.jvalue2extractable
import org.json4s.JsonAST.{JString, JValue}
import org.json4s.native.{JsonParser}
import org.json4s.reflect.TypeInfo

import com.alvator.arch.{ByteUtil, LoggingHelper2}
import com.alvator.json.JsonFormatter

object Data extends LoggingHelper2 {

  object Type extends Serializable {
    /**
     * Lists only the unparameterised types; Array and Map are built from an element type in
     * getInstance rather than looked up.
     */
    val Base: List[Type] = List(Boolean, ByteArray, Date, Decimal, Double, Long, String, Time, Timestamp, Unknown)
    
    /**
     * Keys are each type's name, e.g. "Long" -> Long, so looking up a base name returns the shared
     * singleton.
     */
    val BaseMap: scala.collection.immutable.Map[String, Type] = Base.map(t => t.name -> t).toMap

    /**
     * Parses a name recursively, peeling one wrapper per level: "Array[Map[Long]]" strips to
     * "Map[Long]", then to "Long", giving Array(Map(Long)). An unknown name at any level makes the
     * whole result None.
     */
    def getInstance(name: String): Option[Type] = name match {
      case s if s.startsWith("Array[") =>
        val contents = s.stripPrefix("Array[").stripSuffix("]")
        getInstance(contents).map(x => Array(x))
      case s if s.startsWith("Map[") =>
        val contents = s.stripPrefix("Map[").stripSuffix("]")
        getInstance(contents).map(x => Map(x))
      case _ => BaseMap.get(name)
    }

    /**
     * Builds the label from the wrapper's key plus the element's label in parentheses, e.g.
     * Array(Long) gives the DataType.Array text followed by "(" + Long's label + ")". A missing
     * key is logged and the raw name is used instead. Each recursive call catches its own failure,
     * so only the failing level falls back.
     */
    def i18n(dt: Type): String = {
      try {
        dt match {
          case Array(dt2) =>
            I18N.getString("DataType.Array") + s"(${i18n(dt2)})"
          case Map(dt2) =>
            I18N.getString("DataType.Map") + s"(${i18n(dt2)})"
          case _ =>
            I18N.getString(s"DataType.${dt.name}")
        }
      } catch {
        case e: MissingResourceException =>
          log.error(s"Missing resource for DataType.${dt.name}")
          dt.name
      }
    }

    /**
     * Compares by equality against the three singletons, so Array(Date) does not count as a
     * date-time type.
     */
    def isDateTime(dt: Type): Boolean =
      dt == Date || dt == Time || dt == Timestamp

    /**
     * json4s serializer that writes a type as its name string and reads it back through
     * getInstance.
     */
    class Serializer extends org.json4s.Serializer[Type] {
      val DTClass = classOf[Type]
      def deserialize(implicit format: Formats):
          PartialFunction[(TypeInfo, JValue), Type] = {
        // Matches only when the requested class is exactly Type. A non-string JSON value fails
        // with MappingException, and an unknown name fails with IllegalStateException.
        case (TypeInfo(DTClass, _), json) => json match {
          case JString(s) => getInstance(s).getOrElse(
            throw new IllegalStateException(s"Unknown datatype: $s"))
          case x => throw new MappingException(s"Can't convert $x to DataType")
        }
      }

      def serialize(implicit format: Formats): PartialFunction[Any, JValue] = {
        case x: Type => JString(x.name)
      }
    }
  }

  // Serialization proxy: resolves back to the canonical Type instance by name
  case class SerializedType(name: String) {
    /**
     * Returns the shared instance for the name, so base types stay the same objects that pattern
     * matches and == compare against after Java deserialization.
     */
    @throws(classOf[ObjectStreamException])
    def readResolve(): AnyRef = Type.getInstance(name).getOrElse(
      throw new InvalidObjectException(s"Unknown DataType: $name"))
  }

  sealed trait Type extends Serializable {
    /**
     * The JVM class of values of this type; decode casts its result to it.
     */
    type scalaType <: AnyRef
    
    def name(): String
    def i18n(): String = Type.i18n(this)

    override def toString(): String = "Type." + name

    def encode(obj: AnyRef): EncodedString = Data.encode(this)(obj)

    def decode(enc: EncodedString): scalaType =
      Data.decode(this)(enc).asInstanceOf[scalaType]

    def decodeValue(enc: EncodedString): Value = value(decode(enc))

    def value(obj: AnyRef): Value
  
    def compare(o1: AnyRef, o2: AnyRef): Int = Data.compare(this, o1, o2)

    /**
     * Java serialization writes a SerializedType holding only the name in place of the type, and
     * readResolve on that proxy restores the instance.
     */
    @throws(classOf[ObjectStreamException])
    def writeReplace(): AnyRef = new SerializedType(name)
  }

  /**
   * A decoded value paired with its type; encode goes back through that type's string form.
   */
  sealed trait Value {
    def dataType: Type
    def value: AnyRef
    def encode(): EncodedString = dataType.encode(value)
  }

  object Value {
    /**
     * Decodes the string with the given type, then wraps the result, e.g. Value(Long,
     * EncodedString("42")) gives a Long.Value holding 42.
     */
    def apply(dt: Type, s: EncodedString): Value =
      dt.value(Data.decode(dt)(s))
  }

  case class PKValue(values: List[Value])

  object Boolean extends Type {
    type scalaType = java.lang.Boolean
    case class Value(value: scalaType) extends Data.Value {
      val dataType = Boolean
    }
    object TrueValue extends Value(true)
    object FalseValue extends Value(false)

    val name = "Boolean"
    /**
     * Returns one of the two shared instances instead of allocating a new Value each call.
     */
    def value(obj: AnyRef): Data.Value = {
      if (obj.asInstanceOf[java.lang.Boolean]) TrueValue else FalseValue
    }
  }

  object ByteArray extends Type {
    type scalaType = scala.Array[Byte]
    case class Value(value: scalaType) extends Data.Value {
      val dataType = ByteArray
    }

    val name = "ByteArray"
    def value(obj: AnyRef): Data.Value = Value(obj.asInstanceOf[scalaType])
  }

  object Date extends Type {
    type scalaType = com.alvator.fact.Date
    case class Value(value: scalaType) extends Data.Value {
      val dataType = Date
    }
    
    val name = "Date"
    def value(obj: AnyRef): Data.Value = Value(obj.asInstanceOf[scalaType])
  }

  object Long extends Type {
    type scalaType = java.lang.Long
    case class Value(value: scalaType) extends Data.Value {
      val dataType = Long
    }

    val name = "Long"
    def value(obj: AnyRef): Data.Value = Value(obj.asInstanceOf[scalaType])
  }

  object Time extends Type {
    type scalaType = com.alvator.fact.Time
    case class Value(value: scalaType) extends Data.Value {
      val dataType = Time
    }

    val name = "Time"
    def value(obj: AnyRef): Data.Value = Value(obj.asInstanceOf[scalaType])
  }

  object Timestamp extends Type {
    type scalaType = com.alvator.fact.Timestamp
    case class Value(value: scalaType) extends Data.Value {
      val dataType = Timestamp
    }

    val name = "Timestamp"
    def value(obj: AnyRef): Data.Value = Value(obj.asInstanceOf[scalaType])
  }

  object Decimal extends Type {
    type scalaType = BigDecimal
    case class Value(value: scalaType) extends Data.Value {
      val dataType = Decimal
    }
    
    val name = "Decimal"
    def value(obj: AnyRef): Data.Value = Value(obj.asInstanceOf[scalaType])
  }

  object Double extends Type {
    type scalaType = java.lang.Double
    case class Value(value: scalaType) extends Data.Value {
      val dataType = Double
    }
    
    val name = "Double"
    def value(obj: AnyRef): Data.Value = Value(obj.asInstanceOf[scalaType])
  }

  object String extends Type {
    type scalaType = java.lang.String
    case class Value(value: scalaType) extends Data.Value {
      val dataType = String
    }
    
    val name = "String"
    def value(obj: AnyRef): Data.Value = Value(obj.asInstanceOf[scalaType])
  }

  object Unknown extends Type {
    type scalaType = Value
    /**
     * Unknown has a single value whose payload is itself; value ignores its argument and returns
     * it.
     */
    object Value extends Data.Value {
      val dataType = Unknown
      val value = Value
    }
    
    val name = "Unknown"
    def value(obj: AnyRef): Value = Value
  }
    
  /**
   * As a case class, equality includes the element type, so Array(Long) == Array(Long) even when
   * getInstance builds a fresh instance.
   */
  case class Array(dataType: Type) extends Type {
    type scalaType = scala.Array[AnyRef]
    case class Value(value: scalaType) extends Data.Value {
      /**
       * Points at the enclosing Array instance, so each value carries the full type including its
       * element type.
       */
      val dataType = Array.this
    }
    
    def name(): String = s"Array[${dataType.name}]"
    def value(obj: AnyRef): Data.Value = Value(obj.asInstanceOf[scalaType])
  }
  
  /**
   * Keys stay plain strings; only the values are typed by dataType.
   */
  case class Map(dataType: Type) extends Type {
    type scalaType = scala.collection.immutable.Map[String,AnyRef]
    case class Value(value: scalaType) extends Data.Value {
      val dataType = Map.this
    }

    def name(): String = s"Map[${dataType.name}]"
    def value(obj: AnyRef): Data.Value = Value(obj.asInstanceOf[scalaType])
  }

  /**
   * Value class that keeps encoded text distinct from ordinary strings in signatures.
   */
  final case class EncodedString(value: String) extends AnyVal

  /**
   * A null value is rejected by require with IllegalArgumentException before the type is examined.
   */
  def encode(dt: Type)(value: AnyRef): EncodedString = {
    require(value != null, s"Value of $dt is null")

    val s: String = dt match {
    case Boolean => value.asInstanceOf[Boolean].toString
    case ByteArray => ByteUtil.encodeBase64(value.asInstanceOf[scala.Array[Byte]])
    case Date => value.asInstanceOf[Date].toString
    case Long => value.asInstanceOf[Long].toString
    case Time => value.asInstanceOf[Time].toString
    case Timestamp => value.asInstanceOf[Timestamp].toString
    // toPlainString avoids exponent notation, e.g. a BigDecimal of 1E+3 encodes as "1000".
    case Decimal => value.asInstanceOf[BigDecimal].toPlainString
    case Double => value.asInstanceOf[Double].toString
    case String => java.lang.String.valueOf(value)
    // Unknown carries no content, so it encodes as an empty string and decode ignores the text.
    case Unknown => ""
    // Each element is encoded with the element type, and the resulting strings are handed to
    // JsonFormatter.build; decode expects to read this back as a JSON array of strings.
    case Array(dt2) =>
      val arr = value.asInstanceOf[scala.Array[dt2.scalaType]]
      JsonFormatter.build(arr.map(v => encode(dt2)(v)))
    // Keys are kept as they are and each map value is encoded with the element type; decode
    // expects a JSON object whose values are strings.
    case Map(dt2) =>
      val map = value.asInstanceOf[scala.collection.immutable.Map[String,dt2.scalaType]]
      JsonFormatter.build(map.map(p => p._1 -> encode(dt2)(p._2)))
    }
      
    EncodedString(s)
  }
  
  /**
   * A null string is rejected by require. Parse errors propagate, e.g. decoding "abc" as Long
   * throws NumberFormatException.
   */
  def decode(dt: Type)(s: EncodedString): AnyRef = {
    require(s != null, s"String value of $dt is null")

    // Needed by extract in the Array and Map cases.
    implicit val jsonFormats = org.json4s.DefaultFormats

    dt match {
    // valueOf gives true only for "true" in any letter case; any other text, including empty,
    // gives false.
    case Boolean => java.lang.Boolean.valueOf(s.value)
    case ByteArray => ByteUtil.decodeBase64(s.value)
    case Date => com.alvator.fact.Date(s.value)
    case Long => java.lang.Long.valueOf(s.value)
    case Time => com.alvator.fact.Time(s.value)
    case Timestamp => com.alvator.fact.Timestamp(s.value)
    case Decimal => new BigDecimal(s.value)
    case Double => java.lang.Double.valueOf(s.value)
    case String => s.value
    case Unknown => Unknown.Value
    case Array(dt2) =>
      // Every element must be a JSON string; each is then decoded with the element type into an
      // array of objects.
      val arr = JsonParser.parse(s.value).extract[scala.Array[java.lang.String]]
      arr.map(s2 => decode(dt2)(EncodedString(s2)))
    case Map(dt2) =>
      val map = JsonParser.parse(s.value).extract[scala.collection.immutable.Map[java.lang.String, java.lang.String]]
      map.map(p => p._1 -> decode(dt2)(EncodedString(p._2)))
    }
  }

  /**
   * Two nulls are equal. Otherwise a null first argument sorts before anything, and a null second
   * argument sorts after.
   */
  def compare(dt: Type, o1: AnyRef, o2: AnyRef): Int = {
    if (o1 == null) return(if (o2 == null) 0 else -1)
    if (o2 == null) return(1)

    dt match {
    case Boolean =>
      val a = o1.asInstanceOf[java.lang.Boolean]
      val b = o2.asInstanceOf[java.lang.Boolean]
      a.compareTo(b)
    case ByteArray =>
      // Byte arrays are ordered by the text ByteUtil.toHex produces for each one.
      val a = ByteUtil.toHex(o1.asInstanceOf[scala.Array[Byte]])
      val b = ByteUtil.toHex(o2.asInstanceOf[scala.Array[Byte]])
      a.compareTo(b)
    case Date =>
      val a = o1.asInstanceOf[Date]
      val b = o2.asInstanceOf[Date]
      a.compareTo(b)
    case Long =>
      // The casts unbox to primitives before comparing.
      val a = o1.asInstanceOf[Long]
      val b = o2.asInstanceOf[Long]
      a.compareTo(b)
    case Time =>
      val a = o1.asInstanceOf[Time]
      val b = o2.asInstanceOf[Time]
      a.compareTo(b)
    case Timestamp =>
      val a = o1.asInstanceOf[Timestamp]
      val b = o2.asInstanceOf[Timestamp]
      a.compareTo(b)
    case Decimal =>
      val a = o1.asInstanceOf[BigDecimal]
      val b = o2.asInstanceOf[BigDecimal]
      a.compareTo(b)
    case Double =>
      val a = o1.asInstanceOf[Double]
      val b = o2.asInstanceOf[Double]
      a.compareTo(b)
    case String =>
      val a = o1.asInstanceOf[String]
      val b = o2.asInstanceOf[String]
      a.compareTo(b)
    // All Unknown values compare as equal.
    case Unknown => 0
    // Arrays and maps are ordered by their encoded text, so the order follows that string form
    // rather than the element values themselves.
    case Array(_) | Map(_) => dt.encode(o1).value.compareTo(dt.encode(o2).value)
    }
  }

  /**
   * Loaded once when Data initialises; if the bundle is absent, getBundle throws
   * MissingResourceException and Data fails to initialise.
   */
  private val I18N = ResourceBundle.getBundle("i18n.fact")
}
