package com.alvator.api

/* =========
 * DaCapoAPI.scala
 * =========
 * Message and type definitions for the DaCapo file/folder API.
 * =========
 */

import akka.util.CompactByteString
import com.alvator.arch.{Credentials, LogMessage, Path}
import com.alvator.ask.Replyable

/**
 * Top-level definitions for the DaCapo API.
 */
object DaCapoAPI {

  /** A generic (abstract) description of what all file/folder objects have in common. */
  trait Metadata {
    /** The path naming this entry. */
    def path: Path

    /** Whether the current user can write to this entry. */
    def canWrite: Boolean

    /** Whether the entry is hidden. */
    def hidden: Boolean
  }

  /** A request to create a new folder at a specific path.
    *
    * @param credentials the credentials the client has established.
    * @param path        the path to the new folder, not including the folder.
    * @param name        the name of the folder to be created within the path.
    */
  case class AddFolder(credentials: Credentials, path: Path, name: String)

  /** A request to create a new folder at a specific path, replying with its metadata.
    *
    * @param credentials the credentials the client has established.
    * @param path        the path to the new folder, not including the folder.
    * @param name        the name of the folder to be created within the path.
    */
  case class AddFolderOk(credentials: Credentials, path: Path, name: String)
    extends Replyable[FolderMetadata]

  /** A request to create a new temporary folder, replying with its metadata.
    *
    * @param credentials the credentials the client has established.
    * @param base        the optional base path of the temporary folder.
    */
  case class AddTempFolderOk(credentials: Credentials, base: Option[Path])
    extends Replyable[FolderMetadata]

  /** A request to create a new link to a file at a specific path.
    *
    * @param credentials the credentials the client has established.
    * @param path        the path to the new link, not including the name.
    * @param name        the name to be bound to the link within the path.
    * @param target      the path to the file that should be linked.
    */
  case class AddLink(
                      credentials: Credentials,
                      path: Path,
                      name: String,
                      target: Path)

  /** A request to create the root folders if they don't already exist.
    *
    * @param credentials the credentials the client has established.
    */
  case class EnsureRepositoryRootsExist(credentials: Credentials)

  /** Requests for the descriptions of the file/folder with the path. */
  case class GetMetadata(credentials: Credentials, path: Path)
    extends Replyable[Metadata]

  /** A request to rename the target of the path.
    *
    * @param credentials the credentials the client has established.
    * @param path        the path of the entity to rename.
    * @param name        the new name to be bound to the entity.
    */
  case class Rename(credentials: Credentials, path: Path, name: String)

  /** A request to rename the target of the path, replying with a log message.
    *
    * @param credentials the credentials the client has established.
    * @param path        the path of the entity to rename.
    * @param name        the new name to be bound to the entity.
    */
  case class RenameOk(credentials: Credentials, path: Path, name: String)
    extends Replyable[LogMessage]

  /** Requests for the contents of the folder at the path. */
  case class GetChildren(
                          credentials: Credentials,
                          path: Path)
    extends Replyable[FolderChildren]

  /** A specific file contents request, with an optional version tag.
    *
    * @param credentials    The [[com.alvator.arch.Credentials]] for the user making the request.
    * @param path           The [[com.alvator.arch.Path]] of the file to get contents for.
    * @param version        The [[ETag]], or `None` if this is a fresh request.
    * @param internal       Whether the request is internal to the server.
    */
  case class GetContents(
                          credentials: Credentials,
                          path: Path,
                          version: Option[ETag],
                          internal: Boolean = false)
    extends Replyable[FileContents]

  /** A specific file contents request that reads content in chunks.
    *
    * @param credentials    The [[com.alvator.arch.Credentials]] for the user making the request.
    * @param path           The [[com.alvator.arch.Path]] of the file to get contents for.
    * @param version        The [[ETag]], or `None` if this is a fresh request.
    * @param internal       Whether the request is internal to the server.
    */
  case class GetChunkedContents(
                          credentials: Credentials,
                          path: Path,
                          version: Option[ETag],
                          internal: Boolean = false)

  /** A specific file contents request that sends contents only if they have changed.
    *
    * @param credentials    The [[com.alvator.arch.Credentials]] for the user making the request.
    * @param path           The [[com.alvator.arch.Path]] of the file to get contents for.
    * @param since          The [[ETag]] to check against.
    */
  case class GetContentsIfChanged(
                                   credentials: Credentials,
                                   path: Path,
                                   since: ETag)
    extends Replyable[FileContentsIfChanged]

  /** A specific file write request.
    *
    * @param credentials    The [[com.alvator.arch.Credentials]] for the user making the request.
    * @param path           The [[com.alvator.arch.Path]] of the file to write contents for.
    * @param contents       The contents to write to the file.
    */
  case class PutContents(
                          credentials: Credentials,
                          path: Path,
                          contents: CompactByteString) {
    /**
     * Only toString is overridden. Equality, hashCode and copy still come from the case class, so
     * two requests with the same contents stay equal whatever this text shows. The format keeps
     * the default case-class shape, "PutContents(credentials,path,...)" with no spaces after the
     * commas, so the output reads like the other messages. The contents pass through bs2s rather
     * than the default rendering of the CompactByteString.
     */
    override def toString: String = s"PutContents($credentials,$path,${bs2s(contents)})"
  }

  /** An initial file write request to the chunk handler.
    *
    * @param credentials    The [[com.alvator.arch.Credentials]] for the user making the request.
    * @param path           The [[com.alvator.arch.Path]] of the file to write contents for.
    */
  case class PutChunkedContents(
                                 credentials: Credentials,
                                 path: Path)
    extends Replyable[PutChunkHandler]

  /** A request to append to an existing file.
    *
    * @param credentials    The [[com.alvator.arch.Credentials]] for the user making the request.
    * @param path           The [[com.alvator.arch.Path]] of the file to write contents for.
    */
  case class AppendChunkedContents(
                                    credentials: Credentials,
                                    path: Path) extends Replyable[PutChunkHandler]

}
