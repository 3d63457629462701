/*
 * Exercises the arch package's I/O and small-state utilities with JUnit assertions. It covers
 * resource management with ARM, the rich File and stream wrappers, byte holders that spill to
 * temporary files, properties files under the user's home, the repeating scheduler, cached values,
 * holders, LRU structures, file change tracking and clocks. The file tests share one temporary
 * directory created with the suite. The properties test points user.home at that directory and
 * does not restore it.
 */
package com.alvator.arch

import java.io._
import java.nio.file.Files
import java.util.concurrent.{CountDownLatch, TimeUnit}

import com.alvator.arch.util.{ByteHolder, FileBackedStore, LRUCache, LRUMap, OnCloseOutputStream}
import com.alvator.arch.test.{JUnitRunner, TestSuite}
import com.alvator.v2.repository.FileObject
import org.apache.commons.io.IOUtils
import org.joda.time.{DateTime, DateTimeZone}
import org.junit.runner.RunWith

@RunWith(classOf[JUnitRunner])
class IoHelpersTest extends TestSuite {
  /**
   * Everything the file tests write lands here: note.txt, sub/deep.txt and
   * .alvator/app.properties. The single-level glob check therefore expects note.txt to be the only
   * .txt file directly inside it.
   */
  private val dir = Files.createTempDirectory("io").toFile

  /**
   * Records whether close ran, so the test can see that ARM closed each managed resource even
   * though its block threw.
   */
  private class Tracked extends Closeable {
    var closed = false
    def close(): Unit = closed = true
  }

  test("I/O helpers: ARM closes what it manages, and the rich wrappers read and write files") {
    val a, b = new Tracked
    // The block throws after both manage calls. The exception must still leave ARM.run, and both
    // resources must be closed by then.
    intercept[IllegalStateException](ARM.run { arm => arm.manage(a); arm.manage(b); throw new IllegalStateException })
    assertTrue(a.closed && b.closed)
    val f = dir / "note.txt"
    ARM.run { arm => arm.manage(f.output.utf8).write("héllo") }
    // The first block creates the file through output and the second adds to it through append.
    // Each writer is closed when its block ends, so the text is on disk before the reads below.
    ARM.run { arm => arm.manage(f.append.utf8).write(" world") }
    assertEquals("héllo world", f.text())
    assertEquals("héllo world", f.input.utf8.text())
    // The text has 11 characters, but é takes two bytes in UTF-8, so data() must return 12 bytes.
    assertEquals(12, f.data().length)
    (dir / "sub").mkdirs()
    Files.write((dir / "sub" / "deep.txt").toPath, Array[Byte](1))
    // A single star matches only direct children, which leaves sub/deep.txt out. The double star
    // recurses, so the next line finds both files.
    assertEquals(List("note.txt"), (dir * "*.txt").map(_.getName))
    assertEquals(Set("note.txt", "deep.txt"), (dir ** "*.txt").map(_.getName).toSet)
    val copy = new ByteArrayOutputStream
    new ByteArrayInputStream("abc".getBytes).copyTo(copy)
    assertEquals("abc", copy.toString)
    // --> chains a function that returns an Either, turning 1 into Right(2). -|> then maps the
    // right value, turning 2 into 3. On a Left, as in the next line, the function is skipped and
    // the Left passes through.
    assertEquals(Right(3), (Right(1): Either[String, Int]) --> (x => Right(x + 1)) -|> (_ + 1))
    assertEquals(Left("no"), (Left("no"): Either[String, Int]) -|> (_ + 1))
    // runOpt turns the thrown IOException into None instead of rethrowing it. The logger goes in
    // the second parameter list.
    assertEquals(None, ARM.runOpt[Int](_ => throw new IOException("x"))(new NamedLogger("test")))
  }

  test("byte holders keep small contents in memory and large ones in a file, handing them on at close") {
    var got = ""
    // The limit is 10 bytes, so a 4-byte write stays in memory. Closing the holder hands the
    // content to the callback as an InputStream.
    val small = new ByteHolder(10, is => got = IOUtils.toString(is, "UTF-8"))
    small.write("tiny".getBytes)
    small.close()
    assertEquals("tiny", got)
    // Counts byteholder-temp files in the system temp directory. This shows that the 16-byte
    // write, which exceeds the 10-byte limit, left no spill file behind after close.
    def temps() = new File(java.lang.System.getProperty("java.io.tmpdir")).list().count(_.startsWith("byteholder-temp"))
    val before = temps()
    val large = new ByteHolder(10, is => got = IOUtils.toString(is, "UTF-8"))
    large.write("0123456789abcdef".getBytes)
    large.close()
    assertEquals("0123456789abcdef", got)
    assertEquals(before, temps())
    // The limit is 4 bytes, so the 14-byte write moves the store to disk. Reading it again after
    // closing the first stream shows that inputStream can be opened more than once.
    val store = new FileBackedStore(4)
    store.outputStream.write("spills to disk".getBytes)
    val in = store.inputStream()
    assertEquals("spills to disk", IOUtils.toString(in, "UTF-8"))
    assertFalse(store.outputStream.isInMemory)
    in.close()
    assertEquals("spills to disk", IOUtils.toString(store.inputStream(), "UTF-8"))
    var closes = 0
    val os = new OnCloseOutputStream(new ByteArrayOutputStream, closes += 1)
    // The close action is a by-name block, and a second close must not run it again, so closes
    // stays at 1.
    os.close(); os.close()
    assertEquals(1, closes)
  }

  test("system properties files are read, and written from defaults only when missing") {
    java.lang.System.setProperty("user.home", dir.getPath)
    // With no file and no defaults the result is empty. The next call writes the defaults because
    // the file is missing, skipping the comment and the blank line and splitting only at the first
    // =, so b gets x=y. The call after that finds the file and ignores its default a=2.
    assertEquals(Map.empty[String, String], System.loadProperties("app.properties"))
    assertEquals(Map("a" -> "1", "b" -> "x=y"), System.loadProperties("app.properties", "# defaults\na=1\n\nb=x=y\n"))
    assertEquals(Map("a" -> "1", "b" -> "x=y"), System.loadProperties("app.properties", "a=2"))
    assertEquals(dir / ".alvator" / "app.properties", System.propertiesFile("app.properties"))
    intercept[IllegalStateException](System.propertyOrFail("no.such.property"))
    assertEquals("d", System.propertyOrElse("no.such.property", "d"))
    java.lang.System.setProperty("elixir.home", "C:\\elx")
    // getElxRoot turns the backslash into a forward slash.
    assertEquals("C:/elx", OperatingSystem.getElxRoot)
  }

  test("the task scheduler repeats a task at its interval") {
    val latch = new CountDownLatch(3)
    // Runs every 10 ms. The latch needs three runs within the five-second wait.
    TaskScheduler.repeat(latch.countDown(), 10, TimeUnit.MILLISECONDS)
    assertTrue(latch.await(5, TimeUnit.SECONDS))
  }

  test("cached values are computed again only once their interval has passed") {
    var n = 0
    // The interval is long enough that the second value() reuses 1 instead of running the block
    // again.
    val c1 = new CachedValue(100000, { n += 1; n })
    assertEquals(1, c1.value()); assertEquals(1, c1.value())
    val c2 = new util.CachedValue(0, { n += 1; n })
    Thread.sleep(5)
    // Interval 0 plus the 5 ms sleep makes c2 stale. A result of 3 rather than 2 shows c2 ran its
    // block twice after c1's single run.
    assertEquals(3, c2.value)
  }

  test("holders keep, swap and fill their values") {
    val h = new Holder[String]()
    // Storing null leaves the holder undefined, the same as never setting it.
    h.set(null)
    assertFalse(h.isDefined())
    h.set("a")
    assertEquals("a", h.swap("b"))
    assertEquals("b", h.value())
    val h2 = new Holder2[String]()
    // Passing None stores nothing, so the later "x" fills the empty holder. After that, "y" is
    // ignored because a value is present.
    assertEquals(None, h2.getOrElseUpdate(None: Option[String]))
    assertEquals("x", h2.getOrElseUpdate("x"))
    assertEquals("x", h2.getOrElseUpdate("y"))
    // Returns the previous contents as Some and leaves the holder empty.
    assertEquals(Some("x"), h2.swap(None))
  }

  test("LRU caches and maps evict the least recently used entry") {
    val cache = new LRUCache[String, Int](2)
    cache("a") = 1; cache("b") = 2
    // Reading "a" makes it the most recent entry, so adding "c" at capacity 2 evicts "b". In the
    // map below, nothing is read between puts, so the oldest entry, "a", goes instead.
    cache("a")
    cache("c") = 3
    assertEquals(List("a", "c"), cache.keys.sorted)
    assertEquals(None, cache("b"))
    val map = new LRUMap[String, Int](2)
    map("a") = 1; map("b") = 2; map("c") = 3
    assertEquals(Set("b", "c"), map.keySet.toSet)
  }

  test("a file holder tells whether its file changed since it was set; clocks give their time") {
    var modified = 1L
    // lastModified reads the local var, so the test can change the file's timestamp after the
    // holder has seen it.
    val fo = new FileObject { def lastModified = modified; def getInputStream() = null }
    val holder = new FileHolder()
    // Without a file the holder is never current. Once set, it stays current only while
    // lastModified keeps the value it had then.
    assertFalse(holder.isCurrent)
    holder.file_=(fo)
    assertTrue(holder.isCurrent)
    modified = 2
    assertFalse(holder.isCurrent)
    assertTrue(new FileHolder(fo).isCurrent)
    val fixed = new FixedTime(new DateTime(5000L, DateTimeZone.UTC))
    assertEquals(5000L, fixed.nowMillis)
    assertEquals(DateTimeZone.forID("Asia/Tokyo"), new TimeZoneTime(DateTimeZone.forID("Asia/Tokyo")).nowDate().getZone)
    // ClockTime reads the live system clock, so one second of slack is allowed.
    assertTrue(math.abs(ClockTime.nowMillis() - java.lang.System.currentTimeMillis) < 1000)
  }
}
