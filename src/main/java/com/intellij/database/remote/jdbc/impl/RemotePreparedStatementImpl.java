/*
 * Wraps one JDBC PreparedStatement and hands each parameter setter, and close, straight to it.
 * Callers bind values by index without holding the statement itself.
 */
package com.intellij.database.remote.jdbc.impl;

import com.intellij.database.remote.jdbc.RemotePreparedStatement;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public class RemotePreparedStatementImpl extends JdbcRemoteObject implements RemotePreparedStatement {
  private final PreparedStatement myStatement;

  public RemotePreparedStatementImpl(@NotNull PreparedStatement statement) {
    myStatement = statement;
  }

  @Override
  public void setNull(int idx, int sqlType) throws SQLException {
    // Indexes follow JDBC and are 1-based; a wrong index fails in the driver with SQLException.
    myStatement.setNull(idx, sqlType);
  }

  @Override
  public void setArray(int idx, String typeName, Object[] values) throws SQLException {
    // The array is created through the statement's own connection, so typeName must be an element
    // type that this driver knows. Any SQLException from createArrayOf propagates.
    myStatement.setArray(idx, myStatement.getConnection().createArrayOf(typeName, values));
  }

  @Override
  public void setBytes(int idx, byte[] value) throws SQLException {
    myStatement.setBytes(idx, value);
  }

  @Override
  public void setObject(int idx, Object value, int sqlType) throws SQLException {
    myStatement.setObject(idx, value, sqlType);
  }

  @Override
  public void setObject(int idx, Object value) throws SQLException {
    // Without an SQL type, the driver infers the target type from the Java value.
    myStatement.setObject(idx, value);
  }

  @Override
  public void close() throws SQLException {
    myStatement.close();
  }
}
