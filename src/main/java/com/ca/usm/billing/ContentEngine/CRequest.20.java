package com.ca.usm.billing.ContentEngine;
import com.ca.usm.asset.Asset;
import com.ca.usm.asset.FolderAsset;
import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.OfferingSLA;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.Subscriptions;
import com.ca.usm.common.Account;
import com.ca.usm.common.Constants;
import com.ca.usm.common.Tenant;
import com.ca.usm.contentInterface.IncorrectDataException;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOptionElementHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.reporting.ReportObject;
import com.ca.usm.user.CatalogContextUser;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.util.Util;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CRequest extends CService {

	private static final Log log = LogFactory.getLog(CRequest.class);

	/***
	 * Description: This returns the list of children offerings
	 * 
	 * @param folderObj
	 * @param level
	 * @return
	 */
	private Object getFolderOfferings(
			Offerings folderObj,
			int level) throws Exception {
		
		Hashtable<String, Vector<Hashtable<String, Object>>> childrenOfferingsHT = new Hashtable<String, Vector<Hashtable<String, Object>>>();
		LoggedInUser loggedInUserObj = getUserObj();
		try{
			Vector<Offerings> childrenOffrVec = folderObj.getChildren(
					CatalogContextUser.getContextUser(loggedInUserObj),1, false, true ,true);
			childrenOffrVec = folderObj.sortOfferings(childrenOffrVec);
			Iterator<Offerings> childrenOffrItr = childrenOffrVec.iterator();
												
			Vector<Hashtable<String, Object>> childrenOfferingsVec = new Vector<Hashtable<String, Object>>();
			
			Offerings childOffrObj = null;
			Hashtable<String, Object> childOffrHT = null;
			
			while(childrenOffrItr.hasNext()){
				childOffrObj = childrenOffrItr.next();
				childOffrHT = new Hashtable<String, Object>();
				childOffrHT.put("","OFFERING");
				childOffrHT.put("offering_id", childOffrObj.getOfferingID());
				childOffrHT.put("offering_name", childOffrObj.getOfferingName());
				childOffrHT.put("offering_link", childOffrObj.getInfoLink());
				childOffrHT.put("offering_code", childOffrObj.getCode());
				childOffrHT.put("offering_image_file", childOffrObj.getImageFile());
				childOffrHT.put("offering_description", childOffrObj.getDescription());
				childrenOfferingsVec.addElement(childOffrHT);
			}
			childrenOfferingsHT.put("FOLDER_OFFERINGS", childrenOfferingsVec);
			
		}catch(Exception ex){
			log.error("CREQ0015", ex);
		}
		return childrenOfferingsHT;
	}
	
	/***
	 * This method returns the list of Featured Offerings for the currently logged in user.
	 * @param loggedInUser
	 * @param offrObj
	 * @param includeOnlyAvailableOfferings
	 * @return
	 */
	private Hashtable<String, Vector<Hashtable<String, Object>>> getMyFeaturedOfferings(
			LoggedInUser loggedInUser,
			Offerings offrObj,
			boolean includeOnlyAvailableOfferings){
		
		Hashtable<String, Vector<Hashtable<String, Object>>> featuredOfferingsHT = new Hashtable<String, Vector<Hashtable<String, Object>>>();
		
		
		StringBuffer featuredOfferingIds = new StringBuffer();
		
		try{
			
			Vector<Hashtable<String, Object>> featuredOfferingsVec = new Vector<Hashtable<String, Object>>();
			
			Hashtable<String, Object> featuredOfferingsIDList = new Hashtable<String, Object>();
			
			if(offrObj != null){
				
				Vector<DBObject> vFeaturedOfferings = offrObj.getMyFeaturedOfferings(
						loggedInUser,
						includeOnlyAvailableOfferings,
						true);
				
				Iterator<DBObject> featuredOffrItr = vFeaturedOfferings.iterator();
				String myOfferingID = Integer.toString(offrObj.getOfferingID());
				DBObject featuredDbObj = null;
				Hashtable<String, Object> featuredOffrHT = null;
				while(featuredOffrItr.hasNext()){
					featuredDbObj = featuredOffrItr.next();
					featuredOffrHT = new Hashtable<String, Object>();
					featuredOffrHT.put("","FEATURED_OFFERING");
					featuredOffrHT.put("offering_id", featuredDbObj.getInteger("offering_id"));
					featuredOffrHT.put("offering_name", featuredDbObj.getString("offering_name"));
					featuredOffrHT.put("offering_code",featuredDbObj.getString("code"));
					featuredOffrHT.put("offering_link",featuredDbObj.getString("info_link"));
					featuredOffrHT.put("offering_image_file",featuredDbObj.getString("image_file"));
					featuredOffrHT.put("offering_description",featuredDbObj.getString("description"));
					featuredOffrHT.put("feature_type", featuredDbObj.getString("feature_type"));
					
					if(featuredDbObj.getString("featured_in_offering_id").equals(myOfferingID)){
						featuredOffrHT.put("is_inherited", false);
					}else{
						featuredOffrHT.put("is_inherited", true);
					}
					
					featuredOfferingsVec.addElement(featuredOffrHT);
					
					featuredOfferingIds.append('!').append(featuredDbObj.getInteger("offering_id"));
				}
				
				featuredOfferingsIDList.put("FEATURED_OFFERINGS_ID_LIST", featuredOfferingIds.toString());
				featuredOfferingsVec.addElement(featuredOfferingsIDList);
			}
			
			featuredOfferingsHT.put("FEATURED_OFFERINGS", featuredOfferingsVec);
			
		}catch(Exception ex){
			log.error("CREQ0015", ex);
		}
		return featuredOfferingsHT;
		
	}
	
	
	/***
	 * This returns the list of children offering items
	 * 
	 * @param folderObj
	 * @param level
	 * @return
	 */
	private Object getFolderElements(
			Offerings folderObj,
			int level) throws Exception {
		
		Hashtable<String, Vector<Hashtable<String, Object>>> childrenOfferingsHT = new Hashtable<String, Vector<Hashtable<String, Object>>>();
		LoggedInUser loggedInUserObj = getUserObj();
		try{
			Vector<Offerings> fldrChildElemVec = folderObj.getChildren(
					loggedInUserObj,level, true, true, false);
			fldrChildElemVec = folderObj.sortOfferings(fldrChildElemVec);
			Iterator<Offerings> childrenElementItr = fldrChildElemVec.iterator();
												
			Vector<Hashtable<String, Object>> childrenElementsVec = new Vector<Hashtable<String, Object>>();
			
			Offerings childElementObj = null;
			Hashtable<String, Object> childElementHT = null;
			
			while(childrenElementItr.hasNext()){
				childElementObj = childrenElementItr.next();
				childElementHT = new Hashtable<String, Object>();
				childElementHT.put("","ELEMENT");
				childElementHT.put("id", childElementObj.getOfferingID());
				childElementHT.put("name", childElementObj.getOfferingName());
				childElementHT.put("is_leaf", childElementObj.isLeaf());
				childElementHT.put("link", childElementObj.getInfoLink());
				childElementHT.put("image_file", childElementObj.getImageFile());
				childElementHT.put("description", childElementObj.getDescription());
				childrenElementsVec.addElement(childElementHT);
			}
			childrenOfferingsHT.put("FOLDER_ELEMENTS", childrenElementsVec);
			
		}catch(Exception ex){
			log.error("CREQ0015", ex);
		}
		
		return childrenOfferingsHT;
	}
	

	/***
	 * Description: get number of attachments associated with request.
	 * 
	 * @param requestID
	 * @return
	 */
	protected int getRequestAttachmentCount(
			int requestID) throws Exception {

		int attachmentCount = 0;
		try {	
			
			// If an attachment folder exists then we will get the attachments else return 0
			FolderAsset root = FolderAsset.getRoot(100, requestID, this.getUserObj(), false);
			if (root != null) {
				attachmentCount = root.getChildren(this.getUserObj()).size();
			}
		} catch (Exception ex) {
			log.error("CREQ0015", ex);
		} 
		
		return attachmentCount;

	}

	/***
	 * 
	 * Description: get all attachments associated with request
	 * 
	 * @param requestID
	 * @return
	 */
	protected Vector<Asset> getRequestAttachments(
			int requestID) throws Exception {

		Vector<Asset> attachmentsVector = new Vector<Asset>();
		
		
		try {	
			
			FolderAsset root = FolderAsset.getRoot(100, requestID, this.getUserObj(),false);
			
			if(root != null) {
				attachmentsVector = root.getChildren(this.getUserObj());
				
				// Login -> Common Name conversion
				for(Asset asset : attachmentsVector) {
					asset.setUserID(ContactHelper.getUser(asset.getUserID()).getCommonName());
				}
				
				// add the folder
				attachmentsVector.add(0,root);
				
			}
			
		} catch (Exception ex) {
			log.error("CREQ0015", ex);
		} 
		
		return attachmentsVector;
	}

	
	/***
	 * Description: returns the request statistics for an offering and rate item
	 * @param NspPath
	 * @param ObjectID
	 * @param offeringID
	 * @param rateItemID
	 * @return
	 * @throws Exception
	 */
	public Object getStatistics(
			String NspPath,
			String ObjectID,
			String offeringID,
			String rateItemID) throws Exception 
	{
		log.trace("In saveFeaturedOffering...");
		String STATUS_RANGE_SUBMITTED_TO_COMPLETED = "200-2";
		Vector<Object> content = new Vector<Object>();
		
		Hashtable<String, Object> info = new Hashtable<String, Object>();
		info.put("", "INFO");	
		info.put("result", "1");

		Hashtable<String, Object> statsHT = new Hashtable<String, Object>();
		statsHT.put("", "STATISTICS");
		
		try 
		{
			Iterator<ReportObject> itr = OfferingSLA.getRequestItemAvg(offeringID, rateItemID, STATUS_RANGE_SUBMITTED_TO_COMPLETED, null, null, null);
			while (itr.hasNext())
			{
				DBObject obj = itr.next();
				log.debug("status_time_avg_1=" + obj.getString("status_time_avg_1"));
				statsHT.put("status_time_avg_1", obj.getString("status_time_avg_1"));

				log.debug("total_count=" + obj.getString("total_count"));
				statsHT.put("total_count", obj.get("total_count"));

				log.debug("vio_1=" + obj.getString("vio_1"));
				statsHT.put("vio_1", obj.get("vio_1"));
			}
			content.add(statsHT);
		} catch (Exception ex) {			
			log.error("CREQ0015", ex);
			info.put("result", "0");
		} 
				
		content.add(info);
		return content;
	}

	/***
	 * Description: This returns all existing subscriptions for logged in user's request account
	 * 
	 * @param NspPath
	 * @param ObjectID
	 * @return
	 */
	public Object getAllRequestedItems(
			String NspPath, String ObjectID, String bucketNum, String bucketSize)
			throws Exception {
		Vector<Object> content = new Vector<Object>();

		IDataSource db = null;

		LoggedInUser loggedInUsrObj = this.getUserObj();

		log.trace("Get all requested items for :" + loggedInUsrObj.getUserID());

		Hashtable<String, Object> info = new Hashtable<String, Object>();
		info.put("", "INFO");
		info.put("result", Constants.INTEGER_ONE);

		try {
			log.debug("bucketNum:" + bucketNum);
			log.debug("bucketSize:" + bucketSize);

			// Convert bucket num, bucket size to int
			int bktNum = Integer.parseInt(bucketNum);
			int bktSize = Integer.parseInt(bucketSize);

			// Get Request Account
			Account reqAcctObj = loggedInUsrObj.getRequestAccount();

			if (reqAcctObj != null) {
				db = BillingManager.getBillingDB("");

				String strQry = " select count(*) as count, sd.item_id";
				strQry = strQry + " from usm_subscription_detail sd, usm_rate_definition rd";
				strQry = strQry + " where sd.account_no= '" + reqAcctObj.getAccountID();
				strQry = strQry + "' and ( sd.status >= 200 or  sd.status in ( 2, 6, 7 ) ) ";
				strQry = strQry + " and sd.item_id = rd.item_id ";
				strQry = strQry + " and rd.rate_col = 0";
				strQry = strQry + " group by sd.item_id order by sd.item_id";

				// Execute query
				Iterator<?> sqlItr = db.executeQuery(strQry);

				int count = 1;

				// Initiate Counters
				int tmpStartCount = (bktNum * bktSize) + 1;
				log.trace("tmpStartCount= "+tmpStartCount);
				int tmpEndCount = tmpStartCount + bktSize;
				log.trace("tmpEndCount= "+tmpEndCount); 
				
				int startcount = -1;
				int endcount = -1;
				
				
				DBObject dbObj = null;
				int subscriptionCount = -1;
				int rateItemID = -1;
				int ratePlanID = -1;
				int rateRowNum = -1;

				RateItem riObj = null;

				// Final result
				Vector<Hashtable<String, Object>> requestItemsVec = new Vector<Hashtable<String, Object>>();

				// Iterate through each distinct rate item id from database
				while (sqlItr.hasNext()) {

					dbObj = (DBObject) sqlItr.next();
					log.trace("count= "+count);
					if (count >= tmpStartCount	&& count <	tmpEndCount) {

						// Store startCount
						if (startcount == -1) {
							startcount = count;
							log.trace("startcount= "+startcount);
						}

						Hashtable<String, Object> requestItemHT = new Hashtable<String, Object>();
						requestItemHT.put("", "RATE_ROW");

						// Get the instance count
						subscriptionCount = dbObj.getInteger("count");
						rateItemID = dbObj.getInteger("item_id");

						log.debug("Count:"+subscriptionCount+" for rate item ID:"+rateItemID);

						requestItemHT.put("subscription_count", subscriptionCount);

						// Now get the rate item properties
						riObj = ServiceOptionElementHelper.getRateItem(rateItemID);
						requestItemHT.put("rate_item_id", rateItemID);

						ratePlanID = riObj.getRatePlanID();
						rateRowNum = riObj.getRow();

						// Now get the element columns of the rate row
						strQry = " rate_plan_id = "+ratePlanID+" and rate_row = "+rateRowNum+" and status = 1 and is_hidden not in (2)";
						Iterator<?> dbItr = db.queryObjects(
								"usm_rate_definition", strQry);

						Vector<Object> rowElements = new Vector<Object>();
						while (dbItr.hasNext()) {
							rowElements.addElement(dbItr.next());
						}

						requestItemHT.put("ELEMENTS", rowElements);
						requestItemsVec.addElement(requestItemHT);

						// Store endCount
						endcount = count;
					}
					count++;
				}

				Hashtable<String, Vector<Hashtable<String, Object>>> requestItemsHT = new Hashtable<String, Vector<Hashtable<String, Object>>>();
				requestItemsHT.put("RATE_ROWS", requestItemsVec);
				content.add(requestItemsHT);

				// Total item count
				int totalCount = count - 1;
				// Calculate the bucket count
				int bucketCount = 0;
				int bucketRemainder = 0;
				if (bktSize > 0) {
					bucketCount = totalCount / bktSize;
					bucketRemainder = totalCount % bktSize;
				}

				if (bucketRemainder > 0) {
					bucketCount += 1;
				}

				// Bucket info
				Hashtable<String, Object> countHT = new Hashtable<String, Object>();
				countHT.put("", "BUCKET_COUNT");
				countHT.put("totalbuckets", Integer.toString(bucketCount));
				countHT.put("bucketno", Integer.toString(bktNum + 1));
				countHT.put("endcount", Integer.toString(endcount));	
				countHT.put("totalcount", Integer.toString(totalCount));
				countHT.put("startcount", Integer.toString(startcount));
				countHT.put("bucketsize", Integer.toString(bktSize));

				content.add(countHT);
				
			}

		} catch (Exception ex) {
			
			if(db != null){
				db.rollback();
			}
			
			log.error("CREQ0015", ex);
			info.put("result", "0");
		
		} 
		
		
		content.add(info);
		
		// Append the request counts
		content.addElement(this.getCount(NspPath, ObjectID));
		
		return content;
	}
	
	/**
	 * Description: This API returns the list of instances of a rate row for
	 * which requests have been previously issued for the current logged in user
	 * 
	 * @param NspPath
	 * @param ObjectID
	 * @param p_rateItemID
	 * @param p_BktNum
	 * @param p_BktSize
	 * @return
	 * @throws IncorrectDataException
	 */
	public Object getInstancesByRateItemID(
			String NspPath, 
			String ObjectID, 
			String p_rateItemID,
			String p_BktNum,
			String p_BktSize)
		throws IncorrectDataException 
	{
		
		if(log.isTraceEnabled()){
			log.trace("In getInstancesByRateItemID...");
			log.trace("p_BktNum:"+p_BktNum);
			log.trace("p_BktSize:"+p_BktSize);
		}
		
		Vector<Object> content = new Vector<Object>();

		LoggedInUser loggedInUsrObj = this.getUserObj();

		Hashtable<String, Object> info = new Hashtable<String, Object>();
		info.put("", "INFO");
		info.put("result", Constants.INTEGER_ONE);
		
		int rateItemID = -1;
		try{
			rateItemID = Integer.parseInt(p_rateItemID);
		}catch(Exception e){
			throw new IncorrectDataException("Invalid Input data:"+p_rateItemID);
		}
		
		try{// Now return the list of requests
			info.put("rate_item_id", p_rateItemID);
			
			int bktNum = 0;
			if(!Util.isEmpty(p_BktNum)){
				bktNum = Integer.parseInt(p_BktNum);
			}
			
			int bktSize = 10;
			if(!Util.isEmpty(p_BktSize)){
				bktSize = Integer.parseInt(p_BktSize);
			}
			
			
			RateItem riObj = ServiceOptionElementHelper.getRateItem(rateItemID);
			info.put("rate_item_text", riObj.getItemText());
			
			
			Boolean chkForSubscriptions = null;
			String loggedInUsrReqAcctID = "";
			//Check if subscriptions exist for the current logged in user for this rate item id
			if(Subscriptions.containsSubscriptionsForRateItemID(loggedInUsrObj, rateItemID)){
				chkForSubscriptions = true;	
				
				Account loggedInUsrReqAcctObj = loggedInUsrObj.getRequestAccount();
				if(loggedInUsrReqAcctObj != null){
					loggedInUsrReqAcctID = loggedInUsrReqAcctObj.getAccountID();
				}
			}else{
				chkForSubscriptions = false;
			}
			info.put("logged_in_user_domain", loggedInUsrObj.getLoggedInTenantID());
			info.put("logged_in_user_request_account",loggedInUsrReqAcctID);
			info.put("display_accounting_existing_subscriptions_link",chkForSubscriptions);
			
			
			Vector<Object> vecRequestList = Request.getRequestsByRateItemID(loggedInUsrObj, rateItemID, true, bktNum, bktSize, true, true);					
			content.add(vecRequestList);
			
			Iterator<Object> itrReq = vecRequestList.iterator();
			
			HashSet<String> setUsers = new HashSet<String>();
			Request reqObj = null;
			Object tmpObj = null;
			
			String strReqByUserId = "";
			String strReqForUserId = "";
			while(itrReq.hasNext()){
				tmpObj = itrReq.next();
				if(tmpObj instanceof Request){
					reqObj = (Request)tmpObj;
					strReqByUserId = reqObj.getReqByUserId();
					setUsers.add(strReqByUserId);
					strReqForUserId = reqObj.getReqForUserId();
					if(!Util.isEmpty(strReqForUserId)){
						setUsers.add(strReqForUserId);
					}
					
				}
			}
			
			int userLen = setUsers.size();
			if(userLen > 0){
				String[] userArray = setUsers.toArray(new String[setUsers.size()]);
				List<User> usersList = ContactHelper.getUsers(userArray);
				content.add(usersList);
			}
			
		}catch(Exception ex){
			log.error("CREQ0015", ex);
			
			info.put("result", 0);
			info.put("result_msg", ex.getMessage()==null?"Error occured, please try again.":ex.getMessage());
		}
		
		content.add(info);
			
		log.trace("Done getRequests");
		return content;
	}
		
	/***
	 * Description : Request to delete the request
	 * @param NspPath
	 * @param ObjectID
	 * @param p_requestID
	 * @param p_listType
	 * @param p_AccountID
	 * @param p_BktNum
	 * @param p_BktSize
	 * @return
	 * @throws Exception
	 */
	public Object cancelRequest(
			String NspPath, 
			String ObjectID, 
			String p_requestID,
			String p_listType,
			String p_AccountID,
			String p_BktNum,
			String p_BktSize) throws Exception {
		
		log.trace("In cancelRequest...");
		log.trace("Request Id:"+p_requestID);
		
		Vector<Object> content = new Vector<Object>();
		
		Hashtable<String, Object> info = new Hashtable<String, Object>();
		info.put("", "info");
		info.put("result", 1);
		info.put("request_id", p_requestID);
		
		Request reqObj = Request.getRequest(Integer.parseInt(p_requestID));
		String domain = reqObj.getDomain();
		
		
		LoggedInUser loggedInUserObj = getUserObj();
		log.trace("In loggedInUserObj..."+loggedInUserObj.toString());
		Request.deleteRequestsReference(Integer.parseInt(p_requestID), loggedInUserObj, domain, "request_id =", true, true);
	
		Object content2 = null;
		
		Account accObj = null;
		String accId = "";
		String accLabel = "";
		
		try{
			log.trace("In CRequest.cancelRequest...");
			int listType = Integer.parseInt(p_listType);
			
			if(listType == 0){
				content2 = this.getRequestList("", "", p_AccountID, p_BktNum, p_BktSize);
			}
			if(listType == 2){
				content2 = this.getOpenRequests("", "", p_BktNum, p_BktSize);
			}
			if(listType == 3){
				content2 = this.getClosedRequests("", "", p_BktNum, p_BktSize);
			}
			if(listType == 1){
				content2 = this.getPendingActionList("", "", p_AccountID, p_BktNum, p_BktSize,null,null);
			}
			
			String userID = loggedInUserObj.getUserID();
			info.put("user_id", userID);
			accObj = loggedInUserObj.getRequestAccount();
			if(accObj != null){
				accId = accObj.getAccountID();
				accLabel = accObj.getLabel();
			}else{
				log.debug("User, "+userID+", does not have an Account associated to it.");
			}
			
			info.put("account_id", accId);
			info.put("account_label", accLabel);
			
			String tenantId = loggedInUserObj.getLoggedInTenantID();
			info.put("tenant_id", tenantId);
			Tenant tenObj = loggedInUserObj.getLoggedInTenant();
			
			String tenantName = tenObj.getTenantName();
			info.put("tenant_name", tenantName);
			
			String parentTenantId = tenObj.getParentTenantID();
			if(parentTenantId == null){
				parentTenantId = tenantId;
			}
			info.put("parent_tenant_id", parentTenantId);

		}catch(Exception ex){
			log.error("CREQ0015", ex);
			
			info.put("result", 0);
			info.put("result_msg", ex.getMessage()==null?"Error occured, please try again.":ex.getMessage());
			
			content.add(info);
			
			return content;		
		}
		
		
		BillingDB db = BillingManager.getBillingDB(BillingManager.getDomain());
        db.commit();
        
		
		log.trace("Done CRequest.CancelRequest");
		return content2;
	}



}
