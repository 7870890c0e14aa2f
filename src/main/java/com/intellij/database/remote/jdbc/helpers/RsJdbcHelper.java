/*
 * Builds the Redshift helper in three ways: a blank instance for ServiceLoader, a copy bound to
 * the driver's class loader, and one whose version is cut from the server's version() text.
 * Everything else comes from PgBaseJdbcHelper.
 */
package com.intellij.database.remote.jdbc.helpers;

import java.sql.Connection;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RsJdbcHelper extends PgBaseJdbcHelper {
  /**
   * version() names the PostgreSQL base first: "PostgreSQL 8.0.2 on i686-pc-linux-gnu, Redshift 1.0.12103".
   */
  private static final Pattern VERSION_PATTERN = Pattern.compile("Redshift (\\d+(?:\\.\\d+)+)");

  public RsJdbcHelper(@Nullable String version, @Nullable Connection connection, @Nullable ClassLoader jdbcClassLoader) {
    super(REDSHIFT, version, connection, jdbcClassLoader);
  }

  private RsJdbcHelper(@NotNull RsJdbcHelper helper, @NotNull ClassLoader jdbcClassLoader) {
    super(helper, jdbcClassLoader);
  }

  /**
   * ServiceLoader needs a public no-arg constructor.
   */
  public RsJdbcHelper() {
    this(null, null, null);
  }

  @Override
  public JdbcHelperImpl create(@Nullable String version, @Nullable Connection connection, @Nullable ClassLoader jdbcClassLoader) {
    return new RsJdbcHelper(version, connection, jdbcClassLoader);
  }

  @Override
  public JdbcHelperImpl bindClassLoader(@NotNull ClassLoader jdbcClassLoader) {
    // The base copy constructor takes name, version and connection from this helper, so only the
    // class loader changes.
    return new RsJdbcHelper(this, jdbcClassLoader);
  }

  @NotNull
  static RsJdbcHelper create(@Nullable Connection delegate, @Nullable String versionStr, @Nullable ClassLoader jdbcClassLoader) {
    // A null text or one without a match leaves the version null.
    return new RsJdbcHelper(JdbcNativeUtil.findVersion(versionStr, VERSION_PATTERN), delegate, jdbcClassLoader);
  }
}
