/*
 * Serves WebDAV requests by turning each HTTP method into a call on one shared repository. init
 * copies every servlet init parameter into a Properties object for repository.init, and a failure
 * there marks the servlet unavailable. service first requires a signed-in user from the session,
 * then reads path, Depth and other headers, calls the matching repository method, and writes the
 * result through send, sendStatus or sendXml. A WebDAVException from the repository becomes an
 * error response with its status code and message.
 */
package com.ca.usm.webdav;

import com.ca.usm.user.LoggedInUser;
import com.ca.usm.xmlt.XmltDomImp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The WebDAV document library at /documents: hands each request method to the asset repository,
 * for the user signed in to the session. Init parameters are passed to the repository.
 */
public class WebDAVServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final Log log = LogFactory.getLog(WebDAVServlet.class);
	/**
	 * HttpServletResponse has no constant for the WebDAV 207 Multi-Status code.
	 */
	private static final int SC_MULTI_STATUS = 207;

	/**
	 * One repository per servlet instance, shared by all concurrent requests; it is usable only
	 * after init has run.
	 */
	private final IRepository repository = new AssetRepository();

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		Properties props = new Properties();
		for (Enumeration<String> e = config.getInitParameterNames(); e.hasMoreElements();) {
			String name = e.nextElement();
			props.setProperty(name, config.getInitParameter(name));
		}
		try {
			repository.init(props, config.getServletContext());
		} catch (IRepositoryException ex) {
			// UnavailableException tells the container that the servlet cannot serve requests.
			throw new UnavailableException(ex.getMessage());
		}
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// getSession(false) creates no session, so a request without one gets 401 like one with no
		// cached user.
		HttpSession session = request.getSession(false);
		LoggedInUser user = session == null ? null : (LoggedInUser) session.getAttribute("cachedUserObj");
		if (user == null) {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		// For context "/usm" and mapping "/documents" this is "/usm/documents"; the repository
		// receives it, and it is stripped from the Destination header below.
		String servletpath = request.getContextPath() + request.getServletPath();
		// "/reports/" becomes "/reports" and "/" becomes ""; a missing path info stays null.
		String path = trim(request.getPathInfo());
		String depth = request.getHeader("Depth");
		String method = request.getMethod();
		try {
			if ("GET".equals(method)) {
				// Only the first value of each query parameter is kept.
				Hashtable<String, Object> params = new Hashtable<String, Object>();
				for (Enumeration<String> e = request.getParameterNames(); e.hasMoreElements();) {
					String name = e.nextElement();
					params.put(name, request.getParameter(name));
				}
				send(response, repository.getResource(user, servletpath, path, params));
			} else if ("PUT".equals(method)) {
				// true from the repository means a new resource, 201; otherwise 204.
				boolean created = repository.handlePut(user, path, request.getInputStream());
				response.setStatus(created ? HttpServletResponse.SC_CREATED : HttpServletResponse.SC_NO_CONTENT);
			} else if ("MKCOL".equals(method)) {
				response.setStatus(repository.handleMkcol(user, path));
			} else if ("DELETE".equals(method)) {
				sendStatus(response, repository.handleDelete(user, servletpath, path));
			} else if ("PROPFIND".equals(method)) {
				Document query = parse(request);
				// An empty body means allprop. Otherwise the first child element of the root
				// decides: <propfind><prop>… gives "prop" and type 2. If the root has no child
				// element, firstElement returns the root, "propfind" matches neither name, and
				// type becomes 0.
				String kind = query == null ? "allprop" : firstElement(query.getDocumentElement()).getLocalName();
				int type = "propname".equals(kind) ? 1 : "prop".equals(kind) ? 2 : 0;
				sendXml(response, SC_MULTI_STATUS, repository.handlePropfind(user, type, servletpath, path, depth, query));
			} else if ("PROPPATCH".equals(method)) {
				sendXml(response, SC_MULTI_STATUS, repository.handleProppatch(user, servletpath, path, depth, parse(request)));
			} else if ("COPY".equals(method) || "MOVE".equals(method)) {
				String dest = URI.create(request.getHeader("Destination")).getPath();
				dest = trim(dest.startsWith(servletpath) ? dest.substring(servletpath.length()) : dest);
				// Overwrite is on unless the header is exactly "F" in either case.
				boolean overwrite = !"F".equalsIgnoreCase(request.getHeader("Overwrite"));
				// A missing Depth or "infinity" means -1, unlimited; "0" means 0.
				int level = depth == null || "infinity".equals(depth) ? -1 : Integer.parseInt(depth);
				String from = path == null ? "" : path;
				// A MOVE that keeps the parent folder is a rename: "/a/x.txt" to "/a/y.txt"
				// compares "/a/" with "/a/" and renames with 201. "/a/x.txt" to "/b/x.txt" goes to
				// handleCopy with the move flag set.
				if ("MOVE".equals(method) && from.substring(0, from.lastIndexOf('/') + 1).equals(dest.substring(0, dest.lastIndexOf('/') + 1))) {
					repository.rename(user, servletpath, path, dest, overwrite, depth);
					response.setStatus(HttpServletResponse.SC_CREATED);
				} else {
					sendStatus(response, repository.handleCopy(user, servletpath, path, dest, level, overwrite, "MOVE".equals(method)));
				}
			} else if ("LOCK".equals(method)) {
				// The last argument tells the repository whether an If header was sent.
				Document lock = repository.handleLock(user, servletpath, path, request, request.getHeader("If") != null);
				// The token text comes from the first DAV: locktoken element, so the returned
				// document must contain one; it is sent back in angle brackets.
				Node token = lock.getElementsByTagNameNS("DAV:", "locktoken").item(0);
				response.setHeader("Lock-Token", "<" + token.getTextContent() + ">");
				sendXml(response, HttpServletResponse.SC_OK, lock);
			} else if ("UNLOCK".equals(method)) {
				repository.handleUnLock(user, servletpath, path, request);
				response.setStatus(HttpServletResponse.SC_NO_CONTENT);
			} else if ("POST".equals(method)) {
				send(response, repository.postResource(user, servletpath, path, request));
			} else if ("OPTIONS".equals(method)) {
				// Class 2 in the DAV header announces locking support alongside class 1.
				response.setHeader("DAV", "1,2");
				response.setHeader("Allow", "OPTIONS, GET, PUT, POST, DELETE, MKCOL, COPY, MOVE, PROPFIND, PROPPATCH, LOCK, UNLOCK");
			} else {
				response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			}
		} catch (WebDAVException ex) {
			// A body that is not XML raises IOException from parse, which is not caught here.
			log.debug(method + " " + path + ": " + ex.getStatusMsg());
			response.sendError(ex.getStatusCode(), ex.getStatusMsg());
		}
	}

	/** Writes the answer of GET or POST: a file's stream, or a document (folder index, upload confirmation). */
	private void send(HttpServletResponse response, Hashtable<?, ?> res) throws IOException {
		// The repository passes its answer as named entries in a Hashtable.
		Object length = res.get("Content-Length");
		Object modified = res.get("Last-Modified");
		InputStream in = (InputStream) res.get("inputstream");
		if (in == null) {
			// No stream means a document answer; "index" wins over "postconfirm" when both exist.
			Object doc = res.containsKey("index") ? res.get("index") : res.get("postconfirm");
			sendXml(response, HttpServletResponse.SC_OK, (Document) doc);
			return;
		}
		if (res.get("Content-Type") != null) {
			response.setContentType((String) res.get("Content-Type"));
		}
		if (length != null) {
			response.setContentLength(((Number) length).intValue());
		}
		if (modified != null) {
			// Last-Modified is taken as milliseconds since the epoch.
			response.setDateHeader("Last-Modified", ((Number) modified).longValue());
		}
		if (res.get("filename") != null) {
			// A file name makes the browser download rather than show the file.
			response.setHeader("Content-Disposition", "attachment; filename=\"" + res.get("filename") + "\"");
		}
		try {
			OutputStream out = response.getOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			// The input stream is closed even when writing fails; the output stream is left to the
			// container.
			in.close();
		}
	}

	/** A null document or "nocontent" is 204, "created" is 201, any other document is a multistatus. */
	private void sendStatus(HttpServletResponse response, Document doc) throws IOException {
		// The root element name picks the status: <created/> gives 201, <nocontent/> or null gives
		// 204, anything else is sent as a 207 body.
		String name = doc == null ? "nocontent" : doc.getDocumentElement().getNodeName();
		if ("nocontent".equals(name)) {
			response.setStatus(HttpServletResponse.SC_NO_CONTENT);
		} else if ("created".equals(name)) {
			response.setStatus(HttpServletResponse.SC_CREATED);
		} else {
			sendXml(response, SC_MULTI_STATUS, doc);
		}
	}

	private void sendXml(HttpServletResponse response, int status, Document doc) throws IOException {
		response.setStatus(status);
		response.setContentType("text/xml; charset=utf-8");
		// The whole document is built as a string and encoded as UTF-8, matching the charset in
		// the content type.
		response.getOutputStream().write(XmltDomImp.generateXMLString(doc).getBytes("UTF-8"));
	}

	/** The XML body of the request, or null when there is none. */
	private Document parse(HttpServletRequest request) throws IOException {
		// The whole body is read into memory; an empty one returns null, which PROPFIND treats as
		// allprop.
		byte[] body = IOUtils.toByteArray(request.getInputStream());
		if (body.length == 0) {
			return null;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed for the getLocalName and getElementsByTagNameNS
			// lookups used on these documents.
			factory.setNamespaceAware(true);
			// A body with a DOCTYPE fails to parse and ends as the IOException below.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
		} catch (Exception ex) {
			throw new IOException("The request body is not XML", ex);
		}
	}

	/** A collection is named without its closing slash; "/" is the root folder. */
	private static String trim(String path) {
		return path != null && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}

	private static Element firstElement(Element parent) {
		// Skips text and whitespace nodes, so indentation before <prop> does not hide it.
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				return (Element) n;
			}
		}
		return parent;
	}
}
