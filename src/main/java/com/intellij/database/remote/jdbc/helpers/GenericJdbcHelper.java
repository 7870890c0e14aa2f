/*
 * Builds the last-resort helper, named after the product string the connection reports. Its
 * detect, inherited, returns a new instance for any product, and its relOrder places it after the
 * other helpers.
 */
package com.intellij.database.remote.jdbc.helpers;

import java.sql.Connection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The helper for a product no other helper knows, named as the product reports itself.
 */
public final class GenericJdbcHelper extends GenericJdbcHelperBase {
  public GenericJdbcHelper(@Nullable String dbmsName,
                           @Nullable String version,
                           @Nullable Connection connection,
                           @Nullable ClassLoader jdbcClassLoader) {
    // The base needs a non-null name, so a product that reports none, and the blank ServiceLoader
    // instance, are named "UNKNOWN".
    super(dbmsName != null ? dbmsName : "UNKNOWN", version, connection, jdbcClassLoader);
  }

  private GenericJdbcHelper(@NotNull GenericJdbcHelper helper, @NotNull ClassLoader jdbcClassLoader) {
    super(helper, jdbcClassLoader);
  }

  /**
   * ServiceLoader needs a public no-arg constructor.
   */
  public GenericJdbcHelper() {
    this(null, null, null, null);
  }

  @Override
  public JdbcHelperImpl create(@Nullable String version, @Nullable Connection connection, @Nullable ClassLoader jdbcClassLoader) {
    // Passes on the name of this instance, which for the blank ServiceLoader instance is
    // "UNKNOWN".
    return create(connection, getDbmsName(), version, jdbcClassLoader);
  }

  @Override
  public JdbcHelperImpl bindClassLoader(@NotNull ClassLoader jdbcClassLoader) {
    return new GenericJdbcHelper(this, jdbcClassLoader);
  }

  @NotNull
  @Override
  protected GenericJdbcHelperBase create(@Nullable Connection delegate, @Nullable String product, String productVer, @Nullable ClassLoader jdbcClassLoader) {
    // The product and its version text go in as reported: the version text is not cut down to a
    // number here, unlike in the dialect helpers that use findVersion.
    return new GenericJdbcHelper(product, productVer, delegate, jdbcClassLoader);
  }

  @Override
  public int relOrder(JdbcHelperImpl other) {
    // After every other helper, since it claims any product.
    return 1;
  }
}
