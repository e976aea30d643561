/*
 * Builds and runs a SQL search over service requests for a content plugin, returning the search
 * state together with the matching rows. searchRequest fills a Vector in a fixed order (domain
 * info, a flags table, additional info, the Search object, then the rows), and calls requestSearch
 * to produce the rows. requestSearch splits the '!'-separated criteria and sends each part to the
 * first buildSubQuery type whose table prefix it matches; stuck-request parts go to
 * buildStuckRequestQry, and anything else becomes a generic Search filter. It then wraps the
 * Search criteria step by step, adds user access through addUserAccessCriteria, sets the SQL and
 * filters the selected rows. The parameter list subs is shared throughout, so values must be
 * appended in the same order as their placeholders appear in the final criteria.
 */
package com.ca.usm.billing.ContentEngine;

import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.common.Search;
import com.ca.usm.common.Tenant;
import com.ca.usm.contentInterface.ContentInfo;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.UserHelper;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Content plugin that lists the requests matching a search criteria.
 */
public class CSearchRequest extends BillingContentPlugin {
	private static final Log log = LogFactory.getLog(CSearchRequest.class);
	/**
	 * Sub-query type codes passed to buildSubQuery. Each code selects one criterion prefix and one
	 * of the SUBQRY_ templates below.
	 */
	private static final int TYPE_SUBQRY_REQUEST_PENDING_ACTION = 1;
	private static final int TYPE_SUBQRY_REQUEST_STATUS = 2;
	private static final int TYPE_SUBQRY_REQUEST_SUBSCRIPTIONS = 3;
	private static final int TYPE_SUBQRY_OFFERING_SUBSCRIPTIONS = 4;
	private static final int TYPE_SUBQRY_RATE_PLAN = 5;
	private static final int TYPE_SUBQRY_RATE_DEFINITION = 6;
 
	@SuppressWarnings("unchecked")
	private IDataObject getAdditionalDomainInfo(String domainId) {
		log.debug("getting Additional Information for domain:"+domainId);
	
		IDataObject ncAdditionalInfo = new DBObject("AdditionalInfo");
		ncAdditionalInfo.put("authenticate", 0);
		ncAdditionalInfo.put("result", 0);
		try {
			Tenant tentObj = TenantHelper.getTenant(domainId);
			ncAdditionalInfo.put("domainid", domainId);
			ncAdditionalInfo.put("domainname", tentObj.getTenantName());
			ncAdditionalInfo.put("domaintype", tentObj.getDomainType());
			ncAdditionalInfo.put("authenticate", 0);
			ncAdditionalInfo.put("result", 0);
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		
		
		return ncAdditionalInfo;
	}

	static String JOIN_STUCK_REQUEST = " left join usm_vw_stuck_request_distinct stkr on RTRIM(cast(r.request_id as nchar(30))) = stkr.request_id ";
	static String REQUEST_JOIN_FORM_VALUES = " from usm_request r left join (select request_id, value from usm_request_value where name = 'gl_code') formGLCode on r.request_id = formGLCode.request_id left join (select request_id, value from usm_request_value where name = 'comments') formComments on r.request_id = formComments.request_id left join (select request_id, value from usm_request_value where name = 'cost_center') formCostCenter on r.request_id = formCostCenter.request_id left join (select request_id, value from usm_request_value where name = 'project') formProject on r.request_id = formProject.request_id left join (select request_id, value from usm_request_value where name = 'authorization_number') formAuthNo on r.request_id = formAuthNo.request_id";
	/**
	 * requestSearch assigns this field a new value before using it; the new value also joins
	 * ca_contact as usr and usr2.
	 */
	static String JOIN_FROM_CA_CONTACT_USM_ACCOUNT = 
			" left join usm_account acc1 on r.req_for_account_id = acc1.account_id " +
			"left join usm_account acc2 on r.req_by_account_id = acc2.account_id ";
	/**
	 * Comma join, so no ON clause. The tenant link comes from the r.domain=ute.tenant_id condition
	 * that requestSearch puts into the criteria.
	 */
	static String JOIN_TENANT = ", usm_tenant_ext ute ";
	/**
	 * Derived table reqtags groups each request's subscription-detail statuses, mapping 0, or null
	 * from the left join with no detail row, to 100. It flags 'true' when more than one distinct
	 * status remains. Example: details with statuses 2, 2 and 4 give groups 2 and 4, so the flag
	 * is 'true'. A request with no details gives the single group 100, so the flag is 'false'. It
	 * is linked by r.request_id = reqtags.request_id in the criteria.
	 */
	static String JOIN_FIND_CONTAINS_MIXED_STATUS = 
			", ( select grp_status.request_id,count(*) as status_cnt_by_request, CASE WHEN COUNT(DISTINCT grp_status.status) > 1 THEN 'true' ELSE 'false' END AS contains_mixed_status " +
				"from " +
				"( SELECT a.request_id, CASE WHEN (b.status=0  OR b.status IS NULL) then 100 ELSE b.status END as status, COUNT(*) as cnt_by_status " +
					"FROM usm_request a left outer join usm_subscription_detail b on a.request_id=b.request_id " +
					"GROUP BY a.request_id, b.status " +
				") grp_status " +
				"where grp_status.status <> 0 " +
				"group by grp_status.request_id " +
			") reqtags ";
	
	private void joinBuildQuery(StringBuilder selectFields, StringBuilder selectFrom, String inputCriteria,
			HashMap<String, Boolean> joinedTBL) {
		
	}
	
	//sub query command defination
	static String SUBQRY_REQUEST_PENDING_ACTION = " r.request_id in (select distinct rpa2.request_id from usm_request_pending_action rpa2 ";
	static String SUBQRY_REQUEST_STATUS = " r.request_id in (select distinct reqstatus.request_id from usm_request_status reqstatus ";
	static String SUBQRY_SUBSCRIPTION = " r.request_id in (select distinct usd.request_id from usm_subscription_detail usd ";
	static String SUBQRY_OFFERING_SUBSCRIPTION = " r.request_id in (select distinct d.request_id from ( select b.request_id from usm_offering o, usm_subscription_detail b";
	static String SUBQRY_RATE_PLAN = " r.request_id in (select distinct d.request_id from (select b.request_id from usm_rate_plan urp, usm_subscription_detail b";
	static String SUBQRY_RATE_DEF =" r.request_id in (select distinct d.request_id from (select b.request_id from usm_rate_definition urd, usm_subscription_detail b";
	
	/**
	 * Returns a null or blank operator unchanged and a trimmed "and"/"or" in its original case.
	 * Any other word becomes "and". Example: " OR " gives "OR", and "xor" gives "and".
	 */
	private static String toConditionalOperator(String operator) {
		if (operator == null || operator.trim().length() == 0) {
			return operator;
		}
		String op = operator.trim();
		if (op.equalsIgnoreCase("and") || op.equalsIgnoreCase("or")) {
			return op;
		}
		return "and";
	}

	/**
	 * Returns true only when the criterion starts with the prefix tied to qryType. In that case
	 * the template is written into selectFrom once, on the first match only, and the condition
	 * from Search.getCondition is merged into selectWhere. getCondition receives subs so its bound
	 * values follow the order of the conditions. A match counts even when the condition is null,
	 * so the criterion never reaches the generic filter.
	 */
	private boolean buildSubQuery(int qryType, StringBuilder selectFields,
			StringBuilder selectFrom, StringBuilder selectWhere, String inputCriteria,
			HashMap<String, String> fieldTypes, TimeZone tz, List<Object> subs, boolean escapedArgsFlag) throws Exception
	{
		
		boolean isMatched = false;
		// As used here, sub-argument 3 holds a conditional operator and sub-argument 4 holds
		// parenthesis markers. Only the pending-action branch reads either of them.
		Vector<String> subArgs = Util.getSubArgs(inputCriteria);
		String conditionalOperator = "and";
		
		
		switch (qryType) {
		case TYPE_SUBQRY_REQUEST_PENDING_ACTION:
			// Only this branch honours a per-criterion conditional operator and grouping markers,
			// and only it passes escapedArgsFlag to getCondition. The other branches always join
			// with "and".
			if (inputCriteria.startsWith("rpa2."))
			{
				if(null != subArgs && subArgs.size() >= 4) {
					conditionalOperator = toConditionalOperator(subArgs.get(3));
				}else {
					conditionalOperator = "and";
				}
				if (selectFrom.length() < 1)
				{
					selectFrom.append(SUBQRY_REQUEST_PENDING_ACTION);
				}
				String sCond = Search.getCondition(subArgs, fieldTypes, tz, dbHandle(), subs, escapedArgsFlag);

				if (sCond != null){
					
					//added to make Group_Id's search case insensitive.
					sCond = sCond.replaceAll("rpa2.group_id in", "LOWER(rpa2.group_id) in");
					
					// Each 'L' in the fifth sub-argument opens one parenthesis before the
					// condition, and each 'R' closes one after it. Example: "LL" writes two " ( "
					// first. The contains test is case-sensitive, but once it passes, counting is
					// done on the uppercased text.
					if(subArgs.size() == 5 && (subArgs.get(4).contains("L"))) {
						char chr[] = subArgs.get(4).toUpperCase().toCharArray();
						for(int j=0;j< chr.length; j++) {
							if(chr[j] == 'L') {
								selectWhere.append(" ( ");
							}
						}
					}
					// With five sub-arguments the condition and its trailing operator are appended
					// without wrapping. The operator joins the condition to the next
					// pending-action condition, and the L/R markers alone decide the grouping.
					if(subArgs.size() == 5) {
						selectWhere.append(sCond);
						if(!Util.isEmpty(conditionalOperator)) {
							selectWhere.append(" " + conditionalOperator + " " );
						}
					} else if (selectWhere.length() > 0) {
						// Otherwise the existing text is wrapped before joining. Example: "A"
						// followed by "B" with "or" gives "(A) or B"; an empty operator falls back
						// to "and".
						selectWhere.insert(0, "(").append(") "+(Util.isEmpty(conditionalOperator) ? "and" : conditionalOperator)+" ").append(
							sCond);
					} else {
						selectWhere.append(sCond);
					}
					
					if(subArgs.size() == 5 && (subArgs.get(4).contains("R"))) {
						char chr[] = subArgs.get(4).toUpperCase().toCharArray();
						for(int j=0;j< chr.length; j++) {
							if(chr[j] == 'R') {
								selectWhere.append(" ) ");
							}
						}
					}
					
					
				}

				isMatched = true;
			}
			break;
			
		// Same pattern as the pending-action case, but always joined with "and", without grouping
		// markers and without the escaping flag.
		case TYPE_SUBQRY_REQUEST_STATUS:
			if (inputCriteria.startsWith("reqstatus.")){
				if (selectFrom.length() < 1)
				{
					selectFrom.append(SUBQRY_REQUEST_STATUS);
				}
				String sCond = Search.getCondition(subArgs, fieldTypes, tz, dbHandle(), subs);

				if (sCond != null)
					if (selectWhere.length() > 0) {
						selectWhere.insert(0, "(").append(") "+conditionalOperator+" ").append(
								sCond);
					} else {
						selectWhere.append(sCond);
					}

				isMatched = true;
			}
			break;
			
		case TYPE_SUBQRY_REQUEST_SUBSCRIPTIONS:
			if (inputCriteria.startsWith("usd.")){
				if (selectFrom.length() < 1)
				{
					selectFrom.append(SUBQRY_SUBSCRIPTION);
				}
				String sCond = Search.getCondition(subArgs, fieldTypes, tz, dbHandle(), subs);

				if (sCond != null)
					if (selectWhere.length() > 0) {
						selectWhere.insert(0, "(").append(") "+conditionalOperator+" ").append(
								sCond);
					} else {
						selectWhere.append(sCond);
					}

				isMatched = true;
			}			
			break;
			
		// The where builders for this case and the next two start with the default join
		// conditions. The first match therefore yields, for example, "(o.offering_id=b.offering_id
		// and b.request_id is not null) and <cond>".
		case TYPE_SUBQRY_OFFERING_SUBSCRIPTIONS:
			if (inputCriteria.startsWith("o.")){
				
				if (selectFrom.length() < 1)
				{
					selectFrom.append(SUBQRY_OFFERING_SUBSCRIPTION);
				}
				String sCond = Search.getCondition(subArgs, fieldTypes, tz, dbHandle(), subs);

				if (sCond != null)
					if (selectWhere.length() > 0) {
						selectWhere.insert(0, "(").append(") "+conditionalOperator+" ").append(
								sCond);
					} else {
						selectWhere.append(sCond);
					}

				isMatched = true;
			}
			
			break;
			
		case TYPE_SUBQRY_RATE_PLAN:
					
			if (inputCriteria.startsWith("urp.")){
				
				if (selectFrom.length() < 1)
				{
					selectFrom.append(SUBQRY_RATE_PLAN);
				}
				String sCond = Search.getCondition(subArgs, fieldTypes, tz, dbHandle(), subs);

				if (sCond != null)
					if (selectWhere.length() > 0) {
						selectWhere.insert(0, "(").append(") "+conditionalOperator+" ").append(
								sCond);
					} else {
						selectWhere.append(sCond);
					}

				isMatched = true;
			}
			break;
			
		case TYPE_SUBQRY_RATE_DEFINITION:

			if (inputCriteria.startsWith("urd.")){
				
				if (selectFrom.length() < 1)
				{
					selectFrom.append(SUBQRY_RATE_DEF);
				}
				String sCond = Search.getCondition(subArgs, fieldTypes, tz, dbHandle(), subs);

				if (sCond != null)
					if (selectWhere.length() > 0) {
						selectWhere.insert(0, "(").append(") " + conditionalOperator + " ").append(
								sCond);
					} else {
						selectWhere.append(sCond);
					}

				isMatched = true;
			}

			break;
		
		default:
			break;
		}
		
		return isMatched;
	}


	
	/**
	 * Searches the requests for the given search node and criteria.
	 * <P>
	 * @param NspPath NSP Navigation
	 * @param ObjectID Node ID
	 * @param searchNodeID LocalNodeID
	 * @param domainId Domain ID
	 * @param bucketSize Page/Bucket Size
	 * @param bucketNumber Page/Bucket Number
	 * @param searchType	Search Type
	 * @param criteria			Filter Criteria
	 * @param returnParams	Return Parameters
	 * @param overRideFlag Over Ride Flag ( Y/N)
	 * @param countFlag do we need to count the total records fetched
	 * @return Object a Vector holding the domain info, additional info, the search and the results.
	 */
	public Object searchRequest(String NspPath, String ObjectID,
			String searchNodeID, String domainId, String bucketSize,
			String bucketNumber, String searchType, String criteria,
			String returnParams, String overRideFlag, String countFlag)
			throws Exception {
		// Passes "false" so the criteria arguments are not escaped.
		return searchRequest(NspPath, ObjectID, searchNodeID, domainId, bucketSize,
				bucketNumber, searchType, criteria, returnParams, overRideFlag, 
				countFlag, "false");
	}

	/**
	 * The Vector's positions are fixed: 0 domainInfo, 1 info, 2 aInfo, 3 the Search, 4 the result
	 * list. escapeCriteriaArgs and searchType must be non-null. bucketSize and bucketNumber must
	 * parse as ints, otherwise NumberFormatException is thrown.
	 */
	public Object searchRequest(String NspPath, String ObjectID,String searchNodeID,String domainId,
							  String bucketSize,String bucketNumber,String searchType,String criteria,
						      String returnParams,String overRideFlag , String countFlag, String escapeCriteriaArgs)
						      throws Exception
	{
		if (log.isTraceEnabled()) {
			log.trace("In search... ");
			log.trace("searchNodeID="+searchNodeID);
			log.trace("domain="+domainId);
			log.trace("bucketSize="+bucketSize);
			log.trace("bucketNumber="+bucketNumber);
			log.trace("searchType="+searchType);
			log.trace("criteria="+criteria);
			log.trace("returnParams="+returnParams);
			log.trace("overRideFlag="+overRideFlag);
			log.trace("countFlag="+countFlag);
			log.trace("escapeCriteriaArgs="+escapeCriteriaArgs);
		}
		
		boolean ecapedArgsFlag = false;
		if(escapeCriteriaArgs.equalsIgnoreCase("true"))
			ecapedArgsFlag = true;
		
		Vector<Object> content = new Vector<Object>();
		LoggedInUser userObj = getUserObj();

		// An empty or missing domain falls back to the current tenant's ID.
		if (domainId==null || domainId.length()==0)
		{
			domainId = getTenantObj().getTenantID();
		}

		IDataObject domainInfo = getAdditionalDomainInfo(domainId);
		// authenticate becomes 1 only when the user has access to the domain, while result is set
		// to 1 on every call here.
		if (userObj.hasDomainAccess(domainId))
			domainInfo.put("authenticate", 1);

		domainInfo.put("result",1);
		content.add(domainInfo);
		Hashtable<String, Boolean> info = new Hashtable<String, Boolean>();
		Hashtable<String, String> aInfo = new Hashtable<String, String>();

		// BEGIN-enable advance search
		BillingConfig bc = new BillingConfig();
        // Reads enable_request_search at service-provider level. The enable_advance_search key is
        // added only when that config object exists; the local default of true is never stored.
        BillingConfigObject billCfgObj = bc.getBillingConfigObject(
                 TenantHelper.getServiceProviderID(), "system", "enable_request_search");
		boolean defaultEnableAdvancesearch = true;
		if (billCfgObj != null) {
			defaultEnableAdvancesearch = billCfgObj.getValueAsBoolean();
			aInfo.put("enable_advance_search",  String.valueOf(defaultEnableAdvancesearch));
		}
		//END
		
		content.add(info);
		aInfo.put("", "AdditionalInfo");
		aInfo.put("domainid", domainId);
		aInfo.put("matchedCount", "-1");
		content.add(aInfo);

		Search s = Search.getSearch(searchNodeID);
		s.setBucketSize(Integer.parseInt(bucketSize));
		s.setBucketNum(Integer.parseInt(bucketNumber));

		// A blank search type becomes "standard".
		if (searchType.trim().length() <= 0){
			searchType = "standard";
		}
		s.put("searchtype", searchType);

		content.add(s);
		// Runs last, so the Search already placed in content carries the criteria, SQL and count
		// that requestSearch sets on it.
		List<DBObject> results = requestSearch(s,criteria,ecapedArgsFlag);
		
		content.add(results);
		return content;
	}
	
	
	/**
	 * Handles only exactly three sub-arguments: element 1 is parsed as an integer operator ID and
	 * element 2 is the value. Any other size or operator ID returns "", so the caller adds
	 * nothing. Example: operator 0 with "1" gives "(stkr.request_id is not null or
	 * r.status=5000)", and operator 5 with "1" gives the opposite clause. Operator 9 with "1,2"
	 * ORs both clauses; with any other value it behaves like operator 0.
	 */
	private String buildStuckRequestQry(String inputCriteria){
		Vector<String> subArgs = Util.getSubArgs(inputCriteria);
		String nullCondition = "";
		if (subArgs.size() == 3){
			int iOperId = Integer.parseInt(subArgs.elementAt(1));
			String sValue = subArgs.elementAt(2);
			switch(iOperId){
			
				case 0:
					nullCondition = (sValue.equals("1")) ? "(stkr.request_id is not null or r.status=5000)" : "(stkr.request_id is null and r.status!=5000)";
					break;
				
				case 5:
					nullCondition = (sValue.equals("1")) ? "(stkr.request_id is null and r.status!=5000)" : "(stkr.request_id is not null or r.status=5000)";
					break;
					
				case 9:
					nullCondition = (sValue.equals("1,2")) ? "((stkr.request_id is null and r.status!=5000) or (stkr.request_id is not null or r.status=5000))" : "";
					if (nullCondition.equals("")){
						nullCondition = (sValue.equals("1")) ? "(stkr.request_id is not null or r.status=5000)" : "(stkr.request_id is null and r.status!=5000)";
					}
					break;

				default:
					break;
			}; 
			
		} 
		return nullCondition;
	}
	

	/**
	 * This method prepares a list of fields available on the table usm_request
	 * @param ignoreProps ArrayList
	 * @param criteria String
	 * @return StringBuilder 
	 */
	public StringBuilder getSelectedFields(ArrayList<String> ignoreProps, String criteria) {
		
		// Both arguments are ignored here. A new builder is returned on each call because
		// requestSearch appends columns and the from clause to it.
		StringBuilder fields = new StringBuilder(SELECT_REQUEST_WITHOUT_FORM_VALUES);

		return fields;
	}
	public StringBuilder getRequestValuesJoin(ArrayList<String> ignoreProps, String criteria) {
		// A fresh from clause on each call, which requestSearch extends with joins.
		StringBuilder joinQuery = new StringBuilder(" from usm_request r ");
		
		return joinQuery;
	}
	
	/**
	 * When r.status is 5000, the status column reports status_old from the request's
	 * usm_request_status row with status 5000 and the highest request_status_id. Otherwise it
	 * reports r.status.
	 */
	static String SELECT_REQUEST_WITHOUT_FORM_VALUES = 
			"select "+
			"r.request_id,"+
			"r.name," +
			"CASE r.status WHEN 5000 then (select status_old  from usm_request_status where request_status_id=(select max(request_status_id) from usm_request_status where request_id=r.request_id and status=5000)) ELSE r.status END as status," +
			"r.created_date," +
			"r.modified_date," +
			"r.completion_date," +
			"r.desired_date," +
			"r.priority," +
			"r.req_for_user_id," +
			"r.req_by_user_id," +
			"r.domain," +
			"r.req_for_account_id," +
			"r.req_by_account_id";
	
	static String SELECT_REQUEST =
			"select "+
			"r.request_id,"+
			"r.name," +
			" r.status," +
			"r.created_date," +
			"r.modified_date," +
			"r.completion_date," +
			"r.desired_date," +
			"r.priority," +
			"r.req_for_user_id," +
			"r.req_by_user_id," +
			"r.domain," +
			"r.req_for_account_id," +
			"r.req_by_account_id," +
			"formGLCode.value as formGLCode," +
			"formComments.value as formComments," +
			"formCostCenter.value as formCostCenter," +
			"formProject.value as formProject," +
			"formAuthNo.value as formAuthNo";

	/**
	 * Applied only when the criteria text does not mention r.status.
	 */
	static String REQ_STATUS_FILTER = " r.status not in (0,101) ";
	static String FILTER_FOR_REMOVING_DUPLICATE_REQS_IN_JOIN_RESULT = "((case when r.req_by_uuid is not null and r.req_by_uuid = usr.contact_uuid and usr.inactive = 0 then 1 when r.req_by_uuid is null then 1 else 0 end =1 ) and  ( case when r.req_for_uuid is not null and usr2.inactive = 0  and r.req_for_uuid=usr2.contact_uuid then 1 when r.req_for_uuid is null then 1 else 0 end =1 ))";
	
	/**
	 * These overloads default to an empty ignoreProps, no argument escaping and user-access
	 * restriction applied.
	 */
	public List<DBObject> requestSearch(Search s, String criteria) throws Exception
	{
		return requestSearch(s, criteria, new ArrayList<String>(), false, false);
	}
	
	public List<DBObject> requestSearch(Search s, String criteria, boolean escapedArgsFlag) throws Exception
	{
		return requestSearch(s, criteria, new ArrayList<String>(), escapedArgsFlag, false);
	}
	
	public List<DBObject> requestSearch(Search s, String criteria, ArrayList<String> ignoreProps) throws Exception
	{
		return requestSearch(s, criteria, ignoreProps, false, false);
	}
	
	public List<DBObject> requestSearch(Search s, String criteria, ArrayList<String> ignoreProps, boolean ignoreUserAccess) throws Exception
	{
		return requestSearch(s, criteria, ignoreProps, false, ignoreUserAccess);
	}
	
	/**
	 * searches the requests matching the criteria, joined with the requesting users, accounts and tenant
	 * <P>
	 * @param s Search
	 * @param criteria criteria parts separated by '!'
	 * @return List<DBObject>  
	 * @throws Exception
	 */
	
	private List<DBObject> requestSearch(Search s, String criteria, ArrayList<String> ignoreProps, boolean escapedArgsFlag, boolean ignoreUserAccess) throws Exception
	{
		String req_by_user_InactiveCriteria = "";
		String req_for_user_InactiveCriteria = "";
		if (!( criteria.contains("usr.inactive") || criteria.contains("usr2.inactive") || criteria.contains("acc1.name") || criteria.contains("acc2.name")) ){
			 req_by_user_InactiveCriteria = "usr.inactive=0 and ";
			 req_for_user_InactiveCriteria = "usr2.inactive=0 and ";
		}
		
		StringBuilder selectFields = getSelectedFields(ignoreProps, criteria);
		StringBuilder selectFroms = getRequestValuesJoin(ignoreProps, criteria);
		// Placeholders are replaced before the split on '!'. In the user ID, backslashes are
		// doubled so replaceAll keeps them literal, and '!' becomes "#APOS#" so it cannot split
		// the criteria. Matcher.quoteReplacement does the same job for the tenant ID.
		criteria = criteria.replaceAll("\\$USERID\\$", getUserID().replace("\\", "\\\\").replace("!", "#APOS#"))
				.replaceAll("\\$BU\\$", Matcher.quoteReplacement(getTenantID()));

		final String[] criterias = criteria.split("!");
		final Vector<String> filter = new Vector<String>();

		// Column types handed to Search.getCondition for the sub-query columns.
		final HashMap<String, String> fieldType = new HashMap<String, String> ();
		fieldType.put("usd.request_id", "integer");
		fieldType.put("usd.offering_id", "integer");
		fieldType.put("usd.rate_plan_id", "integer");
		fieldType.put("usd.item_id", "integer");
		fieldType.put("usd.status", "enum");
		fieldType.put("rpa2.user_id", "string_unicode");
		fieldType.put("rpa2.modified_by", "string_unicode");
		fieldType.put("reqstatus.user_id", "string_unicode");
		fieldType.put("rpa2.status", "integer");
		fieldType.put("urd.category", "enum");
		fieldType.put("reqstatus.status", "enum");

		//get timezone info
		ContentInfo cinfo =	Util.getRequestContentInfo();
		// The time zone is taken from parameter 0 of the request content info and cast to
		// TimeZone.
		TimeZone m_tz = (TimeZone) cinfo.getParameter(0);
		s.setTimeZone(m_tz);
		
		// Each sub-query type gets its own from builder, where builder and parameter list. This
		// keeps each sub-query's bound values in placeholder order until they are merged into
		// subs.
		StringBuilder subQryFromPendingAction = new StringBuilder("");
		StringBuilder subQryWherePendingAction = new StringBuilder("");
		
		StringBuilder subQryFromReqStatus = new StringBuilder("");
		StringBuilder subQryWhereReqStatus = new StringBuilder("");
		
		StringBuilder subQryFromSubs = new StringBuilder("");
		StringBuilder subQryWhereSubs = new StringBuilder("");
		
		StringBuilder subQryFromOff = new StringBuilder("");
		
		StringBuilder subQryFromRP = new StringBuilder("");
		
		StringBuilder subQryFromRD = new StringBuilder("");
		
		//defaults where
		StringBuilder subQryWhereOff = new StringBuilder("o.offering_id=b.offering_id and b.request_id is not null");  
		StringBuilder subQryWhereRP = new StringBuilder("urp.rate_plan_id=b.rate_plan_id and b.request_id is not null");
		StringBuilder subQryWhereRD = new StringBuilder("urd.item_id=b.item_id and b.request_id is not null");
		
		 HashMap<String, Boolean> joinedTBL = new HashMap<String, Boolean>();
		 joinedTBL.put("stkr.",false);
		 
		StringBuffer stuckRequestSearch = new StringBuffer();
		
		List<Object> subs = new ArrayList<Object>();
		List<Object> subs1 = new ArrayList<Object>();
		List<Object> subs2 = new ArrayList<Object>();
		List<Object> subs3 = new ArrayList<Object>();
		List<Object> subs4 = new ArrayList<Object>();
		List<Object> subs5 = new ArrayList<Object>();
		List<Object> subs6 = new ArrayList<Object>();
		
		// Each criterion is tried against the six prefixes in a fixed order, and the first match
		// consumes it. An unmatched stkr.request_id criterion adds a stuck-request clause, joined
		// to earlier ones with " and ". Any other criterion goes to the generic filter.
		for (int i = 0; i < criterias.length; i++)
		{
			boolean isSpecialSubQuery = false;
			//pending action query
			isSpecialSubQuery = buildSubQuery(TYPE_SUBQRY_REQUEST_PENDING_ACTION, selectFields, subQryFromPendingAction, subQryWherePendingAction, criterias[i], fieldType, m_tz, subs1, escapedArgsFlag);
			if (!isSpecialSubQuery){
				isSpecialSubQuery = buildSubQuery(TYPE_SUBQRY_REQUEST_STATUS, selectFields, subQryFromReqStatus, subQryWhereReqStatus, criterias[i], fieldType, m_tz, subs2, escapedArgsFlag);

				if (!isSpecialSubQuery ){
					isSpecialSubQuery = buildSubQuery(TYPE_SUBQRY_REQUEST_SUBSCRIPTIONS, selectFields, subQryFromSubs, subQryWhereSubs, criterias[i], fieldType, m_tz, subs3, escapedArgsFlag);	

					if (!isSpecialSubQuery ){
						isSpecialSubQuery = buildSubQuery(TYPE_SUBQRY_OFFERING_SUBSCRIPTIONS, selectFields, subQryFromOff, subQryWhereOff, criterias[i], fieldType, m_tz, subs4, escapedArgsFlag);	

						if (!isSpecialSubQuery ){
							isSpecialSubQuery = buildSubQuery(TYPE_SUBQRY_RATE_PLAN, selectFields, subQryFromRP, subQryWhereRP, criterias[i], fieldType, m_tz, subs5, escapedArgsFlag);	

							if (!isSpecialSubQuery ){
								isSpecialSubQuery = buildSubQuery(TYPE_SUBQRY_RATE_DEFINITION, selectFields, subQryFromRD, subQryWhereRD, criterias[i], fieldType, m_tz, subs6, escapedArgsFlag);	

								if (!isSpecialSubQuery)
								{
									joinBuildQuery(selectFields, selectFroms, criterias[i], joinedTBL);

									if (criterias[i].contains("stkr.request_id"))
									{
										String nullCondition = buildStuckRequestQry(criterias[i]);
										if (nullCondition.length() > 0)
											if (stuckRequestSearch.length() > 0){
												stuckRequestSearch.append(" and ").append(nullCondition);
											}else 			
												stuckRequestSearch.append(nullCondition);	

									}else
										filter.add(criterias[i]);
								}
							}	
						}
					}	
				}
			}
		}
		
		// Base criteria tie each request to its tenant and both accounts. Because these are
		// equalities, rows whose account IDs match no account are excluded.
		s.setCriteria(
				" r.domain=ute.tenant_id " +
			    "and r.req_for_account_id = acc1.account_id " +
			    "and r.req_by_account_id = acc2.account_id"
				);

		// Each opened sub-query is closed by prefixing " where " to its conditions and appending
		// ")". Example: " r.request_id in (select distinct rpa2.request_id from
		// usm_request_pending_action rpa2  where rpa2.status = ?)".
		if (subQryWherePendingAction.length() > 0 )
			subQryWherePendingAction.insert(0," where ");

		if (subQryFromPendingAction.length() > 0)
			subQryFromPendingAction.append(subQryWherePendingAction+")");

		if (subQryWhereReqStatus.length() > 0 )
			subQryWhereReqStatus.insert(0," where ");

		if (subQryFromReqStatus.length() > 0)
			subQryFromReqStatus.append(subQryWhereReqStatus+")");


		if (subQryWhereSubs.length() > 0 )
			subQryWhereSubs.insert(0," where ");

		if (subQryFromSubs.length() > 0)
			subQryFromSubs.append(subQryWhereSubs+")");

		
		// These where builders are never empty because of their defaults, but the sub-query is
		// emitted only if its from builder was filled by a matching criterion.
		if (subQryWhereOff.length() > 0 )
			subQryWhereOff.insert(0," where ");

		if (subQryFromOff.length() > 0)
			subQryFromOff.append(subQryWhereOff+") d)");
			
		if (subQryWhereRP.length() > 0 )
			subQryWhereRP.insert(0," where ");

		if (subQryFromRP.length() > 0)
			subQryFromRP.append(subQryWhereRP+") d)");
		
		
		if (subQryWhereRD.length() > 0 )
			subQryWhereRD.insert(0," where ");

		if (subQryFromRD.length() > 0)
			subQryFromRD.append(subQryWhereRD+") d)");
		
		
		//add qry
		StringBuilder sb_sub_select_qry_all = new StringBuilder("");
		

		// Sub-queries are ANDed in a fixed order, and each parameter list is added to subs in that
		// same order so values line up with their placeholders.
		if (subQryFromPendingAction.length() > 0){
			sb_sub_select_qry_all.append(subQryFromPendingAction);
			subs.addAll(subs1); //add subs
		}

		if (subQryFromReqStatus.length() > 0){
			if (sb_sub_select_qry_all.length() > 0){
				sb_sub_select_qry_all.append(" and ").append(subQryFromReqStatus);
			}else
				sb_sub_select_qry_all.append(subQryFromReqStatus);
			
			subs.addAll(subs2); //add subs
		}
		
		if (subQryFromSubs.length() > 0){
			if (sb_sub_select_qry_all.length() > 0){
				sb_sub_select_qry_all.append(" and ").append(subQryFromSubs);
			}else
				sb_sub_select_qry_all.append(subQryFromSubs);
			
			subs.addAll(subs3); //add subs
		}
		
		if (subQryFromOff.length() > 0){
			if (sb_sub_select_qry_all.length() > 0){
				sb_sub_select_qry_all.append(" and ").append(subQryFromOff);
			}else
				sb_sub_select_qry_all.append(subQryFromOff);
			
			subs.addAll(subs4); //add subs
		}
		
		if (subQryFromRP.length() > 0){
			if (sb_sub_select_qry_all.length() > 0){
				sb_sub_select_qry_all.append(" and ").append(subQryFromRP);
			}else
				sb_sub_select_qry_all.append(subQryFromRP);
			
			subs.addAll(subs5); //add subs
		}
		
		if (subQryFromRD.length() > 0){
			if (sb_sub_select_qry_all.length() > 0){
				sb_sub_select_qry_all.append(" and ").append(subQryFromRD);
			}else
				sb_sub_select_qry_all.append(subQryFromRD);
			
			subs.addAll(subs6); //add subs
		}
		
		// The criteria are wrapped in parentheses at each step, so every later "and" applies to
		// the whole expression. The reqtags link is needed because that table is comma-joined.
		s.setCriteria("(" +  s.getCriteria() + ") and (r.request_id = reqtags.request_id)");
		 
		if (stuckRequestSearch.length() > 0)
			s.setCriteria("(" +  s.getCriteria() + ") and " + stuckRequestSearch.toString() );
		
		if (!criteria.contains("r.status"))
			s.setCriteria("("+s.getCriteria()+") and " +REQ_STATUS_FILTER);
		
		
		if (joinedTBL.get("stkr."))
			s.setCriteria("("+s.getCriteria()+")  ");
		else{
			s.setCriteria("("+s.getCriteria()+")  ");
			joinBuildQuery(selectFields, selectFroms, "stkr.", joinedTBL);
		}
		

		if (sb_sub_select_qry_all.length() > 0)
			s.setCriteria("("+s.getCriteria()+") and ("+sb_sub_select_qry_all+")");
		else
			s.setCriteria(s.getCriteria());

		// Added last, so the access clause ANDs onto the full criteria and its bound values follow
		// all sub-query values in subs.
		if(!ignoreUserAccess) {
			addUserAccessCriteria(s, subs);
		}
		
		// The same filter vector is stored both as the Search filter and under the "query" key.
		s.setFilter(filter);
		s.put("query", filter);
		// usr is joined on req_by_user_id and usr2 on req_for_user_id. The reqtags and ute tables
		// are comma-appended after these joins, and their join conditions sit in the criteria.
		JOIN_FROM_CA_CONTACT_USM_ACCOUNT = 
				" left join ca_contact usr2 on r.req_for_user_id=usr2.userid " +
				"left join ca_contact usr on r.req_by_user_id = usr.userid " +
				"left join usm_account acc1 on r.req_for_account_id = acc1.account_id " +
				"left join usm_account acc2 on r.req_by_account_id = acc2.account_id ";
				selectFroms.append(JOIN_FROM_CA_CONTACT_USM_ACCOUNT + JOIN_FIND_CONTAINS_MIXED_STATUS);
				selectFroms.append(JOIN_TENANT);
		// Extra columns come from the aliases joined above. The from clause is appended after
		// them, so selectFields ends up as the complete select text.
		selectFields.append(",usr.last_name as requestByUserLastName," +
				"usr.first_name as requestByUserFirstName," +
			    "usr2.last_name as requestForUserLastName," +
			    "usr2.first_name as requestForUserFirstName," +
			    "acc1.name as requestForAccountName," +
			    "acc2.name as requestByAccountName," +
			    "reqtags.contains_mixed_status");
		selectFields.append(",ute.tenant_name");
		
		selectFields.append(selectFroms);
		
		s.setSql(selectFields.toString());
		 
		List<DBObject> results = new ArrayList<DBObject>();
		@SuppressWarnings("unchecked")
		Iterator<DBObject> itr = (Iterator<DBObject>) s.select(dbHandle(), "", subs, escapedArgsFlag);
		
		
		while(itr.hasNext()) {
			
			DBObject reqObj = itr.next();
			// Post-filter keyed on the exact text of the filter vector. For
			// "r.status|9|2,4,5000|", only rows whose status parses to 2 or 4 are kept. Dropped
			// rows with a non-blank stuckrequestid lower the total count by one, and other dropped
			// rows leave it unchanged. For "r.status|12|0,2,4,101|", rows whose status is neither
			// 2 nor 4 are kept. A non-numeric status throws NumberFormatException.
			if(s.getFilter() != null && s.getFilter().toString().contains("r.status|9|2,4,5000|")) {
				if(reqObj != null  && reqObj.getString("status") != null && (Integer.parseInt(reqObj.getString("status")) ==2 || Integer.parseInt(reqObj.getString("status")) ==4)) {
					results.add(reqObj);
				}else if(reqObj != null  && reqObj.getString("stuckrequestid")!= null && reqObj.getString("stuckrequestid").trim().length()>0) {
					
					
					s.setTotalCount(s.getTotalCount()-1);
				}
			}else if(s.getFilter() != null && s.getFilter().toString().contains("r.status|12|0,2,4,101|")) {
				if(reqObj != null  && reqObj.getString("status") != null && Integer.parseInt(reqObj.getString("status")) !=2 && Integer.parseInt(reqObj.getString("status")) !=4) {
					results.add(reqObj);
				}
			}else {
				results.add(reqObj);
			}
		}
		
		return  results;
	}
	
	/**
	 * Service-provider admins, both variants, get no restriction. Other users see requests listed
	 * in usm_vw_request_access for their user or groups. getUsersOrGroupsFilter receives the
	 * shared subs list, so anything it adds comes before the path value added here. Broader roles
	 * also see requests whose tenant path matches the pattern.
	 */
	private void addUserAccessCriteria(Search s, List<Object> subs) throws Exception {
		log.info("********************* addUserAccessCriteria Called");
		LoggedInUser userObj = getUserObj();		
		if(!userObj.isSPAdmin() && !userObj.isSPAdminR())
		{
			String loggedInTenantID = userObj.getLoggedInTenantID();
			
			String usersOrGroupsFilter =  UserHelper.getUsersOrGroupsFilter(subs, userObj.getUserID(), userObj.getEiamGroups());
			StringBuilder sb = new StringBuilder();
			String criteriaStr = s.getCriteria();
			sb.append(criteriaStr);
			sb.append(" and (");
			
			sb.append( "r.request_id in (select distinct request_id from usm_vw_request_access where ");
			sb.append(usersOrGroupsFilter);
			sb.append(")");
		
			
			// "%T1/%" matches any path containing "T1/", including descendant tenants. The admin
			// form "%T1/" matches only paths ending in "T1/". Example: "/root/T1/child/" matches
			// the first pattern only, while "/root/T1/" matches both.
			if(userObj.isSuperAdmin() || userObj.isSuperAdminR() || userObj.isCatAdmin() || userObj.isRequestManager()) {
				sb.append(" or ");
				sb.append(" ute.path like ?");
				subs.add(("%"+loggedInTenantID+"/%"));
			}else if(userObj.isAdmin() || userObj.isAdminR()) {
				sb.append(" or ");
				sb.append(" ute.path like ?");
				subs.add(("%"+loggedInTenantID+"/"));
			}
		
			sb.append(") ");
			s.setCriteria(sb.toString());
			
			log.info("********************* addUserAccessCriteria Called");
		}
		
	}

}
