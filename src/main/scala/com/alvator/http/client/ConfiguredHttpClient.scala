/*
 * Wraps a single Apache HttpClient that is built once, when the instance is constructed, from the
 * JVM's system properties. Execution, the deprecated accessors and close all go to that inner
 * client.
 */
package com.alvator.http
package client

import org.apache.http.{HttpHost, HttpRequest}
import org.apache.http.client.methods.CloseableHttpResponse
import org.apache.http.impl.client.{CloseableHttpClient, HttpClientBuilder}
import org.apache.http.protocol.HttpContext
import org.apache.http.ssl.SSLContextBuilder

/**
 * The HttpClient that Http shares: it follows the JVM's proxy and TLS properties, and the
 * parameters each request sets.
 */
class ConfiguredHttpClient extends CloseableHttpClient {
  private val client = {
    val builder = HttpClientBuilder.create().useSystemProperties()
    // When the flag is set, the SSL context takes AcceptAllTrustStrategy as its trust material;
    // otherwise the system-property defaults stand.
    if (AcceptAllTrustStrategy.acceptAll)
      builder.setSSLContext(SSLContextBuilder.create().loadTrustMaterial(AcceptAllTrustStrategy).build())
    builder.build()
  }

  /**
   * CloseableHttpClient's execute overloads lead to this method, so every request runs on the
   * inner client.
   */
  override protected def doExecute(target: HttpHost, request: HttpRequest, context: HttpContext): CloseableHttpResponse =
    client.execute(target, request, context)

  @deprecated("", "") override def getParams = client.getParams

  @deprecated("", "") override def getConnectionManager = client.getConnectionManager

  override def close(): Unit = client.close()
}
