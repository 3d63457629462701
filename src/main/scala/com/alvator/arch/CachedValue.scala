package com.alvator.arch

class CachedValue[T](interval: Int, fn: => T) {
  @volatile private var _lastRead = System.currentTimeMillis
  /**
   * The by-name fn runs once here at construction, so value() has a result before the interval
   * first expires.
   */
  @volatile private var _t = fn

  // Recomputes the value once it is older than interval milliseconds; rechecked under the lock.
  def value(): T = {
    if (System.currentTimeMillis - _lastRead > interval) synchronized {
      val now = System.currentTimeMillis
      if (now - _lastRead > interval) {
        _lastRead = now
        _t = fn
      }
    }
    _t
  }
}
