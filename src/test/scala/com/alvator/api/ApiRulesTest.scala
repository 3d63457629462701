package com.alvator.api

import akka.util.CompactByteString
import com.alvator.TestSystem
import com.alvator.api.AuditAPI._
import com.alvator.api.DaCapoAPI.{FileContents, FileContentsIfChanged, PutContents, Version}
import com.alvator.api.RecentFilesAPI.{RecentFile, RecentList}
import com.alvator.api.SchedulerAPI.TriggerStatus
import com.alvator.api.ServiceAPI.{BlankRequest, Response}
import com.alvator.arch.{Credentials, Domain, MimeTypes, Path, Token}
import com.alvator.arch.security.Authentication
import com.alvator.arch.test.{JUnitRunner, TestSuite}
import org.junit.runner.RunWith

@RunWith(classOf[JUnitRunner])
class ApiRulesTest extends TestSuite {
  TestSystem.start("elixir.dacapo.recent-files.count = 3")
  private val creds = Credentials(Token(Domain("acme"), "t"), "bob", Set("staff"), false, false)

  test("API message rules: requests, responses, audit messages, statuses and recent files follow their comments") {
    val req = BlankRequest.copy(path = Path("/a/b/c"), servlet = Path("/s"), params = Map("x" -> Seq("1", "2"), "e" -> Nil),
      bytes = CompactByteString("<r><v>1</v></r>"))
    assertEquals(Some("1"), req.param("x"))
    assertEquals(None, req.param("e"))
    assertEquals("1", (req.bodyXML() \ "v").text)
    val down = req.descend(1)
    assertEquals((Path("/b/c"), Path("/s/a")), (down.path, down.servlet))
    val resp = Response().withHeader("Content-Type", "text/plain").withHeaders(Map("A" -> "1")).withoutHeader("A")
    assertEquals(Map("Content-Type" -> "text/plain"), resp.headers)
    assertEquals("Response: 200 hi", resp.copy(bytes = CompactByteString("hi")).toString)
    assertEquals("Response: 200", Response(bytes = CompactByteString("secret")).toString)
    intercept[IllegalArgumentException](Response(code = 600))
    assertEquals(TriggerStatus.LoggedException, TriggerStatus.Completed + TriggerStatus.LoggedException)
    assertEquals(TriggerStatus.LoggedException, TriggerStatus.LoggedException + TriggerStatus.Completed)
    val files = (1 to 4).map(i => RecentFile(s"/f$i", s"f$i", "text/plain"))
    val list = files.foldLeft(RecentList("bob", Nil))(_ + _) + files(2)
    assertEquals(List("/f3", "/f4", "/f2"), list.files.map(_.path))
  }

  test("audit messages take their domain and user from where each builder says") {
    val component = Component("dacapo", "store")
    assertEquals(AuditMessage("acme", "bob", component, Action(true, "o", "v", "i")),
      new ComponentAuditMessage(component)(creds, Success("o", "v", "i")))
    assertEquals(AuditMessage("acme", "bob", component, Action(false, "o", "v", "i")),
      Authentication.withCredentials(creds) { new AuthAuditMessage(component)(Failure("o", "v", "i")) })
    intercept[IllegalArgumentException](new DomainAuditMessage(Domain("other"), component)(creds, Success("o", "v", "i")))
    assertEquals("other", new DomainAuditMessage(Domain("other"), component)("ann", Success("o", "v", "i")).domain)
  }

  test("construction checks refuse bad mails, internal names and Some(null) data") {
    intercept[IllegalArgumentException](MailAPI.Mail("a@example.org", Nil, cc = List("c@example.org"), subject = "s", message = "m"))
    intercept[IllegalArgumentException](IdentityAPI.GetAdminCredentials(Domain("acme"), "tool"))
    IdentityAPI.Impersonate(Domain("acme"), "bob", "elx.tool")
    assertEquals(List("module", "usergroupdb", "anon"), IdentityAPI.AnonymousSessionPath.parts.reverse)
    intercept[IllegalArgumentException](VivaceAPI.CreateOk(Path("/a"), Some(null)))
    intercept[IllegalArgumentException](VivaceAPI.CreateIfNotExists(Path("/a"), Some(null), true))
    VivaceAPI.CreateIfNotExistsOk(Path("/a"), None, false)
  }

  test("field infos and scheduler XML go to XML and back") {
    val field = UniverseAPI.FieldInfo("sales", "total", "Total", "asc", Some(UniverseAPI.Format("0.00")), "right", "sum")
    assertEquals(field, UniverseAPI.FieldInfo(field.xml()))
    assertEquals(UniverseAPI.FieldInfo("t", "c"), UniverseAPI.FieldInfo(UniverseAPI.FieldInfo("t", "c").xml()))
    val node = <trigger id="1"><name>n</name></trigger>
    assertEquals(node, SchedulerSettings.toXml(SchedulerSettings.toByteString(node)))
  }

  test("file messages show the length of their bytes, never the bytes") {
    val bytes = CompactByteString("12345")
    val v = Version("v1", "bob", 0, 5)
    assertEquals(s"FileContents(/a,$v,bytes[5])", FileContents(Path("/a"), v, bytes).toString)
    assertEquals(s"FileContentsIfChanged(/a,$v,None)", FileContentsIfChanged(Path("/a"), v, None).toString)
    assertFalse(PutContents(creds, Path("/a"), bytes).toString.contains("12345"))
    val tempOk = DaCapoAPI.AddTempFileOk(creds, MimeTypes.DEFAULT, None, Some(bytes)).toString
    assertEquals(("AddTempFileOk(", ",None,bytes[5])"), (tempOk.take(14), tempOk.takeRight(15)))
  }
}
