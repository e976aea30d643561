package com.ca.usm.plugins.apis;

import com.ca.usm.plugins.host.PluginContextProvider;

/**
 * Base interface of every catalog plugin. The plugin manager creates a new instance for each
 * lookup and hands it the host context before returning it.
 */
public interface CatalogPlugin {

  void init(PluginContextProvider context);
}
