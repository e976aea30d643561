/*
 * Moves subscription detail records between the billing database and XML files as an import/export
 * plugin. On export it reads rows of usm_subscription_detail, optionally filtered by domain. Each
 * row's numeric offering, rate plan, rate item and account keys are replaced by nested blocks of
 * portable identifiers before the row is written. On import, importFile checks the target domain
 * and hands the file to the reader, and each record reaches importData. importData strips those
 * blocks, resolves them to local IDs, remaps domains with no local tenant to the service provider
 * domain, and saves the record and its form items. Both paths commit once at the end and roll back
 * when an exception reaches their catch block.
 */
package com.ca.usm.ix.common;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.ix.IXException;
import com.ca.usm.ix.IXUtilReport;
import com.ca.usm.ix.ix;
import com.ca.usm.ix.ixPlugin;
import com.ca.usm.ix.ixReader;
import com.ca.usm.ix.ixTypeUtil;
import com.ca.usm.ix.ixWriter;
import com.ca.usm.util.Util;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ixSubscription_detail extends ixPlugin {
	private static final Log log = LogFactory.getLog(ixSubscription_detail.class);
	/**
	 * Service provider domain, fetched on the first importData call and reused for every later
	 * record handled by this instance; unknown domains and the offering and rate plan lookups all
	 * fall back to it.
	 */
	private String IMPORTING_DOMAIN =null;

	/**
	 * @see ixPlugin#getFormats
	 */
	public Vector getFormats() {
		// Adds XML to the inherited format list; importFile and exportFile both overwrite the
		// format property with XML regardless.
		Vector formats = super.getFormats();
		formats.addElement("XML");
		return formats;
	}

    /**
     * @see ixPlugin#getParamHelp
     */
    public String getParamHelp(int cmd) {
        // Help for command 0 covers the format option and command 1 the domain option; any other
        // command number uses the parent's text.
        switch (cmd) {
			case 0:
				return "[-format xml]";
            case 1:
                return "[-domain id]";
            default:
                return super.getParamHelp(cmd);
        }
    }

	/**
	 * @see ixPlugin#importFile
	 */
	public IXUtilReport importFile(Map props) throws IXException {
		checkParams(props);
		IDataSource db = null;
		ixReader reader = null;

		try {
			// Make sure the requested format is xml.
			props.put("format","XML");

			// Initialize session and load and install data.
			reader = new ixReader();
			// The same session key is passed to the writer in exportFile.
			reader.initialize("IXSUBSCRIPTION0000", props);
			// Missing Billing throws into the catch below, which logs the error and returns a null
			// report.
			reader.checkInstalled("Billing");
            // error out if the import target domain is neither SP nor TE
            String domain = (String)(props.get("domain"));
            // The domain option is optional: absent or empty skips the check, otherwise it must
            // name an existing tenant that is a service provider or super tenant.
            if (!Util.isEmpty(domain)&& !iSImportDomainExist(domain, reader))
            {
                reader.error("The entered domain is neither SP or TE, please enter a valid domain again");
                throw new Exception("Invalid domain, please enter a valid doamin again");
            }
			// connect to Billing
			BillingManager.connect(null);
			// The billing handle is taken before any record is read so that the catch can roll
			// back everything imported by this call.
			db = BillingManager.getBillingDB("");
            // import the subscription detail
			reader.importFile(props, this);
			// A single commit covers every record, so one failing record discards the whole file.
			db.commit();
			reader.info("Imported Subscription_detail: " + reader.getCount());
		} catch (Exception ex) {
			ixTypeUtil.trace("Exception caught in ixSubscription_detail::importFile()", ex);
			if (db != null) {
				db.rollback();
			}
			// Any failure yields a null report, and the finally block still releases the reader.
			report = null;
		} finally {
			// clean up session.
			if (reader != null) {
				reader.release();
			}
		}
		return report;
	}

    /**
     * True only for an existing tenant flagged as service provider or super tenant. Lookup
     * exceptions are reported as critical and turned into false instead of being thrown.
     */
    private boolean iSImportDomainExist(String domain, ixReader reader)throws Exception
    {
        try
        {
            Tenant tenant = TenantHelper.getTenant(domain);
            if (tenant == null)
            {
                return false;
            }
            else
            {
                if (tenant.isServiceProvider())
                {
                    return true;
                }
                else if(tenant.isSuperTenant())
                {
                   return true;
                }
                else
                {
                    return false;
                }
            }

        }
        catch (Exception e)
        {
            reader.critical("Error in ixSubscription_detail::iSImportDomainExist()", e);
            return false;
        }
    }

    /**
     * True whenever TenantHelper returns a tenant for the given domain, whatever kind of tenant it
     * is; lookup errors are reported and give false.
     */
    private boolean iSSuperTenantDomain(String parentDomain, ixReader reader) throws Exception
    {
        try
        {
            Tenant tenant = TenantHelper.getTenant(parentDomain);
            if (tenant == null)
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        catch (Exception e)
        {
            reader.critical("Error in ixSubscription_detail::iSSuperTenantDomain()", e);
            return false;
        }
    }

    /**
     * Same existence test as above, but a lookup failure is rethrown, so importData abandons the
     * record and rolls back.
     */
    private boolean iSDomanExist(String domain, ixReader reader) throws Exception
    {
        try
        {
            Tenant tenant = TenantHelper.getTenant(domain);
            if (tenant == null)
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        catch (Exception e)
        {
            reader.critical("Error in ixSubscription_detail::iSSameSP()", e);
            throw new Exception(" Error in comparing exported domain with importing domain", e);
        }
    }
	/**
	 * @see ixPlugin#importData
	 */
	public void importData(ixReader reader) throws Exception {
		IDataSource db = null;
		try {
			// skip foreign key verification.
			reader.skipVerification();
            // get the billing database
			db = BillingManager.getBillingDB("");
            // get the object data from XML file
			Properties data = reader.getData(null);
			SubscriptionDetails subscript = new SubscriptionDetails();
            Properties oProp = (Properties)data.get("Offering");
            int offerId = -1;
            // The Offering and rate_plan blocks are removed before populateObject runs and kept
            // aside. They are resolved only after the domains are settled, because their mappings
            // are looked up under the service provider domain.
            if(oProp != null)
            	data.remove("Offering");
            Properties rProp = (Properties)data.get("rate_plan");
            int ratePlanId = -1;
            if(rProp != null) {
            	data.remove("rate_plan");
            }
            // rate_item stays in data until the end; populateObject skips it because getProperty
            // returns null when the stored value is not a String.
            Properties iProp = (Properties)data.get("rate_item");
            if(iProp != null) {
            	// A result of -1 means no rate definition matched, so item_id is left to whatever
            	// populateObject copies.
            	int itemId = getItemID(db, iProp);
            	if(itemId > 0)
            		subscript.setItemID(itemId);
            }
            Properties aProp = (Properties)data.get("account");
            if(aProp != null) {
            	// A null account leaves account_no unset; the account block is removed either way
            	// so it is not treated as a column.
            	String acntId = getAccountID(db, aProp);
            	if(acntId != null)
            		subscript.setAccountNo(acntId);
                data.remove("account");
            }
            // Copies the remaining flat column values onto the new record, converted by their
            // column types.
            populateObject(data, subscript);
            if(IMPORTING_DOMAIN==null){
            	IMPORTING_DOMAIN = getSPDomain();
            }

            //for parent_domain,
            // if it is empty, the parent domain will be the importing SP domain
            String parentDomain = subscript.getParentDomain();
            // A non-empty parent domain naming an existing tenant is kept. One with no tenant is
            // replaced by the service provider domain, and an empty or missing one is set to it
            // too. Example: exported parent "acme" with no tenant "acme" becomes the service
            // provider domain.
            if(parentDomain != null && parentDomain.length() > 0 )
            {
                if (!iSSuperTenantDomain(parentDomain, reader))
                {
                    //if the parent domain from the exported xml file does not exist compared to the importing domain
                    // use the importing domain directly
                    if(!parentDomain.equals(IMPORTING_DOMAIN))
                    {
                        subscript.setParentDomain(IMPORTING_DOMAIN);
                    }
                }
            }
            else
            {
                subscript.setParentDomain(IMPORTING_DOMAIN);
            }
            //for domain, if it does not exist, use the importing SP domain
            String old_domain = subscript.getDomain();
            // A domain with no matching tenant is replaced by the service provider domain; if the
            // lookup itself fails, the exception aborts this record.
            if(!iSDomanExist(old_domain, reader))
                subscript.setDomain(IMPORTING_DOMAIN);
            if(oProp != null){
            // The tracking UUID is mapped back under the service provider domain. offering_id is
            // overwritten only when the result is positive.
            offerId = getOfferingID(db, oProp, IMPORTING_DOMAIN, reader);
            if(offerId > 0)
            	subscript.setOfferingID(offerId);
			 reader.info("offer_id = " + offerId);
            }
            
            if(rProp != null){
            // Rate plan resolution follows the same rule as the offering: only a positive mapped
            // ID replaces rate_plan_id.
            ratePlanId = getRatePlanID(db, rProp, IMPORTING_DOMAIN , reader);
            if(ratePlanId > 0)
                subscript.setRatePlanID(ratePlanId);
            }
            // The detail row is saved first because the form items below are attached with
            // subscript.getID().
            subscript.saveImport();
            if(iProp != null){
	            // Item types 13 and 14 are the types for which getRateDefinitionID exports a
	            // form_items block, so only these are read back.
	            if (iProp.get("item_type").toString().equals("13")||iProp.get("item_type").toString().equals("14")) {
	                Properties rFormItems = new Properties();
	                // A missing form_items entry, or one that is not Properties, leaves an empty
	                // set and no form items are saved.
	                if(iProp.get("form_items") instanceof java.util.Properties) {
	                 rFormItems = (Properties)iProp.get("form_items");
	            	}
	                Enumeration itemEnum = null;
	                if(rFormItems.containsKey("form_item")) {
	                // Each form_item child is saved against the detail just stored.
	                itemEnum = ixReader.getChildData(rFormItems,"form_item");
	                while(itemEnum.hasMoreElements()) {
	                Object Obj = itemEnum.nextElement();
	                subscript.saveFormItem(Obj, subscript.getID());
	              }
	            }
	          }
            }
            data.remove("rate_item");
            // The record is counted only after the detail and its form items are saved.
            reader.addCount();
		} catch (Exception ex) {
			// rollback the transaction if an exception occurred.
			ixTypeUtil.trace("Exception occured in ixSubscription_detail::importData()", ex);
			// Rolls back, then rethrows so the failure reaches importFile, which also rolls back
			// and returns a null report.
			if (db != null)
				db.rollback();
			throw ex;
		}
	}

	// Doubles single quotes so a value can be placed inside a quoted SQL literal.
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Finds the local account by tenant and label, which are the two values getAccountInfo
	 * exports. An exported tenant with no local tenant falls back to the service provider's
	 * tenant. Returns the first row's account_id, or null when nothing matches or the query fails;
	 * a query failure is reported, not thrown.
	 */
	private String getAccountID(IDataSource db, Properties prop) throws Exception {
		StringBuffer query =  new StringBuffer();
		String tenantId = prop.getProperty("tenant_id");
        //if the exported tenant id does not exist,
        //use the SP tenant_id instead
        String label = prop.getProperty("label");
        Tenant tenant = TenantHelper.getTenant(tenantId);
        if(tenant == null)
        {
            Tenant spTenant = TenantHelper.getServiceProvider();
            tenantId = spTenant.getTenantID();
        }
        // Example: tenant "t1" and label "O'Neil" give where tenant_id = 't1' and label =
        // 'O''Neil'.
        query.append("select account_id from usm_account where tenant_id = '");
		query.append(escapeSql(tenantId)).append("' and label = '")
			 .append(escapeSql(label)).append("'");

		Iterator itr = null;
		String accntId = null;

		try {
			itr =  db.executeQuery(query.toString());
		} catch (Exception e) {
			ixWriter wrt = new ixWriter();
			wrt.critical("Error in geting account_id in ixSubscription_detail::getAccountID()", e);
		}
		if(itr != null) {
		if (itr.hasNext()) {
			DBObject acntObj = (DBObject)itr.next();
			accntId = acntObj.getString("account_id");
			}
		}
		return accntId;
	}
	//importingDomain is the SP domain
	private int getOfferingID(IDataSource db, Properties oProp, String importingDomain, ixReader reader) throws Exception{
		int offeringId = -1;
        String trackingId = oProp.getProperty("tracking_id");
        if(!Util.isEmpty(trackingId)) {
        		String objId = IxExportImportMapping.getObjectIdByStringUUID("usm_offering", trackingId, importingDomain);
        		if(!Util.isEmpty(objId))
        			offeringId = Integer.valueOf(objId);
        }
        return offeringId;
	}

	// the importingDomain is the SP domain
	private int getRatePlanID(IDataSource db, Properties prop, String importingDomain, ixReader reader) throws Exception {
		int ratePlanId = -1;
        String trackingId = prop.getProperty("tracking_id");
        if(!Util.isEmpty(trackingId)) {
        		String objId = IxExportImportMapping.getObjectIdByStringUUID("usm_rate_plan", trackingId, importingDomain);
        		if(!Util.isEmpty(objId))
                ratePlanId = Integer.valueOf(objId);
        }
		return ratePlanId;
	}

	/**
	 * Matches a rate definition by item_text, and by text_1 and text_4 only when they are
	 * non-empty; the first row's item_id wins. Example: item_text "Gold", empty text_1, text_4 "X"
	 * give where item_text = 'Gold' and text_4 = 'X'. Errors are logged at debug level and give
	 * -1.
	 */
	private int getItemID(IDataSource db, Properties prop) throws Exception {
		int itemId = -1;
		ixWriter wrt = new ixWriter();
		StringBuffer query =  new StringBuffer("select item_id from usm_rate_definition where ");
		Iterator itr = null;
		try {
			String itemText = prop.getProperty("item_text");
			if(itemText != null && itemText.length() > 0) {
                query.append("item_text").append(" = '").append(escapeSql(itemText)).append("'");
			} else {
                // An empty or missing item_text has to match a null column, since an empty literal
                // would not match stored nulls.
                query.append("item_text").append(" is null");
			}
			String text1 = prop.getProperty("text_1");
			if(text1 != null && text1.length() > 0) {
				query.append(" and ").append("text_1").append(" = '").append(escapeSql(text1)).append("'");
			}
			String text4 = prop.getProperty("text_4");
			if(text4 != null && text4.length() > 0) {
				query.append(" and ").append("text_4").append(" = '").append(escapeSql(text4)).append("'");
			}
			wrt.info("item_id sql = " + query.toString());
			DBObject Obj = null;
			itr = db.executeQuery(query.toString());
			if (itr.hasNext()) {
			Obj = (DBObject)itr.next();
			itemId = Obj.getInteger("item_id");
			wrt.info("item sql = " + query.toString() + " itemId = " + itemId);
			}
		} catch (Exception e) {
			log.debug("SUB:for importing data 0002 Error in getting rate_plan_id in SubscriptionDetails::getItemID()", e);
		}
		return itemId;
	}

    /**
     * True when any subscription detail uses the domain either as its domain or as its parent
     * domain. A query error is reported and treated as false.
     */
    private boolean isEnteredDomainExist(String domain, IDataSource db, ixWriter writer) throws Exception
    {
        String whereSql = "domain = '" + escapeSql(domain) + "' or parent_domain = '" + escapeSql(domain) + "'";
        try
        {
            Iterator itr = db.queryObjects("usm_subscription_detail", whereSql);
            if (!itr.hasNext())
            {
                return false;
            }
            return true;
        }
        catch (Exception e)
        {
            writer.error("Exception occured in ixSubscription_detail::isEnteredDomainExist() ==> " + e.getMessage());
            return false;
        }
    }
    /**
	 * @see ixPlugin#exportFile
	 */
	public IXUtilReport exportFile(Map props) {
		IDataSource db = null;
		ixWriter writer = null;
		try {
			// Make sure the requested format is XML.
			props.put("format","XML");

			// Initialize session and load and install data.
			writer = new ixWriter();
			writer.initialize("IXSUBSCRIPTION0000", props);
			writer.checkInstalled("Billing");
            // get the database connection of the billing database
			BillingManager.connect(null);
			// This handle serves the row query, the account lookups and the final export record.
			db = BillingManager.getBillingDB(null);

            //if a domain is entered to export, just use the entered domain
            String domain = (String) props.get("domain");
            //Judge if the entered domain exists in usm_subscription_detail
            if (domain != null && domain.length() > 0)
            {
                // An unknown domain stops the export with a null return; the finally block still
                // releases the writer.
                if (!isEnteredDomainExist(domain, db, writer))
                {
                    writer.error("The entered domain does not exist in usm_subscription_detail, please enter a valid parent domain again");
                    return null;
                }
            }
			if (domain != null && domain.length() > 0)
                domain = "parent_domain = '"+escapeSql(domain)+"' or domain = '"+escapeSql(domain)+"'";

			Iterator<?> i = db.queryObjects("usm_subscription_detail", domain);

			while (i.hasNext()) {
				int rateplanId = -1;
				int offeringId = -1;
				int itemId = -1;
				String accountId = "";
				SubscriptionDetails subObj = (SubscriptionDetails)i.next();
				rateplanId = subObj.getRatePlanID();
				offeringId = subObj.getOfferingID();
				itemId = subObj.getItemID();
				accountId =  subObj.getAccountNo();
				Vector<String> ofields = null, ovalues = null, pfields = null, pvalues = null;
				Vector<String> itemFields = null, aFields = null, aValues = null;
				Vector<Object> itemValues = null;


				// For each foreign key, portable identifiers are collected and the numeric column
				// is removed. This keeps local IDs, which differ between systems, out of the file.
				if(offeringId > 0){
						ofields = new Vector<String>();
						ovalues = new Vector();
						getOfferingID(db, offeringId, ofields, ovalues);
						subObj.remove("offering_id");
				}
				if(rateplanId > 0) {
					pfields = new Vector<String>();
					pvalues = new Vector();
					getRatePlanID(rateplanId, pfields, pvalues);
					subObj.remove("rate_plan_id");
				}
				if(itemId > 0) {
					itemFields = new Vector<String>();
					itemValues = new Vector();
					getRateDefinitionID(subObj.getID(),itemId, itemFields, itemValues);
					subObj.remove("item_id");
				}
				// A null account number cannot pass this test, because accountId starts as "" only
				// until getAccountNo overwrites it.
				if(accountId.length() > 0) {
					aFields = new Vector<String>();
					aValues = new Vector();
					getAccountInfo(db, accountId, aFields, aValues);
					subObj.remove("account_no");
				}
				// The export fields are read after the removals, so the removed key columns are
				// not written.
				Vector<String> fields = subObj.getExportFields();
				Vector<Object> values = subObj.getExportValues();
				if(ofields != null & ovalues != null) {
					// A nested block is a two-element array of parallel field and value vectors.
					// Its element names, such as Offering, are the keys importData looks for.
					Vector[] offVec = {ofields, ovalues};
					fields.addElement("Offering");
					values.addElement(offVec);
				}
				if(pfields != null && pvalues != null) {
					Vector[] rplanVec = {pfields, pvalues};
					fields.addElement("rate_plan");
					values.addElement(rplanVec);
				}
				if(itemFields != null && itemValues != null) {
					Vector[] itemVec = {itemFields, itemValues};
					fields.addElement("rate_item");
					values.addElement(itemVec);
				}
				if(aFields != null && aValues != null) {
					Vector[] accntVec = {aFields, aValues};
					fields.addElement("account");
					values.addElement(accntVec);
				}
				writer.put(fields, values);
				writer.export("subscription_detail");
				writer.addCount();
			}
			// Rows are committed first; then the optional export record is saved with the final
			// count and committed separately.
			db.commit();
		    DBObject exportObj = ix.getExportRecord(props);
		    if (exportObj != null) {
				writer.debug("Create export record.");
				exportObj.put("num_records", writer.getCount());
				db.save(exportObj);
		    }
		    db.commit();
		} catch (Exception ex) {
			writer.critical("Error exporting offerings:", ex);
			if (db != null) {
				db.rollback();
			}
			report = null;
		} finally {
			// clean up session.
			if (writer != null) {
				writer.release();
			}
		}
		writer.info("Exported subscription_detail: " + writer.getCount());
		return report;
	}
	/**
	 * Adds tenant_id and label for the account, the pair getAccountID matches on during import.
	 * When no row exists nothing is added, and query failures are reported and swallowed.
	 */
	private void getAccountInfo(IDataSource db, String accntId, Vector<String> fields, Vector<String> values)throws Exception{
		DBObject accntObj = null;
		StringBuffer query = new StringBuffer();
		query.append("select * from usm_account where account_id = '")
			.append(escapeSql(accntId)).append("'");
		try {
		Iterator<?> itr = db.executeQuery(query.toString());
		if(itr != null) {
			if(itr.hasNext()) {

	    	accntObj = (DBObject)itr.next();
	    	if( accntObj != null) {
	    		fields.addElement("tenant_id");
	    		values.addElement(accntObj.getString("tenant_id"));
	    		fields.addElement("label");
	    		values.addElement(accntObj.getString("label"));
	    	}
			}
		}
		} catch (Exception e) {
			ixWriter wrt = new ixWriter();
			wrt.critical("Error in getting account info in ixSunscription_detail::getAccountInfo()", e);
		}
	}

	/**
	 * Replaces the rate plan ID with its tracking UUID, generated under the plan's own domain. Any
	 * failure is logged at info level and leaves both vectors empty.
	 */
	private void getRatePlanID(int ratePlanID, Vector<String> field, Vector<String> value) throws Exception
	{
		CommonDB db = null;
		DBObject obj = null;
		ixWriter writer = new ixWriter();
		try
		{
			db = CommonDB.getDB();
			obj = (DBObject)db.getObject("usm_rate_plan", ratePlanID);
			if(obj != null) {
			String trackingUUID = IxExportImportMapping.getTrackingUUID("usm_rate_plan", ""+ratePlanID, obj.getString("domain"), false, false, true, getFlags());
	            	field.add("tracking_id");
	            	value.add(trackingUUID);
			}
		}
		catch(Exception e)
		{
			writer.info(" Error in getting rate_plan_id in: ixSubscription_detail::getRatePlanID()");
		}
	}
	/**
	 * Offering counterpart of getRatePlanID, with the domain taken from the offering loaded by
	 * ServiceOfferingHelper.
	 */
	private void getOfferingID(IDataSource db, int offeringID, Vector<String> field, Vector<String> value) throws Exception
	{
		try
		{
			Offerings obj = ServiceOfferingHelper.getOffering(offeringID);
			if(obj != null) {
			String trackingUUID = IxExportImportMapping.getTrackingUUID("usm_offering", ""+offeringID, obj.getDomain(), false, false, true, getFlags());
	            	field.addElement("tracking_id");
	            	value.addElement(trackingUUID);
			}
		}
		catch(Exception e)
		{
			ixWriter writer =new ixWriter();
			writer.info(" Error in getting offering_id in: ixSubscription_detail::getOfferingID()");
		}


	}
	/**
	 * Returns the item_type of the rate definition, or 0 when the lookup fails for any reason,
	 * including a missing row.
	 */
	private int getRateDefinitionType(int itemId) throws Exception {
		CommonDB db = null;
		DBObject obj = null;
		ixWriter writer = new ixWriter();
		try {
				db = CommonDB.getDB();
				obj =(DBObject) db.getObject("usm_rate_definition",itemId);
				return obj.getInteger("item_type");
		}
		catch(Exception e)
		{
			writer.info("Error in getting rate_plan_id in:ixSubscription_detail::getRateDefinitionType() ");
		}
		return 0;
	}
	/**
	 * Exports item_text, item_type as a string, text_1 and text_4, which are the keys getItemID
	 * and importData read back. Types 13 and 14 also get a form_items block built from this
	 * subscription detail's form rows.
	 */
	private void getRateDefinitionID(int sub_id, int itemId, Vector<String> field, Vector<Object> value) throws Exception
	{
		CommonDB db = null;
		DBObject obj = null;
		Vector itemformFields = null, itemformValues = null;
		ixWriter writer = new ixWriter();
		try
		{
                        db = CommonDB.getDB();
                        obj = (DBObject)db.getObject("usm_rate_definition", itemId);
                        if(obj != null) {
    			        field.addElement("item_text");
                            value.addElement(obj.getString("item_text"));
                            field.addElement("item_type");
                            value.addElement(Integer.toString(obj.getInteger("item_type")));
                            field.addElement("text_1");
                            value.addElement(obj.getString("text_1"));
                            field.addElement("text_4");
                			value.addElement(obj.getString("text_4"));
                			if (getRateDefinitionType(itemId) == 13 || getRateDefinitionType(itemId) == 14) {
                                itemformFields = new Vector();
                				itemformValues = new Vector();

                				getFormItem(sub_id, itemformFields, itemformValues);
                				field.addElement("form_items");
                                Vector[] itemForm = {itemformFields, itemformValues};
                				value.addElement(itemForm);
                			}
                        }
		}
		catch(Exception e)
		{
			writer.info("Error in getting rate_plan_id in:ixSubscription_detail::getRateDefinitionID() ");
		}
	}

	/**
	 * Each usm_request_item_form row for the detail adds "form_item" to itemformFields and one
	 * nested field/value pair to itemformValues, so the two vectors stay aligned by index.
	 */
	private void getFormItem(int subDetID, Vector itemformFields, Vector itemformValues) {
		StringBuffer query =  new StringBuffer();
		query.append("select * from usm_request_item_form where subscription_detail_id = ")
				   .append(subDetID);
		IDataSource db = null;
		ixWriter writer = new ixWriter();
		Vector tempFields = null, tempValues = null;
		try {
				db = BillingManager.getBillingDB(null);

				Iterator itr =  db.executeQuery(query.toString());
				while(itr.hasNext()) {
					tempFields = new Vector();
					tempValues = new Vector();
					DBObject dbObj = (DBObject)itr.next();
					itemformFields.addElement("form_item");
					tempFields.addElement("subcription_detail_id");
					tempValues.addElement(Integer.toString(dbObj.getInteger("subscription_detail_id")));
					tempFields.addElement("form_elem_name");
					tempValues.addElement(dbObj.getString("form_elem_name"));
                    // keep only the part of the value before the first pipe
					String formElemValue = dbObj.getString("form_elem_value");
					// Example: "red|large" is exported as "red"; a value without a pipe is kept
					// whole.
					int formElemPipeIdx = formElemValue.indexOf("|");
					if (formElemPipeIdx != -1)
					{
						formElemValue = formElemValue.substring(0, formElemPipeIdx);
					}
					tempFields.addElement("form_elem_value");
					tempValues.addElement(formElemValue);
                    Vector[] itemForm ={tempFields, tempValues};
					itemformValues.addElement(itemForm);
				}

		} catch(Exception e) {
			// A failure stops the loop, but rows collected before it stay in the vectors.
			writer.info("Error in getting request_item_form in:ixSubscription_detail::getFormItem() " + e);
		}
	}
	/**
	 * Populate fields in a DBObject based on the data in data Properties.
	 *
	 * @param data a Properties instance containing the data read from the input file.
	 * @param obj a DBobject instance.
	 */
	private void populateObject(Properties data, DBObject obj) {
		// for each value, check data type and place value on obj.
		String fieldName = null;
		String fieldValue = null;
		String table = null;
		int dataType;
		Enumeration keyEnum = null;
		try{
		keyEnum = data.keys();
		table = obj.getDataClass();
		while (keyEnum.hasMoreElements()) {
			fieldName = (String)keyEnum.nextElement();
			fieldValue = data.getProperty(fieldName);
			
			// Empty values, and nested blocks whose getProperty result is null, are skipped and
			// leave the field unset.
			if (fieldValue == null || fieldValue.length()==0)
				continue;

			// get data type for the fieldName:
			// 5 date, 1 string, 2 int, 3 double, 4 binary uuid, 0 unknown.
			dataType = ixTypeUtil.getMetaDataType(fieldName, table);
			if (dataType == ixTypeUtil.DATE){
				// Date values must use the month/day/year hour:minute:second pattern and are read
				// as GMT.
				CADate date = new CADate (fieldValue, "MM/dd/yyyy HH:mm:ss", CADate.GMT);
				obj.put(fieldName, date);
			}
			else if (dataType == ixTypeUtil.VARCHAR)
				obj.put(fieldName, fieldValue);
			else if (dataType == ixTypeUtil.INT){
				// A parse failure here is wrapped in a RuntimeException below, which fails the
				// record in importData.
				obj.put(fieldName, Integer.parseInt(fieldValue));
			}
			else if (dataType == ixTypeUtil.FLOAT){
				obj.put(fieldName, Double.parseDouble(fieldValue));
			}
			else if (dataType == ixTypeUtil.BYTE){
				obj.put(fieldName, Util.getUuiDBytes(fieldValue));
			}
			else if (dataType == ixTypeUtil.UNKNOWN)
				ixTypeUtil.message("Unknown type is found with fieldName = " + fieldName);
					
		}
		} catch(Exception e) {
			ixTypeUtil.trace("Exception occured in ixSubscription_detail::populateObject()",e);
			throw new RuntimeException(e);
		}
	}
}
