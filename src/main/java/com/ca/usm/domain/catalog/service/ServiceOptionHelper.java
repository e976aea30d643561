/*
 * Static helpers that read and maintain service options, which are stored as cells of
 * usm_rate_definition inside a rate plan, along with their links to policies and rule actions.
 * Most methods bind their arguments to one SQL constant, run it through an IDataSource, and turn
 * the first or every result row into an id, a Hashtable or a list, returning -1 or null when
 * nothing matches. Some methods build on others: findPoliciesByRatePlanItemIDs resolves an option
 * id and then reads its policies. removeOptionLinks deletes policy and action links through DAOs,
 * publishes removal messages via removeActionLink and commits. The class holds no state between
 * calls beyond the logger and the SQL strings.
 */
package com.ca.usm.domain.catalog.service;

import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.RatePlanDefinition;
import com.ca.usm.billing.ServiceManager.ServiceOptionActionLink;
import com.ca.usm.billing.ServiceManager.ServiceOptionPolicyLink;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.model.ServiceOption;
import com.ca.usm.ruleEngine.RuleOperations;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceOptionHelper {
	private static final Log log = LogFactory.getLog(ServiceOptionHelper.class);
	
	/**
	 * Only active cells (status = 1) are considered, so the next row is one past the highest
	 * active row of the plan.
	 */
	private static final String FIND_NEXT_ROW_FOR_RATEPLAN = "select max(rate_row)+1 as next_row from usm_rate_definition where rate_plan_id = ? and status = 1";
	/**
	 * Restricting to rate_col = 0 matches one cell per row, so a row with many columns still
	 * yields a single hit.
	 */
	private static final String FIND_SAME_ROW_FOR_RATEPLAN = "select rate_row from usm_rate_definition where rate_plan_id = ? and status = 1 and rate_row = ? and rate_col = 0";	
	
	public static final int USE_LOCAL_ONLY = 1;
	public static final int USE_GLOBAL_ONLY = 2;
	public static final int USE_GLOBAL_AND_LOCAL_ONLY = 0;
	
	
	private static final String FIND_RATEITEM_SERVIEOPTION_ID_BY_ROW = "select service_option_id from usm_rate_definition where rate_plan_id = ? and rate_row = ? and status = 1"; 
	
	private static final String FIND_POLICIES_BY_OPTION_ID = 	"select b.policy_id,b.policy_name from usm_link_option_policy a,usm_policy_entities b where a.service_option_id =? and b.policy_id = a.policy_id";
	
	private static final String FIND_POLICY_NAME_STATUS_BY_OPTION_ID = 	"select b.policy_id,b.policy_name,b.policy_status from usm_link_option_policy a,usm_policy_entities b where a.service_option_id =? and b.policy_id = a.policy_id";
	
	/**
	 * Neither this query nor the next filters on status, so inactive definitions can match too.
	 */
	private static final String FIND_OPTION_ID_BY_RATEPLANITEMID = 	"select service_option_id from usm_rate_definition where rate_plan_id = ? and item_id=?";
	private static final String FIND_OPTION_ID_BY_RATEPLANITEMID_IGNORE_STATUS = 	"select service_option_id from usm_rate_definition where rate_plan_id = ? and item_id=?";
	private static final String FIND_OPTION_ID_BY_ITEMID = "select service_option_id from usm_rate_definition where item_id=? and status = 1";
	/**
	 * base_id is the item_id this definition derives from; findTopBaseOptionIdByRPItemID follows
	 * it upward.
	 */
	private static final String FIND_TOP_BASE_OPTION_ID_BY_ITEM_ID = "select base_id, service_option_id from usm_rate_definition where item_id=? and status = 1";
	
	
	private static final String FIND_OPTION_INFO_BY_ID = 	"select a.item_text,a.rate_row,b.rate_plan_id,b.rate_plan_name,b.domain from usm_rate_definition a,usm_rate_plan b where service_option_id = ? and a.status=1 and a.rate_col =0 and a.rate_plan_id = b.rate_plan_id";
	
	private static final String FIND_ACTION_BY_OPTION_ID = 	"select b.display_name,b.rule_action_id from usm_link_option_ruleaction a, usm_rule_action b where a.rule_action_id = b.rule_action_id and a.service_option_id = ?";
	
	/**
	 * The subquery collects the parent option's item ids in the parent plan. The outer query
	 * returns the distinct options of the child plan whose base_id points at one of those items.
	 * Placeholders are bound in order: parent plan, parent option, child plan.
	 */
	private static final String FIND_CHILD_OPTION_ID_BY_PARENT_OPTION_ID = "select distinct a.service_option_id from usm_rate_definition a, "
		+ "(select item_id from usm_rate_definition where rate_plan_id = ? and service_option_id = ?) b " 
		+ "where a.rate_plan_id = ? and a.base_id = b.item_id";	
	
	
	
	/**
	 * Returns optionRow when that row already exists in the plan, and otherwise the next free row.
	 * For example, with active rows 1 to 4, optionRow 3 gives 3 and optionRow 7 gives 5. If
	 * neither query returns a row, the result stays 1.
	 */
	public static int findOptionRateRowNumber(IDataSource db, int ratePlanId, int optionRow) throws Exception {
		//see if the option exists, if yes return the current row, if not, return the largest row +1
		int rateRow = 1; //min row no
		// Arguments are bound in placeholder order: rate plan id first, then row.
		Iterator<?> itr = db.executeQuery(FIND_SAME_ROW_FOR_RATEPLAN, Arrays.asList(ratePlanId, optionRow));
		if (itr.hasNext()) {
			DBObject obj = (DBObject)itr.next();
			if (obj != null) {
				rateRow = obj.getInteger("rate_row", 1);
			}
		} else {
			itr = db.executeQuery(FIND_NEXT_ROW_FOR_RATEPLAN, ratePlanId);
			if (itr.hasNext()) {
				DBObject obj = (DBObject)itr.next();
				if (obj != null) {
					rateRow = obj.getInteger("next_row", 1);
				}
			}				
		}
		return rateRow;
	}

	
	/**
	 * Any active cell in the row can match and the query has no ORDER BY, so the first returned
	 * cell decides the id. The result is -1 when the row has no active cells.
	 */
	public static int findRateItemServiceOptionIdByRow (IDataSource db, int ratePlanId, int riRowNo) throws Exception {
		int soId = -1; 
		Iterator<?> i = db.executeQuery(FIND_RATEITEM_SERVIEOPTION_ID_BY_ROW, Arrays.asList(ratePlanId,riRowNo));
		if (i.hasNext()) {
			soId = ((DBObject)i.next()).getInteger("service_option_id", -1);
		}
		return soId;
	}
	


	/**
	 * Builds a map from policy id to policy name. A repeated policy id keeps only the last name
	 * read, and missing columns are stored as empty strings.
	 */
	public static Hashtable<String, String> getPolicyInfoforServiceOptionID(IDataSource db, int serviceoptionId) throws Exception {
		String pid = "";
		String pname = "";
		
		Hashtable<String, String> ht = new Hashtable<String, String>();
		
		Iterator<IDataObject> i = db.executeQuery(FIND_POLICIES_BY_OPTION_ID, Arrays.asList(serviceoptionId));
		while (i.hasNext()) {
			IDataObject obj = i.next();
			pid = obj.getString("policy_id", "");
			pname = obj.getString("policy_name", "");
			ht.put(pid, pname);
		}
		return ht;
	}

	/**
	 * Each policy id maps to a one-entry TreeMap of name to status. A missing status is stored as
	 * 0, and a repeated id keeps the last row read.
	 */
	public static Hashtable<String, TreeMap<String, Integer>> getPolicyNameStatusforServiceOptionID (IDataSource db, int serviceoptionId) throws Exception {
		String pid = "";
		String pname = "";
		int pstatus = 0;
		
		Hashtable<String, TreeMap<String, Integer>> ht = new Hashtable<String, TreeMap<String, Integer>>();
		
		Iterator<IDataObject> i = db.executeQuery(FIND_POLICY_NAME_STATUS_BY_OPTION_ID, Arrays.asList(serviceoptionId));
		while (i.hasNext()) {
			IDataObject obj = i.next();
			pid = obj.getString("policy_id", "");
			pname = obj.getString("policy_name", "");
			pstatus = obj.getInteger("policy_status", 0);
			
			TreeMap<String, Integer> policyValues = new TreeMap<String, Integer>();
			policyValues.put(pname, pstatus);
			
			ht.put(pid, policyValues);
			
		}
		return ht;
	}
	
	/**
	 * Returns the first matching option id or -1. Because the query has no status filter, inactive
	 * definitions are included.
	 */
	public static int findServiceOptionIdByRPItemID (IDataSource db, int ratePlanId, int itemId) throws Exception {
		int soId = -1; 
		Iterator<?> i = db.executeQuery(FIND_OPTION_ID_BY_RATEPLANITEMID, Arrays.asList(ratePlanId,itemId));
		if (i.hasNext()) {
			soId = ((DBObject)i.next()).getInteger("service_option_id", -1);
		}
		return soId;
	}
	
	public static int findServiceOptionIdByRPItemIDIgnoreStatus (IDataSource db, int ratePlanId, int itemId) throws Exception {
		int soId = -1; 
		Iterator<?> i = db.executeQuery(FIND_OPTION_ID_BY_RATEPLANITEMID_IGNORE_STATUS, Arrays.asList(ratePlanId,itemId));
		if (i.hasNext()) {
			soId = ((DBObject)i.next()).getInteger("service_option_id", -1);
		}
		return soId;
	}

	
	/**
	 * Overload without a rate plan: searches active definitions of the item in every plan and
	 * takes the first row returned.
	 */
	public static int findServiceOptionIdByRPItemID (IDataSource db, int itemId) throws Exception {
		int soId = -1; 
		Iterator<?> i = db.executeQuery(FIND_OPTION_ID_BY_ITEMID, itemId);
		if (i.hasNext()) {
			soId = ((DBObject)i.next()).getInteger("service_option_id", -1);
		}
		return soId;
	}
	
	/**
	 * Recursively finds the top oldest base option id for an item.
	 */
	public static int findTopBaseOptionIdByRPItemID (IDataSource db, int itemId) throws Exception {
		// The result is -1 when any item along the chain has no active definition.
		int soId = -1; 
		int baseId = -1;
		Iterator<?> i = db.executeQuery(FIND_TOP_BASE_OPTION_ID_BY_ITEM_ID, itemId);
		if (i.hasNext()) {
			DBObject obj = ((DBObject)i.next());
			// Recursion continues until a row's base_id is -1, and that row's option id is
			// returned. For example, item 30 with base 20, and item 20 with base -1 and option 7,
			// gives 7.
			baseId = obj.getInteger("base_id"); 
			soId = obj.getInteger("service_option_id", -1);
			if (baseId != -1) {
			    soId = findTopBaseOptionIdByRPItemID(db, baseId);
			}
		}
		return soId;
	}	
	
	/**
	 * Uses the status-ignoring lookup so that policies of an inactive definition are still found.
	 * The list follows the Hashtable's key enumeration order, not the query order, and is empty
	 * when no option matches.
	 */
	public static List<String> findPoliciesByRatePlanItemIDs (IDataSource db, int ratePlanId, int itemId) throws Exception{
		List<String> policyIds = new ArrayList<String>();
		
		int serviceOptionId = findServiceOptionIdByRPItemIDIgnoreStatus(db, ratePlanId, itemId);
		
		if (serviceOptionId != -1) {
			Hashtable<String, String> ht = getPolicyInfoforServiceOptionID(db, serviceOptionId);
			
			Enumeration<String> e = ht.keys();
			while(e.hasMoreElements()){
				policyIds.add(e.nextElement());
				
			}
		}
		
		return policyIds;	
		
	}
	
	/**
	 * Reads the column-0 active cell of the option and its plan. Returns null when no row is
	 * found, so callers must check for null before reading keys.
	 */
	public static Hashtable<String, String> getServiceOptionInformation(IDataSource db, int optionId) throws Exception {
		Iterator<IDataObject> i = db.executeQuery(FIND_OPTION_INFO_BY_ID, Arrays.asList(optionId));
		if (i.hasNext()) {
			Hashtable<String, String> ht = new Hashtable<String, String>();
			// A marker entry is stored under an empty-string key alongside the named fields.
			ht.put("", "serviceoption");
			IDataObject obj = i.next();
			ht.put("optionId", String.valueOf(optionId));
			ht.put("optionName", obj.getString("item_text", ""));
			ht.put("optionRow", obj.getString("rate_row", ""));
			ht.put("rateplanId", obj.getString("rate_plan_id", ""));
			ht.put("rateplanName", obj.getString("rate_plan_name", ""));
			ht.put("rateplanDomain", obj.getString("domain", ""));
			return ht;
		}
		return null; //record not found
	}	
	

	/**
	 * Maps rule action id to display name; a repeated id keeps the last name read.
	 */
	public static Hashtable<String, String> getActionForServiceOptionID(IDataSource db, int serviceoptionId) throws Exception {
		String aname = "";
		String aid = "";
		
		
		Hashtable<String, String> ht = new Hashtable<String, String>();
		Iterator<IDataObject> i = db.executeQuery(FIND_ACTION_BY_OPTION_ID, Arrays.asList(serviceoptionId));
		while (i.hasNext()) {
			IDataObject obj = i.next();
			aid = obj.getString("rule_action_id", "");
			aname = obj.getString("display_name", "");
			ht.put(aid, aname);
		}		
		return ht;
	}

	/**
	 * Returns the raw iterator, so the caller consumes the rows; see the query for how children
	 * are matched.
	 */
	public static Iterator<IDataObject> getInheritedOptionIdByRatePlanIDParentOptionId(IDataSource db, int parentRatePlanId, int parentOptionId, int childRatePlanId) throws Exception {
		return db.executeQuery(FIND_CHILD_OPTION_ID_BY_PARENT_OPTION_ID, parentRatePlanId, parentOptionId, childRatePlanId);
	}	


	
	/**
	 * Walks depth first and adds each option before its descendants, so A with child B with child
	 * C gives [A, B, C]. allDescendants is filled in place and also returned. Nothing is
	 * deduplicated, so an option reached twice is added twice.
	 */
	public static List<ServiceOption> getAllInheritedServiceOptions (ServiceOption.Dao dao, List<ServiceOption> allDescendants, List<ServiceOption> childeren) throws Exception {
		
		for (ServiceOption kid : childeren) {
			List<ServiceOption> lKids = dao.getAllFirstChildren(kid.getId());
			if (lKids.size() > 0) {
				allDescendants.add(kid);
				allDescendants = getAllInheritedServiceOptions(dao, allDescendants,lKids );
			} else {
				allDescendants.add(kid);
			}
		}
		return allDescendants;
	}	
	
	
	/**
	 * Publishes the action message for this serviceOptionId depending on the action status
	 * @param actionStatus
	 * @param db
	 * @param actionID
	 * @param soID
	 * @param ruleOperations
	 */
	public static void addJMSSubscriberToOption (String actionStatus, IDataSource db, String actionID, int soID, RuleOperations ruleOperations) 
	throws Exception {
		// When no status is given, it is read from the stored action. db must be a CommonDB
		// because of the cast.
		if (Util.isEmpty(actionStatus))
		    actionStatus = ruleOperations.getAction((CommonDB)db, actionID).getString("status",""); 
		// An enabled action publishes with code 1 and a disabled one with code 3; any other status
		// publishes nothing.
		if (actionStatus.equals(String.valueOf(RuleOperations.RuleActionStatusValue.ST_RULE_ACTION_ENABLED.getStatusValue())))
		{
			ruleOperations.publishActionMessage((CommonDB)db, actionID, 1, String.valueOf(soID)); 
		}
		//Remove the option based action for Disabled JMS Actions
		if (actionStatus.equals(String.valueOf(RuleOperations.RuleActionStatusValue.ST_RULE_ACTION_DISABLED.getStatusValue())))
		{
			ruleOperations.publishActionMessage((CommonDB)db, actionID, 3, String.valueOf(soID));	
		}
	}
	
	
	/**
	 * This api will remove all the policy links and JMS links of an option
	 * @param serviceOptionId
	 * @throws Exception 
	 */
	public static void removeOptionLinks(int serviceOptionId, boolean forceJMSRemove) throws Exception
	{
		// Uses its own CommonDB rather than a caller-supplied source. A single commit at the end
		// covers every delete made below.
		IDataSource db = CommonDB.getDB();
		ServiceOptionPolicyLink.Dao dao = db.buildDao(ServiceOptionPolicyLink.Dao.class);
		//1. remove all the policy links for this option
		List<ServiceOptionPolicyLink> policyList = dao.getPoliciesForServiceOption(serviceOptionId);
		// Deletes each policy link found for the option, one call per policy.
		for (int i=0; i<policyList.size(); i++) {
			ServiceOptionPolicyLink obj = policyList.get(i);
			//delete the link if exist
			dao.deleteLinkFromServiceOption(serviceOptionId, obj.getPolicyId());
		}
		// 2. Remove the JMS links from this option
		ServiceOptionActionLink.Dao daoAction = db.buildDao(ServiceOptionActionLink.Dao.class);
		List<ServiceOptionActionLink> actionList = daoAction.getActionsForServiceOption(serviceOptionId);
		// One RuleOperations instance is shared by all action removals in the loop.
		RuleOperations ruleOperations = new RuleOperations();
		for (int i=0; i<actionList.size(); i++) {
			ServiceOptionActionLink obj = actionList.get(i);
			// Each link is rechecked before removal, so it is deleted and published only if it
			// still exists at that point.
			String action = obj.getActionId();
			//Remove the action link only if it still exists
			if (daoAction.existsServiceOptionRuleAction(action, serviceOptionId).size()>0)
			{
				removeActionLink(db, daoAction, action, serviceOptionId, ruleOperations, forceJMSRemove);
			}
		}
		// If any earlier step throws, this commit is never reached.
		db.commit();
	}


	/**
	 * Deletes the link and, only when forceJMSRemove is set, publishes the removal message with
	 * code 3. It does not commit; removeOptionLinks commits after calling it.
	 */
	public static void removeActionLink(IDataSource db, ServiceOptionActionLink.Dao dao, String actionID, int soID, RuleOperations ruleOperations, boolean forceJMSRemove)
	{
		//remove the link to action
		dao.deleteLinkFromServiceOption(soID, actionID);
		if (forceJMSRemove)
		{
			ruleOperations.publishActionMessage((CommonDB)db, actionID, 3, String.valueOf(soID));	
		}
	}
	
	/**
	 * Update the given row with a new row number
	 * assumed this will work for any rate item row, not necessarily Row 1
	 * 
	 * @param db
	 * @param rpd
	 * @param oldRow
	 * @param newRow
	 * @throws Exception
	 */
	public static boolean updateRowNumber(CommonDB db, RatePlanDefinition rpd, int oldRow, int newRow) throws Exception 
	{
		log.info("updateRowNumber oldRow=" + oldRow + "newRow" + newRow);
		boolean retVal = false;
		// Rate items for the old row come from the in-memory plan definition. A null result skips
		// the update and returns false.
		Vector<RateItem> rateItems = rpd.getRateItemsByRow(oldRow);
		String itemIDsQuery = "";
		if (rateItems != null)
		{
			// first get the list of item id's that belong to the old "parent"
			List<Integer> subs = new ArrayList<Integer>();
			// newRow goes first because the first placeholder is rate_row = ?. Item ids follow in
			// the same order as the "?" marks in the IN list. For example, items 11 and 12 give
			// parameters [newRow, 11, 12] and "in (?,?)". Null items add neither a parameter nor a
			// placeholder.
			subs.add(newRow);
			for (int i = 0; i < rateItems.size(); i++)
			{
				RateItem ri = rateItems.get(i);
				if (ri != null)
				{
					subs.add(rateItems.get(i).getItemID());
					itemIDsQuery += ((itemIDsQuery.length() > 0) ? "," : "") + "?";

				}
			}
			
			String updateQuery = "update usm_rate_definition set rate_row = ? where item_id in ("+itemIDsQuery+")";
			// Every definition with a listed item_id is moved, whatever its status or plan.
			db.executeUpdate(updateQuery, subs);
			// true only means the update ran; the number of rows changed is not checked.
			retVal = true;

		}
		return retVal;
	}
	
}
