/*
 * Servlet filter that adds an X-FRAME-OPTIONS header to responses. The header is skipped only for
 * requests whose servlet path is in a configured list and which carry a configured parameter with
 * a configured value. The header value is SAMEORIGIN unless the init parameter sets DENY. init
 * must run before doFilter, because it reads the skip settings.
 */
package com.ca.usm.httpfilter;

import java.io.IOException;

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

public class ClickjackFilter implements Filter {

    private static final Log log = LogFactory.getLog(ClickjackFilter.class);
    private String xFrameOptions = "SAMEORIGIN";
    private String[] skipHeaderForPaths;
    private String skipHeaderForParam;
    private String skipHeaderForParamName;
    private String skipHeaderForParamValue;

    public void init(FilterConfig filterConfig) {
        String userFrameOptionValue = filterConfig.getInitParameter("X-FRAME-OPTIONS");
        // Matching is exact and case-sensitive, so "deny" or any other value keeps SAMEORIGIN.
        if (userFrameOptionValue != null
                && (userFrameOptionValue.equals("DENY")
                || userFrameOptionValue.equals("SAMEORIGIN"))) {
            xFrameOptions = userFrameOptionValue;
        }
        log.info("Clikcjack Filter is initilized with " + xFrameOptions);

        // Both skip parameters must be present, and skipHeaderForParam must contain "=". Otherwise
        // init throws NullPointerException or ArrayIndexOutOfBoundsException. Paths are split on
        // commas without trimming. For "a=b=c", the name is "a" and the value is "b".
        skipHeaderForPaths = filterConfig.getInitParameter("skipHeaderForPaths").split(",");
        skipHeaderForParam = filterConfig.getInitParameter("skipHeaderForParam");
        skipHeaderForParamName = skipHeaderForParam.split("=")[0];
        skipHeaderForParamValue = skipHeaderForParam.split("=")[1];
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
    	String option = xFrameOptions;
    	HttpServletResponse httpResponse = ((HttpServletResponse)response);
    	HttpServletRequest httpServletRequest = (HttpServletRequest) request;
    	// i is declared outside the loop so the check after the loop can tell whether a path
    	// matched.
    	int i=0;
        for (i=0;i<skipHeaderForPaths.length; i++) {
            
            if (!httpServletRequest.getServletPath().equals(skipHeaderForPaths[i])) {
                continue;
            }
            
            if (httpServletRequest.getParameter(skipHeaderForParamName) == null ) {
            	continue;
            }
            
            if (!httpServletRequest.getParameter(skipHeaderForParamName).equals(skipHeaderForParamValue) ) {
            	continue;
            }            
            
            // The break happens only when the path, parameter presence and parameter value all
            // match, and it leaves i below the array length.
            break;
        }
        
        // i equals the length only when no entry matched. For example, with two listed paths and
        // no match, i is 2 and the header is added.
        if(i==skipHeaderForPaths.length) { 
        	httpResponse.addHeader("X-FRAME-OPTIONS", option);
        }
        
        // The chain is called in every case, after the header decision.
        chain.doFilter(request, response);
    }

    public void destroy() {
        log.info("Filter is destroyed");
    }
}
