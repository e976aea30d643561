package com.ca.usm.soap.services;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.RequestPendingAction;
import com.ca.usm.common.Account;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.soap.axisInterfaces.ContentAccessDeniedException;
import com.ca.usm.soap.axisInterfaces.InvalidFormatException;
import com.ca.usm.soap.axisInterfaces.PropertyNotSetException;
import com.ca.usm.soap.axisInterfaces.Request;
import com.ca.usm.soap.transformer.RequestTransformer;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.util.Util;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RequestServiceImpl extends CWebService {
    private static final Log log = LogFactory.getLog(RequestServiceImpl.class);

	public Request[] getRequests(String sessionID) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}

		BillingDB billingDB = null;
		CommonDB commonDB = null;
		try {
			billingDB = BillingManager.getBillingDB();
			commonDB = CommonDB.getDB();
			LoggedInUser loggedInUsrObj = getUserObj();

			Account reqAcctObj = loggedInUsrObj.getRequestAccount();
			if (reqAcctObj == null) return new Request[0];

			Vector accountList = new Vector();
			accountList.add(reqAcctObj.getAccountID());
			Vector v = com.ca.usm.billing.ServiceManager.Request.getListByAccount(loggedInUsrObj, accountList, false, 0,
			 -1, false, true, true);

			billingDB.commit();

			Request[] req = new Request[v.size()];
			RequestTransformer rTransformer = new RequestTransformer();
			for (int i=0; i<v.size(); i++) {
				req[i] = rTransformer.convertToRequestBean((com.ca.usm.billing.ServiceManager.Request)v.get(i));
			}
			return req;

		} catch (Exception ex) {
			log.error("SOAPREQ010",ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in get Request List.");
		} finally {
			if (billingDB != null)
				BillingDB.freeDB();
			if (commonDB != null)
				CommonDB.freeDB();
		}

	}


	public Request[] getRequestsByUserID(String sessionID, String userID) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException,
	 com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}

		User usrObj = null;

		BillingDB billingDB = null;
		CommonDB commonDB = null;
		try {
			billingDB = BillingManager.getBillingDB();
			commonDB = CommonDB.getDB();
			LoggedInUser loggedInUsrObj = getUserObj();

			if (Util.isEmpty(userID)) {
				userID = loggedInUsrObj.getUserID();
			} else {
				usrObj = ContactHelper.getUser(userID);
				if (usrObj == null) {
					throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("User ID, " + userID + ", not found.");
				}
			}

			Vector userList = new Vector();
			userList.add(userID);

			Vector v = com.ca.usm.billing.ServiceManager.Request.getListByUser(loggedInUsrObj, userList, false, 0,
			 -1, false, true, true);

			billingDB.commit();

			Request[] req = new Request[v.size()];
			RequestTransformer rTransformer = new RequestTransformer();
			for (int i=0; i<v.size(); i++) {
				req[i] = rTransformer.convertToRequestBean((com.ca.usm.billing.ServiceManager.Request)v.get(i));
			}
			return req;

		} catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
			throw itemNotFoundEx;
		} catch (Exception ex) {
			log.error("SOAPREQ010",ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in get Request List By User.");
		} finally {
			if (billingDB != null)
				BillingDB.freeDB();
			if (commonDB != null)
				CommonDB.freeDB();
		}

	}

	public Request[] getRequestsByAccountID(String sessionID, String accountID) throws com.ca.usm.soap.axisInterfaces.WebServiceException,
	 ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException {
		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}

		BillingDB billingDB = null;
		CommonDB commonDB = null;
		try {
			billingDB = BillingManager.getBillingDB();
			commonDB = CommonDB.getDB();
			LoggedInUser loggedInUsrObj = getUserObj();

			Account accObj = Account.getAccount(accountID);

			if (accObj == null) {
				throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Account ID, " + accountID + ", not found.");
			}

			Vector accountList = new Vector();
			accountList.add(accountID);
			Vector v = com.ca.usm.billing.ServiceManager.Request.getListByAccount(loggedInUsrObj, accountList, false, 0,
			 -1, false, true, true);

			billingDB.commit();

			Request[] req = new Request[v.size()];
			RequestTransformer rTransformer = new RequestTransformer();
			for (int i=0; i<v.size(); i++) {
				req[i] = rTransformer.convertToRequestBean((com.ca.usm.billing.ServiceManager.Request)v.get(i));
			}
			return req;

		} catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
			throw itemNotFoundEx;
		} catch (Exception ex) {
			log.error("SOAPREQ010",ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in get Request List By User.");
		} finally {
			if (billingDB != null)
				BillingDB.freeDB();
			if (commonDB != null)
				CommonDB.freeDB();
		}

	}

	public Request[] getPendingActions(String sessionID, String userID) throws com.ca.usm.soap.axisInterfaces.WebServiceException,
	 ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException{
		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}

		User usrManagerObj = null;
		Vector vecReq = null;
		LoggedInUser loggedInUserObj = getUserObj();

		BillingDB billingDB = null;
		CommonDB commonDB = null;
		try {
			billingDB = BillingManager.getBillingDB();
			commonDB = CommonDB.getDB();

			//Check and retrieve User object.
			if (Util.isEmpty(userID)) {
				usrManagerObj = getUserObj();
			} else {
				usrManagerObj = ContactHelper.getUser(userID);
				if (usrManagerObj == null) {
					throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("User ID, " + userID + ", not found.");
				}
			}
			vecReq = com.ca.usm.billing.ServiceManager.Request.getPendingActionList(loggedInUserObj, usrManagerObj);
			billingDB.commit();

			Request[] reqList = new Request[vecReq.size()];
			RequestTransformer rTransformer = new RequestTransformer();
			for (int i=0; i<vecReq.size(); i++) {
				reqList[i] = rTransformer.convertToRequestBean((com.ca.usm.billing.ServiceManager.Request)vecReq.get(i));
			}
			return reqList;
		} catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
			throw itemNotFoundEx;
		}catch(Exception ex){
			log.error("SOAPREQ010",ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in get Request Approval List.");
		}finally{
			if (billingDB != null)
				BillingDB.freeDB();
			if (commonDB != null)
				CommonDB.freeDB();
		}
	}

	public String[] getPendingActionsForRequest(String sessionID, int requestID) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException,
	 com.ca.usm.soap.axisInterfaces.ItemNotFoundException, RemoteException, PropertyNotSetException, InvalidFormatException{
		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}

		BillingDB billingDB = null;
		CommonDB commonDB = null;

		try {
			billingDB = BillingManager.getBillingDB();
			commonDB = CommonDB.getDB();
			com.ca.usm.billing.ServiceManager.Request reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);

			if (reqObj == null) throw new com.ca.usm.soap.axisInterfaces.ItemNotFoundException("Request, " + requestID + ", not found");

			Vector vecReq = new Vector();
			Iterator itr = RequestPendingAction.getPendingActions(reqObj);
			billingDB.commit();
			while (itr.hasNext()) {
				vecReq.addElement(itr.next());
			}

			String[] reqList = new String[vecReq.size()];
			for (int i=0; i<vecReq.size(); i++) {
				RequestPendingAction rpa = (RequestPendingAction)vecReq.get(i);
				String pendingUserOrGroup = rpa.getUserId();
				if (pendingUserOrGroup == null || pendingUserOrGroup.trim().length() == 0) {
					// Look for the group ID.
					pendingUserOrGroup = rpa.getGroupId();
				}
				reqList[i] = pendingUserOrGroup;
			}
			return reqList;
		} catch (com.ca.usm.soap.axisInterfaces.ItemNotFoundException itemNotFoundEx) {
			throw itemNotFoundEx;
		}catch(Exception ex){
			log.error("SOAPREQ010",ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in get Request Approval User ID List.");
		}finally{
			if (billingDB != null)
				BillingDB.freeDB();
			if (commonDB != null)
				CommonDB.freeDB();
		}
	}


	public Request saveRequest(String sessionID, String requestData, String requestValuesData, String requestValuesDataType, String addedOfferings, String removedOfferings,
	 String addedItems) throws com.ca.usm.soap.axisInterfaces.WebServiceException, ContentAccessDeniedException, com.ca.usm.soap.axisInterfaces.ItemNotFoundException,
	 RemoteException, PropertyNotSetException, InvalidFormatException {
		if (!super.validateSession(sessionID)) {
			throw new ContentAccessDeniedException("Session violation");
		}

                BillingDB billingDB = null;
		CommonDB commonDB = null;
		LoggedInUser loggedInUsrObj = getUserObj();


		try {
			Properties propsL2Data = Util.convertStringDataToProperties(requestData);

			int requestID = -1;
			Object requestIDObj =  propsL2Data.get("request_id");
			if (requestIDObj != null) {
				requestID = Integer.parseInt(((Vector)requestIDObj).get(0).toString());
			}

			String reqByUserID = null;
			Object reqByUserIDObj =  propsL2Data.get("req_by_user_id");
			if (reqByUserIDObj != null) {
				reqByUserID = ((Vector)reqByUserIDObj).get(0).toString();;
			}

			String reqForUserID = null;
			Object reqForUserIDObj =  propsL2Data.get("req_for_user_id");
			if (reqForUserIDObj != null) {
				reqForUserID = ((Vector)reqForUserIDObj).get(0).toString();;
			}

			String reqForAccountID = null ;
			Object reqForAccountIDObj =  propsL2Data.get("req_for_account_id");
			if (reqForAccountIDObj != null) {
				reqForAccountID = ((Vector)reqForAccountIDObj).get(0).toString();
			}

			com.ca.usm.billing.ServiceManager.Request reqObj = null;

			// in case of edit verify if the user has permissions to edit the request
			if (requestID != -1 && com.ca.usm.billing.ServiceManager.Request.getRequest(requestID) != null) {

				reqObj = com.ca.usm.billing.ServiceManager.Request.getRequest(requestID);
				reqByUserID = reqObj.getReqByUserId();
				// Check if req for user id or account id has changed post submission of the request.
				if (((reqForAccountID != null && !reqForAccountID.equalsIgnoreCase(reqObj.getReqForAccountId())) ||
				 (reqForUserID != null && ((reqForUserID != null && !reqForUserID.equalsIgnoreCase(reqObj.getReqForUserId())))))) {
					if (reqObj.getStatus() >= 200) {
						throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Requested For User/Account cannot be changed if once Request has been Submitted.");
					 }
				}

				BillingConfig bc = new BillingConfig();
				String loggedInUserCatalogBU = BillingConfig.getCatalogBusinessUnit(loggedInUsrObj.getLoggedInTenant(), true);
				log.trace("loggedInUserCatalogBU:" + loggedInUserCatalogBU);
				BillingConfigObject billCfgObj =  bc.getBillingConfigObject(loggedInUserCatalogBU, "request","access_control_912_proxy_request");
				String sGrantedRoles =  billCfgObj.getValue();
				Vector<String> rolesForProxyRequestVec = Util.getArgs(sGrantedRoles);
                if ((reqForUserID == null || !reqByUserID.equalsIgnoreCase(reqForUserID))
                        && !rolesForProxyRequestVec.contains(loggedInUsrObj.getLoggedInRoles().firstElement())) {
					throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Logged in user role has not been granted permission to create a proxy request.");
				}

				// check if logged in user has permission to edit request of this user.
				if (!loggedInUsrObj.hasAccessToRequest(reqObj)){
					throw new com.ca.usm.soap.axisInterfaces.WebServiceException("User does not have permission to raise request, Please verify the request details");
				}

			} else {
				//For new requests validate logged in user.
				if (reqByUserID == null) throw new com.ca.usm.soap.axisInterfaces.WebServiceException("The request by user id is a mandatory parameter.");
				if (!loggedInUsrObj.getUserID().equalsIgnoreCase(reqByUserID))
					throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Logged in user and requested by user cannot be different");
				//If request for user id is not passed then get it from the request for account id
				if (reqForUserID == null) {
					if (reqForAccountID == null)
						throw new com.ca.usm.soap.axisInterfaces.WebServiceException("The request for user id or request for account id is a mandatory parameter.");
					Account acc = Account.getAccount(reqForAccountID);
					User u = acc.getRequestUser();
					if (u == null) {
						log.debug("The request for account id does not have an associated request user.");
					} else {
						reqForUserID = u.getUserID();
					}

				}

				//If the request by user is not same as request for user.
				BillingConfig bc = new BillingConfig();
				String loggedInUserCatalogBU = BillingConfig.getCatalogBusinessUnit(loggedInUsrObj.getLoggedInTenant(), true);
				log.trace("loggedInUserCatalogBU:" + loggedInUserCatalogBU);
				BillingConfigObject billCfgObj =  bc.getBillingConfigObject(loggedInUserCatalogBU, "request","access_control_912_proxy_request");
				String sGrantedRoles =  billCfgObj.getValue();
				Vector<String> rolesForProxyRequestVec = Util.getArgs(sGrantedRoles);
                if ((reqForUserID == null || !reqByUserID.equalsIgnoreCase(reqForUserID))
                        && !rolesForProxyRequestVec.contains(loggedInUsrObj.getLoggedInRoles().firstElement())) {
					throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Logged in user role has not been granted permission to create a proxy request.");
				}


			}

			billingDB = BillingManager.getBillingDB();
			commonDB = CommonDB.getDB();

			reqObj =  saveRequestHeader1(getUserObj(), requestData, requestValuesData, requestValuesDataType);
			if (reqObj == null) throw new com.ca.usm.soap.axisInterfaces.WebServiceException(" Unexpected Exception. Request ID _must_ be returned by method addOrEditRequestHeader. Check view log for details");

			Account.getAccount(reqObj.getReqForAccountId());

			saveRequestItems(sessionID, reqObj.getRequestID(), addedOfferings, removedOfferings, addedItems);

			com.ca.usm.billing.ServiceManager.Request reqHeaderObj = com.ca.usm.billing.ServiceManager.Request.getRequestHeader(reqObj, true);

			billingDB.commit();

			RequestTransformer rTransformer = new RequestTransformer();
			return rTransformer.convertToRequestBean(reqHeaderObj);

		} catch (com.ca.usm.soap.axisInterfaces.WebServiceException webEx) {
			// If its an known error then throw the same otherwise we want to log and contruct a new error
			throw webEx;
		}catch(Exception ex){
			log.error("SOAPREQ010",ex);
			throw new com.ca.usm.soap.axisInterfaces.WebServiceException("Exception occurred in saving request. Please refer to view.log for more information.");
		}finally{
			if (billingDB != null)
				BillingDB.freeDB();
			if (commonDB != null)
				CommonDB.freeDB();
		}
	}



}
