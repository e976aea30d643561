package com.ca.usm.webdav;

import com.ca.usm.user.LoggedInUser;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;

/**
 * Interface that must be implemented by all the WebDAV repositories supported by the USM WebDAV Server
 */
interface IRepository {
	
	/**
	 * Called when the WebDAV servlet is initialized
	 * @param property objects that allow modifying the behavior of the WebDAV Servlet
	 * @param servletContext of the webdav servlet 
	 * @throws IRepositoryException if repository initilization fails
	 */
	public void init ( Properties property, ServletContext servletContext ) throws IRepositoryException;
	
	/** 
	 * Handles the PROPFIND requests
	 * @param usmSession the user session
	 * @param depth the depth of the operation
	 * @param path the path which has been queried for properties
	 * @param url to which resource path is appended to elements in the propfind returned document
	 * @param requestid the ID of the request
	 * @param propqueryDoc the propfind xml document that determines the properties which need to be requested
	 * @return the document containing the propfind operation response in the WebDAV format
	 * @throws WebDAVException if the operation fails
	 */	
	public Document handlePropfind(LoggedInUser usmSession, int depth, String path, String url, String requestid, Document propqueryDoc ) throws WebDAVException;
	
	/** 
	 * Handles the MKCOL requests
	 * @param usmSession the user session
	 * @param resourcePath the resource path which needs to be created 
	 * @return WebDAV response code as defined in the specification
	 * @throws WebDAVException if the operation fails
	 */	
	public int handleMkcol(LoggedInUser usmSession, String resourcePath) throws WebDAVException;

	/** 
	 * Handles the GET requests 
	 * @param usmSession the user session
	 * @param resourcePath the resource path which needs to be returned 
	 * @return the Hashtable containing headers, status code, content length, input stream of the resource and content type information for the resource
	 * @throws WebDAVException if the operation fails
	 */	
	
	public Hashtable getResource(LoggedInUser usmSession, String resourcePath, String host,Hashtable requestedLocks)throws WebDAVException;

	/** 
	 * Handles the DELETE requests 
	 * @param usmSession the user session
	 * @param resourcePath the resource path which needs to be deleted
	 * @return the document containing the delete operation response in the WebDAV format
	 * @throws WebDAVException if the operation fails
	 */	
	public Document handleDelete(LoggedInUser usmSession, String resourcePath, String host) throws WebDAVException;
	

	/** 
	 * Handles the PUT requests 
	 * @param usmSession the user session
	 * @param resourcePath the resource path for which PUT is called
	 * @param inputstream the input stream of the data to be written 
	 * @return <code>true</code> if the operation succeeds <code>false</code> otherwise
	 * @throws WebDAVException if the operation fails
	 */	
	public boolean handlePut(LoggedInUser usmSession, String resourcePath, InputStream inputstream) throws WebDAVException;
	
	/** 
	 * Handles the COPY requests 
	 * @param usmSession the user session
	 * @param source the resource path of the source resource
	 * @param destination the resource path of the destination resource 
	 * @param destinationhost the host name or IP address of the destination
	 * @param depth the depth of copy operation
	 * @param preserveProperties if set to <code>true</code> the copy operation preserves properties of the resource otherwise will create a new resource
	 * @return the document containing the copy operation response
	 * @throws WebDAVException if the operation fails
	 */		
	public Document handleCopy(LoggedInUser usmSession, String source, String destination, String destinationhost, int depth, boolean overwriteDestination, boolean preserveProperties) throws WebDAVException;
		
	/** 
	 * Handles the MOVE or rename requests 
	 * @param usmSession the user session
	 * @param source the resource path of the source resource
	 * @param destination the resource path of the destination resource 
	 * @param destinationHost the host name or IP address of the destination
	 * @param preserveProperties if set to <code>true</code> the move operation preserves properties of the resource otherwise will create a new resource
	 * @throws WebDAVException if the operation fails
	 */		
	public void rename(LoggedInUser usmSession, String source, String destination, String destinationHost, boolean preserveProperties, String host) throws WebDAVException;
	/** 
	 * Handles the PROPPATCH requests for non-locked resources 
	 * @param usmSession the user session
	 * @param path the resource path
	 * @param url to which resource path is appended to elements in the proppatch returned document
	 * @param requestid the ID of the request
	 * @param propertiesDoc the proppatch document that determines the properties which need to be changed
	 * @return the document containing the proppatch operation response
	 * @throws WebDAVException if the operation fails
	 */			
	public Document handleProppatch(LoggedInUser usmSession, String path, String url, String requestid, Document propertiesDoc) throws WebDAVException;
	/** 
	 * Handles the POST requests
	 * @param usmSession the user session
	 * @param path the resource path
	 * @param res the request
	 * @return the result of the post operation
	 * @throws WebDAVException if the operation fails
	 */		
	public Hashtable postResource(LoggedInUser usmSession,String path, String host, HttpServletRequest res)throws WebDAVException;

	/** 
	 * Handles the LOCK requests 
	 * @param usmSession the user session
	 * @param resourcePath the resource path 
	 * @param httpServletRequest the request
	 * @param exists indicates whether the resource exists or not
	 * @return the document containing the lock operation response
	 * @throws WebDAVException if the operation fails
	 */		
	public Document handleLock(LoggedInUser usmSession,String resourcePath, String requestid, HttpServletRequest httpServletRequest, boolean exists) throws WebDAVException;
	/** 
	 * Handles the UNLOCK requests 
	 * @param usmSession the user session
	 * @param resourcePath the resource path
	 * @throws WebDAVException if the operation fails
	 */		
	public void handleUnLock(LoggedInUser usmSession,String resourcePath, String url, HttpServletRequest res) throws WebDAVException;

}
