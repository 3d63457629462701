package com.alvator.api

import akka.actor.ActorRef
import akka.util.ByteString

import com.alvator.arch.param.Parameter
import com.alvator.arch.{Credentials, Domain, MimeType, XMLUtil}
import com.alvator.ask.Replyable
import com.alvator.fact.Schema

object UniverseAPI {

  case class StartDomain(domain: Domain)

  case class ForDomain(domain: Domain) extends Replyable[ActorRef]

  case class TableInfo(name: String, `type`: String, parameters: List[Parameter],
                       schema: Schema, attributes: FactAPI.TableAttributes)
  case class TableCategory(category: Int, tables: Seq[String])
  case class TableCategories(categories: List[TableCategory])

  case class GetUniverseNames(credentials: Credentials) extends Replyable[Set[String]]
  case class GetTableNames(credentials: Credentials, universe: String) extends Replyable[Set[String]]
  case class GetTables(credentials: Credentials, universe: String) extends Replyable[Map[String, TableInfo]]
  case class GetTable(credentials: Credentials, universe: String, table: String) extends Replyable[TableInfo]
  case class GetTableCategories(credentials: Credentials, universe: String) extends Replyable[TableCategories]
  case class GetTableSchema(credentials: Credentials, universe: String, fields: List[FieldInfo]) extends Replyable[Schema]

  case class FieldInfo(table: String, column: String, label: String, sort: String,
                       format: Option[Format], align: String, operation: String)
    extends ModelInfo {

    val fmt: String = format map (_.pattern) getOrElse ""

    def xml(): scala.xml.Node =
      <field-info table={ table } column={ column } label={ label } sort={ sort } format={ fmt } align={ align } operation={ operation }/>

    def publishedName: String =
      if (label == "") column else label
  }

  object FieldInfo {

    def apply(table: String, column: String): FieldInfo =
      FieldInfo(table, column, "", "none", None, "none", "none")

    def apply(n: scala.xml.Node): FieldInfo = {
      def textOf(f: String): String = XMLUtil.textOrElse(n, f, "")

      val f = textOf("@format")
      val fmt = if (f.isEmpty) None else Some(Format(f))

      FieldInfo(textOf("@table"), textOf("@column"), textOf("@label"), textOf("@sort"), fmt,
        textOf("@align"), textOf("@operation"))
    }
  }

  trait ModelInfo {
    def table: String
    def column: String
    def label: String
    def sort: String
    def align: String
  }

  case class Format(pattern: String)

  case class TableRequest(credentials: Credentials, universe: String, table: String, request: String, mimeType: MimeType)
    extends Replyable[ByteString]

  sealed trait Criteria
  class AllCriteria extends Criteria
  case class ComparisonCriteria(operation: String, value: String) extends Criteria
  case class RangeCriteria(from: String, to: String) extends Criteria
  case class ValuesCriteria(values: List[String]) extends Criteria

  val CriteriaClasses: List[Class[_]] = List(
    classOf[ComparisonCriteria],
    classOf[RangeCriteria],
    classOf[ValuesCriteria],
    classOf[AllCriteria]
  )

  case class FilterInfo(table: String, column: String, criteria: Criteria)

  object UniverseRequest {
    val Classes: List[Class[_]] = List(
      classOf[FetchTuplesRequest],
      classOf[CubeRangeRequest],
      classOf[CubeTreeRequest],
      classOf[RecordsRequest],
      classOf[FieldRequest],
      classOf[ChartRequest],
      classOf[ExpressionValidityRequest]
    )
  }

  trait UniverseRequest

  case class FetchTuplesRequest(credentials: Option[Credentials], universe: String,
                                bandId: String, filters: List[FilterInfo],
                                measures: List[String], tuples: List[Tuple])
    extends UniverseRequest with Replyable[Seq[TupleResponse]]

  case class TupleResponse(tuple: Tuple, values: Map[String, String])

  case class Tuple(kvs: List[String])

  case class CubeRangeRequest(credentials: Option[Credentials], universe: String, dimensions: List[DimensionInfo])
    extends UniverseRequest with Replyable[Seq[RangeInfo]]

  case class RangeInfo(table: String, column: String, values: List[String])

  case class DimensionInfo(table: String, column: String, label: String, sort: String)

  case class CubeTreeRequest(credentials: Option[Credentials], universe: String, filters: List[FilterInfo],
                                dimensions: List[DimensionInfo])
    extends UniverseRequest with Replyable[Node]

  case class Node(key: String, value: String, children: Option[List[Node]])

  case class RecordsRequest(credentials: Option[Credentials], universe: String, filters: List[FilterInfo],
                            parameters: Map[String, String], groups: List[GroupInfo], fields: List[FieldInfo],
                            interim: List[String], search: Search, fixed: List[String], summary: Boolean,
                            page: Page, mimeType: MimeType)
    extends UniverseRequest with Replyable[ByteString]

  case class GroupInfo(table: String, column: String, label: String, sort: String, format: Option[Format],
                       align: String) extends ModelInfo {

    def publishedName: String =
      if (label == "") column else label
  }

  case class Search(expanded: Boolean, items: List[SearchItemInfo])
  case class SearchItemInfo(table: String, column: String, where: String, value: String, enabled: Boolean)
  case class Page(offset: Int, length: Int)

  case class FieldRequest(credentials: Option[Credentials], universe: String, table: String, column: String,
                          criteria: Criteria, pk: Option[TableColumn], security: Option[TableColumn],
                          page: Page, mimeType: MimeType)
    extends UniverseRequest with Replyable[ByteString]

  case class TableColumn(table: String, column: String)

  case class ChartRequest(credentials: Option[Credentials], universe: String, filters: List[FilterInfo],
                          parameters: Map[String, String], groups: List[GroupInfo], fields: List[FieldInfo],
                          mimeType: MimeType)
    extends UniverseRequest with Replyable[ByteString]

  case class ExpressionValidityRequest(credentials: Option[Credentials], universe: String, expression: String,
                                       expressionName: Option[String])
    extends Replyable[ExpressionValidityResponse]

  case class ExpressionValidityResponse(valid: Boolean, dataTypeOrMsg: String)

  case class Measure(table: String, column: String, operation: String)

  case class Cube(columns: List[Dimension], rows: List[Dimension], measures: List[Measure])

  case class Dimension(table: String, column: String)

  case class DimensionValue(dim: Dimension, value: String)

  case class MeasureInfo(table: String, column: String, label: String, format: Option[Format], operation: String)

  case class CubeInfo(columns: List[DimensionInfo], rows: List[DimensionInfo], measures: List[MeasureInfo])

  case class TupleItem(keys: Map[String, String], values: Map[String, String])
}
