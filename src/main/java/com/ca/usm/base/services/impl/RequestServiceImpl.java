package com.ca.usm.base.services.impl;

import com.ca.share.gxt.common.base.config.PagingConfig;
import com.ca.share.gxt.common.base.dto.AccessControl;
import com.ca.share.gxt.common.base.dto.PendingActionInfo;
import com.ca.share.gxt.common.base.dto.Request;
import com.ca.share.gxt.common.base.dto.RequestValue;
import com.ca.share.gxt.common.base.dto.User;
import com.ca.usm.base.dao.RequestDao;
import com.ca.usm.base.dao.impl.RequestDaoImpl;
import com.ca.usm.base.entity.RequestJpaEntity;
import com.ca.usm.base.entity.RequestPendingActionHistoryJpaEntity;
import com.ca.usm.base.services.RequestBean;
import com.ca.usm.base.services.RequestService;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ContentEngine.CSearchRequest;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.common.Constants;
import com.ca.usm.common.Search;
import com.ca.usm.contentInterface.ContentInfo;
import com.ca.usm.contentInterface.IncorrectDataException;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.serviceconfig.dao.ServiceConfigDao;
import com.ca.usm.serviceconfig.dao.impl.ServiceConfigDaoImpl;
import com.ca.usm.soap.axisInterfaces.ItemNotFoundException;
import com.ca.usm.subscription.dao.SubscriptionDetailDao;
import com.ca.usm.subscription.dao.impl.SubscriptionDetailDaoImpl;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.SessionUser;
import com.ca.usm.util.Util;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

// One instance per lookup: the viewer (user) and reqBean's time zone are fields set for one call.
@Service
@Scope("prototype")
@Transactional
public class RequestServiceImpl implements RequestService {
	private static final Log log = LogFactory.getLog(RequestServiceImpl.class);
	int TAKEN_INDEX = 0;
	int DELEGATE_INDEX = 1;

	private RequestBean reqBean = new RequestBeanImpl();

	private RequestDao requestDao;
	private SubscriptionDetailDao subscriptionDetailDao;
	private ServiceConfigDao serviceConfigDao;

	/**
	 * @return the requestDao
	 */
	public RequestDao getRequestDao() {
		return requestDao;
	}

	/**
	 * Injecting the requestDaoImpl
	 * 
	 * @param requestDao
	 *            the requestDao to set
	 */
	@Autowired
	public void setRequestDao(RequestDao requestDao) {
		this.requestDao = requestDao;
	}

	/**
	 * @return the subscriptionDetailDao
	 */
	public SubscriptionDetailDao getSubscriptionDetailDao() {
		return subscriptionDetailDao;
	}

	/**
	 * @param subscriptionDetailDao
	 *            the subscriptionDetailDao to set
	 */
	@Autowired
	public void setSubscriptionDetailDao(SubscriptionDetailDao subscriptionDetailDao) {
		this.subscriptionDetailDao = subscriptionDetailDao;
	}

	/**
	 * @return the serviceConfigDao
	 */
	public ServiceConfigDao getServiceConfigDao() {
		return serviceConfigDao;
	}

	/**
	 * @param serviceConfigDao
	 *            the serviceConfigDao to set
	 */
	@Autowired
	public void setServiceConfigDao(ServiceConfigDao serviceConfigDao) {
		this.serviceConfigDao = serviceConfigDao;
	}

	EntityManager em;
	SessionUser user = null;

	/**
	 * One identifier: a word character, then word characters or @#$, with optional dotted parts
	 * such as "r.request_id".
	 */
	String field = "(\\w[\\w@#$]*(\\.\\w[\\w@#$]*){0,})"; // Hack to allow for the other
														// column names like
														// first_name,
														// last_name etc 
	Pattern fields = Pattern.compile("(("+
			"\\s*"+field+"(\\s*(asc|desc|ASC|DESC)?)"+"\\s*),){0,}"+"\\s*"+field+"\\s*");
	Pattern sortDirection = Pattern.compile("\\s*(asc|desc|ASC|DESC)?\\s*");
	
	/**
	 * Maps UI sort keys to the SQL column lists used in ORDER BY. Some values sort by several
	 * columns, separated by commas.
	 */
	private static Map<String, String> searchSortIDMap = null;
	static {
		searchSortIDMap = new HashMap<String, String>();
		searchSortIDMap.put("id", "r.request_id");
		searchSortIDMap.put("name", "r.name");
		searchSortIDMap.put("requestForUser", "requestForUserLastName, requestForUserFirstName, r.req_for_user_id");
		searchSortIDMap.put("requestByUser", "requestByUserLastName, requestByUserFirstName, r.req_by_user_id");
		searchSortIDMap.put("priority", "r.priority");
		searchSortIDMap.put("createdDate", "r.created_date");
		searchSortIDMap.put("modifiedDate", "r.modified_date");
		searchSortIDMap.put("completionDate", "r.completion_date");
		searchSortIDMap.put("status", "r.status");
		searchSortIDMap.put("desiredDate", "r.desired_date");
		searchSortIDMap.put("domain.name", "ute.tenant_name");
		searchSortIDMap.put("requestedForAccount.name", "requestForAccountName");
		searchSortIDMap.put("requestedByAccount.name", "requestByAccountName");
		searchSortIDMap.put("domain.id", "r.domain");
		
	}

	public RequestServiceImpl() {
		this.requestDao = new RequestDaoImpl();
		this.subscriptionDetailDao = new SubscriptionDetailDaoImpl();
		this.serviceConfigDao = new ServiceConfigDaoImpl();
	}

	@Override
	public void updateRequestStatus(int requestId)
			throws ItemNotFoundException, Exception {

		List<Integer> requestEntityList = new ArrayList<Integer>();
		int count = countPendingResourceAssignmentItems(requestId);

		// Statuses change only when no service config row with status 2 remains for the request.
		if (count == 0) {
			List<Integer> subDetailList = getSubDetailIdList(requestId);
			for (int i = 0; i < subDetailList.size(); i++) {

				// updateStatus and getRequestList take a parenthesised id list, as built in
				// updateServiceConfig, so one id becomes "(42)".
				String tempSubId = "(" + subDetailList.get(i).toString() + ")";
				subscriptionDetailDao.updateStatus(tempSubId, SubscriptionDetails.ST_ACTIVE);
				// get Requests to be updated
				requestEntityList.addAll(subscriptionDetailDao
						.getRequestList(tempSubId));
			}

			// update Request status
			requestDao.updateStatus(requestEntityList, 2);
		}
	}

	@Override
	public void updateServiceConfig(int requestId, String resourceName, int contractId) {

		List<Integer> subscriptionDetailEntityList = subscriptionDetailDao
				.getBySubscriptionType(2, requestId);

		// Main subscriptionDetailEntityList list contains all kind of services
		// linked to a service
		// Each sub-resource is linked to a service with same request id.
		// This below is traversing all the sub-resources
		if (subscriptionDetailEntityList.size() > 0) {
			StringBuilder subIds = new StringBuilder("(");
			
			for (int dataInt : subscriptionDetailEntityList) {
				subIds.append(dataInt).append(",");
			}
			// The size check above guarantees a trailing comma to drop. For ids [4,7], "(4,7,"
			// becomes "(4,7)".
			subIds.deleteCharAt(subIds.lastIndexOf(",")).append(")");
			
			// Every listed subscription detail gets the same resource name and contract before the
			// batch status update.
			for (int entityInt : subscriptionDetailEntityList) {
				serviceConfigDao.updateResource(resourceName, contractId, entityInt);
			}
			subscriptionDetailDao.updateStatus(subIds.toString(), SubscriptionDetails.ST_RESOURCE_ASSIGNED);
		}
	}

	private List<Integer> getSubDetailIdList(int requestId) throws Exception {
		log.trace("In getSubDetailIdList...");
		List<Integer> subIdsList = new ArrayList<Integer>();
		int subsId = 0;
		
		IDataSource db = BillingManager.getBillingDB("");
		StringBuffer sql = new StringBuffer();
		DBObject obj;

		sql.append("select id from ").append("usm_subscription_detail")
				.append(" where ");
		// requestId is an int, so appending it into the SQL text needs no quoting.
		sql.append("request_id").append(" = ").append(requestId);

		Iterator<?> iter = db.executeQuery(sql.toString());
		while (iter.hasNext()) {
			obj = (DBObject) iter.next();
			if (obj != null) {
				subsId = obj.getInteger("id");
				subIdsList.add(subsId);
			}
			log.trace("Subscription Details ids:= " + subIdsList);
		}
		return subIdsList;
	}

	/**
	 * Gives the count of pending items linked to sub-detail id or request id. */
	public int countPendingResourceAssignmentItems(int requestId) throws Exception {

		log.trace("In countPendingResourceAssignmentItems...");
		int pendingRACount = 0;
		
		IDataSource db = BillingManager.getBillingDB("");
		StringBuffer sql = new StringBuffer();
		DBObject obj;

		sql.append("select count(*) as cnt from ")
				.append("usm_subscription_detail")
				.append(" sd, usm_serviceconfig sc where");
		sql.append(" sd.id=sc.subscription_detail_id and ");
		sql.append("request_id").append(" = ").append(requestId).append(
				" and ");
		sql.append("sc.status = ")
				.append(2);

		Iterator<?> iter = db.executeQuery(sql.toString());
		while (iter.hasNext()) {
			obj = (DBObject) iter.next();
			if (obj != null) {
				// count(*) returns a single row, so the loop sets the value at most once.
				pendingRACount = obj.getInteger("cnt");
			}
			log.trace("Number of Pending rows:=" + pendingRACount);
		}
		return pendingRACount;
	}

	// ACTUAL CALLS / METHODS REQUIRED BY REQUEST LIST/DETAILS

	@Override
	public List<Request> getOpenRequests(SessionUser userObj,
			PagingConfig config, ArrayList<String> ignoreProps) throws Exception {
		String searchType = "request";
		String queryString = "r.status|12|0,2,4,101|and|LR!r.req_for_user_id|0|$USERID$|and|LL!acc1.tenant_id|0|$BU$|or|R!r.req_by_user_id|0|$USERID$|and|L!acc2.tenant_id|0|$BU$||RR";
		// UI sort keys are mapped to SQL columns. A key missing from the map becomes null.
		config.setSortProperty(searchSortIDMap.get(config.getSortProperty()));// setting proper column name after conversion from UI
		boolean ignoreUserAccess = true;
		return search(userObj, config, searchType, queryString, ignoreProps,Constants.RequestListType.OPENREQUESTS, ignoreUserAccess);
	}

	/**
	 * Builds the query string used for the pending action search.
	 * @param userObj - The user who is viewing the pending actions
	 * @param pendActionFilter - Contains filter based on pending actions by users
	 * @param approvalStatusOnly - Should we also choose only the approval status covered in this method
	 * @return
	 */
	private String getPendingQueryString(SessionUser userObj, String pendActionFilter, boolean approvalStatusOnly) {
		String queryString = null;
		StringBuffer bufferToAppendGroups = new StringBuffer();
		// The shared user field is set here as well as in search, so bean building sees this
		// viewer.
		user = userObj;
		boolean isall = false;
		try {
			// When the filter is the viewer's own id, no groups are collected, so the query below
			// falls back to the user's own pending actions.
			if (!pendActionFilter.equals(userObj.getUserID())) {
				Vector<String> groups = null;
				if (pendActionFilter.equalsIgnoreCase("all")) { //If all is selected then retrieve all groups assigned to user
					isall = true; // We might need this as all has been selected and it holds other special meaning
					// A SessionUser that is not a LoggedInUser throws here. The catch below leaves
					// the group list empty, which gives the user-only query.
					groups = ((LoggedInUser) (userObj)).getEiamGroups(); //Called for All Groups
					if (log.isDebugEnabled()) {
						log.debug("All Pending actions choosen by '" + userObj.getUserID() + "'");
						log.debug("User Groups:" + groups);
					}
				} else { // User has selected a particular group to view actions
					log.debug("Group '" + pendActionFilter + "' chosen by '" + userObj.getUserID() + "'");
					groups = new Vector<String>();
					groups.add(pendActionFilter);
					if (log.isDebugEnabled()) {
						log.debug("Group '" + pendActionFilter + "' chosen by '" + userObj.getUserID() + "'");
						log.debug("User Groups:" + groups);
					}
				}
				for (int i = 0; i < groups.size(); i++) {
					// Groups are lowercased and comma-joined, for example ["Admins","Ops"] becomes
					// "admins,ops".
					bufferToAppendGroups.append(groups.get(i).toLowerCase());
					if (i != groups.size() - 1) {
						bufferToAppendGroups.append(",");
					}
				}
			}
		} catch (Exception e) {
			log.error("Exception Occured while retrieving user groups information", e);
		}
		if (bufferToAppendGroups.toString().length() > 0) {
			if (isall) { // For the case of All Groups List option has to have Conditions for individual actions
				// "!" separates terms in these query strings, so a literal "!" in a group name is
				// swapped for the #APOS# token.
				queryString = "rpa2.status|9|1,5|and|L!rpa2.user_id|0|$USERID$|" +
						"or|L!rpa2.group_id|9|"+bufferToAppendGroups.toString().replace("!", "#APOS#")+"||RR";
			} else { //For individual group tab all actions of that group should be displayed
				queryString = "rpa2.status|9|1,5|and|L!rpa2.group_id|9|"+bufferToAppendGroups.toString().replace("!", "#APOS#")+"||R";
			}
		} else { // No Groups has been assigned get only the User's pending actions
			queryString = "rpa2.status|9|1,5|and|L!rpa2.user_id|0|$USERID$||R";
		}
		// The approval conditions are added as extra "!"-separated terms after the pending action
		// terms.
		if (approvalStatusOnly) {
			queryString += "!r.status|3|400!r.status|2|600";
		}
		return queryString;
	}

	@Override
	public List<Request> getPendingActionDetails(SessionUser userObj, PagingConfig config,
			String pendActionFilter, ArrayList<String> ignoreProps) throws Exception {
		String searchType = "request";
		String queryString = getPendingQueryString(userObj, pendActionFilter, false);
		config.setSortProperty(searchSortIDMap.get(config.getSortProperty()));// setting proper column name after conversion from UI
		// search for all requests whose pending action status is 1 or 5
		return search(userObj, config, searchType, queryString, ignoreProps, Constants.RequestListType.PENDINGREQUESTS);
	}

	/**
	 * Pending actions limited to approval requests/actions.
	 */
	@Override
	public List<Request> getPendingActionDetails(SessionUser userObj, PagingConfig config,
			String showValue, ArrayList<String> ignoreProps, 
			boolean approvalStatusOnly) throws Exception {
		String searchType = "request";
		String queryString = getPendingQueryString(userObj, showValue, true);
		config.setSortProperty(searchSortIDMap.get(config.getSortProperty()));// setting proper column name after conversion from UI
		return search(userObj, config, searchType, queryString, ignoreProps, Constants.RequestListType.PENDINGREQUESTS);
	}

	@Override
	public List<Request> getCompletedRequests(SessionUser userObj,
			PagingConfig config, ArrayList<String> ignoreProps) throws Exception {
		String searchType = "request";
		String queryString = "r.status|9|2,4,5000|and|LR!r.req_for_user_id|0|$USERID$|and|LL!acc1.tenant_id|0|$BU$|or|R!r.req_by_user_id|0|$USERID$|and|L!acc2.tenant_id|0|$BU$||RR";
		config.setSortProperty(searchSortIDMap.get(config.getSortProperty()));// setting proper column name after conversion from UI
		return search(userObj, config, searchType, queryString, ignoreProps,Constants.RequestListType.COMPLETEDREQUESTS);
	}

	@Override
	public List<Request> getRecentRequests(SessionUser userObj,
			PagingConfig config, ArrayList<String> ignoreProps) throws Exception {
		log.info("Enter:getRecentRequests");

		String searchType = "request";
		String queryString = "";

		// get the catalog business unit of the logged in user
		String loggedInUserCatalogBU = BillingConfig.getCatalogBusinessUnit(TenantHelper.getTenant(userObj.getLoggedInTenantID()),true);

		// get the number of days for which requests are to be shown
		BillingConfig bc = new BillingConfig();
		BillingConfigObject billCfgObj = bc.getBillingConfigObject(
				loggedInUserCatalogBU, "request", "recent_requests_days");
		String noOfDays = billCfgObj.getValue();

		billCfgObj = bc.getBillingConfigObject(loggedInUserCatalogBU,
				"request", "recent_requests_include_incomplete");

		boolean includeIncomplete = billCfgObj.getValueAsBoolean();

		// An empty setting means no date limit, so all of the user's requests are taken.
		if (noOfDays.equals("")) {
			// No. of days is not defined in config. So take all the requests
			// created by the user
			queryString = "r.req_for_user_id|0|$USERID$|and|L!acc1.tenant_id|0|$BU$|or|R!r.req_by_user_id|0|$USERID$|and|L!acc2.tenant_id|0|$BU$||R";
		} else {
			// get the date from which requests are to be included
			Calendar fromDate = Calendar.getInstance();
			// The setting must parse as an integer, or NumberFormatException is thrown. With 30,
			// requests created in the last 30 days are included.
			fromDate.add(Calendar.DATE, -Integer.parseInt(noOfDays));

			SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

			String fromDateTimeStr = formatter.format(fromDate.getTime());

			if (includeIncomplete) {
				// Include all New requests and Incomplete requests
				queryString = "r.req_for_user_id|0|$USERID$|and|LL!acc1.tenant_id|0|$BU$|or|R!r.req_by_user_id|0|$USERID$|and|L!acc2.tenant_id|0|$BU$|and|RR"
						+ "!r.created_date|1|"+fromDateTimeStr+ "|and|LL!r.status|12|0,101|or|R!r.status|12|2,0,101||R";
			} else {
				// Include only New requests
				queryString = "r.req_for_user_id|0|$USERID$|and|LL!acc1.tenant_id|0|$BU$|or|R!r.req_by_user_id|0|$USERID$|and|L!acc2.tenant_id|0|$BU$|and|RR"
						+ "!r.created_date|1|"+ fromDateTimeStr;
			}
		}
		config.setSortProperty(searchSortIDMap.get(config.getSortProperty()));// setting proper column name after conversion from UI
		boolean ignoreUserAccess = true;
		return search(userObj, config, searchType, queryString, ignoreProps,Constants.RequestListType.RECENTREQUESTS, ignoreUserAccess);
	}

	/**
	 * Gives the access control object which tells what are the allowed actions
	 * for the request on the user interface for the following attributes:
	 * Request can be Taken, Sent, parked, Closed, Reopen, Delegated and Remap
	 */
	private AccessControl getAcessControlList(SessionUser userObj, int requestId,Constants.RequestListType searchListType) throws Exception {
		log.debug("Get access control list");
		com.ca.usm.billing.ServiceManager.Request req = com.ca.usm.billing.ServiceManager.Request.getRequest(requestId);
		Hashtable<String, Object> access = null;
		access = com.ca.usm.billing.ServiceManager.Request.accessControl(((LoggedInUser) (userObj)), req, true);
		return reqBean.buildAccessControlObject(access, searchListType);
	}

	/**
	 * Give the User bean derived from User JPA Entity
	 * 
	 * @param userId
	 * @return
	 */
	public User getUserObject(String userId) {
		com.ca.usm.user.User user = null;
		try {
			// If the lookup fails, the error is printed and a null user is passed to the bean
			// builder.
			user = ContactHelper.getUser(userId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return reqBean.buildUserBean(user);
	}
	
	/**
	 * Retrieve Delegated User Object and choose the ones that are coming under actionType
	 */
	public PendingActionInfo buildPendingActionInfo(List<Object[]> details, Integer actionType) {
		PendingActionInfo info = null;
		List<User> toList = new ArrayList<User>();
		for (Object[] det : details) {
			// det[2] must already be an Integer, or the cast throws. No matching row means null is
			// returned.
			if (actionType.equals(((Integer)det[2]))) {
				//det[0] = user Id det[1] = actionbyUserId det[2] = actiontype
				if (info == null) {
					info = new PendingActionInfo();
				}
				if (info.getUser() == null) { // Set T&R By user or the User who
												// delegated. It is the same in
												// all cases
					info.setUser(getUserObject((String)det[1]));
				}
				// Set to User for all cases in this Loop
				toList.add(getUserObject((String)det[0]));
			}
		}
		if (info != null) {
			info.setToUsers(toList);
		}
		return info;
	}

	/**
	 * Cast Object to an Integer. Used for HQL Query values returned to be an Integer
	 * @param object
	 * @return
	 */
	private Integer castToInteger(Object object) {
		Integer val = null;
		//Some Bug in HQL Query Cast may return an Integer sometimes and a BigDecimal
		if (object instanceof Integer) {
			val = (Integer)object;
		} else if (object instanceof BigDecimal) {
			val = ((BigDecimal)object).intValue();
		}
		return val;
	}

	/**
	 * Get all the delegated tasks for a request that are not closed.
	 * Set partial Action depending if any take actions have been taken.
	 * @param requestId
	 * @return Delegate Info Populated with all relations
	 */
	private PendingActionInfo getDelegateInfo(int requestId) {
		PendingActionInfo delegate = null;
		User user = null;
		List<User> toList = new ArrayList<User>();
		List<RequestPendingActionHistoryJpaEntity> delegateds = requestDao.getDelegationUsers(requestId);
		boolean add = true;
		for (RequestPendingActionHistoryJpaEntity delegatedAction : delegateds) {
			if (delegate == null) {
				delegate = new PendingActionInfo();
			}
			// The delegating user is overwritten on each row, so the last row's user is kept.
			delegate.setUser(getUserObject(delegatedAction.getReqPendAction().getUserId()));
			user = getUserObject(delegatedAction.getReassignedReqPendAction().getUserId());
			add = true;
			// The delegated-to list is deduplicated by user id, keeping first-seen order.
			for (User addedUser : toList) {
				if (addedUser.getUserId().equals(user.getUserId())) {
					add = false;
				}
			}
			if (add) {
				toList.add(user);
			}
		}
		if (delegate != null) {
			delegate.setToUsers(toList);
			delegate.setPartialAction(isPartial(requestId, 8));
		}
		return delegate;
	}
	
	/**
	 * Get all the take actions that are open for a request
	 * Set partial flag depending on if any manual actions have been taken
	 * @param requestId
	 * @return
	 */
	private PendingActionInfo getTakeReturnInfo(int requestId) {
		PendingActionInfo taken = null;
		List<User> toList = new ArrayList<User>();
		List<String> takeUsers = requestDao.getTakeReturnUser(requestId);
		// Partial state for taken actions uses action type 8, the same as delegation.
		if (takeUsers.size() > 0) { // Only the first user is used
			taken = new PendingActionInfo();
			taken.setUser(getUserObject(takeUsers.get(0)));
			taken.setPartialAction(isPartial(requestId, 8));
			toList.add(getUserObject(takeUsers.get(0)));
			taken.setToUsers(toList);
		}
		return taken;
	}
	/**
	 * Method is used to determine if a partial manual/automatic action has been performed.
	 * @param requestId
	 * @param reqActionType
	 * @return
	 */
	private boolean isPartial(int requestId, int reqActionType) {
		List<Object[]> actions = requestDao.getActions(requestId);
		//Temporary fix for issue with cast to integer
		for (int i = 0; i < actions.size(); i++) {
			// Rows are normalised in place before the Integer casts below. A value that is neither
			// Integer nor BigDecimal becomes null and then fails on intValue.
			actions.get(i)[0] = castToInteger(actions.get(i)[0]);
			actions.get(i)[1] = castToInteger(actions.get(i)[1]);
		}
		boolean isPartialAction = false;		
		for (Object[]action : actions) {
			// For type 8, a row with action[0]==1 and action[1]!=1, or any action[0]==4, makes it
			// partial. Rows (1,1),(1,2) give true; (1,1) alone gives false. Types other than 8 and
			// 2 always give false.
			if (reqActionType == 8) {
				if (((Integer)action[0]).intValue()==1) {
					if (((Integer)action[1]).intValue()==1) {
						isPartialAction = false; //If in next iteration another context is seen then mark it partial
					} else {
						isPartialAction = true;
						break;
					}
				} else if (((Integer)action[0]).intValue()==4) {
					isPartialAction = true;
					break;
				}
			} else if (reqActionType == 2) {
				if (((Integer)action[0]).intValue()==1) {
					isPartialAction = true;
					break;
				} else if (((Integer)action[0]).intValue()==3) {
					isPartialAction = true;
					break;
				}
			}
		}
		return isPartialAction;
	}
	
	/**
	 * Get the request value objects for the request. 
	 * These fields are mainly used in the final request params  page in the Pop-Window
	 */
	private RequestValue getRequestExtraDetails(int requestId) {
		List<Object[]> requestDetails = requestDao.getRequestValues(requestId);
		return reqBean.buildRequestValue(requestDetails);		
	}

	/**
	 * Request List Details such as Description of the request and the pending action group.
	 * @param req
	 */
	private void updatePendingRequestDetails(Request req) {
		List<Object[]> requestDetails = requestDao.getPendingActionDetails(req.getId());
		if (requestDetails.size()>0) {
			req.setGroup((String)requestDetails.get(0)[0]);
			req.setTaskDescription((String)requestDetails.get(0)[1]);
			log.trace("Group:"+req.getGroup()+"Description:"+req.getTaskDescription());
		}		
	}

	/**
	 * The Request Bean Builder for the Request List. 
	 * Currently it is built using the entity, later on the request DTO should also hold the request.
	 * @param entities
	 * @param config
	 * @param ignoreProperties
	 * @return
	 * @throws Exception
	 */
	public List<Request> buildRequestBeanCollection(List<RequestJpaEntity> entities,
			PagingConfig config, ArrayList<String> ignoreProperties) throws Exception{
		log.debug("Building the bean collection");
		// This copy's contains is a substring test: "groupTakenBy" counts as ignored if any entry
		// contains it. The DB-object path passes the plain list, which needs an exact match.
		ArrayList<String> props = new ArrayList<String>(ignoreProperties) {
			@Override
			public boolean contains(Object o) {
				for (String prop : this) {
					if(prop==null)
						log.debug("Property in ignore properties is null:"+ this);
					if((prop != null) && prop.contains(String.valueOf(o))) 
						return true;  
				}
				return false;
			}
			
        };
		Request req = null;
		List<Request> requestList = new ArrayList<Request>();
		for(int i = 0; i< entities.size(); i++) {
			//Builds the bean using the Entity
			reqBean.setTimezone(user.getTimeZone());
			req = reqBean.buildRequestBean(entities.get(i), ignoreProperties);
			updateCustomBeans(req, props); //Updated relations
			requestList.add(req);
			if (log.isTraceEnabled()) {
				log.trace("Request bean prepared:"+req.getId());
				log.trace("No of request beans prepared:"+requestList.size());
				log.trace("Returning request bean List");
			}
		}
		log.debug("No of request beans prepared:"+requestList.size());
		log.debug("Returning request bean List");
		return requestList;
	}

	/**
	 * Builds the request bean for every record retrieved.
	 * The request page lists different types of fields depending which one is chosen
	 * so builder has to handle fields which do not come from the ServiceManager Request class
	 * @param dbObjects
	 * @param config
	 * @param ignoreProperties
	 * @param searchListType 
	 * @return
	 * @throws Exception
	 */
	public List<Request> buildRequestBeanCollectionFromDBObject(List<DBObject> dbObjects,
			PagingConfig config, ArrayList<String> ignoreProperties, Constants.RequestListType searchListType) throws Exception{
		log.debug("Building the bean collection");
		Request req = null;
		List<Request> requestList = new ArrayList<Request>();
		for(int i = 0; i< dbObjects.size(); i++) {
			//Builds the bean using the DB record
			
			if (dbObjects.get(i).getInteger("request_id", -1) == -1) {
				log.warn("Invalid request found with id is -1. Ignoring the record. ->  " + dbObjects.get(i));
			} else {
				reqBean.setTimezone(user.getTimeZone());
				req = reqBean.buildRequestBean(dbObjects.get(i), ignoreProperties);
				req.setName(req.getName());
				//read the access control of each request
				req.setAccessControl(getAcessControlList(user, req.getId(), searchListType));
				updateCustomBeans(req, ignoreProperties); //Updated relations
				requestList.add(req);
				if (log.isTraceEnabled()) {
					log.trace("Request bean prepared:"+req.getId());
					log.trace("No of request beans prepared:"+requestList.size());
					log.trace("Returning request bean List");
				}
			}
		}
		return requestList;
	}

	/**
	 * Add in additional field information/relations to the bean
	 * First it checks the ignoreProperties that does not get ignored.
	 * @param req
	 */
	private void updateCustomBeans(Request req, List<String> ignoreProperties) throws Exception{
		//Check the groups the request has been assigned to and thus the user has access to
		if (!ignoreProperties.contains("groupTakenBy")) {
			log.trace("Getting Take Return details");
			req.setTaken(getTakeReturnInfo(req.getId()));
			if (log.isTraceEnabled()) {
				log.trace("Request Id:"+req.getId()+"Taken:"+req.getTaken());
			}
		}
		if (!ignoreProperties.contains("delegation")) {
			log.trace("Getting Delegation details");
			req.setDelegate(getDelegateInfo(req.getId()));
			if (log.isTraceEnabled()) {
				log.trace("Request Id:"+req.getId()+"Delegation:"+req.getDelegate());
			}
		}
		// Pending group and description load only when neither "groupTakenBy" nor "description" is
		// ignored.
		if (!ignoreProperties.contains("groupTakenBy") &&
				!ignoreProperties.contains("description")) {
			log.trace("Getting pending action details");
			updatePendingRequestDetails(req);		
		}
	}
	
	/**
	 * Executes the request search and returns the matching requests.
	 * If no record match then an empty collection is returned.
	 * Lots of method overloading is used to make use of this method everywhere
	 * @throws Exception 
	 * @throws IncorrectDataException 
	 */
	@Override
	public List<Request> search(SessionUser userObj, PagingConfig config, String searchType,
			String queryString, ArrayList<String> ignoreProps
			) throws Exception {
		return search(userObj, config, searchType, queryString, ignoreProps, Constants.RequestListType.REQUESTSEARCH);
	}

	/**
	 * Executes the request search and returns the matching requests.
	 * If no record match then an empty collection is returned.
	 * Lots of method overloading is used to make use of this method everywhere
	 * @throws Exception
	 * @throws IncorrectDataException
	 */
	@Override
	public List<Request> search(SessionUser userObj, PagingConfig config,
			String searchType, String queryString, ArrayList<String> ignoreProps,
			Constants.RequestListType searchListType) throws Exception {
		return search(userObj, config, searchType, queryString, ignoreProps, searchListType, false);
	}
	
	private List<Request> search(SessionUser userObj, PagingConfig config,
			String searchType, String queryString, ArrayList<String> ignoreProps, Constants.RequestListType searchListType, boolean ignoreUserAccess) throws Exception {
		// An empty query string returns an empty list before the paging config is checked or
		// touched.
		if(Util.isEmpty(queryString)) {
			return new ArrayList<Request>();
		}
		List<DBObject> reqList = null;
		List<Request> requestsList = null;

		// The sort property goes straight into the ORDER BY text, so it must match the
		// identifier-list pattern before any search runs. The multi-column values in
		// searchSortIDMap pass this pattern.
		if (config.getSortProperty() != null && !fields.matcher(config.getSortProperty()).matches()) { // Verify that it is the right syntax of an argument that we get
			throw new IncorrectDataException("Invalid column name for Order By"+config.getSortProperty());
		}
		
		CSearchRequest reqSearch = new CSearchRequest();
		// This sets the shared user field, which buildRequestBeanCollectionFromDBObject reads for
		// the timezone and access control. It must be assigned before the beans are built.
		user = userObj;
		ContentInfo context = new ContentInfo();
		context.initialize((LoggedInUser)userObj);
		reqSearch.setContext( context );
		Util.setContentInfo( context );
		Search s = Search.getSearch( "request" );

		s.setBucketSize(config.getLimit());
		// Buckets are 1-based. Offset 20 with limit 10 gives bucket 3. Limit must not be 0, or the
		// division throws ArithmeticException.
		s.setBucketNum(config.getOffset()/config.getLimit()+1);
		if ( config.getSortProperty() != null ) {
			String sortDir = config.getSortDir() == null ? "" : String.valueOf(config.getSortDir()).trim();
			// The direction is also spliced into ORDER BY, so only empty, asc or desc in all-lower
			// or all-upper case gets through. "Asc" is rejected.
			if (!sortDirection.matcher(sortDir).matches()) { // Only ascending or descending order is accepted
				throw new IncorrectDataException("Invalid sort direction for Order By"+sortDir);
			}
			String sortColumn = config.getSortProperty();
			// Each comma gets the direction before it and the end gets it too, so every column
			// sorts the same way. For example "requestForUserLastName, requestForUserFirstName,
			// r.req_for_user_id" with "desc" becomes "requestForUserLastName desc,
			// requestForUserFirstName desc, r.req_for_user_id desc".
			sortColumn = sortColumn.replaceAll(",", " "+sortDir+",");
			s.setOrderBy( sortColumn+" "+sortDir );
		}
		
		if ( searchType == null || searchType.trim().length() < 0 ) {
			searchType = "standard";
		}
		s.put( "searchType", searchType );
		reqList = reqSearch.requestSearch(s, queryString, ignoreProps, ignoreUserAccess);
		// The total comes from the search itself so the UI can page through all matches, not just
		// this bucket.
		config.setMaxRecords(s.getTotalCount());
		
		requestsList = buildRequestBeanCollectionFromDBObject(reqList, config, ignoreProps, searchListType);			
		return requestsList;
	}

	/**
	 * The paging config can be inserted with custom values from UI. Hence validations are done in UI, 
	 * which is done here
	 * @throws IncorrectDataException 
	 */
	private void verifypagingConfig(PagingConfig config, int totalRecords) throws IncorrectDataException {
		// This steps back one page when the offset has run past the end. Offset 20, limit 10 with
		// 20 records gives offset 10.
		if (totalRecords > 0 && config.getOffset() >= totalRecords) { // Fix for offset being not adjusted after items have been deleted
			config.setOffset(config.getOffset() - config.getLimit());
		}
		// Sort keys containing "form" or "rpa" (such as "rpa2.status") fall back to "id", which
		// also passes the pattern check below.
		if (config.getSortProperty() == null || config.getSortProperty().contains("form") ||  config.getSortProperty().contains("rpa")) {// Formvalue/pending action search is done without getting the form value so send it back
			log.warn("Invalid Sort Column has been set" +config.getSortProperty());
			config.setSortProperty("id"); // Default its to set to id
			log.debug("updated with default column : id");
		}
		if (!fields.matcher(config.getSortProperty()).matches()) { // Verify that it is the right syntax of an argument that we get
			throw new IncorrectDataException("Invalid column name for Order By"+config.getSortProperty());
		}
	}		
		
}
