/*
 * Opens the JavaScriptConsole on the Swing event thread, finds its window by title, then finds the
 * first text area and first button inside it, and waits until the console's engine field is set.
 * Each test sets a text and a selection, sends a Ctrl key press, then flushes the event queue
 * before reading the area back. All tests share one console and one engine, so script variables
 * carry from step to step.
 */
package com.alvator.js

import java.awt.{Component, Container, Window}
import java.awt.event.{InputEvent, KeyEvent}
import javax.swing.{JButton, JDialog, JFrame, JTextArea, SwingUtilities}

import com.alvator.arch.test.{JUnitRunner, TestSuite}
import org.junit.runner.RunWith

/** Drives the console's window as a user would: needs a display (xvfb-run). */
@RunWith(classOf[JUnitRunner])
class JavaScriptConsoleTest extends TestSuite {
  private val console = onEdt(new JavaScriptConsole())
  /**
   * Window.getWindows also lists windows that are not visible. The trailing get throws
   * NoSuchElementException if no frame has this title.
   */
  private val frame = Window.getWindows.collectFirst { case f: JFrame if f.getTitle == "JavaScriptConsole" => f }.get
  private val area = find[JTextArea](frame)
  private val reset = find[JButton](frame)
  waitFor(console.m_Engine != null)

  /**
   * Searches lazily in child order. A child of the wanted type wins before its descendants are
   * looked at. A sub-container with no match throws from head on an empty stream, and Try turns
   * that into None so the search goes on. No match anywhere throws NoSuchElementException.
   */
  private def find[T <: Component](c: Container)(implicit m: Manifest[T]): T =
    c.getComponents.toStream.flatMap {
      case t if m.runtimeClass.isInstance(t) => Some(t.asInstanceOf[T])
      case sub: Container => scala.util.Try(find[T](sub)).toOption
      case _ => None
    }.head

  /**
   * The condition is re-evaluated every 50 ms and fails the test once 5000 ms have passed.
   */
  private def waitFor(cond: => Boolean): Unit = {
    val end = System.currentTimeMillis + 5000
    while (!cond) {
      if (System.currentTimeMillis > end) fail("timed out")
      Thread.sleep(50)
    }
  }

  private def onEdt[T](fn: => T): T = {
    var result: Option[T] = None
    // invokeAndWait returns only after run has finished, so result is set by the time get reads
    // it.
    SwingUtilities.invokeAndWait(new Runnable { def run(): Unit = result = Some(fn) })
    result.get
  }

  private def select(text: String, from: Int, to: Int): Unit = onEdt {
    area.setText(text)
    area.select(from, to)
  }

  /** Presses Ctrl+key in the text area, as the keyboard does. */
  private def ctrl(key: Int): Unit = SwingUtilities.invokeLater(new Runnable {
    // Posted with invokeLater rather than invokeAndWait, so the test thread is not held if the
    // handler opens a dialog and waits on it. The event goes straight to the area, whatever has
    // the focus.
    def run(): Unit = area.dispatchEvent(new KeyEvent(area, KeyEvent.KEY_PRESSED, System.currentTimeMillis,
      InputEvent.CTRL_DOWN_MASK, key, KeyEvent.CHAR_UNDEFINED))
  })

  /**
   * An empty invokeAndWait returns only after earlier queued events, such as the posted key press,
   * have run.
   */
  private def settle(): Unit = onEdt(())

  test("console: Ctrl+S shows the value after the selection, Ctrl+D runs it, Reset clears text and engine") {
    select("var x = 6 * 7; x", 0, 17)
    ctrl(KeyEvent.VK_S)
    settle()
    // The selection 0 to 17 covers the whole text. The value 42 comes back from the engine as the
    // double "42.0", is appended after the selection and becomes the new selection.
    assertEquals("var x = 6 * 7; x42.0", onEdt(area.getText))
    assertEquals("42.0", onEdt(area.getSelectedText))

    select("var y = x + 1;", 0, 14)
    ctrl(KeyEvent.VK_D)
    settle()
    assertEquals("var y = x + 1;", onEdt(area.getText))
    assertEquals(null, onEdt(area.getSelectedText))

    select("y", 0, 1)
    ctrl(KeyEvent.VK_S)
    settle()
    // y was set to x + 1 = 43 by the Ctrl+D step, which shows the engine keeps its state between
    // key presses.
    assertEquals("y43.0", onEdt(area.getText))

    onEdt(reset.doClick())
    assertEquals("", onEdt(area.getText))
    select("typeof y", 0, 8)
    ctrl(KeyEvent.VK_S)
    settle()
    // After Reset, y is no longer defined, so the engine was reset and not just the text.
    assertEquals("typeof yundefined", onEdt(area.getText))
  }

  test("an empty selection does nothing") {
    select("1 + 1", 2, 2)
    ctrl(KeyEvent.VK_S)
    settle()
    assertEquals("1 + 1", onEdt(area.getText))
  }

  test("a script error or a Rhino error in Ctrl+D shows the error dialog") {
    List("throw 'bad input'" -> "bad input", "nothing(1)" -> "\"nothing\" is not defined").foreach { case (code, text) =>
      select(code, 0, code.length)
      ctrl(KeyEvent.VK_D)
      // The dialog appears asynchronously after the posted key press, so this polls for it.
      waitFor(Window.getWindows.exists { case d: JDialog => d.isShowing && d.getTitle == "Error"; case _ => false })
      val dialog = Window.getWindows.collectFirst { case d: JDialog if d.isShowing => d }.get
      assertTrue(find[javax.swing.JOptionPane](dialog).getMessage.toString.contains(text))
      // Disposing the dialog keeps the next iteration from finding it still showing.
      onEdt(dialog.dispose())
    }
  }
}
