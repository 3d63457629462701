/*
 * Supplies a default port number to any class mixing in this trait.
 */
package com.alvator.v2

trait ActorConstants {
	val DefaultPort = 4560
}
