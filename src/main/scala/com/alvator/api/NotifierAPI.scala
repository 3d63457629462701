/*
 * Defines the message protocol of a notification service as immutable case classes. Requests
 * manage domains, end points, topics and subscribers under given credentials, and further messages
 * carry notifications and their dispatch to lists of subscribers. Requests that extend Replyable
 * name the type of value they expect back. Three store objects turn end points, topics and
 * subscribers into compact UTF-8 JSON byte strings and back. Each store has its own implicit
 * json4s formats, so bytes should be read by the store that wrote them.
 */
package com.alvator.api

import akka.actor.ActorRef
import akka.util.{ByteString, CompactByteString}
import com.alvator.arch.{Credentials, Domain, LoggingHelper2, Message}
import com.alvator.ask.Replyable
import org.json4s.native.JsonMethods.render
import org.json4s.native.JsonParser.parse
import org.json4s.native.Printer.compact
import org.json4s.{DefaultFormats, Extraction, Formats, ShortTypeHints, jvalue2extractable}

object NotifierAPI {
  // Domain operation
  case class StartDomain(domain: Domain)
  case class ForDomain(domain: Domain) extends Replyable[ActorRef]

  // User and ambience operations
  case class AddEndPoint(credentials: Credentials, ep: EndPoint)
  case class DeleteEndPoint(credentials: Credentials, name: String)
  case class DeleteAllEndPoint(credentials: Credentials)
  case class GetEndPoints(credentials: Credentials) extends Replyable[List[EndPoint]]
  case class GetEndPoint(credentials: Credentials, name: String) extends Replyable[EndPoint]

  // EndPoint info
  sealed trait EndPoint {
    def name: String
  }

  case class MailEndPoint(name: String) extends EndPoint

  case class FacebookEndPoint(name: String, userAccessId: String, appID: String, appSecret: String, accessToken: String = "") extends EndPoint

  case class TweetEndPoint(name: String, consumerKey: String, consumerSecret: String, tokenKey: String, tokenSecret: String) extends EndPoint

  // JSON persistence of end points, with short type hints for the concrete classes
  object EndPointStore {
    val Classes = List(
      classOf[TweetEndPoint],
      classOf[FacebookEndPoint],
      classOf[MailEndPoint]
    )

    /**
     * ShortTypeHints makes json4s add a type hint field holding the simple class name, so a
     * MailEndPoint is written with the hint "MailEndPoint". That hint is what lets read choose a
     * concrete class when extracting the sealed trait.
     */
    implicit val formats: Formats = DefaultFormats + ShortTypeHints(Classes)

    /**
     * Decodes the bytes as UTF-8, parses them and extracts through the type hint. Malformed JSON
     * or an unrecognised hint makes json4s throw instead of returning a value.
     */
    def read(bytes: ByteString): EndPoint = parse(bytes.utf8String).extract[EndPoint]
    /**
     * Decomposes the end point into a JSON tree, prints it without whitespace and stores the text
     * as UTF-8 bytes.
     */
    def write(ep: EndPoint): CompactByteString = CompactByteString(compact(render(Extraction.decompose(ep))))
  }

  // User and ambience operations
  case class AddTopic(credentials: Credentials, topic: Topic)
  case class DeleteTopic(credentials: Credentials, name: String)
  case class DeleteAllTopics(credentials: Credentials)
  case class GetTopic(credentials: Credentials, name: String) extends Replyable[Topic]
  case class GetTopics(credentials: Credentials) extends Replyable[List[Topic]]

  object TopicStore extends LoggingHelper2 {
    val Classes = List(
      classOf[Topic]
    )

    /**
     * Topic is a plain case class, so extraction needs no hint to find it. Registering it still
     * adds the hint field to the JSON that write produces.
     */
    implicit val formats: Formats = DefaultFormats + ShortTypeHints(Classes)

    def read(bytes: ByteString): Topic = parse(bytes.utf8String).extract[Topic]
    def write(topic: Topic): CompactByteString = CompactByteString(compact(render(Extraction.decompose(topic))))
  }

  // User and ambience operations
  case class AddSubscriber(credentials: Credentials, topicName: String, subscriber: Subscriber)
  case class DeleteSubscriber(credentials: Credentials, topicName: String, subscriber: Subscriber)
  case class GetSubscribers(credentials: Credentials, topicName: String) extends Replyable[List[Subscriber]]

  // Send notification
  case class SendNotification(credentials: Credentials, notification: Notification)

  /**
   * The filter is a function value, so two of these requests compare equal only when they hold the
   * same function instance as well as equal credentials and notification.
   */
  case class SendNotificationFilter(credentials: Credentials, notification: Notification, filter: List[String] => List[String])

  case class DispatchNotification(notification: Notification, subscribers: List[Subscriber])

  // Notification info
  case class Notification(topic: String, message: NotificationMessage) extends Message

  /**
   * The timestamp default is evaluated as each message is built. Two messages with the same text
   * made in different milliseconds are therefore unequal as case classes.
   */
  case class NotificationMessage(msg: String, timestamp: Long = System.currentTimeMillis())

  // Topic info
  case class Topic(name: String, comment: String)

  // Subscriber info
  sealed trait Subscriber {
    def name: String
  }

  case class EmailSubscriber(name: String, address: String) extends Subscriber

  case class TwitterSubscriber(name: String) extends Subscriber

  case class FacebookSubscriber(name: String) extends Subscriber

  /**
   * The name is a fixed field, so every instance is named "ambience". With no constructor fields,
   * all instances compare equal.
   */
  case class AmbienceEmailUserSubscriber() extends Subscriber {val name: String = "ambience"}

  // JSON persistence of subscribers, with short type hints for the concrete classes
  object SubscriberStore {
    val Classes = List(
      classOf[EmailSubscriber],
      classOf[TwitterSubscriber],
      classOf[FacebookSubscriber]
    )

    implicit val formats: Formats = DefaultFormats + ShortTypeHints(Classes)

    /**
     * Works like the end point reader: it decodes UTF-8, parses, and resolves the concrete
     * subscriber class from its short type hint.
     */
    def read(bytes: ByteString): Subscriber = parse(bytes.utf8String).extract[Subscriber]
    def write(subscriber: Subscriber): CompactByteString = CompactByteString(compact(render(Extraction.decompose(subscriber))))
  }
}
