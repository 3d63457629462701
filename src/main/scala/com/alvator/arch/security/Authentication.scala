package com.alvator.arch.security

import com.alvator.arch.{Credentials, Domain, Token}

/**
 * The credentials the running code acts for: those set on the calling thread, else the
 * process-wide ones a desktop client set.
 */
object Authentication {
  private val threadCredentials = new ThreadLocal[Credentials]
  @volatile private var swing: Option[Credentials] = None

  def withCredentials[T](creds: Credentials)(fn: => T): T = {
    val previous = threadCredentials.get
    threadCredentials.set(creds)
    try fn finally threadCredentials.set(previous)
  }

  def swingCredentials(creds: Credentials): Unit = swing = Option(creds)

  private def current: Credentials = Option(threadCredentials.get).orElse(swing).getOrElse(
    throw new IllegalStateException("No credentials set"))

  def token: Token = current.token
  def username: String = current.username
  def groups: Set[String] = current.groups
  def isAdmin: Boolean = current.isAdmin
  def isAnon: Boolean = current.isAnon
  def changePassword: Boolean = current.changePassword
  def domain: Domain = token.domain
}
