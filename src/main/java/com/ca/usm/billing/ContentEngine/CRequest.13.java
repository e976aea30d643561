package com.ca.usm.billing.ContentEngine;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.RatePlan;
import com.ca.usm.billing.ServiceManager.RatePlanDefinition;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.RequestPendingAction;
import com.ca.usm.billing.ServiceManager.RequestStatus;
import com.ca.usm.billing.ServiceManager.SubscriptionData;
import com.ca.usm.billing.ServiceManager.TicketRequestItems;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.LocalizationSQLQueries;
import com.ca.usm.domain.catalog.service.ServiceOptionElementHelper;
import com.ca.usm.util.Util;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CRequest extends CService {

	private static final Log log = LogFactory.getLog(CRequest.class);


	/**
	 * This method identifies if we need to check for SDM link records or not.
	 * 
	 * 
	 * @return boolean
	 */

	private boolean ShouldSDMLinkRecordsBeChecked(int requestID) {
		// Defaults to true, so a failed lookup still leads callers to check link records; only an
		// empty result turns the check off.
		boolean shouldIWorryAboutSDMRecords = true;

		try {
			// Query TicketRequestItems table for any link records that exist
			// for the request given.
			Vector<TicketRequestItems> sdRequestList = new Vector<TicketRequestItems>();
			sdRequestList = TicketRequestItems.getTicketForRequestItem("", "", -1,
					requestID);
			
			// No link rows for the request means nothing to check.
			if(sdRequestList.size() == 0) {
				shouldIWorryAboutSDMRecords = false;
			}
			
		} catch (Exception e) {
			log.error("Error: ShouldSDMLinkRecordsBeChecked - " + e.getMessage());
		}

		return shouldIWorryAboutSDMRecords;
	}	
	
	
	/**
	 * This method identifies all the tickets in the request table in ehc/CMS
	 * system, that related to this request in SDM. <br>
	 * Then it puts these tickets in one string saptarated by "," that will be
	 * used by customer power user to view these tickets directly as link from CMS
	 * to SDM. <br>
	 * (Note that the same ticket may be associated to request table in CMS
	 * twice, one is the service level and the other is the item level.)
	 * 
	 * @return Vector
	 */

	public Vector<Map<String, Object>> getRequestLevelTickets(int requestID) throws Exception {
	
		String sPersId = "";
		String sRefNum = "";
		int iRequestItemId = 0;
		String crRequestList = "", crRequestListAll = "";

		// Query TicketRequestItems table for any link records that exist
		// for the request given.
		Vector<TicketRequestItems> sdRequestList = new Vector<TicketRequestItems>();
		sdRequestList = TicketRequestItems.getTicketForRequestItem("", "", -1,
				requestID);

        // Get the length of the vector to work with
		for (int i = 0; i < sdRequestList.size(); i++) {
			// Retrieve the TicketRequestItems object from the vector for
			// processing
			TicketRequestItems tr = (TicketRequestItems) sdRequestList.get(i);

			// Gather attributes for processing
			sPersId = tr.getPersid().trim();
			sRefNum = tr.getRefNum().trim();
			iRequestItemId = tr.getRequestItemID();

			// A request item id of -1 marks a request-level link; item-level links for the same
			// ticket are skipped here.
			if (iRequestItemId == -1) {
				// This is a "request" level record
				crRequestList += sPersId + "-" + sRefNum + ",";
			}
		}

		if (sdRequestList.size() > 0) {
			// crRequestListAll starts empty, so any non-empty request-level list is copied over;
			// an empty list matches at index 0 and is not appended.
			if (("," + crRequestListAll).indexOf("," + crRequestList) == -1) {
				crRequestListAll += crRequestList;
			}
			log.trace("Ticket ID list for the service = " + crRequestListAll);
		}

		// We need to generate a vector of hashtable as the output 
		Vector<Map<String, Object>> sdTicketVec = new Vector<Map<String, Object>>();
		Hashtable<String, Object> sdTicket = new Hashtable<String, Object>();

		// With no request-level tickets the returned vector is empty; otherwise it holds exactly
		// one map.
		if (crRequestListAll.length() > 0) {
			// Remove the last , in the field
			crRequestListAll = crRequestListAll.substring(0, crRequestListAll
					.length() - 1);

			// Add SD ticket ID to the vector
			sdTicket.put("service_level_tickets", crRequestListAll);
			crRequestListAll = "";
			sdTicketVec.addElement(sdTicket);
		}

		return sdTicketVec;
	}

	/**
	 * This method will add to the Iterator of the regular actions the actions
	 * delegated to this requestpendingaction
	 * 
	 * 
	 * @return Iterator
	 * @param itrReqPendingActions
	 *            reqObj
	 */
	private Iterator<?> addDelegatedPendingActions(Request reqObj, Iterator<?> itrReqPendingActions) throws Exception {
		// Drains the caller's iterator, so it cannot be reused afterwards.
		ArrayList<RequestPendingAction> ret = new ArrayList<RequestPendingAction>();
		ArrayList<Integer> list = new ArrayList<Integer>();
		while (itrReqPendingActions.hasNext()) {
			RequestPendingAction action = (RequestPendingAction) itrReqPendingActions
					.next();
			// Only actions with status 1 are passed on for the delegated-action lookup, but every
			// action is kept in the result.
			if (action.getStatus() == 1) {
				list.add(Integer.valueOf(action.getRequestPendingActionId()));
			}
			ret.add(action);
		}

		Iterator<RequestPendingAction> delegatedActions = RequestPendingAction.getDelegatedActions(reqObj, list);

		while (delegatedActions.hasNext()) {
			ret.add((RequestPendingAction) delegatedActions.next());
		}

		// Sort by object id, then by object group id
		Collections.sort(ret, new Comparator<RequestPendingAction>() {
			public int compare(RequestPendingAction o1, RequestPendingAction o2) {
				if (o1.getObjectId() > o2.getObjectId()) {
					return 1;
				} else if (o1.getObjectId() < o2.getObjectId()) {
					return -1;
				} else {
					if (o1.getObjectGroupId() > o2.getObjectGroupId()) {
						return 1;
					} else if (o1.getObjectGroupId() < o2.getObjectGroupId()) {
						return -1;
					}
					return 0;
				}
			}
		});
		return ret.iterator();
	}

	private boolean isPendingActionsAllowed(int status, int oldStatus) {
		boolean isPendingActionsAllowed = false;
		// oldStatus check is added because
		// status would have been updated before the actions are added
		if (RequestStatus.isStatusInApprovalRange(status) || (RequestStatus.isStatusInHoldRange(status) && RequestStatus.isStatusInApprovalRange(oldStatus))) {
			isPendingActionsAllowed = true;
		} else {
			if (RequestStatus.isStatusInFulfillmentRange(status) || (RequestStatus.isStatusInHoldRange(status) && RequestStatus.isStatusInFulfillmentRange(oldStatus))) {
				isPendingActionsAllowed = true;
			}
		}
		return isPendingActionsAllowed;

	}

	private static String SQL_REQUEST_ITEMS_1 = "select sd.id as sd_id, sd.offering_id as offering_id, " +
			"o.offering_name as offering_name, o.selection_type as selection_type, sd.rate_plan_id as rate_plan_id, " +
			"sd.group_id as group_id, sd.sd_row as row_id, rd.rate_col as col_id, o.info_link as info_link, " +
			"rp.rate_plan_name as rate_plan_name, rd.item_id as rate_item_id,";
	
	/**
	 * The FROM list ends with a comma, so the localization join text appended after this fragment
	 * must continue it.
	 */
	private static String SQL_REQUEST_ITEMS_2 = ", rd.association_id as association_id," +
			"rd.info_link as rate_item_info_link, sd.status as rate_item_status, sd.enum_1 as reservation_id, " +
			"rd.enum_1 as billing_cycle, rd.enum_2 as periodic_type, rd.enum_4 as charge_type, " +
			"rd.item_type as item_type, rd.enum_9 as enum_9, rd.track_as_asset as track_as_asset, " +
			"sd.numeric_1 as numeric_1, sd.numeric_2 as numeric_2, rd.enum_6 as associated_rate_item from " +
			"usm_subscription_detail sd, usm_offering o, " +
			"usm_rate_plan rp,";
	
	private static String SQL_REQUEST_ITEMS_3 = " where sd.request_id = ? and ( sd.status <> 0 ) and " +
			"sd.offering_id=o.offering_id and sd.rate_plan_id=rp.rate_plan_id and sd.item_id = rd.item_id";
	
	/**
	 * Must be followed by a parenthesised id list.
	 */
	private static String SQL_REQUEST_ITEMS_4 = " and sd.id in";
	
	private static String SQL_REQUEST_ITEMS_5 = " order by sd.offering_id, sd.group_id, sd.rate_plan_id, sd.sd_row, rd.rate_col asc";


	private static final String GET_OFFERING_SQL = " where o.is_leaf=1 and o.domain= ? and o.status in (1,6) and o.offering_id in ";

	private Iterator<?> getRequestItemsIterator(Request reqObj, IDataSource db1) throws Exception {
		IDataSource db = null;
		Iterator<?> reqItemsItr = null;
		
		// Opens its own billing connection and ignores db1; the commit in finally runs even when
		// the query throws.
		try {
			db = BillingManager.getBillingDB(BillingManager.getDomain());
			
			LocalizationSQLQueries l10nQueries = new LocalizationSQLQueries(db); 
			StringBuilder sb=new StringBuilder(SQL_REQUEST_ITEMS_1);
			sb.append(l10nQueries.getL10nSoeText()).append(SQL_REQUEST_ITEMS_2);
			sb.append(l10nQueries.getL10nSoeJoin()).append(SQL_REQUEST_ITEMS_3);
			sb.append(SQL_REQUEST_ITEMS_5);			
			
			// setting params
			List<Object> params = new ArrayList<Object>();
			// Localization parameters go first because their placeholders sit in the select list
			// and join, ahead of the request_id placeholder in the WHERE clause.
			params.addAll(l10nQueries.getL10nParams(Util.getRequestUser()));
			params.add(reqObj.getRequestID());			
					
			reqItemsItr = db.executeQuery(sb.toString(), params);
		} finally {
			if (null != db) {
				db.commit();
			}
		}
		return reqItemsItr;
	}


	private Iterator<?> getRequestItemsIterator(Request reqObj, IDataSource db, ArrayList ar)
			throws Exception {


		// A null or empty id list returns an empty iterator without touching the database.
		if (ar == null || ar.size() == 0)
			return (new ArrayList<Object>().iterator());

		log.info("getRequestItemsIterator PARTIAL" + ar.toString());
		// Collect the ids of all detail records in the same group rows as the given ids
		StringBuilder sb1=new StringBuilder("select distinct usd1.id as id from usm_subscription_detail usd1 LEFT OUTER JOIN usm_subscription_detail usd2 on usd1.group_id=usd2.group_id and usd1.sd_row=usd2.sd_row  and  usd2.request_id= usd1.request_id where usd2.request_id=");
		sb1.append(reqObj.getRequestID());
		sb1.append(" and usd2.id in(");
		boolean shortlist = false;

		String query = null;
		if (ar != null && ar.size() > 0) {
			shortlist = true;
			List<Object> idParams = new ArrayList<Object>();
			// One placeholder per id, e.g. ids [5, 9] give "in(?,?" before the trailing comma is
			// swapped for ")".
			for (int i = 0; i < ar.size(); i++) {
				sb1.append("?");
				sb1.append(",");
				idParams.add(ar.get(i));
			}
			query = sb1.substring(0, sb1.length() - 1);
			query = query + ")";
			// The buffer is reused to hold the expanded ids as a literal list such as "(12,13,14)"
			// for SQL_REQUEST_ITEMS_4.
			sb1.setLength(0);
			sb1.append("(");
			Iterator<?> siter = db.executeQuery(query, idParams);
			while (siter.hasNext()) {

				DBObject obj = (DBObject) siter.next();
				if (obj != null) {
					sb1.append(obj.getString("id")).append(",");

				}
			}

			log.debug("getRequestItemsIterator query=" + sb1.toString());
			// drop the trailing comma
			query = sb1.substring(0, sb1.length() - 1).concat(")");

		}

		// Unlike the overload above, this runs on the caller's connection and does not commit.
		LocalizationSQLQueries l10nQueries = new LocalizationSQLQueries(db); 
		StringBuilder sb=new StringBuilder(SQL_REQUEST_ITEMS_1);
		sb.append(l10nQueries.getL10nSoeText()).append(SQL_REQUEST_ITEMS_2);
		sb.append(l10nQueries.getL10nSoeJoin()).append(SQL_REQUEST_ITEMS_3);
		
		if (shortlist) {
			sb.append(SQL_REQUEST_ITEMS_4).append(query);			
		}
		
		sb.append(SQL_REQUEST_ITEMS_5);

		// setting params
		List<Object> params = new ArrayList<Object>();
		params.addAll(l10nQueries.getL10nParams(Util.getRequestUser()));
		params.add(reqObj.getRequestID());			

		log.debug(" getRequestItemsIterator query2="+sb.toString());
		
		Iterator<?> reqItemsItr = db.executeQuery(sb.toString(), params);
		return reqItemsItr;
	}


	/**
	 * Groups the tiered rate items into row maps, each tagged "ROW" under the empty key and
	 * holding its items under "ITEMS".
	 */
	private static Vector<Hashtable<String, Object>> processTieredRateItem(int rateItemID, 
			Object lookupValue) throws Exception{
		log.trace("In processTieredRateItem...");
		
		RateItem riObj = ServiceOptionElementHelper.getRateItem(rateItemID);
		RatePlan assocRPObj = null;

		if(riObj != null){
			log.trace("riObj="+ riObj.toString());		
			assocRPObj = riObj.getTieredRatePlan();
		}
		
		RatePlanDefinition rpdObj = null;
		if (assocRPObj != null) {
			log.trace("assocRPObj="+ assocRPObj.toString());
			rpdObj = assocRPObj.queryRatePlanDefinition();
		}
		
		if(rpdObj != null) {
			log.trace("rpdObj="+ rpdObj.toString());
		}
		
		SubscriptionData sdInfo = new SubscriptionData();
		int riTierType = riObj.getTierType();
		log.trace("riTierType ="+ riTierType);
		
		Vector<?> riList = rpdObj.getTieredRateItems(sdInfo, riTierType, lookupValue);
		
		Hashtable<String, Object> rowHT = null;
		Hashtable<String, Object> itemHT = null;
		Vector<Hashtable<String, Object>> rowVec = new Vector<Hashtable<String,Object>>();
		Vector<Hashtable<String, Object>> itemVec = new Vector<Hashtable<String, Object>>();  
	
		if (riList != null) {
			log.debug("riList="+ riList.toString());
			Iterator<?> riIter = riList.iterator();
			
			int currentRowID = -1;
			int processingRowID = -1;
			int riType = -1;
			boolean isRated = false;
			
			RateItem lookupRiObj = null;
			
	        while (riIter.hasNext()) {			           
	        	lookupRiObj = (RateItem)riIter.next();				        	
	        	currentRowID = lookupRiObj.getRow();
	        	
	        	// Rows are built from runs of consecutive items with the same row id, so items
	        	// must arrive ordered by row; a row id that recurs later starts a separate row
	        	// map.
	        	if(currentRowID != processingRowID){
	        		
	        		log.debug("Row ID Mismatch!");
	        		
	        		// Closes the previous row before starting a new one; the first item has no
	        		// previous row.
	        		if(rowHT != null){
		        		rowHT.put("ITEMS",itemVec);
		        		rowVec.addElement(rowHT);
		        		rowHT= null;
		        	}
	        		
	        		rowHT = new Hashtable<String, Object>();
	        		itemVec= new Vector<Hashtable<String,Object>>();

	        		rowHT.put("", "ROW");
	        		rowHT.put("row_id", currentRowID);
	        		processingRowID = currentRowID;
	        		log.debug("processingRowID:"+ processingRowID);
	        	}
	        	
	        	itemHT = new Hashtable<String, Object>();
				itemHT.put("", "ITEM");
				itemHT.put("col_id", lookupRiObj.getCol());
				itemHT.put("rate_item_text", lookupRiObj.getItemText());
				riType = lookupRiObj.getItemType();
				// item types 3, 4, 8 and 12 are rated
				if(riType == 3 || riType == 4 ||
    					riType == 8 ||	
    						riType == 12)
    				isRated = true;
    			else
    				isRated = false;
				
				itemHT.put("is_rate_item_rated", isRated);
				itemHT.put("rate_item_billing_cycle", lookupRiObj.getInteger("enum_1"));
				itemHT.put("rate_item_periodic_type", lookupRiObj.getInteger("enum_2"));
				
				int chargeTypeFactor = 1;
				// A missing enum_4 reads as -1 and keeps the amount positive.
				int chargeType = lookupRiObj.getInteger("enum_4", -1);
				if (chargeType == 0)
				{
					// Charge type 0 negates the amount, e.g. numeric_2 of 12.5 is stored as -12.5.
					chargeTypeFactor = -1;
				}
				itemHT.put("rate_item_amount", new Double(lookupRiObj.getDouble("numeric_2") * chargeTypeFactor));
				itemHT.put("rate_item_quantity", new Double(lookupRiObj.getDouble("numeric_1")));
				itemVec.addElement(itemHT);
	        }			
		}
		// The last row is never closed inside the loop, so it is added here; an empty or null item
		// list returns an empty vector.
		if(rowHT != null){
    		rowHT.put("ITEMS",itemVec);
    		rowVec.addElement(rowHT);
    		rowHT= null;
    	}
		log.trace("Done processTieredRateItem");
		return rowVec;
	}
	
}
