package com.alvator.arch

/**
 * Extends AnyVal, so wrapping usually allocates nothing. A Left passes through both operators
 * unchanged.
 */
final class RichEither[L, R] (val o: Either[L, R]) extends AnyVal {
  //
  // Monadic bind (flatMap) for the right projection thereby
  // allowing Either objects to participate in for comprehensions
  // as right biased Either objects (monads)
  //
  @inline
  def --> [Q] (e: R => Either[L, Q]): Either[L, Q] = o.right.flatMap(e)

  //
  // A convenience functor for Either objects which lifts a function
  // from type R => Q to a function from Either[L, R] => Either[L, Q]
  //
  @inline
  def -|> [Q] (e: R => Q): Either[L, Q] = o.right.map(e)
}
