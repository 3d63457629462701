package com.alvator.api

import akka.util.CompactByteString
import com.alvator.arch.Credentials
import com.alvator.arch.Path
import com.alvator.ask.Replyable

object DaCapoAPI  {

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

  trait Metadata {
    def path: Path
    def canWrite: Boolean
    def hidden: Boolean
  }

  trait StoreInfo {
    def name: String
    def description: String
  }
}
