/*
 * Decides which stored policies apply to a subscription in a service request. matchPolicy first
 * builds one JSON string from the request, offering, rate plans, service options with their
 * columns and forms, logged-in user and tenant. It then picks the candidate policies: either only
 * the local policies attached to the subscribed service options, or those combined with the
 * tenant's policies and sorted. getMatchingPolicyFromList evaluates each policy condition against
 * that JSON and keeps matches from the highest-ranked tier only. executePlugin separately runs an
 * assignment-policy plugin and turns its approval levels into local ApprovalLevel objects.
 */
package com.ca.usm.policy.engine;

import com.ca.usm.billing.ServiceManager.DiscreteRequest;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.RatePlan;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.RequestItemForm;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.model.ServiceOption;
import com.ca.usm.domain.catalog.service.ServiceOptionGroupHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionHelper;
import com.ca.usm.plugins.apis.CatalogPlugin;
import com.ca.usm.plugins.apis.policies.AssignmentPolicyPlugin;
import com.ca.usm.plugins.manager.PluginManager;
import com.ca.usm.policy.PolicyMatchResult;
import com.ca.usm.policy.base.actions.ApprovalLevel;
import com.ca.usm.policy.base.actions.PluginPolicyAction;
import com.ca.usm.policy.base.actions.PolicyAction;
import com.ca.usm.policy.base.actions.TranslateApprovalLevel;
import com.ca.usm.policy.base.dao.PolicyDao;
import com.ca.usm.policy.base.dto.PDObject;
import com.ca.usm.policy.base.entity.PDEntity;
import com.ca.usm.policy.base.service.PDHostService;
import com.ca.usm.policy.base.service.impl.PolicyBeanBuilderImpl;
import com.ca.usm.system.SpringApplicationContext;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.json.JSONEvaluatorSession;
import com.ca.usm.util.json.JSONWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PolicyEvaluationEngine {
	private static final Log log = LogFactory.getLog(PolicyEvaluationEngine.class);

	public PolicyEvaluationEngine() {
	}

	/**
	 * Returns null, not an empty list, when any step throws, since matchingPolicyObject is only
	 * assigned on success. The finally block always resets group resolution, closes the evaluator
	 * session and releases the database handle, whether or not evaluation failed.
	 */
	public List<PolicyMatchResult> matchPolicy(Request request, LoggedInUser loggedInUser, Offerings offering, Tenant tenant,
			SubscriptionDetails subscriptionDetails, int pendingActionType, int policyType) {
		List<PolicyMatchResult> matchingPolicyObject = null;
		PolicyJSONEvaluator jsE = new PolicyJSONEvaluator();

		JSONEvaluatorSession jsESession = jsE.getNewSession();
		IDataSource db = null;
		try {
			db = CommonDB.getDB();
			JSONWriter json = new JSONWriter(); 
			request.setLoggedInUser(loggedInUser);
			// Group resolution is switched on only while the request is serialized into the JSON
			// below; the finally block turns it off again.
			request.setResolveGroups(true);
			String jsonObj = getJSONStringWithSubscriptionDetails(json, offering, loggedInUser, tenant, request,
					subscriptionDetails, pendingActionType);
			boolean isDiscreteRequest = DiscreteRequest.isDiscreteRequestAllowed(tenant, subscriptionDetails
					.getStatus());
			List<String> serviceOptionList = getLocalPoliciesForRequestSubscription(isDiscreteRequest, db,
					subscriptionDetails);
			// A usage flag of 1 means only the service options' own policies are evaluated; any
			// other value adds the tenant's policies and sorts them.
			if (getLocalPolicyUsageStatus(isDiscreteRequest, db, subscriptionDetails)) {
				// The local list keeps the service option order and is not sorted here, so the
				// tier cut-off in getMatchingPolicyFromList follows that order.
				matchingPolicyObject = getMatchingPolicyFromList(jsonObj, getLocalPolicies(serviceOptionList),
						jsE, jsESession, subscriptionDetails.getRateItem().getRow());
			} else {
				if (log.isDebugEnabled()) {
					log.debug(jsonObj);
				}
				matchingPolicyObject = getMatchingPolicyFromList(jsonObj, getSortedPolicyList(
						tenant, policyType, serviceOptionList), jsE, jsESession, subscriptionDetails
						.getRateItem().getRow());
			}

		} catch (Exception e) {
			log.error("Error in evaluation of policy" + e.toString(), e);
			if (db != null) {
				db.rollback();
			}
		} finally {
			request.setResolveGroups(false);
			jsE.closeSession(jsESession);
			CommonDB.freeDB();
		}
		return matchingPolicyObject;
	}

	/**
	 * Collects the policy ids linked to the subscribed service options. For a discrete request
	 * only the subscription's own rate plan item is used. Otherwise every subscription in the same
	 * request, offering and group is visited.
	 */
	private List<String> getLocalPoliciesForRequestSubscription(boolean isDiscreteRequest, IDataSource db,
			SubscriptionDetails subs) throws Exception {
		List<String> serviceOptionList = new ArrayList<String>();
		int sdRow = -1;
		if (!isDiscreteRequest) {
			ArrayList<SubscriptionDetails> subscriptionDetails = subs.getSubscriptionsByRequestOfferingGroupID(subs
					.getRequestID(), subs.getOfferingID(), subs.getGroupID());
			for (int i = 0; i < subscriptionDetails.size(); i++) {
				SubscriptionDetails subsObj = subscriptionDetails.get(i);
				List<String> localSubPolicyList = ServiceOptionHelper.findPoliciesByRatePlanItemIDs(db, subsObj
						.getRatePlanID(), subsObj.getItemID());
				// Only the first subscription of each run of equal SD rows adds its policies. For
				// example, rows [1, 1, 2] let entries 0 and 2 contribute. Ids are not
				// de-duplicated across rows.
				if (subsObj.getSDRow() != sdRow) {
					serviceOptionList.addAll(localSubPolicyList);
					sdRow = subsObj.getSDRow();
				}
			}
		} else {
			serviceOptionList = ServiceOptionHelper.findPoliciesByRatePlanItemIDs(db, subs.getRatePlanID(), subs
					.getItemID());
		}
		return serviceOptionList;
	}

	/**
	 * Reads each service option's local_policies_only flag, which defaults to 0 when absent, and
	 * returns true only when the last value read is 1.
	 */
	private boolean getLocalPolicyUsageStatus(boolean isDiscreteRequest, IDataSource db, SubscriptionDetails subs)
			throws Exception {
		int useLocalOnly = 0;
		ServiceOption.Dao dao = db.buildDao(ServiceOption.Dao.class);
		IDataObject useLocalObj = null;
		if (!isDiscreteRequest) {
			ArrayList<SubscriptionDetails> subscriptionDetails = subs.getSubscriptionsByRequestOfferingGroupID(subs
					.getRequestID(), subs.getOfferingID(), subs.getGroupID());
			for (int i = 0; i < subscriptionDetails.size(); i++) {
				SubscriptionDetails subsObj = subscriptionDetails.get(i);
				useLocalObj = dao.findLocalPolicyUsageById(ServiceOptionHelper
						.findServiceOptionIdByRPItemIDIgnoreStatus(db, subsObj.getRatePlanID(), subsObj.getItemID()));
				useLocalOnly = useLocalObj.getInteger("local_policies_only", 0);
				// The scan stops at the first 0 or 2, so flags [1, 0, 1] give false and [1, 1]
				// give true. An empty group leaves the value at 0, which gives false.
				if (useLocalOnly == 0 || useLocalOnly == 2) {
					break;
				}
			}
		} else {
			useLocalObj = dao.findLocalPolicyUsageById(ServiceOptionHelper.findServiceOptionIdByRPItemIDIgnoreStatus(db,
					subs.getRatePlanID(), subs.getItemID()));
			useLocalOnly = useLocalObj.getInteger("local_policies_only", 0);
		}

		return useLocalOnly == 1;
	}

	/**
	 * Loads each policy id through the Spring-managed policy DAO and keeps only entities whose
	 * status is 0. The input order is preserved.
	 */
	private List<PDEntity> getLocalPolicies(List<String> serviceOptionList) throws Exception {
		List<PDEntity> policyList = new ArrayList<PDEntity>();
		PolicyDao policyDao = (PolicyDao) SpringApplicationContext.getBean("policyDaoImpl");
		for (int i = 0; i < serviceOptionList.size(); i++) {
			String policyId = serviceOptionList.get(i);
			PDEntity entity = policyDao.getById(policyId);
			if (entity.getStatus() == 0) {
				policyList.add(entity);
			}
		}
		return policyList;
	}

	/**
	 * Expects a list ordered so that equal priority and equal tenant depth sit next to each other.
	 * Once a policy matches, evaluation continues only while later policies share its priority and
	 * tenant path length. The first policy outside that tier ends the loop, so only the top
	 * matching tier is returned.
	 */
	public List<PolicyMatchResult> getMatchingPolicyFromList(String jsonObj, List<PDEntity> list,
			PolicyJSONEvaluator jsE, JSONEvaluatorSession jsESession, int row) {
		if (log.isInfoEnabled()){
			log.info("getMatchingPolicyFromList - jsonObj=" + jsonObj);
		}
		String expression = "";
		String result = "false";
		String currentTenantPath = "";
		boolean foundPolicy = false;
		PDEntity entity = null;
		List<PolicyMatchResult> policyList = new ArrayList<PolicyMatchResult>();
		int currentPriority = 0;
		for (int i = 0; i < list.size(); i++) {
			// Reset for every policy, so a null condition or a failed evaluation counts as not
			// matched.
			result = "false";
			entity = list.get(i);
			if (log.isInfoEnabled()){
				log.info("Checking Policy" + i + "Policy name=" + entity.getName());
			}
			if (foundPolicy) {
				if (currentPriority != entity.getPriority()) {
					break; // PRIORITY IS DIFFERENT, SO RETURN ALL THE POLICIES WHICH AREMATCHED SO FAR WITH HIGHER PRIORITY
				}
				
				// Tenant depth is compared by path string length, which is the same secondary key
				// the sort uses.
				if (currentTenantPath.length() != entity.getTenant().getPath().length()) {
					break; // PRIORITY IS SAME, BUT TENANT LEVEL IS DIFFERENT
							// (SECONDARY PRIORITY) - HERE AGAIN RETURN ALL THE
							// POLICIES WHICH ARE MATCHED SO FAR
				}
			}
			expression = entity.getPolicyCondition();
			// policies of type 4 are evaluated against the given service option row
			int soRow = -1;
			if(entity.getType() == 4){
				soRow = row;
			}
			if (expression != null) {
				
				try {
					// soRow stays -1 except for type 4 policies, which are evaluated against the
					// given rate item row.
					result = jsE.evalExpressionObj(jsESession, jsonObj, expression.trim(),soRow).getResultAsString();
				} catch (RuntimeException e) {
					log.warn("Error while evaluation policy: " + entity.getId(), e);
				}
			}
			// Boolean.valueOf ignores case, so "TRUE" or "true" both match and any other text does
			// not.
			if (Boolean.valueOf(result).equals(Boolean.TRUE)) {
				if (log.isInfoEnabled()){
					log.info("************MATCHED EXPRESSION:" + (expression.trim()));
					log.info("***********MATCHED POLICY:" + entity.getName());
				}
				foundPolicy = true;
				PDObject pdo = getPDObjectFromEntity(entity);
				PolicyMatchResult policyMatchResult = new PolicyMatchResult();
				policyMatchResult.setPdObject(pdo);
				currentPriority = entity.getPriority();
				currentTenantPath = entity.getTenant().getPath();
				PolicyAction pa = pdo.getPolicyActionObject();
				// Plugin policies also have their plugin variable expression evaluated against the
				// same JSON and row, and the resulting map is stored on the match for later plugin
				// execution.
				if (pa instanceof PluginPolicyAction) {
					String pluginVars = ((PluginPolicyAction) pa).getPluginVars();
					Map<String, Object> pluginVarsMap = jsE.evalExpressionObj(jsESession, jsonObj, pluginVars,soRow)
							.getResultAsMap();
					policyMatchResult.setPluginVariablesMap(pluginVarsMap);
				}
				policyList.add(policyMatchResult);
				if (log.isInfoEnabled()){
					log.info("Found matching policy.." + entity.getName());
				}
			} else {
				if (log.isInfoEnabled()){
					log.info("UNMATCHED Expression=" + (expression == null ? null : expression.trim()));
					log.info("UNMATCHED Policy=" + entity.getName());
				}
			}
		}
		return policyList;
	}

	/**
	 * Splits the tenant path on "/" while keeping separators as tokens, then drops them. For
	 * example, "/a/b" yields tokens "/", "a", "/", "b" and returns ["a", "b"]. A null tenant gives
	 * an empty list.
	 */
	public List<String> getTenantIDHierarchyList(Tenant tenant) {
		List<String> tenantIDs = new ArrayList<String>();
		if (tenant != null) {
			String tenantPath = tenant.getPath();
			StringTokenizer st = new StringTokenizer(tenantPath, "/", true);
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				if (!token.equals("/")) {
					tenantIDs.add(token);
				}
			}
		}
		return tenantIDs;
	}

	/**
	 * Fetches the policies for the tenant named by the last path segment, prepends active local
	 * policies, and sorts the combined list. For "/a/b", split gives ["", "a", "b"] and "b" is
	 * used. Trailing empty segments are dropped by split, so "/a/b/" also uses "b".
	 */
	public List<PDEntity> getSortedPolicyList(Tenant tenant, int policyType, List<String> serviceOptionList)
			throws Exception {
		PolicyDao policyDao = (PolicyDao) SpringApplicationContext.getBean("policyDaoImpl");
		String[] tenantIDs = tenant.getPath().split("/");
		List<PDEntity> policyList = policyDao.getPoliciesForEvaluation(tenantIDs[tenantIDs.length - 1], policyType);
		List<PDEntity> combinedList = new ArrayList<PDEntity>();
		List<PDEntity> localPolicyList = new ArrayList<PDEntity>();
		if (serviceOptionList.size() > 0) {
			for (int i = 0; i < serviceOptionList.size(); i++) {
				String policyId = serviceOptionList.get(i);
				PDEntity entity = policyDao.getById(policyId);
				if (entity.getStatus() == 0) {
					localPolicyList.add(entity);
				}
			}
		}
		combinedList.addAll(localPolicyList);
		combinedList.addAll(policyList);
		// Local policies are added first; Collections.sort is stable, so they stay ahead of tenant
		// policies that have the same priority and depth.
		return sortPolicyListByPriorityAndTenantDepth(combinedList);
	}

	/**
	 * Sorts the list in place and returns the same list: higher priority first, then longer tenant
	 * path first. For example, (5, "/a/b") comes before (5, "/a"), which comes before (3,
	 * "/a/b/c").
	 */
	protected List<PDEntity> sortPolicyListByPriorityAndTenantDepth(List<PDEntity> list) {
		Collections.sort(list, new Comparator<PDEntity>() {
			public int compare(PDEntity o1, PDEntity o2) {
				int o1Priority = o1.getPriority();
				int o2Priority = o2.getPriority();
				int o1Depth = o1.getTenant().getPath().length();
				int o2Depth = o2.getTenant().getPath().length();

				if (o1Priority > o2Priority)
					return -1;
				if (o1Priority == o2Priority && o1Depth > o2Depth)
					return -1;
				if (o1Priority == o2Priority && o1Depth == o2Depth)
					return 0;
				if ((o1Priority == o2Priority) && (o1Depth < o2Depth))
					return 1;
				if (o1Priority < o2Priority)
					return 1;
				return 0;

			}
		});
		return list;
	}

	/**
	 * Builds a fresh bean builder backed by the CatalogHostService bean on every call.
	 */
	public PDObject getPDObjectFromEntity(PDEntity entity) {
		PolicyBeanBuilderImpl policyBeanBuilder = new PolicyBeanBuilderImpl((PDHostService) SpringApplicationContext
				.getBean("CatalogHostService"));
		return policyBeanBuilder.buildPolicy(entity);
	}

	/**
	 * Produces one map entry per rate item row, keyed by the row number as a string. SD rows 1 to
	 * getMaxSDRowCount are visited, and only subscriptions with the given rate plan are used. Each
	 * entry holds the service option attributes, status, estimated cost, forms and an "soe" map of
	 * its columns.
	 */
	public Map<String, Object> createServiceOptionElementMapForColumnsOfRow(ArrayList<SubscriptionDetails> subDetails,
			int ratePlanID) throws Exception {
		Map<String, Object> soMap = new LinkedHashMap<String, Object>();
		int maxNumberOfRows = getMaxSDRowCount(subDetails);
		for (int j = 0; j < maxNumberOfRows; j++) {
			ArrayList<SubscriptionDetails> subsRow = getSubscriptionDetailsBySDRow(j + 1, subDetails, ratePlanID);
			Map<String, Object> rateItemColumnMap = new LinkedHashMap<String, Object>();
			Map<String, Object> subsRowMap = new LinkedHashMap<String, Object>();
			int row = -1, column = -1;
			SubscriptionDetails subs = null;
			SubscriptionDetails subsnew = null;
			RateItem rateItem = null;
			RateItem firstRateItem = null;
			for (int i = 0; i < subsRow.size(); i++) {
				subs = subsRow.get(i);
				rateItem = subs.getRateItem();
				row = rateItem.getRow();
				// Columns are made 1-based for the keys, so rate items in columns 0 and 1 become
				// "1" and "2".
				column = rateItem.getCol() + 1;
				// The column-1 subscription supplies the status for every column processed after
				// it. Columns seen before it in list order use their own status.
				if (column == 1) {
					firstRateItem = rateItem;
					subsnew = subs;
				}
				Map<String, Object> soemap = createServiceOptionElementMap(rateItem.toJSONMap(), rateItem
						.getRateItemAttributes());

				soemap.put("estimatedCost", Request.getEstimatedCostByRateItem(
						subs.getRequestID(), subs.getOfferingID(), subs.getRatePlanID(), row, rateItem
								.getItemID()));
				if (subsnew != null) {
					soemap.put("status", subsnew.getStatus());
					if (log.isInfoEnabled()){
						log.info("----------------------------------SO MAP Created for Rate Row" + row + " STATUS="
								+ subsnew.getStatus());
					}
				} else {
					soemap.put("status", subs.getStatus());
					if (log.isInfoEnabled()){
						log.info("----------------------------------SO MAP Created for Rate Row" + row + " STATUS="
								+ subs.getStatus());
					}
				}

				rateItemColumnMap.put(String.valueOf(column), soemap);
			}
			// Row stays -1 only when no subscription fell in this SD row and rate plan, so empty
			// rows add nothing.
			if (row != -1) {
				subsRowMap.put("soe", rateItemColumnMap);

				// Built from the last rate item of the row, but keywords and categories are taken
				// from the column-1 item.
				Map soeMap = rateItem.toJSONMap();
				soeMap.put("keywords", firstRateItem.getKeywords());
				soeMap.put("category", firstRateItem.getCategory());
				soeMap.put("category_class", firstRateItem.getCategoryClass());
				soeMap.put("category_subclass", firstRateItem.getCategorySubclass());

				if (subsnew != null) {
					soeMap.put("status", subsnew.getStatus());
					if (log.isInfoEnabled()){
						log.info("----------------------------------SO MAP Created for Rate Row" + row + " STATUS="
								+ subsnew.getStatus());
					}
				} else {
					soeMap.put("status", subs.getStatus());
					if (log.isInfoEnabled()){
						log.info("----------------------------------SO MAP Created for Rate Row" + row + " STATUS="
								+ subs.getStatus());
					}
				}

				Map<String, Object> tempMap = createServiceOptionElementMap(soeMap, rateItem
						.getServiceOptionAttributes());

				// Keys from subsRowMap overwrite equal keys from tempMap, and status and cost are
				// then set on top.
				Map<String, Object> svcOptionMap = combineMapValues(tempMap, subsRowMap);
				if (subsnew != null) {
					svcOptionMap.put("status", subsnew.getStatus());
					if (log.isInfoEnabled()){
						log.info("----------------------------------SO MAP Created for Rate Row" + row + " STATUS="
								+ subsnew.getStatus());
					}
				} else {
					svcOptionMap.put("status", subs.getStatus());
					if (log.isInfoEnabled()){
						log.info("----------------------------------SO MAP Created for Rate Row" + row + " STATUS="
								+ subs.getStatus());
					}
				}

				svcOptionMap.put("estimatedCost", Request.getEstimatedCostByRatePlanRow(subs.getRequestID(), subs
						.getOfferingID(), subs.getRatePlanID(), row));
				svcOptionMap.putAll(createFormMap(subsRow, new RequestItemForm()));
				soMap.put(String.valueOf(row), svcOptionMap);
			}
		}
		if (log.isInfoEnabled()){
			log.info("End of createServiceOptionElementMapForColumnsOfRow");
		}
		return soMap;
	}

	/*
	 * Convert Request, Offering, Loggedinuser, Tenant, Subscriptionobjects to json string
	 * for policy evaluation
	 */
	public String getJSONStringWithSubscriptionDetails(JSONWriter js, Offerings offrObj, LoggedInUser loggedInUser,
			Tenant tenant, Request reqObj, SubscriptionDetails subs, int pendingActionType) throws Exception {
		List<Object> jsonObjList = new ArrayList<Object>();
		Map<String, Map<String, Object>> rpJsonMap = new LinkedHashMap<String, Map<String, Object>>();
		Map<String, Map<String, Object>> offeringJsonMap = new LinkedHashMap<String, Map<String, Object>>();
		Map<String, Map<String, Object>> serviceOptionJsonMap = new LinkedHashMap<String, Map<String, Object>>();
		if (offrObj != null) {
			Map<String, Object> offmap = offrObj.toJSONMap();
			offmap.put("estimatedCost", Request.getEstimatedCostByOffering(reqObj.getRequestID(), offrObj
					.getOfferingID()));
			offeringJsonMap.put(offrObj.getJSONMapName(), offmap);
		}

		ArrayList<SubscriptionDetails> subDetails = new ArrayList<SubscriptionDetails>();
		// Takes every subscription in the same request, offering and group.
		subDetails = subs.getSubscriptionsByRequestOfferingGroupID(subs.getRequestID(), subs.getOfferingID(), subs
				.getGroupID());
		// pending action type 2 restricts the details to the subscription's own row
		if (pendingActionType == 2) {
			subDetails = getSubscriptionDetailsBySDRow(subs.getSDRow(), subDetails, subs.getRatePlanID());
		}
		rpJsonMap.put("sog", createMultipleSOGMap(subDetails));
		serviceOptionJsonMap.put("serviceoption", createServiceOptionElementMapForColumnsOfRow(subDetails, subs
				.getRatePlanID()));
		if (reqObj != null) {
			// The list order sets the order of the serialized objects: request (when present),
			// offerings, rate plans, service options, user, tenant.
			jsonObjList.add(reqObj);
		}
		jsonObjList.add(offeringJsonMap);
		jsonObjList.add(rpJsonMap);
		jsonObjList.add(serviceOptionJsonMap);
		jsonObjList.add(loggedInUser);
		jsonObjList.add(tenant);
		return js.getJSONString(jsonObjList);
	}

	/**
	 * Returns the distinct rate plan ids in first-seen order, so [7, 3, 7] gives [7, 3].
	 */
	public List<Integer> getSubscribedRatePlanIDs(ArrayList<SubscriptionDetails> subDetails) {
		List<Integer> ratePlanIDsList = new ArrayList<Integer>();
		for (int i = 0; i < subDetails.size(); i++) {
			SubscriptionDetails subs = subDetails.get(i);
			Integer ratePlanID = subs.getRatePlanID();
			if (!ratePlanIDsList.contains(ratePlanID)) {
				ratePlanIDsList.add(ratePlanID);
			}
		}
		return ratePlanIDsList;
	}

	/**
	 * Combines the rate plan's own attributes with a "serviceoption" map of its rows. Rate plan
	 * attributes are added last and win on equal keys.
	 */
	public Map<String, Object> createServiceOptionGroupMap(ArrayList<SubscriptionDetails> subDetails, int ratePlanID)
			throws Exception {
		RatePlan ratePlan = ServiceOptionGroupHelper.getRatePlan(ratePlanID, false);
		Map<String, Object> ratePlanAttributesMap = ratePlan.toJSONMap();
		Map<String, Object> soeMap = createServiceOptionElementMapForColumnsOfRow(subDetails, ratePlanID);
		Map<String, Object> rpServiceOptionsMap = new LinkedHashMap<String, Object>();
		rpServiceOptionsMap.put("serviceoption", soeMap);
		return combineMapValues(rpServiceOptionsMap, ratePlanAttributesMap);
	}

	/**
	 * Adds one entry per subscribed rate plan, keyed by rate plan name, so two plans with the same
	 * name keep only the later one. Request and offering ids for the cost come from the first
	 * subscription. An empty list skips the loop and returns an empty map.
	 */
	public Map<String, Object> createMultipleSOGMap(ArrayList<SubscriptionDetails> subDetails) throws Exception {
		List<Integer> subscribedRatePlanIDList = getSubscribedRatePlanIDs(subDetails);
		Map<String, Object> multipleSOGMap = new LinkedHashMap<String, Object>();
		for (int i = 0; i < subscribedRatePlanIDList.size(); i++) {
			int ratePlanID = subscribedRatePlanIDList.get(i);
			RatePlan ratePlan = ServiceOptionGroupHelper.getRatePlan(ratePlanID, false);
			Map<String, Object> sogMap = createServiceOptionGroupMap(subDetails, ratePlanID);
			sogMap.put("estimatedCost", Request.getEstimatedCostByRatePlan(subDetails.get(0).getRequestID(), subDetails
					.get(0).getOfferingID(), ratePlanID));
			multipleSOGMap.put(ratePlan.getRatePlanName(), sogMap);
		}
		return multipleSOGMap;
	}

	/**
	 * Starts at 1, so an empty list or rows all below 1 still give 1. For example, rows [2, 5, 3]
	 * return 5.
	 */
	public int getMaxSDRowCount(ArrayList<SubscriptionDetails> subDetails) {
		int max = 1;
		int sdRow;
		SubscriptionDetails subs = null;
		for (int i = 0; i < subDetails.size(); i++) {
			subs = subDetails.get(i);
			sdRow = subs.getSDRow();
			if (sdRow > max) {
				max = sdRow;
			}
		}
		return max;
	}

	/**
	 * Keeps subscriptions whose SD row and rate plan both match, in their original order.
	 */
	public ArrayList<SubscriptionDetails> getSubscriptionDetailsBySDRow(int row,
			ArrayList<SubscriptionDetails> subDetails, int ratePlanID) {

		ArrayList<SubscriptionDetails> subsRow = new ArrayList<SubscriptionDetails>();
		SubscriptionDetails subs = null;
		for (int i = 0; i < subDetails.size(); i++) {
			subs = subDetails.get(i);
			if (subs.getSDRow() == row) {
				if (subs.getRatePlanID() == ratePlanID) {
					subsRow.add(subs);
				}
			}
		}
		return subsRow;
	}

	/**
	 * Item types 13 and 14 contribute their form values keyed by form id. A repeated form id keeps
	 * the later entry. An exception ends the loop but keeps the forms already collected. The
	 * "form" key is added only when at least one form was found.
	 */
	public Map<String, Object> createFormMap(ArrayList<SubscriptionDetails> subDetails, RequestItemForm requestItemForm) {
		Map<String, Map<String, String>> formMap = new HashMap<String, Map<String, String>>();
		Map<String, Object> subFormsMap = new LinkedHashMap<String, Object>();
		SubscriptionDetails subs = null;
		try {
			for (int i = 0; i < subDetails.size(); i++) {
				subs = subDetails.get(i);
				RateItem rateItem = subs.getRateItem();
				// item types 13 and 14 carry a form id in text_1 or text_2 respectively
				if (rateItem.getItemType() == 13
						|| rateItem.getItemType() == 14) {
					String formId = "";
					if (rateItem.getItemType() == 13) {
						formId = rateItem.getString("text_1");
					} else {
						formId = rateItem.getString("text_2");
					}
					HashMap<String, String> formValueMap = requestItemForm.getFormValueMapTruncated(subs.getID(), true);
					formMap.put(formId, formValueMap);
				}
			}
		} catch (Exception e1) {
			log.warn("Error while build forms json map", e1);
		}
		if (!formMap.isEmpty()) {
			subFormsMap.put("form", formMap);
		}
		return subFormsMap;
	}

	/**
	 * Copies only the entries whose key is in attributeList into a new HashMap, so the input's key
	 * order is not kept. An empty list gives an empty map.
	 */
	public Map<String, Object> createServiceOptionElementMap(Map<String, Object> rateItemMap,
			List<String> attributeList) {
		Map<String, Object> rateItemAttributeMap = new HashMap<String, Object>();

		for (Map.Entry<String, Object> e : rateItemMap.entrySet()) {
			String rateItemAttributeName = e.getKey();
			if (attributeList.contains(rateItemAttributeName)) {
				rateItemAttributeMap.put(rateItemAttributeName, e.getValue());
			}
		}
		return rateItemAttributeMap;
	}

	/**
	 * Returns a new map with a's entries overwritten by b's on equal keys; neither input is
	 * changed.
	 */
	public Map<String, Object> combineMapValues(Map<String, Object> a, Map<String, Object> b) {
		Map<String, Object> c = new HashMap<String, Object>();
		c.putAll(a);
		c.putAll(b);
		return c;
	}

	/**
	 * Returns an empty list when the plugin is not an assignment-policy plugin or reports no
	 * levels. Inputs must be set before the levels are requested, since getApprovalLevels is
	 * called on the same plugin instance right after.
	 */
	public List<ApprovalLevel> executePlugin(String pluginId, Map<String, Object> inputs) {
		List<ApprovalLevel> approvalLevels = new ArrayList<ApprovalLevel>();
		PluginManager p = (PluginManager) SpringApplicationContext.getBean("PluginManager");
		CatalogPlugin catalogPlugin = p.getPlugin(pluginId);
		if (catalogPlugin instanceof AssignmentPolicyPlugin) {
			AssignmentPolicyPlugin plugin = (AssignmentPolicyPlugin) catalogPlugin;
			plugin.setInputs(inputs);
			List<com.ca.usm.plugins.apis.policies.ApprovalLevel> pluginApprovalLevels = plugin.getApprovalLevels();
			if (pluginApprovalLevels != null && !pluginApprovalLevels.isEmpty()) {
				TranslateApprovalLevel tal = new TranslateApprovalLevel();
				approvalLevels = tal.translateApprovalLevels(pluginApprovalLevels);
			}
		}
		return approvalLevels;
	}

}
