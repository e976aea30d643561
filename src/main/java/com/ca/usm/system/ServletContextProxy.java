/*
 * Handles every call on a proxied ServletContext. When setup mode is active, a
 * contextConfigLocation lookup is answered with setupContextConfigLocation; otherwise it is
 * answered with slcmContextConfigLocation. All other calls reach the wrapped context.
 */
package com.ca.usm.system;

import com.ca.usm.util.Util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class ServletContextProxy implements InvocationHandler
{
	private static final Log logger = LogFactory.getLog(SpringContextLoaderListener.class);
	private ServletContext sc;

	public ServletContextProxy(ServletContext sc)
	{
		this.sc = sc;
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
		// A proxy passes null args for methods that take no parameters, so args is null-checked
		// before it is indexed.
		if (method.getName().equals("getInitParameter") && args != null && args.length == 1 && args[0].equals("contextConfigLocation"))
		{
			if (Util.isSetupModeActive())
			{
				logger.info("Setup mode. Reading the setup init parameters");
				return sc.getInitParameter("setupContextConfigLocation");
			}
			else
			{
				logger.info("Product mode. Reading the slcm init parameters");
				return sc.getInitParameter("slcmContextConfigLocation");
			}
		}
		else
		{
			// Other calls go to the real context; their exceptions are passed on unwrapped.
			try
			{
				return method.invoke(sc, args);
			}
			catch (InvocationTargetException e)
			{
				throw e.getCause();
			}
		}
	}

}
