package org.json4s

/**
 * Hints each listed class by its simple name: a nested class A$B is hinted as B.
 */
class UnprefixedTypeHints(val hints: List[Class[_]]) extends TypeHints {
  def hintFor(clazz: Class[_]): String = clazz.getName.split('.').last.split('$').last

  def classFor(hint: String): Option[Class[_]] = hints.find(hintFor(_) == hint)
}

/**
 * Hints each listed class by the prefix followed by its simple name.
 */
case class FixedPrefixTypeHints(prefix: String, classes: List[Class[_]]) extends UnprefixedTypeHints(classes) {
  override def hintFor(clazz: Class[_]): String = prefix + super.hintFor(clazz)
}
