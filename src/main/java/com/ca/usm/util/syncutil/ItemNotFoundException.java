package com.ca.usm.util.syncutil;

/**
 * Fault of the user and business unit services: the requested item does not exist.
 */
public class ItemNotFoundException extends WebServiceException {

	private static final long serialVersionUID = 1L;

	public ItemNotFoundException() {
	}
}
