package com.ca.usm.system;

import java.util.concurrent.CountDownLatch;

import javax.servlet.ServletContextEvent;

import org.springframework.web.context.ContextLoaderListener;

/**
 * Custom implementation of spring launch mechanism.
 */
public class SpringContextLoaderListener extends ContextLoaderListener 
{
	/**
	 * One count, released by the single GuiNodeCacheLoader started below.
	 */
	final CountDownLatch cacheLatch = new CountDownLatch(1);

	@Override
	public void contextInitialized(ServletContextEvent event) 
	{
		ServletContextEventWrapper wrapper = new ServletContextEventWrapper(event);
		// Loading runs on its own thread, but this thread waits until the loader counts down, so
		// Spring starts only after the load ends.
		Thread cacheLoaderThread = new Thread(new GuiNodeCacheLoader(cacheLatch));
		cacheLoaderThread.start();
		try 
		{
			// wait for the guinode cache to be loaded before starting spring
			cacheLatch.await();
		} 
		catch (InterruptedException e) 
		{
		}
		// The wrapper makes Spring read the mode-dependent config location.
		super.contextInitialized(wrapper);
			
	}

	
}
