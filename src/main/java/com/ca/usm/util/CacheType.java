package com.ca.usm.util;

/**
 * Tags which cache an entry belongs to; OTHER covers anything not listed.
 */
public enum CacheType {
	
	/*This cache type is for caching web service calls*/
	WEBSERVICECACHE,
 
	/*This cache type is for the gui nodes used for rendering*/    
	GUINODECACHE,       
	
	/*Any other type*/
	OTHER;	
}
