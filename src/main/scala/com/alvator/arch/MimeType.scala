/*
 * Wraps a MIME type string, rejecting empty values; toString returns the raw value.
 */
package com.alvator.arch

case class MimeType(value: String) extends Serializable {

  if (value == "") throw new IllegalArgumentException("Empty mime type")

  override def toString(): String = value

}
