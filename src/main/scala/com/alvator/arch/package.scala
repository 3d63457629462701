/*
 * Implicit conversions wrap Either, Try, Boolean, XML nodes, files, streams, readers, writers and
 * strings in enriched types, and mergeLR collapses an Either whose two sides share a type. Code in
 * this package, or code that imports it, gets all of these conversions at once.
 */
package com.alvator

import scala.util.Try

package object arch {

  implicit def either2Rich[L,R](o:Either[L,R]):RichEither[L,R] = new RichEither(o)
  implicit def either2Try[T](o:Try[T]):RichTry[T] = new RichTry(o)

  /**
   * Returns whichever side is present, so Left(3) and Right(3) both give 3.
   */
  def mergeLR[R](o:Either[R,R]):R = o match {
    case Left(r)  => r
    case Right(r) => r
  }

  implicit def obj2Rich[T](t:T):RichObject[T] = new RichObject(t)

  import scala.xml.Node
  import XMLUtil.RichNode
  implicit def node2Rich(n:Node) = new RichNode(n)

  import RichBoolean._
  /**
   * Maps each Boolean to one of two fixed values, TrueValue or FalseValue, so no new wrapper is
   * built per call.
   */
  implicit def enrichBoolean(b:Boolean):BooleanValue = if (b) TrueValue else FalseValue

  import java.io.File
  implicit def enrichFile(f: File) = new RichFile(f)

  import java.io.InputStream
  implicit def enrichInputStream(is:InputStream) = new RichInputStream(is)

  import java.io.OutputStream
  implicit def enrichOutputStream(os:OutputStream) = new RichOutputStream(os)

  import java.io.Reader
  implicit def enrichReader(r: Reader) = new RichReader(r)

  import java.io.Writer
  implicit def enrichWriter(w: Writer) = new RichWriter(w)

  import java.io.BufferedReader
  /**
   * Reads every remaining line eagerly, with one recursive call per line, and ends with Nil when
   * readLine returns null, which leaves the reader at its end.
   */
  implicit def br2list(br:BufferedReader):List[String] = br.readLine() match {
    case null => Nil
    case s    => s :: br2list(br)
  }

  implicit def richWrapper(s: String) = new RichString(s)
}
