/*
 * Maps billing table names to the Java classes that represent their rows, to the column that holds
 * each table's generated ID, and to primary keys that differ from the generic lookup in CommonDB.
 * newObject turns a table name into an instance through m_nameList and caches the resolved class
 * in m_clsList. onLoad swaps rows from five tables for subtype objects chosen by a type column.
 * createNewID fills a missing single-column key through getNextObjectID and m_idList. Each thread
 * gets and releases its instance through ThreadDbSession under BILLING_DB_ID.
 */
package com.ca.usm.billing;

import com.ca.usm.billing.AccountManager.CPaymentMethod;
import com.ca.usm.billing.AccountManager.Transaction;
import com.ca.usm.billing.Adjustments.Adjustment;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.SubscriptionMgmt;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.ThreadDbSession;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BillingDB extends CommonDB {
	
	/**
	 * Table name to ID column, read only by getNextObjectID; a table with no entry here cannot get
	 * generated IDs and makes that call throw IllegalArgumentException. It is assigned in the
	 * static block rather than at declaration.
	 */
	static Map<String, String> m_idList;
	/**
	 * Table name to fully qualified class name; tables without an entry are built as plain
	 * BillingObject instances by newObject.
	 */
	static Map<String, String> m_nameList = new ConcurrentHashMap<String,String>();
	/**
	 * Caches each class newObject resolves so Class.forName runs only on first use per table;
	 * being static, it is shared by every instance and thread, which the concurrent map allows.
	 */
	static Map<String, Class<?>> m_clsList = new ConcurrentHashMap<String,Class<?>>();
	
	// Denotes whether the database layer should post a datasource event or not
	// a means to disable this for batch saving/updating
	private boolean m_bPostEvent = true;
	
	private static final Log log = LogFactory.getLog(BillingDB.class);
	
	static {
		// Override the objects used by the database classes
		log.debug("Initializing BillingDB...");
		// Class names are only resolved when newObject first asks for that table, so a wrong name
		// fails with ClassNotFoundException at that call, not when this class loads.
		m_nameList.put("usm_offering", "com.ca.usm.billing.ServiceManager.Offerings");
		m_nameList.put("usm_rate_plan", "com.ca.usm.billing.ServiceManager.RatePlan");
		m_nameList.put("usm_dependency", "com.ca.usm.billing.ServiceManager.Dependency");
		m_nameList.put("usm_subscription_detail", "com.ca.usm.billing.ServiceManager.SubscriptionDetails");
		m_nameList.put("usm_note", "com.ca.usm.billing.ServiceManager.Notes");
		m_nameList.put("usm_link_ticket_request_item", "com.ca.usm.billing.ServiceManager.TicketRequestItems");
		m_nameList.put("usm_configuration", "com.ca.usm.billing.BillingConfigObject");
		m_nameList.put("usm_link_billing_account_group", "com.ca.usm.billing.BillingGroup");
		m_nameList.put("usm_billing_account", "com.ca.usm.billing.AccountManager.BillingAccount");
		m_nameList.put("usm_settlement", "com.ca.usm.billing.Adjustments.Settlement");
		m_nameList.put("usm_invoice_history", "com.ca.usm.billing.StatementEngine.InvoiceHistory");
		m_nameList.put("usm_statement", "com.ca.usm.billing.StatementEngine.Statement");
		m_nameList.put("usm_fiscal_period", "com.ca.usm.billing.Planning.FiscalPeriod");
		m_nameList.put("usm_planning_set", "com.ca.usm.billing.Planning.PlanSet");
		m_nameList.put("usm_plan", "com.ca.usm.billing.Planning.Plan");
		m_nameList.put("usm_plan_def", "com.ca.usm.billing.Planning.PlanDef");
		m_nameList.put("usm_plan_detail", "com.ca.usm.billing.Planning.PlanDetail");
		m_nameList.put("usm_request", "com.ca.usm.billing.ServiceManager.Request");
		m_nameList.put("usm_request_status", "com.ca.usm.billing.ServiceManager.RequestStatus");
		m_nameList.put("usm_request_value", "com.ca.usm.billing.ServiceManager.RequestValue");
		m_nameList.put("usm_request_item_form", "com.ca.usm.billing.ServiceManager.RequestItemForm");
		m_nameList.put("usm_request_pending_action", "com.ca.usm.billing.ServiceManager.RequestPendingAction");
		m_nameList.put("usm_billing_group", "com.ca.usm.billing.BillingGroupObject");
		m_nameList.put("usm_cost_pool", "com.ca.usm.billing.Planning.CostPool");
		m_nameList.put("usm_cost_element", "com.ca.usm.billing.Planning.CostElement");
		m_nameList.put("usm_plan_data", "com.ca.usm.billing.Planning.PlanData");
		m_nameList.put("usm_object_wf_instance_ref", "com.ca.usm.billing.ServiceManager.ObjectWorkflowInstance");
		m_nameList.put("usm_tenant", "com.ca.usm.common.Tenant");
		m_nameList.put("usm_account", "com.ca.usm.common.Account");
		m_nameList.put("usm_keyword", "com.ca.usm.common.Keyword");
		m_nameList.put("usm_asset", "com.ca.usm.common.ContentEngine.CPortal");
		m_nameList.put("usm_request_pending_act_hist", "com.ca.usm.billing.ServiceManager.RequestPendingActionHistory");
		m_nameList.put("usm_request_auto_delegation", "com.ca.usm.billing.ServiceManager.Delegation");
		m_nameList.put("usm_offering_sla", "com.ca.usm.billing.ServiceManager.OfferingSLA");
		
			
		// Some tables here, such as usm_rate_definition and usm_adjustment, have no m_nameList
		// entry; they load as BillingObject and get their subtype in onLoad.
		m_idList = new ConcurrentHashMap<String, String>();
		m_idList.put("usm_offering", "offering_id");
		m_idList.put("usm_rate_plan", "rate_plan_id");
		m_idList.put("usm_rate_definition", "rate_def_id");
		m_idList.put("usm_dependency", "dependency_id");
		m_idList.put("usm_adjustment", "adjustment_id");
		m_idList.put("usm_subscription_detail", "subscription_detail_id");
		m_idList.put("usm_subscription_mgmt", "subscription_mgmt_id");
		m_idList.put("usm_statement", "statement_id");
		m_idList.put("usm_invoice_history", "invoice_history_id");
		m_idList.put("usm_settlement", "settlement_id");
		m_idList.put("usm_note", "notes_id");
		m_idList.put("usm_request", "request_id");
		m_idList.put("usm_request_pending_action", "request_pending_action_id");
		m_idList.put("usm_billing_group", "billing_group_id");
		m_idList.put("usm_fiscal_period", "fiscal_period_id");
		m_idList.put("usm_cost_pool", "cost_pool_id");
		m_idList.put("usm_cost_element", "cost_element_id");
		m_idList.put("usm_planning_set", "planning_set_id");
		m_idList.put("usm_cp_inclusion", "cp_inclusion_id");
		m_idList.put("usm_plan_data", "plan_data_id");
		m_idList.put("usm_object_wf_instance_ref", "object_workflow_instance_id");
		m_idList.put("usm_asset", "asset_id");
		m_idList.put("usm_request_pending_act_hist", "req_pend_act_hist_id");		
		m_idList.put("usm_request_auto_delegation", "req_auto_delegation_id");		
		m_idList.put("usm_rateplan_inclusion", "rateplan_inclusion_id");		
		m_idList.put("usm_rateplan_inheritance", "rateplan_inheritance_id");
		m_idList.put("usm_offering_rplan_inclusion", "offering_rateplan_id");
		m_idList.put("usm_offering_ratedef_inclusion", "offering_ratedef_id");		
		m_idList.put("usm_request_status", "request_status_id");
		m_idList.put("usm_runtime_application", "runtime_application_id");
		m_idList.put("usm_offering_sla", "offering_sla_def_id");
		
	}
	
	public boolean getPostEvent() {
		return m_bPostEvent;
	}
	
	/**
	 * Returns the previous value so a caller can turn events off for a batch and then restore
	 * whatever was set before.
	 */
	public boolean setPostEvent(boolean postEvent) {
		boolean old = m_bPostEvent;
		m_bPostEvent = postEvent;
		return old;
	}
	
	@Override
	public String getID() {
		// The same ID is the key under which ThreadDbSession stores and releases this instance.
		return BILLING_DB_ID;
	}

	public static final String BILLING_DB_ID = "billingdb";
	
	// return current BillingDB
	public static BillingDB getBillingDB() throws Exception {
		// The cast assumes the session registered under BILLING_DB_ID is a BillingDB; anything
		// else raises ClassCastException.
		return (BillingDB)ThreadDbSession.get(BILLING_DB_ID);
	}
	
	// free the BillingDB
	public static void freeDB() {
		// Pairs with getBillingDB; releases the current thread's session for this ID.
		ThreadDbSession.release(BILLING_DB_ID);
	}
	
	// create data object
	@Override
	public IDataObject newObject(String table) throws Exception {
		IDataObject obj; 
		Class<?> cls = null;
		
		// A null table skips the lookup and yields new BillingObject(null). For "usm_note", the
		// first call finds nothing cached, loads the Notes class named in m_nameList and caches
		// it; later calls use the cached class directly.
		if (table != null && (cls = (Class<?>)m_clsList.get(table)) == null) {
			String clsName = m_nameList.get(table);
			if (clsName != null) {
				cls = Class.forName(clsName);
				m_clsList.put(table, cls);
			}
		}
		
		if (cls == null) {
			obj = new BillingObject(table);
		}
		else {
			// Reflection needs a public no-argument constructor on each mapped class, as
			// BillingConfigObject has.
			obj = (IDataObject)cls.newInstance();
		}
		
		return obj;
	}
	
	@Override
	public IDataObject createNewID(IDataObject obj) throws Exception {
		// Only new objects are touched; a loaded object keeps its stored key.
		if (obj.isNew()) {
			// make sure the object has the ID
			String[] keys = getPrimaryKeys(obj);
			// IDs are generated only for a single key column that is still null, so composite keys
			// such as account_no plus id, or a key set by the caller, are left as they are.
			if (keys != null && keys.length == 1 && obj.get(keys[0]) == null) {
				// The data class is the table name, so the table must be listed in m_idList or
				// this throws.
				int newID = getNextObjectID(obj.getDataClass());
				obj.put(keys[0], newID);
			}
		}
		return obj;
	}
	
	@Override
	protected IDataObject onLoad(IDataObject obj) throws Exception {
		// Assumes every loaded object is a DBObject; the subtype factories below take it as their
		// source row.
		DBObject newObj = (DBObject)obj;
		String table = obj.getDataClass();
		
		if (table != null) {
			// Each branch builds the subtype chosen by the row's type column, e.g. item_type for
			// rate definitions, and super.onLoad then receives that replacement, not the original
			// object.
			if (table.equals("usm_rate_definition")) {
				newObj = RateItem.createNew(newObj.getInteger("item_type"), newObj);
			}
			else if (table.equals("usm_subscription_mgmt")) {
				newObj = SubscriptionMgmt.createNew(newObj.getInteger("type"), newObj);
			}
			else if (table.equals("usm_adjustment")) {
				newObj = Adjustment.createNew(newObj.getInteger("adjustment_type"), newObj);
			}
			else if (table.equals("usm_payment_method")) {
				newObj = CPaymentMethod.createNew(newObj.getString("type_1"), newObj);
			}
			else if (table.equals("usm_transaction")) {
				newObj = Transaction.createNew(newObj.getInteger("type"), newObj);
			}
		}
		
		return super.onLoad(newObj);
	}
	
	@Override
	public String[] getPrimaryKeys(String table) throws Exception {
		return getPrimaryKeys(table, null);
	}
	
	@Override
	public String[] getPrimaryKeys(IDataObject obj) throws Exception {
		return getPrimaryKeys(obj.getDataClass(), obj);
	}
	
	/**
	 * Table-specific keys are checked first; table must be non-null here because equals is called
	 * on it. obj is null only when coming from the table-name overload, which chooses which super
	 * method handles the generic case.
	 */
	private String[] getPrimaryKeys(String table, IDataObject obj) throws Exception 
	{
		if (table.equals("usm_rate_definition")) {
			String[] keys = {"item_id"};
			return keys;
		}
		else if (table.equals("usm_subscription_mgmt") ||
				table.equals("usm_rateplan_inclusion") ||
				table.equals("usm_rateplan_inheritance") ||
				table.equals("usm_offering_rplan_inclusion") ||
				table.equals("usm_offering_ratedef_inclusion")) {
			String[] keys = {"id"};
			return keys;
		}
		else if (table.equals("usm_adjustment")) {
			String[] keys = {"adjustment_id"};
			return keys;
		}
		else if (table.equals("usm_payment_method") ||
				table.equals("usm_transaction")) {
			// Two-column key, so createNewID never generates IDs for payment methods or
			// transactions.
			String[] keys = {"account_no", "id"};
			return keys;
		}
		else if (table.equals("usm_featured_offering")) {
			String[] keys = {"featured_offering_id", "featured_in_offering_id"};
			return keys;
		}
		else
		{
			if (obj == null){
				return super.getPrimaryKeys(table);
			}else{
				return super.getPrimaryKeys(obj);
			}
		}
	}
	
	@Override
	public int getNextObjectID(String type) throws Exception {
		// For "usm_offering" this finds "offering_id" and passes both names to the two-argument
		// getNextObjectID.
		String idField = m_idList.get(type);
		if (idField == null)
			throw new IllegalArgumentException("Type not supported: " + type);
		
		return getNextObjectID(type, idField);
	}
}
