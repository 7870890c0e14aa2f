/*
 * Holds the JDBC type code, type name and Java class name of a parameter or column, fixed at
 * construction; RemoteJdbcServer builds one for each statement parameter, and VARCHAR when the
 * driver can't describe it.
 */
package com.intellij.database.remote.jdbc;

import java.io.Serializable;

public class ColumnInfo implements Serializable {
  private final int myType;
  private final String myTypeName;
  private final String myJavaClassName;

  public ColumnInfo(int type, String typeName, String javaClassName) {
    myType = type;
    myTypeName = typeName;
    myJavaClassName = javaClassName;
  }

  public int getType() {
    return myType;
  }

  public String getTypeName() {
    return myTypeName;
  }

  public String getJavaClassName() {
    return myJavaClassName;
  }
}
