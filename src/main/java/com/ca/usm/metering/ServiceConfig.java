/*
 * Represents one row of the usm_serviceconfig table as a keyed field map inherited from DBObject.
 * Setters store values under column-name keys, and save assigns a fresh numeric id when none is
 * set before handing the object to the shared CommonDB instance. Callers fill the fields first and
 * call save last, since the id is generated only at save time.
 */
package com.ca.usm.metering;

import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceConfig extends DBObject {
    public static final String TBL_NAME = "usm_serviceconfig";
    private static final  Log log = LogFactory.getLog(ServiceConfig.class);
    
    /**
     * Column-name keys used with put and getString; each setter writes its value under one of
     * these keys, so renaming a constant changes which column is written.
     */
    protected static final String FLD_SERVICECONFIG_ID = "serviceconfig_id";
	protected static final String FLD_TIME_STAMP = "time_stamp";
	protected static final String FLD_COMMENT = "comments";	
	protected static final String FLD_PARTITION_ID = "partition_id";
	protected static final String FLD_SLA_ENGINE_ID = "sla_engine_id";
	protected static final String FLD_SLA_INSTANCE_ID = "sla_instance_id";	
	protected static final String FLD_METRIC_INSTANCE_ID = "metric_instance_id";	
	protected static final String FLD_SCHEMA_ID = "schema_id";
	protected static final String FLD_SCHEMA_INSTANCE_ID = "schema_instance_id";	
	protected static final String FLD_CONTRACT_ID = "contract_id";
	protected static final String FLD_REQUESTOR = "requestor";
	protected static final String FLD_STATUS = "status";
	protected static final String FLD_SLO_INSTANCE_ID = "slo_instance_id";
	protected static final String FLD_ACCOUNT_ID = "account_id";
	protected static final String FLD_SUBSCRIPTION_DETAIL_ID = "subscription_detail_id";
	protected static final String FLD_METRIC_CATEGORY_ID = "metric_category_id";
	protected static final String FLD_RESOURCE_NAME = "resource_name";
	
    /**
     * Plain int status values; setStatus accepts any int, so these values are not enforced.
     * TY_BILLING and TY_SLA are string type labels.
     */
    public static final int ST_CANCELLED = 0;
    public static final int ST_ACTIVE = 1;
    public static final int ST_PENDING = 2;
    public static final String TY_BILLING = "BILLING";
    public static final String TY_SLA = "SLA";
    
	public ServiceConfig()
	{
		// Passes the table name to DBObject; save also uses TBL_NAME when drawing the next id.
		super(TBL_NAME);	
	}
	
	public String getServiceConfigID() {
		return this.getString(FLD_SERVICECONFIG_ID);
	}
	
	public void setServiceConfigID(String SCfgId) {
		this.put(FLD_SERVICECONFIG_ID, SCfgId);
	}
	
	public void setResourceName(String resourceName) {
		this.put(FLD_RESOURCE_NAME, resourceName);
	}
	
	public void setTimeStamp(CADate date) {
		this.put(FLD_TIME_STAMP, date);
	}
	
	public void setContractID(int conId) {
		this.put(FLD_CONTRACT_ID, conId);
	}
	
	public void setRequestor(String requestor) {
		this.put(FLD_REQUESTOR, requestor);
	}
	
	public void setStatus(int status) {
		this.put(FLD_STATUS, status);
	}
	
	public void setAccountID(String accountId) {
		this.put(FLD_ACCOUNT_ID, accountId);
	}
	
	public void setSubscriptionDetailID(int subDetailId) {
		this.put(FLD_SUBSCRIPTION_DETAIL_ID, subDetailId);
	}
	
	public void save() throws Exception {
		log.trace("In Save for ServiceConfig");
		String id = null;
		try {
			id = getServiceConfigID();
			CommonDB db = CommonDB.getDB();
			// A null or empty id means the row is new: a key is drawn with getNextObjectID, for
			// example 42 becomes the string "42", and it is stored before db.save so the saved row
			// carries it. An existing id is kept, so saving twice reuses it.
			if (id == null || id.length() == 0) {
				int key = db.getNextObjectID(TBL_NAME);
				id = Integer.toString(key);
				setServiceConfigID(id);
			}
			db.save(this);
		}
		catch (Exception exp) {
			// Logs the id, which is still null if getServiceConfigID itself failed, then rethrows
			// so the caller sees the original exception.
			log.debug("Could not save ServiceConfig: id =  " + id);
			throw (exp);
		}
	}
	
	

}
