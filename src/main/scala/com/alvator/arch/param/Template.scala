package com.alvator.arch.param

/**
 * Text with ${name} placeholders.
 */
case class Template(text: String) {
  private val Placeholder = """\$\{([^}]*)\}""".r

  def substitute(lookup: PartialFunction[String, String]): String = substitute(lookup, None)

  /** A name the lookup lacks takes default, or stays as written when default is None. */
  def substitute(lookup: PartialFunction[String, String], default: Option[String]): String =
    Placeholder.replaceAllIn(text, m => java.util.regex.Matcher.quoteReplacement(
      lookup.lift(m.group(1)).orElse(default).getOrElse(m.matched)))
}
