package com.ca.usm.reporting.Plugins.billing;

import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.Currency;
import com.ca.usm.billing.Planning.FiscalPeriod;
import com.ca.usm.billing.Planning.PlanData;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.reporting.IReportPlugin;
import com.ca.usm.reporting.ReportDB;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

/**
 * The <b>BillPlans</b> report plugin lists budgeted and actual costs for a
 * fiscal year, either per plan item or per month.
 */
public class BillPlans implements IReportPlugin {
    
    private static final Log log = LogFactory.getLog(BillPlans.class);
    
    TimeZone m_timeZone = null;
    Map<String, Object> m_variables = null;
    private HashMap m_planDefMap = new HashMap();
    int m_totalRows = 0;
    
    int m_reportType = RT_INVOICE;
    public static final int RT_INVOICE = 0;
    public static final int RT_AGG_INVOICE = 0;
    
    /* (non-Javadoc)
     * @see com.ca.usm.reporting.IReportPlugin#initialize()
     */
    public void initialize() throws InstantiationException {
    }
    
    /* (non-Javadoc)
     * @see com.ca.usm.reporting.IReportPlugin#uninitialize()
     */
    public void uninitialize() {
    }
    
    /**
     * Sets the time zone to use for all data items.
     * 
     * @param smTimeZone The time zone.
     */
    public void setTimeZone (TimeZone smTimeZone) {
        m_timeZone = smTimeZone;
    }
    
    /**
     * Sets the variables (e.g. login info) to use for retrieving data items.
     * 
     * @param variables Map with values.
     */
    public void setVariables (Map<String, Object> variables) {
        log.debug ("In BillReport.setVariables..." + variables.toString());
        m_variables = variables;
    }
    
    /**
     * Resolves, and caches per domain, the domain whose plan definitions the report uses. The
     * cache lives as long as this plugin instance, so later configuration changes are not seen by
     * it.
     */
    private String getPlanDefDomain (IDataSource db, String domain)
        throws Exception {
        String planDefDomain = null;
        planDefDomain = (String) m_planDefMap.get (domain);
        if (planDefDomain == null) {
            planDefDomain = domain;
            Tenant tObj = TenantHelper.getTenant (domain);
            String domainType = tObj.getDomainType();
            // A TE tenant reads its plan definitions from its parent tenant.
            if (domainType.equalsIgnoreCase ("TE")) {
                planDefDomain = tObj.getParentTenantID();
            }
            // An SP tenant always keeps its own domain. For any other tenant, the use_sp_costdef
            // setting of the domain chosen so far can switch it to BillingManager.getDomain().
            if (!domainType.equalsIgnoreCase ("SP")) {
                BillingConfig bc =  new BillingConfig();
                BillingConfigObject bcObj = bc.getBillingConfigObject (
                    planDefDomain, "planning", "use_sp_costdef");
                // The setting defaults to false when it is not set.
                if (bcObj.getValueAsBoolean (false)) {
                    planDefDomain =  BillingManager.getDomain();
                }
                db.commit();
            }
            m_planDefMap.put (domain, planDefDomain);
        }
        log.debug ("using planDefDomain: " + planDefDomain);
        return planDefDomain;
    }
    
    /**
     * Retrieves an iterator over the budgeted and actual rows for the
     * selected fiscal year.
     * 
     * @param displayFields List of fields to display in the report.
     * @param nBucketSize Number of items to return in each "chunk".
     * @param nBucketNumber The "chunk" to return from the result list.
     * @return The iterator.
     * @throws Exception if a problem occurs generating the report.
     */
    public Iterator<Map<String, Object>> getRows (
        List<String> displayFields, int nBucketSize, int nBucketNumber) 
        throws Exception {
        if (log.isDebugEnabled()) {
            log.debug ("In getRows...");
            log.debug ("Variables: " + m_variables.toString());
            log.debug ("displayFields: " + displayFields.toString());
        }
        
        ReportDB rdb = new ReportDB();
        rdb.connect ("commondb");
        BillingDB db = new BillingDB();
        db.connect ("commondb");
        
        // Retrieve passed in information
        String domain = (String) m_variables.get ("DOMAIN");
        // A missing or non-numeric YEAR throws NumberFormatException before any row is read.
        int fiscalYear = Integer.parseInt (
            (String) m_variables.get ("YEAR"));
        
        String setName = (String) m_variables.get ("SET_CODE");
        String activity = (String) m_variables.get ("SET_ACTIVITY");
        String reportType = (String) m_variables.get ("REPORT_TYPE");
        
        // Retrieve billing configuration data
        BillingConfig bc = new BillingConfig();
        BillingConfigObject bco = bc.getBillingConfigObject (domain,
            "planning", "def_catalog_lvltype");
        int lvlType = bco.getValueAsInt();
        db.commit();
        
        log.debug ("Using lvlType: " + lvlType);
        
        // Looked up once per domain and reused. This is the domain passed to the item and budget
        // builders.
        String catDomain = getPlanDefDomain (db, domain);
        db.commit();
        log.debug ("Using catDomain: " + catDomain);
        
        DBObject fp = null;
        // Get the start and end dates of the fiscal year.
        StringBuffer sql = new StringBuffer();
        sql.append (" select * from ");
        sql.append ("usm_fiscal_period");
        sql.append (" where domain=").append (db.getQueryExpr (domain));
        sql.append (" and year=").append (fiscalYear);
        sql.append (" and period=").append (2);
        Iterator i = db.executeQuery (sql.toString());
        // Only the last row read is kept, and an empty result takes the early return below.
        db.commit();
        while (i.hasNext()) {
            // If several yearly rows match, the last one read is used.
            fp = (DBObject) i.next();
        }
        // On this early return m_totalRows is not updated, so getTotalRowCount still reports the
        // previous call's count.
        if (fp == null) {
            // No data, return an empty list.
            log.debug ("No yearly fiscal period for: " + fiscalYear);
            ArrayList results2 = new ArrayList();
            return results2.iterator();
        } else {
            // Use the GMT time zone (default) when calculating the dates.
            fp.setTimeZoneConversion (0);
        }
        CADate startDate = CADate.convert ((Date) fp.get ("start_date"));
        CADate endDate = CADate.convert ((Date) fp.get ("end_date"));
        
        DBObject info = new DBObject ("info");
        info.put ("domainid", domain);
        info.put ("lvl", 1);
        info.put ("lvl_type", lvlType);
        info.put ("start", startDate);
        info.put ("end", endDate);
        info.put ("start_year", fiscalYear);
        info.put ("end_year", -1);
        info.put ("budget_set", setName);
        // The activity list is '!'-separated.
        info.put ("activity", Util.stringToList (activity, '!'));
        
        log.debug ("Using info: " + info);
        
        //  Setup the view to enable filtering
        Vector<String> v = new Vector<String>();
        // Copied into a Vector because setDisplayFields takes one. This sets up the view filtering
        // that the existing comment mentions.
        v.addAll (displayFields);
        rdb.setDisplayFields (v);
        
        ArrayList<Map<String, Object>> rows = null;
        
        // A REPORT_TYPE of 1 selects monthly rows and any other number selects annual rows. A
        // missing or non-numeric value throws NumberFormatException.
        if (Integer.parseInt (reportType) == 1) {
            // Period 0 selects the fiscal periods that queryMonthlyItems lists as report rows.
            // Period 2 is the yearly period also used above to find the fiscal year.
            info.put ("period", 0);
            info.put ("search_by_id", m_variables.get ("SEARCH_BY_ID"));
            rows = getMonthlyItems (rdb, db, m_variables, info, catDomain);
        } else {
            info.put ("period", 2);
            rows = getAnnualItems (rdb, db, m_variables, info, catDomain);
        }
        // Kept for getTotalRowCount.
        m_totalRows = rows.size();
        log.debug ("Done getRows: " + m_totalRows);
        return rows.iterator();
    }
    
    /**
     * Retrieves the total number of rows returned from the most recent
     * getRows() call.
     * 
     * @return The row count.
     */
    public int getTotalRowCount() {
        return m_totalRows;
    }
    
    /**
     * Builds the monthly budgeted and actual rows.
     */
    private ArrayList<Map<String, Object>> getMonthlyItems (
        ReportDB rdb, IDataSource db, Map<String, Object> vars,
        DBObject info, String catDomain) throws Exception {
        log.trace ("Inside getMonthlyItems...");
        // Query list of all periods and items used
        HashMap itemDetails = queryMonthlyItems (rdb, db, info);
        
        // Hashmap used to lookup the period items, by date range
        HashMap itemList = (HashMap) itemDetails.get ("itemList");
        
        // Hashmap of period items, with key = fiscal period id
        HashMap<Integer, DBObject> items = 
            (HashMap) itemDetails.get ("items");
        
        log.debug ("Number of items: " + items.size());
        
        // Map of item codes, by key.
        HashMap itemCodes = new HashMap();
        
        String itemKey = (String) vars.get ("ITEM_KEY");
        // The ITEM_KEY value also selects the transactions in queryMonthlyActual, so it must parse
        // as an integer.
        itemCodes.put (itemKey, vars.get ("CODE"));
        
        // Get all i/o transactions for the period representing the fiscal
        // year start and end dates.
        Iterator actualContent = queryMonthlyActual (db, info, itemKey);
        db.commit();
        
        // Update the items list with the actual information
        while (actualContent.hasNext()) {
            DBObject txn = (DBObject) actualContent.next();
            // To lookup our store item. This is how we joins 
            // the transactions with their corresponding items.
            CADate start = CADate.convert ((Date) txn.get ("date_1"));
            CADate end = CADate.convert ((Date) txn.get ("date_2"));
            // Only the end date is shifted by this add call before the key is built. The start
            // date is used as stored.
            end.add (10, -24);
            // The format is set on the CADate class, not on this instance, so it governs every
            // later toString call that builds a key.
            CADate.setDefaultFormat ("MM/dd/yyyy");
            CADate.setDefaultFormat ("MM/dd/yyyy");
            // This key joins the transaction to a period row. It is the start and end dates,
            // formatted with the class-wide MM/dd/yyyy format and joined by "_". It must be built
            // exactly as in queryMonthlyItems, or the lookup returns null and the cost is dropped
            // without notice.
            String dateStr = start.toString() + "_" + end.toString();
            
            Integer key = (Integer) itemList.get (dateStr);
            DBObject item = items.get (key);
            if (item != null) {
                double actual = txn.getDouble ("cost");
                Currency actualC = new Currency (actual, true);
                item.put ("actual", new Double (actualC.doubleValue()));
            }
        }
        
        // Now query for all budgeted values
        Iterator budgetedContent = queryMonthlyBudgeted (db, info);
        db.commit();
        while (budgetedContent.hasNext()) {
            DBObject obj = (DBObject) budgetedContent.next();
            CADate start = CADate.convert ((Date) obj.get ("start_date"));
            CADate end = CADate.convert ((Date) obj.get ("end_date"));
            CADate.setDefaultFormat ("MM/dd/yyyy");
            CADate.setDefaultFormat ("MM/dd/yyyy");
            String dateStr = start.toString() + "_" + end.toString();
            
            Integer key = (Integer) itemList.get (dateStr);
            DBObject item = items.get (key);
            if (item != null) {
                double budget = obj.getDouble ("cost");
                Currency budgetC = new Currency (budget, true);
                item.put ("budget", new Double (budgetC.doubleValue()));
                item.put ("set_name", obj.getString ("set_name"));
            }
        }
        
        ArrayList<DBObject> list = new ArrayList (items.values ());
        // HashMap values come in no fixed order, so the rows are sorted before they are returned.
        Collections.sort (list, SORT_START_DATE);
        ArrayList<Map<String, Object>> results = 
            new ArrayList<Map<String, Object>>();
        for (DBObject obj : list) {
            results.add (obj.toMap()); 
        }
        return results;
    }
    
    private HashMap queryMonthlyItems (ReportDB rdb, IDataSource db, 
        DBObject info) throws Exception {
        log.trace ("Inside queryMonthlyItems...");
        
        HashMap itemList = new HashMap();
        HashMap items = new HashMap();
        Iterator i = null;
        FiscalPeriod fp = null;
        
        // Get a list of all fps needed for the report (not including years).
        // This is used to restrict the items we get information on.
        // Also use this list to create a lookup for our period items.
        // Use a local "virtual" key that uses the start and end date. That will
        // allow joins to be made with info processed later.
        CADate start = (CADate) info.get ("start");
        CADate end = (CADate) info.get ("end");
        ArrayList fps = FiscalPeriod.getPeriodIDs (db, 
            0, start, end);
        i = fps.iterator();
        db.commit();
        while (i.hasNext ()) {
            fp = (FiscalPeriod)db.getObject ("usm_fiscal_period", 
                Integer.parseInt ((String)i.next ()));
            start = CADate.convert (fp.getStartDate());
            end = CADate.convert (fp.getEndDate());
            CADate.setDefaultFormat ("MM/dd/yyyy");
            CADate.setDefaultFormat ("MM/dd/yyyy");
            String dateStr = start.toString() + "_" + end.toString();
            
            int key = fp.getID ();
            itemList.put (dateStr, key);
        }
        
        int keyID = -1;

        // Build up the items for the report.
        StringBuffer sql = new StringBuffer();
        sql.append ("select name, start_date, end_date,");

        // Do not create items, just default them to zero.
        String reportFields = " 0.0 as actual, 0.0 as budget, 0.0 as sumvar";
        sql.append (reportFields);
        
        sql.append (" from ").append ("usm_fiscal_period");
        sql.append (" where domain=").append (db.getQueryExpr (
            info.getString ("domainid")));
        sql.append (" and year=").append (info.getInteger ("start_year"));
        sql.append (" and period=").append (info.getInteger ("period"));
        i = rdb.executeQuery (sql.toString());
        rdb.commit();
        while (i.hasNext ()) {
            DBObject item = (DBObject) i.next ();
            // Use the GMT time zone (default) when calculating the dates.
            item.setTimeZoneConversion (0);
            start = CADate.convert ((Date) item.get ("start_date"));
            end = CADate.convert ((Date) item.get ("end_date"));

            // This key relies on the format set while itemList was built above. It has to match
            // those keys for a row to pick up its fiscal period id.
            String dateStr = start.toString() + "_" + end.toString();
            
            Integer key = (Integer) itemList.get (dateStr);
            if (key == null) {
                // A yearly row whose date range matched no period id from getPeriodIDs gets a
                // local key from keyID instead. It still appears in the report with zero values.
                key = keyID--;
                itemList.put (dateStr, key);
            }
            item.put ("pd_id", key);
            // Two rows with the same date range share one key, and the later row replaces the
            // earlier one.
            items.put (key, item);
        }
        
        HashMap itemDetails = new HashMap();
        // Hashmap used to lookup the period items, by date range
        itemDetails.put ("itemList", itemList);
        // Hashmap of period items, with key = fiscal period id
        itemDetails.put ("items", items);
        return itemDetails;
    }
    
    private Iterator queryMonthlyBudgeted (IDataSource db, DBObject info)
        throws Exception {
        CADate start = (CADate) info.get ("start");
        CADate end = (CADate) info.get ("end");
        String domain = (String) info.get ("domainid");
        String setName = (String) info.get ("budget_set");
        ArrayList fps = FiscalPeriod.getPeriodIDs (db, 
             0, start, end);

        StringBuffer sql = new StringBuffer();
        // PlanData-based budgets.
        sql.append ("select sum(pd.numeric_1) as cost, ps.name as set_name,");
        sql.append (" fp.name, fp.fp_id, fp.start_date, fp.end_date from ");
        sql.append ("usm_fiscal_period").append (" fp, ");
        sql.append ("usm_plan_data").append (" pd, ");
        sql.append ("usm_planning_set").append (" ps, ");
        sql.append ("usm_offering").append (" o, ");        
        sql.append ("usm_rate_plan").append (" rp, ");
        sql.append ("usm_offering_ratedef_inclusion")
            .append (" ori, ");
        sql.append ("usm_rate_definition").append (" rd");
        sql.append (" where o.domain=").append (db.getQueryExpr (domain));
        sql.append (" and ori.parent_id=o.offering_id and " );
        sql.append ("rp.rate_plan_id=ori.rate_plan_id");
        sql.append (" and rd.item_id=ori.child_id and pd.item_id=ori.id");
        // Each id is quoted separately. With a null or empty list the clause becomes in ('') and
        // matches no plan data rows.
        sql.append (" and pd.fp_id in ('");
        // Create a list of acceptable objects
        if (fps != null) {
            Iterator i = fps.iterator();
            while (i.hasNext()) {
                sql.append (i.next ());
                if (i.hasNext()) {
                    sql.append ("', '");
                }
            }
        }
        sql.append ("') and pd.ps_id=ps.ps_id");
        sql.append (" and ps.name=").append (db.getQueryExpr (setName));
        sql.append (" and pd.type=").append (1);
        sql.append (" and pd.fp_id=fp.fp_id ");
        // One row per period and planning set, summing numeric_1 over type 1 plan data of the
        // named set.
        sql.append (" group by fp.fp_id, fp.name, fp.start_date, fp.end_date");
        sql.append (", ps.name");
        return db.executeQuery (sql.toString());
    }
    
    private Iterator queryMonthlyActual (IDataSource db, DBObject info, String key)
        throws Exception {
        log.trace ("Inside queryMonthlyActual...");
        // Get all i/o transactions for the period representing the fiscal
        // year start and end dates.
        CADate start = (CADate) info.get ("start");
        CADate end = (CADate) info.get ("end");
        StringBuffer sql = new StringBuffer();
        sql.append ("select date_1, date_2, sum( cost ) as cost from ");
        sql.append ("usm_transaction");
        // A transaction counts only if both date_1 and date_2 fall inside the fiscal year, with
        // the ends included. One that spans the year boundary is left out.
        sql.append (" where ( date_1 >=").append (db.getQueryExpr (start));
        sql.append (" and date_1 <=").append (db.getQueryExpr (end)).append (
        ")"); 
        sql.append (" and ( date_2 >=").append (db.getQueryExpr (start));
        sql.append (" and date_2 <=").append (db.getQueryExpr (end)).append (")");
        sql.append (" and domain=").append (db.getQueryExpr ((String) info.get ("domainid")));
        sql.append (" and type=").append (2);
        // A non-numeric key throws NumberFormatException.
        sql.append (" and enum_4=").append (Integer.parseInt (key));
        // Grouping by both dates gives one cost sum per distinct date range, which is then matched
        // against a period key.
        sql.append (" group by date_1, date_2");
        Iterator i = db.executeQuery (sql.toString());
        return i;
    }
    
    /**
     * Builds the annual budgeted and actual rows, one per plan item.
     */
    private ArrayList<Map<String, Object>> getAnnualItems (
        ReportDB rdb, IDataSource db, Map<String, Object> vars,
        DBObject info, String catDomain) throws Exception {
        log.trace ("Inside getAnnualItems...");
        // Query list of all items used
        HashMap itemDetail = queryItems (rdb, info, catDomain);

        // Hashmap of plan items, with key = plan item key
        HashMap items = (HashMap) itemDetail.get ("items");
        
        log.debug ("Number of items: " + items.size());
        
        // Get all i/o transactions for the period representing the fiscal
        // year start and end dates.
        Iterator actualContent = queryActual (db, info);
        db.commit();
        
        // Update the items list with the actual information
        while (actualContent.hasNext()) {
            DBObject txn = (DBObject) actualContent.next();
            
            // To lookup our store item. This is how we joins 
            // the transactions with their corresponding items.
            String idList[] = new String[4];
            idList [0] = "";
            idList [1] = 
                String.valueOf (txn.getInteger ("enum_2"));
            idList [2] = 
                String.valueOf (txn.getInteger ("enum_3"));
            idList [3] = 
                String.valueOf (txn.getInteger ("enum_4"));
            // The key leaves slot 0 empty and puts enum_2, enum_3 and enum_4 in slots 1 to 3.
            // queryItems and the budget loop below build keys the same way. Any difference leaves
            // the amount unmatched and the item at zero.
            String key = PlanData.createKey (idList, null, null);
            DBObject item = (DBObject)items.get (key);
            if (item != null) {
                double actual = txn.getDouble ("cost");
                Currency actualC = new Currency (actual, true);
                item.put ("actual", new Double (actualC.doubleValue()));
            }
        }
        
        // Now query for all budgeted values
        Iterator budgetedContent = queryBudgeted (db, info);
        db.commit();
        while (budgetedContent.hasNext()) {
            DBObject obj = (DBObject) budgetedContent.next();
            
            // To lookup our store item. This is how we joins 
            // the transactions with their corresponding items.
            // Remember about keys:
            //  ITEM_IDS_AGG_TYPE = 0
            //  ITEM_IDS_RATE_COL 1
            //  ITEM_IDS_RATE_ROW 2
            //  ITEM_IDS_ITEM_ID  3
            String idList[] = new String[4];
            idList [0] = "";
            idList [1] = 
                String.valueOf (obj.getInteger ("enum_2"));
            idList [2] = 
                String.valueOf (obj.getInteger ("enum_3"));
            idList [3] = 
                String.valueOf (obj.getInteger ("enum_4"));
            // Built the same way as the key in queryItems, so budgets land on the matching plan
            // item.
            String key = PlanData.createKey (idList, null, null);
            DBObject item = (DBObject)items.get (key);
            if (item != null) {
                double budget = obj.getDouble ("budgeted");
                Currency budgetC = new Currency (budget, true);
                item.put ("budget", new Double (item.getDouble ("budget") + budgetC.doubleValue()));
                item.put ("set_name", obj.getString ("set_name"));
            }
        }

        ArrayList<DBObject> list = new ArrayList (items.values ());
        // HashMap values come in no fixed order, so the items are sorted by name before they are
        // returned.
        Collections.sort (list, SORT_NAME);
        ArrayList<Map<String, Object>> results = 
            new ArrayList<Map<String, Object>>();
        for (DBObject obj : list) {
            results.add (obj.toMap());    
        }
        return results;
    }
    
    private HashMap queryItems (ReportDB rdb, DBObject info, String catDomain)
        throws Exception {
        // Hashmap of plan items, with key = plan item key
        HashMap items = new HashMap ();
        // Map of item codes, by key.
        HashMap itemCodes = new HashMap ();
        
        // Build up the items for the report.
        StringBuffer sql = new StringBuffer();
        String reportFields = null;
        reportFields = " 0.0 as budget, 0.0 as actual, 0.0 as sumvar";
        sql.append (
        "select rd.rate_plan_id, rd.rate_row, rd.rate_col, rd.item_id as enum_4,");
        sql.append (" rd.item_text as name, rd.code, ");
        sql.append (reportFields).append (" from ");
        sql.append ("usm_rate_definition").append (" rd, ");
        sql.append ("usm_rate_plan").append (" rp");
        // Rate definitions come from catDomain, the plan definition domain. Budgets and actuals
        // are queried with the report domain.
        sql.append (" where rp.domain=").append (rdb.getQueryExpr (catDomain));
        sql.append (" and rp.status!=").append (0);
        sql.append (" and rp.rate_plan_id=rd.rate_plan_id");
        // Only items of type 3, 4, 5 or 12 with a non-zero status, from rate plans with a non-zero
        // status, become report rows.
        sql.append (" and rd.item_type in (3,4,5,12)");
        
        // Include any item that can be used in a planning set.
        sql.append (" and rd.enum_13=1");
        sql.append (" and rd.status!=").append (0);
        sql.append (" order by rd.rate_plan_id, rd.rate_row, rd.rate_col");
        Iterator i = rdb.executeQuery (sql.toString());
        rdb.commit();
        while (i.hasNext ()) {
            DBObject item = (DBObject) i.next ();
            String name = item.getString ("name");
            String name1 = item.getString ("name1");
            String name2 = item.getString ("name2");
            // Set the value from name1 & name2 if possible.
            if (name2 != null && name2.length() > 0) {
                name = name2 + ", " + name;
            }
            if (name1 != null && name1.length() > 0) {
                // name2 is prefixed first and name1 second, so the result reads "name1, name2,
                // name". For example, A, B and C give "A, B, C". Null or empty parts are skipped.
                name = name1 + ", " + name;
            }
            item.put ("name", name);
            
            // Add the key and object to the hashmap.
            String idList[] = new String[4];
            idList [0] = "";
            idList [1] = 
                String.valueOf (item.getInteger ("enum_2"));
            idList [2] = 
                String.valueOf (item.getInteger ("enum_3"));
            idList [3] = 
                String.valueOf (item.getInteger ("enum_4"));
            String key = PlanData.createKey (idList, null, null);
            item.put ("key", key);
            // A later row with the same key replaces the earlier one.
            items.put (key, item);

            // Add the item code.
            String code = item.getString ("code");
            itemCodes.put (key, code);
            
            // Remove some elements
            item.remove ("rate_plan_id");
            item.remove ("rate_row");
            item.remove ("rate_col");
            item.remove ("name1");
            item.remove ("name2");
        }
        
        HashMap itemDetail = new HashMap();
        // Hashmap of plan items, with key = plan item key
        itemDetail.put ("items", items);
        // Map of item codes, by key
        itemDetail.put ("itemCodes", itemCodes);
        return itemDetail;
    }
    
    private Iterator queryBudgeted (IDataSource db, DBObject info)
        throws Exception {
        CADate start = (CADate) info.get ("start");
        CADate end = (CADate) info.get ("end");
        String domain = (String) info.get ("domainid");
        String setName = (String) info.get ("budget_set");
        // Restricts the budget to the periods between the fiscal year's start and end dates.
        ArrayList fps = FiscalPeriod.getPeriodIDs (db, 
             0, start, end);
        
        StringBuffer sql = new StringBuffer();
        sql.append ("select sum( pd.numeric_1 ) as budgeted, ps.name as set_name,");
        sql.append (" rd.item_id as enum_4 from ");
        sql.append ("usm_plan_data").append (" pd, ");
        sql.append ("usm_planning_set").append (" ps, ");
        sql.append ("usm_offering").append (" o, ");        
        sql.append ("usm_rate_plan").append (" rp, ");
        sql.append ("usm_offering_ratedef_inclusion")
            .append (" ori, ");
        sql.append ("usm_rate_definition").append (" rd");
        sql.append (" where o.domain=").append (db.getQueryExpr (domain));
        sql.append (" and ori.parent_id=o.offering_id and " );
        sql.append ("rp.rate_plan_id=ori.rate_plan_id");
        sql.append (" and rd.item_id=ori.child_id and pd.item_id=ori.id");
        // Each id is quoted separately. With a null or empty list the clause becomes in ('') and
        // matches no plan data rows.
        sql.append (" and pd.fp_id in ('");
        // Create a list of acceptable objects
        if (fps != null) {
            Iterator i = fps.iterator();
            while (i.hasNext()) {
                sql.append (i.next ());
                if (i.hasNext()) {
                    sql.append ("', '");
                }
            }
        }
        sql.append ("') and pd.ps_id=ps.ps_id");
        sql.append (" and ps.name=").append (db.getQueryExpr (setName));
        sql.append (" and pd.type=").append (1);
        // One row per plan item and planning set, summing numeric_1 over type 1 plan data of the
        // named set in the fiscal year's periods.
        sql.append (" group by pd.item_id, ps.name, rd.item_id");
        return db.executeQuery (sql.toString());
    }
    
    private Iterator queryActual (IDataSource db, DBObject info)
        throws Exception {
        CADate start = (CADate) info.get ("start");
        CADate end = (CADate) info.get ("end");
        String domain = (String) info.get ("domainid");
        String itemID = null;
        itemID = "enum_4";
        StringBuffer sql = new StringBuffer();
        sql.append ("select ").append (itemID).append (", sum( cost ) as cost");
        sql.append (" from ").append ("usm_transaction");
        // The same rule as in queryMonthlyActual applies: both dates must lie within the fiscal
        // year, and only type 2 transactions of the report domain are summed.
        sql.append (" where ( date_1 >=").append (db.getQueryExpr (start));
        sql.append (" and date_1 <=").append (db.getQueryExpr (end)).append (
            ")"); 
        sql.append (" and ( date_2 >=").append (db.getQueryExpr (start));
        sql.append (" and date_2 <=").append (db.getQueryExpr (end)).append (")");
        sql.append (" and domain=").append (db.getQueryExpr (domain));
        sql.append (" and type=").append (2);
        sql.append (" group by ").append (itemID);
        return db.executeQuery (sql.toString());
    }

    public static final Comparator SORT_START_DATE = new Comparator()
    {
        public int compare (Object o1, Object o2)
        {
            DBObject obj1 = (DBObject)o1;
            DBObject obj2 = (DBObject)o2;
            CADate date1 = CADate.convert ((Date) obj1.get ("start_date"));
            CADate date2 = CADate.convert ((Date) obj2.get ("start_date"));
            // Monthly rows are ordered by period start, so the report runs in date order whatever
            // the map order was.
            return date1.compareTo (date2);
        }
    };

    
    public static final Comparator SORT_NAME = new Comparator()
    {
        public int compare (Object o1, Object o2)
        {
            String n1 = ((DBObject)o1).getString ("name");
            String n2 = ((DBObject)o2).getString ("name");
            // Names compare ignoring case. Every item needs a non-null name, or the sort throws
            // NullPointerException.
            return n1.compareToIgnoreCase (n2);
        }
    };
}
