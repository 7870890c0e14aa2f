/*
 * Adds MariaDB specifics to the MySQL base helper. These cover version extraction that prefers the
 * part after a MySQL-compatible prefix, precision for character columns, and row numbers from the
 * driver's internal pointer. It also sets SSL property defaults per mode, routes driver logging
 * through JDK logging, and detects the driver by its class name.
 */
package com.intellij.database.remote.jdbc.helpers;

import com.intellij.database.remote.jdbc.impl.ReflectionHelper;
import com.intellij.util.ArrayUtilRt;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MariaJdbcHelper extends MysqlBaseJdbcHelper {

  /**
   * Group 1 captures the dotted version after the dash. For example, "5.5.5-10.6.12" yields
   * "10.6.12".
   */
  private static final Pattern MYSQL_PREFIXED_VERSION_PATTERN =
    Pattern.compile("(?:\\d+(?:\\.\\d+)+)-(\\d+(?:\\.\\d+)+)");

  public MariaJdbcHelper(
    @NotNull String dbmsName,
    @Nullable String version,
    @Nullable Connection connection,
    @Nullable ClassLoader jdbcClassLoader)
  {
    super(dbmsName, version, connection, jdbcClassLoader);
  }

  private MariaJdbcHelper(@NotNull MariaJdbcHelper helper,
                          @NotNull ClassLoader jdbcClassLoader) {
    super(helper, jdbcClassLoader);
  }

  @Override
  public JdbcHelperImpl create(@Nullable String version, @Nullable Connection connection, @Nullable ClassLoader jdbcClassLoader) {
    return new MariaJdbcHelper(version, connection, jdbcClassLoader);
  }

  public MariaJdbcHelper(
    @Nullable String version,
    @Nullable Connection connection,
    @Nullable ClassLoader jdbcClassLoader)
  {
    this("MARIADB", version, connection, jdbcClassLoader);
  }

  public MariaJdbcHelper() {
    this(null, null, null);
  }

  @Nullable
  @Override
  public String parseVersion(@Nullable String version) {
    return extractVersion(version);
  }

  @Override
  public int getPrecision(ResultSetMetaData delegate, int column) throws SQLException {
    int type;
    try {
      type =  delegate.getColumnType(column);
    } catch (Throwable t) {
      // An unreadable type becomes -1, which matches neither VARCHAR nor CHAR, so the base
      // precision is used.
      type = -1;
    }
    if (type == Types.VARCHAR || type == Types.CHAR) {
      // Character columns report their display size as precision.
      return delegate.getColumnDisplaySize(column);
    }
    else {
      return super.getPrecision(delegate, column);
    }
  }

  @Override
  public int getRow(@NotNull ResultSet rs) throws SQLException {
    // Reads the driver's row pointer reflectively. It is zero-based, so pointer 0 gives JDBC row
    // 1; any non-Integer result falls back to the base implementation.
    final Object pointer = ReflectionHelper.tryInvokeMethod(rs, "getRowPointer", ArrayUtilRt.EMPTY_CLASS_ARRAY, ArrayUtilRt.EMPTY_OBJECT_ARRAY);
    if (pointer instanceof Integer) {
      return ((Integer)pointer).intValue() + 1;
    }
    else {
      return super.getRow(rs);
    }
  }

  @Override
  protected void enableSsl(@NotNull Driver driver, @NotNull Properties properties, @NotNull JdbcSettings.SslMode sslMode) {
    // setIfEmpty leaves values the user already supplied untouched.
    setIfEmpty(properties, "useSsl", "true");
    // VERIFY_FULL checks both the certificate and the hostname, and VERIFY_CA checks only the
    // certificate. Every other mode trusts the server certificate and skips hostname checks.
    if (sslMode == JdbcSettings.SslMode.VERIFY_FULL) {
      setIfEmpty(properties, "disableSslHostnameVerification", "false");
      setIfEmpty(properties, "trustServerCertificate", "false");
    }
    else if (sslMode == JdbcSettings.SslMode.VERIFY_CA) {
      setIfEmpty(properties, "disableSslHostnameVerification", "true");
      setIfEmpty(properties, "trustServerCertificate", "false");
    }
    else {
      setIfEmpty(properties, "disableSslHostnameVerification", "true");
      setIfEmpty(properties, "trustServerCertificate", "true");
    }

  }

  @Override
  protected void setDriverLogLevel(Driver driver, Properties properties, Level level, String logPath) {
    // The system properties are set before the logger level is changed; a null level skips this
    // and only the base handling runs.
    if (level != null) {
      System.setProperty("mariadb.logging.slf4j.enable", "false");
      System.setProperty("mariadb.logging.fallback", "JDK");
      RemoteLogHelper.setLogLevel("org.mariadb.jdbc", level);
    }
    super.setDriverLogLevel(driver, properties, level, logPath);
  }

  @Override
  public void setFetchSize(Statement stmt, int fetchSize) throws SQLException {
    // Passes the fetch size straight to the statement rather than using the inherited behaviour.
    stmt.setFetchSize(fetchSize);
  }

  @Override
  public JdbcHelperImpl bindClassLoader(@NotNull ClassLoader jdbcClassLoader) {
    return new MariaJdbcHelper(this, jdbcClassLoader);
  }

  @Override
  public boolean detect(@NotNull Driver driver, @Nullable String url) {
    // Matched only by "maria" in the driver's class name; the URL is ignored.
    return classNameContains(driver, "maria");
  }

  @NotNull
  static MariaJdbcHelper create(@Nullable Connection delegate, @Nullable String versionStr, @Nullable ClassLoader jdbcClassLoader) {
    // The raw server version is normalized through extractVersion before the helper is built.
    return new MariaJdbcHelper(extractVersion(versionStr), delegate, jdbcClassLoader);
  }

  @Nullable
  public static String extractVersion(@Nullable final String str) {
    // prefer the version that follows a MySQL-compatible prefix ("x.y.z-a.b.c")
    String res = JdbcNativeUtil.findVersion(str, MYSQL_PREFIXED_VERSION_PATTERN);
    if (res == null) {
      // Falls back to the default pattern when no prefixed form is found; a null result is
      // possible.
      res = JdbcNativeUtil.findVersion(str, JdbcNativeUtil.DEFAULT_VERSION_PATTERN);
    }
    return res;
  }

}
