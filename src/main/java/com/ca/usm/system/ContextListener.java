package com.ca.usm.system;

import com.ca.usm.user.security.authentication.EiamAuthHelper;
import com.ca.usm.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.owasp.esapi.ESAPI;

/**
 * This listener is triggered on the start/reload/stop of the web application.
 * The listeners that will be notified of these events are read from the file
 * app.listeners.properties.
 * 
 * For services and controllers, use Spring to manage their lifecycle. Use
 * InitializingBean and DisposableBean interfaces if you need to be notified
 * after the bean has been created and when the bean is exiting.
 */
public class ContextListener implements ServletContextListener 
{
	private static final Log log = LogFactory.getLog(ContextListener.class);
	
	/**
	 * Starts empty so both lifecycle loops do nothing in setup mode, or when no listener class is
	 * configured or loads.
	 */
	private ApplicationLifecycleListener[] listeners = new ApplicationLifecycleListener[0];
	/**
	 * Set only after every start notification returns and cleared after destroy, so each runs at
	 * most once per start.
	 */
	private boolean initialized = false;

	/**
	 * The listener list is built once, when the container creates this object. Setup mode skips
	 * property loading, EEM initialization and listener creation.
	 */
	public ContextListener() 
	{
		if (!Util.isSetupModeActive()) {
			log.info("Product mode. Proceeding to  load the app listeners");
			Properties listenerProps = new Properties();
			try (InputStream in = getClass().getResourceAsStream("app.listeners.properties")) {
				listenerProps.load(in);
			} catch (IOException e) {
				log.error("Exception loading app.listeners.properties", e);
			}
			//Initialize EEM when the server is started 
			try {
				log.info("Initializing EEM ");
				EiamAuthHelper.getEiamDefaultSafeCtx();
				ESAPI.securityConfiguration();
				log.info("Initialized EEM ");
			} catch (Exception e) {
				log.error("Exception getting default safe context or initializing ESAPI" + e);
			}
			
			// A comma-separated list of class names, each needing a public no-argument
			// constructor; "a.B,c.D" gives two listeners in that order.
			String classes = listenerProps.getProperty("listeners");
			if (classes != null && classes.trim().length() > 0) {
				String[] listenerClasses = classes.split(",");
				listeners = new ApplicationLifecycleListener[listenerClasses.length];
				int i = 0;
				for (String clazz : listenerClasses) {
					try {
						Class<?> listener = Class.forName(clazz.trim());
						Object o = listener.newInstance();
						if (o instanceof ApplicationLifecycleListener) {
							// i counts only listeners that were created, so the trimmed array
							// keeps registration order without gaps.
							listeners[i++] = (ApplicationLifecycleListener) o;
						} else {
							log.warn("Not a lifecycle listener: " + clazz);
						}
					} catch (Exception e) {
						log.error("Exception creating listener: " + clazz, e);
					}
				}
				// drop the slots of listeners that could not be created
				listeners = Arrays.copyOf(listeners, i);
			}		
		}
	}

	/**
	 * Listeners are destroyed in reverse registration order.
	 */
	public void contextDestroyed(ServletContextEvent event) 
	{
		if (initialized) 
		{
			// allow the services to be notified in the reverse order they were created.
			for (int i = listeners.length - 1; i >= 0; i += -1) 
			{
				log.debug("Notifying listener:" + listeners[i].getClass().getCanonicalName());
				try 
				{				
					log.trace("Destroying App listener: " + listeners[i].getClass());
					listeners[i].applicationDestroyed();
				} 
				catch (Throwable t) 
				{
					log.error("Exception while notifying ApplicationLifecycleListener", t);
				}
			}
			
			initialized = false;		
		}
	}

	public void contextInitialized(ServletContextEvent event) 
	{
	
		log.info("Initialing context listener");
		// Expose the context path as a system property
		System.setProperty("contextPath", event.getServletContext().getContextPath().toString());
		if (!initialized) 
		{
			
			// notify the listeners in the order they were registered
			for (ApplicationLifecycleListener listener : listeners) 
			{
				log.trace("Starting App listener: " + listener.getClass());
				// No catch here: an exception ends the loop, later listeners are not started and
				// initialized stays false.
				listener.applicationStarted();
			}

			initialized = true;
		}
	}

}
