package com.intellij.database.remote.jdbc.helpers;

public interface JdbcHelper {
  /**
   * A column type as the data editor and DDL see it; {@link JdbcHelperImpl#adjustType} edits it in place.
   */
  class Type {
    public String typeName;
    public int length;
    public int scale;

    public Type(String typeName, int length, int scale) {
      this.typeName = typeName;
      this.length = length;
      this.scale = scale;
    }
  }
}
