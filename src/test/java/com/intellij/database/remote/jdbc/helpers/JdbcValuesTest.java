/*
 * Runs values through the helpers against live PostgreSQL and MariaDB. It covers parameter binding
 * with setStatementParameter, column reads with getColumnValue, error positions, type rules, a
 * file-backed clob and MariaDB metadata. bindAndRead is the shared path. It detects the helper
 * from the connection, binds each value through a RemotePreparedStatementImpl wrapper and
 * executes. It then reads every row of a follow-up query through the same helper and wrapper.
 */
package com.intellij.database.remote.jdbc.helpers;

import com.intellij.database.remote.jdbc.ColumnInfo;
import com.intellij.database.remote.jdbc.SQLExceptionWithProperties;
import com.intellij.database.remote.jdbc.impl.FileClob;
import com.intellij.database.remote.jdbc.impl.RemotePreparedStatementImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.intellij.database.remote.jdbc.helpers.JdbcHelperDetectionTest.MARIA_URL;
import static com.intellij.database.remote.jdbc.helpers.JdbcHelperDetectionTest.PG_URL;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class JdbcValuesTest {
  private static JdbcHelperImpl detect(Connection connection) {
    // The generic helper is the fallback, and the null helper name leaves the choice to the
    // connection.
    return JdbcHelperDetection.detect(connection, JdbcHelperDetection.getGenericHelper(), null, JdbcValuesTest.class.getClassLoader());
  }

  /**
   * Runs the statement with each value bound by the helper, as ColumnInfo (type, typeName) pairs
   * describe them, and gives the rows of the query through the helper.
   */
  private static List<Object[]> bindAndRead(Connection c, String insert, Object[] values, ColumnInfo[] infos, String query) throws Exception {
    JdbcHelperImpl helper = detect(c);
    try (PreparedStatement ps = c.prepareStatement(insert)) {
      RemotePreparedStatementImpl statement = new RemotePreparedStatementImpl(ps);
      for (int i = 0; i < values.length; i++) {
        // Parameter indexes are 1-based, so value i goes to i + 1. The false flag turns off the
        // LIKE escaping that escapesLikeWildcardsWhereAsked turns on.
        helper.setStatementParameter(statement, values[i], infos[i], false, i + 1);
      }
      ps.execute();
      List<Object[]> rows = new ArrayList<>();
      // A null query runs only the statement and returns an empty list.
      if (query == null) return rows;
      // The query runs on a plain statement of the same connection. Values are still read through
      // the helper, with the prepared wrapper passed along.
      try (ResultSet rs = c.createStatement().executeQuery(query)) {
        while (rs.next()) {
          Object[] row = new Object[rs.getMetaData().getColumnCount()];
          for (int i = 0; i < row.length; i++) row[i] = helper.getColumnValue(statement, rs, i + 1);
          rows.add(row);
        }
      }
      return rows;
    }
  }

  private static ColumnInfo info(int type, String typeName) {
    // The third ColumnInfo argument stays null here; readsAndBindsFileClob passes a Java class
    // name there.
    return new ColumnInfo(type, typeName, null);
  }

  @Test
  void bindsPostgresParameters() throws Exception {
    try (Connection c = DriverManager.getConnection(PG_URL)) {
      c.createStatement().execute("create temp table v(u uuid, b3 bit(3), a int4[], b1 bit(1), j json, m money, s pg_snapshot[])");
      // The declared JDBC types differ from the columns: uuid as OTHER, json as VARCHAR and money
      // as DOUBLE. The helper must still bind them in a form the server accepts.
      ColumnInfo[] infos = {info(Types.OTHER, "uuid"), info(Types.BIT, "bit"), info(Types.ARRAY, "_int4"),
        info(Types.BIT, "bit"), info(Types.VARCHAR, "json"), info(Types.DOUBLE, "money"), info(Types.ARRAY, "_pg_snapshot")};
      String uuid = "0b1b5ee4-7c41-4f7e-9d6c-3a1e2f9b1c11";
      // The first row binds null into uuid and bit(3), boolean true into bit(1), money as the text
      // "$12.50" and a pg_snapshot array from the string "10:20:".
      bindAndRead(c, "insert into v values (?, ?, ?, ?, ?, ?, ?)", new Object[]{null, null, new Integer[]{1, 2}, true, "{\"a\": 1}", "$12.50", new String[]{"10:20:"}}, infos, null);
      // The seven infos are reused, but only infos[0] is read because one value is bound. "nulls
      // first" puts the first insert's row at index 0.
      List<Object[]> rows = bindAndRead(c, "insert into v(u) values (?)", new Object[]{uuid}, infos, "select u::text, b3, a, b1, j::text, m, s::text from v order by u nulls first");
      // bit(1) true reads back as "1", the int4 array as an Integer[] compared deeply, and money
      // keeps its text.
      assertArrayEquals(new Object[]{null, null, new Integer[]{1, 2}, "1", "{\"a\": 1}", "$12.50", "{10:20:}"}, rows.get(0));
      assertEquals(uuid, rows.get(1)[0]);
    }
  }

  @Test
  void escapesLikeWildcardsWhereAsked() throws Exception {
    try (Connection c = DriverManager.getConnection(PG_URL); PreparedStatement ps = c.prepareStatement("select 'abc' like ?, 'a_c' like ?")) {
      JdbcHelperImpl helper = detect(c);
      RemotePreparedStatementImpl statement = new RemotePreparedStatementImpl(ps);
      // With escaping on, the _ in "a_c" matches only itself. So 'abc' like it is false and 'a_c'
      // like it is true; unescaped, the wildcard would make both true.
      helper.setStatementParameter(statement, "a_c", info(Types.VARCHAR, "text"), true, 1);
      helper.setStatementParameter(statement, "a_c", info(Types.VARCHAR, "text"), true, 2);
      ResultSet rs = ps.executeQuery();
      rs.next();
      assertEquals(List.of(false, true), List.of(rs.getBoolean(1), rs.getBoolean(2)));
    }
  }

  @Test
  void readsPostgresValues() throws Exception {
    try (Connection c = DriverManager.getConnection(PG_URL)) {
      c.createStatement().execute("create temp table r as select array['101'::bit(3), '010'::bit(3)] b, '<a>x</a>'::xml x, 1234567.5::money m, '10:11:12+02'::timetz t");
      List<Object[]> rows = bindAndRead(c, "select 1", new Object[0], new ColumnInfo[0], "select * from r");
      // Money comes back as the server's formatted text "$1,234,567.50", and timetz keeps its +02
      // zone.
      assertArrayEquals(new Object[]{"{101,010}", "<a>x</a>", "$1,234,567.50", "10:11:12+02"}, rows.get(0));
      ResultSet rs = c.createStatement().executeQuery("select m from r");
      rs.next();
      // The driver's own getObject fails on this money value, while the helper read above
      // succeeded.
      assertThrows(SQLException.class, () -> rs.getObject(1));
    }
  }

  @Test
  void reportsTheErrorPosition() throws SQLException {
    try (Connection pg = DriverManager.getConnection(PG_URL); Connection maria = DriverManager.getConnection(MARIA_URL)) {
      SQLException e = assertThrows(SQLException.class, () -> pg.createStatement().execute("select 1 fro x"));
      SQLExceptionWithProperties withProperties = (SQLExceptionWithProperties)detect(pg).withProperties(e);
      // 14 is the 1-based offset of x in "select 1 fro x". fro parses as a column alias, so the
      // error lands on the x that follows it.
      assertEquals(14, SQLExceptionWithProperties.POSITION.get(withProperties));
      assertEquals(true, SQLExceptionWithProperties.HAS_FINAL_MESSAGE.get(withProperties));
      SQLException mariaError = assertThrows(SQLException.class, () -> maria.createStatement().execute("select 1 fro x"));
      // For MariaDB nothing is added, and the very same exception object comes back.
      assertSame(mariaError, detect(maria).withProperties(mariaError));
    }
  }

  @Test
  void answersPostgresTypeRules() {
    // serial becomes int4 with length -1; adjustType changes the Type in place.
    assertType("int4", -1, 0, new PgJdbcHelper(), new JdbcHelper.Type("serial", 10, 0));
    assertType("varchar", 20, 0, new PgJdbcHelper(), new JdbcHelper.Type("varchar", 20, 0));
    // For timestamp(29,3), PgJdbcHelper keeps the 3 as the length while RsJdbcHelper drops it to
    // -1.
    assertType("timestamp", 3, 0, new PgJdbcHelper(), new JdbcHelper.Type("timestamp", 29, 3));
    assertType("timestamp", -1, 0, new RsJdbcHelper(), new JdbcHelper.Type("timestamp", 29, 3));
    // numeric with length 2000 and scale 0 ends up with length -1.
    assertType("numeric", -1, 0, new PgJdbcHelper(), new JdbcHelper.Type("numeric", 2000, 0));
    // null and JSONB are not comparable, int4 is.
    assertEquals(List.of(false, false, true), List.of(PgBaseJdbcHelper.canCompare(null), PgBaseJdbcHelper.canCompare("JSONB"), PgBaseJdbcHelper.canCompare("int4")));
    // TSVECTOR with OTHER and any STRUCT type are editable; int4 with INTEGER is not.
    assertEquals(List.of(true, true, false), List.of(PgBaseJdbcHelper.isEditableType("TSVECTOR", Types.OTHER),
                                                    PgBaseJdbcHelper.isEditableType("int4", Types.STRUCT), PgBaseJdbcHelper.isEditableType("int4", Types.INTEGER)));
    assertEquals(List.of(true, false), List.of(PgBaseJdbcHelper.isCustomOperatorType("Point"), PgBaseJdbcHelper.isCustomOperatorType("box")));
    assertEquals(List.of(true, false), List.of(new PgJdbcHelper().supportsIlike(), new MariaJdbcHelper().supportsIlike()));
    PgJdbcHelper pg = new PgJdbcHelper();
    // uuid is remapped from OTHER to VARCHAR, money from DOUBLE to OTHER, and int4 keeps INTEGER.
    assertEquals(List.of(Types.VARCHAR, Types.OTHER, Types.INTEGER),
                 List.of(pg.fixJdbcType("uuid", null, Types.OTHER), pg.fixJdbcType("money", null, Types.DOUBLE), pg.fixJdbcType("int4", null, Types.INTEGER)));
  }

  private static void assertType(String typeName, int length, int scale, JdbcHelperImpl helper, JdbcHelper.Type type) {
    // adjustType writes into the given Type, so its fields are read after the call.
    helper.adjustType(type);
    assertEquals(List.of(typeName, length, scale), List.of(type.typeName, type.length, type.scale));
  }

  @Test
  void readsAndBindsFileClob(@TempDir Path dir) throws Exception {
    // Mixes ASCII, an accented letter and CJK characters, so char counts differ from UTF-8 byte
    // counts: 35 chars but 40 bytes.
    String text = "first line\nsecond, héllo\nthird: 中文\n";
    Path file = Files.writeString(dir.resolve("text.txt"), text, StandardCharsets.UTF_8);
    FileClob clob = new FileClob(file.toFile(), "UTF-8");
    // length() counts characters, so it gives 35, not the file's byte size.
    assertEquals(text.length(), clob.length());
    // /proc/self/fd lists this process's open descriptors, which ties this check to systems that
    // provide it.
    File descriptors = new File("/proc/self/fd");
    int open = descriptors.list().length;
    // Clob positions are 1-based; after "first line\n" (11 chars), position 12 starts "second".
    assertEquals("second", clob.getSubString(12, 6));
    assertEquals(open, descriptors.list().length, "getSubString closes the file");
    // Position 20 follows "first line\nsecond, " (19 chars). The 11 chars then run through
    // "héllo", the newline and "third".
    assertEquals("héllo\nthird", new BufferedReader(clob.getCharacterStream(20, 11)).lines().reduce((a, b) -> a + "\n" + b).get());
    try (Reader whole = clob.getCharacterStream(1, clob.length()); InputStream ascii = clob.getAsciiStream()) {
      StringBuilder chars = new StringBuilder();
      for (int c; (c = ascii.read()) >= 0; ) chars.append((char)c);
      assertEquals(text, chars.toString());
      assertEquals('f', whole.read());
    }
    // The same clob is bound into a text column on each server and must read back equal to the
    // whole original text.
    for (String url : List.of(PG_URL, MARIA_URL)) {
      try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
        st.execute("create temporary table clob_text(t text)");
        List<Object[]> rows = bindAndRead(c, "insert into clob_text values (?)", new Object[]{clob},
                                          new ColumnInfo[]{new ColumnInfo(Types.VARCHAR, "varchar", String.class.getName())}, "select t from clob_text");
        assertEquals(text, rows.get(0)[0]);
      }
    }
  }

  @Test
  void readsMariaDbMetadata() throws SQLException {
    try (Connection c = DriverManager.getConnection(MARIA_URL); Statement st = c.createStatement()) {
      JdbcHelperImpl helper = detect(c);
      ResultSet rs = st.executeQuery("select cast('ab' as varchar(20)) v, cast(1.5 as decimal(10,2)) d union all select 'c', 2");
      // getPrecision gives 20 for varchar(20) and 10 for decimal(10,2), while the driver's display
      // size for that decimal is 12.
      assertEquals(List.of(20, 10, 12), List.of(helper.getPrecision(rs.getMetaData(), 1), helper.getPrecision(rs.getMetaData(), 2), rs.getMetaData().getColumnDisplaySize(2)));
      rs.next();
      // After the first next(), getRow reports row 1.
      assertEquals(1, helper.getRow(rs));
      // The fetch size set through the helper reaches the statement and reads back as 7.
      helper.setFetchSize(st, 7);
      assertEquals(7, st.getFetchSize());
    }
  }
}
