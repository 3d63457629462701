/*
 * Failure returned instead of an ask timeout, naming the target path and message.
 */
package com.alvator.ask

class ReplyTimeoutException(msg: String) extends RuntimeException(msg)
