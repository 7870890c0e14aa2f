package com.intellij.database.remote.jdbc;

import java.io.Serializable;
import java.rmi.Remote;

public interface RemoteResultSet extends Remote {
  /**
   * How the values of a result are read; the helpers take it as it comes.
   */
  class DataRetrievingOptions implements Serializable {
  }
}
