/*
 * Sends JSON documents to search servers and moves on to the next server only when a call throws
 * an IOException. getInstance copies the server list, builds one shared HTTP client and probes the
 * servers in order with a GET of each base URL. It returns at the first server that answers with
 * any status; when none answers, it closes the client and throws. sendDataToAlias then walks the
 * same list in the same order and stops at the first server that returns a response.
 */
package com.ca.usm.integration.servicepoint.es;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

/**
 * HTTP client of the search servers (usp_es_servers). Documents are written through the index
 * alias as {protocol}://{server}:{port}/{alias}/{type}/{id}; the servers are tried in list order
 * until one answers. For https the given trust store, when set, holds the trusted certificates.
 */
public class ESClient {

	private static final Log log = LogFactory.getLog(ESClient.class);

	private final List<ESServer> servers;
	private final String alias;
	private final CloseableHttpClient httpClient;

	private ESClient(List<ESServer> servers, String alias, CloseableHttpClient httpClient) {
		this.servers = servers;
		this.alias = alias;
		this.httpClient = httpClient;
	}

	/**
	 * A client for the servers and alias; fails when none of the servers answers.
	 */
	public static ESClient getInstance(List<ESServer> servers, String alias, String trustStore, String trustPassword)
			throws Exception {
		HttpClientBuilder builder = HttpClientBuilder.create();
		// A null or empty trustStore keeps the builder's default SSL setup; a null password is
		// passed to the trust loader as null.
		if (trustStore != null && trustStore.length() > 0) {
			SSLContext ssl = SSLContexts.custom()
					.loadTrustMaterial(new File(trustStore), trustPassword == null ? null : trustPassword.toCharArray())
					.build();
			builder.setSSLContext(ssl);
		}
		// The list is copied, so later changes to the caller's list do not change which servers
		// are tried.
		ESClient client = new ESClient(new ArrayList<ESServer>(servers), alias, builder.build());
		Exception last = null;
		for (ESServer server : client.servers) {
			try {
				HttpResponse response = client.httpClient.execute(new HttpGet(baseUrl(server)));
				// Any HTTP status counts as an answer, even an error status; the body is drained
				// so the connection can be reused.
				EntityUtils.consumeQuietly(response.getEntity());
				return client;
			} catch (IOException e) {
				log.debug("Search server " + baseUrl(server) + " not reachable: " + e);
				last = e;
			}
		}
		// With an empty server list the loop never runs, so last stays null and the thrown message
		// ends in "null".
		client.httpClient.close();
		throw new Exception("No search server reachable: " + last, last);
	}

	/**
	 * Writes the document through the alias with its method (PUT, otherwise POST). The returned
	 * object carries the HTTP status of the first server that answered, or -1.
	 */
	public ESObject sendDataToAlias(ESObject doc) {
		ESObject result = new ESObject();
		result.setId(doc.getId());
		result.setType(doc.getType());
		result.setMethod(doc.getMethod());
		// Stays -1 only when every server throws, so callers can tell "no server took it" apart
		// from an HTTP status.
		result.setReturnCode(-1);
		for (ESServer server : servers) {
			try {
				String url = baseUrl(server) + "/" + encode(alias) + "/" + encode(doc.getType()) + "/" + encode(doc.getId());
				HttpEntityEnclosingRequestBase request = "PUT".equalsIgnoreCase(doc.getMethod()) ? new HttpPut(url)
						: new HttpPost(url);
				request.setEntity(new StringEntity(doc.getInputJSON() == null ? "" : doc.getInputJSON(),
						ContentType.APPLICATION_JSON));
				HttpResponse response = httpClient.execute(request);
				result.setReturnCode(response.getStatusLine().getStatusCode());
				result.setResponse(response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), "UTF-8"));
				// A status of 300 or above is only logged; the result is still returned and no
				// other server is tried.
				if (result.getReturnCode() >= 300) {
					log.warn("Search server " + baseUrl(server) + " answered " + result.getReturnCode() + ": " + result.getResponse());
				}
				return result;
			} catch (IOException e) {
				log.warn("Sending " + doc.getType() + " " + doc.getId() + " to " + baseUrl(server) + " failed: " + e);
			}
		}
		return result;
	}

	private static String baseUrl(ESServer server) {
		// A null or empty protocol means http.
		String protocol = server.getProtocol() == null || server.getProtocol().length() == 0 ? "http" : server.getProtocol();
		return protocol + "://" + server.getServerName() + ":" + server.getPort();
	}

	private static String encode(String part) throws IOException {
		return URLEncoder.encode(String.valueOf(part), "UTF-8");
	}
}
