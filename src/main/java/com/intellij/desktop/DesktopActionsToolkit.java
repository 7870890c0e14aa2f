package com.intellij.desktop;

import java.awt.Desktop;
import java.awt.peer.DesktopPeer;

/**
 * A toolkit with no display whose desktop actions reach the handler of {@link DesktopActionsPeer}.
 */
public class DesktopActionsToolkit extends DummyToolkit {
  @Override
  public boolean isDesktopSupported() {
    return true;
  }

  @Override
  public DesktopPeer createDesktopPeer(Desktop target) {
    return new DesktopActionsPeer();
  }
}
