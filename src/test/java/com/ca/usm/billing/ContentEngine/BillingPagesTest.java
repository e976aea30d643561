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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.xpath.XPathFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Billing pages (B2, B3, B5) as the portal renders them, with the billing runtime started the way
 * the web application starts it (B1).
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
		assertEquals(50.0, Double.parseDouble(value("select sum(cost) from usm_transaction where account_no = '20002' and type = 2")), 0.001);
	}
}
