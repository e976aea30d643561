package com.ca.usm.plugins.manager;

import com.ca.usm.plugins.apis.CatalogPlugin;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A plugin found in the plugin directory: its descriptor properties and its loaded class.
 */
public class InstalledPlugin {

  private final String id;
  private final File file;
  private final Map<String, Object> properties;
  private final Class<? extends CatalogPlugin> pluginClass;

  InstalledPlugin(String id, File file, Map<String, Object> properties, Class<? extends CatalogPlugin> pluginClass) {
    this.id = id;
    this.file = file;
    this.properties = properties;
    this.pluginClass = pluginClass;
  }

  public String getId() {
    return id;
  }

  /**
   * The descriptor entries plus "file", the jar name. Each call returns a new map, so callers may
   * add entries.
   */
  public Map<String, Object> getPluginProperties() {
    Map<String, Object> props = new LinkedHashMap<String, Object>(properties);
    props.put("file", file.getName());
    return props;
  }

  CatalogPlugin newInstance() throws ReflectiveOperationException {
    return pluginClass.getDeclaredConstructor().newInstance();
  }
}
