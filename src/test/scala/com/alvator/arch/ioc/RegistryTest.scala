/*
 * Tests the Elixir global registry and the Container. It covers registering instances and
 * implementation classes, building a class through its single constructor with dependencies taken
 * from the container, lookup by supertype, searching a parent container, and refusing cycles and
 * ambiguous constructors. The small classes before the suite supply a dependency chain, a cycle
 * and a class with two constructors.
 */
package com.alvator.arch.ioc

import com.alvator.arch.Elixir
import com.alvator.arch.test.{JUnitRunner, TestSuite}
import org.junit.runner.RunWith

trait Greeter { def greet(): String }
class Names { def first = "Ann" }
class PoliteGreeter(names: Names) extends Greeter { def greet() = s"Hello, ${names.first}" }
/**
 * Chicken and Egg each need the other to be constructed, so building either must fail.
 */
class Chicken(egg: Egg)
class Egg(chicken: Chicken)
/**
 * Two constructors leave the container no single one to use, so get throws.
 */
class TwoWays(s: String) { def this() = this("") }

@RunWith(classOf[JUnitRunner])
class RegistryTest extends TestSuite {

  test("registry: Elixir keeps one instance a class and gives null for what is not registered") {
    assertNull(Elixir.get(classOf[Names]))
    val names = new Names
    Elixir.registerInstance(classOf[Names], names)
    assertTrue(Elixir.get(classOf[Names]) eq names)
    // Registering the same instance again is accepted, but a different instance for the same class
    // throws.
    Elixir.registerInstance(classOf[Names], names)
    intercept[RuntimeException](Elixir.registerInstance(classOf[Names], new Names))
  }

  test("the container builds a class through its constructor and finds it by a supertype") {
    val c = new Container()
    c.register(classOf[Names], classOf[Names])
    c.register(classOf[PoliteGreeter], classOf[PoliteGreeter])
    // Registration builds nothing. getAllBuilt stays empty until get constructs PoliteGreeter, and
    // later lookups by either type return that same instance.
    assertTrue(c.getAllBuilt(classOf[Greeter]).isEmpty)
    assertEquals("Hello, Ann", c.get(classOf[Greeter]).greet())
    assertTrue(c.get(classOf[Greeter]) eq c.get(classOf[PoliteGreeter]))
    assertEquals(1, c.getAllBuilt(classOf[Greeter]).size)
    intercept[RuntimeException](c.register(classOf[Names], new Names))
  }

  test("a child container searches its parent; cycles and several constructors are refused") {
    val parent = new Container()
    parent.register(classOf[Names], new Names)
    val child = new Container(parent)
    child.register(classOf[Greeter], classOf[PoliteGreeter])
    assertEquals("Hello, Ann", child.get(classOf[Greeter]).greet())
    // Counts the child's Greeter and the parent's Names, so getAll includes the parent.
    assertEquals(2, child.getAll(classOf[Object]).size)
    assertNull(child.get(classOf[String]))
    val cyclic = new Container()
    cyclic.register(classOf[Chicken], classOf[Chicken])
    cyclic.register(classOf[Egg], classOf[Egg])
    val ex = intercept[RuntimeException](cyclic.get(classOf[Chicken]))
    // Walks the cause chain, because the cycle message may be wrapped in other exceptions.
    assertTrue(Iterator.iterate[Throwable](ex)(_.getCause).takeWhile(_ != null).exists(_.getMessage.startsWith("Cyclic dependency")))
    val two = new Container()
    two.register(classOf[TwoWays], classOf[TwoWays])
    intercept[RuntimeException](two.get(classOf[TwoWays]))
  }
}
