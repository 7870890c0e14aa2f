/*
 * Exposes a file's text as a read-only JDBC Clob, decoding the bytes with the given charset or,
 * when it is null, the platform default. Every read opens a fresh reader over the file through
 * getCharacterStream(). The private position helper skips characters on that reader, which gives
 * both the character count and the starting offset for substring and range reads. Write, search
 * and truncate operations throw UnsupportedOperationException, and equality depends on the file
 * alone.
 */
package com.intellij.database.remote.jdbc.impl;

import com.intellij.openapi.util.io.FileUtilRt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;

public final class FileClob implements Clob, Serializable {
  private final File myFile;
  private final String myCharset;
  /**
   * Cached character count; it is transient, so after deserialization it is null and gets
   * recomputed on first use.
   */
  private transient Long myLength;

  public FileClob(@NotNull File file, String charset) {
    myFile = file;
    myCharset = charset;
  }

  @Override
  public long length() throws SQLException {
    // Recounts when nothing is cached, or when the cached count is below 1 while the file now has
    // bytes. For a 2500-character file, position reads 1024, 1024 and 452 characters and then hits
    // end of stream, caching 2500.
    if (myLength == null || myLength < 1 && myFile.length() > 0) {
      try (InputStreamReader reader = getCharacterStream()) {
        myLength = position(reader, Long.MAX_VALUE);
      }
      catch (IOException e) {
        throw new SQLException(e.toString());
      }
    }
    return myLength;
  }

  /**
   * Reads and discards at most maxValue characters and returns how many were consumed. It stops at
   * end of stream, or when curMax reaches 0, because a zero-length read returns 0 and ends the
   * loop.
   */
  private static long position(InputStreamReader reader, long maxValue) throws IOException {
    long count = 0;
    char[] buf = new char[1024];
    for (long curMax = maxValue, read = 0; (read = reader.read(buf, 0, (int)Math.min(buf.length, curMax))) > 0; curMax -= read) {
      count += read;
    }
    return count;
  }

  @Override
  public String getSubString(long pos, int length) throws SQLException {
    try (InputStreamReader reader = getCharacterStream()) {
      // JDBC positions start at 1, so pos 1 skips nothing and pos 4 skips 3 characters.
      position(reader, pos-1);
      return new String(FileUtilRt.loadText(reader, length));
    }
    catch (IOException e) {
      throw new SQLException(e.toString());
    }
  }

  @Override
  public InputStreamReader getCharacterStream() throws SQLException {
    try {
      FileInputStream stream = new FileInputStream(myFile);
      return myCharset == null ? new InputStreamReader(stream) : new InputStreamReader(stream, myCharset);
    }
    catch (IOException e) {
      throw new SQLException(e.toString());
    }
  }

  @Override
  public InputStream getAsciiStream() throws SQLException {
    final Reader reader = getCharacterStream();
    return new InputStream() {
      @Override
      public int read() throws IOException {
        return reader.read();
      }

      @Override
      public void close() throws IOException {
        reader.close();
      }
    };
  }

  @Override
  public long position(String searchstr, long start) {
    throw new UnsupportedOperationException("not implemented");
  }

  @Override
  public long position(Clob searchstr, long start) {
    throw new UnsupportedOperationException("not implemented");
  }

  @Override
  public int setString(long pos, String str) {
    throw new UnsupportedOperationException("not implemented");
  }

  @Override
  public int setString(long pos, String str, int offset, int len) {
    throw new UnsupportedOperationException("not implemented");
  }

  @Override
  public OutputStream setAsciiStream(long pos) {
    throw new UnsupportedOperationException("not implemented");
  }

  @Override
  public Writer setCharacterStream(long pos) {
    throw new UnsupportedOperationException("not implemented");
  }

  @Override
  public void truncate(long len) {
    throw new UnsupportedOperationException("not implemented");
  }

  @Override
  public void free() {
  }

  @Override
  public Reader getCharacterStream(long pos, final long length) throws SQLException {
    final InputStreamReader reader = getCharacterStream();
    // A full-range request returns the plain reader; this check calls length(), which may scan the
    // whole file once.
    if (pos <= 1 && length == length()) {
      return reader;
    }
    try {
      position(reader, pos-1);
    }
    catch (IOException e) {
      throw new SQLException(e.toString());
    }
    // Caps the output at length characters. For pos 3 and length 5 it skips 2 characters, then a
    // 1024-char read is trimmed to 5, and every later read returns -1.
    return new Reader() {
      long avail = length;

      @Override
      public int read(char[] cbuf, int off, int len) throws IOException {
        if (avail <= 0) return -1;
        long min = Math.min(len, avail);
        int read = reader.read(cbuf, off, (int)min);
        if (read > 0) avail -= read;
        return read;
      }

      @Override
      public void close() throws IOException {
        reader.close();
      }
    };
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    FileClob fileClob = (FileClob)o;

    if (!myFile.equals(fileClob.myFile)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    return myFile.hashCode();
  }
}
