package com.intellij.desktop;

import java.awt.Toolkit;

/**
 * API for clients.
 *
 * <p>Usage example:
 * <pre>{@code
 * // 1. Create the handler - the implementation of required interaction
 * DesktopActionsHandler handler = new DesktopActionsHandler() {
 *      ...
 * };
 *
 * // 2. Set the handler
 * DesktopActionsUtils.setHandler(handler);
 *
 * // 3. Apply the toolkit named by the "awt.toolkit" system property
 * DesktopActionsUtils.setDefaultToolkit();
 * }</pre>
 */
public class DesktopActionsUtils {
  public static void setHandler(DesktopActionsHandler handler) {
    DesktopActionsPeer.setHandler(handler);
  }

  /**
   * Instantiates the toolkit named by the "awt.toolkit" system property and passes it to {@link DummyToolkit}.
   *
   * @return {@code false} if the property is not set or the current toolkit is already of that class
   */
  public static boolean setDefaultToolkit() {
    String toolkit = System.getProperty("awt.toolkit");
    if (toolkit == null) {
      return false;
    }
    Toolkit cur = getDefaultToolkit();
    // A null current toolkit skips this check, so the named class is still instantiated. Matching
    // by class name keeps an existing instance of the same class in place.
    if (cur != null && cur.getClass().getName().equals(toolkit)) {
      System.out.println("Toolkit is already set to " + toolkit);
      return false;
    }
    try {
      // The class needs a public no-arg constructor. A missing class, an inaccessible constructor
      // or a class that is not a Toolkit all fail here and are rethrown unchecked.
      Toolkit tk = (Toolkit)Class.forName(toolkit).getConstructor().newInstance();
      DummyToolkit.setToolkit(tk);
      return true;
    } catch (Exception e) {
      throw new RuntimeException("Failed instantiate toolkit " + toolkit, e);
    }
  }

  /**
   * Returns the current default toolkit, or {@code null} if it cannot be obtained.
   */
  private static Toolkit getDefaultToolkit() {
    try {
      // Throwable is caught because this can fail with an Error such as AWTError, not only an
      // Exception.
      return Toolkit.getDefaultToolkit();
    } catch (Throwable th) {
      System.err.println("Failed to check current toolkit " + th.getMessage());
    }
    return null;
  }

  /**
   * Returns the class name of {@link DesktopActionsToolkit}.
   */
  public static String getActionsToolkitClass() {
    return DesktopActionsToolkit.class.getName();
  }
}
