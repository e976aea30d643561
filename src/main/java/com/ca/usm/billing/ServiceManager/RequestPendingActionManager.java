package com.ca.usm.billing.ServiceManager;

import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.policy.base.actions.ApprovalLevel;
import com.ca.usm.policy.base.actions.Approver;
import com.ca.usm.policy.base.actions.ApproverGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Mutates the caller's remainingActions collection in place. actionsToComplete accumulates across
 * calls, so a second completeAction call also reports the actions from the first.
 */
public class RequestPendingActionManager {

	private static final Log log = LogFactory.getLog(RequestPendingActionManager.class);
	
	private int requestId;
	private int subscriptionDetailId;
	private Collection<Integer> remainingActions;
	private boolean rejected;
	private List<Integer> actionsToComplete = new ArrayList<Integer>();
	
 	private final static String GET_ACTIVE_POLICIES = "object_id1=? and object_id2=? and workflow_type=? and status=?";

	//Are there any alternates for this request, in these groups?
    private final static String ALTERNATES_SQL = "select b.user_id, a.req_pend_act_id, a.reassigned_req_pend_act_id "
        + "from usm_request_pending_act_hist a, usm_request_pending_action b "
        + "where a.reassigned_req_pend_act_id=b.request_pending_action_id "
        + "and a.action_type in (5,4) and b.status in (1,5) "
        + "and b.request_id=?";
		
	public RequestPendingActionManager(int requestId, int subscriptionDetailId, Collection<Integer> remainingActions, boolean rejected) {
		this.requestId = requestId;
		this.subscriptionDetailId = subscriptionDetailId;
		this.remainingActions = remainingActions;
		this.rejected = rejected;
	}
	
	/**
	 * Method to fetch all active policies for given object 
	 * @object1Id maps to request id
	 * @object2Id maps to to subscription detail id
	 * @param db
	 * @param requestId
	 * @param subscriptionDetailId
	 * @return List of ObjectWorkflowInstances
	 */
	List<ObjectWorkflowInstance> getActivePolicies(IDataSource db, int requestId, int subscriptionDetailId) {
		ArrayList<ObjectWorkflowInstance> activePolicies = new ArrayList<ObjectWorkflowInstance>();
		try {
			// A query error is passed on to the caller rather than returning an empty list.
			Iterator<IDataObject> results = db.queryObjects("usm_object_wf_instance_ref", GET_ACTIVE_POLICIES, 
					Arrays.<Object>asList(requestId, subscriptionDetailId, 3, 0));
			while(results.hasNext()) {
				activePolicies.add((ObjectWorkflowInstance)results.next());
			}
		} catch (Exception e) {
			log.warn("Error while fetching active policies", e);
			throw new RuntimeException("Error while fetching active policies", e);
		}
		return activePolicies;
	}

    /**
     * Both maps are keyed by the original pending action id. One holds the user id of the holder
     * of the reassigned action, the other holds the reassigned action id. If two rows share a key,
     * the last row wins. A missing column gives "" or -1.
     */
    private Map[] getAlternatesMap(IDataSource db)
        throws Exception
    {
        Iterator<IDataObject> results = db.executeQuery(ALTERNATES_SQL, requestId);
	    HashMap<Integer, String> alternatesMap = new HashMap<Integer, String>();
	    HashMap<Integer, Integer> associatedRpas = new HashMap<Integer, Integer>();
	    while(results.hasNext()) {
	       IDataObject result = results.next();
	       int pendActId = result.getInteger("req_pend_act_id",-1);
	       alternatesMap.put(pendActId, result.getString("user_id",""));
	       associatedRpas.put(pendActId, result.getInteger("reassigned_req_pend_act_id",-1));
	    }
        // completeAction reads index 0 as the alternates and index 1 as the reassigned ids.
        return new HashMap[]{alternatesMap, associatedRpas};
    }
	
	/**
	 * Fetches all active policies for the request and subscription associated with this Approver.
	 * It then uses the policy context information to create the ApprovalLevel.
	 */
	private Map<Integer, ApprovalLevel> findLevels(IDataSource db, int requestId, int subscriptionDetailId) {
		HashMap<Integer, ApprovalLevel> levels = new HashMap<Integer, ApprovalLevel>();
		List<ObjectWorkflowInstance> activePolicies = getActivePolicies(db, requestId, subscriptionDetailId);
		for(ObjectWorkflowInstance policy : activePolicies) {
			@SuppressWarnings("unchecked") Map<String, Object> policyExectuionContext = (Map<String, Object>) policy.getObjectInfo();
			// Keyed by policy instance id. A missing "level" entry stores null, which
			// completeAction treats as a completed policy.
			levels.put(policy.getObjectWFInstId(), (ApprovalLevel) policyExectuionContext.get("level"));
		}
		return levels;
	}
	
	/**
	 * Determine if this action completes certain "levels" as defined by the policy
	 * @return PendingActionCompletionResult - the list of actions that need to be completed 
	 */
	public PendingActionCompletionResult completeAction(IDataSource db, String userId, List<String> userGroups, boolean hasProxyAccess) throws Exception {
		Map<Integer, ApprovalLevel> approvalLevels = findLevels(db, requestId, subscriptionDetailId);
		List<Integer> policiesToUpdate = new ArrayList<Integer>();

		Map<Integer, String> alternatesMap = null;
		Map<Integer, Integer> associatedRpas = null;

		// The alternate maps stay null when there are no levels. Every later read is behind a
		// non-empty check.
		if(!approvalLevels.isEmpty()) {
            Map[] maps = getAlternatesMap(db);
		    alternatesMap = maps[0];
		    associatedRpas = maps[1];
	    }
        
		for(Map.Entry<Integer, ApprovalLevel> e : approvalLevels.entrySet()) {
			ApprovalLevel level = e.getValue();
			boolean complete = false;
			if(level == null) {
				complete = true;
			} else {
				LinkedHashMap<ApproverGroup, List<Integer>> incompleteGroups = findIncompleteGroups(level, userId, userGroups, alternatesMap, associatedRpas);
				complete = completeLevel(incompleteGroups);
			}

			if(complete) {
				Integer policyObjWfInstId = e.getKey();
				policiesToUpdate.add(policyObjWfInstId);
			}
		}
		// If the policy levels completed actions for this user, or the user has no proxy access,
		// only the actions reassigned from the completed ones are completed as well.
		// Otherwise all remaining actions and all active policies are completed.
		if (!approvalLevels.isEmpty() && (!actionsToComplete.isEmpty() || !hasProxyAccess)) {

			// Completing an action also completes the action it was reassigned to, if that one is
			// still remaining. Example: action 10 delegated to 20, so completing 10 adds 20.
			Set<Integer> assocActionsToComplete = new HashSet<Integer>();

			for (Integer actionToComplete : actionsToComplete) {

				Integer associatedRpa = associatedRpas.get(actionToComplete);

				if (associatedRpa != null && remainingActions.contains(associatedRpa)) {
					assocActionsToComplete.add(associatedRpa);
				}
			}

			actionsToComplete.addAll(assocActionsToComplete);
			remainingActions.removeAll(assocActionsToComplete);
		} else {
			// Reached with no levels, or when a proxy user completed nothing. All remaining
			// actions and every policy instance are completed.
			actionsToComplete.addAll(remainingActions);
			remainingActions.clear();
			policiesToUpdate.addAll(approvalLevels.keySet());
		}
		
		PendingActionCompletionResult result = new PendingActionCompletionResult();
		result.setPendingActionsToComplete(actionsToComplete);
		result.setInstancesToUpdate(policiesToUpdate);
		
		return result;
	}
	
	/**
	 * Returns true if this is the last incomplete level in the level, else false. Also alters incompleteGroups so that the appropriate
	 * actions are completed. E.g. if this is a ONE of AND that means all of the incomplete groups can be completed as well.
	 * @param groups - groups that are not yet complete and their incomplete actions.
	 * @return true if there are no futher "incomplete" actions in this level of the policy.
	 */
	boolean completeLevel(LinkedHashMap<ApproverGroup, List<Integer>> groups) {
		// Groups are visited in the level's own order, kept by the LinkedHashMap.
		List<ApproverGroup> incompleteGroups = new ArrayList<ApproverGroup>();
		for(Map.Entry<ApproverGroup, List<Integer>> g : groups.entrySet()) {
			ApproverGroup group = g.getKey();
			List<Integer> completableActions = g.getValue();
			List<Integer> remainingGroupActions = getRemainingActionsInGroup(group);
			boolean groupIsComplete = completeGroup(group.getRequirement(), remainingGroupActions, completableActions);
			
			if(groupIsComplete) {
				// On operation 2 without rejection, or operation 1 with rejection, every group
				// sharing the operation is completed. So is the last group when the one before it
				// shares it. Groups later in the loop then have no remaining actions and count as
				// complete.
				if( (group.getOperation() == 2 && !rejected) || 
					(group.getOperation() == 1 && rejected) ) {
					for(int i=0; i<groups.keySet().toArray().length; i++) {
						ApproverGroup opGroup = (ApproverGroup)groups.keySet().toArray()[i];
						if((opGroup.getOperation() == group.getOperation()) ||
							(i > 0 && i == groups.keySet().toArray().length-1) && 
							((ApproverGroup)groups.keySet().toArray()[i-1]).getOperation() == group.getOperation()) {
							List<Integer> completedActions = getRemainingActionsInGroup(opGroup);
							actionsToComplete.addAll(completedActions);
							remainingActions.removeAll(completedActions);
							incompleteGroups.remove(opGroup);
						}
					}
				}
			} else {
				incompleteGroups.add(group);
			}
		}
		return incompleteGroups.isEmpty();
	}

	/**
	 * Determines if a given group is complete based on whether or not the action should complete, and according to the group requirements
	 * @param groupRequirement
	 * @param remainingGroupActions
	 * @param completableActions
	 * @return true if the group should be considered complete, else false
	 */
    boolean completeGroup(int groupRequirement, List<Integer> remainingGroupActions, List<Integer> completableActions) {
		// A group with nothing remaining is complete whatever the requirement.
		if(remainingGroupActions.isEmpty()) {
			return true;
		}

		boolean groupIsComplete = false;
		// Here only the user's own actions are completed, and the group completes once none
		// remain. Otherwise one completable action completes the whole group. Example: remaining
		// [10,11,12] with completable [11] leaves [10,12] here and returns false. The other branch
		// completes all three.
		if( (groupRequirement == 2 && rejected) || 
			(groupRequirement == 1 && !rejected) ) {
			
			actionsToComplete.addAll(completableActions);
			remainingActions.removeAll(completableActions);
			// Changes the caller's list, which getRemainingActionsInGroup builds fresh.
			remainingGroupActions.removeAll(completableActions);
			groupIsComplete = remainingGroupActions.isEmpty();
		} else if(!completableActions.isEmpty()){
			actionsToComplete.addAll(remainingGroupActions);
			remainingActions.removeAll(remainingGroupActions);
			groupIsComplete = true;
		}
		
		return groupIsComplete;
	}
	
	/**
	 * Finds all the ids of remaining actions in this group
	 * @param group - approver group to search all actions within
	 * @return List of all RPA ids (Integers) in the group an unfinished state.
	 */
	private List<Integer> getRemainingActionsInGroup(ApproverGroup group) {
		ArrayList<Integer> rpaIdList = new ArrayList<Integer>();
		for(Approver approver : group.getApprovers()) {
			if(remainingActions.contains(approver.getPendingActionId())) {
				rpaIdList.add(approver.getPendingActionId());
			}
		}
		return rpaIdList;
	}
	
	/**
	 * Determines groups and incomplete actions within all groups
	 * @param level
	 * @param userId
	 * @param userGroups
	 * @param alternatesMap
	 * @param associatedRpas
	 * @return Map of all incomplete groups mapped to all actions within the group that are incomplete (so that all that remain can be completed)
	 */
	private LinkedHashMap<ApproverGroup, List<Integer>> findIncompleteGroups(ApprovalLevel level, String userId, List<String> userGroups, 
			Map<Integer, String> alternatesMap, Map<Integer, Integer> associatedRpas) {
		LinkedHashMap<ApproverGroup, List<Integer>> incompleteActionsForGroup = new LinkedHashMap<ApproverGroup, List<Integer>>();
		
		for(ApproverGroup group: level.getApproverGroups()) {
			List<Integer> remainingActionsInGroup = getRemainingActionsInGroup(group);
			// Even in a finished group, an alternate may still finish the action reassigned to
			// them.
			if(remainingActionsInGroup.isEmpty()) {//group is complete.
				for(Approver approver : group.getApprovers()) {
					String alternate = alternatesMap.get(approver.getPendingActionId());
					Integer transferredAction = associatedRpas.get(approver.getPendingActionId());
					if(userId.equals(alternate) && remainingActions.contains(transferredAction)) {
						actionsToComplete.add(transferredAction);
						remainingActions.remove(transferredAction);
					}
				}
			} else {
				for(Approver approver: group.getApprovers()) {
					// The user matches as the named user or manager, as a member of the named
					// group, or as an alternate.
					if(isSameUser(userId, approver) || isMemberOfGroup(userGroups, approver) || isAlternate(userId, approver, alternatesMap)) {
						//These are groups that are still incomplete, that should be returned so that their actions may be completed.
						if(incompleteActionsForGroup.containsKey(group)) {
							incompleteActionsForGroup.get(group).add(approver.getPendingActionId());
						} else {
							ArrayList<Integer> list = new ArrayList<Integer>();
							list.add(approver.getPendingActionId());
							incompleteActionsForGroup.put(group, list);
						}
					}
				}
				// Every unfinished group is kept, even with no actions for this user, so
				// completeLevel still weighs its requirement.
				if(!incompleteActionsForGroup.containsKey(group)) {
					incompleteActionsForGroup.put(group, new ArrayList<Integer>());
				}
			}
		}
		
		return incompleteActionsForGroup;
	}

	private boolean isAlternate(String userId, Approver approver, Map<Integer, String> alternatesMap) {
		int pendingActionId = approver.getPendingActionId();
		String alternate = alternatesMap.get(pendingActionId);
		// userId must not be null.
		return userId.equals(alternate);
	}
	
	public boolean isMemberOfGroup(List<String> userGroups, Approver approver) {
		// The approver type must not be null.
		return approver.getApproverType().equals("group") && userGroups.contains(approver.getApproverId());
	}

	public boolean isSameUser(String userId, Approver approver) {
		return (approver.getApproverType().equals("manager") || 
			 	approver.getApproverType().equals("user")) &&
			 	userId.equals(approver.getApproverId());
	}
	
	public List<Integer> getActionsToComplete() {
		return actionsToComplete;
	}
}
