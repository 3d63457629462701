package com.alvator.arch

import java.io.File
import java.nio.file.Files

import com.alvator.arch.test.{JUnitRunner, TestSuite}
import com.alvator.stubs.MemoryDomainKeeper
import org.junit.runner.RunWith

@RunWith(classOf[JUnitRunner])
class DomainBackupTest extends TestSuite {
  private val dir = Files.createTempDirectory("domain").toFile
  java.lang.System.setProperty("user.home", dir.getPath)
  private def file(name: String, text: String): File = {
    val f = new File(dir, name)
    f.getParentFile.mkdirs()
    Files.write(f.toPath, text.getBytes("UTF-8"))
    f
  }
  private def text(dk: DomainKeeper, path: String) = dk.getText(Path(path))

  private def sample(): MemoryDomainKeeper = {
    val dk = new MemoryDomainKeeper("acme")
    dk.setText(Path("/config/name"), "Acme & Co")
    dk.setText(Path("/config/settings"), """{"a":1}""")
    dk.setText(Path("/config/layout"), "<layout><cell x=\"1\"/></layout>")
    dk.setData(Path("/config/[logo]"), Array[Byte](0, 1, 2, -1))
    dk.create(Path("/empty"), None, false)
    dk
  }

  test("domain backup and restore: the domain written as XML loads back into an emptied domain") {
    val dk = sample()
    val backup = new File(dir, "acme.domain")
    new DomainHelper(dk).backup(backup)
    val xml = scala.xml.XML.loadFile(backup)
    assertEquals("acme", (xml \ "@source").text)
    def data(name: String) = (xml \\ "node").find(n => (n \ "@name").text == name).get.child.filter(_.label != "#PCDATA")
    assertEquals(List("text" -> "Acme & Co"), data("name").map(n => n.label -> n.text).toList)
    assertEquals(List("text" -> """{"a":1}"""), data("settings").map(n => n.label -> n.text).toList)
    assertEquals("1", (xml \\ "markup" \ "layout" \ "cell" \ "@x").text)
    assertEquals("AAEC/w==", (xml \\ "binary").text)

    dk.setText(Path("/stray"), "gone after restore")
    assertTrue(new DomainHelper(dk).restore(backup).isRight)
    assertEquals(Some("Acme & Co"), text(dk, "/config/name"))
    assertEquals(Some("""{"a":1}"""), text(dk, "/config/settings"))
    assertEquals("1", (dk.getXML(Path("/config/layout")).get \ "cell" \ "@x").text)
    assertEquals(List[Byte](0, 1, 2, -1), dk.getData(Path("/config/[logo]")).get.toList)
    assertTrue(dk.exists(Path("/empty")))
    assertFalse(dk.exists(Path("/stray")))
    val saved = new File(dir, ".ambience/restore").listFiles
    assertEquals(1, saved.length)
    assertTrue(new String(Files.readAllBytes(saved(0).toPath), "UTF-8").contains("gone after restore"))
  }

  test("restore follows includes, requires with defaults, substitution, sequential, merge and delete nodes") {
    val dk = sample()
    file("parts/colours.node", """<dom:node xmlns:dom="http://www.alvator.com/Domain" version="2" name="colours">
      <dom:node name="main" value="${elx.test.colour}" substitute="true"/></dom:node>""")
    file("parts/notes.txt", "domain ${domain}, timeout ${elixir.vivace.timeout}, ${unknown}, home ${user}")
    val domainFile = file("acme2.domain", """<dom:domain xmlns:dom="http://www.alvator.com/Domain" version="2">
      <dom:require defined="elx.test.colour" default="blue"/>
      <dom:node name="config">
        <dom:include file="parts/colours.node"/>
        <dom:node name="notes" file="parts/notes.txt" substitute="true"/>
        <dom:node name="json"><dom:json substitute="true">{ "d" : "${domain}" }</dom:json></dom:node>
        <dom:node name="job" sequential="true" value="first"/>
        <dom:node name="job" sequential="true" value="second"/>
      </dom:node>
      <dom:node name="config" merge="true"><dom:node name="extra" value="x"/></dom:node>
      <dom:node name="empty" delete="true"/>
    </dom:domain>""")
    assertTrue(new DomainHelper(dk).restore(domainFile).isRight)
    assertEquals(Some("blue"), text(dk, "/config/colours/main"))
    assertEquals(Some("domain acme, timeout 5s, ${unknown}, home ${user}"), text(dk, "/config/notes"))
    assertEquals(Some("""{"d":"acme"}"""), text(dk, "/config/json"))
    assertEquals(List("first", "second"), dk.getChildren(Path("/config")).filter(_.startsWith("job")).map(c => text(dk, "/config/" + c).get))
    assertEquals(Some("x"), text(dk, "/config/extra"))
    assertFalse(dk.exists(Path("/empty")))
    assertFalse(dk.exists(Path("/config/name")))
  }

  test("a malformed file leaves the domain as it was; an undefined parameter, an outside file or a broken include is refused") {
    val dk = sample()
    assertTrue(new DomainHelper(dk).restore(file("bad.domain", "<not closed")).isLeft)
    assertEquals(Some("Acme & Co"), text(dk, "/config/name"))
    val missing = file("missing.domain", """<dom:domain xmlns:dom="http://www.alvator.com/Domain" version="2">
      <dom:require defined="elx.test.undefined"/></dom:domain>""")
    intercept[IllegalArgumentException](new DomainHelper(dk).restore(missing))
    val outside = file("sub/outside.domain", """<dom:domain xmlns:dom="http://www.alvator.com/Domain" version="2">
      <dom:include file="../acme2.domain"/></dom:domain>""")
    intercept[IllegalArgumentException](new DomainHelper(dk).restore(outside))
    file("parts/broken.node", "<not closed")
    val include = file("include.domain", """<dom:domain xmlns:dom="http://www.alvator.com/Domain" version="2">
      <dom:include file="parts/broken.node"/></dom:domain>""")
    intercept[IllegalArgumentException](new DomainHelper(dk).restore(include))
    val includeNode = file("include.node", """<dom:node xmlns:dom="http://www.alvator.com/Domain" version="2">
      <dom:include file="parts/broken.node"/></dom:node>""")
    assertTrue(new DomainHelper(dk).importNode(includeNode, Path(Nil)).isLeft)
  }

  test("a node exports to a file or XML and imports under another parent") {
    val dk = sample()
    val helper = new DomainHelper(dk)
    val exported = new File(dir, "config.node")
    helper.exportNode(Path("/config"), exported)
    dk.create(Path("/copy"), None, false)
    assertTrue(helper.importNode(exported, Path("/copy")).isRight)
    assertEquals(Some("Acme & Co"), text(dk, "/copy/config/name"))
    assertEquals(List[Byte](0, 1, 2, -1), dk.getData(Path("/copy/config/[logo]")).get.toList)
    assertEquals(Left("Parent /nowhere/deep does not exist"), helper.importNode(exported, Path("/nowhere/deep")))

    val xml = <dom:node xmlns:dom="http://www.alvator.com/Domain" version="2"><dom:node name="a" value="1"><dom:node name="b"/></dom:node></dom:node>
    assertEquals(2, helper.importNode(xml, Path("/copy")))
    assertEquals(Some("1"), text(dk, "/copy/a"))
    assertTrue(dk.exists(Path("/copy/a/b")))
  }

  test("remove deletes what a file names but keeps the safe top-level nodes") {
    val dk = sample()
    dk.setText(Path("/module/x"), "kept")
    dk.setText(Path("/queue/q1"), "a")
    val xml = <dom:domain xmlns:dom="http://www.alvator.com/Domain" version="2">
      <dom:node name="config"/><dom:node name="module"/><dom:node name="q" sequential="true"/></dom:domain>
    dk.createSequentialOk(Path(Nil), "q", None)
    new DomainHelper(dk).remove(new File(dir, "remove.domain"), xml)
    assertFalse(dk.exists(Path("/config")))
    assertEquals(Some("kept"), text(dk, "/module/x"))
    assertEquals(List("empty", "module", "queue"), dk.getChildren(Path(Nil)))
  }
}
