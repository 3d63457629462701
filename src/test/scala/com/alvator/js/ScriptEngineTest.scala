/*
 * Exercises the JavaScript engine through JavaScriptEngine.getInstance, called on every use. The
 * steps rely on each call returning the same engine, because beans, functions and scopes set in
 * one step are read in the next. The small classes at the top are beans handed to scripts.
 * StackProbe reports whether AccessController is on its call stack, and Stopper throws
 * TerminateException. Later tests use BasicScope, VariableScope, the class shutter, a Repository
 * and a GUIMarker registered with Elixir, ScriptManager and the legacy ScriptEnv directly.
 */
package com.alvator.js

import java.beans.{PropertyChangeEvent, PropertyChangeListener}
import java.io.File
import java.math.BigDecimal
import java.nio.file.Files

import scala.collection.JavaConverters._

import com.alvator.arch.{Credentials, Domain, Elixir, GUIMarker, ScriptEnv, TerminateException, Token}
import com.alvator.arch.security.Authentication
import com.alvator.arch.test.{JUnitRunner, TestSuite}
import com.alvator.stubs.FolderRepository
import com.alvator.v2.repository.Repository
import org.apache.commons.io.IOUtils
import org.junit.runner.RunWith
import org.mozilla.javascript.{Context, EvaluatorException, Scriptable, ScriptableObject}

/**
 * Per the test below, declaring a bean under this interface makes the engine hand scripts a proxy
 * that runs each call inside AccessController.
 */
@WrapWithDoPrivileged
trait Probe {
  def wrapped(): Boolean
  @DontWrapWithDoPrivileged
  def direct(): Boolean
}

class StackProbe extends Probe {
  /**
   * True only when a frame of java.security.AccessController is on the current stack, which is the
   * case inside a doPrivileged call.
   */
  private def privileged = Thread.currentThread.getStackTrace.exists(_.getClassName == "java.security.AccessController")
  def wrapped(): Boolean = privileged
  /**
   * Same body as wrapped, so any difference in their results comes from the proxy alone.
   */
  def direct(): Boolean = privileged
}

class Stopper {
  def stop(): Unit = throw new TerminateException()
}

@RunWith(classOf[JUnitRunner])
class ScriptEngineTest extends TestSuite {
  private def engine = JavaScriptEngine.getInstance()

  test("script engine: evaluates with Java objects, calls functions, runs beans and resets") {
    val list = new java.util.ArrayList[String]()
    engine.declareBean("list", list)
    assertEquals("b", engine.evaluate("t", "list.add('a'); list.add('b'); list.get(1)"))
    // eq proves that the script hands back the very Java object that was declared, not a converted
    // one.
    assertTrue(engine.evaluate("t", "list") eq list)
    engine.execute("t", "function twice(x) { return x * 2 }")
    // Rhino returns a JavaScript number, so intValue is taken: 21 * 2 gives 42.
    assertEquals(42, engine.call("twice", engine.getScope, Array[AnyRef](Integer.valueOf(21))).asInstanceOf[Number].intValue)
    engine.execute("t", "Log.info('from a script')")
    val creds = Credentials(Token(Domain("acme"), "t1"), "bob", Set("staff"), false, false)
    // The credentials hold only for this block. User bob gives the home /User/bob.
    assertEquals("/User/bob", Authentication.withCredentials(creds) {
      engine.evaluate("t", "Server.getRepositoryUserHome()")
    })
    // reset drops script-defined names such as twice. Log, a bean the engine declared itself, is
    // dropped only by undeclareBean.
    engine.reset()
    assertEquals("undefined", engine.evaluate("t", "typeof twice + ''"))
    engine.undeclareBean("Log")
    assertEquals("undefined", engine.evaluate("t", "typeof Log"))
  }

  test("compile runs later in a given scope; validate refuses bad code") {
    val script = engine.compile("c", "6 * 7")
    assertEquals(42, script.eval(engine.getScope).asInstanceOf[Number].intValue)
    engine.validate("v", "var a = 1;")
    // validate only compiles, and a syntax error reaches the caller as Rhino's own
    // EvaluatorException, not as ScriptException.
    intercept[EvaluatorException](engine.validate("v", "var = ;"))
  }

  test("a TerminateException passes through, other script errors become ScriptException") {
    engine.declareBean("stopper", new Stopper)
    // TerminateException thrown from a Java bean method reaches the caller unwrapped.
    intercept[TerminateException](engine.evaluate("t", "stopper.stop()"))
    intercept[ScriptException](engine.evaluate("t", "noSuchFunction()"))
    intercept[ScriptException](engine.evaluate("t", "throw 'bad'"))
    intercept[ScriptException](engine.execute("t", "throw 'bad'"))
    intercept[ScriptException](engine.call("noSuchFunction", engine.getScope, Array()))
  }

  test("a WrapWithDoPrivileged bean runs its methods privileged, except those marked not to") {
    engine.declareBean("probe", new StackProbe, classOf[Probe])
    assertTrue(java.lang.reflect.Proxy.isProxyClass(engine.evaluate("t", "probe").getClass))
    assertEquals(true, engine.evaluate("t", "probe.wrapped()"))
    assertEquals(false, engine.evaluate("t", "probe.direct()"))
    // Runnable carries no WrapWithDoPrivileged, so the bean is passed through as the StackProbe
    // itself.
    engine.declareBean("plain", new StackProbe, classOf[Runnable])
    assertEquals(classOf[StackProbe], engine.evaluate("t", "plain").getClass)
  }

  test("pushed scopes hide their names once popped") {
    engine.pushScope()
    engine.execute("t", "var inner = 1")
    assertEquals(1, engine.evaluate("t", "inner").asInstanceOf[Number].intValue)
    engine.popScope()
    // Once the scope is popped, inner is undefined and the reference error surfaces as
    // ScriptException.
    intercept[ScriptException](engine.evaluate("t", "inner"))
  }

  test("BasicScope reads its map first, writes known names back to it, and converts chars and decimals") {
    val scope = new BasicScope(Map[String, AnyRef]("n" -> Integer.valueOf(1), "c" -> Character.valueOf('x'),
      "d" -> new BigDecimal("1.5")).asJava)
    engine.pushScope(scope)
    try {
      // A Character value reaches scripts as a JavaScript string.
      assertEquals("string", engine.evaluate("t", "typeof c"))
      // A BigDecimal stays a Java object, so its add method works: 1.5 + 1.5 gives "3.0".
      assertEquals("3.0", engine.evaluate("t", "d.add(d).toString()"))
      engine.execute("t", "n = 5")
    } finally engine.popScope()
    // The script's assignment to n, a name already in the map, is read back as 5 through the scope
    // after it was popped.
    assertEquals(5, scope.get("n", scope).asInstanceOf[Number].intValue)
    // A name absent from the map can still be put and read back.
    scope.put("fresh", scope, "new")
    assertEquals("new", scope.get("fresh", scope))
  }

  test("VariableScope tells its listeners of changed values only") {
    val scope = new VariableScope
    val events = new java.util.ArrayList[PropertyChangeEvent]()
    scope.addPropertyChangeListener(new PropertyChangeListener {
      def propertyChange(ev: PropertyChangeEvent): Unit = events.add(ev)
    })
    scope.put("v", scope, "a")
    scope.put("v", scope, "a")
    scope.put("v", scope, "b")
    // The repeated put of "a" fires nothing. The first event's old value is Scriptable.NOT_FOUND
    // because v was unset.
    assertEquals(List(Scriptable.NOT_FOUND -> "a", "a" -> "b"), events.asScala.toList.map(e => e.getOldValue -> e.getNewValue))
  }

  test("hidden classes stay hidden from scripts") {
    val shutter = new RepertoireClassShutter
    shutter.hideClass("java.util.Random")
    assertFalse(shutter.visibleToScripts("java.util.Random"))
    assertTrue(shutter.visibleToScripts("java.util.Date"))
  }

  test("scripts resolve from the Repository, and processFile runs a file or a URL") {
    val dir = Files.createTempDirectory("repo").toFile
    Files.write(new File(dir, "lib.js").toPath, "var fromRepository = 'repo'".getBytes("UTF-8"))
    // Before any Repository is registered, lookup gives null.
    assertNull(JavaScriptEngine.resolveScript("lib.js"))
    Elixir.registerInstance(classOf[Repository], new FolderRepository(dir))
    engine.execute("t", IOUtils.toString(JavaScriptEngine.resolveScript("lib.js")))
    assertEquals("repo", engine.evaluate("t", "fromRepository"))
    // The stub repository gives null for a missing file, and resolveScript passes that on as null.
    assertNull(JavaScriptEngine.resolveScript("missing.js"))

    val file = new File(dir, "file.js")
    Files.write(file.toPath, "var fromFile = 'file'".getBytes("UTF-8"))
    JavaScriptEngine.processFile(Context.getCurrentContext, engine.getScope, file.getPath)
    assertEquals("file", engine.evaluate("t", "fromFile"))
    // The same file is rewritten with a different variable, so fromUrl can only come from loading
    // it by its file URL.
    Files.write(file.toPath, "var fromUrl = 'url'".getBytes("UTF-8"))
    JavaScriptEngine.processFile(Context.getCurrentContext, engine.getScope, file.toURI.toString)
    assertEquals("url", engine.evaluate("t", "fromUrl"))
  }

  test("ScriptManager evaluates on its own thread, and on the caller's once a GUIMarker is registered") {
    val manager = new ScriptManager("script-thread")
    val code = "java.lang.Thread.currentThread().getName() + ''"
    // The script returns the name of its own thread, so this proves the manager runs it on the
    // thread it was built with.
    assertEquals("script-thread", manager.evaluate("m", code))
    val scope = new BasicScope(Map[String, AnyRef]("x" -> "scoped").asJava)
    assertEquals("scoped", manager.evaluate(scope, "m", "x"))
    // A script error is thrown in the caller as ScriptException, not lost on the manager's thread.
    intercept[ScriptException](manager.evaluate("m", "noSuchFunction()"))
    Elixir.registerInstance(classOf[GUIMarker], new GUIMarker)
    // With a GUIMarker registered, the same code reports the test's own thread.
    assertEquals(Thread.currentThread.getName, manager.evaluate(java.util.Collections.emptyList[Scriptable](), "m", code))
  }

  test("the legacy script env answers names by evaluating them") {
    ScriptEnv.withLegacyScriptEnv { env =>
      assertTrue(env.isDefinedAt("'a' + 'b'"))
      assertEquals("ab", env("'a' + 'b'"))
      // isDefinedAt is false for a name whose evaluation fails, and applying env to that name
      // throws NoSuchElementException.
      assertFalse(env.isDefinedAt("noSuchName"))
      intercept[NoSuchElementException](env("noSuchName"))
    }
  }
}
