/*
 * Record pairs a schema with one value per schema item, checked on construction, and compares,
 * hashes and prints by content. RecordUtil converts each value through its item's data type into
 * JSON, either as a positional array or as an object keyed by item name. The traits describe
 * record sources that expose their schema.
 */
package com.alvator.fact

import org.json4s._

import com.alvator.arch.ARM

/**
 * A length mismatch fails the require with an IllegalArgumentException.
 */
case class Record(schema: Schema, data: Array[AnyRef]) {
  require(schema.items.size == data.length,
    s"schema size: ${schema.items.size} data size: ${data.length}")
  
  // Arrays compare by reference, so the data is compared element by element
  override def equals(obj: Any): Boolean =
    (obj != null &&
     obj.isInstanceOf[Record] &&
     schema == obj.asInstanceOf[Record].schema &&
     data.zip(obj.asInstanceOf[Record].data).forall {p => p._1 == p._2})

  override def hashCode(): Int =
    // Sums value hashes onto the schema hash and skips nulls, so the order of values does not
    // change the hash: data (a, b) and (b, a) hash the same.
    data.foldLeft(schema.hashCode) { (h, d) => if (d == null) h else h + d.hashCode }

  override def toString(): String =
    "Record([" + (schema.names mkString ",") +
    "],[" + (data mkString ",") +
    "])"
}

object RecordUtil {
  import JsonSupport.objToJValue

  def toJsonArray(r: Record): JArray =
    JArray(r.schema.items.zip(r.data).map { p => objToJValue(p._1.dataType, p._2) })

  /**
   * Fields follow schema order.
   */
  def toJsonObject(r: Record): JObject =
    JObject(r.schema.items.zip(r.data).map {
      p => JField(p._1.name.toString, objToJValue(p._1.dataType, p._2)) })
}

trait RecordIterator {
  def schema(): Schema
  def hasNext(): Boolean
  def next(): Record
  def close(): Unit
}

trait RecordProvider {
  def schema(): Schema
  def iterator(arm: ARM): Iterator[Record]
}
