package com.ca.usm.producer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** 
 * <b><font size="+1" color="red">Proxy</font></b>
 *
 * This class allows a new parameter list to be created for a dispatched request.
 * This can be used to effectively reduce the list of parameters that are passed along
 * when a request is forwarded.
 * <p>
 * Use this by taking the RequestDispatcher object you'd normally call <code>forward()</code> on,
 * instead calling <code>forward()</code> on the RequestDispatcher acquired from 
 * the instance of this class. It should return a RequestDispatcher like 
 * the one you would have called <code>forward()</code> on directly. (Make sure
 * that parameters you want to appear in the forwarded request are included in
 * the dispatched path.) When <code>getRequestDispatcher()</code> is called, it
 * creates a map of the named parameters and their values (constrained by the 
 * private member <code>m_characterEncoding</code>, which defaults to <code>ISO-8859-1</code> if it cannot be determined). Later, when 
 * the request is forwarded, calls to <code>getParameter()</code>, <code>getParameterNames()</code>,
 * and <code>getParameterValues()</code> will consult this map, and <b><i>not</i></b> those of {@link javax.servlet.http.HttpServletRequest}.
 * <p>
 */
public class ParamMaskingDispatcherRequestWrapper extends HttpServletRequestWrapper {

    private static final Log log = LogFactory.getLog(ParamMaskingDispatcherRequestWrapper.class);
    
	/**
	 * If the original request has no character encoding, query values are decoded as ISO-8859-1.
	 */
	private final String m_characterEncoding;
	/**
	 * Filled only from dispatch paths. Until getRequestDispatcher is called every parameter lookup
	 * sees nothing, and the original request's parameters stay hidden.
	 */
	private final Map<String, List<String>> m_visibleParameters = new HashMap<String, List<String>>();
	
	/**
	 * Simple initializer. Uses the same character encoding as the original request.
	 * If it cannot be determined, defaults to <code>ISO-8859-1</code>.
	 * 
	 * @param request request originally made to a servlet or JSP
	 */
	public ParamMaskingDispatcherRequestWrapper(HttpServletRequest request) {
		super(request);
		m_characterEncoding = (request.getCharacterEncoding() != null) ? request.getCharacterEncoding() : "ISO-8859-1";
	}
	
	/*
	 * (non-Javadoc)
	 * @see javax.servlet.ServletRequestWrapper#getRequestDispatcher(java.lang.String)
	 */
	@Override
	public RequestDispatcher getRequestDispatcher(String path) {
		String queryString = null;

		// save the query string
		int queryIndex = path.indexOf('?');
		// Only text after the first '?' is parsed. Pieces without '=' are ignored, so "flag" is
		// dropped while "flag=" yields an empty value.
		if (queryIndex != -1) {
			queryString = path.substring(queryIndex + 1);
		}

		if (queryString != null) {
			// loop over the name/value pairs, adding them to our internal map
			String[] nameValuePairs = queryString.split("&");
			for (String element : nameValuePairs) {
				int delimIndex = element.indexOf('=');
				if (delimIndex != -1) {
					String name = element.substring(0, delimIndex);
					String value = element.substring(delimIndex + 1);
	
					try {
						// URLDecoder turns '+' into a space, e.g. "a%20b+c" becomes "a b c". If
						// the encoding is unsupported, the pair is skipped and logged undecoded.
						name = URLDecoder.decode(name, m_characterEncoding);
						value = URLDecoder.decode(value, m_characterEncoding);
	
						// Repeated names keep their values in order, and getParameter returns the
						// first. Each getRequestDispatcher call adds to the same map.
						List<String> values = m_visibleParameters.get(name);
						if (values == null) {
							values = new LinkedList<String>();
							m_visibleParameters.put(name, values);
						}
						values.add(value);
					} catch (UnsupportedEncodingException uee) {
	                    log.warn("Could not decode parameter \"" + name + "\"=\"" + value + "\"");
					}
				}
			}
		}

		// The path goes on unchanged, so the container still sees the full query string.
		return super.getRequestDispatcher(path);
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.ServletRequestWrapper#getParameter(java.lang.String)
	 */
	@Override
	public String getParameter(String name) {
		List<String> list = m_visibleParameters.get(name);
		return (list != null) ? list.get(0) : null;
	}
	
	/*
	 * (non-Javadoc)
	 * @see javax.servlet.ServletRequestWrapper#getParameterValues(java.lang.String)
	 */
	@Override
	public String[] getParameterValues(String name) {
		List<String> list = m_visibleParameters.get(name);
		return (list != null) ? list.toArray(new String[list.size()]) : null;
	}
	
	/*
	 * (non-Javadoc)
	 * @see javax.servlet.ServletRequestWrapper#getParameterNames()
	 */
	@Override
	public Enumeration<String> getParameterNames() {
		// A snapshot of the names. Later changes to the map do not affect this Enumeration.
		Vector<String> v = new Vector<String>();
		for (String param : m_visibleParameters.keySet()) {
			v.add(param);
		}
		return v.elements();
	}
	
	/*
	 * (non-Javadoc)
	 * @see javax.servlet.ServletRequestWrapper#getParameterMap()
	 */
	@Override
	public Map<String, String[]> getParameterMap() {
		// Built from fresh arrays and returned read-only, so callers cannot alter the internal
		// lists.
		Map<String, String[]> map = new HashMap<String, String[]>();
		for (Map.Entry<String, List<String>> visibleParam : m_visibleParameters.entrySet()) {
			map.put(visibleParam.getKey(), 
					visibleParam.getValue().toArray(new String[0]));
		}
		return Collections.unmodifiableMap(map);
	}
}
