/*
 * Creates the database, initialises DomProcessor with the engine and signs spadmin in once on a
 * shared session, then checks several output paths. One test builds a page document with
 * DocumentGenerator and queries it by XPath, then renders the same node to HTML through
 * DomProcessor. The others cover FileDownloadUtil on a zip it cannot serve, how XmltDomImp and
 * XmltImp write char and byte arrays, the message document built from an exception, and CLPUtil's
 * locale fallback.
 */
package com.ca.usm.producer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ca.usm.system.WebTestSupport;
import com.ca.usm.xmlt.XmltDomImp;
import com.ca.usm.xmlt.XmltImp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.xpath.XPathFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

import wv.Variant;

/**
 * Rendering: a UI node of content type 5 (plugin CCommon.getDBs) gives the plugin's data in
 * the page document, and the generic style sheet shows it as HTML. A zip of downloads that cannot
 * be built is not served, and its files are kept.
 */
public class WebRenderTest {

	/**
	 * Shared by every test; it is set once in signIn.
	 */
	private static HttpSession session;

	@BeforeClass
	public static void signIn() throws Exception {
		WebTestSupport.createDatabase();
		session = WebTestSupport.session();
		WPFEngine engine = WPFEngine.getInstance();
		// Initialised here so that the DomProcessor instances created in the tests can render
		// pages.
		DomProcessor.initialize(engine);
		assertTrue(engine.authenticateUser(
				WebTestSupport.request("POST", session, "username", "spadmin", "pass", "spadmin"), session));
	}

	@Test
	public void pluginDataInDocumentAndPage() throws Exception {
		// Parameters turns the request into the properties that DocumentGenerator takes alongside
		// the request itself.
		HttpServletRequest request = WebTestSupport.request("GET", session, "Node", "icguinode.databases", "b2b", "yes");
		Document doc = new DocumentGenerator(WPFEngine.getInstance(), request, new Parameters(request).getParameters())
				.generateDocument();
		String xml = XmltDomImp.generateXMLString(doc);
		// The XML string serves only as the failure message; the values are read from the DOM. The
		// first usm_db row must be the mdb database of type oracle.
		assertEquals(xml, "mdb", XPathFactory.newInstance().newXPath().evaluate("normalize-space(//usm_db[1]/db_id)", doc));
		assertEquals(xml, "oracle", XPathFactory.newInstance().newXPath().evaluate("normalize-space(//usm_db[1]/type)", doc));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new DomProcessor().service(WebTestSupport.request("GET", session, "Node", "icguinode.databases"), out);
		String html = out.toString("UTF-8");
		assertTrue(html, html.contains("<html>") && html.contains("db_id") && html.contains("mdb"));
	}

	@Test
	public void failedZipIsNotServedAndKeepsTheFiles() throws Exception {
		// Two real files are given the same display name, report.xml, and the zip built from them
		// is expected not to be served.
		File a = File.createTempFile("report", ".xml"), b = File.createTempFile("report", ".xml");
		List<Map<String, String>> files = new ArrayList<Map<String, String>>();
		for (File f : new File[] { a, b }) {
			Map<String, String> info = new HashMap<String, String>();
			info.put(FileDownloadUtil.FILE_PATH, f.getPath());
			info.put(FileDownloadUtil.FILE_DISPLAY_NAME, "report.xml");
			files.add(info);
		}
		Map<String, String> headers = new HashMap<String, String>();
		try {
			FileDownloadUtil.modifyResponse(WebTestSupport.request("GET", session),
					WebTestSupport.response(headers, new ByteArrayOutputStream()), files);
			// No zip reaches the client: the status header is 404, and both source files must
			// still exist afterwards.
			assertEquals("404", headers.get("status"));
			assertTrue(a.exists() && b.exists());
		} finally {
			a.delete();
			b.delete();
			// Removes any zip named after the first file by swapping its .xml suffix for .zip; for
			// example, report123.xml becomes report123.zip in the same folder.
			new File(a.getPath().replaceFirst("\\.xml$", ".zip")).delete();
		}
	}

	@Test
	public void charArrayIsWrittenAsItsText() throws Exception {
		// A char array is written as its characters, so the root's text is ab.
		Document doc = new XmltDomImp().translateToValidXMLDoc(new Variant(new char[] { 'a', 'b' }), null);
		assertEquals("ab", doc.getDocumentElement().getTextContent());
	}

	@Test
	public void binaryValueIsWrittenAsHex() throws Exception {
		// Bytes 10 and -1 come out as uppercase two-digit hex in order: 10 is 0A, and -1 read as
		// an unsigned byte is 255, FF.
		Document doc = new XmltDomImp().translateToValidXMLDoc(new Variant(new byte[] { 10, -1 }), null);
		assertEquals("0AFF", doc.getDocumentElement().getTextContent());
	}

	@Test
	public void binaryValueIsWrittenAsHexInXmlString() throws Exception {
		// The same rule holds for the string form from XmltImp; the string is parsed back so that
		// the text is compared, not the markup.
		String xml = new XmltImp().translateToValidXML(new Variant(new byte[] { 10, -1 }), null);
		assertEquals("0AFF", new XmltImp().processDOM(xml).getDocumentElement().getTextContent());
	}

	/** A plugin's exception becomes the message XML of DefaultContentEngine; parts of the message do not repeat the label. */
	@Test
	public void pluginExceptionMessageNamesTheExceptionOnce() throws Exception {
		// Only the label-derived text Exception.IOException appears in the root's text; the
		// message text disk!full does not.
		Document doc = new XmltDomImp().processDOM(new XmltDomImp().processException("disk!full", "IOException", "en"));
		assertEquals("Exception.IOException", doc.getDocumentElement().getTextContent());
	}

	/** A locale without a folder of its own takes the default locale's file. */
	@Test
	public void localeWithoutFolderFallsBackToDefault() throws Exception {
		// icusfr has no folder of its own under the web root, so a non-null answer means the
		// default locale's generic.xsl was found.
		assertTrue(CLPUtil.getLocaleXML(WebTestSupport.webRoot(), "icusfr", "/explorer/generic.xsl") != null);
	}
}
