/*
 * Base for content engines that loads plugin classes by name, caches them in a static map shared
 * by every engine, and hands out a fresh plugin instance on each request; subclasses supply the id
 * and the request handling.
 */
package com.ca.usm.contentInterface;

import com.ca.usm.user.LoggedInUser;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract class for content engines.
 */
public abstract class AbstractContentEngine implements ContentEngine {
	private static final Log log = LogFactory.getLog(AbstractContentEngine.class);

	/**
	 * Keyed by fully qualified class name; only classes assignable to Plugin are stored here.
	 */
	private static Map<String, Class<Plugin>> plugins = new ConcurrentHashMap<String, Class<Plugin>>();

	@Override
	public abstract String getId();

	@Override
	public abstract Object processRequest(int contentType, Properties request,
			LoggedInUser user) throws contentProcessRequestException,
			IncorrectDataException;

	@SuppressWarnings("unchecked")
	protected Plugin getPlugin(String className) throws Exception {
		if (!plugins.containsKey(className)) {
			Class<Plugin> pluginClass = getPluginClass(className);
			if (pluginClass != null) {
				plugins.put(className, pluginClass);
				log.trace(className + ": plugin loaded");
			}
		}
		// A new instance is created on every call, so plugins need a public no-argument
		// constructor and keep no state between requests through this path.
		return plugins.get(className).newInstance();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Class<Plugin> getPluginClass(String className)
			throws InstantiationException, IllegalAccessException,
			ClassNotFoundException {
		// Passing false defers the class's static initialization until newInstance first runs.
		Class cls = Class.forName(className, false,
				AbstractContentEngine.class.getClassLoader());
		if (Plugin.class.isAssignableFrom(cls))
			return (Class<Plugin>) cls;
		return null;
	}
}
