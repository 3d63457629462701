/*
 * Message types for managing JDBC driver records; Get and Add extend Replyable with a result type,
 * while Edit and Delete do not.
 */
package com.alvator.api

import com.alvator.arch._
import com.alvator.ask._

object JDBCDriversAPI {

  case class JDBCDriver(id: String, name: String, cls: String, url: String, enabled: Boolean)

  case class JDBCDrivers(drivers: Set[JDBCDriver])

  case class StartDomain(domain: Domain)

  /**
   * A plain object is not Serializable by default as case classes are, so Get mixes it in
   * explicitly.
   */
  object Get extends Serializable with Replyable[JDBCDrivers]
  case class Add(d: JDBCDriver) extends Replyable[JDBCDriver]
  case class Edit(d: JDBCDriver)
  case class Delete(id: String)
}
