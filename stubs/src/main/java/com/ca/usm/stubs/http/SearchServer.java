/*
 * Stand-in for a search server of the catalog search feed (usp_es_servers), answered from memory.
 * GET / answers that the server is up. PUT or POST /{index or alias}/{type}/{id} with a JSON body
 * stores the document (201 when new, 200 when it replaces one, with its version); GET of the same
 * path returns it with "found", or 404; DELETE removes it.
 */
package com.ca.usm.stubs.http;

import java.util.LinkedHashMap;
import java.util.Map;

public class SearchServer extends HttpStandIn {

	private final Map<String, String> documents = new LinkedHashMap<String, String>();
	private final Map<String, Integer> versions = new LinkedHashMap<String, Integer>();

	@Override
	protected synchronized Response handle(String method, String path, Map<String, String> query,
			Map<String, String> headers, String body) {
		String[] parts = path.replaceAll("^/+|/+$", "").split("/");
		if (path.replace("/", "").length() == 0) {
			return json(200, "{\"name\":\"search stand-in\",\"documents\":" + documents.size() + "}");
		}
		if (parts.length != 3) {
			return json(400, "{\"error\":\"expected /{index}/{type}/{id}\"}");
		}
		String key = parts[0] + "/" + parts[1] + "/" + parts[2];
		String head = "{\"_index\":\"" + jsonEsc(parts[0]) + "\",\"_type\":\"" + jsonEsc(parts[1]) + "\",\"_id\":\""
				+ jsonEsc(parts[2]) + "\"";
		if ("PUT".equals(method) || "POST".equals(method)) {
			String doc = body.trim();
			if (!doc.startsWith("{")) {
				return json(400, "{\"error\":\"document must be a JSON object\"}");
			}
			boolean created = !documents.containsKey(key);
			int version = created ? 1 : versions.get(key) + 1;
			documents.put(key, doc);
			versions.put(key, version);
			return json(created ? 201 : 200, head + ",\"_version\":" + version + ",\"result\":\"" + (created ? "created" : "updated")
					+ "\"}");
		}
		if ("GET".equals(method)) {
			String doc = documents.get(key);
			return doc == null ? json(404, head + ",\"found\":false}")
					: json(200, head + ",\"_version\":" + versions.get(key) + ",\"found\":true,\"_source\":" + doc + "}");
		}
		if ("DELETE".equals(method)) {
			boolean found = documents.remove(key) != null;
			versions.remove(key);
			return json(found ? 200 : 404, head + ",\"result\":\"" + (found ? "deleted" : "not_found") + "\"}");
		}
		return json(405, "{\"error\":\"method not allowed\"}");
	}

	private static Response json(int status, String body) {
		return new Response(status, "application/json", body);
	}

	private static String jsonEsc(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
