package com.alvator.api

import akka.actor.ActorRef
import akka.util.CompactByteString
import com.alvator.arch.{Domain, Path}
import com.alvator.ask.Replyable

object DaCapoAPI {
  /**
   * Common view of file, folder and link entries, so FolderChildren and GlobResults can hold a mix
   * of them; reach tags, version or target by matching on the concrete class. The trait is not
   * sealed, so the compiler will not flag a match that misses a case.
   */
  trait Metadata {
    /**
     * The children sets use case-class equality over every field, so two entries with the same
     * path but different flags are kept as separate members.
     */
    def path: Path
    def canWrite: Boolean
    def hidden: Boolean
  }

  /**
   * Requests connection to domain
   * @param domain domain to connect to
   * @return Reply should contain an ActorRef for the domain
   */
  case class ForDomain(domain: Domain) extends Replyable[ActorRef]

  /**
   * Start a new domain
   * @param domain domain to start
   */
  case class StartDomain(domain: Domain)

  /**
   * Represents requested file contents
   * @param path Path of file
   * @param version version of file
   * @param bytes contents of file
   */
  case class FileContents(path: Path, version: Version, bytes: CompactByteString) {
    /**
     * Replaces the generated toString so that the bytes are shown through bs2s rather than by the
     * default rendering of CompactByteString.
     */
    override def toString: String =
      s"FileContents($path,$version,${bs2s(bytes)})"
  }

  /**
   * Represents requested file contents if different from cached version
   * @param path Path of file
   * @param version current version of file
   * @param bytes file contents if different from cached version
   */
  case class FileContentsIfChanged(path: Path, version: Version, bytes: Option[CompactByteString]) {
    /**
     * bs2s takes the Option itself here, so both None and Some go through it.
     */
    override def toString: String =
      s"FileContentsIfChanged($path,$version,${bs2s(bytes)})"
  }

  /**
   * Request for file contents in chunks
   * @param path Path of file
   * @param version version of file
   * @param chunks number of chunks in file
   */
  case class GetChunksStart(path: Path, version: Version, chunks: Int)

  /**
   * File chunk
   * @param path Path of file
   * @param offset offset of this chunk
   * @param bytes contents of chunk
   */
  case class FileChunk(path: Path, offset: Int, bytes: CompactByteString) {
    /**
     * Like FileContents, only the bytes field is passed through bs2s; path and offset print as
     * usual.
     */
    override def toString: String =
      s"FileChunk($path,$offset,${bs2s(bytes)})"
  }

  /**
   * Message to handle upload chunks
   * @param path Path of file
   * @param handler ActorRef handling the chunks
   * @param chunkSize size for each upload chunk
   */
  case class PutChunkHandler(path: Path, handler: ActorRef, chunkSize: Int)

  /**
   * Starting chunked upload
   * @param path Path of file
   * @param len total length of file
   * @param chunks number of chunks in upload
   */
  case class PutChunksStart(path: Path, len: Int, chunks: Int)

  /**
   * Represents file metadata
   * @param path Path of file
   * @param canWrite true if writable
   * @param hidden true if hidden
   * @param tags tags for file
   * @param version version of file
   * @param lastAccess time of last access
   * @param properties properties for file
   */
  case class FileMetadata(path: Path, canWrite: Boolean, hidden: Boolean, tags: Set[String],
                          version: Version, lastAccess: Long, properties: Map[String, String]) extends Metadata

  /**
   * Represents folder metadata
   * @param path path of folder
   * @param canWrite true if writable
   * @param hidden true if hidden
   * @param properties properties for folder
   */
  case class FolderMetadata(path: Path, canWrite: Boolean, hidden: Boolean,
                            properties: Map[String, String]) extends Metadata

  /**
   * Represents link metadata
   * @param path path of link
   * @param canWrite true if writable
   * @param hidden true if hidden
   * @param target Path to target
   */
  case class LinkMetadata(path: Path, canWrite: Boolean, hidden: Boolean, target: Path) extends Metadata

  /**
   * Represents results of directory listing
   * @param path path of folder
   * @param children metadata for children of folder
   */
  case class FolderChildren(path: Path, children: Set[Metadata])

  /**
   * Represents results of tag search
   * @param tags tags searched for
   * @param files files with matching tags
   */
  case class TagResults(tags: Set[String], files: Set[FileMetadata])

  /**
   * Represents results of glob search
   * @param glob glob search
   * @param matches metadata matching glob
   */
  case class GlobResults(glob: String, matches: Set[Metadata])

  /**
   * Entity tag
   * @param etag etag for object
   */
  case class ETag(etag: String)
}
