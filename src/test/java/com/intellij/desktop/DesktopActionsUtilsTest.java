/*
 * Checks that once setDefaultToolkit accepts the class named by getActionsToolkitClass, the
 * java.awt.Desktop browse, mail and open calls reach the handler set through setHandler, in call
 * order.
 */
package com.intellij.desktop;

import java.awt.Desktop;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs with java.awt.headless=false and, on CI, no display.
 */
class DesktopActionsUtilsTest {
  @Test
  void desktopActionsReachTheHandler() throws Exception {
    List<Object> received = new ArrayList<>();
    // The proxy answers any handler method by recording only its first argument, so received holds
    // the URI or File of each call.
    DesktopActionsUtils.setHandler((DesktopActionsHandler)Proxy.newProxyInstance(
      getClass().getClassLoader(), new Class<?>[]{DesktopActionsHandler.class}, (proxy, method, args) -> received.add(args[0])));
    System.clearProperty("awt.toolkit");
    // With the property cleared, the test expects false.
    assertFalse(DesktopActionsUtils.setDefaultToolkit());
    System.setProperty("awt.toolkit", String.class.getName());
    // String is not a toolkit class, so a RuntimeException is expected here rather than false.
    assertThrows(RuntimeException.class, DesktopActionsUtils::setDefaultToolkit);
    System.setProperty("awt.toolkit", DesktopActionsUtils.getActionsToolkitClass());
    assertTrue(DesktopActionsUtils.setDefaultToolkit());
    // A second call with the same property is expected to return false.
    assertFalse(DesktopActionsUtils.setDefaultToolkit());

    URI uri = new URI("https://example.org/docs");
    URI mail = new URI("mailto:someone@example.org");
    File file = new File("pom.xml");
    // These calls must run in the same order as the list checked below.
    Desktop.getDesktop().browse(uri);
    Desktop.getDesktop().mail(mail);
    Desktop.getDesktop().open(file);
    assertEquals(List.of(uri, mail, file), received);
  }
}
