/*
 * Builds the fixed list of billing runtime components for BillingManager to load. Each map pairs a
 * component id under installed_subcomponent_id with the class name to create under class. Entries
 * come back as an iterator over a new list, in account, service, statement order.
 */
package com.ca.usm.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BillingManagerPlugins {
	public static Iterator<Map<String, String>> getPluginsInformation() {
		
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("installed_subcomponent_id", "AccountManager"); 
		map.put("class", "com.ca.usm.billing.AccountManager.AccountManager"); 
		list.add(map);

		map = new HashMap<String, String>();
		map.put("installed_subcomponent_id", "ServiceManager"); 
		map.put("class", "com.ca.usm.billing.ServiceManager.ServiceManager");
		list.add(map);
		
		map = new HashMap<String, String>();
		map.put("installed_subcomponent_id", "StatementEngine"); 
		map.put("class", "com.ca.usm.billing.StatementEngine.StatementEngine");
		list.add(map);
		
		return list.iterator();
	
	}
}
