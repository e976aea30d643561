package com.ca.usm.system.cache;

import com.ca.usm.system.ApplicationLifecycleListener;

import java.io.File;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.CacheConfiguration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Class SystemCacheManager.
 * 
 * This class is responsible for context creation of ehcache driven maps.
 * 
 * This is single wrap over multiple caches implementation. So in case we want
 * to use some other as strategy ---this warp gives the flexibility to
 * change in future.
 */

public class SystemCacheManager implements ApplicationLifecycleListener {

	private static final int TIME_TO_IDLE_SECONDS = 1800;
	private static final Log log = LogFactory.getLog(SystemCacheManager.class);

	private final Object monitor = new Object();

    /**
     * Static, so every instance shares one manager; the first constructor call creates it, and
     * applicationDestroyed clears it so a later constructor creates a new one.
     */
    private static CacheManager cacheManager;
	

	/**
	 * Instantiates a new system cache manager. If the caches not initialized
	 * then load them
	 */
	public SystemCacheManager() {	
		synchronized (monitor) {
			if (cacheManager == null) {	
				// Set before createCacheManager so ehcache sees it when the manager starts.
				System.setProperty("net.sf.ehcache.skipUpdateCheck", "true");				
				createCacheManager();
			}
		}
	}	
	
	/**
	 * Constructor is used only from testcase
	 */			
	protected SystemCacheManager(CacheManager _cm) {
		cacheManager = _cm;		
	}
	
	private static void createCacheManager() {
		// Resolved under the usm.home system property; if that property is unset, the path is
		// relative to the working directory.
		File ehcacheConfig = new File(System.getProperty("usm.home"), "view/conf/ehcache.xml");
        CacheManager.create(ehcacheConfig.getAbsolutePath());
        // This name must match the manager name in ehcache.xml; otherwise cacheManager stays null
        // and later calls throw NullPointerException.
        cacheManager = CacheManager.getCacheManager("ca.catalog.system.cache");
	}
	
	/**
	 * Creates the cache from the template cache. If the cache with given name already exists,
	 * the method returns that instance.
	 * 
	 * @param name cache name
	 * @param templateName name of the template cache, from which the values are to be picked.
	 * @return cache instance
	 */
	public Cache createCacheFromTemplate(String name, String templateName) {
		// If a cache with this name exists it is returned as is, and templateName is ignored.
		synchronized (SystemCacheManager.class) {
		Cache cache = getCache(name);
		if (cache == null) {
			net.sf.ehcache.Cache templateStore = cacheManager.getCache(templateName);
			if (templateStore == null) {
				log.error("Could not find template cache with name:" + templateName + ". Creating default cache");
				// Fallback settings: 8 MB of heap, overflow to disk, and expiry after 1800 seconds
				// (30 minutes) without access.
				CacheConfiguration defaultConfig = new CacheConfiguration();
				defaultConfig.setName(name);
				defaultConfig.setMaxBytesLocalHeap("8M");
				defaultConfig.overflowToDisk(true);
				defaultConfig.setEternal(false);
				defaultConfig.setTimeToIdleSeconds(TIME_TO_IDLE_SECONDS);
				
				net.sf.ehcache.Cache store = new net.sf.ehcache.Cache(defaultConfig);
				// Registering the store lets later getCache(name) calls find it.
				cacheManager.addCache(store);
				cache = new Cache(store);
			} else {
				CacheConfiguration config = templateStore.getCacheConfiguration().clone();
				config.setName(name);
				net.sf.ehcache.Cache store = new net.sf.ehcache.Cache(config);
				cacheManager.addCache(store);
				cache = new Cache(store);				
			}
		}
		
		return cache;
		}
	}
	
	/**
	 * Get a specific cache from the global pool
	 * @param name cache name
	 * @return cache instance or null if the cache does not exist
	 */
	public Cache getCache(String name) {
		net.sf.ehcache.Cache store = cacheManager.getCache(name);
		if (store == null)
			return null;
		// Each call returns a new wrapper, but all wrappers for one name share the same store.
		return new Cache(store);
	}
	
	/**
	 * Remove the cache with given name from the global pool
	 * @param name cache name
	 */
	public void removeCache(String name) {
		cacheManager.removeCache(name);		
	}
	
	/**
	 * Gets the names of all caches.
	 * 
	 * @return the cache names
	 */
	public String[] getCacheNames() {		
		return cacheManager.getCacheNames();
	}
	

	
	@Override
	public void applicationStarted() {
		//Do nothing
	}

	@Override
	public void applicationDestroyed() {
		synchronized (monitor) {
			if (cacheManager != null)				
				cacheManager.shutdown();			
			// Cleared so a later constructor call rebuilds the manager.
			cacheManager = null;
		}
	}

	
}
