package com.ca.usm.billing.ContentEngine;

import com.ca.usm.billing.AccountManager.BillingAccount;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.RatePlan;
import com.ca.usm.billing.ServiceManager.RatePlanDefinition;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.billing.ServiceManager.Subscriptions;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.user.CatalogContextUser;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

/**
 * Content-engine service that reads and writes account subscriptions. Public methods return a
 * Vector whose last element is usually 1 for success or 0 for failure.
 */
public class CService extends BillingContentPlugin {
    private static final Log log = LogFactory.getLog(CService.class);

    /**
         * Update the name of subscription instance name.
         * @param NspPath
         * @param ObjectID
         * @param accountNo
         * @param offID
         * @param subscribedDate
         * @param instanceName
         * @param groupID
         * @return
         */
        public Object updateSubInstanceName(String NspPath, String ObjectID, String accountNo, String offID, String subscribedDate, String instanceName, String groupID){
                log.debug("Updating subscription instance name to: " + instanceName);
                Vector content = new Vector();
                IDataSource db = null;

                try {

                        // The returned Vector holds exactly one element: 1 after the update
                        // commits, 0 after any exception. A non-numeric offID or groupID throws
                        // NumberFormatException, which lands in the catch and yields 0.
                        db = BillingManager.getBillingDB("");
                        StringBuffer sql = new StringBuffer();

                        sql.append("update usm_subscription_detail");
                        sql.append(" set instance_name=").append(db.getQueryExpr(instanceName));
                        sql.append(" where account_no=").append(db.getQueryExpr(accountNo));
                        sql.append(" and offering_id=").append(Integer.parseInt(offID));
                        // The subscribed date is parsed with parsewvDate and quoted by the data
                        // source, so it must be in the format parsewvDate accepts.
                        sql.append(" and subscribed_date=").append(db.getQueryExpr(parsewvDate(subscribedDate)));
                        sql.append(" and group_id=").append(Integer.parseInt(groupID));

                        db.executeUpdate(sql.toString());
                        db.commit();
                        content.addElement(1);

                } catch ( Exception ex ) {
                        log.error("CSRV0017", ex);
                        if ( db != null )
                                db.rollback();

                        content.addElement(0);
                }

                return content;
        }

        public Vector<Object> saveRequestSubscription(String NspPath, String ObjectID, String accountNo,
                String tenantID, Request requestObj, String addedOfferings, String removedOfferings,
                String addedItems, String removedItems) throws Exception {

            if (log.isDebugEnabled())
                log.debug("Saving subscription for request: " + requestObj.getRequestID());

            LoggedInUser contextUser = null;
            Map sdProp = null;

            sdProp = new HashMap();
            sdProp.put("request_id", requestObj.getRequestID());

            // When the logged-in user is the one who raised the request, the catalog context user
            // is used for the audit trail. Otherwise the logged-in user is used.
            if (getUserObj().getUserID().compareTo(requestObj.getReqByUserId()) == 0) {
                contextUser = CatalogContextUser.getContextUser(getUserObj());
            } else {
                contextUser = getUserObj();
            }

            return saveSubscription1(NspPath, ObjectID, addedOfferings, removedOfferings, addedItems, removedItems,
                    tenantID, accountNo, sdProp, contextUser);
        }

    /**
     * Subscribe account with selected items and offerings of same tenant.
     * @param NspPath
     * @param ObjectID
     * @param addedOfferings
     * @param removedOfferings
     * @param addedItems
     * @param removedItems
     * @param tenantID
     * @param accountNo
     * @return
     */
    public Vector<Object> saveSubscription1(String NspPath, String ObjectID, String addedOfferings, String removedOfferings,
            String addedItems, String removedItems, String tenantID, String accountNo) {

        Vector<Object> content = new Vector<Object>();
        com.ca.usm.datasource.IDataSource db = null;

        try {
                db = com.ca.usm.billing.BillingManager.getBillingDB("");
                com.ca.usm.billing.BillingConfigObject bco = null;
                com.ca.usm.datasource.DBObject cfg = new com.ca.usm.datasource.DBObject("usm_configuration");

                // verify tenantID is correct
                com.ca.usm.domain.tenant.service.TenantHelper.getTenant(tenantID);

                // Any failure inside the inner overload is caught there and ends its Vector with
                // 0. This catch only sees failures from getBillingDB, the tenant check or the
                // commit, and then appends 0 after whatever content exists.
                content = saveSubscription1(NspPath, ObjectID, addedOfferings, removedOfferings,
                        addedItems, removedItems, tenantID, accountNo, null);

                // The configuration object is appended after the inner result's 1/0 flag, so
                // callers must not assume the flag is the last element.
                content.addElement(cfg);

                // The ten-argument overload saves without committing. This commit is what makes
                // the changes permanent on this path.
                db.commit();

        } catch ( Exception ex ) {
                log.error("CSRV0017", ex);
                if ( db != null )
                        db.rollback();

                content.addElement(0);
        }

        return content;
    }

    /**
     *
     * @param NspPath
     * @param ObjectID
     * @param addedOfferings
     * @param removedOfferings
     * @param addedItems
     * @param removedItems
     * @param accountNo
     * @return
     */
    private Vector<Object> saveSubscription1(String NspPath, String ObjectID, String addedOfferings, String removedOfferings,
            String addedItems, String removedItems, String tenantID, String accountNo, Map sdProp) {
        return saveSubscription1(NspPath, ObjectID, addedOfferings, removedOfferings, addedItems, removedItems, tenantID, accountNo, sdProp, getUserObj());
    }

    /**
     *
     * @param NspPath
     * @param ObjectID
     * @param addedOfferings
     * @param removedOfferings
     * @param addedItems
     * @param removedItems
     * @param accountNo
     * @param sdProp
     * @return
     */
    private Vector<Object> saveSubscription1(String NspPath, String ObjectID, String addedOfferings, String removedOfferings,
            String addedItems, String removedItems, String tenantID, String accountNo, Map sdProp, LoggedInUser loggedInUser) {

        if (log.isDebugEnabled()) {
            log.debug("saving subscription to account: " + ObjectID);
            log.debug("offerings to subscribe: " + addedOfferings);
            log.debug("offerings to unsubscribe: " + removedOfferings);
            log.debug("items to subscribe: " + addedItems);
            log.debug("items to unsubscribe: " + removedItems);
        }

        Vector<Object> content = new Vector<Object>();
        com.ca.usm.datasource.IDataSource db = null;

        try {

            db = com.ca.usm.billing.BillingManager.getBillingDB("");

            ContentHelper ch = new ContentHelper(getContext());
            ch.addContentHeader(db, content, tenantID, accountNo);
            // With an incomplete header, only the header is returned and no 1/0 flag is appended.
            if (!ch.isCompleteHeader())
                return content;

            // A non-null map is passed on, so parseSubscribe can merge it into every entry
            // unconditionally.
            if (sdProp == null) sdProp = new HashMap();

            BillingAccount ba = ch.getBillingAccountFromHeader();

            Subscriptions sdh = new Subscriptions(db);
            //for audit log
            sdh.setLoggedInUser(loggedInUser);
            Iterator i;
            boolean first;

            // unsubscribe
            i = Util.getArgs(removedItems).iterator();
            while (i.hasNext())
                sdh.unsubscribe(ba, Integer.parseInt((String)i.next()));
            i = Util.getArgs(removedOfferings).iterator();
            first = true;
            while (i.hasNext()) {
                int offeringID = -1;
                Date sddate = null;

                // A removed offering is identified by offering_id and subscribed_date
                // sub-arguments in any order. Empty values are ignored.
                Iterator io = Util.getSubArgs((String)i.next()).iterator();
                while (io.hasNext()) {
                    String item = (String)io.next();
                    String field = Util.getArgName(item);
                    String value = Util.getArgValue(item);
                    log.debug("\titem:"+item);
                    if (field.equalsIgnoreCase("offering_id") && value.length()>0)
                        offeringID = Integer.parseInt(value);
                    if (field.equalsIgnoreCase("subscribed_date") && value.length()>0)
                        sddate = parsewvDate(value);
                }
                // Entries missing either the offering id or a parsable date are skipped without
                // error.
                if (offeringID != -1 && sddate != null)
                    sdh.unsubscribe(ba, offeringID, CADate.convert(sddate));
            }

            // subscribe
            parseSubscribe(sdh, ba, addedItems, sdProp,loggedInUser);
            parseSubscribe(sdh, ba, addedOfferings, sdProp,loggedInUser);

            // Nothing is committed here. The caller owns the commit, as the public eight-argument
            // overload shows.
            sdh.save(false);
            content.addElement(1);

        } catch ( Exception ex ) {
            log.error("CSRV0017", ex);
            if ( db != null )
                db.rollback();

            content.addElement(0);
        }

        return content;
    }

    /**
     *
     * @param sdh
     * @param ba
     * @param parseStr
     * @param sdProp
     */
    private void parseSubscribe(Subscriptions sdh, BillingAccount ba, String parseStr, Map sdProp, LoggedInUser userObj) throws Exception{
            parseSubscribe(sdh, ba, new String[]{ parseStr }, sdProp, getTimeZone(), userObj);
    }

    /**
     * Parses one subscription argument string and subscribes the offerings and items it lists.
     * @param sdh
     * @param ba
     * @param parseStr
     * @param sdProp
     */
    public static void parseSubscribe(Subscriptions sdh, BillingAccount ba, String parseStr, Map sdProp, TimeZone tz,LoggedInUser userObj) throws Exception{
            parseSubscribe(sdh, ba, new String[]{ parseStr }, sdProp, tz, userObj);
    }

    /**
     *
     * @param sdh
     * @param ba
     * @param parseStrs
     * @param sdProp
     * @param tz
     * @param userObj
     */
    public static void parseSubscribe(Subscriptions sdh, BillingAccount ba, String[] parseStrs, Map sdProp, TimeZone tz ,LoggedInUser userObj) throws Exception{
            // A null or empty array is a no-op.
            if (parseStrs==null || parseStrs.length==0)
                return;

            // Loaded once per call and updated as ids are handed out. New groups for the same
            // offering therefore keep counting up across all strings in this call.
            HashMap<String,String> hmMaxGrpId = SubscriptionDetails.getMaxGroupID(ba);//key is offering id and value is max group id
            if (hmMaxGrpId==null)
                hmMaxGrpId = new HashMap<String, String>();
            for (String parseStr : parseStrs) {
                // The client-to-backend group map is rebuilt for each string. Equal client group
                // ids in different strings get different backend groups.
                HashMap<String,String> hmGrpId = new HashMap<String, String>();//key is group id and value is max group id
                if (log.isDebugEnabled()){
                    log.debug("hmMaxGrpId key:" + hmMaxGrpId.keySet().toString());
                    log.debug("hmMaxGrpId values:" + hmMaxGrpId.values());
                }
                if ( parseStr == null || parseStr.length() == 0 )
                    return;

                Iterator i = Util.getArgs(parseStr).iterator();
                while (i.hasNext()) {
                    String args = (String)i.next(); log.debug("args =" + args);
                    Iterator oi = Util.getSubArgs(args).iterator();
                    Map prop = new HashMap();
                    int offeringID = -1;
                    int ratePlanID = -1;
                    int itemID = -1;
                    // Resets per entry. An entry without group_id uses the key "", so all such
                    // entries in one string share a single backend group.
                    String currentGroupId = "";
                    while (oi.hasNext()) {
                        String item = (String)oi.next();
                        log.debug("\titem:"+item);
                        String itemName = Util.getArgName(item);
                        String itemValue = Util.getArgValue(item);

                        // as the group id,offering id and max group id  have to get first
                        //it won't work if group id set after offering id.

                        if (itemName.equalsIgnoreCase("group_id")){
                            log.debug("\tParsing group_id:" + itemValue);
                            //put the current offering's group id
                            currentGroupId = itemValue;
                            log.debug("currentGroupId:" + currentGroupId);
                            continue;
                        } else if ( itemName.equalsIgnoreCase("offering_id") ) {
                            log.debug("\tParsing offering_id:" + itemValue);
                            offeringID = Integer.parseInt(itemValue);
                            log.debug("a-currentGroupId:" + currentGroupId);
                            log.debug("hmGrpId:" + hmGrpId);
                            String sMaxGrpId="";
                            //check whether the group id has already exist for the backend
                            //if group id new for backend, get the max group id for the same offering
                            //set the group to "max group id +1" for backend
                            String backendGrpId = hmGrpId.get(currentGroupId);
                            if (backendGrpId==null){
                                sMaxGrpId = hmMaxGrpId.get(itemValue);//offering id
                                log.debug("current sMaxOffrId:" + sMaxGrpId);
                                int maxOffrId = sMaxGrpId==null?1:Integer.parseInt(sMaxGrpId)+1;
                                sMaxGrpId=Integer.toString(maxOffrId);
                                log.debug("new sMaxGrpId:" + sMaxGrpId);
                                hmMaxGrpId.put(itemValue, sMaxGrpId);
                                log.debug("new hmMaxGrpId:" + hmMaxGrpId);
                                hmGrpId.put(currentGroupId,sMaxGrpId);
                                log.debug("new hmGrpId:" + hmGrpId);
                            } else {
                                sMaxGrpId = backendGrpId;
                            }
                            prop.put("group_id",sMaxGrpId);//set group id for updating backend
                            log.debug("new prop:" + prop);
                            continue;
                        }else if ( itemName.equalsIgnoreCase("rate_plan_id") ) {
                            log.debug("\tParsing rate_plan_id:" + itemValue);
                            ratePlanID = Integer.parseInt(itemValue);
                            continue;
                        } else if ( itemName.equalsIgnoreCase("item_id") ) {
                            log.debug("\tParsing item_id:" + itemValue);
                            itemID = Integer.parseInt(itemValue);
                            continue;
                        } else if ( itemName.equals("unit_cost") ) {
                            prop.put("text_5", itemValue);
                            continue;
                        } else prop.put(itemName, itemValue);
                    }
                    log.debug("final prop:" + prop);
                    // Applied after the entry's own values, so keys in sdProp, such as request_id,
                    // override same-named sub-arguments.
                    if ( sdProp != null )
                        prop.putAll(sdProp);

                    // An entry without offering_id subscribes nothing.
                    if ( offeringID == -1 )
                        continue;

                    Date riSubDate = parsewvDate((String)prop.get("subscribed_date"), tz);
                    com.ca.usm.datasource.CADate sdDate = CADate.convert(riSubDate, tz);
                    // Neither rate_plan_id nor item_id means an offering-level subscription. Both
                    // mean an item subscription. Exactly one of them subscribes nothing.
                    if ( ratePlanID == -1 && itemID == -1 )
                        sdh.subscribe(ba, sdDate, offeringID, prop);
                    if ( ratePlanID != -1 && itemID != -1 )
                        sdh.subscribe(ba, sdDate, offeringID, ratePlanID, itemID, prop);
                }
            }

    }

    public Object getSubscriptionRates(String NspPath, String ObjectID, String accountObjectID, String subscribedDate) {

        return getSubscriptionRates(NspPath, ObjectID, accountObjectID, subscribedDate, null);
    }

    /**
     * Get list of rateplan and its rate items, with subscription details for items which subscribed.
     *
     */
    public Object getSubscriptionRates(String NspPath, String ObjectID, String accountObjectID, String subscribedDate, String requestID ) {

        return getSubscriptionRates( NspPath, ObjectID, accountObjectID, subscribedDate, requestID, "");
    }

    public Object getSubscriptionRates(String NspPath, String ObjectID, String accountObjectID, String subscribedDate, String requestID, String Item_type ) {
        return getSubscriptionRates( NspPath, ObjectID, accountObjectID, subscribedDate, requestID, Item_type, "");
    }

    public Object getSubscriptionRates(String NspPath, String ObjectID, String accountObjectID, String subscribedDate, String requestID, String Item_type, String SubscriptionType ) {
        boolean dmLogicalSubs = false ;
        // SubscriptionType "-1" switches to logical subscriptions built from usm_transaction rows
        // instead of stored subscription details.
        if( (SubscriptionType != null)  && ( SubscriptionType.equals("-1") ) ) {
        	dmLogicalSubs = true ;
        }

        log.debug("getting subscription rates for account: " + accountObjectID);
        log.debug("getting subscription rates for offering: " + ObjectID);
        Vector content = new Vector();
        IDataSource db = null;

        try {

            log.debug("getting billing account... ");
            db = BillingManager.getBillingDB("");

            log.debug("getting offering object... ");
            String offID = ObjectID;
            Offerings offering = getOffering(db, offID);
            content.addElement(offering);

            db.commit();

            log.debug("getting included rate plans... ");
            Vector allRPCol = new Vector();
            Iterator i = offering.queryIncludedRatePlans(false);

            Vector vIncludedRatePlans = new Vector();
            while( i.hasNext()) {
                vIncludedRatePlans.add ( i.next());
            }

            vIncludedRatePlans = offering.sortRatePlans(vIncludedRatePlans);

            i = vIncludedRatePlans.iterator();

            BillingAccount ba = getBillingAccount(db, accountObjectID);

            db.commit();

            Date sdate = parsewvDate(subscribedDate);
            String sql = "";
            List args = null;

            if ( dmLogicalSubs ) {
            	if ( sdate == null ) {
            		// Transaction rows of type 6 are mapped through enum_2 as offering, enum_3 as
            		// rate plan and enum_4 as item. Rows already matched by a stored detail with
            		// status 2, 6 or 10001–19999 are excluded.
            		sql = "select distinct t.enum_2 as offering_id, t.date_1 as subscribed_date, '' as instance_name, -1 as subscription_type, '' as request_id"
            			+ " , t.enum_4 as item_id, t.unit_cost, t.unit_cost_text from usm_transaction t"
            			+ " where t.account_no = ? and t.type = 6 and t.enum_2 = ? and t.enum_3 = ?"
            			+ " and  not exists "
            			+ " ( select distinct s.offering_id from usm_subscription_detail s"
            				+ " WHERE  s.account_no = ? and ( s.status in (2,6) or s.status between 10001 and 19999 )  "
            				+ "and s.offering_id = t.enum_2"
            				+ " and s.rate_plan_id = t.enum_3 and s.item_id = t.enum_4"
            			+ " )" ;
                    // Arrays.asList is fixed-size but writable. Index 2 is the rate-plan
                    // placeholder, overwritten per plan with set, and the list must never be added
                    // to. The dated variant keeps the rate plan at index 2 and the date at index
                    // 3.
                    args = Arrays.asList (ba.getAccountNo(), offID, -1, ba.getAccountNo());
            	} else {
            		sql = "select distinct t.enum_2 as offering_id, t.date_1 as subscribed_date, '' as instance_name, -1 as subscription_type, '' as request_id"
            			+ " , t.enum_4 as item_id, t.unit_cost, t.unit_cost_text from usm_transaction t"
            			+ " where t.account_no = ? and t.type = 6 and t.enum_2 = ? and t.enum_3 = ?"
            			+ " and  t.date_1 = ?"
            			+ " and  not exists "
            			+ " ( select distinct s.offering_id from usm_subscription_detail s"
            				+ " WHERE  s.account_no = ? and ( s.status in (2,6) or s.status between 10001 and 19999 )  "
            				+ "and s.offering_id = t.enum_2"
            				+ " and s.rate_plan_id = t.enum_3 and s.item_id = t.enum_4"
            			+ " )" ;
                    args = Arrays.asList (ba.getAccountNo(), offID, -1, sdate, ba.getAccountNo());
            	}
            } else {
            	sql = " select * from usm_subscription_detail s"
        			+ " where  s.account_no = ? and ( s.status in (2,6) or s.status between 10001 and 19999 )  "
        			+ "AND s.offering_id = ?"
        			+ " AND s.rate_plan_id = ? " ;	
            	// An empty or "*" request id means no request filter. Other values must parse as a
            	// long or the whole call aborts.
            	if (requestID != null && requestID.length() > 0 && !requestID.equals("*"))
                    sql += " AND s.request_id=" + Long.parseLong(requestID);
                	if (sdate != null)
                    sql += " AND s.subscribed_date=" + db.getQueryExpr(sdate);
                	args = Arrays.asList (ba.getAccountNo(), offID, -1);
            }

            String domain = ba.getDomain();
            String toCurrency = getCurrency(content, domain);

            // For each included plan, in sortRatePlans order, a [ratePlan, [definitions]] pair is
            // appended to allRPCol.
            while (i.hasNext()) {
                RatePlan ratePlan = (RatePlan)i.next();
                String ratePlanID = String.valueOf(ratePlan.getRatePlanID());
                log.debug("rate plan ID: " + ratePlanID);

                RatePlanDefinition rpd = ratePlan.queryRatePlanDefinition(offering, Item_type);

                if ( dmLogicalSubs ) {
                	log.debug("Query logical subscription details... ");

                	args.set(2, ratePlanID);
                	Iterator sdi = db.executeQuery(sql, args);
                                    // key is base item id, val is vector of subscription details
                   Hashtable sdList = new Hashtable();
                   while ( sdi.hasNext() ) {
                       DBObject obj = (DBObject) sdi.next();
                       int sdItemID = (Integer)obj.get("item_id");
                       // Built from the transaction row, with subscription type 1 and status 2.
                       // The subscribed date is the requested date, which may be null, not the
                       // row's date_1.
                       SubscriptionDetails sd = new SubscriptionDetails();
                        sd.setSubscriptionType(1);
                        sd.setStatus(2);
                        sd.setAccountNo(ba.getAccountNo());
                        sd.setSubscribedDate(sdate);
                        sd.setInstanceName("");
                        sd.setOfferingID(Integer.parseInt(offID));
                        sd.setRatePlanID(Integer.parseInt(ratePlanID));
                        sd.setItemID(obj.getInteger("item_id"));
                        sd.setNumeric2(obj.getInteger("unit_cost"));
                        sd.setText5(obj.getString("unit_cost_text"));

                        RateItem ri = rpd.findRateItem(sdItemID);
                       // Item absent from the plan definition. It is loaded from
                       // usm_rate_definition and its change-to chain is followed.
                       if ( ri == null ) {
                           ri = (RateItem)db.getObject("usm_rate_definition", sdItemID);
                           if ( ri != null ) {
                               int changedID = ri.getChangeToItemID();
                               // Example: 10 → 11 → 12 → -1 replaces item 10 with 12, including
                               // 12's unit cost. If any link has effective 3, the walk stops and
                               // item 10 stays. The cost is copied only in this logical branch.
                               while ( changedID != -1 ) {
                                   RateItem changeRI = (RateItem)db.getObject("usm_rate_definition", changedID);
                                   changedID = changeRI.getChangeToItemID();
                                   if (changeRI.getEffective()==3) {
                                           break;
                                   }
                                   if ( changedID == -1 ) { //find out the last effective item
                                        ri = changeRI;
                                        sdItemID = changeRI.getItemID();
                                        sd.setItemID(sdItemID);
                                        sd.setNumeric2(changeRI.getInteger("unit_cost"));
                                        sd.setText5(changeRI.getString("unit_cost_text"));
                                   }
                               }
                               // Only items with a non-zero status are added to the plan
                               // definition grid at their row and column.
                               if ( ri.getStatus() != 0 ) {
                                    rpd.addRateItem(ri.getRow(), ri.getCol(), ri);
                               }
                           }
                       }

                       // Details are grouped under the final item id, so subscriptions to older
                       // items appear under their replacement.
                       Vector sdCol = (Vector)sdList.get(sdItemID);
                       if ( sdCol == null )
                           sdCol = new Vector();

                       sdCol.addElement(sd);
                       sdList.put(sdItemID, sdCol);
                   }

                    Vector rpCol = new Vector();
                    rpCol.addElement(ratePlan);


                    Vector rpdCol = new Vector();
                    addRatePlanDef(db, rpdCol, rpd, sdList, toCurrency, false);

                    rpCol.addElement(rpdCol); // add rate plan definitions as part of the content
                    allRPCol.addElement(rpCol);

                } else {
                	log.trace("Query subscription details... ");

                	args.set(2, ratePlanID);
                	Hashtable sdList = new Hashtable();
                	Iterator sdi = db.executeQuery(sql, args);

            		while ( sdi.hasNext() ) {
            			// The data source returns table objects for usm_subscription_detail rows,
            			// which is why this cast holds.
            			SubscriptionDetails sd = (SubscriptionDetails)sdi.next(); // returns table object
            			int sdItemID = sd.getItemID();

            			RateItem ri = rpd.findRateItem(sdItemID);
            			if ( ri == null ) {
            				ri = (RateItem)db.getObject("usm_rate_definition", sdItemID);
            				if ( ri != null ) {
            					int changedID = ri.getChangeToItemID();
            					while ( changedID != -1 ) {
            						RateItem changeRI = (RateItem)db.getObject("usm_rate_definition", changedID);
                                    changedID = changeRI.getChangeToItemID();
                                    if (changeRI.getEffective()==3) {
                                            break;
                                    }
                                    // Same chain walk as the logical branch. Only the item id is
                                    // redirected here, not the unit cost.
                                    if ( changedID == -1 ) { //find out the last effective item
                                            ri = changeRI;
                                            sdItemID = changeRI.getItemID();
                                            sd.setItemID(sdItemID);
                                    }
                                }
            					if ( ri.getStatus() != 0 ) {
                                    rpd.addRateItem(ri.getRow(), ri.getCol(), ri);
            					}
                    		}
                    	}

                    Vector sdCol = (Vector)sdList.get(sdItemID);
                    if ( sdCol == null )
                    	sdCol = new Vector();

                    sdCol.addElement(sd);
                    sdList.put(sdItemID, sdCol);
                    }

                    Vector rpCol = new Vector();
                    rpCol.addElement(ratePlan);


                    Vector rpdCol = new Vector();
                    addRatePlanDef(db, rpdCol, rpd, sdList, toCurrency, false);

                    rpCol.addElement(rpdCol); // add rate plan definitions as part of the content
                    allRPCol.addElement(rpCol);
                }

            }

            // Content order on success: offering, anything getCurrency adds, the rate plan list,
            // then the sub_notes flag. On an exception, whatever was added so far is returned with
            // no 1/0 flag.
            content.addElement(allRPCol);

            // return tenant configuration status for sub/notes tab
            com.ca.usm.billing.BillingConfigObject bco = null;
            com.ca.usm.billing.BillingConfig bc = new com.ca.usm.billing.BillingConfig();
            String spDomain = getSPDomain();
            // The notes setting is read for the service-provider domain, not the account's domain.
            bco = bc.getBillingConfigObject(spDomain, "subscription", "notes_enable");
            DBObject obj = new DBObject("sub_notes");
            obj.put("enabled", bco.getValueAsBoolean() ? "true" : "false");
            content.addElement(obj);

            db.commit();

        } catch ( Exception ex ) {
            log.error("CSRV0017", ex);
            if ( db != null )
                db.rollback();
        }

        return content;
    }

}
