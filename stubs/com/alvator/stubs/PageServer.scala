/*
 * Stand-in for the web host that http/client/Test reads (www.test-host.example), which this
 * machine can't reach. It listens on 127.0.0.1 and answers as an HTTP proxy would for that host:
 * index.html is an XHTML page, any other page is 404. Point the JVM's proxy properties at it:
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
 */
package com.alvator.stubs

import java.net.{InetAddress, InetSocketAddress}

import com.sun.net.httpserver.HttpServer

object PageServer {
  val Page = """<?xml version="1.0" encoding="UTF-8"?>
<html xmlns="http://www.w3.org/1999/xhtml"><head><title>Test host</title></head>
<body><p>It works.</p></body></html>"""

  def start(port: Int): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, port), 0)
    server.createContext("/", { ex =>
      val (code, body, contentType) =
        if (ex.getRequestURI.getPath == "/index.html") (200, Page, "application/xhtml+xml; charset=UTF-8")
        else (404, "No such page: " + ex.getRequestURI.getPath, "text/plain; charset=UTF-8")
      val bytes = body.getBytes("UTF-8")
      ex.getResponseHeaders.set("Content-Type", contentType)
      ex.sendResponseHeaders(code, bytes.length)
      ex.getResponseBody.write(bytes)
      ex.close()
    })
    server.start()
    server
  }

  def main(args: Array[String]): Unit = {
    val server = start(args.headOption.map(_.toInt).getOrElse(8089))
    println(s"PageServer on 127.0.0.1:${server.getAddress.getPort}")
  }
}
