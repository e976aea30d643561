package com.ca.usm.soap.services;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ContentEngine.CService;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.contentInterface.IncorrectDataException;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.DBSourceWrapper;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException;
import com.ca.usm.soap.axisInterfaces.FilterBean;
import com.ca.usm.soap.axisInterfaces.InvalidFormatException;
import com.ca.usm.soap.axisInterfaces.Offering;
import com.ca.usm.soap.axisInterfaces.PropertyNotSetException;
import com.ca.usm.soap.transformer.OfferingTransformer;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;

import java.io.InvalidObjectException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

public class CatalogServiceImpl extends CWebService {

	private static final Log log = LogFactory.getLog(CatalogServiceImpl.class);

	/**
	 * Returns the offerings that match the given filters.
	 * @param sessionID
	 * @param filterBeanArr - filters applied to the usm_offering query
	 */
	public Offering[] getOfferingsByFilter(String sessionID, FilterBean[] filterBeanArr)
			throws com.ca.usm.soap.axisInterfaces.WebServiceException, RemoteException
	{
		if(!super.validateSession(sessionID))
		{
			throw new ContentAccessDeniedException("Session violation");
		}
		List<Offering> offeringList = new ArrayList<Offering>();
		try
		{
			List<FilterBean> filterBeanList = Arrays.asList(filterBeanArr);
			DBSourceWrapper dsWrapper = new DBSourceWrapper();
			Iterator<IDataObject> offeringsIter = dsWrapper.queryObjects("usm_offering", filterBeanList);
			OfferingTransformer offeringTransformer = new OfferingTransformer();
			while(offeringsIter.hasNext())
			{
				offeringList.add(offeringTransformer.convertToOfferingBean((Offerings)offeringsIter.next()));
			}
		}
		catch (Exception ex)
		{
			log.error("SOAPREQ010", ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in getOfferingsByFilter:" + com.ca.usm.soap.axisInterfaces.WebServiceException.getCustomMessage(ex));
		}
		return offeringList.toArray(new Offering[offeringList.size()]);
	}

	/**
	 * Returns the offering with the given ID.
	 * @param sessionID
	 * @param offeringID - ID of the offering
	 */
	public Offering getOffering(String sessionID, String offeringID) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException
	{	
		if(!super.validateSession(sessionID))
		{
			throw new ContentAccessDeniedException("Session violation");
		}
		try 
		{
			// Get the offering object in hibernate
			Offerings offer = ServiceOfferingHelper.getOffering(offeringID);
			if( offer == null)
			{
				throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Offering ID, " + offeringID +  ", not found.");
			}
						
			LoggedInUser loggedInUsrObj = getUserObj();
			if(!loggedInUsrObj.isPowerAdmin())
			{
				throw new ContentAccessDeniedException("Access to this method is only allowed for Service Provider Administrator (spadministrator), Super Tenant Administrator(stadministrator) or Service Manager(servicemanager)");
			}
			
			if(!loggedInUsrObj.hasDomainAccess(offer.getDomain()))
			{
				throw new ContentAccessDeniedException("Logged In User, " + loggedInUsrObj + ", does not have access to business unit:" + offer.getDomain());			
			}
			
			// Now build the Offering bean
			OfferingTransformer offeringTransformer = new OfferingTransformer();
			return offeringTransformer.convertToOfferingBean(offer);
			
		}
		catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFndEx)
		{
			throw itemNotFndEx;
		}
		catch(ContentAccessDeniedException contentAccessDeniedEx)
		{
			throw contentAccessDeniedEx;
		}
		catch (Exception ex) 
		{	
			log.error("SOAPBCS036" , ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred getting offering - " + ex.getMessage());			
		}
	}

	
	
	
	// Get the list of rate plan IDs that are included in this offering
	/**
	 * @param offeringID - ID of offering
	 * @param sessionID
	 * @return
	 */
	public int[] getRatePlansIncludedInOffering(String sessionID, int offeringID) throws ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.WebServiceException 
	{
		if(!super.validateSession(sessionID))
		{
			throw new ContentAccessDeniedException("Session violation");
		}
		
		// 1. Get the offeringobejct by ID
		Offerings offering =ServiceOfferingHelper.getOffering(offeringID);

		if( offering == null)
		{
			throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Offering ID, " + offeringID +  ", not found.");
		}
				
		LoggedInUser loggedInUsrObj = getUserObj();
		if(!loggedInUsrObj.isPowerAdmin())
		{
			throw new ContentAccessDeniedException("Access to this method is only allowed for Service Provider Administrator (spadministrator), Super Tenant Administrator(stadministrator) or Service Manager(servicemanager)");
		}
		
		if(!loggedInUsrObj.hasDomainAccess(offering.getDomain()))
		{
			throw new ContentAccessDeniedException("Logged In User, " + loggedInUsrObj + ", does not have access to business unit:" + offering.getDomain());			
		}
		
		// 2. Get the ratePlanIDs included in this offering
		CService cService = new CService();
		Iterator<DBObject> ratePlansItr = (Iterator)cService.getRatePlansIncludedInOffering(null, null,String.valueOf(offeringID));
		ArrayList<Integer> rpIds = new ArrayList<Integer>();
		while(ratePlansItr.hasNext())
		{
			DBObject ratePlan = (DBObject)ratePlansItr.next();
			rpIds.add((Integer)ratePlan.getInteger("rate_plan_id"));
		}
		int[] ret = new int[rpIds.size()];
		for(int i=0; i< ret.length; i++)
		    ret[i] = (int)rpIds.get(i);
		return ret;
		
	}
	
	
	
	/**
	 * Used to add a folder to the offering hierarchy. A parent folder ID of -1 signifies that the parent
	 * is the root offering of the logged in user's tenant.
	 */
	public Offering addFolder(String sessionID, int parentFolderID, String folderName, String availableDate,
			String unavailableDate, String infoLink, String imageFile,
			String code, String description, String version, int sortType,
			int sortNumber, int sortOrder) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException  
	{
		if(!super.validateSession(sessionID))
		{
			throw new ContentAccessDeniedException("Session violation");
		}
		
		IDataSource db = null;
		LoggedInUser loggedInUsrObj = getUserObj();

		try 
		{	
			if(!loggedInUsrObj.isPowerAdmin())
			{
				throw new ContentAccessDeniedException("Access to this method is only allowed for Service Provider Administrator (spadministrator), Super Tenant Administrator(stadministrator) or Service Manager(servicemanager)");
			}
			
			db = BillingManager.getBillingDB("");
			
			Offerings parentOfferingObj = null;
			if( parentFolderID == -1)
			{
				// -1 selects the tenant's root offering
				parentOfferingObj = ServiceOfferingHelper.getRootOffering(getTenantId());
			}
			else
			{
				parentOfferingObj = ServiceOfferingHelper.getOffering(parentFolderID);
			
				if( parentOfferingObj == null)
				{
					throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Parent Folder ID, " + parentFolderID +  ", not found.");
				}
	
				if(parentOfferingObj.isLeaf())
				{
					throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Parent Folder ID, " + parentFolderID +  ", cannot be an offering. This value has to be Business Unit Root Catalog ID, Folder or -1. If this value is -1, it is considered to be Root Catalog ID of the Logged in User");					
				}
			}
			
			if (parentOfferingObj.isSystemState(parentOfferingObj.getStatus()))
			{
				throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Cannot add folder as its parent folder with ID " + parentFolderID + " is a system object");
			}
			
			String pofferdomain =  parentOfferingObj.getDomain();
			if(!loggedInUsrObj.hasDomainAccess(pofferdomain))
			{
				throw new ContentAccessDeniedException("Logged In User, " + loggedInUsrObj + ", does not have access to business unit:" + pofferdomain);			
			}
			
			if( !Util.isEmpty(availableDate) )
			{
				if( !Util.validDate(availableDate, "MM/dd/yyyy"))
				{
					throw new InvalidFormatException("Invalid Available Date - " + availableDate + ". Date must be a valid date and in the following format - " + "MM/dd/yyyy");
				}
				
				CADate caDateAvailable = new CADate(availableDate,"MM/dd/yyyy",getTimeZone());
				
				Date dateCreated  = Util.getTodayAsGMT();
				CADate caDateCreated = CADate.convert(dateCreated, getTimeZone());
				
				if(caDateAvailable.compareTo(caDateCreated,false)<0)
				{
					throw new InvalidFormatException("Invalid Available Date - " + availableDate + ". The available date must not be earlier than the created date. " + "By default, the created date for a new folder is set to today's date.");
				}
			}
			
			if( !Util.isEmpty(unavailableDate) && !Util.validDate(unavailableDate, "MM/dd/yyyy"))
			{
				throw new InvalidFormatException("Invalid Unavailable Date - " + unavailableDate + ". Date must be a valid date and in the following format - " + "MM/dd/yyyy");
			}
			
			if( !Util.isEmpty(version))
			{
				if( version.length()> 8)
				{
					throw new InvalidFormatException("Maximum Length of Version field is 8 characters.");
				}
				if( version.matches("CA[0-9\\.]+"))
				{
					log.debug("INFO: Version " + version + " prepended by 'CA' is reserved only for out of the box CA catalog content");
					version = version.substring(2);
				}
				else
				{
					if(!version.matches("[0-9\\.]+$"))
					{
						throw new InvalidFormatException("Version " + version + " is invalid. Version may only contain numbers or period characters.");
					}
					
					// The part of the version number before the '.' char must be greater than 999
					int indexOfVersion = version.indexOf(".");
					String majorVersion = null;
					if( indexOfVersion == -1)
					{
						majorVersion = version;
					}
					else
					{
						majorVersion = version.substring(0,version.indexOf("."));
					}
					if(!majorVersion.matches("[1-9][0-9]{3,}"))
					{
						throw new InvalidFormatException("Version " + version + " is invalid. Numbers 0-999 are reserved, the version number must be greater then 999.");
					}
				}
			}
			
			// Create the offering object and add it to parent
			Iterator iter = parentOfferingObj.queryOneLevelAllInheritedOfferings();
			db.commit();
			
			Offerings newOfferingObj = new Offerings();
			newOfferingObj.setLeaf(false);

			int type = 0; //type 0 denotes no type 
			int selectionType = -1; 
			int approvalLevel = -1;
			int approvalProcess = -1;
			int statusOnApproval = -1;
			int showSubfolderInBrowseCatalog = 0;
						
			newOfferingObj.updateOffering(loggedInUsrObj, folderName,
					availableDate,
					unavailableDate, 
					null, 
					description,
					infoLink, selectionType, imageFile, code, approvalLevel, approvalProcess, version,
					sortType, sortNumber, sortOrder, type, statusOnApproval, showSubfolderInBrowseCatalog);
			
			saveOffering(db, parentOfferingObj, iter, newOfferingObj);
			db.commit();
			
			OfferingTransformer offeringTransformer = new OfferingTransformer();
			return offeringTransformer.convertToOfferingBean(newOfferingObj);
		}
		catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFndEx)
		{
			throw itemNotFndEx;
		}
		catch(InvalidFormatException invalidFormatEx)
		{
			throw invalidFormatEx;
		}
		catch(ContentAccessDeniedException contentAccessDeniedEx)
		{
			throw contentAccessDeniedEx;
		}
		catch(com.ca.usm.soap.axisInterfaces.WebServiceException webEx)
		{
			throw webEx;
		}
		catch (Exception ex) 
		{	
			if(db!= null)
				db.rollback();
			log.error("SOAPBCS039" , ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred adding folder - " + ex.getMessage());
		}
	}

	/**
	 * Used to add an offering to the offering hierarchy. A parent folder ID of -1 signifies that the parent
	 * is the root offering of the logged in user's tenant.
	 */
	public Offering addOffering(String sessionID, int parentFolderID,
			String offeringName, String availableDate, String unavailableDate,
			String cancelledDate, int selectionType, String infoLink,
			String imageFile, String code, String description,
			int approvalProcess, int approvalLevel, String version, int sortType,
			int sortNumber, int sortOrder, int statusOnApproval)
			throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException 
	{
		
		if(!super.validateSession(sessionID))
		{
			throw new ContentAccessDeniedException("Session violation");
		}

		IDataSource db = null;
		LoggedInUser loggedInUsrObj = getUserObj();
		
		try 
		{	
			if(!loggedInUsrObj.isPowerAdmin())
			{
				throw new ContentAccessDeniedException("Access to this method is only allowed for Service Provider Administrator (spadministrator), Super Tenant Administrator(stadministrator) or Service Manager(servicemanager)");
			}
			db = BillingManager.getBillingDB("");
			Offerings parentOfferingObj = null;
			if( parentFolderID == -1)
			{
				// -1 selects the tenant's root offering
				parentOfferingObj = ServiceOfferingHelper.getRootOffering(getTenantId());
			}
			else
			{
				parentOfferingObj = ServiceOfferingHelper.getOffering(parentFolderID);
			}

			// Validations			
			validateNewOffering( parentOfferingObj, parentFolderID, 
								loggedInUsrObj, availableDate, unavailableDate, 
								cancelledDate, version);

			int showSubfolderInBrowseCatalog = -1;
			
			// Create the offering bean and add it to parent
			Offerings newOfferingObj = new Offerings();
			newOfferingObj.setLeaf(true);

			int type = 0; //type 0 denotes no type 
			
			newOfferingObj.updateOffering(loggedInUsrObj, offeringName,
					availableDate,
					unavailableDate, 
					cancelledDate, 
					description,
					infoLink, selectionType, imageFile, code, approvalLevel, approvalProcess, 
					version, sortType, sortNumber, sortOrder, type, statusOnApproval, showSubfolderInBrowseCatalog);

			Iterator<Offerings> inheritedOfferingsIter = parentOfferingObj.queryOneLevelAllInheritedOfferings();
			saveOffering(db, parentOfferingObj, inheritedOfferingsIter, newOfferingObj);
			db.commit();
			
			OfferingTransformer offeringTransformer = new OfferingTransformer();
			return offeringTransformer.convertToOfferingBean(newOfferingObj);
		}
		catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFndEx)
		{
			throw itemNotFndEx;
		}
		catch(InvalidFormatException invalidFormatEx)
		{
			throw invalidFormatEx;
		}
		catch(ContentAccessDeniedException contentAccessDeniedEx)
		{
			throw contentAccessDeniedEx;
		}
		catch(com.ca.usm.soap.axisInterfaces.WebServiceException webEx)
		{
			throw webEx;
		}
		catch (Exception ex) 
		{	
			if(db!= null)
				db.rollback();
			log.error("SOAPBCS039" , ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred adding offering - " + ex.getMessage());
		}
	}
	
	/**
	 * Creates an offering from the given offering bean and adds it to the offering hierarchy.
	 */
	public Offering createOffering(String sessionID, Offering offeringBean) 
		throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
		
		if(!super.validateSession(sessionID))
		{
			throw new ContentAccessDeniedException("Session violation");
		}

		IDataSource db = null;
		LoggedInUser loggedInUsrObj = getUserObj();
		
		try 
		{	
			if(!loggedInUsrObj.isPowerAdmin())
			{
				throw new ContentAccessDeniedException("Access to this method is only allowed for Service Provider Administrator (spadministrator), Super Tenant Administrator(stadministrator) or Service Manager(servicemanager)");
			}
			db = BillingManager.getBillingDB("");
			Offerings parentOfferingObj = null;
			
			int parentID = offeringBean.getParentID();
			String availableDate  = offeringBean.getAvailableDate();
			String unAvailableDate = offeringBean.getUnAvailableDate();
			String cancelledDate = offeringBean.getCancelledDate();
			String version = offeringBean.getVersion();
			String offeringName = offeringBean.getOfferingName();
			String description = offeringBean.getDescription();
			String infoLink = offeringBean.getInfoLink();
			int selectionType = offeringBean.getSelectionType();
			String imageFile = offeringBean.getImageFile();
			String code = offeringBean.getCode();
			int approvalLevel = offeringBean.getApprovalLevel();
			int approvalProcess = offeringBean.getApprovalProcess();
			int sortType = offeringBean.getSortOrderType();
			int sortNumber = offeringBean.getSortOrderNo();
			int sortOrder = offeringBean.getSortOrder();
			int statusOnApproval = offeringBean.getStatusOnApproval();
			int isMobileEnabled = offeringBean.getIsMobileEnabled();
			int rateplanheaderdisplay = offeringBean.getrateplanheaderdisplay();

			if( parentID == -1) {
				// -1 selects the tenant's root offering
				parentOfferingObj = ServiceOfferingHelper.getRootOffering(getTenantId());
			}else {
				parentOfferingObj = ServiceOfferingHelper.getOffering(parentID);
			}

			// Validations			
			validateNewOffering( parentOfferingObj, parentID, 
								loggedInUsrObj, availableDate, unAvailableDate, 
								cancelledDate, version);

			int showSubfolderInBrowseCatalog = -1;
					
			// Create the offering bean and add it to parent
			Iterator iter = parentOfferingObj.queryOneLevelAllInheritedOfferings();
			db.commit();
			
			Offerings newOfferingObj = new Offerings();
			newOfferingObj.setLeaf(true);

			// Determine type
			int type = offeringBean.getType();
			if( type == -1)
			{
				type = 0;//type 0 denotes no type
			}
			newOfferingObj.updateOffering(loggedInUsrObj, offeringName,
											availableDate,
											unAvailableDate, 
											cancelledDate, 
											description,
											infoLink, selectionType, imageFile, code, approvalLevel, 
											approvalProcess, version, sortType, sortNumber, sortOrder,
											type, statusOnApproval, showSubfolderInBrowseCatalog);
			newOfferingObj.setOverviewText(offeringBean.getOverviewText());

			if(isMobileEnabled != -1) {
				if(isMobileEnabled == 0 || isMobileEnabled == 1){
					newOfferingObj.setMobileEnabled(isMobileEnabled);
				}else{
					throw new IncorrectDataException("isMobileEnabled allows 2 values: Mobile Not Enabled=0 and Mobile Enabled=1");
				}
			}
			if(rateplanheaderdisplay != -1){
				newOfferingObj.setrateplanheaderdisplay(rateplanheaderdisplay);
			}
			saveOffering(db, parentOfferingObj, iter, newOfferingObj);
			db.commit();

			OfferingTransformer offeringTransformer = new OfferingTransformer();
			return offeringTransformer.convertToOfferingBean(newOfferingObj);
		}
		catch(com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFndEx)
		{	
			throw itemNotFndEx;
		}
		catch(InvalidFormatException invalidFormatEx)
		{
			throw invalidFormatEx;
		}
		catch(ContentAccessDeniedException contentAccessDeniedEx)
		{
			throw contentAccessDeniedEx;
		}
		catch(com.ca.usm.soap.axisInterfaces.WebServiceException webEx)
		{
			throw webEx;
		}
		catch (Exception ex) 
		{	
			if(db!= null)
				db.rollback();
			log.error("SOAPBCS039" , ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred adding offering - " + ex.getMessage());
		}
	}	
	
	/**
	 * Adds the new offering to its parent and to each inherited offering, saving them.
	 * @param db
	 * @param parentOfferingObj
	 * @param iter - inherited offerings of the parent
	 * @param newOfferingObj
	 * @throws InvalidObjectException
	 * @throws com.ca.usm.contentInterface.PropertyNotSetException
	 * @throws Exception
	 */
	private void saveOffering(IDataSource db, Offerings parentOfferingObj,
			Iterator iter, Offerings newOfferingObj)
			throws InvalidObjectException,
					com.ca.usm.contentInterface.PropertyNotSetException,
					Exception 
	{
		parentOfferingObj.addChildOffering(newOfferingObj);
		parentOfferingObj.save();
		newOfferingObj.save();
		newOfferingObj.setOfferingPathAndLevel(db, newOfferingObj);
		// Iterate thrugh all inherited offerings and add this offering to each of them.

		while(iter.hasNext())
		{	
			Offerings inheritedOffering = (Offerings)iter.next();
			newOfferingObj.inheritNew();
			inheritedOffering.addChildOffering(newOfferingObj);
			inheritedOffering.save();
			newOfferingObj.save();
		}
	}		
	
}
