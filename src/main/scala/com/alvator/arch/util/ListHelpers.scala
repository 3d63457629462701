/*
 * Generates permutations by rotating a list and recursing on each rotation's tail, and enumerates
 * cartesian products lazily by decoding a counter into one pick per list.
 */
package com.alvator.arch.util

object ListHelpers {
  def permuteList[T](in: Seq[T]): List[List[T]] = in.toList match {
    case Nil => Nil
    case x :: Nil => List(List(x))
    // Each rotation puts a different element first, so duplicate input elements give duplicate
    // permutations.
    case l => rotateList(l).flatMap {
      case x :: xs => permuteList(xs).map(x :: _)
      case _ => Nil
    }
  }

  def rotateList[T](in: Seq[T]): List[List[T]] = {
    def doIt(in: List[T], cnt: Int): List[List[T]] =
      if (cnt == 0) Nil
      else in match {
          case x :: xs => in :: doIt(xs ::: List(x), cnt - 1)
      }

    doIt(in.toList, in.length)
  }

  def cartesian[T](lists: List[List[T]]): Iterator[List[T]] = new Cartesian(lists)

  private class Cartesian[T](val ll: List[List[T]]) extends Iterator[List[T]] {
    val last = combicount() - 1
    var iter = 0

    override def hasNext = iter <= last
    override def next () = {
      val res = combination(ll, iter)
      iter += 1
      res
    }

    def combicount() = ll.foldLeft(1) { _ * _.length }

    def combination(xx: List[List[T]], i: Int): List[T] = {
      xx match {
        case Nil     => Nil
        // Mixed-radix decoding with the first list varying fastest: for a,b and x,y,z, index 3
        // picks b (3%2), then y (3/2=1); an empty inner list makes last -1, so no results.
        case x :: xs => x(i % x.length) :: combination(xs, i / x.length)
      }
    }
  }
}
