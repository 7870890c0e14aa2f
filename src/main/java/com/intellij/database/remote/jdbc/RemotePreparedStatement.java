/*
 * Sets the parameters of a prepared statement over RMI, addressed by a JDBC index;
 * JdbcHelperImpl.setStatementParameter calls setNull for a null value and the typed setObject for
 * any other.
 */
package com.intellij.database.remote.jdbc;

import java.rmi.RemoteException;
import java.sql.SQLException;

public interface RemotePreparedStatement extends RemoteCloseable {
  void setNull(int idx, int sqlType) throws RemoteException, SQLException;

  void setArray(int idx, String typeName, Object[] values) throws RemoteException, SQLException;

  void setBytes(int idx, byte[] value) throws RemoteException, SQLException;

  void setObject(int idx, Object value, int sqlType) throws RemoteException, SQLException;

  void setObject(int idx, Object value) throws RemoteException, SQLException;
}
