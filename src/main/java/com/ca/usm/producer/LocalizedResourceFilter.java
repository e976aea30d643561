package com.ca.usm.producer;

import com.ca.usm.common.SystemInstall;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.UsmLocale;
import com.ca.usm.util.WebUtil;

import java.io.File;
import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * This class implements a Servlet Filter that dispatches requests to the appropriate 
 * directory under the /locale/ directory, based on the locale of the current request.
 * If the requested resource exists under the web root then the filter simply passes
 * control to the next filter in the chain.
 * 
 * The locale is taken from the currently logged-in user, or negotiated from the
 * request if no user is authenticated.
 */
public class LocalizedResourceFilter implements Filter {

	/**
	 * Required by the Filter interface, but doesn't do anything in 
	 * this implementation.
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	/**
	 * Required by the Filter interface, but doesn't do anything in 
	 * this implementation.
	 */
	public void destroy() {
	}

	/**
	 * This method examines the incoming request to see if 
	 * the requested resource exists under the web root.
	 * If not, it dispatches to the appropriate locale subdirectory, based
	 * on the request's locale.
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// Assumes an HTTP request. The lookup path is the servlet path plus any path info, e.g.
		// "/help" and "/a.html" give "/help/a.html".
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		String path = httpRequest.getServletPath();
		if (httpRequest.getPathInfo() != null) {
			path += httpRequest.getPathInfo();
		}

		// if it exists then pass the request along, no filtering necessary
		File pathFile = new File(WebUtil.WEB_ROOT, path);
		// Files that exist under the web root pass through the rest of the chain unchanged. Only
		// missing resources are rewritten.
		if (pathFile.exists()) {
            chain.doFilter(request, response);
        }
		else {
			// For a locale directory named "xx", "/help/a.html" becomes "/locale/xx/help/a.html".
			String localeDir = getLocale(httpRequest).getLocaleDirectoryName();
			// dispatch to the appropriate locale directory
			String translatedPath = "/locale/" + localeDir + path;
			// This forwards instead of continuing the chain, so later filters in this chain do not
			// run for the original path.
			request.getRequestDispatcher(translatedPath).forward(request, response);
		}
	}

	/**
	 * @param request HTTP request, presumably the same as the one
	 * passed to doFilter()
	 *
	 * @return locale for the given request, based on logged-in user if 
	 * there is one, or negotiated from the request otherwise
	 */
	public static UsmLocale getLocale(HttpServletRequest request)
	{
		// A session is created when none exists, so even anonymous requests for localized pages
		// get one. The timeout is reapplied on every call.
		HttpSession session = request.getSession(true);
		session.setMaxInactiveInterval(SystemInstall.getSystemInstall().getTimeout());
        UsmLocale locale;
        
        // The attribute must be the String "true". A Boolean value would not match here.
        boolean isAuthenticated = (session != null) && "true".equals(session.getAttribute("authenticated"));
        
        if (isAuthenticated) {
            // An authenticated session is expected to hold the LoggedInUser under "cachedUserObj";
            // any other type fails the cast.
            LoggedInUser user = (LoggedInUser) session.getAttribute("cachedUserObj");
            locale = user.getUsmLocale();
        }
        else {
            // for authentication pages
            locale = WebUtil.negotiateLocale(request, session);
        }
        
        return locale;
	}
}
