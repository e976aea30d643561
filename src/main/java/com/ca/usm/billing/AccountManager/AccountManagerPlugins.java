/*
 * Holds two fixed catalogues of account manager plugins, both built from literals with no outside
 * input. A static map, filled once at class load, ties each plugin id to a category string such as
 * billingCycles, invoiceMethod, paymentMethod or transaction, and getPluginType looks ids up in
 * it. getPluginsInformation builds a fresh list of per-plugin maps on every call and returns an
 * iterator over it. Every id in that list also has a category, but the category map knows more
 * ids, such as billSrc and the RateItem_ and ImportType_ ids, which the list never returns.
 */
package com.ca.usm.billing.AccountManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Class and methods to manage account manager plugins
 *
 */
public class AccountManagerPlugins 
{
	/**
	 * Maps plugin id to category string. It is written only in the static block below and read
	 * only by getPluginType. Several ids share one category; for example Cash, Check and Tip all
	 * map to paymentMethod.
	 */
	private static Map<String, String> pluginTypes = null;
	
	/**
	 * Initialization
	 */
	static
	{
		// Keys are exact, case-sensitive ids, so getPluginType("cash") finds nothing. A plugin
		// added to getPluginsInformation without a matching put here gets a null type.
		pluginTypes = new HashMap<String, String>();
		pluginTypes.put("Daily", "billingCycles");
		pluginTypes.put("Monthly", "billingCycles");
		pluginTypes.put("Weekly", "billingCycles");
		pluginTypes.put("ImportType_Metric", "ImportType");
		pluginTypes.put("ImportType_Reference", "ImportType");
		pluginTypes.put("Email", "invoiceMethod");
		pluginTypes.put("Fax", "invoiceMethod");
		pluginTypes.put("Postal", "invoiceMethod");
		pluginTypes.put("Printer", "invoiceMethod");
		pluginTypes.put("Cash", "paymentMethod");
		pluginTypes.put("Check", "paymentMethod");
		pluginTypes.put("Coupon", "paymentMethod");
		pluginTypes.put("CreditCard", "paymentMethod");
		pluginTypes.put("Direct", "paymentMethod");
		pluginTypes.put("PrePay", "paymentMethod");
		pluginTypes.put("Tip", "paymentMethod");
		pluginTypes.put("billSrc", "PlanningSrcType");
		pluginTypes.put("RateItem_Adjustment", "RateItems");
		pluginTypes.put("RateItem_Agreement", "RateItems");
		pluginTypes.put("RateItem_Application", "RateItems");
		pluginTypes.put("RateItem_Boolean", "RateItems");
		pluginTypes.put("RateItem_Date", "RateItems");
		pluginTypes.put("RateItem_DateRange", "RateItems");
		pluginTypes.put("RateItem_DayOf", "RateItems");
		pluginTypes.put("RateItem_Form", "RateItems");
		pluginTypes.put("RateItem_Header", "RateItems");
		pluginTypes.put("RateItem_NewForm", "RateItems");
		pluginTypes.put("RateItem_Numeric", "RateItems");
		pluginTypes.put("RateItem_NumericRange", "RateItems");
		pluginTypes.put("RateItem_Rate", "RateItems");
		pluginTypes.put("RateItem_Reservation", "RateItems");
		pluginTypes.put("RateItem_Text", "RateItems");
		pluginTypes.put("AdjustmentTran", "transaction");
		pluginTypes.put("ExpenseTran", "transaction");
		pluginTypes.put("MessageTran", "transaction");
		pluginTypes.put("PaymentTran", "transaction");
		pluginTypes.put("RatedTran", "transaction");
		pluginTypes.put("ResourceTran", "transaction");
		pluginTypes.put("StatementTran", "transaction");
	}

	/**
	 * Get AccountManager plugins
	 * 
	 * @return
	 *   Iterator over the List of Maps describing the AccountManager plugins
	 * 
	 * */
	public static Iterator<Map<String, String>> getPluginsInformation()
	{
		// A new list and new maps are made on each call, so a caller that edits a returned map or
		// removes through the iterator does not change what later calls return. Entries are added
		// in alphabetical order of plugin_id, and the iterator yields them in that order.
		List<Map<String, String>> li = new ArrayList<Map<String, String>>();

		//AdjustmentTran plugin
		Map<String, String> mi = new HashMap<String, String>();
		// Every entry has plugin_id, class and display_name. The uuid key is absent for Cash,
		// Check, Coupon, Printer and Tip, so get("uuid") returns null for them. uuid values are
		// strings and can repeat across entries: "7" appears on both CreditCard and ExpenseTran,
		// and "8" on both Direct and ResourceTran.
		mi.put("plugin_id", "AdjustmentTran");
		// In every entry the class value is the fully qualified name, in this package, of a class
		// named after the plugin_id.
		mi.put("class", "com.ca.usm.billing.AccountManager.AdjustmentTran");
		mi.put("uuid", "3");
		mi.put("display_name", "Adjustment Transaction");		
		li.add(mi);
		
		//Cash
		mi = new HashMap<String, String>();
		mi.put("plugin_id", "Cash");
		mi.put("class", "com.ca.usm.billing.AccountManager.Cash");
		mi.put("display_name", "Cash");		
		li.add(mi);

		//Check
		mi = new HashMap<String, String>();
		mi.put("plugin_id", "Check");
		mi.put("class", "com.ca.usm.billing.AccountManager.Check");
		mi.put("display_name", "Check");		
		li.add(mi);
		
		//Coupon
		mi = new HashMap<String, String>();
		mi.put("plugin_id", "Coupon");
		mi.put("class", "com.ca.usm.billing.AccountManager.Coupon");
		mi.put("display_name", "Coupon");		
		li.add(mi);

		//CreditCard
		mi = new HashMap<String, String>();
		mi.put("plugin_id", "CreditCard");
		mi.put("class", "com.ca.usm.billing.AccountManager.CreditCard");
		mi.put("uuid", "7");		
		mi.put("display_name", "Credit Card");		
		li.add(mi);
		
		//Daily Billing Cycle
		mi = new HashMap<String, String>();
		mi.put("plugin_id", "Daily");
		mi.put("class", "com.ca.usm.billing.AccountManager.Daily");
		mi.put("uuid", "11");
		mi.put("display_name", "Daily");		
		li.add(mi);

		//Direct
		mi = new HashMap<String, String>();
		mi.put("plugin_id", "Direct");
		mi.put("class", "com.ca.usm.billing.AccountManager.Direct");
		mi.put("uuid", "8");
		mi.put("display_name", "Direct");		
		li.add(mi);

		//Email
		mi = new HashMap<String, String>();
		mi.put("plugin_id", "Email");
		mi.put("class", "com.ca.usm.billing.AccountManager.Email");
		mi.put("uuid", "1001");
		mi.put("display_name", "Email");		
		li.add(mi);

		//Expense Transaction
		mi = new HashMap<String, String>();
		mi.put("plugin_id", "ExpenseTran");
		mi.put("class", "com.ca.usm.billing.AccountManager.ExpenseTran");
		mi.put("uuid", "7");
		mi.put("display_name", "Expense Transaction");
		li.add(mi);

		//Fax
		mi = new HashMap<String, String>();
		mi.put("plugin_id", "Fax");
		mi.put("class", "com.ca.usm.billing.AccountManager.Fax");
		mi.put("uuid", "1002");
		mi.put("display_name", "Fax");
		li.add(mi);

		//MessageTran
		mi = new HashMap<String, String>();
		mi.put("plugin_id", "MessageTran");
		mi.put("class", "com.ca.usm.billing.AccountManager.MessageTran");
		mi.put("uuid", "5");
		mi.put("display_name", "Message Transaction");
		li.add(mi);

		//Monthly Billing Cycle
		mi = new HashMap<String, String>();
		mi.put("plugin_id", "Monthly");
		mi.put("class", "com.ca.usm.billing.AccountManager.Monthly");
		mi.put("uuid", "15");
		mi.put("display_name", "Monthly");		
		li.add(mi);

		//Payment
		mi = new HashMap<String, String>();
		mi.put("plugin_id", "PaymentTran");
		mi.put("class", "com.ca.usm.billing.AccountManager.PaymentTran");
		mi.put("uuid", "4");
		mi.put("display_name", "Payment Transaction");
		li.add(mi);

		//Postal
		mi = new HashMap<String, String>();
		mi.put("plugin_id", "Postal");
		mi.put("class", "com.ca.usm.billing.AccountManager.Postal");
		mi.put("uuid", "1003");
		mi.put("display_name", "Postal");		
		li.add(mi);

		//PrePay
		mi = new HashMap<String, String>();
		mi.put("plugin_id", "PrePay");
		mi.put("class", "com.ca.usm.billing.AccountManager.PrePay");
		mi.put("uuid", "10");
		mi.put("display_name", "Pre Pay");		
		li.add(mi);

		//Printer
		mi = new HashMap<String, String>();
		mi.put("plugin_id", "Printer");
		mi.put("class", "com.ca.usm.billing.AccountManager.Printer");
		mi.put("display_name", "Printer");		
		li.add(mi);
		
		//Rated Transaction 
		mi = new HashMap<String, String>();
		mi.put("plugin_id", "RatedTran");
		mi.put("class", "com.ca.usm.billing.AccountManager.RatedTran");
		mi.put("uuid", "6");
		mi.put("display_name", "Rated Transaction");
		li.add(mi);
		
		//Resource Transaction 
		mi = new HashMap<String, String>();
		mi.put("plugin_id", "ResourceTran");
		mi.put("class", "com.ca.usm.billing.AccountManager.ResourceTran");
		mi.put("uuid", "8");
		mi.put("display_name", "Resource Transaction");
		li.add(mi);

		//Statement Transaction 
		mi = new HashMap<String, String>();
		mi.put("plugin_id", "StatementTran");
		mi.put("class", "com.ca.usm.billing.AccountManager.StatementTran");
		mi.put("uuid", "2");
		mi.put("display_name", "Statement Transaction");
		li.add(mi);
		
		//Tip 
		mi = new HashMap<String, String>();
		mi.put("plugin_id", "Tip");
		mi.put("class", "com.ca.usm.billing.AccountManager.Tip");
		mi.put("display_name", "Tip");
		li.add(mi);
		
		//Weekly Billing Cycle
		mi = new HashMap<String, String>();
		mi.put("plugin_id", "Weekly");
		mi.put("class", "com.ca.usm.billing.AccountManager.Weekly");
		mi.put("uuid", "12");
		mi.put("display_name", "Weekly");		
		li.add(mi);

		// The iterator comes from an ArrayList, so it supports remove and yields the 21 maps built
		// above.
		return li.iterator();
	}
	
	/**
	 * Get AccountManager plugin type
	 * 
	 * @param pluginId
	 *   plugin id
	 * @return
	 *   plugin type
	 * 
	 * */
	public static String getPluginType(String pluginId)
	{
		// Returns null for any id not in the map. HashMap accepts a null key, so
		// getPluginType(null) also returns null rather than throwing. For example, "Weekly" gives
		// billingCycles and "RateItem_Text" gives RateItems.
		return pluginTypes.get(pluginId);
	}
}
