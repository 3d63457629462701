package com.alvator.fact

import scala.xml._

object RecordXml {
  def apply(r: Record): Node =
    <record>
      {r.schema.items.zip(r.data).map { p =>
        <field>{p._1.dataType.encode(p._2).value}</field> }}
    </record>

  def apply(s: Schema, n: Node): Record = {
    require(n.label == "record")
    val data = s.items.zip(n \ "field").map(p => p._1.dataType.decode(Data.EncodedString(p._2.text)))
    Record(s, data.toArray)
  }
}
