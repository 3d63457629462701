package com.alvator.fact

import com.alvator.arch._
import com.alvator.api.FactAPI

import scala.xml._

object SchemaXml {

  import XMLUtil._
  import FactAPI._

  /** Convert an XML node to a [[Schema]].  The node must conform to the Schema schema.
    *
    * @param node The XML node
    * @return the corresponding Schema
    */
  def apply(node: Node) : Schema = {
    require(node.label == "schema")
    val items = ((node \ "column") map buildSchemaItem).toList
    Schema(items)
  }

  def apply(s: Schema) : Node =
    toXml(s)

  def apply(map: Map[String,ColumnAttributes]) : List[Node] =
    toXml(map)

  def apply(attrs: TableAttributes) : Node =
    toXml(attrs)

  def toXml(s: Schema): Node =
    <schema>
    {s.items map toXml}
    </schema>

  def toXml(si: SchemaItem): Node = {
    <column name={si.name.toString} type={si.dataType.name}>
    {toXml(si.attributes)}
    </column>
  }

  def toXml(map: Map[String,ColumnAttributes]) : List[Node] =
    (map map {
      case (name, attrs) =>
        <attributes name={name}>
      {toXml(attrs)}
      </attributes>
    }).toList

  def toXml(attrs: ColumnAttributes) : List[Node] = {
    val nodes = new scala.collection.mutable.ListBuffer[Node]()
    attrs.comments foreach (c => nodes += <attribute name="Comment" xml:space="preserve">{c}</attribute>)
    attrs.constraint foreach {
      case ColumnAttribute.Nominal(choices) =>
        nodes += <attribute name="Enumeration" type="Nominal">{choices map (choice => <choice value={choice}/>)}</attribute>
      case ColumnAttribute.Ordinal(choices) =>
        nodes += <attribute name="Enumeration" type="Ordinal">{choices map (choice => <choice value={choice}/>)}</attribute>
      case ColumnAttribute.Range(start, stop) =>
        nodes += <attribute name="Range" start={start} stop={stop}></attribute>
      case ColumnAttribute.RegExp(exp) =>
        nodes += <attribute name="RegExp" xml:space="preserve">{exp}</attribute>
    }
    attrs.fk foreach (c => nodes += <attribute name="ForeignKey" table={c.table} column={c.column} sequence={c.seq.toString}></attribute>)
    attrs.format foreach (c => nodes += <attribute name="Format" xml:space="preserve">{c.pattern}</attribute>)
    if (attrs.internal)
      nodes += <attribute name="Internal"></attribute>
    attrs.joinableId foreach(c => nodes += <attribute name="JoinableId">{c}</attribute>)
    if (attrs.nullable)
      nodes += <attribute name="Nullable" nullable="yes"></attribute>
    attrs.pk foreach (c => nodes += <attribute name="PrimaryKey" sequence={c.seq.toString}></attribute>)
    attrs.security foreach {
      case ColumnAttribute.ColumnSecurity(principals) =>
        nodes += <attribute name="ColumnSecurity">{principals.mkString(" ")}</attribute>
      case ColumnAttribute.RowSecurity(principals) =>
        nodes += <attribute name="RowSecurity">{principals.mkString(" ")}</attribute>
    }
    nodes.toList
  }

  def toXml(attrs: TableAttributes) : Node = {
    val nodes = new scala.collection.mutable.ListBuffer[Node]()
    attrs.cdc foreach (c => nodes += <attribute name="CDCTimestamp" insert={c.insert map(Text(_))} update={c.update map(Text(_))} delete={c.delete map(Text(_))}/>)
    nodes += <attribute name="ConnectionCategory" category={attrs.connectionCategory.toString}/>
    attrs.scd foreach {
      case TableAttribute.SCDType1(surrogate) =>
        nodes += <attribute name="SCDType" type="1" surrogate={surrogate}/>
      case TableAttribute.SCDType2(surrogate, validFrom, validThrough) =>
        nodes += <attribute name="SCDType" type="2" surrogate={surrogate} validFrom={validFrom} validThrough={validThrough}/>
    }
    attrs.security foreach (c => nodes += <attribute name="TableSecurity">{c.principals.mkString(" ")}</attribute>)
    if (attrs.staticCache) nodes += <attribute name="StaticCache"/>;
    <table-attributes>
    {nodes.toList}
    </table-attributes>
  }

  def buildSchemaItem(node: Node) : SchemaItem = {
    require(node.label == "column")
    val name = textOrFail(node, "@name")
    val dtString = textOrFail(node, "@type")
    val dt = Data.Type.getInstance(dtString).getOrElse(throw new IllegalStateException("Unknown data type "+dtString))
    val attrs = buildColumnAttrs(node)
    SchemaItem(Identifier.fromString(name), dt, attrs)
  }

  def buildColumnAttrMap(node: Node) : Map[String,ColumnAttributes] =
    (node \ "attributes" map (n => (n^"@name") -> buildColumnAttrs(n))).toMap

  def buildColumnAttrs(node: Node) : ColumnAttributes =
    (node\"attribute").foldLeft(ColumnAttributes()) {case (attrs, n) => buildColumnAttrs(attrs, n)}

  // XXX - clean up this and other build attribute functions
  private def buildColumnAttrs(attrs: ColumnAttributes, node: Node) : ColumnAttributes = {
    require(node.label == "attribute")
    (node^"@name") match {
      case "ColumnSecurity" =>
        val sec = ColumnAttribute.ColumnSecurity(node.text.split(" ").map(_.trim).filter(_.length>0).toList)
        attrs.copy(security=Some(sec))
      case "Comment" | "Comments" =>
        attrs.copy(comments=Some(node.text))
      case "Enumeration" if (node^"@type") == "Ordinal" =>
        val enumOrd = ColumnAttribute.Ordinal((node \ "choice").map(_^"@value").toList)
        attrs.copy(constraint=Some(enumOrd))
      case "Enumeration" if (node^"@type") == "Nominal" =>
        val enumNom = ColumnAttribute.Nominal((node \ "choice").map(_^"@value").toSet)
        attrs.copy(constraint=Some(enumNom))
      case "ForeignKey" =>
        val fk = ColumnAttribute.ForeignKey(node^"@table", node^"@column", (node^?"@sequence").map(_.toInt).getOrElse(0))
        attrs.copy(fk=Some(fk))
      case "Format" =>
        attrs.copy(format=Some(ColumnAttribute.Format(node.text)))
      case "Internal" =>
        attrs.copy(internal=true)
      case "JoinableId" =>
        attrs.copy(joinableId=Some(node.text))
      case "Nullable" =>
        attrs.copy(nullable="yes"==(node^"@nullable"))
      case "PrimaryKey" =>
        val pk = ColumnAttribute.PrimaryKey((node^?"@sequence").map(_.toInt).getOrElse(0))
        attrs.copy(pk=Some(pk))
      case "Range" =>
        val range = ColumnAttribute.Range(node^"@start", node^"@stop")
        attrs.copy(constraint=Some(range))
      case "RegExp" =>
        attrs.copy(constraint=Some(ColumnAttribute.RegExp(node.text)))
      case "RowSecurity" =>
        val sec = ColumnAttribute.RowSecurity(node.text.split(" ").map(_.trim).filter(_.length>0).toList)
        attrs.copy(security=Some(sec))
      case _ =>
        attrs
    }
  }

  def buildTableAttrs(node: Node) : TableAttributes = {
    require(node.label == "table-attributes")
    (node\"attribute").foldLeft(TableAttributes()) {case (attrs, n) => buildTableAttrs(attrs, n)}
  }

  private def buildTableAttrs(attrs: TableAttributes, node: Node) : TableAttributes = {
    require(node.label == "attribute")
    (node^"@name") match {
      case "CDCTimestamp" =>
        // "@create" is accepted as an alternative name for the insert timestamp
        val cdc = TableAttribute.CDCTimestamp((node^?"@insert") orElse (node^?"@create"), node^?"@update", node^?"@delete")
        attrs.copy(cdc=Some(cdc))
      case "ConnectionCategory" =>
        attrs.copy(connectionCategory= (node^"@category").toInt)
      case "SCDType" =>
        (node^"@type") match {
          case "1" =>
            attrs.copy(scd=Some(TableAttribute.SCDType1(node^"@surrogate")))
          case "2" =>
            attrs.copy(scd=Some(TableAttribute.SCDType2(node^"@surrogate", node^"@validFrom", node^"@validThrough")))
        }
      case "TableSecurity" =>
        attrs.copy(security=Some(TableAttribute.Security(node.text.split(" ").map(_.trim).filter(_.length>0).toList)))
      case "StaticCache" =>
        attrs.copy(staticCache=true)
      case _ =>
        attrs
    }
  }

}
