/*
 * Reads properties files from disk into either a Properties object or a PropertyResourceBundle.
 * The two-argument forms build a path from a directory and a file name, then hand it to the
 * one-argument forms. Any load failure is logged and rethrown, and each stream opened is closed in
 * finally whether or not loading succeeded.
 */
package com.ca.usm.util;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Load properties from given resource file to the {@link Properties}
 *  
 *
 */
public class PropertiesLoader {

	private final static Log logger = LogFactory
			.getLog(PropertiesLoader.class);

	public static ResourceBundle loadPropertiesBundle(
			String obsoluteInputFileName) throws Exception {
		ResourceBundle bundle = null;
		FileInputStream fis = null;
		InputStreamReader in = null;
		if (logger.isDebugEnabled())
			logger.debug("Loading properties..... : " + obsoluteInputFileName);

		try {
			fis = new FileInputStream(obsoluteInputFileName);
			in = new InputStreamReader(fis);
			// The reader decodes with the platform default charset, while Properties.load on a
			// byte stream in loadProperties reads ISO 8859-1, so the two forms can give different
			// text for the same file.
			bundle = new PropertyResourceBundle(in);
			logger.debug("properties loaded successfully");
		} catch (Exception e) {
			logger.error("Exception occured while loading "
					+ obsoluteInputFileName);
			throw e;

		} finally {
			// The reader is closed before the file stream it wraps; closing the reader already
			// closes fis, and a second close on a FileInputStream has no effect.
			if (null != in) {
				in.close();
				logger.debug("Input file stream  reader closed");
			}

			if (null != fis) {
				fis.close();
				logger.debug("File stream  reader closed");
			}

		}

		// A failure is always rethrown, so execution reaches this return only after the bundle was
		// built.
		return bundle;

	}

	public static Properties loadProperties(String obsoluteInputFileName)
			throws Exception {
		Properties properties = new Properties();
		FileInputStream fis = null;
		if (logger.isDebugEnabled())
			logger.debug("Loading properties..... : " + obsoluteInputFileName);

		try {
			fis = new FileInputStream(obsoluteInputFileName);
			properties.load(fis);
			logger.debug("properties loaded successfully");
		} catch (Exception e) {
			logger.error("Exception occured while loading "
					+ obsoluteInputFileName);
			throw e;

		} finally {

			if (null != fis) {
				fis.close();
				logger.debug("File stream  reader closed");
			}

		}

		return properties;

	}

	public static ResourceBundle loadPropertiesBundle(String fileName,
			String obsoluteInputFilepath) throws Exception {
		ResourceBundle properties = null;
		String obsoluteInputfile;

		// Backslashes become forward slashes before joining, e.g. directory C:\conf and name
		// app.properties give C:/conf/app.properties.
		obsoluteInputFilepath = obsoluteInputFilepath.replace("\\", "/");
		obsoluteInputfile = obsoluteInputFilepath + "/" + fileName;
		properties = loadPropertiesBundle(obsoluteInputfile);

		return properties;

	}

	public static Properties loadProperties(String fileName,
			String obsoluteInputFilepath) throws Exception {
		Properties properties = null;
		String obsoluteInputfile;

		obsoluteInputFilepath = obsoluteInputFilepath.replace("\\", "/");
		obsoluteInputfile = obsoluteInputFilepath + "/" + fileName;
		properties = loadProperties(obsoluteInputfile);

		return properties;

	}
}
