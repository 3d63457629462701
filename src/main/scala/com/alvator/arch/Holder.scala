/*
 * Holds a mutable optional value; set turns null into None, so value() returns null while empty.
 */
package com.alvator.arch

/**
 * A general, non-reactive, holder of values.
 */
class Holder[T](var t: Option[T] = None) {
  def set(newt: T) { t = if (newt == null) None else Some(newt) }

  def swap(newt: T): T = { val v = value; set(newt); v }

  def isDefined() = t.isDefined

  def value(): T = t.getOrElse(null.asInstanceOf[T])
}
