package com.ca.usm.system;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Wrapper class to allow access to the spring application context from non-spring loaded
 * JavaBeans.
 */
public class SpringApplicationContext implements ApplicationContextAware 
{
	private static final Log log = LogFactory.getLog(SpringApplicationContext.class);
	/**
	 * Static and shared by all callers; null until Spring calls setApplicationContext, and a later
	 * call replaces it.
	 */
	private static ApplicationContext ctx;
	
	/**
	 * Instances come only from Spring.
	 */
	private SpringApplicationContext() 
	{
		// NOP: hide constructor.
	}
	
	/**
	 * When the ApplicationContextAware interface is defined on a JavaBean, the Spring
	 * container will automatically call this method and will pass in the ApplicationContext
	 * that is managing this object.
	 */
	public void setApplicationContext(ApplicationContext ctx) throws BeansException 
	{
		SpringApplicationContext.ctx = ctx;
	}
	
	/**
	 * Get a bean with the specific name out of the application context.
	 * @param beanName - name of the bean to get.
	 * @return bean object
	 */
	@SuppressWarnings("unchecked")
	public static <X> X getBean(String beanName)
    {
		// Returns null with an error before initialization instead of throwing, so callers must
		// handle null.
		if (ctx == null)
		{
			log.error("Spring context has not been initialized. Cannot provided bean:" + beanName);
			return null;
		}
		
		// Spring's getBean throws for an unknown name. The unchecked cast means a wrong X fails at
		// the caller's assignment.
		X bean = (X) ctx.getBean(beanName);
		if (bean == null) 
		{
			log.warn("Could not find bean with name:" + beanName);
		}
		return bean;
    }
	
	/**
	 * Get a bean of the required type out of the application context.
	 * @param requiredType - required bean type 
	 * @return bean object
	 */
	public static <T> T getBean(Class<T> requiredType) throws BeansException
	{
		if (ctx == null)
		{
			log.error("Spring context has not been initialized. Cannot provided bean:" + requiredType.toString());
			return null;
		}
		
		// Spring throws if no bean, or more than one, matches the type.
		return ctx.getBean(requiredType);
	}
	
	/**
	 * Get the current application context
	 */
	public static ApplicationContext getApplicationContext()
	{
		return ctx;
	}

	/**
	 * For command-line tools: the context of the web application's Spring XML under usm.home,
	 * created on the first call when none has been set.
	 */
	public static ApplicationContext loadWebAppContext()
	{
		if (ctx == null)
		{
			new FileSystemXmlApplicationContext("file:" + System.getProperty("usm.home")
					+ "/view/webapps/usm/WEB-INF/applicationContext.xml");
		}
		return ctx;
	}
}
