package com.ca.usm.spring;

import com.ca.usm.common.SetupConfiguration;
import com.ca.usm.util.StringEncrypter;

import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.core.io.UrlResource;
import org.springframework.util.ObjectUtils;

/**
 * Placeholder configurer for the DB source file. It decrypts the password when required and
 * derives DBSource.batch-writing from DBSource.type.
 */
public class DBSourceProperties extends PropertyPlaceholderConfigurer {

	private static final Log log = LogFactory.getLog(DBSourceProperties.class);
	private StringEncrypter encrypter;

	/**
	 * <p>Creates new DBSourceProperties object and expects DBSource.properties
	 * file location to be provided through JVM argument. If not provided then
	 * defaults to the config.properties path.
	 */
	public DBSourceProperties(StringEncrypter encrypter) {

		super();
		this.encrypter = encrypter;
		// fix the location
		setDBSourceLocation();
	}

	/**
	 * <p>loads the properties and performs any required processing on the properties 
	 * by calling other methods.
	 */
	@Override
	protected void convertProperties(Properties props) {

		Enumeration<?> propertyNames = props.propertyNames();
		while (propertyNames.hasMoreElements()) {
			String propertyName = (String) propertyNames.nextElement();
			String propertyValue = props.getProperty(propertyName);
			String convertedValue = convertPropertyValue(propertyValue);
			// Decryption applies only to DBSource.password, only when db.password.encryption is
			// exactly "true", and after placeholder conversion.
			if (propertyName.equals("DBSource.password") && "true".equals(props.getProperty("db.password.encryption"))) {
				convertedValue = decryptProperty(convertedValue);
			}
			// Only values that changed are written back.
			if (!ObjectUtils.nullSafeEquals(propertyValue, convertedValue)) {
				props.setProperty(propertyName, convertedValue);
			}

			//insert a new property DBSource.batch-writing with value Buffered when DBSource.type = oracle, otherwise put JDBC

			if (propertyName.equals("DBSource.type") ){ 

				// The raw type value is compared case-sensitively, so "Oracle" gets JDBC.
				if (propertyValue.equals("oracle")) {
					props.put("DBSource.batch-writing", "Buffered");
				}else{
					props.put("DBSource.batch-writing", "JDBC");		        	
				}						
			}					
		}
	}

	/**
	 * <p>decrypts the property passed
	 * @param cipherText
	 * @return <String>decrypted plain text property
	 */
	private String decryptProperty(String cipherText) {

		String plainText = null;
		// On failure the error is logged and an IllegalStateException is thrown.
		try {
			plainText = encrypter.decrypt(cipherText);
		} catch (Exception e) {
			log.error("Exception while decrypting DBSource property", e);
			throw new IllegalStateException("Unable to decrypt DBSource property", e);
		}
		return plainText;
	}

	public void setDBSourceLocation() {
		String dbsfile = System.getProperty("DBSource.properties");
		if (dbsfile == null) {
			dbsfile = SetupConfiguration.PRODUCT_CONFIG_PATH;
		}

		UrlResource resource = null;
		try {
			// The path is turned into a file URL. If the URL is malformed, a fatal error is logged
			// and a null resource is passed to setLocation.
			resource = new UrlResource("file:" + dbsfile);
			Properties props = SetupConfiguration.getDBSourceProperties();
			// mdb.configured only changes what is logged; loading proceeds either way.
			boolean mdbConfigured = Boolean.parseBoolean(props.getProperty("mdb.configured"));
			if(!mdbConfigured) {
				log.warn("Loading DBsourceProperties but MDB is not configured");
			} else {
				log.info("MDB is configured with the system. No harm to proceed.");
			}
		} catch (MalformedURLException e) {
			log.fatal("Unable to read the config.properties from "+dbsfile, e);
		}

		setLocation(resource);
	}
}
