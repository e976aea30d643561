/*
 * Holds static lookup tables that describe a tree of catalog XML elements for localization. The
 * tables record which child elements of each tag carry translatable text, which tags may appear
 * under which, and the id column and numeric object type of the three top-level kinds. They also
 * hold remapped property names. All tables are filled once in the static initializer and
 * afterwards only read through the static getters. For unknown tags the getters fall back to a
 * shared empty list, -1, null or the given name. getChildren and isLeafElement together describe a
 * descent from offerings down to component_attributes, and defaultStringsXPath reaches the same
 * text nodes in a single expression.
 */
package com.ca.usm.domain.catalog.service;

import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class LocalizableStrings {
	
	public LocalizableStrings() {
		super();
	}
	
	
	/**
	 * Maps an element tag to the names of its child elements whose text is translatable.
	 */
	private static Map<String, List<String>> localizableStringsByTag = new HashMap<String, List<String>>();
	
	/**
	 * Keyed by tag and property joined with an underscore, such as form_name, and gives the name
	 * under which that property is stored in locale data.
	 */
	private static Map<String, String> localePropertyNameByTag = new HashMap<String, String>();	
	
	/**
	 * Id column for each of the three tags that have an object type; other tags have no entry.
	 */
	private static Map<String, String> objectKeyMap = new HashMap<String, String>();
	
	/**
	 * Values 1 to 3 equal OBJECT_TYPE_OFFERINGS, OBJECT_TYPE_RATEPLAN and OBJECT_TYPE_RATEDEF, and
	 * the obj_tbl_id values used in the localization SQL.
	 */
	private static Map<String, Integer> objectTypeMap = new HashMap<String, Integer>();
	
	/**
	 * Which child tags may appear under each tag; folder lists itself, so folders nest to any
	 * depth, and offering lists itself as well as rate_plan.
	 */
	private static Map<String, List<String>> childrenMap = new HashMap<String, List<String>>();
	
	/**
	 * Read once when the class loads, so a later change to the JVM default locale is not seen
	 * here.
	 */
	private static String systemLocale = java.util.Locale.getDefault().toString();
	
	
	/**
	 * Single XPath union selecting the named text children of offerings, rate plans, rate items,
	 * folders, forms and components. It also selects the value of _system component_attributes
	 * whose name is one of the listed labels or starts with column, and the value attribute of
	 * components of type 5, 8, 14 or 20.
	 */
	public static String defaultStringsXPath= "//offering/offering_name | //offering/description | //offering/overview_text | //rate_plan/rate_plan_name | //rate_plan/description | //rate_item/item_text | //folder/name | //form/name | //component/name | //component_attributes[locale='_system' and (name='labelText' or name='boxlabel'or name='message' or name='emptyText' or name = 'emptyDateText' or name = 'emptyTimeText' or name = 'tooltip' or name='hint' or name='patternMessage' or starts-with(name,'column'))]/value | //component[type=5 or type = 8 or type = 14 or type = 20]/component_attributes[name='value']/value";
	
	static
	{
		// OFFERINGS
		List<String> offeringTranslatableSTring = new ArrayList<String>();
		offeringTranslatableSTring.add("offering_name");
		offeringTranslatableSTring.add("description");
		offeringTranslatableSTring.add("overview_text");
		
		List<String> sogTranslatableSTring = new ArrayList<String>();
		sogTranslatableSTring.add("rate_plan_name");
		sogTranslatableSTring.add("description");
		
		List<String> soeTranslatableSTring = new ArrayList<String>();
		soeTranslatableSTring.add("item_text");
		
		List<String> formTranslatableSTring = new ArrayList<String>();
		formTranslatableSTring.add("name");
		
		List<String> compTranslatableSTring = new ArrayList<String>();
		compTranslatableSTring.add("name");
		
		List<String> compAttributesTranslatableSTring = new ArrayList<String>();
		compAttributesTranslatableSTring.add("value");
		
		// Children of Offering
		List<String> offeringChildren = new ArrayList<String>();
		offeringChildren.add("offering");
		offeringChildren.add("rate_plan");
		
		// Children of Sog
		List<String> sogChildren = new ArrayList<String>();
		sogChildren.add("rate_item");
		
		// Children of Soe
		List<String> soeChildren = new ArrayList<String>();
		soeChildren.add("folder");
		soeChildren.add("form");
		
		// Children of folder
		List<String> folderChildren = new ArrayList<String>();
		folderChildren.add("folder");
		folderChildren.add("form");
		
		// Children of form
		List<String> formChildren = new ArrayList<String>();
		formChildren.add("component");
		
		// Children of component
		List<String> componentChildren = new ArrayList<String>();
		// This entry is not a plain tag but an XPath union, so callers must use it as an
		// expression step; unlike defaultStringsXPath it accepts any _system attribute named value
		// whatever the component type.
		componentChildren.add("component | component_attributes[locale='_system' and (name='labelText' or name='boxlabel'or name='message' or name='emptyText' or name = 'emptyDateText' or name = 'emptyTimeText' or name = 'tooltip' or name='hint' or name='patternMessage' or name='value' or starts-with(name,'column'))]");
		
		
		localizableStringsByTag.put("offering", offeringTranslatableSTring);
		localizableStringsByTag.put("rate_plan", sogTranslatableSTring);
		localizableStringsByTag.put("rate_item", soeTranslatableSTring);
		// Folder and form share the same list object, so a change to it shows up for both tags.
		localizableStringsByTag.put("folder", formTranslatableSTring);
		localizableStringsByTag.put("form", formTranslatableSTring);
		localizableStringsByTag.put("component", compTranslatableSTring);
		localizableStringsByTag.put("component_attributes", compAttributesTranslatableSTring);
		
		objectKeyMap.put("offering", "offering_id");
		objectKeyMap.put("rate_plan", "rate_plan_id");
		objectKeyMap.put("rate_item", "item_id");
		
		objectTypeMap.put("offering", 1);
		objectTypeMap.put("rate_plan", 2);
		objectTypeMap.put("rate_item", 3);
		
		childrenMap.put("offering", offeringChildren);
		childrenMap.put("rate_plan", sogChildren);
		childrenMap.put("rate_item", soeChildren);
		childrenMap.put("folder", folderChildren);
		childrenMap.put("form", formChildren);
		childrenMap.put("component", componentChildren);
		
		localePropertyNameByTag.put("form_name", "label");
		localePropertyNameByTag.put("folder_name", "label");
		localePropertyNameByTag.put("component_name", "label");
	}
	
	/**
	 * One shared mutable instance returned for every unknown tag, so callers must not add to it.
	 */
	private  static List<String> emptyList = new ArrayList<String>();
	/**
	 * These key sets are live views of the maps; the static block above has already filled them
	 * because static initializers run in textual order.
	 */
	static Set<String> localizableKeys = localizableStringsByTag.keySet();
	
	private static Set<String> parentKeySet = childrenMap.keySet();
	
	private static Set<String> keySet = objectTypeMap.keySet();
	
	/**
	 * Returns the stored list itself, not a copy; for example, rate_plan gives [rate_plan_name,
	 * description] and an unknown tag gives the empty list.
	 */
	public static List<String> getLocalizableStrings(String tagName) {
		if (localizableKeys.contains(tagName))
			return localizableStringsByTag.get(tagName);
		
		return emptyList;
	}
	
	/**
	 * A non-empty attributeName wins; otherwise tagName_propertyName is looked up, so (form, name,
	 * null) gives label. If Util.isEmpty reports the looked-up value empty, propertyName is
	 * returned instead.
	 */
	public static String getLocalePropertyName(String tagName, String propertyName, String attributeName) {
		String localeProp = "";
		
		if (!Util.isEmpty( attributeName))
			localeProp = attributeName;
		else 
			if ( !Util.isEmpty( tagName) && !Util.isEmpty(propertyName))
				localeProp = localePropertyNameByTag.get(tagName + "_" + propertyName );
			
		if ( Util.isEmpty(localeProp))
			localeProp = propertyName;
		
		return localeProp;
		
	}

	/**
	 * Returns the live child list; for example, rate_item gives [folder, form], while
	 * component_attributes and other tags without an entry give the empty list.
	 */
	public static List<String> getChildren(final String tagName) {
		if (parentKeySet.contains(tagName))
			return childrenMap.get(tagName);
		
		return emptyList;
	}

	/**
	 * Gives null for any tag other than offering, rate_plan or rate_item.
	 */
	public static String getKeyProperty(final String tagName) {
			return objectKeyMap.get(tagName);
	}
	
	/**
	 * Gives -1 outside the three typed tags; for example, folder gives -1 and rate_item gives 3.
	 */
	public static int getObjectType(final String tagName) {
		Integer objectType = -1;
		if (keySet.contains(tagName))
			objectType = objectTypeMap.get(tagName);
		
		return objectType;
	}

	/**
	 * Only component_attributes counts as a leaf, compared case-insensitively; a null tagName
	 * throws NullPointerException.
	 */
	public static boolean isLeafElement(String tagName) {

		return tagName.equalsIgnoreCase("component_attributes");
	}
	
}
