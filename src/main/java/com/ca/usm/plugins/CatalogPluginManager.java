/*
 * Lists and reloads installed plugins through the Spring bean "PluginManager", looked up again on
 * every call. The count and the id lookup each rebuild the full array.
 */
package com.ca.usm.plugins;

import com.ca.usm.events.EventUtil;
import com.ca.usm.events.InterViewMessenger;
import com.ca.usm.plugins.manager.InstalledPlugin;
import com.ca.usm.plugins.manager.PluginManager;
import com.ca.usm.system.SpringApplicationContext;

import javax.jms.JMSException;

/**
 * USM specific plugin manager
 *
 */
public class CatalogPluginManager {
  
  /**
   * CatalogPluginReloadListener subscribes on this route and reloads with reloadGlobal false, so
   * receiving nodes do not re-broadcast.
   */
  public static final String PLUGIN_RELOAD_ROUTE = "PLUGIN_RELOAD";

  public int getPluginCount() {
    return getPlugins().length;
  }
  
  public InstalledPlugin getPlugin (String pluginId) {
    for (InstalledPlugin plugin : getPlugins()) {
      // The scan is linear and returns the first match; a null or unknown pluginId yields null.
      if (plugin.getId().equals(pluginId)) {
        return plugin;
      }
    }
    return null;
  }

  public InstalledPlugin[] getPlugins() {
    PluginManager p = (PluginManager)SpringApplicationContext.getBean("PluginManager");
    return p.list().toArray(new InstalledPlugin[0]);
  }
  
  public void reloadPlugins(boolean reloadGlobal) throws JMSException, Exception {
    PluginManager p = (PluginManager)SpringApplicationContext.getBean("PluginManager");
    p.reloadPlugins();
    // The broadcast happens only after the local reload succeeds; if reloadPlugins throws, no
    // message is sent.
    if (reloadGlobal) {
      InterViewMessenger.getInstance().routeMessage(PLUGIN_RELOAD_ROUTE, EventUtil.getGlobalMapMessage());
    }
  }
}
