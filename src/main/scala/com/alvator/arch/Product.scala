/*
 * Pairs a product name with its major version number.
 */
package com.alvator.arch

case class Product(name: String, majorVersion: Int)
