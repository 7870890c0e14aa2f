/*
 * Serves as the AWT desktop peer and passes the five file and URI actions to one handler. That
 * handler sits in a static field shared by every peer instance. setHandler has to run first:
 * isSupported is false while no handler is set, and the action methods call the handler without
 * checking.
 */
package com.intellij.desktop;

import java.awt.Desktop;
import java.awt.peer.DesktopPeer;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.EnumSet;
import java.util.Set;

/**
 * Forwards the actions of {@link Desktop} to the handler that is set.
 */
public class DesktopActionsPeer implements DesktopPeer {
  private static final Set<Desktop.Action> FORWARDED =
    EnumSet.of(Desktop.Action.OPEN, Desktop.Action.EDIT, Desktop.Action.PRINT, Desktop.Action.BROWSE, Desktop.Action.MAIL);
  /**
   * Volatile, so a handler set on one thread is seen by whichever thread later runs a desktop
   * action.
   */
  private static volatile DesktopActionsHandler ourHandler;

  public static void setHandler(DesktopActionsHandler handler) {
    ourHandler = handler;
  }

  @Override
  public boolean isSupported(Desktop.Action action) {
    // Any action outside FORWARDED is reported unsupported even when a handler is set.
    return ourHandler != null && FORWARDED.contains(action);
  }

  @Override
  public void open(File file) throws IOException {
    // Relies on isSupported having answered true, which needs a handler to be set.
    ourHandler.open(file);
  }

  @Override
  public void edit(File file) throws IOException {
    ourHandler.edit(file);
  }

  @Override
  public void print(File file) throws IOException {
    ourHandler.print(file);
  }

  @Override
  public void mail(URI mailtoURL) throws IOException {
    ourHandler.mail(mailtoURL);
  }

  @Override
  public void browse(URI uri) throws IOException {
    ourHandler.browse(uri);
  }
}
