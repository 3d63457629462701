/*
 * Defines named Int constants for HTTP status codes, grouped by class from 1xx to 5xx, so that any
 * class or object mixing in this trait can refer to a status by name rather than by its raw
 * number.
 */
package com.alvator.http

trait ResponseCodes {
  // 1xx: Informational

  val SC_CONTINUE : Int = 100
  val SC_SWITCHING_PROTOCOLS: Int = 101

  // 2xx: Success

  val SC_OK: Int = 200
  val SC_CREATED: Int = 201
  val SC_ACCEPTED: Int = 202
  val SC_NON_AUTHORITATIVE_INFORMATION: Int = 203
  /**
   * Has no Int annotation, but its type is still inferred as Int from the literal.
   */
  val SC_NO_CONTENT = 204
  val SC_RESET_CONTENT: Int = 205
  val SC_PARTIAL_CONTENT: Int = 206

  // 3xx: Redirection



  val SC_MULTIPLE_CHOICES: Int = 300
  val SC_MOVED_PERMANENTLY: Int = 301
  val SC_MOVED_TEMPORARILY: Int = 302
  /**
   * SC_FOUND is an alias for 302. In a match listing both names, only the first case can ever be
   * chosen.
   */
  val SC_FOUND = SC_MOVED_TEMPORARILY
  val SC_SEE_OTHER: Int = 303
  val SC_NOT_MODIFIED: Int = 304
  val SC_USE_PROXY: Int = 305
  /**
   * No constant is defined for 306.
   */
  val SC_TEMPORARY_REDIRECT: Int = 307

  // 4xx: Client Error



  val SC_BAD_REQUEST: Int = 400
  val SC_UNAUTHORIZED: Int = 401
  val SC_PAYMENT_REQUIRED: Int = 402
  val SC_FORBIDDEN: Int = 403
  val SC_NOT_FOUND: Int = 404
  val SC_METHOD_NOT_ALLOWED: Int = 405
  val SC_NOT_ACCEPTABLE: Int = 406
  val SC_PROXY_AUTHENTICATION_REQUIRED: Int = 407
  val SC_REQUEST_TIMEOUT: Int = 408
  val SC_CONFLICT: Int = 409
  val SC_GONE: Int = 410
  val SC_LENGTH_REQUIRED: Int = 411
  val SC_PRECONDITION_FAILED: Int = 412
  val SC_REQUEST_ENTITY_TOO_LARGE: Int = 413
  val SC_REQUEST_URI_TOO_LONG: Int = 414
  val SC_UNSUPPORTED_MEDIA_TYPE: Int = 415
  val SC_REQUESTED_RANGE_NOT_SATISFIABLE: Int = 416
  val SC_EXPECTATION_FAILED: Int = 417

  // 5xx: Server Error



  val SC_INTERNAL_SERVER_ERROR: Int = 500
  val SC_NOT_IMPLEMENTED: Int = 501
  val SC_BAD_GATEWAY: Int = 502
  val SC_SERVICE_UNAVAILABLE: Int = 503
  val SC_GATEWAY_TIMEOUT: Int = 504
  val SC_HTTP_VERSION_NOT_SUPPORTED: Int = 505
}
