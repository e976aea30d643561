/*
 * Calls each SOAP service through SoapTestSupport. logIn() opens a session for a service, call()
 * invokes an operation by service and operation name with the session id first, and update() runs
 * SQL to seed rows a service expects. Each test logs in on its own, changes data through one
 * service and reads it back through a related call, using names and ids of its own. Faults from
 * the server arrive as AxisFault, which two tests expect.
 */
package com.ca.usm.soap.services;

import static com.ca.usm.soap.services.SoapTestSupport.call;
import static com.ca.usm.soap.services.SoapTestSupport.logIn;
import static com.ca.usm.soap.services.SoapTestSupport.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ca.share.formsdesigner.base.dto.Form;
import com.ca.usm.common.Configuration;
import com.ca.usm.integration.ContentEngine.CCMDB;
import com.ca.usm.soap.axisInterfaces.Email;
import com.ca.usm.soap.axisInterfaces.Account;
import com.ca.usm.soap.axisInterfaces.BillingAccount;
import com.ca.usm.soap.axisInterfaces.BusinessUnit;
import com.ca.usm.soap.axisInterfaces.FilterBean;
import com.ca.usm.soap.axisInterfaces.QueryObject;
import com.ca.usm.soap.axisInterfaces.RatePlan;
import com.ca.usm.soap.axisInterfaces.Request;
import com.ca.usm.soap.axisInterfaces.RequestResourceItem;
import com.ca.usm.soap.axisInterfaces.Rule;
import com.ca.usm.soap.axisInterfaces.User;
import com.ca.usm.system.SpringContextLoaderListener;
import com.ca.usm.system.WebTestSupport;
import com.ca.usm.user.security.authentication.AuthenticationHelper;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Map;

import javax.servlet.ServletContextEvent;

import org.apache.axis.AxisFault;
import org.junit.Test;

/** One SOAP round trip per service: log in, change data, read it back. */
public class SoapServicesTest {

	@Test
	public void sessionByTokenEndsAtLogOut() throws Exception {
		// Exports the authenticated spadmin session as an artifact string, which logInToken turns
		// into a SOAP session id.
		String artifact = AuthenticationHelper.authenticate("spadmin", "spadmin", false).getSecurityHandle()
				.exportSession(null);
		String s = (String) call("UserService", "logInToken", artifact);
		assertEquals("spadmin", ((User) call("UserService", "getUser", s, "spadmin")).getUserID());
		// After logOut the same session id must be refused with an AxisFault; any answer fails the
		// test.
		call("UserService", "logOut", s);
		try {
			call("UserService", "getUser", s, "spadmin");
			fail("a call after logOut answered");
		}
		catch (AxisFault expected) {
		}
	}

	@Test
	public void unknownSession() throws Exception {
		try {
			call("UserService", "getUser", "no-such-session", "spadmin");
			fail("a call with an unknown session id answered");
		}
		catch (AxisFault f) {
			// The fault string doubles as the failure message, so a different fault shows its
			// text.
			assertTrue(f.getFaultString(), f.getFaultString().contains("invalid"));
		}
	}

	@Test
	public void accountService() throws Exception {
		String s = logIn("AccountService");
		call("AccountService", "createAccount", s, account("SoapAccount"));
		// Users are added by account label, not by account id.
		call("AccountService", "addUsersToAccount", s, "SoapAccount", new String[] { "spadmin" });
		User[] users = (User[]) call("AccountService", "getUsersFromAccount", s, "SoapAccount");
		assertEquals("spadmin", users[0].getUserID());
		FilterBean f = new FilterBean();
		f.setField("name");
		// STARTS WITH on the name field matches SoapAccount from the prefix SoapAcc.
		f.setOperator("STARTS WITH");
		f.setValue("SoapAcc");
		Account[] found = (Account[]) call("AccountService", "findAccounts", s, "ServiceProvider", new FilterBean[] { f });
		assertEquals("SoapAccount", found[0].getAccountLabel());
	}

	@Test
	public void accountInAnotherCountryGetsItsOwnLocation() throws Exception {
		// Two countries behind the same location name and city: the second account must keep its
		// own country.
		update("insert into ca_country (id, name) values (901, 'Soapland')");
		update("insert into ca_country (id, name) values (902, 'Otherland')");
		String s = logIn("AccountService");
		Account a = account("SoapInSoapland");
		a.setLocationName("Head office");
		a.setCity("Soapville");
		a.setCountry("Soapland");
		call("AccountService", "createAccount", s, a);
		Account b = account("SoapInOtherland");
		b.setLocationName("Head office");
		b.setCity("Soapville");
		b.setCountry("Otherland");
		call("AccountService", "createAccount", s, b);
		assertEquals("Otherland", ((Account) call("AccountService", "getAccount", s, "SoapInOtherland")).getCountry());
	}

	@Test
	public void editAccountToLaterOpenedDate() throws Exception {
		String s = logIn("AccountService");
		Account a = account("SoapReopened");
		// The id returned by createAccount is put on the same object, so the later editAccount
		// refers to the created account.
		a.setAccountID(((Account) call("AccountService", "createAccount", s, a)).getAccountID());
		// A date after the creation date, written as yyyy/MM/dd HH:mm:ss and expected back in the
		// same form.
		a.setOpenedDate("2099/01/02 03:04:05");
		call("AccountService", "editAccount", s, a);
		assertEquals("2099/01/02 03:04:05", ((Account) call("AccountService", "getAccount", s, "SoapReopened")).getOpenedDate());
	}

	@Test
	public void userService() throws Exception {
		String s = logIn("UserService");
		User u = new User();
		u.setUserID("soapuser");
		u.setFirstName("Soap");
		u.setLastName("User");
		u.setDefaultBusinessUnit("ServiceProvider");
		u.setDefaultRole("spadministrator");
		// Roles per business unit are given as unit=role strings.
		u.setBusinessUnitRoles(new String[] { "ServiceProvider=spadministrator" });
		call("UserService", "createUser", s, u);
		User got = (User) call("UserService", "getUser", s, "soapuser");
		assertEquals("Soap", got.getFirstName());
	}

	@Test
	public void businessUnitService() throws Exception {
		String s = logIn("BusinessUnitService");
		BusinessUnit b = new BusinessUnit();
		b.setBusinessUnitID("soapunit");
		b.setBusinessUnitName("Soap Unit");
		b.setParentBusinessUnitID("ServiceProvider");
		b.setTimeZoneCode("GMT");
		call("BusinessUnitService", "createBusinessUnit", s, b);
		BusinessUnit got = (BusinessUnit) call("BusinessUnitService", "getBusinessUnit", s, "soapunit");
		assertEquals("Soap Unit", got.getBusinessUnitName());
	}

	@Test
	public void editBusinessUnitWithoutDescription() throws Exception {
		String s = logIn("BusinessUnitService");
		BusinessUnit b = new BusinessUnit();
		b.setBusinessUnitID("soapedited");
		b.setBusinessUnitName("Soap Unit");
		b.setParentBusinessUnitID("ServiceProvider");
		b.setTimeZoneCode("GMT");
		call("BusinessUnitService", "createBusinessUnit", s, b);
		BusinessUnit got = (BusinessUnit) call("BusinessUnitService", "getBusinessUnit", s, "soapedited");
		got.setBusinessUnitName("Soap Unit Renamed");
		// A null description is the case under test; the rename must still be stored.
		got.setDescription(null);
		call("BusinessUnitService", "editBusinessUnit", s, got);
		assertEquals("Soap Unit Renamed",
				((BusinessUnit) call("BusinessUnitService", "getBusinessUnit", s, "soapedited")).getBusinessUnitName());
	}

	@Test
	public void billingAccountService() throws Exception {
		String id = ((Account) call("AccountService", "createAccount", logIn("AccountService"), account("SoapBilled")))
				.getAccountID();
		BillingAccount b = new BillingAccount();
		// Every int setter of BillingAccount is first set to -1 by reflection. Only the account id
		// and days due then get real values, so the edit is sent with all other int fields at -1.
		for (Method m : BillingAccount.class.getMethods())
			if (m.getName().startsWith("set") && m.getParameterTypes().length == 1 && m.getParameterTypes()[0] == int.class)
				m.invoke(b, -1);
		b.setAccountID(id);
		b.setDaysDue(45);
		String s = logIn("BillingAccountService");
		call("BillingAccountService", "editBillingAccount", s, b);
		// Reading back 45 days due shows that the edit took effect.
		assertEquals(45, ((BillingAccount) call("BillingAccountService", "getBillingAccount", s, id)).getDaysDue());
	}

	@Test
	public void catalogService() throws Exception {
		String s = logIn("CatalogService");
		// After the session come the plan name, an MM/dd/yyyy date and further plan fields, all
		// passed by position.
		RatePlan p = (RatePlan) call("CatalogService", "addRatePlan", s, "Soap plan", "12/31/2099", "", 0, 0, "SOAP", "");
		RatePlan got = (RatePlan) call("CatalogService", "getRatePlan", s, String.valueOf(p.getRatePlanID()));
		assertEquals("Soap plan", got.getRatePlanName());
	}

	@Test
	public void requestService() throws Exception {
		String s = logIn("RequestService");
		// The request fields are passed as name:value pairs separated by '|'.
		Request r = (Request) call("RequestService", "saveRequest", s,
				"name:Soap request|req_by_user_id:spadmin|req_for_user_id:spadmin", "", "", "", "", "");
		assertEquals("Soap request", ((Request) call("RequestService", "getRequestHeader", s, r.getRequestID())).getName());
	}

	@Test
	public void resourceOfRequestItem() throws Exception {
		String s = logIn("RequestService");
		RequestResourceItem r = new RequestResourceItem();
		r.setResourceId("vm-1");
		r.setResourceTypeId("soap_vm");
		// Item 15001 is given directly as an id; the resource read back is expected with status
		// CREATED.
		call("RequestService", "addResourceToRequestItem", s, 15001, r);
		RequestResourceItem[] got = (RequestResourceItem[]) call("RequestService", "getRequestResources", s, 15001);
		assertEquals("vm-1 CREATED", got[0].getResourceId() + " " + got[0].getStatus());
	}

	@Test
	public void sendEmailFromDefaultSender() throws Exception {
		String s = logIn("AdminService");
		int port;
		// Port 0 picks a free port, and the socket is closed before GreenMail binds it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
		smtp.start();
		try {
			// The mailserver port_no setting is pointed at the local SMTP server.
			new Configuration().getConfigurationObject("USV", "INSTALLED_DEFAULT", "mailserver", "port_no").setValue("" + port);
			Email e = new Email();
			e.setEmailTo("someone@example.com");
			e.setSubject("Soap mail");
			e.setMessage("Hello");
			assertEquals(Boolean.TRUE, call("AdminService", "sendEmail", s, e));
			// The Email sets no sender, so the from address must be the configured default sender.
			assertEquals("portal@example.com", smtp.getReceivedMessages()[0].getFrom()[0].toString());
		}
		finally {
			smtp.stop();
		}
	}

	@Test
	public void adminService() throws Exception {
		// addRule refers to event type '1', so a row with that id is seeded first.
		update("insert into usm_rule_event_type (event_type_id, event_name) values ('1', 'usm_account')");
		String s = logIn("AdminService");
		Rule r = new Rule();
		r.setEventID("1");
		r.setName("soaprule");
		r.setStatus(1);
		String id = ((Rule) call("AdminService", "addRule", s, r)).getRuleID();
		assertEquals("soaprule", ((Rule) call("AdminService", "getRule", s, id)).getName());
	}

	@Test
	public void editRuleLeavingIsSystem() throws Exception {
		String s = logIn("AdminService");
		Rule r = new Rule();
		r.setEventID("cat_item_change");
		r.setName("soapruleold");
		r.setStatus(1);
		Rule edit = new Rule();
		edit.setRuleID(((Rule) call("AdminService", "addRule", s, r)).getRuleID());
		edit.setName("soaprulenew");
		// IsSystem and status -1 in the edit are the case under test; only the name is checked for
		// change.
		edit.setIsSystem(-1);
		edit.setStatus(-1);
		call("AdminService", "editRule", s, edit);
		assertEquals("soaprulenew", ((Rule) call("AdminService", "getRule", s, edit.getRuleID())).getName());
	}

	@Test
	public void cmdbService() throws Exception {
		update("insert into usm_offering (offering_id, offering_name, domain, status, parent_id) values (900, 'Soap service', 'ServiceProvider', 1, -1)");
		String s = logIn("CMDBService");
		call("CMDBService", "createCIForOffering", s, 900, "");
		// A CI is created directly through CCMDB for offering 900, and its id is read from the
		// ELEMENT1 map of the first result.
		Map<?, ?> created = (Map<?, ?>) CCMDB.createCI(new int[] { 900 }, null).get(0);
		String ci = (String) ((Map<?, ?>) created.get("ELEMENT1")).get("ci_id");
		call("CMDBService", "associateCIToOffering", s, 900, ci);
		assertEquals(ci, ((String[]) call("CMDBService", "getCIsAssociatedToOffering", s, "900"))[0]);
	}

	@Test
	public void reportingService() throws Exception {
		update("insert into usm_report_variable (report_variable_id, name, type, data_type, status) values ('soapv', 'soapv', 'string', 'string', 1)");
		// %soapv% in this update query is filled from the soapv variable, which executeDataObject
		// receives as soapv=from soap.
		update("insert into usm_report_data (report_data_id, type, fields, query_string) values ('soapset', 'query_update', '', ?)",
				"update usm_tenant_ext set description = '%soapv%' where tenant_id = 'ServiceProvider'");
		update("insert into usm_report_data (report_data_id, type, fields, query_string) values ('soapget', 'query', 'description', ?)",
				"select description from usm_tenant where tenant_id = 'ServiceProvider'");
		String s = logIn("ReportingService");
		call("ReportingService", "executeDataObject", s, "soapset", new String[] { "soapv=from soap" });
		QueryObject q = (QueryObject) call("ReportingService", "executeDataObject", s, "soapget", new String[0]);
		// The result set entry is the row's map as a string, {description=from soap}.
		assertEquals("{description=from soap}", q.getResultSet()[0]);
	}

	@Test
	public void formDesignerService() throws Exception {
		update("insert into usm_form_entities (form_entity_id, form_entity_name, form_entity_type, tenant_id)"
				+ " values (900, 'Soap form', 2, 'ServiceProvider')");
		ServletContextEvent event = new ServletContextEvent(WebTestSupport.servletContext());
		SpringContextLoaderListener spring = new SpringContextLoaderListener();
		// Spring is started for this test alone and closed in finally.
		spring.contextInitialized(event);
		try {
			Object[] forms = (Object[]) call("FormDesignerService", "getFormDefintions", logIn("FormDesignerService"),
					new long[] { 900 });
			assertEquals("Soap form", ((Form) forms[0]).getName());
		}
		finally {
			spring.contextDestroyed(event);
		}
	}

	/**
	 * A minimal account in the ServiceProvider business unit, with time zone GMT and status 1;
	 * callers add whatever each test needs.
	 */
	private static Account account(String label) {
		Account a = new Account();
		a.setAccountLabel(label);
		a.setBusinessUnitID("ServiceProvider");
		a.setTimeZoneCode("GMT");
		a.setStatus(1);
		return a;
	}
}
