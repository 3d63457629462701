/*
 * Defines the message protocol and value types for user, group, function, password-policy and
 * per-user-config management, with numeric error codes and the characters barred from user and
 * group names. Queries that read state are mostly parameterless objects or name lookups, while
 * commands that change state carry Credentials as their first field. Messages that extend
 * Replyable name their reply type as the type argument, e.g. Login with LoginResponse and AddUser
 * with LogMessage. Commands such as PutUser, DeleteGroup and SetUserConfig declare no reply type
 * here. Login and password-reset outcomes are sealed traits, so a match over their cases is
 * checked for completeness.
 */
package com.alvator.api

import akka.actor.ActorRef
import akka.util.CompactByteString

import com.alvator.arch.{Credentials, Domain, LogMessage, Path}
import com.alvator.ask.Replyable

object UserGroupAPI {
  /**
   * The two sets differ only in '*' and '@': user names may contain '@' but not '*', and group
   * names may contain '*' but not '@'. Both bar space, tab and newline as well as path and quoting
   * characters.
   */
  val DisallowedUserNameCharacters  = "/\\| \t\n?*#:;!$%^&()+~`'\"<>,=[]{}"
  val DisallowedGroupNameCharacters = "/\\| \t\n?#@:;!$%^&()+~`'\"<>,=[]{}"

  /**
   * Arguments are positional in PasswordPolicy field order: minLength 1, maxLength 0,
   * notSameAsLogon false, no expiry days or history count, no required digit, upper or lower case,
   * empty symbol sets, lockout count 0, delay 0 seconds and delay multiplier 1.
   */
  val DefaultPasswordPolicy =
    PasswordPolicy(1, 0, false, 0, 0, false, false, false, "", "", 0, 0, 1)

  /**
   * Every code here is distinct: 6001 to 6028 cover users and passwords, 6050 to 6054 cover
   * groups, and 6070 is ChangeException. A new code must avoid the numbers already taken.
   */
  object ErrorCodes {
    val DatabaseError           = 6001
    val CannotDeleteAllUsers    = 6002
    val CannotDeleteUser        = 6003
    val NoCurrentUser           = 6004
    val PasswordBlank           = 6005
    val UserAlreadyExists       = 6007
    val UserNameBlank           = 6008
    val DisallowedCharactersInUserName   = 6009
    val OldPasswordWrong        = 6019
    val PasswordPolicyMinLength         = 6020
    val PasswordPolicyMaxLength         = 6021
    val PasswordPolicyDisallowedSymbol  = 6022
    val PasswordPolicyNoDigit           = 6023
    val PasswordPolicyNoUpperCase       = 6024
    val PasswordPolicyNoLowerCase       = 6025
    val PasswordPolicyNoSymbol          = 6026
    val PasswordPolicySameAsName        = 6027
    val PasswordPolicyAlreadyUsed       = 6028
    val GroupNameBlank          = 6050
    val CannotDeleteAllGroups   = 6051
    val CannotDeleteGroup       = 6052
    val GroupAlreadyExists      = 6053
    val DisallowedCharactersInGroupName  = 6054
    val ChangeException         = 6070
  }

  // encrypted string
  case class EncryptedString(value: String) {
    /**
     * Returns the bare value rather than the case-class form EncryptedString(...), so
     * interpolating an instance yields the stored string itself.
     */
    override def toString: String = value
  }

  // user
  case class User(
    name: String,
    admin: Boolean,
    enabled: Boolean,
    changePassword: Boolean    = false,
    groups: Set[String]        = Set[String](),
    email: String              = "",
    extraFields: Option[Map[String, String]] = None
  ) {
    /**
     * Lists every field positionally, including the groups set and the optional extra fields, in
     * declaration order.
     */
    override def toString: String =
      s"User($name,$admin,$enabled,$changePassword,$groups,$email,$extraFields)"
  }

  /**
   * Only name is required; every other field is an Option, so one value can carry any subset of
   * user attributes. PutUser carries it, unlike AddUser, which takes a full User and a separate
   * password.
   */
  case class OptUser(
    name: String,
    admin: Option[Boolean],
    enabled: Option[Boolean],
    changePassword: Option[Boolean],
    groups: Option[Set[String]],
    password: Option[String],
    email: Option[String],
    extraFields: Option[Map[String, String]]
  ) {
    override def toString: String =
      // The password is printed as <masked> whether it is Some or None, so logging an OptUser
      // never shows the password text.
      s"OptUser($name,$admin,$enabled,$changePassword,$groups,<masked>,$email,$extraFields)"
  }

  case class Group(name: String, users: Set[String])

  case class Function(name: String, description: String, users: Set[String])
  case class ConstrainedFunction(name: String, description: String, users: Set[String], limit: Option[Int]) {
    /**
     * Copies name, description and users from an existing Function and adds the limit, e.g.
     * Function("f","d",Set("a")) with Some(3) gives ConstrainedFunction("f","d",Set("a"),Some(3)).
     */
    def this(fn: Function, value: Option[Int]) = this(fn.name, fn.description, fn.users, value)
  }

  case class ChangePasswordInfo(name: String, oldpass: String, newpass: String)
  case class ChangeEMailInfo(name: String, pass: String, newemail: String)

  // password policy
  case class PasswordPolicy(
    minLength: Int,
    maxLength: Int,
    notSameAsLogon: Boolean,
    maxPasswordExpiresDays: Int,
    differentPasswordCount: Int,
    mustHaveDigit: Boolean,
    mustHaveUpperCase: Boolean,
    mustHaveLowerCase: Boolean,
    mustHaveSymbolSet: String,
    mustNotHaveSymbolSet: String,
    retryAttemptLockoutCount: Int,
    retryAttemptDelaySecs: Int,
    retryAttemptDelayMultiplier: Int
  )

  case class UserGroupInfo(users: Set[String], groups: Set[String], functions: Set[String])
  case class UserNames(names: Set[String])
  case class GroupNames(names: Set[String])
  case class FunctionNames(names: Set[String])

  sealed trait LoginResponse
  /**
   * Exactly two outcomes exist: a failure with a reason string, or success with the user's groups,
   * admin flag and changePassword flag.
   */
  case class LoginFailed(username: String, reason: String) extends LoginResponse
  case class LoginOk(username: String, groups: Set[String],
                     isAdmin: Boolean, changePassword: Boolean) extends LoginResponse

  /**
   * Each subclass fixes allowed as a constant, so a caller can either pattern-match on the case
   * class or just read allowed.
   */
  sealed trait FunctionAccess {
    def function: String
    def user: String
    def allowed: Boolean
  }

  case class FunctionAccessAllowed(function: String, user: String) extends FunctionAccess {
    override val allowed = true
  }

  case class FunctionAccessDenied(function: String, user: String) extends FunctionAccess {
    override val allowed = false
  }

  /**
   * contents is an Option, so a reply can name a path that holds no stored bytes.
   */
  case class UserConfig(username: String, path: Path, contents: Option[CompactByteString])

  sealed trait ResetUserPasswordResponse
  /**
   * A successful reset returns the new password and email together with the user name.
   */
  case class ResetUserPasswordFailed(username: String, reason: String) extends ResetUserPasswordResponse
  case class ResetUserPasswordOk(username: String, email: String, newPassword: String) extends ResetUserPasswordResponse

  // user group requests
  case class ForDomain(domain: Domain)                              extends Replyable[ActorRef]
  /**
   * Unlike ForDomain, this carries no Replyable type, so no typed reply is declared for it.
   */
  case class StartDomain(domain: Domain)
  case class Login(username: String, password: String)              extends Replyable[LoginResponse]

  /**
   * These are plain objects rather than case objects, so Serializable is mixed in by hand; without
   * it they would not be Java-serializable.
   */
  object   GetUserGroupInfo                                         extends Replyable[UserGroupInfo] with Serializable
  object   GetUserNames                                             extends Replyable[UserNames] with Serializable
  case class   GetUser(name: String)                                extends Replyable[User]
  object   GetUsers                                                 extends Replyable[Set[User]] with Serializable

  object   GetGroupNames                                            extends Replyable[GroupNames] with Serializable
  case class   GetGroup(name: String)                               extends Replyable[Group]
  object   GetGroups                                                extends Replyable[Set[Group]] with Serializable

  object   GetFunctionNames                                         extends Replyable[FunctionNames] with Serializable
  object   GetFunctions                                             extends Replyable[Set[Function]] with Serializable
  object   GetConstrainedFunctions                                  extends Replyable[Set[ConstrainedFunction]] with Serializable
  case class   GetFunction(name: String)                            extends Replyable[Function]

  /**
   * Like the other credential-bearing commands below, it has no declared reply type, apart from
   * AddUser, which replies with a LogMessage.
   */
  case class ResetFailedLoginCount(creds: Credentials, username: String)
  case class AddUser(credentials: Credentials, user: User, password: String) extends Replyable[LogMessage]
  case class PutUser(credentials: Credentials, user: OptUser)
  case class DeleteUser(credentials: Credentials, name: String)
  /**
   * Sets one enabled flag on every named user in one message, rather than one PutUser per user.
   */
  case class BulkEnable(credentials: Credentials, enabled: Boolean, users: Set[String])

  case class PutGroup(credentials: Credentials, group: Group)
  case class DeleteGroup(credentials: Credentials, name: String)

  case class PutFunction(credentials: Credentials, fn: Function)
  case class AddFunctionUser(credentials: Credentials, fn: String, user: String)
  case class DeleteFunction(credentials: Credentials, name: String)

  case class  IsFunctionAllowed(credentials: Credentials, fn: String)  extends Replyable[FunctionAccess]

  case class   SetGroupAccess(credentials: Credentials, group: String, enable: Boolean)

  // for individual user configs
  case class  GetUserConfig(credentials: Credentials, path: Path)      extends Replyable[UserConfig]
  case class  SetUserConfig(credentials: Credentials, path: Path, content: CompactByteString)
  case class  DeleteUserConfig(credentials: Credentials, path: Path)
  case class  PromoteAnonymousUserConfig(credentials: Credentials, sessionId: String)

  sealed trait AnonymousAccess
  /**
   * These two answers are plain objects without Serializable, unlike the query objects above.
   */
  object AnonymousAccessAllowed extends AnonymousAccess
  object AnonymousAccessDenied  extends AnonymousAccess
  object IsAnonymousAllowed extends Serializable

  // password policy
  object   GetPasswordPolicy                                        extends Replyable[PasswordPolicy] with Serializable
  /**
   * Replaces the whole policy; GetPasswordPolicy reads it back.
   */
  case class   PutPasswordPolicy(credentials: Credentials, pp: PasswordPolicy)

  case class ResetUserPassword(credentials: Credentials, username: String) extends Replyable[ResetUserPasswordResponse]
  case class ChangeUserPassword(credentials: Credentials, username: String, oldPass: String, newPass: String) extends Replyable[LogMessage]
  case class ChangeUserEMail(credentials: Credentials, username: String, oldPass: String, newEMail: String) extends Replyable[LogMessage]

  /**
   * noAccessDays gives the age threshold in days.
   */
  case class DisableUsersByAccess(credentials: Credentials, noAccessDays: Int) extends Replyable[LogMessage]
}
