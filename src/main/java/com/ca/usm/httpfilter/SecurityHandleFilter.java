/*
 * Decides, for each request, whether to pass it down the filter chain by comparing a handle sent
 * with the request against the handle of the LoggedInUser cached in the session as
 * "cachedUserObj". init must run first: it stores the context path and, outside setup mode,
 * derives the /wpf, /documents and error-page URIs into static fields shared by every instance,
 * and reads the comma-separated bypassNodes and requestURIs init parameters. doFilter sorts
 * requests by URI and Node parameter: wpf and Node-bearing requests for secured nodes need a
 * handle or are forwarded to login, .rpc requests get a 401, failing /documents POSTs and unlisted
 * URIs go to the error page, and failing listed URIs are forwarded to login. While setup mode is
 * active, each HTTP request is redirected to a localized setup warning page instead.
 */
package com.ca.usm.httpfilter;

import com.ca.usm.producer.ParamMaskingDispatcherRequestWrapper;
import com.ca.usm.producer.WPFEngine;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.UsmLocale;
import com.ca.usm.util.Util;
import com.ca.usm.util.WebUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SecurityHandleFilter implements Filter {
	private static final Log log = LogFactory.getLog(SecurityHandleFilter.class);

	/**
	 * Node values that skip the handle check; init replaces this with the split init parameter,
	 * entries kept untrimmed, so "a, b" yields " b" and a Node of "b" would not match it.
	 */
	private List<String> bypassNodes = new ArrayList<String>();
	/**
	 * Full request URIs, context path included, that need a valid handle; doFilter compares them
	 * to getRequestURI by exact equality.
	 */
	private List<String> requestURIs = new ArrayList<String>();

	/**
	 * Assigned only when init runs outside setup mode.
	 */
	private WPFEngine wpfEngine = null;

	private static final String HTTP_POST = "POST";
	private static final String ICGUINODE = "icguinode.";

	/**
	 * Static, so the values from the most recent init call are seen by every instance of this
	 * filter.
	 */
	private static String wpfRequetUri;
	private static String webDavRequestUri;
	private static String errorPagePath;
	private static final String GWTRPC_REQUEST_URI = ".rpc";
	private static String contextPath = null;

	@Override
	public void init(FilterConfig config) throws ServletException {
		// Stored before the setup-mode check because the setup-mode redirect in doFilter builds
		// its paths from it.
		contextPath = config.getServletContext().getContextPath();

		// In setup mode the URI fields stay null and both lists stay empty; doFilter redirects
		// before using them.
		if (Util.isSetupModeActive()) {
			return;
		}

		wpfEngine = WPFEngine.getInstance();
		WPFEngine.securityEnabled = true;
		wpfRequetUri = contextPath + "/wpf";
		webDavRequestUri = contextPath + "/documents";
		// With context path "/usm" this gives "/usm/wpf?Node=icguinode.error&domerrorcode=1000".
		errorPagePath = wpfRequetUri + "?Node=" + ICGUINODE + "error&domerrorcode=" + 1000;

		String byPassNodesStrs = config.getInitParameter("bypassNodes");
		String requestUriStrs = config.getInitParameter("requestURIs");

		if (byPassNodesStrs != null) {
			bypassNodes = Arrays.asList(byPassNodesStrs.split(","));
			log.debug("Bypass nodes:" + byPassNodesStrs);
		} else {
			log.debug("No bypass nodes specified.");
		}

		if (requestUriStrs != null) {
			requestURIs = Arrays.asList(requestUriStrs.split(","));
			log.debug("Request URIs:" + requestUriStrs);
		} else {
			log.debug("No request URIs specified.");
		}

		log.info("Security Handle Filter Initialized");
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		// Stays false on every path that redirects, forwards or sends an error, so the chain is
		// not run on a response that has already been answered.
		boolean serveRequest = false;

		if (!(request instanceof HttpServletRequest)) {
			throw new ServletException("Can only process HttpServletRequest");
		}

		if (!(response instanceof HttpServletResponse)) {
			throw new ServletException("Can only process HttpServletResponse");
		}

		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		// Set before any parameter is read, since the container applies the request encoding only
		// to parameters parsed afterwards.
		request.setCharacterEncoding("UTF-8");

		if (Util.isSetupModeActive()) {
			String defaultLocale = "icusen";
			UsmLocale locale = WebUtil.negotiateLocale(httpRequest, httpRequest.getSession());
			String localeDirName = "/locale/" + locale.getLocaleDirectoryName()
					+ "/configurator";
			String localeFilePath = contextPath + localeDirName;
			String localeRealPath = httpRequest.getSession().getServletContext().getRealPath(localeDirName);

			// When getRealPath returns null, the context-relative URL path is tested as a file
			// path instead.
			File localeDir = new File(localeRealPath == null ? localeFilePath : localeRealPath);

			// A negotiated locale without a configurator folder falls back to icusen, giving
			// contextPath + "/locale/icusen/configurator/setup-warnning.html".
			if (!localeDir.exists()) {
				localeFilePath = contextPath + "/locale/" + defaultLocale + "/configurator";
			}

			httpResponse.sendRedirect(localeFilePath + "/setup-warnning.html");
			return;
		}

		String requestURI = httpRequest.getRequestURI();
		String node = request.getParameter("Node");

		try {
			boolean isWpfRequest = requestURI.startsWith(wpfRequetUri);
			// A Node that Util.isEmpty reports empty, or one starting with "iclaunchpad.", is
			// treated as bypassed.
			boolean bypassNode = Util.isEmpty(node) || node.startsWith("iclaunchpad.");
			// Taken for any /wpf URI, or when Node is present unless a bypassed Node comes with a
			// .rpc or /documents URI; Node=iclaunchpad.x on a .rpc URI falls through to the .rpc
			// branch, while Node=icguinode.x on the same URI is checked here.
			if (isWpfRequest || (node != null && !(bypassNode
					&& (requestURI.endsWith(GWTRPC_REQUEST_URI) || requestURI.startsWith(webDavRequestUri))))) {
				serveRequest = true;

				// Bypassed nodes pass unchecked; bypassNodes is matched against the raw Node
				// value, which may still carry the "icguinode." prefix and any "&" suffix that are
				// stripped before isNodeSecured.
				if (bypassNode || bypassNodes.contains(node))
					;
				else {
					// Retrieve Node and Handle
					List<String> info = extractNodeAndHandleInfo(httpRequest);
					String guinodeName = String.valueOf(info.get(0));
					String handle = String.valueOf(info.get(1));

					// Check if node is secured
					boolean secureNode = wpfEngine.isNodeSecured(guinodeName);

					// Secured nodes are only served for requests carrying the user's valid handle
					if (secureNode && !isGenuineRequest(httpRequest, handle)) {
						forwardToLogin(httpRequest, httpResponse, handle);
						// Reset so the chain is not also run after the forward has written the
						// response.
						serveRequest = false;
					}
				}
			} else if (requestURI.endsWith(GWTRPC_REQUEST_URI)) {
				String handle = request
						.getParameter(WPFEngine.securityHandleParam);

				serveRequest = isGenuineRequest(httpRequest, handle);

				// if request is not valid,send 401 error
				if (!serveRequest) {
					httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
				}
			} else if (requestURI.startsWith(webDavRequestUri)) {
				// Webdav request; only POST requests need a valid handle
				String handle = request
						.getParameter(WPFEngine.securityHandleParam);
				serveRequest = true;

				// Verify if it is valid
				if (httpRequest.getMethod().equalsIgnoreCase(HTTP_POST) && !isGenuineRequest(httpRequest, handle)) {
					// A failed POST is sent to the error page rather than to login; GET and other
					// methods pass without a handle.
					httpResponse.sendRedirect(errorPagePath);
					serveRequest = false;
				}
			} else if (requestURIs.contains(requestURI)) {
				String handle = request
						.getParameter(WPFEngine.securityHandleParam);
				serveRequest = true;

				if (!isGenuineRequest(httpRequest, handle)) {
					forwardToLogin(httpRequest, httpResponse, handle);
					serveRequest = false;
				}
			} else {
				log.warn("The filter doesn't support this Request URI:"
						+ requestURI + ". Add this URI as a filter init parameter "
						+ "at web.xml");

				if (log.isTraceEnabled()) {
					log.trace("Request URI:" + this.getRequestParameters(httpRequest));
				}

				// A URI matched by none of the branches above is refused with a redirect to the
				// error page.
				httpResponse.sendRedirect(errorPagePath);
				serveRequest = false;
			}
		}
		catch (IOException io) {
			log.error("IO Exception raised: ", io);
			throw io;
		}
		catch (ServletException serv) {
			log.error("ServletException raised: ", serv);
			throw serv;
		}
		catch (Exception e) {
			log.error("Unknown exception raised: ", e);
			throw new ServletException(e);
		}

		// The single point where the chain runs, after every applicable check has passed.
		if (serveRequest) {
			chain.doFilter(request, response);
		}
	}

	/**
	 * Returns a two-element list: node name, then handle. The handle comes from the handle
	 * parameter or, when that parameter is absent, from the Node text after
	 * WPFEngine.shParamPattern if the pattern is found past position 0, else an empty string. A
	 * Node starting with "icguinode." loses that prefix and everything from its first "&", so
	 * "icguinode.home&x=1" gives "home"; other Node values are returned whole. Node must be
	 * non-null; doFilter only calls this when Node is non-empty.
	 */
	public List<String> extractNodeAndHandleInfo(HttpServletRequest request)
			throws IOException, ServletException {
		List<String> info = new ArrayList<String>();
		String node = request.getParameter("Node");
		String handle = request.getParameter(WPFEngine.securityHandleParam);
		int strIndex = -1;

		// Without a handle parameter, the handle may be embedded inside the Node parameter value
		if (handle == null) {
			strIndex = node.indexOf(WPFEngine.shParamPattern);
			handle = new String();

			// A pattern at index 0 or not found at all leaves the handle empty.
			if (strIndex > 0) {
				handle = node.substring(strIndex + WPFEngine.shParamPattern.length());
			}
		}

		strIndex = node.indexOf("&");

		if (node.startsWith(ICGUINODE)) {
			if (strIndex > 0)
				node = node.substring(ICGUINODE.length(), strIndex);
			else
				node = node.substring(ICGUINODE.length());
		}

		info.add(node);
		info.add(handle);

		return info;
	}

	/**
	 * Reads the expected handle from the LoggedInUser in an existing session without creating one;
	 * with no session or no cached user it is null and nothing matches. The supplied handle must
	 * be non-empty and equal it either as sent or after UTF-8 URL-decoding, so "a%2Bb" matches
	 * "a+b". A malformed escape makes URLDecoder throw IllegalArgumentException, which doFilter
	 * wraps in a ServletException.
	 */
	private boolean isGenuineRequest(HttpServletRequest request,
			String actualHandle) throws ServletException, IOException {

		String validHandle = null;
		LoggedInUser user = null;
		HttpSession session = request.getSession(false);
		boolean genuine = false;

		if (session != null) {
			user = (LoggedInUser) session.getAttribute("cachedUserObj");
		}

		if (user != null) {
			validHandle = user.getHandle();
		}

		if (!Util.isEmpty(actualHandle) && (actualHandle.equals(validHandle)
				|| URLDecoder.decode(actualHandle, "UTF-8").equals(validHandle))) {
			genuine = true;
		} else {
			// The expected handle is never written to the log, only whether a user was found.
			log.error(new StringBuffer("Invalid/Forged Request: Session ID= ")
					.append(session == null ? "Not Created" : session.getId())
					.append(", Request URI:").append(request.getRequestURI())
					.append(", Node=").append(request.getParameter("Node"))
					.append(", ValidHandle= ")
					.append(validHandle == null
							? "User not yet Logged-in" : "<masked>")
					.append(", ActualHandle = ").append(actualHandle != null
							&& !actualHandle.isEmpty() ? actualHandle : "No handle"));

			if (log.isTraceEnabled()) {
				log.trace("Request Parameters:" + this.getRequestParameters(request));
			}

		}
		return genuine;
	}

	/**
	 * Forwards to the login node with a previousUrl rebuilt from the current parameters; a request
	 * carrying only Node=x gives
	 * servletName?Node=icguinode.login&previousUrl=servletName?Node%3Dx%26. The parameter string
	 * is URL-encoded once more so its "=" and "&" stay inside the single previousUrl value.
	 * doFilter must not run the chain after this forward.
	 */
	private void forwardToLogin(HttpServletRequest request, HttpServletResponse response,
			String actualHandle) throws ServletException, IOException {

		StringBuffer newPath = new StringBuffer(wpfEngine.m_servletName).append("?Node=")
				.append(ICGUINODE + "login");
		// build preURL
		String previousUrl = URLEncoder.encode(this.getRequestParameters(request).toString(), "UTF-8");
		// With no request parameters the previousUrl part is omitted.
		if (!previousUrl.isEmpty()) {
			newPath.append("&previousUrl=").append(wpfEngine.m_servletName).append("?").append(previousUrl);
		}
		HttpServletRequest maskedRequest = new ParamMaskingDispatcherRequestWrapper(request);
		maskedRequest.getRequestDispatcher(newPath.toString()).forward(maskedRequest, response);

	}

	/**
	 * Rebuilds the query string as UTF-8 URL-encoded name=value& pairs. Only the first value of
	 * each parameter is kept, except Args, whose values are all appended after the rest; Node=x
	 * with Args 1 and 2 gives "Node=x&Args=1&Args=2&", trailing "&" included. Other parameters
	 * follow the container's enumeration order.
	 */
	private String getRequestParameters(HttpServletRequest request) throws UnsupportedEncodingException {
		StringBuffer preURL = new StringBuffer();

		Enumeration paramMap = request.getParameterNames();
		while (paramMap.hasMoreElements()) {
			String param = (String) paramMap.nextElement();
			if (!param.equals("Args")) {
				preURL.append(param).append("=")
						.append(URLEncoder.encode(request.getParameter(param), "UTF-8"))
						.append("&");
			}
		}

		String[] argVals = request.getParameterValues("Args");
		if (argVals != null && argVals.length > 0) {
			for (String arg : argVals) {
				preURL.append("Args=").append(URLEncoder.encode(arg, "UTF-8")).append("&");
			}
		}

		return preURL.toString();
	}

	@Override
	public void destroy() {
		log.info("Security Handle Filter destroyed");
	}
}
