/*
 * Stand-in for the administration-framework REST server under /casm/webservices, answered from
 * memory. POST /authenticate/login?token=... opens a session and answers its handle; every other
 * call must carry that handle in the sessionHandle header (else 401); /authenticate/logout?handle=
 * closes it. Documents (XML) are kept by path: POST to a collection (tenant, tenant/openspace,
 * contact, role, ldap, ...) adds the document, keyed by its id attribute or <id> element, else a new
 * number, and answers it; PUT to collection/id or to a singleton (config/email, options, ...)
 * stores it there, and PUT to a collection replaces the document of the same <name>; GET of a
 * document answers it, GET of a collection lists its documents, with ?filter=<xml> only those that
 * have every value of the filter (an element whose name ends in "id" matches the document's key).
 * Tenant and role searches answer in the list forms the client reads (TenantList of TenantVo,
 * RoleList holding the role's fields). A POST without a body (tenant/merge, contact/sync,
 * ldap/import) records the operation, and GET of that path lists the operations.
 */
package com.ca.usm.stubs.http;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AdminServer extends HttpStandIn {

	private static final String BASE = "/casm/webservices/";

	private final Set<String> sessions = new HashSet<String>();
	/** Collection path to its documents by key; a singleton document is kept under key "". */
	private final Map<String, Map<String, String>> store = new LinkedHashMap<String, Map<String, String>>();
	private int next = 1;

	@Override
	protected synchronized Response handle(String method, String path, Map<String, String> query,
			Map<String, String> headers, String body) throws Exception {
		if (!path.startsWith(BASE)) {
			return xml(404, "<error>Not found: " + esc(path) + "</error>");
		}
		String p = path.substring(BASE.length()).replaceAll("/+$", "");
		if (p.equals("authenticate/login")) {
			if (isEmpty(query.get("token"))) {
				return xml(401, "<error>No token</error>");
			}
			String handle = UUID.randomUUID().toString();
			sessions.add(handle);
			return new Response(200, "text/plain", handle);
		}
		if (p.equals("authenticate/logout")) {
			sessions.remove(query.get("handle"));
			return xml(200, "<loggedOut/>");
		}
		if (!sessions.contains(headers.get("sessionhandle"))) {
			return xml(401, "<error>Not signed in</error>");
		}
		if ("POST".equals(method)) {
			return post(p, body, headers);
		}
		if ("PUT".equals(method)) {
			return put(p, body);
		}
		if ("GET".equals(method)) {
			return get(p, query.get("filter"));
		}
		return xml(405, "<error>Method not allowed</error>");
	}

	private Response post(String p, String body, Map<String, String> headers) throws Exception {
		if (isEmpty(body)) {
			String key = String.valueOf(next++);
			String defaultRole = headers.get("defaultroleid");
			collection(p).put(key, "<operation id=\"" + key + "\">" + (defaultRole == null ? "" : "<defaultRoleId>"
					+ esc(defaultRole) + "</defaultRoleId>") + "</operation>");
			return xml(200, "<result id=\"" + key + "\">done</result>");
		}
		Element root = xmlOf(body);
		String key = root.getAttribute("id");
		if (isEmpty(key)) {
			key = text(root, "id");
		}
		if (isEmpty(key)) {
			key = String.valueOf(next++);
		}
		collection(p).put(key, body);
		return xml(201, body);
	}

	private Response put(String p, String body) throws Exception {
		String name = text(xmlOf(body), "name");
		Map<String, String> docs = store.get(p);
		if (docs != null && !docs.containsKey("") && !isEmpty(name)) {
			for (Map.Entry<String, String> e : docs.entrySet()) {
				if (name.equals(text(xmlOf(e.getValue()), "name"))) {
					e.setValue(body);
					return xml(200, body);
				}
			}
		}
		int slash = p.lastIndexOf('/');
		if (slash > 0 && store.containsKey(p.substring(0, slash))) {
			collection(p.substring(0, slash)).put(p.substring(slash + 1), body);
		} else if (docs != null && !docs.containsKey("") && !docs.isEmpty()) {
			docs.put(String.valueOf(next++), body);
		} else {
			collection(p).put("", body);
		}
		return xml(200, body);
	}

	private Response get(String p, String filter) throws Exception {
		int slash = p.lastIndexOf('/');
		if (!store.containsKey(p) && slash > 0 && store.containsKey(p.substring(0, slash))) {
			String doc = store.get(p.substring(0, slash)).get(p.substring(slash + 1));
			return doc == null ? xml(404, "<error>Not found</error>") : xml(200, doc);
		}
		Map<String, String> docs = store.containsKey(p) ? store.get(p) : new LinkedHashMap<String, String>();
		if (docs.containsKey("")) {
			return xml(200, docs.get(""));
		}
		List<Element> hits = new ArrayList<Element>();
		Element f = isEmpty(filter) ? null : xmlOf(filter);
		for (Map.Entry<String, String> e : docs.entrySet()) {
			Element doc = xmlOf(e.getValue());
			if (f == null || matches(f, doc, e.getKey())) {
				hits.add(doc);
			}
		}
		if (p.equals("tenant")) {
			StringBuilder out = new StringBuilder("<ns2:TenantList xmlns:ns2=\"com.ca.caf.common.cafvo\">");
			for (Element doc : hits) {
				out.append("<TenantVo>").append(children(doc)).append("</TenantVo>");
			}
			return xml(200, out.append("</ns2:TenantList>").toString());
		}
		if (p.equals("role")) {
			return hits.isEmpty() ? xml(404, "<error>No such role</error>")
					: xml(200, "<ns3:RoleList xmlns:ns2=\"com.ca.caf.common.cafvo\" xmlns:ns3=\"com.ca.casm.ws.role\">"
							+ children(hits.get(0)) + "</ns3:RoleList>");
		}
		StringBuilder out = new StringBuilder("<list>");
		for (Element doc : hits) {
			out.append(serialize(doc));
		}
		return xml(200, out.append("</list>").toString());
	}

	/** Every leaf of the filter with a value must be found in the document. */
	private static boolean matches(Element filter, Element doc, String key) {
		NodeList all = filter.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Element leaf = (Element) all.item(i);
			String value = leaf.getTextContent().trim();
			if (leaf.getElementsByTagName("*").getLength() > 0 || value.length() == 0) {
				continue;
			}
			String name = leaf.getLocalName() == null ? leaf.getTagName() : leaf.getLocalName();
			boolean found = name.toLowerCase().endsWith("id") && value.equals(key);
			NodeList same = doc.getElementsByTagName(name);
			for (int j = 0; !found && j < same.getLength(); j++) {
				found = value.equals(same.item(j).getTextContent().trim());
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	private Map<String, String> collection(String p) {
		Map<String, String> docs = store.get(p);
		if (docs == null) {
			docs = new LinkedHashMap<String, String>();
			store.put(p, docs);
		}
		return docs;
	}

	private static Element xmlOf(String xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document d = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		return d.getDocumentElement();
	}

	private static String text(Element e, String child) {
		NodeList nl = e.getElementsByTagName(child);
		return nl.getLength() == 0 ? null : nl.item(0).getTextContent().trim();
	}

	private static String children(Element e) throws Exception {
		StringBuilder out = new StringBuilder();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			out.append(n instanceof Element ? serialize((Element) n) : esc(n.getTextContent()));
		}
		return out.toString();
	}

	private static String serialize(Element e) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter w = new StringWriter();
		t.transform(new DOMSource(e), new StreamResult(w));
		return w.toString();
	}

	private static Response xml(int status, String body) {
		return new Response(status, "application/xml", body);
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
