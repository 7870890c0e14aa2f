/*
 * SSL modes, parsed by name from the jdbc.ssl property.
 */
package com.intellij.database.remote.jdbc.helpers;

public final class JdbcSettings {
  public enum SslMode {
    REQUIRE, VERIFY_CA, VERIFY_FULL
  }
}
