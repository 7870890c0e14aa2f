/*
 * Builds a class loader for JDBC driver jars that is isolated from the application classpath. Its
 * parent is the system loader's parent, so application classes are not visible, except a few
 * shared names that findClass hands to the thread context loader. A null or empty classpath, or a
 * system loader with no parent, falls back to the context loader.
 */
package com.intellij.database.remote.jdbc.impl;

import com.intellij.database.remote.RemoteJdbcServer;
import com.intellij.database.remote.jdbc.helpers.JdbcNativeUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class JdbcClassLoader {
  /**
   * Its name is matched in shareWithJdbc, so this class resolves to the application's copy.
   */
  private static final Class<?> mainClass = RemoteJdbcServer.class;

  public static ClassLoader getClassLoader(List<String> cp) {
    return createJdbcClassLoader(cp);
  }

  private static @NotNull ClassLoader createJdbcClassLoader(List<String> cp) {
    ClassLoader appLoader = Thread.currentThread().getContextClassLoader();
    if (cp == null || cp.isEmpty()) {
      return appLoader;
    }
    ClassLoader systemLoader = ClassLoader.getSystemClassLoader();
    // Skipping the system loader keeps application classpath entries out of parent delegation.
    ClassLoader baseLoader = systemLoader.getParent();
    if (baseLoader == null) {
      JdbcNativeUtil.logInfo("Failed to isolate classpath. No parent for " + systemLoader);
      return appLoader;
    }
    JdbcNativeUtil.logInfo("Using classpath: " + cp + "\n\tand base loader " + baseLoader);
    return new JdbcClassLoaderImpl(baseLoader, appLoader, parseClassPath(cp));
  }

  private static URL @NotNull [] parseClassPath(List<String> cp) {
    List<URL> urls = new ArrayList<>();
    try {
      for (String path : cp) {
        // Each entry becomes a file URL. A malformed one aborts the whole list with a
        // RuntimeException.
        urls.add(new File(path).toURI().toURL());
      }
    }
    catch (MalformedURLException e) {
      throw new RuntimeException("Failed to parse JDBC classpath", e);
    }
    return urls.toArray(new URL[0]);
  }

  private static class JdbcClassLoaderImpl extends URLClassLoader {
    private final ClassLoader myAppLoader;

    private JdbcClassLoaderImpl(ClassLoader cleanClassLoader, ClassLoader appLoader, URL @NotNull [] urls) {
      super(urls, cleanClassLoader);
      myAppLoader = appLoader;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
      if (shareWithJdbc(name)) {
        return myAppLoader.loadClass(name);
      }
      return super.findClass(name);
    }

    // classes that are delegated to the application loader instead of the isolated classpath
    private static boolean shareWithJdbc(String name) {
      if (mainClass.getName().equals(name)) {
        return true;
      }
      return name.startsWith("com.intellij.execution.rmi.ssl.") || name.startsWith("com.intellij.database.remote.jdbc.helpers.RemoteLogHelper");
    }
  }

  public static ClassLoader createAppAndJdbcClassLoader(ClassLoader classLoader) {
    // Uses the default parent, the system class loader, and falls back to the given loader only
    // for names the parent cannot find.
    return new ClassLoader() {
      @Override
      protected Class<?> findClass(String name) throws ClassNotFoundException {
        return classLoader.loadClass(name);
      }
    };
  }
}
