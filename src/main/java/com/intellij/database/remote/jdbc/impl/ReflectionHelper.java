package com.intellij.database.remote.jdbc.impl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ReflectionHelper {
  /**
   * Calls the public method by name; null when it is missing, not accessible or throws. Null types
   * and args mean none.
   */
  @Nullable
  public static Object tryInvokeMethod(@NotNull Object target, @NotNull String name, @Nullable Class<?>[] types, @Nullable Object[] args) {
    try {
      return target.getClass().getMethod(name, types == null ? new Class<?>[0] : types).invoke(target, args == null ? new Object[0] : args);
    }
    catch (Exception e) {
      return null;
    }
  }
}
