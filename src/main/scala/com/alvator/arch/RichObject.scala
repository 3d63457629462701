package com.alvator.arch

// Applies side effects to the wrapped value and returns the value itself
final class RichObject[T](val t: T) extends AnyVal {
  /**
   * Returns t itself after fn runs, so calls chain.
   */
  @inline
  def tap(fn: T => Unit): T = {
    fn(t)
    t
  }

  /**
   * Functions run in sequence order.
   */
  @inline
  def tap(fns: Seq[T => Unit]) : T = {
    for(f <- fns)
      f(t)
    t
  }
}
