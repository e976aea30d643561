package com.ca.usm.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.billing.ServiceManager.TicketRequestItems;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.integration.ContentEngine.CCMDB;
import com.ca.usm.integration.caf.CafRestClient;
import com.ca.usm.integration.itam.AssignAssetAction;
import com.ca.usm.integration.itam.ITAMAsset;
import com.ca.usm.common.Configuration;
import com.ca.usm.common.ConfigurationObject;
import com.ca.usm.integration.itam.ITAMConfigurationTester;
import com.ca.usm.integration.itam.ITAMQueryWebservice;
import com.ca.usm.integration.itpam.ITPAMCommand;
import com.ca.usm.integration.itpam.ITPAMCreateCommandProcessor;
import com.ca.usm.integration.itpam.ITPAMQueueManager;
import com.ca.usm.integration.itpam.autoretry.ITPAMRetryTask;
import com.ca.usm.integration.reservationmgr.RMJobStatusAlarmListener;
import com.ca.usm.integration.reservationmgr.ReservationCreateRequest;
import com.ca.usm.integration.reservationmgr.ReservationManagerAction;
import com.ca.usm.integration.servicepoint.ebl.EBLUtil;
import com.ca.usm.integration.servicepoint.es.ESClient;
import com.ca.usm.integration.servicepoint.es.ESObject;
import com.ca.usm.oblicore.Contract;
import com.ca.usm.oblicore.openapi.framework.Oblicore;
import com.ca.usm.oblicore.openapi.framework.OblicoreStub;
import com.ca.usm.ruleEngine.action.sdm.CloseIncidentAction;
import com.ca.usm.ruleEngine.action.sdm.CloseIncidentException;
import com.ca.usm.ruleEngine.action.sdm.CreateIncidentAction;
import com.ca.usm.stubs.http.AdminServer;
import com.ca.usm.stubs.http.AssetServer;
import com.ca.usm.stubs.http.SearchServer;
import com.ca.usm.system.ContextListener;
import com.ca.usm.system.SpringContextLoaderListener;
import com.ca.usm.system.WebTestSupport;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;
import com.ca.usm.webservices.ITPAMWebserviceManager;
import com.ca.usm.webservices.OblicoreWebserviceManager;
import com.ca.usm.webservices.RMWebserviceManager;
import com.ca.usm.webservices.ServiceDeskWebserviceManager;
import com.ca.usm.webservices.WFWebserviceManager;
import com.ca.usm.webservices.WebserviceException;
import com.ca.usm.workflow.WFServletDriver;
import com.ca.usm.workflow.util.WFAction;
import com.ca.www.UnicenterServicePlus.ServiceDesk.USD_WebServiceStandIn;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.ServletContextEvent;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Integrations through the project's clients and the stand-ins of the outside servers
 * (in process for the SOAP servers, on free loopback ports for the HTTP ones), against the seeded
 * request 15001 and offering 15001; plus the retries (the record of a given-up call, the task that
 * restores a blocked process-automation queue) and a connection test against a stopped server.
 */
public class IntegrationsTest {

	private static ServletContextEvent event;
	private static SpringContextLoaderListener spring;
	private static ContextListener listeners;
	private static AssetServer assets = new AssetServer();
	private static AdminServer admin = new AdminServer();
	private static SearchServer search = new SearchServer();
	private static int assetPort, searchPort;

	@BeforeClass
	public static void start() throws Exception {
		WebTestSupport.createDatabase();
		CommonDB db = CommonDB.getDB();
		// before the listeners start: the search feed reads its servers once
		db.executeUpdate("update usp_es_servers set http_port=?", Arrays.asList((Object) String.valueOf(searchPort = search.start(0))));
		db.commit();
		event = new ServletContextEvent(WebTestSupport.servletContext());
		spring = new SpringContextLoaderListener();
		spring.contextInitialized(event);
		listeners = new ContextListener();
		listeners.contextInitialized(event);
		assetPort = assets.start(0);
		db = CommonDB.getDB();
		db.executeUpdate("update ca_application_registration set product_specific_data=? where product_code='2002'",
				Arrays.asList((Object) ("http://127.0.0.1:" + assetPort)));
		db.executeUpdate("update usm_configuration set value=? where group_name='apmws' and name='portno'",
				Arrays.asList((Object) String.valueOf(assetPort)));
		db.commit();
		Properties config = new Properties();
		String file = System.getProperty("DBSource.properties");
		try (InputStream in = new FileInputStream(file)) {
			config.load(in);
		}
		config.setProperty("caf.server.port", String.valueOf(admin.start(0)));
		try (OutputStream out = new FileOutputStream(file)) {
			config.store(out, null);
		}
		CafRestClient.PRODUCT_CONFIG_PATH = file;
	}

	@AfterClass
	public static void stop() {
		assets.stop();
		admin.stop();
		search.stop();
		listeners.contextDestroyed(event);
		spring.contextDestroyed(event);
	}

	private static Properties item() {
		Properties p = new Properties();
		String[] nv = { "id", "15001", "request_id", "15001", "offering_id", "15001", "rate_plan_id", "15001", "group_id", "1",
				"sd_row", "0", "domain", "ServiceProvider", "req_by_user_id", "spadmin", "req_for_user_id", "spadmin", "status", "1000" };
		for (int i = 0; i < nv.length; i += 2) {
			p.setProperty(nv[i], nv[i + 1]);
		}
		return p;
	}

	@Test
	public void serviceDeskTicketForRequestItem() throws Exception {
		CreateIncidentAction action = new CreateIncidentAction();
		Properties item = item();
		action.createIncident(item);
		action.updateTicketInfo(item);
		TicketRequestItems link = TicketRequestItems.getTicketForRequestItem(null, null, 15001, 15001).get(0);
		USD_WebServiceStandIn desk = new USD_WebServiceStandIn();
		String ticket = desk.updateObject(desk.login("spadmin", "spadmin"), link.getPersid(), null,
				new String[] { "external_system_ticket", "type" });
		assertTrue(ticket, ticket.contains("CASC-15001-15001") && ticket.contains(">I<"));
	}

	/** Closing the ticket of an item that has none fails; the failure is alerted for retry though the event carries no group. */
	@Test
	public void failedTicketCloseIsAlerted() throws Exception {
		Properties item = item();
		item.setProperty("id", "15099");
		item.remove("group_id");
		try {
			new CloseIncidentAction().closeIncident(item);
			fail("an item without a ticket cannot be closed");
		} catch (CloseIncidentException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("No Service desk incident ticket"));
		}
		Iterator<?> alerts = CommonDB.getDB().executeQuery("select other_info1 from usm_system_alert where message_type='INCIDENT_CLOSING_FAILED'",
				new ArrayList<Object>());
		assertTrue(((DBObject) alerts.next()).getString("other_info1").contains("15099"));
	}

	@Test
	public void processAutomationProcessStarts() throws Exception {
		ITPAMWebserviceManager pam = new ITPAMWebserviceManager();
		HashMap<String, String> roundTrip = new HashMap<String, String>();
		roundTrip.put("test_roundtrip", "1");
		assertTrue(pam.testConnection(roundTrip));
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("RequestID", "15001");
		String[] ids = pam.executeStartRequestFormNew("/Catalog/Fulfil request item", params);
		Hashtable<?, ?> status = pam.getProcessStatus(ids[1]);
		assertEquals(status.toString(), "Running", status.get("status"));
	}

	/** A process started in the noon hour is listed with its real start time, not one twelve hours earlier. */
	@Test
	public void processStartedAtNoonShowsItsStartTime() throws Exception {
		ITPAMWebserviceManager pam = new ITPAMWebserviceManager();
		TimeZone zone = TimeZone.getDefault();
		long now = System.currentTimeMillis();
		TimeZone.setDefault(new SimpleTimeZone((int) (45000000L - now % 86400000L), "half past twelve now"));
		try {
			String[] ids = pam.executeStartRequestFormNew("/Catalog/Fulfil request item", new HashMap<String, String>());
			long started = (Long) pam.getProcessStatus(ids[1]).get("start_time_millisec");
			assertTrue(String.valueOf(started - now), Math.abs(started - now) < 60000);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** An event of the request item that carries no status starts the process and links it to the item. */
	@Test
	public void processAutomationStartedForEventWithoutStatus() throws Exception {
		Properties event = item();
		event.remove("status");
		Properties action = new Properties();
		action.setProperty("RequestID", "$request_id$");
		HashMap<String, Object> props = new HashMap<String, Object>();
		props.put("properties", event);
		props.put("m_actionProperties", action);
		props.put("m_procDefName", "/Catalog/Fulfil request item");
		ITPAMCommand cmd = new ITPAMCommand();
		cmd.setQueue("itpam");
		cmd.setProperties(props);
		new ITPAMCreateCommandProcessor().processCommand(cmd);
		Iterator<?> links = CommonDB.getDB().executeQuery("select process_instance_id from usm_object_wf_instance_ref"
				+ " where object_id1=15001 and object_id2=15001 and workflow_type=2", new ArrayList<Object>());
		assertTrue(links.hasNext());
	}

	@Test
	public void blockedProcessQueueRetriedWhenServerAnswers() throws Exception {
		Util.logSystemAlertMessage("queue blocked", "ITPAM_QUEUE_FAILURE", "test", "localhost", "ServiceProvider", "spadmin",
				"MAJOR", "itpam", null, null);
		new ITPAMRetryTask(ITPAMQueueManager.getInstance().getRetryScheduler(), null, "itpam").run();
		Iterator<?> alerts = CommonDB.getDB().executeQuery("select message_type from usm_system_alert where other_info1='itpam'",
				new ArrayList<Object>());
		assertEquals("ITPAM_QUEUE_FAILURE_RETRIED", ((DBObject) alerts.next()).getString("message_type"));
	}

	/** A blocked process-automation queue whose retry interval is left empty still gets its retry task. */
	@Test
	@SuppressWarnings("unchecked")
	public void blockedProcessQueueWithoutRetryIntervalIsScheduled() throws Exception {
		ConfigurationObject interval = new Configuration().getConfigurationObject("USV", "INSTALLED_DEFAULT", "itpam", "retryinterval");
		java.lang.reflect.Method blocked = ITPAMQueueManager.class.getDeclaredMethod("getBlockedQueues");
		blocked.setAccessible(true);
		List<String> queues = (List<String>) blocked.invoke(ITPAMQueueManager.getInstance());
		interval.setValue("");
		queues.add("itpam");
		try {
			ITPAMQueueManager.getInstance().getRetryScheduler().scheduleTask("itpam");
		} finally {
			ITPAMQueueManager.getInstance().getRetryScheduler().cancelTask("itpam");
			queues.remove("itpam");
			interval.setValue("1");
		}
	}

	@Test
	public void failedCallIsKeptForRetry() throws Exception {
		ServiceDeskWebserviceManager desk = new ServiceDeskWebserviceManager();
		java.lang.reflect.Method host = ServiceDeskWebserviceManager.class.getMethod("getHost");
		for (int i = 0; i < 3; i++) {
			assertEquals("localhost", desk.retry(host, new Object[0]));
		}
		try {
			desk.retry(host, new Object[0]);
			fail("the fourth retry must give up");
		} catch (WebserviceException e) {
			assertEquals("1007", e.getMessage());
		}
		Iterator<?> rows = CommonDB.getDB().executeQuery("select * from usm_retry_service", new ArrayList<Object>());
		DBObject row = (DBObject) rows.next();
		assertEquals("getHost", row.getString("method_name"));
		assertEquals(ServiceDeskWebserviceManager.class.getName(), row.getString("class_name"));
	}

	/** The form of a reservation row holds the reserved id; the rule action approves it, the job-status alarm fulfils the item. */
	@Test
	public void reservationOfRequestItemApprovedAndReady() throws Exception {
		RMWebserviceManager rm = new RMWebserviceManager();
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DATE, 1);
		Calendar end = (Calendar) start.clone();
		end.add(Calendar.DATE, 1);
		Map<String, String> details = new HashMap<String, String>();
		details.put("vm_template_id", "desk-image");
		details.put("number_of_systems", "1");
		details.put("user_name", "spadmin");
		ReservationCreateRequest request = new ReservationCreateRequest();
		request.setStartTime(start);
		request.setEndTime(end);
		request.setRequestForUser("spadmin");
		request.setReservationDetails(details);
		rm.checkTemplateAvailability(request);
		String id = rm.createRMReservation(request);
		assertEquals(1, rm.getReservationSystemNames(id, "spadmin").size());
		CommonDB db = CommonDB.getDB();
		String copy = "insert into usm_subscription_detail (id, item_id, subscription_type, enum_2, text_1, group_id, sd_row, request_id,"
				+ " offering_id, rate_plan_id, status, subscribed_date, domain, account_id) select ?, ?, ?, ?, ?, 3, 1, request_id,"
				+ " offering_id, rate_plan_id, status, subscribed_date, domain, account_id from usm_subscription_detail where id = 15001";
		db.executeUpdate(copy, Arrays.asList(new Object[] { 15005, 15003, 5, 15006, "15001" }));
		db.executeUpdate(copy, Arrays.asList(new Object[] { 15006, 15004, 0, -1, null }));
		db.executeUpdate("insert into usm_request_item_form (subscription_detail_id, form_elem_name, form_elem_value) values (15005, 'reservation_id', ?)",
				Arrays.asList((Object) id));
		db.commit();
		ReservationManagerAction approve = new ReservationManagerAction();
		approve.setProperty("Mode", "Approve");
		Properties item = item();
		item.setProperty("id", "15006");
		item.setProperty("category_class", "10");
		approve.run(item);
		new RMJobStatusAlarmListener().handleAlarm(null);
		Iterator<?> sd = CommonDB.getDB().executeQuery("select status from usm_subscription_detail where id = 15006", new ArrayList<Object>());
		assertEquals(SubscriptionDetails.ST_FULFILLED, ((DBObject) sd.next()).getInteger("status"));
	}

	@Test
	public void reservationStartsAtRequestedTimeAfterAvailabilityCheck() throws Exception {
		RMWebserviceManager rm = new RMWebserviceManager();
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DATE, 3);
		long requested = start.getTimeInMillis();
		Calendar end = (Calendar) start.clone();
		end.add(Calendar.DATE, 1);
		Map<String, String> details = new HashMap<String, String>();
		details.put("vm_template_id", "desk-image");
		details.put("number_of_systems", "1");
		details.put("user_name", "spadmin");
		ReservationCreateRequest request = new ReservationCreateRequest();
		request.setStartTime(start);
		request.setEndTime(end);
		request.setRequestForUser("spadmin");
		request.setReservationDetails(details);
		rm.checkTemplateAvailability(request);
		int id = Integer.parseInt(rm.createRMReservation(request));
		assertEquals(requested, rm.getReservationDetail(id, "spadmin", "", "ServiceProvider", false).getStartTime().getTimeInMillis());
	}

	@Test
	public void workItemCompletedThroughServletDriver() throws Exception {
		WFWebserviceManager pm = new WFWebserviceManager();
		String instance = pm.createProcessInstance("1", "actor:spadmin!ic_USMView_completeNode:intg_wfdone");
		String workItem = (String) ((Map<?, ?>) pm.getInstanceHistory(instance).get(1)).get("workitemid");
		Properties page = new Properties();
		page.put("Node", "icguinode.intg_wfdone");
		page.put("Args", new Vector<String>());
		WFServletDriver.processWorkItem("spadmin@ServiceProvider", workItem, page, null);
		assertEquals(WFWebserviceManager.PROC_INST_ST_COMPLETED, pm.getStatus(instance));
	}

	@Test
	public void workflowActionRunAgainReportsItsOwnRequest() throws Exception {
		// A repeating rule action runs one action for each value; a process that cannot start is reported for each request.
		WFAction action = new WFAction();
		action.setProperty("procDefName", "No such process");
		action.setProperty("RequestID", "$request_id$");
		Properties event = new Properties();
		for (String request : new String[] { "15001", "15002" }) {
			event.setProperty("request_id", request);
			action.run(event);
		}
		Iterator<?> alerts = CommonDB.getDB().executeQuery("select message from usm_system_alert where message_type = 'WFACTION_FAILED'"
				+ " and message like 'Failed to complete workflow action for request 15002 %'", new ArrayList<Object>());
		assertTrue(alerts.hasNext());
	}

	@Test
	public void slaContractsAndServiceDefinitionsList() throws Exception {
		// The seed leaves the SLA server's login empty, so that the start-up self-test skips it.
		for (ConfigurationObject o : new Configuration().queryConfigurationObjects("USV", "INSTALLED_DEFAULT", "oblicore").values())
			if (o.getName().equals("login")) o.setValue("spadmin");
		OblicoreWebserviceManager sla = new OblicoreWebserviceManager();
		assertEquals(0, sla.login());
		List<Contract> contracts = sla.getCommittedContracts();
		assertEquals(1, contracts.size());
		assertEquals("Desk services 2024", contracts.get(0).getName());
		assertEquals(2, new Oblicore().getAllServiceDefinitions().size());
	}

	/** Without an https setting the SLA server is reached over plain http. */
	@Test
	public void slaContractProxyWithoutHttpsSetting() throws Exception {
		Configuration conf = new Configuration();
		conf.queryConfigurationObjects("USV", "INSTALLED_DEFAULT", "oblicore");
		// the second query returns the cached table that the SLA client reads
		Hashtable<String, ConfigurationObject> sla = conf.queryConfigurationObjects("USV", "INSTALLED_DEFAULT", "oblicore");
		ConfigurationObject https = sla.remove("INSTALLED_DEFAULT.oblicore.enablehttps");
		try {
			assertNotNull(new OblicoreStub().getContractProxy());
		} finally {
			sla.put("INSTALLED_DEFAULT.oblicore.enablehttps", https);
		}
	}

	@Test
	public void cisLinkedToOffering() throws Exception {
		Vector<?> created = CCMDB.createCI(new int[] { 15001 }, null);
		String ci = (String) ((Map<?, ?>) ((Map<?, ?>) created.get(0)).get("ELEMENT1")).get("ci_id");
		Map<String, ArrayList<String>> links = new HashMap<String, ArrayList<String>>();
		links.put("15001", new ArrayList<String>(Arrays.asList(ci)));
		CCMDB.associateCISelections(new java.util.TreeSet<String>(links.get("15001")), links, null);
		assertTrue(CCMDB.getCIListForOffering("15001").toString().contains(ci));
	}

	@Test
	public void assetAssignedAndQueried() throws Exception {
		new AssignAssetAction().AssignAssetsToUser("0123456789ABCDEF0123456789ABCDEF", "spadmin", "15001", "15001");
		LoggedInUser user = LoggedInUser.createInstance(ContactHelper.getUser("spadmin"), "ServiceProvider", null, null);
		List<ITAMAsset> owned = new ITAMQueryWebservice().getAssignedAssets(user, "spadmin");
		assertEquals(1, owned.size());
		assertEquals("0123456789ABCDEF0123456789ABCDEF", owned.get(0).getAssetID());
	}

	@Test
	public void tenantCreatedAndUpdatedOnAdministrationServer() throws Exception {
		CafRestClient caf = CafRestClient.getInstance();
		Properties tenant = new Properties();
		tenant.setProperty("name", "Branch office");
		tenant.setProperty("recordStatus", "Active");
		tenant.setProperty("description", "first");
		assertEquals(caf.getResponseString(), 1, caf.createTenant(tenant));
		tenant.setProperty("description", "second");
		assertEquals(caf.getResponseString(), 1, caf.updateTenant(tenant));
		assertTrue(caf.getResponseString(), caf.getResponseString().contains("second"));
		// a long reply of multi-byte characters comes back whole
		tenant.setProperty("description", StringUtils.repeat("東京支社の業務", 4000));
		assertEquals(caf.getResponseString(), 1, caf.updateTenant(tenant));
		assertTrue(caf.getResponseString().contains(tenant.getProperty("description")));
	}

	@Test
	public void customTenantMappingMerged() throws Exception {
		CafRestClient caf = CafRestClient.getInstance();
		Properties mapping = new Properties();
		mapping.setProperty("_custom_check", "true");
		mapping.setProperty("all_feilds", "1,Branch office,2");
		assertEquals(caf.getResponseString(), 1, caf.TenantMapping(mapping));
	}

	@Test
	public void requestSentToSearchFeed() throws Exception {
		ESObject doc = new ESObject();
		doc.setId("15001");
		doc.setMethod("POST");
		doc.setType("service_request");
		doc.setInputJSON("{\"request_id\":\"15001\"}");
		ESClient client = ESClient.getInstance(EBLUtil.getESServerList(), "catalog_index_w", null, null);
		assertEquals(201, client.sendDataToAlias(doc).getReturnCode());
		assertEquals(200, client.sendDataToAlias(doc).getReturnCode());
	}

	/** The request's own event runs the search feed (rule intg_request): the document carries the request's name. */
	@Test
	public void requestEventPutsRequestNameInSearchDocument() throws Exception {
		Request request = Request.getRequest(15001);
		request.setLoggedInUser(LoggedInUser.createInstance(ContactHelper.getUser("spadmin"), "ServiceProvider", null, null));
		String doc = "";
		// posted again until the rule actions, subscribed while the application starts, take it
		for (int i = 0; i < 40 && !doc.contains("request_name"); i++) {
			request.postEvent("OBJECT_CHANGED", "LOGICAL", false, "CAT_REQ_CHANGE");
			BillingManager.getBillingDB("ServiceProvider").commit();
			Thread.sleep(500);
			try (InputStream in = new URL("http://127.0.0.1:" + searchPort + "/catalog_index_w/service_request/15001").openStream()) {
				doc = new String(IOUtils.toByteArray(in), "UTF-8");
			} catch (java.io.IOException e) {
				doc = "";
			}
		}
		assertTrue(doc, doc.contains("\"request_name\":\"Workstation for spadmin\"") && doc.contains("\"priority\":\"3\""));
	}

	@Test
	public void connectionTestReportsStoppedServer() throws Exception {
		assertTrue(new ITAMConfigurationTester().test(null));
		assets.stop();
		try {
			assertFalse(new ITAMConfigurationTester().test(null));
		} finally {
			assets.start(assetPort);
		}
	}
}
