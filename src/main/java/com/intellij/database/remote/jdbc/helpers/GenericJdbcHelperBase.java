/*
 * Base for helpers that accept any product: detect never returns null but hands what the
 * connection reports to the subclass's create. Any helper of this kind therefore matches whatever
 * product it is asked about.
 */
package com.intellij.database.remote.jdbc.helpers;

import java.sql.Connection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The base of helpers that take plain JDBC behaviour for any product they claim.
 */
public abstract class GenericJdbcHelperBase extends JdbcHelperImpl {
  protected GenericJdbcHelperBase(@NotNull String dbmsName, @Nullable String version, @Nullable Connection connection, @Nullable ClassLoader jdbcClassLoader) {
    super(dbmsName, version, connection, jdbcClassLoader);
  }

  /**
   * Copies name, version and connection from helper under a new class loader, for bindClassLoader.
   */
  protected GenericJdbcHelperBase(@NotNull GenericJdbcHelperBase helper, @NotNull ClassLoader jdbcClassLoader) {
    super(helper, jdbcClassLoader);
  }

  @NotNull
  protected abstract GenericJdbcHelperBase create(@Nullable Connection delegate, @Nullable String product, String productVer, @Nullable ClassLoader jdbcClassLoader);

  /**
   * Claims any product: the last resort.
   */
  @Override
  public GenericJdbcHelperBase detect(@Nullable Connection delegate,
                                      @Nullable String product,
                                      @Nullable String productVer,
                                      @Nullable JdbcHelperImpl connectHelper,
                                      @Nullable ClassLoader jdbcClassLoader) throws Exception {
    // connectHelper is not read: the result depends only on what the connection reports.
    return create(delegate, product, productVer, jdbcClassLoader);
  }
}
