package com.ca.usm.contentInterface;

import com.ca.usm.user.LoggedInUser;

import java.util.Properties;

/**
 * This is the interface that all content engines must implement.  The methods are for finding properties and processing requests.
 */
public interface ContentEngine {
	
	public final static int CT_METHOD = 5;
	public final static int CT_QUERY = 6;
	public final static int CT_OBJECT = 7;

	/**
	 * Returns id of the content engine.
	 * @throws contentIDException 
	 */
	public String getId() throws contentIDException;
	
	/**
	 * Processes the request.
	 * @param contentType
	 * @param request
	 * @param user
	 * @return an Object to be processed and translated using XMLT into a document. This will contain the data to be included in the document.
	 * @throws contentProcessRequestException
	 * @throws IncorrectDataException 
	 */
	public Object processRequest(int contentType, Properties request,LoggedInUser user)
			throws contentProcessRequestException, IncorrectDataException;
	
}
