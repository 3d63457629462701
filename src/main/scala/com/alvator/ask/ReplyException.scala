/*
 * Marks exceptions, only mixable into Exception subclasses, that ReplyingActor logs when
 * receiveOther throws them.
 */
package com.alvator.ask

trait ReplyException {
  self: Exception =>
}
