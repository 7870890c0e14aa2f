package com.intellij.database.remote.jdbc.helpers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sets the level of a driver's java.util.logging logger and sends its records to the error stream.
 */
public final class RemoteLogHelper {
  /**
   * java.util.logging keeps its loggers weakly, so a logger whose level is set here is kept here.
   */
  private static final Map<String, Logger> ourLoggers = new ConcurrentHashMap<>();

  public static void setLogLevel(String loggerName, Level level) {
    Logger logger = Logger.getLogger(loggerName);
    logger.setLevel(level);
    if (ourLoggers.put(loggerName, logger) == null) {
      ConsoleHandler handler = new ConsoleHandler();
      handler.setLevel(Level.ALL);
      logger.addHandler(handler);
      logger.setUseParentHandlers(false);
    }
  }
}
