package com.ca.usm.producer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.usm.system.WebTestSupport;
import com.ca.usm.xmlt.XmltDomImp;

import java.io.ByteArrayOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.xpath.XPathFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Rendering (W3): a UI node of content type 5 (plugin CCommon.getDBs) gives the plugin's data in
 * the page document, and the generic style sheet shows it as HTML.
 */
public class WebRenderTest {

	private static HttpSession session;

	@BeforeClass
	public static void signIn() throws Exception {
		WebTestSupport.createDatabase();
		session = WebTestSupport.session();
		WPFEngine engine = WPFEngine.getInstance();
		DomProcessor.initialize(engine);
		assertTrue(engine.authenticateUser(
				WebTestSupport.request("POST", session, "username", "spadmin", "pass", "spadmin"), session));
	}

	@Test
	public void pluginDataInDocumentAndPage() throws Exception {
		HttpServletRequest request = WebTestSupport.request("GET", session, "Node", "icguinode.databases", "b2b", "yes");
		Document doc = new DocumentGenerator(WPFEngine.getInstance(), request, new Parameters(request).getParameters())
				.generateDocument();
		String xml = XmltDomImp.generateXMLString(doc);
		assertEquals(xml, "mdb", XPathFactory.newInstance().newXPath().evaluate("normalize-space(//usm_db[1]/db_id)", doc));
		assertEquals(xml, "oracle", XPathFactory.newInstance().newXPath().evaluate("normalize-space(//usm_db[1]/type)", doc));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new DomProcessor().service(WebTestSupport.request("GET", session, "Node", "icguinode.databases"), out);
		String html = out.toString("UTF-8");
		assertTrue(html, html.contains("<html>") && html.contains("db_id") && html.contains("mdb"));
	}
}
