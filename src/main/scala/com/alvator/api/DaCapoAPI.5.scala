package com.alvator.api

import akka.util.CompactByteString
import com.alvator.arch.{Credentials, LogMessage, Path}
import com.alvator.ask.Replyable

/**
 * The "Ok" messages extend Replyable with their reply type, while AppendContents and the other
 * messages without that suffix expect no typed reply.
 */
object DaCapoAPI {

  // contents are rendered through bs2s rather than printed raw
  case class PutContentsOk(credentials: Credentials, path: Path, contents: CompactByteString, version: Option[ETag])
      extends Replyable[FileMetadata] {

    override def toString: String = s"""PutContentsOk($credentials,$path,${bs2s(contents)},$version)"""
  }

  case class AppendContents(credentials: Credentials, path: Path, contents: CompactByteString) {

    override def toString: String = s"""AppendContents($credentials,$path,${bs2s(contents)})"""
  }

  case class AppendContentsOk(credentials: Credentials, path: Path, contents: CompactByteString, version: Option[ETag])
      extends Replyable[FileMetadata] {

    /**
     * Unlike PutContentsOk, this rendering leaves out version.
     */
    override def toString: String = s"""AppendContentsOk($credentials,$path,${bs2s(contents)})"""
  }

  case class Hide(credentials: Credentials, path: Path)

  case class Show(credentials: Credentials, path: Path)

  /**
   * With permanent left at its default of false, Delete(credentials, path) is the non-permanent
   * form.
   */
  case class Delete(credentials: Credentials, path: Path, permanent: Boolean = false)

  case class DeleteOk(credentials: Credentials, path: Path, permanent: Boolean = false) extends Replyable[LogMessage]

  /**
   * A deleted entry is addressed by a plain name here, not by a Path.
   */
  case class RestoreDeleted(credentials: Credentials, name: String)

  case class RestoreDeletedOk(credentials: Credentials, name: String) extends Replyable[LogMessage]

  case class SetTags(credentials: Credentials, path: Path, tags: Set[String])

  case class GetTaggedFiles(credentials: Credentials, tags: Set[String]) extends Replyable[TagResults]

  case class GetACL(credentials: Credentials, path: Path) extends Replyable[ACLResponse]

  case class GetEffectiveACL(credentials: Credentials, path: Path) extends Replyable[ACLResponse]

  case class SetACL(credentials: Credentials, path: Path, acl: ACL)

  case class SetSearchable(credentials: Credentials, fsName: String, on: Boolean)

}
