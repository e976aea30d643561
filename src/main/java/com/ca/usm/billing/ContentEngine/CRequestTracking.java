/*
 * Serves request-tracking data to content-plugin callers: the process instances of a request, an
 * ITPAM client URL, and a policy's details with its approval levels. Each public method returns a
 * Vector. Most maps in it carry an empty-string key that names the element, plus a "result" flag
 * of "1" or "0" and a message. The tracking and policy methods first load the Request and check
 * that the logged-in user can access it. getITPAMClientURL builds its link through getPAMURL, and
 * getPolicyActionInformation merges policy fields with approval data from
 * getActionMapForMatchingPolicy.
 */
package com.ca.usm.billing.ContentEngine;

import com.ca.usm.billing.ServiceManager.ObjectWorkflowInstance;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.RequestTracking;
import com.ca.usm.common.Account;
import com.ca.usm.common.CommonException;
import com.ca.usm.common.Configuration;
import com.ca.usm.common.Tenant;
import com.ca.usm.contentInterface.CContentPlugin;
import com.ca.usm.contentInterface.IncorrectDataException;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.policy.base.actions.ApprovalLevel;
import com.ca.usm.policy.base.actions.Approver;
import com.ca.usm.policy.base.actions.ApproverGroup;
import com.ca.usm.policy.base.entity.PDEntity;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.util.Util;
import com.ca.usm.webservices.ITPAMWebserviceManager;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CRequestTracking extends CContentPlugin {
	
	 /**
     * Logger instance
     */    
    private static final Log log = LogFactory.getLog(CRequestTracking.class);
    
	/**
	 * On success the Vector holds the request process instances, then the request item process
	 * instances, then the info Hashtable. The info table is always the last element, even when a
	 * failure is caught. A non-numeric id is not caught: it throws IncorrectDataException instead
	 * of returning a result of "0".
	 */
	public Object getRequestTrackingList(String p_requestID)
                 throws IncorrectDataException
    {

        log.trace("In CRequestTracking.getRequestTrackingList");
        Vector content = new Vector();
        Hashtable info = new Hashtable();
        LoggedInUser loggedInUsrObj = null;
        Account accObj = null;

        int requestID ;
        try {
            // Null, empty or non-numeric input such as "12a" makes parseInt throw, and the raw
            // value is put in the exception message.
            requestID = Integer.parseInt(p_requestID);
        }
        catch (Exception e) {
            throw new IncorrectDataException("Invalid Input data:" + p_requestID);
        }
    	// The empty key tags this table as "info", the same convention the "policy",
    	// "actionDetails" and "group" maps use.
    	info.put("","info");
        info.put("request_id", p_requestID);

        try {
			Request reqObj = Request.getRequest(requestID);
			// A denied user gets CommonException code 1. The catch below turns it into result "0"
			// with result_code "1", so no tracking vectors are added.
			if(!getUserObj().hasAccessToRequest(reqObj)) {
        		throw new CommonException(1, 
        				"You do not have access rights to view this request, " + requestID);
        	}
			RequestTracking reqTracking = new RequestTracking(requestID);
			Vector requestProcInst= reqTracking.getRequestProcessInstances();
	        content.add(requestProcInst);
	        
	        Vector requestItemsProcInst = reqTracking.getRequestItemsProcessInstances();
	        content.add(requestItemsProcInst);
	        
	        loggedInUsrObj = getUserObj();
            
	        String userID = loggedInUsrObj.getUserID();
	        info.put("user_id", userID);
	        
	        String accId = "";
            String accLabel = "";
	        //To set account_id and account_label for user
            accObj = loggedInUsrObj.getRequestAccount();
            // Without a request account, account_id and account_label are still put, as empty
            // strings.
            if(accObj != null) {
                accId = accObj.getAccountID();
                accLabel = accObj.getLabel();
            }
            info.put("account_id", accId);
            info.put("account_label", accLabel);
            
	        String tenantId = loggedInUsrObj.getLoggedInTenantID();
	    	info.put("tenant_id", tenantId);
	    	
	    	Tenant tenObj = loggedInUsrObj.getLoggedInTenant();
	    	String tenantName = tenObj.getTenantName();
	    	info.put("tenant_name", tenantName);
	    	
	    	String parentTenantId = tenObj.getParentTenantID();
	    	// A tenant with no parent reports itself. For example, tenant "T1" with no parent
	    	// gives parent_tenant_id "T1".
	    	if(parentTenantId == null) {
	    		parentTenantId = tenantId;
	    	}
	    	info.put("parent_tenant_id", parentTenantId);
	    	
	    	info.put("result", "1");
        	info.put("result_msg", "");
			
		} catch (CommonException commonEx) {
			log.error("CREQ0015",commonEx);
			info.put("result", "0");
			info.put("result_code", Integer.valueOf(commonEx.getExceptionCode()).toString());
        	info.put("result_msg", commonEx.getMessage());
		}
		catch (Exception ex) {
	    	log.error("Error occurred in getRequestTrackingList: " + ex.getMessage(),ex);
	    	info.put("result", "0");
	    	info.put("result_msg", ex.getMessage());
	    }
        content.add(info);
        
        log.trace("Done getRequestTrackingList");
        return content;
    }
	
	/**
	 * Picks one of four URL forms from the version flag and from whether p_ROID is empty, and
	 * appends itpam_tokenID only when a token is given. Example: a post-4.0 server, ROID "42" and
	 * no token give base + "/Web.jsp?&ROID=42&page=runtimeeditor". Before 4.0 the same ROID gives
	 * the JNLPRequestProcessor startUI form with a lowercase roid parameter. p_ROID is inserted
	 * without encoding.
	 */
	private String getPAMURL(String p_ROID, String itpamtoken, ITPAMWebserviceManager itpamws) {
		
		String itpamURL = null;
		if(itpamws.isITPAMAfter40Version()) {
			//this is post release 4.0.0 release so need to use web.jsp
			if(!Util.isEmpty(p_ROID)) {
				if(itpamtoken !=null) 
					itpamURL = itpamws.getITPAMURL()+"/Web.jsp?&ROID=" + p_ROID +"&page=runtimeeditor" + "&itpam_tokenID="+itpamtoken;
				else
					itpamURL = itpamws.getITPAMURL() + "/Web.jsp?&ROID=" + p_ROID +"&page=runtimeeditor";
			} else {	
				if(itpamtoken !=null) 
					itpamURL = itpamws.getITPAMURL()+"/Web.jsp?&itpam_tokenID="+itpamtoken;
				else
					itpamURL = itpamws.getITPAMURL() + "/Web.jsp";
			}
		} else { 
			
			if(!Util.isEmpty(p_ROID)) {
				if(itpamtoken !=null) 
					itpamURL = itpamws.getITPAMURL()+"/JNLPRequestProcessor?processType=startUI&itpam_tokenID="+itpamtoken+"&roid=" + p_ROID;
				else
					itpamURL = itpamws.getITPAMURL() + "/JNLPRequestProcessor?processType=startUI&roid=" + p_ROID;
			} else {
				if(itpamtoken !=null) 
					itpamURL = itpamws.getITPAMURL() + "/OasisWeb.jsp?&page=runtimeeditor"+ "&itpam_tokenID="+itpamtoken;
				else
					itpamURL = itpamws.getITPAMURL() + "/OasisWeb.jsp?&page=runtimeeditor";
			}
		}
		return itpamURL;
	}
	
	/**
	 * Gets the ITPAM client URL via URL or via web.jsp
	 * 
	 * @param p_ROID
	 * @param serverID
	 * @return vector containing the ITPAM client URL
	 */
    public Object getITPAMClientURL(String p_ROID, String serverID) {

        log.debug("Launch ITPAM client in context to ITPAM process ROID:" + p_ROID + ", Server ID:" + serverID);
       
        //Object containing URL details
        Vector returnXMLObj = new Vector();
        Map<String, String> itpamInfoObj = new HashMap<String, String>();
        String itpamURL = null;
        
        try {
        	
        	// The configuration group name is derived from "itpam" and serverID, so each server id
        	// selects its own ITPAM settings.
        	ITPAMWebserviceManager itpamws = new ITPAMWebserviceManager( Configuration.createGroupName("itpam",serverID));
			
			String itpamtoken = null;
			
			// The token is URL-encoded as UTF-8 so characters such as "+" or "&" do not break the
			// query string. Without a token, getPAMURL builds a URL without itpam_tokenID.
			if (getUserObj().getOneTimeUseSecurityToken() != null){
				//Encode the token value
				itpamtoken = URLEncoder.encode(getUserObj().getOneTimeUseSecurityToken(),"UTF-8"); 
			}
			
			itpamURL = getPAMURL(p_ROID, itpamtoken,itpamws);
		 
    		itpamInfoObj.put("itpamURL", itpamURL);
    		itpamInfoObj.put("result", "1");
    		itpamInfoObj.put("resultmsg", "");
        }
        catch (Exception exception) {
			// On failure the map has no itpamURL key, and callers must read "result" before using
			// it.
			itpamInfoObj.put("result", "0");
	        itpamInfoObj.put("resultmsg", exception.getMessage());
            log.error("Error occurred in getITPAMInfo: " + exception.getMessage(),exception);
        }
        
        returnXMLObj.add(itpamInfoObj);

        // mask the security token before logging
        log.trace("ITPAM URL: "+(itpamURL != null ? itpamURL.replaceAll("itpam_tokenID=[^&]*", "itpam_tokenID=****") : null));
       
        return returnXMLObj;
    }
    
    /**
     * Has no catch: a bad requestID, denied access or failed lookups propagate to the caller. The
     * result is a Vector wrapping one inner Vector, with the actionDetails map first when approval
     * data exists and the policy map last.
     */
    public Object getPolicyActionInformation(String policyID,String requestID,String subscriptionDetailID,String id) throws Exception {
    	
    	Request reqObj = Request.getRequest(Integer.parseInt(requestID));
    	if(!getUserObj().hasAccessToRequest(reqObj)) {
    		throw new CommonException(1, 
    				"You do not have access rights to view this request, " + requestID);
    	}
    	// The -1 id is only used here so that getPolicy can be called. Request-specific data comes
    	// from the parameters instead.
    	RequestTracking reqTracking = new RequestTracking(-1);
    	Vector content = new Vector();
    	PDEntity entity = reqTracking.getPolicy(policyID);
    	Vector<Map<String,Object>> vector = new Vector<Map<String,Object>>();
    	HashMap<String,Object> map = new HashMap<String,Object> ();
    	map.put("", "policy");
    	map.put("name", entity.getName());
    	map.put("policy_type", entity.getType());
    	map.put("condition", entity.getPolicyCondition());
    	map.put("created", entity.getCreated());
    	 User u = ContactHelper.getUser(entity.getCreatedBy());
    	// Both creator and last modifier are shown as "common name (user id)".
    	map.put("created_by", u.getCommonName() + " (" + u.getUserID() + ")");
    	map.put("lastmodified", entity.getLastModified());
    	 u = ContactHelper.getUser(entity.getLastModifiedBy());
    	map.put("lastmodified_by", u.getCommonName() + " (" + u.getUserID() + ")");
    	map.put("description", entity.getDescription());
    	map.put("domain", entity.getTenant().getName());
    	
    	Map<String,Object> actionResultMap = new HashMap<String,Object>();
    	
    	// A new ObjectWorkflowInstance acts only as the object that runs the lookup, and id is
    	// passed as the workflow instance id.
    	Map<String,Object> actionMap = getActionMapForMatchingPolicy(requestID, subscriptionDetailID, id, new ObjectWorkflowInstance());
    	if(!actionMap.isEmpty()){
    		actionResultMap.put("","actionDetails");
    		actionResultMap.putAll(actionMap);
    		vector.add(actionResultMap);
    	}
    	vector.add(map);
    	content.add(vector);
    	return content;
    	
    }
    
	 /**
	  * Scans the workflow instances for the request, subscription detail and workflow instance.
	  * Each instance with a level overwrites levelNo, and groups too when it has approver groups,
	  * so the last such instance wins. Any exception is logged at info level and whatever was
	  * collected so far is returned; an empty map means no actionDetails element.
	  */
	 public Map<String, Object> getActionMapForMatchingPolicy(String requestID,String subscriptionDetailID,String wfInstId, ObjectWorkflowInstance object) {
			  
			  Map<String, Object> retMap = new HashMap<String, Object>();
			  
			  try {
				Iterator itr = object.getObjectWorkflowInstancesByWFInstID(Integer.valueOf(requestID),subscriptionDetailID,wfInstId);
				while(itr.hasNext()) {
				ObjectWorkflowInstance obj = (ObjectWorkflowInstance) itr.next();
				Map<String, Object> actionMap = (Map<String, Object>)obj.getObjectInfo();
				// remove() takes "level" out of the instance's object-info map, and instances
				// without a level are skipped.
				ApprovalLevel al = (ApprovalLevel)actionMap.remove("level");
				if(al == null) continue;
				  retMap.put("levelNo", al.getLevel());
				  if(al.getApproverGroups() != null) {
					  Vector<Map<String,Object>> approverGrps = new Vector<Map<String,Object>>();
					  for(ApproverGroup ag : al.getApproverGroups()) {
						  Map<String, Object> grpMap = new HashMap<String, Object>();
						  grpMap.put("", "group");
						  grpMap.put("requirement", ag.getRequirement());
						  grpMap.put("operation", ag.getOperation());
						  List<Approver> apps = ag.getApprovers();
						  // A group whose approver list is null or empty gets no assignees key.
						  if(apps != null && apps.size() > 0) {
							  Vector<String> approvers = new Vector<String>();
							  for(Approver a : apps) { 
								  // Approvers of type "group" are listed by name. Others are
								  // resolved from their approver id to a formatted user name, and
								  // those with a null id are left out.
								  if(a.getApproverType().equals("group"))
									  approvers.add(a.getName());
								  else if(a.getApproverId() != null) {
									  User u = ContactHelper.getUser(a.getApproverId());
									  approvers.add(u.getFormattedName());
								  }
							  }
							  grpMap.put("assignees", approvers);
						  }
						  approverGrps.add(grpMap);
					  }
					  retMap.put("groups", approverGrps);
				  }
				}
		} catch (Exception e) {
			log.info("Error in getActionMapForMatchingPolicy function"+e.toString(),e);
		}
				  
				  return retMap;
			  }


}
