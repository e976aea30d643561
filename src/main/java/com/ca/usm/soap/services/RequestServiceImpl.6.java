package com.ca.usm.soap.services;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.Notes;
import com.ca.usm.billing.ServiceManager.ObjectWorkflowInstance;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException;
import com.ca.usm.soap.axisInterfaces.InvalidFormatException;
import com.ca.usm.soap.axisInterfaces.Note;
import com.ca.usm.soap.axisInterfaces.PropertyNotSetException;
import com.ca.usm.soap.axisInterfaces.Request;
import com.ca.usm.user.LoggedInUser;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Vector;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RequestServiceImpl extends CWebService {

    private static final Log log = LogFactory
            .getLog(com.ca.usm.soap.services.RequestServiceImpl.class);

    public com.ca.usm.soap.axisInterfaces.Note[] getRequestOfferingNotes(
            java.lang.String sessionID, int requestID, int offeringID,
            int groupID) throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException,
            com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
            java.rmi.RemoteException, PropertyNotSetException,
            InvalidFormatException {

        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }

        BillingDB db = null;
        try {
            com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);

            if (reqObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request, " + requestID + ", not found");
            }

            if (!reqObj.isValidRequestOffering(offeringID, groupID)) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Offering, " + offeringID + ", not found in request, "
                        + requestID);
            }

            db = BillingManager.getBillingDB();

            Vector vNotes = Notes.getNotes(5, requestID,
                    offeringID, -999, groupID);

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

            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                    "Exception occurred in get Request Item Notes.");
        } finally {
            if (db != null) {
                BillingDB.freeDB();
            }
        }
    }

    public com.ca.usm.soap.axisInterfaces.Note[] getRequestItemNotes(
            java.lang.String sessionID, int subscriptionDetailID)
            throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException,
            com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
            java.rmi.RemoteException, PropertyNotSetException,
            InvalidFormatException {

        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }

        BillingDB db = null;
        try {
            SubscriptionDetails sdObj = SubscriptionDetails.getSubscriptionDetails(subscriptionDetailID);
            if (sdObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request Item, " + subscriptionDetailID
                        + ", not found");
            }

            int offeringID = sdObj.getOfferingID();
            int requestID = sdObj.getRequestID();
            int groupID = sdObj.getGroupID();

            db = BillingManager.getBillingDB();

            Vector vNotes = Notes.getNotes(5, requestID,
                    offeringID, subscriptionDetailID, groupID);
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
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                    "Exception occurred in get Request Item Notes.");
        } finally {
            if (db != null) {
                BillingDB.freeDB();
            }
        }

    }

    public void addProcessInstanceToRequestItem(java.lang.String sessionID,
            int requestID, int subscriptionDetailID, java.lang.String processInstanceID)
            throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException,
            com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
            java.rmi.RemoteException, PropertyNotSetException,
            InvalidFormatException {
        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }

        BillingDB db = null;
        try {
            db = BillingManager.getBillingDB();

            com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);
            if (reqObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request, " + requestID + ", not found");
            }

            SubscriptionDetails subDetailObj = SubscriptionDetails.getSubscriptionDetails(subscriptionDetailID);

            if (subDetailObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request Item, " + subscriptionDetailID
                        + ", not found");
            }

            if (requestID != subDetailObj.getRequestID()) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request Item, " + subscriptionDetailID
                        + ", does not belong to Request: " + requestID);
            }

            ObjectWorkflowInstance objWFInst = new ObjectWorkflowInstance(requestID, subscriptionDetailID,
                    2,
                    processInstanceID, 0, 1);

            objWFInst.save();

            db.commit();

        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
            throw itemNotFoundEx;
        } catch (Exception ex) {
            log.error("SOAPREQ010", ex);
            if (db != null) {
                db.rollback();
            }
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                    "Exception occurred in addProcessInstanceToRequestItem.");
        } finally {
            if (db != null) {
                BillingDB.freeDB();
            }
        }
    }

    public void addProcessInstance(java.lang.String sessionID, int requestID,
            int subscriptionDetailID, java.lang.String processInstanceID)
            throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException,
            com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
            java.rmi.RemoteException, PropertyNotSetException,
            InvalidFormatException {

        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }

        RequestServiceImplUtil requestServiceUtil = new RequestServiceImplUtil();
        try {

            requestServiceUtil.addProcessInstance(requestID, subscriptionDetailID, processInstanceID);

        } catch (Exception ex) {
            log.error("SOAPREQ010", ex);
            requestServiceUtil.rollbackTransaction();
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                    "Exception occurred in addProcessInstance:"
                    + com.ca.usm.soap.axisInterfaces.WebServiceException.getCustomMessage(ex));
        }
    }

    public void addProcessInstanceToRequest(java.lang.String sessionID,
            int requestID, java.lang.String processInstanceID)
            throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException,
            com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
            java.rmi.RemoteException, PropertyNotSetException,
            InvalidFormatException {
        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }

        BillingDB db = null;
        try {
            db = BillingManager.getBillingDB();

            com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);
            if (reqObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request " + requestID + " not found");
            }

            ObjectWorkflowInstance objWFInst = new ObjectWorkflowInstance(requestID, -1,
                    3,
                    processInstanceID, 0, 1);

            objWFInst.save();

            db.commit();

        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
            throw itemNotFoundEx;
        } catch (Exception ex) {
            log.error("SOAPREQ011", ex);
            if (db != null) {
                db.rollback();
            }
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                    "Exception occurred in addProcessInstanceToRequest.");
        } finally {
            if (db != null) {
                BillingDB.freeDB();
            }
        }
    }

    public void addProcessInstanceToRequestItemOffering(java.lang.String sessionID, int requestID, int subscriptionDetailID, java.lang.String processInstanceID) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, java.rmi.RemoteException, PropertyNotSetException, InvalidFormatException {
        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }

        BillingDB db = null;
        try {
            db = BillingManager.getBillingDB();

            com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);
            if (reqObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request, " + requestID + ", not found");
            }

            SubscriptionDetails subDetailObj = SubscriptionDetails.getSubscriptionDetails(subscriptionDetailID);

            if (subDetailObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request Item, " + subscriptionDetailID
                        + ", not found");
            }

            if (requestID != subDetailObj.getRequestID()) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request Item, " + subscriptionDetailID
                        + ", does not belong to Request: " + requestID);
            }

            ObjectWorkflowInstance objWFInst = new ObjectWorkflowInstance(requestID, subscriptionDetailID,
                    1,
                    processInstanceID, 0, 1);

            objWFInst.save();

            db.commit();

        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
            throw itemNotFoundEx;
        } catch (Exception ex) {
            log.error("SOAPREQ012", ex);
            if (db != null) {
                db.rollback();
            }
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                    "Exception occurred in addProcessInstanceToRequestItemOffering.");
        } finally {
            if (db != null) {
                BillingDB.freeDB();
            }
        }
    }

    public int getRequestStatus(java.lang.String sessionID, int requestID)
            throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException,
            com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
            java.rmi.RemoteException, PropertyNotSetException,
            InvalidFormatException {

        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }

        if (log.isTraceEnabled()) {
            log.trace("In getRequestStatus...");
            log.trace("requestID=" + requestID);
        }

        BillingDB db = null;
        try {

            db = BillingManager.getBillingDB();

            com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);

            db.commit();


            if (reqObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request, " + requestID + ", not found");
            }

            return reqObj.getStatus();

        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
            throw itemNotFoundEx;
        } catch (Exception ex) {
            log.error("SOAPREQ010", ex);
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                    "Exception occurred in get Request Status.");
        } finally {
            if (db != null) {
                BillingDB.freeDB();
            }
        }
    }

    public int getRequestOfferingStatus(java.lang.String sessionID,
            int requestID, int offeringID, int groupID)
            throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException,
            com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
            java.rmi.RemoteException, PropertyNotSetException,
            InvalidFormatException {

        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }
        if (log.isDebugEnabled()) {
            log.debug("In getRequestOfferingStatus...");
            log.debug("requestID=" + requestID);
            log.debug("offeringID=" + offeringID);
            log.debug("groupID=" + groupID);
        }

        BillingDB db = null;
        try {

            db = BillingManager.getBillingDB();

            com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);

            db.commit();

            if (reqObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request, " + requestID + ", not found");
            }

            boolean isValidReqOffr = reqObj.isValidRequestOffering(offeringID, groupID);

            db.commit();

            if (!isValidReqOffr) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Offering, " + offeringID
                        + ", with group ID, " + groupID
                        + " not found in request, " + requestID);
            }

            int offrStatus = reqObj.getOfferingStatus(offeringID, groupID);

            db.commit();

            return offrStatus;

        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
            throw itemNotFoundEx;
        } catch (Exception ex) {
            log.error("SOAPREQ010", ex);
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                    "Exception occurred in get Request Offering Status.");
        } finally {
            if (db != null) {
                BillingDB.freeDB();
            }
        }
    }

    public int getRequestItemStatus(java.lang.String sessionID, int subscriptionDetailID)
            throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException,
            com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
            java.rmi.RemoteException, PropertyNotSetException,
            InvalidFormatException {

        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }

        if (log.isDebugEnabled()) {
            log.debug("In getRequestItemStatus subscriptionDetailID=" + subscriptionDetailID);
        }
        try {
            SubscriptionDetails sdObj = SubscriptionDetails.getSubscriptionDetails(subscriptionDetailID);
            if (sdObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request Item, " + subscriptionDetailID
                        + ", not found");
            }

            return sdObj.getStatus();

        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
            throw itemNotFoundEx;
        } catch (Exception ex) {
            log.error("SOAPREQ010", ex);
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                    "Exception occurred in get Request Item Status.");
        }
    }

    public void submitRequest(java.lang.String sessionID, int requestID)
            throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException,
            com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
            java.rmi.RemoteException, PropertyNotSetException,
            InvalidFormatException {

        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }

        BillingDB billingDB = null;
        CommonDB commonDB = null;
        try {

            billingDB = BillingManager.getBillingDB();
            commonDB = CommonDB.getDB();

            com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);
            billingDB.commit();

            if (reqObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request, " + requestID + ", not found");
            }

            int reqStatus = reqObj.getStatus();

            LoggedInUser userObj = this.getUserObj();
            String catalogBU = BillingConfig.getCatalogBusinessUnit(userObj.getLoggedInTenant(), true);
            BillingConfig bc = new BillingConfig();
            BillingConfigObject billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "allow_row_level_attachments");
            boolean allowRowLevelAttachments = false;
            if (billCfgObj != null) {
                allowRowLevelAttachments = billCfgObj.getValueAsBoolean();
            }

            if (allowRowLevelAttachments && ((reqStatus >= 100 && reqStatus <= 200) || (reqStatus >= 600 && reqStatus <= 800))) {
                Hashtable<String, String> rateItems = SubscriptionDetails.getRateItemsForWhichAttachmentsAreMandatory(String.valueOf(reqObj.getRequestID()), userObj);
                if (rateItems.size() > 0) {
                    StringBuilder rateItemsText = new StringBuilder();
                    for (String rateItemText : rateItems.values()) {
                        rateItemsText.append(rateItemText + ", ");
                    }
                    throw new Exception("Attachments are mandatory for the service option(s) " + rateItemsText.toString().substring(0, rateItemsText.toString().length() - 2) + ".");
                }
            }

            if ((reqStatus >= 100 && reqStatus <= 200) || (reqStatus >= 600
                    && reqStatus <= 800)) {

                reqObj.submitRequest(userObj);

                billingDB.commit();

                reqObj.startRequestPostSubmitThread(userObj);

            } else {

                throw new ContentAccessDeniedException(
                        "Cannot submit request with status, " + reqStatus
                        + ". Request status must be in Not Submitted(100-199) or Rejected (600-799) range");
            }

        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
            throw itemNotFoundEx;
        } catch (Exception ex) {
            log.error("SOAPREQ010", ex);
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                    "Exception occurred in submit request.");
        } finally {
            if (billingDB != null) {
                BillingDB.freeDB();
            }
            if (commonDB != null) {
                CommonDB.freeDB();
            }

        }
    }

    public void cancelRequest(java.lang.String sessionID, int requestID)
            throws com.ca.usm.soap.axisInterfaces.WebServiceException,
            ContentAccessDeniedException,
            com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
            java.rmi.RemoteException, PropertyNotSetException,
            InvalidFormatException {

        if (!super.validateSession(sessionID)) {
            throw new ContentAccessDeniedException("Session violation");
        }
        BillingDB billingDB = null;
        CommonDB commonDB = null;
        try {
            billingDB = BillingManager.getBillingDB();
            commonDB = CommonDB.getDB();

            LoggedInUser loggedInUsrObj = getUserObj();

            com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);
            billingDB.commit();

            if (reqObj == null) {
                throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request, " + requestID + ", not found");
            }

            int reqStatus = reqObj.getStatus();

            RequestServiceImplUtil requestServiceUtil = new RequestServiceImplUtil();

            if (!requestServiceUtil.validateAccessControl(loggedInUsrObj, reqObj, 4)) {
                throw new ContentAccessDeniedException("Access Denied");
            }

            if (reqStatus != 2) {
                if (!(reqObj.isValidCancellationState(loggedInUsrObj, requestID))) {
                    throw new ContentAccessDeniedException("Access Denied");
                }
            }
            if (reqStatus == 3) {
                throw new ContentAccessDeniedException("Request , " + requestID + ", cannot be cancelled,"
                        + " because the Request is in Pending Cancellation(2) state.");
            }
            if (reqStatus == 4) {
                throw new ContentAccessDeniedException("Request , " + requestID + ", cannot be cancelled,"
                        + " because the Request is already in Cancelled(4) state.");
            }
            if (reqStatus >= 100 && reqStatus < 200) {
                throw new ContentAccessDeniedException("Request , " + requestID + ", cannot be cancelled,"
                        + " because the request status lies in Not Submitted range(100-199).");
            }
            com.ca.usm.billing.ServiceManager.Request.deleteRequestsReference(requestID, this.getUserObj(), this.getUserObj().getLoggedInTenantID(), "request_id = ", true, true);
            
            billingDB.commit();

        } catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
            throw itemNotFoundEx;
        } catch (ContentAccessDeniedException contentAccessDeniedEx) {
            throw contentAccessDeniedEx;
        } catch (Exception ex) {
            if (billingDB != null) {
                billingDB.rollback();
            }
            log.error("SOAPREQ010", ex);
            throw new com.ca.usm.soap.axisInterfaces.WebServiceException(
                    "Exception occurred in cancel request.");
        } finally {
            if (billingDB != null) {
                BillingDB.freeDB();
            }
            if (commonDB != null) {
                CommonDB.freeDB();
            }
        }

    }

}
