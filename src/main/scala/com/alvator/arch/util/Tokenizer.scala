package com.alvator.arch.util

object Tokenizer {
  trait Token {                                         // type of token
    def s(): String
  }
  case class IdentifierToken(s: String) extends Token
  case class NumberToken(s: String) extends Token
  case class CharToken(s:String) extends Token {
    // Only the single-character fallback in next builds these, always from one char.
    require(s.length == 1, "s is " + s)
  }
  case class StringToken(s:String) extends Token

}

/**
 * Iterator over the tokens of the trimmed text; idx is the single cursor that every branch of next
 * advances and remainder reads from.
 */
class Tokenizer(val textIn: String) extends Iterator[Tokenizer.Token] {
  import Tokenizer._
  var idx = 0
  /**
   * Trimming (trailing Unicode spaces too) guarantees every inner whitespace run is followed by a
   * non-whitespace character, so the skip loop in next needs no bounds check.
   */
  val text = textIn.trim.replaceAll("\\p{javaWhitespace}+$", "")
  val len = text.length

  def hasNext: Boolean = idx < len

  /**
   * Call only while hasNext is true, since charAt throws past the end of text.
   */
  def next(): Token = {
    val ch = text.charAt(idx)

    // Skips the whole whitespace run, then recurses to return the token that follows it.
    if (Character.isWhitespace(ch)) {
      idx += 1
      while (Character.isWhitespace(text.charAt(idx)))
        idx += 1
      next()

    } else if (ch == '"') { // simple string, a backslash escapes the next character
      var j = idx + 1
      val sb = new StringBuilder
      while (j < len && text.charAt(j) != '"') {
        if (text.charAt(j) == '\\') {
          j += 1
          if (j < len)
            sb.append(text.charAt(j))
          j += 1
        } else {
          sb.append(text.charAt(j))
          j += 1
        }
      }
      val token = sb.toString
      // Steps past the closing quote; an unterminated string simply runs to the end of text.
      idx = j + 1
      StringToken(token)

    } else if (Character.isJavaIdentifierStart(ch)) {
      var j = idx + 1
      while (j < len && Character.isJavaIdentifierPart(text.charAt(j)))
        j += 1

      val token = text.substring(idx, j)
      idx = j
      IdentifierToken(token)

    } else if (Character.isDigit(ch)) {
      var j = idx + 1
      while (j < len && isDigitOrDot(text.charAt(j)))
        j += 1

      val token = text.substring(idx, j)
      idx = j
      NumberToken(token)

    } else {
      idx += 1
      CharToken(ch.toString)
    }
  }
  /**
   * Reads from the trimmed text, not from textIn.
   */
  def remainder(): String = text.substring(idx)

  private def isDigitOrDot(ch: Char): Boolean = Character.isDigit(ch) || ch == '.'
}
