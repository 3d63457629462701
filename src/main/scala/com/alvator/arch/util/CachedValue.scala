/*
 * Evaluates fn at construction, then again on any read over interval milliseconds after the last
 * refresh; the recheck under the lock stops waiting threads recomputing.
 */
package com.alvator.arch.util

class CachedValue[T](interval: Int, fn: => T) {
  @volatile private var lastRead    = System.currentTimeMillis
  @volatile private var cachedValue = fn

  def value: T = {
    if((System.currentTimeMillis - lastRead) > interval) {
      synchronized {
        val now = System.currentTimeMillis
        if((now - lastRead) > interval) {
          lastRead = now
          cachedValue = fn
        }
      }
    }
    cachedValue
  }
}
