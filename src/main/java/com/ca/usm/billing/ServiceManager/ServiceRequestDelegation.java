/*
 * Handles service request delegation: listing a delegator's delegates or a delegate's delegators,
 * replacing a delegator's delegate set, reading whether the feature is on for a tenant, and
 * counting not-submitted requests that others raised for a user. Both list lookups load delegation
 * records through getDelegationUserSettings. They then hand the records to getUserIdList, which
 * resolves each record to the user on the opposite side and filters by domain. assignDelegate
 * compares stored records with the requested set and writes only the differences, in one billing
 * database commit.
 */
package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.user.User;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Request Delegation API.
 */
public class ServiceRequestDelegation extends Delegation {
	private static final long serialVersionUID = 1L;
	/**
	 * Configuration tag that isEnabled reads through readDelegationConfiguration.
	 */
	public static final String TAG_ENABLE_SERVICE_REQUEST_DELEGATION = "enable_service_request_delegation";

	/**
	 * Fetch delegate user ids of the given delegator, optionally limited to a
	 * domain.
	 * 
	 * @param userId
	 * @param domain
	 * @throws Exception
	 */
	public static ArrayList<String> getDelegateUserIdList(String userId,
			String domain) throws Exception {
		ArrayList<Delegation> serReqDelObjList = getDelegationUserSettings(
				userId, Delegation.UserType.DELEGATOR, 1);
		return getUserIdList(serReqDelObjList, domain, Delegation.UserType.DELEGATE);

	}

	/**
	 * Assign delegates.
	 * 
	 * @param delegatorUserId
	 * @param delegateAjaxSet
	 *            '|' separated delegate user ids
	 * @throws Exception
	 */
	public static void assignDelegate(String delegatorUserId,
			String delegateAjaxSet) throws Exception {

		// The input is split on '|', so "u1|u2" yields two delegate ids.
		Vector<String> newDelegates = Util.convertStringToVector('|',
				delegateAjaxSet);
		ArrayList<Delegation> existingDelegates = getDelegationUserSettings(
				delegatorUserId, Delegation.UserType.DELEGATOR, 1);
		ArrayList<Delegation> newDelegateList = vectorToDelegateList(
				newDelegates, delegatorUserId, 1);

		// subtractCollection runs in both directions: stored records absent from the new set
		// become deletions, and new records not yet stored become additions. For example, stored
		// {A, B} with input "B|C" deletes A and adds C, and B is left untouched.
		ArrayList<Delegation> recordsToDelete = new ArrayList<Delegation>(
				subtractCollection(existingDelegates, newDelegateList));
		ArrayList<Delegation> recordsToAdd = new ArrayList<Delegation>(
				subtractCollection(newDelegateList, existingDelegates));

		IDataSource db = BillingManager.getBillingDB();
		saveDelegates(db, recordsToAdd);
		removeDelegates(db, recordsToDelete);

		// The saves and removals share this single commit, which runs after both.
		db.commit();
	}

	/**
	 * Fetch delegator user ids of the given delegate, optionally limited to a
	 * domain.
	 * 
	 * @param userId
	 * @param domain
	 * @throws Exception
	 */
	public static ArrayList<String> getDelegatorUserIdList(String userId,
			String domain) throws Exception {
		ArrayList<Delegation> serReqDelObjList = getDelegationUserSettings(
				userId, Delegation.UserType.DELEGATE, 1);
		return getUserIdList(serReqDelObjList, domain, Delegation.UserType.DELEGATOR);
	}

	/**
	 * Check if request delegation is enabled; true when not configured.
	 */
	public static boolean isEnabled(Tenant tenant) {
		BillingConfigObject billCfgObj = Delegation
				.readDelegationConfiguration(tenant, TAG_ENABLE_SERVICE_REQUEST_DELEGATION);
		// With no stored setting, the feature counts as enabled.
		if (null != billCfgObj)
			return billCfgObj.getValueAsBoolean();
		return true;
	}

	/**
	 * Fetch user id list from Request Delegation collection.
	 * 
	 * @param serReqDelObjList
	 * @param domain
	 * @param userType
	 * @throws Exception
	 */
	private static ArrayList<String> getUserIdList(
			ArrayList<Delegation> serReqDelObjList, String domain,
			UserType userType) throws Exception {
		ArrayList<String> delegatorUserIdList = new ArrayList<String>();
		if (null != serReqDelObjList && !serReqDelObjList.isEmpty())
			for (Delegation serReqDelObj : serReqDelObjList) {
				// userType picks which side of the record supplies the id. Records whose user
				// cannot be found are skipped.
				User user = ContactHelper.getUser(getUserId(serReqDelObj,
						userType), true, false);
				if (user != null) {
					// An empty domain turns the filter off. Otherwise the user is kept only if the
					// domain appears among all of its domains.
					if (Util.isEmpty(domain)
							|| ContactHelper.getAllDomains(user).contains(
									domain))
						delegatorUserIdList.add(user.getUserID());
				}
			}
		return delegatorUserIdList;
	}

	/**
	 * Counts, per requesting user, the requests with context type 1 and not-submitted status that
	 * were raised for userId by someone else. The map of counts is returned under the single key
	 * serReqDelgation_NotSubmittedReqCount.
	 */
	public static HashMap<String, Object> getNotSubmittedRequestsData(
			String userId) throws Exception {
		HashMap<String, Integer> requestCountList = new HashMap<String, Integer>();
		CommonDB db = CommonDB.getDB();
		StringBuilder sql = new StringBuilder();
		sql
				.append("select req_by_user_id, count(req_by_user_id) count  from usm_request");
		sql
				.append(" where ( context_type=1 ) and (req_by_user_id!=? and req_for_user_id=?)");
		sql.append(" and status=");
		sql.append(Request.ST_NOT_SUBMITTED);
		sql.append(" group by req_by_user_id");
		// userId binds to both placeholders: once as the excluded requester and once as the target
		// user.
		Iterator<?> itr = db
				.executeQuery(sql.toString(), new Object[] { userId, userId });
		while (itr.hasNext()) {
			DBObject object = (DBObject) itr.next();
			requestCountList.put(object.getString("req_by_user_id"), object
					.getInteger("count"));
		}

		HashMap<String, Object> tmp = new HashMap<String, Object>();
		tmp.put("serReqDelgation_NotSubmittedReqCount", requestCountList);
		return tmp;
	}
}
