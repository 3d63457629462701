/*
 * Checks that a Safe encrypts text under a password and that SafeUtil reads a locked .safe file
 * from the registered Repository as properties. The locked helper makes the bytes such a file
 * holds, and the second test walks one Safe through its lock and unlock states.
 */
package com.alvator.arch.safe

import java.io.File
import java.nio.file.Files

import com.alvator.arch.Elixir
import com.alvator.arch.test.{JUnitRunner, TestSuite}
import com.alvator.stubs.FolderRepository
import com.alvator.v2.repository.Repository
import org.junit.runner.RunWith

@RunWith(classOf[JUnitRunner])
class SafeTest extends TestSuite {
  /**
   * Runs a fresh Safe through setText and then lock, so getBytes is only called in the locked
   * state, which the second test shows it requires.
   */
  private def locked(text: String, password: String): Array[Byte] = {
    val safe = new Safe()
    safe.setText(text)
    safe.lock(password)
    safe.getBytes
  }

  test("safe: properties locked in a .safe file of the Repository read back with the password") {
    val dir = Files.createTempDirectory("safes").toFile
    // The comment line and blank line add no entries, and "password=a=b" splits at its first "="
    // only, which is why size is 2.
    Files.write(new File(dir, "db.safe").toPath, locked("# connection\nuser = bob\npassword=a=b\n\n", "pw"))
    // Registering the folder-backed repository is what lets getSafeProperties find db.safe in the
    // temp directory.
    Elixir.registerInstance(classOf[Repository], new FolderRepository(dir))
    val props = SafeUtil.getSafeProperties("db", "pw")
    assertEquals("bob", props.getProperty("user"))
    assertEquals("a=b", props.getProperty("password"))
    assertEquals(2, props.size)
    // The name works with or without the .safe suffix; a wrong password or missing file yields
    // null rather than an exception.
    assertEquals("bob", SafeUtil.getSafeProperties("db.safe", "pw").getProperty("user"))
    assertNull(SafeUtil.getSafeProperties("db", "wrong"))
    assertNull(SafeUtil.getSafeProperties("missing", "pw"))
  }

  test("a safe refuses the wrong password and use in the wrong state") {
    val safe = new Safe(locked("text", "pw"))
    assertTrue(safe.isLocked)
    intercept[RuntimeException](safe.getText)
    intercept[RuntimeException](safe.unlock("wrong"))
    safe.unlock("pw")
    assertEquals("text", safe.getText)
    intercept[RuntimeException](safe.unlock("pw"))
    intercept[RuntimeException](safe.getBytes)
    // Once unlocked, the safe must be locked again before getBytes, and locking an already locked
    // safe throws.
    safe.lock(Safe.DEFAULT_PASSWORD)
    intercept[RuntimeException](safe.lock("pw"))
  }
}
