/*
 * Builds the PgBaseJdbcHelper variant for the YUGABYTE dialect. Its version is the number after
 * "-YB-" in the server's version() text, not the PostgreSQL base version that comes first there.
 * The public constructors and both create methods make fresh helpers. bindClassLoader copies an
 * existing helper onto another driver class loader.
 */
package com.intellij.database.remote.jdbc.helpers;

import java.sql.Connection;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class YBJdbcHelper extends PgBaseJdbcHelper {
  /**
   * version() names the PostgreSQL base first: "PostgreSQL 11.2-YB-2.18.0.0-b0 on x86_64 ...".
   */
  private static final Pattern VERSION_PATTERN = Pattern.compile("-YB-(\\d+(?:\\.\\d+)+)");

  public YBJdbcHelper(@Nullable String version, @Nullable Connection connection, @Nullable ClassLoader jdbcClassLoader) {
    super(YUGABYTE, version, connection, jdbcClassLoader);
  }

  private YBJdbcHelper(@NotNull YBJdbcHelper helper, @NotNull ClassLoader jdbcClassLoader) {
    super(helper, jdbcClassLoader);
  }

  /**
   * ServiceLoader needs a public no-arg constructor.
   */
  public YBJdbcHelper() {
    this(null, null, null);
  }

  @Override
  public JdbcHelperImpl create(@Nullable String version, @Nullable Connection connection, @Nullable ClassLoader jdbcClassLoader) {
    return new YBJdbcHelper(version, connection, jdbcClassLoader);
  }

  @Override
  public JdbcHelperImpl bindClassLoader(@NotNull ClassLoader jdbcClassLoader) {
    // Goes through the private copy constructor, so the copy keeps this helper's state and changes
    // only the class loader.
    return new YBJdbcHelper(this, jdbcClassLoader);
  }

  @NotNull
  static YBJdbcHelper create(@Nullable Connection delegate, @Nullable String versionStr, @Nullable ClassLoader jdbcClassLoader) {
    return new YBJdbcHelper(JdbcNativeUtil.findVersion(versionStr, VERSION_PATTERN), delegate, jdbcClassLoader);
  }
}
