/*
 * Builds tenant and department cost reports by joining fixed SQL prefixes with tenant ids, budget
 * set names and period bounds, then reading the rows from the "billingdb" connection. Calls must
 * come in this order: initialize() fills hQuery, setVariables() supplies the parameters,
 * setTimeZone() sets the zone for the default month, and then getRows() runs. getRows reads the
 * report type and period from the variables, turns the period into database expressions with
 * getCurrentPeriod, and passes them to one of five report builders. It then converts each
 * resulting ReportObject into a map. The Actuals report shares OfferTree between its helpers and
 * is the only report that sets the row count returned by getTotalRowCount.
 */
package com.ca.usm.reporting.Plugins;

import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.reporting.IReportPlugin;
import com.ca.usm.reporting.ReportDB;
import com.ca.usm.reporting.ReportObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BuTenantService implements IReportPlugin {

    private static final Log log = LogFactory.getLog(BuTenantService.class);
    /**
     * The column set for the Actuals report, keyed by offering name plus an optional "Credit" key.
     * Only the keys are read, and because this is a TreeMap they come out in alphabetical order,
     * which fixes the column order. getActualReport replaces the map on each run, so columns from
     * an earlier run never carry over.
     */
    private TreeMap<String, String> OfferTree          = null;
    /**
     * The zone used only by getCurrentPeriod, when no start or end time is supplied and the
     * current month has to be computed.
     */
    private TimeZone                b_timeZone         = null;
    /**
     * Report parameters such as Business_Report, Tenant_ID, Start_Time, End_Time and Budget_Set.
     * getRows dereferences this map directly, so setVariables must be called first.
     */
    private Map<String, Object>         b_variables        = null;
    /**
     * Maps each report key below to its SQL prefix. Every builder fetches its prefix from here,
     * which is why initialize() has to run before any report is built.
     */
    private final Hashtable<String, String> hQuery             = new Hashtable<String, String>();

    /**
     * The number of rows produced by the last Actuals by Department run, including the zero rows
     * added for idle tenants. The other reports leave it unchanged.
     */
    private int                     b_totalRows        = 0;
    /**
     * Lookup keys into hQuery. They are only compared as map keys, so the spaces in some of them
     * and the underscores in others do not matter.
     */
    private final String            REPORT_ACTUAL      = "report actual";
    private final String            REPORT_RATE        = "report_rate";
    private final String            REPORT_VARIANCE    = "report variance";
    private final String            REPORT_SERVICE1    = "report_service1";
    private final String            REPORT_SERVICE2    = "report_service2";
    private final String            REPORT_METRIC      = "report_metric";
    private final String            REPORT_USER        = "report_user";
    private final String            REPORT_NO_METRIC   = "report_no_metric";
    private final String            REPORT_ADJUST      = "adjust";

    private final String            OFFERING_NAME      = "o.offering_name";
    private final String            OFFERING_DOMAIN    = "f.domain";

    /**
     * ACTUALS and VARIANCE are used as column keys in the variance rows. getServiceUsageReport
     * declares locals with the same text.
     */
    final String                   ACTUALS            = "Actuals";
    final String                   VARIANCE           = "Variance";
    final String                   NO_BUDGET          = "No Budget Available";
    final String                   NO_VARIANCE        = "NO Variance Available";
    
    /**
     * These GROUP BY tails are appended after the metric, no-metric and user queries. They must
     * name the same non-aggregated columns those queries select, for example c.name and
     * d.numeric_1 for the metric query.
     */
    private final String            GROUP_BY_METRIC_RATE    = "group by c.name, d.numeric_1";
    private final String            GROUP_BY_RATE           = "group by d.item_text, d.numeric_1";
    private final String            GROUP_BY_USER_TYPE_COST = "group by u.user_id, tr.unit_type, tr.unit_cost";
    
    
    /**
     * ORDER BY DEPARTMENT sorts on the select alias, which holds the parent tenant id in the
     * actual and variance queries.
     */
    private final String            ORDER_BY_DEPT           = "ORDER BY DEPARTMENT";
    private final String            ORDER_BY_RATENAME       = "ORDER BY ratename";

    private final String            GROUP_BY_OFFERING_NAME  = "group by o.offering_name";
    private final String            GROUP_BY_DOMAIN         = "group by f.domain";

    /**
     * Sums tr.cost per tenant and returns TENANT, DEPARTMENT (the parent tenant id) and Total. The
     * text ends at "tr.date_1 >= ", so callers must append the start expression, the tr.date_2
     * upper bound, any tenant filter and the GROUP BY clause, in that order.
     */
    private final String            report_actual           =
                            "select t.tenant_id as TENANT, t.parent_tenant_id as DEPARTMENT, sum( tr.cost ) as Total "
                                            + "from usm_transaction tr, usm_offering o, usm_tenant t, usm_account a "
                                            + "where o.status != 0 and o.offering_id = tr.enum_2 and a.account_id = tr.account_no and tr.charge_type in(0, 1) and "
                                            + "t.tenant_id = a.tenant_id and tr.date_1 >= ";
    /**
     * Sums cost per offering for charge_type 1 rows whose offering domain matches a given id. The
     * text ends at "o.domain = ", so the caller supplies the quoted, escaped id and the date
     * bounds.
     */
    private final String            report_rate             =
                            "select o.offering_name as rateName, (  sum( tr.cost ) ) as rateTotal  "
                                            + "from usm_tenant t, usm_account a, usm_transaction tr, usm_offering o "
                                            + "where tr.charge_type = 1 and t.tenant_id = a.tenant_id and "
                                            + "tr.account_no = a.account_id and tr.enum_2 = o.offering_id and o.status != 0 and o.domain = ";

    /**
     * Sums usm_adjustment values per global_adjustment flag for one tenant. The prefix ends with
     * an open quote, which the caller closes after appending the escaped tenant id.
     */
    private final String            adjustment              = "select sum( j.value ) as credit, j.global_adjustment as global from usm_adjustment j, usm_tenant t where t.tenant_id = j.domain and t.tenant_id = '";

    /**
     * Sums planned numeric_1 budget amounts from plan data whose fiscal period starts at or after
     * the appended start expression. The caller adds the end bound, the optional budget set name,
     * the offering joins and GROUP BY o.domain.
     */
    private final String            report_variance         =
                            "select o.domain as DEPARTMENT, sum( p.numeric_1 ) as Budget from usm_plan_data p, usm_fiscal_period f, "
                                            + "usm_planning_set s, usm_offering o, usm_offering_ratedef_inclusion ori where s.ps_id = p.ps_id and p.fp_id = f.fp_id and f.start_date >= ";

    /**
     * Planned budget per offering, limited to plan rows of type 1 and to offerings of one domain.
     * The caller completes the text with the quoted domain, the period bounds and the budget set
     * name.
     */
    private final String            report_service1         =
                            "select o.offering_name as Service, sum(p.numeric_1) as Budget "
                                            + "from usm_offering o, usm_offering_ratedef_inclusion i, usm_plan_data p, usm_fiscal_period f, usm_planning_set s "
                                            + "where o.status != 0 and o.offering_id = i.parent_id and i.id = p.item_id and p.ps_id=s.ps_id and "
                                            + "p.fp_id = f.fp_id and p.type=1 and o.domain = ";

    /**
     * Actual cost per offering for tenants whose parent_tenant_id equals the appended quoted id.
     * Costs are therefore gathered from the child tenants, not from the tenant itself.
     */
    private final String            report_service2         =
                            "select o.offering_name as Service, sum( tr.cost ) as Actual "
                                            + "from usm_transaction tr, usm_offering o, usm_tenant t, usm_account a "
                                            + "where o.status != 0 and o.offering_id = tr.enum_2 and a.account_id = tr.account_no and tr.charge_type in(0, 1) "
                                            + "and t.tenant_id = a.tenant_id and t.parent_tenant_id =";

    /**
     * Per-tenant usage quantity grouped by metric category and rate. Subscriptions link accounts
     * to rate plans and categories, and the caller appends the quoted tenant id, the rate plan
     * name, the date bounds and GROUP_BY_METRIC_RATE.
     */
    private final String            report_metric           = 
                                              "select c.name as Metric, sum( tr.quantity ) as Quantity, d.numeric_1 as Rate " + "from usm_rate_definition d,"
                                              + " usm_transaction tr, usm_account a, usm_tenant t, usm_subscription_detail s, usm_metric_category c, usm_rate_plan r "
                                              + "where a.account_id = s.account_no and a.account_id = tr.account_no and s.rate_plan_id = r.rate_plan_id and "
                                              + "s.enum_1 = c.metric_category_id and " + "s.item_id = d.item_id and tr.charge_type = 1 and "
                                              + "a.tenant_id = t.tenant_id and t.tenant_id = ";

    /**
     * Per-user totals for one tenant and offering, limited to transactions of type 2. The cost
     * column adds cost for charge_type 1 rows and subtracts it for charge_type 0 rows: a 10 at
     * type 1 and a 3 at type 0 give 10 - 3 = 7. The credit column sums enum_8 over charge_type 0
     * rows only, since (ct - 1) * -1 is 1 for type 0 and 0 for type 1.
     */
    private final String            report_user             =
                            "select u.user_id, sum( tr.quantity ) as usage,  ( ( sum( tr.cost * tr.charge_type ) ) - ( sum( ( tr.cost * ( tr.charge_type - 1 ) ) * -1 ) ) ) as cost, "
                                            + "sum(( ( tr.enum_8 * (tr.charge_type - 1)) * -1)) as credit, tr.unit_cost as rate from usm_offering o, usm_tenant t, usm_account a, usm_link_account_user u, usm_transaction tr "
                                            + "where t.tenant_id = a.tenant_id and tr.account_no = a.account_id and "
                                            + "u.account_id = a.account_id "
                                            + "and tr.charge_type in (0, 1) "
                                            + "and tr.type = 2 and tr.enum_2 = o.offering_id "
                                            + "and t.tenant_id = '";

    /**
     * Like report_metric, but it has no metric category join, takes the item text as the metric
     * name and keeps only rate definitions with rate_col = 0.
     */
    private final String            report_no_metric        = 
                            "select d.item_text as Metric, sum( tr.quantity ) as Quantity, d.numeric_1 as Rate "
                                            + "from usm_rate_definition d, usm_transaction tr, usm_account a, usm_tenant t, "
                                            + "usm_subscription_detail s, usm_rate_plan r "
                                            + "where a.account_id = s.account_no and a.account_id = tr.account_no and s.rate_plan_id = r.rate_plan_id and "
                                            + "s.item_id = d.item_id and d.rate_col = 0 and tr.charge_type = 1 and "
                                            + "a.tenant_id = t.tenant_id and t.tenant_id = ";

    /**
     * Registers every SQL prefix under its key. Builders that run before this call get null from
     * hQuery.
     */
    @Override
    public void initialize() throws InstantiationException {

        hQuery.put( REPORT_ACTUAL, report_actual );
        hQuery.put( REPORT_RATE, report_rate );
        hQuery.put( REPORT_VARIANCE, report_variance );

        hQuery.put( REPORT_SERVICE1, report_service1 );
        hQuery.put( REPORT_SERVICE2, report_service2 );

        hQuery.put( REPORT_METRIC, report_metric );

        hQuery.put( REPORT_USER, report_user );
        hQuery.put( REPORT_NO_METRIC, report_no_metric );
        hQuery.put( REPORT_ADJUST, adjustment );
        
    }

    @Override
    public void uninitialize() {
    }

    /**
     * Stores the zone that getCurrentPeriod uses to work out the current month.
     */
    @Override
    public void setTimeZone( TimeZone smTimeZone ) {

        b_timeZone = smTimeZone;

    }

    /**
     * Keeps the caller's map itself, not a copy, so changes the caller makes before getRows runs
     * are seen by the report.
     */
    @Override
    public void setVariables( Map<String,Object> variables ) {

        b_variables = variables;

    }

    /**
     * Doubles single quotes so the value can be embedded in a quoted SQL literal.
     */
    private String escapeSql( String value ) {
        // A null value stays null, and StringBuffer.append then writes it as the text null inside
        // the quotes.
        if ( value == null )
            return null;
        // For example, O'Neil becomes O''Neil, which the SQL parser reads back as a single quote
        // inside the literal.
        return value.replace( "'", "''" );
    }

    /**
     * getReport() This mehtod will execute the passed-in query and returns Iterator.
     */
    private Iterator<ReportObject> getReport( String query ) throws Exception {
    	// The rows are copied into a list before the connection is closed in the finally block.
    	// This is why the returned iterator still works after disconnect.
    	List<ReportObject> ret = new ArrayList<ReportObject>();
        Iterator<IDataObject> itr = null;
        String dbID = "billingdb";
        ReportDB db = new ReportDB();
        try {

            db.connect( dbID );
            itr = db.executeQuery( query );
            while (itr.hasNext())
            {
            	// Each data object is cast to ReportObject, so this helper depends on executeQuery
            	// returning ReportObject instances.
            	ret.add((ReportObject) itr.next());
            }
            // Commits only after every row has been read, so a failure while iterating goes
            // through the rollback path instead.
            db.commit();
        } catch (Exception e) {
            // On failure the transaction is rolled back, the shared CommonDB is freed, and the
            // exception is logged and rethrown to the report builder.
            if ( db != null ) {
                db.rollback();
            	CommonDB.freeDB();
            }

            log.error( "BUTENANTSERVICE 00008 :###BuTenantServic:getReport() failed", e );
            throw e;
        } finally {
            // Disconnects on both success and failure, so each call opens and closes its own
            // connection.
            db.disconnect();
        }

        return ret.iterator();
    }

    /**
     * Builds a row for a department that had no per-offering rows, with every current OfferTree
     * column set to "0.00". Total is set to the formatted amount passed as credit; getActualReport
     * passes the department's actual cost there. On an exception the error is logged and whatever
     * rowObj holds is returned, which is null if OfferTree was null. The caller skips null rows.
     */
    private ReportObject getCreditedTenant( String tenantId, double credit, String Budget ) {
        String DEPARTMENT = "Department";
        ReportObject rowObj = null;
        try {
            Set<String> set = OfferTree.keySet();
            Iterator<String> itr = set.iterator();
            rowObj = new ReportObject( "row" );
            rowObj.put( DEPARTMENT, tenantId );
            while ( itr.hasNext() ) {
                String offerName = itr.next();
                rowObj.put( offerName, "0.00" );
            }
            String a_credit = setFormat( credit );
            rowObj.put( "Total", a_credit );
        } catch ( Exception e ) {
            log.error( "Error in BuTenantService::getCreditedTenant()", e );
        }

        return rowObj;
    }

    /**
     * Adds up adjustment credits for one tenant. Rows flagged global (global == 1) are multiplied
     * by the number of subscribed accounts, and other rows count once. For example, a global 5
     * with 3 accounts plus a non-global 2 gives 5 * 3 + 2 = 17. On failure it logs and returns the
     * sum reached so far, which is 0.0 if the first query failed.
     */
    private double getTenantCredit( String tenantId ) {

        double credit = 0.0;
        String GROUP_BY = "group by j.global_adjustment";
        try {
            String query = hQuery.get( REPORT_ADJUST );
            StringBuffer buff = new StringBuffer();
            buff.append( query ).append( escapeSql( tenantId ) ).append( "' " );
            buff.append( GROUP_BY );
            Iterator<ReportObject> itr = getReport( buff.toString() );
            while ( itr.hasNext() ) {
                // Each row is cast to DBObject for getDouble and getInteger, so ReportObject rows
                // must also be DBObject instances.
                DBObject Obj = (DBObject) itr.next();
                double creditAmt = Obj.getDouble( "credit" );
                int global = Obj.getInteger( "global" );
                if ( global == 1 ) {
                    int accno = getNumberOfAccount( tenantId );
                    credit += creditAmt * accno;
                } else {
                    credit += creditAmt;
                }
            }
        } catch ( Exception e ) {
            log.error( "BuTenantService::getTenantCredit", e );
        }
        return credit;
    }

    /**
     * Counts distinct accounts of the tenant that have at least one subscription detail row; the
     * inner join drops accounts without one. It returns 0 when no row comes back or the query
     * fails.
     */
    private int getNumberOfAccount( String tenant ) {

        int accno = 0;
        try {
            StringBuffer buff = new StringBuffer();
            buff.append( "select count( distinct a.account_id ) as acctnum from " ).append( "usm_tenant" );
            buff.append( " t, " ).append( "usm_account" ).append( " a, " ).append( "usm_subscription_detail" );
            buff.append( " d where t.tenant_id = a.tenant_id and a.account_id = d.account_no and " );
            buff.append( "t.tenant_id = '" ).append( escapeSql( tenant ) ).append( "'" );
            Iterator<ReportObject> itr = getReport( buff.toString() );
            if ( itr.hasNext() ) {
                DBObject a_Obj = (DBObject) itr.next();
                accno = a_Obj.getInteger( "acctnum" );
            }

        } catch ( Exception e ) {
            log.error( "BuTenantService::getNumberOfAccount", e );
        }
        return accno;
    }

    /**
     * Builds the Actuals by Department grid. One query gives the total per tenant, and then, for
     * each row, a second query gives charge_type 1 cost per offering, keyed by the row's
     * DEPARTMENT value. Offering names become columns in OfferTree, and a positive credit adds a
     * Credit column. Rows with offering data go to getAllTenantOffering, and rows without it
     * become zero rows from getCreditedTenant. displayFields is rebuilt as Department, Tenant, the
     * sorted columns and Total, after which every other tenant is padded in with zeros.
     */
    private Iterator<ReportObject> getActualReport( List<String> displayFields, String startTime, String endTime, String Budget ) throws Exception {
        StringBuffer deptQuery = new StringBuffer();
        StringBuffer rateQuery = null;
        Iterator<ReportObject> itr = null;
        Iterator<ReportObject> itrRate = null;
        Vector<ReportObject> vec = null;
        Vector<ReportObject> credVec = new Vector<ReportObject>();
        String DEPARTMENT = "Department";
        String CREDIT = "Credit";
        String TENANT = "Tenant";
        ReportObject rowObj = null;
        ReportObject rateObj = null;
        ReportObject deptObj = null;
        ReportObject rptObj = null;
        double lastColtotal = 0.0, columnTotal = 0.0;

        int seqNum = 0;
        Properties TenantProp = null;
        String checkTenant = "";
        log.debug( " Budget_set = " + Budget );
        String queryStr = hQuery.get( REPORT_ACTUAL );
        // The end expression comes from getCurrentPeriod. Replacing its 00:00:00 time with
        // 23:59:59 pushes the upper bound to the last second of that day, so the whole end day
        // counts.
        deptQuery.append( queryStr ).append( startTime ).append( " and tr.date_2 <= " ).append( endTime.replaceAll( "00:00:00", "23:59:59" ) );
        // Grouping on tenant id and parent id gives one row per tenant. The DEPARTMENT alias
        // carries the parent id, which is what the loop below reads as tenantId.
        deptQuery.append( " group by t.tenant_id,parent_tenant_id " ).append( ORDER_BY_DEPT );
        itr = getReport( deptQuery.toString() );
        OfferTree = new TreeMap<String, String>();
        TenantProp = new Properties();
        // The caller's list is cleared and refilled, so it ends up as this report's header row.
        if ( displayFields.size() > 0 )
            displayFields.clear();
        displayFields.add( DEPARTMENT );
        displayFields.add( TENANT );
        while ( itr.hasNext() ) {

            rowObj = new ReportObject( "Row" );

            Properties offer = new Properties();
            deptObj = itr.next();
            // tenantId holds the DEPARTMENT column, the parent tenant id. Rates, credit and the
            // TenantProp key are all looked up by this value, not by the TENANT column.
            String tenantId = deptObj.getString( "department" );
            rowObj.put( DEPARTMENT, tenantId );
            rowObj.put( TENANT, deptObj.getString( "tenant" ) );
            columnTotal = deptObj.getDouble( "total" );

            lastColtotal += columnTotal;
            log.debug( "lastColTotal = " + lastColtotal + "tenant = " + tenantId + "  single row total = " + columnTotal );
            rateQuery = new StringBuffer();
            queryStr = hQuery.get( REPORT_RATE );
            rateQuery.append( queryStr ).append( "'" ).append( escapeSql( tenantId ) ).append( "' and tr.date_1 >= " ).append( startTime );
            rateQuery.append( " and tr.date_2 <= " ).append( endTime.replaceAll( "00:00:00", "23:59:59" ) ).append( " " ).append( " group by tr.parent_domain, o.offering_name " ).append( ORDER_BY_RATENAME );
            itrRate = getReport( rateQuery.toString() );
            String rateName = null;

            double rowTotal = 0.0;
            while ( itrRate.hasNext() ) {
                // checkTenant is set only inside this loop, so after the loop it equals tenantId
                // only if at least one rate row came back. It is never reset between rows, so a
                // row with no rates still counts as matched when the previous row had the same
                // department id.
                checkTenant = tenantId;
                rateObj = itrRate.next();
                double rateAmount = rateObj.getDouble( "ratetotal" );
                rowTotal += rateAmount;

                rateName = rateObj.getString( "ratename" );
                String colUsage = setFormat( rateAmount );
                log.debug( " rateName = " + rateName + " cost = " + colUsage );
                // An offering seen for the first time gets the next seqNum. Column order still
                // comes from the TreeMap's key order, not from these numbers.
                if ( !OfferTree.containsKey( rateName ) ) {
                    OfferTree.put( rateName, Integer.toString( seqNum ) );
                    seqNum++;
                }
                offer.put( rateName, colUsage );

            }

            /********** get the credit value for the single column ***********/
            double credit = getTenantCredit( tenantId );
            // Only a positive credit creates the Credit column, and that key then sorts
            // alphabetically among the offering names.
            if ( credit > 0.0 ) {
                String creditAmount = setFormat( credit );
                offer.put( CREDIT, creditAmount );
                if ( !OfferTree.containsKey( CREDIT ) ) {
                    OfferTree.put( CREDIT, " " );
                }
            }
            // TenantProp is keyed by department id, so a later tenant row with the same parent
            // replaces the earlier offer map.
            if ( tenantId.equalsIgnoreCase( checkTenant ) )
                TenantProp.put( tenantId, offer );

            // Departments without rate rows get a zero-filled row whose Total is the full actual
            // cost from the first query. That row holds only the columns OfferTree has collected
            // up to this point.
            if ( !tenantId.equalsIgnoreCase( checkTenant ) ) {
                rptObj = getCreditedTenant( tenantId, columnTotal, Budget );
                if ( rptObj != null )
                    credVec.addElement( rptObj );
            }
        }

        // Department rows come out in Hashtable key order, and then the zero-filled rows are
        // appended after them.
        vec = getAllTenantOffering( TenantProp, Budget );

        for ( int i = 0; i < credVec.size(); i++ ) {
            vec.addElement( credVec.get( i ) );
        }

        // Offering columns are added in OfferTree's sorted order, after Department and Tenant and
        // before Total.
        Set<String> set = OfferTree.keySet();
        Iterator<String> offItr = set.iterator();
        while ( offItr.hasNext() ) {
            String offerName = offItr.next();
            displayFields.add( offerName );
        }
        displayFields.add( "Total" );
        // addRestTenants reads the header from index 1, so it must run after the header list is
        // complete.
        addRestTenants( vec, displayFields );
        b_totalRows = vec.size();
        return vec.iterator();
    }

    /**
     * Turns each department's offer map into a row that has every OfferTree column, using "0.00"
     * where the department had no amount. Total is the sum of the offering amounts minus Credit.
     * For example, 10.00 and 5.50 less a Credit of 3.00 gives Double.toString(12.5), which is
     * "12.5", not two decimals. A sum of zero or less is written as "0.0". Every row also carries
     * the Budget_Set name.
     */
    private Vector<ReportObject> getAllTenantOffering( Properties tenantProp, String budget ) throws Exception {

        String DEPARTMENT = "Department";
        String BUDGET = "Budget_Set";
        String CREDIT = "Credit";
        String tenant = null;
        Enumeration<?> keyEnum = null;
        ReportObject rowObj = null;
        Vector<ReportObject> vec = new Vector<ReportObject>();
        Iterator<String> itr = null;
        double rowTotal = 0.0;
        try {
            keyEnum = tenantProp.keys();
            Set<String> set = OfferTree.keySet();
            double colNum = 0.0;
            while ( keyEnum.hasMoreElements() ) {
                tenant = (String) keyEnum.nextElement();
                rowObj = new ReportObject( "row" );
                rowObj.put( DEPARTMENT, tenant );
                Properties offerProp = (Properties) tenantProp.get( tenant );

                itr = set.iterator();
                while ( itr.hasNext() ) {
                    String offerName = itr.next();
                    String usage = offerProp.getProperty( offerName );
                    if ( usage != null && usage.length() != 0 ) {
                        rowObj.put( offerName, usage );
                        colNum = Double.parseDouble( usage );
                        // The Credit column is subtracted instead of added, because it reduces
                        // what the department owes.
                        if(offerName.equalsIgnoreCase( CREDIT ) )
                            rowTotal -= colNum;
                        else
                            rowTotal += colNum;
                    } else {
                        rowObj.put( offerName, "0.00" );
                    }
                }
                String lastcolTotal = "0.0";
                if ( rowTotal > 0.0 )
                    lastcolTotal = Double.toString( rowTotal );
                rowObj.put( "Total", lastcolTotal );
                rowObj.put( BUDGET, budget );
                vec.addElement( rowObj );
                // The running sum is reset so each department's Total covers only its own columns.
                rowTotal = 0.0;
            }
        } catch ( Exception e ) {
            log.error( "BuTenantService::getAllTenantOffering()", e );
        }
        return vec;
    }

    /**
     * Collects actual cost per tenant for the subtree under the USER_DEFAULT_DOMAIN variable and
     * lowers each total by that tenant's credit. String.valueOf turns a missing variable into the
     * text null. The subTree vector is handed to TenantHelper and then read as the list of ids to
     * filter on.
     */
    private Iterator<ReportObject> getActualsCost( String startTime, String endTime ) {

        ReportObject rObj = null;
        Vector<ReportObject> vec = null;

        try {
            String domain = String.valueOf( b_variables.get( "USER_DEFAULT_DOMAIN" ) );
            Vector<String> subTree = new Vector<String>();
            TenantHelper.getSubTreeTenantIDs( domain, subTree );
            StringBuffer list = new StringBuffer( "" );
            Iterator<String> iterator = subTree.iterator();

            while ( iterator.hasNext() ) {
                domain = iterator.next();
                list.append( escapeSql( domain.toString() ) );

                // The separator goes only between ids, and the outer "('" and "')" come from the
                // IN clause below. For example, ids a and b produce ('a', 'b'), and an empty
                // subtree produces ('').
                if ( iterator.hasNext() ) {
                    list.append( "', '" );
                }
            }

            StringBuffer rptOneBuff = new StringBuffer();

            String rptOneStr = hQuery.get( REPORT_ACTUAL );
            rptOneBuff.append( rptOneStr ).append( startTime ).append( " and tr.date_2 <= " ).append( endTime.replaceAll( "00:00:00", "23:59:59" ) );
            rptOneBuff.append( " and t.tenant_id in ('" ).append( list ).append( "')" );
            rptOneBuff.append( " group by t.tenant_id, t.parent_tenant_id " ).append( ORDER_BY_DEPT );

            Iterator<ReportObject> rptOneItr = getReport( rptOneBuff.toString() );
            vec = new Vector<ReportObject>();

            while ( rptOneItr.hasNext() ) {
                rObj = rptOneItr.next();
                String tenantId = rObj.getString( "department" );
                double credit = getTenantCredit( tenantId );
                // Only tenants with a positive credit get a reformatted total. For example, 100
                // less a credit of 15 is stored as "85.00", while other rows keep the raw database
                // value.
                if ( credit > 0.0 ) {
                    double totalCost = rObj.getDouble( "total" );
                    double actualCost = totalCost - credit;
                    rObj.put( "total", setFormat( actualCost ) );
                }
                vec.addElement( rObj );
            }
        } catch ( Exception e ) {
            log.error( "BuTenantService::getActualsCost()", e );
        }
        return vec.iterator();
    }

    /**
     * Builds Variance by Department. Budgets are summed per offering domain for fiscal periods
     * inside the range, optionally for one budget set, and actual costs come from getActualsCost.
     * Each actual row is matched to a budget row whose department id is exactly equal, and
     * Variance is budget minus actual. For example, a budget of 500 and an actual of 420 give
     * "80.00". With no budget, Budget is "0.00" and Variance is "-420.00". Unlike the transaction
     * queries, the end bound here is not widened to 23:59:59.
     */
    private Iterator<ReportObject> getVarianceReport( List<String> displayFields, String startTime, String endTime, String budgetName ) throws Exception {

        String DEPARTMENT = "Department";
        String TENANT = "Tenant";
        String BUDGET = "Budget";
        String BUDGET_SET = "Budget_Set";
        StringBuffer rptTwoBuff = new StringBuffer();
        Vector<ReportObject> rptVec = new Vector<ReportObject>();
        Vector<ReportObject> budgetVec = new Vector<ReportObject>();
        Iterator<ReportObject> rptOneItr = null;
        Iterator<ReportObject> rptTwoItr = null;
        ReportObject rowObj = null;
        ReportObject rObj = null;
        ReportObject GrandTotal = null;

        String rptTwoStr = null;

        double a_ctualTotal = 0.0;
        double budgetTotal = 0.0;
        log.debug( " Budget_set = " + budgetName );
        rptTwoStr = hQuery.get( REPORT_VARIANCE );
        rptTwoBuff.append( rptTwoStr ).append( startTime ).append( " and f.end_date <= " ).append( endTime );
        rptTwoBuff.append( " " );
        // An empty or null budget set name leaves out the s.name filter, so all planning sets are
        // summed.
        if ( budgetName != null && budgetName.length() > 0 )
            rptTwoBuff.append( "and s.name = '" + escapeSql( budgetName ) + "' and p.item_id = ori.id and o.offering_id = ori.parent_id group by o.domain "
                                            + ORDER_BY_DEPT );
        else
            rptTwoBuff.append( "and p.item_id = ori.id and o.offering_id = ori.parent_id group by o.domain " ).append( ORDER_BY_DEPT );

        GrandTotal = new ReportObject( "Total" );
        GrandTotal.put( "Department", "Total" );

        try {
            rptOneItr = getActualsCost( startTime, endTime );
            rptTwoItr = getReport( rptTwoBuff.toString() );
            while ( rptTwoItr.hasNext() ) {

                budgetVec.addElement( rptTwoItr.next() );
            }

            Tenant sp = TenantHelper.getServiceProvider();
            sp.getTenantID();
            double actualCost = 0.0;
            while ( rptOneItr.hasNext() ) {
                rowObj = new ReportObject( "Row" );
                rObj = rptOneItr.next();
                actualCost = rObj.getDouble( "total" );
                String a_ctualAmount = setFormat( actualCost );

                rowObj.put( "Department", rObj.getString( "department" ) );
                rowObj.put( "Tenant", rObj.getString( "tenant" ) );
                rowObj.put( ACTUALS, a_ctualAmount );

                ReportObject budgetObj = null;
                String tenantid1 = rowObj.getString( "Department" );
                a_ctualTotal += actualCost;
                boolean hasBudget = false;
                // The loop does not stop at the first match. If two budget rows share a
                // department, the last one decides Budget and Variance.
                for ( int i = 0; i < budgetVec.size(); i++ ) {
                    budgetObj = budgetVec.get( i );
                    String tenantid2 = budgetObj.getString( "department" );
                    double budget = budgetObj.getDouble( "budget" );
                    budgetTotal += budget;
                    String budgetAmount = setFormat( budget );
                    if ( tenantid1.equals( tenantid2 ) ) {
                        rowObj.put( BUDGET, budgetAmount );
                        double variance = budget - actualCost;
                        String var = null;
                        if ( variance >= 0 )
                            var = setFormat( variance );
                        else
                            var = setFormat( variance );
                        rowObj.put( VARIANCE, var );
                        hasBudget = true;
                    }
                }

                // if no budget for current tenant
                if ( !hasBudget ) {
                    rowObj.put( BUDGET, "0.00" );
                    double a_var = 0.0 - actualCost;
                    String a_variance = setFormat( a_var );
                    rowObj.put( VARIANCE, a_variance );
                }
                // Each row records which budget set was requested, so drill-down reports can reuse
                // it.
                rowObj.put( BUDGET_SET, budgetName );
                rptVec.addElement( rowObj );
            }
        } catch ( Exception e ) {
            log.error( "BUTENANTSERVICE 00025 :: Failed during building row object: " + "###BuTenantService: getVarianceReport() ", e );
        }

        double a_varToatl = budgetTotal - a_ctualTotal;
        String actTotal = setFormat( a_ctualTotal );
        String budTotal = setFormat( budgetTotal );
        String varTotal = null;
        varTotal = setFormat( a_varToatl );
        GrandTotal.put( ACTUALS, actTotal );
        GrandTotal.put( BUDGET, budTotal );
        GrandTotal.put( VARIANCE, varTotal );

        return rptVec.iterator();
    }

    /**
     * Builds Service Usage for one tenant. Planned budget per offering comes from the tenant's own
     * offerings in the named budget set, while actual cost per offering comes from its child
     * tenants' transactions. Each actual row is matched to a budget by case-insensitive offering
     * name, and Variance is budget minus actual, or minus actual when no budget exists. Each row
     * also gets Tenant_ID and an Offering_Type. Only offerings with actual cost produce rows.
     */
    private Iterator<ReportObject> getServiceUsageReport( List<String> displayFields, String tenantId, String startTime, String endTime, String BudgetName ) throws Exception {

        String SERVICE = "Service";
        String BUDGET = "Budget";
        String ACTUALS = "Actuals";
        String VARIANCE = "Variance";
        String OFFERING_TYPE  = "Offering_Type";

        StringBuffer rptBuff1 = new StringBuffer();
        StringBuffer rptBuff2 = new StringBuffer();

        Vector<ReportObject> rptVec = new Vector<ReportObject>();
        Vector<ReportObject> budgetVec = new Vector<ReportObject>();
        Iterator<ReportObject> rptItr1 = null;
        Iterator<ReportObject> rptItr2 = null;
        ReportObject rowObj = null;
        ReportObject rObj = null;
        ReportObject GrandTotal = null;

        String rptOneStr = null;
        String rptTwoStr = null;

        double a_ctualTotal = 0.0;
        double budgetTotal = 0.0;
        log.debug( " Budget_set = " + BudgetName );

        rptOneStr = hQuery.get( REPORT_SERVICE1 );
        rptTwoStr = hQuery.get( REPORT_SERVICE2 );
        rptBuff1.append( rptOneStr ).append( "'" ).append( escapeSql( tenantId ) ).append( "' and f.start_date >= " ).append( startTime );
        rptBuff1.append( " and f.end_date <= " ).append( endTime.replaceAll( "00:00:00", "23:59:59" ) ).append( " and s.name='" );
        // The budget set filter is always applied. A null name goes through escapeSql unchanged
        // and is written as the text null inside the quotes.
        rptBuff1.append( escapeSql( BudgetName ) ).append( "' " ).append( "group by offering_name" ).append( " order by offering_name" );

        rptBuff2.append( rptTwoStr ).append( "'" ).append( escapeSql( tenantId ) ).append( "' and tr.date_1 >= " ).append( startTime );
        rptBuff2.append( " and tr.date_2 <= " ).append( endTime.replaceAll( "00:00:00", "23:59:59" ) ).append( " " );
        rptBuff2.append( GROUP_BY_OFFERING_NAME ).append( " order by o.offering_name" );

        GrandTotal = new ReportObject( "Total" );

        try {
            rptItr1 = getReport( rptBuff1.toString() );
            rptItr2 = getReport( rptBuff2.toString() );
            while ( rptItr1.hasNext() ) {
                budgetVec.addElement( rptItr1.next() );
            }

            double actualCost = 0.0;
            while ( rptItr2.hasNext() ) {
                rowObj = new ReportObject( "Row" );
                rObj = rptItr2.next();
                actualCost = rObj.getDouble( "actual" );
                a_ctualTotal += actualCost;
                String a_ctualAmount = setFormat( actualCost );
                String offering = rObj.getString( "service" );
                rowObj.put( SERVICE, offering );
                rowObj.put( ACTUALS, setFormat( actualCost ) );

                ReportObject budgetObj = null;
                String resourceName1 = offering;
                boolean hasBudget = false;
                for ( int i = 0; i < budgetVec.size(); i++ ) {
                    budgetObj = budgetVec.get( i );
                    String resourceName2 = budgetObj.getString( "service" );
                    if ( resourceName1.equalsIgnoreCase( resourceName2 ) ) {
                        double budget = budgetObj.getDouble( "budget" );
                        budgetTotal += budget;
                        String budgetAmount = setFormat( budget );
                        rowObj.put( BUDGET, budgetAmount );
                        double variance = budget - actualCost;
                        String var = null;
                        if ( variance >= 0 )
                            var = setFormat( variance );
                        else
                            var = setFormat( variance );
                        rowObj.put( VARIANCE, var );
                        hasBudget = true;
                        // Stops at the first matching budget row, so a duplicate offering name in
                        // the budget list is ignored.
                        break;
                    }
                }

                // if no budget for current service
                if ( !hasBudget ) {
                    rowObj.put( BUDGET, "0.00" );
                    double a_var = 0.0 - actualCost;
                    String a_variance = setFormat( a_var );
                    rowObj.put( VARIANCE, a_variance );
                }

                rowObj.put( "Tenant_ID", tenantId );

                // checking offering type
                if(isOfferingApplication( offering ))
                {
                    rowObj.put( OFFERING_TYPE, "Application");
                }
                else
                {
                    rowObj.put( OFFERING_TYPE, "Not_App");
                }
                    
                rptVec.addElement( rowObj );
            }
        } catch ( Exception e ) {
            log.error( "BUTENANTSERVICE 00025 :: Failed during building row object: ###BuTenantService: getServiceUsageReport() ", e );
        }
        double a_varTotal = budgetTotal - a_ctualTotal;
        String actTotal = setFormat( a_ctualTotal );
        String budTotal = setFormat( budgetTotal );
        String varTotal = null;
        varTotal = setFormat( a_varTotal );
        GrandTotal.put( ACTUALS, actTotal );
        GrandTotal.put( BUDGET, budTotal );
        GrandTotal.put( VARIANCE, varTotal );

        return rptVec.iterator();
    }


    /**
     * Returns the names of the rate plans linked to the offering through the rate plan inclusion
     * table. It uses the shared CommonDB, not a billingdb connection. On an error it returns the
     * list filled so far, or null if CommonDB.getDB failed before the list was created.
     */
    private ArrayList<String> getRatePlanName(String offeringName) throws Exception
    {
        CommonDB db = null;
        StringBuffer buff = null;
        ArrayList<String> list = null;

        try {

            buff = new StringBuffer();
            buff.append( "select r.rate_plan_name from usm_offering o, usm_rate_plan r, usm_offering_rplan_inclusion i ").
                    append( "where o.offering_id = i.parent_id and i.child_id = r.rate_plan_id " ).
                    append( "and o.offering_name = '" ).append( escapeSql( offeringName ) ).append( "'" );

                db = CommonDB.getDB();
                list = new ArrayList<String>();
                Iterator<IDataObject> itr = db.executeQuery( buff.toString() );
                while ( itr.hasNext() ) {
                    DBObject Obj = (DBObject) itr.next();
                    list.add( Obj.getString( "rate_plan_name" ));

                }

        } catch ( Exception e ) {

            log.error( "BUTENANTSERVICE 00041 :: Failed in getting rate_plan_name: ###BuTenantService::getRatePlanName() ", e );
        }
        return list;
    }

    /**
     * Returns true when the offering has at least one included rate definition whose item_type is
     * 4, and false when there is none or the query fails. Only the presence of a row is checked;
     * no column is read.
     */
    private boolean isOfferingApplication(String offeringName) throws Exception
    {
        StringBuffer buff = null;
        CommonDB db = null;

        try {

            buff = new StringBuffer();
            buff.append( "select * from usm_offering o, usm_offering_ratedef_inclusion i, usm_rate_definition d ").
                    append( "where o.offering_id = i.parent_id and i.child_id = " ).
                    append( " d.item_id and d.item_type = 4 " ).
                    append( "and o.offering_name = '" ).append( escapeSql( offeringName ) ).append( "'" );

                db = CommonDB.getDB();
                log.trace( "");
                Iterator<IDataObject> itr = db.executeQuery( buff.toString() );

                log.trace( "" );
                if ( !itr.hasNext() ) {
                    // NO Applications

                    return false;
                } else
                    return true;

        } catch ( Exception e ) {
            log.error("Exception occured in BuTenantService::isOfferingApplication()", e);
            return false;
        }
    }
    /**
     * Builds Metric Usage for offerings that are not applications. It runs the no-metric query
     * once per rate plan of the offering and makes one row per item text and rate, skipping rows
     * whose item text is null or empty. Rate is shown as rate/metric, and Cost is computed here as
     * quantity times rate: 12 units at 0.5 give "6.00". The end bound is used as given, not
     * widened.
     */
    private Iterator<ReportObject> getRateUsageReport( List<String> displayFields, String tenantId, String offeringName, String startTime, String endTime ) throws Exception {
        String SERVICE_ITEM = "Service Item";
        String QUANTITY = "Quantity";
        String RATE = "Rate";
        String COST = "Cost";
        ArrayList<String> ratePlanNameList = null;
        StringBuffer rptBuff = null;
        Vector<ReportObject> rptVec = new Vector<ReportObject>();
        Iterator<ReportObject> rptItr = null;
        ReportObject rowObj = null;
        ReportObject rObj = null;
        ReportObject totalObj = null;
        String rptStr = null;
        double TotalCost = 0.0;

            log.trace( "offering = " + offeringName);

            if ( displayFields.size() > 0 )
                displayFields.clear();
            displayFields.add( SERVICE_ITEM );
            displayFields.add( QUANTITY );
            displayFields.add( RATE );
            displayFields.add( COST );

            ratePlanNameList = getRatePlanName(offeringName);
            try {

	                // Rows from different rate plans are appended one after another, so the same
	                // item name can show up more than once.
	                for ( int i = 0; i < ratePlanNameList.size(); i++ ) {
	                    rptStr = hQuery.get( REPORT_NO_METRIC );
	                    String rateplanName = ratePlanNameList.get( i );

	                    
	                    rptBuff = new StringBuffer();
	                    rptBuff.append( rptStr ).append( "'" ).append( escapeSql( tenantId ) ).append( "' and r.rate_plan_name = '" );
	                    rptBuff.append( escapeSql( rateplanName ) ).append( "' and tr.date_1 >= " ).append( startTime ).append( " and tr.date_2 <= " );
	                    rptBuff.append( endTime ).append( " " ).append( GROUP_BY_RATE );
	                    
	                    rptItr = getReport( rptBuff.toString() );
	                    rptBuff = null;

	                    while ( rptItr.hasNext() ) {

	                        rowObj = new ReportObject( "Row" );
	                        rObj = rptItr.next();
	                        String metricName = rObj.getString( "metric" ); 
	                        log.debug( "metricname = " + metricName);
	                        if(metricName == null || metricName.length() == 0)
	                            continue;
	                        rowObj.put( SERVICE_ITEM, metricName );
	                        rowObj.put( QUANTITY, rObj.getString( "quantity" ) );
	                        
	                        String rate = rObj.getString( "rate")+"/"+metricName;
	                        rowObj.put( RATE, rate );

	                        double cost = rObj.getDouble( "quantity" ) * rObj.getDouble( "rate" );
	                        TotalCost += cost;
	                        String metricCost = setFormat( cost );
	                        rowObj.put( COST, metricCost );
	                        rowObj.put( "Tenant_ID", tenantId );
	                        rowObj.put("Service_Name", offeringName);
	                        rptVec.addElement( rowObj );
	                    }
	                }
	            } catch ( Exception e ) {
	                log.error( "BUTENANTSERVICE 00031 :: Failed during building row object: ###BuTenantService: getMetricUsageReport() ", e );
	            }

            totalObj  = new ReportObject("total");
            totalObj.put( SERVICE_ITEM, "Total" );
            totalObj.put( QUANTITY, "" );
            totalObj.put( RATE, "" );
            String Total = setFormat( TotalCost );
            totalObj.put( COST, Total );

        return rptVec.iterator();
    }

    /**
     * Builds Metric Usage for one tenant and offering. Non-application offerings are handed to
     * getRateUsageReport, which builds the header and rows itself. Application offerings go
     * through the same per-rate-plan loop, but with the metric category query grouped by category
     * name and rate. Either way, each row carries Tenant_ID and Service_Name for further
     * drill-down.
     */
    private Iterator<ReportObject> getMetricUsageReport( List<String> displayFields, String tenantId, String offeringName, String startTime, String endTime,  String Offering_Type ) throws Exception {
        String SERVICE_ITEM = "Service Item";
        String QUANTITY = "Quantity";
        String RATE = "Rate";
        String COST = "Cost";
        ArrayList<String> ratePlanNameList = null;
        StringBuffer rptBuff = null;
        Vector<ReportObject> rptVec = new Vector<ReportObject>();
        Iterator<ReportObject> rptItr = null;
        ReportObject rowObj = null;
        ReportObject rObj = null;
        ReportObject totalObj = null;
        
        String rptStr = null;
        double TotalCost = 0.0;
        boolean isAPP = false;
        isAPP =  isOfferingApplication( offeringName )  ;

        log.debug( "offering = " + offeringName);
        
        if(!isAPP)
        {
            rptItr = getRateUsageReport(displayFields, tenantId, offeringName, startTime, endTime);
            return rptItr;
        }

        else
        {
            if ( displayFields.size() > 0 )
                displayFields.clear();
            displayFields.add( SERVICE_ITEM );
            displayFields.add( QUANTITY );
            displayFields.add( RATE );
            displayFields.add( COST );

            ratePlanNameList = getRatePlanName(offeringName);

            try {

                for ( int i = 0; i < ratePlanNameList.size(); i++ ) {
                    rptStr = hQuery.get( REPORT_METRIC );
                    String rateplanName = ratePlanNameList.get( i );

                    rptBuff = new StringBuffer();
                    rptBuff.append( rptStr ).append( "'" ).append( escapeSql( tenantId ) ).append( "' and r.rate_plan_name = '" );
                    rptBuff.append( escapeSql( rateplanName ) ).append( "' and tr.date_1 >= " ).append( startTime ).append( " and tr.date_2 <= " );
                    rptBuff.append( endTime ).append( " " ).append( GROUP_BY_METRIC_RATE );

                    
                    rptItr = getReport( rptBuff.toString() );
                    rptBuff = null;

                    while ( rptItr.hasNext() ) {

                        rowObj = new ReportObject( "Row" );
                        rObj = rptItr.next();
                        String metricName = rObj.getString( "metric" ); 
                        if(metricName == null || metricName.length() == 0)
                            continue;
                        rowObj.put( SERVICE_ITEM, metricName );
                        rowObj.put( QUANTITY, rObj.getString( "quantity" ) );
                       
                        // The rate is displayed as "<rate>/<metric name>". The cost below is
                        // worked out in Java from quantity and rate, not read from the transaction
                        // cost column.
                        String rate = rObj.getString( "rate")+"/"+rObj.getString( "metric");
                        rowObj.put( RATE, rate );

                        double cost = rObj.getDouble( "quantity" ) * rObj.getDouble( "rate" );
                        TotalCost += cost;
                        String metricCost = setFormat( cost );
                        rowObj.put( COST, metricCost );
                        rowObj.put( "Tenant_ID", tenantId );
                        rowObj.put("Service_Name", offeringName);
                        rptVec.addElement( rowObj );
                    }
                }
            } catch ( Exception e ) {
                log.error( "BUTENANTSERVICE 00031 :: Failed during building row object: ###BuTenantService: getMetricUsageReport() ", e );
            }

            totalObj  = new ReportObject("total");
            totalObj.put( SERVICE_ITEM, "Total" );
            totalObj.put( QUANTITY, "" );
            totalObj.put( RATE, "" );
            String Total = setFormat( TotalCost );
            totalObj.put( COST, Total );
        }
        return rptVec.iterator();
    }

    /**
     * Builds User Usage for one tenant and offering. Rows are grouped by user, unit type and unit
     * cost, so one user appears once for each distinct unit cost. The usage column header includes
     * the unit metric, for example "Usage Over/<unit>". Usage is quantity minus credit, written
     * with Double.toString, while Rate and Cost use two decimals.
     */
    private Iterator<ReportObject> getUsersUsageReport( List<String> displayFields, String tenantId, String rateName, String unitMetric, String startTime, String endTime ) throws Exception {

        String USER = "Users";
        String RATE = "Rate";
        String COST = "Cost";
        String USERID = "user_id";
        String USAGE =  "Usage Over/"+ unitMetric ;
        
        StringBuffer rptBuff = new StringBuffer();
        Vector<ReportObject> userVec = new Vector<ReportObject>();
        Iterator<ReportObject> userItr = null;
        ReportObject rowObj = null;
        ReportObject userObj = null;
        String rptQuery = null;
        
        double rate = 0.0;
        String a_rate = null;
        rptQuery = hQuery.get( REPORT_USER );
        log.debug( "ratename = " + rateName );
        log.debug( "usage = " + USAGE );
        rptBuff.append( rptQuery ).append( escapeSql( tenantId ) ).append( "' and o.offering_name = '" );
        rptBuff.append( escapeSql( rateName ) );
        rptBuff.append( "' and tr.date_1 >= " ).append( startTime ).append( " and tr.date_2 <= " );
        rptBuff.append( endTime ).append( " " ).append( GROUP_BY_USER_TYPE_COST );
        if ( displayFields.size() > 0 )
            displayFields.clear();
        displayFields.add( USER );
        displayFields.add( RATE );
        displayFields.add( USAGE );
        displayFields.add( COST );
        
        try {

            userItr = getReport( rptBuff.toString() );
            while(userItr.hasNext())
            {
                rowObj = new ReportObject( "Row" );
                userObj = userItr.next();

                String userId = userObj.getString( "user_id" );
                String userName = null;
                // An id with '@' after position 0 is cut off at that '@'. An id without '@', or
                // one starting with it, is shown whole.
                if(userId.indexOf( '@' )>0)
                    userName = userId.substring( 0, userId.indexOf( '@' ) );
                else
                    userName = userId;
                
                rowObj.put( USER, userName );

                rate = userObj.getDouble( "rate" );
                a_rate = setFormat(rate);
                rowObj.put( RATE, a_rate);
                
                // The credit column from report_user sums enum_8 over charge_type 0 rows, and it
                // is subtracted here from the summed quantity.
                double usage = ( userObj.getDouble( "usage" ) - userObj.getDouble( "credit" ) );
                String  used = Double.toString(usage);
                rowObj.put( USAGE, used );
                double cost = ( userObj.getDouble( "cost" )) ;
                String a_cost = setFormat( cost );
                rowObj.put( COST, a_cost );
                rowObj.put( "Tenant_ID", tenantId );
                rowObj.put("Service_Name", rateName);
                userVec.addElement( rowObj );
            }
        } catch ( Exception e ) {
            log.error( "BUTENANTSERVICE 00041 :: Failed during building row object: ###BuTenantService: getUserUsageReport() ", e );
        }
        log.trace( "****" );
        return userVec.iterator();
    }

    /**
     * The plugin's entry point. It reads the report type, drill-down ids and period from the
     * variables map, works out the period expressions, and calls the matching builder. Report
     * types are compared without regard to case. An unknown type leaves itr null and yields an
     * empty iterator. A missing Business_Report variable makes the first comparison throw.
     */
    @Override
    public Iterator<Map<String,Object>> getRows( List<String> displayFields, int nBucketSize, int nBucketNumber ) throws Exception {
	    String ACTUAL_BY_DEPT = "Actuals by Department";
	    String VARIANCE_BY_DEPT = "Variance by Department";
	    String SERVICE_USAGE = "Service Usage";
	    String METRIC_USAGE = "Metric Usage";
	    String USER_USAGE = "User Usage";
	    String BUSINESS_REPORT = "Business_Report";
	    String BUSINESS_UNIT = "Tenant_ID";
	    String SERVICE_NAME = "Service_Name";
	
	    String UNIT_METRIC = "Unit_Metric";
	    String START_TIME = "Start_Time";
	    String END_TIME = "End_Time";
	    String BUDGET = "Budget_Set";
	
	    Vector<String> defaultTimeVec = null;
	    Vector<String> inputTimeVec = null;
	    String tenantId = null;
	    String serviceName = null;
	    String unitMetric = null;
	
	    String startOfFiscalPeriod = null;
	    String endOfFiscalPeriod = null;
	    Iterator<ReportObject> itr = null;
	    String reportType = (String) b_variables.get( BUSINESS_REPORT );
	    // Only Service, Metric and User Usage need a tenant id, and only Metric and User Usage
	    // need a service name.
	    if ( reportType.equalsIgnoreCase( SERVICE_USAGE ) )
	        tenantId = (String) b_variables.get( BUSINESS_UNIT );
	
	    // for metric usage
	    if ( reportType.equalsIgnoreCase( METRIC_USAGE ) ) {
	        tenantId = (String) b_variables.get( BUSINESS_UNIT );
	        serviceName = (String) b_variables.get( SERVICE_NAME );
	    }
	
	    // for user usage
	    if ( reportType.equalsIgnoreCase( USER_USAGE ) ) {
	        tenantId = (String) b_variables.get( BUSINESS_UNIT );
	        serviceName = (String) b_variables.get( SERVICE_NAME );
	        unitMetric = (String) b_variables.get( UNIT_METRIC );
	    }
	    String startTime = (String) b_variables.get( START_TIME );
	    String endTime = (String) b_variables.get( END_TIME );
	    String Budget = (String) b_variables.get( BUDGET );
	
	    // Both times must be longer than one character to be used. Otherwise the whole current
	    // month is used instead.
	    if ( startTime != null && startTime.length() > 1 && endTime != null && endTime.length() > 1 ) {
	        inputTimeVec = getCurrentPeriod( startTime, endTime );
	        startOfFiscalPeriod = inputTimeVec.get( 0 );
	        endOfFiscalPeriod = inputTimeVec.get( 1 );
	    } else {
	        // no input time passed in, use the current month
	        defaultTimeVec = getCurrentPeriod( null, null );
	        startOfFiscalPeriod = defaultTimeVec.get( 0 );
	        endOfFiscalPeriod = defaultTimeVec.get( 1 );
	    }
	
	    if ( reportType.equalsIgnoreCase( ACTUAL_BY_DEPT ) ) {
	        itr = getActualReport( displayFields, startOfFiscalPeriod, endOfFiscalPeriod, Budget );
	    } else if ( reportType.equalsIgnoreCase( VARIANCE_BY_DEPT ) ) {
	        itr = getVarianceReport( displayFields, startOfFiscalPeriod, endOfFiscalPeriod, Budget );
	
	        // SERVICE USAGE
	    } else if ( reportType.equalsIgnoreCase( SERVICE_USAGE ) ) {
	        itr = getServiceUsageReport( displayFields, tenantId, startOfFiscalPeriod, endOfFiscalPeriod, Budget );
	
	        // for metric usage
	    } else if ( reportType.equalsIgnoreCase( METRIC_USAGE ) ) {
	        // The offering type argument is passed as null, and getMetricUsageReport decides the
	        // type itself by querying.
	        itr = getMetricUsageReport( displayFields, tenantId, serviceName, startOfFiscalPeriod, endOfFiscalPeriod, null );

	        // for user usage
	    } else if ( reportType.equalsIgnoreCase( USER_USAGE ) ) {
	        itr = getUsersUsageReport( displayFields, tenantId, serviceName, unitMetric, startOfFiscalPeriod, endOfFiscalPeriod );
	    }
	    
        List<Map<String,Object>> results = new ArrayList<Map<String,Object>>();
	    while (itr != null && itr.hasNext())
	    {
	    	// Each ReportObject is converted to a plain map, so callers see only maps in the
	    	// result.
	    	results.add(itr.next().toMap());
	    }
	
	    return results.iterator();
    }

    /**
     * Formats with exactly two decimals and no grouping separators, using the default locale's
     * decimal symbol and NumberFormat's half-even rounding. For example, 1234.5 becomes "1234.50"
     * and 0.125 becomes "0.12".
     */
    private String setFormat(double d)
    {
        
        NumberFormat nf = NumberFormat.getNumberInstance();        
        nf.setGroupingUsed(false);
        nf.setMaximumFractionDigits( 2 );
        nf.setMinimumFractionDigits( 2 );
        return String.valueOf(nf.format( d ));
        
    }
    
    /**
     * Returns the start and end of the period as database query expressions, start first. Given
     * times are used as they are. Otherwise the current month in b_timeZone is built, so a CADate
     * month index of 5 gives "6/01/<year> 00:00:00" through "6/<last day>/<year> 23:59:59". If the
     * database step fails the vector stays empty, and the get(0) call in getRows then throws.
     */
    private Vector<String> getCurrentPeriod( String startTime, String endTime ) throws Exception {
        Vector<String> dateVec = new Vector<String>();

        String startOfcurentPeriod = null;
        String endOfCurrentPeriod = null;
        int year = 0;
        int month = 0;
        if ( startTime != null && endTime != null ) {
            startOfcurentPeriod = startTime;
            endOfCurrentPeriod = endTime;
        } else {
            CADate time = new CADate( b_timeZone );
            // field 1 is the year, field 2 the month counted from 0, field 5 the day of the month
            year = time.get( 1 );
            month = time.get( 2 ) + 1;
            startOfcurentPeriod = Integer.toString( month ) + "/01/" + Integer.toString( year ) + " 00:00:00";
            // getActualMaximum returns the number of days in the current month, so the end bound
            // is always that month's last day.
            endOfCurrentPeriod = Integer.toString( month ) + "/" + time.getCalendar().getActualMaximum( 5 ) + "/" + Integer.toString( year ) + " 23:59:59";
        }

        log.debug( " startOfcurentPeriod = " + startOfcurentPeriod );
        log.debug( " endOfCurrentPeriod = " + endOfCurrentPeriod );
        // A date-only string such as MM/dd/yyyy is 10 characters long. Adding " 00:00:00" makes it
        // match the parse pattern below.
        if ( startOfcurentPeriod.length() <= 12 )
            startOfcurentPeriod = startOfcurentPeriod + " 00:00:00";
        if ( endOfCurrentPeriod.length() <= 12 )
            endOfCurrentPeriod = endOfCurrentPeriod + " 00:00:00";

        // Both bounds are parsed as GMT with the same pattern. A string in any other layout fails
        // here and the exception reaches getRows.
        CADate startOfYear = new CADate( startOfcurentPeriod, "MM/dd/yyyy HH:mm:ss", CADate.GMT );
        CADate endOfYear = new CADate( endOfCurrentPeriod, "MM/dd/yyyy HH:mm:ss", CADate.GMT );
        String startOfFiscalPeriod = null;
        String endOfOfFiscalPeriod = null;

        try {
            CommonDB db = CommonDB.getDB();
            startOfFiscalPeriod = db.getQueryExpr( startOfYear );
            endOfOfFiscalPeriod = db.getQueryExpr( endOfYear );
            dateVec.addElement( startOfFiscalPeriod );
            dateVec.addElement( endOfOfFiscalPeriod );
        } catch ( Exception e ) {
            log.error( " db  creating curernt year failed", e );
        }
        return dateVec;
    }

    /**
     * Adds a row for every tenant in usm_tenant whose id matches no row's Department value,
     * compared without regard to case. Each added row gets "0.00" in every header column from
     * index 1 on, so Tenant, each offering column and Total all read "0.00". Index 0, Department,
     * holds the tenant id instead.
     */
    private void addRestTenants( Vector<ReportObject> vec, List<String> header ) throws Exception {

        Iterator<ReportObject> itr = null;
        ReportObject rObj = null;
        ReportObject rowObj = null;

        String query = "select tenant_id from usm_tenant";
        itr = getReport( query );
        // Matching runs against a snapshot taken before any rows are added, so the rows appended
        // here are not searched again.
        Vector<ReportObject> clonedVec = (Vector<ReportObject>) vec.clone();

        while ( itr.hasNext() ) {
            rObj = itr.next();
            boolean addTenant = true;
            for ( int i = 0; i < clonedVec.size(); i++ ) {
                rowObj = clonedVec.get( i );
                if ( rObj.getString( "tenant_id" ).equalsIgnoreCase( rowObj.getString( "Department" ) ) ) {
                    addTenant = false;
                    break;
                }
            }
            if ( addTenant ) {
                ReportObject Obj = new ReportObject( "row" );
                Obj.put( "Department", rObj.getString( "tenant_id" ) );
                for ( int j = 1; j < header.size(); j++ ) {
                    Obj.put( header.get( j ), "0.00" );

                }
                vec.addElement( Obj );
            }

        }
        log.debug( "Finishing adding tenants" );

    }

    /**
     * Returns the size of the last Actuals by Department result, or 0 if that report has not been
     * run.
     */
    @Override
    public int getTotalRowCount() {
        return b_totalRows;
    }

}
