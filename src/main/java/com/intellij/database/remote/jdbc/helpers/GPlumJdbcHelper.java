/*
 * Builds the Greenplum helper in three ways: a blank instance for ServiceLoader, a copy bound to
 * the driver's class loader, and one whose version is cut from the server's version() text. The
 * rest is inherited from PgGPlumJdbcHelperBase.
 */
package com.intellij.database.remote.jdbc.helpers;

import java.sql.Connection;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class GPlumJdbcHelper extends PgGPlumJdbcHelperBase {
  /**
   * version() names the PostgreSQL base first: "PostgreSQL 9.4.24 (Greenplum Database 6.14.0 build ...)".
   */
  private static final Pattern VERSION_PATTERN = Pattern.compile("Greenplum Database (\\d+(?:\\.\\d+)+)");

  public GPlumJdbcHelper(@Nullable String version, @Nullable Connection connection, @Nullable ClassLoader jdbcClassLoader) {
    super(GREENPLUM, version, connection, jdbcClassLoader);
  }

  private GPlumJdbcHelper(@NotNull GPlumJdbcHelper helper, @NotNull ClassLoader jdbcClassLoader) {
    super(helper, jdbcClassLoader);
  }

  /**
   * ServiceLoader needs a public no-arg constructor.
   */
  public GPlumJdbcHelper() {
    this(null, null, null);
  }

  @Override
  public JdbcHelperImpl create(@Nullable String version, @Nullable Connection connection, @Nullable ClassLoader jdbcClassLoader) {
    return new GPlumJdbcHelper(version, connection, jdbcClassLoader);
  }

  @Override
  public JdbcHelperImpl bindClassLoader(@NotNull ClassLoader jdbcClassLoader) {
    // The base copy constructor takes name, version and connection from this helper, so only the
    // class loader changes.
    return new GPlumJdbcHelper(this, jdbcClassLoader);
  }

  @NotNull
  static GPlumJdbcHelper create(@Nullable Connection delegate, @Nullable String versionStr, @Nullable ClassLoader jdbcClassLoader) {
    // A null text or one without a match leaves the version null.
    return new GPlumJdbcHelper(JdbcNativeUtil.findVersion(versionStr, VERSION_PATTERN), delegate, jdbcClassLoader);
  }
}
