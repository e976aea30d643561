/*
 * Adds X-Content-Type-Options, X-XSS-Protection and Content-Security-Policy headers to the
 * response before passing the request on. init copies init parameters into the constants of a
 * private enum, whose fields act as static state shared by every instance and keep built-in
 * defaults when a parameter is missing or empty. X-Content-Type-Options is left out when any
 * request parameter, written as name=value, is listed in its semicolon-separated skip set.
 */
package com.ca.usm.httpfilter;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Adds security related headers to every response.
 */
public class SecurityHeadersFilter implements Filter {
	private static final Log log = LogFactory.getLog(SecurityHeadersFilter.class);

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		if (log.isDebugEnabled()) {
			log.debug("Initializing the security headers filter");
		}
		SecurityHeadersEnum.X_XSS_PROTECTION.setValue(filterConfig.getInitParameter("xXSSProtection"));
		SecurityHeadersEnum.X_CONTENT_TYPE_OPTIONS.setValue(filterConfig.getInitParameter("xContentTypeOptions"));
		SecurityHeadersEnum.X_CONTENT_TYPE_OPTIONS
				.setSkipParams(filterConfig.getInitParameter("skip-xContentTypeOptions"));
		SecurityHeadersEnum.CONTENT_SECURITY_POLICY.setValue(filterConfig.getInitParameter("contentSecurityPolicy"));
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
			throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;

		// Set before getParameterMap so the parameters are decoded as UTF-8.
		httpRequest.setCharacterEncoding("UTF-8");
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		Map<String, String[]> parameterMap = httpRequest.getParameterMap();

		boolean skip = false;

		Iterator<Map.Entry<String, String[]>> iterator = parameterMap.entrySet().iterator();

		Set<String> skipParams = SecurityHeadersFilter.SecurityHeadersEnum.X_CONTENT_TYPE_OPTIONS.getSkipParams();

		// Each value of a multi-valued parameter is tested on its own; with skip entry
		// "format=raw", a request carrying format=raw and format=html still skips the header.
		// break leaves only the inner loop, but skip is never cleared once set. The match is exact
		// and case-sensitive.
		while (iterator.hasNext()) {
			Map.Entry<String, String[]> paramEntry = iterator.next();

			for (int i = 0; i < paramEntry.getValue().length; i++) {
				if (skipParams.contains(paramEntry.getKey().concat("=").concat(paramEntry.getValue()[i]))) {
					skip = true;

					break;
				}
			}
		}

		if (!skip) {
			// addHeader appends, so the same header added later in the chain appears twice.
			httpResponse.addHeader(SecurityHeadersEnum.X_CONTENT_TYPE_OPTIONS.getName(),
					SecurityHeadersEnum.X_CONTENT_TYPE_OPTIONS.getValue());

			skip = false;
		}

		httpResponse.addHeader(SecurityHeadersEnum.X_XSS_PROTECTION.getName(),
				SecurityHeadersEnum.X_XSS_PROTECTION.getValue());
		httpResponse.addHeader(SecurityHeadersEnum.CONTENT_SECURITY_POLICY.getName(),
				SecurityHeadersEnum.CONTENT_SECURITY_POLICY.getValue());

		filterChain.doFilter(request, response);
	}

	@Override
	public void destroy() {
		if (log.isDebugEnabled()) {
			log.info("Security Headers Filter destroyed");
		}
	}

	/**
	 * Each constant holds a header name, a current value that starts as its default, and a skip
	 * set; only the X-Content-Type-Options set is consulted.
	 */
	private enum SecurityHeadersEnum {
		X_XSS_PROTECTION("X-XSS-Protection", "1; mode=block"),
		X_CONTENT_TYPE_OPTIONS("X-Content-Type-Options", "nosniff"),
		CONTENT_SECURITY_POLICY("Content-Security-Policy", "default-src 'self' 'unsafe-inline' 'unsafe-eval';");

		private String headerName;

		private String value;

		private Set<String> skipParams;

		private SecurityHeadersEnum(String headerName, String defaultValue) {
			this.headerName = headerName;
			this.value = defaultValue;
			this.skipParams = new HashSet<>();
		}

		public String getName() {
			return this.headerName;
		}

		public String getValue() {
			return this.value;
		}

		public Set<String> getSkipParams() {
			return this.skipParams;
		}

		public void setValue(String customValue) {
			// A null or empty value keeps the current one and logs which value stays.
			if (customValue != null && !customValue.isEmpty()) {
				this.value = customValue;
			} else {
				SecurityHeadersFilter.log.info(
						"Custom value for security header (" + this.headerName + ") is either null or empty. Hence, default value ( " + this.value + " ) will be set");
			}
		}

		public void setSkipParams(String skipParams) {
			if (skipParams != null && !skipParams.isEmpty()) {
				// Entries are not trimmed, so "a=1; b=2" stores " b=2" with its leading space.
				String[] params = skipParams.split(";");

				for (int i = 0; i < params.length; i++) {
					this.skipParams.add(params[i]);
				}
			}
		}
	}
}
