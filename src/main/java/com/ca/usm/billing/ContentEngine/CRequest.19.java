package com.ca.usm.billing.ContentEngine;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.user.CatalogContextUser;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Cache;
import com.ca.usm.util.Util;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds catalog and request page content as vectors of Hashtables. The empty-string key of each
 * map holds its entry type, such as INFO, OFFERING or FOLDER.
 */
public class CRequest extends CService {
	private  static final Log	log	= LogFactory.getLog(CRequest.class);

    private static Cache cacheDefaultRequestNames = new Cache(50);
    /**
     * Parameters in order are reservation ID, user ID and resource item hdt ID. Counts are grouped
     * per request, sub-detail and form sub-detail, and cover only requests listed for the user in
     * usm_vw_request_access.
     */
    private static final String TOTAL_RESOURCE_ITEM_CNT = "select c.request_id, c.reservation_sub_detail_id, c.reservation_form_sub_detail_id, count(c.reservation_sub_detail_id) as recource_item_count from usm_vw_request_access b, usm_link_request_reservation c, usm_request_resource_item d where c.reservation_id = ? and c.reservation_sub_detail_id = d.resource_item_sub_detail_id and  b.user_id=? and b.request_id=c.request_id and d.resource_item_hdt_id = ? group by c.request_id, c.reservation_sub_detail_id, c.reservation_form_sub_detail_id";
    private static final String TOTAL_RESOURCE_ITEM_CNT_FOR_SUBTYPES = "select c.request_id, c.reservation_sub_detail_id, c.reservation_form_sub_detail_id, count(c.reservation_sub_detail_id) as recource_item_count from usm_vw_request_access b, usm_link_request_reservation c, usm_request_resource_item d where c.reservation_id = ? and b.user_id=? and b.request_id=c.request_id and d.resource_item_hdt_id = ? group by c.request_id, c.reservation_sub_detail_id, c.reservation_form_sub_detail_id";
    /**
     * Same as the total count, with a fourth parameter for the resource item ID.
     */
    private static final String TOTAL_RESOURCE_ITEM_CNT_BY_SELECTED_ITEM = "select c.request_id, c.reservation_sub_detail_id, c.reservation_form_sub_detail_id, count(c.reservation_sub_detail_id) as recource_item_count from usm_vw_request_access b, usm_link_request_reservation c, usm_request_resource_item d where c.reservation_id = ? and c.reservation_sub_detail_id = d.resource_item_sub_detail_id and b.user_id=? and b.request_id=c.request_id and d.resource_item_hdt_id = ? and d.resource_item_id = ? group by c.request_id, c.reservation_sub_detail_id, c.reservation_form_sub_detail_id";
    /**
     * The fourth parameter is the parent item ID, and only items with status 100 or 200 are
     * counted.
     */
    private static final String ACTIVE_CHILD_RESOURCE_ITEM_CNT_BY_SELECTED_ITEM = "select c.request_id, c.reservation_sub_detail_id, c.reservation_form_sub_detail_id, count(c.reservation_sub_detail_id) as recource_item_count from usm_vw_request_access b, usm_link_request_reservation c, usm_request_resource_item d where c.reservation_id = ?  and c.reservation_sub_detail_id = d.resource_item_sub_detail_id and d.resource_item_status in (100,200) and b.user_id=? and b.request_id=c.request_id and d.resource_item_hdt_id = ? and d.resource_item_parent_id = ?  group by c.request_id, c.reservation_sub_detail_id, c.reservation_form_sub_detail_id";
    private static final String ACTIVE_RESOURCE_ITEM_CNT_BY_SELECTED_ITEM = "select c.request_id, c.reservation_sub_detail_id, c.reservation_form_sub_detail_id, count(c.reservation_sub_detail_id) as recource_item_count from usm_vw_request_access b, usm_link_request_reservation c, usm_request_resource_item d where c.reservation_id = ? and c.reservation_sub_detail_id = d.resource_item_sub_detail_id and d.resource_item_status in (100,200) and b.user_id=? and b.request_id=c.request_id and d.resource_item_hdt_id = ? and d.resource_item_id = ? group by c.request_id, c.reservation_sub_detail_id, c.reservation_form_sub_detail_id";
    /**
     * Parameters are the subscription detail ID and the text_3 value. Returns the rows that share
     * the account, offering, rate plan and request and whose rate item has item_type 3.
     */
    private static final String SELECT_ACTIVE_RESOURCE_ITEM_RELATED_QTY = "select e.numeric_1, e.numeric_2, e.subscribed_date, e.unsubscribed_date from usm_subscription_detail s, usm_subscription_detail e, usm_rate_definition d where s.id = ? and s.account_no = e.account_no and s.offering_id = e.offering_id and s.rate_plan_id = e.rate_plan_id and s.request_id = e.request_id and e.rate_plan_id = d.rate_plan_id and e.item_id = d.item_id and d.item_type = 3 and d.text_3 = ?";

    /**
     * Returns "" unless a request is given or the offering type is 3. A name is computed only when
     * the request name is null, empty or "-1". When reqObj is null, offering must not be null.
     * Only a RuntimeException from evaluation is swallowed; config and JSON failures propagate.
     */
    public String getDefaultRequestName(Offerings offering, LoggedInUser loggedInUsrObj, Tenant tenantObj, Request reqObj) throws Exception {
		String defaultReqName = "";
		
		if((reqObj != null) || (offering.getType() == 3)) {
			String reqName = "";
			if(reqObj != null) {
				reqName = reqObj.getName();
			}
			if (reqName == null || reqName.length() == 0 || reqName.equals("-1")) 
			{
                String catalogBU = BillingConfig.getCatalogBusinessUnit(tenantObj, true);  //tenant specific request naming	

			    // Default request name will be used or author defined request name will be used
                BillingConfig bc = new BillingConfig();
                BillingConfigObject billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "default_request_name");
				
				String reqNameExpr = "";
				if (billCfgObj != null) {
					reqNameExpr = billCfgObj.getValue();
				}
				
				if(reqNameExpr != null && reqNameExpr.length() > 0) {
                    String jsonString = CRequest.getJSONString(offering, loggedInUsrObj, tenantObj, reqObj, new HashMap());
					try {
                        // Try expression evaluation
                        defaultReqName = (String) cacheDefaultRequestNames.get(reqNameExpr+jsonString);

                        // An empty cached or evaluated result counts as a miss, so an expression
                        // that yields "" is evaluated on every call.
                        if(Util.isEmpty(defaultReqName)) {
                            defaultReqName = Util.evalExpression(reqNameExpr, jsonString);
                            cacheDefaultRequestNames.put(reqNameExpr + jsonString,defaultReqName);
                        }
					} catch (RuntimeException e) {
						// Leave empty request name if we have trouble evaluating the expression
						log.warn("Error evaluting request name expression: " + reqNameExpr);
						defaultReqName = "";
					}
				}

				// A result of "undefined", in any letter case, means no name.
				if (defaultReqName != null && defaultReqName.equalsIgnoreCase("undefined"))
					defaultReqName = "";
				
				// Trimming the request name
				if(defaultReqName != null && defaultReqName.length() > 128) {
					// Names are capped at 128 characters; a 200-character result keeps characters
					// 0 to 127.
					defaultReqName = defaultReqName.substring(0,128);
				}
			}
		}
		
		return defaultReqName;
	}
	
	/**
	 * Defaults isPortal to "true".
	 */
	public Object getWebStoreOffering(String NspPath,String ObjectID,String offeringID) throws Exception
	{
		return getWebStoreOffering(NspPath, ObjectID, offeringID, "true");
	}
	/**
	 * Passes null as the fourth argument of the five-argument overload.
	 */
	public Object getWebStoreOffering(String NspPath,String ObjectID,String offeringID, String isPortal) throws Exception
	{
		return getWebStoreOffering(NspPath, ObjectID, offeringID, null , isPortal);
	}




	/**
	 * Content order is fixed: the INFO map, the elements of the root folder, then the featured
	 * offerings. The folder is the root of the element's domain, not the element's parent. On
	 * error the exception is logged and the partly filled vector is returned.
	 */
	public Object preFeaturedContent(String NspPath,String ObjectID,String elementID) throws Exception
	{
		log.trace ("In preFeaturedContent...");
		Vector
		<Object>			content				= new Vector<Object>();
		Hashtable
		<String, Object>	info				= new Hashtable<String, Object>();
		info.put ("", "INFO");
		Hashtable
		<String, Object>	currentFolderHT		= null;	
		Hashtable			currentElementHT	= null;

		try
		{
			Offerings		elementObj	= ServiceOfferingHelper.getOffering(elementID);
			String 			catalogBU	= elementObj.getDomain();
			Offerings		rootOffrObj	= ServiceOfferingHelper.getRootOffering(catalogBU);
			int				folderID 	= rootOffrObj.getOfferingID();
			currentFolderHT = new Hashtable<String, Object>();
			currentFolderHT.put ("id",			folderID);
			currentFolderHT.put ("name",		rootOffrObj.getOfferingName());
			currentFolderHT.put ("link", 		rootOffrObj.getInfoLink());
			currentFolderHT.put ("description",	rootOffrObj.getDescription());
			currentFolderHT.put ("level",		rootOffrObj.getLevel());
			info.put ("CURRENT_FOLDER", currentFolderHT);

			currentElementHT = new Hashtable();
			currentElementHT.put ("id",						Integer.valueOf(elementID));
			currentElementHT.put ("is_leaf",				elementObj.isLeaf());
			currentElementHT.put ("offering_name",			elementObj.getOfferingName());
			// "name" holds the tenant name of the element's domain; the offering's own name is
			// under offering_name.
			currentElementHT.put ("name",					TenantHelper.getTenant(catalogBU).getTenantName());
			currentElementHT.put ("link",					elementObj.getInfoLink());
			currentElementHT.put ("description",			elementObj.getDescription());
			currentElementHT.put ("level",					elementObj.getLevel());
			currentElementHT.put ("featured_sort_order_type",
					elementObj.getFeatureSortOrderType());
			currentElementHT.put ("featured_sort_order",
					elementObj.getFeatureSortOrder());
			info.put ("SELECTED_ELEMENT", currentElementHT);
			content.addElement(info);
			
			//children of parent
			content.addElement(getFolderElements(rootOffrObj,1));
			
			//This is only for rendering the Catalog list page in builder
			content.addElement (getMyFeaturedOfferings(getUserObj(), elementObj, false));
		}
		catch (Exception ex)
		{
			log.error ("CREQ0015",ex);
		}
		return content;
	}

	
	/**
	 * Same shape as preFeaturedContent, but the current folder is the requested one. If an error
	 * occurs before the INFO map is added, an empty vector is returned.
	 */
	public Object getCatalogFolder(String NspPath,String ObjectID,String folderID) throws Exception
	{
		log.trace ("In getCatalogFolder...");
		Vector
		<Object>			content				= new Vector<Object>();
		Hashtable
		<String, Object>	info				= new Hashtable<String, Object>();
		info.put ("", "INFO");
		Hashtable			currentElementHT	= null;

		try
		{
			Offerings		elementObj	= ServiceOfferingHelper.getOffering(folderID,true);

			currentElementHT = new Hashtable();
			currentElementHT.put ("id",						Integer.valueOf(folderID));
			currentElementHT.put ("is_leaf",				elementObj.isLeaf());
			currentElementHT.put ("name",					elementObj.getOfferingName());
			currentElementHT.put ("link",					elementObj.getInfoLink());
			currentElementHT.put ("description",			elementObj.getDescription());
			currentElementHT.put ("level",					elementObj.getLevel());
			info.put ("CURRENT_FOLDER", currentElementHT);
			content.addElement(info);
			
			//children of current folder
			content.addElement(getFolderElements(elementObj,1));
		}
		catch (Exception ex)
		{
			log.error ("CREQ0015",ex);
		}
		return content;
	}

	/**
	 * Returns a one-element vector whose INFO map has result "1" on success and "0" after any
	 * exception, including a non-numeric sortOrderType or sortOrder.
	 */
	public Object saveFeaturedOffering(String NspPath,String ObjectID,String featuredInOffrID
			, String nvPairsFeaturedOffr 
			, String sortOrderType 
			, String sortOrder
	) throws Exception
	{
		log.trace ("In saveFeaturedOffering...");
		IDataSource				db					= null;
		Vector
		<Object> 				content 			= new Vector<Object>();
		Hashtable
		<String, Object> 		info 				= new Hashtable<String, Object>();
		info.put ("", "INFO");	
		info.put("result","1");
		try
		{
			Offerings				offrObj				= ServiceOfferingHelper.getOffering(featuredInOffrID);
			Hashtable
			<String, String> 		myFeaturedOffrHT	= new Hashtable();
			Vector<String> 			featuredOffrIDVec	= Util.getArgs(nvPairsFeaturedOffr);
			Iterator<String> 		featuredOffrIDItr	= featuredOffrIDVec.iterator();
			String 					nvPair				= null;
			String 					featuredOffrID		= null;
			String 					featureType			= null;
			
			while (featuredOffrIDItr.hasNext())
			{
				nvPair = featuredOffrIDItr.next();
				log.trace ("nvPair"+nvPair);
				featuredOffrID 	= Util.getArgName(nvPair);
				featureType 	= Util.getArgValue(nvPair);
				
				// A repeated offering ID keeps the feature type of its last pair.
				myFeaturedOffrHT.put(featuredOffrID, featureType);
			}	
			log.trace ("setMyFeaturedOfferings" + myFeaturedOffrHT);
			offrObj.setMyFeaturedOfferings(myFeaturedOffrHT);
			
			boolean 						saveOffrObj					= false;
			int 							oldFeatureSortOrderType 	= offrObj.getFeatureSortOrderType();
			int 							newFeatureSortOrderType 	= Integer.parseInt(sortOrderType);
			
			if (oldFeatureSortOrderType != newFeatureSortOrderType)
			{
				offrObj.setFeatureSortOrderType(newFeatureSortOrderType);
				saveOffrObj = true;
			}

			int 	oldFeatureSortOrder = offrObj.getFeatureSortOrder();
			int 	newFeatureSortOrder	= Integer.parseInt(sortOrder);
			
			if (oldFeatureSortOrder != newFeatureSortOrder)
			{
				offrObj.setFeatureSortOrder(newFeatureSortOrder);
				saveOffrObj = true;
			}
			
			// The database handle is taken and committed only when a sort setting changed. The
			// rollback below runs only if that handle was obtained.
			if (saveOffrObj)
			{
				db		= BillingManager.getBillingDB("");
				offrObj.save();
				db.commit();
				
				// The root offering cache is refreshed only after a successful commit.
				if (offrObj.isRoot())
				{
					ServiceOfferingHelper.updateRootOfferingCache(offrObj);
				}
			}
			
		}
		catch (Exception ex)
		{
			if (db != null)
			{
				db.rollback();
			}
			log.error("CREQ0015",ex);
			info.put("result","0");
		}	
		content.add (info);
		return content;
	}
	
	private Object browseCatalog (Offerings folderObj, int level) throws Exception
	{
		log.trace ("In browseCatalog...");
		Hashtable
		<String, Object>		browseCatalogHT		= new Hashtable<String, Object>();	
		LoggedInUser			loggedInUserObj		= getUserObj ();

		try
		{
            //Get the SIPM core business unit for displaying the SIPM core category
            //This is used when we show offerings sub folder when a offering is selected 
            String catalogBU = BillingConfig.getCatalogBusinessUnit(getTenantObj(), true); 

            //Check System settings to determine whether to display the offering subfolder
            BillingConfig bc = new BillingConfig();
            BillingConfigObject billCfgObj 
            = bc.getBillingConfigObject(catalogBU, "request","show_subfolder_on_browse_catalog");
            // Sub-folders are shown when the config row is missing.
            boolean  defaultSystemSettingShowSubFolder = true;
            //If DB setting is missing, set the default value for the setting to be true
            if (billCfgObj != null)
            {
            	defaultSystemSettingShowSubFolder = billCfgObj.getValueAsBoolean();
            	log.trace ("SUB FOLDER - SYSTEM SETTING, billCfgObj:" + billCfgObj.getValue());
  
            }

         	log.trace ("defaultSystemSettingShowSubFolder:" + defaultSystemSettingShowSubFolder);
        
            
			//offering path
			Iterator
			<?>						offrPathItr			= folderObj.getOfferingsInPath(true);
			Vector					offrVec				= new Vector();
			Hashtable				offrHT				= null;
			Offerings				offrObj				= null;
			Integer					offrID				= null;
			Integer					offrParentID		= null;
			while (offrPathItr.hasNext())
			{
				offrHT 		= new Hashtable();
				offrObj 	= (Offerings)offrPathItr.next();
				offrID 		= offrObj.getOfferingID();
				offrParentID= offrObj.getParentID();

				offrHT.put ("",					"OFFERING");
				offrHT.put ("id",				offrID);
				offrHT.put ("parent_id",		offrParentID);
				offrHT.put ("name",				offrObj.getOfferingName());
				offrVec.addElement (offrHT);
			}
			browseCatalogHT.put ("PATH", offrVec);
		
			//offering folder hierarchy
			Vector
			<?>				childOffrVec	= folderObj.getChildren
								(CatalogContextUser.getContextUser(loggedInUserObj), 2,
										true, false, true, "tree_level,parent_id", true);
			
			Iterator
			<?>				offrItr			= childOffrVec.iterator();
			Vector			fldrVec			= new Vector();
			
			
			Vector<Offerings> tmpFldrVec = new Vector<Offerings>();
			Iterator<Offerings> tmpFldrItr = null;
			Offerings tmpFldrObj = null;
			
			
			Offerings	fldrObj			= null;
			Hashtable	fldrHT			= null;
			
			
			// Show the siblings of current offering level and one level below the sublevel.
			// Do not show the siblings if selected offering has "Don't display" flag set.
			//
			int oldParentFldrID = folderObj.getOfferingID();
			Offerings oldParentFldrObj = null;
			Offerings	currentParentFldrObj = null;
			int inputFolderLevel = folderObj.getLevel();
			int showSubLevelOnly = 1;
			int showTwoSubLevels = 2;
			int displayMaxFolderLevel = inputFolderLevel+1;
			
			log.trace ("input fldr Level:" + inputFolderLevel);
			int currentFolderLevel = -1;
			
			HashMap<Integer,Offerings> fldrObjMap = new HashMap<Integer,Offerings>();
			// Seeded with the input folder so the first batch, its direct children, finds a parent
			// to sort by.
			fldrObjMap.put(oldParentFldrID, folderObj);
			
			// Children arrive ordered by tree_level then parent_id, so siblings are contiguous.
			// The loop gathers one parent's children in tmpFldrVec and emits them, sorted by that
			// parent, whenever the parent ID changes. Changing the getChildren ordering breaks
			// this batching.
			while (offrItr.hasNext())
			{	
				//put into vector
					fldrObj			= (Offerings)offrItr.next();
					int currentFldrParentID = fldrObj.getParentID();
					currentFolderLevel = fldrObj.getLevel();
					
			
					if (log.isTraceEnabled())
					{
						log.trace ("fldrID:" + fldrObj.getOfferingID() );
						log.trace ("fldr Name:" + fldrObj.getOfferingName() );
			
						log.trace ("fldr Level:" + fldrObj.getLevel());
						log.trace ("oldParentFldrID:" + oldParentFldrID);
						log.trace ("currentFldrParentID:" + currentFldrParentID);
					}
			
					// On a parent change the previous batch is emitted and the display depth drops
					// back to one level below the input folder. It widens again only for a batch
					// two levels down whose parent allows it.
					if (currentFldrParentID != oldParentFldrID)
					{
				
						//Add all the folders to the vector to be sent to iteractor if 
						 //  a) the current child folder is one below parent
						 //  b)  the current child folder is more than 2 below parent but its parent can display
						 //         its children
							oldParentFldrObj = fldrObjMap.get(oldParentFldrID);
							log.trace ("parentFldrObj:" + oldParentFldrObj);
							tmpFldrVec = oldParentFldrObj.sortOfferings(tmpFldrVec);
							tmpFldrItr = tmpFldrVec.iterator();
							while (tmpFldrItr.hasNext())
							{
								tmpFldrObj = (Offerings)tmpFldrItr.next();
								fldrHT = new Hashtable();
								fldrHT.put ("",							"FOLDER");
								fldrHT.put ("folder_id",				tmpFldrObj.getOfferingID());
								fldrHT.put ("folder_parent_id",			tmpFldrObj.getParentID());
								fldrHT.put ("folder_name",				tmpFldrObj.getOfferingName());
								fldrHT.put ("folder_link",				tmpFldrObj.getInfoLink());
								fldrHT.put ("folder_image_file",		tmpFldrObj.getImageFile());
								fldrHT.put ("folder_description",		tmpFldrObj.getDescription());
								fldrVec.addElement(fldrHT);
							}
			
							tmpFldrVec = new Vector<Offerings> ();
			
							displayMaxFolderLevel = inputFolderLevel+1;
							
							if (fldrObj.getLevel() == inputFolderLevel+2)
							{
					
								if (log.isTraceEnabled())
								{
									log.trace ("currentFldrParentID:" + currentFldrParentID);
									log.trace ("fldrObjMap keyset:" + fldrObjMap.keySet());
									log.trace ("fldrObjMap.get ( currentFldrParentID ) :" + fldrObjMap.get ( currentFldrParentID ));
								}
								currentParentFldrObj = fldrObjMap.get(currentFldrParentID);
					
					
									log.trace ("currentParentFldrObj:" + currentParentFldrObj.getOfferingName());
					
									// Display type 0 defers to the system setting, 1 always shows
									// the sub-level, and any other value hides it. Example: with
									// input level 2, a level-4 batch whose parent has type 1
									// raises the limit to 4.
									if (currentParentFldrObj.getFolderDisplayType() == 0)
									{
										log.trace ("SUB FOLDER - SYSTEM SETTING");
										if (defaultSystemSettingShowSubFolder) 
										{
											log.trace ("SUB FOLDER - SYSTEM SETTING - SHOW SUBFOLDER");
											displayMaxFolderLevel = inputFolderLevel+2;										
										}
										else
										{
											log.trace ("SUB FOLDER - SYSTEM SETTING - HIDE SUBFOLDER");
										}
									}
									else if (currentParentFldrObj.getFolderDisplayType() == 1)
									{
										log.trace ("SHOW SUB FOLDER");
										displayMaxFolderLevel = inputFolderLevel+2;										
									}
									else
									{
										log.trace ("*HIDE* SUB FOLDER");
									}
					
							}
							
							log.trace ("displayMaxFolderLevel:" + displayMaxFolderLevel);
					}
			
					if (currentFolderLevel <= displayMaxFolderLevel )
					{
						//Store all the mapping of offering or tenant object to display and the request 
						//parent id
						//
						tmpFldrVec.addElement(fldrObj);
						// Only shown folders enter fldrObjMap, so only they can later be looked up
						// as the parent that sorts a batch.
						fldrObjMap.put(fldrObj.getOfferingID(), fldrObj);
						log.trace ("add to fldrObjMap keyset:" + fldrObjMap.keySet());
					}
					
					// This is updated even when the folder was hidden, so the next parent-change
					// test compares against the row just read, not the last one shown.
					oldParentFldrID = fldrObj.getParentID();
					
			}
			// Emits the final batch, which no parent change follows.
			if (tmpFldrVec.size() > 0)
			{
					oldParentFldrObj = fldrObjMap.get(oldParentFldrID);
					tmpFldrVec = oldParentFldrObj.sortOfferings(tmpFldrVec);
					tmpFldrItr = tmpFldrVec.iterator();
					while (tmpFldrItr.hasNext())
					{
						tmpFldrObj = (Offerings)tmpFldrItr.next();
						fldrHT = new Hashtable();
						fldrHT.put ("",							"FOLDER");
						fldrHT.put ("folder_id",				tmpFldrObj.getOfferingID());
						fldrHT.put ("folder_parent_id",			tmpFldrObj.getParentID());
						fldrHT.put ("folder_name",				tmpFldrObj.getOfferingName());
						fldrHT.put ("folder_link",				tmpFldrObj.getInfoLink());
						fldrHT.put ("folder_image_file",		tmpFldrObj.getImageFile());
						fldrHT.put ("folder_description",		tmpFldrObj.getDescription());
						fldrVec.addElement(fldrHT);
					}
			}
		
			//"not categorized" term
			if (folderObj.isRoot())
			{
			   	//don't care about access when querying usm_offering table
				StringBuffer	sqlBuf			= new StringBuffer ();
				sqlBuf.append (" is_leaf = 1");
				sqlBuf.append (" and parent_id = ").append (folderObj.getOfferingID());
				sqlBuf.append (" and status in (")
					.append (1)
					.append (",")
					.append (6)
					.append (") ");

				IDataSource		db			= BillingManager.getBillingDB("");
				
				db.queryObjects ("usm_offering",sqlBuf.toString(),0,1);

				int dbCount = db.getCount();
				db.commit();

				if(dbCount > 0) 
				{
					fldrHT = new Hashtable();
					fldrHT.put ("", 							"FOLDER");
					fldrHT.put ("not_categorized_folder", 		Boolean.TRUE);
					fldrVec.addElement(fldrHT);
				}
	
			}
			browseCatalogHT.put ("BROWSE_CATALOG", fldrVec);
		}
		catch (Exception ex)
		{
			// The map is returned with whatever keys were set before the error, so BROWSE_CATALOG
			// may be absent.
			log.error ("CREQ0015",ex);
		}
		return browseCatalogHT;
	}
	

}
