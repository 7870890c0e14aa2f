package com.intellij.database.remote.jdbc.helpers;

import com.intellij.database.remote.jdbc.ColumnInfo;
import com.intellij.database.remote.jdbc.RemoteCloseable;
import com.intellij.database.remote.jdbc.RemotePreparedStatement;
import com.intellij.database.remote.jdbc.RemoteResultSet;
import com.intellij.database.remote.jdbc.SQLExceptionWithProperties;
import com.intellij.database.remote.jdbc.impl.JdbcRemoteObject;
import com.intellij.database.remote.jdbc.impl.UnparsedValueKind;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.sql.Array;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The base of every dialect helper: what a DBMS needs beside plain JDBC, with the plain JDBC
 * behaviour here.
 */
public abstract class JdbcHelperImpl implements JdbcHelper {
  private final String myDbmsName;
  private final String myVersion;
  private final Connection myConnection;
  private final ClassLoader myJdbcClassLoader;

  protected JdbcHelperImpl(@NotNull String dbmsName, @Nullable String version, @Nullable Connection connection, @Nullable ClassLoader jdbcClassLoader) {
    myDbmsName = dbmsName;
    myVersion = version;
    myConnection = connection;
    myJdbcClassLoader = jdbcClassLoader;
  }

  protected JdbcHelperImpl(@NotNull JdbcHelperImpl helper, @NotNull ClassLoader jdbcClassLoader) {
    this(helper.myDbmsName, helper.myVersion, helper.myConnection, jdbcClassLoader);
  }

  @NotNull
  public String getDbmsName() {
    return myDbmsName;
  }

  @Nullable
  public String getVersion() {
    return myVersion;
  }

  public abstract JdbcHelperImpl create(@Nullable String version, @Nullable Connection connection, @Nullable ClassLoader jdbcClassLoader);

  public abstract JdbcHelperImpl bindClassLoader(@NotNull ClassLoader jdbcClassLoader);

  public boolean detect(@NotNull Driver driver, @Nullable String url) {
    return false;
  }

  /**
   * The helper for the connected DBMS, or null when this helper doesn't know the product.
   */
  @Nullable
  public abstract JdbcHelperImpl detect(@Nullable Connection delegate,
                                        @Nullable String product,
                                        @Nullable String productVer,
                                        @Nullable JdbcHelperImpl connectHelper,
                                        @Nullable ClassLoader jdbcClassLoader) throws Exception;

  /**
   * Below 0 when this helper must be tried before the other one, above 0 when after it.
   */
  public int relOrder(JdbcHelperImpl other) {
    return 0;
  }

  @Nullable
  public String parseVersion(@Nullable String version) {
    return JdbcNativeUtil.findVersion(version, JdbcNativeUtil.DEFAULT_VERSION_PATTERN);
  }

  protected static boolean classNameContains(@NotNull Driver driver, @NotNull String part) {
    return JdbcNativeUtil.detectString(driver.getClass().getName(), part);
  }

  protected Class<?> classForName(@NotNull String className) throws ClassNotFoundException {
    return Class.forName(className, true, myJdbcClassLoader);
  }

  @Nullable
  public RemoteCloseable setStatementParameter(@NotNull RemotePreparedStatement statement,
                                               @Nullable Object value,
                                               @NotNull ColumnInfo columnInfo,
                                               boolean needsEscaping,
                                               int idx) throws Exception {
    if (value == null) {
      statement.setNull(idx, columnInfo.getType());
    }
    else {
      statement.setObject(idx, escapeSqlRegex(value, needsEscaping), columnInfo.getType());
    }
    return null;
  }

  /**
   * Escapes the LIKE wildcards of a String that needs escaping, so that they match themselves.
   */
  protected static Object escapeSqlRegex(Object value, boolean needsEscaping) {
    if (!needsEscaping || !(value instanceof String)) return value;
    return ((String)value).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
  }

  public Object convertValue(JdbcRemoteObject exporter, Object o) throws RemoteException, SQLException {
    return o instanceof Array ? wrapIfNeeded(exporter, (Array)o, null) : o;
  }

  protected Object wrapIfNeeded(@NotNull JdbcRemoteObject exporter,
                                Array array,
                                @Nullable RemoteResultSet.DataRetrievingOptions options) throws SQLException, RemoteException {
    return array.getArray();
  }

  /**
   * The value of a column of the current row: as text where the driver fails on its type or would
   * drop a part of it, else as the driver reads it, converted.
   */
  public Object getColumnValue(@NotNull JdbcRemoteObject exporter, @NotNull ResultSet rs, int column) throws RemoteException, SQLException {
    ResultSetMetaData metaData = rs.getMetaData();
    int type = metaData.getColumnType(column);
    String typeName = metaData.getColumnTypeName(column);
    if (isDriverFailsOnType(type, typeName) || detectUnparsedValueKind(typeName, type) != null) {
      return rs.getString(column);
    }
    Object o = rs.getObject(column);
    return o == null ? null : convertValue(exporter, o);
  }

  @Nullable
  public UnparsedValueKind detectUnparsedValueKind(@Nullable String typeName, int jdbcType) {
    return null;
  }

  public int fixJdbcType(@Nullable String typeName, @Nullable String clazz, int type) {
    return type;
  }

  protected boolean isDriverFailsOnType(int jdbcType, String typeName) {
    return false;
  }

  public void adjustType(@NotNull JdbcHelper.Type e) {
  }

  public boolean supportsIlike() {
    return false;
  }

  /**
   * The error with the properties that the helper reads from it, or the error as it was when there
   * are none.
   */
  @NotNull
  public SQLException withProperties(@NotNull SQLException e) {
    Map<String, Serializable> properties = getAdditionalProperties(e);
    return properties == null ? e : new SQLExceptionWithProperties(e, properties);
  }

  @Nullable
  protected Map<String, Serializable> getAdditionalProperties(@NotNull SQLException ex) {
    return null;
  }

  public int getPrecision(ResultSetMetaData delegate, int column) throws SQLException {
    return delegate.getPrecision(column);
  }

  public int getRow(@NotNull ResultSet rs) throws SQLException {
    return rs.getRow();
  }

  public void setFetchSize(Statement stmt, int fetchSize) throws SQLException {
    stmt.setFetchSize(fetchSize);
  }

  /**
   * Connects through the driver, with the SSL mode and the driver's log level applied first where
   * they are given.
   */
  public Connection connect(@NotNull Driver driver, @NotNull String url, @NotNull Properties properties,
                            @Nullable JdbcSettings.SslMode sslMode, @Nullable Level logLevel, @Nullable String logPath) throws SQLException {
    if (sslMode != null) {
      enableSsl(driver, properties, sslMode);
    }
    setDriverLogLevel(driver, properties, logLevel, logPath);
    return driver.connect(url, properties);
  }

  /**
   * Sets the value only where the key has no value yet, and says whether it did.
   */
  protected static boolean setIfEmpty(@NotNull Properties properties, @NotNull String key, @NotNull String value) {
    String current = properties.getProperty(key);
    if (current != null && !current.isEmpty()) return false;
    properties.setProperty(key, value);
    return true;
  }

  protected void enableSsl(@NotNull Driver driver, @NotNull Properties properties, @NotNull JdbcSettings.SslMode sslMode) {
  }

  public JdbcSettings.SslMode[] supportedSslModes() {
    return new JdbcSettings.SslMode[0];
  }

  protected void setDriverLogLevel(Driver driver, Properties properties, Level level, String logPath) {
    if (level == null || logPath == null) return;
    try {
      DriverManager.setLogWriter(new PrintWriter(new FileWriter(logPath, true), true));
    }
    catch (IOException e) {
      JdbcNativeUtil.logWarn("Failed to open the driver log " + logPath, e);
    }
  }
}
