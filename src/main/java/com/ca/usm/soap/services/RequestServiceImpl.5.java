package com.ca.usm.soap.services;
import com.ca.usm.asset.Asset;
import com.ca.usm.asset.FolderAsset;
import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.Notes;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.soap.axisInterfaces.Attachment;
import com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException;
import com.ca.usm.soap.axisInterfaces.InvalidFormatException;
import com.ca.usm.soap.axisInterfaces.Note;
import com.ca.usm.soap.axisInterfaces.PropertyNotSetException;
import com.ca.usm.soap.axisInterfaces.Request;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.util.Util;
import java.rmi.RemoteException;
import java.util.Vector;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Web service operations on requests, among them the management of request attachments and notes.
 */
public class RequestServiceImpl extends CWebService {

    /* This is the instance of Log which will be used for logging errors */
    private final static Log log = LogFactory.getLog(RequestServiceImpl.class);

    /**
     * This method will return all request level attachments associated with the request. This API
     * will return only request level parent attachments and exclude
     * any parent attachment uploaded from request item level.
     *
     * @param sessionID
     * @param requestID
     * @return An array of Attachment objects
     * @throws com.ca.usm.soap.axisInterfaces.WebServiceException
     * @throws ContentAccessDeniedException
     * @throws com.ca.usm.soap.axisInterfaces.ItemNotFoundException
     * @throws RemoteException
     * @throws PropertyNotSetException
     * @throws InvalidFormatException
     */
    public Attachment[] getRequestLevelAttachments(String sessionID, int requestID) throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, java.rmi.RemoteException, PropertyNotSetException, InvalidFormatException {
        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }
        CommonDB commonDB = null;
        Vector<Attachment> requestLevelAttachments = new Vector<Attachment>();

        try {
            //Retrieve all request attachments
            Attachment[] allRequestAttachments = getRequestAttachments(sessionID, requestID);

            int attachmentsSize = allRequestAttachments.length;

            //Loop through all attachments and filter only request level attachments
            for (int i = 0; i < attachmentsSize; i++) {
                Attachment attachment = allRequestAttachments[i];

                //add to the list if subscription id is less than or equal to 0
                if (attachment.getSubscriptionID() <= 0) {
                    requestLevelAttachments.add(attachment);
                }
            }

            // Convert the attachment list to array
            Attachment[] attachments = new Attachment[requestLevelAttachments.size()];
            return requestLevelAttachments.toArray(attachments);

        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
            throw itemNotFoundEx;

        } catch (Exception ex) {
            log.error("SOAPREQ010", ex);
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in getRequestLevelAttachments.");

        } finally {
            if (commonDB != null) {
                CommonDB.freeDB();
            }
        }
    }

    /**
     * Edit the Attachment Details
     *
     * @param sessionID             - The SessionID of the current session
     * @param requestID             - The Request  ID for which the attachment to be edited
     * @param attachmentID          - The Id of the Attachment to edited
     * @param attachmentName        - The name of the attachment to be renamed
     * @param attachmentDescription - The description of the attachment to be changed
     * @throws com.ca.usm.soap.axisInterfaces.WebServiceException
     * @throws ContentAccessDeniedException
     * @throws com.ca.usm.soap.axisInterfaces.ItemNotFoundException
     * @throws RemoteException
     * @throws PropertyNotSetException
     * @throws InvalidFormatException
     */
    public void editRequestAttachmentDetails(String sessionID, int requestID, String attachmentID, String attachmentName, String attachmentDescription) throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, java.rmi.RemoteException, PropertyNotSetException, InvalidFormatException {
        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }
        BillingDB billingDB = null;
        CommonDB commonDB = null;
        Asset attachmentObj = null;
        if (attachmentName != null && !attachmentName.trim().equalsIgnoreCase("")) {
            try {
                billingDB = BillingDB.getBillingDB();
                commonDB = CommonDB.getDB();
                LoggedInUser loggedInUsrObj = getUserObj();
                com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);

                // Checking the Request Id
                if (reqObj == null) {
                    throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(" Request " + requestID + " does not exists, Please reverify the Request ID");
                }

                // Check whether user accssiable to that request
                if (reqObj != null && !loggedInUsrObj.hasAccessToRequest(reqObj)) {
                    throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(" User " + loggedInUsrObj.getUserID() + " does not have premission to edit the Attachement");
                }

                attachmentObj = FolderAsset.getAsset(attachmentID, loggedInUsrObj);

                // Check for the attachment existence
                if (attachmentObj == null) {
                    throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(" Attachement Not found Please verify the attachment id once again");
                }

                // Check the user have modify privilege or not
                if (!attachmentObj.canModify(loggedInUsrObj)) {
                    throw new ContentAccessDeniedException(" User " + loggedInUsrObj.getUserID() + " Cannot Modify the Attachement");
                }

                // Comparing the RequestID with the Attachement Object ID
                if (attachmentObj.getObjectID() != requestID) {
                    throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(" Attachement  does not belongs this request ");
                }

                String assetName = attachmentObj.getName();

                // Keep the stored name prefix up to "!_" and replace the rest with the new name
                if (attachmentName != null) {
                    assetName = assetName.substring(0, assetName.lastIndexOf("!_") + 2) + attachmentName;

                    if (!attachmentObj.renameTo(loggedInUsrObj, assetName)) {
                        throw new ContentAccessDeniedException("Could not rename Document.");
                    }
                    attachmentObj.setName(assetName);
                }
                // Setting the description                
                attachmentObj.setDescription(attachmentDescription);
                attachmentObj.save();
            } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
                throw itemNotFoundEx;
            } catch (InvalidFormatException invalidFormatEx) {
                throw invalidFormatEx;
            } catch (Exception ex) {
                log.error("SOAPREQ010", ex);
                if (billingDB != null) {
                    billingDB.rollback();
                }
                if (commonDB != null) {
                    commonDB.rollback();
                }
                throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in editRequestAttachmentDetails.");

            } finally {
                if (billingDB != null) {
                    BillingDB.freeDB();
                }
                if (commonDB != null) {
                    CommonDB.freeDB();
                }
            }
        } else {
            throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Please enter the Attachment Name ");
        }
    }

    /**
     * Remove an attachment from the Request
     *
     * @param sessionID    - The SessionID of the current session
     * @param attachmentID - The Id of the attacment to deleted
     * @param requestID    - The Request ID for which the attachment belongs
     * @throws com.ca.usm.soap.axisInterfaces.WebServiceException
     * @throws ContentAccessDeniedException
     * @throws com.ca.usm.soap.axisInterfaces.ItemNotFoundException
     * @throws RemoteException
     * @throws PropertyNotSetException
     * @throws InvalidFormatException
     */
    public void removeRequestAttachment(String sessionID, int requestID, String attachmentID) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException,
            com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
            java.rmi.RemoteException,
            PropertyNotSetException,
            InvalidFormatException {
        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }

        BillingDB billingDB = null;
        CommonDB commonDB = null;
        Asset attachmentObj = null;

        try {
            billingDB = BillingDB.getBillingDB();
            commonDB = CommonDB.getDB();
            LoggedInUser loggedInUsrObj = getUserObj();
            com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);

            // Checking the Request Id
            if (reqObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(" Request " + requestID + " does not exists, Please reverify the Request ID");
            }

            // Check whether user accssiable to that request
            if (reqObj != null && !loggedInUsrObj.hasAccessToRequest(reqObj)) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(" User " + loggedInUsrObj.getUserID() + " does not have premission to remove the Attachement");
            }

            attachmentObj = FolderAsset.getAsset(attachmentID, loggedInUsrObj);

            // Check for the attachment existence
            if (attachmentObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(" Attachement Not found, Please verify the attachment id once again");
            }

            // Comparing the RequestID with the Attachement Object ID
            if (attachmentObj.getObjectID() != requestID) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException(" Attachement  does not belongs to request, please cross check the request id once again");
            }

            // Check for Delete privilege
            if (!attachmentObj.canDelete(loggedInUsrObj)) {
                throw new com.ca.usm.soap.axisInterfaces.WebServiceException(" User " + loggedInUsrObj.getUserID() + " does not have premission to remove the Attachement");
            }

            // Remove the attachment
            if (reqObj != null) {
                attachmentObj.destroy();
            }

        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
            throw itemNotFoundEx;

        } catch (InvalidFormatException invalidFormatEx) {
            throw invalidFormatEx;
        } catch (Exception ex) {
            log.error("SOAPREQ010", ex);
            if (billingDB != null) {
                billingDB.rollback();
            }
            if (commonDB != null) {
                commonDB.rollback();
            }
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in removeRequestAttachment.");

        } finally {
            if (billingDB != null) {
                BillingDB.freeDB();
            }
            if (commonDB != null) {
                CommonDB.freeDB();
            }
        }
    }

    /**
     * Add a note at the request level. This will be linked to the request and no offerings or request item.
     *
     * @param sessionID the session ID of the current session
     * @param requestID The request ID to add note
     * @param noteText  The text of the note
     * @param noteType  Integer corresponding to the type of note 1 for Normal, 2 for High, 9 for Service Desk comment
     * @throws com.ca.usm.soap.axisInterfaces.WebServiceException
     * @throws ContentAccessDeniedException
     * @throws com.ca.usm.soap.axisInterfaces.ItemNotFoundException
     * @throws RemoteException
     * @throws PropertyNotSetException
     * @throws InvalidFormatException
     */
    public void addRequestNote(String sessionID, int requestID, String noteText, int noteType) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, java.rmi.RemoteException, PropertyNotSetException, InvalidFormatException {
        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }
        BillingDB db = null;
        try {
            if (noteType != 1 &&
                    noteType != 2 &&
                    noteType != 9) {
                throw new InvalidFormatException("noteType can be 1 (Normal) or 2 (High) or 9 (Service Desk comment). Please enter a valid noteType");
            }
            //make sure noteText is not null or empty
            if (Util.isEmpty(noteText)) {
                throw new InvalidFormatException("Note text cannot be empty");
            }
            com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);
            // Checking the Request Id
            if (reqObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request, " + requestID + ", not found");
            }
            db = BillingManager.getBillingDB();
            String reqForAccID = reqObj.getReqForAccountId();
            User usrObj = this.getUserObj();

            // Adding the note 
            Notes.addNote(5,
                    requestID,
                    -1,
                    -1, -1,
                    noteText,
                    noteType,
                    reqForAccID,
                    usrObj,
                    reqObj.getDomain());

            db.commit();
        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
            throw itemNotFoundEx;
        } catch (InvalidFormatException invalidFormatEx) {
            throw invalidFormatEx;
        } catch (Exception ex) {
            log.error("SOAPREQ010", ex);
            if (db != null) {
                db.rollback();
            }
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in add Request Note.");
        } finally {
            if (db != null) {
                BillingDB.freeDB();
            }
        }
    }

    /**
     * Add a note at the requestoffering part of the request. This will be linked to the particular request offering.
     *
     * @param sessionID  the session ID of the current session
     * @param requestID  the request ID of the current Request
     * @param offeringID The offering ID to add note
     * @param groupID    The group ID of the current offering
     * @param noteText   The text of the note
     * @param noteType   Integer corresponding to the type of note 1 for Normal, 2 for High, 9 for Service Desk comment
     * @throws com.ca.usm.soap.axisInterfaces.WebServiceException
     * @throws ContentAccessDeniedException
     * @throws com.ca.usm.soap.axisInterfaces.ItemNotFoundException
     * @throws RemoteException
     * @throws PropertyNotSetException
     * @throws InvalidFormatException
     */
    public void addRequestOfferingNote(String sessionID, int requestID, int offeringID, int groupID, String noteText, int noteType) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, java.rmi.RemoteException, PropertyNotSetException, InvalidFormatException {
        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }
        BillingDB db = null;
        try {
            if (noteType != 1 &&
                    noteType != 2 &&
                    noteType != 9) {
                throw new InvalidFormatException("noteType can be 1 (Normal) or 2 (High) or 9 (Service Desk comment). Please enter a valid noteType");
            }

            com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);
            // Checking the Request Id
            if (reqObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request, " + requestID + ", not found");
            }
            db = BillingManager.getBillingDB();
            String reqForAccID = reqObj.getReqForAccountId();
            User usrObj = this.getUserObj();

            // Checking the validility of the offering
            Offerings offeringObj = ServiceOfferingHelper.getOffering(offeringID);
            if (offeringObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Offering with id=" + offeringID + " does not exist.");
            }

            // Reject offerings whose status marks them as not available
            int offeringStatus = offeringObj.getStatus();
            if (offeringStatus == 4 ||
                    offeringStatus == 2) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Offering with id=" + offeringID + " is not available.");
            }

            // Checking the offering to any one of the group exists in the request
            if (!reqObj.isValidRequestOffering(offeringID, groupID)) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request Offering with offering id=" + offeringID + " and group id=" + groupID + " not found in request," + requestID);
            }

            // Adding the note 
            Notes.addNote(5,
                    requestID,
                    offeringID,
                    -1, groupID,
                    noteText,
                    noteType,
                    reqForAccID,
                    usrObj,
                    reqObj.getDomain());

            db.commit();

        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
            throw itemNotFoundEx;
        } catch (InvalidFormatException invalidFormatEx) {
            throw invalidFormatEx;
        } catch (Exception ex) {
            log.error("SOAPREQ010", ex);
            if (db != null) {
                db.rollback();
            }
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in add Request Offering Note.");
        } finally {
            if (db != null) {
                BillingDB.freeDB();
            }
        }
    }

    /**
     * Add a note at the Request Item Level
     *
     * @param sessionID            The SessionID of the current session
     * @param subscriptionDetailID The Subscription details ID
     * @param noteText             Note Text which has to add
     * @param noteType             Integer corresponding to the type of note 1 for Normal, 2 for High, 9 for Service Desk comment
     * @throws com.ca.usm.soap.axisInterfaces.WebServiceException
     * @throws ContentAccessDeniedException
     * @throws com.ca.usm.soap.axisInterfaces.ItemNotFoundException
     * @throws RemoteException
     * @throws PropertyNotSetException
     * @throws InvalidFormatException
     */
    public void addRequestItemNote(String sessionID, int subscriptionDetailID, String noteText, int noteType) throws
            com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
            java.rmi.RemoteException,
            PropertyNotSetException,
            InvalidFormatException {

        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }
        BillingDB db = null;
        try {
            if (noteType != 1 &&
                    noteType != 2 &&
                    noteType != 9) {
                throw new InvalidFormatException("noteType can be 1 (Normal) or 2 (High) or 9 (Service Desk comment). Please enter a valid noteType");
            }

            SubscriptionDetails sdObj = SubscriptionDetails.getSubscriptionDetails(subscriptionDetailID);
            if (sdObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request Item, " + subscriptionDetailID + ", not found");
            }
            User usrObj = this.getUserObj();

            db = BillingManager.getBillingDB();

            sdObj.addRequestItemNote(usrObj, noteText, noteType);

            db.commit();
        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
            throw itemNotFoundEx;
        } catch (InvalidFormatException invalidFormatEx) {
            throw invalidFormatEx;
        } catch (Exception ex) {
            log.error("SOAPREQ010", ex);
            if (db != null) {
                db.rollback();
            }
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in add Request Item Note.");
        } finally {
            if (db != null) {
                BillingDB.freeDB();
            }
        }
    }

    /**
     * Get the list of attachments to a request
     *
     * @param sessionID the session id of the currently logged in user
     * @param requestID The request for which the attachments are to be listed
     * @return the list of attachments
     * @throws com.ca.usm.soap.axisInterfaces.WebServiceException
     * @throws com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException
     * @throws com.ca.usm.soap.axisInterfaces.ItemNotFoundException
     * @throws java.rmi.RemoteException
     * @throws com.ca.usm.soap.axisInterfaces.PropertyNotSetException
     * @throws com.ca.usm.soap.axisInterfaces.InvalidFormatException
     */
    public Attachment[] getRequestAttachments(String sessionID, int requestID) throws com.ca.usm.soap.axisInterfaces.WebServiceException, com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, java.rmi.RemoteException, com.ca.usm.soap.axisInterfaces.PropertyNotSetException, com.ca.usm.soap.axisInterfaces.InvalidFormatException {
        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }
        BillingDB billingDB = null;
        CommonDB commonDB = null;

        try {
            billingDB = BillingManager.getBillingDB();
            com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);
            billingDB.commit();

            // Checking the Request Id
            if (reqObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request, " + requestID + ", not found");
            }

            LoggedInUser usrObj = this.getUserObj();
            commonDB = CommonDB.getDB();
            FolderAsset root = FolderAsset.getRoot(100, requestID, usrObj, false);
            Vector vAttch = new Vector();
            if (root != null) {
                vAttch = root.getChildren(usrObj);
            }
            commonDB.commit();
            Attachment[] attch = new Attachment[vAttch.size()];
            for (int i = 0; i < vAttch.size(); i++) {
                attch[i] = convertToAttachmentBean((Asset) vAttch.get(i));
            }
            return attch;
        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
            throw itemNotFoundEx;
        } catch (Exception ex) {
            log.error("SOAPREQ010", ex);
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in get Request Attachments.");
        } finally {
            if (billingDB != null) {
                BillingDB.freeDB();
            }
            if (commonDB != null) {
                CommonDB.freeDB();
            }
        }
    }

    /**
     * Get a list of all the notes added to this request
     *
     * @param sessionID the session ID of the current user
     * @param requestID the request ID for which the notes are to be retrieved
     * @return the list of all the notes added to the request
     * @throws com.ca.usm.soap.axisInterfaces.WebServiceException
     * @throws com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException
     * @throws com.ca.usm.soap.axisInterfaces.ItemNotFoundException
     * @throws java.rmi.RemoteException
     * @throws com.ca.usm.soap.axisInterfaces.PropertyNotSetException
     * @throws com.ca.usm.soap.axisInterfaces.InvalidFormatException
     */
    public Note[] getRequestNotes(String sessionID, int requestID) throws com.ca.usm.soap.axisInterfaces.WebServiceException, com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, java.rmi.RemoteException, com.ca.usm.soap.axisInterfaces.PropertyNotSetException, com.ca.usm.soap.axisInterfaces.InvalidFormatException {
        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }
        BillingDB db = null;
        try {
            com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);
            // Checking the Request Id
            if (reqObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request, " + requestID + ", not found");
            }

            db = BillingManager.getBillingDB();
            Vector vNotes = Notes.getNotes(5, requestID, -999, -999, -999);
            db.commit();
            Note[] notes = new Note[vNotes.size()];
            for (int i = 0; i < vNotes.size(); i++) {
                notes[i] = convertToNoteBean((Notes) vNotes.get(i));
            }
            return notes;

        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
            throw itemNotFoundEx;

        } catch (Exception ex) {
            log.error("SOAPREQ010", ex);
            if (db != null) {
                db.rollback();
            }
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in get Request Notes.");

        } finally {
            if (db != null) {
                BillingDB.freeDB();
            }
        }
    }

    /**
     * Get a list of notes added to this request that are not associated to any request level purchased items
     *
     * @param sessionID the session ID of the current user
     * @param requestID the request ID for which the notes are to be retrieved
     * @return the list of all notes added to the request that are not associated to any request level purchased items
     * @throws com.ca.usm.soap.axisInterfaces.WebServiceException
     * @throws com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException
     * @throws com.ca.usm.soap.axisInterfaces.ItemNotFoundException
     * @throws java.rmi.RemoteException
     * @throws com.ca.usm.soap.axisInterfaces.PropertyNotSetException
     * @throws com.ca.usm.soap.axisInterfaces.InvalidFormatException
     */
    public Note[] getRequestLevelNotes(String sessionID, int requestID) throws com.ca.usm.soap.axisInterfaces.WebServiceException, com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, java.rmi.RemoteException, com.ca.usm.soap.axisInterfaces.PropertyNotSetException, com.ca.usm.soap.axisInterfaces.InvalidFormatException {
        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }
        BillingDB db = null;
        try {
            com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);
            // Checking the Request Id
            if (reqObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request, " + requestID + ", not found");
            }

            db = BillingManager.getBillingDB();
            Vector vNotes = Notes.getNotes(5, requestID, -999, -1, -999);
            db.commit();
            Note[] notes = new Note[vNotes.size()];
            for (int i = 0; i < vNotes.size(); i++) {
                notes[i] = convertToNoteBean((Notes) vNotes.get(i));
            }
            return notes;

        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
            throw itemNotFoundEx;

        } catch (Exception ex) {
            log.error("SOAPREQ010", ex);
            if (db != null) {
                db.rollback();
            }
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in get Request Level Notes.");

        } finally {
            if (db != null) {
                BillingDB.freeDB();
            }
        }
    }
}
