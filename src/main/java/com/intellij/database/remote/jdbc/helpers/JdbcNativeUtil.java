/*
 * Static helpers shared by the dialect helpers: a common logger, case-insensitive search in
 * product and driver strings, a version number cut out by a pattern, and one-value queries.
 */
package com.intellij.database.remote.jdbc.helpers;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JdbcNativeUtil {
  private static final Logger LOG = Logger.getLogger("com.intellij.database.remote.jdbc");

  /**
   * Group 1 is the first plain version number, such as "15.4" in "15.4 (Debian 15.4-1)".
   */
  public static final Pattern DEFAULT_VERSION_PATTERN = Pattern.compile("(\\d+(?:\\.\\d+)+)");

  public static void logInfo(String message) {
    LOG.info(message);
  }

  public static void logWarn(String message, @Nullable Throwable t) {
    LOG.log(Level.WARNING, message, t);
  }

  /**
   * Lower-casing in the English locale keeps the match independent of the default locale; a null
   * text never matches.
   */
  public static boolean detectString(@Nullable String text, @NotNull String part) {
    return text != null && text.toLowerCase(Locale.ENGLISH).contains(part.toLowerCase(Locale.ENGLISH));
  }

  @Nullable
  public static String findVersion(@Nullable String text, @NotNull Pattern pattern) {
    // Returns group 1 of the first match, so each pattern given must have a capturing group;
    // "v23.1.11" with the CockroachDB pattern gives "23.1.11".
    if (text == null) return null;
    Matcher matcher = pattern.matcher(text);
    return matcher.find() ? matcher.group(1) : null;
  }

  public static <T> Set<T> addAll(Set<T> set, T[] items) {
    // Returns the same set it was given, so a call can fill a set inline.
    Collections.addAll(set, items);
    return set;
  }

  @Nullable
  public static String getString(@NotNull Connection connection, @NotNull String sql) throws SQLException {
    // Only the first column of the first row is read, an empty result gives null, and the
    // statement and result set are both closed.
    try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
      return rs.next() ? rs.getString(1) : null;
    }
  }

  @Nullable
  public static String tryGetString(Object sqlxml) {
    try {
      // Any failure, including a ClassCastException for an object that is not SQLXML, gives null.
      return ((SQLXML)sqlxml).getString();
    }
    catch (Exception e) {
      return null;
    }
  }
}
