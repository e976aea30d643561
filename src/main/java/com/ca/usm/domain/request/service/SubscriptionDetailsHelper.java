/*
 * Loads the usm_subscription_detail rows that match every column-value pair in a map, joined with
 * and, and returns them as a list of SubscriptionDetails.
 */
package com.ca.usm.domain.request.service;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SubscriptionDetailsHelper {

	public static List<SubscriptionDetails> queryObject(HashMap<String,Object> inputs) throws Exception{
		
		List<SubscriptionDetails> retList = new ArrayList<SubscriptionDetails>();
		IDataSource db = BillingManager.getBillingDB();
		StringBuilder whereClause = new StringBuilder();
		List<Object> substitutions = new ArrayList<Object>();

		if(inputs != null && inputs.size() > 0){
			Set<Map.Entry<String,Object>> inputEntry= inputs.entrySet();
			for(Map.Entry<String,Object> input : inputEntry){
				// Keys go into the SQL text as column names while values are bound, and both are
				// added in the same loop, so placeholders and substitutions stay aligned.
				whereClause.append(" and ").append(input.getKey()).append("= ?");
				substitutions.add(input.getValue());
			}
			// Removes the leading "and " but keeps the first space, so " and a= ? and b= ?"
			// becomes " a= ? and b= ?"; a null or empty map leaves the clause empty.
			whereClause.delete(1, 5);
		}
		Iterator<IDataObject> iter = db.queryObjects("usm_subscription_detail", whereClause.toString(), substitutions);
		db.commit();
		
		while(iter.hasNext()){
			SubscriptionDetails sd = (SubscriptionDetails)iter.next();
			retList.add(sd);
		}
		
		return retList;
	}
	
}
