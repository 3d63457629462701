/*
 * Tags are space-separated words, and a tag containing "#" belongs to the owner named before it.
 * Edits replace only the tags the caller owns.
 */
package com.alvator.arch

/**
  * Helper functions for managing updates to tags.
  */
object Tags {
  val OwnerTagSeparator = "#"

  def updateTags(credentials: Set[String], oldTags: String, newTags: String): String =
    updateTags(credentials, toSet(oldTags), toSet(newTags)).mkString(" ")

  def updateTags(credentials: Set[String], oldTags: Set[String], newTags: Set[String]): Set[String] = {
    val (myOldTags, fixedOldTags) = oldTags partition isMyTag(credentials)
    val (myTags, fixedTags) = newTags partition isMyTag(credentials)
    // E.g. credentials {a}, old {a#x, b#y}, new {a#z, b#q} gives {a#z, b#y}. Tags without "#"
    // count as owned.
    myTags union fixedOldTags
  }

  def tagDiff(oldTags: String, newTags: String): String =
    tagDiff(toSet(oldTags), toSet(newTags)).mkString(" ")

  def tagDiff(oldTags: Set[String], newTags: Set[String]): Set[String] = {
    val removed = oldTags diff newTags map { "-" + _ }
    val added = newTags diff oldTags map { "+" + _ }
    removed union added
  }

  private def isMyTag(credentials: Set[String])(tag: String): Boolean = {
    val idx = tag indexOf OwnerTagSeparator
    idx < 0 || (credentials contains (tag substring (0, idx)))
  }

  /**
   * Splits on single spaces and drops empty pieces, so repeated spaces add no tags.
   */
  private def toSet(tags: String): Set[String] =
    tags.split(" ").map(_.trim).filter(_.length > 0).toSet

}
