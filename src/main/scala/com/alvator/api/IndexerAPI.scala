/*
 * Holds the immutable messages for an indexing actor: control commands that build, increment,
 * compact, reset or drop an index, requests to index a folder or one file under given credentials,
 * and add, update or delete messages that carry documents made of named fields.
 */
package com.alvator.api

import akka.actor.ActorRef

import com.alvator.arch.{Credentials, Domain, Path}

object IndexerAPI {

  import DaCapoAPI.FileMetadata

  case class StartDomain(domain: Domain)

  case class ElxDocument(fields: Map[String, Field])

  case class Field(name: String, stringValue: String, 
      isStored: Boolean, isTokenized: Boolean) {

    /**
     * Values shorter than 16 characters print whole, so a 15-character value stays intact while a
     * 20-character one prints 12 characters plus "...".
     */
    override def toString(): String = {
      // long values are shortened to their first 12 characters
      def chop(s: String) = if (s.length < 16) s else s.substring(0, 12) + "..."
      s"Field($name,${chop(stringValue)},$isStored,$isTokenized)"
    }
  }

  object BuildIndex extends Serializable
  object IncrementIndex extends Serializable
  object CompactIndex extends Serializable

  case class IndexNow(path: Path, incremental: Boolean)
  case class DropIndex(path: Path)

  case class IndexFolder(creds: Credentials, helper: ActorRef, path: Path, incremental: Boolean)
  case class IndexFile(creds: Credentials, fmd: FileMetadata)
  case class AddDocument(doc: ElxDocument)

  case class UpdateFileIndex(creds: Credentials, fmd: FileMetadata)
  case class UpdateDocument(doc: ElxDocument)
  case class DeleteDocument(path: Path)

  object Reset extends Serializable
}
