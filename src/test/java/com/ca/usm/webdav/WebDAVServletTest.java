/*
 * Each test builds the test database, initialises the servlet and signs in spadmin through
 * WPFEngine on the shared mock session, so every request sent through call carries that signed-in
 * session. call wraps a WebTestSupport mock request at servlet path /documents and returns the map
 * that the mock response fills, with the status code under status and any body written to the
 * given stream. The second test renames a folder whose name is a prefix of a sibling's name. The
 * third checks that getlastmodified stays an HTTP date when the user's locale is German.
 */
package com.ca.usm.webdav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.usm.producer.WPFEngine;
import com.ca.usm.system.WebTestSupport;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.UsmLocale;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpSession;

import org.junit.Test;

/**
 * The document library: the signed-in user puts a document, reads it back, finds it in the
 * listing of the root folder, renames it and deletes it; without a session the library refuses.
 */
public class WebDAVServletTest {

	/**
	 * JUnit 4 creates a new instance for each test method, so every test gets its own servlet and
	 * session.
	 */
	private final WebDAVServlet servlet = new WebDAVServlet();
	private final HttpSession session = WebTestSupport.session();

	@Test
	public void putGetListRenameDelete() throws Exception {
		WebTestSupport.createDatabase();
		servlet.init(WebTestSupport.config(ServletConfig.class, "documents"));
		// Signing in puts the user on the session, where the third test reads it as cachedUserObj;
		// the last request of the first test shows that without a session the servlet answers 401.
		assertTrue(WPFEngine.getInstance().authenticateUser(
				WebTestSupport.request("POST", session, "username", "spadmin", "pass", "spadmin"), session));

		// 201 means the PUT created a new document.
		assertEquals("201", call("PUT", "/davtest.txt", "plain text", null).get("status"));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		call("GET", "/davtest.txt", null, body);
		assertEquals("plain text", body.toString("UTF-8"));

		body.reset();
		// 207 Multi-Status is the WebDAV answer to PROPFIND; each href carries context path /usm
		// plus servlet path /documents.
		assertEquals("207", call("PROPFIND", "/", null, body).get("status"));
		assertTrue(body.toString("UTF-8").contains("<ns0:href>/usm/documents/davtest.txt</ns0:href>"));

		Map<String, String> headers = new HashMap<String, String>();
		// Destination is a full URL; the test expects the servlet to map its path after
		// /usm/documents to the target name in the library.
		headers.put("Destination", "http://127.0.0.1:8080/usm/documents/renamed.txt");
		assertEquals("201", call("MOVE", "/davtest.txt", null, null, headers).get("status"));
		// A 404 on the old path shows that MOVE removed the source rather than copying it.
		assertEquals("404", call("GET", "/davtest.txt", null, null).get("status"));
		// 204 No Content is the answer to a successful DELETE.
		assertEquals("204", call("DELETE", "/renamed.txt", null, null).get("status"));
		assertEquals("404", call("GET", "/renamed.txt", null, null).get("status"));

		Map<String, String> refused = new HashMap<String, String>();
		// This request is sent straight to service rather than through call, because call always
		// uses the signed-in session and this one must have none.
		servlet.service(WebTestSupport.at(WebTestSupport.request("GET", null), "/documents", "/", new HashMap<String, String>(), null),
				WebTestSupport.response(refused, new ByteArrayOutputStream()));
		assertEquals("401", refused.get("status"));
	}

	@Test
	public void renamingAFolderKeepsASiblingWithTheSamePrefix() throws Exception {
		WebTestSupport.createDatabase();
		servlet.init(WebTestSupport.config(ServletConfig.class, "documents"));
		assertTrue(WPFEngine.getInstance().authenticateUser(
				WebTestSupport.request("POST", session, "username", "spadmin", "pass", "spadmin"), session));

		// plan and plans share the prefix plan; if a rename matched folders by plain string
		// prefix, renaming plan would also move plans and everything in it.
		assertEquals("201", call("MKCOL", "/plan", null, null).get("status"));
		assertEquals("201", call("MKCOL", "/plans", null, null).get("status"));
		assertEquals("201", call("MKCOL", "/plans/q1", null, null).get("status"));
		assertEquals("201", call("PUT", "/plans/q1/notes.txt", "first quarter", null).get("status"));
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Destination", "http://127.0.0.1:8080/usm/documents/draft");
		// Renames plan to draft; reading the file below proves that plans/q1/notes.txt kept its
		// path.
		assertEquals("201", call("MOVE", "/plan", null, null, headers).get("status"));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		call("GET", "/plans/q1/notes.txt", null, body);
		assertEquals("first quarter", body.toString("UTF-8"));
		// plans is deleted together with its sub-folder and file, and each of the two deletes must
		// answer 204.
		assertEquals("204", call("DELETE", "/plans", null, null).get("status"));
		assertEquals("204", call("DELETE", "/draft", null, null).get("status"));
	}

	@Test
	public void lastModifiedIsAnHttpDateForAnyUserLocale() throws Exception {
		WebTestSupport.createDatabase();
		servlet.init(WebTestSupport.config(ServletConfig.class, "documents"));
		assertTrue(WPFEngine.getInstance().authenticateUser(
				WebTestSupport.request("POST", session, "username", "spadmin", "pass", "spadmin"), session));
		((LoggedInUser) session.getAttribute("cachedUserObj")).setUsmLocale(UsmLocale.getInstance(Locale.GERMANY, Locale.GERMANY));

		// The PUT comes after the user's locale is switched to German, so the date is stored and
		// listed while that locale is active.
		assertEquals("201", call("PUT", "/dated.txt", "dated", null).get("status"));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		assertEquals("207", call("PROPFIND", "/dated.txt", null, body).get("status"));
		// The pattern demands the HTTP date form (weekday, two-digit day, month abbreviation,
		// four-digit year, time, GMT) with English names whatever the user's locale; (?s) lets .*
		// match across the line breaks of the XML body.
		assertTrue(body.toString("UTF-8"), body.toString("UTF-8").matches(
				"(?s).*<ns0:getlastmodified[^>]*>(Mon|Tue|Wed|Thu|Fri|Sat|Sun), \\d\\d (Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec) \\d{4} \\d\\d:\\d\\d:\\d\\d GMT</ns0:getlastmodified>.*"));
		assertEquals("204", call("DELETE", "/dated.txt", null, null).get("status"));
	}

	/**
	 * This is the shortcut for requests that need no extra request headers.
	 */
	private Map<String, String> call(String method, String path, String body, ByteArrayOutputStream out) throws Exception {
		return call(method, path, body, out, new HashMap<String, String>());
	}

	/**
	 * Sends the method to the path under /documents with the shared session, the body as UTF-8
	 * bytes or no body, and the given request headers. When out is null, any response body goes to
	 * a throwaway stream.
	 */
	private Map<String, String> call(String method, String path, String body, ByteArrayOutputStream out,
			Map<String, String> requestHeaders) throws Exception {
		Map<String, String> headers = new HashMap<String, String>();
		servlet.service(WebTestSupport.at(WebTestSupport.request(method, session), "/documents", path, requestHeaders,
				body == null ? null : body.getBytes("UTF-8")), WebTestSupport.response(headers, out == null ? new ByteArrayOutputStream() : out));
		return headers;
	}
}
