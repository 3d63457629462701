package com.alvator.api

/* =========
 * DaCapoAPI.scala
 * =========
 * Message and type definitions for the DaCapo file/folder API.
 * =========
 */

import akka.actor.ActorRef
import akka.util.CompactByteString
import com.alvator.arch.{Credentials, Domain, LogMessage, MimeType, Path}
import com.alvator.ask.Replyable

/**
 * Top-level definitions for the DaCapo API.
 */
object DaCapoAPI {

  /**
   * Renders only the length, so a 5-byte string shows as "bytes[5]", never its contents.
   */
  implicit def bs2s(bs: CompactByteString): String = s"bytes[${bs.length}]"
  implicit def bs2s(bs: Option[CompactByteString]): String =
    bs map (b => bs2s(b)) getOrElse "None"

  val RepositoryBase = Path("/module/repository/fs")
  val StoreBase      = Path("/module/store/location")
  val TagsBase       = Path("/module/repository/tags")
  val SearchBase     = Path("/module/repository/search")

  val OriginalPath   = "elx.original-path"
  /**
   * Captures year, month and day from names that begin with them followed by an underscore.
   */
  val DatePrefix     = """(\d\d\d\d)-(\d\d)-(\d\d)_.*""".r

  val Classes: List[Class[_ <: Product]] = List(
    classOf[FileStoreInfo],
    classOf[S3StoreInfo],
    classOf[S3BasicAccess]
  )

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


  case class Version(id: String, by: String, ts: Long, len: Int)
  case class Access(by: String, write: Boolean)
  case class ACL(acl: Vector[Access])

  case class ACLResponse(path: Path, acl: Vector[Access], definedAt: Path)
  case class VersionResponse(path: Path, versions: Vector[Version])
  case class FilesWithExtensionResponse(ext: String, files: Vector[Path])
  case class SearchResults(found: Set[FileMetadata])
  case class CleanedCount(value: Int)

  case class FileSystemInfo(store: String, name: String, searchable: Boolean)
  case class FileSystems(fss: Set[FileSystemInfo])

  case class AddFileSystem(credentials: Credentials, fsInfo: FileSystemInfo)
  /**
   * Only the Ok variants and GetFileSystems extend Replyable, which fixes their reply type;
   * AddFileSystem and AddFile declare none.
   */
  case class AddFileSystemOk(credentials: Credentials, fsInfo: FileSystemInfo)
      extends Replyable[FileSystemInfo]

  case class GetFileSystems(credentials: Credentials)
      extends Replyable[FileSystems]

  case class AddFile(credentials: Credentials, path: Path, name: String, initialData: Option[CompactByteString]) {
    /**
     * The generated case-class toString would print initialData through its own toString; this
     * override routes it through bs2s instead. Keep this for every message that carries file
     * bytes.
     */
    override def toString = s"AddFile($credentials,$path,$name,${bs2s(initialData)})"
  }
  case class AddFileOk(credentials: Credentials, path: Path, name: String, initialData: Option[CompactByteString])
      extends Replyable[FileMetadata] {
    override def toString = s"AddFileOk($credentials,$path,$name,${bs2s(initialData)})"
  }

  case class AddTempFileOk(credentials: Credentials, mimeType: MimeType, base: Option[Path],
                           initialData: Option[CompactByteString]) extends Replyable[FileMetadata] {
    override def toString = s"AddTempFileOk($credentials,$mimeType,$base,${bs2s(initialData)})"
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


  /**
   * The "Ok" messages extend Replyable with their reply type, while AppendContents and the other
   * messages without that suffix expect no typed reply.
   */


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



  object Restore {
    case class Reply(value: Either[String, Results])

    case class Results(file: String, info: Backup.Info, count: Int)

    case class GetFullChoices(credentials: Credentials, fs: String) extends Replyable[Choices]
    case class GetIncrementalChoices(credentials: Credentials, fs: String) extends Replyable[Choices]
    case class GetAllChoices(credentials: Credentials) extends Replyable[AllChoices]

    case class Choices(zips: List[String])
    case class AllChoices(full: List[String], incremental: List[String])

    case class Full(credentials: Credentials, fs: String, zip: String) extends Replyable[Reply]
    case class Incremental(credentials: Credentials, fs: String, zip: String) extends Replyable[Reply]
    // Restore the file system as of the timestamp ts, or from just before it
    case class At(credentials: Credentials, fs: String, ts: Long, before: Boolean) extends Replyable[Reply]
  }

  case class FileStoreInfo(name: String, path: String, description: String)
      extends StoreInfo
  case class S3StoreInfo(name: String, bucket: String, path: String,
    access: S3AccessType, description: String) extends StoreInfo
  /**
   * Because the trait is sealed, every access type must be declared in this file.
   */
  sealed trait S3AccessType
  case class S3BasicAccess(accessKey: String, basicKey: String) extends S3AccessType

  object ListStores extends Replyable[Set[String]] with Serializable

  case class GetStores(credentials: Credentials) extends Replyable[Set[StoreInfo]]

  case class SaveStore(credentials: Credentials, info: StoreInfo) extends Replyable[StoreInfo]

  case class DeleteStore(credentials: Credentials, name: String)

  case class CompactStore(credentials: Credentials, storeName: String)
      extends Replyable[CleanedCount]

  import org.json4s._
  import org.json4s.native.JsonMethods._
  import org.json4s.native.JsonParser

  object StoreStorage {
    implicit val formats: Formats =
        // The type hints let read turn JSON back into the abstract StoreInfo. A StoreInfo class
        // that is not listed in Classes gets no hint when written, so it cannot be read back.
        DefaultFormats + new UnprefixedTypeHints(Classes)

    def read(bytes: CompactByteString): StoreInfo = {
      val json = JsonParser.parse(bytes.utf8String)
      // StoreInfo is a trait, so extraction depends on a type hint in the JSON. Input without a
      // hint fails to extract.
      json.extract[StoreInfo]
    }

    def write(obj: Any): CompactByteString = {
      // This uses the same implicit formats as read, so the output carries the hint that read
      // needs.
      val doc = render(Extraction.decompose(obj))
      CompactByteString(org.json4s.native.Printer.compact(doc))
    }
  }


  trait StoreInfo {
    def name: String
    def description: String
  }
}
