/*
 * Checks how Authentication scopes Credentials: withCredentials binds them to the calling thread
 * for a block and restores the outer ones afterwards, while swingCredentials sets a fallback for
 * threads with none of their own. The last test reads user, group and anonymous principals from a
 * JAAS Subject through SecurityHelper, SecurityUtil and Credentials.names.
 */
package com.alvator.arch.security

import javax.security.auth.Subject

import scala.concurrent.{Await, Future}
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._

import com.alvator.arch.{Credentials, Domain, ServerImpl, Token}
import com.alvator.arch.test.{JUnitRunner, TestSuite}
import org.junit.runner.RunWith

@RunWith(classOf[JUnitRunner])
class SecurityTest extends TestSuite {
  /**
   * bob's fourth flag is true and the server reports him as admin; ann's changePassword flag is
   * read back in the desktop test.
   */
  private val bob = Credentials(Token(Domain("acme"), "t1"), "bob", Set("staff"), true, false)
  private val ann = Credentials(Token(Domain("beta"), "t2"), "ann", Set("sales"), false, false, changePassword = true)

  /**
   * Wraps the given principals in a fresh Subject, the form the helpers read.
   */
  private def subject(principals: java.security.Principal*) = {
    val s = new Subject()
    principals.foreach(s.getPrincipals.add)
    s
  }

  test("security: credentials hold per thread inside withCredentials and the server answers from them") {
    Authentication.withCredentials(bob) {
      assertEquals(bob, Credentials.current())
      assertEquals(Domain("acme"), Authentication.domain)
      val server = new ServerImpl
      assertEquals("bob", server.getUserName())
      assertEquals(List("staff"), server.getGroupNames().toList)
      assertTrue(server.isAdmin())
      // The nested block shadows bob only while it runs; the next line shows bob bound again
      // afterwards.
      Authentication.withCredentials(ann) { assertEquals("ann", Authentication.username) }
      assertEquals("bob", Authentication.username)
      // A named user's names are the user name, each group and "*".
      assertEquals(Set("bob", "staff", "*"), Credentials.current().names)
    }
    // With no credentials bound on this thread, asking for the user name throws.
    intercept[IllegalStateException](Authentication.username)
  }

  test("the desktop credentials serve every thread that has none of its own") {
    // These credentials become the fallback for threads without their own, so a Future on the
    // global pool sees ann.
    Authentication.swingCredentials(ann)
    assertEquals("ann", Await.result(Future(Authentication.username), 5.seconds))
    assertTrue(Authentication.changePassword)
    Authentication.withCredentials(bob) {
      // withCredentials binds bob on this thread only; the pool thread still falls back to ann.
      assertEquals("ann", Await.result(Future(Authentication.username), 5.seconds))
      assertEquals("bob", Authentication.username)
    }
    // An anonymous credential (last flag true) names "anon" and its groups, but neither its user
    // name nor "*".
    assertEquals(Set("anon", "guests"), Credentials(bob.token, "guest", Set("guests"), false, true).names)
  }

  test("names and helpers read a subject's user, groups and anonymity") {
    // The user name is given with surrounding spaces and comes back trimmed.
    val user = subject(new UserPrincipal(" bob "), new GroupPrincipal("staff"), new GroupPrincipal("sales"))
    assertEquals(Some("bob"), SecurityHelper.getUserName(user))
    assertEquals(Set("staff", "sales"), SecurityHelper.getGroupNames(user).toSet)
    assertEquals(Set("bob", "*", "staff", "sales"), Credentials.names(user))
    val anon = subject(new AnonymousPrincipal, new GroupPrincipal("guests"))
    assertTrue(SecurityHelper.isAnon(anon))
    assertEquals(None, SecurityHelper.getUserName(anon))
    assertEquals(Set("guests"), Credentials.names(anon))
    assertEquals("bob", SecurityUtil.getPrincipal(user, classOf[UserPrincipal]).getName)
    // getPrincipal answers null, not an exception, when no principal of the class is present.
    assertNull(SecurityUtil.getPrincipal(anon, classOf[UserPrincipal]))
  }
}
