/*
 * Shared localization constants: attribute type codes, numeric object types, the attributes stored
 * as ntext, and display flag values.
 */
package com.ca.usm.domain.catalog.service;

public interface LocalizationConstants {
	
	String ATTR_TYPE_NTEXT = "4";
	String ATTR_TYPE_NON_NTEXT = "-1";
	
	int OBJECT_TYPE_OFFERINGS = 1;
	int OBJECT_TYPE_RATEPLAN = 2;
	int OBJECT_TYPE_RATEDEF = 3;
	int OBJECT_TYPE_FORM = 4;
	String[] nTextAttributes = {"overview_text"};
	
	boolean DISPLAY_L10N_STRINGS = true;
	boolean DO_NOT_DISPLAY_L10N_STRINGS = false;
	

}
