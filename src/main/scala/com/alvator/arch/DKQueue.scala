package com.alvator.arch

import scala.concurrent.Future

trait DKQueue {
  def put(msg: Message)

  // Get the next message, or None if timeout
  def get(timeout: Int): Future[Option[Message]]

  /**
   * Blocking form of get, returning the message directly instead of a Future.
   */
  def blockingGet(timeout: Int): Option[Message]
}
