/*
 * Signs the seeded spadmin account in through WPFEngine.authenticateUser with a POST carrying
 * username and pass, using a fresh session in each test. A success must leave the authenticated,
 * username and domain attributes on the session. A failure must return false and leave
 * authenticated unset. The database is created once for the whole class.
 */
package com.ca.usm.producer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ca.usm.system.WebTestSupport;

import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Log-in: the seeded administrator signs in with the right password, and is refused with a
 * wrong one, through WPFEngine and the AUTH content engine.
 */
public class WebLoginTest {

	@BeforeClass
	public static void database() throws Exception {
		WebTestSupport.createDatabase();
	}

	@Test
	public void goodPasswordSignsIn() {
		HttpSession session = WebTestSupport.session();
		assertTrue(WPFEngine.getInstance().authenticateUser(
				WebTestSupport.request("POST", session, "username", "spadmin", "pass", "spadmin"), session));
		// authenticated is stored as the string true, so a Boolean value would fail this equality.
		assertEquals("true", session.getAttribute("authenticated"));
		assertEquals("spadmin", session.getAttribute("username"));
		// The administrator's domain comes out as ServiceProvider.
		assertEquals("ServiceProvider", session.getAttribute("domain"));
	}

	@Test
	public void wrongPasswordIsRefused() {
		HttpSession session = WebTestSupport.session();
		assertFalse(WPFEngine.getInstance().authenticateUser(
				WebTestSupport.request("POST", session, "username", "spadmin", "pass", "wrong"), session));
		assertNull(session.getAttribute("authenticated"));
	}
}
