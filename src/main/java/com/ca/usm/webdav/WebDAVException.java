package com.ca.usm.webdav;

/**
 * Class that represents the WebDAV exceptions that the WebDAV repository can thrown when the operation is performed on the resource
 */
class WebDAVException extends Exception {
	/**
	 * Status code and message are fixed at construction and have no setters, so callers read them
	 * only through the getters.
	 */
	private int m_httpStatusCode; // the HTTP status code
	private String m_httpStatusMsg = null; // the HTTP status message
	
	/** 
	 * Constructor
	 * @param httpStatusCode the status code as defined in the HTTP specification 
	 * @param httpStatusMsg the status message as defined in the HTTP specification
	 */
	public WebDAVException(int httpStatusCode, String httpStatusMsg) {
		// With no detail message, the inherited getMessage() returns null, so only the status
		// fields describe the failure.
		super();
		m_httpStatusCode = httpStatusCode;
		m_httpStatusMsg = httpStatusMsg;
	}

	/** 
	 * Constructor
	 * @param httpStatusCode the status code as defined in the HTTP specification 
	 * @param httpStatusMsg the status message as defined in the HTTP specification
	 * @param msg the string which represents the error 
	 */
	public WebDAVException(int httpStatusCode, String httpStatusMsg, String msg) {
		super(msg);		
		m_httpStatusCode = httpStatusCode;
		m_httpStatusMsg = httpStatusMsg;
	}

	/**
	 * Gets the HTTP status code
	 * @return status code as defined in the HTTP specification
	 */
	public int getStatusCode() {
		return(m_httpStatusCode);
	}
	
	/**
	 * Gets the HTTP status message
	 * @return status message as defined in the HTTP specification
	 */
	public String getStatusMsg() {
		return(m_httpStatusMsg);
	}	
}
