/*
 * Checks the request-list page against a freshly created database. The class setup seeds one
 * account and three requests, starts the Spring context, connects billing and initializes the page
 * engine. It then signs in one session that every test reuses, so it must finish before grid is
 * called. Each test has grid build a GET for the list node with positional Args, and then reads
 * the generated DOM with XPath.
 */
package com.ca.usm.base.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.producer.DocumentGenerator;
import com.ca.usm.producer.DomProcessor;
import com.ca.usm.producer.Parameters;
import com.ca.usm.producer.WPFEngine;
import com.ca.usm.system.SpringContextLoaderListener;
import com.ca.usm.system.WebTestSupport;

import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Request grid: the page toolsrequestlist lists requests through CListService and the Spring
 * request service, a page at a time, and searches them.
 */
public class RequestGridTest {

	/**
	 * The one signed-in session, set in the class setup and read by grid for every page request.
	 */
	private static HttpSession session;

	@BeforeClass
	public static void requestsAndSignIn() throws Exception {
		WebTestSupport.createDatabase();
		// Starts the Spring context on the test servlet context before any database rows are
		// written or pages are generated.
		new SpringContextLoaderListener().contextInitialized(new ServletContextEvent(WebTestSupport.servletContext()));
		BillingManager.connect("");
		CommonDB db = CommonDB.getDB();
		db.executeUpdate("insert into usm_account (account_id, name, tenant_id) values (1001, 'Default', 'ServiceProvider')");
		// Each row is {request_id, name, status}, bound in order to the three placeholders of the
		// insert below. Two rows carry status 1 and one carries status 2, which matches the
		// listings of 2 and the single Desk hit asserted later.
		Object[][] requests = { { 20001, "Laptop", 1 }, { 20002, "Phone", 1 }, { 20003, "Desk", 2 } };
		for (Object[] r : requests)
			db.executeUpdate("insert into usm_request (request_id, name, status, created_date, domain, req_for_user_id,"
					+ " req_by_user_id, req_for_account_id, req_by_account_id) values (?, ?, ?, CURRENT_TIMESTAMP,"
					+ " 'ServiceProvider', 'spadmin', 'spadmin', 1001, 1001)", r);
		// Commits so that the page engine's own connections can see the seeded rows, then gives
		// the connection back.
		db.commit();
		CommonDB.freeDB();
		session = WebTestSupport.session();
		WPFEngine engine = WPFEngine.getInstance();
		DomProcessor.initialize(engine);
		// Sign-in must succeed here, or every later page would be generated for an anonymous
		// session.
		assertTrue(engine.authenticateUser(
				WebTestSupport.request("POST", session, "username", "spadmin", "pass", "spadmin"), session));
	}

	/**
	 * Builds a GET for the list node with b2b=yes, then writes the given array into the request's
	 * parameter map under Args. This relies on the map that WebTestSupport.request returns being
	 * writable, and the array order is the positional order the node reads.
	 */
	private static Document grid(String... args) throws Exception {
		String[] params = { "Node", "icguinode.toolsrequestlist", "b2b", "yes" };
		HttpServletRequest request = WebTestSupport.request("GET", session, params);
		request.getParameterMap().put("Args", args);
		return new DocumentGenerator(WPFEngine.getInstance(), request, new Parameters(request).getParameters())
				.generateDocument();
	}

	@Test
	public void openRequestsPageByPageAndSearch() throws Exception {
		XPath x = XPathFactory.newInstance().newXPath();
		// open requests, one a page, by name ascending: the second page holds "Phone" of two
		Document page = grid("2", "1", "1", "name", "0", "all");
		assertEquals("2", x.evaluate("normalize-space(//totalLength)", page));
		assertEquals("1", x.evaluate("count(//data/request)", page));
		assertEquals("Phone", x.evaluate("normalize-space(//data/request/name)", page));

		// Of the seeded names Laptop, Phone and Desk, only Desk contains "es", which is consistent
		// with the one hit and the total of 1.
		Document found = grid("6", "10", "0", "r.request_id", "1", "r.name|6|es");
		assertEquals("Desk", x.evaluate("normalize-space(//data/request/name)", found));
		assertEquals("1", x.evaluate("normalize-space(//totalLength)", found));
	}

	@Test
	public void sortKeyMissingFromTheMapStillLists() throws Exception {
		XPath x = XPathFactory.newInstance().newXPath();
		// "title" is no sort key of the grid, so the open requests come unsorted
		Document page = grid("2", "10", "0", "title", "0", "all");
		assertEquals("2", x.evaluate("normalize-space(//totalLength)", page));
		// Ten a page holds both rows, so the page count equals the total.
		assertEquals("2", x.evaluate("count(//data/request)", page));
	}
}
