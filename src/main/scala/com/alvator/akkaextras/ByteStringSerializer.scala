/*
 * Akka serializer that writes a ByteString as its raw bytes and reads any bytes back as a
 * ByteString, storing no manifest.
 */
package com.alvator.akkaextras

import akka.serialization.Serializer
import akka.util.ByteString

class ByteStringSerializer extends Serializer {
  def fromBinary(bytes: Array[Byte], manifest: Option[Class[_]]): AnyRef = ByteString.apply(bytes)
  def identifier: Int = 8252152
  def includeManifest: Boolean = false
  def toBinary(o: AnyRef): Array[Byte] =
    o match {
      case bs: ByteString => bs.toArray
      // Any other message type fails serialization.
      case _ => throw new IllegalStateException(s"Got ${o.getClass}, ByteString expected")
    }
}
