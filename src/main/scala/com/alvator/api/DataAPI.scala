/*
 * Defines the JSON-serialisable description of a table schema: table-level and column-level
 * attribute case classes, each under its own sealed Info trait, plus the containers for column
 * entries and date and time formats. SchemaHints combines one hint set per attribute family, each
 * built from that family's Classes list under its own prefix, so json4s can tell which concrete
 * Info subclass a serialised attribute is.
 */
package com.alvator.api

import org.json4s._

object DataAPI {

    object TableAttribute {
        sealed trait Info
        case class TableSecurity(principals: Set[String]) extends Info
        case class SCDType1(surrogate: String) extends Info
        case class SCDType2(surrogate: String,
                            validFromField: String,
                            validThroughField: String) extends Info
        case class CDCTimestamp(insert: Option[String], update: Option[String], delete: Option[String]) extends Info
        case class ConnectionCategory(category: Int) extends Info
        /**
         * Has no fields, so only its presence in an attribute list carries meaning.
         */
        case class StaticCache() extends Info

        /**
         * Holds each of the six TableAttribute case classes; a new Info subclass left out of this
         * list is not passed to the TableAttribute hints.
         */
        val Classes = List(classOf[TableSecurity], classOf[SCDType1], classOf[SCDType2],
            classOf[CDCTimestamp], classOf[StaticCache], classOf[ConnectionCategory])
    }

    object ColumnAttribute {
        sealed trait Info
        case class PrimaryKey(seq: Int, constraint: Option[String] = None) extends Info
        case class ColumnSecurity(principals: Set[String]) extends Info
        case class Comments(comments: String) extends Info
        case class ForeignKey(table: String,
                              column: String,
                              seq: Int,
                              updaterule: Int,
                              deleterule: Int,
                              constraint: Option[String] = None) extends Info
        case class Format(format: String) extends Info
        case class Internal() extends Info
        /**
         * Ordinal keeps choices as a List so their order is preserved, while Nominal uses a Set,
         * which drops order and collapses duplicate choices.
         */
        case class Ordinal(choices: List[String]) extends Info
        case class Nominal(choices: Set[String]) extends Info
        case class Nullable(nullable: Boolean) extends Info
        case class Range(start: String, stop: String) extends Info
        case class RegExp(expression: String) extends Info
        case class RenderHints(hints: String) extends Info

        val Classes = List(classOf[PrimaryKey], classOf[ColumnSecurity], classOf[Comments], classOf[ForeignKey],
            classOf[Format], classOf[Internal], classOf[Ordinal], classOf[Nominal], classOf[Nullable], classOf[Range],
            classOf[RegExp], classOf[RenderHints])
    }

    /**
     * Carries only column attributes; table-level Info values have no field in this class or in
     * SchemaInfo.
     */
    case class SchemaItemInfo(name: String, dataType: String, attributes: List[ColumnAttribute.Info])

    case class SchemaInfo(items: List[SchemaItemInfo], dateFormat: String, timeFormat: String, timestampFormat: String)

    /**
     * The json4s + operator merges the two hint sets, one built with the "CA" prefix and one with
     * "TA".
     */
    val SchemaHints: TypeHints = new FixedPrefixTypeHints("CA", ColumnAttribute.Classes) +
        new FixedPrefixTypeHints("TA", TableAttribute.Classes)
}
