/*
 * Hashes a name and a secret together into a tagged string such as "{sha512:...}", and builds
 * random passwords. encrypt always produces the SHA-512 form. encryptToMatch reads the tag of an
 * existing value and hashes new input the same way, so the two results can be compared.
 */
package com.alvator.arch

import com.alvator.api.UserGroupAPI
import com.alvator.api.UserGroupAPI.EncryptedString

import scala.util.Random

import java.security.{ MessageDigest, SecureRandom }
import org.apache.commons.codec.binary.Base64

object UserGroupManagement {
  def encrypt(name:String, s:String):UserGroupAPI.EncryptedString = encryptSHA512(name,s)

  /**
   * Chooses the algorithm from the tag prefix of enc, so "{sha1:abc}" leads to encryptSHA1; a
   * value with neither prefix raises IllegalArgumentException.
   */
  def encryptToMatch(enc:EncryptedString, name:String, s:String):EncryptedString =
    if (enc.value startsWith "{sha1:") encryptSHA1(name,s)
    else if (enc.value startsWith "{sha512:") encryptSHA512(name,s)
    else throw new IllegalArgumentException("Unsupported encyption type:"+enc.value)

  def encryptSHA1(name:String, s:String):EncryptedString = {
    val md = MessageDigest.getInstance("SHA1")
    // The name and the secret are joined with a colon, so "bob" and "pw" hash as "bob:pw"; the
    // 20-byte digest becomes 28 Base64 characters.
    val in = name+":"+s
    md.update(in.getBytes("UTF-8"))
    val raw: Array[Byte] = md.digest()
    EncryptedString("{sha1:" + (new String(Base64.encodeBase64(raw), "US-ASCII")).trim + "}")
  }

  def encryptSHA512(name:String, s:String): EncryptedString = {
    val md = MessageDigest.getInstance("SHA-512")
    // Same scheme as encryptSHA1, but the 64-byte digest becomes 88 Base64 characters inside the
    // "{sha512:" tag.
    val in = name+":"+s
    md.update(in.getBytes("UTF-8"))
    val raw = md.digest()
    EncryptedString("{sha512:"+ (new String(Base64.encodeBase64(raw), "US-ASCII")).trim + "}")

  }
  def buildRandomPassword():String = {
    def chunk(rnd:Iterator[Char]) = rnd.take(4).mkString("")
    // Confusing letters and numbers are left out:
    // 1 vs. I vs. l
    // 0 vs. O
    val chars = ("23456789ABCDEFGHJKLMNPQRSTUVWXYZ").toList
    // A single iterator reads the one shuffled pool of 32 characters, so the four chunks together
    // hold 16 distinct characters.
    val rnd = new Random(new SecureRandom()).shuffle(chars).iterator

    chunk(rnd) + "-" + chunk(rnd) + "-" + chunk(rnd) + "-" + chunk(rnd)
  }

}
