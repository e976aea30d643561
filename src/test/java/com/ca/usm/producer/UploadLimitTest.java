/*
 * Passes CLPUtil.parseMultiPartRequestBody a proxied POST request that declares a multipart body
 * of 11 MB and expects an IOException saying the size exceeds the configured maximum. The proxy
 * supplies no body stream. For the test to pass, the refusal must therefore come from the declared
 * length, before any body is read.
 */
package com.ca.usm.producer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ca.usm.system.WebTestSupport;

import java.io.IOException;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/**
 * Uploads: a multipart body larger than fileupload.maxsize (in MB) of config.properties is refused
 * with the IOException that sends WPFServlet to its error page.
 */
public class UploadLimitTest {

	@Test
	public void bodyOverTheLimitIsRefused() throws Exception {
		WebTestSupport.createDatabase();
		// 11 × 1024 × 1024 = 11534336 bytes; the test relies on fileupload.maxsize being set below
		// 11 MB.
		final String length = String.valueOf(11 * 1024 * 1024);
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, m, a) -> {
					switch (m.getName()) {
					case "getMethod": return "POST";
					case "getContentType": return "multipart/form-data; boundary=xyz";
					// The header name is matched without regard to case, as HTTP header names are;
					// every other header is absent.
					case "getHeader": return "Content-length".equalsIgnoreCase((String) a[0]) ? length : null;
					case "getContentLength": return Integer.parseInt(length);
					case "getContentLengthLong": return Long.parseLong(length);
					case "getCharacterEncoding": return "UTF-8";
					// Every other method answers null, getInputStream included.
					default: return null;
					}
				});
		try {
			CLPUtil.parseMultiPartRequestBody(request);
			fail("an upload over the limit was accepted");
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("exceeds the configured maximum"));
		}
	}
}
