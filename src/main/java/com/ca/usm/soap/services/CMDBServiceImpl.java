package com.ca.usm.soap.services;

import com.ca.usm.integration.ContentEngine.CCMDB;
import com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException;
import com.ca.usm.soap.axisInterfaces.InvalidFormatException;
import com.ca.usm.soap.axisInterfaces.PropertyNotSetException;
import com.ca.usm.user.LoggedInUser;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Methods implemented under this interface operate on CMDB and configuration items.
 */
public class CMDBServiceImpl extends CWebService 
{
	private final static Log log = LogFactory.getLog(CMDBServiceImpl.class); 
	
	/**
	 * Authenticate User and obtain sessionID for other service calls
	 * @param userID - log in user name
	 * @param password - password
	 * @param businessunit - business unit
	 * @return Authentication token (sessionID)
	 * @throws WebServiceException
	 */
	public String logIn ( String userID, String password, String businessunit ) 
	   																	throws com.ca.usm.soap.axisInterfaces.WebServiceException 
	{
		String sessionID = null;
		
		try 
		{
			sessionID = super.logIn(userID, password, businessunit);
		} 
		catch ( Exception e ) 
		{
			// Logged at debug level only. The caller gets a WebServiceException carrying just the
			// message, not the cause.
			log.debug("SOAPTENSVC002",e);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException(e.getMessage());
		}
		
		return sessionID;
	}
	
	/**
	 * Authenticate User and obtain sessionID for other service calls
	 * @param artifact 
	 * @return Authentication token (sessionID)
	 * @throws WebServiceException
	 */
	public String logInToken(String artifact) throws com.ca.usm.soap.axisInterfaces.WebServiceException {
		String sessionID = null;
		
		try 
		{
			sessionID = super.logInToken(artifact);
		} 
		catch ( Exception e ) 
		{
			log.debug("SOAPACTSVC002",e);
			// Logged at debug level only. Only the message is passed on in the
			// WebServiceException.
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException(e.getMessage());
		}
		
		return sessionID;	
	}
	
	public void logOut (String sessionID) 
	{
		// No session validation happens here before delegating.
		super.logOut(sessionID);
	}
	
	/**
	 * This method associates only one selection at offering level.
	 * @param sessionID
	 * @param offeringID
	 * @param CI_UUID
	 * @throws WebServiceException
	 * @throws ContentAccessDeniedException
	 * @throws ItemNotFoundException
	 * @throws RemoteException
	 * @throws PropertyNotSetException
	 * @throws InvalidFormatException
	 */
	public void associateCIToOffering(String sessionID, int offeringID, String CI_UUID) 
			throws 	com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, 
					com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, 
					PropertyNotSetException, InvalidFormatException 
	{
		// The session is checked before the try. A failure therefore reaches the caller as
		// ContentAccessDeniedException instead of being wrapped.
		boolean proceed = super.validateSession(sessionID);
		
		if ( !proceed ) 
		{
			throw new ContentAccessDeniedException ( "Session violation" );			
		}
		
		log.trace("In CatalogServiceImpl.getAllOfferings...");

		try
		{
			LoggedInUser loggedInUsrObj = super.getUserObj();
			// This check sits inside the try, so a denial is caught below and reaches the caller
			// as a WebServiceException.
			if(!loggedInUsrObj.isPowerAdmin()){
				throw new ContentAccessDeniedException("Access to this method is only allowed " +
				"for Service Provider Administrator (spadministrator), " +
				"Super Tenant Administrator(stadministrator) or Service Manager(servicemanager)");
			}
			
			// The single CI goes both into the CI set and into the map entry for this offering.
			Set<String> ciList=new TreeSet<String>();
			Map<String, ArrayList<String>> associations=new HashMap<String,ArrayList<String> >();
			ciList.add(CI_UUID);
			ArrayList<String> temp=new ArrayList<String>();
			temp.add(CI_UUID);
			// The offering ID is used as a string key, so 42 becomes "42".
			associations.put(offeringID+"",temp);
			CCMDB.associateCISelections(ciList,associations,null);
			
		}catch(Exception ex){			
			log.error("SOAPBCS033",ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred getting CIS "
														+ " - " + ex.getMessage());			
		}			
	}
	
	/**
	 *Gets all the Ci's associated with a offer and returns list of UUID string types
	 * @param sessionID
	 * @param sOfferingID
	 * @throws WebServiceException
	 */
	public String[] getCIsAssociatedToOffering(String sessionID, String sOfferingID) 
			throws 	com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, 
					com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, 
					PropertyNotSetException, InvalidFormatException 
	{
		// The session is checked outside the try, so a rejection is not wrapped in
		// WebServiceException.
		boolean proceed = super.validateSession(sessionID);
		
		if ( !proceed ) 
		{
			throw new ContentAccessDeniedException ( "Session violation" );			
		}
		
		log.trace("In CatalogServiceImpl.getAllOfferings...");

		try
		{
			LoggedInUser loggedInUsrObj = super.getUserObj();
			// A denial here is caught below and rethrown as WebServiceException.
			if(!loggedInUsrObj.isPowerAdmin()){
				throw new ContentAccessDeniedException("Access to this method is only allowed " +
				"for Service Provider Administrator (spadministrator), " +
				"Super Tenant Administrator(stadministrator) or Service Manager(servicemanager)");
			}
			Vector<?> CIObjVector = CCMDB.getCIListForOffering(sOfferingID);
			@SuppressWarnings("unchecked")
			HashMap<?, ?> h = ((HashMap) CIObjVector.get(0));
			int CICount = h.size();
			log.debug("CI count=" + CICount);
			// Reads the entries ELEMENT1 .. ELEMENT(CICount-2)
			String[] sCIObjArray = new String[Math.max(CICount - 2, 0)];
			
			// With 5 entries in the map, the array holds 3 IDs, taken from ELEMENT1 through
			// ELEMENT3.
			for(int i=1; i< CICount -1 ; i++)
				sCIObjArray[i-1] = (String) (((HashMap) h.get("ELEMENT"+ i)).get("id"));
			
			log.trace("Done CMDBServiceImpl.getAllCIs");
			return sCIObjArray;
			
		}catch(Exception ex){			
			log.error("SOAPBCS033",ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred getting CIS "
														+ " - " + ex.getMessage());			
		}		
	}
	
	/**
	 * Disassociates the specified CI from the offering.
	 * @param sessionID
	 * @param offeringID
	 * @param CI_UUID
	 * @throws WebServiceException
	 * @throws ContentAccessDeniedException
	 * @throws ItemNotFoundException
	 * @throws RemoteException
	 * @throws PropertyNotSetException
	 * @throws InvalidFormatException
	 */
	public void disassociateCIFromOffering(String sessionID, int offeringID, String CI_UUID) 
			throws 	com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, 
					com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, 
					PropertyNotSetException, InvalidFormatException 
	{
		boolean proceed = super.validateSession(sessionID);
		
		if ( !proceed ) 
		{
			// This rejection happens before the try, so it is not wrapped.
			throw new ContentAccessDeniedException ( "Session violation" );			
		}
		
		try
		{
			LoggedInUser loggedInUsrObj = super.getUserObj();
			// A denial here is caught below and reaches the caller as a WebServiceException.
			if(!loggedInUsrObj.isPowerAdmin()){
				throw new ContentAccessDeniedException("Access to this method is only allowed " +
				"for Service Provider Administrator (spadministrator), " +
				"Super Tenant Administrator(stadministrator) or Service Manager(servicemanager)");
			}
			
			HashMap<String, ArrayList<String>> mAssociations = new HashMap<String, ArrayList<String>>();
			ArrayList<String> lCIIds = new ArrayList<String>();
			lCIIds.add(CI_UUID);
			// Keyed the same way as associateCIToOffering: the offering ID as a string, mapped to
			// a one-item CI list.
			mAssociations.put(offeringID + "", lCIIds);
			CCMDB.removeCIAssociationSelections(mAssociations,null);

		}catch(Exception ex){			
			log.error("SOAPBCS033",ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred getting offerings "
																+ " - " + ex.getMessage());
		}
	}
	
	/**
	 * Creates the CI for the offering.
	 * @param sessionID
	 * @param offeringID
	 * @param CI_UUID
	 * @throws WebServiceException
	 * @throws ContentAccessDeniedException
	 * @throws ItemNotFoundException
	 * @throws RemoteException
	 * @throws PropertyNotSetException
	 * @throws InvalidFormatException
	 */
	public void createCIForOffering(String sessionID, int offeringID, String CI_UUID) 
			throws 	com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, 
					com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, 
					PropertyNotSetException, InvalidFormatException 
	{
		boolean proceed = super.validateSession(sessionID);
		
		if ( !proceed ) 
		{
			// This rejection happens before the try, so it is not wrapped.
			throw new ContentAccessDeniedException ( "Session violation" );			
		}
		
		try
		{
			LoggedInUser loggedInUsrObj = super.getUserObj();
			// A denial here is caught below and reaches the caller as a WebServiceException.
			if(!loggedInUsrObj.isPowerAdmin()){
				throw new ContentAccessDeniedException("Access to this method is only allowed " +
				"for Service Provider Administrator (spadministrator), " +
				"Super Tenant Administrator(stadministrator) or Service Manager(servicemanager)");
			}
			
			// createCI takes an array of offering IDs, so the single ID is wrapped in a
			// one-element array.
			int[] iOffrIds = {offeringID};
			CCMDB.createCI(iOffrIds,null);

		}catch(Exception ex){			
			log.error("SOAPBCS033",ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred getting offerings "
																+ " - " + ex.getMessage());
		}
	}
}
