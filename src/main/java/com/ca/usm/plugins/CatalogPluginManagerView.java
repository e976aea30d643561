package com.ca.usm.plugins;

import com.ca.usm.contentInterface.Plugin;
import com.ca.usm.contentInterface.PluginContext;
import com.ca.usm.plugins.manager.InstalledPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A {@link Plugin} implementation showing the usage of plugin manager to get details of plugins installed.
 *
 */
public class CatalogPluginManagerView implements Plugin {

  private static final Log log = LogFactory.getLog(CatalogPluginManagerView.class);

  public void setContext(PluginContext context) {
    // this plugin does not interact with a user, no need to set the plugin context
  }

  public void clearContext() {
    // this plugin does not interact with a user, no need to clear the plugin context
  }

  /**
   * A startIndex of "reload" is a command: pageSize is then read as the reloadGlobal flag, and the
   * default first page (start 1, size 25) is returned. Otherwise both arguments are a 1-based
   * start and a page size. Non-numeric values throw NumberFormatException. A failed reload is logged
   * and reported through the error flag.
   */
  public Map<String, Object> getPlugins(String startIndex, String pageSize) {
    CatalogPluginManager pluginManager = new CatalogPluginManager();
    int start = 1;
    int num = 25;
    boolean error = false;
    if ("reload".equals(startIndex)) {
      try {
        pluginManager.reloadPlugins(Boolean.parseBoolean(pageSize));
      } catch (Exception e) {
        log.error("Error while reloading plugins", e);
        error = true;
      }
    } else {
      start = Integer.parseInt(startIndex);
      num = Integer.parseInt(pageSize);
    }
    int total = pluginManager.getPluginCount();
    // Start is clamped to the total. For example, with 30 plugins, start 40 and size 25, start
    // becomes 30 and only the last plugin is returned. With start 11 it copies indices 10 to 30,
    // which are plugins 11 to 30.
    start = Math.min(start, total);
    List<InstalledPlugin> plugins = new ArrayList<InstalledPlugin>(0);
    // With no plugins, start is clamped to 0 and the list stays empty.
    if (total > 0) {
      plugins =
        Arrays.asList(Arrays.copyOfRange(pluginManager.getPlugins(), start - 1, Math.min(start - 1 + num, total)));
    }
    ArrayList<Map<String, Object>> pluginProps = new ArrayList<Map<String, Object>>(plugins.size());
    for (InstalledPlugin plugin : plugins) {
      Map<String, Object> pluginProperties = plugin.getPluginProperties();
      // Each property map gets an entry under the empty-string key with the value "plugin".
      pluginProperties.put("", "plugin");
      pluginProps.add(pluginProperties);
    }

    HashMap<String, Object> map = new HashMap<String, Object>();
    map.put("listElements", pluginProps);
    map.put("listTotal", total);
    map.put("listPageSize", num);
    map.put("listStart", start);
    map.put("listNumElements", plugins.size());
    map.put("error", error);

    return map;
  }
  
  public Map<String, Object> getPluginDetails(String pluginId) {
    CatalogPluginManager pluginManager = new CatalogPluginManager();
    InstalledPlugin plugin = pluginManager.getPlugin(pluginId);
    if (plugin == null) {
      HashMap<String, Object> map = new HashMap<String, Object>();
      map.put("error", true);
      return map;
    }
    Map<String, Object> pluginProperties = plugin.getPluginProperties();
    pluginProperties.put("", "plugin");
    return pluginProperties;
  }
}
