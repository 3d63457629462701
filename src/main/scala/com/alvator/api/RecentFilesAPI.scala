/*
 * Messages and data for a per-user recent-files list, capped at a length read once from the actor
 * system's configuration when this object is first used.
 */
package com.alvator.api

import akka.actor.ActorSystem

import com.alvator.arch.{Credentials, Elixir, Path}
import com.alvator.ask.Replyable

object RecentFilesAPI {
  val config = Elixir.get(classOf[ActorSystem]).settings.config.getConfig("elixir.dacapo.recent-files")
  val RecentFilesCount = config.getInt("count")

  sealed trait Message
  case class GetRecentFiles(credentials: Credentials) extends Replyable[RecentList] with Message
  case class AddRecentFile(credentials: Credentials, path: Path) extends Message
  case class ClearRecentFiles(credentials: Credentials) extends Message

  case class RecentList(username: String, files: List[RecentFile]) {
    // puts s in front, removing any earlier entry equal to it
    def + (s: RecentFile) =
      // With a count of 3 and files b, a, c, adding a filters to b, c, takes two and gives a, b,
      // c; a count below 1 leaves only s.
      RecentList(username, s :: files.filter(f => f != s).take(RecentFilesCount - 1))
  }
  case class RecentFile(path: String, name: String, mimeType: String)
}
