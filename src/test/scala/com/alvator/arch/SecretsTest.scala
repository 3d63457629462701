/*
 * Checks the Crypt and UserGroupManagement helpers: encryption round trips, {enc}-prefixed
 * settings, hashes of a user and password, random passwords and byte helpers. hashToMatch and
 * encryptToMatch take a stored value, a user and a password, and must return a value equal to the
 * stored one only when the password is right.
 */
package com.alvator.arch

import com.alvator.api.AmbienceSettings
import com.alvator.api.UserGroupAPI.EncryptedString
import com.alvator.arch.test.{JUnitRunner, TestSuite}
import org.junit.runner.RunWith

@RunWith(classOf[JUnitRunner])
class SecretsTest extends TestSuite {

  test("secrets and hashes: values encrypt and decrypt, {enc} settings open, hashes match again") {
    val enc = Crypt.encrypt("db-password")
    assertFalse(enc.contains("db-password"))
    assertEquals("db-password", Crypt.decrypt(enc))
    // A value carrying EncPrefix is decrypted, and one without it comes back unchanged.
    assertEquals("db-password", AmbienceSettings.decrypt(AmbienceSettings.EncPrefix + enc))
    assertEquals("plain", AmbienceSettings.decrypt("plain"))
    val hash = Crypt.hash("bob", "secret")
    assertTrue(hash.value.startsWith("{sha512:"))
    assertEquals(hash, Crypt.hashToMatch(hash, "bob", "secret"))
    assertFalse(hash == Crypt.hashToMatch(hash, "bob", "other"))
    val sha1 = Crypt.hashSHA1("bob", "secret")
    assertEquals(sha1, Crypt.hashToMatch(sha1, "bob", "secret"))
    // The single-argument hash gives a 32-character string.
    assertEquals(32, Crypt.hash("x").length)
  }

  test("hashes of an unknown kind are refused; a wrong password does not decrypt") {
    intercept[IllegalArgumentException](Crypt.hashToMatch(Crypt.HashString("{md5:x}"), "bob", "s"))
    intercept[IllegalArgumentException](UserGroupManagement.encryptToMatch(EncryptedString("plain"), "bob", "s"))
    // The exception must come from decrypt, since new String with a charset does not throw on
    // malformed bytes.
    intercept[Exception](new String(Crypt.decrypt(Crypt.encrypt("x".getBytes("UTF-8"), "right"), "wrong"), "UTF-8"))
  }

  test("user passwords hash per user, and random passwords have four groups of four clear characters") {
    val e = UserGroupManagement.encrypt("bob", "secret")
    assertEquals(e, UserGroupManagement.encryptToMatch(e, "bob", "secret"))
    assertFalse(e == UserGroupManagement.encrypt("ann", "secret"))
    val sha1 = UserGroupManagement.encryptSHA1("bob", "secret")
    assertEquals(Crypt.hashSHA1("bob", "secret").value, sha1.value)
    val pw = UserGroupManagement.buildRandomPassword()
    assertTrue(pw.matches("[2-9A-HJ-NP-Z]{4}-[2-9A-HJ-NP-Z]{4}-[2-9A-HJ-NP-Z]{4}-[2-9A-HJ-NP-Z]{4}"))
    assertEquals(16, pw.replace("-", "").toSet.size)
  }

  test("byte helpers give hex, base64 and check serializability") {
    // -1 is 0xff and 16 is 0x10. Each byte gives two lowercase hex digits, leading zero kept.
    assertEquals("00ff10", ByteUtil.toHex(Array[Byte](0, -1, 16)))
    assertEquals(List[Byte](1, 2, 3), ByteUtil.decodeBase64(ByteUtil.encodeBase64(Array[Byte](1, 2, 3))).toList)
    assertEquals(Path("/a"), ByteUtil.ensureSerializable(Path("/a")))
    intercept[Exception](ByteUtil.ensureSerializable(new Object))
  }
}
