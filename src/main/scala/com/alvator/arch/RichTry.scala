/*
 * Infix operators on Try: --> chains a step via flatMap, -|> maps a plain function.
 */
package com.alvator.arch

import scala.util.Try

final class RichTry[T](val o: Try[T]) extends AnyVal {
  def --> [Q](e: T => Try[Q]): Try[Q] = o.flatMap(e)
  def -|> [Q](e: T => Q): Try[Q] = o.map(e)
}
