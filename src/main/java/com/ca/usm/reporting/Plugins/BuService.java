/*
 * Builds cost reports for business units from the billing database: actual cost per department,
 * budget against actual per department, and then per service, per metric and per user for one
 * tenant. The host calls initialize first to load the SQL fragment table, then setTimeZone and
 * setVariables, and then getRows. getRows reads the report type and date range from the variables,
 * turns the range into database date expressions, and hands off to one report builder. Each
 * builder adds quoted tenant ids, dates and group clauses to a stored fragment, runs it through
 * getReport, and copies the rows into ReportObject rows whose amounts are two-decimal strings. The
 * department actuals builder also rebuilds the shared OfferTree column set and records the row
 * count that getTotalRowCount returns.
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
import java.util.Calendar;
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

/**
 * Report settings, the offering column set and the row count live in instance fields that later
 * calls overwrite, so the result of getRows depends on the order in which initialize, setVariables
 * and getRows run on the same instance.
 */
public class BuService implements IReportPlugin {

  private static final Log log = LogFactory.getLog(BuService.class);
  /**
   * Sorted map from each offering column name to its first-seen sequence number as a string, or a
   * blank for the Credit column. getActualReport rebuilds it, and getAllTenantOffering and
   * getCreditedTenant read it, so those two must run after the rebuild; its alphabetic key order
   * sets the column order of the actuals report.
   */
  private TreeMap<String, String> OfferTree = null;
  /**
   * Read only when no date range is supplied, to find the current month in getCurrentPeriod; it
   * stays null until setTimeZone is called.
   */
  private TimeZone b_timeZone = null;
  /**
   * Report parameters such as Business_Report, Tenant_ID, Start_Time and USER_DEFAULT_DOMAIN.
   * getRows and getActualsCost dereference this map with no null check, so setVariables must come
   * before getRows.
   */
  private Map<String, Object> b_variables = null;
  /**
   * Maps each report key to its SQL fragment. It is empty until initialize runs, and a lookup
   * before then yields null, which StringBuffer.append writes out as the text null.
   */
  private final Hashtable<String, String> hQuery = new Hashtable<String, String>();
  /**
   * Set only by getActualReport; the other report types leave the previous count in place.
   */
  private int b_totalRows = 0;
  /**
   * Keys into hQuery, one for each SQL fragment declared below.
   */
  private final String REPORT_ACTUAL = "report actual";
  private final String REPORT_RATE = "report_rate";
  private final String REPORT_VARIANCE = "report variance";
  private final String REPORT_SERVICE1 = "report_service1";
  private final String REPORT_SERVICE2 = "report_service2";
  private final String REPORT_METRIC = "report_metric";
  private final String REPORT_USER = "report_user";
  private final String REPORT_NO_METRIC = "report_no_metric";
  private final String REPORT_ADJUST = "adjust";
  private final String OFFERING_NAME = "o.offering_name";
  private final String OFFERING_DOMAIN = "f.domain";

  /**
   * Column names shared by the variance report rows and its totals object.
   */
  final String ACTUALS = "Actuals";
  final String VARIANCE = "Variance";
  final String NO_BUDGET = "No Budget Available";
  final String NO_VARIANCE = "NO Variance Available";
  /**
   * Groups metric rows by category name and rate, so one metric billed at two rates yields two
   * rows.
   */
  private final String GROUP_BY_METRIC_RATE = "group by c.name, d.numeric_1";
  /**
   * Same grouping for rate-definition rows, keyed by item text instead of metric category.
   */
  private final String GROUP_BY_RATE = "group by d.item_text, d.numeric_1";
  /**
   * Groups user rows by user, unit type and unit cost, so a user billed at two unit costs gets two
   * rows.
   */
  private final String GROUP_BY_USER_TYPE_COST = "group by u.user_id, tr.unit_type, tr.unit_cost";
  private final String ORDER_BY_DEPT = "ORDER BY DEPARTMENT";
  private final String ORDER_BY_RATENAME = "ORDER BY ratename";
  private final String GROUP_BY_OFFERING_NAME = "group by o.offering_name";
  private final String GROUP_BY_DOMAIN = "group by f.domain";
  /**
   * Ends at "tr.date_1 >= ", so the caller must append a start date expression, then an end clause
   * and a grouping. It sums the cost of charge types 0 and 1 on offerings whose status is not 0,
   * labelled by parent tenant as DEPARTMENT.
   */
  private final String report_actual = "select  t.parent_tenant_id as DEPARTMENT, sum( tr.cost ) as Total "
      + "from usm_transaction tr, usm_offering o, usm_tenant t, usm_account a where o.status != 0 and o.offering_id "
      + "= tr.enum_2 and a.account_id = tr.account_no and tr.charge_type in(0, 1) and t.tenant_id = a.tenant_id "
      + "and tr.date_1 >= ";
  /**
   * Ends at "o.domain = ", so the caller appends a quoted tenant id. It sums charge type 1 costs
   * per offering name within that domain.
   */
  private final String report_rate = "select o.offering_name as rateName, (  sum( tr.cost ) ) as rateTotal "
      + " from usm_tenant t, usm_account a, usm_transaction tr, usm_offering o where "
      + "tr.charge_type = 1 and t.tenant_id = a.tenant_id and tr.account_no = a.account_id and tr.enum_2 = o.offering_id and "
      + "o.status != 0 and o.domain = ";
  /**
   * Ends inside an open quote, so the caller must append the escaped tenant id, a closing quote
   * and a group clause.
   */
  private final String adjustment = "select sum( j.value ) as credit, j.global_adjustment as global from usm_adjustment j, "
      + "usm_tenant t where t.tenant_id = j.domain and t.tenant_id = '";
  /**
   * Sums plan values as Budget per offering domain over fiscal periods starting on or after the
   * appended start. The caller adds the end date, an optional set name, the ori join and the
   * grouping.
   */
  private final String report_variance = "select o.domain as DEPARTMENT, sum( p.numeric_1 ) as Budget "
      + "from usm_plan_data p, usm_fiscal_period f, usm_planning_set s, usm_offering o, usm_offering_ratedef_inclusion ori "
      + "where s.ps_id = p.ps_id and " + "p.fp_id = f.fp_id and f.start_date >= ";
  /**
   * Budget per offering name in one domain, counting only plan rows of type 1. The caller appends
   * a quoted tenant id, fiscal dates and a set name.
   */
  private final String report_service1 = "select o.offering_name as Service, sum(p.numeric_1) as Budget "
      + "from usm_offering o, usm_offering_ratedef_inclusion i, usm_plan_data p, usm_fiscal_period f, "
      + "usm_planning_set s where o.status != 0 and o.offering_id = i.parent_id and " + "i.id = p.item_id and "
      + "p.ps_id=s.ps_id and " + "p.fp_id = f.fp_id and p.type=1 and " + "o.domain = ";
  /**
   * Actual cost per offering, summed over tenants whose parent tenant is the id appended after
   * this fragment.
   */
  private final String report_service2 = "select o.offering_name as Service, sum( tr.cost ) as Actual "
      + "from usm_transaction tr, usm_offering o, usm_tenant t, usm_account a where o.status != 0 and o.offering_id "
      + "= tr.enum_2 and a.account_id = tr.account_no and tr.charge_type in(0, 1) and t.tenant_id = a.tenant_id "
      + "and t.parent_tenant_id =";
  /**
   * Per metric category for one tenant's charge type 1 transactions: summed quantity and the rate
   * from the rate definition. The caller appends the quoted tenant id, rate plan name, dates and
   * GROUP_BY_METRIC_RATE.
   */
  private final String report_metric = "select c.name as Metric, "
      + "sum( tr.quantity ) as Quantity, d.numeric_1 as Rate from usm_rate_definition d, usm_transaction tr, "
      + "usm_account a, usm_tenant t, usm_subscription_detail s, usm_metric_category c, "
      + "usm_rate_plan r where a.account_id = s.account_no and a.account_id = tr.account_no and "
      + "s.rate_plan_id = r.rate_plan_id and s.enum_1 = c.metric_category_id and "
      + "s.item_id = d.item_id and tr.charge_type = 1 and a.tenant_id = t.tenant_id and t.tenant_id = ";
  /**
   * Same shape as report_metric, but names rows by rate-definition item text, limited to rate_col
   * 0, with no metric category join.
   */
  private final String report_no_metric = "select d.item_text as Metric, "
      + "sum( tr.quantity ) as Quantity, d.numeric_1 as Rate from usm_rate_definition d, "
      + "usm_transaction tr, usm_account a, usm_tenant t, usm_subscription_detail s, usm_rate_plan r "
      + "where a.account_id = s.account_no and a.account_id = tr.account_no and s.rate_plan_id = r.rate_plan_id "
      + "and s.item_id = d.item_id and d.rate_col = 0 and tr.charge_type = 1 and a.tenant_id = t.tenant_id and t.tenant_id = ";
  /**
   * The cost expression adds type 1 costs and subtracts type 0 costs. For a type 1 cost of 10 and
   * a type 0 cost of 3 it gives (10 + 0) - (0 + 3) = 7. The credit column sums enum_8 over type 0
   * rows only. The fragment ends inside an open quote for the tenant id.
   */
  private final String report_user = "select u.user_id, "
      + "sum( tr.quantity ) as usage,  ( ( sum( tr.cost * tr.charge_type ) ) - ( sum( ( tr.cost * ( tr.charge_type - 1 ) ) * -1 ) ) ) "
      + "as cost, sum(( ( tr.enum_8 * (tr.charge_type - 1)) * -1)) as credit, tr.unit_cost as rate from usm_offering o, "
      + "usm_tenant t, usm_account a, usm_link_account_user u, usm_transaction tr "
      + "where t.tenant_id = a.tenant_id and tr.account_no = a.account_id and u.account_id = a.account_id "
      + "and tr.charge_type in (0, 1) and tr.type = 2 and tr.enum_2 = o.offering_id and t.tenant_id = '";

  @Override
  public void initialize() throws InstantiationException {
    // Registers every fragment under its key; each report builder reads from this table, so
    // initialize must run before any report.
    hQuery.put(REPORT_ACTUAL, report_actual);
    hQuery.put(REPORT_RATE, report_rate);
    hQuery.put(REPORT_VARIANCE, report_variance);
    hQuery.put(REPORT_SERVICE1, report_service1);
    hQuery.put(REPORT_SERVICE2, report_service2);
    hQuery.put(REPORT_METRIC, report_metric);
    hQuery.put(REPORT_USER, report_user);
    hQuery.put(REPORT_NO_METRIC, report_no_metric);
    hQuery.put(REPORT_ADJUST, adjustment);
  }

  @Override
  public void uninitialize() {
  }

  @Override
  public void setTimeZone(TimeZone smTimeZone) {
    this.b_timeZone = smTimeZone;
  }

  @Override
  public void setVariables(Map<String, Object> variables) {
    // Keeps the caller's map by reference, so later changes to it are seen by getRows.
    b_variables = variables;

  }

  /**
   * All rows are copied into a list before disconnecting, so the returned iterator stays usable
   * after the connection closes. Query errors are logged and thrown to the caller.
   */
  private Iterator<ReportObject> getReport(String query) throws Exception {
    // Rows are read from a fresh ReportDB connection to the billingdb source and cast to
    // ReportObject; a row of another type raises ClassCastException, which takes the rollback path
    // below.
    List<ReportObject> ret = new ArrayList<ReportObject>();
    Iterator<IDataObject> itr = null;
    String dbID = "billingdb";
    ReportDB db = new ReportDB();
    try {
      db.connect(dbID);
      itr = db.executeQuery(query);
      while (itr.hasNext()) {
        ret.add((ReportObject) itr.next());
      }
      // Commits only after every row has been copied, so a failed read leaves nothing committed.
      db.commit();

    } catch (Exception e) {

      if (db != null) {
        db.rollback();
        // On failure the transaction is rolled back and the shared CommonDB handle is released
        // before the error is logged and rethrown.
        CommonDB.freeDB();
      }

      log.error("BUSERVICE 00008 :###BuServic:getReport() failed", e);
      throw e;
    } finally {

      // Runs on success and on failure alike, so each call opens and closes its own connection.
      db.disconnect();
    }

    return ret.iterator();
  }

  /**
   * Builds a row for a department that returned no per-offering costs. Each column in OfferTree at
   * that moment gets "0.00", and Total gets the given amount; a columnTotal of 125.5 becomes
   * "125.50". Columns added to OfferTree later by other departments are not in this row.
   */
  private ReportObject getCreditedTenant(String tenantId, double credit, String Budget) {
    String DEPARTMENT = "Department";
    ReportObject rowObj = null;
    try {
      Set<String> set = OfferTree.keySet();
      Iterator<String> itr = set.iterator();
      rowObj = new ReportObject("row");
      rowObj.put(DEPARTMENT, tenantId);

      while (itr.hasNext()) {
        String offerName = itr.next();
        rowObj.put(offerName, "0.00");
      }

      String a_credit = setFormat(credit);
      rowObj.put("Total", a_credit);

    } catch (Exception e) {
      // A failure after construction returns the partly filled row; null comes back only if the
      // row could not be created.
      log.error("Error in BuService::getCreditedTenant()", e);
    }
    return rowObj;
  }

  /**
   * Sums a tenant's adjustments grouped by their global flag. A global adjustment (flag 1) counts
   * once per subscribed account, so a global credit of 5 with 3 accounts plus a local credit of 2
   * gives 5 × 3 + 2 = 17. Errors are logged, and the sum reached so far, 0.0 at the start, is
   * returned.
   */
  private double getTenantCredit(String tenantId) {
    double credit = 0.0;
    String GROUP_BY = "group by j.global_adjustment";
    try {
      String query = hQuery.get(REPORT_ADJUST);
      StringBuffer buff = new StringBuffer();
      buff.append(query).append(escapeLiteral(tenantId)).append("' ");
      buff.append(GROUP_BY);
      Iterator<ReportObject> itr = getReport(buff.toString());
      while (itr.hasNext()) {
        DBObject Obj = itr.next();
        double creditAmt = Obj.getDouble("credit");
        int global = Obj.getInteger("global");
        if (global == 1) {
          int accno = getNumberOfAccount(tenantId);
          credit += creditAmt * accno;
        } else
          credit += creditAmt;
      }
    } catch (Exception e) {
      log.error("BuService::getTenantCredit", e);
    }
    return credit;
  }

  /**
   * Counts distinct accounts of the tenant that have at least one subscription detail row. It
   * returns 0 when the query fails or returns no row.
   */
  private int getNumberOfAccount(String tenant) {
    int accno = 0;
    try {
      StringBuffer buff = new StringBuffer();
      buff.append("select count( distinct a.account_id ) as acctnum from ").append("usm_tenant");
      buff.append(" t, ").append("usm_account").append(" a, ").append("usm_subscription_detail");
      buff.append(" d where t.tenant_id = a.tenant_id and a.account_id = d.account_no and ");
      buff.append("t.tenant_id = '").append(escapeLiteral(tenant)).append("'");
      Iterator<ReportObject> itr = getReport(buff.toString());
      if (itr.hasNext()) {
        DBObject a_Obj = itr.next();
        accno = a_Obj.getInteger("acctnum");
      }
    } catch (Exception e) {
      log.error("BuService::getNumberOfAccount", e);
    }
    return accno;
  }

  private Iterator<ReportObject> getActualReport(List<String> displayFields, String startTime, String endTime, String Budget)
      throws Exception {

    // Builds the department actuals matrix: one row per parent tenant, a column per offering, an
    // optional Credit column and a Total, then zero rows for every other tenant. displayFields is
    // rewritten in place, and OfferTree and b_totalRows are set as side effects.
    StringBuffer deptQuery = new StringBuffer();
    StringBuffer rateQuery = null;
    Iterator<ReportObject> itr = null;
    Vector<ReportObject> credVec = new Vector<ReportObject>();
    String DEPARTMENT = "Department";
    String CREDIT = "Credit";
    ReportObject rowObj = null;
    double columnTotal = 0.0;
    double lastColtotal = 0.0;
    int seqNum = 0;
    Properties TenantProp = null;
    String checkTenant = "";
    log.debug(" Budget_set = " + Budget);
    String queryStr = hQuery.get(REPORT_ACTUAL);
    // The end expression's 00:00:00 is replaced with 23:59:59 so that an end date given as
    // midnight still covers that whole last day.
    deptQuery.append(queryStr).append(startTime).append(" and tr.date_2 <= ").append(
        endTime.replaceAll("00:00:00", "23:59:59"));
    deptQuery.append(" group by parent_tenant_id ").append(ORDER_BY_DEPT);

    itr = getReport(deptQuery.toString());

    // Reset on each call so the columns reflect only this report's offerings.
    OfferTree = new TreeMap<String, String>();
    TenantProp = new Properties();
    // The caller's list is output only: it is emptied and refilled with Department, the sorted
    // offering names and Total.
    if (displayFields.size() > 0)
      displayFields.clear();

    displayFields.add(DEPARTMENT);

    while (itr.hasNext()) {
      Properties offer = new Properties();
      rowObj = new ReportObject("Row");
      ReportObject deptObj = itr.next();
      String tenantId = deptObj.getString("department");
      rowObj.put(DEPARTMENT, tenantId);
      // The department's summed cost. It is used only when the department has no per-offering rows
      // and a zero-filled row is built for it.
      columnTotal = deptObj.getDouble("total");
      lastColtotal += columnTotal;
      log.debug("lastColTotal = " + lastColtotal + "tenant = " + tenantId + "  single row total = "
          + columnTotal);

      rateQuery = new StringBuffer();
      queryStr = hQuery.get(REPORT_RATE);
      // The department's tenant id is used as the offering domain, quoted and escaped, with the
      // same end-of-day adjustment as the department query.
      rateQuery.append(queryStr).append("'").append(escapeLiteral(tenantId)).append("' and tr.date_1 >= ")
          .append(startTime);
      rateQuery.append(" and tr.date_2 <= ").append(endTime.replaceAll("00:00:00", "23:59:59")).append(
          " ").append(" group by tr.parent_domain, o.offering_name ").append(ORDER_BY_RATENAME);
      Iterator<ReportObject> itrRate = getReport(rateQuery.toString());
      String rateName = null;
      double rowTotal = 0.0;
      while (itrRate.hasNext()) {
        // Set only when this department returned a rate row, and kept across iterations otherwise.
        // Comparing it with tenantId below therefore tells whether the current department had any
        // rows.
        checkTenant = tenantId;
        ReportObject rateObj = itrRate.next();
        double rateAmount = rateObj.getDouble("ratetotal");

        rowTotal += rateAmount;
        rateName = rateObj.getString("ratename");
        String colUsage = setFormat(rateAmount);
        log.debug(" rateName = " + rateName + " cost = " + colUsage);

        // The sequence number records first-seen order, but the TreeMap orders columns by name, so
        // it does not affect column position.
        if (!OfferTree.containsKey(rateName)) {
          OfferTree.put(rateName, Integer.toString(seqNum));
          seqNum++;
        }
        offer.put(rateName, colUsage);
      }

      // A positive credit becomes a Credit column for this department and adds Credit to OfferTree
      // with a blank value.
      double credit = getTenantCredit(tenantId);
      if (credit > 0.0) {
        String creditAmount = setFormat(credit);
        offer.put(CREDIT, creditAmount);
        if (!OfferTree.containsKey(CREDIT))
          OfferTree.put(CREDIT, " ");
      }

      // Departments with rate rows keep their offering-to-cost map in TenantProp for
      // getAllTenantOffering to expand into full rows.
      if (tenantId.equalsIgnoreCase(checkTenant))
        TenantProp.put(tenantId, offer);
      // a tenant without any rate rows gets a zero-filled row carrying its total
      if (!tenantId.equalsIgnoreCase(checkTenant)) {
        ReportObject rptObj = getCreditedTenant(tenantId, columnTotal, Budget);
        if (rptObj != null)
          credVec.addElement(rptObj);
      }

    }

    // TenantProp is a Hashtable, so these rows follow its hash order rather than department order;
    // the zero-filled rows from credVec are appended after them.
    Vector<ReportObject> vec = getAllTenantOffering(TenantProp, Budget);

    for (int i = 0; i < credVec.size(); i++) {
      vec.addElement(credVec.get(i));
    }
    // Columns follow OfferTree's alphabetic order, so Credit is sorted among the offering names
    // and is not placed last.
    Set<String> set = OfferTree.keySet();
    Iterator<String> offItr = set.iterator();
    while (offItr.hasNext()) {
      String offerName = offItr.next();
      displayFields.add(offerName);
    }
    displayFields.add("Total");

    // Must run after displayFields is final, because it zero-fills every header after the first
    // for each tenant not yet listed.
    addRestTenants(vec, displayFields);
    // Store the number of rows
    b_totalRows = vec.size();

    // Return an Iterator over the Vector of rows.
    return vec.iterator();

  }

  private Vector<ReportObject> getAllTenantOffering(Properties tenantProp, String budget)
      throws Exception {

    // For each stored department, writes every OfferTree column, using "0.00" where the department
    // has no cost. Credit is subtracted from the total and the others are added: Email 10.00,
    // Storage 5.50 and Credit 3.00 give 12.5.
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
      while (keyEnum.hasMoreElements()) {
        tenant = (String) keyEnum.nextElement();
        rowObj = new ReportObject("row");
        rowObj.put(DEPARTMENT, tenant);
        Properties offerProp = (Properties) tenantProp.get(tenant);

        itr = set.iterator();
        while (itr.hasNext()) {
          String offerName = itr.next();
          String usage = offerProp.getProperty(offerName);
          if (usage == null || usage.length() == 0)
            rowObj.put(offerName, "0.00");
          else {
            rowObj.put(offerName, usage);
            double colNum = Double.parseDouble(usage);
            if (offerName.equalsIgnoreCase(CREDIT)) {
              rowTotal -= colNum;
            }
            else
              rowTotal += colNum;
          }
        }

        // Total is written with Double.toString instead of setFormat, so 12.5 appears as "12.5",
        // and a total that is not positive appears as "0.0".
        String lastcolTotal = "0.0";
        if (rowTotal > 0.0)
          lastcolTotal = Double.toString(rowTotal);

        rowObj.put("Total", lastcolTotal);
        // Every row carries the budget set name passed in, which may be null.
        rowObj.put(BUDGET, budget);
        vec.addElement(rowObj);
        // Reset so each department's total starts from zero.
        rowTotal = 0.0;
      }
    } catch (Exception e) {
      // An error stops the loop, and the rows built so far are returned.
      log.error("BuService::getAllTenantOffering()", e);
    }

    return vec;


  }

  private Iterator<ReportObject> getActualsCost(String startTime, String endTime) {
    ReportObject rObj = null;
    Vector<ReportObject> vec = null;
    try {
      // Restricts actuals to the subtree of the user's default domain; a missing entry becomes the
      // text null through String.valueOf.
      String domain = String.valueOf(b_variables.get("USER_DEFAULT_DOMAIN"));
      Vector<String> subTree = new Vector<String>();
      TenantHelper.getSubTreeTenantIDs(domain, subTree);
      StringBuffer list = new StringBuffer("");
      // Joins the ids with "', '" so that, inside the outer quotes added below, ids a and b become
      // ('a', 'b').
      for (Iterator<String> iterator = subTree.iterator(); iterator.hasNext();) {
        domain = iterator.next();
        list.append(escapeLiteral(domain.toString()));
        if (iterator.hasNext())
          list.append("', '");
      }

      StringBuffer rptOneBuff = new StringBuffer();
      String rptOneStr = hQuery.get(REPORT_ACTUAL);
      rptOneBuff.append(rptOneStr).append(startTime).append(" and tr.date_2 <= ").append(
          endTime.replaceAll("00:00:00", "23:59:59"));
      // The tenant filter is applied before grouping by parent tenant, so only costs of subtree
      // tenants are summed.
      rptOneBuff.append(" and t.tenant_id in ('").append(list).append("')");
      rptOneBuff.append(" group by t.parent_tenant_id ").append(ORDER_BY_DEPT);
      Iterator<ReportObject> rptOneItr = getReport(rptOneBuff.toString());
      vec = new Vector<ReportObject>();

      while (rptOneItr.hasNext()) {

        rObj = rptOneItr.next();
        String tenantId = rObj.getString("department");
        // A positive credit is subtracted and the total rewritten as two-decimal text: 200 minus
        // 30 gives "170.00". Rows without credit keep the database value.
        double credit = getTenantCredit(tenantId);
        if (credit > 0.0) {
          double totalCost = rObj.getDouble("total");
          double actualCost = totalCost - credit;
          rObj.put("total", setFormat(actualCost));
        }
        vec.addElement(rObj);
      }
    } catch (Exception e) {
      log.error("BuService::getActualsCost()", e);
    }
    return vec.iterator();
  }


  private Iterator<ReportObject> getVarianceReport(List<String> displayFields, String startTime,
      String endTime, String budgetName) throws Exception {

    // Pairs each department's actual cost from getActualsCost with its budget from the variance
    // query, matched by department id. The result is one row per department with Actuals, Budget,
    // Variance and Budget_Set.
    String DEPARTMENT = "Department";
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
    log.debug(" Budget_set = " + budgetName);
    rptTwoStr = hQuery.get(REPORT_VARIANCE);
    // Unlike the actuals queries, the end expression goes in unchanged, with no 23:59:59
    // substitution.
    rptTwoBuff.append(rptTwoStr).append(startTime).append(" and f.end_date <= ")
        .append(endTime);
    rptTwoBuff.append(" ");
    // Budget lines are joined to offerings and grouped by offering domain, of the named budget set
    // when one is given.
    if (budgetName != null && budgetName.length() > 0)
      rptTwoBuff.append("and s.name = '" + escapeLiteral(budgetName)
          + "' and p.item_id = ori.id and o.offering_id = ori.parent_id group by o.domain " + ORDER_BY_DEPT);
    else
      rptTwoBuff.append("and p.item_id = ori.id and o.offering_id = ori.parent_id group by o.domain ").append(ORDER_BY_DEPT);

    GrandTotal = new ReportObject("Total");
    GrandTotal.put("Department", "Total");

    try {

      // Actuals are fetched first, then all budget rows are buffered so each department can scan
      // them.
      rptOneItr = getActualsCost(startTime, endTime);

      rptTwoItr = getReport(rptTwoBuff.toString());
      while (rptTwoItr.hasNext()) {
        budgetVec.addElement(rptTwoItr.next());
      }

      Tenant sp = TenantHelper.getServiceProvider();
      sp.getTenantID();
      while (rptOneItr.hasNext()) {
        rowObj = new ReportObject("Row");
        rObj = rptOneItr.next();
        double actualCost = rObj.getDouble("total");
        String a_ctualAmount = setFormat(actualCost);
        rowObj.put(DEPARTMENT, rObj.getString("department"));
        rowObj.put(ACTUALS, a_ctualAmount);
        ReportObject budgetObj = null;
        String tenantid1 = rowObj.getString("Department");
        a_ctualTotal += actualCost;
        boolean hasBudget = false;
        // Matching uses case-sensitive equals, unlike the case-insensitive matches elsewhere; when
        // several budget rows match, the last one overwrites the columns.
        for (int i = 0; i < budgetVec.size(); i++) {
          budgetObj = budgetVec.get(i);
          String tenantid2 = budgetObj.getString("department");
          double budget = budgetObj.getDouble("budget");
          budgetTotal += budget;
          String budgetAmount = setFormat(budget);
          if (tenantid1.equals(tenantid2)) {
            rowObj.put(BUDGET, budgetAmount);
            // Variance is budget minus actual, so spending 120 against 100 gives "-20.00".
            double variance = budget - actualCost;
            String var = null;
            if (variance >= 0.0)
              var = setFormat(variance);
            else
              var = setFormat(variance);
            rowObj.put(VARIANCE, var);
            hasBudget = true;
          }
        }

        // A department with no budget row gets Budget "0.00" and a variance equal to minus its
        // actual cost: 45 gives "-45.00".
        if (!hasBudget) {
          rowObj.put(BUDGET, "0.00");
          double a_var = 0.0 - actualCost;
          String a_variance = setFormat(a_var);
          rowObj.put(VARIANCE, a_variance);
        }
        rowObj.put(BUDGET_SET, budgetName);
        rptVec.addElement(rowObj);
      }
    } catch (Exception e) {

      // An error ends the loop, and the rows built so far are still returned.
      log.error("BUSERVICE 00025 :: Failed during building row object: ###BuService: "
          + "getVarianceReport() ", e);
    }

    double a_varToatl = budgetTotal - a_ctualTotal;
    String actTotal = setFormat(a_ctualTotal);
    String budTotal = setFormat(budgetTotal);
    String varTotal = null;
    varTotal = setFormat(a_varToatl);

    GrandTotal.put(ACTUALS, actTotal);
    GrandTotal.put(BUDGET, budTotal);
    GrandTotal.put(VARIANCE, varTotal);

    return rptVec.iterator();

  }


  private Iterator<ReportObject> getServiceUsageReport(List<String> displayFields, String tenantId,
      String startTime, String endTime, String BudgetName) throws Exception {
    // Builds one row per offering that has actual cost under the tenant: budget from the named
    // budget set in the tenant's domain, actual cost from child tenants. Offerings with a budget
    // but no actual cost produce no row.
    String SERVICE = "Service";
    String BUDGET = "Budget";
    String ACTUALS = "Actuals";
    String VARIANCE = "Variance";
    String OFFERING_TYPE = "Offering_Type";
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

    log.debug(" Budget_set = " + BudgetName);
    rptOneStr = hQuery.get(REPORT_SERVICE1);
    rptTwoStr = hQuery.get(REPORT_SERVICE2);
    // The budget query gets the same end-of-day substitution as the actuals query; a null
    // BudgetName is written into it as the text null.
    rptBuff1.append(rptOneStr).append("'").append(escapeLiteral(tenantId)).append(
        "' and f.start_date >= ").append(startTime);
    rptBuff1.append(" and f.end_date <= ").append(endTime.replaceAll("00:00:00", "23:59:59")).append(
        " and s.name='");
    rptBuff1.append(escapeLiteral(BudgetName)).append("' group by offering_name order by offering_name");

    rptBuff2.append(rptTwoStr).append("'").append(escapeLiteral(tenantId)).append("' and tr.date_1 >= ")
        .append(startTime);
    rptBuff2.append(" and tr.date_2 <= ").append(endTime.replaceAll("00:00:00", "23:59:59")).append(
        " ");
    rptBuff2.append("group by o.offering_name").append(" order by o.offering_name");

    GrandTotal = new ReportObject("Total");

    try {

      // Both queries run before any row is built, and the budget rows are buffered for repeated
      // scans.
      rptItr1 = getReport(rptBuff1.toString());
      rptItr2 = getReport(rptBuff2.toString());

      while (rptItr1.hasNext()) {
        budgetVec.addElement(rptItr1.next());
      }

      while (rptItr2.hasNext()) {
        rowObj = new ReportObject("Row");
        rObj = rptItr2.next();
        // get actual cost from row object
        double actualCost = rObj.getDouble("actual");
        a_ctualTotal += actualCost;
        setFormat(actualCost);
        String offering = rObj.getString("service");
        rowObj.put(SERVICE, offering);
        rowObj.put(ACTUALS, setFormat(actualCost));
        ReportObject budgetObj = null;
        String resourceName1 = offering;
        boolean hasBudget = false;
        for (int i = 0; i < budgetVec.size(); i++) {
          budgetObj = budgetVec.get(i);
          String resourceName2 = budgetObj.getString("service");
          // Offering names are matched ignoring case, and the first match wins because of the
          // break.
          if (resourceName1.equalsIgnoreCase(resourceName2)) {
            double budget = budgetObj.getDouble("budget");
            budgetTotal += budget;
            String budgetAmount = setFormat(budget);
            rowObj.put(BUDGET, budgetAmount);
            double variance = budget - actualCost;
            String var = null;
            if (variance >= 0.0)
              var = setFormat(variance);
            else
              var = setFormat(variance);

            rowObj.put(VARIANCE, var);
            hasBudget = true;
            break;
          }
        }

        // With no budget, Budget is "0.00" and Variance is minus the actual cost.
        if (!hasBudget) {
          rowObj.put(BUDGET, "0.00");
          double a_var = 0.0 - actualCost;
          String a_variance = setFormat(a_var);
          rowObj.put(VARIANCE, a_variance);
        }

        // Tenant_ID and Offering_Type travel with each row so that a follow-up metric or user
        // report can be requested for it. Each row runs one extra isOfferingApplication query.
        rowObj.put("Tenant_ID", tenantId);
        if (isOfferingApplication(offering))
          rowObj.put(OFFERING_TYPE, "Application");
        else
          rowObj.put(OFFERING_TYPE, "Not_App");

        rptVec.addElement(rowObj);
      }
    } catch (Exception e) {

      log.error("BUSERVICE 00025 :: Failed during building row object: ###BuService: "
          + "getServiceUsageReport() ", e);
    }
    double a_varTotal = budgetTotal - a_ctualTotal;
    String actTotal = setFormat(a_ctualTotal);
    String budTotal = setFormat(budgetTotal);
    String varTotal = null;
    varTotal = setFormat(a_varTotal);
    GrandTotal.put(ACTUALS, actTotal);
    GrandTotal.put(BUDGET, budTotal);
    GrandTotal.put(VARIANCE, varTotal);
    return rptVec.iterator();
  }


  /**
   * Lists the rate plan names included in the named offering. It uses the shared CommonDB handle
   * directly rather than getReport, and logs errors instead of throwing them, so a failure yields
   * a shorter list, or null if it happens before the list is created.
   */
  private ArrayList<String> getRatePlanName(String offeringName) throws Exception {
    CommonDB db = null;
    StringBuffer buff = null;
    ArrayList<String> list = null;

    try {
      buff = new StringBuffer();
      buff
          .append(
              "select r.rate_plan_name from usm_offering o, usm_rate_plan r, usm_offering_rplan_inclusion i ")
          .append("where o.offering_id = i.parent_id and i.child_id = r.rate_plan_id ").append(
              "and o.offering_name = '").append(escapeLiteral(offeringName)).append("'");
      db = CommonDB.getDB();
      list = new ArrayList<String>();
      Iterator<IDataObject> itr = db.executeQuery(buff.toString());
      while (itr.hasNext()) {
        DBObject Obj = (DBObject) itr.next();
        list.add(Obj.getString("rate_plan_name"));
      }


    } catch (Exception e) {

      log.error("BUSERVICE 00041 :: Failed in getting rate_plan_name: ###BuService::"
          + "getRatePlanName() ", e);
    }

    return list;

  }

  /**
   * Returns true when the named offering includes at least one rate definition of item type 4.
   * Only the presence of a row is tested, and any error gives false.
   */
  private boolean isOfferingApplication(String offeringName) throws Exception {
    StringBuffer buff = null;
    CommonDB db = null;
    try {
      buff = new StringBuffer();
      buff.append("select * from usm_offering o, usm_offering_ratedef_inclusion i, "
          + "usm_rate_definition d ").append(
          "where o.offering_id = i.parent_id and i.child_id = ").append(
          " d.item_id and d.item_type = 4 ").append("and o.offering_name = '").append(escapeLiteral(offeringName))
          .append("'");
      db = CommonDB.getDB();
      log.trace("");
      Iterator<IDataObject> itr = db.executeQuery(buff.toString());
      log.trace("");
      if (itr.hasNext() != true)
        return false;
      else
        return true;

    } catch (Exception e) {

      log.error("Exception occured in BuService::isOfferingApplication()", e);
      return false;
    }


  }

  /**
   * if the offering has no metric, then return a report which its service item is rate name,
   * quantity is usage, rate is rate, and cost is cost
   */
  private Iterator<ReportObject> getRateUsageReport(List<String> displayFields, String tenantId,
      String offeringName, String startTime, String endTime) throws Exception {
    // The column names also become displayFields, which is cleared and refilled in this order.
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

    log.trace("offering = " + offeringName);
    if (displayFields.size() > 0)
      displayFields.clear();

    displayFields.add("Service Item");
    displayFields.add("Quantity");
    displayFields.add("Rate");
    displayFields.add("Cost");

    ratePlanNameList = getRatePlanName(offeringName);

    try {

      // Runs one query per rate plan and appends rows in plan order, so one metric under two plans
      // yields two rows.
      for (int i = 0; i < ratePlanNameList.size(); i++) {
        rptStr = hQuery.get(REPORT_NO_METRIC);
        String rateplanName = ratePlanNameList.get(i);
        rptBuff = new StringBuffer();
        rptBuff.append(rptStr).append("'").append(escapeLiteral(tenantId)).append("' and r.rate_plan_name = '");
        rptBuff.append(escapeLiteral(rateplanName)).append("' and tr.date_1 >= ").append(startTime).append(
            " and tr.date_2 <= ");
        // The end expression is used unchanged, with no 23:59:59 substitution.
        rptBuff.append(endTime).append(" ").append(GROUP_BY_RATE);
        rptItr = getReport(rptBuff.toString());
        rptBuff = null;
        while (rptItr.hasNext()) {
          rowObj = new ReportObject("Row");
          rObj = rptItr.next();
          String metricName = rObj.getString("metric");
          log.debug("metricname = " + metricName);

          // Rows without an item name are skipped and add nothing to the total.
          if (metricName == null || metricName.length() == 0)
            continue;

          rowObj.put(SERVICE_ITEM, metricName);
          rowObj.put(QUANTITY, rObj.getString("quantity"));

          // The rate label joins the raw rate text and the item name, for example "0.25/GB".
          String rate = rObj.getString("rate") + "/" + metricName;
          rowObj.put(RATE, rate);
          // Cost is recomputed as quantity times rate, not read from transactions: 40 at 0.25
          // gives "10.00".
          double cost = rObj.getDouble("quantity") * rObj.getDouble("rate");
          TotalCost += cost;
          String metricCost = setFormat(cost);
          rowObj.put(COST, metricCost);
          // Tenant_ID and Service_Name let a row lead to the per-user report for the same tenant
          // and offering.
          rowObj.put("Tenant_ID", tenantId);
          rowObj.put("Service_Name", offeringName);
          rptVec.addElement(rowObj);
        }
      }

    } catch (Exception e) {

      log.error("BUSERVICE 00031 :: Failed during building row object: ###BuService: "
          + "getMetricUsageReport() ", e);
    }

    totalObj = new ReportObject("total");
    totalObj.put(SERVICE_ITEM, "Total");
    totalObj.put(QUANTITY, "");
    totalObj.put(RATE, "");
    String Total = setFormat(TotalCost);
    totalObj.put(COST, Total);
    return rptVec.iterator();

  }

  private Iterator<ReportObject> getMetricUsageReport(List<String> displayFields, String tenantId,
      String offeringName, String startTime, String endTime, String Offering_Type) throws Exception {
    // Offerings that are not applications are handed to getRateUsageReport. Applications are
    // reported per metric category with the same columns, cost rule and per-plan loop.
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

    isAPP = isOfferingApplication(offeringName);

    log.debug("offering = " + offeringName);
    if (isAPP != true) {
      rptItr = getRateUsageReport(displayFields, tenantId, offeringName, startTime, endTime);
      return rptItr;
    } else {
      if (displayFields.size() > 0)
        displayFields.clear();

      displayFields.add("Service Item");
      displayFields.add("Quantity");
      displayFields.add("Rate");
      displayFields.add("Cost");

      ratePlanNameList = getRatePlanName(offeringName);

      try {

        for (int i = 0; i < ratePlanNameList.size(); i++) {
          rptStr = hQuery.get(REPORT_METRIC);
          String rateplanName = ratePlanNameList.get(i);
          rptBuff = new StringBuffer();
          rptBuff.append(rptStr).append("'").append(escapeLiteral(tenantId)).append("' and r.rate_plan_name = '");
          rptBuff.append(escapeLiteral(rateplanName)).append("' and tr.date_1 >= ").append(startTime).append(
              " and tr.date_2 <= ");
          // Grouped by category and rate, so a metric whose rate differs between plans or
          // definitions appears once per rate.
          rptBuff.append(endTime).append(" ").append(GROUP_BY_METRIC_RATE);

          rptItr = getReport(rptBuff.toString());
          rptBuff = null;
          while (rptItr.hasNext()) {
            rowObj = new ReportObject("Row");
            rObj = rptItr.next();
            String metricName = rObj.getString("metric");
            if (metricName == null || metricName.length() == 0)
              continue;
            rowObj.put(SERVICE_ITEM, metricName);
            rowObj.put(QUANTITY, rObj.getString("quantity"));
            // The rate label uses the metric name, for example "0.25/GB", like the rate-item
            // report.
            String rate = rObj.getString("rate") + "/" + rObj.getString("metric");
            rowObj.put(RATE, rate);
            // Cost is quantity times the rate-definition rate; the running total covers only rows
            // that have a name.
            double cost = rObj.getDouble("quantity") * rObj.getDouble("rate");
            TotalCost += cost;

            String metricCost = setFormat(cost);
            rowObj.put(COST, metricCost);
            rowObj.put("Tenant_ID", tenantId);
            rowObj.put("Service_Name", offeringName);
            rptVec.addElement(rowObj);
          }
        }

      } catch (Exception e) {

        log.error("BUSERVICE 00031 :: Failed during building row object: ###BuService: "
            + "getMetricUsageReport() ", e);
      }
    }
    totalObj = new ReportObject("total");
    totalObj.put(SERVICE_ITEM, "Total");
    totalObj.put(QUANTITY, "");
    totalObj.put(RATE, "");
    String Total = setFormat(TotalCost);
    totalObj.put(COST, Total);
    return rptVec.iterator();
  }


  private Iterator<ReportObject> getUsersUsageReport(List<String> displayFields, String tenantId,
      String rateName, String unitMetric, String startTime, String endTime) throws Exception {
    // Builds one row per user, unit type and unit cost for one tenant's offering, with usage net
    // of credits and cost net of type 0 charges.
    String USER = "Users";
    String RATE = "Rate";
    String COST = "Cost";
    String USERID = "user_id";
    // The usage header carries the unit metric, so "Hour" gives "Usage Over/Hour" and a null
    // metric gives "Usage Over/null"; rows use the same string as their key.
    String USAGE = "Usage Over/" + unitMetric;
    StringBuffer rptBuff = new StringBuffer();
    Vector<ReportObject> userVec = new Vector<ReportObject>();
    Iterator<ReportObject> userItr = null;
    ReportObject rowObj = null;
    ReportObject userObj = null;
    String rptQuery = null;
    rptQuery = hQuery.get(REPORT_USER);
    log.debug("ratename = " + rateName);
    log.debug("usage = " + USAGE);
    // The tenant id fills the open quote that ends report_user, and the offering name and dates
    // follow it.
    rptBuff.append(rptQuery).append(escapeLiteral(tenantId)).append("' and o.offering_name = '");
    rptBuff.append(escapeLiteral(rateName));
    rptBuff.append("' and tr.date_1 >= ").append(startTime).append(" and tr.date_2 <= ");
    rptBuff.append(endTime).append(" ").append(GROUP_BY_USER_TYPE_COST);

    if (displayFields.size() > 0)
      displayFields.clear();

    displayFields.add("Users");
    displayFields.add("Rate");
    displayFields.add(USAGE);
    displayFields.add("Cost");


    try {
      userItr = getReport(rptBuff.toString());
      while (userItr.hasNext()) {
        rowObj = new ReportObject("Row");
        userObj = userItr.next();
        String userId = userObj.getString(USERID);
        String userName = null;
        // Drops everything from the first @, so "ab@host" shows as "ab"; an id starting with @ is
        // kept whole because the index must be above 0.
        if (userId.indexOf('@') > 0)
          userName = userId.substring(0, userId.indexOf('@'));
        else
          userName = userId;
        rowObj.put(USER, userName);
        double rate = userObj.getDouble("rate");
        String a_rate = setFormat(rate);
        rowObj.put(RATE, a_rate);
        // Credit is subtracted from usage, and the result is written with Double.toString, so 12
        // minus 2 shows as "10.0".
        double usage = userObj.getDouble("usage") - userObj.getDouble("credit");
        String used = Double.toString(usage);
        rowObj.put(USAGE, used);
        // Cost comes from the query's net expression: type 1 charges minus type 0 amounts.
        double cost = userObj.getDouble("cost");
        String a_cost = setFormat(cost);
        rowObj.put(COST, a_cost);
        rowObj.put("Tenant_ID", tenantId);
        rowObj.put("Service_Name", rateName);
        userVec.addElement(rowObj);
      }


    } catch (Exception e) {

      log.error("BUSERVICE 00041 :: Failed during building row object: ###BuService: "
          + "getUserUsageReport() ", e);
    }


    log.trace("****");

    return userVec.iterator();
  }


  /**
   * Returns a Java iterator over the constructed report, with each element of the iterator being a
   * Map of the column names and values.
   */
  @Override
  public Iterator<Map<String, Object>> getRows(List<String> displayFields, int nBucketSize,
      int nBucketNumber) throws Exception {

    // Report type names are compared ignoring case against the Business_Report variable.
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

    // Business_Report must be set; equalsIgnoreCase is called on it directly and a missing value
    // throws NullPointerException.
    String reportType = (String) b_variables.get(BUSINESS_REPORT);

    // Only the single-tenant reports read Tenant_ID, and the metric and user reports also read
    // Service_Name and Unit_Metric.
    if (reportType.equalsIgnoreCase(SERVICE_USAGE))
      tenantId = (String) b_variables.get(BUSINESS_UNIT);
    if (reportType.equalsIgnoreCase(METRIC_USAGE)) {
      tenantId = (String) b_variables.get(BUSINESS_UNIT);
      serviceName = (String) b_variables.get(SERVICE_NAME);
    }
    if (reportType.equalsIgnoreCase(USER_USAGE)) {
      tenantId = (String) b_variables.get(BUSINESS_UNIT);
      serviceName = (String) b_variables.get(SERVICE_NAME);
      unitMetric = (String) b_variables.get(UNIT_METRIC);
    }

    String startTime = (String) b_variables.get(START_TIME);
    String endTime = (String) b_variables.get(END_TIME);
    String Budget = (String) b_variables.get(BUDGET);

    // A range is used only when both values are longer than one character; otherwise the current
    // month from getCurrentPeriod is used.
    if (startTime != null && startTime.length() > 1 && endTime != null && endTime.length() > 1) {
      inputTimeVec = getCurrentPeriod(startTime, endTime);
      startOfFiscalPeriod = inputTimeVec.get(0);
      endOfFiscalPeriod = inputTimeVec.get(1);
    } else {
      defaultTimeVec = getCurrentPeriod(null, null);
      startOfFiscalPeriod = defaultTimeVec.get(0);
      endOfFiscalPeriod = defaultTimeVec.get(1);
    }

    // An unknown report type leaves itr null, and the loop below returns an empty iterator.
    if (reportType.equalsIgnoreCase(ACTUAL_BY_DEPT)) {
      itr = getActualReport(displayFields, startOfFiscalPeriod, endOfFiscalPeriod, Budget);
    } else if (reportType.equalsIgnoreCase(VARIANCE_BY_DEPT)) {
      itr = getVarianceReport(displayFields, startOfFiscalPeriod, endOfFiscalPeriod, Budget);
    } else if (reportType.equalsIgnoreCase(SERVICE_USAGE)) {
      itr = getServiceUsageReport(displayFields, tenantId, startOfFiscalPeriod, endOfFiscalPeriod,
          Budget);
    } else if (reportType.equalsIgnoreCase(METRIC_USAGE)) {
      // The metric report receives null for the offering type.
      itr = getMetricUsageReport(displayFields, tenantId, serviceName, startOfFiscalPeriod,
          endOfFiscalPeriod, null);
    } else if (reportType.equalsIgnoreCase(USER_USAGE)) {
      itr = getUsersUsageReport(displayFields, tenantId, serviceName, unitMetric, startOfFiscalPeriod,
          endOfFiscalPeriod);
    }

    // Each ReportObject is converted with toMap into the column-to-value map the plugin interface
    // returns.
    List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
    while (itr != null && itr.hasNext()) {
      results.add(itr.next().toMap());
    }

    return results.iterator();
  }

  private String setFormat(double d) {

    // Uses the default locale's number format without grouping and with exactly two fraction
    // digits, so 1234.5 becomes "1234.50" where the locale's separator is a dot. NumberFormat
    // rounds half-even by default, so 0.125 becomes "0.12".
    NumberFormat nf = NumberFormat.getNumberInstance();
    nf.setGroupingUsed(false);

    nf.setMaximumFractionDigits(2);
    nf.setMinimumFractionDigits(2);

    return String.valueOf(nf.format(d));
  }

  private static String escapeLiteral(String value) {
    // Doubles each single quote so the value can sit inside a quoted SQL literal: a'b becomes
    // a''b. Null passes through as null.
    return value == null ? null : value.replace("'", "''");
  }

  private Vector<String> getCurrentPeriod(String startTime, String endTime) throws Exception {
    // Returns two database date expressions, start and then end, built by CommonDB.getQueryExpr.
    Vector<String> dateVec = new Vector<String>();
    String startOfcurentPeriod = null;
    String endOfCurrentPeriod = null;

    int year = 0;
    int month = 0;


    // Without both inputs, the period is the current month in b_timeZone, from day 1 at 00:00:00
    // to the last day at 23:59:59. The month is not zero-padded, so February starts with "2/01/".
    if (startTime == null || endTime == null) {
      CADate time = new CADate(b_timeZone);
      year = time.get(Calendar.YEAR);
      month = time.get(Calendar.MONTH) + 1;

      startOfcurentPeriod = Integer.toString(month) + "/01/" + Integer.toString(year)
          + " 00:00:00";
      endOfCurrentPeriod = Integer.toString(month) + "/" + time.getCalendar().getActualMaximum(Calendar.DAY_OF_MONTH)
          + "/" + Integer.toString(year) + " 23:59:59";

    } else {
      startOfcurentPeriod = startTime;
      endOfCurrentPeriod = endTime;
    }

    log.debug(" startOfcurentPeriod = " + startOfcurentPeriod);
    log.debug(" endOfCurrentPeriod = " + endOfCurrentPeriod);

    // a date without a time part gets midnight appended
    if (startOfcurentPeriod.length() <= 12)
      startOfcurentPeriod = startOfcurentPeriod + " 00:00:00";
    if (endOfCurrentPeriod.length() <= 12)
      endOfCurrentPeriod = endOfCurrentPeriod + " 00:00:00";
    // Both strings are parsed as GMT, even when the default month was worked out in b_timeZone.
    CADate startOfYear = new CADate(startOfcurentPeriod, "MM/dd/yyyy HH:mm:ss", CADate.GMT);
    CADate endOfYear = new CADate(endOfCurrentPeriod, "MM/dd/yyyy HH:mm:ss", CADate.GMT);

    String startOfFiscalPeriod = null;
    String endOfOfFiscalPeriod = null;


    try {
      CommonDB db = CommonDB.getDB();
      startOfFiscalPeriod = db.getQueryExpr(startOfYear);
      endOfOfFiscalPeriod = db.getQueryExpr(endOfYear);
      dateVec.addElement(startOfFiscalPeriod);
      dateVec.addElement(endOfOfFiscalPeriod);

    } catch (Exception e) {
      log.error(" db  creating curernt year failed", e);
    }
    return dateVec;
  }

  /**
   * Appends a zero row for each tenant in usm_tenant that is not already a Department in vec,
   * comparing ids ignoring case. With header [Department, Email, Total], a new tenant's row gets
   * Department set to its id and "0.00" under Email and Total.
   */
  private void addRestTenants(Vector<ReportObject> vec, List<String> header) throws Exception {
    Iterator<ReportObject> itr = null;
    ReportObject rObj = null;
    ReportObject rowObj = null;
    String query = "select tenant_id from usm_tenant";
    itr = getReport(query);

    // The check scans only the rows present on entry, not the rows this loop adds.
    Vector<ReportObject> clonedVec = (Vector<ReportObject>) vec.clone();

    while (itr.hasNext()) {
      rObj = itr.next();
      boolean addTenant = true;
      for (int i = 0; i < clonedVec.size(); i++) {

        rowObj = clonedVec.get(i);
        if (rObj.getString("tenant_id").equalsIgnoreCase(rowObj.getString("Department"))) {
          addTenant = false;
          break;
        }
      }

      if (addTenant) {
        ReportObject Obj = new ReportObject("row");
        Obj.put("Department", rObj.getString("tenant_id"));
        // Starts at index 1 to skip the Department header, which already holds the tenant id.
        for (int j = 1; j < header.size(); j++) {
          Obj.put(header.get(j), "0.00");
        }
        vec.addElement(Obj);
      }
    }
    log.debug("Finishing adding tenants");

  }

  /**
   * Returns the number of rows built by the last department actuals report.
   */
  @Override
  public int getTotalRowCount() {
    // Stays 0 until the first actuals report, and keeps its last value while other report types
    // run.
    return b_totalRows;
  }

}
