package com.ca.usm.plugins.host;

import java.io.File;

/**
 * What the plugin manager needs from the application that hosts it.
 */
public interface PluginHostService {

  /**
   * Directory the plugin jars are loaded from.
   */
  File getPluginDirectory();

  /**
   * Context handed to every plugin instance.
   */
  PluginContextProvider getPluginContextProvider();

  /**
   * Drops all plugin caches; called when plugins are reloaded.
   */
  void clearPluginCaches();
}
