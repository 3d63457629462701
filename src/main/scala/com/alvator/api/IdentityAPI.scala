/*
 * Declares the messages, paths and fixed strings for asking an identity service for credentials,
 * logging in and out, impersonating users and cleaning sessions; each Replyable request names its
 * reply type.
 */
package com.alvator.api

import com.alvator.arch._
import com.alvator.ask.Replyable

object IdentityAPI {
  val SessionPath          = Path(List("session"))
  val AnonymousSessionPath = Path("/module/usergroupdb/anon")
  val RealmPath            = Path("/module/identity/realm")

  val DefaultRealm      = "default"
  /**
   * The trailing space separates the prefix from the token text that follows it.
   */
  val TokenPrefix       = "Elx.Token "
  val AnonymousToken    = "anonymous"

  case class StartDomain(domain: Domain)

  case class CleanedCount(value: Int)

  case class GetAdminCredentials(domain: Domain, requester: String) extends Replyable[Credentials] {
    // The check runs at construction, so a requester such as "admin" throws
    // IllegalArgumentException and no message is ever built.
    require(requester.startsWith("elx."), "Internal names must start with elx. to prevent clashes")
  }

  case class Login(domain: Domain, username: String, password: String) extends Replyable[Credentials]

  case class Logout(token: Token)

  case class Impersonate(domain: Domain, username: String, requester: String) extends Replyable[Credentials] {
    require(requester.startsWith("elx."), "Internal names must start with elx. to prevent clashes")
  }

  case class CleanSessions(credentials: Credentials, timeSecs: Int) extends Replyable[CleanedCount]
}
