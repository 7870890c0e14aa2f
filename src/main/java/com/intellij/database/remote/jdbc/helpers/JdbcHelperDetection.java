/*
 * Picks a JdbcHelperImpl for a JDBC driver or live connection by asking loaded helpers in turn and
 * taking the first positive answer. Helpers come from ServiceLoader once per lazily built
 * singleton and are ordered by their pairwise relOrder preferences. For each detection query, only
 * one helper per class that declares the queried method is kept, and subclasses are ranked before
 * their superclasses. Driver detection falls back to the generic helper. Connection detection
 * reads the product name and version from metadata and retries without the connection if probing
 * throws.
 */
package com.intellij.database.remote.jdbc.helpers;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;

public class JdbcHelperDetection {

  /**
   * Initializer order matters: myImpls must be filled before myGenericHelper, because
   * findGenericHelper scans it and throws if no helper is a GenericJdbcHelper.
   */
  private final List<JdbcHelperImpl> myImpls = loadHelpers();
  private final GenericJdbcHelper myGenericHelper = findGenericHelper();
  private static JdbcHelperDetection ourInstance;

  /**
   * Built on first use; later calls reuse the same loaded and ordered helper list.
   */
  private static JdbcHelperDetection getInstance() {
    if (ourInstance == null) ourInstance = new JdbcHelperDetection();
    return ourInstance;
  }

  @NotNull
  public static JdbcHelperImpl detect(@NotNull Connection delegate, @NotNull JdbcHelperImpl fallback,
                                      @Nullable String forced, @NotNull ClassLoader jdbcClassLoader) {
    // Detection runs even when a helper is forced, so the detected version is logged and handed to
    // fallback.create; the forced name itself is only logged here. Any exception yields a fallback
    // instance carrying the fallback's own version.
    try {
      JdbcHelperImpl res = detectImpl(delegate, fallback, jdbcClassLoader);
      JdbcNativeUtil.logInfo("Detected: " + res.getDbmsName() + " " + res.getVersion());
      if (forced != null) {
        JdbcNativeUtil.logWarn("Forced helper: " + forced, null);
        return fallback.create(res.getVersion(), delegate, jdbcClassLoader);
      }
      else {
        return res;
      }
    }
    catch (Exception e) {
      JdbcNativeUtil.logWarn("DBMS detection failed, falling back to " + fallback.getDbmsName(), e);
      return fallback.create(fallback.getVersion(), delegate, jdbcClassLoader);
    }
  }

  @NotNull
  public static JdbcHelperImpl detect(@NotNull Driver driver, @Nullable String url, @Nullable String forced) {
    if (forced == null) return detect(driver, url);
    return getForcedHelper(forced);
  }

  private static JdbcHelperImpl getForcedHelper(@NotNull String forced) {
    // Matches the helper's simple class name, for example "MariaJdbcHelper"; an unknown name logs
    // a warning and yields the generic helper.
    for (JdbcHelperImpl impl : getInstance().myImpls) {
      if (forced.equals(impl.getClass().getSimpleName())) {
        return impl;
      }
    }
    JdbcNativeUtil.logWarn("Filed to find " + forced + " helper, falling back to generic", null);
    return getGenericHelper();
  }

  public static GenericJdbcHelper getGenericHelper() {
    return getInstance().myGenericHelper;
  }

  @NotNull
  public static JdbcHelperImpl detect(@NotNull Driver driver, @Nullable String url) {
    for (JdbcHelperImpl impl : getImplsFor("detect", Driver.class, String.class)) {
      if (impl.detect(driver, url)) {
        return impl;
      }
    }
    return getGenericHelper();
  }

  @NotNull
  static JdbcHelperImpl detectImpl(@NotNull Connection delegate, @Nullable JdbcHelperImpl connectHelper,
                                   @NotNull ClassLoader jdbcClassLoader) throws Exception {
    final DatabaseMetaData metaData = delegate.getMetaData();
    try {
      JdbcNativeUtil.logInfo("Driver: " + metaData.getDriverName() + " " + metaData.getDriverVersion());
    }
    catch (Exception e) {
      JdbcNativeUtil.logWarn("Driver version detection failed", e);
    }
    // Throwable is caught so a driver that cannot report its name or version still lets detection
    // continue with null.
    String name;
    try {
      name = metaData.getDatabaseProductName();
    }
    catch (Throwable e) {
      name = null;
    }
    String version;
    try {
      version = metaData.getDatabaseProductVersion();
    }
    catch (Throwable e) {
      version = null;
    }
    try {
      return detectImpl(delegate, name, version, connectHelper, jdbcClassLoader);
    }
    catch (Throwable e) {
      JdbcNativeUtil.logWarn("DBMS detection failed", e);
      // Retries with a null connection, so helpers can decide only from the name and version
      // strings.
      return detectImpl(null, name, version, connectHelper, jdbcClassLoader);
    }
  }

  @TestOnly
  @NotNull
  public static JdbcHelperImpl detect(@Nullable String name, @Nullable String version) throws Exception {
    return detectImpl(null, name, version, null, null);
  }

  @NotNull
  private static JdbcHelperImpl detectImpl(@Nullable Connection delegate, String name, String version, @Nullable JdbcHelperImpl connectHelper,
                                           @Nullable ClassLoader jdbcClassLoader) throws Exception {
    // A null result means the helper declines and the next candidate is asked.
    for (final JdbcHelperImpl impl : getImplsFor("detect", Connection.class, String.class, String.class, JdbcHelperImpl.class, ClassLoader.class)) {
      final JdbcHelperImpl res = impl.detect(delegate, name, version, connectHelper, jdbcClassLoader);
      if (res == null) continue;
      return res;
    }
    // Reached only if every candidate declines; detection relies on some helper accepting any
    // input.
    throw new AssertionError("Should not happen");
  }

  /**
   * Groups helpers by the class that declares the named public method, keeping the first helper in
   * load order for each declaring class. Helpers that inherit the same implementation therefore
   * collapse to one entry. For example, two helpers inheriting detect from the same base class are
   * asked once, through whichever was loaded first. A missing method throws AssertionError.
   */
  private static Iterable<JdbcHelperImpl> getImplsFor(String name, Class<?>... params) {
    final Map<Class<?>, JdbcHelperImpl> items = new LinkedHashMap<Class<?>, JdbcHelperImpl>();
    for (JdbcHelperImpl impl : getInstance().myImpls) {
      Class<?> declaring;
      try {
        declaring = impl.getClass().getMethod(name, params).getDeclaringClass();
      }
      catch (NoSuchMethodException e) {
        throw new AssertionError(e);
      }
      if (!items.containsKey(declaring)) {
        items.put(declaring, impl);
      }
    }
    final List<Map.Entry<Class<?>, JdbcHelperImpl>> entries = new ArrayList<Map.Entry<Class<?>, JdbcHelperImpl>>(items.entrySet());
    // Collections.sort is stable, so unrelated declaring classes keep load order while a subclass
    // moves ahead of its superclass.
    Collections.sort(entries, new Comparator<Map.Entry<Class<?>, JdbcHelperImpl>>() {
      @Override
      public int compare(Map.Entry<Class<?>, JdbcHelperImpl> o1, Map.Entry<Class<?>, JdbcHelperImpl> o2) {
        return compareClasses(o1.getKey(), o2.getKey());
      }
    });
    return entries.stream().map(Map.Entry::getValue).collect(Collectors.toList());
  }

  /**
   * Returns 1 when o1 is a supertype of o2, so the more general class sorts later. Unrelated
   * classes compare as equal.
   */
  private static int compareClasses(Class<?> o1, Class<?> o2) {
    if (o1.equals(o2)) return 0;
    if (o1.isAssignableFrom(o2)) return 1;
    if (o2.isAssignableFrom(o1)) return -1;
    return 0;
  }

  private GenericJdbcHelper findGenericHelper() {
    for (JdbcHelperImpl helper : myImpls) {
      if (helper instanceof GenericJdbcHelper) return (GenericJdbcHelper)helper;
    }
    throw new AssertionError("Failed to find generic helper");
  }

  /**
   * Each helper must be registered as a JdbcHelperImpl service. The comparator merges both views
   * of a pair: o1.relOrder(o2) and the negated o2.relOrder(o1), keeping whichever has the larger
   * magnitude. Example: Manticore.relOrder(mysqlHelper) is -1; if the MySQL helper answers 0, the
   * negated value is 0, so -1 wins and Manticore sorts first. Equal magnitudes take ord2.
   */
  private static List<JdbcHelperImpl> loadHelpers() {
    ServiceLoader<JdbcHelperImpl> loader = ServiceLoader.load(JdbcHelperImpl.class);
    Iterator<JdbcHelperImpl> it = loader.iterator();
    List<JdbcHelperImpl> res = new ArrayList<JdbcHelperImpl>();
    while (it.hasNext()) {
      res.add(it.next());
    }
    return new CompleteOrderBuilder<JdbcHelperImpl>(new Comparator<JdbcHelperImpl>() {
      @Override
      public int compare(JdbcHelperImpl o1, JdbcHelperImpl o2) {
        final int ord1 = protectOverflow(o1.relOrder(o2));
        final int ord2 = -protectOverflow(o2.relOrder(o1));
        return Math.abs(ord1) > Math.abs(ord2) ? ord1 : ord2;
      }

      // Negating MIN_VALUE overflows back to MIN_VALUE, so it is nudged to MIN_VALUE + 1 before
      // the negation on the line above.
      private int protectOverflow(int v) {
        return v == Integer.MIN_VALUE ? v + 1 : v;
      }
    }).sort(res);
  }

  /**
   * Turns a partial order given by a comparator into a list order. An element is emitted only once
   * no unemitted element must come before it.
   */
  private static class CompleteOrderBuilder<T> {

    private final Comparator<T> myPartialOrder;

    public CompleteOrderBuilder(Comparator<T> partialOrder) {
      myPartialOrder = partialOrder;
    }

    /**
     * Each index is emitted at most once; walks start only from elements with no unemitted
     * predecessor.
     */
    public List<T> sort(@NotNull List<T> list) {
      IntSet visited = new IntOpenHashSet();
      List<T> res = new ArrayList<T>(list.size());
      for (int i = 0; i < list.size(); ++i) {
        if (visited.contains(i)) continue;
        if (isFirst(list, i, visited)) {
          visitFrom(list, i, visited, res);
        }
      }
      return res;
    }

    /**
     * Depth-first walk with an explicit stack: after emitting idx, it pushes every unvisited
     * successor that now has no unvisited predecessor. An index can be pushed twice, and the
     * visited.add check skips the repeat.
     */
    private void visitFrom(@NotNull List<T> list, int last, IntSet visited, List<T> res) {
      IntList stack = new IntArrayList();
      stack.add(last);
      while (!stack.isEmpty()) {
        final int idx = stack.removeInt(stack.size() - 1);
        if (!visited.add(idx)) continue;
        res.add(list.get(idx));
        for (int i = 0; i < list.size(); ++i) {
          if (visited.contains(i)) continue;
          if (!isBefore(list, idx, i)) continue;
          if (!isFirst(list, i, visited)) continue;
          stack.add(i);
        }
      }
    }

    public boolean isBefore(@NotNull List<T> list, int index1, int index2) {
      // Strictly before means the comparator result is below zero; an element never precedes
      // itself.
      return index1 != index2 && myPartialOrder.compare(list.get(index1), list.get(index2)) < 0;
    }

    private boolean isFirst(@NotNull List<T> list, int i, @NotNull IntSet filter) {
      // Indices in filter are already emitted and no longer block i.
      for (int j = 0; j < list.size(); ++j) {
        if (filter.contains(j)) continue;
        if (isBefore(list, j, i)) {
          return false;
        }
      }
      return true;
    }
  }

}
