/*
 * Base of the MySQL-family helpers: it reports every SSL mode as supported and, at detection,
 * switches to the MariaDB helper when the product or version text contains "mariadb", case
 * ignored. For any other product detect returns null.
 */
package com.intellij.database.remote.jdbc.helpers;

import java.sql.Connection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class MysqlBaseJdbcHelper extends JdbcHelperImpl {
  protected MysqlBaseJdbcHelper(@NotNull String dbmsName, @Nullable String version, @Nullable Connection connection, @Nullable ClassLoader jdbcClassLoader) {
    super(dbmsName, version, connection, jdbcClassLoader);
  }

  protected MysqlBaseJdbcHelper(@NotNull MysqlBaseJdbcHelper helper, @NotNull ClassLoader jdbcClassLoader) {
    super(helper, jdbcClassLoader);
  }

  /**
   * MariaDB may report itself as MySQL with a version such as "5.5.5-10.6.12-MariaDB". A plain MySQL
   * server is left to the generic helper.
   */
  @Nullable
  @Override
  public JdbcHelperImpl detect(@Nullable Connection delegate,
                               @Nullable String product,
                               @Nullable String productVer,
                               @Nullable JdbcHelperImpl connectHelper,
                               @Nullable ClassLoader jdbcClassLoader) throws Exception {
    // For example, product "MySQL" with version "5.5.5-10.6.12-MariaDB" matches on the version,
    // and the whole version text goes on to MariaJdbcHelper.create.
    if (JdbcNativeUtil.detectString(product, "mariadb") || JdbcNativeUtil.detectString(productVer, "mariadb")) {
      return MariaJdbcHelper.create(delegate, productVer, jdbcClassLoader);
    }
    return null;
  }

  @Override
  public JdbcSettings.SslMode[] supportedSslModes() {
    // values() lists every mode of the enum, so a mode added there is supported here as well.
    return JdbcSettings.SslMode.values();
  }
}
