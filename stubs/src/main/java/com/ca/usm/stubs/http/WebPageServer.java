/*
 * Stand-in for the web pages of an outside server whose web services run in process (the SLA server's
 * start page, the CMDB's web interface and visualizer), which the program probes over plain HTTP
 * before it uses the server and links to from its pages. GET of one of the server's paths answers
 * 200 with an HTML page titled by the server that shows the path and the parameters it was sent;
 * any other path answers 404 and any other method 405.
 */
package com.ca.usm.stubs.http;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class WebPageServer extends HttpStandIn {

	private final String title;
	private final List<String> paths;

	public WebPageServer(String title, String... paths) {
		this.title = title;
		this.paths = Arrays.asList(paths);
	}

	@Override
	protected Response handle(String method, String path, Map<String, String> query, Map<String, String> headers,
			String body) {
		if (!"GET".equals(method)) {
			return new Response(405, "text/plain", "GET only");
		}
		if (!paths.contains(path)) {
			return new Response(404, "text/plain", "No page " + path);
		}
		StringBuilder page = new StringBuilder("<html><head><title>").append(esc(title)).append("</title></head><body><h1>")
				.append(esc(title)).append("</h1><p>").append(esc(path)).append("</p><ul>");
		for (Map.Entry<String, String> e : query.entrySet()) {
			page.append("<li>").append(esc(e.getKey())).append(" = ").append(esc(e.getValue())).append("</li>");
		}
		return new Response(200, "text/html", page.append("</ul></body></html>").toString());
	}
}
