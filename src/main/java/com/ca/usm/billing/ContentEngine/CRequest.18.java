package com.ca.usm.billing.ContentEngine;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.NewFormRateItem;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.RatePlan;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.common.Account;
import com.ca.usm.common.CommonException;
import com.ca.usm.common.Constants;
import com.ca.usm.common.ContentEngine.CConfiguration;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.LocalizationSQLQueries;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.user.CatalogContextUser;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Cache;
import com.ca.usm.util.Util;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.owasp.esapi.ESAPI;

public class CRequest extends CService
{
	private static final Log	log = LogFactory.getLog(CRequest.class);

	/**
	 * An empty folderID means the root offering of the catalog business unit. A comma-separated
	 * list returns a flat list of those offerings instead of a folder.
	 */
	public Object getWebStoreFolderForWidget(String folderID) throws Exception {
    	Vector content = new Vector();
    	Hashtable info = new Hashtable();
    	info.put("", "INFO");
    	String catalogBU = BillingConfig
    			.getCatalogBusinessUnit(getTenantObj(), true);
        if ( Util.isEmpty( folderID ) ){
        		Offerings rootOffrObj = ServiceOfferingHelper
    					.getRootOffering(catalogBU);
        		folderID = new Integer(rootOffrObj.getOfferingID()).toString();
        }        
        
        LoggedInUser loggedInUser = CatalogContextUser
				.getContextUser(getUserObj());
        
        if(folderID != null && folderID.contains(",")) {
        	Vector<Hashtable<String, Object>> offerings = getOfferings(folderID.split(","), loggedInUser);
        	Hashtable h = new Hashtable();
        	h.put("FOLDER_OFFERINGS", offerings);
        	content.add(h);
			content.addElement(info);
        } else {
        	Offerings folderObj = ServiceOfferingHelper.getOffering(folderID, true);
        	Hashtable<String, Object> currentFolderHT = new Hashtable<String, Object>();
        	// A non-numeric folderID throws here, and nothing in this method catches it.
        	currentFolderHT.put("id", Integer.valueOf(folderID));
        	// The folder is shown only if it exists, belongs to the catalog business unit and the
        	// user has permission. Otherwise a placeholder folder with empty fields is returned
        	// without browse or offering entries.
        	if (folderObj != null && folderObj.getDomain().equals(catalogBU)
    					&& folderObj.hasPermission(loggedInUser)) {
        		currentFolderHT.put("name", folderObj.getOfferingName());
    			currentFolderHT.put("link", folderObj.getInfoLink());
        		currentFolderHT.put("code", folderObj.getCode());
        		currentFolderHT.put("description", folderObj.getDescription());
    			content.addElement(browseCatalog(folderObj, 2));
    			content.addElement(getFolderOfferings(folderObj, 0));
            	info.put("CURRENT_FOLDER", currentFolderHT);
        		content.addElement(getMyFeaturedOfferings(loggedInUser, folderObj, true));
    			content.addElement(info);
    		} else {
    			currentFolderHT.put("name", "___SYSTEM___");
    			currentFolderHT.put("link", "");
        		currentFolderHT.put("code", "");
        		currentFolderHT.put("description", "");
        		currentFolderHT.put("FEATURED_OFFERINGS", "");
        		content.addElement(currentFolderHT);
    			content.addElement(info);
    		}
        }
    	return content;
    }
	
	/**
	 * Returns only leaf offerings with status 1 or 6 in the catalog business unit that the user
	 * may see. The query binds the localization params first, then the domain, then each id in
	 * offeringIds order, so this order must match the placeholders.
	 */
	private Vector<Hashtable<String, Object>> getOfferings(String[] offeringIds,
			LoggedInUser loggedInUser) throws Exception {
		IDataSource db = BillingManager.getBillingDB("");

		LocalizationSQLQueries l10nQueries = new LocalizationSQLQueries(db,
				true);

		String catalogBU = BillingConfig.getCatalogBusinessUnit(getTenantObj(), true);

		StringBuilder sql = new StringBuilder();

		sql.append("select ");
		sql.append(l10nQueries.getL10nOfferingFields());
		sql.append(" from ");
		sql.append(l10nQueries.getL10nOfferingsJoin());
		sql.append(" where o.is_leaf=1 and o.domain= ?");
		sql.append(" and o.status in (1,6) and o.offering_id in ");
		sql.append(Util.buildInQuery(offeringIds));
		Vector<Hashtable<String, Object>> result = new Vector<Hashtable<String, Object>>();

		List<Object> params = l10nQueries.getL10nParams(loggedInUser);
		params.add(catalogBU);
		params.addAll(Arrays.asList(offeringIds));

		Iterator<?> offerings = db.executeQuery("usm_offering", sql.toString(),
				params);

		while (offerings.hasNext()) {
			Offerings o = (Offerings) offerings.next();
			// Permission is checked here, after the query, so the result can hold fewer entries
			// than ids passed. Its order follows the query rows, not the input order.
			if (o.hasPermission(loggedInUser)) {
				Hashtable<String, Object> childOffrHT = new Hashtable<String, Object>();
				childOffrHT.put("", "OFFERING");
				childOffrHT.put("offering_id", o.getOfferingID());
				childOffrHT.put("offering_name", o.getOfferingName());
				childOffrHT.put("offering_link", o.getInfoLink());
				childOffrHT.put("offering_code", o.getCode());
				childOffrHT.put("offering_image_file", o.getImageFile());
				childOffrHT.put("offering_description", o.getDescription());
				result.addElement(childOffrHT);
			}
		}

		return result;
	}
    /**
     * The "widget" path goes to the widget variant, which adds no settings, delegation info or
     * count and has no catch of its own. Otherwise errors set result 0 and a message in info, and
     * the user is always appended last.
     */
    public Object getWebStoreFolder(final String NspPath, final String ObjectID, String folderID)
        throws Exception
    {
        if( "widget".equals( NspPath ))
        	return getWebStoreFolderForWidget(folderID);
        
        log.trace("In getWebStoreFolder...");
        Vector content = new Vector();
        LoggedInUser loggedInUser = getUserObj();
        Hashtable info = new Hashtable();
        info.put("", "INFO");
        try
        {
        	String catalogBU = BillingConfig.getCatalogBusinessUnit(getTenantObj(), true);
			
			BillingConfig bc = new BillingConfig();
			
			BillingConfigObject billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "show_folder_icons_on_browse_catalog");
			// Defaults to true when the setting is absent. default_layout falls back to "1".
			boolean showFolderIconsOnBrowse = true;
			if(billCfgObj != null) {
				showFolderIconsOnBrowse = billCfgObj.getValueAsBoolean();
			}
            info.put("show_folder_icons_on_browse_catalog", showFolderIconsOnBrowse);

            billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "default_layout");
            if(billCfgObj != null) {
                info.put("default_layout", billCfgObj.getValue());
            } else {
                info.put("default_layout", "1");
            }

            addServiceRequestDelegationInfoAndChangeContext(info, null, false);
            
            Offerings folderObj = ServiceOfferingHelper.getOffering(folderID, true);
            validateOfferingAccess(loggedInUser, info, folderObj, catalogBU, true);
            
            Hashtable<String, Object> currentFolderHT = new Hashtable<String, Object>();
            // A null or non-numeric folderID throws here and is reported through the catch as
            // result 0.
            currentFolderHT.put("id",Integer.valueOf(folderID));
            // Browse and folder-offering entries are added only for an existing folder. Info and
            // featured offerings are added either way, so content positions shift when the folder
            // is missing.
            if (folderObj != null)
            {
                currentFolderHT.put("name", folderObj.getOfferingName());
        		currentFolderHT.put("link", folderObj.getInfoLink());
        		currentFolderHT.put("code", folderObj.getCode());
        		currentFolderHT.put("description", folderObj.getDescription());
        		
                content.addElement(browseCatalog(folderObj, 2));
                content.addElement(getFolderOfferings(folderObj, 0));
            }
            info.put("CURRENT_FOLDER", currentFolderHT);
            
            content.addElement(info);
            content.addElement(getMyFeaturedOfferings(CatalogContextUser.getContextUser(getUserObj()), folderObj, true));
            
            content.addElement(getCount(NspPath, ObjectID));
        }
        catch(Exception ex)
        {
            log.error("CREQ0015", ex);
            info.put("result", Integer.valueOf(0));
            info.put("result_msg", ex.getMessage()==null?"Error occured, please try again.":ex.getMessage());
        }
        content.add(loggedInUser);
        return content;
    }

    /**
     * Builds the offering detail page: settings and flags in info, the cart request and its items,
     * featured offerings, the offering, access control and rate plans. On any exception info gets
     * result 0 and the message and the database work is rolled back. Info, count and user are
     * appended in every case except an unknown offering.
     */
    public Object getWebStoreOffering(String NspPath, String ObjectID, String offeringID, String p_RequestID,
            String isPortal) throws Exception
    {
        // The trace line is inside the debug check, so it is written only when debug is enabled.
        if (log.isDebugEnabled()) {
            log.trace("Get web store offering details for ID:" + offeringID);
            log.debug("p_RequestID=" + p_RequestID);
        }
        Vector<Object> content = new Vector<Object>();
        LoggedInUser loggedInUsrObj = getUserObj();
        Account loggedInUsrReqAcctObj = loggedInUsrObj.getRequestAccount();
        IDataSource db = null;
        // SUBSCRIBED_OFFERING is 1 or 0 and starts as not subscribed.
        Integer IS_SUBSCFRIBED = Constants.INTEGER_ONE;
        Integer NOT_SUBSCRIBED = Constants.INTEGER_ZERO;
        Hashtable<String, Object> info = new Hashtable<String, Object>();
        info.put("", "INFO");
        info.put("result", Constants.INTEGER_ONE);
        info.put("SUBSCRIBED_OFFERING", NOT_SUBSCRIBED);
        info.put("logged_in_user_role", loggedInUsrObj.getDefaultRole());
        try
        {
            log.debug("getting offering object... ");
            Offerings offering = ServiceOfferingHelper.getOffering(offeringID, true);
            // An unknown offering returns only info with result -1, without the count and user
            // entries the normal path appends.
            if (offering == null) {
                info.put("result", -1);
                content.add(info);
                return content;
            }
            // Type 3 offerings ignore the passed request id. With no request id, no web store
            // request is loaded below either, so cart_count stays 0 and no request or items go
            // into content.
            if (offering.getType() == 3) {
                p_RequestID = "";
            }
            Tenant tenantObj = getTenantObj();
            String catalogBU = BillingConfig.getCatalogBusinessUnit(tenantObj, true);
            validateOfferingAccess(loggedInUsrObj, info, offering, catalogBU, true);

            BillingConfig bc = new BillingConfig();
            BillingConfigObject billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "allow_only_one_offering_per_request");
            boolean allowOnlyOneOfferingPerRequest = false;
            if(billCfgObj != null) {
                allowOnlyOneOfferingPerRequest = billCfgObj.getValueAsBoolean();
            }
            info.put("allow_only_one_offering_per_request", allowOnlyOneOfferingPerRequest);

            billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "display_form_headers");
            boolean displayFormHeaders = false;
            if(billCfgObj != null) {
                displayFormHeaders = billCfgObj.getValueAsBoolean();
            }
            info.put("display_form_headers", displayFormHeaders);

            billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "allow_row_level_notes");
            boolean allowRowLevelNotes = false;
            if(billCfgObj != null) {
                allowRowLevelNotes = billCfgObj.getValueAsBoolean();
            }
            info.put("allow_row_level_notes", allowRowLevelNotes);

            billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "allow_row_level_attachments");
            boolean allowRowLevelAttachments = false;
            if(billCfgObj != null) {
                allowRowLevelAttachments = billCfgObj.getValueAsBoolean();
            }
            info.put("allow_row_level_attachments", allowRowLevelAttachments);

            billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "display_service_health");
            boolean showHealth = false;
            if(billCfgObj != null) {
                showHealth = billCfgObj.getValueAsBoolean();
            }
            // Health is shown only when the setting is on and the CConfiguration check also
            // passes.
            info.put("display_service_health", showHealth && CConfiguration.isOblicoreConfigurationCorrect());

            boolean detailedInfo = true;
            Request webStrReqObj;
            if (p_RequestID != null && !"".equalsIgnoreCase(p_RequestID)) {
                Request reqObj = null;
                // A non-numeric id throws NumberFormatException. It and the missing-request
                // CommonException below end in the catch, which sets result 0 with the message.
                int reqID = Integer.parseInt(p_RequestID);
                reqObj = Request.getRequest(reqID);
                if (reqObj == null) {
                    throw new CommonException(2, "Request, " + p_RequestID + ", does not exist or was deleted");
                }
                webStrReqObj = Request.getRequestHeader(reqObj, detailedInfo);
            } else if (offering.getType() != 3) {
                webStrReqObj = Request.getWebStoreRequest(loggedInUsrReqAcctObj, detailedInfo);
            } else {
                webStrReqObj = null;
            }
            info.put("default_request_name", getDefaultRequestName(offering, loggedInUsrObj, tenantObj, webStrReqObj));
            info.put("valid_extensions_as_attachments",
                    ESAPI.securityConfiguration().getAllowedFileExtensions().toString());

            int cartCount = 0;
            if (webStrReqObj != null) {
                cartCount = webStrReqObj.getRequestOfferingCount();
                content.add(webStrReqObj);
                content.add(getRequestItems(webStrReqObj, "", true, true));
            }
            info.put("access_control", Request.accessControl(loggedInUsrObj, webStrReqObj, true));
            info.put("cart_count", cartCount);

            billCfgObj = bc.getBillingConfigObject(catalogBU, "request", "access_control_913_show_fulf_details");
            boolean showFulfillmentDetails = false;
            String sGrantedRoles = billCfgObj.getValue();
            Vector<String> vecGrantedRoles = Util.getArgs(sGrantedRoles);
            log.debug("Allowable Roles Vector for: Show Fulfillment Details - " + vecGrantedRoles.toString());
            List<?> roles = loggedInUsrObj.getLoggedInRoles();
            Iterator<?> i = roles.iterator();
            while (i.hasNext()) {
                // Roles are lower-cased before the lookup, so a role "Admin" matches only an entry
                // "admin" in the granted list. Any single match turns the flag on.
                String role = ((String) i.next()).toLowerCase();
                log.debug(" Checking Role: " + role);
                if (vecGrantedRoles.contains(role)) {
                    showFulfillmentDetails = true;
                    log.debug(" Role: " + role + " is granted permission to Show Fulfillment Details");
                }
            }
            info.put("show_fulfillment_details", showFulfillmentDetails);

            addServiceRequestDelegationInfoAndChangeContext(info, null, false);

            Hashtable<String, Object> currentFolderHT = new Hashtable<String, Object>();
            currentFolderHT.put("id", offering.getOfferingID());
            currentFolderHT.put("name", offering.getOfferingName());
            currentFolderHT.put("link", offering.getInfoLink());
            currentFolderHT.put("description", offering.getDescription());
            info.put("CURRENT_OFFERING", currentFolderHT);

            Iterator<?> offrPathItr = offering.getOfferingsInPath(true);
            Vector<Hashtable<String, Object>> offrVec = new Vector<Hashtable<String, Object>>();
            Hashtable<String, Object> offrHT = null;
            Offerings offrObj = null;
            Integer offrID = null;
            Integer offrParentID = null;
            while (offrPathItr.hasNext()) {
                offrHT = new Hashtable<String, Object>();
                offrObj = (Offerings) offrPathItr.next();
                offrID = offrObj.getOfferingID();
                offrParentID = offrObj.getParentID();
                offrHT.put("", "OFFERING");
                offrHT.put("id", offrID);
                offrHT.put("parent_id", offrParentID);
                offrHT.put("name", offrObj.getOfferingName());
                offrVec.addElement(offrHT);
            }
            info.put("PATH", offrVec);

            content.addElement(getMyFeaturedOfferings(CatalogContextUser.getContextUser(loggedInUsrObj), offering, true));
            content.addElement(offering);
            content.add(Request.accessControl(loggedInUsrObj, true));

            // "-1" is the account id used when the user has no request account.
            String accountID = "-1";
            if (loggedInUsrReqAcctObj != null) {
                accountID = loggedInUsrReqAcctObj.getAccountID();
            }
            db = BillingManager.getBillingDB("");
            if (SubscriptionDetails.isAccountSubscribedToOffering(db, accountID, offering.getOfferingID())) {
                info.put("SUBSCRIBED_OFFERING", IS_SUBSCFRIBED);
            }
            // The subscription check is committed here, so the rollback in the catch only undoes
            // work done after this point.
            db.commit();

            String domainID = loggedInUsrObj.getLoggedInTenantID();
            String toCurrency = getCurrency(content, domainID);

            // Collect "offering|ratePlan|item!" keys of the form rate items to load their forms
            StringBuilder sb = new StringBuilder();
            // Each element is a Vector whose item 0 is a RatePlan and whose item 1 is a Vector of
            // rate definition Vectors. Only NewFormRateItem entries add a key, e.g. offering "12",
            // plan 3, item 7 gives "12|3|7!".
            Vector<Object> rpList = getIncludedRatePlans(db, offering, toCurrency);
            for (int i1 = 0; i1 < rpList.size(); i1++) {
                Vector v = (Vector) rpList.get(i1);
                RatePlan ratePlan = (RatePlan) v.get(0);
                Iterator itr = ((Vector) v.get(1)).iterator();
                while (itr.hasNext()) {
                    Vector rateDefs = (Vector) itr.next();
                    for (int j = 0; j < rateDefs.size(); j++) {
                        if (rateDefs.get(j) instanceof NewFormRateItem) {
                            NewFormRateItem ri = (NewFormRateItem) rateDefs.get(j);
                            sb.append(offeringID).append("|").append(ratePlan.getRatePlanID()).append("|")
                                    .append(ri.getItemID()).append("!");
                        }
                    }
                }
            }
            content.addElement(rpList);
            // Forms load only when a form item was found and isPortal parses as "true"
            // (case-insensitive). Null or any other text counts as false.
            if (sb.length() > 0 && Boolean.parseBoolean(isPortal)) {
                info.put("form_data", getRequestForms(NspPath, ObjectID, sb.toString()));
            }
            db.commit();
        }
        catch(Exception ex)
        {
            log.error("CSRV0017", ex);
            if (db != null) {
                db.rollback();
            }
            info.put("result", Integer.valueOf(0));
            info.put("result_msg", ex.getMessage()==null?"Error occured, please try again.":ex.getMessage());
        }
        content.add(info);
        content.addElement(getCount(loggedInUsrReqAcctObj));
        content.addElement(loggedInUsrObj);
        return content;
    }

    /**
     * Each "?" takes the same request id, three in all. It unions the latest status-1 history rows
     * per user and group with the latest status-5 individual actions per user, then keeps action
     * types 2 and 8.
     */
    private static final String GET_REQUEST_PENDING_ACTION_EXTRA_DATA =
            "select distinct(t2.request_pending_action_id), t2.user_id as user_id, t2.modified_by as modified_by, " +
            "group_id, t1.action_type as action_type from usm_request_pending_act_hist t1, usm_request_pending_action t2, " +
            "(select request_pending_action_id, user_id from usm_request_pending_act_hist s1, usm_request_pending_action s2 " +
            "where req_pend_act_hist_id in ( " +
                    "select max(req_pend_act_hist_id) as req_pend_act_hist_id from " +
                    "usm_request_pending_act_hist s3, usm_request_pending_action s4  where request_id = ? " +
                    "and status in (1) and user_id is not null and group_id is not null and " +
                    "s3.req_pend_act_id = s4.request_pending_action_id group by user_id ,group_id) " +
            "and s1.req_pend_act_id = s2.request_pending_action_id " +
            "union " +
            "select max(request_pending_action_id) as request_pending_action_id, user_id from usm_request_pending_action where " +
            "request_id = ? and status in (5) and user_id is not null and is_group = 0 group by user_id) t3 " +
            "where t1.req_pend_act_id = t2.request_pending_action_id and t1.req_pend_act_id = t3.request_pending_action_id and " +
            "t2.request_pending_action_id = t3.request_pending_action_id and t2.request_id = ? " +
            "and t1.action_type in (2,8) and t2.status in (1,5) and t2.user_id is not null";
    /**
     * Takes one request id and returns the action type and group flag of the latest history row
     * per object and group that has a matching subscription detail.
     */
    private static final String GET_PARTIAL_ACTION_DATA =
        "select action_type, is_group from " +
            "(select req_pend_act_hist_id, t1.action_type, t2.is_group from usm_request_pending_act_hist t1, " +
                "usm_request_pending_action t2 where t1.req_pend_act_id = t2.request_pending_action_id) t4, " +
            "(select max(t1.req_pend_act_hist_id) as req_pend_act_hist_id, " +
                "t2.object_group_id, t2.object_id " +
            "from usm_request_pending_act_hist t1, usm_request_pending_action t2, usm_subscription_detail t3 " +
                    "where t1.req_pend_act_id = t2.request_pending_action_id " +
                    "and t2.object_id = t3.offering_id " +
                    "and t2.object_group_id = t3.group_id " +
                    "and t2.request_id = ? " +
            "group by t2.object_id, t2.object_group_id) t5 " +
        "where t4.req_pend_act_hist_id = t5.req_pend_act_hist_id";

    /**
     * Incomplete on its own: it ends with "and " and must be followed by
     * CHECK_RESOURCE_HIERACHY_ORACLE or CHECK_RESOURCE_HIERACHY_MSSQL, which differ only in the
     * string concatenation operator.
     */
    private static final String CHECK_RESOURCE_HIERACHY =
    	"select COUNT(hdt_id) as hdt_child_cnt from usm_hierachical_data_types " +
    		"where hdt_id = ? and ";
    /**
     * With a resource item whose hdt id is 5, this matches any hdt_path containing "5/".
     */
    private static final String CHECK_RESOURCE_HIERACHY_ORACLE =
    	"hdt_path like '%' || (select resource_item_hdt_id from usm_request_resource_item where resource_item_id = ?) ||'/%'";
    private static final String CHECK_RESOURCE_HIERACHY_MSSQL =
    	"hdt_path like '%' + (select resource_item_hdt_id from usm_request_resource_item where resource_item_id = ?) +'/%'";
    private static final String CHECK_RESOURCE_ITEM_SELF =
    	"select count(resource_item_id) as self_check_cnt from usm_request_resource_item where resource_item_hdt_id = ? and resource_item_id =  ?";
    /**
     * A root type is one whose parent id equals its own id.
     */
    private static final String CHECK_ROOT_RESOURCE_TYPE =
    	"SELECT count(hdt_id) as root_type FROM usm_hierachical_data_types WHERE hdt_id = ? and hdt_id = hdt_parent_id";
    
    /**
     * Binds reservation id, user id and hdt id in that order. It counts items with status 100 or
     * 200 per request link.
     */
    private static final String ACTIVE_RESOURCE_ITEMS_CNT=
    		"select c.request_id, c.reservation_sub_detail_id, c.reservation_form_sub_detail_id, count(c.reservation_sub_detail_id) as recource_item_count " +
    	    	"from usm_vw_request_access b, usm_link_request_reservation c, usm_request_resource_item d " +
    	    	"where c.reservation_id = ? and c.reservation_sub_detail_id = d.resource_item_sub_detail_id and d.resource_item_status in (100,200) " +
    			"and b.user_id=? and b.request_id=c.request_id " +
    			"and d.resource_item_hdt_id = ? " +
    	    	"group by c.request_id, c.reservation_sub_detail_id, c.reservation_form_sub_detail_id";
    /**
     * Binds reservation id, user id, hdt id and the same hdt id again. The counted items are
     * children of active items whose type is the parent of that hdt.
     */
    private static final String ACTIVE_RESOURCE_ITEMS_CNT_FOR_SUBTYPES=
    		"select resource_item_sub_detail_id, count(resource_item_sub_detail_id) as recource_item_count from usm_request_resource_item " +
    			"where resource_item_parent_id in ( select d.resource_item_id from usm_vw_request_access b, usm_link_request_reservation c, usm_request_resource_item d " +
    				"where c.reservation_id = ? and c.reservation_sub_detail_id = d.resource_item_sub_detail_id and d.resource_item_status in (100,200) " +
    				"and b.user_id=? and b.request_id=c.request_id  and d.resource_item_hdt_id in (select h.hdt_parent_id from usm_hierachical_data_types h where h.hdt_id = ?) ) " +
    			"and resource_item_hdt_id = ? and resource_item_status in (100,200) group by resource_item_sub_detail_id";
    
    /**
     * Static, so the cache is shared by all instances.
     */
    private static Cache cacheDefaultRequestNames = new Cache(50);
}
