/*
 * Builds audit records by pairing an Action (success flag, object, verb, info) with a Component, a
 * domain name and a user in an AuditMessage. Success and Failure only fix the flag. The three
 * factory classes each hold a Component and differ in where the domain and user come from.
 */
package com.alvator.api

import com.alvator.arch.security.Authentication
import com.alvator.arch.{Credentials, Domain}

object AuditAPI {

  case class Component(module: String, component: String)

  case class Action(success: Boolean, obj: String, verb: String, info: String)

  object Success {
    def apply(obj: String,
              verb: String,
              info: String): Action = Action(success = true, obj, verb, info)
  }

  object Failure {
    def apply(obj: String,
              verb: String,
              info: String): Action = Action(success = false, obj, verb, info)
  }

  case class AuditMessage(domain: String, user: String,
                          component: Component, action: Action)

  class ComponentAuditMessage(component: Component) {
    def apply(domain: Domain, user: String, action: Action): AuditMessage =
      AuditMessage(domain.name, user, component, action)

    def apply(domain: String, user: String, action: Action): AuditMessage =
      AuditMessage(domain, user, component, action)

    def apply(creds: Credentials, action: Action): AuditMessage =
      AuditMessage(creds.token.domain.name, creds.username, component, action)
  }

  /**
   * Domain and user are read from Authentication on each apply call, not when this factory is
   * built.
   */
  class AuthAuditMessage(component: Component) {
    def apply(action: Action): AuditMessage =
      AuditMessage(Authentication.domain.name, Authentication.username,
        component, action)
  }

  class DomainAuditMessage(domain: Domain, component: Component) {
    def apply(user: String, action: Action): AuditMessage =
      AuditMessage(domain.name, user, component, action)

    def apply(creds: Credentials, action: Action): AuditMessage = {
      // Credentials from another domain throw IllegalArgumentException here, so every message
      // keeps this factory's domain.
      require(creds.token.domain == domain)
      AuditMessage(domain.name, creds.username, component, action)
    }
  }
}
