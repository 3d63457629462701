/*
 * Defines the immutable message types passed to and from archive actors for importing and
 * exporting content: a sealed ArchiveContent hierarchy for whole files, folders and links, plus
 * start, chunk and end messages that carry one file's bytes in pieces.
 */
package com.alvator.api

import akka.actor.ActorRef
import akka.util.CompactByteString

import com.alvator.arch.{Credentials, LogMessage, Path}
import com.alvator.ask._

object ArchiveAPI {
    val ElxLinkPrefix:       String = "elx.link."
    val ElxHiddenPrefix:     String = "elx.hidden."
    val ElxHiddenLinkPrefix: String = "elx.hiddenlink."

    /**
     * Sealed, so a match over these three case classes is checked for exhaustiveness.
     */
    sealed trait ArchiveContent {
        def path:   Path
        def hidden: Boolean
    }

    case class ArchiveFile(path: Path, hidden: Boolean, bytes: CompactByteString) extends ArchiveContent {
        /**
         * Shows only the byte count, so logging a large file never prints its contents.
         */
        override def toString: String = s"ArchiveFile($path,$hidden,[${bytes.length} bytes])"
    }

    case class ArchiveFolder(path: Path, hidden: Boolean)       extends ArchiveContent

    case class ArchiveLink  (path: Path, hidden: Boolean, target: String) extends ArchiveContent

    case class ArchiveFileStart(path: Path, hidden: Boolean, length: Int, chunks: Int)

    case class ArchiveFileChunk(path: Path, offset: Int, bytes: CompactByteString) {
        /**
         * Same byte-count form as ArchiveFile, keeping chunk logs short.
         */
        override def toString: String = s"ArchiveFileChunk($path,$offset,[${bytes.length} bytes])"
    }

    case class ArchiveFileEnd(path: Path, length: Int)

    /**
     * Pairs the actor that takes import messages with a chunk size.
     */
    case class ImportHandler (handler: ActorRef, chunkSize: Int)

    /**
     * Declared Replyable with ImportHandler as its type parameter.
     */
    case class StartImport   (credentials: Credentials)              extends Replyable[ImportHandler]

    case class Import        (content: ArchiveContent)

    case class ImportFileStart(
        path: Path, hidden: Boolean, length: Int, chunks: Int
    )

    case class ImportFileChunk(path: Path, offset: Int, bytes: CompactByteString)

    case class ImportFileEnd (path: Path, length: Int)

    object ImportCompleted   extends Replyable[LogMessage]

    case class Export        (credentials: Credentials, path: Path)

    case class ExportError   (message: String)

    object ExportCompleted extends Serializable
}
