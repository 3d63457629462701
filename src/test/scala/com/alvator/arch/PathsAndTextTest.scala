package com.alvator.arch

import com.alvator.arch.test.{JUnitRunner, TestSuite}
import com.alvator.arch.util._
import com.alvator.arch.util.DateTimeTokenizer.{Token => DateTimeToken, TokenType}
import com.alvator.arch.util.Tokenizer._
import org.json4s.{DefaultFormats, Formats, JString}
import org.json4s.native.Serialization
import org.junit.runner.RunWith

case class Named(id: Identifier)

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
    assertEquals(None, p.parent.extension)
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

  test("identifiers escape their dots and backslashes, parse back, and serialize") {
    val id = Identifier("a.b") / "c\\d"
    assertEquals("a\\.b.c\\\\d", id.toString)
    assertEquals(id, Identifier.fromString(id.toString))
    assertEquals(Identifier("x", "y"), Identifier.fromString("x.y"))
    assertEquals(Identifier("x"), Identifier("x", "y").parent())
    implicit val formats: Formats = DefaultFormats + new Identifier.Serializer
    assertEquals("{\"id\":\"a\\\\.b.c\\\\\\\\d\"}", Serialization.write(Named(id)))
    assertEquals(Named(id), Serialization.read[Named](Serialization.write(Named(id))))
    assertSerializable(id)
    intercept[IllegalArgumentException](Identifier(Nil))
  }

  test("domains refuse slashes, colons and Options, and split from user names at the first colon") {
    assertEquals((Domain("acme"), "bob:x"), Domain.splitDomainAndUserName("acme:bob:x"))
    assertEquals((Domain("acme"), ""), Domain.splitDomainAndUserName("acme"))
    assertEquals(Path("/acme"), Domain("acme").path)
    intercept[IllegalArgumentException](Domain("a/b"))
    intercept[IllegalArgumentException](Domain(Some("acme").toString))
    intercept[IllegalArgumentException](Domain.splitDomainAndUserName("a/b:bob"))
  }

  test("tags: owners change only their own tags, and the diff shows what was added and removed") {
    assertEquals(Set("bob#new", "plain", "ann#kept"),
      Tags.updateTags(Set("bob"), Set("bob#old", "ann#kept"), Set("bob#new", "plain", "ann#other")))
    assertEquals(Set("-a", "+c"), Tags.tagDiff("a b", "b  c").split(" ").toSet)
  }

  test("the tokenizer reads identifiers, numbers, strings and characters") {
    val tokens = new Tokenizer("  sum(x1, 1.5) \"a \\\"q\\\"\" . ").toList
    assertEquals(List(IdentifierToken("sum"), CharToken("("), IdentifierToken("x1"), CharToken(","), NumberToken("1.5"),
      CharToken(")"), StringToken("a \"q\""), CharToken(".")), tokens)
    val t = new Tokenizer("a b c")
    t.next()
    assertEquals(" b c", t.remainder())
  }

  test("date-time patterns split into fields, with quoted literals and doubled quotes") {
    assertEquals(List(DateTimeToken(TokenType.Year, "yyyy"), DateTimeToken(TokenType.Text, "-"), DateTimeToken(TokenType.Month, "MM"),
      DateTimeToken(TokenType.Text, " at "), DateTimeToken(TokenType.Hours, "HH"), DateTimeToken(TokenType.Text, "'o"), DateTimeToken(TokenType.AmPm, "a")),
      DateTimeTokenizer.tokenize("yyyy-MM' at 'HH''oa"))
    assertEquals(List(DateTimeToken(TokenType.Text, "day dd")), DateTimeTokenizer.tokenize("'day dd"))
  }

  test("a quoted literal after plain text joins it into one text token") {
    assertEquals(List(DateTimeToken(TokenType.Day, "dd"), DateTimeToken(TokenType.Text, " at "), DateTimeToken(TokenType.Hours, "HH")),
      DateTimeTokenizer.tokenize("dd 'at' HH"))
  }

  test("a string stepper skips white space and reads up to a character") {
    val s = new StringStepper("  key = value;rest")
    s.eatWhite()
    assertEquals("key ", s.upTo('='))
    s.advance()
    s.eatWhite()
    s.skipTo(';')
    s.advance(100)
    assertTrue(s.atEnd())
    assertEquals('\u0000', s.getChar().charValue)
    assertEquals("value", new StringStepper("x value;").substring(2, 7))
  }

  test("JSONFormatter writes sorted maps, nested lists, numbers and raw functions") {
    val json = JSONFormatter.build(Map("b" -> 1, "a" -> "x\ty", "c" -> List("k" -> true), "f" -> "function(){}", "n" -> null))
    assertEquals("{\"a\": \"x\\ty\",\"b\": 1,\"c\": {\"k\": true},\"f\": function(){},\"n\": null}", json)
    assertEquals("it\\'s", JSONFormatter.escape("it's"))
  }

  test("JSONFormatter escapes double quotes and carriage returns in strings") {
    assertEquals("{\"q\": \"say \\\"hi\\\"\"}", JSONFormatter.build(Map("q" -> "say \"hi\"")))
    assertEquals("\"a\\r\\nb\"", JSONFormatter.quote("a\r\nb"))
  }

  test("list helpers permute, rotate and combine lists") {
    assertEquals(6, ListHelpers.permuteList(List(1, 2, 3)).distinct.size)
    assertEquals(List(List(1, 2, 3), List(2, 3, 1), List(3, 1, 2)), ListHelpers.rotateList(List(1, 2, 3)))
    assertEquals(List(List(1, "a"), List(2, "a"), List(1, "b"), List(2, "b")),
      ListHelpers.cartesian(List(List(1, 2), List("a", "b"))).toList)
    assertEquals(Nil, ListHelpers.cartesian(List(List(1), Nil)).toList)
  }

  test("rich strings give options, slices and split lists") {
    assertEquals(None, "  ".opt())
    assertEquals(Some(" a "), " a ".opt())
    assertEquals(Some(42), " 42 ".toOptInt())
    assertEquals(None, "300".toOptByte())
    assertEquals(Some(2.5), "2.5".toOptDouble())
    assertEquals(("a", "b.c"), "a.b.c".sliceAtFirst('.'))
    assertEquals(("a.b", "c"), "a.b.c".sliceAtLast('.'))
    assertEquals(("", "abc"), "abc".sliceAtLast('.'))
    assertEquals(List("a", "", "b"), "a,,b".splitList(','))
  }

  test("mime types tell archives and the type of their contents") {
    assertTrue(MimeTypes.isArchiveMimeType(MimeTypes.PNG_ZIP))
    assertFalse(MimeTypes.isArchiveMimeType(MimeTypes.ZIP))
    assertEquals(MimeTypes.PNG, MimeTypes.getContents(MimeTypes.PNG_ZIP))
    assertEquals(MimeTypes.ZIP, MimeTypes.getContents(MimeTypes.ZIP))
  }
}
