package com.intellij.database.remote.jdbc;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Map;

/**
 * An error of the server with what the helper read from it beside the message, such as the
 * position of the error in the statement.
 */
public class SQLExceptionWithProperties extends SQLException {
  public static final Key<Integer> POSITION = new Key<>("position");
  public static final Key<Boolean> HAS_FINAL_MESSAGE = new Key<>("hasFinalMessage");

  private final Map<String, Serializable> myProperties;

  public SQLExceptionWithProperties(SQLException e, Map<String, Serializable> properties) {
    super(e.getMessage(), e.getSQLState(), e.getErrorCode(), e);
    myProperties = properties;
  }

  public Map<String, Serializable> getProperties() {
    return myProperties;
  }

  public static final class Key<T extends Serializable> {
    private final String myName;

    private Key(String name) {
      myName = name;
    }

    public void put(Map<String, Serializable> properties, T value) {
      properties.put(myName, value);
    }

    @SuppressWarnings("unchecked")
    public T get(SQLExceptionWithProperties e) {
      return (T)e.myProperties.get(myName);
    }
  }
}
