/*
 * Describes a table's columns as an ordered list of named, typed items with attributes, and
 * derives primary-key information from those attributes. Key columns are ordered by their key
 * sequence number, not by list position. augment merges attributes supplied by column name, then
 * renumbers the key sequences from 0 in list order. SchemaLens composes getters and setters that
 * reach an item's key sequence and comments.
 */
package com.alvator.fact

import scala.collection.mutable.ListBuffer

import org.json4s._

import com.alvator.api.FactAPI._
import com.alvator.arch.{Identifier, Lens}

case class SchemaItem(
  name:       Identifier,
  dataType:   Data.Type,
  attributes: ColumnAttributes = NoAttributes)

case class Schema(items: List[SchemaItem]) {
  /**
   * Returns -1 when no item has the name.
   */
  def indexOf(name: Identifier): Int = items.indexWhere(_.name == name)
  def itemOption(name: Identifier): Option[SchemaItem] = items.find(_.name == name)
  def names: List[Identifier] = items.map(_.name)
}

object Schema {
  def apply(items: SchemaItem*): Schema = Schema(items.toList)

  def pks(s: Schema): List[Identifier] = pkItems(s).map(_.name)
  def pkTypes(s: Schema): List[Data.Type] = pkItems(s).map(_.dataType)
  /**
   * Drops non-key items, then sorts stably by key sequence: a(seq 1), b(no key), c(seq 0) gives
   * [c, a].
   */
  def pkItems(s: Schema): List[SchemaItem] = s.items.flatMap {
    si => si.attributes.pk.map((_, si))
  }.sortBy(_._1.seq).map(_._2)

  /**
   * Same order as pkItems, but yields list positions: the example above gives [2, 0].
   */
  def pkIdxs(s: Schema): List[Int] = {
    val x = s.items.zipWithIndex.flatMap {
      case (si, idx) => si.attributes.pk.map((_, idx))
    }
    x.sortBy(_._1.seq).map(_._2)
  }

  /**
   * Each index must be a valid position in r's own schema, such as the output of pkIdxs; a List
   * index out of range throws.
   */
  def pkValue(idxs: List[Int])(r: Record): Data.PKValue = {
    val s = r.schema
    Data.PKValue(idxs.map(i => s.items(i).dataType.value(r.data(i))))
  }

  def toJValue(s: Schema): JValue = {
    implicit val jsonFormats: Formats = DefaultFormats + SchemaHints
    Extraction.decompose(s)
  }

  def pkAttr(seq: Int): ColumnAttributes =
    ColumnAttributes(pk = Some(ColumnAttribute.PrimaryKey(seq)))

  /**
   * With duplicate names, toMap keeps the later item's attributes.
   */
  def asMap(s: Schema): Map[String, ColumnAttributes] =
    s.items.map(si => (si.name.toString, si.attributes)).toMap

  def augment(s: Schema, attrs: Map[String, ColumnAttributes]): Schema = {
    val s1 = Schema(s.items.map {
      si =>
        attrs.get(si.name.toString) match {
          case None => si
          case Some(a) => si.copy(attributes = merge(si.attributes, a))
        }
    })

    // Merged attributes may carry gaps or clashing sequences, so keys are renumbered by list
    // position: sequences 5 and 2 become 0 and 1.
    Schema(setPKSequence(s1.items))
  }

  // Renumbers the primary key columns consecutively from 0, in list order.
  private def setPKSequence(li: List[SchemaItem]): List[SchemaItem] = {
    // Counter carried across map calls so each key column takes the next number.
    var seq = 0
    li.map {
      si => {
        val (si2, seq2) = SchemaLens.setPKSequence(si, seq)
        seq = seq2
        si2
      }
    }
  }
}

class SchemaBuilder {
  private val items = new ListBuffer[SchemaItem]

  def add(si: SchemaItem) = items += si

  def schema() = Schema(items.toList)
}

object SchemaLens {
  val SILens =
    Lens[SchemaItem, ColumnAttributes](
      si => si.attributes,
      (si, as) => si.copy(attributes = as))

  val PKLens =
    Lens[ColumnAttributes, Option[Int]](
      attr => attr.pk.map(_.seq),
      (attr, opk) => attr.copy(pk = opk.map(ColumnAttribute.PrimaryKey)))

  val CommentsLens =
    Lens[ColumnAttributes, Option[String]](
      attr => attr.comments,
      (attr, otxt) => attr.copy(comments = otxt))

  val SIPK = SILens andThen PKLens
  val SIComments = SILens andThen CommentsLens

  def setPK(si: SchemaItem, opk: Option[Int]): SchemaItem = SIPK.set(si, opk)
  /**
   * A non-key item passes through unchanged and does not consume a number.
   */
  def setPKSequence(si: SchemaItem, seq: Int): (SchemaItem, Int) = SIPK.get(si) match {
    case None => (si, seq)
    case Some(_) => (SIPK.set(si, Some(seq)), seq + 1)
  }

  def setComments(si: SchemaItem, otxt: Option[String]): SchemaItem = SIComments.set(si, otxt)
}
