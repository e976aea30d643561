/*
 * Builds and runs catalog-offering searches against the billing database, loads single offerings,
 * creates a domain's root offering, and answers lookups of offerings linked to rate plans, rate
 * items and featured offerings. A search flows from searchOfferings or
 * searchOfferingsForRequestPage into searchLocaleOfferingsWithSelectClause, which assembles the
 * SQL with its bound parameters and returns raw rows. The caller then sorts each row by its
 * search_source tag, batch-checks the logged-in user's permissions for every group, and keeps only
 * permitted offerings. Two static caches are shared by every caller: offeringCache backs
 * getOffering(int) until removeOfferingFromCache drops an entry, and rootOfferingsCache maps each
 * domain to its root offering once getRootOffering has found one.
 */
package com.ca.usm.domain.catalog.service;

import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.OfferingsPermission;
import com.ca.usm.common.Keyword;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.system.cache.Cache;
import com.ca.usm.system.cache.SystemCacheManager;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.security.Permission;
import com.ca.usm.util.Util;
import com.ca.usm.util.WebUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

public class ServiceOfferingHelper {

	private final static Log log = LogFactory.getLog(ServiceOfferingHelper.class);
	
	/**
	 * Process-wide cache keyed by the decimal offering ID string; only getOffering(int) reads it,
	 * while the String and three-argument getOffering overloads always go to the database.
	 */
	private static Cache offeringCache = new SystemCacheManager().getCache("offering.cache");

	/**
	 * Turns the user's chosen supported locale into a "language_country" code (for example en and
	 * US give "en_US") so localized names are matched, then delegates.
	 */
	public static HashSet searchOfferings(String catalogDomain, String rootFolder, String searchQry, List<Object> searchQrySubs, String keyword, boolean exactKeywordSearch, boolean includeParentFolderIDs, boolean includeAvailableOnly, LoggedInUser loggedInUser, HashMap<String, Object> hsMap) throws Exception {
		Locale userLocale = WebUtil.getChosenLocale(loggedInUser.getLocaleObject()).getSupportedLanguageLocale();
		return searchOfferingsWithLocale(catalogDomain, rootFolder, searchQry, searchQrySubs, keyword, exactKeywordSearch, userLocale.getLanguage() + "_" + userLocale.getCountry(), includeParentFolderIDs, includeAvailableOnly, loggedInUser, hsMap); 
	}

	/**
	 * Returns the IDs of permitted matching offerings, plus their parent folder IDs when
	 * includeParentFolderIDs is set. Rows are split by search_source into plain offering hits,
	 * rate-plan (SOG) hits and rate-item (SOE) hits. Each group gets one batch permission call,
	 * and an entry survives only if its offering also passed the offering-level check.
	 */
	public static HashSet searchOfferingsWithLocale(String catalogDomain, String rootFolder, String searchQry, List<Object> searchQrySubs, String keyword, boolean exactKeywordSearch, String locale, boolean includeParentFolderIDs, boolean includeAvailableOnly, LoggedInUser loggedInUser, HashMap<String, Object> hsMap) throws Exception {
		String selectClause = " select  path,o.offering_id,item_id";
		// mobileenabled is false here, so the search_source CASE column is produced whenever hsMap
		// is non-empty.
		Iterator iter = searchLocaleOfferingsWithSelectClause(selectClause, locale, catalogDomain, rootFolder, searchQry, searchQrySubs, keyword, exactKeywordSearch, includeParentFolderIDs, includeAvailableOnly, loggedInUser, hsMap, false);
		HashSet hsOffr = new HashSet();
		String rate_plan_id="";
		String item_id="";
		String offrPath ="";
		List<? extends IDataObject> allowedSOGList = new ArrayList();
		List<? extends IDataObject> allowedSOEList = new ArrayList();
		List<Offerings> offrList = new ArrayList();
		List<String> allOffrIdsList = new ArrayList();
		List<IDataObject> sogList= new ArrayList();
		List<IDataObject> soeList= new ArrayList();
		
		// iter is null when a keyword-only search found no rate definitions; the loop is then
		// skipped, every collection stays empty, and the permission calls below are skipped too.
		while (iter != null && iter.hasNext()) {
			DBObject dbObj = (DBObject) iter.next();
			offrPath = dbObj.getString("path"); //Returns the offering Path
			// Example: a path "5/12/40" splits into ["5","12","40"]; the loop below stops one
			// element short, so only the ancestors 5 and 12 are added, never the offering itself.
			String[] offrIDs = offrPath.split("/");
			String offrId =  dbObj.getString("offering_id");
			// search_source is absent when no CASE column was built (hsMap empty); Util.isEmpty
			// then routes the row to the plain offering branch.
			String search_source =  dbObj.getString("search_source");
			item_id =  dbObj.getString("item_id");
			rate_plan_id =  dbObj.getString("rate_plan_id");
			// Non-localized lookup that excludes status 0; it may return null, which the null
			// check when offrList is read later tolerates.
			Offerings offering = getOffering(offrId);
			
			if (log.isTraceEnabled()) {
				log.trace(" offeringPath:" + offrPath);
				log.trace("offering_d:" + offrId);
				log.trace(" item_id:" + item_id);
				log.trace(" rate_plan_id:" + rate_plan_id);			
			}
			if (includeParentFolderIDs) {
				for (int i = 0; i < offrIDs.length - 1; i++) {
					// Skips the dummy IDs -1 and -2 if they appear in a path.
					if (isValidOfferingID(Integer.parseInt(offrIDs[i]))) {
						hsOffr.add(offrIDs[i]);
					}
				}
			}
		
			// Every row's offering ID, whatever its source, goes into the offering-level
			// permission check, because SOG and SOE hits must also pass it below.
			allOffrIdsList.add(offrId);
			
			if (Util.isEmpty(search_source) || search_source.equals("0")){
				//offering obj			
				offrList.add(offering);
			} else if (search_source.equals("1")){
				//SOG
				DBObject tmpDbObj = new DBObject("usm_offering_rplan_inclusion");
				String[] keys = {"id"};
				tmpDbObj.setPrimaryKeys(keys);
				// Composite key "offeringId*ratePlanId", for example "40*7"; the text before "*"
				// is cut back out after the permission check.
				tmpDbObj.put("id",offrId+"*"+rate_plan_id);  
				sogList.add(tmpDbObj);				
			} else if (search_source.equals("2")){
				//SOE
				DBObject tmpDbObj = new DBObject("usm_offering_ratedef_inclusion");
				String[] keys = {"id"};
				tmpDbObj.setPrimaryKeys(keys);
				// Composite key "offeringId*itemId", read back the same way as the rate-plan key.
				tmpDbObj.put("id",offrId+"*"+item_id);    
				soeList.add(tmpDbObj);   //scg item id is in item_id column
			} else if (search_source.equals("3")){
				// no permission object is collected for this source
			}
					
		}
		

		OfferingsPermission offPermission = new OfferingsPermission();
		
		if(allOffrIdsList.size() != 0) {
			if (log.isTraceEnabled()) {
				log.trace("batch permission check for all offering objects");
			}
			// Duplicates are removed through a HashSet before the call. The list of allowed IDs
			// then replaces allOffrIdsList, so every contains test below means "offering is
			// permitted".
			allOffrIdsList = offPermission.getAllowedOfferingIdList(new ArrayList(new HashSet(allOffrIdsList)), loggedInUser);
		}
		
		if ( sogList.size() != 0 ){
		    if (log.isTraceEnabled()) {
                log.trace("batch permission check for rateplan objects");
		    }
			// Returns the subset of the rate-plan inclusion objects the user may list; untouched
			// lists stay empty, so their loops add nothing.
			allowedSOGList =  Permission.getBatchPermissions(sogList,loggedInUser ,Permission.AccessType.LIST_ACCESS);		
		}
		
		if ( soeList.size() != 0 ){

		    if (log.isTraceEnabled()) {
                log.trace("batch permission check for rateitem objects");
		    }
			allowedSOEList =  Permission.getBatchPermissions(soeList,loggedInUser ,Permission.AccessType.LIST_ACCESS);		
		}
		
		// A plain hit counts only if its ID survived the offering permission check.
		for ( Offerings offObj : offrList) {
			if (offObj != null ) {
				int offeringId = offObj.getOfferingID();
				if (allOffrIdsList.contains(String.valueOf((offeringId)))) {
					hsOffr.add(offeringId);
				}
			}
		}
		Iterator itr = null;
		//Iterate through SOG
		itr = allowedSOGList.iterator();
		while(itr.hasNext()) {
			DBObject dbObj = (DBObject) itr.next();
			String value = dbObj.getString("id");
			// Recovers the offering ID, for example "40*7" gives "40".
			String offrid =  value.substring(0,value.indexOf("*"));
			if (allOffrIdsList.contains(String.valueOf((offrid)))) {
					hsOffr.add(offrid);
			}		
		}
		//Iterate through SOE
		itr = allowedSOEList.iterator();
		while(itr.hasNext()) {
			DBObject dbObj = (DBObject) itr.next();
			String value = dbObj.getString("id");
			String offrid =  value.substring(0,value.indexOf("*"));
			if (allOffrIdsList.contains(String.valueOf((offrid)))) {
					hsOffr.add(offrid);
			}		
		}
		return hsOffr;
	}

	/**
	 * Non-localized form of searchLocaleOfferingsWithSelectClause. It differs in three ways: it
	 * normalizes the keyword before lookup, it reads base names from usm_offering and
	 * usm_rate_definition directly, and it maps each rate cell to its row's column-0 item ID. It
	 * returns null instead of running a query when only a keyword was given and it matched no rate
	 * definition.
	 */
	public static Iterator searchOfferingsWithSelectClause(String selectClause, String catalogDomain, String rootFolder, String searchQry, List<Object> searchQrySubs, String keyword, boolean exactKeywordSearch, boolean includeParentFolderIDs, boolean includeAvailableOnly, LoggedInUser loggedInUser, HashMap<String, Object> hsMap, boolean mobileenabled) throws Exception {

		Offerings rootOffrObj = null;

		// An empty rootFolder means the domain's root offering. Otherwise the folder ID is loaded
		// localized. If neither finds an offering, rootOffrObj stays null and building the path
		// filter below throws NullPointerException.
		if (Util.isEmpty(rootFolder)) {
			rootOffrObj = getRootOffering(catalogDomain);
		}
		else {
			rootOffrObj = getOffering(rootFolder, true);
		}
		boolean isKewword = false;
		String rdList_kw = "";
		boolean includesOnlyKeywords = false;
		boolean noKeywordsMatch = false;
		boolean includeRatePlans = false;
		// Rate plans are joined only when the caller's criteria refer to the rp alias, detected by
		// the plain substring "rp.".
		if (!Util.isEmpty(searchQry) && searchQry.indexOf("rp.") != -1) {
			includeRatePlans = true;
		}
		
		boolean includeRateItems = false;
		// rate items are always joined
		includeRateItems = true;

		// keyword search
		if (keyword != null && keyword.trim().length() > 0) {

			// a keyword made only of commas, percent signs and spaces is searched as an exact empty keyword
			String temp = keyword.replaceAll("^[,%\\s]+", "");	
			// Leading commas, percent signs and whitespace are stripped only for this test; the
			// original keyword is kept when anything else remains. For example "a%%b" becomes
			// "a%,%b".
			if (temp.isEmpty() ) {
				keyword = "";
				exactKeywordSearch = true;
			} else
				keyword = keyword.replace("%%", "%,%");

			// Each hit row names a table (object_type) and a row ID (object_id). Only
			// rate-definition hits change the query; offering and rate-plan hits are just traced.
			Iterator iKeyword = Keyword.find(keyword, exactKeywordSearch);
			DBObject dbObj = null;
			String tblName = "";
			String tblId = "";
			HashSet<String> rdSet = new HashSet<String>();

			while (iKeyword.hasNext()) {
				dbObj = (DBObject) iKeyword.next();
				tblName = dbObj.getString("object_type");
				tblId = dbObj.getString("object_id");
				if (tblName.equals("usm_offering")) {
					// offering hits add no criteria
				}
				else if (tblName.equals("usm_rate_plan")) {
					// rate plan hits add no criteria
				} else if (tblName.equals("usm_rate_definition")) {
						rdSet.add(tblId);
				}

				if (log.isTraceEnabled()) {
					log.trace("object_type=" + tblName + ", object_id=" + tblId);
				}
			}

			if (log.isTraceEnabled()) {
				log.trace("keyVal=" + keyword);
				log.trace("rdSet=" + rdSet);

			}

			if (log.isTraceEnabled())
				log.trace("searchQry after =" + searchQry);

			String rdList = "";

			// With no rate-definition hits, the keyword adds no criterion. The query then still
			// runs on the caller's own searchQry if there is one.
			if (rdSet.isEmpty()) {
				noKeywordsMatch = true;
			} else {
				includeRateItems = true;

				Iterator rdIter = rdSet.iterator();
				StringBuffer sqlBuf = new StringBuffer();
				// Joins the hit IDs into a comma list, for example {"11","12"} gives "11,12". The
				// list is spliced into the SQL text as an IN list rather than bound.
				while (rdIter.hasNext()) {
					sqlBuf.append((String) rdIter.next()).append(",");
				}
				int sqlBufLen = sqlBuf.length();
				if (sqlBufLen!=0) {
				   rdList = sqlBuf.substring(0,sqlBufLen-1);
				}
			}

			// With no caller criteria, the keyword IN list becomes the whole criterion. Otherwise
			// it is OR-ed on, for example "o.code=?" becomes "o.code=? OR rd.item_id in ( 11,12
			// )". The whole searchQry is later wrapped in parentheses, so the OR stays inside the
			// AND.
			if (Util.isEmpty(searchQry)) {
				includesOnlyKeywords = true;
				if (!noKeywordsMatch && includeRateItems) {
					searchQry = " rd.item_id in ( " + rdList + " )";
					isKewword = true;
					rdList_kw = rdList;
				}
			} else {
				if(!noKeywordsMatch && includeRateItems){
				    searchQry = searchQry + " OR rd.item_id in ( " + rdList + " )";
				    isKewword = true;
					rdList_kw = rdList;
				}
			}

			// Callers must handle this null result; both loops in this file test iter != null.
			if (includesOnlyKeywords && noKeywordsMatch) {
				if (log.isTraceEnabled()) {
					log.trace("Includes only keywords and no keywords match the search criteria");
				}
				return null;
			}
		}
		
		// Holds one parameter list per placeholder group, in the order the groups' '?' marks
		// appear in the SQL text: the CASE branches first, then the domain, then searchQrySubs.
		// The flattening below depends on that order.
		List<Object> actualSubs = new LinkedList();
		StringBuffer casestmt = new StringBuffer();
		// hsMap pairs a SQL fragment with its parameter list (offrString/offrSubs,
		// rpString/rpSubs, rdString/rdSubs). A row is labelled 0, 1 or 2 by the first branch whose
		// condition it meets, else 3. hsMap must be non-null unless mobileenabled. Each Subs value
		// must be a List whenever its String key is set, because the flattening loop casts and
		// iterates it.
		if (!mobileenabled && hsMap.size() != 0) {	
			casestmt.append("case ");
			if(hsMap.get("offrString") != null) {
				casestmt.append("when (");
				casestmt.append(hsMap.get("offrString"));
				casestmt.append(") then 0 ");
				actualSubs.add(hsMap.get("offrSubs"));
			} 
			if (includeRatePlans && hsMap.get("rpString") != null) {
				casestmt.append("WHEN (");
				casestmt.append(hsMap.get("rpString"));
				casestmt.append(") then 1 ");
				actualSubs.add(hsMap.get("rpSubs"));
			} 
			if (includeRateItems && hsMap.get("rdString") != null) {
				casestmt.append(" WHEN (");
				casestmt.append(hsMap.get("rdString"));
				// Rows matched by the keyword IN list are also labelled 2. With an empty rdString,
				// the IN list stands alone inside the WHEN.
				if(isKewword){			    	
					if(!hsMap.get("rdString").equals("")){
					   casestmt.append(" OR rd.item_id in ( " + rdList_kw + " )");
					}else{
					   casestmt.append(" rd.item_id in ( " + rdList_kw + " )");
					}	
				}
				casestmt.append(" ) then 2 ");			
				actualSubs.add(hsMap.get("rdSubs"));
			}
			casestmt.append("else 3");
			casestmt.append(" end as search_source,");
		}
		
		// For a rate cell outside column 0, counts the active column-0 items in the same row and
		// plan. With exactly one, that item's ID is reported; with several, the cell's own ID;
		// with none, the scalar subquery yields NULL. Example: cell in row 3 of plan 7, and row
		// 3's only active column-0 item is 90, so item_id is 90.
		casestmt.append("case when ( rd.rate_col != 0 ) THEN case when ((select count(item_id) from usm_rate_definition where rate_col=0 and rate_row = rd.rate_row and status = 1 and  rate_plan_id = rd.rate_plan_id) > 1) then rd.item_id else (select item_id from usm_rate_definition where rate_col=0 and rate_row = rd.rate_row and status = 1 and  rate_plan_id = rd.rate_plan_id) end else rd.item_id end as item_id from ");
		
		if (selectClause == null)
			selectClause = "select o.* ";

		StringBuffer sql = new StringBuffer(selectClause);
		// The comma always separates the caller's columns from what follows; rp.rate_plan_id is
		// added only when rp is joined.
		sql.append(((includeRatePlans) ? ",rp.rate_plan_id," : ","));
		if (!mobileenabled) {	
		    sql.append(casestmt);
		} else {
		    // The mobile path has no search_source column, so callers treat every row as a plain
		    // offering hit.
		    sql.append("rd.item_id from ");
		}		
		sql.append("usm_offering").append(" o ");
		if (includeRateItems) {
			// An offering also matches inclusion rows keyed to its top_base_offering, and each
			// offering may yield many rows, one per joined rate definition.
			sql.append(" left outer join ").append("usm_offering_ratedef_inclusion").append(" ordi on ordi.parent_id=o.offering_id or ordi.parent_id=o.top_base_offering ");
			sql.append(" left outer join ").append("usm_rate_definition").append(" rd on ordi.child_id=rd.item_id ");
		}
		if (includeRatePlans) {
			// The rp join condition refers to ordi, so ordi is added here when rate items were not
			// joined.
			if (!includeRateItems) {
				sql.append(" left outer join ").append("usm_offering_ratedef_inclusion").append(" ordi on ordi.parent_id=o.offering_id or ordi.parent_id=o.top_base_offering ");
			}
			sql.append(" left outer join ").append("usm_rate_plan").append(" rp on ordi.rate_plan_id=rp.rate_plan_id ");
		}
		
		sql.append("where");
		// includeAvailableOnly limits rows to status 1 or 6, written as literals rather than
		// bound.
		if (includeAvailableOnly) {
			sql.append(" o.status in (").append(1).append(",").append(6).append(") ").append(" and ");
		}

		sql.append(" o.domain=?");
		// Wrapped in a one-element list so the flattening loop can treat it like every other
		// group.
		actualSubs.add(Arrays.asList(catalogDomain));
		
		// The root ID is spliced in as text. For root 5, "5/12/40" matches the first pattern and
		// "1/5/9" the second, while "15/3" matches neither because of the slash.
		sql.append(" and (").append("o.path like '").append(rootOffrObj.getOfferingID()).append("/%'").append(" or o.path like '%/").append(rootOffrObj.getOfferingID()).append("/%' )");
		
		if (!Util.isEmpty(searchQry)) {
			sql.append(" and ( ").append(searchQry).append(" )");
		}
		// The mobile view keeps only mobile-enabled offerings and orders them by sort_order_no;
		// the order by must come last, after the caller's criteria.
		if (mobileenabled) {
			sql.append(" and ( o.mobile_enabled=1 ) order by o.sort_order_no asc");
		}
		
		actualSubs.add(searchQrySubs);
		
		List<Object> finalSubs = new ArrayList();
		
		// Flattens the groups, for example [[a],[b,c],[dom],[x]] becomes [a,b,c,dom,x].
		// searchQrySubs must therefore be a non-null List, even when empty.
		for(int i=0;i<actualSubs.size();i++) {
			List<Object> temp = (List)actualSubs.get(i); 
			for(int j=0;j<temp.size();j++) {
				finalSubs.add(temp.get(j));
			}
		}
		
		if (log.isTraceEnabled()) {
			log.trace("sql=" + sql.toString());
			log.trace("finalSubs=" + finalSubs);
		}

		IDataSource db = BillingManager.getBillingDB(catalogDomain);
		return db.executeQuery(sql.toString(), finalSubs);
	}
	
	/**
	 * Localized search. o, rd and rp are derived tables that take a localized name or description
	 * from usm_localization_value for the given locale code and fall back to the base column when
	 * none exists. The keyword handling and CASE labelling match the non-localized version, except
	 * that the keyword is not normalized and item_id is the rate definition's own ID.
	 */
	public static Iterator searchLocaleOfferingsWithSelectClause(String selectClause, String locale, String catalogDomain, String rootFolder, String searchQry, List<Object> searchQrySubs, String keyword, boolean exactKeywordSearch, boolean includeParentFolderIDs, boolean includeAvailableOnly, LoggedInUser loggedInUser, HashMap<String, Object> hsMap, boolean mobileenabled) throws Exception {

		Offerings rootOffrObj = null;
		// Two locale placeholders, one for the name join and one for the description join, which
		// the two localeSubs.add calls after the offering table is appended supply in that order.
		String LOCALIZED_OFFERINGS = "SELECT lo.path,lo.top_base_offering,lo.domain,lo.offering_id,lo.status,lo.parent_id,lo.image_file,lo.code,lo.info_link,lo.is_leaf, CASE WHEN ( lv.attr_localized_value is null ) then lo.offering_name ELSE lv.attr_localized_value end AS offering_name ," + 
				"CASE WHEN ( lv1.attr_localized_value is null ) THEN lo.description ELSE lv1.attr_localized_value END AS description, lo.mobile_enabled, lo.sort_order_no FROM usm_offering lo " + 
				"LEFT OUTER JOIN usm_localization_value lv on lo.offering_id = lv.obj_id AND lv.locale_code=? AND lv.obj_tbl_id = 1 AND lv.attr_name = 'offering_name' " + 
				"LEFT OUTER JOIN usm_localization_value lv1 on lo.offering_id = lv1.obj_id AND lv1.locale_code= ? AND lv1.obj_tbl_id = 1 AND lv1.attr_name = 'description'";
		// The item_type, status and rate_col tests sit in the LEFT OUTER JOIN's ON clause, so they
		// only decide which rows get a localized item_text; rows failing them still appear with
		// their base text.
		String LOCALIZED_RATE_DEF = "SELECT text_4,item_type,numeric_1,item_id,rate_col,rate_row,rate_plan_id, CASE WHEN ( lv.attr_localized_value is null ) THEN lrd.item_text ELSE lv.attr_localized_value END AS item_text FROM usm_rate_definition lrd " + 
				"LEFT OUTER JOIN usm_localization_value lv on lrd.item_id= lv.obj_id AND lv.locale_code=? AND lv.obj_tbl_id = 3 AND lv.attr_name = 'item_text' AND lrd.item_type=3 AND lrd.status=1 AND (rate_col=0 or rate_col=1)";
		// One locale placeholder, added only when rp is joined.
		String LOCALIZED_RATE_PLAN = "SELECT rate_plan_id, CASE WHEN ( lv.attr_localized_value is null ) THEN lrp.rate_plan_name ELSE lv.attr_localized_value END as rate_plan_name FROM usm_rate_plan lrp LEFT OUTER JOIN usm_localization_value lv on lrp.rate_plan_id= lv.obj_id AND lv.locale_code=? AND lv.obj_tbl_id = 2 AND lv.attr_name = 'rate_plan_name'";
		
		if (Util.isEmpty(rootFolder)) {
			rootOffrObj = getRootOffering(catalogDomain);
		}
		else {
			rootOffrObj = getOffering(rootFolder, true);
		}
		boolean isKewword = false;
		String rdList_kw = "";
		boolean includesOnlyKeywords = false;
		boolean noKeywordsMatch = false;
		boolean includeRatePlans = false;
		if (!Util.isEmpty(searchQry) && searchQry.indexOf("rp.") != -1) {
			includeRatePlans = true;
		}
		
		boolean includeRateItems = false;
		// rate items are always joined
		includeRateItems = true;

		// keyword search
		if (keyword != null && keyword.trim().length() > 0) {
			// Unlike the non-localized search, the keyword goes to Keyword.find unchanged.
			Iterator iKeyword = Keyword.find(keyword, exactKeywordSearch);
			String tblName = "";
			String tblId = "";
			HashSet<String> rdSet = new HashSet<String>();

			while (iKeyword.hasNext()) {
				DBObject dbObj = (DBObject) iKeyword.next();
				tblName = dbObj.getString("object_type");
				tblId = dbObj.getString("object_id");
				if (tblName.equals("usm_offering")) {
					// offering hits add no criteria
				}
				else if (tblName.equals("usm_rate_plan")) {
					// rate plan hits add no criteria
				} else if (tblName.equals("usm_rate_definition")) {
						rdSet.add(tblId);
				}

				if (log.isTraceEnabled()) {
					log.trace("object_type=" + tblName + ", object_id=" + tblId);
				}
			}

			if (log.isTraceEnabled()) {
				log.trace("keyVal=" + keyword);
				log.trace("rdSet=" + rdSet);

			}

			if (log.isTraceEnabled())
				log.trace("searchQry after =" + searchQry);

			String rdList = "";

			if (rdSet.isEmpty()) {
				noKeywordsMatch = true;
			} else {
				includeRateItems = true;

				Iterator rdIter = rdSet.iterator();
				StringBuffer sqlBuf = new StringBuffer();
				while (rdIter.hasNext()) {
					sqlBuf.append((String) rdIter.next()).append(",");
				}
				int sqlBufLen = sqlBuf.length();
				if (sqlBufLen!=0) {
				   rdList = sqlBuf.substring(0,sqlBufLen-1);
				}
			}

			if (Util.isEmpty(searchQry)) {
				includesOnlyKeywords = true;
				if (!noKeywordsMatch && includeRateItems) {
					searchQry = " rd.item_id in ( " + rdList + " )";
					isKewword = true;
					rdList_kw = rdList;
				}
			} else {
				if(!noKeywordsMatch && includeRateItems){
				    searchQry = searchQry + " OR rd.item_id in ( " + rdList + " )";
				    isKewword = true;
					rdList_kw = rdList;
				}
			}

			if (includesOnlyKeywords && noKeywordsMatch) {
				if (log.isTraceEnabled()) {
					log.trace("Includes only keywords and no keywords match the search criteria");
				}
				return null;
			}
		}
		
		// Collects the locale and domain placeholders in text order: two for o, one for rd, one
		// for rp, then the domain. The list is added after the CASE groups, since the FROM clause
		// follows the select list.
		List<Object> localeSubs = new LinkedList();
		List<Object> actualSubs = new LinkedList();
		StringBuffer casestmt = new StringBuffer();
		if (!mobileenabled && hsMap.size() != 0) {	
			casestmt.append("case ");
			if(hsMap.get("offrString") != null) {
				casestmt.append("when (");
				casestmt.append(hsMap.get("offrString"));
				casestmt.append(") then 0 ");
				actualSubs.add(hsMap.get("offrSubs"));
			} 
			if (includeRatePlans && hsMap.get("rpString") != null) {
				casestmt.append("WHEN (");
				casestmt.append(hsMap.get("rpString"));
				casestmt.append(") then 1 ");
				actualSubs.add(hsMap.get("rpSubs"));
			} 
			if (includeRateItems && hsMap.get("rdString") != null) {
				casestmt.append(" WHEN (");
				casestmt.append(hsMap.get("rdString"));
				if(isKewword){			    	
					if(!hsMap.get("rdString").equals("")){
					   casestmt.append(" OR rd.item_id in ( " + rdList_kw + " )");
					}else{
					   casestmt.append(" rd.item_id in ( " + rdList_kw + " )");
					}	
				}
				casestmt.append(" ) then 2 ");			
				actualSubs.add(hsMap.get("rdSubs"));
			}
			casestmt.append("else 3");
			casestmt.append(" end as search_source,");
		}
		
		// Opens the parenthesis of the derived offering table; the closing ") o" follows
		// LOCALIZED_OFFERINGS below.
		casestmt.append("rd.item_id as item_id from ( ");
		
		if (selectClause == null)
			selectClause = "select o.* ";

		StringBuffer sql = new StringBuffer(selectClause);
		sql.append(((includeRatePlans) ? ",rp.rate_plan_id," : ","));
		if (!mobileenabled) {	
		    sql.append(casestmt);
		} else {
		    // The mobile branch must open the same parenthesis, since the offering derived table
		    // is appended in both cases.
		    sql.append("rd.item_id from (");
		}
		sql.append(LOCALIZED_OFFERINGS).append(" ) o ");
		localeSubs.add(locale);
		localeSubs.add(locale);
		if (includeRateItems) {
			sql.append(" left outer join ").append("usm_offering_ratedef_inclusion").append(" ordi on ordi.parent_id=o.offering_id or ordi.parent_id=o.top_base_offering ");
			sql.append(" left outer join (").append(LOCALIZED_RATE_DEF).append(") rd on ordi.child_id=rd.item_id ");
			localeSubs.add(locale);
		}
		if (includeRatePlans) {
			if (!includeRateItems) {
				sql.append(" left outer join ").append("usm_offering_ratedef_inclusion").append(" ordi on ordi.parent_id=o.offering_id or ordi.parent_id=o.top_base_offering ");
			}
			sql.append(" left outer join (").append(LOCALIZED_RATE_PLAN).append(") rp on ordi.rate_plan_id=rp.rate_plan_id ");
			localeSubs.add(locale);
		}
		
		sql.append("where");
		if (includeAvailableOnly) {
			sql.append(" o.status in (").append(1).append(",").append(6).append(") ").append(" and ");
		}

		sql.append(" o.domain=?");
		localeSubs.add(catalogDomain);
		
		// Same root-path filter as the non-localized search; it applies to the localized derived
		// table's path column.
		sql.append(" and (").append("o.path like '").append(rootOffrObj.getOfferingID()).append("/%'").append(" or o.path like '%/").append(rootOffrObj.getOfferingID()).append("/%' )");
		
		if (!Util.isEmpty(searchQry)) {
			sql.append(" and ( ").append(searchQry).append(" )");
		}
		if (mobileenabled) {
			sql.append(" and ( o.mobile_enabled=1 ) order by o.sort_order_no asc");
		}
		
		// Order matters: CASE parameters, then locale and domain, then the caller's parameters.
		actualSubs.add(localeSubs);
		actualSubs.add(searchQrySubs);
		
		List<Object> finalSubs = new ArrayList();
		
		for(int i=0;i<actualSubs.size();i++) {
			List<Object> temp = (List)actualSubs.get(i); 
			for(int j=0;j<temp.size();j++) {
				finalSubs.add(temp.get(j));
			}
		}
		
		if (log.isTraceEnabled()) {
			log.trace("sql=" + sql.toString());
			log.trace("finalSubs=" + finalSubs);
		}

		IDataSource db = BillingManager.getBillingDB(catalogDomain);
		return db.executeQuery(sql.toString(), finalSubs);
	}


	/**
	 * Returns one DBObject per permitted offering, in three blocks: plain hits, then rate-plan
	 * hits, then rate-item hits. Each row carries a localized name, description and parent name
	 * for the request page, and each offering appears at most once.
	 */
	public static Vector searchOfferingsForRequestPage(String catalogDomain, String rootFolder, String searchQry, List<Object> searchQrySubs, String keyword, boolean exactKeywordSearch, boolean includeParentFolderIDs, boolean includeAvailableOnly, LoggedInUser loggedInUser, HashMap<String, Object> hsMap,boolean mobileenabled) throws Exception {
		// The parent_name subquery here returns the base name; the value put into the result is
		// replaced by the localized parent name loaded below.
		String selectClause = " select  path,o.offering_id,item_id,o.parent_id,o.code,o.info_link,o.is_leaf,o.status,o.description,o.image_file,o.offering_name,(select offering_name from usm_offering where offering_id = o.parent_id) parent_name";
		Locale userLocale = WebUtil.getChosenLocale(loggedInUser.getLocaleObject()).getSupportedLanguageLocale();
		Iterator iter = searchLocaleOfferingsWithSelectClause(selectClause,userLocale.getLanguage() + "_" + userLocale.getCountry(),catalogDomain, rootFolder, searchQry, searchQrySubs, keyword,exactKeywordSearch,includeParentFolderIDs,includeAvailableOnly,loggedInUser, hsMap,mobileenabled);
		Vector<DBObject> resultOfferings = new Vector();
		String rate_plan_id="";
		String item_id="";
		String offrPath ="";
		List<? extends IDataObject> allowedSOGList = new ArrayList();
		List<? extends IDataObject> allowedSOEList = new ArrayList();
		List<Offerings> offrList = new ArrayList();
		List<String> allOffrIdsList = new ArrayList();
		Map<String,DBObject> offMap = new HashMap();
		List<IDataObject> sogList= new ArrayList();
		Map<String,DBObject> sogMap= new HashMap();
		List<IDataObject> soeList= new ArrayList();
		Map<String,DBObject> soeMap= new HashMap();
		
		
		while (iter != null && iter.hasNext()) {
			DBObject dbObj = (DBObject) iter.next();
			String offrId =  dbObj.getString("offering_id");
			//If the offering id is already present we will not add. 
			if (!allOffrIdsList.contains(offrId)) {
				String search_source =  dbObj.getString("search_source");
				offrPath = dbObj.getString("path"); //Returns the offering Path
				item_id =  dbObj.getString("item_id");
				rate_plan_id =  dbObj.getString("rate_plan_id");
				// Localized lookup excluding status 0. The offering and its parent_id must both
				// resolve, or the getDescription and getOfferingName calls below throw.
				Offerings offering = getOffering(Integer.parseInt(offrId),false,true);
				// One object per offering is shared by whichever map the row's search_source
				// picks, so it is built before the branch.
				DBObject tmpOfferingObj = new DBObject("usm_offering"); //Form a temporary object for reuse in SOG and SOE cases
				tmpOfferingObj.put("offering_id",offrId);
				tmpOfferingObj.put("parent_id",dbObj.getString("parent_id"));
				Offerings parent_offering = getOffering(Integer.parseInt(dbObj.getString("parent_id")),false,true);
				tmpOfferingObj.put("description",offering.getDescription()); 
				tmpOfferingObj.put("image_file",dbObj.getString("image_file"));
				tmpOfferingObj.put("offering_name",offering.getOfferingName());   //Get localized value
				tmpOfferingObj.put("parent_name",parent_offering.getOfferingName());
				tmpOfferingObj.put("code",dbObj.getString("code"));
				tmpOfferingObj.put("info_link",dbObj.getString("info_link"));
				tmpOfferingObj.put("is_leaf",dbObj.getString("is_leaf"));
				tmpOfferingObj.put("status",dbObj.getString("status"));
				
				if (log.isTraceEnabled()) {
					log.trace(" offeringPath:" + offrPath);
					log.trace("offering_d:" + offrId);
					log.trace(" item_id:" + item_id);
					log.trace(" rate_plan_id:" + rate_plan_id);			
				}
				allOffrIdsList.add(offrId);
				
				if (Util.isEmpty(search_source) || search_source.equals("0")){
					//offering obj	
					offrList.add(offering);
					// Map keys match the permission object keys, so allowed entries can be traced
					// back to the row object built above.
					offMap.put(offrId,tmpOfferingObj);
				} else if (search_source.equals("1")){
					//SOG
					DBObject tmpDbObj = new DBObject("usm_offering_rplan_inclusion");
					String[] keys = {"id"};
					tmpDbObj.setPrimaryKeys(keys);
					tmpDbObj.put("id",offrId+"*"+rate_plan_id);  
					sogList.add(tmpDbObj);
					sogMap.put(offrId+"*"+rate_plan_id,tmpOfferingObj);
				} else if (search_source.equals("2")){
					//SOE
					DBObject tmpDbObj = new DBObject("usm_offering_ratedef_inclusion");
					String[] keys = {"id"};
					tmpDbObj.setPrimaryKeys(keys);
					tmpDbObj.put("id",offrId+"*"+item_id);    
					soeList.add(tmpDbObj);   //scg item id is in item_id column
					soeMap.put(offrId+"*"+item_id,tmpOfferingObj);
				} else if (search_source.equals("3")){
					// no permission object is collected for this source
				}
			}
		}
		

		OfferingsPermission offPermission = new OfferingsPermission();
		
		if(allOffrIdsList.size() != 0) {
			if (log.isTraceEnabled()) {
				log.trace("batch permission check for all offering objects");
			}
			// Same batch offering check as searchOfferingsWithLocale; afterwards allOffrIdsList
			// holds only permitted IDs.
			allOffrIdsList = offPermission.getAllowedOfferingIdList(new ArrayList(new HashSet(allOffrIdsList)), loggedInUser);
		}
		
		if ( sogList.size() != 0 ){
		    if (log.isTraceEnabled()) {
                log.trace("batch permission check for rateplan objects");
		    }
			allowedSOGList =  Permission.getBatchPermissions(sogList,loggedInUser ,Permission.AccessType.LIST_ACCESS);		
		}
		
		if ( soeList.size() != 0 ){

		    if (log.isTraceEnabled()) {
                log.trace("batch permission check for rateitem objects");
		    }
			allowedSOEList =  Permission.getBatchPermissions(soeList,loggedInUser ,Permission.AccessType.LIST_ACCESS);		
		}
		// Guards the result against adding the same offering twice across the three blocks.
		List<String> alreadyAddedOfferings = new ArrayList(); 
		for ( Offerings offObj : offrList) {
			// No null check is needed here, because a null offering would already have failed when
			// its row was built.
			int offeringId = offObj.getOfferingID();
			String offeringIdStr = String.valueOf((offeringId));
			if (allOffrIdsList.contains(offeringIdStr) && !alreadyAddedOfferings.contains(offeringIdStr)) {
				resultOfferings.add(offMap.get(offeringIdStr));
				alreadyAddedOfferings.add(offeringIdStr);
			}
		}
		Iterator itr = null;
		//Iterate through SOG
		itr = allowedSOGList.iterator();
		while(itr.hasNext()) {
			DBObject dbObj = (DBObject) itr.next();
			String value = dbObj.getString("id");
			String offrid =  value.substring(0,value.indexOf("*"));
			if (allOffrIdsList.contains(offrid) && !alreadyAddedOfferings.contains(offrid)) {
					// The lookup relies on the allowed objects returned by the permission call
					// keeping the same "offering*ratePlan" id string that was stored.
					resultOfferings.add(sogMap.get(value));
					alreadyAddedOfferings.add(offrid);
			}		
		}
		//Iterate through SOE
		itr = allowedSOEList.iterator();
		while(itr.hasNext()) {
			DBObject dbObj = (DBObject) itr.next();
			String value = dbObj.getString("id");
			String offrid =  value.substring(0,value.indexOf("*"));
			if (allOffrIdsList.contains(offrid) && !alreadyAddedOfferings.contains(offrid)) {
				resultOfferings.add(soeMap.get(value));
				alreadyAddedOfferings.add(offrid);
			}		
		}
		return resultOfferings;
	}


	/**
	 * Returns the root offering of the tenant's catalog business unit first, then its children.
	 * Offerings named ___SYSTEM___ or ___SYSTEM_COST_ELEMENTS___ are skipped unless
	 * includeSystemOfferings is set. Any exception is logged and the database rolled back, and the
	 * elements collected so far are still returned.
	 */
	public static Vector getOfferings(String bizUnit, boolean includeSystemOfferings, boolean bIncludeAllChildOfferings) {
		if (log.isTraceEnabled()) {
			log.trace("In Offerings.getOfferings...");
			log.trace("Business Unit:" + bizUnit);
			log.trace("Include System Offerings:" + includeSystemOfferings);
			log.trace("Include Child Offerings:" + bIncludeAllChildOfferings);
		}

		Vector offrObjVec = new Vector();
		IDataSource db = null;
		try {
			db = BillingManager.getBillingDB(bizUnit);
			// The root comes from the tenant's catalog business unit, which may differ from
			// bizUnit, while db is bizUnit's database.
			String bizUnitCatalog = BillingConfig.getCatalogBusinessUnit(TenantHelper.getTenant(bizUnit), false);
			Offerings root = getRootOffering(bizUnitCatalog);
			db.commit();
			if (root == null) {
				if (log.isTraceEnabled())
					log.trace("Root offering not found for business unit:" + bizUnit);
				// No root offering gives an empty vector rather than null.
				return offrObjVec;
			}

			offrObjVec.addElement(root);

			Iterator<?> offrObjItr;
			// bIncludeAllChildOfferings selects queryAllChildrenOfferings over
			// queryChildrenOfferings.
			if (bIncludeAllChildOfferings) 
				offrObjItr = root.queryAllChildrenOfferings(false);
			else
				offrObjItr = root.queryChildrenOfferings(false);

			db.commit();
			Offerings offrObj = null;
			String offrName = "";

			while (offrObjItr.hasNext()) {
				offrObj = (Offerings) offrObjItr.next();

				if (!includeSystemOfferings) {
					offrName = offrObj.getOfferingName();
					if (log.isTraceEnabled())
						log.trace("offering name:" + offrName);
					if (offrName.equals("___SYSTEM___") || offrName.equals("___SYSTEM_COST_ELEMENTS___")) {
						if (log.isTraceEnabled()) 
							log.trace("continue on...offering name equals system or cost elem:" + offrName);
						continue;
					}
				}
				
				offrObjVec.addElement(offrObj);
			}
			if (log.isTraceEnabled())
				log.trace("Done Offerings.getOfferings: " + bizUnit);
		} catch (Exception ex) {
			if (log.isErrorEnabled())
				log.error("CSRV0015", ex);
			// db is still null if getBillingDB itself failed, so rollback is skipped then.
			if (db!=null) 
				db.rollback();
		}

		return offrObjVec;
	}

	/**
	 * Not cached: it reads the database on every call, excludes status 0 and returns base names.
	 */
	public static Offerings getOffering(String offeringID) {
		return getOffering(offeringID, false);
	}

	/**
	 * A non-integer ID such as "abc", or null, makes Integer.valueOf throw NumberFormatException;
	 * it is logged and null is returned.
	 */
	public static Offerings getOffering(String offeringID, boolean displayL10n) {
		try {
			return getOffering(Integer.valueOf(offeringID).intValue(), false, displayL10n);
		} catch (NumberFormatException nfex) {
			if (log.isErrorEnabled())
				log.error("offering ID must be an integer value", nfex);

			return null;
		}
	}

	/**
	 * Serves the offering from offeringCache when present. Otherwise it loads it non-localized,
	 * excluding status 0, and stores the result. Cached entries are not refreshed here, so callers
	 * that change an offering must call removeOfferingFromCache.
	 */
	public static Offerings getOffering(int iOfferingID) { // cached lookup
		if (log.isTraceEnabled()) {
			log.trace("Calling Plain vanilla getOffering. Checking if offering is in cache");
		}
		String offering_str = Integer.toString(iOfferingID);
		Offerings offering = getCachedOffering(offering_str);
		if (offering == null) {
			if (log.isTraceEnabled()) {
				log.trace("Offering is not in cache. Initializing");
			}
			offering = getOffering(iOfferingID, false, false);
			cacheOffering(offering_str, offering);
		}
		return offering;
	}

	/**
	 * Recreates the cache object if the static field is null.
	 */
	private static Cache getCache() {
		if (offeringCache == null) {
			if (log.isTraceEnabled()) {
				log.trace("Initializing offering cache");
			}
			offeringCache = new SystemCacheManager().getCache("offering.cache");
		}
		return offeringCache;
	}


	private static Offerings getCachedOffering(String offering_id) {
		if (log.isTraceEnabled()) {
			log.trace("Seeking Offering from Cache" + offering_id);
		}
		Cache offeringCache = getCache();
		return (Offerings) offeringCache.get(offering_id);
	}

	private static void cacheOffering(String offering_id, Offerings offering) {
		if (log.isTraceEnabled()) {
			log.trace("Start Caching Offering with ID:" + offering_id);
		}
		Cache offeringCache = getCache();
		offeringCache.put(offering_id, offering);
		if (log.isTraceEnabled()) {
			log.trace("End Cacehed Offering with ID:" + offering_id);
		}
	}
	
	/**
	 * Drops one entry so the next getOffering(int) call reloads it from the database.
	 */
	public static void removeOfferingFromCache(String offering_id) {
		if (log.isTraceEnabled()) {
			log.trace("Removing from Cached offering with offering ID:" + offering_id);
		}
		Cache offeringCache = getCache();
		offeringCache.remove(offering_id);
	}

	/**
	 * Builds a SELECT whose columns and joins come from LocalizationSQLQueries, localized when
	 * displayL10n is set. It always uses the default billing database. It returns the first
	 * matching row, or null when nothing matches or an error occurs; errors are logged and rolled
	 * back.
	 */
	public static Offerings getOffering(int offeringID, boolean bIncludeDeleted, boolean displayL10n) {
		if (log.isTraceEnabled()) {
			log.trace("In Offerings.getOffering, offering_id = " + offeringID);
		}

		Offerings oObj = null;
		IDataSource db = null;

		try {
			db = BillingManager.getBillingDB("");
			LocalizationSQLQueries l10nQueries = new LocalizationSQLQueries(db, displayL10n);
			StringBuilder sql = new StringBuilder("SELECT ");
			sql.append(l10nQueries.getL10nOfferingFields()).append(" FROM ");
			sql.append(l10nQueries.getL10nOfferingsJoin()).append(" WHERE ");
			Iterator<?> itr = null;
			List<Object> params = new ArrayList<Object>();
			// The localization parameters come first because the join text precedes the WHERE
			// clause; the offering ID and the status value follow in WHERE order.
			params.addAll(l10nQueries.getL10nParams(Util.getRequestUser()));
			params.add(offeringID);

			if (bIncludeDeleted) {
				sql.append("offering_id=?");
				itr = db.executeQuery("usm_offering", sql.toString(), params);
			} else {
				// Without bIncludeDeleted, rows with status 0 are excluded.
				params.add(0);
				sql.append(" offering_id=? and status<>?");
				itr = db.executeQuery("usm_offering", sql.toString(), params);
			}

			if (itr.hasNext())
				oObj = (Offerings) itr.next();
		} catch (Exception ex) {
			if (db!=null)
				db.rollback();

			if (log.isErrorEnabled())
				log.error("Error occured Offerings.getOffering offering_id:" + offeringID, ex);
		}
		
		return oObj;
	}

	/**
	 * Returns the root offering of the given domain, creating it if it does not
	 * exist yet. The dummy offerings with IDs -1 (top node of a root offering)
	 * and -2 (top node of a dummy offering) are created as well when missing.
	 */

	public static Offerings createRootOffering(String domain) throws Exception {
		// Dummy and root offerings are saved in this domain's billing database.
		IDataSource db = BillingManager.getBillingDB(domain);
		CADate currentSystemTime = new CADate(CADate.GMT);
		// Every timestamp written below is midnight GMT of the current day; for example a call at
		// 15:42 GMT stamps 00:00:00 GMT of that date.
		currentSystemTime.setTimeOfDay(0, 0, 0); // starts the day in GMT
		Date todayAsGMT = currentSystemTime.toWvDateAndGMT();

		// Only the presence of offering -1 is checked; offering -2 is created only together with
		// it.
		Offerings dummyoffering = (Offerings) db.getObject("usm_offering", -1);
		if (dummyoffering == null) {
			if (log.isTraceEnabled())
				log.trace("Dummy offerings do not exist...");

			dummyoffering = new Offerings();
			dummyoffering.setOfferingID(-1);
			dummyoffering.setDomain(domain);
			// Each dummy is its own parent, and both are saved with status 0.
			dummyoffering.setParentID(-1);
			dummyoffering.setOfferingName("dummy root offering");
			dummyoffering.setSelectionType(0);
			dummyoffering.setStatus(0);
			dummyoffering.setCreated(todayAsGMT);
			dummyoffering.setLastModified(todayAsGMT);
			dummyoffering.setLeaf(false);
			db.save(dummyoffering);

			Offerings dummyoffering2 = new Offerings();
			dummyoffering2.setOfferingID(-2);
			dummyoffering2.setDomain(domain);
			dummyoffering2.setParentID(-2);
			dummyoffering2.setOfferingName("dummy no parent offering");
			dummyoffering2.setSelectionType(0);
			dummyoffering2.setStatus(0);
			dummyoffering2.setCreated(todayAsGMT);
			dummyoffering2.setLastModified(todayAsGMT);
			dummyoffering2.setLeaf(false);
			db.save(dummyoffering2);

			if (log.isTraceEnabled())
				log.trace("Done...dummy offerings created");
		}
		
		// getRootOffering returns the cached instance when one exists, so changes made in the else
		// branch below are visible to later callers through the cache.
		Offerings offering = getRootOffering(domain);
		if (offering == null) {
			if (log.isTraceEnabled())
				log.trace("Creating root offering of " + domain);

			offering = new Offerings();
			offering.setDomain(domain);
			// Parent -1 is what getRootOffering queries for, so this is what marks the new
			// offering as the root.
			offering.setParentID(-1);
			offering.setOfferingName(domain);
			offering.setSelectionType(0);
			offering.setStatus(1);
			offering.setCreated(todayAsGMT);
			offering.setLastModified(todayAsGMT);
			offering.setAvailable(todayAsGMT);
			offering.setLeaf(false);
			offering.setType(0);
			offering.setFolderDisplayType(1);
			db.save(offering);
			// The new root is not put into rootOfferingsCache here; the next getRootOffering call
			// finds it in the database and caches it.
			db.commit();
			offering.setOfferingPathAndLevel(db, offering);
		} else {
			if (log.isTraceEnabled()) {
				log.trace("Setting the path and level for root offering of : " + domain);
			}
			
			// The display type is corrected on the object only; this branch calls no save.
			if (offering.getFolderDisplayType() < 0) {
				offering.setFolderDisplayType(1);
			}
			
			if (offering.getPath().isEmpty()) {
				offering.setOfferingPathAndLevel(db, offering);
			}
		}
		
		return offering;
	}

	/**
	 * Maps a domain to its root offering. An entry is added only when a root is found, so a domain
	 * without one is queried again on every call. Nothing in this class evicts entries;
	 * updateRootOfferingCache replaces them.
	 */
	private static Map<String, Offerings> rootOfferingsCache = Collections.synchronizedMap(new HashMap<String, Offerings>());
	
	private final static String GET_OFFERING_NAME_FROM_ID = "select offering_name from usm_offering where offering_id = ?";
	/**
	 * Offerings that include the rate plan directly, plus offerings with status other than 0 whose
	 * base_offering includes it. Both placeholders take the rate plan ID, and UNION removes
	 * duplicate IDs.
	 */
	private final static String SELECT_RELATED_OFFERING_IDS = "select parent_id as offering_id from usm_offering_rplan_inclusion where child_id = ? union select offering_id from usm_offering where status != 0 and base_offering in (select parent_id from usm_offering_rplan_inclusion where child_id = ?)";
	/**
	 * Same pattern keyed by a rate definition item, reached through that item's rate plan; both
	 * placeholders take the item ID.
	 */
	private final static String SELECT_RELATED_OFFERING_IDS_BY_SOE = "select parent_id as offering_id from  usm_offering_rplan_inclusion ori, usm_rate_definition rd where rd.rate_plan_id = ori.child_id and rd.item_id = ? union select offering_id from usm_offering where status != 0 and base_offering in (select parent_id from usm_offering_rplan_inclusion ori, usm_rate_definition rd where rd.rate_plan_id = ori.child_id and rd.item_id = ?)";
	private final static String SELECT_RELATED_OFFERING_NAMES_BY_RATEPLAN_ID = "select offering_name from usm_offering where offering_id in ( select parent_id as offering_id from usm_offering_rplan_inclusion where child_id = ? union select offering_id from usm_offering where status != 0 and base_offering in (select parent_id from usm_offering_rplan_inclusion where child_id = ?) )";
	/**
	 * Six placeholders, in the order rate plan, rate plan, row for each half of the UNION; the
	 * second half adds offerings built on the matched ones through base_offering.
	 */
	private final static String SELECT_RELATED_OFFERING_IDS_BY_RP_ID_OPTION_ROW = "select distinct i.parent_id as offering_id from usm_offering_ratedef_inclusion i, usm_rate_definition d where i.child_id = d.item_id and i.rate_plan_id = ? and d.rate_plan_id = ? and d.rate_row = ? union select offering_id from usm_offering where status != 0 and base_offering in (select distinct i.parent_id as offering_id from usm_offering_ratedef_inclusion i, usm_rate_definition d where i.child_id = d.item_id and i.rate_plan_id = ? and d.rate_plan_id = ? and d.rate_row = ?)";
	/**
	 * Same offering set as the option-row ID query, returning name and status instead of ID.
	 */
	private final static String SELECT_RELATED_OFFERING_NAMES_BY_RP_ID_OPTION_ROW = "select offering_name,status from usm_offering where offering_id in ( select distinct i.parent_id as offering_id from usm_offering_ratedef_inclusion i, usm_rate_definition d where i.child_id = d.item_id and i.rate_plan_id = ? and d.rate_plan_id = ? and d.rate_row = ? union select offering_id from usm_offering where status != 0 and base_offering in (select distinct i.parent_id as offering_id from usm_offering_ratedef_inclusion i, usm_rate_definition d where i.child_id = d.item_id and i.rate_plan_id = ? and d.rate_plan_id = ? and d.rate_row = ?) )";
	
	/**
	 * One placeholder, the featured offering's ID; the join to usm_offering adds each target's
	 * domain.
	 */
	private static final String GET_FEATURED_IN_OFFERINGS = "select a.featured_in_offering_id,a.feature_type,b.domain from usm_featured_offering a, usm_offering b where featured_offering_id=? and a.featured_in_offering_id = b.offering_id";
	
	/**
	 * Given a domain return the root offering associated with it.
	 */
	public static Offerings getRootOffering(String domain) throws Exception {
		if (log.isTraceEnabled()) {
			log.trace("Getting root offering for: " + domain);
		}
		// A null domain returns null before the cache or the database is consulted.
		if (domain == null) {
			return null;
		}
		
		if (rootOfferingsCache.containsKey(domain)) {
			return rootOfferingsCache.get(domain);
		}
		
		Offerings offering = null;
		String whereExpr = "parent_id=? AND status!=? AND domain=?";
		IDataSource db = BillingManager.getBillingDB(domain);
		// A root is a non-status-0 offering of the domain whose parent is -1; if several exist,
		// the first row returned is used.
		Iterator<?> i = db.queryObjects("usm_offering", whereExpr, Arrays.asList(new Object[]{-1, 0, domain}));
		if (i != null && i.hasNext()) {
			offering = (Offerings) i.next();
			if (log.isTraceEnabled()) {
				log.trace("Fetched root offering: " + offering.getOfferingID());
			}
			rootOfferingsCache.put(domain, offering);
		}
		
		return offering;
	}
	
	/**
	 * Replaces the cached root for the offering's domain, so later getRootOffering calls return
	 * this instance without a query.
	 */
	public static void updateRootOfferingCache(Offerings offering) {
		rootOfferingsCache.put(offering.getDomain(), offering);
	}
	
	/**
	 * Returns leaf offerings ordered by name, excluding status 0 in every case. The domain filter
	 * is added only for a non-null domain, and includeAvailableOnly further limits them to status
	 * 1 or 6. Errors are logged and null is returned.
	 */
	public static Iterator<?> queryLeafOfferings(String domain, boolean bAvailableOnly) {
		if (log.isTraceEnabled()) {
			log.trace("Getting leaf offerings...");
		}

		List<Object> subs = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("is_leaf=1");

		if (domain != null) {
			sql.append(" AND domain=?");
			subs.add(domain);
		}
		if (bAvailableOnly) {
			sql.append(" AND status in (?,?) ");
			subs.add(1);
			subs.add(6);
			
		}

		// The status!=? placeholder is appended last, so its 0 is added after the domain and
		// status values, matching the text order.
		sql.append(" AND status!=? order by offering_name");
		subs.add(0);
		try {
			return BillingManager.getBillingDB(domain).queryObjects("usm_offering", sql.toString(), subs);
		} catch (Exception ex) {
			if (log.isErrorEnabled())
				log.error("OFF0000", ex);
			return null;
		}
	}

	/**
	 * Loads the offerings whose IDs are listed, excluding status 0, from the default billing
	 * database. The parameters are all IDs followed by 0, so the IN list text must have one
	 * placeholder per ID for the binding to line up. Errors are logged and null is returned.
	 */
	public static List<Offerings> queryOfferings(String[] offeringIds) {
        List<Object> subs = new ArrayList<Object>();

        subs.addAll(Arrays.asList(offeringIds));
        subs.add(0);

        StringBuilder sql = new StringBuilder("offering_id in ");
        sql.append(Util.buildInQuery(offeringIds));
        sql.append(" AND status!=? ");

        try {
            Iterator<IDataObject> offeringsIter = BillingManager.getBillingDB("").queryObjects("usm_offering", sql.toString(), subs);
            return IteratorUtils.toList(offeringsIter);
        } catch (Exception ex) {
            if (log.isErrorEnabled())
                log.error("OFF0000", ex);
            return null;
        }
    }
	
	/**
	 * -1 and -2 are the dummy offerings created by createRootOffering, so they never count as real
	 * offerings.
	 */
	public static boolean isValidOfferingID(int ID) {
		return (ID != -1 && ID != -2);
	}

	/**
	 * Exact name match within one domain, excluding status 0; several offerings may share a name,
	 * so a list is returned.
	 */
	public static List<Offerings> find(String domain, String name) throws Exception {
		IDataSource db = BillingManager.getBillingDB(domain);
		Iterator<?> i = db.queryObjects("usm_offering", "domain=? AND offering_name=? and status!=?", domain, name, 0);
		return IteratorUtils.toList(i);
	}

	/**
	 * Returns an empty string when no offering has the given ID.
	 */
	public static String getOfferingNameFromID(IDataSource db, int offeringID) throws Exception {
		String name = "";

		Iterator<?> offObjItr = db.executeQuery(GET_OFFERING_NAME_FROM_ID, Arrays.asList(new Object[]{offeringID}));
		if (offObjItr.hasNext()) {
			Offerings obj = (Offerings) offObjItr.next();
			name = obj.getOfferingName();
		}

		return name;
	}
     
	public static int getChildrenCount(Offerings offering) throws Exception {
		return offering.countChildrenOfferings(false);
	}
	
	/**
	 * Returns the IDs from SELECT_RELATED_OFFERING_IDS for one rate plan. Failures are logged with
	 * their message and rethrown to the caller.
	 */
	public static List<String> getAssociatedOfferingIds(int ratePlanId) throws Exception {
		List<String> offeringList = new ArrayList<String>();
		try {
			IDataSource db = BillingManager.getBillingDB();
			Iterator<IDataObject> iter = db.executeQuery(SELECT_RELATED_OFFERING_IDS, Arrays.asList(ratePlanId,ratePlanId));
			
			while(iter.hasNext()) {
				DBObject obj = (DBObject) iter.next();
				offeringList.add(obj.getString("offering_id"));
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Error in getAssociatedOfferingIds:" + e.getMessage());
			}
			throw e;
		}
		return offeringList;
	}
	
	/**
	 * Same as getAssociatedOfferingIds, keyed by a rate definition item through its rate plan.
	 */
	public static List<String> getAssociatedOfferingIdsBySOE(int soeId) throws Exception {
		List<String> offeringList = new ArrayList<String>();
		try {
			IDataSource db = BillingManager.getBillingDB();
			Iterator<IDataObject> iter = db.executeQuery(SELECT_RELATED_OFFERING_IDS_BY_SOE, Arrays.asList(soeId,soeId));
			
			while(iter.hasNext()) {
				DBObject obj = (DBObject) iter.next();
				offeringList.add(obj.getString("offering_id"));
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Error in getAssociatedOfferingIdsBySOE:" + e.getMessage());
			}
			throw e;
		}
		return offeringList;
	}	
	
	/**
	 * Returns the names of the offerings that getAssociatedOfferingIds would return, in one query.
	 */
	public static List<String> getAssociatedOfferingNamesByRatePlanId(int ratePlanId) throws Exception {
		List<String> offeringNameList = new ArrayList<String>();
		try {
			IDataSource db = BillingManager.getBillingDB();
			Iterator<IDataObject> iter = db.executeQuery(SELECT_RELATED_OFFERING_NAMES_BY_RATEPLAN_ID, Arrays.asList(ratePlanId,ratePlanId));
			
			while(iter.hasNext()) {
				DBObject obj = (DBObject) iter.next();
				offeringNameList.add(obj.getString("offering_name"));
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Error in getAssociatedOfferingIds:" + e.getMessage());
			}
			throw e;
		}
		return offeringNameList;
	}
	
	/**
	 * Returns the IDs of offerings that include rate definitions from one row of a rate plan; the
	 * six parameters follow the order given for SELECT_RELATED_OFFERING_IDS_BY_RP_ID_OPTION_ROW.
	 */
	public static List<String> getAssociatedOfferingIdsByOptionRow(int ratePlanId, int optionRow) throws Exception {
		List<String> offeringList = new ArrayList<String>();
		try {
			IDataSource db = BillingManager.getBillingDB();
			Iterator<IDataObject> iter = db.executeQuery(SELECT_RELATED_OFFERING_IDS_BY_RP_ID_OPTION_ROW, Arrays.asList(ratePlanId,ratePlanId,optionRow,ratePlanId,ratePlanId,optionRow));
			
			while(iter.hasNext()) {
				DBObject obj = (DBObject) iter.next();
				offeringList.add(obj.getString("offering_id"));
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Error in getAssociatedOfferingIds:" + e.getMessage());
			}
			throw e;
		}
		return offeringList;
	}
	
	/**
	 * Reuses the name-and-status query and keeps only offering_name; a null iterator gives an
	 * empty list.
	 */
	public static List<String> getAssociatedOfferingNamesByRatePlanIdByOptionRow(int ratePlanId, int optionRow) throws Exception {
		List<String> offeringNameList = new ArrayList<String>();
		try {
			Iterator<IDataObject> iter = getAssociatedOfferingInformationByRatePlanIdByOptionRow(ratePlanId,optionRow);
			if (iter != null) {
				while(iter.hasNext()) {
					DBObject obj = (DBObject) iter.next();
					offeringNameList.add(obj.getString("offering_name"));
				}
			}
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Error in getAssociatedOfferingIds:" + e.getMessage());
			}
			throw e;
		}
		return offeringNameList;
	}
	
	/**
	 * Returns the raw rows carrying offering_name and status, so callers can also inspect status;
	 * errors are logged and rethrown.
	 */
	public static Iterator<IDataObject> getAssociatedOfferingInformationByRatePlanIdByOptionRow(int ratePlanId, int optionRow) throws Exception {
		Iterator<IDataObject> iter = null;
		try {
			IDataSource db = BillingManager.getBillingDB();
			iter = db.executeQuery(SELECT_RELATED_OFFERING_NAMES_BY_RP_ID_OPTION_ROW, Arrays.asList(ratePlanId,ratePlanId,optionRow,ratePlanId,ratePlanId,optionRow));
		} catch(Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Error in getAssociatedOfferingIds:" + e.getMessage());
			}
			throw e;
		}
		return iter;
	}
	
	/**
	 * Lists the offerings this offering is featured in, with feature type and domain, fully read
	 * into a list.
	 */
	public static List<IDataObject> getFeaturedInOfferings(IDataSource db, int offeringId) throws Exception {
		Iterator<IDataObject> results = db.executeSimpleQuery(GET_FEATURED_IN_OFFERINGS, Arrays.asList(new Object[]{offeringId}));
		return IteratorUtils.toList(results);
	}
	
	/**
	 * Adds or updates feature links for one featured offering. Each map entry pairs a target
	 * offering ID with a feature type. Targets that do not load (missing, or status 0) are
	 * skipped; an existing link with a different type is updated; a new target gets a new row.
	 * Links absent from the map are left untouched. Example: existing {8:"0"} with request {8:"1",
	 * 9:"0"} updates 8 and inserts 9.
	 */
	public static void featureOfferingsIn(int featuredOfferingId, Map<String,String> featureInOfferings, IDataSource db) throws Exception {
		List<IDataObject> existingFeatures = getFeaturedInOfferings(db,featuredOfferingId);
		HashMap<String,String> existingFeaturedInOfferings = new HashMap<String,String>();
		for (IDataObject existingFeature : existingFeatures) {
			// A stored link without feature_type compares as "0".
			existingFeaturedInOfferings.put(existingFeature.getString("featured_in_offering_id", null),existingFeature.getString("feature_type", "0"));
		}
		for(Map.Entry<String,String> e : featureInOfferings.entrySet()) {
			String featuredInOfferingId = e.getKey();
			// A non-numeric key makes Integer.valueOf throw NumberFormatException, which aborts
			// the loop and propagates to the caller.
			Offerings featuredInOffering = ServiceOfferingHelper.getOffering(Integer.valueOf(featuredInOfferingId).intValue(), false, false);
			if(featuredInOffering != null) {
				String featureType = e.getValue();
				if (existingFeaturedInOfferings.containsKey(featuredInOfferingId)) {
					String existingFeatureType = existingFeaturedInOfferings.get(featuredInOfferingId);
					if (!existingFeatureType.equals(featureType)) {
						db.executeUpdate("update usm_featured_offering set feature_type=? where featured_offering_id=? and featured_in_offering_id=?", 
										 featureType,featuredOfferingId,featuredInOfferingId);
					}
				} else {
					DBObject dbo = new DBObject("usm_featured_offering");
					dbo.put("featured_offering_id", Integer.valueOf(featuredOfferingId));
					dbo.put("featured_in_offering_id", Integer.valueOf(featuredInOfferingId));
					// The feature type must be numeric here, while the update path passes it as
					// the string it arrived as.
					dbo.put("feature_type", Integer.valueOf(featureType));
					db.save(dbo);
				}
			}
		}
	}
	
	/**
	 * Splits on runs of whitespace after trimming, for example "  red  car " gives ["red","car"];
	 * a blank string gives a one-element array holding "".
	 */
	public static String[] getTokenizedSearchString(String searchString) {
		return searchString.trim().split("\\s+");
	}
	
}
