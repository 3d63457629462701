/*
 * Sends GET requests through Http and prints each result, once converted with asString and then
 * repeatedly with asXml.
 */
package com.alvator.http.client

object Test {
	def main(args: Array[String]): Unit = {
		println(Http(Request("GET", "http://www.test-host.example/ixx.html", false), asString))
		// The same request repeats five times, and each line makes its own separate Http call.
		println(Http(Request("GET", "http://www.test-host.example/index.html", false), asXml))
		println(Http(Request("GET", "http://www.test-host.example/index.html", false), asXml))
		println(Http(Request("GET", "http://www.test-host.example/index.html", false), asXml))
		println(Http(Request("GET", "http://www.test-host.example/index.html", false), asXml))
		println(Http(Request("GET", "http://www.test-host.example/index.html", false), asXml))
	}
}
