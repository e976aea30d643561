package com.ca.usm.validator;

import com.ca.usm.util.PropertiesLoader;
import com.ca.usm.util.Util;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base for property-driven validators. The rule for each node is read from keys built as nodeName
 * plus a suffix.
 */
public abstract class Validator implements IValidator {

	// Key suffix for obtaining the white list
	protected static final String WHITE_LIST_KEY = "_WL";
	// Key suffix for obtaining the black list
	protected static final String BLACK_LIST_KEY = "_BL";
	// Key suffix for obtaining the validation type
	protected static final String VALIDATION_TYPE_KEY = "_VTYPE";

	private static final Log logger = LogFactory.getLog(Validator.class);

	private Map<String, String> propertiesResouce = null;

	private static Map<String, Object> validators = new ConcurrentHashMap<String, Object>();

	protected Validator() {
		// Do nothing
	}

	@SuppressWarnings("unchecked")
	protected Validator(String resourceFileRelativePath) {
		// usm.home must be set. It is read outside the try, so a missing property throws here.
		// Backslashes become '/' to join with the relative path.
		String USM_HOME = System.getProperty("usm.home");
		final String absoluteFilepath = USM_HOME.replace("\\", "/") + resourceFileRelativePath;
		try {
			Properties props = PropertiesLoader.loadProperties(absoluteFilepath);
			setPropertiesResouce(new ConcurrentHashMap<String, String>((Map) props));
		} catch (Exception e) {
			// On failure propertiesResouce stays null.
			logger.error("Exception occured in loading resources file :" + absoluteFilepath, e);// Log the error, no exception thrown
		}
	}

	protected abstract boolean handleBlackListValidationType(Object input, String nodeName);

	protected abstract boolean handleWhiteListValidationType(Object input, String nodeName);

	protected abstract boolean handleAllValidationType(Object input, String nodeName);

	protected abstract boolean handleNoneValidationType(Object input, String nodeName);

	public boolean validateContent(Object input, String nodeName) {
		boolean validInput = false;
		// The input is turned into a String first, so null arrives as "null".
		String inputString = String.valueOf(input);
		// A missing or unrecognised type value means NONE.
		ValidationType validationType = getValidationType(nodeName + VALIDATION_TYPE_KEY);
		switch (validationType) {
		case ALL:
			validInput = handleAllValidationType(inputString, nodeName);
			if (logger.isDebugEnabled())
				logger.debug("Full supported for the Node: " + nodeName);
			break;
		case WHITELIST:
			// verify against the white list configured for the node
			validInput = handleWhiteListValidationType(inputString, nodeName);
			break;
		case BLACKLIST:
			// verify against the black list configured for the node
			validInput = handleBlackListValidationType(inputString, nodeName);
			break;
		case NONE:
			validInput = handleNoneValidationType(inputString, nodeName);
			if (logger.isDebugEnabled())
				logger.debug("No supported for the Node: " + nodeName);
			break;
		default:
			validInput = false;// Do nothing
			break;
		}
		return validInput;
	}

	/**
	 * One cached instance per class, built through its no-argument constructor. Creation errors
	 * are only logged, and then null is returned.
	 */
	public static Validator getInstance(Class<? extends Validator> clazz) {
		String className = clazz.getName();
		try {
			if (validators.get(className) == null) {
				validators.put(className, Class.forName(className).newInstance());
			}
		} catch (ClassNotFoundException e) {
			logger.error("Class Not Found Exception:" + clazz, e);// log the error message, no exception thrown
		} catch (InstantiationException e) {
			logger.error("Exception occurred at class instantiation:" + clazz, e);
			// log the error message, no exception thrown
		} catch (IllegalAccessException e) {
			logger.error("Please verify the access modifier of the class constructor:" + clazz, e);
			// log the error message, no exception thrown
		}
		// return the cached instance
		return (Validator) validators.get(className);
	}

	/**
	 * The value is a comma-separated list, upper-cased; null when the key is absent.
	 */
	protected Collection getValidationList(String key) {
		List<String> retList = null;
		String value = getValue(key);
		if (value != null) {
			retList = Util.stringToList(value.toUpperCase(), ',');
		}
		return retList;
	}
	
	protected ValidationType getValidationType(String key) {
		String vType = getValue(key);
		return ValidationType.getEnum(vType);
	}

	protected String getValue(String key) {
		String value = null;
		try {
			if(key != null && propertiesResouce != null) value = propertiesResouce.get(key);
		} catch (MissingResourceException e) {
			logger.error("Missing key :" + key);// Log this as error ,Do not throw any
											// exception
		}
		return value;
	}

	protected Map getPropertiesResouce() {
		return propertiesResouce;
	}

	protected void setPropertiesResouce(Map propertiesResouce) {
		this.propertiesResouce = propertiesResouce;
	}

}
