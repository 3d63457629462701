/*
 * Runs PingModule.main with standard output captured, then checks for the Pong printed by the
 * actor at /user/elx-vivace in the elx-vivace system.
 */
package com.alvator.api

import java.io.ByteArrayOutputStream

import com.alvator.arch.test.{JUnitRunner, TestSuite}
import com.alvator.example.PingModule
import org.junit.runner.RunWith

@RunWith(classOf[JUnitRunner])
class ModuleStartTest extends TestSuite {

  test("module start: main starts the module from its config section and its actor answers") {
    val out = new ByteArrayOutputStream
    // println writes to Console.out, so Console.withOut collects main's output in the buffer.
    Console.withOut(out) { PingModule.main(Array()) }
    assertTrue(out.toString.contains("Pong(pong from akka://elx-vivace/user/elx-vivace)\n"))
  }
}
