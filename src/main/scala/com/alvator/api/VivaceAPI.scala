/*
 * Defines the message vocabulary passed between actors for a tree of nodes addressed by Path, plus
 * job queues, message queues and XML import and export. Every type here is an immutable case class
 * or singleton object with no behaviour beyond constructor checks and a custom toString. Requests
 * that mix in Replyable give a reply type from this object as its type argument, such as Exists
 * with ExistsResponse or Export with XMLData. Several requests come in two forms: the Ok form
 * extends Replyable, for example CreateOk with SetDataStatus, and the plain form does not.
 */
package com.alvator.api

import akka.actor.ActorRef
import akka.util.CompactByteString

import com.alvator.arch.Path
import com.alvator.ask.Replyable

object VivaceAPI {

  import com.alvator.arch.LogMessage
  import com.alvator.arch.Domain

  val QueueMapPath = Path("/module/queue-map")

  val DefaultQueue = Path("/queue/job")

  /**
   * Holds nine characters: slash, backslash, newline, carriage return, tab, pipe, colon, asterisk
   * and question mark; nothing in this object checks names against it.
   */
  val DisallowedChars = "/\\\n\r\t|:*?"

  case class ExistsResponse(path: Path, exists: Boolean)

  /**
   * A None in optData is how a reply carries no data for the requested path.
   */
  case class GetDataResponse(path: Path, optData: Option[NodeData])
  case class NodeChildPaths(path: Path, children: Set[String])
  case class NodeChildren(path: Path, children: Vector[NodeData])
  case class NodeData(
    path: Path,
    data: CompactByteString,
    version: Long,
    modified: Long,
    sequence: Long
  ) {

    /**
     * Prints the payload's size instead of its bytes, so a node with 3 bytes of data shows as "[3
     * bytes]" and large payloads stay out of logs.
     */
    override def toString: String =
      s"NodeData($path,[${data.length} bytes],$version,$modified,$sequence)"
  }

  /**
   * Sealed with exactly two cases, so isSuccess gives a plain boolean test without pattern
   * matching.
   */
  sealed trait SetDataStatus {
    def path: Path
    def isSuccess: Boolean
  }

  case class SetDataSuccess(path: Path) extends SetDataStatus {
    override val isSuccess = true
  }

  case class SetDataFail(path: Path) extends SetDataStatus {
    override val isSuccess = false
  }

  sealed trait RenameStatus
  /**
   * Success carries no fields, so it is a single object; failure carries a LogMessage.
   */
  object RenameSuccess extends RenameStatus with Serializable
  case class RenameFail(msg: LogMessage) extends RenameStatus

  object CloseMe extends Serializable

  // Testing message to see if the system is alive
  case class Pong(msg: String)
  object Ping extends Serializable with Replyable[Pong]

  case class MessageStatistics(domain: Domain, queued: Map[String, Int])

  // Request to create a new domain.
  case class CreateDomain(domain: Domain) extends Replyable[ActorRef]

  // Queue Management Requests

  case class CreateQueue(path: Path) extends Replyable[ActorRef]

  // Administrative Requests

  case class Snapshot(name: String)

  // Node requests

  case class Create(path: Path)

  case class CreateOk(
    path: Path, 
    initialData: Option[CompactByteString]
  ) extends Replyable[SetDataStatus] {
    // Runs on construction: None passes, Some(bytes) passes, but Some(null) throws
    // IllegalArgumentException with "requirement failed: Initial data is Some(null)".
    require(
      initialData.isEmpty || initialData.get != null,
      "Initial data is Some(null)"
    )
  }

  case class CreateIfNotExists(
    path: Path, 
    initialData: Option[CompactByteString],
    overwrite: Boolean
  ) {
    // The same Some(null) guard as CreateOk, here on the form that does not extend Replyable.
    require(
      initialData.isEmpty || initialData.get != null,
      "Initial data is Some(null)"
    )
  }

  case class CreateIfNotExistsOk(
    path: Path, 
    initialData: Option[CompactByteString],
    overwrite: Boolean
  ) extends Replyable[SetDataStatus] {
    require(
      initialData.isEmpty || initialData.get != null,
      "Initial data is Some(null)"
    )
  }

  /**
   * Unlike the Create variants above, neither sequential form checks initialData for Some(null).
   */
  case class CreateSequential(
    path: Path, 
    prefix: String, 
    suffix: String, 
    initialData: Option[CompactByteString]
  )

  case class CreateSequentialOk(
    path: Path, 
    prefix: String, 
    suffix: String, 
    initialData: Option[CompactByteString]
  ) extends Replyable[SetDataStatus]

  case class Exists(path: Path) extends Replyable[ExistsResponse]

  case class Rename(path: Path, newName: String)
  case class RenameOk(path: Path, newName: String) extends
    Replyable[RenameStatus]

  case class Touch(path: Path)

  case class Delete(path: Path)

  case class GetData(path: Path) extends Replyable[GetDataResponse]

  case class GetSequential(
    path: Path,
    prefix: String
  ) extends Replyable[GetDataResponse]

  case class SetData(
    path: Path, 
    data: CompactByteString,
    version: Option[Long]
  )

  case class SetDataOk(
    path: Path, 
    data: CompactByteString,
    version: Option[Long]
  ) extends Replyable[SetDataStatus]

  case class AppendData(path: Path, data: CompactByteString)

  case class GetChildPaths(path: Path) extends Replyable[NodeChildPaths]
  case class GetChildren(path: Path) extends Replyable[NodeChildren]
  case class GetDescendents(path: Path) extends Replyable[NodeChildren]

  case class Clone(fromNode: Path, toParent: Path)

  case class WatchContents(path: Path, actor: ActorRef)
  case class UnwatchContents(path: Path, actor: ActorRef)
  case class WatchChildren(path: Path, actor: ActorRef)
  case class UnwatchChildren(path: Path, actor: ActorRef)

  /**
   * Takes a NodeChildren and names NodeChildren again as its reply type.
   */
  case class SetNodesOk(nc: NodeChildren) extends Replyable[NodeChildren]

  // Import / Export

  case class XMLData(xml: String)
  case class ImportStatistics(nodeCount: Int)
  case class Export(path: Path) extends Replyable[XMLData]

  case class Import(
    path: Path,
    data: XMLData
  ) extends Replyable[ImportStatistics]

  // job queue

  type Message = com.alvator.arch.Message

  /**
   * Extends the Message alias declared just above, so a Job can be handled like any other queue
   * message.
   */
  case class Job(retry: Int, handler: ActorRef) extends Message

  case class AddToJobQueue(queueId: String, job: Job)
  case class JobQueued(retry: Int)
  case class JobFinished(retry: Int)
  case class QueueNotFound(retry: Int, path: Path)

  // message queue

  object NoMessageAvailable extends Serializable
  case class GetMessageStatistics(domain: Domain) extends
    Replyable[MessageStatistics]

  case class SendMessage(msg: Message)
  case class ReceiveMessage(timeout: Int)

  /**
   * Holds the requesting actor's reference as a field, so it stays available when this message is
   * handled later.
   */
  case class ReplyNoneIfTimeout(originalSender: ActorRef)
}
