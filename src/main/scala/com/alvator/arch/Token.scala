package com.alvator.arch

import com.alvator.api.IdentityAPI

object Token {
  val HttpPrefix = IdentityAPI.TokenPrefix
}

/**
 * A session token of a domain; its text is what follows Token.HttpPrefix in a request.
 */
case class Token(domain: Domain, id: String) {
  override def toString(): String = id
}
