/*
 * Moves requests and their request values between the billing database and XML files. On export,
 * each request whose status is not 0 is written out, limited to one domain when one is given. Its
 * for and by account ids are replaced by nested tenant_id, label and opened_date records, and its
 * values are nested as request_value children. On import, the reader calls importData back.
 * importData checks or defaults the domain and maps the nested account records back to local
 * account ids by label. It adds each account's linked user, saves the request, then saves each
 * child value under the new request id.
 */
package com.ca.usm.ix.common;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.billing.ServiceManager.RequestValue;
import com.ca.usm.common.Account;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.ix.IXException;
import com.ca.usm.ix.IXUtilReport;
import com.ca.usm.ix.ix;
import com.ca.usm.ix.ixPlugin;
import com.ca.usm.ix.ixReader;
import com.ca.usm.ix.ixUtil;
import com.ca.usm.ix.ixWriter;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Imports and exports requests together with their request values.
 */
public class ixRequest extends ixPlugin {
    /**
     * Count keys shared by import and export; the same strings name the totals in the summary log
     * lines.
     */
    private String REQUEST_VALUE = "request value";
    private String REQUEST = "request";

    public ixRequest() {}

    /**
     * Index 0 gives the format option and index 1 the domain option; any other index falls back to
     * the plugin's own help text.
     */
    public String getParamHelp(int cmd) {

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
     * Requires the Billing component, then lets the reader parse the file and call importData back
     * for its content. The billing DB is committed once after the whole file. Any failure is
     * logged, rolled back and turns the returned report into null.
     */
    public IXUtilReport importFile(Map props) throws IXException {
	checkParams(props);
	IDataSource db = null;
	ixReader reader = null;
	
	try {
	    props.put("format", "XML");
	    reader = new ixReader();
	    reader.initialize("IXREQUEST0000", props);
	    reader.checkInstalled("Billing");
	
	    BillingManager.connect(null);
	    db = BillingManager.getBillingDB("");
	    reader.importFile(props, this);
	    db.commit();

	    reader.info("Imported request: " + reader.getCount(REQUEST));
	    reader.info("Imported request value: " + reader.getCount(REQUEST_VALUE));
	} 
	catch (Exception ex) {
	    reader.critical("Error request", ex);
	    if (db != null) {
		db.rollback();
	    }
	    report = null;
	}
	finally {
	    if (reader != null) {
		reader.release();
	    }
	}

	return report;
    }

    /**
     * True only when TenantHelper finds a tenant for the domain; a lookup exception is logged as
     * critical and also counts as not existing.
     */
    private boolean isImportingDomainExist(String domain, ixReader reader) {
    	try {
    		Tenant tenant = TenantHelper.getTenant(domain);
    		if ( tenant == null ) { return false; }
    		return true;
    	} catch (Exception e) {
    		reader.critical("Error occured in icRequest::isImportingDomainExist", e);
    		return false;
    	}
    }
    
    /**
     * Builds one Request from the reader's data and saves it, then saves every Properties child
     * named request_value under the new request id. Errors are logged and rolled back here rather
     * than rethrown to the caller.
     */
    public void importData(ixReader reader) throws Exception {
        CommonDB db = null;

        try {
            reader.skipVerification();
            db = CommonDB.getDB();

            // A domain given on the command line must name an existing tenant or the record is
            // rejected through the catch below; an empty or missing one is replaced by the service
            // provider domain.
            String domain = reader.getDomain();
            if ( domain != null && domain.length() > 0 ) {
            	if ( !isImportingDomainExist(domain, reader) ) {
                	reader.error("The entered domain is not valid, please enter a valid domain again.");
                	throw new Exception("Invalid domian");
            	}
            }

            if ( domain == null || domain.length() == 0 ) {
            	domain = getSPDomain();
            }
            
            Properties data = reader.getData(null);

            // Exported account references arrive as nested Properties. They are resolved to local
            // account ids and removed from data, so Request.importData never receives them as
            // plain columns.
            Properties forProp = (Properties) data.get("request_for_Accnt");
            Properties byProp = (Properties) data.get("request_by_Accnt");
            String forAccntId = null;
            String byAccntId = null;

            if ( forProp != null ) {
    	        forAccntId = getAccountId(forProp, db, reader);
    	        data.remove("request_for_Accnt");
            }
            
            if ( byProp != null ) {
    	        byAccntId = getAccountId(byProp, db, reader);
    	        data.remove("request_by_Accnt");
            }
            
            Request reqObj = new Request();
            reqObj.importData(data);
            
            // The resolved account also sets the user: the first user linked to that account in
            // usm_link_account_user, applied only when non-empty.
            if ( forAccntId != null ) {
            	reqObj.setReqForAccountId(forAccntId);
            	String userId = getUserId(forAccntId, reader);
            	if ( userId != null && userId.length() > 0 ) {
            		reqObj.setReqForUserId(userId);
            	}
            }

            if ( byAccntId != null ) {
            	reqObj.setReqByAccountId(byAccntId);
            	String byUserId = getUserId(byAccntId, reader);
            	if ( byUserId != null && byUserId.length() > 0 ) {
            		reqObj.setReqByUserId(byUserId);
            	}
            }
            
            // Requests exported from a service provider domain are bound to the local service provider
            String exported_domain = reqObj.getDomain();
            // isSPDomain is true both for service provider tenants and for domains with no local
            // tenant. A request exported from a tenant that does not exist here is therefore also
            // bound to the local service provider domain.
            if ( exported_domain != null && exported_domain.length() > 0 && isSPDomain(exported_domain) ) {
                reqObj.setDomain(getSPDomain());
            }
            
            // If saveImport returns a negative id, child values are saved without setrequestID
            // being called.
            int requestId = -1;
            requestId = reqObj.saveImport(db);
            reader.addCount(REQUEST);
            reader.debug("ixreader:: importData; reuqestId = " + requestId);
            
            

            // Children that are not Properties are skipped. Each value is saved and counted in the
            // same transaction as its request, and that transaction is committed once after the
            // loop.
            Enumeration e = ixReader.getChildData(data, "request_value");
            while(e != null && e.hasMoreElements()) {
                RequestValue reqValue = new RequestValue();
                Object obj = e.nextElement();

                if (!(obj instanceof Properties)) {
                    continue;
                }
                reader.debug("ixreader:: importData; obj is a properties ");
                Properties reqchild = (Properties) obj;
                reqValue.importData(reqchild);
                if (requestId > -1) {
                    reqValue.setrequestID(requestId);
                } 
                reqValue.saveImport(db);
                reader.debug("Writing request_value...");
                reader.addCount(REQUEST_VALUE);
            }
            db.commit();
        }
        catch (Exception ex) {
            reader.error("Error importing reqquest and request_value", ex);
            if (db!= null) {
                db.rollback();
            }
        }
    }

    /**
     * Unknown domains are treated as service provider domains.
     */
    private boolean isSPDomain(String domain) throws Exception {
    	
    		// A lookup exception propagates to importData, where it is logged and the record's
    		// work is rolled back.
    		Tenant tenant = TenantHelper.getTenant(domain);
    		
    		if (tenant == null) {
    			return true;
    		}
    		
    		if (tenant.isServiceProvider()) {
    			return true;
    		}
    		
    	return false;
    }
    
    /**
     * Escapes a value for use inside a single-quoted SQL literal.
     */
    private static String escapeSql(String value) {
    	// Doubling each quote keeps the value inside the literal; for example it's becomes it''s.
    	return value == null ? null : value.replace("'", "''");
    }
    
    /**
     * Opens its own CommonDB.getDB() handle. Returns the user_id of the first matching link row,
     * or null when there is none or the query fails; a failure is only logged.
     */
    private String getUserId(String accountNo, ixReader reader) throws Exception {
    	StringBuffer buff = null;
    	CommonDB db = null;
    	String userId = null;
    	
    	try {
    		buff = new StringBuffer();
    		buff.append("select user_id from usm_link_account_user where account_id = '").append(escapeSql(accountNo)).append("'");
    		db = CommonDB.getDB();
    		Iterator itr = db.executeQuery(buff.toString());    		
    		
    		if (itr.hasNext()) {
    			DBObject Obj = (DBObject) itr.next();
    			userId = Obj.getString("user_id");
    		}
    	}
    	catch (Exception e) {
    		reader.error("Excepiton occured in ixRequest::getUserId() ==> " + e.getMessage());
    	}
    	
    	return userId;
    }
    
    /**
     * Finds the local account by label; tenant_id only decides whether the label is kept or
     * rewritten. For an unknown tenant the prefix is replaced with the service provider id: tenant
     * T9 missing, label T9:acct and provider SP1 gives SP1:acct. Returns null when no account
     * matches or any step throws.
     */
    private String getAccountId(Properties Prop, CommonDB db, ixReader reader) throws Exception {
    	StringBuffer buff = new StringBuffer();
    	String tenantId = null;
    	String label = null;
    	Tenant tenant = null;
    	String AccntId = null;
    	
    	try {
	    	tenantId = Prop.getProperty("tenant_id");
	    	label = Prop.getProperty("label");
	    	tenant = TenantHelper.getTenant(tenantId);
	       	
	    	// Unknown tenants fall back to the service provider
	    	if ( tenant == null ) {
	    		tenant = TenantHelper.getServiceProvider();
	    		tenantId = tenant.getTenantID();
	    		label = changeLabel(label, tenantId); 
	    	}
	    	
	   
	    	buff.append("select account_id from usm_account where label = '").append(escapeSql(label)).append("'");
	
	    	Iterator itr = db.executeQuery(buff.toString());
	    	
	    	if ( !itr.hasNext() ) {
	    		return null;
	    	}
	    	
	    	// Only the first matching row is used, and it is read as an Account.
	    	Account accntObj = (Account) itr.next();
	    	AccntId = accntObj.getAccountID();
    	}
    	catch (Exception e) {
    		reader.critical("Error in ixRequest::getAccountId()", e);
    		return null ;
    	}
    	
    	return AccntId;
    }
    
    
    /**
     * Replaces the prefix before the first ':' of the label with the given service provider id.
     */
    private String changeLabel(String label, String SP) {
    	// A label with no ':' or with ':' as its first character returns null rather than a
    	// relabeled string; for T9:acct and SP1, index is 2 and the result is SP1:acct.
    	int index = label.indexOf(":");
    	String str = null;
    	if ( index > 0 ) {
    		str = label.substring(index);
    		str = SP + str;
    	}
    	
    	return str;
    }
    
    
    /**
     * A domain counts as existing only if at least one usm_request row carries it. Errors are
     * logged through the writer and count as not existing.
     */
    private boolean isEnteredDomainExist(IDataSource db, String domain, ixUtil writer) throws Exception {
    	try{
    		domain = "domain = '" + escapeSql(domain) + "'"; 
    		Iterator itr = (db.queryObjects("usm_request", domain));
    		if (itr == null || !itr.hasNext() ) {    			
    			return false;
    		}
    		return true;
    	}
    	catch (Exception e) {
    		writer.info("Error occured in ixRequest::isExportDomainExist()" + e.getMessage());
    		return false;
    	}
    }
    /**
     * Connects billing to the given domain, or to none, and checks the domain. It then writes one
     * request element per matching usm_request row. After the loop it commits, saves an export
     * record holding the writer's count when ix.getExportRecord returns one, and commits again.
     * Failures roll back and turn the returned report into null.
     */
    public IXUtilReport exportFile(Map props) {
        IDataSource db = null;
        ixWriter writer = null;

        try {
            props.put("format", "XML");
            writer = new ixWriter();
            writer.initialize("IXRQ0000", props);
            writer.checkInstalled("Billing");

            String domain = (String) props.get("domain");
            BillingManager.connect(domain);
            db = BillingManager.getBillingDB(domain);
            
            if ( domain != null && domain.length() > 0 ) {
                if ( !isEnteredDomainExist(db, domain, writer) ) {
                	writer.error("The entered domain is not valid, please enter a valid domain again.");
                	// Returning here still runs the finally block, so the writer is released.
                	return null;
            	}
            }
            
            StringBuffer sql = new StringBuffer();
            sql.append("status != 0");
            if (domain != null && domain.length() > 0) {
                sql.append(" and domain='").append(escapeSql(domain)).append("'");
            }
            
            
            Iterator i = db.queryObjects("usm_request", (sql.toString()));

            while (i.hasNext()) {
                Request reqObj = (Request) i.next();
                String reqforAccntId = reqObj.getReqForAccountId();
                String reqByAccntId = reqObj.getReqByAccountId();
                Vector forField = null;
                Vector forValue = null;
                Vector forAccnt[] = null;
                Vector byField = null;
                Vector byValue = null;
                Vector byAccnt[] = null;
                
                // Account ids are replaced by tenant/label data so they can be resolved on import
                if ( reqforAccntId != null ) {
                	forField = new Vector();
                	forValue = new Vector();
                	getAccountInfo(db, reqforAccntId, forField, forValue);
                	// A pair is attached only when getAccountInfo found the account. The raw id
                	// column is removed either way, so an account that cannot be found is exported
                	// with no reference at all.
                	if ( forField.size() > 0 && forValue.size() > 0 ) {
                		forAccnt = new Vector[2];
                		forAccnt[0] = forField;
                		forAccnt[1] = forValue;
                	}
                	
                	reqObj.remove("req_for_account_id");
                }
                
                if ( reqByAccntId != null ) {
                	byField = new Vector();
                	byValue = new Vector();
                	getAccountInfo(db, reqByAccntId, byField, byValue);
                	if ( byField.size() > 0 && byValue.size() > 0 ) {
                		byAccnt = new Vector[2];
                		byAccnt[0] = byField;
                		byAccnt[1] = byValue;
                	}
                	
                	reqObj.remove("req_by_account_id");
                }
                
                // Account pairs and value rows are appended as extra field and value entries. Each
                // Vector[2] of fields and values is written as a nested record, which importData
                // reads back as Properties.
                Vector rFields = reqObj.getExportFields();
                Vector rValues = reqObj.getExportValues();
                
                if ( forAccnt != null ) {
	                rFields.addElement("request_for_Accnt");
	                rValues.addElement(forAccnt);
                }
                
                if ( byAccnt != null ) {
	                rFields.addElement("request_by_Accnt");
	                rValues.addElement(byAccnt);
                }
                
                
                
                // Values are fetched by the request's id. Each one is added under the repeated
                // field name request_value and counted before its parent request is written.
                Iterator itr = RequestValue.getRequestHeaderValues(reqObj.getInteger("request_id"));
                while (itr.hasNext()) {
                    
                    RequestValue vObj = (RequestValue) itr.next();
     
                    Vector vFields = vObj.getExportFields();
                    Vector vValues = vObj.getExportValues();
                    
                    Vector vRow[] = {vFields, vValues};

                    rFields.addElement("request_value");
                    rValues.addElement(vRow);
                    writer.addCount(REQUEST_VALUE);
                } 
               
                writer.put(rFields, rValues);
                writer.export("request");
                writer.addCount(REQUEST);
            }
            db.commit();

            // The export record is saved only after the request rows have been committed, so its
            // num_records reflects the finished export.
            DBObject exportObj = ix.getExportRecord(props);

            if (exportObj != null) {
                writer.debug("Create export record.");
                exportObj.put("num_records", writer.getCount());
                db.save(exportObj);
            }
            db.commit();
        }
        catch (Exception ex) {
            writer.critical("Error exporting offerings:", ex);
            if (db != null) {
                db.rollback();
            }
            report = null;
        }
        finally {
            if (writer != null) {
                writer.release();
            }
        }

        writer.info("Exported request: " + writer.getCount(REQUEST));
        writer.info("Exported request value: " + writer.getCount(REQUEST_VALUE));
        return report;
    }

    /**
     * Adds XML to whatever formats the base plugin already offers.
     */
    public Vector getFormats() {
        Vector formats;

        formats = super.getFormats();
        formats.addElement("XML");

        return formats;
    }
    
    
    /**
     * Appends tenant_id, label and opened_date of the first matching usm_account row to the
     * parallel fields and values vectors. When no row matches or the query fails they stay empty,
     * which exportFile treats as no account. Errors are logged through a new ixWriter, not the
     * export's writer.
     */
    private void getAccountInfo(IDataSource db, String AccntId, Vector fields, Vector values) throws Exception {
    	Iterator itr;
    	DBObject accntObj = null;
    	StringBuffer query = new StringBuffer();
    	query.append("select * from usm_account where account_id = '").append(escapeSql(AccntId)).append("'");
    	
    	try {
    		itr = db.executeQuery(query.toString());
    		if ( itr != null && itr.hasNext() ) {
    			accntObj = (DBObject) itr.next();
    			if (accntObj != null ) {
    				fields.addElement("tenant_id");
    				values.addElement(accntObj.getString("tenant_id"));
    				fields.addElement("label");
    				values.addElement(accntObj.getString("label"));
    				fields.addElement("opened_date");
    				values.addElement(accntObj.getString("opened_date"));
    			}
    		}
    	}
    	catch (Exception e) {
    		ixWriter wrt = new ixWriter();
    		wrt.critical("Error in getting account info in ixRequest::getAccountInfo()", e);
    	}
    }
}
