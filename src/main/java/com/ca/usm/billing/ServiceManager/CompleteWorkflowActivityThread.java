/*
 * Processes a batch of pending workflow actions on a background thread, choosing the work by each
 * action's pending-action type. Type 2 completes the workflow activity through the workflow web
 * service. Type 3 builds an UPDATE command and sends it to one ITPAM queue for each configuration
 * tied to the request. Type 4 resumes a policy driven request. The two-argument constructor
 * supplies the user and the action set that run reads; completion failures become CRITICAL system
 * alerts and are recorded in the shared static completeActionErrorCode.
 */
package com.ca.usm.billing.ServiceManager;

import com.ca.usm.common.Configuration;
import com.ca.usm.contentInterface.ContentInfo;
import com.ca.usm.contentInterface.contentInitializeException;
import com.ca.usm.datasource.ThreadDbSession;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionElementHelper;
import com.ca.usm.integration.itpam.ITPAMCommand;
import com.ca.usm.integration.itpam.ITPAMQueueManager;
import com.ca.usm.policy.PolicyDrivenCompletion;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;
import com.ca.usm.webservices.WFWebserviceManager;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Thread that processes pending workflow actions: completes workflow activities,
 * sends update commands to the ITPAM queues and resumes policy driven requests.
 */

public class CompleteWorkflowActivityThread extends Thread
{
	private static final Log log = LogFactory.getLog(CompleteWorkflowActivityThread.class);

	private static final String DEFAULT_SOURCE_VALUE = "UNKNOWN";
	private LoggedInUser m_loggedInUsrObj = null;
	/**
	 * Actions walked by run; because it is a HashSet, they are not processed in the order they
	 * were added.
	 */
	private HashSet<WorkflowPendingAction> m_wfList = null;
	/**
	 * Return code that, like "119", makes completeWorkflowActivity report the completion as
	 * failed.
	 */
	private final String TY_FAIL = "";
	/**
	 * Static, so every instance shares one value; completeWorkflowActivity sets it to record
	 * whether the last completion failed.
	 */
	public static boolean completeActionErrorCode = false;

	/**
	 * Keeps references to the caller's user and set rather than copies; changing the set while run
	 * is iterating it can make the iterator throw ConcurrentModificationException.
	 */
	public CompleteWorkflowActivityThread(LoggedInUser loggedInUsrObj, HashSet<WorkflowPendingAction> wfList)
	{
		super("Complete Workflow activity thread");
		m_loggedInUsrObj = loggedInUsrObj;
		m_wfList = wfList;
	}

	/**
	 * Leaves the user and the action set null, while run needs a non-null set.
	 */
	public CompleteWorkflowActivityThread()
	{
	}

	/**
	 * An empty set returns at once; otherwise each action is dispatched by its type, and types
	 * other than 2, 3 and 4 are passed over without logging.
	 */
	public void run()
	{
		log.trace("In CompleteWorkflowActivityThread...");

		if (m_wfList.isEmpty())
		{
			log.trace("The WF list is empty, so skipping..");
			return;
		}

		int reqPendingActionType = 0;
		WorkflowPendingAction wfListItrElement = null;
		Iterator<WorkflowPendingAction> wfListItr = m_wfList.iterator();

		log.debug("WF List [ count:" + m_wfList.size() + "]:" + m_wfList.toString());

		while (wfListItr.hasNext())
		{
			wfListItrElement = wfListItr.next();
			reqPendingActionType = wfListItrElement.getRequestPendingActionType();

			log.trace("wfListItrElement =" + wfListItrElement.toString());
			if (reqPendingActionType  ==  2)
			{
				// Handles one action at a time; completeWorkflowActivity ends the thread's DB
				// session and clears content info before the loop moves to the next action.
				completeWorkflowActivity(wfListItrElement);
			}
			else if (reqPendingActionType  ==  3)
			{
				log.debug("Message for update action has been received, processing message to send it to queue");
				// Every queue command sent for this action carries this one map, and the single
				// cmd object below is re-targeted and sent again for each configuration.
				HashMap<String,Object> props =  new HashMap<String,Object>();
				props.put("workItemId", wfListItrElement.getWorkItemID());
				props.put("processInstanceId", wfListItrElement.getProcessInstanceID());
				props.put("subscriptionDetailID",wfListItrElement.getSubscriptionDetailID());
				props.put("otherInfo1", "RequestID:" + wfListItrElement.getRequestID() +"");
				props.put("requestID", Integer.valueOf(wfListItrElement.getRequestID()).toString());
				props.put("m_loggedInUsrObj", m_loggedInUsrObj);
				props.put("loggedInUserId", m_loggedInUsrObj.getUserID());
				props.put("domain", m_loggedInUsrObj.getLoggedInTenantID());
				
				SubscriptionDetails subDetailObj=null;
				// A failed subscription lookup is only printed; the command is still sent, just
				// without a status property.
				try{
					subDetailObj=SubscriptionDetails.getSubscriptionDetails(wfListItrElement.getSubscriptionDetailID());
				}catch(Exception e){
					e.printStackTrace();
				}
				if(null != subDetailObj){
					props.put("status", subDetailObj.getStatus());
				}

				ITPAMCommand cmd = new ITPAMCommand();
				Configuration conf = new Configuration();
				// Gives one queue per configuration instance linked to the request, named from the
				// "itpam" prefix and the configuration name; an empty map means nothing is sent
				// for this action.
				Map<String,String> configNames = conf.getConfigName(wfListItrElement.getRequestID());
				Set<String> instanceIds = configNames.keySet();
				
				
				for(Iterator<String> iterator = instanceIds.iterator(); iterator.hasNext();) {
					String configInstId = iterator.next();
					String configName = configNames.get(configInstId);
					String queueName = Configuration.createGroupName("itpam", configName);
					cmd.setQueue(queueName);
					cmd.setType(ITPAMCommand.ITPAMCommandType.UPDATE);
					cmd.setProperties(props);
					log.debug("Sending Update ITPAMCommand message to queue: " + queueName);
					if(log.isTraceEnabled())
						log.trace("ITPAMCommand"+cmd.toString());
					ITPAMQueueManager.getInstance().sendCommand(cmd);
				}
			}
			else if (reqPendingActionType  ==  4)
			{
				// A failure here is logged and the loop continues with the next action.
				PolicyDrivenCompletion policyDrivenCompletion = new PolicyDrivenCompletion();
				try {
					policyDrivenCompletion.resumeRequest(wfListItrElement.getRequestID(),wfListItrElement.getSubscriptionDetailID());
				} catch (Exception e1) {
					log.error("Exception occured when resuming the PolicyDrivenCompletion evaluateRequest() method",e1);
				}
			}
		}
	}

	/**
	 * Gathers request, offering, group and item identifiers into otherInfo1 and an alert parameter
	 * map, checks that the process instance is running, then calls completion through retryTemp.
	 * Failures inside the inner try defer their alert to its finally, and errorLogged stops the
	 * outer catch from raising a second alert for them. The outer finally runs whatever happens,
	 * closing the thread DB session and clearing content info.
	 */
	private void completeWorkflowActivity(WorkflowPendingAction wfListItrElement)
	{
		log.info("Inside CompleteWorkflowActivityThread.completeWorkflowActivity()");

	      ContentInfo infoObj = new ContentInfo();
	      
	      try
	      {
	         // An initialization failure is only logged; the content info is installed anyway.
	         infoObj.initialize(m_loggedInUsrObj);
	      }
	      catch (contentInitializeException ignore)
	      {
	          log.debug("CENGINE0094", ignore);
	      }
	      
	      // Set for the current thread so the Util calls below can use it; cleared again in the
	      // outer finally.
	      Util.setContentInfo(infoObj);
		  
		log.trace("After utilobject");

		WFWebserviceManager wfWLObj = null;
		WFWebserviceManager wfPMObj = null;
		RequestPendingAction requestPendingActionObject = null;

		String loggedInUserID = m_loggedInUsrObj.getUserID();

		String loggedInUserDomain = m_loggedInUsrObj.getLoggedInTenantID();

		String source = "UNKNOWN";
		String otherInfo1 = "";
		String otherInfo2 = "";
		String otherInfo3 = "";
		String workItemId = "";
		String processInstanceId = "";
		String failedMessage = null;
		String retryAlertID = null;
		String requestOfferingID=null;
		String requestID=null;
		String requestItemID=null;

		int requestPendingActionType = -1;
		int processInstanceStatus = -1;

		String wfEngineName = "";
		String wfEngineType = "";

		int subscriptionDetailID = -1;
		boolean errorLogged = false;
		boolean alertPending = false;
		String offeringName=null;
		String requestOfferingGroupID=null;

		String itemName = null;

		try
		{
			// Set up the parameters to be associated with SystemAlerts

			log.trace("wfListItrElement =" + wfListItrElement.toString());
			workItemId = wfListItrElement.getWorkItemID();
			// When no completed pending action is found, the offering id and group id stay null
			// and the action type stays -1.
			requestPendingActionObject = RequestPendingAction.getCompletedPendingActionByWorkItemID(workItemId);
			processInstanceId = wfListItrElement.getProcessInstanceID();
			subscriptionDetailID = wfListItrElement.getSubscriptionDetailID();
			otherInfo1 = "RequestID:" + wfListItrElement.getRequestID() +"";
			requestID=Integer.valueOf(wfListItrElement.getRequestID()).toString();
			otherInfo2 = processInstanceId;
			otherInfo3 = workItemId;
			if(requestPendingActionObject != null)
			{

			requestOfferingGroupID=String.valueOf(requestPendingActionObject.getObjectGroupId());
			// A group id of -1 keeps the object id as the item id; any other group id keeps it as
			// the offering id.
			if(requestOfferingGroupID.equals(String.valueOf(-1)))
				requestItemID = String.valueOf(requestPendingActionObject.getObjectId());
			else
				requestOfferingID = String.valueOf(requestPendingActionObject.getObjectId());
			requestPendingActionType = requestPendingActionObject.getActionType();
			}
			if (requestOfferingID != null && requestOfferingID.trim().length()>0)
				offeringName = ServiceOfferingHelper.getOffering(requestOfferingID).getOfferingName();

			// otherInfo1 becomes a "!"-separated list of key:value pairs; for request 42, offering
			// 7 and group 3 it reads RequestID:42!OfferingID:7!GroupID:3, and a missing offering
			// appears as the text null.
			otherInfo1 = otherInfo1+"!"+"OfferingID:"+requestOfferingID;
			otherInfo1 = otherInfo1+"!"+"GroupID:"+requestOfferingGroupID;
			      
			// Check for an item
			
			requestItemID = String.valueOf(subscriptionDetailID);
			if (requestItemID != null && requestItemID.trim().length()>0)
			{
				// The item pair follows, e.g. !ItemID:15; the item name is then read through the
				// subscription detail's item id, and a failure in that lookup goes straight to the
				// outer catch without attempting the completion.
				otherInfo1 = otherInfo1+"!"+"ItemID:"+requestItemID;
				int itemID = SubscriptionDetails.getSubscriptionDetails(Integer.valueOf(requestItemID).intValue()).getItemID();
				RateItem rpdObj = ServiceOptionElementHelper.getRateItem(itemID);				
				itemName = rpdObj.getItemText();
			}	
			// Each argument from Util.getArgs is split at ':' and the recognised keys are copied
			// under the names the completion call and its alerts read; OfferingID:null is turned
			// into a real null value.
			HashMap alertParametersMap=new HashMap();
			alertParametersMap.put("workItemID",otherInfo3);
			Vector argsOtherInfo1 = Util.getArgs(otherInfo1);
			for(int i=0;i<argsOtherInfo1.size();i++){
				String argsValue=argsOtherInfo1.elementAt(i).toString();
				String temp[]=argsValue.split(":");
				
				if(temp[0].equals("RequestID"))
				{
					alertParametersMap.put("requestID",temp[1]);
				}
				if(temp[0].equals("OfferingID"))
				{
					if(temp[1].equals("null")){
						temp[1]=null;}
					alertParametersMap.put("offeringID",temp[1]);
				}
				if(temp[0].equals("GroupID"))
					alertParametersMap.put("groupID",temp[1]);
				if(temp[0].equals("ItemID"))
					alertParametersMap.put("itemID",temp[1]);
			}
				
			log.debug("requestPendingActionType is "+requestPendingActionType);
			
			try
			{
				wfEngineName = "CA Workflow";
				wfEngineType = "WFCOMPLACT_FAILED";
				
				// Get the source from the process instance definition name from the repository
				
				
				
				alertParametersMap.put("actionType","wfcompleteaction");
				// The process instance definition name becomes the alert source, so alerts raised
				// after this point carry it instead of UNKNOWN.
				alertParametersMap.put("processInstanceID",otherInfo2);
				log.debug("Process Instance ID ="+processInstanceId);
				if(wfPMObj == null){
					// Built with argument 1, this manager supplies the definition name and status
					// code of the process instance.
					wfPMObj = new WFWebserviceManager(1);
				}
				source = wfPMObj.getProcessInstanceDefinitionName(processInstanceId);
				processInstanceStatus = wfPMObj.getStatusCode(processInstanceId);
				alertParametersMap.put("source", source);
				log.debug("Process Instance Status =" + processInstanceStatus);
				// Check that the process instance status is "running"
				if (processInstanceStatus == 1)
				{
					// Only a running instance is completed; for any other status the method
					// finishes without an alert.
					log.debug("Process Instance " + processInstanceId + " status is Running");
					String retCode = null;
					if(wfWLObj == null){
						// Created with the logged-in user and released in the inner finally
						// whenever it exists.
						wfWLObj = new WFWebserviceManager(m_loggedInUsrObj,2);
					}
					Vector<String> retValues =new Vector<String>();
					Class test = wfWLObj.getClass();
			           Class cl = Class.forName("com.ca.usm.webservices.WFWebserviceManager");
			           log.debug("Classes equal "+ (test.equals(cl)));
			           Method method = cl.getMethod("completeActivity", new Class[] { String.class });
			           

					Object[] args = { alertParametersMap};
					// retryTemp returns the return code at index 0 and a retry alert id at index
					// 1; if a later exception occurs, that alert is deleted in the catch below.
					retValues = wfWLObj.retryTemp(method, args);
					retCode = retValues.get(0);
					retryAlertID = retValues.get(1);
					
					// A code matching TY_FAIL or "119" is reported as the workflow being busy;
					// this alert is logged right here instead of in finally, and errorLogged keeps
					// the outer handler from repeating it.
					if (retCode.equals(TY_FAIL) || retCode.equals("119"))
					{
						failedMessage = "Failed to complete workflow action for request " + requestID
						+
						(requestOfferingID == null ? "" : " for offeringID " + requestOfferingID + " ("+offeringName+")" +
								(requestOfferingGroupID== null ||requestOfferingGroupID == "" ? "" : " belonging to offering groupID "+requestOfferingGroupID))
								+
								(requestItemID == null ? "" : " for item " + requestItemID)
								+
						" because the CA Workflow is busy processing other requests.";
						Util.logSystemAlertMessage(
								failedMessage,
								wfEngineType,
								source,
								Util.getHostName(),
								loggedInUserDomain,
								loggedInUserID,
								"CRITICAL",
								otherInfo1,
								otherInfo2,
								otherInfo3);
						completeActionErrorCode = true;
						errorLogged = true;
						
					}
					else
					{
						log.debug("Completed work item activity for workItem Id: " + workItemId + " for user: " + loggedInUserID +", with return code: " + retCode);
						// Success clears the shared flag, overwriting a failure recorded by an
						// earlier completion.
						completeActionErrorCode = false;
					}
					   
					

				}
				else
				{
					log.debug("Process Instance " + processInstanceId + " status is NOT Running");
				}
			}
			catch (Exception e)
			{
				// Every failure from the status lookup or the completion call lands here: the
				// retry alert is removed, and the message depends on whether the exception text
				// names a ConnectException or an UnknownHostException. The alert itself is left to
				// finally through alertPending.
				e.printStackTrace();
				if(retryAlertID!=null)
					Util.deleteSystemAlert(retryAlertID);
				if (e != null &&
						e.getMessage() != null &&
						(e.getMessage().indexOf("java.net.ConnectException") >= 0 ||
						e.getMessage().indexOf("java.net.UnknownHostException") >= 0))
				{
					failedMessage = "Failed to complete workflow action for request " + requestID
					+
					(requestOfferingID == null ? "" : " for offeringID " + requestOfferingID + " ("+offeringName+")" +
							(requestOfferingGroupID== null ||requestOfferingGroupID == "" ? "" : " belonging to offering groupID "+requestOfferingGroupID))
							+
							(requestItemID == null ? "" : " for item " + requestItemID + " ("+itemName+")")
							+
					" because the connection to " + wfEngineName + " failed";
				}
				else
				{
					failedMessage = "Failed to complete workflow action for request " + requestID
					+
					(requestOfferingID == null ? "" : " for offeringID " + requestOfferingID + " ("+offeringName+")" +
							(requestOfferingGroupID== null ||requestOfferingGroupID == "" ? "" : " belonging to offering groupID "+requestOfferingGroupID))
							+
							(requestItemID == null ? "" : " for item " + requestItemID + " ("+itemName+")")
							+
							" because of a " + wfEngineName + "error. Exception: " + e.toString();
				}
				completeActionErrorCode = true;
				errorLogged = true;
				alertPending = true;
			}
			finally
			{
				if(alertPending){
					Util.logSystemAlertMessage(
						failedMessage,
						wfEngineType,
						source,
						Util.getHostName(),
						loggedInUserDomain,
						loggedInUserID,
						"CRITICAL",
						otherInfo1,
						otherInfo2,
						otherInfo3);
				}
				// Released whether completion succeeded or failed, as long as it was created.
				if(wfWLObj!=null)
					wfWLObj.uninitialize();
			}
		}
		catch (Exception ex)
		{
			// Reached when the identifier and item lookups before the completion attempt throw, or
			// when the inner finally throws; errorLogged decides whether an alert is still owed.
			log.debug("exception in completeactivity2..."+ ex.toString(), ex);

		  // Generate a CRITICAL system alert to signify that the completion
		  // of a Workflow action failed.  The relatedEntityRefText1 is
		  // the request ID , relatedEntityRefText2 is the request offering ID
		  // and relatedEntityRefText3 is the subscription detail ID

		  if (!errorLogged)
		  {
			  if (ex != null &&
					  ex.getMessage() != null &&
					  ex.getMessage().indexOf("java.net.ConnectException") >= 0)
			  {
				  failedMessage = "Failed to complete workflow action for request " + requestID
				  +
				  (requestOfferingID == null ? "" : " for offeringID " + requestOfferingID + " ("+offeringName+")" +
						  (requestOfferingGroupID== null ||requestOfferingGroupID == "" ? "" : " belonging to offering groupID "+requestOfferingGroupID))
						  +
						  (requestItemID == null ? "" : " for item " + requestItemID + " ("+itemName+")")
						  +
				  " because the connection to " + wfEngineType + " failed";

			  }
			  else
			  {
				  failedMessage = "Failed to complete workflow action for request " + requestID
				  +
				  (requestOfferingID == null ? "" : " for offeringID " + requestOfferingID + " ("+offeringName+")" +
						  (requestOfferingGroupID== null ||requestOfferingGroupID == "" ? "" : " belonging to offering groupID "+requestOfferingGroupID))
						  +
						  (requestItemID == null ? "" : " for item " + requestItemID + " ("+itemName+")")
						  +
						  " because of a " + wfEngineType + " error. Exception: " + ex.toString();
			  }
			  completeActionErrorCode = true;
			  Util.logSystemAlertMessage(
					  failedMessage,
					  wfEngineType,
					  source,
					  Util.getHostName(),
					  loggedInUserDomain,
					  loggedInUserID,
					  "CRITICAL",
					  otherInfo1,
					  otherInfo2,
					  otherInfo3);
		  }

		}
		finally
		{

			// Runs after every completion attempt, so per-thread session and content info do not
			// carry over to the next action in run's loop.
			ThreadDbSession.endSession();
			Util.clearContentInfo();

		}
	}
}
