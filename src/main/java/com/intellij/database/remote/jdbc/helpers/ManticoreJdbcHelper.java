/*
 * Recognizes a Manticore server that reports itself as MySQL or MariaDB with "columnar" in the
 * version, and builds generic helpers labelled "Manticore". A match delegates to the base detect
 * with the product name replaced. Otherwise it returns null so other helpers are asked. relOrder
 * places it ahead of MysqlBaseJdbcHelper helpers in the loaded list.
 */
package com.intellij.database.remote.jdbc.helpers;

import java.sql.Connection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ManticoreJdbcHelper extends GenericJdbcHelperBase {

  public ManticoreJdbcHelper(@Nullable String dbmsName,
                             @Nullable String version,
                             @Nullable Connection connection,
                             @Nullable ClassLoader jdbcClassLoader) {
    // A null product name is stored as "UNKNOWN".
    super(dbmsName != null ? dbmsName : "UNKNOWN", version, connection, jdbcClassLoader);
  }

  private ManticoreJdbcHelper(@NotNull ManticoreJdbcHelper helper,
                              @NotNull ClassLoader jdbcClassLoader) {
    super(helper, jdbcClassLoader);
  }

  @Override
  public JdbcHelperImpl create(@Nullable String version, @Nullable Connection connection, @Nullable ClassLoader jdbcClassLoader) {
    // Keeps this helper's current DBMS name and swaps only the version, connection and loader.
    return create(connection, getDbmsName(), version, jdbcClassLoader);
  }

  @Override
  public JdbcHelperImpl bindClassLoader(@NotNull ClassLoader jdbcClassLoader) {
    return new ManticoreJdbcHelper(this, jdbcClassLoader);
  }

  /**
   * Public no-argument constructor, as ServiceLoader needs to instantiate the helper.
   */
  public ManticoreJdbcHelper() {
    this(null, null, null, null);
  }

  @NotNull
  @Override
  protected GenericJdbcHelperBase create(
    @Nullable Connection delegate,
    @Nullable String product,
    String productVer,
    @Nullable ClassLoader jdbcClassLoader)
  {
    return new ManticoreJdbcHelper(product, productVer, delegate, jdbcClassLoader);
  }

  @Override
  public GenericJdbcHelperBase detect(
    @Nullable Connection delegate,
    @Nullable String product,
    @Nullable String productVer,
    @Nullable JdbcHelperImpl connectHelper,
    @Nullable ClassLoader jdbcClassLoader) throws Exception
  {
    // Both conditions must hold: a MySQL-family product name and a version string mentioning
    // "columnar".
    if ((JdbcNativeUtil.detectString(product, "MYSQL") || JdbcNativeUtil.detectString(product, "MARIADB")) &&
        JdbcNativeUtil.detectString(productVer, "columnar"))
    {
      return super.detect(delegate, "Manticore", productVer, connectHelper, jdbcClassLoader);
    }
    else {
      return null;
    }
  }

  @Override
  public int relOrder(JdbcHelperImpl other) {
    // A negative value asks to be ordered before any MySQL-family helper; all others are left
    // unordered.
    return other instanceof MysqlBaseJdbcHelper ? -1 : 0;
  }
}
