/*
 * Builds ScriptEnv lookups either over given bindings or by evaluating each queried string as
 * script code inside a temporary engine scope.
 */
package com.alvator.arch

import javax.script.Bindings
import javax.script.ScriptContext
import javax.script.SimpleScriptContext

import com.alvator.js._

import scala.util.control.Exception._

trait ScriptEnv extends PartialFunction[String, String]

object ScriptEnv {
  def build(engine: => ScriptEngine, bindings: Bindings): ScriptEnv =
    new BasicScriptEnv(engine, buildScope(bindings))

  def withLegacyScriptEnv[T](fn: ScriptEnv => T): T = {
    val engine = JavaScriptEngine.getInstance

    // Paired with popScope in the finally below, so the scope is popped even if fn throws.
    engine.pushScope

    val memo = new collection.mutable.HashMap[String, String]
    val scope = engine.getScope

    // isDefinedAt evaluates the code and keeps the result for a following apply
    val env = new ScriptEnv {
      def isDefinedAt(s: String) =
        (allCatch opt Option(engine.evaluate("LegacyScriptEnv", s))).flatten match {
          case Some(result) =>
            memo += (s -> String.valueOf(result))
            true
          case _ =>
            false
        }

      // Throws NoSuchElementException for code not first accepted by isDefinedAt.
      def apply(code: String) = memo(code)
    }

    try {
      fn(env)
    } finally {
      engine.popScope
    }
  }

  private def buildScope(bindings: Bindings): ScriptContext = {
    val ssc = new SimpleScriptContext
    ssc.setBindings(bindings, ScriptContext.ENGINE_SCOPE)
    ssc
  }
}
