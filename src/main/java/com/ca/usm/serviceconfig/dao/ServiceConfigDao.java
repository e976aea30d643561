/*
 * Declares data access for service configuration rows: flushing, a resource update, and a contract
 * description lookup.
 */
package com.ca.usm.serviceconfig.dao;

import java.util.List;

public interface ServiceConfigDao {
	 	 
	 public void flush();
	 
	 public void updateResource(String resource, int conId,int subId);
	 
	 public List<String> getContractListForCompletedRequests(String accountId);
}
