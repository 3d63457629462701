package com.alvator.arch.db

import java.sql.Connection
import java.util.Properties

import com.alvator.arch.{LoggingHelper2, XMLUtil}

import scala.xml._

import XMLUtil._

object ConnectionPoolConfig {
  def load(xml: Node): ConnectionPoolConfig = {
    val driver               = textOrFail (xml, "@driver")
    val url                  = textOrFail (xml, "@url")
    val minPoolSize          = textOrFail (xml, "@minPoolSize").toInt
    val maxPoolSize          = textOrFail (xml, "@maxPoolSize").toInt
    val acquireRetryAttempts = textOrFail (xml, "@acquireRetryAttempts").toInt
    val acquireRetryDelay    = textOrFail (xml, "@acquireRetryDelay").toInt
    val acquireIncrement     = textOrFail (xml, "@acquireIncrement").toInt
    val user                 = textOrFail (xml, "@user")
    val password             = textOrFail (xml, "@password")
    val maxIdleTime          = textOrFail (xml, "@maxIdleTime").toInt
    val maxConnectionAge     = textOrFail (xml, "@maxConnectionAge").toInt
    val queryTimeout         = textOrElse (xml, "@queryTimeout", "0").toInt
    val idleChecker = child(xml, "idleChecker").map {
      ic => {
        val testPeriod = textOrFail (ic, "@period").toInt
        textOrFail (ic, "@type") match {
          case "testTable" => TestTableIdleChecker (textOrFail (ic, "@name"), testPeriod)
          case "sql"       => SQLIdleChecker       (textOrFail (ic, "@sql"), testPeriod)
          case "getTables" => GetTablesIdleChecker (testPeriod)
        }
      }
    }
    val jdbcProperties = (xml \ "jdbc-property").map {
      n => (textOrFail (n, "@name"), n.text)
    }.toMap

    ConnectionPoolConfig (
      driver, url,
      minPoolSize, maxPoolSize,
      acquireRetryAttempts, acquireRetryDelay, acquireIncrement,
      user, password,
      maxIdleTime,
      maxConnectionAge,
      queryTimeout,
      idleChecker,
      jdbcProperties
    )
  }

  val Default = ConnectionPoolConfig("", "", 3, 15, 5, 1000, 3, "", "", 0, 0, 0, None, Map.empty)
}

case class ConnectionPoolConfig(driver: String,
                                url: String,
                                minPoolSize: Int = 3,
                                maxPoolSize: Int = 15,
                                acquireRetryAttempts: Int = 5,
                                acquireRetryDelay: Int = 1000,
                                acquireIncrement: Int = 3,
                                user: String,
                                password: String,
                                maxIdleTime: Int = 0,
                                maxConnectionAge: Int = 0,
                                queryTimeout: Int = 0,
                                idleChecker: Option[IdleChecker] = None,
                                jdbcProperties: Map[String, String] = Map.empty) {
  def xml(): Node = {
    <pool driver={driver} url={url}
          minPoolSize={minPoolSize.toString}
          maxPoolSize={maxPoolSize.toString}
          acquireRetryAttempts={acquireRetryAttempts.toString}
          acquireRetryDelay={acquireRetryDelay.toString}
          acquireIncrement={acquireIncrement.toString}
          user={user}
          password={password}
          queryTimeout={queryTimeout.toString}
          maxIdleTime={maxIdleTime.toString}
          maxConnectionAge={maxConnectionAge.toString}>
      {idleChecker.map(_.xml).toList}
      {jdbcProperties.map { pair => <jdbc-property name={pair._1}>{pair._2}</jdbc-property> }}
    </pool>
  }
}

sealed trait IdleChecker {
  def testPeriod: Int
  def xml: Node
}

case class TestTableIdleChecker(name: String, testPeriod: Int) extends IdleChecker {
  def xml: Elem = {
    <idleChecker type="testTable" name={name} period={testPeriod.toString}/>
  }
}

case class SQLIdleChecker(sql: String, testPeriod: Int) extends IdleChecker {
  def xml: Elem = {
    <idleChecker type="sql" sql={sql} period={testPeriod.toString}/>
  }
}

case class GetTablesIdleChecker(testPeriod: Int) extends IdleChecker {
  def xml: Elem = {
    <idleChecker type="getTables" period={testPeriod.toString}/>
  }
}

trait ConnectionPool {
  def config(): ConnectionPoolConfig
  def getConnection(): Connection
  def close()
}

object C3POPool extends LoggingHelper2 {
  val Key = "com.mchange.v2.log.MLog"
  val Value = "com.mchange.v2.log.slf4j.Slf4jMLog"

  // Route c3p0's own logging through slf4j unless a logger is already configured.
  if (Option(System.getProperty(Key)).isEmpty) {
    log.info("Installed c3p0 slf4j logger")
    System.setProperty(Key, Value)
  }
}

class C3POPool(val config: ConnectionPoolConfig) extends ConnectionPool with LoggingHelper2 {
  private var _pool: Option[com.mchange.v2.c3p0.ComboPooledDataSource] = None
  def pool: com.mchange.v2.c3p0.ComboPooledDataSource = synchronized {
    _pool match {
      case Some (p) => p

      case None =>
        val p = buildPool ()
        _pool = Some (p)
        p
    }
  }

  def getConnection(): Connection = {
    pool.getConnection
  }

  def close(): Unit = {
    log.info(s"Connection pool closed for ${config.url}")
    _pool.foreach { p => p.close(); com.mchange.v2.c3p0.DataSources.destroy(p) }
  }

  private def buildPool(): com.mchange.v2.c3p0.ComboPooledDataSource = {
    log.info(s"Connection pool built for ${config.url}")

    val p = new com.mchange.v2.c3p0.ComboPooledDataSource("c3po")

    p.setDriverClass(config.driver)
    p.setJdbcUrl(config.url)

    val props = new Properties()
    config.jdbcProperties.foreach { pair => props.setProperty(pair._1, pair._2) }
    if (config.user.trim.length > 0)
      props.put("user", config.user.trim)
    if (config.password.trim.length > 0)
      props.put("password", config.password.trim)
    p.setProperties(props)

    p.setMaxPoolSize(config.maxPoolSize)
    p.setAcquireRetryAttempts(config.acquireRetryAttempts)
    p.setAcquireRetryDelay(config.acquireRetryDelay)
    p.setAcquireIncrement(config.acquireIncrement)
    p.setMinPoolSize(config.minPoolSize)
    p.setMaxIdleTime(config.maxIdleTime)
    p.setMaxConnectionAge(config.maxConnectionAge)
    config.idleChecker.foreach(ic => {
      p.setIdleConnectionTestPeriod(ic.testPeriod)
      ic match {
        case c: TestTableIdleChecker => p.setAutomaticTestTable(c.name)
        case c: SQLIdleChecker       => p.setPreferredTestQuery(c.sql)
        case c: GetTablesIdleChecker =>
      }
    })

    p
  }
}
