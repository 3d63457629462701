package com.alvator.arch.util

import scala.collection.mutable.ListBuffer

object DateTimeTokenizer {

  case class TokenType (id : Int)
  object TokenType {
    val Year       = TokenType(1)
    val Month      = TokenType(2)
    val Day        = TokenType(3)
    val Hours      = TokenType(4)
    val Minutes    = TokenType(5)
    val Seconds    = TokenType(6)
    val Text       = TokenType(8)
    val AmPm       = TokenType(9)
    val DayOfWeek  = TokenType(10)
    val WeekOfYear = TokenType(11)
  }
  case class Token (tokType : TokenType, token : String) {
    lazy val length: Int = token.length
  }

  val Delimiter = Token(TokenType.Text, "'")

  /**
   * For example, "yyyy-MM" gives Year("yyyy"), Text("-") and Month("MM").
   */
  def tokenize(s: String): List[Token] = {
    val buff = new ListBuffer[Token]
    tokenize(s, 0, 0, 0, buff)
    coalesceLiterals(buff.toList)
  }

  // groups runs of the same character into tokens
  def tokenize(s: String, start: Int, pos: Int, last: Char, buff: ListBuffer[Token]) {
    if (pos < s.length) {
      val ch = s.charAt(pos)
      // A last of 0 means nothing has been read yet, so the first character never closes a token.
      if (ch != last && last != 0) {
        buff += buildLast(s, start, pos)
        tokenize(s, pos, pos + 1, ch, buff)
      } else
        tokenize(s, start, pos + 1, ch, buff)
    } else if (last != 0) {
      buff += buildLast(s, start, pos)
    }
  }

  def buildLast(s: String, start: Int, pos: Int): Token = {
    val tokType = s.charAt(start) match {
      case 'y' => TokenType.Year
      case 'M' => TokenType.Month
      case 'd' => TokenType.Day
      case 'H' => TokenType.Hours
      case 'h' => TokenType.Hours
      case 'm' => TokenType.Minutes
      case 's' => TokenType.Seconds
      case 'a' => TokenType.AmPm
      case 'e' => TokenType.DayOfWeek
      case 'E' => TokenType.DayOfWeek
      case 'w' => TokenType.WeekOfYear
      case _   => TokenType.Text
    }
    Token(tokType, s.substring(start, pos))
  }

  def coalesceLiterals(list: List[Token]): List[Token] = {
      list match {
        case Nil                                => Nil
        // A lone quote opens a literal. Every token up to the next lone quote is joined as text, even
        // pattern letters, so "'at'" gives Text("at"), and a doubled quote inside gives one quote.
        // With no closing quote, the rest becomes literal.
        case `Delimiter` :: tail                => {
                                                     val (contents, rest) = splitWhile(tail, { _ != Delimiter }) 
                                                     joinText(unescape(contents.map(_.token).mkString),
                                                       (if (rest == Nil) Nil else coalesceLiterals(rest.tail)))
                                                   }
        // A doubled quote forms its own run "''", which is not Delimiter, so it lands here as one
        // quote. Adjacent text runs and literals merge into a single token.
        case Token(t, txt) :: tail if(t == TokenType.Text) => joinText(unescape(txt), coalesceLiterals(tail))
        case head :: tail                       => head :: coalesceLiterals(tail)
      }
   }

  def unescape(s: String) = s.replace("''", "'")

  def joinText(txt: String, rest: List[Token]): List[Token] = rest match {
    case Token(TokenType.Text, more) :: after => Token(TokenType.Text, txt + more) :: after
    case _                                    => Token(TokenType.Text, txt) :: rest
  }

  def splitWhile(list: List[Token], fn: Token => Boolean): (List[Token], List[Token]) = {
    val idx = list.prefixLength(fn)
    list.splitAt(idx)
  }
}
