/*
 * Runs the Test program's main against a PageServer stub, pointing the JVM's HTTP proxy properties
 * at the stub so Test's requests reach it, and checks the printed Either results line by line.
 */
package com.alvator.http.client

import java.io.ByteArrayOutputStream

import com.alvator.arch.test.{JUnitRunner, TestSuite}
import com.alvator.stubs.PageServer
import org.junit.runner.RunWith

@RunWith(classOf[JUnitRunner])
class HttpCheckTest extends TestSuite {
  /**
   * Port 0 picks a free port; the proxy properties below read it, so the server must start first.
   */
  private val server = PageServer.start(0)
  System.setProperty("http.proxyHost", "127.0.0.1")
  System.setProperty("http.proxyPort", server.getAddress.getPort.toString)

  test("HTTP check: Test prints the 404 as an error and the page as XML, through the proxy setting") {
    val out = new ByteArrayOutputStream
    Console.withOut(out) { Test.main(Array()) }
    val lines = out.toString("UTF-8").split("\n").toList
    // The first printed line is the failed request, a Left holding the 404 reason.
    assertEquals("Left(Error(404 No such page: /ixx.html))", lines.head)
    // Five printed lines are pages returned as XHTML.
    assertEquals(5, lines.count(_.startsWith("Right(<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Test host</title>")))
  }
}
