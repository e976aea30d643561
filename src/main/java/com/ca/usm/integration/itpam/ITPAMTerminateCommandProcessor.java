/*
 * Processes a terminate command. It reads the request, subscription detail, offering and group
 * ids, plus a vector of process instance ids, from the command's properties. A stuck subscription
 * detail is moved to the status returned by getOldStatus. Each process instance is then terminated
 * in turn through the web service manager for the command's queue. A failure reporting that the
 * instance was already completed is ignored. Other failures go to
 * ITPAMCommandProcessorExceptionHandler, and if it does not handle them, an Exception is thrown to
 * the caller, ending the loop.
 */
package com.ca.usm.integration.itpam;

import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.StuckRequestHelper;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.datasource.ThreadDbSession;
import com.ca.usm.util.Util;
import com.ca.usm.webservices.ITPAMWebserviceManager;

import java.util.HashMap;
import java.util.Vector;

import org.apache.bcel.verifier.exc.InvalidMethodException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ITPAMTerminateCommandProcessor implements ITPAMCommandProcessor
{

        private static final Log log = LogFactory.getLog(ITPAMTerminateCommandProcessor.class);

        /*
         * (non-Javadoc)
         *
         * @see
         * com.ca.usm.integration.itpam.ITPAMCommandProcessor#processCommand(com
         * .ca.usm.integration.itpam.ITPAMCommand)
         */
        @Override
        public void processCommand(ITPAMCommand command) throws InvalidMethodException, Exception
        {
            log.info("In ITPAMTerminateCommandProcessor.processCommand()..");
            Vector wfProcessInstanceIds = null;
            int requestID = 0;
            int offeringID = 0;
            int groupID = 0;
            String userid = null;
            String domain = null;
            String queueName = null;

            int subscriptionDetailID = 0;

            HashMap<String, Object> props = command.getProperties();

            queueName = command.getQueue();

            if (!props.isEmpty())
            {

                wfProcessInstanceIds = (Vector) props.get("wfProcessInstanceIds");
                // Once the map has any entries, requestID, offeringID, subscriptionDetailID and
                // groupID must all be present as Integers, since a missing key fails when unboxed
                // into the int locals.
                requestID = (Integer) props.get("requestID");

                offeringID = (Integer) props.get("offeringID");

                subscriptionDetailID = (Integer) props.get("subscriptionDetailID");
                groupID = (Integer) props.get("groupID");

                userid = (String) props.get("loggedInUserId");
                domain = (String) props.get("domain");
            }

            if (log.isTraceEnabled())
            {
                log.trace("wfProcessInstanceIds =" + wfProcessInstanceIds);
                log.trace("requestID =" + requestID);
                log.trace("offeringID =" + offeringID);
                log.trace("subscriptionDetailID =" + subscriptionDetailID);
                log.trace("groupID =" + groupID);
                log.trace("userid =" + userid);
                log.trace("domain =" + domain);
                log.trace("queueName =" + queueName);
            }

            Request reqObj = null;
            SubscriptionDetails subDetailObj = null;
            // -1 stands for no status to restore; only a positive value triggers the update below.
            int updateStuckReqStatus = -1 ;

            // A subscriptionDetailID of 0, the value kept when the properties are empty, skips the
            // stuck check entirely.
            if (subscriptionDetailID != 0)
            {
            	reqObj = Request.getRequest(requestID);
            	subDetailObj = SubscriptionDetails.getSubscriptionDetails(subscriptionDetailID);
            	if(null != reqObj && null != subDetailObj && subDetailObj.getStatus() == Request.ST_STUCK)
            	{
                   updateStuckReqStatus = reqObj.getOldStatus(subDetailObj.getID(),Request.ST_STUCK);
            	}
            }


            if(updateStuckReqStatus > 0)
            {
            	// Called with the same string ids used when ITPAMQueueManager marks a request
            	// stuck, but with the status from getOldStatus in place of ST_STUCK.
            	StuckRequestHelper.updateRequestStatusAsStuckOrFromStuckToPreviousState(String.valueOf(requestID), String.valueOf(subscriptionDetailID), updateStuckReqStatus);
            }


            String itpamSRFID = null;
            String failedMessage = null;

            boolean exceptionOccured = false;
            // One web service manager, bound to the command's queue, serves every termination in
            // the loop.
            ITPAMWebserviceManager itpamwsmgr = new ITPAMWebserviceManager(queueName);
            for (int i = 0; i < wfProcessInstanceIds.size(); i++)
            {
                try
                {
                    // Assigned before the call so the catch below can name the instance that
                    // failed.
                    itpamSRFID = (String) wfProcessInstanceIds.get(i);

                    log.info("In Request itpam process instance ids.." + itpamSRFID);

                    itpamwsmgr.terminateSRF(itpamSRFID);
                }
                catch (Exception exception)
                {
                    exceptionOccured = true;
                    // Matches the instance id in double quotes followed by the completed text. For
                    // example, id 42 matches the text "42" has already been completed., and such a
                    // failure counts as success.
                    if (exception.getMessage() != null && exception.getMessage().indexOf("\"" + itpamSRFID + "\" has already been completed.") >= 0)
                    {
                        exceptionOccured = false;
                    }

                    // Both failure texts name the process, request, offering and group; only the
                    // non-connection case appends the exception text.
                    if (exception.getMessage() != null && exception.getMessage().indexOf("java.net.ConnectException") >= 0)
                    {

                        failedMessage="Failed to terminate process " + itpamSRFID + " for request " + requestID + " for offering ID " + offeringID +
                                " belonging to offering groupID " + groupID + " because connection to CA ITPAM failed.";

                    }
                    else
                    {
                        failedMessage = "Failed to terminate process " + itpamSRFID + " for request " + requestID + " for offering ID " + offeringID +
                                " belonging to offering groupID " + groupID + " because to a CA ITPAM error. Exception:" + exception.toString();
                    }


                    if (exceptionOccured)
                    {
                    // A true result from the handler clears the failure; false keeps it, and the
                    // block below then throws.
                    exceptionOccured = !new ITPAMCommandProcessorExceptionHandler().handleException(exception, itpamwsmgr, domain, userid, itpamSRFID,
                            command.getQueue(), failedMessage, props);
                    }

                    if (exceptionOccured)
                    {
                        log.error(failedMessage, exception);
                        // Throwing leaves the loop, so instance ids later in the vector are not
                        // terminated by this call.
                        throw new Exception(failedMessage);
                    }
                }
                finally
                {
					// The database session and content info are cleared after each instance,
					// whether its termination succeeded or failed.
					ThreadDbSession.endSession();
					Util.clearContentInfo();
                }
            }
        }

    }
