/*
 * Holds the JDBC behaviour shared by PostgreSQL-family servers: binding statement parameters,
 * sizing and classifying column types, converting driver values, filling SSL connection properties
 * and pulling error positions out of server errors. The instance detect method checks the product
 * name, reads the server's version text and picks a concrete helper for Yugabyte, Redshift,
 * Greenplum, CockroachDB or plain PostgreSQL. Type decisions rest on case-insensitive name sets
 * built at class load (custom-operator, native and editable types) and on a case-sensitive set of
 * fixed-size types used when sizing. Overrides handle the PostgreSQL-specific cases and pass
 * everything else to the parent class.
 */
package com.intellij.database.remote.jdbc.helpers;

import com.intellij.database.remote.jdbc.ColumnInfo;
import com.intellij.database.remote.jdbc.GeoWrapper;
import com.intellij.database.remote.jdbc.RemoteCloseable;
import com.intellij.database.remote.jdbc.RemotePreparedStatement;
import com.intellij.database.remote.jdbc.RemoteResultSet;
import com.intellij.database.remote.jdbc.SQLExceptionWithProperties;
import com.intellij.database.remote.jdbc.impl.JdbcRemoteObject;
import com.intellij.database.remote.jdbc.impl.ReflectionHelper;
import com.intellij.database.remote.jdbc.impl.UnparsedValueKind;
import com.intellij.execution.rmi.ssl.DefaultSslSocketFactory;

import it.unimi.dsi.fastutil.Hash;
import it.unimi.dsi.fastutil.objects.ObjectOpenCustomHashSet;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.sql.Array;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PgBaseJdbcHelper extends JdbcHelperImpl {
  /**
   * DBMS names compared with getDbmsName(); bit handling and the length of time types depend on
   * which one is set.
   */
  public static final String POSTGRES = "POSTGRES";
  public static final String REDSHIFT = "REDSHIFT";
  public static final String GREENPLUM = "GREENPLUM";
  public static final String COCKROACH = "COCKROACHDB";
  public static final String YUGABYTE = "YUGABYTE";

  public static final String PG_TIMESTAMP_TZ = "timestamptz";
  static final String PG_TIME_TZ_NAME = "timetz";
  private static final String JSON = "json";
  private static final String JSONB = "jsonb";
  protected static final String VARBIT = "varbit";
  protected static final String BIT = "bit";
  private static final String TX_SNAPSHOT = "txid_snapshot";

  /**
   * Built with the case-insensitive strategy, so "POINT" and "point" both match.
   */
  private static final Set<String> CUSTOM_OPERATOR_TYPES = set("point", "polygon");
  /**
   * The union keeps case-insensitive lookup even though its second operand is a plain HashSet,
   * because the result set uses the custom strategy.
   */
  protected static final Set<String> NATIVE_TYPES =
    union(CUSTOM_OPERATOR_TYPES,
          JdbcNativeUtil.addAll(new HashSet<String>(), new String[]{"json", "jsonb", "varbit", "bit", "txid_snapshot", "line", "lseg", "box", "path", "circle", "hstore"}));
  /**
   * Native types plus pg_lsn, tsquery and tsvector; isEditableType also accepts any STRUCT column
   * whatever its name.
   */
  private static final Set<String> EDITABLE_TYPES = union(NATIVE_TYPES, JdbcNativeUtil.addAll(new HashSet<String>(), new String[]{"pg_lsn", "tsquery", "tsvector"}));

  public PgBaseJdbcHelper(@NotNull String dbmsName, @Nullable String version, @Nullable Connection connection, @Nullable ClassLoader jdbcClassLoader) {
    super(dbmsName, version, connection, jdbcClassLoader);
  }

  protected PgBaseJdbcHelper(@NotNull PgBaseJdbcHelper helper, @NotNull ClassLoader jdbcClassLoader) {
    super(helper, jdbcClassLoader);
  }


  @Override
  @Nullable
  public RemoteCloseable setStatementParameter(@NotNull RemotePreparedStatement statement,
                                               @Nullable Object value,
                                               @NotNull ColumnInfo columnInfo,
                                               boolean needsEscaping,
                                               int idx) throws Exception {
    int type = columnInfo.getType();
    String typeName = columnInfo.getTypeName();
    String javaClassName = columnInfo.getJavaClassName();

    // Null uuid values, and null bit or varbit values on Postgres or Cockroach, are bound as
    // Types.OTHER; every other null uses the column's reported JDBC type.
    if (value == null) {
      statement.setNull(idx, isUuidColumn(typeName) || isPgBitColumn(typeName) ? Types.OTHER : type);
    }
    else if (type == Types.ARRAY && value instanceof Object[] && typeName != null) {
      // Array type names with any upper-case letter are quoted to keep their case, and only the
      // leading underscore is dropped: "_int4" becomes "int4" and "_MyType" becomes "\"MyType\"".
      String normalTypeName = typeName.startsWith("_") ? typeName.substring(1) : typeName;
      if (!typeName.equals(typeName.toLowerCase(Locale.ROOT))) {
        normalTypeName = '"' + normalTypeName + '"';
      }
      statement.setArray(idx, normalTypeName, (Object[])value);
    }
    else if (value instanceof GeoWrapper) {
      // Geometry wrappers are sent as their binary form.
      statement.setBytes(idx, ((GeoWrapper)value).getBinary());
    }
    else if (Arrays.asList("tid", "uuid", "money", "interval").contains(typeName)
             || isPgBitColumn(typeName)
             || type == Types.ARRAY
             || type == Types.STRUCT
             || type == Types.OTHER
             || Object.class.getName().equals(javaClassName)) {
      // A Boolean bound to a Postgres or Cockroach bit column is sent as text: true becomes "1",
      // false becomes "0".
      boolean isBooleanBit = isPgBitColumn(typeName) && value instanceof Boolean;
      statement.setObject(idx, isBooleanBit ? (((Boolean)value) ? "1" : "0") : value, Types.OTHER);
    }
    else if (type == Types.SQLXML) {
      // XML values pass through escapeSqlRegex, which receives needsEscaping, before binding.
      statement.setObject(idx, escapeSqlRegex(value, needsEscaping), Types.SQLXML);
    }
    else  {
      // Only this branch can return a closeable from the parent; every branch above returns null.
      return super.setStatementParameter(statement, value, columnInfo, needsEscaping, idx);
    }
    return null;
  }

  @Override
  protected Object wrapIfNeeded(@NotNull JdbcRemoteObject exporter,
                                Array array,
                                @Nullable RemoteResultSet.DataRetrievingOptions options) throws SQLException, RemoteException {
    try {
      return super.wrapIfNeeded(exporter, array, options);
    }
    catch (SQLException e) {
      // Only arrays whose base type is BIT get the fallback; any other SQLException propagates
      // unchanged.
      if (array.getBaseType() != Types.BIT) {
        throw e;
      }
      // bit arrays that cannot be wrapped fall back to their string form
      return array.toString();
    }
  }

  protected boolean isPgBitColumn(@Nullable String name) {
    // False on Redshift, Greenplum and other flavours, so their bit columns skip the OTHER binding
    // above; the type name match ignores case.
    return (getDbmsName().equals(POSTGRES) || getDbmsName().equals(COCKROACH)) && (VARBIT.equalsIgnoreCase(name) || BIT.equalsIgnoreCase(name));
  }

  @Override
  @Nullable
  public UnparsedValueKind detectUnparsedValueKind(@Nullable String typeName, int jdbcType) {
    // timetz is matched exactly while timestamptz ignores case, so "TIMETZ" falls through to the
    // parent.
    if (PG_TIME_TZ_NAME.equals(typeName)) return UnparsedValueKind.ZONED_TIME;
    if (PG_TIMESTAMP_TZ.equalsIgnoreCase(typeName)) return UnparsedValueKind.ZONED_TIMESTAMP;
    return super.detectUnparsedValueKind(typeName, jdbcType);
  }

  @Override
  public Object convertValue(JdbcRemoteObject exporter, Object o) throws RemoteException, SQLException {
    // o must be non-null because getClass() is called on it; only org.postgresql classes get the
    // local conversion, and a null result there falls back to the parent.
    Class<?> c = o.getClass();
    String className = c.getName();
    if (className.startsWith("org.postgresql")) {
      Object result = convertValue(className, o);
      if (result != null) {
        return result;
      }
    }
    return super.convertValue(exporter, o);
  }

  @Override
  public void adjustType(@NotNull JdbcHelper.Type e) {
    if (e.typeName == null) {
      return;
    }
    // t is the lowercased name used for every later comparison; serial pseudo-types become their
    // integer storage types and char becomes the quoted "char" so the size check sees the real
    // type.
    String t = e.typeName.toLowerCase(Locale.ENGLISH);
    if ("serial".equals(t)) {
      e.typeName = "int4";
      t = "int4";
    }
    else if ("bigserial".equals(t)) {
      e.typeName = "int8";
      t = "int8";
    }
    else if ("smallserial".equals(t)) {
      e.typeName = "int2";
      t = "int2";
    }
    else if ("char".equals(t)) {
      e.typeName = "\"char\"";
      t = "\"char\"";
    }
    // length is kept only for types with a meaningful size; time types carry their precision in scale
    if (e.length != 0 && !PG_UNLIMITED_TYPES.contains(t) && (!"numeric".equals(t) || e.length <= 1000) && e.length != Integer.MAX_VALUE) {
      // For time types the precision sits in scale: timestamp with length 29 and scale 6 ends with
      // length 6 and scale 0; on Redshift length becomes -1 instead.
      if ("time".equals(t) || "timestamp".equals(t) || PG_TIME_TZ_NAME.equals(t) || PG_TIMESTAMP_TZ.equals(t) || "interval".equals(t)) {
        e.length = getDbmsName().equals(REDSHIFT) ? -1 : e.scale;
        e.scale = 0;
      }
    }
    else {
      // -1 marks no length: zero, the fixed-size types, numeric above 1000 (numeric(1001) ends at
      // -1) and Integer.MAX_VALUE all land here.
      e.length = -1;
    }
  }

  /**
   * Compared only against the lowercased name, so a case-sensitive set suffices; the quoted "char"
   * entry matches the form written by adjustType.
   */
  private static final Set<String> PG_UNLIMITED_TYPES =
    JdbcNativeUtil.addAll(new HashSet<String>(), new String[]{"int2", "int4", "int8", "bool", "float4", "float8", "money", "date", "\"char\""});

  private static boolean isUuidColumn(@Nullable String typeName) {
    return "uuid".equalsIgnoreCase(typeName);
  }

  private static Object convertValue(@NotNull String className, @NotNull Object o) {
    // Returns the string content of the driver's two SQLXML classes and null for anything else,
    // which tells the caller to use the parent conversion.
    if (className.equals("org.postgresql.jdbc4.Jdbc4SQLXML") || className.equals("org.postgresql.jdbc.PgSQLXML")) {
      return JdbcNativeUtil.tryGetString(o);
    }
    return null;
  }

  public static boolean isCustomOperatorType(@Nullable String typeName) {
    return CUSTOM_OPERATOR_TYPES.contains(typeName);
  }

  public static boolean canCompare(@Nullable String typeName) {
    // Null and the json, jsonb and txid_snapshot names in any case give false; any other name
    // gives true.
    return typeName != null && !JSON.equalsIgnoreCase(typeName) && !JSONB.equalsIgnoreCase(typeName) &&
           !TX_SNAPSHOT.equalsIgnoreCase(typeName);
  }

  public static boolean isEditableType(@NotNull String typeName, int type) {
    return EDITABLE_TYPES.contains(typeName) || type == Types.STRUCT;
  }

  @NotNull
  private static Set<String> set(String... elements) {
    // Sets built here match names ignoring case.
    return new ObjectOpenCustomHashSet<String>(Arrays.asList(elements), EnglishCaseInsensitiveStringHashingStrategy.INSTANCE);
  }

  @NotNull
  private static Set<String> union(Set<String>... elements) {
    // The result uses the case-insensitive strategy regardless of the strategies of the input
    // sets.
    Set<String> set = new ObjectOpenCustomHashSet<String>(EnglishCaseInsensitiveStringHashingStrategy.INSTANCE);
    for (Set<String> element : elements) {
      set.addAll(element);
    }
    return set;
  }

  /**
   * Hashing lowercases with Locale.ENGLISH so names equal under equalsIgnoreCase, such as "JSONB"
   * and "jsonb", share a bucket; null hashes to 0 and equals only null.
   */
  private static class EnglishCaseInsensitiveStringHashingStrategy implements Hash.Strategy<String> {
    public static final EnglishCaseInsensitiveStringHashingStrategy INSTANCE = new EnglishCaseInsensitiveStringHashingStrategy();

    @Override
    public int hashCode(@Nullable String s) {
      return s == null ? 0 : s.toLowerCase(Locale.ENGLISH).hashCode();
    }

    @Override
    public boolean equals(@Nullable String s1, @Nullable String s2) {
      if (s1 == s2) {
        return true;
      }
      if (s1 == null || s2 == null) {
        return false;
      }
      return s1.equalsIgnoreCase(s2);
    }
  }

  @Nullable
  @Override
  public final JdbcHelperImpl detect(@Nullable Connection delegate,
                                     @Nullable String product,
                                     @Nullable String productVer,
                                     @Nullable JdbcHelperImpl connectHelper,
                                     @Nullable ClassLoader jdbcClassLoader) throws Exception {
    // Returns null unless the product name mentions redshift, postgres or greenplum.
    if (!JdbcNativeUtil.detectString(product, "redshift") && !JdbcNativeUtil.detectString(product, "postgres") && !JdbcNativeUtil.detectString(product, "greenplum")) return null;
    // With a live connection the server's own version() text is read; the checks below look for
    // fork markers inside it, and without a connection the product version is used.
    String version = delegate == null ? productVer : JdbcNativeUtil.getString(delegate, "select version()");
    JdbcNativeUtil.logInfo("version: " + version);
    // Checks run in this order and the first match wins; anything unmatched becomes a plain
    // PostgreSQL helper, built from productVer rather than the queried version.
    if (JdbcNativeUtil.detectString(version, "-YB-")) return YBJdbcHelper.create(delegate, version, jdbcClassLoader);
    if (JdbcNativeUtil.detectString(version, REDSHIFT)) return RsJdbcHelper.create(delegate, version, jdbcClassLoader);
    if (JdbcNativeUtil.detectString(version, "greenplum")) return GPlumJdbcHelper.create(delegate, version, jdbcClassLoader);
    if (JdbcNativeUtil.detectString(version, "cockroachdb")) return CRoachJdbcHelper.create(delegate, version, jdbcClassLoader);
    return PgJdbcHelper.create(delegate, productVer, jdbcClassLoader);
  }

  @Override
  public boolean supportsIlike() {
    return true;
  }

  @Override
  public JdbcSettings.SslMode[] supportedSslModes() {
    return JdbcSettings.SslMode.values();
  }

  @Override
  protected void enableSsl(@NotNull Driver driver, @NotNull Properties properties, @NotNull JdbcSettings.SslMode sslMode) {
    // Each property goes through setIfEmpty; when it returns true for sslfactory, sslfactoryarg is
    // set to "true" for REQUIRE and "false" for every other mode.
    setIfEmpty(properties, "ssl", "true");
    setIfEmpty(properties, "sslmode", getSslMode(sslMode));

    if (setIfEmpty(properties, "sslfactory", DefaultSslSocketFactory.class.getName())) {
      properties.setProperty("sslfactoryarg", String.valueOf(sslMode == JdbcSettings.SslMode.REQUIRE));
    }
  }

  @NotNull
  protected static String getSslMode(@NotNull JdbcSettings.SslMode sslMode) {
    switch (sslMode) {
      // The default label shares the VERIFY_CA branch, so any mode other than VERIFY_FULL and
      // REQUIRE maps to "verify-ca".
      default:
      case VERIFY_CA:
        return "verify-ca";
      case VERIFY_FULL:
        return "verify-full";
      case REQUIRE:
        return "require";
    }
  }

  @Override
  public boolean detect(@NotNull Driver driver, @Nullable String url) {
    // Matches any driver whose class name contains postgresql; the url is ignored.
    return classNameContains(driver, "postgresql");
  }

  @Override
  @Nullable
  protected Map<String, Serializable> getAdditionalProperties(@NotNull SQLException ex) {
    // Server error details are read by reflection; a missing server message or a position that is
    // not an Integer makes the method return null.
    Object serverErrorMessageObject = ReflectionHelper.tryInvokeMethod(ex, "getServerErrorMessage", null, null);
    if (serverErrorMessageObject == null) return null;

    Object positionObject = ReflectionHelper.tryInvokeMethod(serverErrorMessageObject, "getPosition", null, null);
    if (!(positionObject instanceof Integer)) return null;
    Integer position = (Integer)positionObject;

    // The error position is passed on together with HAS_FINAL_MESSAGE set to true.
    Map<String, Serializable> properties = new HashMap<String, Serializable>();
    SQLExceptionWithProperties.POSITION.put(properties, position);
    SQLExceptionWithProperties.HAS_FINAL_MESSAGE.put(properties, true);
    return properties;
  }
}
