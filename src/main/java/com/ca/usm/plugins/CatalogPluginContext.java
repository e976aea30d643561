/*
 * Serves plugin requests for database rows, configuration values, EEM groups, loggers and
 * per-plugin caches. The one-argument queryDb opens a CommonDB, runs the query and commits; the
 * other form runs on a data source the caller supplies. Both turn each row into a field-to-value
 * map. Configuration calls pass straight through to the ConfigurationManager given at
 * construction. Data failures are logged in full and rethrown as PluginDataException with a
 * generic message.
 */
package com.ca.usm.plugins;

import com.ca.eiam.SafeException;
import com.ca.eiam.SafeStoredObject;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.plugins.apis.CatalogPlugin;
import com.ca.usm.plugins.apis.PluginDataException;
import com.ca.usm.plugins.apis.user.EemGroup;
import com.ca.usm.plugins.host.CacheServiceProvider;
import com.ca.usm.plugins.host.PluginContextProvider;
import com.ca.usm.system.cache.SystemCacheManager;
import com.ca.usm.system.configuration.ConfigurationManager;
import com.ca.usm.user.security.authentication.EiamAuthHelper;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

/**
 * Implements services which plugins will use to fetch data from data sources/configurations.
 * The plugin framework uses an instance of this class to handle various data related operations
 * required from plugin
 * 
 */
public class CatalogPluginContext implements PluginContextProvider {
  
  private static final Log log = LogFactory.getLog(CatalogPluginContext.class);
  
  private ConfigurationManager configMgr;
  
  public CatalogPluginContext(ConfigurationManager configMgr) {
    this.configMgr = configMgr;
  }

  /**
   * The commit runs only after every row has been read into maps. Any exception other than
   * PluginDataException is logged and wrapped, so callers see one exception type.
   */
  public List<Map<String, Object>> queryDb(String sql, List<Object> args) throws PluginDataException {
    List<Map<String, Object>> result = null;
    CommonDB db = null;
    try {
      db = CommonDB.getDB();
      result = queryDb(db, sql, args);
      db.commit();
    } catch (PluginDataException e) {
      throw e;
    } catch (Exception e) {
      log.error("Exception while querying database for plugin", e);
      throw new PluginDataException("Exception while fetching data, check logs for details");
    } finally {
      if (result == null) {
        result = new ArrayList<Map<String, Object>>();
      }
    }
    
    return result;
  }

  /**
   * Rows come back in the order the iterator yields them. The args list is handed to the data
   * source unchanged, and any failure while iterating aborts the whole result.
   */
  public List<Map<String, Object>> queryDb(IDataSource db, String sql, List<Object> args) throws PluginDataException {
    if (log.isDebugEnabled()) {
      log.debug("queryDb sql:" + sql + " args:" + args);
    }
    LinkedList<Map<String, Object>> result = new LinkedList<Map<String,Object>>();
    try {
      Iterator<IDataObject> rows = db.executeSimpleQuery(sql, args);
      while (rows.hasNext()) {
        IDataObject record = rows.next();
        result.add(convertDbObjectToMap(record));
      }
      
      return result;
    } catch (Exception e) {
      log.error("Exception while querying database for plugin", e);
      throw new PluginDataException("Exception while fetching data, check logs for details");
    }
  }

  /**
   * Every field the object reports is copied, and null values are kept under their key.
   */
  private Map<String, Object> convertDbObjectToMap(IDataObject obj) {
    Map<String, Object> map = new HashMap<String, Object>();
    Iterator<String> fields = obj.fields();
    while (fields.hasNext()) {
      String field = fields.next();
      Object value = obj.get(field);
      // A wv.Date value is replaced by the getTime() of its CADate conversion; every other value
      // is stored as returned.
      if (value instanceof Date)  {
        map.put(field, CADate.convert((Date)value).getTime());
      } else {
        map.put(field, value);
      }
    }
    return map;
  }

  public Object getCatalogConfigValue(String configGroup, String tenantId, String configName) {
    if (log.isDebugEnabled()) {
      log.debug("getCatalogConfigValue group:" + configGroup + " tenant:" + tenantId + " name:" + configName);
    }
    return configMgr.getCatalogConfigValue(configGroup, tenantId, configName);
  }

  public Map<String, Object> getCatalogConfigValues(String configGroup, String tenantId) {
    if (log.isDebugEnabled()) {
      log.debug("getCatalogConfigValues group:" + configGroup + " tenant:" + tenantId);
    }
    return configMgr.getCatalogConfigValues(configGroup, tenantId);
  }

  public Object getSystemConfigValue(String configGroup, String configName) {
    if (log.isDebugEnabled()) {
      log.debug("getSystemConfigValue group:" + configGroup + " name:" + configName);
    }
    return configMgr.getSystemConfigValue(configGroup, configName);
  }

  public Map<String, Object> getSystemConfigValues(String configGroup) {
    if (log.isDebugEnabled()) {
      log.debug("getSystemConfigValues group:" + configGroup);
    }
    return configMgr.getSystemConfigValues(configGroup);
  }

  /**
   * A null or empty groupTypes selects both LOCAL and GLOBAL; [GLOBAL] selects only global groups.
   * With a userId, the user's group names are read and optionally filtered by searchString.
   * Without one, a directory-wide search runs with the include flags. Only SafeException is
   * wrapped as PluginDataException.
   */
  public List<EemGroup> getEemGroups(String userId, String searchString, List<EemGroup.GroupType> groupTypes)
      throws PluginDataException {
    if (log.isDebugEnabled()) {
      log.debug("getEemGroups userId:" + userId + " searchString:" + searchString + " groupTypes : " + groupTypes);
    }
    List<EemGroup.GroupType> types = groupTypes;
    if (types == null) {
      types = new ArrayList<EemGroup.GroupType>();
    }
    boolean includeGlobal = false;
    boolean includeLocal = false;
    if (types.isEmpty() || types.contains(EemGroup.GroupType.GLOBAL)) {
      includeGlobal = true;
    }
    if (types.isEmpty() || types.contains(EemGroup.GroupType.LOCAL)) {
      includeLocal = true;
    }
    
    List<EemGroup> result = new ArrayList<EemGroup>();
    try {
      if (!Util.isEmpty(userId)) {
        // Index 0 of the returned array is read as local groups and index 1 as global, matching
        // the conversions below.
        List<String>[] groupNames = EiamAuthHelper.getGroupNamesForUser(null, userId);
        if (!Util.isEmpty(searchString)) {
          for (List<String> groupList : groupNames) {
            if (groupList != null && !groupList.isEmpty()) {
              List<String> remove = new ArrayList<String>(groupList.size());
              for (String group : groupList) {
                // The match is a case-sensitive substring test: with searchString "adm",
                // "sysadmins" stays and "Admin" is removed from the returned list itself.
                if (!group.contains(searchString)) {
                  remove.add(group);
                }
              }
              groupList.removeAll(remove);
            }
          }
        }
        if (includeGlobal) {
          result.addAll(convertToEemGroups(groupNames[1], EemGroup.GroupType.GLOBAL));
        }
        if (includeLocal) {
          result.addAll(convertToEemGroups(groupNames[0], EemGroup.GroupType.LOCAL));
        }
      } else {
        Map<String, List<SafeStoredObject>> groups =
          EiamAuthHelper.findGroups(searchString, null, includeGlobal, includeLocal);
        // Key "ug" is read as local groups and "gug" as global; a missing key yields nothing
        // because convertToEemGroups maps null to an empty list.
        result.addAll(convertToEemGroups(groups.get("ug"), EemGroup.GroupType.LOCAL));
        result.addAll(convertToEemGroups(groups.get("gug"), EemGroup.GroupType.GLOBAL));
      }
    } catch (SafeException e) {
      log.error("Exception while searching for EEM groups", e);
      throw new PluginDataException("Exception while fetching EEM groups");
    }
    
    if (log.isDebugEnabled()) {
      log.debug("Search eem groups result:" + result);
    }
    return result;
  }

  /**
   * Accepts both plain names and SafeStoredObject entries. Elements of any other type are skipped,
   * so the result can be shorter than the input.
   */
  private List<EemGroup> convertToEemGroups(List<?> list, EemGroup.GroupType type) {
    if (list == null) {
      return new ArrayList<EemGroup>(0);
    }
    
    ArrayList<EemGroup> groups = new ArrayList<EemGroup>(list.size());
    for (Object o : list) {
      if (o instanceof String) {
        groups.add(new EemGroup((String) o, type));
      } else if (o instanceof SafeStoredObject) {
        groups.add(new EemGroup(((SafeStoredObject) o).getName(), type));
      }
    }
    
    return groups;
  }

  public Log getLogger(Class<? extends CatalogPlugin> clazz) {
    return LogFactory.getLog(clazz);
  }

  /**
   * Each call builds a new provider over a new SystemCacheManager.
   */
  public CacheServiceProvider getCacheServiceProvider() {
    return new CatalogCacheServiceProvider(new SystemCacheManager());
  }

  public String getCatalogBusinessUnit(String tenantName, boolean useParent) {
    if (log.isDebugEnabled()) {
      log.debug("getCatalogBusinessUnit Tenant:" + tenantName + " Use Parent:" + useParent);
    }
    return configMgr.getCatalogBusinessUnit(tenantName, useParent);
  }

}
