package com.intellij.database.remote;

import com.intellij.database.remote.jdbc.ColumnInfo;
import com.intellij.database.remote.jdbc.SQLExceptionWithProperties;
import com.intellij.database.remote.jdbc.helpers.JdbcHelperDetection;
import com.intellij.database.remote.jdbc.helpers.JdbcHelperImpl;
import com.intellij.database.remote.jdbc.helpers.JdbcSettings;
import com.intellij.database.remote.jdbc.impl.JdbcClassLoader;
import com.intellij.database.remote.jdbc.impl.RemotePreparedStatementImpl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.StringJoiner;
import java.util.logging.Level;

/**
 * The JDBC server process: {@code RemoteJdbcServer <jdbc url> <driver jar>...}. It loads the driver
 * from its jars in an isolated class loader, connects through the helper detected for it, and runs
 * the statements of its standard input, one a line, with the parameter values after TABs.
 * <p>
 * Settings (system properties): jdbc.helper (a forced helper's class name), jdbc.ssl (an SSL mode),
 * jdbc.log.level (the driver's log level) and jdbc.log.path (a file for DriverManager's log).
 */
public class RemoteJdbcServer {
  public static void main(String[] args) throws Exception {
    String url = args[0];
    ClassLoader jdbcClassLoader = JdbcClassLoader.getClassLoader(Arrays.asList(args).subList(1, args.length));
    Thread.currentThread().setContextClassLoader(JdbcClassLoader.createAppAndJdbcClassLoader(jdbcClassLoader));
    String forced = System.getProperty("jdbc.helper");
    String ssl = System.getProperty("jdbc.ssl");
    String level = System.getProperty("jdbc.log.level");
    JdbcHelperImpl helper = null;
    Connection connection = null;
    // A driver that doesn't accept the URL gives no connection. Its acceptsURL is not asked first:
    // a driver may set up its logging when it first reads a URL, before the log level is applied.
    for (Iterator<Driver> drivers = ServiceLoader.load(Driver.class, jdbcClassLoader).iterator(); connection == null && drivers.hasNext(); ) {
      Driver driver = drivers.next();
      helper = JdbcHelperDetection.detect(driver, url, forced).bindClassLoader(jdbcClassLoader);
      connection = helper.connect(driver, url, new Properties(),
                                  ssl == null ? null : JdbcSettings.SslMode.valueOf(ssl),
                                  level == null ? null : Level.parse(level),
                                  System.getProperty("jdbc.log.path"));
    }
    if (connection == null) {
      System.err.println("No driver accepts " + url);
      System.exit(1);
    }
    try (Connection live = connection) {
      helper = JdbcHelperDetection.detect(live, helper, forced, jdbcClassLoader);
      System.out.println(helper.getDbmsName() + " " + helper.getVersion());
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      for (String line; (line = in.readLine()) != null; ) {
        if (!line.isBlank()) execute(helper, live, line.split("\t"));
      }
    }
  }

  private static void execute(JdbcHelperImpl helper, Connection connection, String[] statementAndValues) {
    try (PreparedStatement statement = connection.prepareStatement(statementAndValues[0])) {
      RemotePreparedStatementImpl remote = new RemotePreparedStatementImpl(statement);
      ParameterMetaData parameters = statementAndValues.length > 1 ? getParameterMetaData(statement) : null;
      for (int i = 1; i < statementAndValues.length; i++) {
        helper.setStatementParameter(remote, statementAndValues[i], getColumnInfo(parameters, i), false, i);
      }
      if (!statement.execute()) {
        System.out.println(statement.getUpdateCount());
        return;
      }
      try (ResultSet rs = statement.getResultSet()) {
        int columnCount = rs.getMetaData().getColumnCount();
        while (rs.next()) {
          StringJoiner row = new StringJoiner("\t");
          for (int column = 1; column <= columnCount; column++) {
            row.add(String.valueOf(helper.getColumnValue(remote, rs, column)));
          }
          System.out.println(row);
        }
      }
    }
    catch (SQLException e) {
      SQLException error = helper.withProperties(e);
      System.out.println(error.getMessage() +
                         (error instanceof SQLExceptionWithProperties ? " " + ((SQLExceptionWithProperties)error).getProperties() : ""));
    }
    catch (Exception e) {
      System.out.println(e);
    }
  }

  private static ParameterMetaData getParameterMetaData(PreparedStatement statement) {
    try {
      return statement.getParameterMetaData();
    }
    catch (SQLException e) {
      return null;
    }
  }

  /**
   * The parameter as the driver describes it; a driver that can't describe parameters gets VARCHAR.
   */
  private static ColumnInfo getColumnInfo(ParameterMetaData parameters, int idx) {
    try {
      if (parameters != null) {
        return new ColumnInfo(parameters.getParameterType(idx), parameters.getParameterTypeName(idx), parameters.getParameterClassName(idx));
      }
    }
    catch (SQLException ignored) {
    }
    return new ColumnInfo(Types.VARCHAR, "varchar", String.class.getName());
  }
}
