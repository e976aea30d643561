/*
 * Checks whether a logged-in user may view a request and, when a new status is given, move it
 * there. Failure is reported by throwing CommonException with a numeric code. validate collects
 * the current status, the stuck flag and an access-control table from Request, then runs one chain
 * of status-range checks. A second cancel/hold check runs after that chain. The two-argument
 * overload calls the full one.
 */
package com.ca.usm.billing.ServiceManager;

import com.ca.usm.common.CommonException;
import com.ca.usm.user.LoggedInUser;

import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RequestValidator {
	
	private static final Log log = LogFactory.getLog(RequestValidator.class);
	
	public RequestValidator() {
	}
	
	public void validate(Request reqObj, LoggedInUser usrObj) throws Exception {
		// Passes -1 as the new status, so every comparison against newStatus uses -1.
		validate(reqObj,usrObj,-1);
	}
	
	public void validate(Request reqObj, LoggedInUser usrObj, int newStatus) throws Exception {
		Error error = null;
		int requestId = reqObj.getRequestID();
		// Maps action keys such as "approve_request" to Integer codes; each later check reads one
		// key and compares it with Request.ACCESS_DENIED.
		Hashtable<String,Object> accessControlHT = Request.accessControl(usrObj, reqObj, true);
		int reqStatus = reqObj.getStatus();
		boolean bStuckStatus = Request.getStuckStatusForRequest(requestId);
		
		if(log.isDebugEnabled()){
			log.debug("validate request:"+requestId+" user:"+usrObj.getUserID()+ " status:"+newStatus);
			log.debug("stuck status:" + bStuckStatus);
			log.debug("access control:" + accessControlHT);
		}
		
		// The branches are exclusive and tried in order. Lacking view rights wins; otherwise only
		// the first matching status range is checked.
		if(!usrObj.hasAccessToRequest( reqObj )) {
			error = new Error(1, "You do not have access rights to view this request.");
		} else if(!bStuckStatus && reqStatus >= Request.ST_PENDING_APPROVAL && reqStatus < Request.ST_REJECTED &&
		   newStatus >= Request.ST_REJECTED && newStatus<=Request.ST_APPROVED) {
			Integer approveRequestAccessControl = (Integer)accessControlHT.get("approve_request");
			if(approveRequestAccessControl.equals(Request.ACCESS_DENIED)) {
				error = new Error(6, "Access denied to approve or reject the request");
			}
		} else if(newStatus >= Request.ST_REJECTED && newStatus<=Request.ST_APPROVED &&
				  ((reqStatus >= Request.ST_REJECTED && !isRequestInHoldRange(reqStatus))||
				    (reqStatus >= 0 && reqStatus<8)||
					reqStatus == Request.ST_REJECTED_NOT_SUBMITTED)) {
			
			// Reached when an approve or reject target meets a status from 0 to 7,
			// rejected-not-submitted, or at or above ST_REJECTED outside the hold range.
			error = new Error(8, "No action was taken because the request status has already been updated." );
			
		} else if(!bStuckStatus && reqStatus >= Request.ST_PENDING_FULFILLMENT && reqStatus < Request.ST_FULFILLED) {
			Integer fulfillRequestAccessControl = (Integer)accessControlHT.get("fulfill_request");
			if(fulfillRequestAccessControl.equals(Request.ACCESS_DENIED)) {
				error = new Error(4, "Access denied to fulfill the request");
			}
		} else if(bStuckStatus && reqStatus >= Request.ST_SUBMITTED && reqStatus <= Request.ST_FULFILLED) {
			Integer pushthroughRequestAccessControl = (Integer)accessControlHT.get("pushthrough_request");
			if(pushthroughRequestAccessControl.equals(Request.ACCESS_DENIED)) {
				error = new Error(4, "Access denied to push through the request");
			}
		} else if(bStuckStatus && isRequestInHoldRange(reqStatus)) {
			Integer pushthroughRequestAccessControl = (Integer)accessControlHT.get("pushthrough_request");
			if(pushthroughRequestAccessControl.equals(Request.ACCESS_DENIED)) {
				error = new Error(4, "Access denied to push through the request");
			}
		}
		
		// Runs after the branch chain, so a cancel or hold denial replaces any error set above.
		if(newStatus == Request.ST_CANCELLED) {
			Integer cancelRequestControl = (Integer)accessControlHT.get("cancel_request");
			if(cancelRequestControl.equals(Request.ACCESS_DENIED)) {
				error = new Error(5, "Access denied to cancel the request");
			}
		} else if(isRequestInHoldRange(newStatus)) {
			Integer holdOrResumeAccessControl = (Integer)accessControlHT.get("hold_or_resume_request");
			if(holdOrResumeAccessControl.equals(Request.ACCESS_DENIED)) {
				error = new Error(5, "Access denied to hold or resume the request");
			}
		}
		
		if(error != null) {
			
			if(log.isDebugEnabled())
				log.debug("validation error:" + error.getErrorMsg() + " code:" + error.getCode());
			
			// Appends the request id after a colon, e.g. "Access denied to cancel the request:42".
			String errorMsg = error.getErrorMsg() +":"+ requestId;
			
			throw new CommonException(error.getCode(), errorMsg);
		}
	}
	
	/**
	 * Both ends are inclusive, so ST_HOLD and ST_RESUMED themselves count as hold statuses.
	 */
	private boolean isRequestInHoldRange(int reqStatus) {
		return (reqStatus >= Request.ST_HOLD && reqStatus <= Request.ST_RESUMED);
	}
}
