/*
 * Chooses between two singletons, TrueValue and FalseValue, whose methods turn a lazily passed
 * computation into an Option. The by-name argument runs only on the matching side, and the other
 * side returns None without evaluating it.
 */
package com.alvator.arch

/*
 *   A rich wrapper for boolean values
 */
object RichBoolean {
  trait BooleanValue {
    def optTrue[T](fn: => T): Option[T]
    def optFalse[T](fn: => T): Option[T]
    def toOptTrue[T](fn: => Option[T]): Option[T]
    def toOptFalse[T](fn: => Option[T]): Option[T]
  }

  object TrueValue extends BooleanValue {
    def optTrue[T](fn: => T): Option[T] =
        // If fn yields null this gives Some(null), not None.
        Some {fn}
    def optFalse[T](fn: => T): Option[T] =
        None
    def toOptTrue[T](fn: => Option[T]): Option[T] =
        fn
    def toOptFalse[T](fn: => Option[T]): Option[T] =
        None
  }

  object FalseValue extends BooleanValue {
    def optTrue[T](fn: => T): Option[T] =
        None
    def optFalse[T](fn: => T): Option[T] =
        Some {fn}
    def toOptTrue[T](fn: => Option[T]): Option[T] =
        None
    def toOptFalse[T](fn: => Option[T]): Option[T] =
        fn
  }
}
