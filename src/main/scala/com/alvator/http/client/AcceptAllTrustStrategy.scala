/*
 * Implements an HttpClient TrustStrategy that never vouches for any certificate chain by itself.
 */
package com.alvator.http
package client

import org.apache.http._, conn.ssl._

import java.security.cert.X509Certificate

object AcceptAllTrustStrategy extends TrustStrategy {

  /**
   * This is true only when that system property is unset.
   */
  val acceptAll = Option(System.getProperty("elx.https.require-trusted-certificate")).isEmpty

  def isTrusted(certificate: Array[X509Certificate], authType : String): Boolean = false

}
