package com.alvator.api

import akka.util.CompactByteString
import com.alvator.arch.Path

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
}
