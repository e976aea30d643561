/*
 * Collects the request-level status history for a list of requests. A query with one placeholder
 * per id selects the status rows that have no subscription_detail_id. The results are grouped into
 * a map from request id, as a string, to that request's statuses in ascending request_status_id
 * order.
 */
package com.ca.usm.domain.request.service;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class RequestStatusHistoryHelper {
	
	private String getQuery(List list){
		Iterator itr = list.iterator();
		ArrayList<String> placeHolderList = new ArrayList<String>();
		for(Object item : list){
			placeHolderList.add("?");
		}
		// Example: three ids give "?,?,?", so the clause reads request_id in(?,?,?) and the ids
		// bind in list order.
		String placeHolderStr = StringUtils.join(placeHolderList, ",");
		
		String query = "select request_id as id, user_id as modified_by, status_date as timestamp, status from usm_request_status where "
				+ "request_id in(" + placeHolderStr +") and subscription_detail_id is NULL order by request_status_id asc";
		
		return query;
	}
	
	public HashMap<String, LinkedList<String>> getStatusHistory(List<Integer> requestIDs) throws Exception{
		
		HashMap<String, LinkedList<String>> statusHistory = new HashMap<String, LinkedList<String>>();
		IDataSource db = null;
		db = BillingManager.getBillingDB(BillingManager.getDomain());
		
		String query = getQuery(requestIDs);
		Iterator<IDataObject> iterHistory = db.executeQuery(query, requestIDs);
		int i=0;
		while(iterHistory.hasNext()) {
			DBObject dbObj = (DBObject)iterHistory.next();
			String id = dbObj.getString("id");
			
			// A list is created the first time an id is seen; later rows for that id append to it,
			// which keeps the query's order.
			if(statusHistory.containsKey(id) == false){
				statusHistory.put(id, new LinkedList<String>());
			}
			
			statusHistory.get(id).add(dbObj.getString("status"));			
		}
		
		return statusHistory;		
	}
	
}
