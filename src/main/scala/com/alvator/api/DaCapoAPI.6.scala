package com.alvator.api

import com.alvator.arch.{Credentials, Path}
import com.alvator.ask.Replyable

object DaCapoAPI {

  /**
   * Paste replies with this trait, so a paste may answer with any implementation, and each one
   * must define path, canWrite and hidden.
   */
  trait Metadata {
    val path: Path
    val canWrite: Boolean
    val hidden: Boolean
  }

  case class GetVersions(credentials: Credentials,
                         path: Path
                        ) extends Replyable[VersionResponse]

  /**
   * Unlike the Replyable requests, this and DeleteVersion declare no reply type, so a sender has
   * no typed answer to wait for.
   */
  case class RevertToVersion(credentials: Credentials,
                             path: Path,
                             etag: ETag
                            )

  case class DeleteVersion(credentials: Credentials,
                           path: Path,
                           etag: ETag,
                           ts: Option[Long]
                          )

  case class GetFilesWithExtension(credentials: Credentials,
                                   extension: String
                                  ) extends Replyable[FilesWithExtensionResponse]

  case class GetGlobMatch(credentials: Credentials,
                          glob: String
                         ) extends Replyable[GlobResults]

  /**
   * Declares no reply type, like Backup.Delete.
   */
  case class EmptyRecycleBin(credentials: Credentials)

  case class Unzip(credentials: Credentials,
                   path: Path
                  ) extends Replyable[FolderMetadata]

  case class Paste(credentials: Credentials,
                   path: Path,
                   target: Path
                  ) extends Replyable[Metadata]

  case class Search(credentials: Credentials,
                    query: String
                   ) extends Replyable[SearchResults]

  case class CleanTemps(credentials: Credentials,
                        days: Int) extends Replyable[CleanedCount]

  case class CleanUserLogs(credentials: Credentials,
                           days: Int) extends Replyable[CleanedCount]

  case class CleanUnusedFiles(credentials: Credentials,
                              root: Path,
                              notAccessedDuration: Long) extends Replyable[CleanedCount]

  object Backup {

    val Version = 2

    case class Info(
                     mode: String,
                     version: Int,
                     by: String,
                     ts: Long
                   )

    /**
     * Left carries a String and Right the Results, so callers must handle both sides.
     */
    case class Reply(value: Either[String, Results])

    case class Results(file: String, count: Int)

    case class Full(credentials: Credentials,
                    fs: String) extends Replyable[Reply]

    /**
     * Differs from Full only by ageSecs, an Int count of seconds.
     */
    case class Incremental(credentials: Credentials,
                           fs: String,
                           ageSecs: Int) extends Replyable[Reply]

    case class Delete(credentials: Credentials, id: String)

  }

}
