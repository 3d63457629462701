/*
 * Builds sets of principal names, either from a Subject through SecurityHelper or from a
 * Credentials snapshot of Authentication's current values. The Subject path keeps the user name
 * even for anonymous subjects.
 */
package com.alvator.arch

import javax.security.auth.Subject

import com.alvator.arch.security.{Authentication, SecurityHelper}

import scala.collection.JavaConversions._

object Credentials {

  def names(subject: Subject): Set[String] = {
    // "*" is added only for non-anonymous subjects.
    val anon: List[String] = if (SecurityHelper.isAnon(subject)) Nil else "*" :: Nil
    (SecurityHelper.getUserName(subject) match {
      // toSet collapses duplicates, so a user who is also named as a group appears once.
      case Some(user) => user :: anon ::: SecurityHelper.getGroupNames(subject)
      case None => anon ::: SecurityHelper.getGroupNames(subject)
    }).toSet
  }

  /**
   * Reads each Authentication value by a separate call.
   */
  def current(): Credentials = new Credentials(Authentication.token, Authentication.username, Authentication.groups,
    Authentication.isAdmin, Authentication.isAnon, Authentication.changePassword)
}

/**
 * changePassword is false unless given.
 */
case class Credentials(token: Token, username: String, groups: Set[String], isAdmin: Boolean, isAnon: Boolean,
                       changePassword: Boolean = false) {

  /**
   * Anonymous credentials get "anon" and neither the username nor "*"; all others get both.
   */
  lazy val names: Set[String] = if (isAnon) groups + "anon" else groups + username + "*"
}
