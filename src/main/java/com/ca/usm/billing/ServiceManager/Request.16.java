package com.ca.usm.billing.ServiceManager;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.common.Account;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOptionElementHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.util.Util;
import com.ca.usm.util.json.Jsonizable;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Billing request that also serializes itself to JSON under the name "request". The two user
 * fields cache the requested-for and requested-by users after the first lookup.
 */
public class Request extends BillingObject
        implements Jsonizable, Serializable {

    private static final Log log = 
        LogFactory.getLog(Request.class);
    
    private LoggedInUser reqForUserObj = null;
    private LoggedInUser reqByUserObj = null;

    /**
     * Builds the JSON view with keys in insertion order. Lookup or cost failures are logged and
     * their keys left out, so the map is always returned, possibly partial.
     */
    public Map<String,Object> toJSONMap() {
        Map<String,Object> reqDetails = new LinkedHashMap<String,Object>();
        reqDetails.put("id", getRequestID());
        reqDetails.put("name", getName());
        User requestedForUser = null, requestedByUser = null;
        String requestedForUserID = "", requestedByUserID = "";
        LoggedInUser loggedInUser = getLoggedInUser();
        try {
            requestedForUserID = getReqForUserId();
            requestedByUserID = getReqByUserId();
            // The raw ids go in before any user lookup, so they are present even when resolving
            // the users fails.
            reqDetails.put("requestedFor", requestedForUserID);
            reqDetails.put("requestedBy", requestedByUserID);
            // When the logged-in user is the requested-for user, that object is reused and no
            // contact lookup is made.
            if (loggedInUser != null && loggedInUser.getUserID().equals(requestedForUserID)) {
                requestedForUser = loggedInUser;
            } else if (!Util.isEmpty(requestedForUserID)) {
                requestedForUser = ContactHelper.getUser(requestedForUserID);
            }
            if (loggedInUser != null && loggedInUser.getUserID().equals(requestedByUserID)) {
                requestedByUser = loggedInUser;
            } else if (!Util.isEmpty(requestedByUserID)) {
                requestedByUser = ContactHelper.getUser(requestedByUserID);
            }
        } catch (Exception e) {
            log.error("Error in retrieving User Object for requestedForUser/requestedByUser" + e.toString(), e);
        }

        // Both user and logged-in user are needed, because the cached user object is built with
        // the logged-in user's locale.
        if (requestedForUser != null && loggedInUser != null) {
            try {
                if (loggedInUser != null && loggedInUser.getUserID().equals(requestedForUserID)) {
                    reqDetails.put("requestedForUser", loggedInUser.toJSONMap(getResolveGroups()));
                } else {
                // Built once per instance and reused on later calls, so a later change to the
                // requested-for id does not refresh it.
                if (reqForUserObj == null) {
                    log.debug("Requested for user object is null.");
                       reqForUserObj = createReqForUserObj(requestedForUser, requestedForUser.getDefaultDomain(), loggedInUser.getUsmLocale(), null);
                    }
                    reqDetails.put("requestedForUser", reqForUserObj.toJSONMap(getResolveGroups()));
                }
            } catch (Exception e) {
                log.error("Error in creating LoggedInUser instance for requestedForUser" + e.toString(), e);
            }
        }

        if (requestedByUser != null && loggedInUser != null) {
            try {
                if (loggedInUser != null && loggedInUser.getUserID().equals(requestedByUserID)) {
                    reqDetails.put("requestedByUser", loggedInUser.toJSONMap(getResolveGroups()));
                } else {
                    // Same lazy cache as the requested-for user, built with the same helper and
                    // the logged-in user's locale.
                    if (reqByUserObj == null) {
                        log.debug("Requested by user object is null.");
                        reqByUserObj = createReqForUserObj(requestedByUser, requestedByUser.getDefaultDomain(), loggedInUser.getUsmLocale(), null);
                    }
                 reqDetails.put("requestedByUser", reqByUserObj.toJSONMap(getResolveGroups()));

                }

            } catch (Exception e) {
                log.error("Error in creating LoggedInUser instance for requestedByUser" + e.toString(), e);
            }
        }

        reqDetails.put("requestedByAccountId", getReqByAccountId());
        reqDetails.put("requestedForAccountId", getReqForAccountId());

        String tenantID = getDomain();
        Tenant tenant = TenantHelper.getTenant(tenantID);
        if (tenant != null) {
            reqDetails.put("domain", tenant.toJSONMap());
        }
        reqDetails.put("description", getComments());
        reqDetails.put("priority", getPriority());
        reqDetails.put("status", getStatus());
        // Only status 5000 gets an "oldstatus" entry. A failed lookup leaves it out and logs
        // without the exception.
        if(getStatus() == 5000){
            try{
                reqDetails.put("oldstatus", getRequestOldStatus(getRequestID(),getStatus()));
            }catch(Exception e){
                log.error("Error While getting request old status");    
            }
        }
        reqDetails.put("dateCreated", getCreatedDate());
        reqDetails.put("completionDate", getCompletionDate());
        reqDetails.put("dateRequired", getDesiredCompletionDate());
        reqDetails.put("lastModified", getModifiedDate());

        // The "new" keys start out equal to the current values.
        reqDetails.put("newName", getName());
        reqDetails.put("newDateRequired", 
                       getDesiredCompletionDate());
        reqDetails.put("newPriority", getPriority());

        // Estimated cost
        IDataSource db = null;
        try {
            db = BillingManager.getBillingDB();
            // Cost comes from active subscription rows of this request. A failure only drops
            // "estimatedCost".
            reqDetails.put("estimatedCost", getEstimatedCostByRequest(getRequestID()));
            db.commit();
        } catch (Exception e) {
            //toJSONMap is not throwing the exception any higher, so we need to handle the
            //exception at this level
            log.error(e.getMessage());
        }
        return reqDetails;

    }

    public String getJSONMapName() {
        return "request";
    }


    // returns the asset link rows for a request
    public Vector getAssetUUIDs() throws Exception {
        IDataSource db = BillingManager.getBillingDB("");
        Vector vAssetUUID = new Vector();
        String sql = "select * from usm_link_subscription_asset where request_id=" + getRequestID();
                         
        Iterator iAssetUUIDs = db.executeQuery(sql);
        db.commit();
        while (iAssetUUIDs.hasNext()){
            DBObject dbObj = (DBObject) iAssetUUIDs.next();
            vAssetUUID.add(dbObj);
        }
        
        return vAssetUUID;

    }
    
    /**
     * Get request fullfilment data for the given request ids. This method fetches form elements of all active subscriptions belonging 
     * to the requests mentioned.
     * This also fetches the subscription detail id which is needed to cross check whether
     * the fulfillment data is an item or service level elment. This is needed since a service level/item level property
     * (inner element) can be duplicate with same name.
     * The consumer can use the request id to construct a hash table.
     * @param requestIds  list of request ids for which fullfillment data to be fetched
     * @return an iterator with attributes such as 'request_id', 'name', 'value'
     */
    public static Iterator<IDataObject> getFulfillmentData(List<Integer> requestIds) throws Exception{
    	// An empty or null list returns an empty iterator without opening the billing database.
    	if (requestIds == null || requestIds.size() == 0) return new Vector<IDataObject>().iterator();
    	
        IDataSource db = null;
        Iterator<IDataObject> requestsIter = null;
        db = BillingManager.getBillingDB();

        // Rows with status 0 are excluded. One placeholder is added per id, so 3 ids give "in (?,
        // ?, ?)" bound in list order.
        String sql = "select i.form_elem_name as name, i.form_elem_value as value, sd.request_id,sd.id as subscriptiondetailid from usm_request_item_form i, usm_subscription_detail sd where i.subscription_detail_id = sd.id and sd.status <> 0 and sd.request_id in (?";
        for (int i=1; i<requestIds.size(); i++){
            sql += ", ?";
        }
        sql += ")";

        return db.executeQuery(sql, requestIds);
    }
    
    /**
     * Get cost for the given requests. This method fetches cost information on an request by request basis based on active subscriptions
     * in those requests. Also returns the currency type of the request domain.
     * The consumer can use the request id and currency type value to construct a hash table
     * @param requestIds list of request ids for which the cost is to be fetched
     * @return an iterator with attributes such as 'request_id', 'cost', 'currency_type_code'
     */
    public static Iterator<IDataObject> getCost(List<Integer> requestIds) throws Exception{
    	if (requestIds == null || requestIds.size() == 0) return new Vector<IDataObject>().iterator();
    	
        IDataSource db = null;
        Iterator<IDataObject> requestsIter = null;
        db = BillingManager.getBillingDB();

	// Cost per request is the sum of numeric_2 * numeric_1, grouped by currency. For example, rows
	// 10*2 and 5*4 give 40.
	String sql = "select sd.request_id, t.currency_type_code, sum(sd.numeric_2 * sd.numeric_1) as cost from usm_subscription_detail sd, usm_rate_definition rd, USM_TENANT t where sd.item_id = rd.item_id and t.tenant_id = sd.domain and sd.status <> 0 and sd.request_id in (?";
        for (int i=1; i<requestIds.size(); i++){
            sql += ", ?";
        }
        sql += ") group by sd.request_id, t.currency_type_code";

        return db.executeQuery(sql, requestIds);    
    }  

    /**
     * Query prefix. A filter fragment ending in "and" goes between it and SELET_COST_ITEMS_END,
     * which keeps only active rows of item types 3, 4, 8 and 12.
     */
    private static String SELET_COST_ITEMS1 = "select sd.id as sd_id, sd.offering_id as offering_id, o.offering_name as offering_name, o.selection_type as selection_type, sd.rate_plan_id as rate_plan_id, sd.group_id as group_id, sd.sd_row as row_id, rd.rate_col as col_id, o.info_link as info_link, rp.rate_plan_name as rate_plan_name, rd.item_id as rate_item_id, rd.item_text as rate_item_text, rd.association_id as association_id, sd.status as rate_item_status, sd.enum_1 as reservation_id, rd.enum_1 as billing_cycle, rd.enum_2 as periodic_type, rd.enum_4 as charge_type, rd.item_type as item_type, rd.track_as_asset as track_as_asset, sd.numeric_1 as numeric_1, sd.numeric_2 as numeric_2, rd.enum_6 as associated_rate_item from usm_subscription_detail sd, usm_offering o, usm_rate_plan rp, usm_rate_definition rd where";
    
    private static String SELET_COST_ITEMS_BY_REQUST =
            " sd.request_id = ? and";
    private static String SELET_COST_ITEMS_BY_OFFERING =
            " sd.request_id = ? and sd.offering_id = ? and";
    private static String SELET_COST_ITEMS_BY_RATEPLAN =
            " sd.request_id = ? and sd.offering_id = ? and sd.rate_plan_id = ? and";
    private static String SELET_COST_ITEMS_BY_RATEPLAN_BY_ROW =
            " sd.request_id = ? and sd.offering_id = ? and sd.rate_plan_id = ? and rd.rate_row = ? and";
    private static String SELET_COST_ITEMS_BY_RATEITEM =
            " sd.request_id = ? and sd.offering_id = ? and sd.rate_plan_id = ? and rd.rate_row = ? and sd.item_id = ? and";
    
    private static String SELET_COST_ITEMS_END =
            " ( sd.status <> 0 ) and sd.offering_id=o.offering_id and sd.rate_plan_id=rp.rate_plan_id and sd.item_id = rd.item_id and  (rd.item_type = 3 or rd.item_type = 4 or rd.item_type = 8 or rd.item_type = 12) order by sd.offering_id, sd.group_id, sd.rate_plan_id, sd.sd_row, rd.rate_col asc";    
    /**
     * returns an iterator of DBObject. each db object has cost information for an active rate item in the subscription detail table. 
     * Items can be filtered by request, offering, rate plan, rate plan row, rate item respectively. A parameter passed as -1 is ignored. For example, to get cost items for an offering in an request, you can set rpid, row, itemid to -1
     *
     * @param reqId: request id
     * @param offId: offering id
     * @param rpId: rate plan id
     * @param row: rate plan row id
     * @param itemId: rate item id
     * @return Iterator<?>
     */
    private static Iterator<?> getCostItemIterator(IDataSource db, int reqId, int offId, int rpId, int row, int itemId) throws Exception{
    	// The most specific argument that is not -1 picks the filter, and every less specific
    	// argument is then bound as given. With itemId set, all five values go into the query even
    	// if some are -1.
    	if (itemId != -1) {
    		return db.executeQuery(SELET_COST_ITEMS1 + SELET_COST_ITEMS_BY_RATEITEM + SELET_COST_ITEMS_END, Arrays.asList(new Object[] { reqId, offId, rpId, row, itemId }));
    	} else if (row != -1) {
    		return db.executeQuery(SELET_COST_ITEMS1 + SELET_COST_ITEMS_BY_RATEPLAN_BY_ROW + SELET_COST_ITEMS_END, Arrays.asList(new Object[] { reqId, offId, rpId, row }));
    	} else if (rpId != -1) {
    		return db.executeQuery(SELET_COST_ITEMS1 + SELET_COST_ITEMS_BY_RATEPLAN + SELET_COST_ITEMS_END, Arrays.asList(new Object[] { reqId, offId, rpId }));
    	} else if (offId != -1) {
    		return db.executeQuery(SELET_COST_ITEMS1 + SELET_COST_ITEMS_BY_OFFERING + SELET_COST_ITEMS_END, Arrays.asList(new Object[] { reqId, offId }));
    	} else if (reqId != -1){
    		return db.executeQuery(SELET_COST_ITEMS1 + SELET_COST_ITEMS_BY_REQUST + SELET_COST_ITEMS_END, Arrays.asList(new Object[] { reqId }));
    	}
    	// All arguments -1 gives null, which the caller treats as no items.
    	return null;
    }
    
    public static double getEstimatedCostByRequest(int reqId) throws Exception {
		IDataSource db = BillingManager.getBillingDB();
    	return getEstimatedCost(db, reqId, -1, -1, -1, -1);
    }
    
    public static double getEstimatedCostByOffering(int reqId, int offId) throws Exception {
		IDataSource db = BillingManager.getBillingDB();
    	return getEstimatedCost(db, reqId, offId, -1, -1, -1);
    }
    
    public static double getEstimatedCostByRatePlan(int reqId, int offId, int rpId) throws Exception {
		IDataSource db = BillingManager.getBillingDB();
    	return getEstimatedCost(db, reqId, offId, rpId, -1, -1);
    }
    
    public static double getEstimatedCostByRatePlanRow(int reqId, int offId, int rpId, int row) throws Exception {
		IDataSource db = BillingManager.getBillingDB();
    	return getEstimatedCost(db, reqId, offId, rpId, row, -1);
    }
    
    public static double getEstimatedCostByRateItem(int reqId, int offId, int rpId, int row, int itemId) throws Exception {
		IDataSource db = BillingManager.getBillingDB();
    	return getEstimatedCost(db, reqId, offId, rpId, row, itemId);
    }
    
    private static String SELECT_NUMERIC1 = "select numeric_1 from usm_subscription_detail where request_id=? and item_id=? and group_id=?"; 
    /**
     * Sums amount * quantity * sign over the selected rows. Charge type 0 flips the sign. For
     * example, amount 10, quantity 3, charge type 0 adds -30.
     */
    private static double getEstimatedCost(IDataSource db, int reqId, int offId, int rpId, int row, int itemId) throws Exception {
		
		Iterator<?> reqItemsItr = getCostItemIterator(db, reqId, offId, rpId, row, itemId);
        double totalRequestCost = 0.0;
        while (reqItemsItr != null && reqItemsItr.hasNext()) {
            DBObject obj = (DBObject) reqItemsItr.next();
			double rate_item_amount = obj.getDouble("numeric_2", 0.0);
			int chargeTypeFactor = 1;
			int chargeType = obj.getInteger("charge_type", -1);
			if (chargeType == 0) chargeTypeFactor = -1;
			
			int associationID = obj.getInteger("association_id", -1);
			
			// Tiered item cost
			if (associationID != -1) totalRequestCost  +=  getTieredCost(db, obj);
			int assoicatedRateItemId = obj.getInteger("associated_rate_item");
			// quantity, possibly taken from the associated numeric rate item
			double rate_item_quantity = obj.getDouble("numeric_1", 0.0);
			// An associated rate item overrides the row's own quantity only when that item is
			// numeric.
			if(assoicatedRateItemId != -1){
				RateItem rateItem = ServiceOptionElementHelper.getRateItem(assoicatedRateItemId);
				if(rateItem instanceof NumericRateItem){
					NumericRateItem nRateItem = (NumericRateItem) rateItem;
					// For quantity type 3, the quantity is numeric_1 from the associated item's
					// row in the same request and group. When there is no such row, the item's
					// numeric value is used.
					if(nRateItem.getQuantityType() == 3){
						Iterator nuQry = db.executeQuery(SELECT_NUMERIC1, Arrays.asList(new Object[] {reqId,assoicatedRateItemId,obj.getInteger("group_id")}));
						if(nuQry.hasNext()){
							DBObject dbObjNumeric = (DBObject)nuQry.next();
							rate_item_quantity = dbObjNumeric.getDouble("numeric_1", 0.0);
						}else{
							rate_item_quantity = nRateItem.getNumericValue();
						}
					}else{
						rate_item_quantity =Double.valueOf(nRateItem.getNumericValue());
					}
				}
			}
			
			totalRequestCost += rate_item_amount * rate_item_quantity * chargeTypeFactor;
        }
        return totalRequestCost;
    }
    
    /**
     * Returns 0 unless the row's item_type is 6. Exceptions are logged and the sum so far is
     * returned.
     */
    private static double getTieredCost(IDataSource db, DBObject obj) {

		Vector<RateItem> riList = null;
        double rateitem_tiered_cost = 0.0;
		
		if (obj.getInteger("item_type") == 6) {
			Double lookupValue = new Double(obj.getDouble("numeric_1"));
			
			RateItem riObj = ServiceOptionElementHelper.getRateItem(obj.getInteger("rate_item_id", -1));
			try{
				RatePlan assocRPObj = riObj.getTieredRatePlan();
				
				RatePlanDefinition rpdObj = assocRPObj.queryRatePlanDefinition();
				SubscriptionData sdInfo = new SubscriptionData();
				int riTierType = riObj.getTierType();
				riList = rpdObj.getTieredRateItems(sdInfo, riTierType, lookupValue);
		
				for (RateItem ri: riList) {
					// Only tier items of types 3, 4, 8 and 12 count, matching the types the cost
					// query keeps.
					if (ri.getItemType() != 3 && ri.getItemType() != 4 && ri.getItemType() != 8 && ri .getItemType() != 12) continue;
					int chargeTypeFactor = 1;
					// The sign comes from the outer row's "enum_4", not from the tier item.
					int chargeType = obj.getInteger("enum_4", -1);	//charge type
					if (chargeType == 0) chargeTypeFactor = -1; // Credit
					rateitem_tiered_cost += ri.getDouble("numeric_2", 0.0) * ri.getDouble("numeric_1", 0.0) * chargeTypeFactor;
				}
			}catch(Exception e){
				log.error(e.getMessage());
			}
		}
        
        return rateitem_tiered_cost;
	}

    
    /**
     * Empties the shopping cart request of the given account.
     * A delete event is posted for each offering in the cart before
     * the request is deleted.
     *
     * @param loggedInUsrObj
     * @return 
     */
    public static Object emptyCart(LoggedInUser loggedInUsrObj, Account requestAccount) {
        log.trace("In emptying cart... ");

        IDataSource db = null;
        Vector<Object> content = new Vector<Object>();
        Request webStrReqObj = null;
        HashMap<String, Object> info = new HashMap<String, Object> ();
        info.put("", "info");
        info.put("result", 1);

        try {
            String userId = loggedInUsrObj.getUserID();
            
            webStrReqObj = Request.getWebStoreRequest(requestAccount, false);
            String sql = "Select distinct o.offering_id,o.offering_name  from usm_offering o, usm_subscription_detail sd "
            + " where sd.request_id = ? and o.offering_id = sd.offering_id";

            db = BillingManager.getBillingDB(BillingManager.getDomain());

            Iterator<IDataObject> itr = db.executeQuery(sql, Arrays.asList(new Object[] { webStrReqObj.getRequestID() }));
            // Each row is cast to Offerings, and a delete event is posted per distinct offering
            // before the request itself is deleted.
            while(itr.hasNext()){
            	Offerings offering = (Offerings)itr.next();
			    webStrReqObj.postChangeOrderEvent(userId,offering, "OBJECT_DELETED");
            }
            if(webStrReqObj != null){
            	db = BillingManager.getBillingDB(BillingManager.getDomain());
            	webStrReqObj.deleteRequest(loggedInUsrObj);
                db.commit();
            }
        } catch (Exception ex) {
            log.error("CREQ0015", ex);
            if(db != null){
                db.rollback();
            }
            info.put("result", 0);
            info.put("result_msg", ex.getMessage());
        }
		
		content.add(info);
        log.trace("Done empty cart");
        return content;
    }

        
    /**
     * Context type "1" means the cart belongs to the requested-for user. Any other value uses the
     * requested-by user, and a null context type throws NullPointerException.
     */
    public String getCartContextUser() {
        if ("1".compareToIgnoreCase(getContextType()) == 0) {
            return getReqForUserId();
        } else {
            return getReqByUserId();
        }        
    }
    
  /**
   * parms must hold at least four values: page, page size, query string and search type. Fewer
   * throws ArrayIndexOutOfBoundsException.
   */
  public static Map<String, Map<String, Object>>
                 getListPageColumnsConfig(LoggedInUser loggedInUser,
                                          String catalogBU,
                                          String listBillingConfigName,
                                          Object... parms) {
    
    BillingConfig bc = new BillingConfig();
    BillingConfigObject billCfgObj =
        bc.getBillingConfigObject(catalogBU, "request",
                                  listBillingConfigName);
    // The config value's sub-arguments are read in order: column list, page size, sort attribute,
    // sort direction.
    Vector<String> columnConfigs = Util.getSubArgs(billCfgObj.getValue());
    ArrayList<String> col = new ArrayList<String>(); // request column to display
    Map<String, Map<String, Object>> requestColumnConfigMap =
      new LinkedHashMap<String, Map<String, Object>>();
    Map<String, Object> requestColumnConfig = new LinkedHashMap<String, Object>();

    // With one sub-argument or none, only the page context, permission and days entries are
    // returned.
    if (columnConfigs.size() > 1) {
        Vector<String> tmp = Util.getArgs(columnConfigs.get(0));
        for (int i = 0; i < tmp.size(); i++) {
            col.add(tmp.get(i));
            Util.convertStringToVector('^', tmp.get(i));
        }
        requestColumnConfig.put("request_list_column_config", col);
        requestColumnConfig.put("request_list_column_count", col.size());
        requestColumnConfig.put("request_list_page_size", columnConfigs.get(1));
        requestColumnConfig.put("sort_attr", columnConfigs.get(2));
        requestColumnConfig.put("sort_dir", columnConfigs.get(3));
    }
    // Persist the current page context
    requestColumnConfig.put("contextPage", parms[0]);
    requestColumnConfig.put("currentPageSize", parms[1]);
    requestColumnConfig.put("currentQueryString", parms[2]);
    requestColumnConfig.put("currentSearchType", parms[3]);
    String logginDomain = loggedInUser.getLoggedInTenantID();
    boolean canConfigure = false;
    
    // Only the "spadministrator" and "stadministrator" roles in the logged-in tenant may save a
    // domain layout.
    if ( ("spadministrator".equals(loggedInUser.getRoleInDomain(logginDomain)) )||
         ("stadministrator".equals(loggedInUser.getRoleInDomain(logginDomain)) )) {
        canConfigure = true;
    }
    
    requestColumnConfig.put("canSaveDomainLayout", canConfigure);
      
    // Add days required for recent requests page based on billing_config
    // Config at BU level of 'recent_requests_days'. The value is
    // used to retrieve the data for the recent requests pages. 
    // Say.. X= 30 days >> Retrieve last 30 days 

    billCfgObj = bc.getBillingConfigObject(catalogBU, "request",
                                         "recent_requests_days");
    requestColumnConfig.put("recent_requests_days", billCfgObj.getValue());
      
      
    requestColumnConfigMap.put("REQ_LIST_COL_CONFIG", requestColumnConfig);

    return requestColumnConfigMap;
  }
    
    /**
     * Uses -1 as the status range.
     */
    public Hashtable<String, String> getPendingSubscriptions(LoggedInUser loggedInUserObj, int newStatus) throws Exception {
        return getPendingSubscriptions(loggedInUserObj, -1, newStatus);
    }
    
    /**
     * Every pending service-level or item-level subscription detail id is mapped to the same new
     * status, as strings. The set union drops ids found at both levels.
     */
    public Hashtable<String, String> getPendingSubscriptions(LoggedInUser loggedInUserObj, int statusRange, int newStatus) throws Exception {
        String newStatusStr = String.valueOf(newStatus);
        List<Object> filterObject = getPendingSDFilterObject(loggedInUserObj);
        
        Set<Integer> serviceLevelSD = getServiceLevelPendingSubscriptions(filterObject);
        
        Set<Integer> itemLevelSD = getItemLevelPendingSubscriptions(filterObject);
        
        serviceLevelSD.addAll(itemLevelSD);
        
        Hashtable<String, String> itemStatusHT = new Hashtable<String, String>();
        
        for(Integer sdId : serviceLevelSD){
            itemStatusHT.put(String.valueOf(sdId), newStatusStr);
        }
        
        return itemStatusHT;
    }
    
    /**
     * Joins pending actions on offering id, and object_type 1 keeps only those actions. Rows are
     * de-duplicated by id.
     */
    private static String serviceLevelPendingSDQuery = 
        "select distinct sd.id as id from usm_subscription_detail sd, usm_request_pending_action rpa where sd.request_id"
        + "=rpa.request_id and sd.offering_id=rpa.object_id and rpa.object_type=1";
}
