/*
 * Gives AWT a SunToolkit that works without a display. Each hook answers with null, false, zero or
 * nothing, except tray icon creation, which fails with AWTException. setToolkit installs any
 * toolkit as AWT's default by writing the private static field Toolkit.toolkit. Subclasses, such
 * as the desktop-actions toolkit, override single hooks on this base.
 */
package com.intellij.desktop;

import java.awt.AWTException;
import java.awt.Frame;
import java.awt.PrintJob;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.font.TextAttribute;
import java.awt.im.InputMethodHighlight;
import java.awt.im.spi.InputMethodDescriptor;
import java.awt.peer.FramePeer;
import java.awt.peer.KeyboardFocusManagerPeer;
import java.awt.peer.SystemTrayPeer;
import java.awt.peer.TrayIconPeer;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Properties;

import sun.awt.LightweightFrame;
import sun.awt.SunToolkit;

/**
 * A toolkit that needs no display: it has no screen, devices or native peers.
 */
public class DummyToolkit extends SunToolkit {
  /**
   * Makes the toolkit AWT's default one.
   */
  public static void setToolkit(Toolkit toolkit) throws ReflectiveOperationException {
    // getDeclaredField reaches the private field. On module-based JDKs, setAccessible throws
    // unless java.desktop opens java.awt to this code.
    Field field = Toolkit.class.getDeclaredField("toolkit");
    field.setAccessible(true);
    // The target is null because the field is static. Toolkit.getDefaultToolkit returns this
    // cached value once it is set.
    field.set(null, toolkit);
  }

  @Override
  public FramePeer createLightweightFrame(LightweightFrame target) {
    return null;
  }

  @Override
  public TrayIconPeer createTrayIcon(TrayIcon target) throws AWTException {
    // This is the only hook here that fails instead of answering empty; callers get the checked
    // exception the signature declares.
    throw new AWTException("no system tray");
  }

  @Override
  public SystemTrayPeer createSystemTray(SystemTray target) {
    return null;
  }

  @Override
  public boolean isTraySupported() {
    return false;
  }

  @Override
  public KeyboardFocusManagerPeer getKeyboardFocusManagerPeer() {
    return null;
  }

  @Override
  public boolean isDesktopSupported() {
    // DesktopActionsToolkit turns this to true and supplies its own desktop peer.
    return false;
  }

  @Override
  public boolean isTaskbarSupported() {
    return false;
  }

  @Override
  public InputMethodDescriptor getInputMethodAdapterDescriptor() {
    return null;
  }

  @Override
  protected boolean syncNativeQueue(long timeout) {
    return false;
  }

  @Override
  public void grab(Window w) {
  }

  @Override
  public void ungrab(Window w) {
  }

  @Override
  public void sync() {
  }

  @Override
  public void beep() {
  }

  @Override
  public int getScreenResolution() {
    // Zero dots per inch, since there is no screen.
    return 0;
  }

  @Override
  public Clipboard getSystemClipboard() {
    return null;
  }

  @Override
  public PrintJob getPrintJob(Frame frame, String jobtitle, Properties props) {
    return null;
  }

  @Override
  public Map<TextAttribute, ?> mapInputMethodHighlight(InputMethodHighlight highlight) {
    return null;
  }
}
