/*
 * Assigns approval pending actions for one request item by matching policies against the request,
 * its offering, tenant, subscription details and logged-in user, then resolving the approvers of
 * the current level. assignPolicyBasedPendingActions drives the flow: it matches policies, expands
 * plugin actions into approval levels, creates one pending action per approver through
 * RequestServiceImplUtil, saves the outcome as a tracking record, and, when nobody was assigned on
 * a process type other than 4, sends an UPDATE command to the ITPAM queues. Its return value is a
 * level count or one of the two negative constants, which PolicyDrivenCompletion uses to choose
 * the next step.
 */
package com.ca.usm.policy;

import com.ca.usm.billing.ServiceManager.DiscreteRequest;
import com.ca.usm.billing.ServiceManager.ObjectWorkflowInstance;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.RequestPendingAction;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.common.Configuration;
import com.ca.usm.common.Tenant;
import com.ca.usm.contentInterface.ContentInfo;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.integration.itpam.ITPAMCommand;
import com.ca.usm.integration.itpam.ITPAMQueueManager;
import com.ca.usm.policy.base.actions.ApprovalLevel;
import com.ca.usm.policy.base.actions.ApprovalPolicyActionContext;
import com.ca.usm.policy.base.actions.ApprovalPolicyActionResult;
import com.ca.usm.policy.base.actions.Approver;
import com.ca.usm.policy.base.actions.PluginPolicyAction;
import com.ca.usm.policy.base.actions.PolicyAction;
import com.ca.usm.policy.base.actions.PolicyActionResult;
import com.ca.usm.policy.base.dto.PDObject;
import com.ca.usm.policy.engine.PolicyEvaluationEngine;
import com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException;
import com.ca.usm.soap.axisInterfaces.InvalidFormatException;
import com.ca.usm.soap.axisInterfaces.ItemNotFoundException;
import com.ca.usm.soap.axisInterfaces.PropertyNotSetException;
import com.ca.usm.soap.services.RequestServiceImplUtil;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.soap.MimeHeaders;

import org.apache.axis.MessageContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PolicyAssignment {
    
   /**
    * Returned when at least one policy matched but no approver was assigned;
    * PolicyDrivenCompletion then sets the item straight to its completion status.
    */
   public static final int NO_ASSIGNEES_FOR_MATCHING_POLICY= -1;
   /**
    * Returned when no policy matched; it is also the starting value of the level count, so any
    * matched policy raises it through Math.max.
    */
   public static final int NO_MATCHING_POLICY=-2;
   
   private static final Log log = LogFactory.getLog(PolicyAssignment.class);

   /**
    * Returns the largest approval-level count among matched policies when someone was assigned, -1
    * or -2 when nobody was, or 0 when the item is skipped. Example: two matches with 3 and 2
    * levels return 3 if any approver got a pending action, but -1 if every assignment failed.
    */
   public int assignPolicyBasedPendingActions(
    	 int requestID,
    	 int levelNo,
         int pendingActionType, /*pendingActionTypeCode*/
         int requestItemID, /*SubscriptionID*/
         int statusUponAssignment,
         int completionStatus,
          String rejectionStatusStr,
         String workItemID,
         String processInstanceID,
         int approvalProcessType) throws Exception{

        // Each match can only raise this value, so it stays negative until some match has at least
        // one approval level.
        int maxNumberOfApprovalLevels = -2;
        boolean resumeProcess=false;
        String matchingPolicyID = null;
        PolicyActionResult actionResult=null;
        // This map is not reset per match, so a later match without assignees adds its noAssignees
        // entry to the map built for an earlier match.
        Map<String, Object> actionResultMap= new HashMap<String, Object> ();
        List<PolicyMatchResult> resultList=null;
        
        RequestServiceImplUtil requestServiceUtil = new RequestServiceImplUtil();
        
        try{
        	PolicyEvaluationEngine policyEngine = new PolicyEvaluationEngine();
        	Request request = Request.getRequest(requestID);
            Offerings offering = null;
            LoggedInUser loggedInUsrObj=getUserObj();
            Tenant tenant = TenantHelper.getTenant(request.getDomain());
            SubscriptionDetails subscriptionDetails = SubscriptionDetails.getSubscriptionDetails(requestItemID);
            boolean isDiscreteRequest = DiscreteRequest.isDiscreteRequestAllowed(tenant, subscriptionDetails.getStatus());
            // Unless discrete requests are allowed for this tenant and status, only the item with
            // SDRow 1 is processed; other items return 0 before any commit or rollback.
            if (!isDiscreteRequest && subscriptionDetails.getSDRow() != 1) {
              return 0;
            }
            offering = ServiceOfferingHelper.getOffering(subscriptionDetails.getOfferingID());
            // The pendingActionType passed in is replaced by the type derived from
            // statusUponAssignment for this tenant.
            pendingActionType = DiscreteRequest.correctPendingActionType(statusUponAssignment, tenant);
            
        	List<ApprovalLevel> approvalLevels = new ArrayList<ApprovalLevel>();
        	// Each match carries the policy object and, for plugin actions, the variables handed
        	// to the plugin.
        	resultList = policyEngine.matchPolicy(request,loggedInUsrObj,offering,
        			tenant,subscriptionDetails,pendingActionType,3);
        	List<Approver> allAssignments = new ArrayList<Approver>();
        	if(resultList.isEmpty()) {
        		log.info("Found no matching policy");
        		List<String> assignedUsers = Collections.emptyList();
        		// With no match, the map records levelNo as both current and max level with an
        		// empty assignee list, and tracking under policy ID "1" is saved only for
        		// offerings whose approval process is policy based.
        		actionResultMap = createActionResultMap(levelNo,levelNo,statusUponAssignment,completionStatus,rejectionStatusStr,
        				assignedUsers,new ApprovalPolicyActionResult());
        		if(offering.getApprovalProcess() == Offerings.APPROVAL_TY_POLICY) {
        			savePolicyIDForRequestTracking(requestID,requestItemID,"1",actionResultMap,pendingActionType);
        		}
        	}	
        	else {
        		for(PolicyMatchResult result:resultList) {
        			PolicyAction action = null;
        			if(result != null) {
        				PDObject resultPDObj = result.getPdObject();
        				action = resultPDObj.getPolicyActionObject();
        				matchingPolicyID=resultPDObj.getId();
        				if(action instanceof PluginPolicyAction) {
        					String pluginId = ((PluginPolicyAction)action).getPluginId();
        					// Plugin actions get their levels by running the plugin with this
        					// match's variables; the levels are stored on the action so
        					// getApprovalLevels and execute below see them.
        					approvalLevels=policyEngine.executePlugin(pluginId,result.getPluginVariablesMap());
        					((PluginPolicyAction) action).setApprovalLevels(approvalLevels);
        				}
        				approvalLevels=action.getApprovalLevels();
        			}
        			if(approvalLevels.isEmpty()) {
        				log.info("Found matching policy, but no associated assignees.");
        				actionResultMap.put("noAssignees","");
        				maxNumberOfApprovalLevels = Math.max(maxNumberOfApprovalLevels, NO_ASSIGNEES_FOR_MATCHING_POLICY);
        				// Clearing the action skips assignment for this match, but tracking below
        				// still runs because matchingPolicyID is set.
        				action = null;
        			}
        			else
        				maxNumberOfApprovalLevels = Math.max(maxNumberOfApprovalLevels, approvalLevels.size());

        			if(( matchingPolicyID != null) && (action!=null)) {
        				// Only approvers of the current levelNo are assigned; later levels are
        				// assigned when PolicyDrivenCompletion resumes with the next level number.
        				actionResult = getAssigneeListAtLevelNo(action,levelNo);
        				List<Approver> assignees = actionResult.getAssigneeList();
        				List<Approver> unassignable = new ArrayList<Approver>();
        				if (assignees != null) {
        					List<String> assignedUsers = new ArrayList<String>();
        					int sequencecounter=0;
        					for (Approver assignee : assignees) {
        						// sequencecounter is post-incremented, so approvers get sequence
        						// 0, 1, 2 in list order while the log line shows the value one
        						// higher.
        						RequestPendingAction rpa = requestServiceUtil.assignPendingAction(
        							pendingActionType, requestItemID, statusUponAssignment, assignee,
        							"", workItemID, processInstanceID, approvalProcessType,sequencecounter++);
        						log.info("***************************** Sequence #="+sequencecounter);
        						if (rpa != null) { // can be null when the assignment fails
        							assignee.setPendingActionId(rpa.getRequestPendingActionId());
        							// For manager approvers the service resolves the actual user,
        							// and that user ID is written back onto the approver.
        							if(assignee.getApproverType().equals("manager")) {
        								assignee.setApproverId(rpa.getUserId());
        							}
        							// A group assignment has no user ID, so the group ID is
        							// recorded in the assigned list instead.
        							if(Util.isEmpty(rpa.getUserId()))
        								assignedUsers.add(rpa.getGroupId());
        							else
        								assignedUsers.add(rpa.getUserId());
        						}	
        						else {
        							log.warn("Could not assign pending action to :"+assignee);
        							unassignable.add(assignee);
        						}
        					}
        					// Failed approvers are dropped so allAssignments and the empty check
        					// below count only pending actions that were created.
        					assignees.removeAll(unassignable);
        					allAssignments.addAll(assignees);
        					if(!assignees.isEmpty()) {
        					// maxLevelNo in this map is the running maximum at this match, not
        					// necessarily the final maximum over all matches.
        					actionResultMap = createActionResultMap(levelNo,maxNumberOfApprovalLevels,statusUponAssignment,completionStatus,rejectionStatusStr,
        							assignedUsers,actionResult);
        					}	
        					else if(assignees.isEmpty()) {
        						log.info("Found matching policy, but no associated assignees.");
        						actionResultMap.put("noAssignees","");
        					}	
        				}
        			}
        			// Each match with an ID gets its own tracking record, including matches
        			// without assignees; PolicyDrivenCompletion reads back the last record it is
        			// given to resume.
        			if(matchingPolicyID != null) { //Tracking always
            			savePolicyIDForRequestTracking(requestID,requestItemID,matchingPolicyID,actionResultMap,pendingActionType);
        			}
        		}
        	}

        	// When nobody was assigned in total, the result is overwritten even if some match had
        	// levels: -2 when nothing matched, otherwise -1.
        	if(allAssignments.isEmpty()) {
        		resumeProcess=true;
        		maxNumberOfApprovalLevels = resultList.isEmpty()?NO_MATCHING_POLICY:NO_ASSIGNEES_FOR_MATCHING_POLICY;
        	}
        	//Resume the process for IT PAM path only
            if ((approvalProcessType != 4) && (resumeProcess) && (Util.isEmpty(workItemID))) {
              // ITPAM is resumed only for process types other than 4, with nobody assigned and no
              // work item ID given; PolicyDrivenCompletion passes type 4, so its calls never reach
              // this.
              resumeCAPAMCall(requestID,requestItemID,workItemID,maxNumberOfApprovalLevels,approvalLevels);
            }
            // Commits the pending actions created through requestServiceUtil in this call.
            requestServiceUtil.commitTransaction();
            return maxNumberOfApprovalLevels;
        }
        catch(Exception ex){
        	log.error("assignPendingActions",ex);
            requestServiceUtil.rollbackTransaction();
            // The rollback undoes pending actions created in this call; the caller receives only
            // this fixed message, and the original exception appears only in the log.
            throw  new Exception("Exception occurred in evaluatePolicies()");
        } 
    }

	
    /**
     * Updates the item status through requestServiceUtil without committing here; on failure it
     * rolls back and rethrows the same exception.
     */
    public void updateRequestItemStatus(int pendingActionType, int requestItemID, int status) throws ContentAccessDeniedException, ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException, Exception {
       RequestServiceImplUtil requestServiceUtil = new RequestServiceImplUtil();
       try {
           requestServiceUtil.updateRequestItemStatus(pendingActionType, requestItemID, status);
       } catch (Exception ex) {
           requestServiceUtil.rollbackTransaction();
           throw ex; //Rethrow to caller
       }
   }
	    /**
	     * Assigns a pending action to the users or groups named in one string, with blank work
	     * item and process instance IDs, commits, and returns the users string the service
	     * reports. PolicyDrivenCompletion calls it with an empty string when no policy matched.
	     */
	    public String assignPendingAction(int pendingActionType,
	 	   int requestItemID,
	 	   int requestItemStatus,
	 	   String pendingActionUsersOrGroups,
	 	   String pendingActionDescriptions,
	 	   int approvalProcessType) throws Exception {
       String pendingActionUsers = "";
       RequestServiceImplUtil requestServiceUtil =  new RequestServiceImplUtil();
       try{
    	   pendingActionUsers = requestServiceUtil.assignPendingAction(pendingActionType,
		    					requestItemID,requestItemStatus,pendingActionUsersOrGroups, 
		    					pendingActionDescriptions, "", "",approvalProcessType);
           requestServiceUtil.commitTransaction();
           return pendingActionUsers;
       }
       catch(Exception ex){
    	   log.error("assignPendingAction",ex);
           requestServiceUtil.rollbackTransaction();
           throw new Exception("Exception occurred in assingPendingAction:",ex);
       }
   }
    
    /**
     * The logged-in user is read from parameter slot 2 of the current request's content info and
     * cast; any other object there fails with ClassCastException.
     */
    private LoggedInUser getUserObj(){
    	ContentInfo ci = getContentInfo();
    	Object user= ci.getParameter(2);
       	return (LoggedInUser)user;    
    }
    
    private final ContentInfo getContentInfo() {
    	return Util.getRequestContentInfo();
    }
    
    /**
     * Builds an approval context for the given level and lets the action pick that level's
     * approvers and result map.
     */
    private PolicyActionResult getAssigneeListAtLevelNo (PolicyAction action, int levelNo){
    	
    	ApprovalPolicyActionContext context = new ApprovalPolicyActionContext();
    	context.setLevelNumber(levelNo);
    	return action.execute(context);
    	
    }
	  
	/**
	 * Stores the action result map as objectInfo on a workflow instance of the policy-engine type;
	 * save failures are logged and swallowed, so tracking cannot abort the assignment or its
	 * commit.
	 */
	private void savePolicyIDForRequestTracking(int requestID, int subscriptionDetailID,
			String policyID, Object objectInfo,int pendingActionType) {
		
		ObjectWorkflowInstance obj = new ObjectWorkflowInstance(requestID, subscriptionDetailID,
				pendingActionType, policyID, 0, ObjectWorkflowInstance.WF_TY_CA_POLICY_ENGINE,objectInfo);

		try {
			obj.save();
		} catch (Exception e) {
			log.error("Error while saving request tracking:"+e.getMessage(),e);
		}
		
	}
	
	/**
	 * Sends one UPDATE command per process instance tied to the request, each to the ITPAM queue
	 * named from that instance's configuration.
	 */
	private void resumeCAPAMCall(int requestID,
								 int requestItemId,
								 String workItemID,
						         int maxNumberOfApprovalLevels,
						         List<ApprovalLevel> approvalLevels) throws Exception {
		MessageContext mc = MessageContext.getCurrentContext();
		MimeHeaders mh = mc.getRequestMessage().getMimeHeaders();
		String[] mhStr = mh.getHeader("message-id");
		SubscriptionDetails subDetailObj = SubscriptionDetails.getSubscriptionDetails(requestItemId);
		LoggedInUser eiamCertLoggedInUser = LoggedInUser.getLoggedInCertUser();
		// Without a non-empty message-id header on the current Axis request nothing is sent; with
		// one, it replaces the empty work item ID passed in.
		if((mhStr != null) && (mhStr.length > 0 && !Util.isEmpty(mhStr[0]))) {
			log.info("Message ID in catalog"+mhStr[0]);
			workItemID = mhStr[0];
			// Maps each process instance ID of the request to its configuration name, from which
			// the queue name is built.
			Map <String, String> configNames = new Configuration().getConfigName(requestID);
			Set<String> instanceIds = configNames.keySet();
			Iterator<String> iterator = instanceIds.iterator();
			while (iterator.hasNext()) {
		        String instanceId = iterator.next();
		        String configName = configNames.get(instanceId);
		        String queueName = Configuration.createGroupName("itpam", configName);  
		        
		        HashMap<String, Object> props = new HashMap<String, Object>();
		        props.put("workItemId", workItemID);  
		        props.put("processInstanceId", instanceId);  
		        props.put("subscriptionDetailID", requestItemId);  
		        props.put("otherInfo1", "RequestID:" + requestID + "");
		        props.put("requestID", String.valueOf(requestID));
		        props.put("m_loggedInUsrObj", eiamCertLoggedInUser);
		        props.put("loggedInUserId", eiamCertLoggedInUser.getUserID());
		        props.put("domain", eiamCertLoggedInUser.getLoggedInTenantID());
	            // MaxLevelNumber is sent only when no approval levels were found, and then holds
	            // -1 or -2 as set by the caller.
	            if (approvalLevels.isEmpty()) {
	              props.put("MaxLevelNumber", String.valueOf(maxNumberOfApprovalLevels));
	            }
	            if (null != subDetailObj)
	            {
	               props.put("status", subDetailObj.getStatus());
	            }
		        ITPAMCommand cmd = new ITPAMCommand();
		        try {
		        	cmd.setQueue(queueName);
		        	cmd.setType(ITPAMCommand.ITPAMCommandType.UPDATE);
		        	cmd.setProperties(props);
		        	log.debug("Sending Update ITPAM Command message to queue: " + configName);
		        	if(log.isTraceEnabled()) {
		        		log.trace("ITPAMCommand" + cmd.toString());
		        	}
		        	ITPAMQueueManager.getInstance().sendCommand(cmd);
		        } catch (Exception e) {
		        	// A failed send is logged and the loop continues with the next queue.
		        	log.error(e);
		        }
			 }
			
		}
	}
	/**
	 * Collects the level numbers, statuses and assigned user list, then lets the action result
	 * build the final map that tracking stores and PolicyDrivenCompletion later reads back.
	 */
	private Map<String, Object> createActionResultMap(int levelNo,
			int maxNumberOfApprovalLevels,
			int statusUponAssignment, int completionStatus,
			String rejectionStatusStr, List<String> assignedUsers,
			PolicyActionResult actionResult) {
		Map<String, Object> resultInfo=new HashMap<String,Object>();
		
		resultInfo.put("levelNo", levelNo);
		resultInfo.put("maxLevelNo", maxNumberOfApprovalLevels);
		resultInfo.put("statusUponAssignment", statusUponAssignment);
		resultInfo.put("completionStatus", completionStatus);
		resultInfo.put("rejectionStatus", rejectionStatusStr);
		resultInfo.put("assigneeList", assignedUsers);
		
		return actionResult.getResultMap(resultInfo);
	}

}
