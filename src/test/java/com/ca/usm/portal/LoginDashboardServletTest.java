/*
 * Initialises LoginDashboardServlet from the servlet config named LoginDashboardServlet and reads
 * pages through its service method with the output captured. It checks a cached error page by
 * node, the dashboard returned for an unknown business unit, and the status for a node that is not
 * cached. Page bodies are compared as UTF-8 text. The 404 case reads the header map instead, where
 * the response stub records the status.
 */
package com.ca.usm.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.usm.system.WebTestSupport;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;

import org.junit.Test;

/**
 * Login dashboards: the pages cached at start, the shared-login dashboard of the service
 * provider when the business unit is unknown, and 404 for a page that is not cached.
 */
public class LoginDashboardServletTest {

	@Test
	public void cachedPagesAndSharedLoginDashboard() throws Exception {
		WebTestSupport.createDatabase();
		LoginDashboardServlet servlet = new LoginDashboardServlet();
		servlet.init(WebTestSupport.config(ServletConfig.class, "LoginDashboardServlet"));

		assertTrue(get(servlet, "Node", "icguinode.portalerrorpage").contains("<title>Dashboard error</title>"));
		// An unknown domain still yields the portalweblogin dashboard, and that dashboard refers
		// to portalsharedlogin.
		String xml = get(servlet, "domain", "nosuchunit");
		assertTrue(xml, xml.contains("<usm_dash _name=\"portalweblogin\"") && xml.contains("portalsharedlogin"));

		Map<String, String> headers = new HashMap<String, String>();
		servlet.service(WebTestSupport.request("GET", null, "Node", "icguinode.nosuchpage"),
				WebTestSupport.response(headers, new ByteArrayOutputStream()));
		assertEquals("404", headers.get("status"));
	}

	/**
	 * params are name and value pairs in turn; the helper discards the headers and returns only
	 * the body.
	 */
	private static String get(LoginDashboardServlet servlet, String... params) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		servlet.service(WebTestSupport.request("GET", null, params), WebTestSupport.response(new HashMap<String, String>(), body));
		return body.toString("UTF-8");
	}
}
