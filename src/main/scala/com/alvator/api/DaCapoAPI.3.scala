package com.alvator.api

import akka.util.CompactByteString

import com.alvator.arch._
import com.alvator.ask.Replyable

object DaCapoAPI {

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
    override def toString = s"AddFileTempFileOk($credentials,$mimeType,$base,${bs2s(initialData)})"
  }

}
