package com.intellij.desktop;

import java.io.File;
import java.io.IOException;
import java.net.URI;

/**
 * What a client does for the actions of {@link java.awt.Desktop}.
 */
public interface DesktopActionsHandler {
  void open(File file) throws IOException;

  void edit(File file) throws IOException;

  void print(File file) throws IOException;

  void browse(URI uri) throws IOException;

  void mail(URI mailtoURL) throws IOException;
}
