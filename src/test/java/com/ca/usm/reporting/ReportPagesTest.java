/*
 * Exercises report features through their page nodes. page() posts a request for an icguinode node
 * with b2b=yes and an Args vector on the shared spadmin session, and xpath() reads single
 * normalised values back from the document. Setup runs in a fixed order: a variable where one is
 * needed, then a data object, then a data view on it. Each save answers 1 in //info/result, and
 * the view's id is then found by name in the view list. Other tests seed tables directly through
 * CommonDB, committing and freeing the handle, and call report plugins through rows() or
 * ReportData.ParseForVariables.
 */
package com.ca.usm.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.producer.DocumentGenerator;
import com.ca.usm.producer.DomProcessor;
import com.ca.usm.producer.Parameters;
import com.ca.usm.producer.WPFEngine;
import com.ca.usm.reporting.Plugins.BuTenantService;
import com.ca.usm.reporting.Plugins.RequestFulfillmentReport;
import com.ca.usm.system.WebTestSupport;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.xpath.XPathFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Reports from their pages: a data object with a variable, a data view on it, a run with
 * paging, sort and a column function, the message for a data view that does not exist, the data
 * view published to the portal's templates and opened from its link, and the owner set by ReportCmd's
 * setPermissions.
 */
public class ReportPagesTest {

	/**
	 * Signed in once in signIn and reused by every page call.
	 */
	private static HttpSession session;

	@BeforeClass
	public static void signIn() throws Exception {
		WebTestSupport.createDatabase();
		session = WebTestSupport.session();
		DomProcessor.initialize(WPFEngine.getInstance());
		assertTrue(WPFEngine.getInstance().authenticateUser(
				WebTestSupport.request("POST", session, "username", "spadmin", "pass", "spadmin"), session));
	}

	/**
	 * Builds the node's document on the shared session. The args replace any Args parameter with a
	 * Vector in the order given, which is why the saves below pass fixed-size arrays by position.
	 */
	static Document page(String node, Object... args) throws Exception {
		HttpServletRequest request = WebTestSupport.request("POST", session, "Node", "icguinode." + node, "b2b", "yes");
		Properties props = new Parameters(request).getParameters();
		props.put("Args", new Vector<Object>(Arrays.asList(args)));
		return new DocumentGenerator(WPFEngine.getInstance(), request, props).generateDocument();
	}

	/**
	 * Wraps the path in normalize-space. A missing node gives an empty string, a node-set gives
	 * the trimmed text of its first node, and a count() expression comes back as a plain number
	 * such as 1.
	 */
	static String xpath(Document doc, String path) throws Exception {
		return XPathFactory.newInstance().newXPath().evaluate("normalize-space(" + path + ")", doc);
	}

	@Test
	public void dataViewRunsWithPagingSortAndFunctions() throws Exception {
		// Saves the Integer variable NODETYPE, which the data object's query below refers to as
		// %NODETYPE%.
		page("rptvarsave", "0", "", "NODETYPE", "ACTIVE", "", "Integer", "5", "Type", "", "");
		// The data-object save takes 43 slots, with unused ones sent as empty strings. Slot 10
		// holds the SQL, slot 14 the column list and slot 15 the variable name.
		String[] data = new String[43];
		Arrays.fill(data, "");
		data[0] = "0"; data[1] = "rptnodes"; data[2] = "Report nodes"; data[4] = "ACTIVE"; data[5] = "query"; data[7] = "mdb";
		// The run below supplies NODETYPE:5, so the query selects the rpt nodes whose content_type
		// is 5.
		data[10] = "select guinode_id, content_type from usm_guinode where guinode_id like 'rpt%' and content_type = %NODETYPE%";
		data[14] = "guinode_id,content_type"; data[15] = "NODETYPE"; data[23] = "query"; data[24] = "0";
		data[29] = "0"; data[34] = "0"; data[40] = "0"; data[41] = "0"; data[42] = "0";
		assertEquals("1", xpath(page("rptdatasave", (Object[]) data), "//info/result"));
		// The view save takes 37 slots. Slot 7 names the data object, slot 15 holds the columns
		// joined by !, and slot 16 holds 4, which matches the bucket size of 4 that the run
		// reports.
		String[] view = new String[37];
		Arrays.fill(view, "");
		view[0] = "1"; view[2] = "Report nodes"; view[3] = "ACTIVE"; view[7] = "rptnodes"; view[15] = "guinode_id!content_type";
		view[16] = "4"; view[32] = "0"; view[36] = "false";
		assertEquals("1", xpath(page("rptviewsave", (Object[]) view), "//info/result"));
		// The new view's id is found by name in the list with no folder filter.
		String viewId = xpath(page("rptviewlist", ""), "//usm_report_dataview[name='Report nodes']/report_dataview_id");

		// The run passes the variables NODETYPE:5, the view id, 2 as the page, the column
		// functions content_type^SUM:Yes~COUNT:Yes, and guinode_id as the sort column. With 4 rows
		// per page, page 2 starts at row (2 − 1) × 4 + 1 = 5, and the first id must compare
		// greater than the second.
		Document run = page("rptrun", "", "NODETYPE:5", "", viewId, "", "2", "", "", "content_type^SUM:Yes~COUNT:Yes",
				"", "", "", "", "", "false", "guinode_id");
		// More than 8 matches are needed so that page 2, rows 5 to 8, is full.
		int total = Integer.parseInt(xpath(run, "//iccount/totalcount"));
		assertTrue(total > 8);
		assertEquals("4", xpath(run, "//iccount/bucketsize"));
		assertEquals("5", xpath(run, "//iccount/startcount"));
		String first = xpath(run, "(//guinode_id)[1]"), second = xpath(run, "(//guinode_id)[2]");
		assertTrue(first + " after " + second, first.compareTo(second) > 0);
		// The page functions cover only the 4 rows shown: COUNT is 4.00, and SUM of content_type
		// is 4 × 5 = 20.00, both with two decimals.
		assertEquals("4.00", xpath(run, "//page_functions/field/COUNT"));
		assertEquals("20.00", xpath(run, "//page_functions/field/SUM"));

		// An unknown view id in the first slot yields a result message in //info/resultmsg, not a
		// failure of the page.
		assertEquals("Report Data View with Id=nosuchview not found",
				xpath(page("rptrun", "nosuchview", ""), "//info/resultmsg"));

		// Publishing with portal:yes files the view under the icanreports template folder. Its
		// link carries AutoRun=Yes, which is why the view opened below already carries counts.
		page("rptviewpublish", viewId, "portal:yes");
		Document library = page("pa_libraryfolder", "icanreports");
		assertEquals("Report nodes", xpath(library, "//usm_portal_template[portal_template_parent_id='icanreports']/name"));
		assertEquals("icguinode.reportsgenericdataviewedit", xpath(library, "//usm_portal_template[name='Report nodes']/guinode_id"));
		assertEquals("Args=" + viewId + "&AutoRun=Yes", xpath(library, "//usm_portal_template[name='Report nodes']/params"));
		// Opening the view from its link runs it from the first page: the total is the same as
		// before, the end count is 4, and the ids start with rpt because the query itself filters
		// on that prefix.
		Document opened = page("reportsgenericdataviewedit", viewId);
		assertEquals(String.valueOf(total), xpath(opened, "//iccount/totalcount"));
		assertEquals("4", xpath(opened, "//iccount/endcount"));
		assertTrue(xpath(opened, "(//guinode_id)[1]").startsWith("rpt"));

		// Passing CERT-usm as the owner argument changes the view's stored owner, which is read
		// back through ReportDataView.
		ReportUtil.setPermissions("spadmin", "icreportdataview", viewId, "", "CERT-usm", "true");
		assertEquals("CERT-usm", ReportDataView.getReportDataView(viewId).getOwner());
	}

	@Test
	public void dataViewsAreListedByFolder() throws Exception {
		// The same setup as the first test, this time with a plain query and no variable.
		String[] data = new String[43];
		Arrays.fill(data, "");
		data[0] = "0"; data[1] = "rptfiled"; data[2] = "Filed nodes"; data[4] = "ACTIVE"; data[5] = "query"; data[7] = "mdb";
		data[10] = "select guinode_id from usm_guinode"; data[14] = "guinode_id"; data[23] = "query"; data[24] = "0";
		data[29] = "0"; data[34] = "0"; data[40] = "0"; data[41] = "0"; data[42] = "0";
		assertEquals("1", xpath(page("rptdatasave", (Object[]) data), "//info/result"));
		String[] view = new String[37];
		Arrays.fill(view, "");
		view[0] = "1"; view[2] = "Filed view"; view[3] = "ACTIVE"; view[7] = "rptfiled"; view[15] = "guinode_id";
		// Slot 29 places the view in the folder filed.
		view[16] = "4"; view[29] = "filed"; view[32] = "0"; view[36] = "false";
		assertEquals("1", xpath(page("rptviewsave", (Object[]) view), "//info/result"));
		// The list's argument filters by folder: filed lists the view once, and other does not
		// list it.
		assertEquals("1", xpath(page("rptviewlist", "filed"), "count(//usm_report_dataview[name='Filed view'])"));
		assertEquals("0", xpath(page("rptviewlist", "other"), "count(//usm_report_dataview[name='Filed view'])"));
	}

	@Test
	public void serviceCIAssociationsArePaged() throws Exception {
		// Seeds one family and one class with id 20001, then three owned resources, host1 to
		// host3, each with a distinct UUID whose last byte is the loop counter and each linked to
		// offering 20001.
		CommonDB db = CommonDB.getDB();
		db.executeUpdate("insert into ca_resource_family (id, name) values (20001, 'Server')");
		db.executeUpdate("insert into ca_resource_class (id, name) values (20001, 'Unix')");
		for (int i = 1; i <= 3; i++) {
			byte[] uuid = new byte[16];
			uuid[15] = (byte) i;
			db.executeUpdate("insert into ca_owned_resource (own_resource_uuid, resource_class, resource_family, resource_name)"
					+ " values (?, '20001', '20001', ?)", uuid, "host" + i);
			db.executeUpdate("insert into usm_link_offering_ci (offering_id, ci_uuid) values (20001, ?)", uuid);
		}
		// The rows are committed before the pages run, then the handle is released.
		db.commit();
		CommonDB.freeDB();

		String[] data = new String[43];
		Arrays.fill(data, "");
		// A function data object: slots 5 and 23 say function, and slot 10 names the plugin class
		// instead of holding SQL.
		data[0] = "0"; data[1] = "rptcis"; data[2] = "Service CIs"; data[4] = "ACTIVE"; data[5] = "function"; data[7] = "mdb";
		data[10] = "com.ca.usm.reporting.Plugins.ServiceCIAssociationReport"; data[14] = "resource_name"; data[23] = "function";
		data[24] = "0"; data[29] = "0"; data[34] = "0"; data[40] = "0"; data[41] = "0"; data[42] = "0";
		assertEquals("1", xpath(page("rptdatasave", (Object[]) data), "//info/result"));
		String[] view = new String[37];
		Arrays.fill(view, "");
		view[0] = "1"; view[2] = "Service CIs"; view[3] = "ACTIVE"; view[7] = "rptcis"; view[15] = "resource_name";
		// Slot 16 set to 2 gives two rows per page.
		view[16] = "2"; view[32] = "0"; view[36] = "false";
		assertEquals("1", xpath(page("rptviewsave", (Object[]) view), "//info/result"));
		String viewId = xpath(page("rptviewlist", ""), "//usm_report_dataview[name='Service CIs']/report_dataview_id");

		// Page 1 of the run for _domain_path ServiceProvider reports all 3 rows in totalcount but
		// shows only 2 of them.
		Document run = page("rptrun", "", "_domain_path:ServiceProvider", "", viewId, "", "1", "", "", "");
		assertEquals("3", xpath(run, "//iccount/totalcount"));
		assertEquals("2", xpath(run, "count(//resource_name)"));
		// Page 2 skips (2 − 1) × 2 = 2 rows and so shows the remaining 1 of 3.
		assertEquals("1", xpath(page("rptrun", "", "_domain_path:ServiceProvider", "", viewId, "", "2", "", "", "resource_name^COUNT:Yes"),
				"count(//resource_name)"));
	}

	/**
	 * Takes vars as name and value pairs, so its length must be even; an odd count reads past the
	 * end of the array. The plugin is then initialised, given GMT and the variables in that order,
	 * and asked for rows with an empty column vector.
	 */
	static Iterator<Map<String, Object>> rows(IReportPlugin plugin, String... vars) throws Exception {
		Map<String, Object> variables = new HashMap<String, Object>();
		for (int i = 0; i < vars.length; i += 2)
			variables.put(vars[i], vars[i + 1]);
		plugin.initialize();
		// A fixed GMT zone keeps the computed durations from depending on the machine's zone.
		plugin.setTimeZone(TimeZone.getTimeZone("GMT"));
		plugin.setVariables(variables);
		return plugin.getRows(new Vector<String>(), -1, 1);
	}

	@Test
	public void fulfilmentTimesLongerThan24DaysAreKept() throws Exception {
		CommonDB db = CommonDB.getDB();
		// Two status rows for request -1 on subscription detail 20001, at statuses 200 and 999,
		// fed by the ranges argument 200-999 below.
		String status = "insert into usm_request_status (request_status_id, request_id, status, status_date, subscription_detail_id)"
				+ " values (?, -1, ?, ?, 20001)";
		// The two timestamps are 30 days apart: 30 × 86,400,000 = 2,592,000,000 ms, above the int
		// maximum of 2,147,483,647 ms, which is about 24.8 days.
		db.executeUpdate(status, 30001, 200, Timestamp.valueOf("2026-01-01 00:00:00"));
		db.executeUpdate(status, 30002, 999, Timestamp.valueOf("2026-01-31 00:00:00"));
		db.commit();
		CommonDB.freeDB();

		// The first call reads the average column status_time_avg_1 and the second the per-request
		// column status_time_1; both must show the span as 30 days 00:00.
		Map<String, Object> avg = rows(new RequestFulfillmentReport(), "TYPE_ID", "2", "OFFERING_ID", "20001",
				"STATUS_RANGES", "200-999").next();
		assertEquals("30 days 00:00", avg.get("status_time_avg_1"));
		// REQUEST_ID is passed with surrounding spaces, yet the request -1 must still be found.
		Map<String, Object> item = rows(new RequestFulfillmentReport(), "TYPE_ID", "1", "REQUEST_ID", " -1 ",
				"STATUS_RANGES", "200-999").next();
		assertEquals("30 days 00:00", item.get("status_time_1"));
	}

	@Test
	public void varianceByDepartmentWithoutBudgetSetHasTheBudget() throws Exception {
		CommonDB db = CommonDB.getDB();
		// Seeds a budget of 500 for ServiceProvider in planning set 20001 and an actual cost of
		// 120 charged to domain Acme, with both transaction dates inside the report's range.
		db.executeUpdate("insert into usm_planning_set (ps_id, name) values (20001, 'Plan 2024')");
		db.executeUpdate("insert into usm_plan_data (cp_id, domain, fp_id, item_id, key, numeric_1, ps_id, type)"
				+ " values (0, 'ServiceProvider', 20001, 20001, 'k', 500, 20001, 1)");
		db.executeUpdate("insert into usm_transaction (account_no, id, charge_type, cost, date_1, date_2, enum_2, type, domain)"
				+ " values ('20001', 1, 1, 120, ?, ?, 20001, 2, 'Acme')", Timestamp.valueOf("2024-01-05 00:00:00"),
				Timestamp.valueOf("2024-01-06 00:00:00"));
		db.commit();
		CommonDB.freeDB();

		// Variance by Department, run from ServiceProvider, lists tenant Acme with actuals 120 and
		// the budget 500 even though no budget set is chosen. The variance is 500 − 120 = 380, and
		// every figure has two decimals.
		Iterator<Map<String, Object>> rows = rows(new BuTenantService(), "Business_Report", "Variance by Department",
				"Start_Time", "01/01/2024", "End_Time", "02/01/2024", "USER_DEFAULT_DOMAIN", "ServiceProvider");
		Map<String, Object> row = rows.next();
		assertEquals("Acme", row.get("Tenant"));
		assertEquals("120.00", row.get("Actuals"));
		assertEquals("500.00", row.get("Budget"));
		assertEquals("380.00", row.get("Variance"));
	}

	@Test
	public void negativeColumnTotalsKeepAddingAndFindTheMaximum() throws Exception {
		String[] data = new String[43];
		Arrays.fill(data, "");
		data[0] = "0"; data[1] = "rptneg"; data[2] = "Negative nodes"; data[4] = "ACTIVE"; data[5] = "query"; data[7] = "mdb";
		// content_type − 10 turns each type-5 rpt node's value into −5, so every value in the
		// column is negative.
		data[10] = "select guinode_id, content_type - 10 neg from usm_guinode where guinode_id like 'rpt%' and content_type = 5";
		data[14] = "guinode_id,neg"; data[23] = "query"; data[24] = "0";
		data[29] = "0"; data[34] = "0"; data[40] = "0"; data[41] = "0"; data[42] = "0";
		assertEquals("1", xpath(page("rptdatasave", (Object[]) data), "//info/result"));
		String[] view = new String[37];
		Arrays.fill(view, "");
		view[0] = "1"; view[2] = "Negative nodes"; view[3] = "ACTIVE"; view[7] = "rptneg"; view[15] = "guinode_id!neg";
		view[16] = "4"; view[32] = "0"; view[36] = "false";
		assertEquals("1", xpath(page("rptviewsave", (Object[]) view), "//info/result"));
		String viewId = xpath(page("rptviewlist", ""), "//usm_report_dataview[name='Negative nodes']/report_dataview_id");

		// On page 1 of 4 rows, SUM is 4 × −5 = −20.00 and MAX is −5.00, so the maximum is found
		// among the negative values alone.
		Document run = page("rptrun", "", "", "", viewId, "", "1", "", "", "neg^SUM:Yes~MAX:Yes",
				"", "", "", "", "", "false", "guinode_id");
		assertEquals("-20.00", xpath(run, "//page_functions/field/SUM"));
		assertEquals("-5.00", xpath(run, "//page_functions/field/MAX"));
	}

	@Test
	public void unquotedVariableValueIsBoundAsGiven() throws Exception {
		// NODELABEL is saved first as a String variable; its value is handed straight to
		// ParseForVariables below.
		page("rptvarsave", "0", "", "NODELABEL", "ACTIVE", "", "String", "", "Label", "", "");
		Hashtable<String, Object> vars = new Hashtable<String, Object>();
		vars.put("NODELABEL", "what? $5");
		// The value contains ? and $, which have meaning in JDBC parameters and in regex
		// replacement text, and it must come back unchanged.
		DBObject result = ReportData.ParseForVariables(vars,
				"select guinode_id from usm_guinode where name = %NODELABEL% or guinode_id = 'rptrun'", TimeZone.getDefault(), null, null);
		// subs lists the substituted values in order, the variable's value first and then the
		// quoted literal rptrun, and the query text carries both without their quotes.
		assertEquals(Arrays.asList("what? $5", "rptrun"), result.get("subs"));
		assertEquals("select guinode_id from usm_guinode where name = what? $5 or guinode_id = rptrun", result.getString("query"));
	}
}
