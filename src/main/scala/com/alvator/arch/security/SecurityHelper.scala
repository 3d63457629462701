/*
 * Reads user name, group names and anonymous status from the principals a JAAS Subject holds.
 */
package com.alvator.arch.security

import javax.security.auth.Subject

import scala.collection.JavaConverters._

object SecurityHelper {
  /**
   * Gives None when the subject has no UserPrincipal, and the first one found when it has several.
   */
  def getUserName(subject: Subject): Option[String] =
    subject.getPrincipals(classOf[UserPrincipal]).asScala.headOption.map(_.getName)

  def getGroupNames(subject: Subject): List[String] =
    subject.getPrincipals(classOf[GroupPrincipal]).asScala.toList.map(_.getName)

  def isAnon(subject: Subject): Boolean =
    !subject.getPrincipals(classOf[AnonymousPrincipal]).isEmpty
}
