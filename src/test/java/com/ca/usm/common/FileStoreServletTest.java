/*
 * Calls FileStoreServlet directly with test requests and a response that records headers and body,
 * after init maps .png to image/png. One test serves a written file, checks that a path climbing
 * out of the root answers 404, and checks that /help answers a 302 redirect. The other checks that
 * a blocked extension answers 404 with an empty body. Each test writes its file under the
 * file-store root and deletes it in finally.
 */
package com.ca.usm.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.usm.system.WebTestSupport;
import com.ca.usm.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;

import org.junit.Test;

/**
 * The file store: a file under the file-store root is served with the type its extension is
 * mapped to, a path that leaves the root is not found, and help without custom help is redirected.
 */
public class FileStoreServletTest {

	@Test
	public void servesFilesAndHelp() throws Exception {
		// The file-store root and the servlet both need the test database and home in place.
		WebTestSupport.createDatabase();
		FileStoreServlet servlet = new FileStoreServlet();
		// The init parameters map extension .png to image/png, which the first response must
		// carry.
		servlet.init(WebTestSupport.config(ServletConfig.class, "FileStoreServlet", ".png", "image/png"));
		File image = new File(Util.getFileStoreRootPath(), "images/filestoretest.png");
		image.getParentFile().mkdirs();
		// Three bytes, so the size of the served body can be checked exactly.
		Files.write(image.toPath(), new byte[] { 1, 2, 3 });
		try {
			Map<String, String> headers = new HashMap<String, String>();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// The same headers map and body stream are reused for all three requests, so each
			// check is made right after its own call.
			servlet.service(get("/images/filestoretest.png"), WebTestSupport.response(headers, body));
			assertEquals("image/png", headers.get("Content-Type"));
			assertEquals(3, body.size());

			// The path climbs out of the root with ..; the servlet answers 404 rather than serving
			// the file.
			servlet.service(get("/../view/conf/config.properties"), WebTestSupport.response(headers, body));
			assertEquals("404", headers.get("status"));

			servlet.service(get("/help"), WebTestSupport.response(headers, body));
			// Help is redirected to the product's home page topic.
			assertEquals("302", headers.get("status"));
			assertTrue(headers.get("Location").contains("HID_CA_Service_Management_Home_Page"));
		}
		finally {
			image.delete();
		}
	}

	@Test
	public void blockedExtensionIsNotFound() throws Exception {
		WebTestSupport.createDatabase();
		FileStoreServlet servlet = new FileStoreServlet();
		servlet.init(WebTestSupport.config(ServletConfig.class, "FileStoreServlet", ".png", "image/png"));
		// ESAPI.properties blocks the extension "properties" (filestroreValidation.FILEPATTREN).
		File blocked = new File(Util.getFileStoreRootPath(), "images/filestoretest.properties");
		blocked.getParentFile().mkdirs();
		Files.write(blocked.toPath(), new byte[] { 1, 2, 3 });
		try {
			Map<String, String> headers = new HashMap<String, String>();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			servlet.service(get("/images/filestoretest.properties"), WebTestSupport.response(headers, body));
			assertEquals("404", headers.get("status"));
			// None of the blocked file's three bytes reach the body.
			assertEquals(0, body.size());
		}
		finally {
			blocked.delete();
		}
	}

	private static javax.servlet.http.HttpServletRequest get(String pathInfo) {
		// Builds a GET under the /FileStore servlet path with the given path info, an empty map
		// and a null last argument.
		return WebTestSupport.at(WebTestSupport.request("GET", WebTestSupport.session()), "/FileStore", pathInfo,
				new HashMap<String, String>(), null);
	}
}
