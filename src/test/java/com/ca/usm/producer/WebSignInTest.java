/*
 * Creates the database and initialises one WPFServlet from the config named wpf, and every test
 * shares it. Sign-in goes through WPFEngine.authenticateUser in one of three ways: a token
 * exported from EiamAuthHelper's default context, a guest GET of the reset-password node, or
 * username and pass. Access is then checked by building a page document and reading its errorCode,
 * by Permission.checkAccess on a page row, or by calling the servlet and reading the status and
 * Location headers it records. The CAuthenticate and PDAAuthenticate sign-in plugins are also
 * called directly with login properties.
 */
package com.ca.usm.producer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.system.WebTestSupport;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.security.Permission;
import com.ca.usm.user.security.authentication.AuthenticationHelper;
import com.ca.usm.user.security.authentication.CAuthenticate;
import com.ca.usm.user.security.authentication.EiamAuthHelper;
import com.ca.usm.user.security.authentication.PDAAuthenticate;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.xpath.XPathFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The rest of sign-in: a sign-in token, the guest session of the reset-password page, the
 * terms-and-conditions gate and the switch of business unit, through WPFEngine and WPFServlet.
 */
public class WebSignInTest {

	/**
	 * Static, so the single init in start serves the service calls of every test.
	 */
	private static WPFServlet servlet = new WPFServlet();

	@BeforeClass
	public static void start() throws Exception {
		WebTestSupport.createDatabase();
		servlet.init(WebTestSupport.config(ServletConfig.class, "wpf"));
	}

	@Test
	public void tokenAndGuestSignIn() throws Exception {
		// Signs in with a password in the default safe context and exports that session as a token
		// string, which is then sent as the eiamArtifact parameter.
		String token = EiamAuthHelper.getEiamDefaultSafeCtx().authenticateWithPassword("spadmin", "spadmin").exportSession();
		HttpSession session = WebTestSupport.session();
		// No username or pass is sent here; the token alone must name the user.
		assertTrue(WPFEngine.getInstance().authenticateUser(
				WebTestSupport.request("POST", session, "Node", "iclaunchpad.launch", "eiamArtifact", token), session));
		assertEquals("spadmin", session.getAttribute("username"));
		// A token that no session exported must fail. A separate fresh session is passed, so the
		// session signed in above is left untouched.
		assertFalse(WPFEngine.getInstance().authenticateUser(
				WebTestSupport.request("POST", session, "eiamArtifact", "no-such-token"), WebTestSupport.session()));

		HttpSession guest = WebTestSupport.session();
		// The request has no credentials at all: a GET of the reset-password node signs the
		// session in as the guest user GUEST-usm.
		assertTrue(WPFEngine.getInstance().authenticateUser(
				WebTestSupport.request("GET", guest, "Node", "icguinode.resetpassword"), guest));
		assertEquals("GUEST-usm", guest.getAttribute("username"));
		// The guest may open the reset-password page only.
		assertFalse(errorCode(guest, "icguinode.resetpassword").equals("error_1000"));
		// Any other page, such as databases, gives the guest error_1000 in the document.
		assertEquals("error_1000", errorCode(guest, "icguinode.databases"));
		// An unknown token is refused without a security handle.
		assertFalse(AuthenticationHelper.authenticateWithToken("no-such-token", "ServiceProvider").isAuthenticated());
	}

	@Test
	public void aPageReadCheckLeavesOtherActionsOfThePolicy() throws Exception {
		HttpSession session = WebTestSupport.session();
		assertTrue(WPFEngine.getInstance().authenticateUser(
				WebTestSupport.request("POST", session, "username", "catuser", "pass", "catuser"), session));
		// cachedUserObj is the LoggedInUser object that the sign-in left on the session.
		LoggedInUser user = (LoggedInUser) session.getAttribute("cachedUserObj");
		IDataObject page = CommonDB.getDB().getObject("usm_guinode", "cat_page_browse");
		// The database handle is released as soon as the page row has been read.
		CommonDB.freeDB();
		// READ is checked first and LIST second on the same page, so the READ check must leave the
		// LIST action of the policy still granted.
		assertTrue(Permission.checkAccess(page, user, Permission.AccessType.READ_ACCESS));
		assertTrue(Permission.checkAccess(page, user, Permission.AccessType.LIST_ACCESS));
	}

	@Test
	public void signInPluginsCheckThePassword() throws Exception {
		Properties login = new Properties();
		login.setProperty("username", "catuser");
		login.setProperty("pass", "wrong");
		// Both plugins receive the same Properties, first with a wrong pass and then with the
		// right one; each must refuse and then accept.
		assertFalse(new CAuthenticate().processRequest(login).isAuthenticated());
		assertFalse(new PDAAuthenticate().processRequest(login).isAuthenticated());
		login.setProperty("pass", "catuser");
		assertTrue(new CAuthenticate().processRequest(login).isAuthenticated());
		assertTrue(new PDAAuthenticate().processRequest(login).isAuthenticated());
	}

	/**
	 * Builds the node's document for the session with b2b=yes and returns the first errorCode text
	 * with spaces normalised, or an empty string when the document has none.
	 */
	private static String errorCode(HttpSession session, String node) throws Exception {
		HttpServletRequest r = WebTestSupport.request("GET", session, "Node", node, "b2b", "yes");
		Document doc = new DocumentGenerator(WPFEngine.getInstance(), r, new Parameters(r).getParameters()).generateDocument();
		return XPathFactory.newInstance().newXPath().evaluate("normalize-space(//errorCode)", doc);
	}

	@Test
	public void termsGateThenSwitchBusinessUnit() throws Exception {
		HttpSession session = WebTestSupport.session();
		assertTrue(WPFEngine.getInstance().authenticateUser(
				WebTestSupport.request("POST", session, "username", "spadmin", "pass", "spadmin"), session));

		// Right after sign-in, the launch pad answers 302 and redirects to the
		// terms-and-conditions node.
		Map<String, String> headers = get(session, "Node", "iclaunchpad.pad");
		assertEquals("302", headers.get("status"));
		assertTrue(headers.get("Location"), headers.get("Location").startsWith("wpf?Node=icguinode.termsandconditions"));

		// Args is repeated, first the target unit and then false. terms_accepted=true passes the
		// gate, so the switch redirects to the launch pad and changes the session's domain.
		headers = get(session, "Node", "icguinode.switchbusinessunit", "Args", "portalwebunit", "Args", "false", "terms_accepted", "true");
		assertEquals("wpf?Node=iclaunchpad.pad", headers.get("Location"));
		assertEquals("portalwebunit", session.getAttribute("domain"));

		get(session, "Node", "icguinode.switchbusinessunit", "Args", "nosuchunit", "Args", "false");
		// Switching to an unknown unit leaves the session's domain as it was.
		assertEquals("portalwebunit", session.getAttribute("domain"));
	}

	/**
	 * Runs a GET through the shared servlet and returns the headers that the response stub
	 * recorded, status and Location included; the body is discarded.
	 */
	private static Map<String, String> get(HttpSession session, String... params) throws Exception {
		Map<String, String> headers = new HashMap<String, String>();
		servlet.service(WebTestSupport.request("GET", session, params), WebTestSupport.response(headers, new ByteArrayOutputStream()));
		return headers;
	}
}
