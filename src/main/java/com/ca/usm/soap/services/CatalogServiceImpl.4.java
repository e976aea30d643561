package com.ca.usm.soap.services;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.Dependency;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException;
import com.ca.usm.soap.axisInterfaces.InvalidFormatException;
import com.ca.usm.soap.axisInterfaces.Offering;
import com.ca.usm.soap.axisInterfaces.PropertyNotSetException;
import com.ca.usm.soap.transformer.OfferingTransformer;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;
import java.rmi.RemoteException;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

/**
 * SOAP operations for editing catalog folders and offerings. Each public method first validates
 * the session, then requires a power administrator. It loads the item by ID, checks that it is of
 * the right kind and in an accessible business unit, and validates the input. It then updates and
 * saves the item and propagates the change to the inherited offerings of rate plans.
 */
public class CatalogServiceImpl extends CWebService {

    private static final Log log = LogFactory.getLog(CatalogServiceImpl.class);

    /**
    * <p>Internal method used to validate a new offering before it is added to the database.
    * @param parentOfferingObj
    *	Parent Offering Object - retrieved from a parent ID
    * @param parentID
    *	Identifier of the parent folder
    * @param loggedInUsrObj
    *	The logged in user
    * @param availableDate
    *            A date as a String in US format MM/dd/yyyy (ex: 11/1/2009 = November 1st, 2009), it signifies the available to buy date of an offering.
    * @param unAvailableDate
    *            A date as a String in US format MM/dd/yyyy (ex: 11/1/2009 = November 1st, 2009), it signifies the terminate date of an offering.
    * @param cancelledDate
    *            A date as a String in US format MM/dd/yyyy (ex: 11/1/2009 = November 1st, 2009), it signifies the cancel date of an offering.
    * @param version
    *           Version of the offering
    **/
    private void validateNewOffering(Offerings parentOfferingObj, int parentID,  LoggedInUser loggedInUsrObj, String availableDate, String unAvailableDate, String cancelledDate, String version) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, InvalidFormatException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, Exception
    {
        //See if the specified folder exists
        if (parentOfferingObj==null)
            throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Parent Folder ID, "+parentID+", not found.");

        //Should not be possible to add a Offering to an offering. ParentOffering should be a folder.
        if (parentOfferingObj.isLeaf())
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Parent Folder ID, "+parentID+", cannot be an offering. This value has to be Business Unit Root Catalog ID, Folder or -1. "
                    + "If this value is -1, it is considered to be Root Catalog ID of the Logged in User");

         // A parent in a system state cannot receive new offerings. This check runs after the null
         // and leaf checks, so the parent is known to be an existing folder.
         if (parentOfferingObj.isSystemState(parentOfferingObj.getStatus()))
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Cannot add offering as its parent folder with ID "+parentID+" is a system object");
        //Verify Logged In User's ability to access the domain id for which offering is being created
        String pofferdomain = parentOfferingObj.getDomain();
        // Access is checked against the parent's business unit, since the new offering belongs to
        // that unit.
        if (!loggedInUsrObj.hasDomainAccess(pofferdomain))
            throw new ContentAccessDeniedException("Logged In User, "+loggedInUsrObj+", does not have access to business unit:"+pofferdomain);


        //Validate Dates
        if (!Util.isEmpty(availableDate))  //Available Date
            {
                // Format is validated before parsing, so CADate only ever receives a string that
                // already matches MM/dd/yyyy.
                if (!Util.validDate(availableDate, "MM/dd/yyyy"))
                     throw new InvalidFormatException("Invalid Available Date - "+availableDate+". Date must be a valid date and in the following format - " +"MM/dd/yyyy");

                //Available date should be greater than or equal to created date (today's date for new offerings)
                CADate caDateAvailable = new CADate(availableDate, "MM/dd/yyyy", getTimeZone());
                // For a new offering the creation date is today, converted into the caller's time
                // zone. An available date equal to today passes, because only a negative
                // comparison is rejected.
                Date dateCreated = Util.getTodayAsGMT();
                CADate caDateCreated = CADate.convert(dateCreated, getTimeZone());
                if (caDateAvailable.compareTo(caDateCreated, false) < 0) {
                    throw new InvalidFormatException("Invalid Available Date - "+availableDate+". The available date must not be earlier than the created date. By default, the created date for a new offering is set to today's date.");
                 }
            }

            // The unavailable and cancelled dates are checked only for format. Neither is compared
            // with the available date or with today.
            if (!Util.isEmpty(unAvailableDate))  //Un-Available Date
            {
                if (!Util.validDate(unAvailableDate, "MM/dd/yyyy"))
                     throw new InvalidFormatException("Invalid Unavailable Date - "+unAvailableDate+". Date must be a valid date and in the following format - " +"MM/dd/yyyy");
            }

            if (!Util.isEmpty(cancelledDate))  //Cancelled Date
            {
                if (!Util.validDate(cancelledDate, "MM/dd/yyyy"))
                     throw new InvalidFormatException("Invalid Cancelled Date - "+cancelledDate+". Date must be a valid date and in the following format - " +"MM/dd/yyyy");
            }

            // A null or empty version skips all version rules.
            if (!Util.isEmpty(version)) {
                // The length is checked before the "CA" prefix is considered, so the prefix counts
                // toward the 8 characters. "CA123456" is allowed; "CA1234567" is rejected.
                if (version.length() > 8)
                    throw new InvalidFormatException("Maximum Length of Version field is 8 characters.");

                // The whole string must match: "CA" followed by at least one digit or period. A
                // bare "CA" falls through to the numeric rules and is rejected there. Prefixed
                // versions skip the 1000 minimum entirely.
                if (version.matches("CA[0-9\\.]+")) {
                    // Allow "CA" versions for out-of-the-box content
                    log.debug("INFO: Version " + version + " prepended by 'CA' is reserved only for out of the box CA catalog content");
                    // This reassigns only the local parameter. Validation of a "CA" version ends
                    // here with no further checks on the remaining digits.
                    version = version.substring(2);
                } else {
                    // Outside the "CA" case, only digits and periods are allowed, for example
                    // "1000.2.1". Letters or other separators are rejected.
                    if (!version.matches("[0-9\\.]+$"))
                        throw new InvalidFormatException("Version "+version+" is invalid. Version may only contain numbers or period characters.");
                    // The major part is the text before the first period, or the whole string if
                    // there is none. For "1200.5.3" it is "1200".
                    int indexOfVersion = version.indexOf(".");
                    String majorVersion = null;
                    if (indexOfVersion == -1) {
                        majorVersion = version;
                    } else {
                        majorVersion = version.substring(0, version.indexOf("."));
                    }
                    // The major part must have at least four digits and no leading zero, so it is
                    // 1000 or more. "1000.3" and "2500" pass, while "999" and "0999" fail. A
                    // version that starts with a period yields an empty major part, which also
                    // fails.
                    if (!majorVersion.matches("[1-9][0-9]{3,}"))
                        throw new InvalidFormatException("Version "+version+" is invalid. Numbers 0-999 are reserved, the version number must be greater then 999.");
                }
            }
    }

   /**
    * <p>Edits a folder used by the content publisher to group offerings inside.</p>
    * <p> This method allows the caller to change the following members of a folder -</p>
    * <ul>
    * <li>folderName : Name of the folder.</li>
    * <li>availableDate: Available to buy date of the folder.</li>
    * <li>unavailableDate: Terminate date of the folder.</li>
    * <li>description: Text Description of the folder</li>
    * <li>InfoLink: Information Link associated with the folder, usually points to a URL</li>
    * <li>ImageFile: Image associated with the folder used when browsing through a catalog.</li>
    * <li>code: Product Code of the folder</li>
    * <li>version, sortType, sortNumber, sortOrder</li>
    * </ul>
    * @param sessionID
    *            The session id of the currently logged in user
      * @param folderID
      *            Identifier for the folder
    * @param folderName
    *            Name of the folder.
    * @param availableDate
    *            Available Date of the folder
    * @param unavailableDate
    *            Un-Available Date of the folder
    * @param description
    *            Description of the folder
    * @param infoLink
    *            URL Link related to the folder
      * @param imageFile
      *            Name of the asset image to be used for the folder.
    * @param code
    *            Product code of the Folder
      * @param version
      *            Version of the folder.
      * @param sortType
      *            Sort order type.
      * @param sortNumber
      *            Sort order number.
      * @param sortOrder
      *            Sort order.
      * @return Offering
      *            Returns a hierarchical structure representing the resulting folder.
      * @throws ContentAccessDeniedException
      *            If logged in user is not allowed to access the method, or the item is not a folder.
      * @throws ItemNotFoundException
      *            If the folder does not exist.
      * @throws WebServiceException
      *            If some other error occurs during processing.
      * @throws InvalidFormatException
      *            If Invalid dates or versions are passed
      * @throws PropertyNotSetException
      * @throws RemoteException
      */
    public Offering editFolder(String sessionID, int folderID, String folderName, String availableDate,
             String unavailableDate, String description, String infoLink, String imageFile,
              String code, String version, int sortType, int sortNumber, int sortOrder)throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException,  InvalidFormatException
    {
        // The session check runs outside the try block, so its failure is thrown directly without
        // reaching the rollback handler.
        if (!super.validateSession(sessionID))
            throw new ContentAccessDeniedException("Session violation");

        //Get the Logged in User information to pass it to API
        LoggedInUser loggedInUsrObj = getUserObj();
        // db stays null until a connection is obtained, which lets the catch block skip the
        // rollback when no connection exists.
        IDataSource db = null;

        try {
             //Only service provider administrators, super tenant administrators or service managers can access this method
            if (! loggedInUsrObj.isPowerAdmin())
                  throw new ContentAccessDeniedException("Access to this method is only allowed for Service Provider Administrator (spadministrator), Super Tenant Administrator(stadministrator) or Service Manager(servicemanager)");
        db = BillingManager.getBillingDB("");
        //See if the specified folder exists
          Offerings offeringObj = ServiceOfferingHelper.getOffering(folderID);
          // The lookup returns null for an unknown ID, which is reported as ItemNotFoundException
          // rather than wrapped.
          if (offeringObj==null)
            throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Folder ID, "+folderID+", not found.");

        //Verify the offering to be edited is indeed a folder
        if (offeringObj.isLeaf())
            throw new ContentAccessDeniedException("Folder ID, "+folderID+", is an offering. You cannot use editFolder to edit offering values. Use editOffering to edit its values.");

          //Verify Logged In User's ability to access the domain id of this offering
        String offerdomain = offeringObj.getDomain();
        // Business-unit access is checked before any input is validated, so a user without access
        // never gets date or version errors.
        if (!loggedInUsrObj.hasDomainAccess(offerdomain))
            throw new ContentAccessDeniedException("Logged In User, "+loggedInUsrObj+", does not have access to business unit:"+offerdomain);

        //Validate Dates
        if (!Util.isEmpty(availableDate))  //Available Date
            {
                if (!Util.validDate(availableDate, "MM/dd/yyyy"))
                     throw new InvalidFormatException("Invalid Available Date - "+availableDate+". Date must be a valid date and in the following format - " +"MM/dd/yyyy");

                //Available should be greater than or equal to created date
                CADate caDateAvailable = new CADate(availableDate, "MM/dd/yyyy", getTimeZone());
                // The available date is compared with the folder's stored creation date, not with
                // today. An existing folder may therefore keep an available date in the past, as
                // long as it is not before its creation.
                Date dateCreated = offeringObj.getCreated();
                CADate caDateCreated = CADate.convert(dateCreated, getTimeZone());

          if (caDateAvailable.compareTo(caDateCreated, false) < 0) {
                    throw new InvalidFormatException("Invalid Available Date - "+availableDate+". The available date must not be earlier than the created date.");
                 }
            }

            if (!Util.isEmpty(unavailableDate))  //Un-Available Date
            {
                if (!Util.validDate(unavailableDate, "MM/dd/yyyy"))
                     throw new InvalidFormatException("Invalid Unavailable Date - "+unavailableDate+". Date must be a valid date and in the following format - " +"MM/dd/yyyy");
            }
        //If the status is in SYSTEM state, then the caller cannot edit it's information
        if (offeringObj.isSystemState(offeringObj.getStatus()))
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Cannot edit folder with ID "+folderID+" as it is a system object");

            // validate and normalize the version string
            if (!Util.isEmpty(version)) {
              // The whole string must be "CA" followed by at least one digit or period. Here,
              // unlike in validateNewOffering, no length limit is checked first.
              if (version.matches("CA[0-9\\.]+")) {
					// Allow "CA" versions for out-of-the-box content
					log.debug("INFO: Version " + version + " prepended by 'CA' is reserved only for out of the box CA catalog content");
					// Only here is the stripped version kept, since it is later passed to
					// updateOffering. For example "CA1.2" is stored as "1.2". Because the prefix
					// branch skips the checks below, a major part under 1000 is accepted when it
					// carries "CA".
					version = version.substring(2);
				} else {
			        if (!version.matches("[0-9\\.]+$"))
			            throw new InvalidFormatException("Version "+version+" is invalid. Version may only contain numbers or period characters.");
			        int indexOfVersion = version.indexOf(".");
			        String majorVersion = null;
			        if (indexOfVersion == -1) {
			            majorVersion = version;
			        } else {
			            majorVersion = version.substring(0, version.indexOf("."));
			        }
			        // The major part must have at least four digits and no leading zero, so it is
			        // 1000 or more. "1000.2" passes, while "999.5", "0100" and "" (from "." or
			        // ".5") fail. Only the text before the first period is checked, so "1000..7"
			        // passes.
			        if (!majorVersion.matches("[1-9][0-9]{3,}"))
			            throw new InvalidFormatException("Version "+version+" is invalid. Numbers 0-999 are reserved, the version number must be greater then 999.");
				}
            }

            //Before proceeding make a copy of the inherited offering records, so that the members of all rate plans under this folder
            //inherit values from the updated folder record. A call to updateInheritedOfferings will then modify the
            //members of those rate plans
            Iterator iterOfferingObj = offeringObj.queryOneLevelAllInheritedOfferings();
          // This commits before any update is made, so a later rollback in the catch block undoes
          // only the update, save and propagation steps. The inherited records are read here,
          // before updateOffering, so they reflect the folder as it was before this edit.
          db.commit();

        //Edit the offering
          int offeringType = -1;
          int selectionType= -1;
          int approvalLevel = -1;
          int approvalProcess = -1;
          int statusOnApproval =-1;
          int showSubfolderInBrowseCatalog = -1;

                offeringObj.updateOffering(loggedInUsrObj, folderName,   availableDate, unavailableDate,
                    null, description, infoLink, selectionType, imageFile, code,
                    approvalLevel, approvalProcess, version, sortType, sortNumber, sortOrder, offeringType, statusOnApproval, showSubfolderInBrowseCatalog);
                // The record is saved before updateInheritedOfferings runs, so the propagation
                // works from the updated values. Both steps then share the commit below.
                offeringObj.save();
            //Update the corresponding inherited offerings of rate plans
            if (iterOfferingObj!=null)
                  offeringObj.updateInheritedOfferings(iterOfferingObj);
               // The update and its propagation to inherited offerings are committed together. The
               // dependency removal below has its own commit, so if it fails, the rollback in the
               // catch undoes only that step. The edited folder stays saved even though the caller
               // receives a WebServiceException.
               db.commit();

               // Dependencies are deleted only when the status, read after the update and save,
               // equals 4.
               if (offeringObj.getStatus() == 4) {
                  Dependency.deleteDependencyForOffering(offeringObj.getOfferingID());
                  db.commit();
               }

          // Conversion happens after all commits, so a failure here reports an error while the
          // edit is already saved.
          return new OfferingTransformer().convertToOfferingBean(offeringObj);

        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFndEx) {
            throw itemNotFndEx;
        } catch (InvalidFormatException invalidFormatEx) {
            throw invalidFormatEx;
        } catch (ContentAccessDeniedException contentAccessDeniedEx) {
            throw contentAccessDeniedEx;
        } catch (Exception ex) {
         // db remains null if the failure occurred before getBillingDB returned, so the rollback
         // is guarded. A rollback here undoes only work done since the last commit.
         if (db != null)
				db.rollback();
         // The full exception is logged here; the caller receives only its message inside a
         // WebServiceException.
         log.error("SOAPBCS040", ex);
         throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred editing folder - "+ex.getMessage());
        }
      }

   /**
    * <p>Edits a offering used by the content publisher. </p>
    * @param sessionID
    *            The session id of the currently logged in user
    * @param offeringID
    *            Identifier for the offering
    * @param offeringName
    *            Name of the offering.
    * @param availableDate
    *            Available Date of the Offering
    * @param unavailableDate
    *            Un-Available Date of the Offering
    * @param cancelledDate
    *            Cancellation date of the offering.
    * @param description
    *            Description of the Offering
    * @param infoLink
    *            URL Link related to the Offering
    * @param selectionType
    *            Offering purchase type.
      * @param imageFile
      *            Name of the asset image to be used for the offering.
    * @param code
    *            Product code of the Offering
      * @param approvalProcess
      *            Defines the process flow of required approvals.
    * @param approvalLevel
    *            Defines the number of levels of approval.
      * @param version
      *            Version of the offering.
      * @param sortType
      *            Sort order type.
      * @param sortNumber
      *            Sort order number.
      * @param sortOrder
      *            Sort order.
    * @param statusOnApproval
    *            Status assigned to an order for this offering on approval.
      * @return Offering
      *            Returns a hierarchical structure representing the resulting offering.
      * @throws ContentAccessDeniedException
      *            If logged in user is not allowed to access the method, or the item is not an offering.
      * @throws ItemNotFoundException
      *            If the offering does not exist.
      * @throws WebServiceException
      *            If some other error occurs during processing.
      * @throws InvalidFormatException
      *            If Invalid dates are passed
      * @throws PropertyNotSetException
      * @throws RemoteException
      */
     public Offering editOffering(String sessionID, int offeringID, String offeringName, String availableDate,
             String unavailableDate, String cancelledDate, String description, String infoLink, int selectionType, String imageFile,
              String code, int approvalProcess, int approvalLevel, String version,  int sortType, int sortNumber, int sortOrder, int statusOnApproval)throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException,  InvalidFormatException
    {
        if (!super.validateSession(sessionID))
            throw new ContentAccessDeniedException("Session violation");

        //Get the Logged in User information to pass it to API
        LoggedInUser loggedInUsrObj = getUserObj();
        IDataSource db = null;

        try {
              //Only service provider administrators, super tenant administrators or service managers can access this method
              if (! loggedInUsrObj.isPowerAdmin())
                    throw new ContentAccessDeniedException("Access to this method is only allowed for Service Provider Administrator (spadministrator), Super Tenant Administrator(stadministrator) or Service Manager(servicemanager)");
               db = BillingManager.getBillingDB("");
               //See if the specified offering exists
               Offerings offeringObj = ServiceOfferingHelper.getOffering(offeringID);
               if (offeringObj==null)
                  throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Offering ID, "+offeringID+", not found.");

            //Verify the object to be edited is indeed an offering
            if (!offeringObj.isLeaf())
            {
                // Roots and plain folders are both rejected; isRoot only selects the message.
                if (offeringObj.isRoot())
                    throw new ContentAccessDeniedException("Offering ID, "+offeringID+", is a catalog root offering. This is a system offering it cannot be edited.");
                else
                     throw new ContentAccessDeniedException("Offering ID, "+offeringID+", is a folder. You cannot use editOffering to edit folder values. Use editFolder to edit its values.");
            }

                // Validation runs before the inherited-offering query and before any commit.
                validateExistingOffering(offeringObj, offeringID,  loggedInUsrObj,  availableDate,
                 unavailableDate,  cancelledDate,  version);

           //Before proceeding make a copy of the inherited offering records, so that the members of all rate plans under this offering
            //inherit values from the updated offering record. A call to updateInheritedOfferings will then modify the
            //members of those rate plans
            Iterator iterOfferingObj = offeringObj.queryOneLevelAllInheritedOfferings();
          // This commits before any change, so the rollback in the catch covers only the update
          // and propagation steps.
          db.commit();

            //Edit the offering
            int offeringType = -1;
            int showSubfolderInBrowseCatalog = -1;


            // For offerings in a system state, every value except the three dates is re-read from
            // the stored record. Caller-supplied name, description, codes, approval and sort
            // values are ignored without any error.
            if (offeringObj.isSystemState( offeringObj.getStatus())) {
                //System offerings keep their current values; only the dates are changed
                offeringObj.updateOffering(loggedInUsrObj, offeringObj.getOfferingName(),
                                           availableDate, unavailableDate, cancelledDate,
                                           offeringObj.getDescription(), offeringObj.getInfoLink(),
                                           offeringObj.getSelectionType(), offeringObj.getImageFile(),
                                           offeringObj.getCode(), offeringObj.getApprovalLevel(),
                                           offeringObj.getApprovalProcess(), offeringObj.getVersion(),
                                           offeringObj.getSortOrderType(), offeringObj.getSortOrderNumber(),
                                           offeringObj.getSortOrder(), offeringObj.getType(),
                                           offeringObj.getDefaultOnApprovalStatus(), showSubfolderInBrowseCatalog);
            } else {
                offeringObj.updateOffering(loggedInUsrObj, offeringName, availableDate, unavailableDate, cancelledDate, description,
                                            infoLink, selectionType, imageFile, code, approvalLevel, approvalProcess, version, sortType, sortNumber, sortOrder, offeringType,
                   statusOnApproval, showSubfolderInBrowseCatalog);
            }

            offeringObj.save();
            //Update the corresponding inherited offerings of rate plans
            if (iterOfferingObj!=null)
                  offeringObj.updateInheritedOfferings(iterOfferingObj);
            // The update and propagation are committed together. Dependency removal below has its
            // own commit.
            db.commit();

                 // Dependencies are deleted only when the status after the update equals 4.
                 if (offeringObj.getStatus() == 4) {
                  Dependency.deleteDependencyForOffering(offeringObj.getOfferingID());
                  db.commit();
               }

         return new OfferingTransformer().convertToOfferingBean(offeringObj);

        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFndEx) {
            throw itemNotFndEx;
        } catch (InvalidFormatException invalidFormatEx) {
            throw invalidFormatEx;
        } catch (ContentAccessDeniedException contentAccessDeniedEx) {
            throw contentAccessDeniedEx;
        } catch (Exception ex) {
         if (db != null)
				db.rollback();
         log.error("SOAPBCS040", ex);
         throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred editing offering - "+ex.getMessage());
        }
      }

    /**
     * <p>Updates an offering by copying values of the attributes of the specified
     * Offering structure.
     * <p>It updates the following properties: (other properties of the
     * offering continue to be unchanged even if some different values are specified
     * in the offering structure.</p>

     * <ul>
     * <li>Offering Name.</li>
     * <li>Available Date</li>
     * <li>Unavailable Date</li>
     * <li>Cancelled Date</li>
     * <li>Description</li>
     * <li>Information Link</li>
     * <li>Selection Type</li>
     * <li>Image File</li>
     * <li>Product Code</li>
     * <li>Approval Level</li>
     * <li>Approval Process</li>
     * <li>Version</li>
     * <li>Sort Order Type</li>
     * <li>Sort Order No</li>
     * <li>Sort Order</li>
     * <li>Status On Approval</li>
     * <li>Overview Text</li>
     * <li>Mobile Enabled</li>
     * <li>Rate Plan Header Display</li>
     * </ul>

     * @param sessionID
     *            The session id of the currently logged in user
     * @param offeringBean
     *           Offering structure containing the required field values, as well
     *           as specifying the offering ID of the existing offering that
     *           needs to be updated.
     * @return Offering
     *            Returns a hierarchical structure representing the resulting offering.
     * @throws ContentAccessDeniedException
     *            If logged in user is not allowed to access the method, or the item is not an offering.
     * @throws ItemNotFoundException
     *            If the offering does not exist.
     * @throws WebServiceException
     *            If some other error occurs during processing.
     * @throws InvalidFormatException
     *            If Invalid dates are passed
     * @throws PropertyNotSetException
     * @throws RemoteException
     */
      public Offering updateOffering(String sessionID, Offering offeringBean)throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException,  InvalidFormatException
    {
        if (!super.validateSession(sessionID))
            throw new ContentAccessDeniedException("Session violation");

        //Get the Logged in User information to pass it to API
        LoggedInUser loggedInUsrObj = getUserObj();
        IDataSource db = null;

        try {
              //Only service provider administrators, super tenant administrators or service managers can access this method
              if (! loggedInUsrObj.isPowerAdmin())
                    throw new ContentAccessDeniedException("Access to this method is only allowed for Service Provider Administrator (spadministrator), Super Tenant Administrator(stadministrator) or Service Manager(servicemanager)");

              // A null offeringBean fails here inside the try block. It surfaces as a
              // WebServiceException, and because db is still null, no rollback is attempted.
              int offeringID = offeringBean.getOfferingID(); //Use the identifier to locate the corresponding record in the database.
        String availableDate = offeringBean.getAvailableDate();
        String unAvailableDate = offeringBean.getUnAvailableDate();
        String cancelledDate = offeringBean.getCancelledDate();
        String version = offeringBean.getVersion();

        //The values below will be updated by copying member values from the "transient" passed offering object
        String offeringName = offeringBean.getOfferingName();
        String description = offeringBean.getDescription();
        String infoLink = offeringBean.getInfoLink();
        int selectionType = offeringBean.getSelectionType();
        String imagefile = offeringBean.getImageFile();
        String productcode = offeringBean.getCode();

        int approvalLevel = offeringBean.getApprovalLevel();
        int approvalProcess = offeringBean.getApprovalProcess();
        int sortType =  offeringBean.getSortOrderType();
        int sortNumber = offeringBean.getSortOrderNo();
        int sortOrder = offeringBean.getSortOrder();
        int statusOnApproval = offeringBean.getStatusOnApproval();

              db = BillingManager.getBillingDB("");
              //See if the specified offering exists
              Offerings offeringObj = ServiceOfferingHelper.getOffering(offeringID);
              if (offeringObj==null)
                  throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Offering ID, "+offeringID+", not found.");

            //Verify the object to be edited is indeed an offering
            if (!offeringObj.isLeaf())
            {
                 if (offeringObj.isRoot())
                    throw new ContentAccessDeniedException("Offering ID, "+offeringID+", is a catalog root offering. This is a system offering it cannot be edited.");
                else
                    throw new ContentAccessDeniedException("Offering ID, "+offeringID+", is a folder. You cannot use editOffering to edit folder values. Use editFolder to edit its values.");
            }

                validateExistingOffering(offeringObj, offeringID,  loggedInUsrObj,  availableDate,
                 unAvailableDate,  cancelledDate,  version);

           //Before proceeding make a copy of the inherited offering records, so that the members of all rate plans under this offering
            //inherit values from the updated offering record. A call to updateInheritedOfferings will then modify the
            //members of those rate plans
            Iterator<Offerings> iterOfferingObj = offeringObj.queryOneLevelAllInheritedOfferings();
          // This commits before the update so that a later rollback undoes only the update, save
          // and propagation steps. The inherited records were read before updateOffering changed
          // the offering.
          db.commit();

            //Edit the offering
            int offeringType = -1;
            int showSubfolderInBrowseCatalog = -1;

            offeringObj.updateOffering(loggedInUsrObj, offeringName, availableDate, unAvailableDate, cancelledDate, description,
                                        infoLink, selectionType, imagefile, productcode, approvalLevel, approvalProcess, version, sortType, sortNumber,
                sortOrder, offeringType, statusOnApproval, showSubfolderInBrowseCatalog);

            // These three values are not part of updateOffering. They are set afterwards but
            // before save, so they are persisted by the same save and commit. They are applied
            // regardless of the offering's status.
            offeringObj.setOverviewText(offeringBean.getOverviewText());
            offeringObj.setMobileEnabled(offeringBean.getIsMobileEnabled());
            offeringObj.setrateplanheaderdisplay(offeringBean.getrateplanheaderdisplay());

            offeringObj.save();
            //Update the corresponding inherited offerings of rate plans
            if (iterOfferingObj!=null)
                  offeringObj.updateInheritedOfferings(iterOfferingObj);
           // The update, the three extra fields and the propagation are committed together. The
           // dependency removal that follows is committed separately.
           db.commit();
          // Dependencies are removed only when the status after the update equals 4.
          if (offeringObj.getStatus() == 4) {
            Dependency.deleteDependencyForOffering(offeringObj.getOfferingID());
            db.commit();
         }

            //Return the object form of the updated offering
         return new OfferingTransformer().convertToOfferingBean(offeringObj);

        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFndEx) {
            throw itemNotFndEx;
        } catch (InvalidFormatException invalidFormatEx) {
            throw invalidFormatEx;
        } catch (ContentAccessDeniedException contentAccessDeniedEx) {
            throw contentAccessDeniedEx;
        } catch (Exception ex) {
         if (db != null)
				db.rollback();
         log.error("SOAPBCS040", ex);
         throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred editing offering - "+ex.getMessage());
        }
     }
}
