package com.ca.usm.contentInterface;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is a singleton that provides content engines.
 * If it has not loaded engines it loads them and after that just provides the engine requested.  
 */
public final class ContentEngineFactory {
	private static final Log log = LogFactory.getLog(ContentEngineFactory.class);

	/**
	 * Singleton for the factory. 
	 */
	private static ContentEngineFactory instance = new ContentEngineFactory();
	
	private Map<String, ContentEngine> engines = new HashMap<String, ContentEngine>();
	
	/**
	 * Private constructor
	 */
	private ContentEngineFactory() {
		//load and test the engines
		Properties engineClasses = new Properties();
		InputStream in = null;
		try { 
			in = this.getClass().getResourceAsStream("contentEngines.properties");
			engineClasses.load(in);
		} catch (IOException e) {
			log.error("Exception loading contentEngines.properties", e);
		} finally {
			if (in != null) {
				try { in.close(); } catch (IOException ignored) { }
			}
		}
		for (Object id : engineClasses.keySet()) {
			final String engineId = String.valueOf(id);
			try {
				Class<?> engine = Class.forName(engineClasses.getProperty(engineId));
				Object o = engine.newInstance();
				if (o instanceof ContentEngine) {
					engines.put(engineId, (ContentEngine)o); //add id from properties
					engines.put(((ContentEngine)o).getId(), (ContentEngine)o); //add internal id from engine
				} else {
					log.warn("Not a content engine: " + id +":"+engineClasses.getProperty(engineId));
				}
			} catch (Exception e) {
				log.error("Exception creating content engine: " + id +":"+engineClasses.getProperty(engineId), e);
			}
		}
		//ensure that a default exists
		if (!engines.containsKey(DefaultContentEngine.ID)) {
			engines.put(DefaultContentEngine.ID, new DefaultContentEngine());
		}
	}
	
	/**
	 * This is a singleton so use this method to get the instance of the factory.
	 */
	public static ContentEngineFactory getInstance() {
		return instance;
	}
	
	/**
	 *  
	 * @param id the identifier for the engine to use.
	 * @return the registered {@link ContentEngine}, or the default engine if none is registered for the id.
	 */
	public ContentEngine getContentEngine(String id) {
		ContentEngine engine = null;
		if (engines.containsKey(id)) {
			try { engine = engines.get(id); }
			catch (Exception e) {
				log.error("Exception creating content engine: " + id, e);
			}
			return engine;
		} else {
			return engines.get(DefaultContentEngine.ID);
		}
	}
}
