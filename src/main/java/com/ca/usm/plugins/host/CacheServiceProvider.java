package com.ca.usm.plugins.host;

import com.ca.usm.plugins.apis.CacheService;

/**
 * Gives each plugin its own cache.
 */
public interface CacheServiceProvider {

  /**
   * Returns the cache of the plugin, creating it on first use.
   */
  CacheService getPluginCacheService(String pluginId);

  /**
   * Removes the caches of all plugins.
   */
  void clearAllPluginCaches();
}
