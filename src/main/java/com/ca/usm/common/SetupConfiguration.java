/*
 * Loads configuration properties into one static Properties object behind a lazily created single
 * instance. The file is named by the config.properties system property, or defaults to
 * view/conf/config.properties under usm.home. getDBSourceProperties reads a separate file when
 * DBSource.properties is set, and otherwise returns the shared configuration.
 */
package com.ca.usm.common;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *         A class for accessing configuration properties
 */

public class SetupConfiguration {

	private static final Log log = LogFactory.getLog(SetupConfiguration.class);

	private static Properties configProperties = new Properties();

	private static SetupConfiguration setupConfig = null;

	public static String PRODUCT_CONFIG_PATH = System.getProperty("usm.home") + "/view/conf/config.properties";

	private SetupConfiguration() {

		String configFile = System.getProperty("config.properties");
		try {
			// A missing or unreadable file is only logged, so the instance keeps empty properties.
			if (configFile == null) {//default config properties to be loaded
				log.debug("Loading the default config properties" + configFile);
				configFile = PRODUCT_CONFIG_PATH;
			}
			try (FileInputStream in = new FileInputStream(configFile)) {
				configProperties.load(in);
			}
		} catch (FileNotFoundException e) {
			log.warn("product config.properties file at " + configFile + " not found", e);
		} catch (IOException e) {
			log.warn("There is a problem loading product config.properties file " + configFile, e);
		}

	}

	private SetupConfiguration(String configFile) {
		try {
			// Loads into the same static Properties as the default constructor.
			configProperties.load(new FileInputStream(configFile));
		} catch (FileNotFoundException e) {
			log.warn("config.properties file at " + configFile + " not found", e);
		} catch (IOException e) {
			log.warn("There is a problem loading config.properties file " + configFile, e);
		}
	}

	public static Properties loadOverridenProperties(String propFile) {
		// A new object is returned each call and is empty when the file cannot be read.
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(propFile)) {
			props.load(in);
		} catch (FileNotFoundException e) {
			log.warn("config.properties file at " + propFile + " not found", e);
		} catch (IOException e) {
			log.warn("There is a problem loading properties file " + propFile, e);
		}
		return props;
	}

	public String getProperty(String property) {
		return configProperties.getProperty(property);
	}

	public String getProperty(String property, String defaultVal) {
		return configProperties.getProperty(property, defaultVal);
	}

	public Properties getConfigProperties() {
		return configProperties;
	}

	public static SetupConfiguration getInstance() {
		// Locking on the static Properties makes concurrent first calls build only one instance,
		// so the file is loaded once.
		synchronized (configProperties) {
			if (setupConfig == null) {
				setupConfig = new SetupConfiguration();
			}
		}
		return setupConfig;
	}

	public static Properties getDBSourceProperties() {

		String dbsfile = System.getProperty("DBSource.properties");
		Properties props = null;
		if (dbsfile == null) {
			log.info("Loading the default DBSource " + PRODUCT_CONFIG_PATH);
			// Returns the shared object itself, so changes made by the caller are seen by every
			// user of getInstance.
			props = getInstance().getConfigProperties();
		} else {
			log.info("Loading the overriden DBSource " + dbsfile);
			props = loadOverridenProperties(dbsfile);
		}

		return props;
	}

}
