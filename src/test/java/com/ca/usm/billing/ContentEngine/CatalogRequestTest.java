/*
 * Drives the catalog and request flow through UI nodes, with test methods run in name order and
 * sharing static state. test1 sets offering and ratePlan, test3 sets request and line, and later
 * tests read them, so renaming a method or running one alone changes what it sees. The class setup
 * creates the database, starts Spring and the ContextListener on one event, initializes
 * DomProcessor and signs in three users. call generates a node's page for a session; sql reads the
 * v column of a query's first row; waitFor polls, since queue and workflow steps finish
 * asynchronously.
 */
package com.ca.usm.billing.ContentEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.eiam.SafeException;
import com.ca.eiam.SafeSession;
import com.ca.usm.billing.ServiceManager.OfferingStatusUpdateTask;
import com.ca.usm.billing.ServiceManager.RatePlanStatusUpdateTask;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.RequestTracking;
import com.ca.usm.billing.ServiceManager.SubscriptionData;
import com.ca.usm.common.Configuration;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.domain.catalog.service.ServiceOptionGroupHelper;
import com.ca.usm.producer.DocumentGenerator;
import com.ca.usm.producer.DomProcessor;
import com.ca.usm.producer.Parameters;
import com.ca.usm.producer.WPFEngine;
import com.ca.usm.system.ContextListener;
import com.ca.usm.system.SpringContextLoaderListener;
import com.ca.usm.system.WebTestSupport;
import com.ca.usm.user.security.authentication.EiamAuthHelper;
import com.ca.usm.workflow.WFServletDriver;
import com.ca.usm.workflow.WorkflowServlet;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.mail.internet.MimeMessage;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.xpath.XPathFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.w3c.dom.Document;

/**
 * Catalog and requests through the UI-node rows of the running application: an
 * administrator defines an offering with a rate plan of two rate items, a user finds and orders it
 * through the cart and the request queue, the user's manager approves it, and the request shows its
 * history, audit trail, notes and e-mail; the daily status update recomputes offering status.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CatalogRequestTest {

	/**
	 * Kept so that the same event is passed to the destroy calls in stop.
	 */
	private static ServletContextEvent event;
	private static SpringContextLoaderListener spring;
	private static ContextListener listener;
	private static HttpSession admin, user, manager;
	/**
	 * Written by earlier tests in the name order and read by later ones; null until then.
	 */
	private static String offering, ratePlan, request, line;

	@BeforeClass
	public static void start() throws Exception {
		WebTestSupport.createDatabase();
		event = new ServletContextEvent(WebTestSupport.servletContext());
		spring = new SpringContextLoaderListener();
		spring.contextInitialized(event);
		listener = new ContextListener();
		// The ContextListener starts after Spring, on the same event.
		listener.contextInitialized(event);
		DomProcessor.initialize(WPFEngine.getInstance());
		admin = signIn("spadmin");
		user = signIn("catuser");
		// Each user's password is its own name, as signIn sends it.
		manager = signIn("catmanager");
	}

	@AfterClass
	public static void stop() {
		// Stops the listeners in reverse order of starting.
		listener.contextDestroyed(event);
		spring.contextDestroyed(event);
	}

	private static HttpSession signIn(String name) throws Exception {
		HttpSession session = WebTestSupport.session();
		// The user name is the assertion message, so a failed sign-in names the user.
		assertTrue(name, WPFEngine.getInstance().authenticateUser(
				WebTestSupport.request("POST", session, "username", name, "pass", name), session));
		return session;
	}

	/** The page document of a catalog node, called with the given ObjectID and Args. */
	private static Document call(HttpSession session, String node, String objectID, String... args) throws Exception {
		// A null objectID is sent as an empty string, not left out.
		HttpServletRequest r = WebTestSupport.request("GET", session, "Node", "icguinode." + node, "b2b", "yes",
				"ObjectID", objectID == null ? "" : objectID);
		Properties p = new Parameters(r).getParameters();
		// Args goes into the parameter Properties as a Vector, replacing whatever Parameters read
		// from the request.
		p.put("Args", new Vector<String>(Arrays.asList(args)));
		return new DocumentGenerator(WPFEngine.getInstance(), r, p).generateDocument();
	}

	private static String xpath(Document doc, String path) throws Exception {
		return XPathFactory.newInstance().newXPath().evaluate("normalize-space(" + path + ")", doc);
	}

	private static String sql(String query, Object... args) throws Exception {
		CommonDB db = CommonDB.getDB();
		try {
			Iterator<?> i = db.executeQuery(query, Arrays.asList(args));
			// Only the first row's v column is read; a query with no rows yields null.
			return i.hasNext() ? ((DBObject) i.next()).getString("v") : null;
		} finally {
			// Commits even when the query fails, ending the read transaction.
			db.commit();
		}
	}

	/**
	 * APPROVER yields the user of the request's pending action with status 1, or null when there
	 * is none. LINE yields the request's subscription line id. TRACKED counts workflow reference
	 * rows for a line.
	 */
	private static final String APPROVER = "select user_id v from usm_request_pending_action where request_id = ? and status = 1",
			LINE = "select id v from usm_subscription_detail where request_id = ?",
			TRACKED = "select count(*) v from usm_object_wf_instance_ref where object_id2 = ?",
			// FROM in capitals: the rows are read as plain rows, not as resource type objects.
			HDT_ID = "select hdt_id v FROM usm_hierachical_data_types where hdt_name = ? and hdt_status = 1",
			HDT_PATH = "select hdt_path v FROM usm_hierachical_data_types where hdt_id = ?";

	/** The user orders a new offering of the given approval process, with the rate plan of test1: the request. */
	private static String order(String name, String approvalProcess) throws Exception {
		// The root offering is the one whose parent_id is -1.
		String root = xpath(call(admin, "cat_getsprootoffering", null), "//usm_offering[parent_id='-1']/offering_id");
		// approvalProcess is the thirteenth argument, where test1 passes 1.
		String o = xpath(call(admin, "cat_addoffering", root, name, "1", "01/01/2020", "", "", "", "Desktop", "", "", "", "WS", "1",
				approvalProcess, "", "", "", "", "1", "", "0", "", "", "", ""), "//offering_id");
		// The plan id is prefixed with '!' in the inclusion list.
		call(admin, "cat_addincludedrateplans", o, "!" + ratePlan, "");
		// The lowest item id of the plan is the item put in the cart.
		String item = sql("select min(item_id) v from usm_rate_definition where rate_plan_id = ?", ratePlan);
		call(user, "cat_addtocart", null, "", "", "group_id:1|offering_id:" + o, "",
				"group_id:1|offering_id:" + o + "|rate_plan_id:" + ratePlan + "|item_id:" + item, "");
		String r = xpath(call(user, "cat_submitwebstorerequest", null, "name:" + name + "|priority:3", "", ""), "//info/request_id");
		// Returns only once the request reaches status 400, so callers can read its pending action
		// at once.
		waitFor("select status v from usm_request where request_id = ?", "400", r);
		return r;
	}

	/**
	 * Polls up to 100 times with 200 ms pauses, about 20 seconds. It returns the last value read
	 * even when that value is not the expected one, so callers that assert on it fail with the
	 * actual value.
	 */
	private static String waitFor(String query, String expected, Object... args) throws Exception {
		String v = null;
		for (int i = 0; i < 100 && !expected.equals(v = sql(query, args)); i++)
			Thread.sleep(200);
		return v;
	}

	@Test
	public void test1DefineOfferingWithRatePlan() throws Exception {
		String root = xpath(call(admin, "cat_getsprootoffering", null), "//usm_offering[parent_id='-1']/offering_id");
		offering = xpath(call(admin, "cat_addoffering", root, "Workstation", "1", "01/01/2020", "", "", "", "Desktop",
				"", "", "", "WS", "1", "1", "", "", "", "", "1", "", "0", "", "", "", ""), "//offering_id");
		ratePlan = xpath(call(admin, "cat_addrateplan", null, "ServiceProvider", "Workstation models", "1", "01/01/2020",
				"", "", "", "Models", "1", "0", "WM"), "//rate_plan_id");
		// Two rows in one column: items at 800 and 150, each entry separated by '!' and holding
		// key:value pairs.
		call(admin, "cat_editratedef", ratePlan, "total_rows:2|total_cols:1"
				+ "!rate_row:1|rate_col:0|item_id:-1|item_type:3|text_1:Standard model|text_4:800|numeric_1:800|enum_1:0"
				+ "!rate_row:2|rate_col:0|item_id:-1|item_type:3|text_1:Docking station|text_4:150|numeric_1:150|enum_1:0");
		// Ties the plan to the offering; test3 orders this offering with this plan.
		call(admin, "cat_addincludedrateplans", offering, "!" + ratePlan, "");
		Document def = call(admin, "cat_getrateplandef", ratePlan);
		assertEquals("2", xpath(def, "count(//usm_rate_definition[item_type='3'])"));
		assertEquals(ratePlan, sql("select child_id v from usm_offering_rplan_inclusion where parent_id = ?", offering));

		// A rate plan without a name is refused with the message the code gives.
		Document bad = call(admin, "cat_addrateplan", null, "ServiceProvider", "", "1", "", "", "", "", "", "1", "0", "");
		// The refusal comes back in the page as result 0 with its message, not as an exception.
		assertEquals("0", xpath(bad, "//info/result"));
		assertTrue(xpath(bad, "//info/result_msg").contains("Rate plan name cannot be empty"));
	}

	@Test
	public void test2SearchFindsOffering() throws Exception {
		Document found = call(user, "cat_searchcatalog", null, "o.offering_name|like|Work%");
		// The search argument is column, operator and pattern joined by '|'.
		assertEquals(offering, xpath(found, "//usm_offering[offering_name='Workstation']/offering_id"));
		// A hit whose offering has rate-item inclusion rows (the seeded 20001).
		assertEquals("Web hosting", xpath(call(user, "cat_searchcatalog", null, "o.offering_name|like|W%"),
				"//usm_offering[offering_id='20001']/offering_name"));
		// Browsing: the recent offerings walk up to the root folder, the seeded ones included.
		assertEquals("Web hosting", xpath(call(user, "cat_getrecentofferings", null), "//OFFERING[offering_id='20001']/offering_name"));
	}

	@Test
	public void test2SeededPlansShowTheirItems() throws Exception {
		// The seeded plans stay available through the status update, and their rows start at 1 (no header).
		new RatePlanStatusUpdateTask().run();
		assertEquals("Standard", xpath(call(user, "cat_getwebstoreoffering", null, "20001"), "//usm_rate_plan/rate_plan_name"));
		Document desk = call(user, "cat_getwebstoreoffering", null, "15001");
		assertEquals("Integrated desk plan", xpath(desk, "//usm_rate_plan/rate_plan_name"));
		assertEquals("1", xpath(desk, "//form_data/info/result"));
		assertEquals("Reservation", xpath(desk, "//form_data//NEW_FORM/form_name"));
		Document rates = call(admin, "cat_getsubscriptionrates", "20001", "20001", "");
		assertEquals("2", xpath(rates, "count(//usm_rate_definition[item_text='Web server' or item_text='Set-up fee'])"));
	}

	@Test
	public void test2SeededRequestFormsByOffering() throws Exception {
		// Two offerings in a row, each with its rate plan and item: the form stays with its own offering.
		Document forms = call(user, "cat_formrequest_getrequestforms", null, "15001|15001|15003!15002|15002|15002");
		assertEquals("1", xpath(forms, "//info/result"));
		assertEquals("Reservation", xpath(forms, "//OFFERING[offering_id='15001']//NEW_FORM/form_name"));
		assertEquals("0", xpath(forms, "count(//OFFERING[offering_id='15002']//NEW_FORM)"));
	}

	@Test
	public void test3OrderThroughCartAndQueue() throws Exception {
		// The same item choice as in order, so the estimate below is for the 800 item.
		String item = sql("select min(item_id) v from usm_rate_definition where rate_plan_id = ?", ratePlan);
		call(user, "cat_addtocart", null, "", "", "group_id:1|offering_id:" + offering, "",
				"group_id:1|offering_id:" + offering + "|rate_plan_id:" + ratePlan + "|item_id:" + item, "");
		request = xpath(call(user, "cat_submitwebstorerequest", null, "name:New workstation|priority:3", "", ""),
				"//info/request_id");
		// The queue listener saves and submits; the offering's manager approval then waits.
		assertEquals("400", waitFor("select status v from usm_request where request_id = ?", "400", request));
		// The approval waits on catmanager, which is read straight from the pending-action table.
		assertEquals("catmanager", sql("select user_id v from usm_request_pending_action where request_id = ? and status = 1", request));
		// Stored for test4 onward, which approve and track this line.
		line = sql("select id v from usm_subscription_detail where request_id = ?", request);
		// The policy engine's estimate: one unit of the ordered 800 item, not the 150 one.
		assertEquals(800.0, Request.getEstimatedCostByRequest(Integer.parseInt(request)), 0.001);
		// The seeded 20001 needs no approval: its three selected items go to pending fulfilment.
		call(user, "cat_addtocart", null, "", "", "group_id:1|offering_id:20001", "", "", "");
		String hosting = xpath(call(user, "cat_submitwebstorerequest", null, "name:Web hosting|priority:3", "", ""), "//info/request_id");
		// The three selected items are the rows of this request that reach status 1000.
		assertEquals("3", waitFor("select count(*) v from usm_subscription_detail where request_id = ? and status = 1000", "3", hosting));
	}

	@Test
	public void test4ManagerApproves() throws Exception {
		// The requester's authorization level is below the offering's approval level: the approval
		// stays with the requester's manager and the request keeps waiting.
		call(user, "cat_updatelineitemstatus", null, "request_id:" + request, "", "", "800:" + line + "-400");
		assertEquals("400", sql("select status v from usm_request where request_id = ?", request));
		assertEquals("catmanager", sql("select user_id v from usm_request_pending_action where request_id = ? and status = 1", request));

		call(manager, "cat_updatelineitemstatus", null, "request_id:" + request, "", "", "800:" + line + "-400");
		// The manager's call moves the line to status 2 and closes the pending action.
		assertEquals("2", sql("select status v from usm_subscription_detail where id = ?", line));
		assertEquals("2", sql("select status v from usm_request_pending_action where request_id = ?", request));
	}

	@Test
	public void test5TrackRequest() throws Exception {
		Document history = call(user, "cat_getstatushistory", null, request);
		// Each of the four statuses must appear exactly once in the history.
		for (String status : new String[] { "200", "400", "999", "2000" })
			assertEquals(status, "1", xpath(history, "count(//status_history[status='" + status + "'])"));
		// The audit trail reads the system changes that the event listener writes from the topic.
		assertEquals("1", waitFor("select count(*) v from usm_system_change where object_id = ? and name = 'BILL_SUBSCRIPTION_CREATE'",
				"1", line));
		// Only a positive total is checked, since the exact number of audit rows is not fixed by
		// the test.
		assertTrue(Integer.parseInt(xpath(call(user, "cat_getaudittrail", null, request, "10", "0"), "//iccount/totalcount")) > 0);
		// Request lists: a search by name, first page of ten.
		assertEquals(request, xpath(call(user, "cat_searchrequests", null, "", "req.name like 'New work%'", "0", "10"), "//usm_request/request_id"));
	}

	@Test
	public void test5TrackingKeepsItsOwnRequest() throws Exception {
		// A tracking object made for another request does not change the request of the first one.
		RequestTracking tracking = new RequestTracking(Integer.parseInt(request));
		// A second tracking object is built only for its side effect on shared state.
		new RequestTracking(Integer.parseInt(sql("select min(request_id) v from usm_request where request_id <> ?", request)));
		// The first object must still report its own request after the second one is built.
		assertEquals(Integer.parseInt(request), ((Request) tracking.getRequestProcessInstances().get(0)).getRequestID());
	}

	@Test
	public void test6NotesAndEmail() throws Exception {
		call(user, "cat_addrequestnote", null, request, "", "", "", "Deliver to room 12", "0");
		// Read through the manager's session, so another user than the writer sees the note.
		assertEquals("Deliver to room 12", xpath(call(manager, "cat_getrequestnotes", null, request, "", "", ""), "//usm_note/note_text"));

		int port;
		// A free port from the system, released for GreenMail to bind.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
		smtp.start();
		try {
			// Points the mail server configuration at the test server before sending.
			new Configuration().getConfigurationObject("USV", "INSTALLED_DEFAULT", "mailserver", "port_no").setValue("" + port);
			call(user, "cat_sendrequestemail", null, "", request, "html", "no", "", "catmanager@example.com", "", "",
					"Request " + request, "Please approve", "", "en_US");
			// Waits up to ten seconds for one message.
			assertTrue(smtp.waitForIncomingEmail(10000, 1));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals("Request " + request, mail.getSubject());
			assertEquals("catmanager@example.com", mail.getAllRecipients()[0].toString());
			// The content is read as a single String, so the message must not be multipart.
			assertTrue(((String) mail.getContent()).contains("Please approve"));
		} finally {
			// Stops the server even when an assert fails.
			smtp.stop();
		}
	}

	@Test
	public void test6RemovingRequestNotesKeepsOtherNotes() throws Exception {
		// An offering note and a request note share the source id 990001.
		CommonDB db = CommonDB.getDB();
		// Note ids 990000 and 990005 with source types 0 and 5, both for source id 990001.
		for (int type : new int[] { 0, 5 })
			db.executeUpdate("insert into usm_note (notes_id, source_id, source_type, status, note_text) values (?, 990001, ?, 1, 'Note')",
					Arrays.asList(new Object[] { 990000 + type, type }));
		db.commit();
		// Removes the request note; the remaining row must have source type 0.
		com.ca.usm.billing.ServiceManager.Notes.removeNoteByRequestId(990001);
		assertEquals("0", sql("select source_type v from usm_note where source_id = ?", 990001));
	}

	@Test
	public void test7DailyStatusUpdate() throws Exception {
		CommonDB db = CommonDB.getDB();
		// Unavailable since a day ago, so the task must change the offering's status.
		db.executeUpdate("update usm_offering set date_unavailable = ? where offering_id = ?",
				Arrays.asList(new Object[] { new java.sql.Timestamp(System.currentTimeMillis() - 86400000L), offering }));
		db.commit();
		new OfferingStatusUpdateTask().run();
		assertEquals("2", sql("select status v from usm_offering where offering_id = ?", offering));
		// A rate plan marked available past its unavailable date goes back to unavailable.
		String retired = xpath(call(admin, "cat_addrateplan", null, "ServiceProvider", "Retired models", "1", "01/01/2020",
				"", "", "", "Models", "1", "0", "RM"), "//rate_plan_id");
		// Forced to status 1 with a past unavailable date.
		db.executeUpdate("update usm_rate_plan set status = 1, date_unavailable = ? where rate_plan_id = ?",
				Arrays.asList(new Object[] { new java.sql.Timestamp(System.currentTimeMillis() - 86400000L), retired }));
		db.commit();
		new RatePlanStatusUpdateTask().run();
		// The task sets it back to status 2.
		assertEquals("2", sql("select status v from usm_rate_plan where rate_plan_id = ?", retired));
	}

	@Test
	public void test7ExchangeRateDateTakenOnce() throws Exception {
		// Currency code followed by name and value pairs, all joined by '|'; the same rate is sent
		// twice.
		String rate = "EUR|date|12/01/2026|symbol1|EU|symbol2|E|rate|0.9";
		call(admin, "cat_addexchangerates", null, rate, "", "");
		// The second call reports the date as a duplicate.
		assertEquals("1", xpath(call(admin, "cat_addexchangerates", null, rate, "", ""), "//AdditionalInfo/duplicate_date"));
	}

	@Test
	public void test7TieredCost() throws Exception {
		// A tiered rate plan: 2 a unit up to 100, 1 a unit above; 150 units cost 100 * 2 + 50 * 1.
		String tiers = xpath(call(admin, "cat_addrateplan", null, "ServiceProvider", "Storage tiers", "1", "01/01/2020", "", "", "",
				"Tiers", "0", "1", "ST"), "//rate_plan_id");
		call(admin, "cat_editratedef", tiers, "total_rows:2|total_cols:2"
				+ "!rate_row:1|rate_col:0|item_id:-1|item_type:2|numeric_1:0|numeric_2:100|enum_1:0"
				+ "!rate_row:1|rate_col:1|item_id:-1|item_type:3|text_4:2|numeric_1:2|enum_5:4"
				+ "!rate_row:2|rate_col:0|item_id:-1|item_type:2|numeric_1:100|enum_1:1"
				+ "!rate_row:2|rate_col:1|item_id:-1|item_type:3|text_4:1|numeric_1:1|enum_5:4");
		double cost = 0;
		// Asks for the items that 150 units hit in the tiers. Each item's numeric_1 times its
		// numeric_2 is summed: 2 * 100 + 1 * 50 = 250.
		for (RateItem ri : ServiceOptionGroupHelper.getRatePlan(Integer.parseInt(tiers), true).queryRatePlanDefinition()
				.getTieredRateItems(new SubscriptionData(), RateItem.TT_VARIABLE_LOOKUP, 150.0))
			cost += ri.getDouble("numeric_1", 0.0) * ri.getDouble("numeric_2", 0.0);
		assertEquals(250.0, cost, 0.001);
	}

	@Test
	public void test7NarrowedPlanDropsItsLastColumn() throws Exception {
		// A row whose first cell is empty and whose second holds an item; the plan then shrinks to one column.
		String plan = xpath(call(admin, "cat_addrateplan", null, "ServiceProvider", "Desk extras", "1", "01/01/2020", "", "", "",
				"Extras", "1", "0", "DE"), "//rate_plan_id");
		call(admin, "cat_editratedef", plan, "total_rows:2|total_cols:2"
				+ "!rate_row:1|rate_col:1|item_id:-1|item_type:3|text_1:Lamp|text_4:20|numeric_1:20|enum_1:0");
		// Active items in column 1, the second column.
		String lamp = "select count(*) v from usm_rate_definition where rate_plan_id = ? and rate_col = 1 and status = 1";
		// The Lamp item sits in column 1 while the row's first cell is empty.
		assertEquals("1", sql(lamp, plan));
		// Shrinking to one column must retire the column 1 item.
		call(admin, "cat_editratedef", plan, "total_rows:2|total_cols:1");
		assertEquals("0", sql(lamp, plan));
	}

	@Test
	public void test7FormDesigned() throws Exception {
		call(admin, "cat_formservice_addform", null, "1", "Laptop form");
		// The container listing must now include the form's name.
		assertTrue(xpath(call(admin, "cat_formservice_getcontainerchildren", null, "1"), "/xmlRoot/COLLECTION").contains("Laptop form"));
	}

	@Test
	public void test8CloneRequest() throws Exception {
		// The clone takes the given name.
		assertEquals("Second workstation", xpath(call(user, "cat_clonerequest", null, request, "Second workstation"), "//usm_request/name"));
	}

	@Test
	public void test8PolicyApprovesLevelByLevel() throws Exception {
		// The seeded laptop policy: first the requester's manager, then the administrator.
		String r = order("Laptop", "3"), line = sql(LINE, r);
		assertEquals("catmanager", waitFor(APPROVER, "catmanager", r));
		// Each level's approver shows before the policy saves the tracking row that the approval reads.
		waitFor(TRACKED, "1", line);
		call(manager, "cat_updatelineitemstatus", null, "request_id:" + r, "", "", "800:" + line + "-400");
		assertEquals("spadmin", waitFor(APPROVER, "spadmin", r));
		// Waits for the second tracking row before the administrator approves.
		waitFor(TRACKED, "2", line);
		call(admin, "cat_updatelineitemstatus", null, "request_id:" + r, "", "", "800:" + line + "-400");
		assertEquals("1000", waitFor("select status v from usm_subscription_detail where id = ?", "1000", line));
	}

	@Test
	public void test8TransferThenPushThrough() throws Exception {
		String r = order("Monitor", "1"), line = sql(LINE, r);
		// The key is object_id and object_group_id joined by '_', reused to build the reassignment
		// argument below.
		String key = sql("select object_id || '_' || object_group_id v from usm_request_pending_action where request_id = ?", r);
		call(manager, "cat_requestpendingaction_updatereassignmentstates", null, "request_id:" + r, "", "", "3:" + key + "_1_spadmin");
		// After the reassignment the pending action belongs to spadmin.
		assertEquals("spadmin", sql(APPROVER, r));
		// The requester may not push the request through; the administrator may.
		assertEquals("4", xpath(call(user, "cat_pushthroughlineitemstatus", null, "request_id:" + r, "", "", "999:" + line, "", ""),
				"//info/result_code"));
		call(admin, "cat_pushthroughlineitemstatus", null, "request_id:" + r, "", "", "999:" + line, "", "");
		assertEquals("2", sql("select status v from usm_subscription_detail where id = ?", line));
		// No pending approver remains once pushed through.
		assertEquals(null, sql(APPROVER, r));
	}

	@Test
	public void test8WorkflowWorkItemApproves() throws Exception {
		// The workflow approval's actor gets its work item as a pending action; completing it approves the item.
		String r = order("Tablet", "2"), line = sql(LINE, r);
		assertEquals("catmanager", waitFor(APPROVER, "catmanager", r));
		// The page properties the work item is processed with: node and an empty Args list.
		Properties page = new Properties();
		page.put("Node", "icguinode.cat_workflowclient_workflowtemplate");
		page.put("Args", new Vector<String>());
		// The actor is named as user@domain, and the work item id is read from the pending action.
		WFServletDriver.processWorkItem("catmanager@ServiceProvider",
				sql("select workitem_id v from usm_request_pending_action where request_id = ?", r), page, null);
		assertEquals("1000", waitFor("select status v from usm_subscription_detail where id = ?", "1000", line));
		assertEquals(null, sql(APPROVER, r));
	}

	@Test
	public void test9RecentRequestsNewestFirst() throws Exception {
		// The user's last three orders (those of test8), newest first.
		Document recent = call(user, "cat_getrecentrequests", null, "3");
		// In name order the test8 orders are Laptop, Monitor and Tablet; the clone test orders
		// nothing, and test9 Phone runs after this.
		assertEquals("3", xpath(recent, "count(//RECENT_REQUESTS/usm_request)"));
		// Tablet, the last ordered, comes first and Laptop comes third.
		assertEquals("Tablet", xpath(recent, "//RECENT_REQUESTS/usm_request[1]/name"));
		assertEquals("Laptop", xpath(recent, "//RECENT_REQUESTS/usm_request[3]/name"));
	}

	@Test
	public void test9ResourceTypesAreListed() throws Exception {
		call(admin, "cat_resourcetypes_savehdt", null, "1", "", "Servers", "ServiceProvider", "");
		String parent = xpath(call(admin, "cat_resourcetypes_getallresourcetypes", null, "1", "ServiceProvider", "10", "1"),
				"//usm_hierachical_data_types[hdt_name='Servers']/hdt_id");
		call(admin, "cat_resourcetypes_savehdt", null, "1", "", "Linux", "ServiceProvider", parent);
		assertEquals("Servers", xpath(call(admin, "cat_resourcetypes_getallresourcetypes", null, "1", "ServiceProvider", "10", "1"),
				"//usm_hierachical_data_types[hdt_name='Linux']/hdt_parent_name"));
	}

	@Test
	public void test9ResourceTypesKeepTheirPathsWhenMoved() throws Exception {
		String[] names = { "Storage", "Disks", "SSD", "Archive" };
		String[] parents = { "", "Storage", "Disks", "" };
		// Storage and Archive are roots, Disks sits under Storage and SSD under Disks; each
		// parent's id is looked up by name.
		for (int i = 0; i < names.length; i++)
			call(admin, "cat_resourcetypes_savehdt", null, "1", "", names[i], "ServiceProvider",
					parents[i].isEmpty() ? "" : sql(HDT_ID, parents[i]));
		String disks = sql(HDT_ID, "Disks"), archive = sql(HDT_ID, "Archive");
		// Moved under another parent, then made a root, then associated back: its child follows it each time.
		call(admin, "cat_resourcetypes_savehdt", null, "1", disks, "Disks", "ServiceProvider", archive);
		// A child's path is its parent's path plus the parent's id and '/'. Moving Disks under
		// Archive must carry SSD with it.
		assertEquals(sql(HDT_PATH, disks) + disks + "/", sql(HDT_PATH, sql(HDT_ID, "SSD")));
		call(admin, "cat_resourcetypes_savehdt", null, "1", disks, "Disks", "ServiceProvider", "");
		// As a root, Disks holds its own id as parent id.
		assertEquals(disks, sql("select hdt_parent_id v FROM usm_hierachical_data_types where hdt_id = ?", disks));
		assertEquals(sql(HDT_PATH, disks) + disks + "/", sql(HDT_PATH, sql(HDT_ID, "SSD")));
		// Makes Disks a child of Archive again, through the association node.
		call(admin, "cat_resourcetypes_saveassociatedchilderen", null, archive, disks, "2", "ServiceProvider");
		// Disks' path is now Archive's path plus Archive's id and '/', and SSD follows again.
		assertEquals(sql(HDT_PATH, archive) + archive + "/", sql(HDT_PATH, disks));
		assertEquals(sql(HDT_PATH, disks) + disks + "/", sql(HDT_PATH, sql(HDT_ID, "SSD")));
	}

	@Test
	public void test9UserAddedByAdministratorSignsIn() throws Exception {
		// 55 positional arguments of the add-user node, all empty except those set below; index 4
		// holds the id used to sign in.
		String[] u = new String[55];
		Arrays.fill(u, "");
		u[0] = "Ann";
		u[1] = "Added";
		u[4] = "uadded";
		u[16] = "GMT";
		u[17] = u[18] = "ServiceProvider:::::enduser";
		u[51] = "ServiceProvider";
		// Administration pages are the administrator's: the catalog user is refused.
		assertEquals("error_1000", xpath(call(user, "pa_useradd", null, u), "//errorCode"));
		call(admin, "pa_useradd", null, u);
		// The rule on the user event creates the identity user, whose first password is the user id.
		SafeSession session = null;
		// Polls up to 50 times at 200 ms, because the identity user is created asynchronously; a
		// SafeException means not yet created.
		for (int i = 0; i < 50 && session == null; i++) {
			try {
				session = EiamAuthHelper.getEiamDefaultSafeCtx().authenticateWithPassword("uadded", "uadded");
			} catch (SafeException e) {
				Thread.sleep(200);
			}
		}
		assertEquals("uadded", session.getIdentity());
		// The end user's role opens its pages, not the administration's.
		HttpSession added = signIn("uadded");
		// An empty errorCode means the page produced no error element.
		assertEquals("", xpath(call(added, "pa_news", null, "10", "1"), "//errorCode"));
		assertEquals("error_1000", xpath(call(added, "pa_users", null), "//errorCode"));
		// The rule on the delete event removes the identity user.
		call(admin, "pa_userdelete", null, "ServiceProvider", "uadded");
		// Keeps signing in, pausing after each success, until a SafeException shows the identity
		// user is gone.
		for (int i = 0; i < 50 && session != null; i++) {
			try {
				session = EiamAuthHelper.getEiamDefaultSafeCtx().authenticateWithPassword("uadded", "uadded");
				Thread.sleep(200);
			} catch (SafeException e) {
				session = null;
			}
		}
		assertEquals(null, session);
	}

	@Test
	public void test9WorkflowServletTakesTheRefererWorkItem() throws Exception {
		// The work item's page, opened through the servlet, posts back to it; its address names the work item before b2b.
		String r = order("Phone", "2"), line = sql(LINE, r);
		assertEquals("catmanager", waitFor(APPROVER, "catmanager", r));
		final ServletContext context = WebTestSupport.servletContext();
		// A dispatcher proxy that, for any call, generates the page for the request passed as the
		// first argument.
		final RequestDispatcher wpf = (RequestDispatcher) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { RequestDispatcher.class }, (p, m, a) -> new DocumentGenerator(WPFEngine.getInstance(),
						(HttpServletRequest) a[0], new Parameters((HttpServletRequest) a[0]).getParameters()).generateDocument());
		// Passes every call but getRequestDispatcher through to the real context.
		final ServletContext withWpf = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ServletContext.class },
				(p, m, a) -> m.getName().equals("getRequestDispatcher") ? wpf : m.invoke(context, a));
		WorkflowServlet servlet = new WorkflowServlet();
		// getServletContext returns the wrapped context and getServletName returns usmWF; every
		// other call returns usmDocuments.
		servlet.init((ServletConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ServletConfig.class },
				(p, m, a) -> m.getName().equals("getServletContext") ? withWpf : m.getName().equals("getServletName") ? "usmWF" : "usmDocuments"));
		Map<String, String> headers = new HashMap<String, String>();
		// The Referer's query names the work item before b2b, as the page posts back to it.
		headers.put("Referer", "http://127.0.0.1:8080/usm/WorkflowServlet?Node=icguinode.cat_workflowclient_workflowtemplate&workitem_id="
				+ sql("select workitem_id v from usm_request_pending_action where request_id = ?", r) + "&b2b=yes");
		// Posts through the servlet at path /WorkflowServlet with that header, writing the
		// response to a byte stream that is not read.
		servlet.service(WebTestSupport.at(WebTestSupport.request("POST", manager, "Node", "icguinode.cat_workflowclient_workflowtemplate",
				"b2b", "yes"), "/WorkflowServlet", null, headers, null), WebTestSupport.response(new HashMap<String, String>(),
				new ByteArrayOutputStream()));
		// The line reaching 1000 shows the servlet took the work item from the Referer and
		// completed it.
		assertEquals("1000", waitFor("select status v from usm_subscription_detail where id = ?", "1000", line));
	}
}
