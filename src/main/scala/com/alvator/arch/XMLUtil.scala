/*
 * Reads scala.xml trees by child tag name, returning an Option, a default, or throwing
 * IllegalArgumentException naming the parent label and missing tag; RichNode offers operator forms
 * of these lookups. Other helpers measure tree shape, turn nodes into UTF-8 bytes or indented
 * text, and flatten nested attribute lists into one MetaData chain.
 */
package com.alvator.arch

import scala.xml._

object XMLUtil {
	def text(e: Node, s: String): Option[String] = {
		val nodes = e \ s
		// Text of all matches is joined, so children <a>x</a><a>y</a> give "xy".
		if (nodes.length == 0) None else Some(nodes.text)
	}

	def textOrElse(e: Node, s: String, alternative: String): String = {
		val nodes = e \ s
		if (nodes.length == 0) alternative else nodes.text
	}

	def textOrFail(e: Node, s: String): String = {
		val nodes = e \ s
		if (nodes.length == 0) throw new IllegalArgumentException("Missing " + e.label + ' ' + s)
		else nodes.text
	}

	// Nesting depth of elements; special nodes (text, comments, ...) count as 0
	def depth(n: NodeSeq): Int = n match {
		case _: SpecialNode => 0
		// For <a><b/>t</a> this is 1 + max(1, 0) = 2.
		case e: Elem => 1 + (0 /: e.child.map(depth(_)))(math.max)
		case s => (0 /: s.iterator.map(depth(_)))(math.max)
	}

	// Number of leaf nodes among all descendants
	def breadth(n: NodeSeq): Int = (n \\ "_").filter(_.child.size == 0).size

	def child(n: Node, name: String): Option[Node] = (n \ name).headOption

	def childOrFail(n: Node, name: String) = (n \ name).headOption.getOrElse(throw new
			IllegalArgumentException("Missing " + n.label + ' ' + name))

	def childOrElse(n: Node, name: String, defaultValue: Node) =
		(n \ name).headOption.getOrElse(defaultValue)

	def childElements(n: Node): Seq[Elem] = n.child.collect({ case e: Elem => e})

	class RichNode(n: Node) {
		def ^(s: String): String = textOrFail(n, s)

		def ^?(s: String): Option[String] = text(n, s)

		def -->(s: String): Node = (n \ s).headOption.getOrElse(throw new
				IllegalArgumentException("Missing " + n.label + ' ' + s))

		def -?>(s: String): Option[Node] = (n \ s).headOption
	}

	def attribute(a: Option[Any]): Option[Text] = a match {
		case Some(s) => Some(Text(s.toString))
		case None => None
	}

	def toBytes(n: Node): Array[Byte] = n.toString.getBytes("UTF-8")

	val prettyPrinter = new PrettyPrinter(10240, 4)

	def prettyPrint(n: Node): String = prettyPrinter.format(n)

	sealed trait Attr

	class BasicAttr(val ns: Option[String], val name: String, val value: String) extends Attr

	class CompositeAttr(val attrs: List[Attr]) extends Attr

	def merge(attrs: List[Attr]): MetaData = {
		attrs match {
			case Nil => Null
			case (h: BasicAttr) :: tail => Attribute(h.ns, h.name, List(Text(h.value)), merge(tail))
			// Nested attributes are spliced ahead of the rest, keeping their order in the chain.
			case (h: CompositeAttr) :: tail => merge(h.attrs ::: tail)
		}
	}
}
