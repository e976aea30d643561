package com.ca.usm.billing.ServiceManager;
import com.ca.usm.asset.Asset;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.common.Account;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.catalog.service.ServiceOptionElementHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.events.EventManager;
import com.ca.usm.events.EventObject;
import com.ca.usm.user.CatalogContextUser;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.util.Util;
import com.ca.usm.util.json.Jsonizable;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Request extends BillingObject implements Jsonizable, Serializable
{
	private static final Log log = LogFactory.getLog(Request.class);	

	public static final Integer ACCESS_DENIED = Integer.valueOf("0");
	
	private Notes newNote = null;
	private Asset asset = null;
	private String attachmentAction = null;
	private String notesAction = null;
	

	
	
	/**
	 * Adds request header, location, fulfillment, assignment and cost data to the event. Every
	 * exception is logged and swallowed, so callers never see a failure.
	 */
	public void postEvent(String evtType,String component,boolean force,String evtId)
	{
		try
		{
			log.trace("In Request Post Event ...");

			DBObject newProp = getRequestHeader(this,true);

			String reqId = Integer.toString(getRequestID());
			String evtDesc = null;
			String rateItemName = "";
			String offering_name = "";
			SubscriptionDetails sdObj = null;
			RateItem rpdObj = null;
			
			
			if(this.getOfferingIDs() != null)
			{
				newProp.add("OfferingIDs", this.getOfferingIDs());
			}
			newProp.add("requestedForLocationUUID", this.getRequestedForLocationUUID());
			newProp.add("requestedForDepartment", this.getRequestedForDepartment());
			newProp.add("requestedForOrganisationUUID", this.getRequestedForOrganizationUUID());

			TimeZone localTimeZone = getLoggedInUser().getTimeZone();
			// Both created and modified dates are added only when a created date exists.
			if ( this.getCreatedDate() != null ) {
				newProp.add("req_creation_date_ebl", this.getCreatedDate().toString("yyyy/MM/dd HH:mm:ss", localTimeZone ));
				newProp.add("req_modification_date_ebl", this.getModifiedDate().toString("yyyy/MM/dd HH:mm:ss", localTimeZone ));
			}

			if ( this.getCompletionDate() != null ) {
				newProp.add("req_completion_date_ebl", this.getCompletionDate().toString("yyyy/MM/dd HH:mm:ss", localTimeZone ));
			} else {
				// "NIL" keeps the key present when there is no completion date.
				newProp.add("req_completion_date_ebl", "NIL" );
			}

			

			if(this.getNotesAction() != null) // notes action
			{
			       String noteTxt = "";
                       
				if(newNote != null)
				{
					// Ref2 of the note is used as a subscription detail id and Ref1 as an offering
					// id.
					sdObj = SubscriptionDetails.getSubscriptionDetails(newNote.getRef2());
					if(sdObj != null)
					{
						int itemId = sdObj.getItemID();
						rpdObj = ServiceOptionElementHelper.getRateItem(itemId);
						if(rpdObj != null)
							rateItemName = rpdObj.getItemText();
					}
					
					Offerings offrObj = ServiceOfferingHelper.getOffering(newNote.getRef1());
					if(offrObj != null)
						offering_name = offrObj.getOfferingName();	
				}

				// The substring is capped at 100 characters, and Math.min stops it from throwing
				// on shorter text.
				evtDesc =	"LOGICAL: " + evtType + " for " + "usm_request" + "- Notes " +
						this.notesAction + " : " + noteTxt.substring(0, Math.min(noteTxt.length(), 100));

				// The service and item suffixes are added only when a name was found.
				if(offering_name != null && !offering_name.isEmpty())
					evtDesc += " for service("+offering_name+")";
				if(rateItemName != null && !rateItemName.isEmpty())
					evtDesc += " and for item("+rateItemName+")";
			}
			else
			{
				if(this.asset != null)
				{
					// The attachment branch runs only when the notes action is null.
					sdObj = SubscriptionDetails.getSubscriptionDetails(this.asset.getAssetSubscriptionId());
					if(sdObj != null)
					{
						int itemId = sdObj.getItemID();
						rpdObj = ServiceOptionElementHelper.getRateItem(itemId);
						if(rpdObj != null)
							rateItemName = rpdObj.getItemText();
					}
					Offerings offrObj = ServiceOfferingHelper.getOffering(asset.getAssetRef1());
					if(offrObj != null)
						offering_name = offrObj.getOfferingName();			

					evtDesc =	"LOGICAL: " + evtType + " for " + "usm_request" + "- Attachment " +
							this.attachmentAction + ": " + this.asset.getName();
					 
					if(offering_name != null && !offering_name.isEmpty())
						 evtDesc += " for service("+offering_name+")";
					if(rateItemName != null && !rateItemName.isEmpty())
						evtDesc += " and for item("+rateItemName+")";
				}
              			else
					evtDesc = "LOGICAL: " + evtType + " for " + "usm_request";
			}
			
			// Associate fulfillment data of request (if exists) to event
			Iterator<IDataObject> fulfillmentDataItr = getFulfillmentData(Arrays.asList(getRequestID()));
			String fulfillmentData = "";
			String fulfillmentDataWithSubsId = "";			
			
			while (fulfillmentDataItr.hasNext()) {
				DBObject fufillmentData = (DBObject) fulfillmentDataItr.next();
				String name = fufillmentData.getString("name");
				String value = fufillmentData.getString("value");
				String subsId = fufillmentData.getString("subscriptiondetailid");

				// If the value has a "|", only the part after it is used.
				if (value.contains("|")) {
					value = value.substring(value.indexOf("|")+1);
				}
				// Commas inside the value are escaped so the joined list stays splittable; name
				// "os" with value "a|x,64" yields "os=x\,64".
				String pair = name + "=" + value.replace(",", "\\,");				
				String subPair = name + "=" + subsId;

				// No leading comma before the first pair.
				if(fulfillmentData.length() == 0) {
					fulfillmentData += pair;
				}
				else {
					fulfillmentData += "," + pair;
				}

				if(fulfillmentDataWithSubsId.length() == 0) {
					fulfillmentDataWithSubsId += subPair;
				}
				else {
					fulfillmentDataWithSubsId += "," + subPair;
				}
				
			}
			newProp.put("fufillmentData", fulfillmentData);
			newProp.put("fufillmentDataWithSubs", fulfillmentDataWithSubsId);
			
		        HashMap<Integer, String> requestAssignedIdMap =
				RequestPendingAction.getRequestAssignedIdMap(Integer.parseInt(reqId));
			// AssignedID is set only when the map lookup returns a map.
			if ( requestAssignedIdMap != null ) {
				newProp.put("AssignedID", requestAssignedIdMap.get(Integer.parseInt(reqId)));
			}
			Iterator<IDataObject> costItr = getCost(Arrays.asList(getRequestID()));
			// With several cost rows, the last one wins.
			while (costItr.hasNext()) {
				DBObject costObj = (DBObject) costItr.next();
				newProp.put("cost", costObj.getDouble("cost"));
				newProp.put("currency", costObj.getString("currency_type_code"));
			}
			
			
			super.postEvent(reqId,evtDesc,newProp,evtType,component,force,evtId);

			log.trace("Done Request Post Event.");
		}
		catch(Exception e)
		{
			log.error("Exception Posting Request Event..",e);
		}
	}

	
	public void postChangeOrderEvent(String userid, Offerings offering, String eventType) {
		// Failures are logged under CREQ0015 and not rethrown.
		try {
			final EventManager evtMgr = EventManager.getEventManager();
			// Without an event manager the event is dropped and only logged.
			if (null == evtMgr) {
				log.error("Event Manager is not initialized cannot post event..");
				return;
			}

			EventObject evtObj = new EventObject(userid, BillingManager.getDomain(),
				"BILLING", "", "CHANGE_ORDER_RELATIONSHIP", eventType, "LOGICAL",
				"Logical Event for Change Order Relationship", getDataID());

			Properties props = new Properties();
			props.put("requestID", getRequestID());
			props.put("requestName", getName());
			props.put("domain", getDomain());
			props.put("createdDate", getCreatedDate().getTimeInMillis());
			props.put("modifiedDate", getModifiedDate().getTimeInMillis());
			// Status "0" marks a deleted relationship, "1" any other event.
			if ("OBJECT_DELETED".equals(eventType)) {
				props.put("status", "0");
			} else {
				props.put("status", "1");
			}

			props.put("offeringID", offering.getOfferingID());
			props.put("offeringName", offering.getOfferingName());

			evtObj.addDetail(new Properties(), props);
			evtMgr.postEvent(evtObj);

		}
		catch (Exception ex) {
			log.error("CREQ0015", ex);
		}
	}


	private static CADate parseDate(String strDate,TimeZone tz) throws Exception
	{
		return parseDate(strDate,"MM/dd/yyyy HH:mm:ss",tz);
	}


	private static CADate parseDate(String strDate,String format,TimeZone tz) throws Exception
	{
		// Null or empty input gives null rather than an exception.
		if(strDate == null || strDate.length() == 0)
			return null;
		else
		{
			// A date-only value (10 characters) gets a midnight time appended so it matches the
			// full format.
			if(strDate.length() <= 11)
			{
				strDate += " 00:00:00";
			}

			CADate dt = new CADate(strDate,format,tz);

			// The value is read in the given zone and returned as GMT.
			return dt.toGMT();
		}
	}


	private Offerings getOffering(IDataSource db,int ID) throws Exception
	{
		// Throws instead of returning null, so callers need no null check.
		Offerings offering = (Offerings) db.getObject("usm_offering",ID);

		if(offering == null)
			throw new Exception("Offering not found: " + ID);

		return offering;
	}


	private RatePlan getRatePlan(IDataSource db,int ID) throws Exception
	{
		RatePlan rp = (RatePlan) db.getObject("usm_rate_plan",ID);

		if(rp == null)
			throw new Exception("Rate plan not found: " + ID);

		return rp;
	}


	private RateItem getRateItem(IDataSource db,int ID) throws Exception
	{
		RateItem ri = (RateItem) db.getObject("usm_rate_definition",ID);

		if(ri == null)
			throw new Exception("Rate item not found: " + ID);

		return ri;
	}


	// Export all the fields.
	public Vector getExportFields()
	{
		Iterator fldItr = null;
		Vector fieldsVec = new Vector();

		// Copies fields() into a Vector in iteration order.
		fldItr= fields();
		while(fldItr.hasNext())
		{
			fieldsVec.addElement( fldItr.next());
		}
		return fieldsVec;
	}


	public Vector getExportValues()
	{
		Iterator valuesItr = null;
		Vector valuesVec = new Vector();

		// Copies values() into a Vector in iteration order.
		valuesItr = values();
		while(valuesItr.hasNext())
		{
			valuesVec.addElement( valuesItr.next());
		}
		return valuesVec;
	}


	/** Imports the request data into this request object
	 * @param data
	 */

	public void importData ( Properties data)  throws Exception
	{

		String Fields[]= {
			"request_id",		"name",				"status",
			"created_date",		"modified_date",		"completion_date",
			"desired_date",		"comments",			"priority",
			"req_for_account_id",	"req_by_account_id",		"req_for_user_id",
			"req_by_user_id",	"workflow_id",			"code", "domain"
		};
		// These must match the return codes of getFieldType.
		int EMPTY= -4, INT= -1;

		for(int i= 0; i < Fields.length; i++)
		{
			String fieldName= Fields[i];
			String fieldValue= data.getProperty(fieldName);
			// Date values of 10 characters or fewer are skipped and only logged.
			if ( isDate(fieldName))
			{
			
				if( fieldValue != null && fieldValue.length()>10)
				{
					put(fieldName, fieldValue);
				}
				else
				{
					if(log.isDebugEnabled())
					{
						log.debug(" fieldValue = "+fieldValue);							
					}
				}
			}
			else
			{
				int fieldvalue=getFieldType(fieldName,fieldValue);
				// Only numeric fields reach here as ints. Values of -1 or above are stored as
				// ints, -4 counts as empty and is dropped, and anything else, including -5 for
				// non-numeric fields, is stored as the raw string, which may be null.
				if( fieldvalue >= INT)
							put(fieldName, fieldvalue);
				else if(fieldvalue != EMPTY)
							put(fieldName, fieldValue);
			}
		}

		log.trace(" importData is done  ");
	}


	/**
	 * Returns the parsed int for numeric fields, -4 when a numeric field is empty, and -5 for any
	 * other field.
	 */
	private int getFieldType(String field,String value)
	{
		String Fields[]= { "request_id", "priority", "status", "workflow_id" };

		if(log.isDebugEnabled())
			log.debug( " field = "+field + " *** value = "+ value);
		for(int i= 0; i < Fields.length; i++)
		{
			if ( field.equalsIgnoreCase(Fields[i]))
			{
				if(value != null && !value.equals("") && value.length()>0 ) {
					// A non-numeric value throws NumberFormatException, which aborts importData.
					return Integer.parseInt(value);
				}
				else
				{
					return -4;
				}
			}
		}
		return -5;
	}


	private boolean isDate(String field)
	{
		String name[]={"created_date","modified_date", "completion_date", "desired_date"};
		for( int i=0; i< name.length; i++)
		{
			if ( field.equalsIgnoreCase(name[i]))
			{
				return true;
			}
		}
		return false;
	}


	/* Saves only the request itself under a new id; no subscriptions are created.
	 *
	 */
	public int saveImport(CommonDB db) throws Exception
	{
		log.trace("In Save for REQUEST");
		int id= -1;

		try
		{
			int reqId=getRequestID();
			// The db argument is replaced, so the caller's connection is ignored.
			db=CommonDB.getDB();
			id = db.getNextObjectID("usm_request");

			log.debug("getting id = "+  id);
			// Nothing is saved unless a positive id was obtained.
			if(id>0)
			{
				setRequestID(id);
				db.save(this);
			}
			// Returns the new id, or -1 when it equals the old id or on failure.
			if(reqId != id)
			{
				return id;
			}
			else
			{
				return -1;
			}
		}
		catch(Exception e)
		{
			// Any failure rolls back and is reported only as -1.
			if(db != null )
				db.rollback();
			log.debug(" saveImport failed REQUEST::saveImport()", e);
			return -1;
		}
	}


	public static boolean isWebStoreRequest(int requestId) throws Exception
	{
		log.debug("In isWebStoreRequest, requestId=" + requestId);
		Request reqObj = getRequest(requestId);
		// Only status 101 counts; a missing request gives false.
		if (reqObj != null && reqObj.getStatus() == 101) {
			log.debug("request object is not null and status is "+reqObj.getStatus());
			return true;
		}
		{
			if (reqObj==null)
				log.debug("request object is null ");
			else
				log.debug("request object status = "+reqObj.getStatus());
		}
		return false;
	}


	public static Request getWebStoreRequest(Account reqAcctObj,boolean detailedInfo) throws Exception
	{
		// A null account gives null without querying.
		if (reqAcctObj == null) {
			return null;
		}

		IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());
		String qry = "req_by_account_id=" + reqAcctObj.getAccountID() + " and " + "status" + "=" + 101;
		Iterator itr = db.queryObjects("usm_request",qry);
		Request requestObj = null;

		// Only the first matching row is used if several exist.
		if(itr.hasNext()) {

			Request webReqObj = (Request)itr.next();
			if(detailedInfo) {
				requestObj = getRequestHeader(webReqObj,detailedInfo,true);
			} else {
				requestObj = webReqObj;
			}
		}
		return requestObj;
	}

	/**
	 * This method saves the details of a webstore request, to the request object
	 * @param loggedInUsrObj, Logged in User's object
	 * @param accObj, Logged in User's account
	 * @param p_RequestData,
	 * @param p_RequestValuesData,
	 * @param p_RequestValuesDataType,
	 * @return
	 * @throws Exception
	 */
	public static Request saveWebStoreRequest(LoggedInUser loggedInUsrObj,
			Account accObj,
			String p_RequestData,
			String p_RequestValuesData,
			String p_RequestValuesDataType, 
			Hashtable<String, Object> accessControlHT) throws Exception
	{
		return saveRequestHeader(loggedInUsrObj, accObj, p_RequestData, 
								p_RequestValuesData, p_RequestValuesDataType,
								accessControlHT, false);
	}

	/**
	 * This method saves the details of a webstore request, to the request object
	 * @param loggedInUsrObj, Logged in User's object
	 * @param accObj, Logged in User's account
	 * @param p_RequestData,
	 * @param p_RequestValuesData,
	 * @param p_RequestValuesDataType,
	 * @return
	 * @throws Exception
	 */
	public static Request saveRequestHeader(LoggedInUser loggedInUsrObj,
			Account accObj,
			String p_RequestData,
			String p_RequestValuesData,
			String p_RequestValuesDataType, 
			Hashtable<String, Object> accessControlHT,
			boolean ignoreCartItems) throws Exception
	{
		if(log.isDebugEnabled())
		{
			log.debug("In saveWebStoreRequest");
			log.debug("p_RequestData =" + p_RequestData);
			log.debug("p_RequestValuesData =" + p_RequestValuesData);
			log.debug("p_RequestValuesDataType ="+ p_RequestValuesDataType);
		}

		Request webStoreRequest = null;
		TimeZone tz = null;
		String newWebstoreRequestName = "-1";
		Properties propsL2Data = Util.convertStringDataToProperties(p_RequestData);
		Properties propsRequestValues = Util.convertStringDataToProperties(p_RequestValuesData);
		Properties propsRequestValuesDataTypes = Util.convertStringDataToProperties(p_RequestValuesDataType);

		// Fetch existing web store request from the cart
		webStoreRequest = ignoreCartItems ? null : getWebStoreRequest(accObj,false);
		if (webStoreRequest == null) {
			log.debug("Creating New WebStore Request...");
			webStoreRequest = new Request();
			webStoreRequest.setName(newWebstoreRequestName);
			// Status 101 marks the web store cart request that getWebStoreRequest and
			// isWebStoreRequest look for.
			webStoreRequest.setStatus(101);			
			
			webStoreRequest.setReqForUserId(CatalogContextUser.getContextUserId(loggedInUsrObj));
			
			 if ( loggedInUsrObj.getUserUUID() != null ) {
                                  webStoreRequest.setReqForUUId((byte[])loggedInUsrObj.getUserUUID());
                         }
		} else {
			log.debug("WebStore Request Exists, Req Id:" + webStoreRequest.getRequestID());
		}

		webStoreRequest.setLoggedInUser(loggedInUsrObj);

		// Set the req_by_user_id to the logged in user in the request data properties.
		if(propsL2Data.get("req_by_user_id") != null){
			String reqByUserID = (String)(((Vector)propsL2Data.get("req_by_user_id"))
											.firstElement());
			
			if(!reqByUserID.equals(loggedInUsrObj.getUserID())) {
				Vector reqByUserIDVec=new Vector();
				reqByUserIDVec.addElement(loggedInUsrObj.getUserID());
				propsL2Data.put("req_by_user_id", reqByUserIDVec);
			}
			// This check runs only when req_by_user_id was supplied.
			Object reqForUserIdObj = propsL2Data.get("req_for_user_id");

			if(reqForUserIdObj != null){//Front store user requesting on behalf
									//of some other user
				String reqForUserID = (String)(((Vector)reqForUserIdObj).firstElement());
				// accessControlHT must hold "proxy_request" here, or the unboxed comparison fails
				// with a NullPointerException.
				if(!reqByUserID.equals(reqForUserID)){
					Integer proxyRequestAccessControl = (Integer) accessControlHT.get("proxy_request");
					// Acting in the user's own context without proxy rights forces the request
					// onto the logged-in user.
					if((loggedInUsrObj.getUserID().equals(CatalogContextUser.getContextUserId(loggedInUsrObj))) && 
						proxyRequestAccessControl.equals(Request.ACCESS_DENIED)){
						if(log.isTraceEnabled())
							log.trace("Re-setting req_for_user_id, since User " + 
										loggedInUsrObj.getUserID() + " is not allowed " + 
										"for proxy request and request in not through service " +
										"delegation: " + p_RequestData);
						Vector reqByUserIDVec=new Vector();
						reqByUserIDVec.addElement(loggedInUsrObj.getUserID());
						propsL2Data.put("req_for_user_id", reqByUserIDVec);
					}
					else if(log.isTraceEnabled())
						log.trace("User is either allowed to proxy request or request is" +
									" through service delegation: " + p_RequestData);
				}
			}
		}
		webStoreRequest.setRequestL2Data(propsL2Data);
		webStoreRequest.setRequestHeaderValues(propsRequestValues, propsRequestValuesDataTypes);

		// Context type "0" is the user's own context, "1" is a different catalog context user.
		if(loggedInUsrObj.getUserID().equals(CatalogContextUser.getContextUserId(loggedInUsrObj))){

			webStoreRequest.setContextType("0");
		}
		else{
			webStoreRequest.setContextType("1");
		}
		
		webStoreRequest.save();
		if(log.isTraceEnabled())
			log.trace("Done saveWebStoreRequest");
		return webStoreRequest;
	}

	public static Vector<Request> getRecentRequests(LoggedInUser reqByUsrObj,int count)	throws Exception{
		Vector<Request> reqVec = new Vector<Request>();
		return reqVec;
	}

	/**
	 * Sets "contains_mixed_status" to true for each request in reqVec whose id is among the
	 * mixed status requests, and to false otherwise.
	 * 
	 * @param reqVec = Vector of Request objects.
	 * @param requestIdList = List of request_ids of corresponding Request objects in reqVec.
	 * @throws Exception
	 */
	private static void fillWithMixedStatusIndicator(Vector<Request> reqVec,
		ArrayList<Integer> requestIdList) throws Exception {
		ArrayList<Integer> mixedStatusRequests = fetchMixedStatusRequests(requestIdList);

		//Set the indicator of "contains_mixed_status" to true or false
		//for each Request in the reqVec.
		for (Request requestHeader : reqVec) {
			int requestId = requestHeader.getRequestID();

			// The indicator is stored as the string "true" or "false".
			if (mixedStatusRequests.contains(requestId)) {
				requestHeader.put("contains_mixed_status", "true");
			}
			else {
				requestHeader.put("contains_mixed_status", "false");
			}
		}
	}


	/**
	 * Fetch mixed status requests from DB using the given request_id list.
	 * Only subscription details with status other than '0' are considered.
	 * The logic here operates on the output of query which returns one row per
	 * request_id and status, sorted by request_id.
	 * The logic remembers the previous request_id and the current one looking for a repeat.
	 * 
	 * @param requestIdList - List of request_id whose SubRequests need to examined.
	 * @return List of request_ids if they have SubRequests of different statuses i.e.
	 * 			mixed status.
	 * @throws Exception
	 */
	private static ArrayList<Integer> fetchMixedStatusRequests(ArrayList<Integer> requestIdList)
		throws Exception {			
		String reqIdString = Util.join(requestIdList, ",");
		ArrayList<Integer> mixedStatusRequestIdList = new ArrayList<Integer>();

		// An empty id list returns an empty list without querying.
		if (!Util.isEmpty(reqIdString)) {
			String qry = "SELECT " + "request_id" + ", "
						+ "status" + ", count(*) as count FROM "
						+ "usm_subscription_detail";

			qry += " WHERE " + "request_id" + " in (" + reqIdString + ")";
			qry += " AND " + "status" + " <> 0";
			qry += " GROUP BY " + "request_id" + ", "
					+ "status" + " order by " + "request_id";

			IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());
			Iterator<?> dbIter = db.queryObjects("usm_subscription_detail", qry);
			int reqId = -1;
			int previousReqId = -1;

			while ((dbIter != null) && (dbIter.hasNext())) {
				DBObject dbObj = (DBObject) dbIter.next();
	
				previousReqId = reqId;
				reqId = dbObj.getInteger("request_id");
	
				//Looks like there are two rows with same req_id which means there are two
				//different statuses present in its SubRequest.
				if ((previousReqId != -1) && (previousReqId == reqId)) {
					mixedStatusRequestIdList.add(reqId);
				}
			}
		}
		return mixedStatusRequestIdList;
	}


	/**
	 * Returns null when there is no for-user id, the user is unknown, or lookup fails.
	 */
	public User getReqForManager() {
		User usrForManagerObj = null;

		try {
			String reqForUsrId = getReqForUserId();
			if (reqForUsrId != null && reqForUsrId.length() > 0) {
				User usrForObj = ContactHelper.getUser(reqForUsrId);
				if (usrForObj != null) {
					usrForManagerObj = usrForObj.getManager();
				}
			}
		}
		catch(Exception ex) {
			log.error("Exception getting Request For's Manager...", ex);
		}
		return usrForManagerObj;
	}
}
