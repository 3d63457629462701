/*
 * Importing this package brings the typed ask operator into scope for every ActorRef.
 */
package com.alvator

package object ask extends ReplySupport
