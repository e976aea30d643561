package com.ca.usm.system.cache;

import com.ca.usm.plugins.apis.CacheService;

import java.util.List;

import net.sf.ehcache.Element;

/**
 * A key-value data store that is configured using ehcache
 */
public class Cache implements CacheService {
	
	/**
	 * Every method delegates straight to this ehcache store; the wrapper keeps no state of its
	 * own.
	 */
	private net.sf.ehcache.Cache store;	
	
	/**
	 * Create a cache from ehcache object
	 * @param store ehcache storage object
	 */
	public Cache(net.sf.ehcache.Cache store) {
		this.store = store;
	}
	 
	/**
	 * Check if the key exists in the cache store
	 */
	public boolean containsKey(Object key) {		
		return store.isKeyInCache(key);
	}

	/**
	 * Put an object in the cache store
	 */
	public void put(Object key, Object value) {
		store.put(new Element(key, value));		
	}

	/**
	 * Get an object from the cache store
	 */
	@SuppressWarnings("unchecked")
	public <X> X get(Object key) {		
		Element e = store.get(key);
		// A missing key and a stored null value both come back as null.
		if(e == null)
			return null;
		
		// The cast is unchecked, so a wrong X fails with ClassCastException at the caller's
		// assignment, not here.
		return (X) e.getObjectValue();
	}
	
	/**
	 * Remove the object from the cache store
	 */
	public void remove(Object key) {	
		store.remove(key);		
	}

	/**
	 * Get the number of items in the cache store
	 */
	public int getSize() {		
		return store.getSize();
	}

	public List<?> getKeys() {
		return store.getKeys();
	}
}
