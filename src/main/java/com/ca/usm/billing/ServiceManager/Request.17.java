package com.ca.usm.billing.ServiceManager;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.user.service.UserAuthorizationHelper;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.user.security.authentication.SecurityHandle;
import com.ca.usm.util.UsmLocale;
import com.ca.usm.util.json.Jsonizable;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Request extends BillingObject implements Jsonizable, Serializable {
	private final static Log log = LogFactory.getLog(Request.class);


    private LoggedInUser reqForUserObj = null;
    private LoggedInUser reqByUserObj = null;

    private static String serviceLevelPendingSDQuery = "select distinct sd.id as id " +
    												   "from usm_subscription_detail sd, usm_request_pending_action rpa " +
    												   "where sd.request_id=rpa.request_id and sd.offering_id=rpa.object_id and rpa.object_type=1";

    /**
     * filterObject must be the pair built by getPendingSDFilterObject: element 0 is an SQL clause
     * appended after "and", element 1 is its substitution list. Returns ids of subscription
     * details whose offering has a service-level pending action.
     */
    private Set<Integer> getServiceLevelPendingSubscriptions(List<Object> filterObject) throws Exception
    {
    	Set<Integer> sdSet = new HashSet<Integer>();
    	StringBuilder sqlBuilder = new StringBuilder();
    	sqlBuilder.append(serviceLevelPendingSDQuery);
    	sqlBuilder.append(" and ").append(filterObject.get(0));
    	IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());
    	List<Object> substituions = (List<Object>)filterObject.get(1);
		Iterator sdItr = db.executeQuery(sqlBuilder.toString(), substituions);
		
		// When no pending action matches, fall back to the request's offerings. This query reuses
		// the filter substitutions, whose first value is the request id.
		if(sdItr == null || !sdItr.hasNext())
		{
			String query = "select distinct offering_id from usm_subscription_detail where request_id = ?";
			sdItr = db.executeQuery(query,substituions);
			int offrCount = 0;
	    	DBObject object = null;
			// This reads at most one row. offrCount ends at 0 for no rows, 1 for exactly one, and
			// 2 as soon as a second row exists. So the check below passes only for a single
			// distinct offering.
			while(sdItr != null && sdItr.hasNext() && ++offrCount <= 1){
				object = (DBObject)sdItr.next();
			}
			if(offrCount == 1 && object != null){
				Offerings offering = Offerings.getOffering(object.getInteger("offering_id"));
				// For a single offering with approval process 0 and default on-approval status
				// 1000, every subscription detail of the request is returned.
				if(offering.getApprovalProcess() == 0 && offering.getDefaultOnApprovalStatus() == 1000){
					query = "select distinct id from usm_subscription_detail where request_id = ?";
					sdItr = db.executeQuery(query,substituions);
				}
			}
		}
    	if(sdItr != null)
    	{
    		while(sdItr.hasNext()){
    			DBObject object = (DBObject)sdItr.next();
    			sdSet.add(object.getInteger("id"));
    		}
    	}
    	return sdSet;
    }
    
    private static String itemLevelPendingSDQuery = "select distinct sd.id as id " +
    												"from usm_subscription_detail sd, usm_request_pending_action rpa " +
    												"where sd.request_id=rpa.request_id and sd.id=rpa.object_id and rpa.object_type=2";
    private static String companionSDQuery = "select distinct sd1.id as id " +
    										  "from usm_subscription_detail sd, usm_subscription_detail sd1 " +
    										  "where sd.request_id = sd1.request_id and sd.offering_id= sd1.offering_id " +
    										  "and sd.group_id = sd1.group_id and sd.rate_plan_id = sd1.rate_plan_id " +
    										  "and sd.sd_row = sd1.sd_row";
    
    /**
     * Returns ids of subscription details with an item-level pending action, plus their
     * companions. Companions share request, offering, group, rate plan and sd_row with a pending
     * one.
     */
    private Set<Integer> getItemLevelPendingSubscriptions(List<Object> filterObject) throws Exception
    {
    	Set<Integer> sdSet = new HashSet<Integer>();
    	//Filter SD queries based on the access the LoggedInUser
    	//As part of item level we are first getting the List of SDs which in PendingActions 
    	//using the filter query and for each SD we are getting the companionSDs list
    	StringBuilder pendingSDQueryBuilder = new StringBuilder();
    	StringBuilder companionSDQueryBuilder = new StringBuilder();
    	

    	pendingSDQueryBuilder.append(itemLevelPendingSDQuery);
    	pendingSDQueryBuilder.append(" and ").append(filterObject.get(0));
		
    	IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());
    	List<Object> substituions = (List<Object>)filterObject.get(1);
		Iterator<IDataObject> sdItr = db.executeQuery(pendingSDQueryBuilder.toString(), substituions);
		if(sdItr != null && sdItr.hasNext())
		{
	    	boolean first = true;
			while(sdItr.hasNext())
			{
				DBObject object = (DBObject)sdItr.next();
				int sdId = object.getInteger("id");
				sdSet.add(sdId);
				if(first)
				{
					// The ids come from getInteger and are written straight into the IN list. For
					// pending ids 5 and 9 this gives " and sd.id in (5,9)".
					companionSDQueryBuilder.append(companionSDQuery).append(" and sd.id in (");
				}
				else
				{
					companionSDQueryBuilder.append(",");
				}
				
				companionSDQueryBuilder.append(sdId);
				first = false;
				
			}
			companionSDQueryBuilder.append(")");
		}
		// The builder stays empty when nothing is pending, so the companion query runs only if at
		// least one id was found. It has no placeholders, so it gets an empty substitution list.
		if(companionSDQueryBuilder.length() > 0)
		{
    		sdItr = db.executeQuery(companionSDQueryBuilder.toString(), new ArrayList<Object>());
        	if(sdItr != null)
        	{
        		while(sdItr.hasNext()){
        			DBObject object = (DBObject)sdItr.next();
        			sdSet.add(object.getInteger("id"));
        		}
        	}
		}
		
    	
    	return sdSet;
    }
    
    /**
     * Builds the [clause, substitutions] pair. The clause always starts with the request id
     * placeholder. Users allowed the request proxy action see every pending action of the request.
     * Others see only rows for their user id or one of their groups.
     */
    @SuppressWarnings("unchecked")
    private List<Object> getPendingSDFilterObject(LoggedInUser loggedInUserObj) throws Exception
    {
    	List<Object> filterObject = new ArrayList<Object>();
		StringBuilder filterQuery = new StringBuilder();
		List<Object> substitutions = new ArrayList<Object>();
		String userId = loggedInUserObj.getUserID();
		boolean isSuperUser = UserAuthorizationHelper.hasAccessToRequestProxyAction(loggedInUserObj.getLoggedInTenant(), loggedInUserObj.getRoles()); 
		Vector<String> groups = loggedInUserObj.getEiamGroups();
		//Request clause as the list will contain the SDs belong to other requests also in same offering_id series.
		filterQuery.append("sd.request_id =?");
		substitutions.add(getRequestID());
		//Acces check clause
		if(!isSuperUser)
		{
			filterQuery.append(" and (");
			filterQuery.append(" rpa.user_id = ?");
			substitutions.add(userId);
			if(groups != null && groups.size() > 0)
			{
				filterQuery.append(" or ");
				filterQuery.append(" rpa.group_id in (?) ");
				// Vector.toString gives "[a, b]". Stripping the brackets leaves "a, b", which is
				// bound as a single parameter.
				String groupsStr = groups.toString();
				groupsStr = groupsStr.substring(1,groupsStr.length()-1);
				substitutions.add(groupsStr);
			}
			filterQuery.append(")");
		}
		filterObject.add(filterQuery.toString());
		filterObject.add(substitutions);
		return filterObject;
    }
    
    /**
     * Returns true at the first subscription detail with a pending action for its request,
     * offering and group. An empty list gives false.
     */
    private boolean isPendingActions(List<SubscriptionDetails> colZeroSdList) throws Exception
    {
    	boolean retVal = false;
    	//for pending actions. sd id not required. RequestId, OfferingId, GroupId is sufficient
    	for(SubscriptionDetails sdObj: colZeroSdList)
    	{
    		int requestId = sdObj.getRequestID();
    		int offeringId = sdObj.getOfferingID();
    		int groupId = sdObj.getGroupID();
    		Iterator<?> pendingActionsItr = RequestPendingAction.getRequestPendingActionsByOfferingId(
    				requestId, offeringId, groupId);
    		if(pendingActionsItr.hasNext())
    		{
    			retVal = true;
    			break;
    		}
    	}		
    	return retVal;
    }
    
    // Collects workflow approval actions for items not allowed as discrete requests,
    // keeps them in a separate list to avoid duplicates and updates their workflow instance status
    private Set<WorkflowPendingAction> addWFIds(List<SubscriptionDetails> colZeroSdList,
    										Hashtable<String, String> p_ItemIdAndStatusHT,
    										HashSet<WorkflowPendingAction> p_wfList,
    										Tenant reqTenant)
    throws Exception
	{
    	HashSet<WorkflowPendingAction> wfListAdditional = 
                					new HashSet<WorkflowPendingAction>();
    	int currentRequestId = getRequestID();
    	
    	for(SubscriptionDetails sdObj: colZeroSdList)
    	{
    		int sdObjId = sdObj.getID();
    		Iterator<?> objectWorkflowInstanceItr =
    			ObjectWorkflowInstance.getActivePolicyAppInstancesForReqAndSD(
    					currentRequestId, sdObjId);
        	while(objectWorkflowInstanceItr.hasNext()){
        		ObjectWorkflowInstance owiObj = 
            						(ObjectWorkflowInstance)objectWorkflowInstanceItr.next();
        		// For Discreete request, we do not have pending request actions.
        		// Instead,WF instance status check must be performed.
        		int status = Integer.parseInt(p_ItemIdAndStatusHT.get(String.valueOf(sdObjId)));
        		// Every subscription detail in colZeroSdList needs a numeric entry keyed by its id
        		// as a string. A missing entry makes Integer.parseInt throw.
        		if(! DiscreteRequest.isDiscreteRequestAllowed(reqTenant,status)){
        			
        			WorkflowPendingAction wpaObj = new
        								WorkflowPendingAction(currentRequestId, "",
        														"", 
        														owiObj.getObjectId2(),
        														4);
        			// Avoid duplication of status check.
        			if(! (contains(p_wfList, wpaObj) || contains(wfListAdditional, wpaObj)))
        			{
        				wfListAdditional.add(wpaObj);
        				owiObj.updateStatus(owiObj.getObjectWFInstId(),
        									2);        			
        			}
        		}
        	}
    	}
		return wfListAdditional;
	}
    
	/**
	 * Matches by subscription detail id, not object identity. A null or empty list, or a null
	 * item, gives false.
	 */
	private boolean contains(List<SubscriptionDetails> sdList, SubscriptionDetails
			sdObj)
	{
	    boolean retVal = false;
	    
	    if(sdList == null || sdList.isEmpty() ||
	    											sdObj== null)
	    	return retVal;
	    
		for(SubscriptionDetails sd: sdList){
		    if( sd.getID() == sdObj.getID()){
		    	return true;
		    }
	    }
	    return retVal;
	}
	
	/**
	 * Scans the set because a match is by subscription detail id alone.
	 */
	private boolean contains(HashSet<WorkflowPendingAction> wfList,
							WorkflowPendingAction wpaObj)
	{
	    boolean retVal = false;
	    
	    if(wfList == null || wfList.isEmpty() ||
	    											wpaObj== null)
	    	return retVal;
	    
	    Iterator<WorkflowPendingAction> 
	    					wpaItr = wfList.iterator();
	    search:
	    while(wpaItr.hasNext()){
		    WorkflowPendingAction wpa = wpaItr.next();
		    if( wpa.getSubscriptionDetailID() == wpaObj.getSubscriptionDetailID()){
		    	retVal = true;
		    	break search;
		    }
	    }
	    return retVal;
	}
	
	// Status transitions that catalog services may apply to a request.
	public static boolean isRequestStatusChangedByCatalog(
			int fromStatus, int toStatus){			
		boolean flag = false;

		if(fromStatus == 1999 
				&& toStatus == 4){
			flag = true;
		}
		else if(fromStatus == 2000 
				&& toStatus == 2){
			flag = true;
		}
		else if(fromStatus == 2000
				&& toStatus == 6){
			flag = true;
		}
		else if(fromStatus == 6
				&& toStatus == 2){
			flag = true;
		}
		else if(fromStatus == 7
				&& toStatus == 2){
			flag = true;
		}
		else if(fromStatus == 999
				&& toStatus == 1000){
			flag = true;
		}
		else if((fromStatus >= 400 
				&& fromStatus < 600)
				&& toStatus == 102){
			flag = true;
		}
		else if((fromStatus >= 600 
				&& fromStatus < 800)
				&& toStatus == 103){
			flag = true;
		}
		else if((fromStatus >= 800 
				&& fromStatus < 1000)
				&& toStatus == 104){
			flag = true;
		}
		else if(fromStatus > 101 
				&& toStatus == 201){
			flag = true;
		}
		
        return flag;
	}
	
	
    /**
     * Any failure is logged and swallowed, so callers get null instead of an exception.
     */
    public LoggedInUser createReqForUserObj(User u,String loggedInTenantId, UsmLocale locale, SecurityHandle securityHandle) throws Exception
    {
        LoggedInUser loggedInUserObj = null;
        
        try {
            loggedInUserObj = LoggedInUser.createInstance(u, loggedInTenantId, locale, securityHandle);
        }
        catch (Exception e) {
            log.error("Error in creating LoggedInUser instance for requestedForUser" + e.toString(), e);
        }
        
        return loggedInUserObj;
    }
    
    public void setReqForUserObj(LoggedInUser reqForUserObj)
    {
        this.reqForUserObj = reqForUserObj;
    }
    
    public void setReqByUserObj(LoggedInUser reqByUserObj)
    {
        this.reqByUserObj = reqByUserObj;
    }
}
