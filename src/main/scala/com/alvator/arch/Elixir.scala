package com.alvator.arch

import com.alvator.arch.ioc.Container

/**
 * The process-wide registry: one Container that programs register their shared instances in.
 */
object Elixir {
  private val container = new Container()

  /** The instance registered under cls, or null when there is none. */
  def get[T](cls: Class[T]): T = container.get(cls)

  def registerInstance[T](cls: Class[T], inst: T): Unit = container.register(cls, inst)
}

class Elixir
