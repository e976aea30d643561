/*
 * Checks that the asset-management web service answers a request. It posts a form to the
 * object-information URL from ITAMIntegrationManager, carrying the privileged user's login token
 * and an empty query, and reports true only for HTTP 200. Any exception, whether from fetching the
 * URL or token or from the call, is logged and gives false.
 */
package com.ca.usm.integration.itam;

import com.ca.usm.common.Configuration;
import com.ca.usm.util.config.ConfigurationTester;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Connection test of the asset-management web services (configuration group apmws): posts an
 * empty object-information query with the privileged user's token, as ITAMQueryWebservice does,
 * and passes when the service answers it.
 */
public class ITAMConfigurationTester implements ConfigurationTester {

	private static final Log log = LogFactory.getLog(ITAMConfigurationTester.class);

	@Override
	public boolean test(Configuration config) {
		// A new client for each test; the finally block shuts down its connection manager whether
		// the test passes or fails.
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpPost method = new HttpPost(ITAMIntegrationManager.getITAMWebserviceGetObectInformationURL());
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("loginToken", ITAMIntegrationManager.getITAMAuthTokenForPrivilegedUser()));
			params.add(new BasicNameValuePair("queryDefXML", ""));
			method.setEntity(new UrlEncodedFormEntity(params));
			HttpResponse response = client.execute(method);
			// The body is read to its end so the connection is released before shutdown.
			EntityUtils.consume(response.getEntity());
			// Only 200 passes; for example, a 401 or 500 answer gives false without any log entry.
			return response.getStatusLine().getStatusCode() == 200;
		} catch (Exception e) {
			log.warn("Error while testing the asset management web services connection.", e);
		} finally {
			client.getConnectionManager().shutdown();
		}
		return false;
	}
}
