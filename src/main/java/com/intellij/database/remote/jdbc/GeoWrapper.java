package com.intellij.database.remote.jdbc;

import java.io.Serializable;

/**
 * A geometry value in its binary form.
 */
public class GeoWrapper implements Serializable {
  private final byte[] myBinary;

  public GeoWrapper(byte[] binary) {
    myBinary = binary;
  }

  public byte[] getBinary() {
    return myBinary;
  }
}
