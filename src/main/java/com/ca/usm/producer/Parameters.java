package com.ca.usm.producer;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** 
 * This class retrieves request parameters
 */
public class Parameters 
{
    private static final Log log = LogFactory.getLog(Parameters.class);
    
    HttpServletRequest  m_request = null;

	/**
	 * Constructor
	 * @param request Http servlet request
	 */
	public Parameters(HttpServletRequest request) {
	    	m_request = request; 
	}

	/**
	 * Returns all request parameters
	 * @return all request parameters in a Properties object format
	 * @throws Exception
	 */
    public Properties getParameters() throws Exception {

	Properties properties = new Properties();

	log.trace("In Parameters.setParameters(): Getting the request parameters...");
	String propName  = null;
	String propValue = null;

	Vector<String> postArgs = new Vector<String>();
	// All values of "Args" (exact case) are kept as a Vector under "Args". Every other parameter
	// keeps only its first value.
	String[] argsArray = m_request.getParameterValues("Args");
	
	if (argsArray != null && argsArray.length > 0) {

	    int arrayLength = argsArray.length;
	    for (int i = 0; i < arrayLength; i++) 
		postArgs.add(argsArray[i]);
	}
	
	if (!postArgs.isEmpty()) {
	    properties.put("Args", postArgs);
	}

	Enumeration<?> e = m_request.getParameterNames();

	while (e.hasMoreElements()) {
	    propName = (String)e.nextElement();
	    // Any name equal to "Args" ignoring case is skipped, so a differently cased "args" is kept
	    // neither as a list nor as a single value.
	    if(propName.equalsIgnoreCase("Args")){
		continue;
	    }
	    propValue = m_request.getParameter(propName); 
	    properties.put(propName, propValue);
	}

	// If it is a request about changing the password,
	// do not log it
	if (properties.toString().indexOf("icguinode.changeuserpassword") < 0){
	    log.debug("ARGS: Property sheet of all the URL parameters: " + properties.toString());
	}
	return properties;
    }

}
