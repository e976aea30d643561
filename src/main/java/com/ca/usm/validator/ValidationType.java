/*
 * Maps _VTYPE property values to validation modes by short code, ignoring case. For example, "wl"
 * gives WHITELIST, while "WHITELIST", null or any unknown text gives NONE.
 */
package com.ca.usm.validator;

public enum ValidationType {
	ALL("ALL"),
	WHITELIST("WL"),
	BLACKLIST("BL"),
	NONE("NONE");

	private String vtype = null;
	
	ValidationType(String value){
		this.vtype = value;
	}

	public static ValidationType getEnum(String value) {
		ValidationType vType = null;
		if(value == null) vType = NONE;
		else if (ALL.toString().equals(value.toUpperCase()))
			vType = ALL;
		else if (WHITELIST.toString().equals(value.toUpperCase()))
			vType = WHITELIST;
		else if (BLACKLIST.toString().equals(value.toUpperCase()))
			vType = BLACKLIST;
		else vType = NONE;
		return vType;
	}

	private String getValve() {
		return vtype;
	}
	
	/**
	 * Returns the short code, such as "WL", which is what getEnum compares against.
	 */
	@Override
	public String toString(){
		return getValve();
	}
}
