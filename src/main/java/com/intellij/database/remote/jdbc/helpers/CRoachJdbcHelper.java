/*
 * Builds the CockroachDB helper in three ways: a blank instance for ServiceLoader, a copy bound to
 * the driver's class loader, and one whose version is cut from the server's version() text.
 * Everything else comes from PgBaseJdbcHelper.
 */
package com.intellij.database.remote.jdbc.helpers;

import java.sql.Connection;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CRoachJdbcHelper extends PgBaseJdbcHelper {
  /**
   * version() gives "CockroachDB CCL v23.1.11 (x86_64-pc-linux-gnu ...)".
   */
  private static final Pattern VERSION_PATTERN = Pattern.compile("v(\\d+(?:\\.\\d+)+)");

  public CRoachJdbcHelper(@Nullable String version, @Nullable Connection connection, @Nullable ClassLoader jdbcClassLoader) {
    super(COCKROACH, version, connection, jdbcClassLoader);
  }

  private CRoachJdbcHelper(@NotNull CRoachJdbcHelper helper, @NotNull ClassLoader jdbcClassLoader) {
    super(helper, jdbcClassLoader);
  }

  /**
   * ServiceLoader needs a public no-arg constructor.
   */
  public CRoachJdbcHelper() {
    this(null, null, null);
  }

  @Override
  public JdbcHelperImpl create(@Nullable String version, @Nullable Connection connection, @Nullable ClassLoader jdbcClassLoader) {
    return new CRoachJdbcHelper(version, connection, jdbcClassLoader);
  }

  @Override
  public JdbcHelperImpl bindClassLoader(@NotNull ClassLoader jdbcClassLoader) {
    // The base copy constructor takes name, version and connection from this helper, so only the
    // class loader changes.
    return new CRoachJdbcHelper(this, jdbcClassLoader);
  }

  @NotNull
  static CRoachJdbcHelper create(@Nullable Connection delegate, @Nullable String versionStr, @Nullable ClassLoader jdbcClassLoader) {
    // findVersion returns null for a null text or a text without a match, so the helper is then
    // built without a version.
    return new CRoachJdbcHelper(JdbcNativeUtil.findVersion(versionStr, VERSION_PATTERN), delegate, jdbcClassLoader);
  }
}
