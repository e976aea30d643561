/*
 * Provides the fixed catalogue of rate item plugins in two forms: a static list of plugin ids,
 * filled once when the class loads, and a method that builds descriptor maps anew on each call.
 * Both hold the same fifteen ids in the same order, so the id list and the descriptors line up
 * entry for entry. Each descriptor maps plugin_id to the id, class to an implementation class name
 * in this package, and uuid to a numeric string.
 */
package com.ca.usm.billing.ServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ServiceManagerPlugins {

    /**
     * Set once by the static initializer below and never reassigned. It holds the ids in the same
     * order that getPluginsInformation emits its descriptors.
     */
    private static List<String> rateItems = null;
	
	/**
	 * Runs once when the class is first loaded, so getRateItems never sees a null or partly filled
	 * list.
	 */
	static
	{
		rateItems = new ArrayList<String>();
		rateItems.add("RateItem_Adjustment");
		rateItems.add("RateItem_Agreement");
		rateItems.add("RateItem_Application");
		rateItems.add("RateItem_Boolean");
		rateItems.add("RateItem_Date");
		rateItems.add("RateItem_DateRange");
		rateItems.add("RateItem_DayOf");
		rateItems.add("RateItem_Form");
		rateItems.add("RateItem_Header");
		rateItems.add("RateItem_NewForm");
		rateItems.add("RateItem_Numeric");
		rateItems.add("RateItem_NumericRange");
		rateItems.add("RateItem_Rate");
		rateItems.add("RateItem_Reservation");
		rateItems.add("RateItem_Text");
	}
	
    /**
     * Builds a new list, with a new map per plugin, on every call, so callers may change the maps
     * they receive without affecting later calls. The iterator yields fifteen maps in the order
     * they are added here.
     */
    public static Iterator<Map<String, String>> getPluginsInformation()
    {
    	List<Map<String, String>> list = new ArrayList<Map<String, String>>();
    	Map<String, String> map = new HashMap<String, String>();
    	map.put("plugin_id", "RateItem_Adjustment");
        map.put("class", "com.ca.usm.billing.ServiceManager.AdjustmentRateItem");
        // The uuid is a string and does not follow list position: Adjustment, the first entry,
        // gets "8", while Header gets "1" and Text gets "0".
        map.put("uuid", "8");
        list.add(map);
        
        map = new HashMap<String, String>();
    	map.put("plugin_id", "RateItem_Agreement");
        map.put("class", "com.ca.usm.billing.ServiceManager.AgreementRateItem");
        map.put("uuid", "5");
        list.add(map);
        
        map = new HashMap<String, String>();
    	map.put("plugin_id", "RateItem_Application");
        map.put("class", "com.ca.usm.billing.ServiceManager.ApplicationRateItem");
        map.put("uuid", "4");
        list.add(map);
        
        map = new HashMap<String, String>();
    	map.put("plugin_id", "RateItem_Boolean");
        map.put("class", "com.ca.usm.billing.ServiceManager.BooleanRateItem");
        map.put("uuid", "7");
        list.add(map);

        map = new HashMap<String, String>();
    	map.put("plugin_id", "RateItem_Date");
        map.put("class", "com.ca.usm.billing.ServiceManager.DateRateItem");
        map.put("uuid", "9");
        list.add(map);

        map = new HashMap<String, String>();
    	map.put("plugin_id", "RateItem_DateRange");
        map.put("class", "com.ca.usm.billing.ServiceManager.DateRangeRateItem");
        map.put("uuid", "10");
        list.add(map);
        
        map = new HashMap<String, String>();
    	map.put("plugin_id", "RateItem_DayOf");
        map.put("class", "com.ca.usm.billing.ServiceManager.DayOfRateItem");
        map.put("uuid", "11");
        list.add(map);
        
        map = new HashMap<String, String>();
    	map.put("plugin_id", "RateItem_Form");
        map.put("class", "com.ca.usm.billing.ServiceManager.FormRateItem");
        map.put("uuid", "13");
        list.add(map);

        map = new HashMap<String, String>();
    	map.put("plugin_id", "RateItem_Header");
        map.put("class", "com.ca.usm.billing.ServiceManager.HeaderRateItem");
        map.put("uuid", "1");
        list.add(map);

        map = new HashMap<String, String>();
    	map.put("plugin_id", "RateItem_NewForm");
        map.put("class", "com.ca.usm.billing.ServiceManager.NewFormRateItem");
        map.put("uuid", "14");
        list.add(map);
        
        map = new HashMap<String, String>();
    	map.put("plugin_id", "RateItem_Numeric");
        map.put("class", "com.ca.usm.billing.ServiceManager.NumericRateItem");
        map.put("uuid", "6");
        list.add(map);
        
        map = new HashMap<String, String>();
    	map.put("plugin_id", "RateItem_NumericRange");
        map.put("class", "com.ca.usm.billing.ServiceManager.NumericRangeRateItem");
        map.put("uuid", "2");
        list.add(map);
        
        map = new HashMap<String, String>();
    	map.put("plugin_id", "RateItem_Rate");
        map.put("class", "com.ca.usm.billing.ServiceManager.RateRateItem");
        map.put("uuid", "3");
        list.add(map);
        
        map = new HashMap<String, String>();
    	map.put("plugin_id", "RateItem_Reservation");
        map.put("class", "com.ca.usm.billing.ServiceManager.ReservationRateItem");
        map.put("uuid", "15");
        list.add(map);
        
        map = new HashMap<String, String>();
    	map.put("plugin_id", "RateItem_Text");
        map.put("class", "com.ca.usm.billing.ServiceManager.TextRateItem");
        map.put("uuid", "0");
        list.add(map);
        
        // Only an iterator is returned, so callers must walk it to count or index the descriptors.
        return list.iterator();
    }
    
    /**
     * Returns the same static list instance on every call, so a change one caller makes through it
     * is seen by every later caller.
     */
    public static List<String> getRateItems()
    {
    	return rateItems;
    }
}
