package com.ca.usm.soap.services;

import static com.ca.usm.soap.services.SoapTestSupport.call;
import static com.ca.usm.soap.services.SoapTestSupport.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ca.usm.soap.axisInterfaces.Account;
import com.ca.usm.soap.axisInterfaces.BusinessUnit;
import com.ca.usm.soap.axisInterfaces.Rule;
import com.ca.usm.soap.axisInterfaces.User;
import com.ca.usm.user.security.authentication.AuthenticationHelper;

import org.apache.axis.AxisFault;
import org.junit.Test;

/** One SOAP round trip per service: log in, change data, read it back. */
public class SoapServicesTest {

	@Test
	public void sessionByTokenEndsAtLogOut() throws Exception {
		String artifact = AuthenticationHelper.authenticate("spadmin", "spadmin", false).getSecurityHandle()
				.exportSession(null);
		String s = (String) call("UserService", "logInToken", artifact);
		assertEquals("spadmin", ((User) call("UserService", "getUser", s, "spadmin")).getUserID());
		call("UserService", "logOut", s);
		try {
			call("UserService", "getUser", s, "spadmin");
			fail("a call after logOut answered");
		}
		catch (AxisFault expected) {
		}
	}

	@Test
	public void accountService() throws Exception {
		String s = logIn("AccountService");
		Account a = new Account();
		a.setAccountLabel("SoapAccount");
		a.setBusinessUnitID("ServiceProvider");
		a.setTimeZoneCode("GMT");
		a.setStatus(1);
		call("AccountService", "createAccount", s, a);
		call("AccountService", "addUsersToAccount", s, "SoapAccount", new String[] { "spadmin" });
		User[] users = (User[]) call("AccountService", "getUsersFromAccount", s, "SoapAccount");
		assertEquals("spadmin", users[0].getUserID());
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
	public void adminService() throws Exception {
		SoapTestSupport.update("insert into usm_rule_event_type (event_type_id, event_name) values ('1', 'usm_account')");
		String s = logIn("AdminService");
		Rule r = new Rule();
		r.setEventID("1");
		r.setName("soaprule");
		r.setStatus(1);
		String id = ((Rule) call("AdminService", "addRule", s, r)).getRuleID();
		assertEquals("soaprule", ((Rule) call("AdminService", "getRule", s, id)).getName());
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
		u.setBusinessUnitRoles(new String[] { "ServiceProvider=spadministrator" });
		call("UserService", "createUser", s, u);
		User got = (User) call("UserService", "getUser", s, "soapuser");
		assertEquals("Soap", got.getFirstName());
	}

	@Test
	public void unknownSession() throws Exception {
		try {
			call("UserService", "getUser", "no-such-session", "spadmin");
			fail("a call with an unknown session id answered");
		}
		catch (AxisFault f) {
			assertTrue(f.getFaultString(), f.getFaultString().contains("invalid"));
		}
	}
}
