package com.ca.usm.billing.ServiceManager;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.user.service.UserAuthorizationHelper;
import com.ca.usm.soap.axisInterfaces.InvalidUserException;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;
import com.ca.usm.util.json.Jsonizable;
import com.ca.usm.webservices.WFWebserviceManager;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Request extends BillingObject implements Jsonizable, Serializable {

    private static final Log log = LogFactory.getLog(Request.class);
    /*
     * This method performs all type of actions on a Pending action Object this can be take, return, transfer, delegate, hold or resume
     * @param loggedInUserObj :: LoggedInUser
     * @param pendingActionInfoHT :: Hashtable
     */
    public void managePendingActions(LoggedInUser loggedInUserObj, Hashtable pendingActionInfoHT) throws Exception {
        log.trace("In managePendingActions...");
        HashMap<String,Vector> requestItemToPendingActionMap = new HashMap<String,Vector>();    //Request pending actions keyed by object id and object group id

        /**Hashmap to fetch object id and object group id wise request pending actions and store in vector!!
        Here we are taking vector because single request item can have multiple pending actions of same kind!!
        PRE Condition:Should have groupBy on object id and object group id while fetching for the pending actions***/

        Vector<RequestPendingAction> pendingActionVec = new Vector<RequestPendingAction>();
        Iterator requestPendingActionItr = RequestPendingAction.getPendingActions(this, "object_id,object_group_id");//Ordered by object id and object group id
        RequestPendingAction rpaObj = null;
        int currentObjectId = -1;
        int currentObjectGroupId = -1;
        int processingObjectId = -1;
        int processingObjectGroupId = -1;
        //Fetch all the pending actions
        while(requestPendingActionItr.hasNext()){
            rpaObj = (RequestPendingAction) requestPendingActionItr.next();
            currentObjectId = rpaObj.getObjectId();
            currentObjectGroupId = rpaObj.getObjectGroupId();

            if(log.isTraceEnabled()){
                log.trace("currentObjectId:" + currentObjectId);
                log.trace("currentObjectGroupId:" + currentObjectGroupId);
                log.trace("processingObjectId:" + processingObjectId);
                log.trace("processingObjectGroupId:" + processingObjectGroupId);
            }

            //When the request item changes, store the pending actions collected for the previous one.
            if ((currentObjectId != processingObjectId) || (currentObjectGroupId != processingObjectGroupId)){
                log.trace("pendingActionVec.length:"+pendingActionVec.size());
                if (!pendingActionVec.isEmpty()){
                    log.trace("currentObjectId--:"+currentObjectId);
                    log.trace("currentObjectGroupId--:"+currentObjectGroupId);
                    requestItemToPendingActionMap.put(processingObjectId + "_" + processingObjectGroupId, pendingActionVec);
                }
                processingObjectId=currentObjectId;
                processingObjectGroupId=currentObjectGroupId;
                pendingActionVec = new Vector<RequestPendingAction>();
            }//end if
            pendingActionVec.add(rpaObj);
        }
        //Store the pending actions of the last request item into the map
        if (!pendingActionVec.isEmpty()){
            log.trace("currentObjectId++:"+currentObjectId);
            log.trace("currentObjectGroupId++:"+currentObjectGroupId);
            requestItemToPendingActionMap.put(processingObjectId + "_" + processingObjectGroupId, pendingActionVec);
        }
        log.trace("requestItemToPendingActionMap:"+requestItemToPendingActionMap);

        //One can take any action on any number of request items as long as he has to select a same action on any request item.
        Set pendingActionSet = pendingActionInfoHT.entrySet();
        Iterator pendingActionItr = pendingActionSet.iterator();
        Iterator temppendingActionItr = pendingActionSet.iterator();

        //Webservice object to call an activity on top of the current pending action
        WFWebserviceManager wfUtilPMObj = null;
        //Pending action info
        int objectId=-1;
        int objectGroupId=-1;
        int reassignmentType=-1;
        String key=null;
        String value=null;
        String objectGroupIdAndOtherInfo=null;
        String typeAndUserOrGroupId = null;
        String userOrGroupId = null;
        String idType = null;
        String userId = null;
        String groupId = null;
        Vector<RequestPendingAction> pendingActionAssignedToRequestItemVec=new Vector<RequestPendingAction>();
        Iterator<RequestPendingAction> pendingActionAssignedToRequestItemItr=null;
        Vector<RequestPendingAction> nonOwnerPendingActionVec=null;

       //Check for a HOLD or RESUME action
       boolean isHoldResume = false;
       while (temppendingActionItr.hasNext()) {
           Map.Entry entry = (Map.Entry) temppendingActionItr.next();
           key = (String) entry.getKey();
           value = entry.getValue().toString();
           reassignmentType = Integer.parseInt(value);
           if(reassignmentType == 5 || reassignmentType == 6){
               isHoldResume = true;
               break;
           } else {
               log.trace("reassignmentType:"+reassignmentType);
           }
       }

        int sequenceCounter=0;
        while (pendingActionItr.hasNext()) {
            Map.Entry entry = (Map.Entry) pendingActionItr.next();
            key = (String) entry.getKey();
            log.trace("pendingActionInfoKey:"+key);
            value = entry.getValue().toString();
            reassignmentType = Integer.parseInt(value);
            log.trace("reassignmentType:"+reassignmentType);
            int secondUNDERSCOREIndex = key.indexOf("_");
            if(reassignmentType == 1 || reassignmentType == 2 ){
            	objectId = Integer.parseInt(key.substring(0,secondUNDERSCOREIndex));
                log.trace("objectId:"+objectId);
                secondUNDERSCOREIndex = key.indexOf("_");
                objectGroupId = Integer.parseInt(key.substring(secondUNDERSCOREIndex+1,key.length()));
                log.trace("objectGroupId:"+objectGroupId);
            } else if(reassignmentType != 5 && reassignmentType != 6) {
                //Key construnction rule tell's us about the sets of information combined using a underscore
                objectId = Integer.parseInt(key.substring(0,secondUNDERSCOREIndex));
                log.trace("objectId:"+objectId);
                secondUNDERSCOREIndex = key.indexOf("_");
                objectGroupIdAndOtherInfo = key.substring(secondUNDERSCOREIndex+1+0,key.length());
                log.trace("objectGroupIdAndOtherInfo:"+objectGroupIdAndOtherInfo);
                secondUNDERSCOREIndex = objectGroupIdAndOtherInfo.indexOf("_");
                objectGroupId = Integer.parseInt(objectGroupIdAndOtherInfo.substring(0,secondUNDERSCOREIndex));
                log.trace("objectGroupId:"+objectGroupId);
                typeAndUserOrGroupId = objectGroupIdAndOtherInfo.substring(secondUNDERSCOREIndex+1+0,objectGroupIdAndOtherInfo.length());
                log.trace("typeAndUserOrGroupId:"+typeAndUserOrGroupId);
                secondUNDERSCOREIndex = typeAndUserOrGroupId.indexOf("_");
                idType = typeAndUserOrGroupId.substring(0,secondUNDERSCOREIndex);
                log.trace("idType:"+idType);
                userOrGroupId = typeAndUserOrGroupId.substring(secondUNDERSCOREIndex+1+0,typeAndUserOrGroupId.length());
                log.trace("userOrGroupId:"+userOrGroupId);
                if (idType.equals("1")){//User
                    userId = userOrGroupId;
                }else{//Group
                    groupId = userOrGroupId;
                }//end if
                log.trace("groupId:"+groupId);
                log.trace("userId:"+userId);
            }
            else{
                objectId = Integer.parseInt(key.substring(0,secondUNDERSCOREIndex));
                log.trace("objectId:"+objectId);
            }
        	boolean takePendingAction = false;
            boolean returnPendingAction = false;
            boolean transferPendingAction = false;
            boolean delegatePendingAction = false;
            boolean multiplePendingActions = false;
            RequestPendingAction newRPAObj = null;
            Vector loggedInUserEIAMGroups = loggedInUserObj.getEiamGroups();
            if(reassignmentType==5 || reassignmentType==6){
                //Pending actions are not to be fetched for Hold OR Resume Actions
            }else{
                log.trace("object id:"+objectId);
                log.trace("object group id:"+objectGroupId);
                //Pending actions to be fetched for all the action types apart from HOLD & RESUME
                pendingActionAssignedToRequestItemVec = requestItemToPendingActionMap.get(objectId + "_" + objectGroupId);
                log.trace("pendingActionsAssignedToRequestItem:" + pendingActionAssignedToRequestItemVec);
                if(pendingActionAssignedToRequestItemVec==null){
                    throw new Exception("Pending Actions does not exist");
                }else{
                    pendingActionAssignedToRequestItemItr = pendingActionAssignedToRequestItemVec.iterator();
                    nonOwnerPendingActionVec = new Vector<RequestPendingAction>();
                }//end if
            }//end if

            
            switch (reassignmentType) {
	            case 1://Take
	                sequenceCounter=0;
	                log.trace("RequestPendingAction.ACT_TAKE");
                    try{
                        while (pendingActionAssignedToRequestItemItr.hasNext()){
                            rpaObj = (RequestPendingAction)pendingActionAssignedToRequestItemItr.next();
                            rpaObj.put("sequence_id", sequenceCounter++);
                            if(!Util.isEmpty(rpaObj.getGroupId())){
                                if(loggedInUserEIAMGroups.contains(rpaObj.getGroupId())){
                                    if(!multiplePendingActions){
                                        //Call a workflow activity to kill the current pending action
                                        if((rpaObj.isCAWorkflowPendingAction())){
                                            wfUtilPMObj = new WFWebserviceManager(loggedInUserObj,2);
                                        }
                                        rpaObj.takePendingAction(loggedInUserObj,wfUtilPMObj);
                                        multiplePendingActions=true;
                                        takePendingAction=true;
                                    }
                                    else{
                                        //Bypass wf call
                                        rpaObj.takePendingAction(loggedInUserObj,null,true);
                                    }
                                }else{
                                    nonOwnerPendingActionVec.add(rpaObj);
                                }//end if
                            }//end if
                        }//end while
                    }
                    finally{
                        if(takePendingAction){
                            log.trace("Process all pending actions before the first candidate(request pending action) for tranfer.");
                            log.trace("nonOwnerPendingActionVec:"+nonOwnerPendingActionVec);
                            Iterator<RequestPendingAction> nonOwnerPendingActionItr = nonOwnerPendingActionVec.iterator();
                            while (nonOwnerPendingActionItr.hasNext()){
                                rpaObj = nonOwnerPendingActionItr.next();
                                rpaObj.takePendingAction(loggedInUserObj,null,true);
                            }//end while
                            takePendingAction=false;
                        }//end if
                    }//end try
	                break;
	            case 2://Return
                    sequenceCounter=0;
	                log.trace("RequestPendingAction.ACT_RETURN");
                    try{
                        while (pendingActionAssignedToRequestItemItr.hasNext()){
                            rpaObj = (RequestPendingAction)pendingActionAssignedToRequestItemItr.next();
                            rpaObj.put("sequence_id", sequenceCounter++);
                            if(!Util.isEmpty(rpaObj.getGroupId()) && !Util.isEmpty(rpaObj.getUserId())){
                                if(rpaObj.getUserId().equalsIgnoreCase(loggedInUserObj.getUserID())){
                                    if(!multiplePendingActions){
                                        //Call a workflow activity to kill the current pending action
                                        if((rpaObj.isCAWorkflowPendingAction())){
                                            wfUtilPMObj = new WFWebserviceManager(loggedInUserObj,2);
                                        }
                                        rpaObj.returnPendingAction(loggedInUserObj,wfUtilPMObj);
                                        multiplePendingActions=true;
                                        returnPendingAction=true;
                                    }
                                    else{
                                        //Bypass wf call
                                        rpaObj.returnPendingAction(loggedInUserObj,null,true);
                                    }
                                }else{
                                    nonOwnerPendingActionVec.add(rpaObj);
                                    throw new InvalidUserException("Exception occured because Logged in user is not part of the group or has not taken this request item");
                                }//end if
                            }//end if
                        }//end while
                    }
                    finally{
                            if(returnPendingAction){
                                log.trace("Process all pending actions before the first candidate(request pending action) for tranfer.");
                                log.trace("nonOwnerPendingActionVec:"+nonOwnerPendingActionVec);
                                Iterator<RequestPendingAction> nonOwnerPendingActionItr = nonOwnerPendingActionVec.iterator();
                                while (nonOwnerPendingActionItr.hasNext()){
                                    rpaObj = nonOwnerPendingActionItr.next();
                                    rpaObj.returnPendingAction(loggedInUserObj,null,true);
                                }//end while
                                returnPendingAction=false;
                            }//end if
                    }//end try
	                break;
	            case 3://Transfer
                    sequenceCounter=0;
                    log.trace("RequestPendingAction.ACT_TRANSFER");
                    rpaObj.put("sequence_id", sequenceCounter++);
                    while (pendingActionAssignedToRequestItemItr.hasNext()){
                        rpaObj = (RequestPendingAction)pendingActionAssignedToRequestItemItr.next();
                        rpaObj.put("sequence_id", sequenceCounter++);
                        if(UserAuthorizationHelper.hasAccessToRequestProxyAction(loggedInUserObj.getLoggedInTenant(),loggedInUserObj.getRoles()) || (!Util.isEmpty(rpaObj.getUserId()) && rpaObj.getUserId().equalsIgnoreCase(loggedInUserObj.getUserID())) || (!Util.isEmpty(rpaObj.getGroupId()) && loggedInUserEIAMGroups.contains(rpaObj.getGroupId()))){
                            if(!multiplePendingActions){
                                //Call a workflow activity to kill the current pending action and create a new pending action for transfered user
                                if(idType.equals("1")){//User
                                    newRPAObj = RequestPendingAction.addTransferredPendingAction(rpaObj.getRequestId(), rpaObj.getObjectType(), rpaObj.getObjectId(), rpaObj.getObjectGroupId(), rpaObj.getWorkItemId(), rpaObj.getProcessInstanceId(), 1, userId, loggedInUserObj.getUserID(), rpaObj.getActionType());
                                    
                                    if((rpaObj.isCAWorkflowPendingAction())){
                                        wfUtilPMObj = new WFWebserviceManager(loggedInUserObj,2);
                                    }
                                    rpaObj.transferPendingAction(loggedInUserObj,wfUtilPMObj,newRPAObj);
                                    //Added code here to accomodate with proxy user delegation
                                    //Check whether any pending action is assigned to a group
                                    boolean containsPendingActionsAssignedToGroup = RequestPendingAction.containsPendingActionsAssignedToGroup(rpaObj.getRequestId(), rpaObj.getObjectType(), rpaObj.getObjectId(), rpaObj.getObjectGroupId());
                                    if(!containsPendingActionsAssignedToGroup){
                                        //Fetch the user id for delegatee
                                        String delegateeUserID = RequestAutoDelegation.getDelegateUserId(userId);
                                        if (!Util.isEmpty(delegateeUserID)){
                                             RequestPendingAction delegatedRPAObj = this.getDelegatedPendingAction(rpaObj.getObjectType(), rpaObj.getObjectId(), rpaObj.getObjectGroupId(),delegateeUserID);
                                             if(delegatedRPAObj==null){
                                                 log.info(" Delegate Pending ActioN TO " +delegateeUserID);
                                                 //Create a pending action for a proxy user
                                                 delegatedRPAObj = RequestPendingAction.addDelegatedPendingAction(this.getRequestID(), rpaObj.getObjectType(), rpaObj.getObjectId(), rpaObj.getObjectGroupId(),rpaObj.getWorkItemId() , rpaObj.getProcessInstanceId(), 1, delegateeUserID, loggedInUserObj.getUserID(), rpaObj.getActionType());
                                                 newRPAObj.delegatePendingAction(loggedInUserObj,wfUtilPMObj,delegatedRPAObj);
                                             }else{
                                                 newRPAObj.delegatePendingAction(loggedInUserObj,null,delegatedRPAObj,true);
                                            }//end if
                                        }//end if
                                    }//end if
                                }
                                else{//Group
                                    newRPAObj = RequestPendingAction.addTransferredPendingAction(rpaObj.getRequestId(), rpaObj.getObjectType(), rpaObj.getObjectId(), rpaObj.getObjectGroupId(), rpaObj.getWorkItemId(),rpaObj.getProcessInstanceId(), 2, groupId, loggedInUserObj.getUserID(), rpaObj.getActionType());
                                    if((rpaObj.isCAWorkflowPendingAction())){
                                        wfUtilPMObj = new WFWebserviceManager(loggedInUserObj,2);
                                    }
                                    rpaObj.transferPendingAction(loggedInUserObj,wfUtilPMObj,newRPAObj);
                                }
                                multiplePendingActions=true;
                                transferPendingAction=true;
                            }
                            else{
                                log.trace("Bypass wf call:Create a new request pending action for the pending action to be transferred.");
                                rpaObj.transferPendingAction(loggedInUserObj,null,newRPAObj,true);
                            }//end if
                        }else{
                            nonOwnerPendingActionVec.add(rpaObj);
                        }//end if
                    }//end while
                    if(transferPendingAction){
                       log.trace("Process all pending actions before the first candidate(request pending action) for tranfer.");
                       log.trace("nonOwnerPendingActionVec:"+nonOwnerPendingActionVec);
                       Iterator<RequestPendingAction> nonOwnerPendingActionItr = nonOwnerPendingActionVec.iterator();
                       while (nonOwnerPendingActionItr.hasNext()){
                           rpaObj = nonOwnerPendingActionItr.next();
                           rpaObj.transferPendingAction(loggedInUserObj,null,newRPAObj,true);
                        }//end while
                        transferPendingAction=false;
                    }//end if
                    break;
	            case 4://Delegate
                    sequenceCounter=0;
	                log.trace("RequestPendingAction.ACT_DELEGATE");
                        while (pendingActionAssignedToRequestItemItr.hasNext()){
                            rpaObj = (RequestPendingAction)pendingActionAssignedToRequestItemItr.next();
                            rpaObj.put("sequence_id", sequenceCounter++);
                            log.trace("rpaObj:"+rpaObj);
                            if((!Util.isEmpty(rpaObj.getUserId()) && rpaObj.getUserId().equalsIgnoreCase(loggedInUserObj.getUserID())) || (!Util.isEmpty(rpaObj.getGroupId()) && loggedInUserEIAMGroups.contains(rpaObj.getGroupId()))){
                                log.trace("Request Pending Action object is a candidate for Delegation...");
                                if(!multiplePendingActions){

                                    if(idType.equals("1")){//User
                                        newRPAObj = RequestPendingAction.addDelegatedPendingAction(rpaObj.getRequestId(), rpaObj.getObjectType(), rpaObj.getObjectId(), rpaObj.getObjectGroupId(),rpaObj.getWorkItemId() , rpaObj.getProcessInstanceId(), 1, userId, loggedInUserObj.getUserID(), rpaObj.getActionType());
                                    }
                                    else{//Group
                                        newRPAObj = RequestPendingAction.addDelegatedPendingAction(rpaObj.getRequestId(), rpaObj.getObjectType(), rpaObj.getObjectId(), rpaObj.getObjectGroupId(),rpaObj.getWorkItemId() , rpaObj.getProcessInstanceId(), 2, groupId, loggedInUserObj.getUserID(), rpaObj.getActionType());
                                    }
                                    log.trace("Create a new request pending action for the pending action to be delegated:"+newRPAObj);
                                    //Call a workflow activity to kill the current pending action and create a new pending action
                                    if((rpaObj.isCAWorkflowPendingAction())){
                                            wfUtilPMObj = new WFWebserviceManager(loggedInUserObj,2);
                                    }
                                    rpaObj.delegatePendingAction(loggedInUserObj,wfUtilPMObj,newRPAObj);
                                    delegatePendingAction=true;
                                    multiplePendingActions=true;
                                }
                                else{
                                    log.trace("Bypass wf call:Create a new request pending action for the pending action to be delegated.");
                                    rpaObj.delegatePendingAction(loggedInUserObj,null,newRPAObj,true);
                                }
                            }//end if
                        }//end while
	                break;
                case 5           : {//Hold

                    log.trace("RequestPendingAction.ACT_HOLD");
                    IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());
                    HashSet<WorkflowPendingAction> wfList = new HashSet<WorkflowPendingAction>();
                    SubscriptionDetails sdObj = SubscriptionDetails.getSubscriptionDetails(objectId);
                    this.updateLineItemRowStatus(db, loggedInUserObj, sdObj.getOfferingID(), sdObj.getGroupID(), sdObj.getSDRow(), 3000, wfList);
                }
                break;
                case 6         : {//Resume

                    log.trace("RequestPendingAction.ACT_HOLD");
                    IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());
                    HashSet<WorkflowPendingAction> wfList = new HashSet<WorkflowPendingAction>();
                    SubscriptionDetails sdObj = SubscriptionDetails.getSubscriptionDetails(objectId);
                    this.updateLineItemRowStatus(db, loggedInUserObj, sdObj.getOfferingID(), sdObj.getGroupID(), sdObj.getSDRow(), 4000, wfList);
                }
                break;
            }//end switch
        }//end while
    }//end method managePendingActions

    /**
     * This method can be used to take an action on a request pending action.
     * @param objectId :: int
     * @param objectGroupId :: int
     * @param loggedInUserObj :: LoggedInUser
     */
    public void takePendingAction(LoggedInUser loggedInUserObj, int objectId, int objectGroupId) throws Exception{
        Hashtable pendingActionInfoHT = new Hashtable();
        pendingActionInfoHT.put(objectId + "_" + objectGroupId, 1);
        managePendingActions(loggedInUserObj,pendingActionInfoHT);
    }//end method takePendingAction

	/**
     * This method can be used to return an action on a request pending action.
     * @param objectId :: int
     * @param objectGroupId :: int
     * @param loggedInUserObj :: LoggedInUser
     */
    public void returnPendingAction(LoggedInUser loggedInUserObj, int objectId, int objectGroupId) throws Exception{

	    Hashtable pendingActionInfoHT = new Hashtable();
	    pendingActionInfoHT.put(objectId + "_" + objectGroupId, 2);
	    managePendingActions(loggedInUserObj,pendingActionInfoHT);
    }//end method returnPendingAction

	/**
     * This method can be used to transfer an action on a request pending action to a user.
     * @param objectId :: int
     * @param objectGroupId :: int
     * @param transferToUserID :: String
	 * @param loggedInUserObj :: LoggedInUser
     */
    public void transferPendingActionToUser(LoggedInUser loggedInUserObj, int objectId, int objectGroupId,String transferToUserID) throws Exception{

	    Hashtable pendingActionInfoHT = new Hashtable();
        pendingActionInfoHT.put(objectId + "_" + objectGroupId + "_" + "1" + '_'+transferToUserID, 3);
	    managePendingActions(loggedInUserObj,pendingActionInfoHT);
    }//end method transferPendingActionToUser

    /**
     * This method can be used to transfer an action on a request pending action to a group.
     * @param objectId :: int
     * @param objectGroupId :: int
     * @param transferToGroupID :: String
	 * @param loggedInUserObj :: LoggedInUser
     */
    public void transferPendingActionToGroup(LoggedInUser loggedInUserObj, int objectId, int objectGroupId,String transferToGroupID) throws Exception{

        Hashtable pendingActionInfoHT = new Hashtable();
        pendingActionInfoHT.put(objectId + "_" + objectGroupId + "_" + "2" + '_'+ transferToGroupID, 3);
	    managePendingActions(loggedInUserObj,pendingActionInfoHT);
	}//end method transferPendingActionToGroup

}
