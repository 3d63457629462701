/*
 * Tags a message as expecting a reply of type T from the receiving actor.
 */
package com.alvator.ask

trait Replyable[T]
