/*
 * Defines mail data and a SendMail wrapper that carries one Mail as a message.
 */
package com.alvator.api

import akka.util.CompactByteString

object MailAPI {

	case class Mail(from: String,
	                to: List[String],
	                cc: List[String] = Nil,
	                bcc: List[String] = Nil,
	                subject: String,
	                message: String = "",
	                attachments: List[Attachment] = Nil) {
		// Construction throws IllegalArgumentException if to is empty, while cc and bcc may stay
		// empty.
		require(to.nonEmpty)
	}

	case class Attachment(name: String, bytes: CompactByteString, mimeType: String) {
		/**
		 * Prints the byte count instead of the contents, so logged attachments stay short.
		 */
		override def toString(): String = s"Attachment($name,[${bytes.length} bytes],$mimeType)"
	}

	case class SendMail(mail: Mail)
}
