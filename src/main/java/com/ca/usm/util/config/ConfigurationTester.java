package com.ca.usm.util.config;

import com.ca.usm.common.Configuration;

/**
 * An interface used to define methods used to test specific configurations
 */
public interface ConfigurationTester {
    
    /**
     * Test the given configuration and return if configuration is available or not
     * @param config
     * @return 
     */
    public boolean test(Configuration config);

}
