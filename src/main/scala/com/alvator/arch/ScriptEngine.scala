/*
 * Evaluates script code through a javax.script engine looked up by name from one shared
 * ScriptEngineManager. The companion's eval helpers build a new wrapper, and so look up the engine
 * again, on every call. scope copies a Scala map into a context that the two-argument eval runs
 * against.
 */
package com.alvator.arch

import java.util
import javax.script._

object ScriptEngine {
  val Manager = new ScriptEngineManager()

  def eval(code: String): AnyRef = {
    new ScriptEngine().eval(code)
  }

  def eval(scope: ScriptContext, code: String): AnyRef = {
    new ScriptEngine().eval(scope, code)
  }

  def scope(map: Map[String, AnyRef]): ScriptContext = {
    val cxt = new SimpleScriptContext
    val hm = new java.util.HashMap[String, Object]()

    map.foreach { case (k, v) =>
      hm.put(k, v)
    }

    // ENGINE_SCOPE bindings let the script read each map key as a variable, e.g. Map("x" -> n)
    // exposes x.
    cxt.setBindings(new SimpleBindings(hm), ScriptContext.ENGINE_SCOPE)
    cxt
  }
}

class ScriptEngine(val name: String) extends LoggingHelper {
  def this() {
    // With no "com.alvator.script" property set, the engine name falls back to "javascript".
    this(System.property("com.alvator.script").getOrElse("javascript"))
  }

  debug(s"ScriptEngine($name) created")

  private val engine = ScriptEngine.Manager.getEngineByName(name)

  // Fails construction with IllegalArgumentException when the name matches no installed engine.
  require(engine != null, s"""ScriptEngine "$name" not available""")

  def isCompilable(): Boolean = {
    engine.isInstanceOf[Compilable]
  }

  def compile(script: String): Option[CompiledScript] = {
    // None when the engine does not implement Compilable, so callers can fall back to eval.
    if (isCompilable()) Some(engine.asInstanceOf[Compilable].compile(script)) else None
  }

  def eval(scope: ScriptContext, code: String): AnyRef = {
    engine.eval(code, scope)
  }

  def eval(code: String): AnyRef = {
    engine.eval(code)
  }
}
