/*
 * Holds a mutable Option as is; the getOrElseUpdate methods run fn only while empty and keep its
 * result.
 */
package com.alvator.arch

/**
 * A holder that uses options.
 */
class Holder2[T](var t: Option[T] = None) {
  def set(newt: Option[T]) { t = newt }
  def swap(newt: Option[T]) = { val v = t; t = newt; v }

  def isDefined() = t.isDefined
  def get() = t
  def getOrElseUpdate(fn: => T) = {
    t match {
      case Some(v) => v
      case None =>
        val v = fn
        t = Some(v)
        v
    }
  }
  /**
   * A None from fn is stored, so the holder stays empty and fn runs again next call.
   */
  def getOrElseUpdate(fn: => Option[T]) = {
    t match {
      case Some(_) => t
      case None =>
        val v = fn
        t = v
        v
    }
  }
}
