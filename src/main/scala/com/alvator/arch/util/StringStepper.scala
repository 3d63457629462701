package com.alvator.arch.util

class StringStepper(
  input: String
) {
  val characters = input.toCharArray
  val length = characters.length
  private var index: Int = 0

  /** Current character, or '\u0000' past the end. */
  def getChar(): Character = (if (index >= length) '\u0000' else characters(index))

  def atEnd(): Boolean = (index >= length)

  def advance() { advance(1) }

  def advance(offset: Integer) {
    val newIndex = index + offset
    index = if (newIndex < length) newIndex else length
  }

  def getString(): String = input

  def substring(start: Int, stop: Int): String = (
    new java.lang.String(characters, start, stop - start)
  )

  def charAt(index: Int): Character = characters(index)

  def getIndex(): Int = index

  def eatWhite() {
    var char = getChar

    while ((char == '\r') || (char == '\n') || (char == ' ') || (char == '\t')) {
      advance
      char = getChar
    }
  }

  def upTo(test: Character): String = {
    val stringBuilder = new scala.StringBuilder
    var char = getChar

    while (char != test && char != '\u0000') {
      stringBuilder append char
      advance
      char = getChar
    }

    stringBuilder.toString
  }

  def skipTo(test: Character) {
    var char = getChar

    while (char != test && char != '\u0000') {
      advance
      char = getChar
    }
  }

  def remainder(): String = (
    new java.lang.String(characters, index, length - index)
  )

}
