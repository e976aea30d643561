/*
 * Supplies the plugin framework with its plugin directory, the "plugins" folder under the file
 * store root. A new CatalogPluginContext over a default configuration manager is made on each
 * call. Clearing removes every cache named with the plugin prefix.
 */
package com.ca.usm.plugins;

import com.ca.usm.plugins.host.PluginContextProvider;
import com.ca.usm.plugins.host.PluginHostService;
import com.ca.usm.system.cache.SystemCacheManager;
import com.ca.usm.system.configuration.ConfigurationManagerDefaultImpl;
import com.ca.usm.util.Util;

import java.io.File;

/**
 * Catalog implementation of the {@link PluginHostService} interface
 *
 */
public class CatalogPluginHostService implements PluginHostService {

  public File getPluginDirectory() {
    return new File(Util.getFileStoreRootPath(), "plugins");
  }

  public PluginContextProvider getPluginContextProvider() {
    return new CatalogPluginContext(new ConfigurationManagerDefaultImpl());
  }

  public void clearPluginCaches() {
    new CatalogCacheServiceProvider(new SystemCacheManager()).clearAllPluginCaches();
  }

}
