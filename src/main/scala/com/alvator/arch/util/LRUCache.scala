/*
 * Wraps an Apache Commons LRUMap of fixed maximum size as a typed cache, casting values and keys
 * back from the untyped map.
 */
package com.alvator.arch.util

import scala.collection.JavaConverters._

import org.apache.commons.collections.map.{LRUMap => ApacheLRUMap}

class LRUCache[KeyType, ValueType](size: Int, loadFactor: Option[Float]) {

  private val map = loadFactor match {
    case Some(lf) => new ApacheLRUMap(size, lf)
    case None     => new ApacheLRUMap(size)
  }

  def this(size: Int) = this(size, None)

  def update(k: KeyType, v: ValueType): Unit = map.put(k, v)

  def remove(k: KeyType) = map.remove(k)

  def apply(k: KeyType): Option[ValueType] =
    // A missing key and a stored null both give None.
    Option(map.get(k)).map { _.asInstanceOf[ValueType] }

  def contains(k: KeyType): Boolean = map containsKey k

  def keys = map.keySet.asScala.toList.map { _.asInstanceOf[KeyType] }
}
