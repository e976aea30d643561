/*
 * Handles requests for the web publishing front end. service() reads the control parameters from
 * the query or form, or from a parsed multipart body, and rejects unknown node names. It then
 * enforces login and terms-of-use acceptance and passes the request to a new DomProcessor, which
 * renders the node. init() binds the WPFEngine singleton and stores the servlet name on it, and
 * the internal forward and redirect URLs here are built from that name, so init must have run
 * before service can work outside setup mode. authenticate() sends a caller on to the login,
 * change-password or terms page or to the original target, while JSON and JSONP callers get a
 * small error body instead of a page.
 */
package com.ca.usm.producer;

import com.ca.usm.common.Configuration;
import com.ca.usm.common.SystemInstall;
import com.ca.usm.common.Tenant;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.util.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WPFServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Log log = LogFactory.getLog(WPFServlet.class);
	public static final String LOGIN_ERR_INVALID_CREDENTIAL = "LoginInvalidBadCred";
	public static final String LOGIN_ERR_INVALID_BU = "LoginInvalidWrongBU";
	public static final String LOGIN_ERR_LOCKOUT = "LoginInvalidLockOut";
	public static final String LOGIN_AD_PW_EXPIRED = "LoginInvalidPWExpired";
	public static final String HTTPSESSION_AUTHENTICATED = "authenticated";
	public static final String EIAM_ARTIFACT = "eiamArtifact";
	public static final String AUTHFILTERENABLED = "AUTHFILTERENABLED";
	public static final String TERMS_ACCEPTED = "termsaccepted";
	/**
	 * Static and shared by all requests, this is logged as the number of SQL statements when a
	 * request ends and then reset to 0 in the finally block of service.
	 */
	public static int counter = 0;

	public static String version() {
		return "1.0";
	}

	/**
	 * Counts live servlet instances. init raises it and destroy lowers it, and the engine is
	 * uninitialized only when the count drops back to 0.
	 */
	static int m_instances = 0; // static instanciation counter

	/**
	 * Engine shared through WPFEngine.getInstance(). Its m_servletName is the prefix of each
	 * internal URL built below, for example "S?Node=iclaunchpad.pad" when the servlet is named S.
	 */
	WPFEngine m_ican = null; // defaults to null
	private Thread th;

	/**
	 * The init() method - is called only once by the web server, soon after it
	 * has loaded the Servlet into memory.
	 */
	@Override

	public void init(ServletConfig config) throws ServletException {
		super.init(config); // initialize the Servlet base class

		// In setup mode no engine is bound and m_ican stays null. service returns early in the
		// same mode, so it never dereferences the null engine.
		if(Util.isSetupModeActive()) {
			return;
		}

		log.debug("Creating WPFServlet instance " + ++m_instances + "...");
	
		// initialize the engine
		try {
			log.info("Initializing the WPF runtime system...");
			m_ican = WPFEngine.getInstance();
			m_ican.m_servletName = config.getServletName();
			// DomProcessor is initialized once with the engine here, and service later creates a
			// fresh DomProcessor for each request.
			DomProcessor.initialize(m_ican);
			log.info("Initialized the WPF runtime system successfully.");
		} catch (Exception ex) {
			log.error(
					"Exception occurred while initializing the Engine...", ex);
			// Failing here makes the container take the servlet out of service instead of serving
			// requests with no engine.
			throw new ServletException("Exception occurred while initializing the Engine", ex);
		}
	}

	/**
	 * The destroy() method - is called by the web server once when, Before it
	 * takes the Servlet out of service. Only once in the servlets life cycle.
	 */
	public void destroy() {

		// The post-decrement logs the count before it drops. With one instance, "1" is logged, the
		// count becomes 0, and the engine is shut down.
		log.debug("Destroying WPFServlet instance "+ m_instances-- +"...");	
		if (m_instances == 0)
		{
			try {
				
				log.debug("Unintializing WPF runtime system...");
				m_ican.uninitialize(); // shutdown the engine
				log.info("UnInitialized the WPF runtime system successfully!!");
			
			} catch (Throwable e) {				
			}
		}
	}

	/**
	 * The service() method - is called by the servlet container to process a
	 * request to this servlet.
	 */

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {	
		
		// Nothing is written to the response in setup mode; the request is only logged and
		// dropped.
		if(Util.isSetupModeActive()) {
			log.warn("Catalog is in setup mode. Request for Node - "+ request.getParameter("Node") + " cannot be processed");
			return;
		}
		
		long startTime = 0;
		
		startTime = System.currentTimeMillis();
		log.trace("START: Servicing request through the Web-Publishing Framework...");
		
		// declared before the try block so that it shows up in the finally block
		String node = "";	
		try {

			// This must run before any parameter is read, or the container may decode the
			// parameters with its default charset.
			request.setCharacterEncoding("UTF-8");
			
			try {
				// Headers are collected only at trace level, and any failure here is only logged
				// so that it cannot stop the request.
				if (log.isTraceEnabled()) {
					Hashtable<String, String> hdrInfo = new Hashtable<String, String>();
					Enumeration<?> hdrs = request.getHeaderNames();
					while (hdrs.hasMoreElements()) {
						String hdrName = hdrs.nextElement().toString();
						String hdrValue = request.getHeader(hdrName);
						hdrInfo.put(hdrName, hdrValue);
					}
					log.trace("Header Information: " + hdrInfo.toString());
				}
			} catch (Exception ex) {
				log.error("PRODICS2035", ex);
			}

			// get the parameters
			String b2b = "";
			String useClientSide = null; 
			String cache = null;
			String domainCtx = null;
			String jnlp = null;
			String locale = null;
			String termsAccepted = null;

			boolean isMultipart = CLPUtil.isFormDataMultipart(request);
			// Multipart bodies cannot be read through getParameter, so the parsed Properties are
			// cached in the "multipartdata" attribute. A forward back into this servlet then
			// reuses them instead of reading the consumed body a second time.
			if (isMultipart) {
				request.setAttribute("multipart", "true");
				Properties multiprops = null;
				try {
					// Parse the request to get file items.
					multiprops = (Properties) request
							.getAttribute("multipartdata");
					if (multiprops == null) {
						multiprops = CLPUtil.parseMultiPartRequestBody(request);
						request.setAttribute("multipartdata", multiprops);
					}

					node = multiprops.getProperty("Node");
					b2b = multiprops.getProperty("b2b");
					useClientSide = multiprops
							.getProperty("clientside");
					cache = multiprops.getProperty("cache");
					domainCtx = multiprops.getProperty("domainctx");
					jnlp = multiprops.getProperty("jnlp");
					termsAccepted = multiprops.getProperty("terms_accepted");
					locale = multiprops.getProperty("locale");
				} catch (Exception ex) {
					log.debug("Exception occurred in parsing multi part..."
							+ ex.getMessage());
					log.debug("Posted content length: " + Integer.toString(request.getContentLength()));
					
					String newPath =m_ican.m_servletName
							+ "?Node=" + "icguinode.error" 
							+ "&limitsize="+ (ex.getMessage() == null ? "" : ex.getMessage().trim()) 
							+ "&filesize="+ Integer.toString(request.getContentLength()/1000000);
					
					// The error page is reached as a plain request, so the body is not parsed again.
					request.setAttribute("multipart", "false");
					request.getRequestDispatcher(newPath).forward(request, response);
					return;
				}
			} else {
				request.setAttribute("multipart", "false");
				node = request.getParameter("Node");
				b2b = request.getParameter("b2b");
				useClientSide = request.getParameter("clientside"); 
				cache = request.getParameter("cache");
				domainCtx = request.getParameter("domainctx");
				jnlp = request.getParameter("jnlp");
				termsAccepted = request.getParameter("terms_accepted");
				locale = request.getParameter("locale");
			}

			if (log.isDebugEnabled()) {
				log
						.debug(String
								.format(
										"isMultipart = %s;node = %s;b2b = %s;useClientSide = %s;cache = %s;domainCtx = %s;jnlp = %s;termsAccepted = %s;",
										isMultipart, node, b2b,
										useClientSide, cache, domainCtx, jnlp,
										termsAccepted));
			}

			// The random long can be negative, which gives a name such as
			// "generatedWfIde--42.jnlp". Only the presence of the jnlp parameter matters, not its
			// value.
			if (jnlp != null) {
				String fileName = null;
				Random r = new Random();
				fileName = "generatedWfIde-" + r.nextLong() + ".jnlp";
				log.debug("fileName = " + fileName);
				response.addHeader("Content-Disposition", "Inline; fileName=" + fileName);
			}

			final int bufferSize = 1024;
			response.setBufferSize(bufferSize);
			response.setContentType("text/html");

			// Cache headers are set only for user agents containing "msie". With no cache
			// parameter caching is disabled. Otherwise cache is a lifetime in seconds: "60" gives
			// Expires of now plus 60,000 ms, and a value that does not parse keeps the 30-second
			// default.
			if (request.getHeader("User-Agent") != null && request.getHeader("User-Agent").toLowerCase().contains("msie")) {
				if (cache == null) {
					response.setHeader("Pragma", "no-cache");
					response.setHeader("Cache-Control", "no-cache");
					response.setHeader("Expires", "-1");
				} else {
					int cacheExpiringDuration = 30;
					try {
						cacheExpiringDuration = Integer.parseInt(cache);
					} catch (Exception e) {
					}
					response.setDateHeader("Expires", System.currentTimeMillis() + cacheExpiringDuration * 1000);
				}
			}
			
			// Parameters are copied into request attributes, and later code reads b2b from the
			// attribute, not from the parameter.
			if (b2b != null)
				request.setAttribute("b2b", b2b);
			if (useClientSide != null)
				request.setAttribute("useClientSide", useClientSide);
			if(domainCtx != null)
				request.setAttribute("domainctx", domainCtx);
			if (locale != null)
				request.setAttribute("locale", locale);		

			HttpSession session = request.getSession(false);
			// isBadRequest rejects a null node, so node is known to be non-null in all the code
			// after this block.
			if (isBadRequest(node, session)) {
				if (log.isDebugEnabled()) {
					log.debug("Bad request:" + request.getRequestURI());
				}

				String newPath = "";

				// String.valueOf turns a missing attribute into the text "null", which does not
				// equal "true". An already authenticated user is sent to the launchpad instead of
				// the login page.
				String authFilterEnabled = String.valueOf(request.getAttribute(AUTHFILTERENABLED));
				if ((authFilterEnabled != null && authFilterEnabled.equals("true")) || (session != null && "true".equals(session.getAttribute(HTTPSESSION_AUTHENTICATED)))) {
					newPath = m_ican.m_servletName + "?" + "Node="+ "iclaunchpad.pad";
					request.getRequestDispatcher(newPath).forward(request, response);
					return;
				}
				
				else if ("json".equals(request.getAttribute("b2b"))){
					response.setStatus(HttpServletResponse.SC_NOT_FOUND);		
					sendJsonError(response, HttpServletResponse.SC_NOT_FOUND);
					return;
				}
				
				else {
					HttpServletRequest maskedRequest = new ParamMaskingDispatcherRequestWrapper(request);
					newPath = m_ican.m_servletName
					+ "?" + "Node=" + "icguinode.login"; // forward to regular login page
					maskedRequest.getRequestDispatcher(newPath).forward(
					maskedRequest, response);
					return;
				}
				
			}

			// Check the authentication
			String username = null;
			String domain = null;

			// The acceptance flag is stored only when a session already exists.
			// redirectToTermsAndConditions later reads it back from the session.
			if (session != null && termsAccepted != null && termsAccepted.equalsIgnoreCase("true")) {
				session.setAttribute(TERMS_ACCEPTED, "true");
			}
	        
	        // These four nodes are served without any login or terms check, so the login,
	        // change-password, error and locale pages stay reachable while logged out.
	        if (
	        		!"icguinode.login".equals(node)  
	        		&& !"icguinode.changepwdlockout".equals(node) 
	        		&& !"icguinode.error".equals(node) 
	        		&& !"icguinode.widgetlocale".equals(node)		        		
	        	) {
				
				// Launch nodes always start from a fresh session. Only a POST goes on to
				// authenticate. Any other method returns with nothing written, so the status stays
				// at the container default.
				if (node != null && node.startsWith("iclaunchpad.launch")) {
					if( session != null) {
						session.invalidate();
						session = null;
					}
					if (request.getMethod().equalsIgnoreCase("POST")) {
						authenticate(request, response, node, session, username, domain);
					}
					return;
				}				
				
				
				boolean isAuthenticated = session != null && "true".equals(session.getAttribute(HTTPSESSION_AUTHENTICATED));
				if (!isAuthenticated)
				{
					// The agent-upload node authenticates inline and, on success, goes on to
					// render the node instead of forwarding, as authenticate() does.
					if (!node.equals("icguinode.dprepagentupload")) {
						authenticate(request, response, node, session, username, domain);
						return;
					} else {
						session = request.getSession(true);
						session.setMaxInactiveInterval(SystemInstall.getSystemInstall().getTimeout());						
						if(!m_ican.authenticateUser(request, session)) {
							return;
						}
					}
					
				}
				
				// Even authenticated users are redirected until terms are accepted. A true result
				// means a redirect was already sent.
				if (redirectToTermsAndConditions(request, response, node, termsAccepted)) {
					return;
				}
			}
	        else {
	        	log.debug("Log-in node requested: " + node);
	        }

			request.setAttribute("response", response);
			
			log.trace("Calling the DocumentGenerator to generate a DOM document...");
			log.debug("WPFServlet request locale..." + request.getLocale());
			DomProcessor processor = new DomProcessor();
			processor.service(request, response);
			
		} catch (SocketException ex) {
			log.error("SocketException occurred while processing request", ex);
			throw ex;
		} catch (IOException ex) {
			log.error("IOException occurred while processing request", ex);
			throw ex;
		} catch (Exception ex) {
			log.error("Exception occurred while processing request", ex);
			throw new ServletException(
					"Exception occurred while processing request", ex);
		} finally {
			// GET requests log the query string, while any other method logs only the node, since
			// its parameters are in the body.
			long processTime = System.currentTimeMillis() - startTime;
			StringBuilder debugMessage = new StringBuilder("");
			if (request.getMethod().equalsIgnoreCase("GET")) {
				debugMessage.append( "END: Time taken for GET request, ").append( request.getQueryString()).append(" is:").append(processTime);
			} else {
				debugMessage.append( "END: Time taken for POST request, ").append(node).append(" is:").append(processTime);
			}
			// The memory note is added only for requests slower than 5 seconds: with 200 MB free
			// of 800 MB total it appends 25.
			if (processTime > 5000)
			{
				debugMessage.append(",Available Memory%:" + (Runtime.getRuntime().freeMemory()*100)/ Runtime.getRuntime().totalMemory());
			}
			log.info(debugMessage);
			log.info("NUmber of sqls="+counter);
			counter = 0;
		}

	}

	/**
	 * The username and domain arguments are never read. A session is always created first, because
	 * authenticateUser and the account-control flag use it. On success the caller is forwarded to
	 * change-password, the original query or previousUrl, or the launchpad, with the terms page
	 * put in front when getTCUrl asks for it. On failure the status is 401 and the caller gets a
	 * JSON body, a JSONP body or a forward to the login page with an error code.
	 */
	private void authenticate(HttpServletRequest request, HttpServletResponse response, String node, HttpSession session, String username, String domain) throws ServletException, IOException, Exception {
		session = request.getSession(true);
		session.setMaxInactiveInterval(SystemInstall.getSystemInstall().getTimeout());		
		if (m_ican.authenticateUser(request, session)) {
			log.trace("Authentication request: successful");
			String control = (String) session.getAttribute("icuseraccountcontrol");
			String url = "";
			// account control 1: the user must change the password
			if (Integer.toString(1).equals(control)) {
				log.info("...user needs to change password");
				url = m_ican.m_servletName + "?" + "Node=" + "icguinode.changepwdlockout"; // forward to change password page															
			} else {
				if (!"iclaunchpad.launch".equals(node) && request.getQueryString() != null) {
					String reqQryStr = request.getQueryString();
					// The original query is replayed only when it names a known node family and
					// holds no CR or LF. Anything else falls back to the launchpad.
					if ((reqQryStr.contains("Node=icguinode.") || reqQryStr.contains("Node=iclaunchpad.")) && !reqQryStr.contains("\r") && !reqQryStr.contains("\n")) {
						url = m_ican.m_servletName + "?" + reqQryStr;
					}
					else {
						url = m_ican.m_servletName + "?" + "Node=" + "iclaunchpad.pad";
					}
					
				}
				else {
					if(request.getParameter("previousUrl") !=null && request.getParameter("previousUrl").trim().length() > 0){
						url = toServletUrl(request.getParameter("previousUrl"));
					}else{
						url = m_ican.m_servletName + "?" + "Node=" + "iclaunchpad.pad";
					}
				}
			}
			
			// Check if the Terms and Conditions are valid and accepted.
			String tcUrl = getTCUrl(request);
			if (tcUrl != null && tcUrl.trim().length() > 0){
				// Example: if url is "S?Node=iclaunchpad.pad", it becomes
				// "S?Node=icguinode.termsandconditions&previousUrl=S%3FNode%3Diclaunchpad.pad", so
				// the terms page can continue to the target afterwards.
				url = tcUrl + "&previousUrl=" + URLEncoder.encode(url, "UTF-8");
			}

			// Forwards go through the masking wrapper, the same as the other login-related
			// forwards in this class.
			HttpServletRequest maskedRequest = new ParamMaskingDispatcherRequestWrapper(request);
			maskedRequest.getRequestDispatcher(url).forward(maskedRequest, response);
		} else {
			log.trace("Authentication request: FAILED!");
			// verify whether user is locked-out
			String control = (String) session.getAttribute("icuseraccountcontrol");
			String redirectURL;
			String queryString = request.getQueryString();
			// A POSTed login has no query string, so previousUrl stands in for it, except when it
			// points back at a launch node.
			if (queryString == null) {
				String prevURL = request.getParameter("previousUrl");
				if (prevURL != null && !prevURL.contains("iclaunchpad.launch")) {
					queryString = prevURL;
				}
			}
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED); //401 UNAUTHORIZED
			if ("json".equals(request.getAttribute("b2b"))) {
				sendJsonError(response, HttpServletResponse.SC_UNAUTHORIZED); //401 UNAUTHORIZED
			} else if ("json-html".equals(request.getAttribute("b2b"))) {
				// JSONP callers get status 200 with the error in the body
				response.setStatus(HttpServletResponse.SC_OK);
				sendJsonpError(response, HttpServletResponse.SC_UNAUTHORIZED, "" + request.getParameter("callback"));
			} else {
				redirectURL = getRedirectURLWithCode(control, request);
				String newPath = buildLoginUrl(node, redirectURL, queryString);
				HttpServletRequest maskedRequest = new ParamMaskingDispatcherRequestWrapper(request);

				// The body was already consumed, so the login page is rendered as a plain request.
				if(maskedRequest.getAttribute("multipart") != null && ((String) maskedRequest.getAttribute("multipart")).equals("true")) {
					maskedRequest.setAttribute("multipart", "false");
				}
				maskedRequest.getRequestDispatcher(newPath).forward(maskedRequest, response);
			}
			
		}
	}

	/**
	 * Returns the given target as a request to this servlet: a URL that already
	 * addresses this servlet is kept, anything else is taken as its query string.
	 */
	private String toServletUrl(String target) {
		String prefix = m_ican.m_servletName + "?";
		// For example, with servlet name S, "Node=icguinode.x" becomes "S?Node=icguinode.x", and
		// "S?Node=icguinode.x" is returned unchanged.
		if (target.startsWith(prefix)) {
			return target;
		}
		return prefix + target;
	}

	private void sendJsonError(HttpServletResponse response, int statusCode) throws UnsupportedEncodingException, IOException {
		response.setContentType("application/json; charset=utf-8");
		response.setHeader("Cache-Control", "no-cache, must-revalidate");
		response.setHeader("Content-Encoding", "utf-8");
		// The body is a bare object carrying the status, for example {"error":404}. The caller
		// sets the HTTP status first.
		String error = Util.formatString("{\"error\":%d}", statusCode);
		response.getOutputStream().write(error.getBytes("utf-8"));
	}

	private void sendJsonpError(HttpServletResponse response, int statusCode, String callback) throws UnsupportedEncodingException, IOException {
		response.setContentType("application/json; charset=utf-8");
		response.setHeader("Cache-Control", "no-cache, must-revalidate");
		response.setHeader("Content-Encoding", "utf-8");
		// keep only characters valid in a JavaScript function name
		String safeCallback = callback.replaceAll("[^A-Za-z0-9_$.]", "");
		String error = Util.formatString(safeCallback + "({\"error\":%d});", statusCode);
		response.getOutputStream().write(error.getBytes("utf-8"));
	}

	/**
	 * Redirect to terms and conditions page if the user has not accepted them yet.
	 */
	private boolean redirectToTermsAndConditions(HttpServletRequest request, HttpServletResponse response, String node, String termsAccepted)
			throws UnsupportedEncodingException, IOException {
		// getSession() creates a session when none exists, so the flag lookup below finds nothing
		// and treats the terms as not accepted.
		HttpSession session = request.getSession();
		if ((!node.equals("icguinode.termsandconditions")) && (!node.equals("icguinode.logout")) && !node.equals("icguinode.dprepagentupload")) {
			boolean isTermsAccepted = false;
			try{
				String termsAcceptedStr = (String)session.getAttribute(TERMS_ACCEPTED);
				// Boolean.valueOf gives false for null or any text other than "true" in any case.
				isTermsAccepted = Boolean.valueOf(termsAcceptedStr);
			}catch (Exception e){
				e.printStackTrace();
			}
			if (!isTermsAccepted) {
				String tcUrl = m_ican.m_servletName + "?" + "Node=" + "icguinode.termsandconditions"; 
				String redirectURL = tcUrl; 
				if (request.getQueryString() != null && request.getQueryString().trim().length() > 0){
					String previousURL = "&previousUrl=" + URLEncoder.encode(m_ican.m_servletName + "?" + request.getQueryString(), "UTF-8"); 
					redirectURL = tcUrl + previousURL;
				}
				// This is a client redirect, not a forward. The current query is sent as
				// previousUrl, so the browser returns to it after the terms page.
				response.sendRedirect(response.encodeRedirectURL(redirectURL));
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The tenant is taken from the session cache and is expected to be there once the user is
	 * authenticated. The terms page URL is returned only when both configuration switches are on
	 * and the tenant has non-empty terms text. In every other case the terms count as accepted for
	 * this session and "" is returned, which authenticate treats as no detour.
	 */
	private String getTCUrl(HttpServletRequest request) throws UnsupportedEncodingException, Exception {
		HttpSession session = request.getSession();
		Tenant tenant = (Tenant)session.getAttribute("cachedTenantObj");
		String termsAndConditionsText = TenantHelper.getTermsAndConditionsText(tenant.getPath());
		if (Configuration.isConfigurationEnabled("catalogsystem", "commontenantadministration") && Configuration.isConfigurationEnabled("catalogsystem", "termsofusage") && !Util.isEmpty(termsAndConditionsText)) {
			return m_ican.m_servletName + "?" + "Node=" + "icguinode.termsandconditions";
		} else {
			session.setAttribute(TERMS_ACCEPTED, "true");
		}
		return ""; 
	}

	/**
	 * A node is valid only when it starts with "iclaunchpad." or "icguinode.". null, "", or
	 * something like "other.page" all count as bad.
	 */
	private boolean isBadRequest(String node, HttpSession sess) {
		if (node == null)
			return true;
		else if (!node.startsWith("iclaunchpad.") 
				&& !node.startsWith("icguinode.")) {
			log.debug("Bad node requested: " + node);
			return true;
		}
		return false;
	}

	private String getRedirectURLWithCode(String control, HttpServletRequest request) {
		String redirectURL = m_ican.m_servletName
				+ "?" + "Node=" + "icguinode.login"; 
		// The account-control value chooses the error code: "2" lockout, "3" wrong business unit,
		// "6" expired AD password. Any other value gives a bad-credential code, but only when a
		// username or eiamArtifact parameter was actually sent. A first visit with no credentials
		// gets the plain login page.
		if (Integer.toString(2).equals(control)) {
			log.info("...user is locked-out");
			// this is a locked user
			redirectURL += "&Args=" + LOGIN_ERR_LOCKOUT; 
		} else if (Integer.toString(3).equals(control)) {
			log.info("...invalid business unit");
			redirectURL += "&Args=" + LOGIN_ERR_INVALID_BU; 
		} else if (Integer.toString(6).equals(control)) {
			log.info("...AD PW expired");
			redirectURL += "&Args=" + LOGIN_AD_PW_EXPIRED; 
		} else { // verify whether user has entered any credentials
			if (request.getParameter("username") != null || request.getParameter(EIAM_ARTIFACT) != null) {
				redirectURL += "&Args=" + LOGIN_ERR_INVALID_CREDENTIAL; 
			}
		}
		return redirectURL;
	}


	private String buildLoginUrl(String node, String redirectURL, String prevQueryStr) throws IOException,
			GeneralSecurityException{

		String previousUrl = prevQueryStr;

		// For non-launch nodes, a bare query string gets the servlet prefix: "Node=icguinode.x"
		// becomes "S?Node=icguinode.x". A launch node keeps the value as it came.
		if (!"iclaunchpad.launch".equals(node)) {
			if (prevQueryStr != null && !prevQueryStr.startsWith(m_ican.m_servletName)) {
				previousUrl = m_ican.m_servletName + "?";
				previousUrl = previousUrl + prevQueryStr;
			}
		}

		try {
			if (previousUrl != null && previousUrl.trim().length() > 0) {
				// The target is URL-encoded so that its own ? and & characters do not split the
				// login URL's parameters.
				redirectURL = redirectURL + "&previousUrl=" + URLEncoder.encode(previousUrl, "UTF-8");
			}
		} catch (UnsupportedEncodingException uee) {
			throw new RuntimeException("Could not encode URL", uee);
		}
		log.debug("Sending redirect to URL: " + redirectURL);
		return redirectURL;
	}

	/**
	 * Returns a short description of the servlet.
	 */
	public String getServletInfo() {
		return WPFServlet.version();
	}

}
