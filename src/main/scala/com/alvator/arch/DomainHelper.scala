package com.alvator.arch

import java.io.{ByteArrayInputStream, File}

import javax.xml.parsers.SAXParserFactory

import org.apache.commons.codec.binary.Base64
import org.joda.time.format.ISODateTimeFormat
import org.json4s.JsonAST.JValue
import org.json4s.native.{JsonMethods, JsonParser}

import scala.util.control.Exception.allCatch
import scala.xml._

object DomainHelper extends LoggingHelper2 {
  val Namespace = "http://www.alvator.com/Domain"
  val Version = "2"

  def restoreFile(ext: String): File = {
    val home     = new File(java.lang.System.getProperty("user.home"))
    val ambience = new File(home, ".ambience")
    val restore  = new File(ambience, "restore")

    restore.mkdirs()
    new File(restore, timeStamp() + ext)
  }

  def timeStamp(): String = {
    val df = ISODateTimeFormat.basicDate()
    val tf = ISODateTimeFormat.basicTimeNoMillis()
    val now = System.currentTimeMillis

    df.print(now) + "-" + tf.print(now)
  }

  def outputFile(xml: Elem, file: File): Unit = {
    ARM.run {arm =>
      val writer      = arm.manage(file.output.buffered.utf8)
      val pp          = new PrettyPrinter(Integer.MAX_VALUE, 4)
      writer.write("<?xml version=\"1.0\"?>\n\n")
      writer.write(pp.format(xml))
    }
  }

  def loadFile(file: File): Either[Throwable, Elem] = {
    ARM.run {arm =>
      val is = arm.manage(file.input.buffered)

      allCatch.either {
        // parse without resolving external entities or DTDs
        val factory = SAXParserFactory.newInstance()
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        XML.withSAXParser(factory.newSAXParser()).load(is)
      }
    }
  }

  sealed abstract class DataType {
    def xml(): Option[Node] = None
    def store(dk: DomainKeeper, path: Path): Unit
  }

  case class Binary(data: Array[Byte]) extends DataType {
    def this(s: String) {this(Base64.decodeBase64(s))}

    override def xml(): Option[Node] = {
      if (data.length > 0) {
        Some(<dom:binary>{Base64.encodeBase64String(data)}</dom:binary>)
      } else None
    }

    override def store(dk: DomainKeeper, path: Path): Unit = {dk.setData(path, data)}
  }

  case class Json(data: Array[Byte], substituteFlag: Boolean) extends DataType {
    def this(s: String, substituteFlag: Boolean) {this(bytes(s), substituteFlag)}

    override def xml(): Option[Node] = {
      if (data.length > 0) {
        Some(<dom:json xml:space="preserve">{new String(data, "UTF-8")}</dom:json>)
      } else None
    }

    override def store(dk: DomainKeeper, path: Path): Unit = {
      val raw = new String(data, "UTF-8")
      val text = if (substituteFlag) substitute(dk, raw) else raw

      try {
        val json: JValue = JsonParser.parse(text)
        val compact = org.json4s.native.Printer.compact(JsonMethods.render(json))

        dk.setText(path, compact)
      }
      catch {
        case ex: Exception =>
          log.error(s"Unable to write json to $path", ex)
          log.error(text)
          throw ex
      }
    }
  }

  case class Markup(node: Elem, substituteFlag: Boolean) extends DataType {
    override def xml(): Option[Node] = Some(<dom:markup>{node}</dom:markup>)

    override def store(dk: DomainKeeper, path: Path): Unit = {
      if (substituteFlag) {
        dk.setText(path, substitute(dk, stripNamespace(node).toString()))
      }
      else {
        dk.setXML(path, stripNamespace(node))
      }
    }
  }

  case class Text(data: Array[Byte], substituteFlag: Boolean) extends DataType {
    def this(s: String, substituteFlag: Boolean) {this(bytes(s), substituteFlag)}

    override def xml(): Option[Node] = {
      if (data.length > 0) {
        Some(<dom:text xml:space="preserve">{new String(data, "UTF-8")}</dom:text>)
      } else None
    }

    override def store(dk: DomainKeeper, path: Path): Unit = {
      if (substituteFlag) {
        dk.setText(path, substitute(dk, new String(data, "UTF-8")))
      }
      else{
        dk.setData(path, data)
      }
    }
  }

  def bytes(s: String): Array[Byte] = s.getBytes("UTF-8")

  def substitute(dk: DomainKeeper, s: String): String = {
    import param._

    Template(s).substitute(lookupMap(dk), None)
  }

  def lookupMap(dk: DomainKeeper): PartialFunction[String, String] = {
    import param._
    import scala.collection.JavaConversions._

    val predefined: PartialFunction[String, String] = {case "domain" => dk.domain.name}

    predefined.orElse(ConfigLookup()).orElse(java.lang.System.getProperties)
  }

  def isBinary(name: String): Boolean = {
    name.startsWith("[") && name.endsWith("]")
  }

  // data starting with '<' is kept as markup when it parses as XML, otherwise as text
  def dataType(name: String, data: Array[Byte]): DataType = {
    if      (isBinary(name)) {Binary(data)}
    else if (data.startsWith(Array('<'.toByte))) {
      allCatch.opt
      {
        // parse without resolving external entities or DTDs
        val factory = SAXParserFactory.newInstance()
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        XML.withSAXParser(factory.newSAXParser()).load(new ByteArrayInputStream(data))
      }.map(Markup(_, false)).getOrElse(Text(data, false))
    }
    else {Text(data, false)}
  }

  def stripNamespace(node: Node): Node = node match {
    case e: Elem  => e.copy(scope = TopScope, child = e.child.map(stripNamespace))
    case n => n
  }
}

class DomainHelper(val dk: DomainKeeper) extends LoggingHelper {
  def backup(file: File): Unit = {
    info(s"creating backup ${file.getCanonicalPath}")

    val builder  = new Builder(dk)
    val xml =
    <dom:domain xmlns:dom={DomainHelper.Namespace} version={DomainHelper.Version} source={dk.domain.name}>
      { dk.getChildren(Path(Nil)).sorted.flatMap(builder.build(_)) }
    </dom:domain>

    DomainHelper.outputFile(xml, file)
  }

  def restore(file: File): Either[String, Elem] = {
    backup(DomainHelper.restoreFile(".domain"))
    info(s"restoring ${file.getCanonicalPath}")

    DomainHelper.loadFile(file) match {
      case Right(xml)  => {
        require(xml.label == "domain")
        dk.getChildren(Path(Nil)).foreach(s => dk.delete(Path(List(s))))
        load(file, xml)
        Right(xml)
      }
      case Left(ex)     => Left("restore error, " + ex.getMessage)
    }
  }

  def load(file: File, xml: Elem): Unit = {
    require(XMLUtil.textOrFail(xml, "@version") == DomainHelper.Version)
    info(s"loading ${file.getCanonicalPath}")

    val loader = new Loader(file, dk, xml)
    loader.process()

  }

  def remove(file: File, xml: Elem): Unit = {
    require(XMLUtil.textOrFail(xml, "@version") == DomainHelper.Version)
    info(s"removing ${file.getCanonicalPath}")

    val remover = new Remover(file, dk, xml)
    remover.process()
  }

  def exportNode(path: Path, file: File): Unit = DomainHelper.outputFile(exportNode(path), file)

  def exportNode(path: Path): Elem = {
    val builder  = new Builder(dk)
      val name = path.name

      <dom:node xmlns:dom={DomainHelper.Namespace} version={DomainHelper.Version} source={dk.domain.name} origin={path.toString}>
        {builder.node(name, path)}
    </dom:node>
  }

  def importNode(file: File, parent: Path): Either[String, Elem] = {
    if(!dk.exists(parent))
      Left("Parent " + parent + " does not exist")
    else {
      DomainHelper.loadFile(file) match {
        case Right(xml)  => {
          require(xml.label == "node")
          require(XMLUtil.textOrFail(xml, "@version") == DomainHelper.Version)
          try {
            val loader = new Loader(file, dk, xml)
            loader.process(parent)
            Right(xml)
          } catch {
            case ex: Exception => Left("import loader error, " + ex.getMessage)
          }
        }
        case Left(ex)     => Left("import error, " + ex.getMessage)
      }
    }
  }

  def importNode(xml: Elem, parent: Path): Int = {
    require(xml.label == "node")
    require(XMLUtil.textOrFail(xml, "@version") == DomainHelper.Version)

    val loader: SimpleLoader = new SimpleLoader(dk, xml)

    loader.process(parent)
    loader.nodeCount
  }
}

class Builder(val dk: DomainKeeper) {
  def build(name: String, path: Option[Path] = None): Option[Elem] = {
    val p = path.getOrElse(Path(name))

    isSavable(p).optTrue{node(name, p)}
  }

  def node(name: String, path: Path): Elem = {
    <dom:node name={name}>
      { dataNode(name, path).toList ::: dk.getChildren(path).flatMap(name => build(name, Some(path / name))) }
    </dom:node>
  }

  def dataNode(name: String, path: Path): Option[Node] = {
    isSavable(path).toOptTrue {
      dk.getData(path).flatMap(bytes => DomainHelper.dataType(name, bytes).xml)
    }
  }

  def isSavable(path: Path): Boolean = {
    path != Path("/job/info")
  }
}

class Loader(val file: File, val dk: DomainKeeper, val xml: Elem) extends LoggingHelper {
  info(s"loading ${file.getCanonicalPath}")

  private lazy val baseDir: File = Option(file.getParentFile()).getOrElse(new File("")).getCanonicalFile

  private def resolve(parent: File, name: String): File = {
    val f = new File(parent, name)
    require(f.getCanonicalFile.toPath.startsWith(baseDir.toPath), "File " + name + " is outside " + baseDir.getPath)
    f
  }

  def process(path: Path = Path(Nil)): Unit = process(file.getParentFile(), xml, path)

  private def process(parent: File, elem: Elem, path: Path): Unit = {
    for (childElem <- XMLUtil.childElements(elem) if (childElem.namespace == DomainHelper.Namespace)) {
      childElem.label match {
        case "node"    => doNode(parent, childElem, path)
        case "include" => doInclude(parent, childElem, path)
        case "require" => doRequire(childElem)
        case "binary"  => new DomainHelper.Binary(childElem.text).store(dk, path)
        case "markup"  => DomainHelper.Markup(XMLUtil.childElements(childElem).head, isSubstitute(childElem)).store(dk, path)
        case "text"    => new DomainHelper.Text(childElem.text, isSubstitute(childElem)).store(dk, path)
        case "json"    => new DomainHelper.Json(childElem.text, isSubstitute(childElem)).store(dk, path)
        case _         => {
          error(s"ERR:${childElem.toString()}")
          require(false)
        }
      }
    }
  }

  def isSubstitute(n: Node): Boolean = XMLUtil.text(n, "@substitute") == Some("true")

  def doNode(parent: File, node: Elem, path: Path): Unit = {
    require(node.label == "node")

    val name       = XMLUtil.textOrFail(node, "@name")
    val deleteNode = "true" == XMLUtil.textOrElse(node, "@delete",     "false")

    if (deleteNode) {
      dk.delete(path / name)
    }
    else {
      val merge      = "true" == XMLUtil.textOrElse(node, "@merge",      "false")
      val sequential = "true" == XMLUtil.textOrElse(node, "@sequential", "false")

      if (sequential) {
        val p = dk.createSequentialOk(path, name, getData(parent, node))
        process(parent, node, p)
      } else {
        val p = path / name
        dk.create(p, getData(parent, node), merge)
        process(parent, node, p)
      }
    }
  }

  // the data comes from the @file attribute if present, else from @value
  def getData(parent: File, node: Elem): Option[Array[Byte]] = {
    val substituteFlag = isSubstitute(node)

    XMLUtil.text(node, "@file").foreach {f =>
      return Some(ARM.run {arm =>
        val raw = arm.manage(resolve(parent, f).input.buffered).contents()
        if (substituteFlag) DomainHelper.bytes(DomainHelper.substitute(dk, new String(raw, "UTF-8"))) else raw
      })
    }
    XMLUtil.text(node, "@value").foreach {v =>
      return Some {
        val text = if (substituteFlag) DomainHelper.substitute(dk, v) else v

        DomainHelper.bytes(text)
      }
    }
    None
  }

  def doInclude(parent: File, node: Elem, path: Path): Unit = {
    require(node.label == "include")

    val includeName = XMLUtil.textOrFail(node, "@file")
    val includeFile = resolve(parent, includeName)
    info(s"including ${includeFile.getCanonicalPath}")

    DomainHelper.loadFile(includeFile) match {
      case Right(xml)  => {
        require(xml.label == "node")
        val parent = includeFile.getParentFile()
        doNode(parent, xml, path)
      }
      case Left(ex)     => throw new IllegalArgumentException(s"include error from ${includeFile.getCanonicalPath}: ${ex.getMessage}", ex)
    }
  }

  def doRequire(node: Elem): Unit = {
    require(node.label == "require")

    val defined = XMLUtil.textOrFail(node, "@defined")

    XMLUtil.text(node, "@default").foreach {defaultValue =>
      if (java.lang.System.getProperty(defined) == null) {
        java.lang.System.setProperty(defined, defaultValue)
        info(s"Using default ${defined}=${defaultValue}")
      }
    }
    require(DomainHelper.lookupMap(dk).isDefinedAt(defined), "The required parameter " + defined + " has not been defined")
  }
}

class SimpleLoader(val dk: DomainKeeper, val xml: Elem) extends LoggingHelper {
  private var count = 0

  def nodeCount: Int = count

  def process(path: Path = Path(Nil)): Unit = process(xml, path)

  private def process(elem: Elem, path: Path): Unit = {
    for (childElem <- XMLUtil.childElements(elem) if (childElem.namespace == DomainHelper.Namespace)) {
      childElem.label match {
        case "node"    => doNode(childElem, path)
        case "binary"  => new DomainHelper.Binary(childElem.text).store(dk, path)
        case "markup"  => DomainHelper.Markup(XMLUtil.childElements(childElem).head, isSubstitute(childElem)).store(dk, path)
        case "text"    => new DomainHelper.Text(childElem.text, isSubstitute(childElem)).store(dk, path)
        case "json"    => new DomainHelper.Json(childElem.text, isSubstitute(childElem)).store(dk, path)
        case _         => {
          error(s"ERR:${childElem.toString()}")
          require(false)
        }
      }
    }
  }

  def isSubstitute(n: Node): Boolean = XMLUtil.text(n, "@substitute") == Some("true")

  def doNode(node: Elem, path: Path): Unit = {
    require(node.label == "node")
    count += 1
    val name       = XMLUtil.textOrFail(node, "@name")

    val newPath = path / name

    XMLUtil.text(node, "@value") match {
      case Some(txt) => dk.create(newPath, Some(DomainHelper.bytes(txt)), true)
      case None      => dk.create(newPath, None, true)
    }
    process(node, newPath)
  }
}

class Remover(val file: File, val dk: DomainKeeper, val xml: Elem) extends LoggingHelper {
  info(s"removing ${file.getCanonicalPath}")

  private lazy val baseDir: File = Option(file.getParentFile()).getOrElse(new File("")).getCanonicalFile

  private def resolve(parent: File, name: String): File = {
    val f = new File(parent, name)
    require(f.getCanonicalFile.toPath.startsWith(baseDir.toPath), "File " + name + " is outside " + baseDir.getPath)
    f
  }
  // top level nodes that are never deleted
  val safe = List("admin", "host", "licence", "module", "process", "queue", "session", "shutdown", "target", "url", "version").map(s => Path(List(s)))

  def process(path: Path = Path(Nil)): Unit = process(file.getParentFile(), xml, path)

  private def process(parent: File, elem: Elem, path: Path): Unit = {
    for (childElem <- XMLUtil.childElements(elem) if (childElem.namespace == DomainHelper.Namespace)) {
      childElem.label match {
        case "node"    => doNode(parent, childElem, path)
        case "include" => doInclude(parent, childElem, path)
        case "require" =>
        case "binary"  => delete(path)
        case "markup"  => delete(path)
        case "text"    => delete(path)
        case "json"    => delete(path)
        case _         => {
          error(s"ERR:${childElem.toString()}")
          require(false)
        }
      }
    }
  }

  def doNode(parent: File, node: Elem, path: Path): Unit = {
    require(node.label == "node")

    val name       = XMLUtil.textOrFail(node, "@name")
    val sequential = "true" == XMLUtil.textOrElse(node, "@sequential", "false")

    val p = path / name

    if (sequential) {
      dk.getChildren(path).filter(_.startsWith(name)).foreach {s =>
        delete(path / s)
      }
    } else {
      delete(p)
    }
  }

  def delete(path: Path): Unit = {
    if (!safe.contains(path)) {
      info(s"Deleting ${path}")
      dk.delete(path)
    }
  }

  def doInclude(parent: File, node: Elem, path: Path): Unit = {
    require(node.label == "include")

    val includeName = XMLUtil.textOrFail(node, "@file")
    val includeFile = resolve(parent, includeName)
    info(s"including ${includeFile.getCanonicalPath}")

    DomainHelper.loadFile(includeFile) match {
      case Right(xml)  => {
        require(xml.label == "node")
        val parent = includeFile.getParentFile()
        doNode(parent, xml, path)
      }
      case Left(ex)     => throw new IllegalArgumentException(s"include error from ${includeFile.getCanonicalPath}: ${ex.getMessage}", ex)
    }
  }
}
