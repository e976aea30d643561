/*
 * Models one row of usm_plan, a planned amount for a plan definition (pd_id) that applies to an
 * account label, an offering, a rate plan and/or a rate item, and holds the SQL helpers that read
 * and edit these rows. A planning request travels as a DBObject `info`. Each `query*Items` method
 * lists the catalog or account entries for a level and returns a map with an "items" list and an
 * "itemCodes" map of key to code. That itemCodes map is then passed to the matching `query*Plans`
 * method, whose SQL feeds `queryPlans`. `queryPlans` keys each plan with `createKey` and fills its
 * value from source-type plugins. `setKey`, `getKey` and `createKey` all join key parts with
 * `ID_DELIM`, so the item keys and plan keys must follow the same layout. `parseDetails` writes
 * edits back by creating, updating or deleting rows, and `prePersist` assigns each new row its id
 * from a per-plan-def counter.
 */
package com.ca.usm.billing.Planning;

import com.ca.usm.billing.AccountManager.AccountManager;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.util.Util;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stores each field in the BillingObject's name/value store under a generic column name. text_1
 * holds the account label, enum_1, enum_2 and enum_3 hold the offering, rate plan and rate item
 * ids, numeric_1 holds the value, and src_type holds the source types.
 */
public class Plan extends BillingObject {
    private static final Log log = LogFactory.getLog(Plan.class);

    /**
     * Separator between the parts of a composite key. `setKey` splits on it, and `getKey` and
     * `createKey` join with it, so all three stay in step only while no key part contains this
     * character.
     */
    public static final String ID_DELIM = "_";

    /**
     * Starts both key columns and all three ids at -1 and the value at zero. `prePersist` rejects
     * a plan whose pd_id is still -1, and it replaces the id of a new plan, so callers need only
     * set the plan definition.
     */
    public Plan() {
        super("usm_plan");
        setPD(-1);
        setID(-1);

        setOfferingID(-1);
        setRatePlanID(-1);
        setItemID(-1);
        setValue(0);
    }

    @Override
    public String[] getPrimaryKeys() {
        // The order of these keys matters: `queryPlan` builds its key array in the same order,
        // pd_id first and then id.
        String[] keys = {"pd_id", "id"};
        return keys;
    }

    public void setPD(int pd_id) {
        put("pd_id", pd_id);
    }

    /**
     * Package-private. A new row normally gets its id from `getNextID` during `prePersist` rather
     * than from this setter.
     */
    void setID(int id) {
        put("id", id);
    }

    /**
     * May hold several source types separated by commas; `getSrcTypes` splits them and
     * `queryPlans` calls one plugin per distinct type.
     */
    public void setSrcType(String srcType) {
        put("src_type", srcType);
    }

    public void setAccountLabel(String accountLabel) {
        put("text_1", accountLabel);
    }

    public void setOfferingID(int offeringID) {
        put("enum_1", offeringID);
    }

    public void setRatePlanID(int ratePlanID) {
        put("enum_2", ratePlanID);
    }

    public void setItemID(int itemID) {
        put("enum_3", itemID);
    }

    public void setValue(double value) {
        put("numeric_1", value);
    }

    /**
     * Parses a composite key into the plan's columns, the reverse of `getKey`. Level 0 stores the
     * whole key as the account label and ignores lvlType. Levels 1 and 2 split the key on
     * `ID_DELIM`, and level 2 takes its first part as the account label. Example: key "ACC1_10_20"
     * at level 2, lvlType 3 sets account ACC1, offering 10 and rate plan 20. Any other level, or a
     * lvlType outside 0 to 5, sets nothing.
     */
    public void setKey(String key, int lvl, int lvlType)
        throws IllegalArgumentException {
        // key may contain full level path
        // setKey(key, level, plan key part)

        if (lvl == -1)
            throw new IllegalArgumentException("setKey( ,lvl, )");

        switch (lvl) {
            case 0:
                // account
                setAccountLabel(key);
                break;
            case 1:
                // offerings
            case 2: // split across offering plans
                // accounts and offerings
                if (lvlType == -1)
                    throw new IllegalArgumentException("setKey( ,,lvlType )");

                // Holds at most four parts. A key with more parts overruns the array and throws
                // ArrayIndexOutOfBoundsException.
                String[] ids = new String[4];
                int count = 0;
                // StringTokenizer drops empty tokens, so "10__20" yields two parts rather than
                // three, and later parts shift left.
                StringTokenizer tokens = new StringTokenizer(key, ID_DELIM);
                while (tokens.hasMoreTokens()) {
                    String id = tokens.nextToken();
                    ids[count++] = id;
                }

                // offering, rateplan and rateitem combos must
                // be well defined prior to calling put()
                count = 0;
                // At level 2 the account label takes the first part, so the numeric ids are read
                // starting one position later.
                if (lvl == 2)
                    setAccountLabel(ids[count++]);

                switch (lvlType)
                {
                case 0: // offering
                    setOfferingID(Integer.parseInt(ids[count]));
                    break;
                case 1: // usm_rate_plan
                    setRatePlanID(Integer.parseInt(ids[count]));
                    break;
                case 2: // usm_rate_item
                    setItemID(Integer.parseInt(ids[count]));
                    break;
                // Types 3 to 5 read two or three parts in a row. If the key has fewer parts, the
                // missing slot is null, and Integer.parseInt throws NumberFormatException, as it
                // does for any non-numeric part.
                case 3: // offerings splitted across baseplans
                    setOfferingID(Integer.parseInt(ids[count++]));
                    setRatePlanID(Integer.parseInt(ids[count]));
                    break;
                case 4: // offerings splitted across ratedefs
                    setOfferingID(Integer.parseInt(ids[count++]));
                    setRatePlanID(Integer.parseInt(ids[count++]));
                    setItemID(Integer.parseInt(ids[count]));
                    break;
                case 5: // baseplans or aggregate over offerings
                    setRatePlanID(Integer.parseInt(ids[count++]));
                    setItemID(Integer.parseInt(ids[count]));
                    break;
                }
                break;
            default:
                break;
        }
    }

    public int getPD() {
        return getInteger("pd_id");
    }

    public int getID() {
        return getInteger("id");
    }

    public String getSrcType() {
        return getString("src_type");
    }

    /**
     * Splits the comma-separated src_type value into a list. `queryPlans` groups plans by each
     * entry, so a plan with two source types is counted under both.
     */
    public ArrayList<String> getSrcTypes() {
        return Util.stringToList(getSrcType(), ',');
    }

    public String getAccountLabel() {
        return getString("text_1");
    }

    public int getOfferingID() {
        return getInteger("enum_1");
    }

    public int getRatePlanID() {
        return getInteger("enum_2");
    }

    public int getItemID() {
        return getInteger("enum_3");
    }

    public double getValue() {
        return getDouble("numeric_1");
    }

    /**
     * Rebuilds the composite key from the plan's columns in the layout that `setKey` reads. Unlike
     * `setKey`, it requires lvlType even at level 0. Example: account "ACC1", offering 10 and rate
     * plan 20 give "ACC1_10_20" at level 2, type 3, and "10_20" at level 1, type 3. An unhandled
     * level returns an empty string.
     */
    public String getKey(int lvl, int lvlType)
        throws IllegalArgumentException {
        if (lvl == -1) throw new IllegalArgumentException("setKey( ,lvl, )");
        if (lvlType == -1)
            throw new IllegalArgumentException("setKey( ,,lvlType )");

        StringBuffer key = new StringBuffer();
        switch (lvl)
        {
        case 0: // account
            key.append(getAccountLabel());
            break;
        case 1: // offerings
        case 2: // accounts and offerings
            // Only level 2 places the account label in front, which is why `setKey` skips the
            // first part at that level.
            if (lvl == 2)
                key.append(getAccountLabel()).append(ID_DELIM);
            switch (lvlType)
            {
            case 0: // offering
                key.append(String.valueOf(getOfferingID()));
                break;
            case 1: // usm_rate_plan
                key.append(String.valueOf(getRatePlanID()));
                break;
            case 2: // usm_rate_item
                key.append(String.valueOf(getItemID()));
                break;
            case 3: // offerings splitted across baseplans
                key.append(String.valueOf(getOfferingID()));
                key.append(ID_DELIM);
                key.append(String.valueOf(getRatePlanID()));
                break;
            case 4: // offerings splitted across ratedefs
                key.append(String.valueOf(getOfferingID()));
                key.append(ID_DELIM);
                key.append(String.valueOf(getRatePlanID()));
                key.append(ID_DELIM);
                key.append(String.valueOf(getItemID()));
                break;
            case 5: // baseplans or aggregate over offerings
                key.append(String.valueOf(getRatePlanID()));
                key.append(ID_DELIM);
                key.append(String.valueOf(getItemID()));
                break;
            }
            break;
        default:
            break;
        }

        return key.toString();
    } // getKey

    /**
     * Runs before the row is written. A plan with no plan definition fails with
     * InvalidObjectException. A new row takes the next counter value for its pd_id, so ids are
     * unique only within one plan definition and two plan definitions can reuse the same id.
     */
    @Override
    protected IDataObject prePersist() throws Exception {
        if (getPD() == -1)
            throw new InvalidObjectException("PlanDef must be specified");
        // fetch the next ID to avoid key conflict
        if (isNew()) {
            IDataSource db = BillingManager.getBillingDB("");
            put("id", getNextID(db, getPD()));
        }
        return super.prePersist();
    } // prePersist

    /**
     * Keeps one counter row per pd_id in usm_id_plan. It bumps the counter first, creates the
     * counter at 0 if no row was updated, then reads the current value back. Example: the first
     * plan for pd_id 7 finds no row, inserts (7, 0) and gets id 0; the next call raises it to 1
     * and gets 1.
     */
    private static int getNextID(IDataSource db, int pd_id)
        throws Exception {
        // STEP 1: update id first
        StringBuffer sql = new StringBuffer();
        sql.append("update usm_id_plan set id=id+1");
        sql.append(" where pd_id=").append(pd_id);

        int count = db.executeUpdate(sql.toString());
        db.resetStates();
        // A zero update count means this plan definition has no counter yet, so the insert seeds
        // one.
        if (count == 0) {
            // STEP 2: if not found, insert new ID
            sql.setLength(0);
            // The insert has no column list, so it depends on usm_id_plan's columns being in the
            // order pd_id, id.
            sql.append("insert into usm_id_plan");
            sql.append(" values( ").append(pd_id);
            sql.append(", 0 )");

            db.executeUpdate(sql.toString());
            db.resetStates();
        }

        // STEP 3: fetch the new ID
        sql.setLength(0);
        sql.append("select id from usm_id_plan");
        sql.append(" where pd_id=").append(pd_id);

        Iterator i = db.executeQuery(sql.toString());
        db.resetStates();
        // Reaching this point with no row means neither the update nor the insert left a counter
        // for this pd_id.
        if (!i.hasNext()) throw new Exception("next plan id not found: " + pd_id);

        // Takes the first column of the first row by position and converts it through Number, so
        // any numeric column type the data source returns works.
        Number newID = (Number) ((IDataObject) i.next()).values().next();
        return newID.intValue();
    } // getNextID

    /**
     * Turns the "search_by_id" argument list into an IN clause over the catalog ids. Level types
     * 0, 2, 3 and 4 filter offering ids, and type 1 filters rate plan ids. Example: sub-argument
     * values 12 and 15 at type 0 give "o.offering_id in (12,15)". Each value is trimmed and parsed
     * as an int, so a non-numeric value throws NumberFormatException. With no values, the result
     * is empty.
     */
    private static String normalizeCatalogSearchByID(String search, int lvlType)
        throws Exception {

    	StringBuffer searchSql = new StringBuffer();
    	//check for offering id filters
        switch(lvlType) {
        case 0:
        case 2:
        case 3: 
        case 4:
        	searchSql.append("o.offering_id in (");
        	break;
        case 1:
        	searchSql.append("rp.rate_plan_id in (");
        	break;
        }
        // Remembers the prefix length, so the loop can tell whether an id was already appended
        // (and needs a comma first) and whether any id was added at all.
        int sqlSize = searchSql.length();
        Enumeration searchStr = Util.getArgs(search).elements();
        while( searchStr.hasMoreElements() ) {
            String str = (String) searchStr.nextElement();

            Enumeration subSearchStr = Util.getSubArgs(str).elements();
            while( subSearchStr.hasMoreElements() ) {
                String substr = (String) subSearchStr.nextElement();

                String value = Util.getArgValue(substr);
                int id = Integer.parseInt(value.trim());
                if (searchSql.length() != sqlSize)
                    searchSql.append(",");
                searchSql.append(id);
            } // end while - second level arguments
        } // end while- first level arguments

        // When no id was added, the prefix is dropped and an empty string is returned; callers
        // check the length and then leave the clause out entirely.
        if (sqlSize == searchSql.length())
            searchSql.setLength(0); //reset to ""
        else
            searchSql.append(")");
        
        return searchSql.toString();
    } // normalizeCatalogSearchByID
    
    /**
     * Turns the "search" argument list into a SQL condition of LIKE clauses joined by " or ". At
     * level 0, only arguments named "ac" count, and they match account_label. At level 1, every
     * argument except "ac" counts, and it matches the offering or rate plan name by lvlType. Level
     * 2 and other levels return an empty string, which is why callers ask for level 1 and level 0
     * separately.
     */
    private static String normalizeSearch(String search, int lvl, int lvlType)
        throws Exception {
        StringBuffer searchSql = new StringBuffer();
        Enumeration searchStr = Util.getArgs(search).elements();
        while (searchStr.hasMoreElements()) {
            String str = (String) searchStr.nextElement();

            Enumeration subSearchStr = Util.getSubArgs(str).elements();
            while (subSearchStr.hasMoreElements()) {
                String substr = (String) subSearchStr.nextElement();

                // the first arg is the search field
                String type = Util.getArgName(substr);
                // the second arg is the search string, quoted for the SQL literal
                String value = Util.getArgValue(substr);
                // Doubling single quotes keeps a value such as it's inside the SQL string literal
                // as it''s.
                if (value != null)
                    value = value.replace("'", "''");

                switch(lvl) {
                case 0: // account
                    // This `continue` goes to the next sub-argument of the inner loop, so
                    // non-account arguments add nothing at level 0.
                    if (!type.equalsIgnoreCase("ac")) continue;
                    if (searchSql.length() != 0)
                        searchSql.append(" or ");
                    searchSql.append("account_label like '").
                        append(value).
                        append("'");
                    break;
                case 1: // offerings
                    // because offering lvl applied to offering or offering/baseplan
                    // we want to only filter offering objects
                    if (type.equalsIgnoreCase("ac")) continue;

                    if (searchSql.length() != 0)
                        searchSql.append(" or ");
                    // Types 0, 3 and 4 filter on the offering name through alias o, and types 1
                    // and 2 on the rate plan name through alias rp. Each caller's FROM clause must
                    // define whichever alias its level type uses.
                    switch(lvlType) {
                    case 0:
                    case 3:
                    case 4:
                        searchSql.append("o.offering_name like '").append(value).append("'");
                        break;
                    case 1:
                    case 2:
                        searchSql.append("rp.rate_plan_name like '").append(value).append("'");
                        break;
                    }
                    break;
                case 2: // account and offerings
                default:
                    break; //N/A
                }
            } // end while - second level arguments
        } // end while- first level arguments

        return searchSql.toString();
    } // normalizeSearch

    /**
     * Gathers the plan's four key parts in the fixed order account, offering, rate plan, item that
     * the array-based `createKey` expects.
     */
    public static String createKey(Plan plan, int level, int levelType,
        String prependKey, String appendKey) {
        String[] idList = new String[4];
        idList[0] = plan.getAccountLabel();
        idList[1] = String.valueOf(plan.getOfferingID());
        idList[2] = String.valueOf(plan.getRatePlanID());
        idList[3] = String.valueOf(plan.getItemID());

        return Plan.createKey(idList,
            level, levelType, prependKey, appendKey);
    }

    /**
     * Joins key parts with `ID_DELIM`, adding a delimiter only when the key already has text.
     * Levels 0 and 2 add the account, and levels 1 and 2 add the ids for levelType; the optional
     * prefix and suffix go at the ends. Example: {"ACC1","10","20","7"} at level 2, type 4 gives
     * "ACC1_10_20_7", and at level 1, type 3 it gives "10_20".
     */
    public static String createKey(String[] idList, int level, int levelType,
        String prependKey, String appendKey) {
        StringBuffer key = new StringBuffer();
        if (prependKey != null)
            key.append(prependKey);

        if (level == 0 || level == 2) {
            if (key.length() != 0)
                key.append(ID_DELIM);
            key.append(idList[0]);
        }

        if (level == 1 || level == 2) {
            if (key.length() != 0)
                key.append(ID_DELIM);

            switch(levelType)
            {
            case 0: // offering
                key.append(idList[1]);
                break;
            case 1: // usm_rate_plan
                key.append(idList[2]);
                break;
            case 2: // usm_rate_item
                key.append(idList[3]);
                break;
            // Matches the "offering_rateplan" keys that `queryOfferingRateplanItems` builds, so
            // `queryPlans` can find item codes by this key.
            case 3: // offerings splitted across baseplans
            {
                String offid = idList[1];
                String rpid = idList[2];
                key.append(offid).append(ID_DELIM).append(rpid);
            }
                break;
            // Matches the three-part keys of `queryOfferingRateplanRatedefItems`.
            case 4: // offerings splitted across ratedefs
            {
                String offid = idList[1];
                String rpid = idList[2];
                String riid = idList[3];
                key.append(offid).append(ID_DELIM).append(rpid)
                    .append(ID_DELIM).append(riid);
                break;
            }
            }
        }

        if (appendKey != null) {
            if (key.length() != 0)
                key.append(ID_DELIM);
            key.append(appendKey);
        }

        return key.toString();
    }

    /**
     * Loads one plan by its composite key, given in the same order as `getPrimaryKeys`. The cast
     * expects the data source to return a Plan for the usm_plan table.
     */
    public static Plan queryPlan(IDataSource db,
        int pdID, int planID)
        throws Exception {
        Object[] key = {pdID, planID};
        return (Plan) db.getObject("usm_plan",
            key);
    } // queryPlan

    /**
     * Runs the plan SQL built by a `query*Plans` caller, tags each plan with a key, and groups the
     * plans by source type, activity and set code. For each group it asks that source type's
     * plugin for totals and writes them into the plans as their value. The returned list holds
     * every row in query order. Each grouped plan is first reset to 0, so its value ends up as the
     * plugin total, or 0 if the plugin returns nothing for it.
     */
    public static ArrayList queryPlans(IDataSource db,
        DBObject info,
        String sql,
        HashMap items)
        throws Exception {
    	log.trace("Inside queryPlans...");
        ArrayList plans = new ArrayList();

        CADate start = (CADate) info.get("start");
        CADate end = (CADate) info.get("end");

        // Unlike the callers, this reads the levels as strings and parses them, so a missing or
        // non-numeric entry throws NumberFormatException here.
        int lvlType = Integer.parseInt(info.getString("lvl_type"));
        int lvl = Integer.parseInt(info.getString("lvl"));
        String domain = info.getString("domainid");

        // Rows come back as Plan objects, as the cast below shows. Callers' SQL also selects
        // pd.set_code and pd.activity, and these are read from the same objects further down.
        Iterator iter = db.queryObjects("usm_plan",
            sql.toString());
        db.commit();

        // source type -> activity -> set code -> (plan key -> item code)
        HashMap<String, HashMap<Integer, HashMap<String, HashMap<String,String>>>> srcTypes = new HashMap<String, HashMap<Integer, HashMap<String, HashMap<String,String>>>>();
        // If two plans produce the same key, the later one replaces the earlier, so only the last
        // receives a total and the earlier keeps the value 0 it was reset to.
        HashMap<String, Plan> updatePlans = new HashMap<String, Plan>(); // Maps Plan keys to plan objects, so that we can update them later

        while (iter.hasNext()) {
            Plan plan = (Plan)iter.next();
            plans.add(plan);
            // create calcKey for the query fn
            String key = Plan.createKey(plan,
                lvl, lvlType, null, null);
            // Stored on the plan so the plan and the item list can be matched by the same key
            // string.
            plan.put("key", key);

            ArrayList<String> planSrcTypes = plan.getSrcTypes();  // Get the source types for this plan
            // A plan whose source type list is empty skips this loop, is never reset or updated,
            // and keeps the value it was stored with.
            for(int i = 0; i < planSrcTypes.size(); i++) {
                String srcType = planSrcTypes.get(i);

                HashMap<Integer, HashMap<String, HashMap<String,String>>> srcTypeAct = srcTypes.get(srcType);
                if(srcTypeAct == null) {
                    srcTypeAct = new HashMap<Integer, HashMap<String, HashMap<String,String>>>();
                    srcTypes.put(srcType, srcTypeAct);
                    log.debug("Added new srcTypeAct map for source type: " + srcType + ", size: " + srcTypes.size());

                }

                // Activity must come back as an Integer; it is the key of the second map level and
                // is passed to the plugin.
                Integer activity = (Integer)plan.get("activity");
                HashMap<String, HashMap<String,String>> ActSet = srcTypeAct.get(activity);
                if (ActSet == null) {
                    ActSet = new HashMap<String, HashMap<String, String>>();
                    srcTypeAct.put(activity, ActSet);
                    log.debug("\tAdded new ActSet map for activity: " + activity + ", size: " + srcTypeAct.size());

                }

                String setCode = plan.getString("set_code");
                HashMap<String, String> itemCodes = ActSet.get(setCode);
                if (itemCodes == null) {
                    itemCodes = new HashMap<String, String>();
                    ActSet.put(setCode, itemCodes);
                    log.debug("\t\tAdded new itemCodes map for set code: " + setCode + ", size: " + ActSet.size());
                }

                // The lookup key in the items hashtable - its not necessarily the key for the plan object
                String itemCode = itemCodes.get(key);
                // The item-code lookup runs once per key within a set. Repeated plans with the
                // same key reuse the code already recorded.
                if (itemCode == null) {
                    String lookupKey = key;
                    // At level 2, plan keys start with the account label, but the item list is
                    // keyed without it, so the lookup uses the level-1 key. The map still records
                    // the full key. Example: plan key "ACC1_10" at type 0 looks up items["10"] and
                    // stores "ACC1_10" with that code.
                    if(lvl == 2)
                        lookupKey = Plan.createKey(plan, 1,
                            lvlType, null, null);
                    // A key missing from items stores a null code; the plugin still receives the
                    // key.
                    itemCode = (String) items.get(lookupKey);
                    itemCodes.put(key, itemCode);
                    log.debug("\t\t\tAdded new key: " + key + ", itemCode: " + itemCode + ", size: " + itemCodes.size());
                }


                //Initialize to zero
                plan.setValue(0.0);
                updatePlans.put(key, plan);
            }  // value hash map
        }  // Per plan

        log.debug("Number of plans to update: " + updatePlans.size());

        // Now iterate over the items tree and update the plan values for each item

        // Loop through all the source types
        Iterator<String> iSrcTypes = srcTypes.keySet().iterator();
        while(iSrcTypes.hasNext()) {
            String srcType = iSrcTypes.next();
            log.debug("Invoking srcType plugin: " + srcType);
            // One plugin per source type, reused for all its activities and set codes.
            ISrcType src = com.ca.usm.billing.Planning.CSrcType.getSrcTypePlugin(srcType);

            HashMap<Integer, HashMap<String, HashMap<String,String>>> srcTypeAct = srcTypes.get(srcType);
            // Get all the activities
            Iterator<Integer> isrcTypeAct = srcTypeAct.keySet().iterator();
            while(isrcTypeAct.hasNext()) {
                Integer activity = isrcTypeAct.next();
                HashMap<String, HashMap<String,String>> ActSet = srcTypeAct.get(activity);

                // Get all the sets
                Iterator<String> iActSet = ActSet.keySet().iterator();
                while(iActSet.hasNext()) {
                    String setCode = iActSet.next();
                    HashMap<String, String> itemCodes = ActSet.get(setCode);
                    log.debug("Getting total values for domain: " + domain + ", activity: " + activity + ", set: " + setCode);
                    // The plugin gets the key-to-code map for one set and the request window
                    // converted to GMT, and returns totals keyed by those same plan keys.
                    Map<String, Double> totalValues = src.getTotalValues(domain, setCode, itemCodes,
                        activity, start.toGMT(), end.toGMT());

                    // Update the plans with the values we got
                    Iterator<String> keys = totalValues.keySet().iterator();
                    while(keys.hasNext()) {
                        String key = keys.next();

                        Double value = totalValues.get(key);
                        // A key returned with a null total is written as 0.
                        if (value == null) {
                            value = new Double(0.0);
                        }
                        log.debug("Got total value for key: " + key + ", value: " + value);
                        // Totals for keys not in updatePlans are dropped.
                        Plan plan = updatePlans.get(key);
                        if(plan != null)
                            plan.setValue(value);
                    }
                } // foreach set code for this source type
            } // foreach activity for this source type
        } // foreach source type
        return plans;
    } // queryPlans   ------------------------------------------------------------


    /**
     * Decides whose catalog a domain uses. A service provider uses its own catalog. A leaf tenant
     * is replaced by its parent first. Then, while the billing config does not select the SP
     * catalog, the method climbs to the parent as long as the current domain's catalog is marked
     * pass-through, and returns the first domain that is not. If the config selects the SP
     * catalog, the SP domain is returned.
     */
    public static String getCatalogDomain(String domain)
        throws Exception {
        Tenant tenant = TenantHelper.getTenant(domain);
        // if the domain is SP, always use the SP catalog
        if (tenant.isServiceProvider())
            return domain;

        // if the domain is a leaf tenant, switch the domain to its parent
        if (tenant.isLeafTenant()) {
            domain = tenant.getParentTenantID();
            tenant = TenantHelper.getTenant(domain);
        }

        // SP catalog specified ?
        BillingConfig bc = new BillingConfig();

        BillingConfigObject bco = null;
        // The condition comes from the single BillingConfig made above, so it has the same value
        // on every pass. When the config selects the SP catalog, the loop is skipped and the SP
        // domain is returned.
        while (!bc.useSpCatalog()) {
            // pass thru catalog specified ?
            bco = bc.getBillingConfigObject(domain,
                "catalog",
                "is_passthru_catalog");
            // No "catalog"/"is_passthru_catalog" setting, or a false one, means this domain owns
            // its catalog. Example: leaf L under P, with P pass-through and P's parent Q not,
            // resolves to Q.
            if (bco == null ||
                !bco.getValueAsBoolean())
                return domain;

            // find the parent if its still a passthru catalog
            tenant = TenantHelper.getTenant(domain);
            // Move up one tenant and test the parent's pass-through setting on the next pass.
            domain = tenant.getParentTenantID();
        }

        return BillingManager.getSPDomain();
    } // getCatalogDomain

    /**
     * Lists the active leaf offerings in the resolved catalog domain, narrowed by the name search
     * and the id list. Each offering becomes one item keyed by its id, with agg 0, and its code
     * goes into itemCodes under the same key. The two are returned together as "items" and
     * "itemCodes" for the caller to pass to `queryOfferingPlans`.
     */
    public static HashMap queryOfferingItems(IDataSource db,
        DBObject info)
        throws Exception {
        ArrayList items = new ArrayList();
        HashMap itemCodes = new HashMap();

        // query all possible candidate offerings
        String catDomain = getCatalogDomain(
            info.getString("domainid"));
        db.commit();

        // filter source
        // note: because plans don't have offering status
        // we will only get the active ones

        int lvlType = info.getInteger("lvl_type");
        String searchSql = normalizeSearch(
            info.getString("search"), 1, lvlType);

        String searchByIDSql = normalizeCatalogSearchByID(
            info.getString("search_by_id"), lvlType);
        
        StringBuffer sql = new StringBuffer();
        sql.append("select offering_id, offering_name, code from ");
        sql.append("usm_offering").append(" o");
        // `getQueryExpr` renders the domain as a SQL value rather than appending it raw.
        sql.append(" where domain=").append(db.getQueryExpr(catDomain));
        sql.append(" and status>").append(0);
        sql.append(" and is_leaf>").append(0);
        // Parenthesised because the search clauses are joined with " or " and would otherwise bind
        // with the surrounding " and " conditions.
        if (searchSql.length() != 0)
            sql.append(" and (")
                .append(searchSql.toString())
                .append(")");
        
        if (searchByIDSql.length() != 0)
        	sql.append(" and ").append(searchByIDSql);

        Iterator i = db.executeQuery(sql.toString());
        db.commit();

        while (i.hasNext()) {
            Offerings obj = (Offerings) i.next();
            // use the ID for fast lookups
            String key = String.valueOf(obj.getInteger("offering_id"));

            String code = obj.getString("code");

            DBObject item = new DBObject("item");
            item.put("key", key);
            item.put("name", obj.getString("offering_name"));
            item.put("code", code);
            item.put("type", "usm_offering");
            item.put("agg", Integer.valueOf(0));
            items.add(item);

            itemCodes.put(key, code);
        }

        HashMap itemDetail = new HashMap();
        itemDetail.put("items", items);
        itemDetail.put("itemCodes", itemCodes);

        return itemDetail;
    } // queryOfferingItems


    /**
     * Builds the plan query for offering-based level types and passes it to `queryPlans`. Plans
     * are limited to the plan definitions matching fpdomain, lvl, lvl_type, the optional set codes
     * and activities, and the year or period window. They are joined to offerings through enum_1.
     * A name search takes precedence over an id search, and with neither, the offerings are
     * limited to the catalog domain. At level 2 an account-label filter is added as well.
     */
    public static ArrayList queryOfferingPlans(IDataSource db,
        DBObject info,
        HashMap itemCodes)
        throws Exception {
        int lvlType = info.getInteger("lvl_type");
        int lvl = info.getInteger("lvl");
        String catDomain = getCatalogDomain(
            info.getString("domainid"));
        db.commit();

        // filter source
        String searchSql = normalizeSearch(
            info.getString("search"), 1, lvlType);

        // Only level 2 keys carry an account label, so only there can the account arguments of the
        // search narrow the plans.
        String accountSearchSql = "";
        if (lvl == 2)
            accountSearchSql = normalizeSearch(
                info.getString("search"), 0, lvlType);

        String searchByIDSql = normalizeCatalogSearchByID(
            info.getString("search_by_id"), lvlType);
        
        CADate start =
            (CADate)info.get("start");
        CADate end =
            (CADate)info.get("end");

        // determine the date
        // determine whether the query is date range or period
        // do the query
        StringBuffer plansql = new StringBuffer();
        plansql.append("select p.*, pd.set_code, pd.activity from ");
        plansql.append("usm_plan").append(" p, ");
        plansql.append("usm_plan_def").append(" pd");
        plansql.append(", usm_offering o");
        // The billing account table is joined only when the account filter needs it.
        if (accountSearchSql.length() != 0)
            plansql.append(", usm_billing_account ba");
        plansql.append(" where p.pd_id=pd.pd_id");
        plansql.append(" and pd.domain=")
            .append(db.getQueryExpr(info.getString("fpdomain")));
        plansql.append(" and pd.lvl=").append(info.getString("lvl"));
        plansql.append(" and pd.lvl_type=").append(info.getString("lvl_type"));

        // Empty when no set codes were requested, in which case the set-code clause is left out.
        String setCodes = db.getQueryExpr(info.get("set_code"));
        if (setCodes.length() != 0)
            plansql.append(" and pd.set_code in (")
                .append(setCodes)
                .append(")");

        String activity = Util.collToSQL((Collection)info.get("activity"));
        if (activity.length() != 0)
            plansql.append(" and pd.activity in (")
                .append(activity)
                .append(")");

        // An end_year of -1 means a single-year request. Otherwise the plan definition's year must
        // fall in the range, inclusive at both ends, and its period must equal 2.
        if (info.getInteger("end_year") != -1) {
            // date range
            int startYear = info.getInteger("start_year");
            int endYear = info.getInteger("end_year");
            plansql.append(" and pd.year between ")
                .append(startYear)
                .append(" and ")
                .append(endYear);
            plansql.append(" and pd.period=")
                .append(2);
            // no need for any further sql
        } else {
            // determine single year query or period
            plansql.append(" and pd.year=")
                .append(info.getString("start_year"));

            // period query
            if (info.getInteger("period") != -1) {
                plansql.append(" and pd.period=")
                       .append(info.getString("period"));

                // make sure all dates are GMT
                plansql.append(" and pd.start_date>=")
                       .append(db.getQueryExpr(
                           start.toGMT()));
                plansql.append(" and pd.end_date<=")
                       .append(db.getQueryExpr(
                           end.toGMT()));
            }
        }

        // Only one offering filter applies: the name search if present, else the id list, else the
        // catalog domain. When searching, offerings are not limited to the catalog domain.
        if (searchSql.length() != 0) {
            plansql.append(" and p.enum_1=o.offering_id");
            plansql.append(" and (").append(searchSql).append(")");
        } else if (searchByIDSql.length() != 0) {
            plansql.append(" and p.enum_1=o.offering_id");
            plansql.append(" and ").append(searchByIDSql);
        } else {
            plansql.append(" and p.enum_1=o.offering_id");
            plansql.append(" and o.domain=")
                .append(db.getQueryExpr(catDomain));
        }

        // Ties each plan's account label to a billing account number so the level-0 search clauses
        // can test account_label.
        if (accountSearchSql.length() != 0) {
            plansql.append(" and p.text_1=ba.account_no");
            plansql.append(" and (").append(accountSearchSql).append(")");
        }

        return queryPlans(db, info, plansql.toString(), itemCodes);
    } // queryOfferingPlans


    /**
     * Lists active offerings with their rate plans, found through the inclusion table and ordered
     * by offering name and then rate plan name. Each offering appears once as a heading with agg
     * 1, followed by one item per rate plan keyed "offering_rateplan". Example: offering 10 with
     * plans 20 and 21 gives "10", "10_20" and "10_21". Only rate plan codes go into itemCodes.
     */
    public static HashMap queryOfferingRateplanItems(IDataSource db,
        DBObject info)
        throws Exception {
        ArrayList items = new ArrayList();
        HashMap itemCodes = new HashMap();
        HashMap chkItems = new HashMap();

        // query all possible candidate offerings
        String catDomain = getCatalogDomain(
            info.getString("domainid"));
        db.commit();

        // filter source
        // note: because plans don't have offering status
        // we will only get the active ones
        int lvlType = info.getInteger("lvl_type");
        String searchSql = normalizeSearch(
            info.getString("search"), 1, lvlType);

        StringBuffer sql = new StringBuffer();
        sql.append("select o.offering_id, o.offering_name, ");
        sql.append("o.code as off_code, ");
        sql.append("rp.rate_plan_id, rp.rate_plan_name, ");
        sql.append("rp.code as rp_code from ");
        sql.append("usm_offering").append(" o, ");
        sql.append("usm_rate_plan").append(" rp, ");
        sql.append("usm_offering_rplan_inclusion").append(" ori");
        sql.append(" where o.status>")
           .append(0);
        sql.append(" AND o.domain=")
           .append(db.getQueryExpr(catDomain));
        sql.append(" AND o.offering_id=ori.parent_id");
        sql.append(" AND ori.child_id=rp.rate_plan_id");

        if (searchSql.length() != 0)
            sql.append(" and (")
                .append(searchSql.toString())
                .append(")");

        sql.append(" order by offering_name, rate_plan_name");

        Iterator i = db.executeQuery(sql.toString());
        db.commit();

        while (i.hasNext()) {
            DBObject obj = (DBObject) i.next();
            // use the ID for fast lookups
            String key = String.valueOf(obj.getInteger("offering_id"));

            // The join returns one row per rate plan, so chkItems makes sure each offering heading
            // is added only once.
            DBObject item = (DBObject) chkItems.get(key);
            if (item == null) {
                item = new DBObject("item");
                item.put("key", key);
                item.put("name", obj.getString("offering_name"));
                item.put("code", obj.getString("off_code"));
                item.put("type", "usm_offering");
                item.put("agg", Integer.valueOf(1));
                chkItems.put(key, item);
                items.add(item);
            }

            // creates the key for this particular rateplan
            // which is the combination of both offering and rateplan
            int offid = obj.getInteger("offering_id");
            int rpid = obj.getInteger("rate_plan_id");
            // Matches the level-1, type-3 layout of `createKey`, so plan keys find these rate plan
            // codes.
            key = offid + ID_DELIM + rpid;

            String code = obj.getString("rp_code");

            item = new DBObject("item");
            item.put("key", key);
            item.put("name", obj.getString("rate_plan_name"));
            item.put("code", code);
            item.put("type", "usm_rate_plan");
            item.put("agg", Integer.valueOf(0));
            items.add(item);
            itemCodes.put(key, code);
        }

        HashMap itemDetail = new HashMap();
        itemDetail.put("items", items);
        itemDetail.put("itemCodes", itemCodes);

        return itemDetail;
    } // queryOfferingRateplanItems


    /**
     * These plans also reference their offering through enum_1, so the offering plan query serves
     * them.
     */
    public static ArrayList queryOfferingRateplanPlans(IDataSource db,
        DBObject info,
        HashMap itemCodes)
        throws Exception {
        return queryOfferingPlans(db, info, itemCodes);
    } // queryOfferingRateplanPlans


    /**
     * Lists the active rate plans in the catalog domain ordered by name, each keyed by its rate
     * plan id with agg 0 and its code in itemCodes.
     */
    public static HashMap queryRateplanItems(IDataSource db,
        DBObject info)
        throws Exception {
        ArrayList items = new ArrayList();
        HashMap itemCodes = new HashMap();

        // query all possible candidate offerings
        String catDomain = getCatalogDomain(
            info.getString("domainid"));
        db.commit();

        // filter source
        // note: because plans don't have offering status
        // we will only get the active ones
        int lvlType = info.getInteger("lvl_type");
        String searchSql = normalizeSearch(
            info.getString("search"), 1, lvlType);

        StringBuffer sql = new StringBuffer();
        sql.append("select rate_plan_id, rate_plan_name, ");
        sql.append("code from ");
        sql.append("usm_rate_plan").append(" rp");
        sql.append(" where status>")
           .append(0);
        sql.append(" AND domain=")
           .append(db.getQueryExpr(catDomain));
        if (searchSql.length() != 0)
            sql.append(" and (")
                .append(searchSql.toString())
                .append(")");
        sql.append(" order by rate_plan_name");

        Iterator i = db.executeQuery(sql.toString());
        db.commit();

        while (i.hasNext()) {
            DBObject obj = (DBObject) i.next();
            // use the ID for fast lookups
            String key = String.valueOf(obj.getInteger("rate_plan_id"));

            String code = obj.getString("code");

            DBObject item = new DBObject("item");
            item.put("key", key);
            item.put("name", obj.getString("rate_plan_name"));
            item.put("code", code);
            item.put("type", "usm_rate_plan");
            item.put("agg", Integer.valueOf(0));
            items.add(item);
            itemCodes.put(key, code);
        }

        HashMap itemDetail = new HashMap();
        itemDetail.put("items", items);
        itemDetail.put("itemCodes", itemCodes);

        return itemDetail;
    } // queryRateplanItems


    /**
     * Builds the plan query for rate plan level types. It uses the same plan definition and date
     * filters as `queryOfferingPlans`, but joins plans to rate plans through enum_2 and accepts no
     * id list. Without a name search, the rate plans are limited to the catalog domain.
     */
    public static ArrayList queryRateplanPlans(IDataSource db,
        DBObject info,
        HashMap itemCodes)
        throws Exception {
        int lvlType = info.getInteger("lvl_type");
        int lvl = info.getInteger("lvl");
        String catDomain = getCatalogDomain(
            info.getString("domainid"));
        db.commit();

        // filter source
        String searchSql = normalizeSearch(
            info.getString("search"), 1, lvlType);

        String accountSearchSql = "";
        if (lvl == 2)
            accountSearchSql = normalizeSearch(
                info.getString("search"), 0, lvlType);

        CADate start =
            (CADate)info.get("start");
        CADate end =
            (CADate)info.get("end");

        // determine the date range
        // determine whether the query is date range or period
        // do the query
        StringBuffer plansql = new StringBuffer();
        plansql.append("select p.*, pd.set_code, pd.activity from ");
        plansql.append("usm_plan").append(" p, ");
        plansql.append("usm_plan_def").append(" pd");
        plansql.append(", usm_rate_plan rp");
        if (accountSearchSql.length() != 0)
            plansql.append(", usm_billing_account ba");
        plansql.append(" where p.pd_id=pd.pd_id");
        plansql.append(" and pd.domain=")
            .append(db.getQueryExpr(info.getString("fpdomain")));
        plansql.append(" and pd.lvl=").append(info.getString("lvl"));
        plansql.append(" and pd.lvl_type=").append(info.getString("lvl_type"));

        String setCodes = db.getQueryExpr(info.get("set_code"));
        if (setCodes.length() != 0)
            plansql.append(" and pd.set_code in (")
                .append(setCodes)
                .append(")");

        String activity = Util.collToSQL((Collection)info.get("activity"));
        if (activity.length() != 0)
            plansql.append(" and pd.activity in (")
                .append(activity)
                .append(")");

        if (info.getInteger("end_year") != -1) {
            // date range
            int startYear = info.getInteger("start_year");
            int endYear = info.getInteger("end_year");
            plansql.append(" and pd.year between ")
                .append(startYear)
                .append(" and ")
                .append(endYear);
            plansql.append(" and pd.period=")
                .append(2);
            // no need for any further sql
        } else {
            // determine single year query or period
            plansql.append(" and pd.year=")
                .append(info.getString("start_year"));

            // period query
            if (info.getInteger("period") != -1) {
                plansql.append(" and pd.period=")
                       .append(info.getString("period"));

                // make sure all dates are GMT
                plansql.append(" and pd.start_date>=")
                       .append(db.getQueryExpr(
                           start.toGMT()));
                plansql.append(" and pd.end_date<=")
                       .append(db.getQueryExpr(
                           end.toGMT()));
            }
        }

        // A name search replaces the catalog-domain restriction rather than adding to it.
        if (searchSql.length() != 0) {
            plansql.append(" and p.enum_2=rp.rate_plan_id");
            plansql.append(" and (").append(searchSql).append(")");
        }
        else {
            plansql.append(" and p.enum_2=rp.rate_plan_id");
            plansql.append(" and rp.domain=")
                .append(db.getQueryExpr(catDomain));
        }

        if (accountSearchSql.length() != 0) {
            plansql.append(" and p.text_1=ba.account_no");
            plansql.append(" and (").append(accountSearchSql).append(")");
        }

        return queryPlans(db, info, plansql.toString(), itemCodes);
    } // queryRateplanPlans


    /**
     * Lists the billable rate definitions of active rate plans in the catalog domain, restricted
     * to the listed item types, enum_13 equal to 1 and active status, and ordered by rate plan,
     * row and column. Each definition is keyed by its item id with its own code.
     */
    public static HashMap queryRatedefItems(IDataSource db,
        DBObject info)
        throws Exception {
        ArrayList items = new ArrayList();
        HashMap itemCodes = new HashMap();

        // query all possible candidate offerings
        String catDomain = getCatalogDomain(
            info.getString("domainid"));
        db.commit();

        // filter rate plan status and rate ref for billable ratedef
        int lvlType = info.getInteger("lvl_type");
        String searchSql = normalizeSearch(
            info.getString("search"), 1, lvlType);

        StringBuffer sql = new StringBuffer();
        sql.append("select rd.rate_plan_id, rd.rate_row, rd.rate_col, ");
        sql.append("rd.item_id, rd.item_text, rd.code from ");
        sql.append("usm_rate_definition").append(" rd, ");
        sql.append("usm_rate_plan").append(" rp");
        sql.append(" where rp.domain=")
           .append(db.getQueryExpr(catDomain));
        sql.append(" and rp.status>")
           .append(0);
        sql.append(" and rp.rate_plan_id=rd.rate_plan_id");
        // all base values
        sql.append(" and rd.item_type in (3,4,5,12)");
        sql.append(" and rd.enum_13=1");
        sql.append(" and rd.status>")
            .append(0);

        // Under level types 1 and 2, the normalised search refers to rp.rate_plan_name, which the
        // rp alias above provides.
        if (searchSql.length() != 0)
            sql.append(" AND (")
                .append(searchSql)
                .append(")");

        sql.append(" order by rd.rate_plan_id, rd.rate_row, rd.rate_col");

        Iterator i = db.executeQuery(sql.toString());
        db.commit();

        while (i.hasNext()) {
            DBObject obj = (DBObject) i.next();

            // use the ratedef id for fast lookups
            String key = String.valueOf(obj.getInteger("item_id"));

            // note: no need to differentiate the set codes here
            // we're getting the underlying code
            // we'll get the set code later
            String code = obj.getString("code");

            DBObject item = new DBObject("item");
            item.put("key", key);
            item.put("name", obj.getString("item_text"));
            item.put("code", code);
            item.put("type", "usm_rate_definition");
            item.put("agg", Integer.valueOf(0));
            items.add(item);
            itemCodes.put(key, code);
        }

        HashMap itemDetail = new HashMap();
        itemDetail.put("items", items);
        itemDetail.put("itemCodes", itemCodes);
        return itemDetail;
    } // queryRatedefItems


    /**
     * Builds the plan query for rate definitions by joining plans to rate definitions through
     * enum_3 and then to their rate plans. A name search, when present, replaces the
     * catalog-domain restriction on the rate plan.
     */
    public static ArrayList queryRatedefPlans(IDataSource db,
        DBObject info,
        HashMap itemCodes)
        throws Exception {
        int lvlType = info.getInteger("lvl_type");
        int lvl = info.getInteger("lvl");
        String catDomain = getCatalogDomain(info.getString("domainid"));
        db.commit();

        // filter source
        String searchSql = normalizeSearch(
            info.getString("search"), 1, lvlType);

        String accountSearchSql = "";
        if (lvl == 2)
            accountSearchSql = normalizeSearch(
                info.getString("search"), 0, lvlType);

        CADate start =
            (CADate)info.get("start");
        CADate end =
            (CADate)info.get("end");

        // determine the date range
        // determine whether the query is date range or period
        // do the query
        StringBuffer plansql = new StringBuffer();
        plansql.append("select p.*, pd.set_code, pd.activity from ");
        plansql.append("usm_plan").append(" p, ");
        plansql.append("usm_plan_def").append(" pd, ");
        plansql.append("usm_rate_definition").append(" rd, ");
        plansql.append("usm_rate_plan").append(" rp");
        if (accountSearchSql.length() != 0)
            plansql.append(", usm_billing_account ba");
        plansql.append(" where p.pd_id=pd.pd_id");
        plansql.append(" and pd.domain=")
            .append(db.getQueryExpr(info.getString("fpdomain")));
        plansql.append(" and pd.lvl=").append(info.getString("lvl"));
        plansql.append(" and pd.lvl_type=").append(info.getString("lvl_type"));

        String setCodes = db.getQueryExpr(info.get("set_code"));
        if (setCodes.length() != 0)
            plansql.append(" and pd.set_code in (")
                .append(setCodes)
                .append(")");

        String activity = Util.collToSQL((Collection)info.get("activity"));
        if (activity.length() != 0)
            plansql.append(" and pd.activity in (")
                .append(activity)
                .append(")");

        if (info.getInteger("end_year") != -1) {
            // date range
            int startYear = info.getInteger("start_year");
            int endYear = info.getInteger("end_year");
            plansql.append(" and pd.year between ")
                .append(startYear)
                .append(" and ")
                .append(endYear);
            plansql.append(" and pd.period=")
                .append(2);
            // no need for any further sql
        } else {
            // determine single year query or period
            plansql.append(" and pd.year=")
                .append(info.getString("start_year"));

            // period query
            if (info.getInteger("period") != -1) {
                plansql.append(" and pd.period=")
                       .append(info.getString("period"));

                // make sure all dates are GMT
                plansql.append(" and pd.start_date>=")
                       .append(db.getQueryExpr(
                           start.toGMT()));
                plansql.append(" and pd.end_date<=")
                       .append(db.getQueryExpr(
                           end.toGMT()));
            }
        }

        // These joins always apply; the next step chooses between the name search and the
        // catalog-domain restriction.
        plansql.append(" and p.enum_3=rd.item_id");
        plansql.append(" and rd.rate_plan_id=rp.rate_plan_id");

        if (searchSql.length() != 0)
            plansql.append(" and (")
                .append(searchSql)
                .append(")");
        else
            plansql.append(" and rp.domain=")
                .append(db.getQueryExpr(catDomain));

        if (accountSearchSql.length() != 0) {
            plansql.append(" and p.text_1=ba.account_no");
            plansql.append(" and (").append(accountSearchSql).append(")");
        }

        return queryPlans(db, info, plansql.toString(), itemCodes);
    } // queryRatedefPlans


    /**
     * Builds a three-tier list from offerings, their rate plans and their rate definitions, joined
     * through the ratedef inclusion table and limited to active leaf offerings in the catalog
     * domain. Headings for the offering ("10") and for the offering-rateplan pair ("10_20") have
     * agg 1. Leaves have agg 0 and are keyed offering_rateplan_item. Example: rows (10,20,7) and
     * (10,20,8) give "10", "10_20", "10_20_7" and "10_20_8". Only leaf codes go into itemCodes.
     */
    public static HashMap queryOfferingRateplanRatedefItems(IDataSource db,
        DBObject info)
        throws Exception {
        ArrayList items = new ArrayList();
        HashMap itemCodes = new HashMap();
        Hashtable chkItems = new Hashtable();

        // query all possible candidate offerings
        String catDomain = getCatalogDomain(
            info.getString("domainid"));
        db.commit();

        // filter source
        // note: because plans don't have offering status
        // we will only get the active ones
        int lvlType = info.getInteger("lvl_type");
        String searchSql = normalizeSearch(
            info.getString("search"), 1, lvlType);

        StringBuffer sql = new StringBuffer();
        sql.append("select o.offering_id, o.offering_name, ");
        sql.append("o.code as off_code, ");
        sql.append("rp.rate_plan_id, rp.rate_plan_name, ");
        sql.append("rp.code as rp_code, ri.rate_row, ri.rate_col, ");
        sql.append("ri.item_id, ri.item_text, ri.code as ri_code from ");
        sql.append("usm_offering").append(" o, ");
        sql.append("usm_rate_plan").append(" rp, ");
        sql.append("usm_rate_definition").append(" ri, ");
        sql.append("usm_offering_ratedef_inclusion").append(" ori");
        sql.append(" where o.status>")
           .append(0);
        sql.append(" AND o.domain=")
           .append(db.getQueryExpr(catDomain));
        sql.append(" AND o.is_leaf>").append(0);
        sql.append(" AND o.offering_id=ori.parent_id");
        sql.append(" AND ori.child_id=ri.item_id");
        sql.append(" AND ori.rate_plan_id=rp.rate_plan_id");

        if (searchSql.length() != 0)
            sql.append(" AND (")
                .append(searchSql)
                .append(")");

        sql.append(" order by offering_name, rate_plan_name, rate_row, rate_col");

        Iterator i = db.executeQuery(sql.toString());
        db.commit();

        while (i.hasNext()) {
            DBObject obj = (DBObject) i.next();
            // use the ID for fast lookups
            String key = String.valueOf(obj.getInteger("offering_id"));

            // Offering and offering-rateplan headings share chkItems. Their keys differ in shape
            // ("10" against "10_20"), so they cannot collide.
            DBObject item = (DBObject) chkItems.get(key);
            if (item == null) {
                item = new DBObject("item");
                item.put("key", key);
                item.put("name", obj.getString("offering_name"));
                item.put("code", obj.getString("off_code"));
                item.put("type", "usm_offering");
                item.put("agg", Integer.valueOf(1));
                chkItems.put(key, item);
                items.add(item);
            }

            // creates the key for this particular rateplan
            // which is the combination of both offering and rateplan
            int offid = obj.getInteger("offering_id");
            int rpid = obj.getInteger("rate_plan_id");
            key = offid + ID_DELIM + rpid;

            // key is varied by offering and rateplan on top of
            // regular ratedef key and that is done to allow multiple
            // ratedefs to an account
            item = (DBObject) chkItems.get(key);
            if (item == null) {
                item = new DBObject("item");
                item.put("key", key);
                item.put("name", obj.getString("rate_plan_name"));
                item.put("code", obj.getString("rp_code"));
                item.put("type", "usm_rate_plan");
                item.put("agg", Integer.valueOf(1));
                chkItems.put(key, item);
                items.add(item);
            }

            // creates the ratedef that is unique within the
            // offering-rateplan context

            offid = obj.getInteger("offering_id");
            rpid = obj.getInteger("rate_plan_id");
            int riid = obj.getInteger("item_id");
            // Matches the level-1, type-4 layout of `createKey`, so plan keys find these rate
            // definition codes.
            key = offid + ID_DELIM + rpid + ID_DELIM + riid;

            String code = obj.getString("ri_code");

            item = new DBObject("item");
            item.put("key", key);
            item.put("name", obj.getString("item_text"));
            item.put("code", code);
            item.put("type", "usm_rate_definition");
            item.put("agg", Integer.valueOf(0));
            items.add(item);

            itemCodes.put(key, code);
        }

        HashMap itemDetail = new HashMap();
        itemDetail.put("items", items);
        itemDetail.put("itemCodes", itemCodes);

        return itemDetail;
    } // queryOfferingRateplanRatedefItems


    /**
     * These plans also join to offerings through enum_1, so the offering plan query applies.
     */
    public static ArrayList queryOfferingRateplanRatedefPlans(IDataSource db,
        DBObject info,
        HashMap itemCodes)
        throws Exception {
        return queryOfferingPlans(db, info, itemCodes);
    } // queryOfferingRateplanRatedefPlans


    /**
     * Lists the billing accounts whose domain path is the caller's path or lies below it. The rows
     * are sorted by domain, so each domain's heading item (type ictenant, agg 1, named by its full
     * path) comes just before its accounts. Accounts are keyed by account number, with ba.text_1
     * as their code in itemCodes; domain headings add no code.
     */
    public static HashMap queryAccountItems(IDataSource db,
        DBObject info)
        throws Exception {
        ArrayList items = new ArrayList();
        HashMap itemCodes = new HashMap();

        // search sql depends on caller domain
        String domainPath = AccountManager.getDomainPath(
            info.getString("domainid"));
        // filter source
        String searchSql = normalizeSearch(
            info.getString("search"), 0, -1);

        StringBuffer sql = new StringBuffer();
        sql.append("select ba.account_no, ba.account_label, ");
        sql.append("ba.domain, ba.text_1 as code from ");
        sql.append("usm_billing_account").append(" ba, ");
        sql.append("usm_account_domain").append(" a");
        // Path match example: with domainPath "/a/b", the paths "/a/b" and "/a/b/c" match but
        // "/a/bc" does not, because the pattern requires a slash after the path.
        sql.append(" where (a.path like '").append(domainPath).append("/%'")
            .append(" or a.path='").append(domainPath).append("')");
        sql.append(" and a.account_no=ba.account_no");

        if (searchSql.length() != 0)
            sql.append(" and (")
                .append(searchSql)
                .append(")");

        sql.append(" order by ba.domain, ba.account_label");
        Hashtable domainNames = new Hashtable();

        Iterator i = db.executeQuery(sql.toString());
        while (i.hasNext()) {
            DBObject obj = (DBObject) i.next();

            String key = obj.getString("domain");
            // Caches each domain's full path name, so `getDomainPathNames` runs once per domain
            // and its heading is added only once.
            String fullName = (String) domainNames.get(key);
            if (fullName == null) {
                fullName = AccountManager.getDomainPathNames(key);
                domainNames.put(key, fullName);

                DBObject item = new DBObject("item");
                item.put("domain", key);
                item.put("key", key);
                item.put("name", fullName);
                item.put("code", "");
                item.put("type", "ictenant");
                item.put("agg", Integer.valueOf(1));
                items.add(item);
            }

            // use the account no for fast lookups
            key = obj.getString("account_no");
            String code = obj.getString("code");

            DBObject item = new DBObject("item");
            item.put("domain", obj.getString("domain"));
            item.put("key", key);
            item.put("name", obj.getString("account_label"));
            item.put("code", code);
            item.put("type", "usm_billing_account");
            item.put("agg", Integer.valueOf(0));
            items.add(item);
            itemCodes.put(key, code);
        }

        HashMap itemDetail = new HashMap();
        itemDetail.put("items", items);
        itemDetail.put("itemCodes", itemCodes);

        return itemDetail;
    } // queryAccountItems


    /**
     * Builds the plan query for account-level plans with the same plan definition and date filters
     * as the other plan queries. With a search, plans are matched by account label through
     * usm_billing_account. Without one, they are matched through usm_account_domain to accounts at
     * or below the caller's domain path.
     */
    public static ArrayList queryAccountPlans(IDataSource db,
        DBObject info,
        HashMap itemCodes)
        throws Exception {
        String domainPath = AccountManager.getDomainPath(
            info.getString("domainid"));
        // filter source
        String searchSql = normalizeSearch(
            info.getString("search"), 0, -1);

        CADate start =
            (CADate)info.get("start");
        CADate end =
            (CADate)info.get("end");

        // determine the date range
        // determine whether the query is date range or period
        // do the query
        StringBuffer plansql = new StringBuffer();
        plansql.append("select p.*, pd.set_code, pd.activity from ");
        plansql.append("usm_plan").append(" p, ");
        plansql.append("usm_plan_def").append(" pd");
        plansql.append(", usm_billing_account ba");
        // The account-domain table is added only when no search is given, because only that branch
        // filters on paths.
        if (searchSql.length() == 0)
            plansql.append(", usm_account_domain a");
        plansql.append(" where p.pd_id=pd.pd_id");
        plansql.append(" and pd.domain=")
            .append(db.getQueryExpr(info.getString("fpdomain")));
        plansql.append(" and pd.lvl=").append(info.getString("lvl"));
        plansql.append(" and pd.lvl_type=").append(info.getString("lvl_type"));

        String setCodes = db.getQueryExpr(info.get("set_code"));
        if (setCodes.length() != 0)
            plansql.append(" and pd.set_code in (")
                .append(setCodes)
                .append(")");

        String activity = Util.collToSQL((ArrayList)info.get("activity"));
        if (activity.length() != 0)
            plansql.append(" and pd.activity in (")
                .append(activity)
                .append(")");

        if (info.getInteger("end_year") != -1) {
            // date range
            int startYear = info.getInteger("start_year");
            int endYear = info.getInteger("end_year");
            plansql.append(" and pd.year between ")
                .append(startYear)
                .append(" and ")
                .append(endYear);
            plansql.append(" and pd.period=")
                .append(2);
            // no need for any further sql
        } else {
            // determine single year query or period
            plansql.append(" and pd.year=")
                .append(info.getString("start_year"));

            // period query
            if (info.getInteger("period") != -1) {
                plansql.append(" and pd.period=")
                       .append(info.getString("period"));

                // make sure all dates are GMT
                plansql.append(" and pd.start_date>=")
                       .append(db.getQueryExpr(
                           start.toGMT()));
                plansql.append(" and pd.end_date<=")
                       .append(db.getQueryExpr(
                           end.toGMT()));
            }
        }

        if (searchSql.length() != 0) {
            plansql.append(" and p.text_1=ba.account_no");
            plansql.append(" and (").append(searchSql).append(")");
        } else {
            // Uses the same path rule as `queryAccountItems`, so the plans line up with the listed
            // accounts.
            plansql.append(" and p.text_1=a.account_no");
            plansql.append(" and (a.path like '").append(domainPath).append("/%'")
                .append(" or a.path='").append(domainPath).append("')");
        }

        return queryPlans(db, info, plansql.toString(), itemCodes);
    } // queryAccountPlans

    /**
     * Applies edited plan details. Each detail reads planID, pdID, key and value, matching names
     * without regard to case and ignoring any other names. No planID with a non-zero value creates
     * a plan. A planID with a non-zero value updates numeric_1. A planID with a zero value deletes
     * the row. No planID with a zero value does nothing.
     */
    public static void parseDetails(IDataSource db,
        DBObject info,
        HashMap pdMap,
        String planDetails,
        TimeZone tz)
        throws Exception {
        log.debug("Inside Plan.parseDetails...");
        StringBuffer sql = new StringBuffer();

        int level = info.getInteger("lvl");
        int levelType = info.getInteger("lvl_type");

        Iterator iDets = Util.getArgs(planDetails).iterator();
        while (iDets.hasNext()) {
            String detStr = (String) iDets.next();
            log.debug("Parsing detail: " + detStr);
            Iterator iDet = Util.getSubArgs(detStr).iterator();
            String name, value;
            // Per-detail state is reset here, so a field missing from one detail never inherits a
            // value from the previous one.
            Plan plan = null;

            int planID = -1;
            int pdID = -1;
            double amount = 0.;
            String key = null;

            while (iDet.hasNext()) {
                String detail = (String) iDet.next();
                name = Util.getArgName(detail);
                value = Util.getArgValue(detail);

                if (name.equalsIgnoreCase("planID")) {
                    planID = Integer.parseInt(value);
                } else if (name.equalsIgnoreCase("pdID")) {
                    pdID = Integer.parseInt(value);
                } else if (name.equalsIgnoreCase("key")) {
                    key = value;
                } else if (name.equalsIgnoreCase("value")) {
                    amount = Double.parseDouble(value);
                }
            }

            // Compares exactly with 0.0, so any non-zero amount, even a tiny one, counts as a
            // value to keep.
            if (planID == -1 && amount != 0.0) {    // Create a new plan
                plan = new Plan();
                // A negative pdID refers to a plan definition that is not yet saved. It is looked
                // up in pdMap under an Integer key, and a missing entry throws
                // NullPointerException. Example: pdID -3 maps to the PlanDef whose real id is then
                // stored.
                if (pdID < 0) {                     // negative IDs are resolved to the real plan def through pdMap
                    PlanDef pd = (PlanDef) pdMap.get(pdID);
                    pdID = pd.getID();
                }
                plan.setPD(pdID);
                // The key must follow the layout for the request's level and level type, for
                // example "10_20" at level 1, type 3.
                plan.setKey(key, level, levelType);
                plan.setValue(amount);
                // Saving runs `prePersist`, which assigns the row's id from the counter for this
                // pd_id.
                db.save(plan);
            } else if (planID != -1 && amount != 0.) { // Update the existing plan with the new amount
                sql.setLength(0);
                // Updates and deletes address the row by its (pd_id, id) primary key, so the
                // detail must carry the plan's pdID as well as its planID.
                sql.append("update usm_plan set numeric_1=").append(amount);
                sql.append(" where pd_id=").append(pdID);
                sql.append(" and id=").append(planID);

                db.executeUpdate(sql.toString());
            } else if (planID != -1 && amount == 0.) {
                sql.setLength(0);
                sql.append("delete from usm_plan");
                sql.append(" where pd_id=").append(pdID);
                sql.append(" and id=").append(planID);

                db.executeUpdate(sql.toString());
            }
        }
    } // parseDetails

} // class Plan
