package com.alvator.arch

/**
 * What scripts see as Server: the user they run for.
 */
trait IServer {
  def getUserName(): String
  def getGroupNames(): Array[String]
  def isAdmin(): Boolean
  def getRepositoryUserHome(): String
}
