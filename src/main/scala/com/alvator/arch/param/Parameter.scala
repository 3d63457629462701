/*
 * A parameter given by name and data type, whose value may be absent.
 */
package com.alvator.arch.param

case class Parameter(name: String, dataType: String, value: Option[String])
