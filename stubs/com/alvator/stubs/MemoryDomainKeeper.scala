/*
 * Stand-in for the server's domain store (a tree of nodes, each with optional data), kept in
 * memory. It does what DomainHelper and its loaders call; the store's other services (watches,
 * queues, liveness) belong to the server and are not stood in for here.
 */
package com.alvator.stubs

import scala.collection.mutable

import com.alvator.arch._

/**
 * Keeps a domain's nodes in memory as a map from Path to optional data, seeded with the empty
 * root. create makes missing parents without data and keeps old data when given None.
 * createSequentialOk names children by a counter padded to ten digits. The remaining methods throw
 * NotImplementedError.
 */
class MemoryDomainKeeper(name: String) extends DomainKeeper with DomainKeeperDefaults with LoggingHelper2 {
  private val nodes = mutable.Map[Path, Option[Array[Byte]]](Path(Nil) -> None)
  private var sequence = 0

  def domain(): Domain = Domain(name)

  def close(): Unit = ()

  def create(path: Path, data: Option[Array[Byte]], overwrite: Boolean): Unit = synchronized {
    if (nodes.contains(path) && !overwrite) throw new IllegalStateException(s"Node exists: $path")
    if (!path.isEmpty && !nodes.contains(path.parent)) create(path.parent, None, overwrite = true)
    nodes(path) = data.orElse(nodes.get(path).flatten)
  }

  def createSequentialOk(path: Path, prefix: String, data: Option[Array[Byte]]): Path = synchronized {
    sequence += 1
    val p = path / f"$prefix$sequence%010d"
    create(p, data, overwrite = false)
    p
  }

  def exists(path: Path): Boolean = synchronized(nodes.contains(path))

  def getChildren(path: Path): List[String] = synchronized {
    nodes.keys.filter(p => !p.isEmpty && p.parent == path).map(_.name).toList.sorted
  }

  def getData(path: Path): Option[Array[Byte]] = synchronized(nodes.get(path).flatten)

  def setData(path: Path, data: Array[Byte]): Unit = create(path, Some(data), overwrite = true)

  def delete(path: Path): Unit = synchronized {
    nodes.keys.filter(_.parts.endsWith(path.parts)).toList.foreach(nodes.remove)
    nodes(Path(Nil)) = nodes.getOrElse(Path(Nil), None)
  }

  def createOk(path: Path, data: Option[Array[Byte]]): Boolean = ???
  def createSequential(path: Path, prefix: String, data: Option[Array[Byte]]): Unit = ???
  def touch(path: Path): Unit = ???
  def stat(path: Path): Option[DKStatInfo] = ???
  def getChildCount(path: Path): Int = ???
  def getDataInfo(path: Path): Option[(Array[Byte], DKNodeInfo)] = ???
  def setDataOk(path: Path, data: Array[Byte], version: Long): Boolean = ???
  def updateXML(path: Path)(fn: scala.xml.Node => scala.xml.Node): Unit = ???
  def ensureUpdateXML(path: Path, retry: Int)(fn: scala.xml.Node => scala.xml.Node): Unit = ???
  def clone(fromPath: Path, toPath: Path): Unit = ???
  def descendentsAndSelf(path: Path): List[Path] = ???
  def alive(name: Path): Unit = ???
  def aliveWithRetry(path: Path, retryLimit: Int): Unit = ???
  def watchContent(path: Path, stopOnDelete: Boolean)(fn: (DKWatcher, Option[Array[Byte]]) => Unit): DKWatcher = ???
  def watchChildren(path: Path)(fn: (DKWatcher, List[String]) => Unit): DKWatcher = ???
  def queue(path: Path): DKQueue = ???
}
