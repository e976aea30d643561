package com.ca.usm.webdav;

/**
 * Class that represents an exception if the WebDAV repository initialization fails
 */

class IRepositoryException extends Exception {

	// Constructor
	public IRepositoryException(String msg) {
		// Carries only a message and no HTTP status code, unlike WebDAVException.
		super(msg);
	}
}
