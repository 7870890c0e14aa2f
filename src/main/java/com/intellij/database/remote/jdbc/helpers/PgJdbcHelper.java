/*
 * Builds the PostgreSQL helper in three ways: a blank instance for ServiceLoader, a copy bound to
 * the driver's class loader, and one whose version is cut from the product version text. The rest
 * is inherited from PgGPlumJdbcHelperBase.
 */
package com.intellij.database.remote.jdbc.helpers;

import java.sql.Connection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PgJdbcHelper extends PgGPlumJdbcHelperBase {
  public PgJdbcHelper(@Nullable String version, @Nullable Connection connection, @Nullable ClassLoader jdbcClassLoader) {
    super(POSTGRES, version, connection, jdbcClassLoader);
  }

  private PgJdbcHelper(@NotNull PgJdbcHelper helper, @NotNull ClassLoader jdbcClassLoader) {
    super(helper, jdbcClassLoader);
  }

  /**
   * ServiceLoader needs a public no-arg constructor.
   */
  public PgJdbcHelper() {
    this(null, null, null);
  }

  @Override
  public JdbcHelperImpl create(@Nullable String version, @Nullable Connection connection, @Nullable ClassLoader jdbcClassLoader) {
    return new PgJdbcHelper(version, connection, jdbcClassLoader);
  }

  @Override
  public JdbcHelperImpl bindClassLoader(@NotNull ClassLoader jdbcClassLoader) {
    // The base copy constructor takes name, version and connection from this helper, so only the
    // class loader changes.
    return new PgJdbcHelper(this, jdbcClassLoader);
  }

  /**
   * The product version comes as "15.18 (Debian 15.18-0+deb12u1)": its first number.
   */
  @NotNull
  static PgJdbcHelper create(@Nullable Connection delegate, @Nullable String versionStr, @Nullable ClassLoader jdbcClassLoader) {
    // DEFAULT_VERSION_PATTERN takes the first dotted number, "15.18" in the example; a null text
    // or one without a match leaves the version null.
    return new PgJdbcHelper(JdbcNativeUtil.findVersion(versionStr, JdbcNativeUtil.DEFAULT_VERSION_PATTERN), delegate, jdbcClassLoader);
  }
}
