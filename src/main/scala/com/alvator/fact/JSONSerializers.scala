/*
 * Entry points that parse Schema and Record JSON and print them compactly, each choosing the
 * Formats it needs.
 */
package com.alvator.fact

import org.json4s._
import org.json4s.native.JsonMethods._
import com.alvator.api.FactAPI

object JSONSerializers {

  def json (obj: Any)(implicit fmt: Formats): String = {
    val json = Extraction decompose obj 
    val doc  = render(json)
    native.Printer.compact(doc)
  }

  def toRecord (schema: Schema, json: String): Record = {
    // Record formats are built per schema because the record serializer reads field types from it;
    // decimals parse as BigDecimal to keep precision.
    implicit val fmt = FactAPI.RecordFormats(schema)
    parse(json, useBigDecimalForDouble = true).extract[Record]
  }

  def toSchema (json: String): Schema = {
    implicit val fmt = FactAPI.Formats
    parse(json).extract[Schema]
  }

  def toJson (record: Record): String = {
    implicit val fmt = FactAPI.RecordFormats(record.schema)
    json(record)
  }

  def toJson (schema: Schema): String = {
    implicit val fmt = FactAPI.Formats
    json(schema)
  }
}
