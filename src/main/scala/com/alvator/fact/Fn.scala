/*
 * Defines the aggregate functions, each mapping an input column type to its result type, and finds
 * them by name. Result column labels come from the i18n.ensemble bundle, formatted with the column
 * name. A shared MathContext is read once from a system property, falls back to 8 digits with
 * HALF_EVEN, and is logged when the object initializes.
 */
package com.alvator.fact

import java.math.{MathContext, RoundingMode}
import java.text.MessageFormat
import java.util.ResourceBundle

import Data._

import com.alvator.arch.LoggingHelper2

object Fn extends LoggingHelper2 {
  case class Count(result: java.lang.Long = 0L) extends Fn {
    val name = "Count"
    def resultType(in: Type) = Long
  }
  case class CountDistinct() extends Fn {
    val name = "CountDistinct"
    def resultType(in: Type) = Long
  }
  case class Sum(dt: Type) extends Fn {
    val name = "Sum"
    def resultType(in: Type) = in
  }
  case class Average(dt: Type) extends Fn {
    val name = "Average"
    /**
     * Decimal input stays Decimal, and any other type, Long included, averages to Double.
     */
    def resultType(in: Type) = if (in == Decimal) Decimal else Double
  }
  case class Min() extends Fn {
    val name = "Min"
    def resultType(in: Type) = in
  }
  case class Max() extends Fn {
    val name = "Max"
    def resultType(in: Type) = in
  }
  case class Variance(dt: Type) extends Fn {
    val name = "Variance"
    def resultType(in: Type) = if (Decimal == in) Decimal else Double
  }
  case class StandardDeviation(dt: Type) extends Fn {
    val name = "StandardDeviation"
    def resultType(in: Type) = if (Decimal == in) Decimal else Double
  }
  val ENSEMBLE = ResourceBundle.getBundle("i18n.ensemble")

  private def getString(key: String, args: Object*): String = {
    val pattern = Option(ENSEMBLE getString key).getOrElse("")
    // Doubling apostrophes makes MessageFormat print them literally instead of treating them as
    // quotes, while {0} placeholders still substitute.
    val pat = pattern.replace("'","''");
    MessageFormat.format(pat, args:_*)
  }

  def resultName(fn: Fn, colName: String): String =
    // For Sum this formats key Function.Name.Sum with the column name as argument {0}.
    getString(s"Function.Name.${fn.name}", colName)

  // The system property may override the default precision and rounding
  val MATH_CONTEXT = {
    val ROUNDING_MODE = RoundingMode.HALF_EVEN
    val PRECISION = 8
    try {
      // MathContext(String) expects a form like "precision=16 roundingMode=HALF_UP", and a
      // malformed value throws, so the catch falls back to the default.
      Option(System.getProperty("elx.math.context")) map { x =>
        new MathContext(x)
      } getOrElse (new MathContext(PRECISION, ROUNDING_MODE))
    } catch {
      case e: Exception =>
        log.warn(s"Can't apply elx.math.context:${e}")
        new MathContext(PRECISION, ROUNDING_MODE)
    }
  }

  log.info(s"Math Context defined as: ${MATH_CONTEXT}")

  /**
   * Names match exactly and case-sensitively, and unknown names give None. Only Sum, Average,
   * Variance and StandardDeviation keep dt.
   */
  def lookup(dt: Type, name: String): Option[Fn] = name match {
    case "Count"             => Some(Count())
    case "CountDistinct"     => Some(CountDistinct())
    case "Sum"               => Some(Sum(dt))
    case "Average"           => Some(Average(dt))
    case "Min"               => Some(Min())
    case "Max"               => Some(Max())
    case "StandardDeviation" => Some(StandardDeviation(dt))
    case "Variance"          => Some(Variance(dt))
    case _                   => None
  }
}
sealed trait Fn {
  def name(): String
  def resultType(in: Data.Type): Data.Type
}
