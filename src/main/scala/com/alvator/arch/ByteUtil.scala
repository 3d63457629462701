/*
 * Turns byte arrays into text (dotted decimal, rows of hex, compact hex, Base64) and decodes
 * Base64 back to bytes. Int arrays are first written as big-endian bytes, then Base64-encoded.
 * ensureSerializable passes a value through Java serialization to check it.
 */
package com.alvator.arch

import java.io._

import com.alvator.arch.Crypt.ASCII_ENCODING
import org.apache.commons.codec.binary.Base64

object ByteUtil {
  val HexBytes = "0123456789abcdef"

  def ipFormat(bytes: Array[Byte]): String = {
    // Masking with 0xFF maps signed bytes into 0..255, so byte -64 prints as 192.
    bytes.map(b => (b & 0xFF).toString)mkString "."
  }

  def hexDump(bytes: Array[Byte]): List[String] = {
    val hex = new StringBuilder(3 * bytes.length)
    // One builder is cleared and reused for each 16-byte row, and every row ends with a space.
    bytes.grouped(16).map { (line: Array[Byte]) =>
      hex.clear()
      for (b <- line) {
        val i = b & 0xFF
        hex.append(HexBytes(i >>> 4))
        hex.append(HexBytes(i & 0xF))
        hex.append(" ")
      }
      hex.toString
    }.toList
  }

  def toHex(bytes: Array[Byte]): String = {
    val hex = new StringBuilder(2 * bytes.length)
    for (b <- bytes) {
      val i = b & 0xFF
      hex.append(HexBytes(i >>> 4))
      hex.append(HexBytes(i & 0xF))
    }
    hex.toString
  }

  /**
   * Unlike the array version, this gives uppercase, e.g. -1 gives "FF".
   */
  def toHex(byte: Byte): String = f"${byte & 0xff}%02X"

  def encodeBase64(ints: Array[Int]): String = encodeBase64(intArrayToByteArray(ints))

  def encodeBase64(bytes: Array[Byte]): String = {
    // Chunked output breaks lines every 76 characters; trim drops only the final line break.
    new String(Base64.encodeBase64(bytes, true), ASCII_ENCODING).trim
  }

  def decodeBase64(s: String): Array[Byte] = {
    Base64.decodeBase64(s.getBytes(ASCII_ENCODING))
  }

  // Round-trips the value through Java serialization and checks it comes back equal.
  def ensureSerializable[T <: Object](t: T): T = {
    val baos = new ByteArrayOutputStream
    val oos = new ObjectOutputStream(baos)
    oos.writeObject(t)
    oos.flush()

    val ois = new ObjectInputStream(new ByteArrayInputStream(baos.toByteArray))
    val obj = ois.readObject()
    // Fails with IllegalArgumentException when the copy's equals does not match the original.
    require(obj == t)
    t
  }

  private def intArrayToByteArray(ints: Array[Int]): Array[Byte] = {
    val out = new ByteArrayOutputStream
    val dos = new DataOutputStream(out)
    // Each int becomes four big-endian bytes, so 1 gives 00 00 00 01.
    ints.foreach(dos.writeInt)
    out.toByteArray
  }

}
