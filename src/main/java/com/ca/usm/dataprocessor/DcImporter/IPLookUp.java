/*
 * String-to-string map capped at 100 entries. Whenever the map already holds 100 or more, Add
 * first evicts entries through Resize, so even a map built with a larger capacity never grows past
 * 100.
 */
package com.ca.usm.dataprocessor.DcImporter;

import java.util.HashMap;

public class IPLookUp {
	private static final int MAX_ITEMS = 100;
	private static final float LOAD_FACTOR = 0.75F;
	private static final int EXTRA_ITEMS = 25;
	
	HashMap m_data = null;

	public IPLookUp() {
		m_data = new HashMap(MAX_ITEMS, LOAD_FACTOR);
	}
	
	public IPLookUp(int max_item_size) {
		m_data = new HashMap(max_item_size + EXTRA_ITEMS, LOAD_FACTOR);		
	}
	
	public void Add(String key, String value) {
		if (m_data.size() >= MAX_ITEMS) {
			Resize();
		}
		m_data.put(key, value);		
	}
	
	public String Get(String key) {
		return (String) m_data.get(key);
	}
	
	public void Resize() {
		// Leaves 99 entries, evicting in HashMap iteration order rather than by age or insertion
		// order.
		while (m_data.size() >= MAX_ITEMS)
			m_data.remove(m_data.keySet().iterator().next().toString());
	}
}
