package com.ca.usm.system;

import com.ca.usm.datasource.DBSource;
import com.ca.usm.datasource.ThreadDbSession;
import com.ca.usm.util.Util;

import java.io.IOException;
import java.lang.reflect.Field;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.axis.utils.cache.MethodCache;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This servlet filter ensures that ThreadDBSession is released after the request is done, and that
 * content info has not been cached on the thread local storage.
 * For web service requests it also clears the thread local entry of the Axis method cache.
 */
public class ThreadLocalFilter implements Filter 
{
	private Field axisMethodCacheField;
	private static final Log log = LogFactory.getLog(ThreadLocalFilter.class);
	/**
	 * Deregisters the JDBC driver when the container removes the filter.
	 */
	public void destroy() 
	{
		DBSource.deregisterDriver();
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException 
	{
		// The DB session and the content info are cleared even when the chain throws; the
		// remaining cleanup runs only after the chain returns normally.
		try
		{
			chain.doFilter(request, response);
		}
		finally
		{
			log.trace("Calling ThreadDBSession end session");
			// Ends this thread's DB session so a reused request thread does not carry it into the next
			// request.
			ThreadDbSession.endSession();
			Util.clearContentInfo();
		}
		
		HttpServletRequest req = (HttpServletRequest)request;
		if(req.getRequestURI().contains("/services/"))
		{
			Util.clearContentInfo();
			// Null when the reflective lookup in init failed; the Axis entry is then left in
			// place.
			if(axisMethodCacheField != null)
			{
				try
				{
					// remove the Axis method cache entry held for this thread
					@SuppressWarnings("unchecked")
					ThreadLocal<Object[]> t = (ThreadLocal<Object[]>)(axisMethodCacheField.get(MethodCache.getInstance()));
					t.remove();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	public void init(FilterConfig filterConfig) throws ServletException 
	{
		try
		{
			// The private field is looked up once; setAccessible is needed to read it.
			axisMethodCacheField = MethodCache.class.getDeclaredField("cache");
			axisMethodCacheField.setAccessible(true);
		}
		catch(Exception e)
		{
			this.axisMethodCacheField = null; 
			e.printStackTrace();
		}
	}

}
