/*
 * Imports and exports billing transactions as XML through the IX reader and writer. Export queries
 * usm_transaction, optionally by parent_domain. It replaces each row's account number with the
 * account's tenant id and label, and the offering id in enum_2 with an offering tracking id.
 * Import reverses this per record: it builds a Transaction of the given type, finds the account,
 * moves unknown domains to IMPORTING_DOMAIN, resolves the offering and saves unless verify-only.
 * IMPORTING_DOMAIN is static, so all instances share it, and each importFile call resets it.
 */
package com.ca.usm.ix.billing;

import com.ca.usm.billing.AccountManager.AccountManager;
import com.ca.usm.billing.AccountManager.Transaction;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.ix.IXException;
import com.ca.usm.ix.IXUtilReport;
import com.ca.usm.ix.common.IxExportImportMapping;
import com.ca.usm.ix.ix;
import com.ca.usm.ix.ixPlugin;
import com.ca.usm.ix.ixReader;
import com.ca.usm.ix.ixWriter;
import com.ca.usm.util.Util;

import java.io.InvalidObjectException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * This is the transaction entity import/export plug-in of IX.<br>
 * It supports the data formats of XML.<br>
 */
public class ixTransaction extends ixPlugin{
    
    /**
     * Cleared at the start of each importFile run and set on the first importData call of that
     * run. It is used to replace unknown domains and to resolve offering tracking ids.
     */
    private static String IMPORTING_DOMAIN = null;
    
    @Override
    public String getParamHelp(int cmd)
    {
        // Options 0 and 1 describe this plug-in's own parameters; any other index falls through to
        // the base plug-in.
        switch (cmd)
        {
        case 0:
            return "[-format xml]";
        case 1:
            return "[-domain id]";

        default:
            return super.getParamHelp(cmd);
        }
    }
    
    @Override
    public Vector getFields() {
        Vector fields = super.getFields();
        
        // Column names come from an empty usm_transaction DBObject and are appended after the base
        // plug-in's fields.
        DBObject txn = new DBObject("usm_transaction");
        
        Iterator itr = txn.fields();
        while (itr.hasNext()) {
            fields.add(itr.next());
        }
        return fields;
    }

    @Override
    public Vector getFormats() {
        Vector formats = super.getFormats();
        
        formats.addElement("XML");
        return formats;
    }
    
    @Override
    public IXUtilReport importFile(Map props) throws IXException {
        
        checkParams(props);

        ixReader util = null;
        try {
            // The format is forced to XML whatever the caller passed, and the caller's props map
            // is changed in place.
            props.put("format", "XML");
            // Reset so that the first importData call of this run picks up the service-provider
            // domain again.
            IMPORTING_DOMAIN = null;
            util = new ixReader();
            util.initialize("IXTXN0000", props);
            
            // The reader calls back into importData for each record. importData calls addCount
            // after each saved record.
            util.importFile(props, this);
            util.info("Imported transactions: " + util.getCount());
        }
        catch (Exception ex) {
            util.critical("Error importing transactions", ex);
            // On failure the report is cleared, so callers receive null.
            report = null;
        }
        finally {
            if (util != null) {
                util.release();
            }
        }
        return report;
    }
    
    /**
     * @param domain
     * @return true if domain is a service provider or a super tenant
     * @throws Exception
     */
    private boolean isImportDomainExist(String domain, ixReader reader) throws Exception {
        try {
            Tenant tenant = TenantHelper.getTenant(domain);

            if (tenant == null)
                return false;
            // Service providers are accepted outright; other tenants are accepted only when they
            // are super tenants. A lookup exception is logged and answered with false rather than
            // rethrown.
            if (tenant.isServiceProvider())
                return true;
            if (!tenant.isSuperTenant())
                return false;

            return true;

        } catch (Exception e) {
            reader.critical("Error in ixSubscription_detail::iSImportDomainExist()", e);
        }

        return false;
    }
    
    

    /**
     * @param parentDomain
     * @return true if parent domain is a known tenant
     * @throws Exception
     */
    private boolean iSSuperTenantDomain(String parentDomain, ixReader reader) throws Exception {
        try {

            // Any existing tenant counts, whatever its kind. Lookup errors are logged and answered
            // with false.
            Tenant tenant = TenantHelper.getTenant(parentDomain);

            if (tenant == null)
                return false;

            return true;

        } catch (Exception e) {

            reader.critical("Error in ixSubscription_detail::iSSuperTenantDomain()", e);

        }

        return false;
    }
    
    /**
     * 
     * @param domain
     * @return true if domain is present
     * @throws Exception
     */
    private boolean iSDomanExist(String domain, ixReader reader) throws Exception {

        try {
            Tenant tenant = TenantHelper.getTenant(domain);
            if (tenant != null)
                return true;
        } catch (Exception e) {
            reader.critical("Error in ixSubscription_detail::iSSameSP()", e);
            // Unlike the two checks above, a lookup failure here is rethrown, which sends the
            // current record into importData's catch block and its rollback.
            throw new Exception(" Error in comparing exported domain with importing domain", e);
        }
        return false;

    }
    /**
     * Import transaction data from the XML.
     * 
     * @param util a ixReader object
     * @exception Exception
     */
    @Override
    public void importData(ixReader util) throws Exception {        
        // The billing database for the empty domain. The record's save, commit and rollback all go
        // through it.
        IDataSource db = BillingManager.getBillingDB("");
        try {
            Properties data = util.getData(null);
            //if domain present then validate it.
            String domain = util.getDomain();

            // A domain given to the reader must be a service provider or a super tenant. Otherwise
            // the record is rejected and rolled back in the catch below.
            if (domain != null && domain.length() > 0) {	            	
            	if (!isImportDomainExist(domain, util)) {
                    util.error("The entered domain is invalid, please enter a valid domain again.");
                    throw new Exception("***Invalid domain***");
                }
            }
            
            // type is parsed as an integer further on, so a non-numeric value throws
            // NumberFormatException and the record is rejected.
            String type = data.getProperty("type");
            if (type == null || type.length() == 0)
                throw new InvalidObjectException("transaction/type not defined");
                
            // First, initializing a transaction object with the type defined
            Transaction txn = AccountManager.newTransaction(Integer.parseInt(type));
            if (txn == null) { // Invalid transaction type
                throw new InvalidObjectException("Invalid transaction/type: " + type);
            }
            
            String acntId;
            // The nested account element identifies the account by tenant id and label, not by the
            // exported number. If no account matches, the account number is simply left unset.
            Properties aProp = (Properties) data.get("account");
            if (aProp != null) {
                acntId = getAccountID(db, aProp);
                if (acntId != null) {
                    txn.setAccountNo(acntId);
                }
                // Any raw account_no is removed from the data, so only the looked-up value, if
                // any, is set on the transaction.
                data.remove("account_no");
            }
            
            Properties oProp = (Properties) data.get("Offering");
            if (oProp != null) {
                // Removed before txn.importData so the nested offering element is not copied as a
                // field; it is resolved after the domain checks.
                data.remove("Offering");
            }
            //Importing the rest of data to the transaction obj.
            
            txn.importData(data); 
            
            
            // Taken once per import run from the plug-in's service-provider domain and reused for
            // every later record.
            if (IMPORTING_DOMAIN == null) {
            	IMPORTING_DOMAIN = getSPDomain();
            }
            //Parent domain check.
            String parentDomain = txn.getParentDomain();
            if (parentDomain != null && parentDomain.length() > 0) {
            	// Example: a parent domain X that is no known tenant and differs from the
            	// importing domain is replaced by the importing domain. A parent domain that is a
            	// known tenant is kept.
            	if(!iSSuperTenantDomain(parentDomain, util) && !parentDomain.equals(IMPORTING_DOMAIN)) {
            		//set parent domain to importing domain if it is not a known tenant
            		txn.setParentDomain(IMPORTING_DOMAIN);
            	}
            }
            //Domain check
            String old_domain = txn.getDomain();
            // A transaction whose domain is not an existing tenant is moved to the importing
            // domain.
            if(!iSDomanExist(old_domain, util)) {
            	txn.setDomain(IMPORTING_DOMAIN);
            }
            
            if(oProp != null){
            	
	            // Resolved against IMPORTING_DOMAIN. A result of -1, or any other id that is not
	            // positive, leaves the offering unset.
	            int offerId = getOfferingID(db, oProp,util, IMPORTING_DOMAIN);
	            if (offerId > 0){
	            	txn.setOfferingID(offerId);
	            }
            }            
            // Verify-only runs check the record but neither save nor count it. Each record is
            // committed on its own, so a later failure does not undo earlier records.
            if (!util.isVerifyOnly()) {
                
                db.save(txn);

                util.addCount();
                db.commit();
            }
            
            
        } catch(Exception ex) {
        	// Errors are logged and rolled back per record and are not rethrown to the reader.
        	util.error("Error importing transactions", ex);
            db.rollback();
        }
    }
    private int getOfferingID(IDataSource db, Properties prop, ixReader reader, String importingDomain) throws Exception {        
        int offeringId = -1;      
            
        // Only the tracking id is used, and an empty or unmapped one yields -1. Integer.valueOf
        // throws if the mapped id is not numeric.
        String trackingId = prop.getProperty("tracking_id");
        if (!Util.isEmpty(trackingId)) {
        	String objId = IxExportImportMapping.getObjectIdByStringUUID("usm_offering", trackingId,importingDomain);
            if(!Util.isEmpty(objId)){
            	offeringId = Integer.valueOf(objId);
            }
        }           
        return offeringId;
     }
    
    // Doubles single quotes so the value can be used inside a quoted SQL literal.
    private static String escapeSql(String value) {
        // null passes through unchanged. The callers then append it into the SQL text as the word
        // null.
        if (value == null)
            return null;
        // Example: O'Brien becomes O''Brien.
        return value.replace("'", "''");
    }
    
    private String getAccountID(IDataSource db, Properties prop) throws Exception {
        StringBuffer query = new StringBuffer();
        // Matches the account on the tenant_id and label taken from the nested account element.
        query.append("select account_id from usm_account where tenant_id = '");
        query.append(escapeSql(prop.getProperty("tenant_id"))).append("' and label = '");
        query.append(escapeSql(prop.getProperty("label"))).append("'");
        
        Iterator itr = null;       
        String acntId = null; 
        ixWriter wrt1 = new ixWriter();
        try {
          
            // A query failure is logged and leaves itr null, so the method returns null rather
            // than throwing.
            itr = db.executeQuery(query.toString());
        } catch (Exception e) {
            ixWriter wrt = new ixWriter();
            wrt.critical("Error in getting Account_id in ixTransaction::getAccountID()", e);
        }
        if (itr != null && itr.hasNext()) {
        	wrt1.info("tran geting accnt1");
            // Only the first matching row is used; any further accounts with the same tenant and
            // label are ignored.
            DBObject acntObj = (DBObject) itr.next();
            wrt1.info("tran geting accnt");
            if (acntObj != null) {                
                acntId = acntObj.getString("account_id");
                return acntId;
            }
            return acntId;
        }        
        return acntId;
    }
    /**
     * 
     * @param domain
     * @param db
     * @return  if entered domain exists in usm_transaction table
     * @throws Exception
     */
    private boolean isEnteredDomainExist(String domain, IDataSource db, ixWriter writer) throws Exception {
        // Reports whether any transaction has this parent domain. Query errors count as not found.
        String whereSql = "parent_domain = '" + escapeSql(domain) + "'";
        try {

            Iterator itr = db.queryObjects("usm_transaction", whereSql);
            
            if (!itr.hasNext())
                return false;      
        } catch (Exception e) {
        	writer.critical("Error in ixSubscription_detail::isEnteredDomainExist()", e);
        	return false;
        }
       return true;   
    }
    /**
     * Exports the transactions to the IX file, since transaction link to 
     * an external account, only the tenant id and label of the account are exported.
     *
     * @param props properties object of the export function.
     * @return a IXUtilReport.
     */
    @Override
    public IXUtilReport exportFile(Map props) {
        IDataSource db = null;
        ixWriter util = null;
        try {
            props.put("format", "XML");
            util = new ixWriter();
            util.initialize("IXTXN0000", props);
            
            // domain is optional. When it is set, at least one transaction must have it as
            // parent_domain; otherwise the export stops and returns null.
            String domain = (String) props.get("domain");
            BillingManager.connect(domain);
            db = BillingManager.getBillingDB(domain);
            if (domain != null && domain.length() > 0) {	            	
            	if (!isEnteredDomainExist(domain, db, util)) {
                    util.error("The entered domain is not found, please enter a valid domain again.");
                    return null;
                }
            }	            
            
            // The domain variable is reused as the where clause: for example, acme becomes
            // parent_domain = 'acme'. When it is null or empty, it is passed to queryObjects
            // unchanged.
            if (domain != null && domain.length() > 0)
                domain = "parent_domain = '" + escapeSql(domain) + "'";
            //Export the transaction table as per the domain provided.
            Iterator tranItr = db.queryObjects("usm_transaction", domain);
            while (tranItr.hasNext()) {
                DBObject txn = (DBObject) tranItr.next();
                // exportTransaction strips account_no and enum_2 from the row before its fields
                // are written.
                Vector[] child = exportTransaction(util, txn);
                util.put(child[0], child[1]);
                
                util.export("transaction");
                
            }
            db.commit();
            
            // When ix provides an export record, it stores the number of transactions exported.
            DBObject exportObj = ix.getExportRecord(props);
            if (exportObj != null) {
                util.debug("Create export record.");

                exportObj.put("num_records", util.getCount());
                db.save(exportObj);
            }
            db.commit();
        }
        catch (Exception ex) {
            if (util != null)
                util.critical("Error exporting transactions:", ex);
            if (db != null)
                db.rollback();
            report = null;
        }
        finally {
            if (util != null) {
                // The count is logged even after a failure, and then covers the transactions built
                // up to that point.
                util.info("Exported transactions: " + util.getCount());
                util.release();
            }
        }

        return report;
    }

    /**
     * Appends tenant_id and label to the given vectors. If the account is missing or the query
     * fails, nothing is added, and the caller still exports an empty account element.
     */
    private void getAccountInfo(String acntId, Vector fields, Vector values) throws Exception {
        StringBuffer query = new StringBuffer();
        query.append("select tenant_id, label from usm_account where account_id = '");
        query.append(escapeSql(acntId)).append("'");
        
        CommonDB db = null;
        Iterator itr = null;       
         
        try {
            // Accounts are read from the common database, not from the billing database used
            // elsewhere in this class.
            db = CommonDB.getDB();
            itr = db.executeQuery(query.toString());
            if (itr != null && itr.hasNext()) {        
                DBObject acntObj = (DBObject) itr.next();
                if (acntObj != null) {              
                    fields.addElement("tenant_id");
                    values.addElement(acntObj.getString("tenant_id"));
                    
                    fields.addElement("label");
                    values.addElement(acntObj.getString("label"));
                }
            }
        } catch (Exception e) {
            ixWriter wrt = new ixWriter();
            wrt.critical("Error in getting accountInfo in ixTransaction::getAccountInfo()", e);
        }
    }
    
    
    private Vector[] getOfferingNameandDomain(int offeringId) throws Exception
    {
    	// Both slots stay null when the offering does not exist, and exportTransaction checks for
    	// that before adding an Offering element.
    	Vector<String>[] offerVec = new Vector[2];
    	
    	 Offerings offering = ServiceOfferingHelper.getOffering(offeringId);
          if (offering != null) {
       
        	  // The tracking id is taken in the offering's own domain, passing this plug-in's
        	  // flags.
        	  String trackingUUID = IxExportImportMapping.getTrackingUUID("usm_offering", offeringId+"", offering.getDomain(), false,false,true,getFlags());
        	  offerVec[0] = new Vector<String>();
        	  offerVec[1] = new Vector<String>();
        	  
              offerVec[0].add("tracking_id");
              offerVec[1].add(trackingUUID);
          }
         
         //And when importing back, it will find it again by the tracking id
         return offerVec; 
    }
	
    private Vector[] exportTransaction(ixWriter util, DBObject txn) throws Exception {
        
       util.debug("Exporting Transaction for account " + txn.getString("account_no") + " with description " + txn.getString("description"));
       
        Vector afields = null;
        Vector avalues = null;
        
        String acntId = txn.getString("account_no");
        // enum_2 holds the offering id. It is removed so that it is exported only as the Offering
        // element's tracking id.
        int offering_id = txn.getInteger("enum_2");
        txn.remove("enum_2");
        
        if (acntId != null && acntId.length() > 0) {
            afields = new Vector();
            avalues = new Vector();
            
            getAccountInfo(acntId, afields, avalues);
            
            // The raw account number is dropped only when account info is exported in its place.
            txn.remove("account_no");
        }
        // Names and values come from two separate iterators, which must yield the same order so
        // that position n pairs name n with value n.
        Iterator itr1 = txn.fields();
        Iterator itr2 = txn.values();
        
        Vector fields = new Vector();
        Vector values = new Vector();
       
        while (itr1.hasNext()) 
        {
            fields.add(itr1.next());
        }
        while (itr2.hasNext()) 
        {
            values.add(itr2.next());
        }
        itr1 = null;
        itr2 = null;
        
        Vector[] xml = new Vector[2];

        if (afields != null && avalues != null) {
            Vector[] acntVec = {afields, avalues};
            fields.addElement("account");
            values.addElement(acntVec);
        }
        
        Vector[] offinfoVec = getOfferingNameandDomain(offering_id);
        if (offinfoVec[0] != null && offinfoVec[1] != null) {
            fields.addElement("Offering");
            values.addElement(offinfoVec); 
        }
        xml[0] = fields;
        xml[1] = values;
        
        // The writer's count is incremented once for each transaction built here.
        util.addCount();
        return xml;
    }

}
