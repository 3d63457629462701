package com.alvator.arch

import scala.annotation.tailrec

/**
 * Matches strings against globs.
 */
object GlobMatcher {
	/**
	 * A recursive algorithm that splits the glob at each star.
	 */
	def matches(s: String, glob: Glob): Boolean = {
		val len = s.length
		// Only the Star placeholder splits the glob. An escaped '*' is compared exactly.
		val idx = glob.content.indexOf(Glob.Star)

		if (idx == 0)
			if (glob.length == 1)
				true
			else {
				val nextGlob = glob.skip(1)
				// A star is tried against every suffix, from the whole string (the empty match) down
				// to the empty suffix.
				def matchesStar(i: Int): Boolean = {
					if (i > len)
						false
					else if (matches(s.substring(i), nextGlob))
						true
					else
						matchesStar(i + 1)
				}

				matchesStar(0)
			}
		else if (idx > 0)
			// The prefix before the star needs at least idx characters.
			if (len < idx)
				false
			else {
				val (head, tail) = glob.split(idx)

				if (! matchesQ(s.substring(0, idx), head))
					false
				else
					matches(s.substring(idx), tail)
			}
		else
			matchesQ(s, glob)
	}

	/**
	 * Only considers question marks, but otherwise compares exactly.
	 */
	def matchesQ(s: String, glob: Glob): Boolean = {
		// With no star left, the lengths must agree. For "abcd" against "a*d", the tail "*d" tries
		// "bcd", "cd" and then "d".
		if (s.length != glob.length)
			false
		else
			(0 until s.length) forall {
				i => glob.content(i) match {
					case Glob.Question => true
					case g => g == s(i)
				}
			}
	}
}
