/*
 * Extends the PostgreSQL-family helper with type handling that marks money, bit, the _money array
 * and refcursor as types the driver fails on, remaps some type codes, and binds string values of
 * native types as typed driver objects. setStatementParameter first tries setNative, which builds
 * an org.postgresql.util.PGobject by reflection and gives it the type name and text; when the type
 * is not native or any step throws, binding falls back to the parent chain.
 */
package com.intellij.database.remote.jdbc.helpers;

import com.intellij.database.remote.jdbc.ColumnInfo;
import com.intellij.database.remote.jdbc.RemoteCloseable;
import com.intellij.database.remote.jdbc.RemotePreparedStatement;
import com.intellij.database.remote.jdbc.impl.ReflectionHelper;

import java.sql.Connection;
import java.sql.Types;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PgGPlumJdbcHelperBase extends PgBaseJdbcHelper {
  public PgGPlumJdbcHelperBase(@NotNull String dbmsName,
                                @Nullable String version,
                                @Nullable Connection connection,
                                @Nullable ClassLoader jdbcClassLoader) {
    super(dbmsName, version, connection, jdbcClassLoader);
  }

  protected PgGPlumJdbcHelperBase(@NotNull PgGPlumJdbcHelperBase helper, @NotNull ClassLoader jdbcClassLoader) {
    super(helper, jdbcClassLoader);
  }

  @Override
  protected boolean isDriverFailsOnType(int jdbcType, String typeName) {
    // money, its array form _money and bit match in any case; refcursor matches only in lower
    // case.
    if ("_money".equalsIgnoreCase(typeName) ||
        "money".equalsIgnoreCase(typeName) ||
        "bit".equalsIgnoreCase(typeName)) {
      return true;
    }
    if ("refcursor".equals(typeName)) {
      return true;
    }

    return super.isDriverFailsOnType(jdbcType, typeName);
  }

  @Override
  public int fixJdbcType(@Nullable String typeName, @Nullable String clazz, int type) {
    // bit, varbit, tid and uuid are reported as VARCHAR and money as OTHER; names match exactly,
    // so "UUID" reaches the parent.
    if (Arrays.asList("bit", "varbit", "tid", "uuid").contains(typeName)) {
      return Types.VARCHAR;
    }
    if ("money".equals(typeName)) {
      return Types.OTHER;
    }
    return super.fixJdbcType(typeName, clazz, type);
  }

  @Override
  @Nullable
  public RemoteCloseable setStatementParameter(@NotNull RemotePreparedStatement statement,
                                               @Nullable Object value,
                                               @NotNull ColumnInfo columnInfo,
                                               boolean needsEscaping,
                                               int idx) throws Exception {
    int type = columnInfo.getType();
    String typeName = columnInfo.getTypeName();

    // Only String values with a known type name try the native path; true from setNative means the
    // parameter is already bound.
    if (value instanceof String &&
        typeName != null &&
        setNative((String)value, typeName, statement, type, idx)) {
      return null;
    }
    return super.setStatementParameter(statement, value, columnInfo, needsEscaping, idx);
  }

  private boolean setNative(@NotNull String value,
                            @NotNull String typeName,
                            @NotNull RemotePreparedStatement statement,
                            int jdbcType,
                            int idx) {
    if (!isSupportedNativeType(typeName, jdbcType)) {
      return false;
    }
    try {
      // PGobject is loaded through classForName; any exception here, including a missing class,
      // returns false so the caller binds the value through the parent.
      Class<?> aClass = classForName("org.postgresql.util.PGobject");
      Object pgObject = aClass.newInstance();
      ReflectionHelper.tryInvokeMethod(pgObject, "setType", new Class[]{String.class}, new Object[]{typeName});
      ReflectionHelper.tryInvokeMethod(pgObject, "setValue", new Class[]{String.class}, new Object[]{value});
      statement.setObject(idx, pgObject);
    }
    catch (Exception e) {
      return false;
    }
    return true;
  }

  private static boolean isSupportedNativeType(@NotNull String typeName, int type) {
    // NATIVE_TYPES ignores case, so "JSONB" qualifies as well; any STRUCT column qualifies
    // whatever its name.
    return NATIVE_TYPES.contains(typeName) || type == Types.STRUCT;
  }
}
