/*
 * Checks whether the file store's document root, read from the USV / INSTALLED_DEFAULT /
 * filestoreconfiguration / documentroot entry of the given configuration, exists on disk.
 */
package com.ca.usm.util.config;

import com.ca.usm.common.Configuration;
import com.ca.usm.common.ConfigurationObject;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Tests the file store configuration
 */
public class FileStoreConfigurationTester implements ConfigurationTester{
    
    private static final Log log = LogFactory.getLog(FileStoreConfigurationTester.class);

    @Override
    public boolean test(Configuration config) {
        try {
            // A missing entry or a non-string value throws below and the catch reports the store
            // as unavailable.
            ConfigurationObject documentRootObj = config.getConfigurationObject("USV", "INSTALLED_DEFAULT", "filestoreconfiguration", "documentroot");
            String filestoreLocation = (String) documentRootObj.get("value");
            if(filestoreLocation == null){
                return false;
            }
            File file = new File(filestoreLocation);
            // exists() accepts a directory or a plain file alike.
            return file.exists();
        } catch (Exception e) {
            log.error("Could not test file store connection, exception while retrieving location", e);
            return false;
        }
    }

}
