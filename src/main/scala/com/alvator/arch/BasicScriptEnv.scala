/*
 * Answers name lookups from the engine-scope bindings of a script context, with engine and context
 * built lazily on first use.
 */
package com.alvator.arch

import javax.script.ScriptContext

class BasicScriptEnv(_engine: => ScriptEngine, _scope: => ScriptContext) extends ScriptEnv {
  lazy val engine = _engine
  lazy val scope = _scope
  lazy val bindings = scope.getBindings(ScriptContext.ENGINE_SCOPE)

  def isDefinedAt(name: String) =
    bindings.containsKey(name)

  def apply(name: String) =
    // Call only after isDefinedAt; a missing name yields null here.
    bindings.get(name).toString
}
