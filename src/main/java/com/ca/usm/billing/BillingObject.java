package com.ca.usm.billing;

import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.events.EventManager;
import com.ca.usm.events.EventObject;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

/**
 * Database object for billing tables. The TY_ constants are the table type names passed to
 * queries. m_oldProp holds prior values used to build change events.
 */
public class BillingObject extends DBObject {
	// Top Level Constant definitions
	public static final String TY_REQUEST_TABLE			= "usm_request";
	public static final String TY_BILLING_ACCOUNT		= "usm_billing_account";
	public static final String TY_OFFERING				= "usm_offering";
	public static final String TY_RATE_PLAN				= "usm_rate_plan";
	public static final String TY_RATE_DEFINITION		= "usm_rate_definition";
	public static final String TY_DEPENDENCY			= "usm_dependency";
	public static final String TY_ADJUSTMENT			= "usm_adjustment";
	public static final String TY_SUBSCRIPTION_DETAIL	= "usm_subscription_detail";
	public static final String TY_SUBSCRIPTION_MGMT		= "usm_subscription_mgmt";

	public static final String TY_STATEMENT				= "usm_statement";
	public static final String TY_INVOICE_HISTORY		= "usm_invoice_history";

	public static final String TY_SETTLEMENT			= "usm_settlement";
	public static final String TY_TRANSACTION			= "usm_transaction";
	public static final String TY_PAYMENT_METHOD		= "usm_payment_method";
	public static final String TY_NOTE                  = "usm_note";
	public static final String TY_LINK_BILLING_GROUP	= "usm_link_billing_account_group";
	public static final String TY_LINK_TICKET_REQUEST_ITEM = "usm_link_ticket_request_item";

	public static final String TY_CONFIGURATION			= "usm_configuration";
	public static final String TY_ACCOUNT_DOMAIN		= "usm_account_domain";
	
	public static final String TY_FISCAL_PERIOD			= "usm_fiscal_period";
	public static final String TY_COST_ELEMENT			= "usm_cost_element";
	public static final String TY_COST_POOL				= "usm_cost_pool";
	public static final String TY_CP_INCLUSION			= "usm_cp_inclusion";
	public static final String TY_PLAN_DATA				= "usm_plan_data";
	public static final String TY_PLAN					= "usm_plan";
	public static final String TY_PLAN_DEF				= "usm_plan_def";
	public static final String TY_PLAN_SET_OLD			= "usm_plan_set";
	public static final String TY_PLAN_SET				= "usm_planning_set";
	public static final String TY_PLAN_DETAIL			= "usm_plan_detail";
	
	public static final String TY_EXPORT				= "usm_export";
	public static final String TY_ORDER					= "usm_order";
	public static final String TY_ORDER_STATUS			= "usm_order_status";
	public static final String TY_BILLING_POLICY		= "usm_numeric_policy";
	public static final String TY_BILLING_GROUP_OBJECT	= "usm_billing_group";
	public static final String TY_EXCHANGE_RATE			= "usm_exchange_rate";
	public static final String TY_ID_PLAN				= "usm_id_plan";
	public static final String TY_ID_PD					= "usm_id_pd";
	public static final String TY_RATEPLANS_INHERITANCE = "usm_rateplan_inheritance";
    public static final String TY_RATEPLANS_INCLUSION	= "usm_rateplan_inclusion";
	public static final String TY_OFFERINGS_RATEDEF_INCLUSION	= "usm_offering_ratedef_inclusion";
	public static final String TY_OFFERINGS_RATEPLANS_INCLUSION	= "usm_offering_rplan_inclusion";
    public static final String TY_OBJ_WF_INST_REF 		= "usm_object_wf_instance_ref";

	public static final String TY_TENANT              	= "usm_tenant";
	public static final String TY_ACCOUNT             	= "usm_account";
	public static final String TY_RUNTIME_APP			= "usm_runtime_application";
	public static final String TY_REQUEST_STATUS		= "usm_request_status";
	public static final String TY_REQUEST_ITEM_FORM		= "usm_request_item_form";
	public static final String TY_KEYWORD               = "usm_keyword";
	public static final String TY_ATTACHMENT			= "usm_asset";
	public static final String TY_LINK_ASSET_SUBSCRIPTION_ITEM = "usm_link_subscription_asset";

	public static final String TY_REQUEST_PENDING_ACTION_HISTORY = "usm_request_pending_act_hist";
	public static final String TY_DELEGATION 			= "usm_request_auto_delegation";
	
	public static final String TY_LOCALIZATION_VALUE     = "usm_localization_value";
    public static final String TY_IMPORT_EXPORT_MAPPING = "usm_import_export_mapping";
    public static final String TY_CMDB_MAP 				= "usm_link_offering_ci";
	public static final String TY_RETRY_SERVICE			= "retry_service";
	public static final String TY_OFFERING_SLA			= "usm_offering_sla";
	public static final String TY_FEATURED_OFFERING		= "usm_featured_offering";

	/**
	 * postEvent reads its values by position alongside the new object's fields, so it must list
	 * fields in the same order as the new object.
	 */
	protected DBObject m_oldProp = null;
	
	private static final Log log = LogFactory.getLog(BillingObject.class);


	/************************************************************
	 * 
	 * BillingObject() - Constructor
	 * 
	 ************************************************************/
	public BillingObject(String type) {
		super(type);
	}

	/**
	 * Uses the domain of the current billing connection, which is null before the first connect.
	 */
	public static BillingObject getObject(String type, String id) {
		return BillingObject.getObject(type, BillingManager.getDomain(), id);
	}

	/**********************************************************************************
	 * 
	 * getObject(): 
	 * 
	 * @param type String Object Type
	 * @param domain Domain in which the object resides
	 * @param id String Definition of object required
	 * @return BillingObject the first matching object, or null if none was found
	 * 
	 **********************************************************************************/
	public static BillingObject getObject(String type, String domain, String id) {
		try {
			IDataSource db = BillingManager.getBillingDB(domain);

			// replace any internal comma separators with " AND " expressions.
			int k;
			String sql = id;
			while ( (k = sql.indexOf(',')) > 0 )
				sql = sql.substring(0,k) + " AND " + sql.substring(k+1);

			// Only the first match is returned. A match that is not a BillingObject, or any query
			// error, yields null, the same as no match.
			java.util.Iterator<?> i = db.queryObjects(type, sql);
			if (i.hasNext()) { 
				return (BillingObject)i.next(); 
			}
		} catch (ClassCastException ex) {
			log.warn("Error on getObject(): not a billing object");
			return null;
		} catch (Exception ex) {
			String msg = ex.getMessage();
			if (msg == null) {
				msg = "";
			}
			log.warn("Error on getObject(): " + msg);
			return null;
		}
		log.info("Object not found: " + id);
		return null;
	}
	
	/**********************************************************************************
	 * 
	 * getInteger(): Get the value of a field in an object
	 * 
	 * @param name String name of the field
	 * @return int value of the called field. Return -1 if the field is empty
	 * 
	 **********************************************************************************/
	@Override
	public int getInteger(String name){
		return getInteger(name, -1);
	}

	/**********************************************************************************
	 * 
	 * save(): Saves info to the specified db tables. The db is got using the domain which is 
	 * taken from the property 'domain'.
	 *  
	 * @throws Exception If db throws an exception
	 *  
	 **********************************************************************************/
	public void save() throws Exception {
		// The object's own "domain" field is passed, but the billing DB chosen does not depend on
		// it.
		IDataSource db = BillingManager.getBillingDB(getString("domain"));
		db.save(this);
	}


	/**********************************************************************************
	 * 
	 * 	getObjectList(): 
	 * 
	 * 	@param ids list of object ids
	 * 
	 **********************************************************************************/
	public static ArrayList<String> getObjectList(String ids) {
		ArrayList<String> idList = null;
		// An empty string returns null rather than an empty list. A null argument throws
		// NullPointerException here.
		if (ids.length() > 0) {
			idList = new ArrayList<String>();
		}
		for (Iterator<String> i = Util.getArgs(ids).iterator(); i.hasNext();) {
			idList.add( i.next());
		}
		return idList;
	}


	public void postEvent(String eventObjectId, String eventDescription,	DBObject newProp, String eType, String component, boolean force, String evtid)
	{
		// -1 means no status override: the old status comes from m_oldProp.
		postEvent(eventObjectId, eventDescription,	newProp, eType, component, force, evtid, -1);
	}

	/**********************************************************************************
	 * 
	 * 	postEvent(): Method To Add an Event To The Event Cache
	 * 
	 * 	@param eventObjectId event objectID
	 * 	@param eventDescription Usually, event description
	 * 	@param newProp new object's properties
	 * 	@param eType the type of event
	 * 	@param component the component that causing the event happen
	 * 	@param force defines if the event is forced
	 * 
	 **********************************************************************************/
	public void postEvent(String eventObjectId, String eventDescription,	DBObject newProp, String eType, String component, boolean force, String evtid, int oldStatus)
	{
		try {
			log.trace("In BillingObject Post Event...");

			EventManager evtMgr = EventManager.getEventManager();

			// With no event manager the event is dropped with a warning, not an exception.
			if (evtMgr==null){
				log.warn("Event Manager is not initialized...Cannot Post Event.");
				return;
			}

			// Property Format is as Follows:
			// <field name>!<java class name>=Value
			// e.g. name!String=NEW OFFERING
			// e.g. startDate!Date=2006/01/01

			// Event details, list of property format changes;
			// 1. OLD[] = NEW[]
			Properties oldPropValues = new Properties();
			// set available NEW values
			Properties newPropValues = new Properties();
			if(newProp != null){
				log.debug("In BillingObject Post Event. newProp:" + newProp.toString());
				// Field names and values are walked in step, so both iterators must yield in the
				// same order.
				Iterator<?> fi = newProp.fields();
				Iterator<?> ni = newProp.values();
				Iterator<?> oi = null;
				if( m_oldProp != null ) {
					log.debug("In BillingObject Post Event. m_oldProp:" + m_oldProp.toString());
					oi = m_oldProp.values();
				}
				while(fi.hasNext()) {
					String field = (String) fi.next();
					Object value = ni.next();
					Object oldVal = null;
					if (oi != null && oi.hasNext()) {
						// A caller-supplied old status replaces the stored one for the "status"
						// field; the stored value is still consumed to keep the iterators in step.
						if(field.equalsIgnoreCase("status") && oldStatus != -1) {
							oi.next();
							oldVal = oldStatus;
						} else {
							oldVal = oi.next();
						}
					}
					// The type tag comes from the new value, or from the old value when the new
					// one is null. Example: a CADate start date gives the key "startDate!Date";
					// both values null gives "!String".
					Object type = (value == null) ? oldVal : value;
					if( type == null ) {
						field += "!String";
					} else if( type instanceof Integer) {
						field += "!Integer";
					} else if( type instanceof Date) {
						field += "!Date";
					} else if( type instanceof CADate) {
						field += "!Date";
					} else if( type instanceof Double) {
						field += "!Double";
					} else {
						field += "!String";
					}
					// Nulls are stored as "NIL" because Properties, being a Hashtable, rejects
					// null values.
					newPropValues.put(field, (value == null) ? "NIL" : value);
					oldPropValues.put(field, (oldVal == null) ? "NIL" : oldVal);
				}
			}

			if(log.isDebugEnabled()){
				log.debug("Old Values:\n"+oldPropValues.toString());
				log.debug("New Values:\n"+newPropValues.toString());
			}

			// add the event and details to the runtime cache
			String userID = Util.getRequestUserID();
			String domainID = Util.getRequestDomainID();
			// With no request domain, the event is attributed to the service provider. With no
			// user too, the user becomes "SYSTEM@" plus that domain.
			if(domainID.length() <= 0) domainID = TenantHelper.getServiceProviderID();

			if( userID.length() <= 0 ) userID = "SYSTEM@" + domainID;
			EventObject evtObj = new EventObject(userID, domainID, "LOGICAL", null, evtid, eType, "LOGICAL", eventDescription, eventObjectId);

			// add the new/old properties
			evtObj.addDetail(oldPropValues, newPropValues);

			// The event is queued on the billing DB rather than sent at once. Any failure above is
			// logged and not thrown to the caller.
			BillingDB bdb = BillingManager.getBillingDB(getString("domain"));
			bdb.addToPostEvent(evtObj);
			log.trace("BillingObject Post Event Done...");
		} catch (Exception e) {
			log.error("Exception Posting BillingObject Event..", e);
		}
	}


}
