package com.ca.usm.system.configuration;

import java.util.Map;

/**
 * The APIs in ConfigurationManager help to get a configuration value from the database. 
 * The possible forms of usage are:
 * <ul>
 * <li> get config value of a business unit.</li>
 * <li> get config value of a resource.</li>
 * <li> get config value of a business unit and resource pair.</li>
 * </ul>
 *  
 * The data types of a configuration value can be simple data types or Java Object,  
 */
public interface ConfigurationManager {
    /**
     * Get the specified catalog configuration value with given value.
     * @param configGroup
     * @param businessUnit
     * @param name
     * @return the catalog configuration value
     */
    public Object getCatalogConfigValue(String configGroup, String businessUnit, String name);
    
    /**
     * Get the specified catalog configuration values with given value.
     * @param configGroup
     * @param businessUnit
     * @return the catalog configuration values
     */
    public  Map<String, Object> getCatalogConfigValues(String configGroup, String businessUnit); 
    
    /**
     * Get the specified system configuration value with given value.
     * @param configGroup
     * @param name
     * @return the system configuration value
     */
    public  Object getSystemConfigValue(String configGroup, String name);

    /**
     * Get the specified system configuration values with given value.
     * @param configGroup
     * @return the system configuration values
     */
    public Map<String, Object> getSystemConfigValues(String configGroup); 
    
    /**
     * Get the business unit for a tenant
     * 
     * @param tenantName - The name of the tenant
     * @param useParent - Get the max parent's Business Unit if this one doesn't have
     * 
     * @return the business unit
     */
    public String getCatalogBusinessUnit(String tenantName, boolean useParent);
}
