package com.ca.usm.soap.services;
import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ContentEngine.CService;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.RatePlanDefinition;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionGroupHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException;
import com.ca.usm.soap.axisInterfaces.InvalidFormatException;
import com.ca.usm.soap.axisInterfaces.ItemNotFoundException;
import com.ca.usm.soap.axisInterfaces.Offering;
import com.ca.usm.soap.axisInterfaces.PropertyNotSetException;
import com.ca.usm.soap.axisInterfaces.RateDefinition;
import com.ca.usm.soap.axisInterfaces.WebServiceException;
import com.ca.usm.soap.transformer.OfferingTransformer;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

/**
 * SOAP catalog operations on offerings and rate plans. Each public method validates the session
 * first, then checks the caller's role and business unit access before touching the billing
 * database.
 */
public class CatalogServiceImpl extends CWebService
{
	private static final Log log = LogFactory.getLog(CatalogServiceImpl.class);
	
	/**
	 * Method that checks parameters to be used to create / update an offering.
	 * 
	 * @param offeringObj offering object of retrieved offering being updated.
	 * @param offeringID id of offering to be updated.
	 * @param loggedInUsrObj user object of logged in user
	 * @param availableDate date available
	 * @param unavailableDate date unavailable
	 * @param cancelledDate cancel date
	 * @param version version of offering
	 * @throws ItemNotFoundException
	 * @throws WebServiceException
	 * @throws ContentAccessDeniedException
	 */
	private void validateExistingOffering(Offerings offeringObj, int offeringID, LoggedInUser loggedInUsrObj,	String availableDate,
			String unavailableDate, String cancelledDate, String version) throws ItemNotFoundException, ContentAccessDeniedException, WebServiceException, Exception {

		// Only leaf offerings pass; the catalog root and folders are rejected with different
		// messages, and a leaf also needs business unit access.
		if(offeringObj == null){
			throw new ItemNotFoundException("Offering ID, " + String.valueOf(offeringID) + ", not found.");
		} else if(offeringObj.isLeaf() == false){
			if(offeringObj.isRoot()){
				throw new ContentAccessDeniedException("Offering ID, " + String.valueOf(offeringID) + ", is a catalog root offering. This is a system offering it cannot be edited.");
			}else{
				throw new ContentAccessDeniedException("Offering ID, " + String.valueOf(offeringID) + ", is a folder. You cannot use editOffering to edit folder values. Use editFolder to edit its values.");
			}
		}else{
			String offerdomain = (offeringObj.getDomain());
			if(loggedInUsrObj.hasDomainAccess(offerdomain) == false){
				throw new ContentAccessDeniedException("Logged In User, " + loggedInUsrObj + ", does not have access to business unit:" + offerdomain);
			}
		}

		//Validate the date format and that the date is not earlier than the created date of the offering.
		if (Util.isEmpty(availableDate) == false) {
			if (Util.validDate(availableDate, "MM/dd/yyyy") == false) {
				throw new InvalidFormatException("Invalid Available Date - " + availableDate + ". Date must be a valid date and in the following format - "
						+ "MM/dd/yyyy");
			}

			// The available date is parsed and compared with the creation date in the service's
			// time zone, so both sides of the comparison use the same zone.
			CADate caDateAvailable = new CADate(availableDate, "MM/dd/yyyy", getTimeZone());
			Date dateCreated = offeringObj.getCreated();
			CADate caDateCreated = CADate.convert(dateCreated, getTimeZone());
			if (caDateAvailable.compareTo(caDateCreated, false) < 0) {
				throw new InvalidFormatException("Invalid Available Date - " + availableDate + ". The available date must not be earlier than the created date.");
			}
		}

		// The unavailable and cancelled dates are only format-checked here; they are not compared
		// with any other date.
		if (Util.isEmpty(unavailableDate) == false) {
			if (Util.validDate(unavailableDate, "MM/dd/yyyy") == false) {
				throw new InvalidFormatException("Invalid Unavailable Date - " + unavailableDate + ". Date must be a valid date and in the following format - "
						+ "MM/dd/yyyy");
			}
		}

		if (Util.isEmpty(cancelledDate) == false) {
			if (Util.validDate(cancelledDate, "MM/dd/yyyy") == false) {
				throw new InvalidFormatException("Invalid Cancelled Date - " + cancelledDate + ". Date must be a valid date and in the following format - "
						+ "MM/dd/yyyy");
			}
		}
		// An empty or null version skips every version rule.
		if (!Util.isEmpty(version)) {
			// A "CA" prefix followed by digits and periods, for example "CA1.0", is accepted with
			// only a debug message, and none of the major version rules below apply.
			if (version.matches("CA[0-9\\.]+")) {
				log.debug("INFO: Version " + version+ " prepended by 'CA' is reserved only for out of the box CA catalog content");
				version = version.substring(2);
			} else if (!version.matches("[0-9\\.]+$")) {
				throw new InvalidFormatException("Version " + version + " is invalid. Version may only contain numbers or period characters.");
			} else {
				// The major version is the text before the first period, or the whole string if
				// there is none. For example, "2012.3" gives "2012".
				int indexOfVersion = version.indexOf(".");
				String majorVersion = null;
				if (indexOfVersion == -1) {
					majorVersion = version;
				} else {
					majorVersion = version.substring(0, version.indexOf("."));
				}
				// The major version needs at least four digits and no leading zero. "1000" and
				// "2012" pass, while "999" and "0123" fail.
				if (!majorVersion.matches("[1-9][0-9]{3,}")) {
					throw new InvalidFormatException("Version " + version + " is invalid. Numbers 0-999 are reserved, the version number must be greater then 999.");
				}
			}

		}

	} 

	/**
	 * Delete an offering.
	 * 
	 * @param sessionID
	 * @param offeringID
	 * @return the deleted offering
	 * @throws ItemNotFoundException
	 * @throws WebServiceException
	 * @throws ContentAccessDeniedException
	 */
	public com.ca.usm.soap.axisInterfaces.Offering deleteOffering(String sessionID, String offeringID) 
			throws WebServiceException, ContentAccessDeniedException, ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
		// The session is checked before the try block, so a session failure never reaches the
		// rollback handler.
		if (!super.validateSession(sessionID))
			throw new ContentAccessDeniedException("Session violation");

		IDataSource db = null;
		try {	
			Offerings offer = ServiceOfferingHelper.getOffering(offeringID);
			if (offer == null) {
				throw new ItemNotFoundException("Offering ID, " + String.valueOf(offeringID) + ", not found.");
			}		
			// A system-state offering makes this throw a WebServiceException. The generic handler
			// below catches it and rethrows it with the message prefixed by "Exception occurred
			// deleting offering - ".
			if(offer.isSystemState(offer.getStatus())){		
				throw new WebServiceException("Cannot delete offering with ID " + String.valueOf(offeringID) + " as it is a system object");
			}
			
			// The caller's role is checked only after the offering has been looked up, so an
			// unknown id is reported before an access failure.
			LoggedInUser loggedInUsrObj = getUserObj();
			if(!loggedInUsrObj.isPowerAdmin()){
				throw new ContentAccessDeniedException("Access to this method is only allowed for Service Provider Administrator (spadministrator), Super Tenant Administrator(stadministrator) or Service Manager(servicemanager)");
			}
			String offerdomain = (offer.getDomain());
			if(loggedInUsrObj.hasDomainAccess(offerdomain) == false){
				throw new ContentAccessDeniedException("Logged In User, " + loggedInUsrObj + ", does not have access to business unit:" + offerdomain);
			}
			
			db = BillingManager.getBillingDB("");

			Date now = Util.getTodayAsGMT();
			
			// Collect the offering and its inherited offerings as (parent, child, child count) triples
			Vector offerList = new Vector();
			// offerList is a flat sequence of (parent, child, child count) triples. Every reader
			// must call next() three times per entry to stay aligned. The parent may be null.
			Offerings poffer = offer.getParentOffering();
			int count = 0;
			if (poffer != null)
				count = poffer.countChildrenOfferings(false);
			offerList.addElement(poffer);
			offerList.addElement(offer);
			offerList.addElement(count);
			// Only one level of inheriting offerings is added here. Deeper descendants come from
			// childList below.
			Iterator i = offer.queryOneLevelAllInheritedOfferings();
			while (i.hasNext()) {
				Offerings child = (Offerings) i.next();
				Offerings parent = child.getParentOffering();
				if (parent == null)
					count = 0;
				else
					count = parent.countChildrenOfferings(false);
				offerList.addElement(parent);
				offerList.addElement(child);
				offerList.addElement(count);
			}
			
			// Collect the child offerings and their inheritance
			List<Offerings> childList = null; 
			CService cService = new CService();
			childList = cService.getOfferingChildrenAndInheritance(offer);
						
			// Find the subscriptions to cancel, querying at most 20 offerings at a time
			StringBuffer sql = new StringBuffer("offering_id in (");
			Vector sdList = new Vector();
			// Ids go into the IN clause in groups of at most 20. Each full group is flushed at the
			// start of the next pass. For example, 45 offerings give queries of 20, 20 and 5. A
			// final group of exactly 20 is flushed by the check after the loop.
			int n = 0, batch = 20;
			Iterator j = offerList.iterator();
			while (j.hasNext()) {
				if (n >= batch) {
					sql.append(')');
					i = SubscriptionDetails.querySubscriptionsToCancel(db, sql.toString());
					while (i.hasNext())
						sdList.addElement(i.next());
					n = 0;
					sql = new StringBuffer("offering_id in (");
				}
				Offerings parent = (Offerings) j.next();
				Offerings child = (Offerings) j.next();
				count = (Integer) j.next();
				if (n > 0)
					sql.append(", ");
				sql.append(child.getOfferingID());
				n++;
			}
			if (n > 0) {
				sql.append(')');
				i = SubscriptionDetails.querySubscriptionsToCancel(db, sql.toString());
				while (i.hasNext())
					sdList.addElement(i.next());
			}
			// The subscriptions are collected while the offerings still exist, before any removal
			// or deletion below.
			db.commit();
			
			// Remove each offering from its parent and delete it
			j = offerList.iterator();
			while (j.hasNext()) {
				Offerings parent = (Offerings) j.next();
				Offerings child = (Offerings) j.next();
				count = (Integer) j.next();
				// The offering is unlinked from its parent, and the parent is saved before the
				// offering is deleted. Offerings with no parent are only deleted.
				if (parent != null) {
					parent.removeChildOffering(child);
					db.save(parent);
				}
				child.deleteOffering();
			}
			
			// Delete the child offerings
			i = childList.iterator();
			while (i.hasNext()) {
				Offerings child = (Offerings) i.next();
				child.deleteOffering();
			}
			
			// Cancel the subscriptions
			SubscriptionDetails.cancelSubscriptions(getUserObj(), sdList.iterator(), now, 3);
			
			// All deletions and cancellations are committed together here. A failure before this
			// point goes to the generic handler, which rolls back.
			db.commit();
			log.debug("Deleted Offering with ID: " + offeringID);
			// The bean is built from the offering object that was just deleted.
			return new OfferingTransformer().convertToOfferingBean(offer); // Return the deleted Offering
		} catch (ItemNotFoundException itemNotFndEx){
			throw itemNotFndEx;
		} catch (ContentAccessDeniedException contentAccessDeniedEx) {
			throw contentAccessDeniedEx;
		} catch (Exception ex) {
			if (db != null)
				db.rollback();
			log.error("SOAPBCS042", ex);
			throw new WebServiceException("Exception occurred deleting offering - " + ex.getMessage());
		}
	}

	/**
	 * Method copies an offering with a new name  
	 * 
	 * @param sessionID session id
	 * @param offeringID id of offering to copy
	 * @param parentOfferingID id of parent for the copy
	 * @param name name of desired offering
	 * @return offering - offering that is a copy of the offering
	 * @throws WebServiceException
	 * @throws ContentAccessDeniedException
	 * @throws ItemNotFoundException
	 */
	public com.ca.usm.soap.axisInterfaces.Offering copyOffering(String sessionID, String offeringID, String parentOfferingID, String name) 
			throws WebServiceException, ContentAccessDeniedException, ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
		if (!super.validateSession(sessionID))
			throw new ContentAccessDeniedException("Session violation");

		IDataSource db = null;
		try {	
			LoggedInUser loggedInUsrObj = getUserObj();
			// Copying needs a power admin plus business unit access to both the source offering
			// and the target folder.
			if(!loggedInUsrObj.isPowerAdmin()){
				throw new ContentAccessDeniedException("Access to this method is only allowed for Service Provider Administrator (spadministrator), Super Tenant Administrator(stadministrator) or Service Manager(servicemanager)");
			}
			Offerings offer = ServiceOfferingHelper.getOffering(offeringID);
			if (offer == null) {
				throw new ItemNotFoundException("Offering ID, " + String.valueOf(offeringID) + ", not found.");
			}
			String offerdomain = (offer.getDomain());
			if(loggedInUsrObj.hasDomainAccess(offerdomain) == false){
				throw new ContentAccessDeniedException("Logged In User, " + loggedInUsrObj + ", does not have access to business unit:" + offerdomain);
			}

			//Get the folder to copy into.
			Offerings poffer = ServiceOfferingHelper.getOffering(parentOfferingID);
			if (poffer == null) {
				throw new ItemNotFoundException("Parent Offering ID, " + String.valueOf(parentOfferingID) + ", not found.");
			}	
			if(poffer.isSystemState(poffer.getStatus())){		
				throw new WebServiceException("Cannot create a copy in the folder with ID " + String.valueOf(parentOfferingID) + " as it is a system object");
			}		
			String pofferdomain = (poffer.getDomain());
			if(loggedInUsrObj.hasDomainAccess(pofferdomain) == false){
				throw new ContentAccessDeniedException("Logged In User, " + loggedInUsrObj + ", does not have access to business unit:" + pofferdomain);
			}
			
			db = BillingManager.getBillingDB("");
			
			// Create Map of the offering to be copied
			Map tree = offer.getOfferingTree();
			
			// Get the offerings inheriting from the target folder
			Iterator inherited = poffer.queryOneLevelAllInheritedOfferings();
			db.commit();

			// Copy the tree into the target folder
			tree = poffer.copyFromOfferingTree(tree, name);
			
			// Let each inheriting offering inherit the copied tree
			while (inherited.hasNext()) {
				Offerings offering = (Offerings) inherited.next();
				offering.inheritFromOfferingTree(tree, name);
			}
			// The copy and all inherited copies are committed together; any failure rolls back all
			// of them.
			db.commit();
			
			log.debug("Copied Offering with ID: " + offeringID);
			// The first key of the copied tree's key set is returned as the new offering.
			return new OfferingTransformer().convertToOfferingBean((Offerings) tree.keySet().iterator().next()); // Return the newly created Offering
		} catch (ItemNotFoundException itemNotFndEx){
			throw itemNotFndEx;
		} catch (ContentAccessDeniedException contentAccessDeniedEx) {
			throw contentAccessDeniedEx;
		} catch (WebServiceException webEx){
			throw webEx;
		} catch (Exception ex) {
			if (db != null)
				db.rollback();
			log.error("SOAPBCS044", ex);
			throw new WebServiceException("Exception occurred copying offering.");
		}
	}
	
	/**
	 * Associates service option groups to an offering already defined in the catalog.
	 * 
	 * @param sessionID
	 * @param offeringID
	 * @param includedItems
	 * @throws WebServiceException
	 * @throws ContentAccessDeniedException
	 * @throws ItemNotFoundException
	 */
	public void defineOffering(String sessionID, String offeringID, String includedItems) 
			throws WebServiceException, ContentAccessDeniedException, ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
		
		if (!super.validateSession(sessionID))
			throw new ContentAccessDeniedException("Session violation");
		BillingDB billingDB = null;
		LoggedInUser loggedInUsrObj = getUserObj();
		Offerings offering;
		try {
			// The database handle is obtained before the role check, so any later generic failure
			// can be rolled back.
			billingDB = BillingManager.getBillingDB();
			if(!loggedInUsrObj.isPowerAdmin()){
				throw new ContentAccessDeniedException("Access to this method is only allowed for Service Provider Administrator (spadministrator), Super Tenant Administrator(stadministrator) or Service Manager(servicemanager)");
			}
			offering = ServiceOfferingHelper.getOffering(offeringID);
			if (offering == null) {
				throw new ItemNotFoundException("Offering ID, " + String.valueOf(offeringID) + ", not found.");
			}
			if(offering.isSystemState(offering.getStatus())){		
				throw new WebServiceException("Cannot define SOGs for offering with ID " + String.valueOf(offeringID) + " as it is a system object");
			}
			String offerdomain = (offering.getDomain());
			if(loggedInUsrObj.hasDomainAccess(offerdomain) == false){
				throw new ContentAccessDeniedException("Logged In User, " + loggedInUsrObj + ", does not have access to business unit:" + offerdomain);
			}
			// The association is parsed and applied by the offering. Its InvalidFormatException is
			// passed through unchanged.
			offering.associateServiceOptionGroupsService(offeringID, includedItems);
			billingDB.commit();	
		}  catch (ItemNotFoundException itemNotFndEx){
			throw itemNotFndEx;
		} catch(InvalidFormatException invalidFormatEx){
			throw invalidFormatEx;
		} catch (ContentAccessDeniedException contentAccessDeniedEx) {
			throw contentAccessDeniedEx;
		} catch (Exception ex){
			log.error("SOAPBCS040", ex);
			if(billingDB != null)
				billingDB.rollback();
			throw new WebServiceException("Exception occurred associating service option groups to service - " + ex.getMessage());
		}

	}
	
	/**
	 * Get the rate definitions of a rate plan, either as included in the given
	 * offering or, when no offering id is given, for the logged in user's tenant.
	 * 
	 * @param sessionID
	 * @param offeringID (may be null or empty)
	 * @param ratePlanID
	 * @return the rate definitions
	 * @throws WebServiceException
	 * @throws ContentAccessDeniedException
	 * @throws ItemNotFoundException
	 */
	public RateDefinition[] getRatePlanDefinition(String sessionID, String offeringID, String ratePlanID) 
				throws WebServiceException, ContentAccessDeniedException, ItemNotFoundException {
		if(!super.validateSession(sessionID))
			throw new ContentAccessDeniedException("Session violation");
		
		try {
			LoggedInUser loggedInUsrObj = getUserObj();
			if(!loggedInUsrObj.isPowerAdmin()) {
				throw new ContentAccessDeniedException("Access to this method is only allowed for Service Provider Administrator (spadministrator), Super Tenant Administrator(stadministrator) or Service Manager(servicemanager)");
			}
			
			// A null rate plan id is reported as not found. A non-numeric id makes
			// Integer.parseInt throw, and the generic handler turns that into a
			// WebServiceException.
			if (ratePlanID == null){
				throw new ItemNotFoundException("Rate Plan ID cannot be null");
			}
			Offerings offer = null;
			RatePlanDefinition rpd=null;
			com.ca.usm.billing.ServiceManager.RatePlan rp=null;
			String domain=null;
			
			// An empty offering id is treated like a null one, and the logged in user's tenant is
			// used instead.
			if((offeringID!=null)&&(!offeringID.isEmpty())){
				offer = ServiceOfferingHelper.getOffering(offeringID, true);
				if (offer == null) {
					throw new ItemNotFoundException("Offering ID, " + String.valueOf(offeringID) + ", not found.");
				}

				//Make sure the logged in user has access to the tenant of the offering
				domain = offer.getDomain();
				if(loggedInUsrObj.hasDomainAccess(domain) == false){
					throw new ContentAccessDeniedException("Logged In User, " + loggedInUsrObj + ", does not have access to business unit:" + domain);
				}
			
			
				//Find the rate plan among the included rate plans of the offering
				Iterator iter = offer.queryIncludedRatePlans(true);
			
				while (iter.hasNext()) {
					com.ca.usm.billing.ServiceManager.RatePlan ratePlan = (com.ca.usm.billing.ServiceManager.RatePlan) iter.next();
					// The rate plan must be among the offering's included plans. A plan that
					// exists but is not included is reported as not found.
					if (ratePlan.getRatePlanID()==(Integer.parseInt(ratePlanID))){
						rp = ratePlan;
						break;
					}
				}		
			
				if (rp == null){
					throw new ItemNotFoundException("Rate Plan not included in Offering");
				}
				
				//Rate plan definition specific to the offering
				rpd = rp.queryRatePlanDefinition(offer); // RatePlan Definitions
			}
			else {
				//Use the logged in user's tenant
				domain = getTenantId();
				//Make sure the logged in user has access to the tenant
				if(loggedInUsrObj.hasDomainAccess(domain) == false){
					throw new ContentAccessDeniedException("Logged In User, " + loggedInUsrObj + ", does not have access to business unit:" + domain);
				}

				//Get the rate plan by its id
				rp = ServiceOptionGroupHelper.getRatePlan(ratePlanID);
				if (rp==null){
					throw new ItemNotFoundException("Rate Plan not found");
				}
				
				//Rate plan definition not tied to an offering
				rpd = rp.queryRatePlanDefinition(); // RatePlan Definitions
			}
		
		    // Get the currency of the tenant, used for the rate plan definition values
			Tenant bizUnitObj = TenantHelper.getTenant(domain);
		    // Values are expressed in the currency of the tenant whose domain was checked above,
		    // either the offering's or the user's.
		    String toCurrency = bizUnitObj.getCurrencyTypeCode();
			
			// The third argument is null and the last is false.
			return addRatePlanDef(rp, rpd, null, toCurrency, false);
			
		} catch (ItemNotFoundException itemNotFndEx){
			throw itemNotFndEx;
		} catch (ContentAccessDeniedException contentAccessDeniedEx) {
			throw contentAccessDeniedEx;
		} catch (Exception ex){
			log.error("SOAPBCS053", ex);
			throw new WebServiceException("Exception occurred getting rate plan.");
		}		
	}
}
