/*
 * Hashes a name joined to a string into algorithm-tagged Base64 text, and AES-encrypts strings to
 * Base64 text and back. New hashes always use SHA-512. hashToMatch reads the tag of a stored hash
 * so it can recompute with that same algorithm. The string encrypt and decrypt add UTF-8
 * conversion and Base64 around the byte-level AES calls, which all derive their key through
 * getKey.
 */
package com.alvator.arch

import org.apache.commons.codec.binary.Base64
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object Crypt {
  val DEFAULT_PASSWORD = "PLACEHOLDER_PASSWORD"
  val DEFAULT_ENCODING = "UTF-8"
  val ASCII_ENCODING   = "US-ASCII"
  case class HashString(value: String) {
    override def toString() = value }

  def hash(s: String): String = ByteUtil.toHex(getKey(s))
  def hash(name: String, s: String): HashString = hashSHA512(name, s)
  /**
   * Only the tag prefix is inspected, and any other prefix throws. The caller then compares the
   * returned value with enc.
   */
  def hashToMatch(enc: HashString, name: String, s: String): HashString = 
    if (enc.value.startsWith("{sha1:")) hashSHA1(name, s)
    else if (enc.value.startsWith("{sha512:")) hashSHA512(name, s)
    else throw new IllegalArgumentException ("Unsupported encyption type:" + enc.value)

  def hashSHA1(name: String, s: String): HashString = {
    val md = MessageDigest.getInstance("SHA1")
    val in = name + ":" + s
    md.update(in.getBytes(DEFAULT_ENCODING))
    val raw = md.digest()
    // A 20-byte SHA-1 digest encodes to 28 Base64 characters, the last being one '=' pad.
    HashString("{sha1:" + new String(Base64.encodeBase64(raw), ASCII_ENCODING).trim + "}")
  }

  def hashSHA512(name: String, s: String): HashString = {
    val md = MessageDigest.getInstance("SHA-512")
    val in = name + ":" + s
    md.update(in.getBytes(DEFAULT_ENCODING))
    val raw = md.digest()
    // A 64-byte SHA-512 digest encodes to 88 Base64 characters, ending in two '=' pads.
    HashString("{sha512:" + new String(Base64.encodeBase64(raw), ASCII_ENCODING).trim + "}")
  }

  def encrypt(s: String): String = encode(encrypt(s.getBytes(DEFAULT_ENCODING), DEFAULT_PASSWORD))

  def decrypt(s: String): String = new String(decrypt(decode(s), DEFAULT_PASSWORD), DEFAULT_ENCODING)

  def encrypt(bytes: Array[Byte], password: String): Array[Byte] = {
    val encodeCipher = Cipher.getInstance("AES")
    // getKey returns a 16-byte MD5 digest, so this is a 128-bit AES key.
    encodeCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(getKey(password), "AES")) 
    encodeCipher.doFinal(bytes)
  }

  def decrypt(bytes: Array[Byte], password: String): Array[Byte] = {
    val decodeCipher = Cipher.getInstance("AES")
    decodeCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(getKey(password), "AES"))
    decodeCipher.doFinal(bytes)
  }

  // AES key: MD5 digest of the default password followed by the given password
  def getKey(password: String) = {
    val md = MessageDigest.getInstance("MD5")
    md.update(DEFAULT_PASSWORD.getBytes(DEFAULT_ENCODING))
    md.digest(password.getBytes(DEFAULT_ENCODING))
  }

  /**
   * Chunked output breaks lines every 76 characters, and trim strips only the trailing break.
   * decode skips these line breaks.
   */
  def encode(bytes: Array[Byte]) = new String(Base64.encodeBase64(bytes, true), ASCII_ENCODING).trim

  def decode(s: String) = Base64.decodeBase64(s.getBytes(ASCII_ENCODING))

}
