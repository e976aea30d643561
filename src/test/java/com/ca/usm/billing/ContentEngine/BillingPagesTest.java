/*
 * Renders billing UI nodes through DocumentGenerator. The class setup creates the database, starts
 * billing through BillingManager.applicationStarted and signs in one spadmin session in the
 * ServiceProvider domain. page turns a node name and its arguments into request parameters, each
 * argument as its own repeated Args pair. Tests read the returned DOM with XPath, or read tables
 * through BillingTestData.value. Invoices, adjustments, cost pools and plan data written by one
 * test stay in the shared database for the others.
 */
package com.ca.usm.billing.ContentEngine;

import static com.ca.usm.billing.BillingTestData.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.producer.DocumentGenerator;
import com.ca.usm.producer.DomProcessor;
import com.ca.usm.producer.Parameters;
import com.ca.usm.producer.WPFEngine;
import com.ca.usm.system.WebTestSupport;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.xpath.XPathFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Billing pages as the portal renders them, with the billing runtime started
 * the way the web application starts it.
 */
public class BillingPagesTest {

	private static HttpSession session;

	@BeforeClass
	public static void signIn() throws Exception {
		WebTestSupport.createDatabase();
		new BillingManager().applicationStarted();
		session = WebTestSupport.session();
		WPFEngine engine = WPFEngine.getInstance();
		DomProcessor.initialize(engine);
		assertTrue(engine.authenticateUser(WebTestSupport.request("POST", session,
				"username", "spadmin", "pass", "spadmin", "domain", "ServiceProvider"), session));
	}

	private static Document page(String node, String... args) throws Exception {
		// Four fixed entries plus two for each argument. For example, two arguments give Node,
		// icguinode.x, b2b, yes, Args, a1, Args, a2.
		String[] params = new String[4 + 2 * args.length];
		params[0] = "Node";
		params[1] = "icguinode." + node;
		params[2] = "b2b";
		params[3] = "yes";
		for (int i = 0; i < args.length; i++) {
			params[4 + 2 * i] = "Args";
			params[5 + 2 * i] = args[i];
		}
		HttpServletRequest request = WebTestSupport.request("GET", session, params);
		return new DocumentGenerator(WPFEngine.getInstance(), request, new Parameters(request).getParameters()).generateDocument();
	}

	private static String xpath(Document doc, String expr) throws Exception {
		// Evaluates to a string, which is empty when the path matches nothing.
		return XPathFactory.newInstance().newXPath().evaluate(expr, doc);
	}

	@Test
	public void groupsPageListsTheGroupsOfTheBusinessUnit() throws Exception {
		Document doc = page("bilgetallgroupsinfo", "Acme");
		assertEquals("acme-monthly", xpath(doc, "normalize-space(//usm_billing_group/name)"));
		assertEquals("2", xpath(doc, "normalize-space(//usm_billing_group/count)"));
	}

	@Test
	public void configurationPageShowsTheStatementEngineSettings() throws Exception {
		Document doc = page("bilgetaccountingconfig", "Acme");
		assertEquals("Postal", xpath(doc, "normalize-space(//usm_configuration[group_name='billingprofile' and name='invoice_method']/value)"));
	}

	@Test
	public void onDemandInvoiceBillsTheAccount() throws Exception {
		Document doc = page("bilondemandinvoice", "20002");
		assertEquals("3", xpath(doc, "normalize-space(//usm_invoice_history/status)"));
		// The type 2 transactions of account 20002 after the run must add up to 50.
		assertEquals(50.0, Double.parseDouble(value("select sum(cost) from usm_transaction where account_no = '20002' and type = 2")), 0.001);
	}

	@Test
	public void settlementAdjustmentRecordsASettlementAtTheRun() throws Exception {
		page("biladdadjustment", "Settle web", "0", "2", "10.00", "0", "", "1", "", "", "0", "acme-web",
				"01/01/2024 00:00:00", "", "2", "1", "", "", "", "", "", "acme-db", "spadmin", "Acme");
		// Bills account 20001 after the adjustment, so the settlement page has something to list.
		page("bilondemandinvoice", "20001");
		Document doc = page("bilsearchsettlement", "acme-db", "10", "1", "1", "1", "Acme", "", "", "-1", "-1");
		// concat joins amount and account number with '|' so that one assertion checks both.
		assertEquals("10|20001", xpath(doc, "concat(normalize-space(//usm_settlement/amount), '|', normalize-space(//usm_settlement/account_no))"));
		// A date range finds the settlements recorded in it (MM/dd/yyyy, the run is now).
		SimpleDateFormat day = new SimpleDateFormat("MM/dd/yyyy");
		long now = System.currentTimeMillis();
		// 86400000 ms is one day, so the window from yesterday to tomorrow contains the run
		// whatever the time of day.
		String yesterday = day.format(new Date(now - 86400000L)), tomorrow = day.format(new Date(now + 86400000L));
		doc = page("bilsearchsettlement", "acme-db", "10", "1", "1", "1", "Acme", yesterday, tomorrow, "-1", "-1");
		assertEquals("10|20001", xpath(doc, "concat(normalize-space(//usm_settlement/amount), '|', normalize-space(//usm_settlement/account_no))"));
		// A 2024 range finds nothing, because the settlement is dated at the time of the run.
		doc = page("bilsearchsettlement", "acme-db", "10", "1", "1", "1", "Acme", "01/01/2024", "12/31/2024", "-1", "-1");
		assertEquals("0", xpath(doc, "count(//usm_settlement)"));
	}

	@Test
	public void costPoolAndPlanDataAreSaved() throws Exception {
		// The returned ids of the new pool and plan set are fed into the layout row below.
		String pool = xpath(page("bilsavecostpools", "ServiceProvider", "cp_id:-1|name:Hardware|type:1"), "//usm_cost_pool/cp_id");
		String set = xpath(page("bilsaveplansets", "ServiceProvider", "ps_id:-1|name:Budget 2024"), "//usm_planning_set/ps_id");
		// The row is account, plan set id, pool id, -1 and the amount 300, joined by '|'.
		page("bilsavelayoutdata", "ServiceProvider", "0", "20001|" + set + "|" + pool + "|-1|300", "", "");
		// trim is needed because this xpath does not normalize whitespace the way the asserts
		// above do.
		assertEquals("1", value("select type from usm_cost_pool where cp_id = ?", Integer.valueOf(pool.trim())));
		assertEquals(300.0, Double.parseDouble(value("select numeric_1 from usm_plan_data where cp_id = ?", Integer.valueOf(pool.trim()))), 0.001);
	}
}
