/*
 * Rule action that hands a request and a request item to PolicyDrivenCompletion for evaluation.
 * Status codes come from the beginState, postCompletionState and rejectionState properties, each
 * with a fallback. The ids come from the run parameters. validateAction must run first, because it
 * parses the ids into the fields that evaluateRequest is called with.
 */
package com.ca.usm.ruleEngine.action;

import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.policy.PolicyDrivenCompletion;
import com.ca.usm.ruleEngine.IRuleEngine;
import com.ca.usm.util.Util;

import java.util.Properties;

public class PolicyRuleAction implements IRuleAction {
    /*
     	beginState          : if set, the status used upon initial assignment of the action
     	rejectionState      : if set, the assignment status used when items are rejected
     	postCompletionState : if set, the status used upon completion
    */

    private int requestId = 0;
    private int requestItemId = 0;
    /**
     * Never changed in this class, so every evaluation uses approval level 1.
     */
    private int approvalLevel = 1;
    private Properties properties = new Properties();
    private Request reqObj;
    private SubscriptionDetails subDetailObj;

    
    public void setEngine(IRuleEngine eng) {
        // The engine is not used
    }

    public void setProperty(String name, String value) {
    	if (value == null) {
            value = "";
        }
    	properties.setProperty(name, value);
    }
    
    public void run(Properties params) throws Exception {
    	// read the statuses from the properties and the ids from the parameters
    	String requestIdStr = "";
    	String requestItemIdStr = "";
    	int statusUponAssignment = 0;
    	int completionStatus = 0;
    	String rejectionStatusStr = "";

    	statusUponAssignment = getAssignmentStatus();
    	completionStatus = getCompletionStatus();
    	rejectionStatusStr = getRejectionStatus();
    	
    	// Missing ids default to empty strings, so validateAction rejects them with
    	// IllegalArgumentException.
    	requestIdStr = params.getProperty("request_id", "");
    	requestItemIdStr = params.getProperty("id", "");
    	 
    	// validate the request and request item ids
    	validateAction(requestIdStr, requestItemIdStr);
    	
    	PolicyDrivenCompletion pdc = new PolicyDrivenCompletion();    	
    	// requestId and requestItemId were just set by validateAction; the rejection status is
    	// passed on as an unparsed string.
    	pdc.evaluateRequest(this.requestId, this.requestItemId, this.approvalLevel, statusUponAssignment, completionStatus, rejectionStatusStr);
    }

    private void validateAction(String requestIdStr, String requestItemIdStr) throws Exception {
    	if (Util.isEmpty(requestIdStr) || Util.isEmpty(requestItemIdStr)) {
    		throw new IllegalArgumentException("Request ID, Request Item ID, Request Item Status cannot be empty");
    	} else {
    		try {
    			this.requestId = Integer.parseInt(requestIdStr);
    			// -1 is accepted without a lookup; any other id must resolve to an existing
    			// request or the action fails.
    			if (this.requestId != -1) {
    	    		this.reqObj = Request.getRequest(this.requestId);
    	    		// This IllegalArgumentException is not a NumberFormatException, so it passes
    	    		// through the catch below unchanged.
    	    		if (this.reqObj == null) {
    	    			throw new IllegalArgumentException("Invalid Request ID: " + this.requestId);
    	    		}
    			}
    		} catch (NumberFormatException ne) {
    			// The parse failure is kept as the cause of the IllegalArgumentException.
    			Exception ex = new IllegalArgumentException("Request ID, " + requestIdStr + ", cannot be a non-numeric value.");
    			ex.initCause(ne);
    			throw ex;
    		}
    		
    		try {
    			this.requestItemId = Integer.parseInt(requestItemIdStr);
    			if (this.requestItemId != -1) {
    				this.subDetailObj = SubscriptionDetails.getSubscriptionDetails(this.requestItemId);
    				if (subDetailObj == null) {
    					throw new IllegalArgumentException("Invalid Request Item ID: " + this.requestItemId);
    				}
    			}
    		} catch (NumberFormatException ne) {
    			Exception ex = new IllegalArgumentException("Request Item ID, " + requestItemIdStr + ", cannot be a non-numeric value.");
    			ex.initCause(ne);
    			throw ex;
    		}
    	}
    }

    /**
     * Returns 400 when beginState is empty or not a number; for example beginState "410" gives 410
     * and "abc" gives 400.
     */
    private int getAssignmentStatus() {
    	String assignmentStatusStr = "";
    	int statusUponAssignment = 400;

    	assignmentStatusStr = properties.getProperty("beginState", "");
    	if (!Util.isEmpty(assignmentStatusStr)) {
    		try {
    			statusUponAssignment = Integer.parseInt(assignmentStatusStr);
    		} catch (NumberFormatException ne) {
    			statusUponAssignment = 400;
    		}
    	}
    	
    	return statusUponAssignment;
    }
    
    /**
     * Same fallback rule as getAssignmentStatus, with 999 as the default for postCompletionState.
     */
    private int getCompletionStatus() {
    	String completionStatusStr = "";
    	int completionStatus = 999;
    	
    	completionStatusStr = properties.getProperty("postCompletionState", "");
    	if (!Util.isEmpty(completionStatusStr)) {
    		try {
    			completionStatus = Integer.parseInt(completionStatusStr);
    		} catch (NumberFormatException ne) {
    			completionStatus = 999;
    		}
    	}

    	return completionStatus;
    }
    
    /**
     * Unlike the other statuses, this one is not parsed: any non-empty rejectionState is returned
     * as is, and an empty one becomes "600".
     */
    private String getRejectionStatus() {
    	String rejectionStatus = "";
    	
    	rejectionStatus = properties.getProperty("rejectionState", "");
    	if (Util.isEmpty(rejectionStatus)) {
    		rejectionStatus = Integer.toString(600);
    	}

    	return rejectionStatus;    	
    }
}
