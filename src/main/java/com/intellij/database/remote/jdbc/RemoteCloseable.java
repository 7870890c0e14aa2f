/*
 * An RMI remote object whose close can fail remotely or in SQL.
 */
package com.intellij.database.remote.jdbc;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.sql.SQLException;

public interface RemoteCloseable extends Remote {
  void close() throws RemoteException, SQLException;
}
