package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ContentEngine.CRequest;
import com.ca.usm.common.Account;
import com.ca.usm.common.CommonException;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.datasource.ThreadDbSession;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.integration.reservationmgr.ReservationManagerOperations;
import com.ca.usm.util.Util;

import java.util.Iterator;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Message Listener for Request Queue (Request save and copy).
 */
public class RequestQueueListener implements MessageListener  {
    /** The log. */
    private static final Log     log                    = LogFactory.getLog(RequestQueueListener.class);

    /** Connection Monitor Object. */
    private static final Object  connectionMonitorObj   = new Object();

    /* (non-Javadoc)
     * @see javax.jms.MessageListener#onMessage(javax.jms.Message)
     */
    @Override
    public void onMessage(final Message msg) {
        // The message is logged through its toString, before anything is cast or read from it.
        log.trace("Request message received by listener. " + "Processing now..." + msg);
        try {
            // Every message on this queue is expected to be an ObjectMessage carrying a
            // RequestObject. Any other message type fails the cast and is handled by the catch
            // block below.
            ObjectMessage objMessage = (ObjectMessage) msg;
            // the serialized request object is carried in the message body
            RequestObject cmd = (RequestObject) objMessage.getObject();

            // Type 1 saves a new request, and types 2 and 3 both take the copy/reject path. Any
            // other type is acknowledged without any processing.
            switch (cmd.getType()) {
            case 1:
                    SaveNewRequest(cmd);
                break;
            case 2:
                    SaveCopyRejectRequest(cmd);
                break;
            case 3:
                    SaveCopyRejectRequest(cmd);
                break;
            default:
                break;
            }

            // The save methods catch their own exceptions, mark the request failed and return
            // false. A failed save therefore still reaches this acknowledge, and its return value
            // is not checked.
            msg.acknowledge();
            log.info("Message ID: " + msg.getJMSMessageID() + " ThreadID:" + Thread.currentThread().getName());
        } catch (Exception e) {
            // Errors that reach this point (bad payload, JMS errors) mark the request failed.
            // handleMessageError then acknowledges the message so that it is not processed again.
            handleMessageError(msg, e);
            log.error("Request Submission failed for request with exception:" + e);
        } finally {
            // Ends the database session on this thread on every path, so state from this message
            // does not carry over to the next one on the same thread.
            ThreadDbSession.endSession();
        }
    }

    /**
     * Handle message error when doing the copy or save operation.
     *
     * @param msg  message received
     * @param e    exception caused during processing
     */
    private void handleMessageError(Message msg, Exception e) {
        // The request object is read from the message a second time. On a JMSException the failure
        // is only logged and the message stays unacknowledged. A message that does not carry a
        // request object is logged and acknowledged.
        try {
            ObjectMessage objMessage = (ObjectMessage) msg;
            RequestObject cmd = (RequestObject) objMessage.getObject();

            handleRequestFailure(cmd, e);
            // The message is acknowledged only after the failure has been recorded on the request.
            msg.acknowledge();

        } catch (JMSException exception) {
            log.error("Unable to handle request failure due to JMS message exception: " + exception);
        } catch (ClassCastException exception) {
            log.error("Unable to handle request failure for message that carries no request object: " + exception);
            try {
                msg.acknowledge();
            } catch (JMSException ackException) {
                log.error("Unable to acknowledge message due to JMS message exception: " + ackException);
            }
        }
    }

    /**
     * Handler for failed requests.
     *
     * @param cmd        the request object
     * @param exception  the exception from the failure
     */
    private void handleRequestFailure(RequestObject cmd, Exception exception) {
        // This is best effort. Every exception is logged and swallowed, so failure handling never
        // throws into the caller's catch block.
        try {
            String message = exception.getMessage();

            IDataSource db = null;
            db = BillingManager.getBillingDB(BillingManager.getDomain());
            int requestId = cmd.getRequestID();

            // The alert detail is the exception message, which is null for exceptions created
            // without one.
            Util.logSystemAlertMessage(
                "Request Submission failed for " + requestId, "REQSUBMIT_FAILED",
                "RequestQueueListener", Util.getHostName(), cmd.getUsrObj().getLoggedInTenantID(),
                cmd.getUsrObj().getUserID(), "CRITICAL", message, "", "");

            // The request is reloaded and given status 5002, which replaces the 5001 that
            // sendCommand saved before enqueueing.
            Request request = Request.getRequest(requestId);

            request.setStatus(5002);
            db.save(request);

            String eType = "OBJECT_CHANGED";
            String eId = "CAT_REQ_CHANGE";

            // A change event is posted so that observers of the request see the status change.
            request.postEvent(eType, "LOGICAL", false, eId);
        } catch (Exception e) {
            log.error("Unable to handle request failure:" + e);
        }
    }

    /** Save copy rejected request.
     *
     * @param rObject - requestobject
     * @return success true if request is saved , false otherwise
     */
    public boolean SaveCopyRejectRequest(RequestObject rObject) {
        // Restores the request's previous status and re-saves any form data. It then checks
        // access, submits, and starts the post-submit thread. On any exception it rolls back,
        // marks the request failed and returns false.
        CRequest request = new CRequest();
        IDataSource db = null;
        request.setContext(rObject.getContext());
        log.info("Rejected Request Save Thread Initiated... " + rObject.getRequestID());
        try {
            Request reqObj = Request.getRequest(rObject.getRequestID());

            db = BillingManager.getBillingDB(BillingManager.getDomain());
            // Puts back the status the request had before sendCommand set it to 5001.
            reqObj.setStatus(rObject.getOldStatus());
            db.save(reqObj);

            // Forms are processed only when form data was sent. They are saved in "update" mode
            // with the flag true, using the user-aware overloads.
            if (!Util.isEmpty(rObject.getP_RequestFormData())) {
                CRequest.saveRequestMultiForms(rObject.getRequestID(), rObject.getP_RequestFormData(), "update", true);
                request.setReservationSubscription(rObject.getRequestID());
                request.processNonReservationFormSubscription(rObject.getRequestID(), rObject.getUsrObj());
                request.setFormSpecifiedSubscriptionByFormFieldEffective(rObject.getRequestID(), rObject.getUsrObj());
            }

            // The access check runs after the status and forms are saved but before anything is
            // committed. Its exception reaches the catch block, which rolls that work back.
            if (!rObject.getUsrObj().hasAccessToRequest(reqObj)) {
                throw new CommonException(1,
                    "You do not have access rights to submit the request, " + rObject.getRequestID());
            }

            reqObj.submitRequest(rObject.getUsrObj());
            // The submission is committed before the post-submit thread is started.
            db.commit();

            // start the request post submit thread
            reqObj.startRequestPostSubmitThread(rObject.getUsrObj());
            // A second commit covers the changes made while starting the post-submit thread.
            db.commit();
        } catch (Exception e) {
            // The failure is recorded after the rollback, and the caller is told only through the
            // false return value.
            if (db != null) {
                db.rollback();
            }
            handleRequestFailure(rObject, e);
            log.error("Rejected Request Submission failed for request with exception:" + e);
            return false;
        }
        log.info("Rejected Request Save Thread Completed... " + rObject.getRequestID());
        return true;
    }

    /** Save copy request.
     *
     * @param rObject - requestobject
     * @return success true if request is saved , false otherwise
     */
    public boolean SaveCopyRequest(RequestObject rObject) {
        // Same flow as SaveCopyRejectRequest, except that offering and item changes are applied
        // and committed before the form data is processed.
        CRequest request = new CRequest();
        IDataSource db = null;
        request.setContext(rObject.getContext());
        log.info("Copy Request Save Thread Initiated... " + rObject.getRequestID());
        try {
            Request reqObj = Request.getRequest(rObject.getRequestID());

            db = BillingManager.getBillingDB(BillingManager.getDomain());
            reqObj.setStatus(rObject.getOldStatus());
            db.save(reqObj);

            // Subscriptions are touched only when at least one of the four add/remove lists is
            // non-empty.
            if (!Util.isEmpty(rObject.getP_addedOfferings())
                || !Util.isEmpty(rObject.getP_removedOfferings())
                || !Util.isEmpty(rObject.getP_addedItems())
                || !Util.isEmpty(rObject.getP_removedItems())) {
                if (log.isTraceEnabled()) {
                    log.trace("In SaveCopyRequest...");
                }
                // Update the selected recipients to the subscription
                Account acctObj2 = Account.getAccount(reqObj.getReqForAccountId());
                // Subscriptions are saved against the account the request is for, which is looked
                // up from the reloaded request.
                request.saveRequestSubscription(rObject.getNspPath(), rObject.getObjectID(), acctObj2.getAccountID(),
                    acctObj2.getTenantID(), reqObj, rObject.getP_addedOfferings(),
                    rObject.getP_removedOfferings(), rObject.getP_addedItems(), rObject.getP_removedItems());
                if (log.isTraceEnabled()) {
                    log.trace("done SaveCopyRequest");
                }

                // Attachments and notes of removed items are deleted only after the subscription
                // changes are saved.
                request.removeAttachmentsBySubscriptionIds(rObject.getP_removedItems(), reqObj, rObject.getUsrObj());
                request.removeNotesBySubscriptionIds(rObject.getP_removedItems(), reqObj, rObject.getUsrObj());
            }
            // Subscription changes are committed here, before any form processing starts.
            db.commit();
            // For Form Specified Subscription - when form is configured on the form field.
            if (!Util.isEmpty(rObject.getP_RequestFormData())) {
                // The first form pass uses the form data type from the request object, with the
                // flag false and no user object.
                CRequest.saveRequestMultiForms(rObject.getRequestID(), rObject.getP_RequestFormData(), rObject.getP_RequestFormDataType(), false);
                // process the reservations
                request.setReservationSubscription(rObject.getRequestID());
                // process the subscriptions
                request.processNonReservationFormSubscription(rObject.getRequestID());
                // process the selected offerings in the drop down field
                request.setFormSpecifiedSubscriptionByFormFieldEffective(rObject.getRequestID());
            }

            if (!Util.isEmpty(rObject.getP_RequestFormData())) {
                // The second pass re-saves the same form data in "update" mode with the flag true
                // and the user-aware overloads, as SaveCopyRejectRequest does.
                CRequest.saveRequestMultiForms(rObject.getRequestID(), rObject.getP_RequestFormData(), "update", true);
                // process the reservations
                request.setReservationSubscription(rObject.getRequestID());
                // process the subscriptions
                request.processNonReservationFormSubscription(rObject.getRequestID(), rObject.getUsrObj());
                // process the selected offerings in the drop down field
                request.setFormSpecifiedSubscriptionByFormFieldEffective(rObject.getRequestID(), rObject.getUsrObj());
            }

            if (!rObject.getUsrObj().hasAccessToRequest(reqObj)) {
                throw new CommonException(1,
                    "You do not have access rights to submit the request, " + rObject.getRequestID());
            }
            reqObj.submitRequest(rObject.getUsrObj());
            db.commit();

            // start the request post submit thread
            reqObj.startRequestPostSubmitThread(rObject.getUsrObj());
            db.commit();
        } catch (Exception e) {
            if (db != null) {
                db.rollback();
            }
            handleRequestFailure(rObject, e);
            log.error("Copy Request Submission failed for request with exception:" + e);
            return false;
        }
        log.info("Copy Request Save Thread Completed... " + rObject.getRequestID());
        return true;
    }

    /**
     * Save new request.
     *
     * @param rObject - requestobject
     * @return success true if request is saved , false otherwise
     */
    public boolean SaveNewRequest(RequestObject rObject) {
        // Saves a new or edited web store request and commits before and after starting the
        // post-submit thread. On failure the
        // request is marked failed and false is returned.
        CRequest request = new CRequest();
        IDataSource db = null;
        request.setContext(rObject.getContext());
        log.info("Request Save Thread Initiated... " + rObject.getRequestID());
        try {
            Request req = Request.getRequest(rObject.getRequestID());

            db = BillingManager.getBillingDB(BillingManager.getDomain());
            req.setStatus(rObject.getOldStatus());
            db.save(req);

            if (!Util.isEmpty(rObject.getP_addedOfferings())
                || !Util.isEmpty(rObject.getP_removedOfferings())
                || !Util.isEmpty(rObject.getP_addedItems())
                || !Util.isEmpty(rObject.getP_removedItems())) {
                // Update the selected recipients to the subscription
                request.saveRequestSubscription(rObject.getNspPath(), rObject.getObjectID(),
                    rObject.getAcctObj2().getAccountID(), rObject.getAcctObj2().getTenantID(),
                    rObject.getWebStrReqObj(), rObject.getP_addedOfferings(), rObject.getP_removedOfferings(),
                    rObject.getP_addedItems(), rObject.getP_removedItems());

                // Removals here work on the web store request carried in the command, not on a
                // reloaded request.
                request.removeAttachmentsBySubscriptionIds(rObject.getP_removedItems(),
                    rObject.getWebStrReqObj(), rObject.getUsrObj());
                request.removeNotesBySubscriptionIds(rObject.getP_removedItems(),
                    rObject.getWebStrReqObj(), rObject.getUsrObj());

                // if web store request has no name, get and set default name which is based on the selected offering's name.
                Iterator i = Util.getArgs(rObject.getP_addedItems()).iterator();
                // Each added-item entry is a list of name/value sub-arguments. Only the
                // offering_id argument is acted on, and name matching ignores case.
                while(i.hasNext()) {
                    String args = (String) i.next();
                    Iterator oi = Util.getSubArgs(args).iterator();
                    while(oi.hasNext()) {
                        String item = (String) oi.next();
                        String itemName = Util.getArgName(item);
                        String itemValue = Util.getArgValue(item);
                        if (itemName.equalsIgnoreCase("offering_id")) {
                            Offerings offering = ServiceOfferingHelper.getOffering(itemValue);
                            // A default name is applied only while the name is still empty, so the
                            // first offering that yields a non-empty default names the request. An
                            // empty default leaves the name unchanged.
                            if (rObject.getWebStrReqObj().getName().equalsIgnoreCase("")) {
                                // if web store request has no name, get and set default name which is based on the selected offering's name.
                                String requestName = request.getDefaultRequestName(
                                    offering,
                                    rObject.getUsrObj(),
                                    rObject.getUsrObj().getLoggedInTenant(),
                                    rObject.getWebStrReqObj());

                                // set request name with default name
                                if (!requestName.equalsIgnoreCase("")) {
                                    rObject.getWebStrReqObj().setName(requestName);
                                }
                            }

                            //Lets post the events to the Offerings
                            rObject.getWebStrReqObj().postChangeOrderEvent(rObject.getUsrObj().getUserID(), offering, "OBJECT_CREATED");
                        }
                    }
                }

                // Update Reservation ID in formrateitemtable.
                ReservationManagerOperations rmops = new ReservationManagerOperations();
                // Reservation ids are written through the same data source after every added item
                // has been processed, and are covered by the final commit.
                rmops.updateFormRateItemsWithRMReservationIDs(db, rObject.getRequestID());

                // post delete events for the items that were requested for removal
                i = Util.getArgs(rObject.getP_removedItems()).iterator();
                while (i.hasNext()) {
                    // Each removed-item entry must parse as an integer subscription detail id. A
                    // non-numeric entry throws NumberFormatException and fails the whole save.
                    SubscriptionDetails sd = SubscriptionDetails.getSubscriptionDetails(Integer.parseInt((String)i.next()));
                    Offerings offering = ServiceOfferingHelper.getOffering(sd.getOfferingID());
                    rObject.getWebStrReqObj().postChangeOrderEvent(rObject.getUsrObj().getUserID(), offering, "OBJECT_DELETED");
                }
            }

            // This method should be invoked for Form Specified Subs also.
            if (!Util.isEmpty(rObject.getP_RequestFormData())) {
                // define reservations/offerings dropdown
                CRequest.saveRequestMultiForms(rObject.getRequestID(),
                    rObject.getP_RequestFormData(),
                    rObject.getP_RequestFormDataType(),
                    true,
                    rObject.isIgnoreCartItems());
            }

            // When requested, the submission happens before the create/change/delete event is
            // posted.
            if (rObject.isP_submitRequest()) {
                if (log.isTraceEnabled()) {
                    log.trace("Submitting WebStore Request...:" + rObject.getWebStrReqObj());
                }
                rObject.getWebStrReqObj().submitRequest(rObject.getUsrObj());
            }

            String eType = null;
            String eId   = null;

            boolean isNew;

            // The command counts as new when it carries no web store request. The event is then
            // posted on getWebStrReqObj, which must be non-null either way.
            if (rObject.getWebStoreRequest() == null) {
                isNew = true;
            } else {
                isNew = false;
            }

            if (isNew) {
                eType = "OBJECT_CREATED";
                eId = "REQ_CREATE";
            } else {
                // An existing request whose status is 0 is reported as a deletion rather than a
                // change.
                if (rObject.getWebStrReqObj().getStatus() == 0) {
                    eId = "REQ_DELETE";
                    eType = "OBJECT_DELETED";
                } else {
                    eType = "OBJECT_CHANGED";
                    eId = "REQ_CHANGE";
                }
            }
            rObject.getWebStrReqObj().postEvent(eType, "LOGICAL", false, eId);

            // Form subscriptions are processed after the event is posted and after the forms were
            // saved above.
            if (!Util.isEmpty(rObject.getP_RequestFormData())) {
                // process the reservations
                request.setReservationSubscription(rObject.getRequestID());
                // process the subscriptions
                request.processNonReservationFormSubscription(rObject.getRequestID());
                // process the drop down.
                request.setFormSpecifiedSubscriptionByFormFieldEffective(rObject.getRequestID());
            }

            // Changes are committed before the post-submit thread is started.
            db.commit();

            if (rObject.isP_submitRequest()) {

                // start the request post submit thread
                rObject.getWebStrReqObj().startRequestPostSubmitThread(rObject.getUsrObj());
            }

            // A second commit covers the changes made while starting the post-submit thread.
            db.commit();
        } catch (Exception e) {
            handleRequestFailure(rObject, e);
            log.error("Request Submission failed for request with exception:" + e);
            return false;
        }
        log.info("Request Save Thread Completed... " + rObject.getRequestID());
        return true;

    }
}
