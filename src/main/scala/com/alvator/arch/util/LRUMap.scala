package com.alvator.arch.util

import java.util.{Map => jMap}
import org.apache.commons.collections.map.{LRUMap => ApacheLRUMap}
import scala.collection.convert.Wrappers.JMapWrapper

object LRUMap {
  def makeUnderlying[K, V](maxSize: Int): jMap[K, V] =
    // Apache's LRUMap is untyped, so this cast is unchecked; it evicts least-recently-used entries
    // beyond maxSize.
    new ApacheLRUMap(maxSize).asInstanceOf[jMap[K, V]]
}

/**
 * A simple LRU Map wrapper around the Apache Commons LRUMap class
 */
class LRUMap[K, V](val maxSize: Int,
  underlying: jMap[K, V]) extends JMapWrapper[K, V](underlying)
{
  def this(maxSize: Int) = this(maxSize, LRUMap.makeUnderlying(maxSize))
}
