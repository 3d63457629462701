package com.alvator.arch

/**
 * Declares no members, so extending it only adds a shared supertype.
 */
trait Message
