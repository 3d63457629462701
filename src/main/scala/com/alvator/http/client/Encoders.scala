package com.alvator.http
package client

import java.nio.charset.Charset
import java.net._

import org.apache.commons.codec.binary.Base64.encodeBase64

import collection.Traversable

/**
 * Trait to encode/decode string and form objects.
 *
 */
trait Encoders {

  /**
   * Default character encoding
   */
   implicit val defaultCharset: Charset

  /**
   * Encode % style escape sequences on string.
   */
  implicit def encode_%(s: String) = URLEncoder.encode(s, defaultCharset.name)

  /**
   * Decode % style escape sequences on string.
   */
  implicit def decode_%(s: String) = URLDecoder.decode(s, defaultCharset.name)
  
  /**
   * Encode BASE64 for byte array.
   */
  implicit def encode_base64(b: Array[Byte]) = encodeBase64(b)
  
  /**
   * Encode www/form data entries.
   */
  implicit def form_enc(values: Traversable[(String,String)]): String =
    // Empty input yields an empty string, and pairs keep the order in which values is traversed.
    form_join(values map form_elem)

  /**
   * Encode a single www/form data entry.
   */
  implicit def form_elem(value: (String,String)) =
    // Key and value are encoded separately, so '=' or '&' inside them become %3D or %26 and cannot
    // split the pair; e.g. ("a b","x&y") gives a+b=x%26y.
    encode_%(value._1) + "=" + encode_%(value._2)

  /**
   * Join form data entries with '&'.
   */
  implicit def form_join(values: Traversable[String]): String = values mkString "&"
}
