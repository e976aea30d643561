package com.ca.usm.httpfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ca.usm.common.ConfigurationObject;
import com.ca.usm.contentInterface.ContentInfo;
import com.ca.usm.producer.WPFEngine;
import com.ca.usm.system.ThreadLocalFilter;
import com.ca.usm.system.WebTestSupport;
import com.ca.usm.util.Util;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.http.Header;
import org.apache.http.auth.NTCredentials;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The filters of web.xml: which paths pass, which headers are set, and the sign-in of the SSO
 * filter (artifact parameter) and of the NTLM filter (handshake through the identity service; another
 * scheme is challenged).
 */
public class SecurityFiltersTest {

	private static final Map<String, String> NONE = new HashMap<String, String>();
	private boolean passed;
	private final FilterChain chain = (req, resp) -> passed = true;

	@BeforeClass
	public static void database() throws Exception {
		WebTestSupport.createDatabase();
	}

	@AfterClass
	public static void ssoOff() {
		sso("enablesso", "0");
	}

	@Test
	public void headersAndPaths() throws Exception {
		Filter headers = new SecurityHeadersFilter();
		headers.init(WebTestSupport.config(FilterConfig.class, "h", "skip-xContentTypeOptions", "b2b=json"));
		Map<String, String> set = run(headers, request("/wpf", null, "GET"));
		assertEquals("nosniff", set.get("X-Content-Type-Options"));
		assertEquals("1; mode=block", set.get("X-XSS-Protection"));
		assertTrue(set.containsKey("Content-Security-Policy"));
		assertFalse(run(headers, request("/wpf", null, "GET", "b2b", "json")).containsKey("X-Content-Type-Options"));

		Filter frames = new ClickjackFilter();
		frames.init(WebTestSupport.config(FilterConfig.class, "c", "skipHeaderForPaths", "/LoginDashboardServlet",
				"skipHeaderForParam", "embedded=true"));
		assertEquals("SAMEORIGIN", run(frames, request("/wpf", null, "GET", "embedded", "true")).get("X-FRAME-OPTIONS"));
		assertNull(run(frames, request("/LoginDashboardServlet", null, "GET", "embedded", "true")).get("X-FRAME-OPTIONS"));

		Filter handle = new SecurityHandleFilter();
		handle.init(WebTestSupport.config(FilterConfig.class, "s", "bypassNodes", "icguinode.login"));
		WPFEngine.securityEnabled = false;
		run(handle, request("/wpf", null, "GET", "Node", "icguinode.login"));
		assertTrue(passed);
		run(handle, request("/documents", "/a.txt", "GET"));
		assertTrue(passed);
		assertTrue(run(handle, request("/documents", "/a.txt", "POST")).get("Location").contains("Node=icguinode.error"));
		assertFalse(passed);
		assertTrue(run(handle, request("/other", null, "GET")).get("Location").contains("Node=icguinode.error"));
		assertFalse(passed);

		Filter threads = new ThreadLocalFilter();
		threads.init(WebTestSupport.config(FilterConfig.class, "t"));
		threads.doFilter(request("/wpf", null, "GET"), WebTestSupport.response(new HashMap<String, String>(), new ByteArrayOutputStream()),
				(req, resp) -> Util.setContentInfo(new ContentInfo()));
		assertNull(Util.getRequestContentInfo());
	}

	@Test
	public void ssoArtifactSignsIn() throws Exception {
		sso("enablesso", "1");
		sso("authtype", "PARAMETER");
		sso("artifactname", "ssoidentity");
		HttpServletRequest request = request("/wpf", null, "GET", "Node", "iclaunchpad.pad", "ssoidentity", "spadmin");
		run(new SsoAuthFilter(), request);
		assertTrue(passed);
		assertEquals("true", request.getAttribute("AUTHFILTERENABLED"));
		assertEquals("spadmin", request.getSession().getAttribute("EIAM_AUTHENTICATED_IDENTITY"));
	}

	@Test
	public void ntlmHandshakeSignsIn() throws Exception {
		sso("enablesso", "2");
		HttpSession session = WebTestSupport.session();
		NtlmAuthenticationFilter ntlm = new NtlmAuthenticationFilter();
		Map<String, String> answer = run(ntlm, request("/wpf", null, session, "GET", "Node", "iclaunchpad.pad"));
		assertEquals("401", answer.get("status"));
		assertEquals("NTLM", answer.get("WWW-Authenticate"));

		NTLMScheme client = new NTLMScheme();
		NTCredentials credentials = new NTCredentials("spadmin", "spadmin", "client", "CORP");
		client.processChallenge(new BasicHeader("WWW-Authenticate", "NTLM"));
		answer = run(ntlm, authorized(session, client.authenticate(credentials, new BasicHttpRequest("GET", "/"))));
		assertEquals("401", answer.get("status"));
		client.processChallenge(new BasicHeader("WWW-Authenticate", answer.get("WWW-Authenticate")));
		run(ntlm, authorized(session, client.authenticate(credentials, new BasicHttpRequest("GET", "/"))));
		assertTrue(passed);
		assertEquals("CORP\\spadmin", session.getAttribute("EIAM_AUTHENTICATED_IDENTITY"));
	}

	@Test
	public void ntlmChallengesAnotherScheme() throws Exception {
		sso("enablesso", "2");
		Map<String, String> answer = run(new NtlmAuthenticationFilter(),
				authorized(WebTestSupport.session(), new BasicHeader("Authorization", "Basic c3BhZG1pbjpzcGFkbWlu")));
		assertEquals("401", answer.get("status"));
		assertEquals("NTLM", answer.get("WWW-Authenticate"));
	}

	private static HttpServletRequest authorized(HttpSession session, Header authorization) {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", authorization.getValue());
		return WebTestSupport.at(WebTestSupport.request("GET", session, "Node", "iclaunchpad.pad"), "/wpf", null, headers, null);
	}

	private static HttpServletRequest request(String servletPath, String pathInfo, String method, String... params) {
		return request(servletPath, pathInfo, WebTestSupport.session(), method, params);
	}

	private static HttpServletRequest request(String servletPath, String pathInfo, HttpSession session, String method, String... params) {
		return WebTestSupport.at(WebTestSupport.request(method, session, params), servletPath, pathInfo, NONE, null);
	}

	private Map<String, String> run(Filter filter, HttpServletRequest request) throws Exception {
		passed = false;
		Map<String, String> headers = new HashMap<String, String>();
		filter.doFilter(request, WebTestSupport.response(headers, new ByteArrayOutputStream()), chain);
		return headers;
	}

	/** Sets one ssoauthentication option as the reload action of the settings does. */
	private static void sso(String name, String value) {
		ConfigurationObject option = new ConfigurationObject();
		option.put("value", value);
		Map<String, ConfigurationObject> options = new HashMap<String, ConfigurationObject>();
		options.put(name, option);
		SSOConfiguration.getInstance().loadSSOConfiguration(options);
	}
}
