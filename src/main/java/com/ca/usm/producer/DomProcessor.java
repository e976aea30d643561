package com.ca.usm.producer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.transform.Templates;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.json.XML;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

import com.ca.usm.util.WebUtil;
import com.ca.usm.xmlt.XmltDomImp;

/**
 * Joins the servlet to the page generator: builds the request properties, has the DocumentGenerator
 * build the document of the requested node, and writes it out as a file download, as raw XML or
 * JSON for b2b requests, or transformed by the node's style sheet.
 */
public class DomProcessor
{
	/** Compiled style sheets are kept in templateCache when on. */
	public static boolean m_cache_enabled = true;

	/** The XML trace file of XmltImp is written to one file instead of one per request when on. */
	public static boolean m_single_xml = false;

	/** Compiled style sheets by system id. */
	public static final Map<String, Templates> templateCache = new ConcurrentHashMap<String, Templates>();

	private static WPFEngine m_engine = null;

	public static synchronized void initialize(WPFEngine engine) throws Exception
	{
		if (m_engine == engine) return;
		m_engine = engine;
		engine.m_cacheMgr.initialize();
	}

	public static String getWebrootLocation()
	{
		return m_engine == null ? WPFEngine.getInstance().getWebrootLocation() : m_engine.getWebrootLocation();
	}

	public void service(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		Properties props = getProperties(request);
		DocumentGenerator docGen = new DocumentGenerator(m_engine, request, props);
		Document doc = docGen.generateDocument();
		// A node that redirected (logout, switch of business unit) has answered already.
		if (response.isCommitted()) return;

		Node disposition = FileDownloadUtil.getContentDispositionNode(doc);
		if (disposition != null) {
			FileDownloadUtil.processResponseBasedOnContentDispositionInfo(request, response, disposition);
			return;
		}
		String b2b = request.getParameter("b2b");
		if ("json".equalsIgnoreCase(b2b)) {
			response.setContentType("application/json; charset=UTF-8");
			write(XML.toJSONObject(XmltDomImp.generateXMLString(doc)).toString(), response.getOutputStream());
			return;
		}
		if ("yes".equalsIgnoreCase(b2b)) {
			response.setContentType("text/xml; charset=UTF-8");
			write(XmltDomImp.generateXMLString(doc), response.getOutputStream());
			return;
		}
		response.setContentType("text/html; charset=UTF-8");
		render(request, docGen, doc, props, response.getOutputStream());
	}

	public void service(HttpServletRequest request, OutputStream out) throws Exception
	{
		Properties props = getProperties(request);
		DocumentGenerator docGen = new DocumentGenerator(m_engine, request, props);
		render(request, docGen, docGen.generateDocument(), props, out);
	}

	private Properties getProperties(HttpServletRequest request) throws Exception
	{
		Properties props = (Properties) request.getAttribute("multipartdata");
		return props != null ? props : new Parameters(request).getParameters();
	}

	/**
	 * Links the document to its style sheet through Branding and, unless the client transforms it
	 * itself, transforms it here with the style sheet of the explorer processing instruction.
	 */
	private void render(HttpServletRequest request, DocumentGenerator docGen, Document doc, Properties props, OutputStream out)
			throws Exception
	{
		boolean clientSide = "true".equalsIgnoreCase(request.getParameter("clientside"));
		String webroot = getWebrootLocation();
		HttpSession session = request.getSession(false);
		String pass1 = session == null ? null : (String) session.getAttribute("PASS1_PATH");
		doc = new Branding(request, clientSide).applyStyleSheet(doc, webroot, docGen.getXSL(), pass1 == null ? "" : pass1,
				docGen.getObjectID());

		String href = clientSide ? null : getStyleSheetHref(doc);
		if (href == null) {
			write(XmltDomImp.generateXMLString(doc), out);
			return;
		}
		File xsl = href.startsWith("file:") ? new File(href.replaceFirst("^file:/*", "/")) : new File(webroot, href);
		Writer writer = new OutputStreamWriter(out, "UTF-8");
		WebUtil.transformXSL(new StreamSource(xsl), doc, new StreamResult(writer), props);
		writer.flush();
	}

	/** The href of the first xml-stylesheet instruction, which Branding writes for explorer. */
	private static String getStyleSheetHref(Document doc)
	{
		for (Node n = doc.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof ProcessingInstruction && "xml-stylesheet".equals(((ProcessingInstruction) n).getTarget())) {
				String data = ((ProcessingInstruction) n).getData();
				int i = data.indexOf("href=\"");
				if (i < 0) return null;
				return data.substring(i + 6, data.indexOf('"', i + 6));
			}
		}
		return null;
	}

	private static void write(String text, OutputStream out) throws IOException
	{
		Writer writer = new OutputStreamWriter(out, "UTF-8");
		writer.write(text == null ? "" : text);
		writer.flush();
	}
}
