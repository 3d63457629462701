/*
 * Answers IServer's user queries from Authentication and builds the repository home as "/User/"
 * followed by the current user name, e.g. "/User/<name>".
 */
package com.alvator.arch

import com.alvator.arch.security.Authentication

class ServerImpl extends IServer {
  override def getUserName(): String = Authentication.username
  override def getGroupNames(): Array[String] = Authentication.groups.toArray
  override def isAdmin(): Boolean = Authentication.isAdmin
  override def getRepositoryUserHome(): String = "/User/" + getUserName()
}
