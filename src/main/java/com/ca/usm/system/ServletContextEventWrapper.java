/*
 * Passes on a servlet context event whose context is a proxy, so that ServletContextProxy can
 * answer the contextConfigLocation init parameter.
 */
package com.ca.usm.system;

import java.lang.reflect.Proxy;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

class ServletContextEventWrapper extends ServletContextEvent
{
	private static final long serialVersionUID = 1L;

	private ServletContextEvent event;
	
	public ServletContextEventWrapper(ServletContextEvent event) 
	{
		super(event.getServletContext());
		this.event = event;
	}

	@Override
	public ServletContext getServletContext() 
	{
		// A new proxy is built on each call, and it delegates to the original event's context.
		return (ServletContext) Proxy.newProxyInstance(SpringContextLoaderListener.class.getClassLoader(), new Class[] {ServletContext.class}, new ServletContextProxy(event.getServletContext()));
	}
}
