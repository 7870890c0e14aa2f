package com.intellij.database.remote.jdbc.impl;

/**
 * A value that is read as text because the driver would drop a part of it, such as the zone.
 */
public enum UnparsedValueKind {
  ZONED_TIME, ZONED_TIMESTAMP
}
