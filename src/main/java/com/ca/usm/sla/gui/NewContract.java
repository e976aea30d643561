/*
 * Turns a billing subscription detail into saved service configurations. createContractFromBilling
 * looks up the detail's rate definition item and contract ID, then saves one ServiceConfig per
 * incentive metric and per contractual metric of that item. The database handle is a static field
 * set by the constructor, so every instance shares it, and the method relies on a constructor
 * having run first.
 */
package com.ca.usm.sla.gui;

import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.metering.ServiceConfig;
import com.ca.usm.sla.Contract;
import com.ca.usm.util.PluginBase;

import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Creates the service configurations of a contract for a billing subscription detail.
 */
public class NewContract extends PluginBase {

    private static final Log log = LogFactory
            .getLog(NewContract.class);

    /**
     * Shared by all instances; it stays null if no constructor call has obtained a handle.
     */
    private static CommonDB db;
    
    // Public constructor
    public NewContract() {
        try {
            db = CommonDB.getDB();
        } catch (Exception e) {
            log.warn("Error while getting database handle failed: " + e.getMessage());
        }
    }
	
	/**
	 * Reads the account ID from argument index 1 and the subscription detail ID, as a decimal
	 * string, from index 9. It always returns null, so callers see only the rows it saved.
	 */
	public Contract createContractFromBilling(Vector args) {
		// read the subscription detail and persist its metrics into database
		
        String accountID = (String)args.elementAt(1);
        String sdIDStr = (String)args.elementAt(9);
        int sdID = Integer.parseInt(sdIDStr);
		Iterator dbRows = null;
		try {
			log.trace("Got the subscription detail ID as :" + sdID);
			dbRows =
			db.executeQuery("select distinct r.item_id, r.text_2 from  usm_subscription_detail u, usm_rate_definition r where u.id = ? and r.item_id = u.item_id", Integer.valueOf(sdID));
			String contractId = null;
			int itemId = 0;
			// Only the first row is read. If none matches, itemId stays 0 and contractId stays
			// null, and any metric row found then makes parseInt of the null contract ID throw
			// into the catch.
			if (dbRows.hasNext()) {
				IDataObject dataObject = (IDataObject)dbRows.next();
				contractId = dataObject.get("text_2").toString();
				itemId = Integer.parseInt(dataObject.get("item_id").toString());
			}
			// One GMT timestamp is shared by every config created in this call.
			CADate now =  new CADate().toGMT();
			Iterator extRows = db.executeQuery("select ext_value from  usm_rate_def_ext where item_id = ? and ext_key = 'incentive_metric'",Integer.valueOf(itemId));
			while(extRows.hasNext()){
				String incentive = ((IDataObject)extRows.next()).get("ext_value").toString();
				ServiceConfig svcCfgObj = new ServiceConfig();
				svcCfgObj.setAccountID(accountID);
				svcCfgObj.setStatus(1);
				svcCfgObj.setContractID(Integer.parseInt(contractId));
				svcCfgObj.setRequestor("BILLING");
				svcCfgObj.setSubscriptionDetailID(sdID);
				svcCfgObj.setTimeStamp(now);
				svcCfgObj.setResourceName(incentive);
				svcCfgObj.save();
				// Committing after each save keeps earlier configs even if a later one fails; the
				// rollback below undoes only uncommitted work.
				db.commit();
			}
			Iterator extRows2 = db.executeQuery("select ext_value from  usm_rate_def_ext where item_id = ? and ext_key = 'contractual_metric'",Integer.valueOf(itemId));
			while(extRows2.hasNext()){
				String incentive = ((IDataObject)extRows2.next()).get("ext_value").toString();
				ServiceConfig svcCfgObj = new ServiceConfig();
				svcCfgObj.setAccountID(accountID);
				svcCfgObj.setStatus(1);
				svcCfgObj.setContractID(Integer.parseInt(contractId));
				svcCfgObj.setRequestor("BILLING");
				svcCfgObj.setSubscriptionDetailID(sdID);
				svcCfgObj.setTimeStamp(now);
				svcCfgObj.setResourceName(incentive);
				svcCfgObj.save();
				db.commit();
			}
		}catch(Exception e) {
			if (db != null) {
				db.rollback();
			}
			log.error("Exception raised while performing the operations with the message :" + e.getMessage(), e);
		}
		return null;
	}
		
}
