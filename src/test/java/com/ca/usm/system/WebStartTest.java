/*
 * Brings the application up the way web.xml does and then takes it down again. The Spring loader
 * listener starts first on an in-memory servlet context. Once the root context attribute and three
 * named beans are present, the application listener starts and must set the contextPath system
 * property. Both are destroyed in reverse order, and afterwards the root context attribute must be
 * gone.
 */
package com.ca.usm.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.junit.Test;
import org.springframework.web.context.WebApplicationContext;

/**
 * Start: the two listeners of web.xml bring the application up against a fresh database: the
 * Spring context of applicationContext.xml with its broker, then the application listeners.
 */
public class WebStartTest {

	@Test
	public void contextAndListenersComeUp() throws Exception {
		WebTestSupport.createDatabase();
		ServletContext sc = WebTestSupport.servletContext();
		ServletContextEvent event = new ServletContextEvent(sc);

		SpringContextLoaderListener spring = new SpringContextLoaderListener();
		spring.contextInitialized(event);
		// Stays null if an earlier assertion fails, so the finally block destroys only a listener
		// that was started, while the Spring listener is always torn down.
		ContextListener listener = null;
		try {
			assertNotNull(sc.getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE));
			assertNotNull(SpringApplicationContext.getBean("configManager"));
			assertNotNull(SpringApplicationContext.getBean("jmsBroker"));
			assertNotNull(SpringApplicationContext.getBean("localJmsTopicMgr"));

			listener = new ContextListener();
			listener.contextInitialized(event);
			assertEquals("/usm", System.getProperty("contextPath"));
		}
		finally {
			if (listener != null) listener.contextDestroyed(event);
			spring.contextDestroyed(event);
		}
		assertNull(sc.getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE));
	}
}
