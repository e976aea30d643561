package com.ca.usm.base.services;

import com.ca.usm.user.SessionUser;

import java.util.ArrayList;

/**
 * Grid column settings for the request listing pages, kept per tenant. The getter returns the
 * columns to hide, not the ones to show.
 */
public interface BillingService {

	/**
	 * stores configuration for a request grid
	 * @param user sessionUser
	 * @param configType request listing name for eg:open_request
	 * @param value config value to be added to db
	 * @throws Exception
	 */
	public void updateGridConfiguration(SessionUser user, String configType, String value) throws Exception;
	
	/**
	 * gets stored configuration for a request grid column
	 * @param user sessionUser
	 * @param pageName request listing name for eg:open_request
	 * @param listType view or edit
	 * @return ArrayList<String> stored grid columns canonical properties for eg:<br> 
	 * request_no,status,priority(those which are not in the stored list)
	 * @throws Exception
	 */
	public ArrayList<String> getGridColumnsConfiguration(SessionUser user, String pageName, String listType)throws Exception;
}
