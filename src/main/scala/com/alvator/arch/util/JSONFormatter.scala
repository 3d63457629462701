/*
 * Renders JSON text: maps are sorted by key into pair lists, and each pair gets a quoted key and a
 * value rendered by its runtime type.
 */
package com.alvator.arch.util

object JSONFormatter {
  def build(obj: JSONable): String = obj.toJSON()
  def build(map: Map[String, Any]): String = build(map.toList sortBy { _._1 })

  def build(list: List[(String, Any)]): String =
    (list map build) mkString ("{", ",", "}")

  private def build(pair: (String, Any)): String =
    (quote(pair._1) + ": ") + build(pair._2)

  private def build(any: Any): String = any match {
    case str: String  =>
      // Text starting with function( is emitted as is, without quotes or escaping.
      if (str startsWith "function(")
        str
      else
        quote(str)
    case num: Number  => num.toString
    case bool: Boolean => bool.toString
    case list: List[_] => build(list.asInstanceOf[List[(String, Any)]])
    case map: Map[_, _] => build(map.asInstanceOf[Map[String, Any]])
    case json: JSONable => json.toJSON()
    case _ => "null"
  }

  def quote(s: String) = "\"" + str(s) + "\""

  def str(s: String) =
    // Backslashes are doubled first so the ones added for quotes and control characters are not
    // doubled again.
    s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r")

  def escape(s: String) = s.replace("'", "\\'")

}

trait JSONable {
  def toJSON(): String
}
