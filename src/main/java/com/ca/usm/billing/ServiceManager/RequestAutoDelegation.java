package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.util.Util;

import java.util.ArrayList;

/**
 * Represents delegation of  request objects from one user to another
 * 
 */
public class RequestAutoDelegation extends Delegation
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param delegatorId delegator userid for which delegation has to be fetched.
	 * @return returns the userid that the approval has to forwarded to in case of auto delegation set.
	 * @throws Exception 
	 * 
	 */
	public static String getDelegateUserId(String delegatorId) throws Exception
	{
		// This stays null when the delegator has no auto delegation.
		String delegateeUserId = null;
		Delegation reqAutoDelObj = getAutoDelegationSettingForUser(delegatorId);
		if(reqAutoDelObj != null)
			delegateeUserId = reqAutoDelObj.getDelegateId();		
		return delegateeUserId;
	}
	
	/**
	 * @param delegatorId user id for which the delegation has to be fetched.
	 * @return delegation object if present.
	 * @throws Exception 
	 * 
	 * */
	public static Delegation getAutoDelegationSettingForUser(String delegatorId) throws Exception
	{
		// Only delegation type 0 is read here, the same type assignDelegate writes. If several
		// match, the first is used.
		ArrayList<Delegation> delegation = getDelegationUserSettings(delegatorId, UserType.DELEGATOR, 0);
		Delegation requestDelegation = null;
		if(delegation.size()>0)
	    	requestDelegation = delegation.get(0);
	    return requestDelegation;	
	}
	
	/**
	 * Assign a delegate for the delegator 
	 * @param delegatorUserId delegator userId for which delegation has to be assigned 
	 * @param delegateUserId delgate userId to whom delegator assigns the delegation
	 * @throws Exception
	 */
	public static void assignDelegate(String delegatorUserId, String delegateUserId) throws Exception
	{
		// An empty delegate id removes an existing setting and creates nothing when there is none.
		// Otherwise the existing setting is updated in place, so this path never adds a second
		// entry.
		IDataSource db = BillingManager.getBillingDB();
		Delegation reqAutoDelObj = getAutoDelegationSettingForUser(delegatorUserId);
		if(reqAutoDelObj == null)
		{
			if(!Util.isEmpty(delegateUserId))
			{
				reqAutoDelObj = prepareDelegationObject(delegatorUserId, delegateUserId, 0);
				db.save(reqAutoDelObj);
			}
		}
		else
		{
			if(Util.isEmpty(delegateUserId))
			{
				BillingManager.getBillingDB(BillingManager.getDomain()).destroy(reqAutoDelObj);
			}else{
				reqAutoDelObj.setDelegateId(delegateUserId);
				reqAutoDelObj.setDelegationType(0);
				db.save(reqAutoDelObj);
			}
		}
		// This commits even when nothing was changed.
		db.commit();
	}	
	
	/**
	 * Remove an assigned delegate from the delegator for the Requests
	 * @param delegatorId delegator userId for which delegation has to be removed  
	 * @throws Exception
	 */
	public static void removeAutoDelegationSettingForUser(String delegatorId) throws Exception
    {
		IDataSource db = BillingManager.getBillingDB();		
		ArrayList<Delegation> reqAutoDelList = new ArrayList<Delegation>();
		Delegation reqAutoDelObj = getAutoDelegationSettingForUser(delegatorId);
		if(reqAutoDelObj != null)
		{
			reqAutoDelList.add(reqAutoDelObj);
			removeDelegates(db, reqAutoDelList);
		}
		// When the delegator has no setting, only the commit happens.
		db.commit();
    }
}
