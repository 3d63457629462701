/*
 * Checks that Akka picks ByteStringSerializer for a ByteString and restores an equal value from
 * its bytes, and that the serializer refuses other types.
 */
package com.alvator.akkaextras

import akka.serialization.SerializationExtension
import akka.util.ByteString
import com.alvator.TestSystem
import com.alvator.arch.test.{JUnitRunner, TestSuite}
import org.junit.runner.RunWith

@RunWith(classOf[JUnitRunner])
class ByteStringSerializationTest extends TestSuite {
  /**
   * Starting the system also registers it in Elixir.
   */
  private val serialization = SerializationExtension(TestSystem.start())

  test("ByteString serialization: Akka serializes a ByteString through ByteStringSerializer") {
    // Concatenating two ByteStrings gives a non-compact one, so the round trip covers more than a
    // single-buffer value.
    val bs = ByteString("abc") ++ ByteString("def")
    val serializer = serialization.findSerializerFor(bs)
    assertEquals(classOf[ByteStringSerializer], serializer.getClass)
    val bytes = serialization.serialize(bs).get
    // Deserializes using the serializer's identifier and an empty manifest.
    assertEquals(bs, serialization.deserialize(bytes, serializer.identifier, "").get)
  }

  test("anything but a ByteString is refused") {
    intercept[IllegalStateException](new ByteStringSerializer().toBinary("abc"))
  }
}
