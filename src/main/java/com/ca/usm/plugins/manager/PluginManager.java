package com.ca.usm.plugins.manager;

import com.ca.usm.plugins.apis.CatalogPlugin;
import com.ca.usm.plugins.host.PluginHostService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Loads the plugins installed in the host's plugin directory. A plugin is a jar file in that
 * directory with a descriptor, plugin.properties, at its root. The descriptor names the plugin
 * ("id") and its class ("class", implementing CatalogPlugin); its other entries (name, version,
 * description, ...) are shown as the plugin's properties. Each jar gets its own class loader.
 * Plugins are loaded on first use and again on reloadPlugins().
 */
public class PluginManager {

  private static final Log log = LogFactory.getLog(PluginManager.class);

  static final String DESCRIPTOR = "plugin.properties";
  static final String PROP_ID = "id";
  static final String PROP_CLASS = "class";

  private final PluginHostService hostService;

  /** Loaded plugins by id, sorted by id; null until the first load. */
  private Map<String, InstalledPlugin> plugins;

  private final List<URLClassLoader> loaders = new ArrayList<URLClassLoader>();

  public PluginManager(PluginHostService hostService) {
    this.hostService = hostService;
  }

  /**
   * Installed plugins, sorted by id.
   */
  public synchronized List<InstalledPlugin> list() {
    return new ArrayList<InstalledPlugin>(getPlugins().values());
  }

  /**
   * A new instance of the plugin, initialised with the host's plugin context, or null when no
   * plugin has this id or it cannot be instantiated.
   */
  public CatalogPlugin getPlugin(String pluginId) {
    InstalledPlugin installed;
    synchronized (this) {
      installed = getPlugins().get(pluginId);
    }
    if (installed == null) {
      return null;
    }
    try {
      CatalogPlugin plugin = installed.newInstance();
      plugin.init(hostService.getPluginContextProvider());
      return plugin;
    } catch (Exception e) {
      log.error("Could not create an instance of plugin " + pluginId, e);
      return null;
    }
  }

  /**
   * Drops the loaded plugins and their caches and loads the plugin directory again.
   */
  public synchronized void reloadPlugins() {
    closeLoaders();
    plugins = null;
    hostService.clearPluginCaches();
    getPlugins();
  }

  private Map<String, InstalledPlugin> getPlugins() {
    if (plugins == null) {
      plugins = loadPlugins(hostService.getPluginDirectory());
    }
    return plugins;
  }

  private Map<String, InstalledPlugin> loadPlugins(File dir) {
    Map<String, InstalledPlugin> found = new TreeMap<String, InstalledPlugin>();
    File[] jars = dir == null ? null : dir.listFiles();
    if (jars == null) {
      log.info("Plugin directory " + dir + " does not exist, no plugins loaded");
      return found;
    }
    Arrays.sort(jars);
    for (File jar : jars) {
      if (!jar.isFile() || !jar.getName().toLowerCase().endsWith(".jar")) {
        continue;
      }
      try {
        InstalledPlugin plugin = loadPlugin(jar);
        if (plugin == null) {
          continue;
        }
        if (found.containsKey(plugin.getId())) {
          log.warn("Plugin id " + plugin.getId() + " of " + jar + " is already used, jar skipped");
          continue;
        }
        found.put(plugin.getId(), plugin);
        log.info("Loaded plugin " + plugin.getId() + " from " + jar);
      } catch (Exception e) {
        log.error("Could not load plugin " + jar, e);
      }
    }
    return found;
  }

  private InstalledPlugin loadPlugin(File jar) throws IOException, ClassNotFoundException {
    Properties descriptor = new Properties();
    JarFile jarFile = new JarFile(jar);
    try {
      ZipEntry entry = jarFile.getEntry(DESCRIPTOR);
      if (entry == null) {
        log.warn(jar + " has no " + DESCRIPTOR + ", not a plugin");
        return null;
      }
      InputStream in = jarFile.getInputStream(entry);
      try {
        descriptor.load(in);
      } finally {
        in.close();
      }
    } finally {
      jarFile.close();
    }
    String id = trim(descriptor.getProperty(PROP_ID));
    String className = trim(descriptor.getProperty(PROP_CLASS));
    if (id == null || className == null) {
      log.warn(DESCRIPTOR + " of " + jar + " must name the plugin's " + PROP_ID + " and " + PROP_CLASS);
      return null;
    }
    URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, PluginManager.class.getClassLoader());
    Class<?> cls;
    try {
      cls = Class.forName(className, true, loader);
    } catch (ClassNotFoundException | LinkageError e) {
      loader.close();
      throw e;
    }
    if (!CatalogPlugin.class.isAssignableFrom(cls)) {
      log.warn("Class " + className + " of plugin " + id + " does not implement " + CatalogPlugin.class.getName());
      loader.close();
      return null;
    }
    loaders.add(loader);
    Map<String, Object> props = new LinkedHashMap<String, Object>();
    for (String key : new TreeSet<String>(descriptor.stringPropertyNames())) {
      props.put(key, descriptor.getProperty(key));
    }
    props.put(PROP_ID, id);
    return new InstalledPlugin(id, jar, props, cls.asSubclass(CatalogPlugin.class));
  }

  private void closeLoaders() {
    for (URLClassLoader loader : loaders) {
      try {
        loader.close();
      } catch (IOException e) {
        log.warn("Could not close plugin class loader", e);
      }
    }
    loaders.clear();
  }

  private static String trim(String s) {
    if (s == null || s.trim().length() == 0) {
      return null;
    }
    return s.trim();
  }
}
