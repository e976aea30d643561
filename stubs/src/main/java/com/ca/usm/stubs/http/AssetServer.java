/*
 * Stand-in for the asset-management server's web services (plain HTTP form posts), answered from
 * memory. FulfillAssets (form: loginToken, assetUUID, contactID, action 0 assigns, 1 returns,
 * additionalKeys) records which contact an asset is assigned to. GetObjectInformation /
 * getObjectInformation (form: loginToken, queryDefXML) runs the query definition over the recorded
 * assets: subclass "asset" lists the assets that match the criteria (e.g. asset.contactid = 'id'),
 * one <record> each with an element itemlookup.<field> and a value attribute per requested field;
 * subclass "linkassetcost" lists the cost links of the named assets, of which this server has none
 * (no costs were sent to it). A request without a login token is refused with 401.
 */
package com.ca.usm.stubs.http;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AssetServer extends HttpStandIn {

	/** Asset id (upper case) to its recorded fields: assetid, contactid, assignment keys. */
	private final Map<String, Map<String, String>> assets = new LinkedHashMap<String, Map<String, String>>();

	@Override
	protected synchronized Response handle(String method, String path, Map<String, String> query,
			Map<String, String> headers, String body) throws Exception {
		Map<String, String> form = parse(body);
		if (!"POST".equals(method)) {
			return new Response(405, "text/plain", "POST only");
		}
		if (isEmpty(form.get("loginToken"))) {
			return new Response(401, "text/xml", "<error>No login token</error>");
		}
		String op = path.substring(path.lastIndexOf('/') + 1);
		if (op.equalsIgnoreCase("FulfillAssets")) {
			return fulfill(form);
		}
		if (op.equalsIgnoreCase("GetObjectInformation")) {
			return new Response(200, "text/xml", query(form.get("queryDefXML")));
		}
		return new Response(404, "text/plain", "No operation " + op);
	}

	private Response fulfill(Map<String, String> form) {
		String asset = form.get("assetUUID");
		if (isEmpty(asset) || isEmpty(form.get("contactID"))) {
			return new Response(400, "text/xml", "<error>assetUUID and contactID are required</error>");
		}
		String id = asset.toUpperCase();
		if ("1".equals(form.get("action"))) {
			assets.remove(id);
		} else {
			Map<String, String> fields = new LinkedHashMap<String, String>();
			fields.put("assetid", id);
			fields.put("contactid", form.get("contactID"));
			fields.put("additionalkeys", form.get("additionalKeys") == null ? "" : form.get("additionalKeys"));
			assets.put(id, fields);
		}
		return new Response(200, "text/xml", "<FulfillAssetsResult><assetid>" + esc(id) + "</assetid><contactid>"
				+ esc(form.get("contactID")) + "</contactid><action>" + esc(form.get("action")) + "</action></FulfillAssetsResult>");
	}

	private String query(String queryDef) throws Exception {
		StringBuilder out = new StringBuilder("<objectinformation>");
		if (isEmpty(queryDef)) {
			return out.append("</objectinformation>").toString();
		}
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(queryDef)));
		String subclass = doc.getDocumentElement().getAttribute("subclass");
		List<String> fields = new ArrayList<String>();
		NodeList fl = doc.getElementsByTagName("field");
		for (int i = 0; i < fl.getLength(); i++) {
			fields.add(((Element) fl.item(i)).getAttribute("compound_name"));
		}
		if ("asset".equals(subclass)) {
			NodeList cl = doc.getElementsByTagName("criteriafield");
			for (Map<String, String> asset : assets.values()) {
				if (matches(subclass, cl, asset)) {
					out.append("<record>");
					for (String f : fields) {
						String name = name(subclass, f);
						String value = asset.get(name);
						out.append("<itemlookup.").append(name).append(" value=\"").append(esc(value == null ? "" : value))
								.append("\"/>");
					}
					out.append("</record>");
				}
			}
		}
		return out.append("</objectinformation>").toString();
	}

	/** All criteria must hold ("=" compares ignoring case; the value is quoted 'text'). */
	private static boolean matches(String subclass, NodeList criteria, Map<String, String> asset) {
		for (int i = 0; i < criteria.getLength(); i++) {
			Element c = (Element) criteria.item(i);
			String value = c.getAttribute("value").replaceAll("^'|'$", "");
			String actual = asset.get(name(subclass, c.getAttribute("compound_name")));
			if (actual == null || !actual.equalsIgnoreCase(value)) {
				return false;
			}
		}
		return true;
	}

	/** The field name under itemlookup: the compound name less the subclass and the asset it links. */
	private static String name(String subclass, String compound) {
		String name = compound.startsWith(subclass + ".") ? compound.substring(subclass.length() + 1) : compound;
		return name.startsWith("asset.") ? name.substring(6) : name;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
