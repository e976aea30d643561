/*
 * Gives each plugin its own cache, named "plugin-cache-" followed by the plugin id. The cache is
 * fetched from the system cache manager, or created from the "plugin.cache" template on the first
 * request.
 */
package com.ca.usm.plugins;

import com.ca.usm.plugins.apis.CacheService;
import com.ca.usm.plugins.host.CacheServiceProvider;
import com.ca.usm.system.cache.Cache;
import com.ca.usm.system.cache.SystemCacheManager;

public class CatalogCacheServiceProvider implements CacheServiceProvider {

  private SystemCacheManager cacheManager;

  public CatalogCacheServiceProvider(SystemCacheManager cacheManager) {
    this.cacheManager = cacheManager;
  }

  public CacheService getPluginCacheService(String pluginId) {
    String cacheId = "plugin-cache-" + pluginId;
    Cache cache = cacheManager.getCache(cacheId);
    if (cache == null) {
      cache = cacheManager.createCacheFromTemplate(cacheId, "plugin.cache");
    }
    return cache;
  }

  public void clearAllPluginCaches() {
    String[] cacheNames = cacheManager.getCacheNames();
    for (String cacheName : cacheNames) {
      // Caches are matched by the same prefix that getPluginCacheService builds, so a cache under
      // any other name survives the clear.
      if (cacheName != null && cacheName.startsWith("plugin-cache-")) {
        cacheManager.removeCache(cacheName);
      }
    }
  }
}
