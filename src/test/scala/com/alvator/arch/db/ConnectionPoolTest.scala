package com.alvator.arch.db

import com.alvator.arch.test.{JUnitRunner, TestSuite}
import org.junit.runner.RunWith

@RunWith(classOf[JUnitRunner])
class ConnectionPoolTest extends TestSuite {
  private val xml =
    <pool driver="org.h2.Driver" url="jdbc:h2:mem:pooltest;DB_CLOSE_DELAY=-1" minPoolSize="1" maxPoolSize="2"
          acquireRetryAttempts="1" acquireRetryDelay="100" acquireIncrement="1" user="sa" password="secret"
          maxIdleTime="60" maxConnectionAge="0">
      <idleChecker type="sql" sql="SELECT 1" period="30"/>
      <jdbc-property name="MODE">PostgreSQL</jdbc-property>
    </pool>

  test("connection pool: a pool built from its XML config hands out working connections") {
    val config = ConnectionPoolConfig.load(xml)
    assertEquals(Some(SQLIdleChecker("SELECT 1", 30)), config.idleChecker)
    val pool = new C3POPool(config)
    val c = pool.getConnection()
    try {
      val st = c.prepareStatement("SELECT ? + 1")
      st.setInt(1, 41)
      val rs = st.executeQuery()
      assertTrue(rs.next())
      assertEquals(42, rs.getInt(1))
    } finally c.close()
    pool.close()
  }

  test("the config writes back to XML that loads as the same config, for each idle checker") {
    for (checker <- List(None, Some(TestTableIdleChecker("probe", 5)), Some(SQLIdleChecker("SELECT 1", 6)), Some(GetTablesIdleChecker(7)))) {
      val config = ConnectionPoolConfig.load(xml).copy(idleChecker = checker, queryTimeout = 9)
      assertEquals(config, ConnectionPoolConfig.load(config.xml()))
    }
    intercept[Exception](ConnectionPoolConfig.load(<pool driver="d"/>))
  }
}
