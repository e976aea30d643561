/*
 * Authenticates requests for artifact-based SSO, letting them through unchanged in setup mode or
 * for other SSO types. The identity is taken from a cookie, header or parameter named by the
 * configured artifact, or from the container's remote user, optionally with a leading
 * domain-and-backslash part removed, and stored in the session. The logout node redirects to the
 * configured login page and writes "false" to the session's authenticated attribute; configured
 * bypass nodes pass unchecked. A request with no identity and no authenticated session gets a JSON
 * 401 when b2b=json, a plain 401 when no login page is set, and is otherwise passed on.
 */
package com.ca.usm.httpfilter;

import com.ca.usm.common.SystemInstall;
import com.ca.usm.producer.CLPUtil;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;

import java.io.IOException;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SsoAuthFilter implements Filter{
	private static final Log log = LogFactory.getLog(SsoAuthFilter.class);
	public static final String BYPASS_AUTH_CHECK = "BYPASS_AUTH_CHECK";
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException { }

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp,
			FilterChain chain) throws IOException, ServletException {
		// A non-HTTP request returns without calling the chain, so nothing downstream sees it.
		if (!(req instanceof HttpServletRequest)) return;
		
		HttpServletRequest request = (HttpServletRequest)req;
		HttpServletResponse response = (HttpServletResponse)resp;
		
		if(Util.isSetupModeActive()){
			chain.doFilter(request, response);
			return;
		}

        SSOConfiguration ssoConfig = SSOConfiguration.getInstance();
		SSOConfiguration.SSOType ssoType = ssoConfig.getSSOType();
		if(ssoType != SSOConfiguration.SSOType.ARTIFACT_BASED_SSO){
			chain.doFilter(request, response);
			return;
		}
		String reqNode = "";
		SSOConfiguration.AuthorizationType authType = ssoConfig.getAuthType();
		String artifactName = ssoConfig.getArtifactName();
		String loginPage = ssoConfig.getLoginPage();
		List<String> bypassNodes = ssoConfig.getBypassNodes();
        // For multipart form data Node is not read and stays "", so logout cannot match and only a
        // "" entry in bypassNodes would.
        if (!CLPUtil.isFormDataMultipart(request)) {
	        reqNode = request.getParameter("Node");
        }
		request.setAttribute("AUTHFILTERENABLED", "true");
        if (reqNode != null && reqNode.equalsIgnoreCase("icguinode.logout")) {
        	// The redirect commits the response; the chain is not run for logout.
        	response.setBufferSize(1024);
			response.setContentType("text/html");
			response.sendRedirect(response.encodeRedirectURL(loginPage));
			HttpSession session = request.getSession(true);
			session.setAttribute("authenticated","false");
		} else if(bypassNodes.contains(reqNode)) {
			chain.doFilter(request, response);
		}
		else { // authenticate on every call
			// first extract the loggedin user info from session, if exists
			HttpSession session = request.getSession(true);
            // Reset on every non-bypassed call; the servlet API takes this value in seconds.
            session.setMaxInactiveInterval(SystemInstall.getSystemInstall().getTimeout());
			// A missing attribute becomes the string "null" and parses as false; only "true" in
			// any letter case counts. This filter itself only ever stores "false" there.
			boolean isAuthenticated = Boolean.parseBoolean(""+session.getAttribute("authenticated"));
			
			if(!isAuthenticated){ // user not logged in yet, get identity from the request
				String identity = getIdentity(request, authType, artifactName, ssoConfig.getStripDomain());
					// Only null counts as missing, so an empty identity string is stored like any
					// other.
					if(identity == null){
					// user is not logged in yet
					if("json".equals(request.getParameter("b2b"))) {
						// return {error:401} with status code 401
						response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
						response.getOutputStream().write("{\"error\":401}".getBytes("utf-8"));
						response.getOutputStream().flush();
					}
					else if(loginPage == null){
						response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
					}
					else {
						// With a login page configured, an unidentified request still proceeds
						// down the chain.
						chain.doFilter(request, response);
					}
				}
				else {
					// authenticated is not set here, so while it stays unset the identity is
					// extracted again on each request.
					session.setAttribute("EIAM_AUTHENTICATED_IDENTITY", identity);
					session.setAttribute(BYPASS_AUTH_CHECK, "true");
					chain.doFilter(request, response);
				}
			}
			else{
				chain.doFilter(request, response);
			}
		}
	}

	/**
	 * Picks the identity source by authType; COOKIE takes the first cookie named artifactName, and
	 * any other type leaves it null. The device parameter is upper-cased and resolved with
	 * LoggedInDevice.valueOf, which throws IllegalArgumentException for a name it does not know.
	 * When strip_domain is set, a non-empty identity is passed through getUserID.
	 */
	private String getIdentity(HttpServletRequest request, SSOConfiguration.AuthorizationType authType, String artifactName, boolean strip_domain){
		String identity = null;

		if(log.isDebugEnabled()){
			printDebugInfo(request);
		}
		
		switch(authType){
			case COOKIE:
				Cookie[] cookies = request.getCookies();
				if(cookies != null){
					for(Cookie cookie : cookies){
						if(cookie.getName().equals(artifactName)) {
							identity = cookie.getValue();
							break;
						}
					}
				}
				break;
				
			case HEADER:
				identity = request.getHeader(artifactName);
				break;
				
			case PARAMETER:
				identity = request.getParameter(artifactName);
				break;
				
			case REQUEST:
				identity = request.getRemoteUser();
				break;
			default:
				break;
		}

		if(request.getParameter("device") != null && LoggedInUser.LoggedInDevice.valueOf(request.getParameter("device").toUpperCase()).equals(LoggedInUser.LoggedInDevice.MOBILE)){
	                log.info("getIdentity - Logged in using Mobile. Checking if useridentity is passed, if not use username parameter to get userid");			
			if(Util.isEmpty(identity) && authType.equals(SSOConfiguration.AuthorizationType.PARAMETER)){
		                log.info("getIdentity - Logged in using Mobile. Auth Type is PARAMETER, hence explicitly checking if identity is passed as parameter");
				identity = request.getParameter(artifactName);
			        log.info("getIdentity - Logged in using Mobile. Identity:" + identity);
			}
		} else {
		        log.info("getIdentity - User has NOT logged in from Mobile");
		}

		if(strip_domain){
			if (log.isInfoEnabled()) {
				log.info("SSO getIdentity. Stripping Domain. IDentity before strip:" + identity);
			}
			
			if(!Util.isEmpty(identity)){
				identity = SsoAuthFilter.getUserID(identity);
			}
			
			if (log.isInfoEnabled()) {
				log.info("SSO getIdentity. Stripped Domain. IDentity after strip:" + identity);
			}
		}
		else if (log.isInfoEnabled()) {
			log.info("NO DOMAIN STRIP. SSO getIdentity, Identity:" + identity);
		}
		return identity;
	}

	
	/**
	 * Logs every cookie, every header, the parameter map and the remote user; getIdentity calls it
	 * only when debug logging is on.
	 */
	private void printDebugInfo(HttpServletRequest request) {
		log.debug("Cookies:");
		if(request.getCookies()!=null){
			for(Cookie cookie : request.getCookies()){
				log.debug(cookie.getName() + "=" + cookie.getValue());
			}
		}
		
		log.debug("Headers:");
		Enumeration<?> e = request.getHeaderNames();
		while(e.hasMoreElements()){
			String header = (String) e.nextElement();
			log.debug(header + "=" + request.getHeader(header));
		}

		log.debug("Parameters:");
		log.debug(request.getParameterMap());
		
		log.debug("Request User:");
		log.debug(request.getRemoteUser());
	}

	public static String getUserID( String fullUserID ) {

		return fullUserID.substring( fullUserID.substring( 0, fullUserID.lastIndexOf( "\\" ) + 1 ).length(), fullUserID.length() );
	}
	
	@Override
	public void destroy() {}
}
