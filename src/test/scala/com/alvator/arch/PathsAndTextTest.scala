package com.alvator.arch

import com.alvator.arch.test.{JUnitRunner, TestSuite}
import org.junit.runner.RunWith

@RunWith(classOf[JUnitRunner])
class PathsAndTextTest extends TestSuite {

  test("paths and text: a path parses, splits, descends and survives serialization") {
    val p = Path("/a/./b/../c.txt")
    assertEquals(List("c.txt", "b", "a"), p.parts)
    assertEquals("/a/b/c.txt", p.toString)
    assertEquals(Path("/a/b"), p.parent)
    assertEquals((Path("/a"), Path("/b/c.txt")), p.split(1))
    assertEquals(Path("/b/c.txt"), p.descend(1))
    assertEquals(Some("txt"), p.extension)
    assertEquals(Path("/a/b/c.md"), p.withExtension("md"))
    assertEquals(Path("/a/b/c"), p.withoutExtension())
    assertEquals(Path("/a/b/c.txt/d/e"), p / "d/e")
    assertSerializable(p)
  }

  test("glob: stars and question marks match, escaped ones match only themselves") {
    assertTrue(GlobMatcher.matches("report.txt", Glob("*.txt")))
    assertTrue(GlobMatcher.matches("abcd", Glob("a*d")))
    assertTrue(GlobMatcher.matches("abc", Glob("a?c")))
    assertFalse(GlobMatcher.matches("abcd", Glob("a?d")))
    assertFalse(GlobMatcher.matches("abc", Glob("abcd*")))
    assertTrue(GlobMatcher.matches("a*b-1", Glob("a\\*b*")))
    assertFalse(GlobMatcher.matches("axxb-1", Glob("a\\*b*")))
    assertFalse(GlobMatcher.matches("axb", Glob("a\\?b")))
    assertEquals("a\\*b*", Glob("a\\*b*").pattern())
  }
}
