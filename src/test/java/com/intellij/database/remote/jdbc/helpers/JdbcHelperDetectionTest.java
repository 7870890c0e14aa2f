/*
 * Checks how JdbcHelperDetection chooses a helper class, DBMS name and version in three ways. The
 * first uses a product name and version string. The second uses a driver object and URL,
 * optionally with a helper named by its simple class name. The third uses a live connection plus a
 * fallback helper. Unrecognised input maps to the generic helper. The live cases need local
 * PostgreSQL 15 and MariaDB 10.11 servers at the URLs below.
 */
package com.intellij.database.remote.jdbc.helpers;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JdbcHelperDetectionTest {
  /**
   * Also read by the SSL and value tests through static imports.
   */
  static final String PG_URL = "jdbc:postgresql://127.0.0.1:5432/test?user=postgres";
  static final String MARIA_URL = "jdbc:mariadb://127.0.0.1:3306/test?user=root";

  private static void assertHelper(Class<?> expectedClass, String expectedName, String expectedVersion, JdbcHelperImpl helper) {
    assertInstanceOf(expectedClass, helper);
    assertEquals(expectedName, helper.getDbmsName());
    // A null expected version skips the check, for cases whose version is not pinned.
    if (expectedVersion != null) assertEquals(expectedVersion, helper.getVersion());
  }

  @Test
  void detectsByProductAndVersion() throws Exception {
    assertHelper(PgJdbcHelper.class, "POSTGRES", "15.4", JdbcHelperDetection.detect("PostgreSQL", "15.4"));
    // The product name alone does not decide: a marker in the version string selects RsJdbcHelper.
    // Its own number, 1.0.12103, is taken, not the 8.0.2 base.
    assertHelper(RsJdbcHelper.class, "REDSHIFT", "1.0.12103",
                 JdbcHelperDetection.detect("Redshift", "PostgreSQL 8.0.2 on i686-pc-linux-gnu, Redshift 1.0.12103"));
    assertHelper(GPlumJdbcHelper.class, "GREENPLUM", "6.14.0",
                 JdbcHelperDetection.detect("PostgreSQL", "PostgreSQL 9.4.24 (Greenplum Database 6.14.0 build commit:123)"));
    assertHelper(CRoachJdbcHelper.class, "COCKROACHDB", "23.1.11",
                 JdbcHelperDetection.detect("PostgreSQL", "CockroachDB CCL v23.1.11 (x86_64-pc-linux-gnu, built 2023/09/27)"));
    assertHelper(YBJdbcHelper.class, "YUGABYTE", "2.18.0.0",
                 JdbcHelperDetection.detect("PostgreSQL", "PostgreSQL 11.2-YB-2.18.0.0-b0 on x86_64-pc-linux-gnu"));
    // From "5.5.5-10.6.12-MariaDB" the version kept is 10.6.12; the leading 5.5.5- is not taken.
    assertHelper(MariaJdbcHelper.class, "MARIADB", "10.6.12", JdbcHelperDetection.detect("MySQL", "5.5.5-10.6.12-MariaDB"));
    assertHelper(ManticoreJdbcHelper.class, "Manticore", null,
                 JdbcHelperDetection.detect("MySQL", "6.0.4 1a3a4ea82@230314 (columnar 2.0.4 5a49bd7@230306)"));
    // MySQL with no recognised marker gets the generic helper, named after the product.
    assertHelper(GenericJdbcHelper.class, "MySQL", null, JdbcHelperDetection.detect("MySQL", "8.0.36"));
    assertHelper(GenericJdbcHelper.class, "H2", "2.2.224", JdbcHelperDetection.detect("H2", "2.2.224"));
    // The cast picks the product-name overload; with no product at all, the name is UNKNOWN.
    assertHelper(GenericJdbcHelper.class, "UNKNOWN", null, JdbcHelperDetection.detect((String)null, null));
  }

  @Test
  void detectsByDriver() {
    assertInstanceOf(PgJdbcHelper.class, JdbcHelperDetection.detect(new org.postgresql.Driver(), PG_URL));
    assertInstanceOf(MariaJdbcHelper.class, JdbcHelperDetection.detect(new org.mariadb.jdbc.Driver(), MARIA_URL));
    // A proxy driver whose every call returns null is an unrecognised driver, so detect must hand
    // back the very same generic helper instance.
    Driver other = (Driver)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Driver.class}, (proxy, method, args) -> null);
    assertSame(JdbcHelperDetection.getGenericHelper(), JdbcHelperDetection.detect(other, "jdbc:other:"));
    // A helper named by simple class name wins over what the driver is.
    assertInstanceOf(RsJdbcHelper.class, JdbcHelperDetection.detect(new org.postgresql.Driver(), PG_URL, "RsJdbcHelper"));
    // An unknown helper name falls back to the generic helper instead of failing.
    assertSame(JdbcHelperDetection.getGenericHelper(), JdbcHelperDetection.detect(new org.postgresql.Driver(), PG_URL, "NoSuchHelper"));
  }

  @Test
  void detectsLiveConnections() throws SQLException {
    ClassLoader loader = getClass().getClassLoader();
    JdbcHelperImpl fallback = JdbcHelperDetection.getGenericHelper();
    try (Connection pg = DriverManager.getConnection(PG_URL); Connection maria = DriverManager.getConnection(MARIA_URL)) {
      JdbcHelperImpl postgres = JdbcHelperDetection.detect(pg, fallback, null, loader);
      assertHelper(PgJdbcHelper.class, "POSTGRES", null, postgres);
      // The version is read from the server, so only the major version is pinned.
      assertTrue(postgres.getVersion().startsWith("15."), postgres.getVersion());
      JdbcHelperImpl mariadb = JdbcHelperDetection.detect(maria, fallback, null, loader);
      assertHelper(MariaJdbcHelper.class, "MARIADB", null, mariadb);
      assertTrue(mariadb.getVersion().startsWith("10.11."), mariadb.getVersion());

      // The named helper overrides the detected class, but the version still comes from the
      // connection.
      assertHelper(RsJdbcHelper.class, "REDSHIFT", postgres.getVersion(), JdbcHelperDetection.detect(pg, new RsJdbcHelper(), "RsJdbcHelper", loader));
    }
    // Every call on this proxy throws, so detection cannot query it and must keep the fallback
    // helper with its own version, 10.6.
    Connection broken = (Connection)Proxy.newProxyInstance(loader, new Class<?>[]{Connection.class}, (proxy, method, args) -> {
      throw new SQLException("gone");
    });
    assertHelper(MariaJdbcHelper.class, "MARIADB", "10.6", JdbcHelperDetection.detect(broken, new MariaJdbcHelper("10.6", null, null), null, loader));
  }
}
