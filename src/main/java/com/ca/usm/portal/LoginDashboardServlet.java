package com.ca.usm.portal;

import com.ca.usm.common.Tenant;
import com.ca.usm.contentInterface.IncorrectDataException;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.util.WebUtil;
import com.ca.usm.xmlt.XmltDomImp;
import com.ca.usm.xmlt.xmlTranslationException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * LoginDashboardServlet - Serves cached pages and the XML for login shared dashboards.
 */
public class LoginDashboardServlet extends HttpServlet
{
	private static final Log log = LogFactory.getLog(LoginDashboardServlet.class);
	private static final String LOGIN_NODE = "portalsharedlogin";
	/**
	 * Maps a node key to page bytes rendered once in init. service only reads it, so a request
	 * never re-runs a transform. The keys are "icguinode.portaldashitem" and
	 * "icguinode.portalerrorpage".
	 */
	private Hashtable m_nodehash = null;

	/**
	 * Initializes the servlet and caches its static pages.
	 * @param config ServletConfig
	 * @throws ServletException
	 */
        @Override
	public void init(ServletConfig config) throws ServletException
	{
		log.debug("Initializing LoginDashboardServlet...");
		// super.init must run first, because getServletContext() and getServletName(), used while
		// caching, depend on the stored config.
		super.init(config);
		try
		{
		try
		{// Ensure USMView Portal is installed and configured.
			try
			{
				// Both checks come before the cache is built, so a missing portal or disabled
				// login dashboards leaves the servlet unavailable and m_nodehash never created.
				if (!PortalRuntimeParams.isInstalled())
				{
					log.error("USMView Portal not installed.");
					throw new UnavailableException("Service is unavailable. USMView Portal is not installed.");
				}
				if (!PortalRuntimeParams.allowLoginDashboards())
				{
					log.error("USMView Portal Login Shared Dashboards disabled.");
					throw new UnavailableException("Service is unavailable. USMView Portal Login Shared Dashboards disabled.");
				}
				// Cache static pages in memory.
				m_nodehash = new Hashtable();
				// Pages are read from locale/icusen/ and cached for this locale only; the
				// request's locale plays no part.
				String iclocale = "icusen";  // Fixed default locale.
				// Cache portal dashitem page.
				cachePortalDashItem(iclocale);
				// Cache portal error page.
				cachePortalErrorPage(iclocale);
			}
			catch (SAXException se)
			{
				log.error("Parsing SAX Error: "+se.getMessage());
				throw new UnavailableException("Service is unavailable. Error occurred in initialization. Please contact System Administrator.");
			} 
			catch (IOException ioe)
			{
				log.error("Parsing IO Error: "+ioe.getMessage());
				throw new UnavailableException("Service is unavailable. Error occurred in initialization. Please contact System Administrator.");
			}
			log.debug("LoginDashboardServlet initialized successfully.");
		}
		catch (UnavailableException ex)
		{
			// Rethrown as is so its specific message is kept, not replaced by the generic one
			// below.
			throw ex;
		}
		catch (Exception ex)
		{
			log.error("Exception allocating/freeing session.", ex);
			throw new UnavailableException("Service is unavailable. Error occurred in initialization. Please contact System Administrator.");
		}
		}
		catch (UnavailableException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			log.error("Exception in iCanManager initialization.", ex);
			throw new UnavailableException("Service is unavailable. Error occurred in initialization. Please contact System Administrator.");
		}
	}

	/**
	 * Caches portal dash item page.
	 * @param iclocale String
	 * @throws SAXException
	 * @throws IOException
	 * @throws TransformerConfigurationException
	 * @throws TransformerException
	 */
	private void cachePortalDashItem(String iclocale) 
		throws SAXException, IOException, TransformerConfigurationException, TransformerException
	{
		log.trace("LoginDashboardServlet caching icguinode.portaldashitem");
		DOMParser parser = new DOMParser();
		// Parse located xml file.
		File portaldashitem = WebUtil.getFileFromNameAndContext(this.getServletContext(),"locale/"+ iclocale +"/portaldashitem.xml");
		parser.parse(new InputSource(new FileInputStream(portaldashitem)));
		log.debug("LoginDashboardServlet caching icguinode.portaldashitem filename" + portaldashitem.toString());
		// The parsed root is imported rather than appended directly, since DOM rejects a node
		// owned by another document.
		Document doc = new DocumentImpl();
		Element iclocalization = parser.getDocument().getDocumentElement();
		Node importnode = doc.importNode(iclocalization, true);
		// Wrap it in a xmlRoot node.
		Element xmlRoot = doc.createElement("xmlRoot");
		// Resulting shape: xmlRoot holds the localization root, then icservletname, then icguinode
		// with three icguinodeinfo names, in that order.
		doc.appendChild(xmlRoot);
		xmlRoot.appendChild(importnode);
		// Add the servlet name.
		Element icservletname = doc.createElement("icservletname");
		xmlRoot.appendChild(icservletname);
		icservletname.appendChild(doc.createCDATASection(this.getServletName()));
		// Add the portal node names.
		Element icguinode = doc.createElement("icguinode");
		xmlRoot.appendChild(icguinode);
		// Portal Error Page.
		Element icguinodeinfo = doc.createElement("icguinodeinfo");
		icguinode.appendChild(icguinodeinfo);
		icguinodeinfo.appendChild(doc.createCDATASection("portalerrorpage"));
		// Static Node HTML.
		icguinodeinfo = doc.createElement("icguinodeinfo");
		icguinode.appendChild(icguinodeinfo);
		icguinodeinfo.appendChild(doc.createCDATASection("portaldefaultxsl"));
		// Portal get dashboard folder.
		icguinodeinfo = doc.createElement("icguinodeinfo");
		icguinode.appendChild(icguinodeinfo);
		icguinodeinfo.appendChild(doc.createCDATASection("portalgetdashboardfolder"));
		// Transform the xml document using the portaldashitem.xsl stylesheet.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The output is kept as raw bytes so service can write it straight to the response.
		Result result = new StreamResult(bytes);
		Source xslSource = new StreamSource(new FileInputStream(WebUtil.getFileFromNameAndContext(this.getServletContext(),"explorer/portaldashitem.xsl")));
		WebUtil.transformXSL(xslSource, doc, result, new Properties());
		// Store result in the hashtable.
		m_nodehash.put("icguinode.portaldashitem", bytes.toByteArray());
	}

	/**
	 * Caches portal error page.
	 * @param iclocale String
	 * @throws SAXException
	 * @throws IOException
	 * @throws TransformerConfigurationException
	 * @throws TransformerException
	 */
	private void cachePortalErrorPage(String iclocale)
		throws SAXException, IOException, TransformerConfigurationException,
			   TransformerException
	{ 
		log.trace("LoginDashboardServlet caching icguinode.portalerrorpage");
		DOMParser parser = new DOMParser();
		parser.parse(new InputSource(new FileInputStream(WebUtil.getFileFromNameAndContext(this.getServletContext(),
			"locale/"+iclocale+"/portalerrorpage.xml"))));
		// Same wrapping as the dash item page, but with no servlet name or node list; the
		// stylesheet sees only xmlRoot and the localization root.
		Document doc = new DocumentImpl();
		Element iclocalization = parser.getDocument().getDocumentElement();
		Node importnode = doc.importNode(iclocalization, true);
		// Wrap it in a xmlRoot node.
		Element xmlRoot = doc.createElement("xmlRoot");
		doc.appendChild(xmlRoot);
		xmlRoot.appendChild(importnode);
		// Transform the xml document using the portalerrorpage.xsl stylesheet.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Result result = new StreamResult(bytes);
		Source xslSource = new StreamSource  (new FileInputStream(WebUtil.getFileFromNameAndContext(this.getServletContext(),"explorer/portalerrorpage.xsl")));
		WebUtil.transformXSL(xslSource, doc, result, new Properties());
		log.debug("LoginDashboardServlet caching icguinode.portalerrorpage bytes Array" + bytes.toByteArray());
		// Store result in the hashtable.
		m_nodehash.put("icguinode.portalerrorpage", bytes.toByteArray());
	}

	/**
	 * Services a request and return results via the HTTP protocol.
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @throws IOException
	 * @throws ServletException
	 */
	public void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		// service is overridden directly, so every HTTP method arrives here; GET and POST share
		// one path and all others get 405.
		log.trace("LoginDashboardServlet servicing request...");
		try
		{
			try
			{// Reject HTTP methods other than GET and POST.
				String requestmethod = request.getMethod();
				if ((!requestmethod.equals("GET")) && (!requestmethod.equals("POST")))
				{
					log.debug("Invalid Request Method: " + requestmethod + "...");
					response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
				}
				else
				{
					// Read the node being served from the request parameters.
					String node = request.getParameter("Node");
					// A non-empty Node parameter serves a cached page, written with no content
					// type set; an unknown key gives 404. An absent or empty Node builds the
					// tenant's login dashboard XML instead.
					if ((node != null) && (node.length() > 0))
					{// Return the data for this cached node.
						byte[] html = (byte[])m_nodehash.get(node);
						if (html != null)
						{
							response.setStatus(HttpServletResponse.SC_OK);
							ServletOutputStream sout = response.getOutputStream();
							sout.write(html);
						}
						else
						{
							log.info("Node not found: " + node);
							response.sendError(HttpServletResponse.SC_NOT_FOUND);
						}
					}
					else
					{
						Tenant tenant = null;
						// Get tenant
						String domain = request.getParameter("domain");
						// No lookup is made for a missing or empty domain; tenant stays null and
						// the fallback below applies.
						if ((domain != null) && (domain.length() > 0))						
							tenant = TenantHelper.getTenant(domain);
						if (tenant == null)
						{//Use Service Provider by default if a requested tenant is not found.
							log.info("Requested tenant not found: "+domain);
							tenant = TenantHelper.getServiceProvider();
						}
						// Build the login dashboard document for the tenant.
						Document responsedoc = handleRequest(tenant);
						// Set the status to SC_OK (200).
						response.setStatus(HttpServletResponse.SC_OK);
						// Set the content type to text/xml.
						response.setContentType("text/xml");
						// Setup the xml serializer.
						OutputFormat format = new OutputFormat(responsedoc,"UTF-8",true);
						// Line width 0 turns off line wrapping in the serialized output.
						format.setLineWidth(0);
						XMLSerializer serial = new XMLSerializer(response.getOutputStream(), format);
						serial.asDOMSerializer();// As a DOM serializer.
						serial.serialize(responsedoc.getDocumentElement());
					}
				}
			}
			catch (Exception ex)
			{
				log.error(ex.getMessage(), ex);
				// Once any bytes are committed, status and headers can't change, so the error is
				// only logged. Before that, reset drops partial output and headers so only the 500
				// is sent.
				if (!response.isCommitted())
				{
					response.reset();
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage()); // Write error information back to the browser.
				}
			}
		}
		catch (Exception ex)
		{
			// Reached when the inner handler itself throws, for example when sendError fails; the
			// same commit check applies.
			log.error(ex.getMessage(), ex);
			if (!response.isCommitted())
			{
				response.reset();
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage()); // Write error information back to the browser.
			}
		}
	}

	/**
	 * Builds the login dashboard document for a tenant.
	 * @param tenant Tenant
	 * @return Document
	 * @throws xmlTranslationException
	 * @throws IncorrectDataException
	 */
	private Document handleRequest(Tenant tenant)
		throws xmlTranslationException, IncorrectDataException
	{
		// The Vector handed to the translator always starts with two empty vectors. With a login
		// dashboard, index 2 holds it and index 3 a vector of per-item vectors, each [item] or
		// [item, template]. Without one, only the two empty vectors are sent.
		log.debug("Getting Login Dashboard for tenant with ID: "+tenant.getTenantID());
		XmltDomImp xmlt = new XmltDomImp();
		Vector ret = new Vector();
		ret.addElement(new Vector());
		ret.addElement(new Vector());
		Dashboard logindashboard = null;
		//Retrieving ALL LOGIN DASHBOARDS for the given tenant.
		Dashboard dashboard;
		// Every tenant dashboard is scanned; if several have the portalsharedlogin presentation,
		// the last one seen is used.
		for(Iterator i=Dashboard.getTenantDashboards(tenant).iterator();i.hasNext();)
		{
			dashboard = (Dashboard)i.next();
			if (LOGIN_NODE.equals(dashboard.getPresentation()))
				logindashboard = dashboard;
		}
		if(logindashboard != null)
		{
			ret.addElement(logindashboard);
			Vector dashitems = new Vector();
			for(Iterator i=logindashboard.getDashboardItems().iterator();i.hasNext();)
			{// Add the dashboard item and it's template in a vector.
				DashboardItem item = (DashboardItem)i.next();
				Vector dashitem = new Vector();
				dashitem.add(item);
				// An item with no template ID, or whose template isn't found, stays a one-element
				// vector.
				if (item.getTemplateID() != null)
				{
					Template template = FolderTemplate.getTemplate(item.getTemplateID(), null);
					if(template != null)
					{
						dashitem.add(template);
					}
					else
					{
						log.info("Dashboard Item template not found.");
					}	
				}
				dashitems.add(dashitem);
			}
			ret.addElement(dashitems);
		}
		return xmlt.translateToValidXMLDoc(ret, null);
	}
}
