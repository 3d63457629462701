/*
 * Tests the javax.script wrapper. It covers one-shot evaluation through the default JavaScript
 * engine, scopes built from a Map, compilation, refusal of unknown engine names, and ScriptEnv
 * lookups over engine-scope bindings. It needs a JavaScript engine on the test JVM.
 */
package com.alvator.arch

import javax.script.ScriptContext

import com.alvator.arch.test.{JUnitRunner, TestSuite}
import org.junit.runner.RunWith

@RunWith(classOf[JUnitRunner])
class ScriptWrapperTest extends TestSuite {

  test("javax.script wrapper: the javascript engine evaluates, with a scope from a Map, and compiles") {
    // The engine may return any Number subtype, so intValue is compared.
    assertEquals(3, ScriptEngine.eval("1 + 2").asInstanceOf[Number].intValue)
    val scope = ScriptEngine.scope(Map("a" -> Integer.valueOf(20)))
    assertEquals(40, ScriptEngine.eval(scope, "a * 2").asInstanceOf[Number].intValue)
    val engine = new ScriptEngine()
    assertEquals("javascript", engine.name)
    assertEquals("ab", engine.compile("'a' + 'b'").get.eval())
  }

  test("an engine name that no factory serves is refused") {
    // The wrapper throws IllegalArgumentException when no factory serves the name.
    intercept[IllegalArgumentException](new ScriptEngine("no-such-language"))
  }

  test("ScriptEnv.build answers the names bound in its bindings") {
    val scope = ScriptEngine.scope(Map("user" -> "bob"))
    val env = ScriptEnv.build(new ScriptEngine(), scope.getBindings(ScriptContext.ENGINE_SCOPE))
    assertTrue(env.isDefinedAt("user"))
    assertEquals("bob", env("user"))
    assertFalse(env.isDefinedAt("other"))
  }
}
