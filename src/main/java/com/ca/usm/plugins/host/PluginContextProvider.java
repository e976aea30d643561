package com.ca.usm.plugins.host;

import com.ca.usm.datasource.IDataSource;
import com.ca.usm.plugins.apis.CatalogPlugin;
import com.ca.usm.plugins.apis.PluginDataException;
import com.ca.usm.plugins.apis.user.EemGroup;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * Data services the host offers to plugins: database queries, configuration values, user groups,
 * logging and caches.
 */
public interface PluginContextProvider {

  /**
   * Runs a query with positional parameters on its own connection. Each row is a map keyed by
   * column name.
   */
  List<Map<String, Object>> queryDb(String sql, List<Object> args) throws PluginDataException;

  /**
   * Runs a query on the caller's data source, inside the caller's transaction.
   */
  List<Map<String, Object>> queryDb(IDataSource db, String sql, List<Object> args) throws PluginDataException;

  Object getCatalogConfigValue(String configGroup, String tenantId, String configName);

  Map<String, Object> getCatalogConfigValues(String configGroup, String tenantId);

  Object getSystemConfigValue(String configGroup, String configName);

  Map<String, Object> getSystemConfigValues(String configGroup);

  /**
   * Groups of the user, or, without a user id, groups found by the search string. An empty or
   * null type list means both types.
   */
  List<EemGroup> getEemGroups(String userId, String searchString, List<EemGroup.GroupType> groupTypes)
      throws PluginDataException;

  Log getLogger(Class<? extends CatalogPlugin> clazz);

  CacheServiceProvider getCacheServiceProvider();

  String getCatalogBusinessUnit(String tenantName, boolean useParent);
}
