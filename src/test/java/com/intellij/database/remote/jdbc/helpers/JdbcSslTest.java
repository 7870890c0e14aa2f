/*
 * Exercises the SSL modes of the helpers' connect. The PostgreSQL driver is loaded through an
 * isolated JdbcClassLoader. It must connect under REQUIRE but fail certificate validation under
 * VERIFY_CA and VERIFY_FULL. The MariaDB helper must write the matching driver properties before
 * the server turns SSL down.
 */
package com.intellij.database.remote.jdbc.helpers;

import com.intellij.database.remote.jdbc.impl.JdbcClassLoader;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import static com.intellij.database.remote.jdbc.helpers.JdbcHelperDetectionTest.MARIA_URL;
import static com.intellij.database.remote.jdbc.helpers.JdbcHelperDetectionTest.PG_URL;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Needs SSL on in the local PostgreSQL, with a certificate the JVM doesn't trust (.ci/run sets it up).
 */
class JdbcSslTest {
  /**
   * pg_stat_ssl reports whether the current backend's connection is encrypted; the boolean reads
   * back as "t" or "f".
   */
  private static final String SSL_IN_USE = "select ssl from pg_stat_ssl where pid = pg_backend_pid()";

  @Test
  void connectsToPostgresWithSsl() throws Exception {
    ClassLoader loader = JdbcClassLoader.getClassLoader(List.of("target/drivers/postgresql.jar"));
    Driver driver = (Driver)loader.loadClass("org.postgresql.Driver").getConstructor().newInstance();
    // The driver class must come from the isolated loader, not from the test classpath, while
    // RemoteLogHelper must resolve to the very same class on both sides.
    assertNotSame(org.postgresql.Driver.class, driver.getClass());
    assertSame(RemoteLogHelper.class, loader.loadClass(RemoteLogHelper.class.getName()));
    // bindClassLoader gives a copy of the detected helper tied to the driver's loader, and all
    // connects go through it.
    JdbcHelperImpl helper = JdbcHelperDetection.detect(driver, PG_URL).bindClassLoader(loader);
    try (Connection c = helper.connect(driver, PG_URL, new Properties(), JdbcSettings.SslMode.REQUIRE, null, null)) {
      assertEquals("t", JdbcNativeUtil.getString(c, SSL_IN_USE));
    }
    for (JdbcSettings.SslMode mode : List.of(JdbcSettings.SslMode.VERIFY_CA, JdbcSettings.SslMode.VERIFY_FULL)) {
      SQLException e = assertThrows(SQLException.class, () -> helper.connect(driver, PG_URL, new Properties(), mode, null, null));
      // PKIX in the message marks a failed certificate path validation against the JVM's trust
      // store.
      assertTrue(e.getMessage().contains("PKIX"), e.getMessage());
    }
    Properties noSsl = new Properties();
    noSsl.setProperty("sslmode", "disable");
    // An explicit sslmode=disable in the caller's properties beats the REQUIRE argument, as the
    // "f" shows.
    try (Connection c = helper.connect(driver, PG_URL, noSsl, JdbcSettings.SslMode.REQUIRE, null, null)) {
      assertEquals("f", JdbcNativeUtil.getString(c, SSL_IN_USE));
    }
  }

  @Test
  void asksMariaDbForSsl() {
    JdbcHelperImpl helper = new MariaJdbcHelper();
    // The MariaDB helper supports every SslMode, and the generic helper supports none.
    assertArrayEquals(JdbcSettings.SslMode.values(), helper.supportedSslModes());
    assertEquals(0, JdbcHelperDetection.getGenericHelper().supportedSslModes().length);
    Properties properties = new Properties();
    SQLException e = assertThrows(SQLException.class,
                                  () -> helper.connect(new org.mariadb.jdbc.Driver(), MARIA_URL, properties, JdbcSettings.SslMode.REQUIRE, null, null));
    assertTrue(e.getMessage().contains("ssl not enabled in the server"), e.getMessage());
    // connect writes into the caller's Properties object, so the flags can be read after the
    // failure; REQUIRE sets all three to "true".
    assertEquals(List.of("true", "true", "true"), List.of(properties.getProperty("useSsl"), properties.getProperty("disableSslHostnameVerification"),
                                                          properties.getProperty("trustServerCertificate")));
    Properties full = new Properties();
    assertThrows(SQLException.class, () -> helper.connect(new org.mariadb.jdbc.Driver(), MARIA_URL, full, JdbcSettings.SslMode.VERIFY_FULL, null, null));
    // VERIFY_FULL leaves hostname checking and certificate trust strict, so both relaxing flags
    // are "false".
    assertEquals(List.of("false", "false"), List.of(full.getProperty("disableSslHostnameVerification"), full.getProperty("trustServerCertificate")));
  }
}
