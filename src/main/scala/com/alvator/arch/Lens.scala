/*
 * Pairs a getter with a setter so a nested field can be read or replaced through composed lenses.
 */
package com.alvator.arch

case class Lens[A, B](get: A => B, set: (A, B) => A) {
  /**
   * The composed setter reads the inner value with get, sets C on it through other, then writes
   * that back into A.
   */
  def andThen[C](other: Lens[B, C]): Lens[A, C] =
    Lens[A, C](a => other.get(get(a)), (a, c) => set(a, other.set(get(a), c)))
}
