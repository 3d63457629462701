/*
 * Defines the JSON model for fact schemas: optional per-column and per-table attributes, plus the
 * json4s formats that read and write them. Column attributes start from NoAttributes and are
 * layered with merge, where the first argument wins. Polymorphic attributes are tagged through
 * SchemaHints, which both Formats and the schema-bound RecordFormats include.
 */
package com.alvator.api

import com.alvator.arch.Identifier
import com.alvator.fact.{ Data, DataRecordSerializer, Schema }

import org.json4s._

object FactAPI {

  object ColumnAttribute {
    case class ForeignKey(
      table: String, column: String, seq: Int)

    case class Format(pattern: String)

    case class PrimaryKey(seq: Int)

    sealed trait Security

    case class ColumnSecurity(principals: List[String]) extends Security
    case class RowSecurity(principals: List[String]) extends Security

    sealed trait Constraint

    case class Ordinal(choices: List[String]) extends Constraint
    case class Nominal(choices: Set[String]) extends Constraint
    case class Range(start: String, stop: String) extends Constraint
    case class RegExp(regexp: String) extends Constraint

    /**
     * Only these classes get type hints. They are the variants of the column Security and
     * Constraint traits, so json4s can pick the concrete subclass when it reads a field typed by
     * either trait.
     */
    val Classes = List(classOf[ColumnSecurity], classOf[RowSecurity],
                       classOf[Ordinal], classOf[Nominal], classOf[Range],
                       classOf[RegExp])
  }

  case class ColumnAttributes(
    comments:    Option[String] = None,
    format:      Option[FactAPI.ColumnAttribute.Format] = None,
    constraint:  Option[ColumnAttribute.Constraint] = None,
    fk:          Option[ColumnAttribute.ForeignKey] = None,
    pk:          Option[ColumnAttribute.PrimaryKey] = None,
    joinableId:  Option[String] = None,
    security:    Option[ColumnAttribute.Security] = None,
    nullable:    Boolean = false,
    internal:    Boolean = false)

  val NoAttributes = ColumnAttributes()

  /**
   * Each Option keeps base's value when present and falls back to add's; the flags are ORed.
   * Example: base has comments None and nullable false, add has comments Some("id") and nullable
   * true, so the result has comments Some("id") and nullable true.
   */
  def merge(base: ColumnAttributes, add: ColumnAttributes): ColumnAttributes =
    ColumnAttributes(base.comments    orElse add.comments,
                     base.format      orElse add.format,
                     base.constraint  orElse add.constraint,
                     base.fk          orElse add.fk,
                     base.pk          orElse add.pk,
                     base.joinableId  orElse add.joinableId,
                     base.security    orElse add.security,
                     base.nullable    || add.nullable,
                     base.internal    || add.internal)

  object TableAttribute {
    case class Security(principals: List[String])

    sealed trait SCD

    case class SCDType1(surrogate: String) extends SCD

    case class SCDType2(surrogate: String,
      validFromField: String, validThroughField: String) extends SCD

    case class CDCTimestamp(insert: Option[String],
      update: Option[String], delete: Option[String])

    val Classes = List(classOf[Security], classOf[SCDType1],
                       classOf[SCDType2], classOf[CDCTimestamp])
  }

  case class TableAttributes(connectionCategory: Int = 0,
                             staticCache: Boolean = false,
                             security: Option[TableAttribute.Security] = None,
                             scd: Option[TableAttribute.SCD] = None,
                             cdc: Option[TableAttribute.CDCTimestamp] = None)

  /**
   * The CA and TA prefixes keep column and table hints apart, and + joins them into one hint set.
   */
  val SchemaHints = FixedPrefixTypeHints("CA", ColumnAttribute.Classes) +
                    FixedPrefixTypeHints("TA", TableAttribute.Classes)

  val Formats = DefaultFormats ++
                List(new Identifier.Serializer,
                     new Data.Type.Serializer) + SchemaHints

  /**
   * Builds a new formats value on each call, with the same serializers as Formats plus a
   * DataRecordSerializer bound to s.
   */
  def RecordFormats(s: Schema) =
    DefaultFormats ++ List(new Identifier.Serializer,
                           new Data.Type.Serializer,
                           new DataRecordSerializer(s)) + SchemaHints
}
