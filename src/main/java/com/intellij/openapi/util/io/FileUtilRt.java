package com.intellij.openapi.util.io;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;

public final class FileUtilRt {
  /**
   * Reads the next {@code length} chars, fewer at the end of the stream.
   */
  public static char[] loadText(Reader reader, int length) throws IOException {
    char[] chars = new char[length];
    int count = 0;
    for (int read; count < length && (read = reader.read(chars, count, length - count)) > 0; ) {
      count += read;
    }
    return count == length ? chars : Arrays.copyOf(chars, count);
  }
}
