/*
 * Runs RemoteConnectionInfo against a local LogonServer stub. Its constructor logs on over HTTP,
 * so it either yields a session the stub records or throws IllegalStateException. The tests check
 * the URL template, the URLs built from it, the credentials and token, the instance registered
 * with Elixir, and logoff emptying the stub's sessions.
 */
package com.alvator.arch

import com.alvator.arch.security.Authentication
import com.alvator.arch.test.{JUnitRunner, TestSuite}
import com.alvator.stubs.LogonServer
import org.junit.runner.RunWith

@RunWith(classOf[JUnitRunner])
class RemoteConnectionTest extends TestSuite {
  /**
   * One stub per suite, accepting one user and password. Its port is read once and shared by all
   * tests.
   */
  private val server = new LogonServer(Map("bob" -> "secret"))
  private val port = server.port().toString

  test("remote connection: logs on over HTTP, sets and registers the credentials, builds URLs, logs off") {
    val rci = new RemoteConnectionInfo("127.0.0.1", port, "acme", "bob", "secret")
    val base = s"http://127.0.0.1:$port/elx"
    // The template keeps its placeholders literally, because this string is not interpolated.
    assertEquals("http://${server}:${port}/elx", rci.urlTemplateProperty)
    assertEquals(s"$base/id/acme/designer-logon", rci.logonUrl)
    assertEquals(s"$base/do/acme/co/query", rci.buildUrl(rci.urlQueryPath))
    assertEquals("bob", rci.credentials().username)
    assertEquals(Domain("acme"), rci.token().domain)
    assertEquals("bob", Authentication.username)
    assertTrue(Elixir.get(classOf[RemoteConnectionInfo]) eq rci)
    assertEquals(Some("bob"), server.sessions.get(rci.token().id))
    rci.logoff()
    assertTrue(server.sessions.isEmpty)
  }

  test("a wrong password ends in Logon failed with the server's reason") {
    val ex = intercept[IllegalStateException](new RemoteConnectionInfo("127.0.0.1", port, "acme", "bob", "wrong"))
    assertEquals("Logon failed (Bad user name or password)", ex.getMessage)
  }

  test("elx.url.template overrides the URL template") {
    java.lang.System.setProperty("elx.url.template", "http://127.0.0.1:${port}/elx")
    try {
      val rci = new RemoteConnectionInfo("localhost", port, "acme", "bob", "secret")
      assertEquals(s"http://127.0.0.1:$port/elx/id/acme/designer-logon", rci.logonUrl)
      rci.logoff()
    } finally java.lang.System.clearProperty("elx.url.template")
  }
}
