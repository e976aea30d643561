package com.ca.usm.datasource;

/**
 * Marker interface for data access objects.
 * 
 * DBObjectDaoProxy provides the dynamic proxy for interfaces extending DBObjectDao. 
 */
public interface DBObjectDao {

}
