/*
 * Shared zero-length arrays, so callers need not allocate new empty ones.
 */
package com.intellij.util;

public final class ArrayUtilRt {
  public static final Class<?>[] EMPTY_CLASS_ARRAY = new Class<?>[0];
  public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
}
