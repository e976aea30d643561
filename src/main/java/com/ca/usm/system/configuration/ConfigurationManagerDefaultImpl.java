/*
 * Answers configuration lookups by delegating to two stores: a billing configuration for catalog
 * values keyed by business unit, group and name, and a system configuration for values under one
 * fixed scope. Each lookup checks its arguments with Util.isEmpty and throws
 * IllegalArgumentException for an empty group or name. A missing business unit is replaced by the
 * service-provider ID. Found objects are unwrapped to their plain values: a single lookup returns
 * null when nothing is found, and a group lookup returns a map that may be empty. Spring builds it
 * as the "configManager" bean through the autowired constructor.
 */
package com.ca.usm.system.configuration;

import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.common.Configuration;
import com.ca.usm.common.ConfigurationObject;
import com.ca.usm.common.Tenant;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * ConfigurationManagerDefaultImpl default implementation of the configMgr.
 */
@Service("configManager")
public class ConfigurationManagerDefaultImpl implements ConfigurationManager {

    private BillingConfig catalogConfig;
    private Configuration sysConfig;

    /**
     * Instantiates a new configuration manager default impl.
     */
    public ConfigurationManagerDefaultImpl() {
        // Without injection the manager creates and owns fresh store instances.
        this(new Configuration(), new BillingConfig());
    }

    /**
     * Instantiates a new configuration manager default impl.
     * 
     * @param sysConfig
     *            the sys config
     * @param catalogConfig
     *            the catalog config
     */
    @Autowired
    public ConfigurationManagerDefaultImpl(Configuration sysConfig, BillingConfig catalogConfig) {
        this.sysConfig = sysConfig;
        this.catalogConfig = catalogConfig;
    }
    
    @Override
    public Object getCatalogConfigValue(String configGroup, String businessUnit, String name) {
        if (Util.isEmpty(configGroup))
            throw new IllegalArgumentException("configGroup must be a non-empty String");
        if (Util.isEmpty(name))
            throw new IllegalArgumentException("configName must be a non-empty String");
        // A call without a business unit reads the service provider's catalog values.
        if (Util.isEmpty(businessUnit))
            businessUnit = TenantHelper.getServiceProviderID();

        BillingConfigObject configObj = catalogConfig.getCatalogBUBillingConfigObject(businessUnit, configGroup, name);
        if (configObj == null)
            return null;
        else
            return configObj.getValueAsObject();
    }

    @Override
    public Map<String, Object> getCatalogConfigValues(String configGroup, String businessUnit) {
        if (Util.isEmpty(configGroup))
            throw new IllegalArgumentException("configGroup must be a non-empty String");
        if (Util.isEmpty(businessUnit))
            businessUnit = TenantHelper.getServiceProviderID();

        Map<String, BillingConfigObject> configObjs = catalogConfig.queryBillingConfigObjects(businessUnit, configGroup);
        HashMap<String, Object> result = new HashMap<String, Object>();
        // A null query result yields an empty map; entries are keyed by each object's own name, so
        // two objects with one name leave only the later value.
        if (configObjs != null)
            for (BillingConfigObject config : configObjs.values())
                result.put(config.getName(), config.getValueAsObject());
        return result;
    }

    @Override
    public Object getSystemConfigValue(String configGroup, String name) {
        if (Util.isEmpty(configGroup))
            throw new IllegalArgumentException("configGroup must be a non-empty String");
        if (Util.isEmpty(name))
            throw new IllegalArgumentException("configName must be a non-empty String");

        // System values are always read under the fixed "USV" and "INSTALLED_DEFAULT" scope;
        // callers choose only the group and name.
        ConfigurationObject configObj = sysConfig.getConfigurationObject(
                "USV",
                "INSTALLED_DEFAULT", configGroup, name);
        if (configObj == null)
            return null;
        else
            return configObj.getValueAsObject();
    }

    @Override
    public Map<String, Object> getSystemConfigValues(String configGroup) {
        if (Util.isEmpty(configGroup))
            throw new IllegalArgumentException("configGroup must be a non-empty String");

        Map<String, ConfigurationObject> configObjs = sysConfig.queryConfigurationObjects(
                "USV", "INSTALLED_DEFAULT",
                configGroup);
        HashMap<String, Object> result = new HashMap<String, Object>();
        if (configObjs != null)
            for (ConfigurationObject configObj : configObjs.values())
                result.put(configObj.getName(), configObj.getValueAsObject());
        return result;
    }

    @Override
    public String getCatalogBusinessUnit(String tenantName, boolean useParent) {
        Tenant tenantObj = TenantHelper.getTenant(tenantName);
        // The tenant is resolved by name, and BillingConfig decides the business unit, using the
        // parent tenant when useParent is set and this one has none.
        return BillingConfig.getCatalogBusinessUnit(tenantObj, useParent);
    }
}
