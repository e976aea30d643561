/*
 * Represents one stored payment method of a billing account as a BillingObject row in
 * usm_payment_method, identified by the pair account_no and id, with each property kept under a
 * column key through put and get. Export and import move the same properties through parallel name
 * and value vectors or a Properties set, which subclasses extend by appending their own columns.
 * prePersist validates the row and allocates the id before the base class saves it. applyPayment
 * turns a persisted method into a PaymentTran that subclasses then adjust. Because the class
 * extends BillingObject rather than CAccountPlugin, it carries its own copy of the plugin identity
 * fields.
 */
package com.ca.usm.billing.AccountManager;

import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.billing.Currency;
import com.ca.usm.billing.StatementEngine.Statement;
import com.ca.usm.common.Account;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.util.DateTime;

import java.io.InvalidObjectException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

public abstract class CPaymentMethod extends BillingObject implements IAccountPlugin{
	// Status Types
	public static final int	ST_INACTIVE		    = 0;
	public static final int	ST_ACTIVE		    = 1;
	public static final int	ST_OPENED		    = 2;
	public static final int	ST_CLOSED		    = 3;
	/**
	 * isDeleted reports true only for this value.
	 */
	public static final int	ST_DELETED	        = -1;
	
	/**
	 * ST_ALL is not a stored status; passing it to queryPaymentMethodEntries drops the status
	 * condition so rows of every status match.
	 */
	public static final int ST_ALL		        = 4;
	
	// Payment Charge Types
	public static final int CT_CREDIT           = 0;
	public static final int CT_DEBIT            = 1;
	
	/**
	 * applyPayment turns CT_DEFAULT into CT_CREDIT before building the transaction, so a
	 * PaymentTran from that path never carries this value.
	 */
	public static final int CT_DEFAULT          = 3;

    /* Log instance */
	private static final Log log = LogFactory.getLog(CPaymentMethod.class);

	public CPaymentMethod() {
		super("usm_payment_method");
		
		// Initialize status
		try {
		    // New objects begin inactive; any exception from storing the status is caught and
		    // ignored here.
		    setStatus(ST_INACTIVE);
		} catch (Exception ex) {
		    
		}
	}
	
	// See if this payment method object is deleted
	public boolean isDeleted(){
	    return getStatus() == ST_DELETED;
	}
	
	/**
	 * @see com.ca.usm.datasource.DBObject#getPrimaryKeys()
	 */
	public String[] getPrimaryKeys(){
		// The key is composite because ids are numbered per account, which is why prePersist asks
		// for the next id using the account number.
		String[] keys = {"account_no", "id"};
		return keys;
	}
	
	// Exports data member names.
	public Vector<String> getExportFields() {
		// The order of names here must match the order of values in getExportValues, since the two
		// vectors are paired by position. Subclasses append after calling super so their entries
		// stay aligned.
		Vector<String> fields = new Vector<String>();
		
		fields.addElement("pm_title");
		fields.addElement("pm_name");
		fields.addElement("pm_address1");
		fields.addElement("pm_address2");
		fields.addElement("pm_city");
		fields.addElement("pm_state");
		fields.addElement("pm_zip");
		fields.addElement("pm_country");
		fields.addElement("pm_telephone");
		fields.addElement("pm_fax");
		fields.addElement("pm_email");
		fields.addElement("pm_opened_date");
		fields.addElement("pm_closed_date");
		fields.addElement("pm_active_date");
		fields.addElement("pm_inactive_date");
		fields.addElement("pm_status");

		return fields;
	}
	
	// Exports data member name values.
	public Vector<String> getExportValues() throws Exception {
		Vector<String> values = new Vector<String>();
		
		values.addElement(getTitle());
		values.addElement(getName());
		values.addElement(getAddress1());
		values.addElement(getAddress2());
		values.addElement(getCity());
		values.addElement(getState());
		values.addElement(getZip());
		values.addElement(getCountry());
		values.addElement(getTel());
		values.addElement(getFax());
		values.addElement(getEmail());
		// Dates are written through DateTime.wvDateToString so importData can read them back
		// through stringToWvDate.
		values.addElement(DateTime.wvDateToString(getOpenedDate()));
		values.addElement(DateTime.wvDateToString(getClosedDate()));
		values.addElement(DateTime.wvDateToString(getActiveDate()));
		values.addElement(DateTime.wvDateToString(getInactiveDate()));
		// The status is written as a decimal string that importData parses back, e.g. ST_DELETED
		// exports as -1.
		values.addElement(String.valueOf(getStatus()));
		
		return values;
	}
	
	// Import data member from an instance of java Properties class.
	public void importData(Properties data) throws Exception {
		
		// Reads the same pm_ names that getExportFields writes; those export names differ from the
		// p_ column keys the setters store under.
		setTitle(data.getProperty("pm_title"));
		setName(data.getProperty("pm_name"));
		setAddress1(data.getProperty("pm_address1"));
		setAddress2(data.getProperty("pm_address2"));
		setCity(data.getProperty("pm_city"));
		setState(data.getProperty("pm_state"));
		setZip(data.getProperty("pm_zip"));
		setCountry(data.getProperty("pm_country"));
		setTel(data.getProperty("pm_telephone"));
		setFax(data.getProperty("pm_fax"));
		setEmail(data.getProperty("pm_email"));
		setOpenedDate(DateTime.stringToWvDate(data.getProperty("pm_opened_date")));
		setClosedDate(DateTime.stringToWvDate(data.getProperty("pm_closed_date")));
		setActiveDate(DateTime.stringToWvDate(data.getProperty("pm_active_date")));
		setInactiveDate(DateTime.stringToWvDate(data.getProperty("pm_inactive_date")));
		// Integer.parseInt throws NumberFormatException when pm_status is missing or not a number,
		// and by then all earlier properties have already been set.
		setStatus(Integer.parseInt(data.getProperty("pm_status")));

	}
	
	// Account number
	public void setAccountNo(String accountNo) {
		put("account_no", accountNo);
	}
	public String getAccountNo() {
		return getString("account_no");
	}
	
	// Payment ID
	public void setID(int id) {
		put("id", id);
	}
	public int getID() {
		return getInteger("id");
	}
	
	// Payment domain
	public void setDomain(String domain) {
		put("domain", domain);
	}
	public String getDomain() {
		return getString("domain");
	}
	
	// Parent domain
	public void setParentDomain(String parentDomain) {
		put("parent_domain", parentDomain);
	}
	public String getParentDomain() {
		return getString("parent_domain");
	}
	
	// Status
	public void setStatus(int status) {
		put("status", status);
	}
	public int getStatus() {
		return getInteger("status");
	}
	
	// Type 1
	public void setType1(String type1) {
		// type_1 holds the payment method type name that createNew assigns and applyPayment copies
		// into the transaction.
		put("type_1", type1);
	}
	public String getType1() {
		return getString("type_1");
	}
	
	// Title
	public void setTitle(String title) {
		put("p_title", title);
	}
	public String getTitle() {
		return getString("p_title");
	}
	
	// Name
	public void setName(String name) {
		put("p_name", name);
	}
	public String getName() {
		return getString("p_name");
	}
	
	// Address 1
	public void setAddress1(String add1) {
		put("p_address1", add1);
	}
	public String getAddress1() {
		return getString("p_address1");
	}
	
	// Address 2
	public void setAddress2(String add2) {
		put("p_address2", add2);
	}
	public String getAddress2() {
		return getString("p_address2");
	}
	
	// City
	public void setCity(String city) {
		put("p_city", city);
	}
	public String getCity() {
		return getString("p_city");
	}
	
	// State
	public void setState(String state) {
		put("p_state", state);
	}
	public String getState() {
		return getString("p_state");
	}
	
	// Zip
	public void setZip(String zip) {
		put("p_zip", zip);
	}
	public String getZip() {
		return getString("p_zip");
	}
	
	// Country
	public void setCountry(String country) {
		put("p_country", country);
	}
	public String getCountry() {
		return getString("p_country");
	}
	
	// Tel
	public void setTel(String tel) {
		put("p_tel", tel);
	}
	public String getTel() {
		return getString("p_tel");
	}
	
	// Fax
	public void setFax(String fax) {
		put("p_fax", fax);
	}
	public String getFax() {
		return getString("p_fax");
	}
	
	// EMail
	public void setEmail(String email) {
		put("p_email", email);
	}
	public String getEmail() {
		return getString("p_email");
	}
	
	// Opened date
	public void setOpenedDate(Date openDate) {
		put("opened_date", openDate);
	}
	public Date getOpenedDate() {
		return (Date)get("opened_date");
	}
	
	// Closed date
	public void setClosedDate(Date closedDate) {
		put("closed_date", closedDate);
	}
	public Date getClosedDate() {
		return (Date)get("closed_date");
	}
	
	// Active date
	public void setActiveDate(Date activeDate) {
		put("active_date", activeDate);
	}
	public Date getActiveDate() {
		return (Date)get("active_date");
	}
	
	// Inactive date
	public void setInactiveDate(Date inactiveDate) {
		put("inactive_date", inactiveDate);
	}
	public Date getInactiveDate() {
		return (Date)get("inactive_date");
	}

	// Factory methods for creating payment method objects
	public static DBObject createNew(String type, DBObject existingPaymentMethod) throws Exception {
	    // A null or empty type returns the existing object itself, not a copy.
	    if (type == null || type.length() == 0) {
	        return existingPaymentMethod;
	    }
	    // AccountManager.newPaymentMethod supplies the subclass for the type, and cloneFrom copies
	    // the existing object's values. type_1 is set afterwards so the copied type is replaced by
	    // the new one. Subclasses share generic columns such as text_1 and date_1 with different
	    // meanings, so a converted object keeps those raw values under its new interpretation.
	    CPaymentMethod newObj = AccountManager.newPaymentMethod(type);
	    newObj.cloneFrom(existingPaymentMethod);
	    newObj.setType1(type);
	    
	    return newObj;
	}
	
	// Pre-persist checking
    protected IDataObject prePersist() throws Exception {
		// Check account No.
		String accountNo = getAccountNo();
		// Both the account number and the domain must be non-empty before saving. The domain also
		// selects which billing database supplies the next id.
		if (accountNo.length() == 0) {
			throw new InvalidObjectException("Account number must be specified");
		}
		
		// Check domain
		String domain = getDomain();
		if (domain.length() == 0) {
			throw new InvalidObjectException("Domain must be specified");
		}
		
		// Get next payment method ID
		if (isNew()) {
			IDataSource db = BillingManager.getBillingDB(domain);
			put("id", BillingAccount.getNextPaymentID(db, accountNo));
		}
		
    	return super.prePersist();
    }
    
    // Escape single quotes for use inside a quoted SQL literal
    private static String escapeSql(String value) {
        // Doubles each single quote, e.g. ab'c becomes ab''c, so the value stays inside the quoted
        // literal of the where clause built below. Null passes through unchanged.
        return value == null ? null : value.replace("'", "''");
    }
    
    // Get matched payment methods
    public Iterator<?> queryPaymentMethodEntries(BillingAccount ba, int status, String type)
    throws Exception {
    		// Construct search arguments
    		StringBuffer sql = new StringBuffer("account_no='");
    		// Builds a where clause for usm_payment_method. For example, account A1, status
    		// ST_ACTIVE and type T give account_no='A1' and status=1 and type_1='T'. ST_ALL drops
    		// the status test and a null type drops the type test. The query uses only its
    		// arguments, not this object's fields.
    		sql.append(escapeSql(ba.getAccountNo())).append("'");
    		if (status != ST_ALL) {
    			sql.append(" and status=").append(String.valueOf(status));
    		}
    		if (type != null) {
    			sql.append(" and type_1='").append(escapeSql(type)).append("'");
    		}
    		
    		// Rows come from the billing database of the account's domain.
    		IDataSource db = BillingManager.getBillingDB(ba.getDomain());
    		return db.queryObjects("usm_payment_method", sql.toString());
    }
    
    // Get all allowable payment methods
    public static Iterator<String> queryAllowablePaymentMethods(BillingAccount ba) {
        Vector<String> pm = new Vector<String>();
        try {
            // Get Service Provider Domain
            Account account = Account.getAccount(ba.getAccountNo());
            String tenantId = account.getTenantID();
            Tenant tenant = TenantHelper.getTenant(tenantId);
            String parentDomain = tenant.getTenantID();
            // A service-provider tenant's configuration is read under its own tenant id, and any
            // other tenant uses its parent tenant id. A null result yields an empty iterator.
            if (!tenant.isServiceProvider()) {//this is reseller level account
                parentDomain = tenant.getParentTenantID();
            }
            if (parentDomain == null) {
                return pm.iterator();
            }
            // Each paymentmethods config entry whose value reads as true, with false as the
            // default, contributes its name. The names appear in the map's iteration order.
            BillingConfig bc = new BillingConfig();
            Map<String, BillingConfigObject> hnvp = bc
                    .queryBillingConfigObjects(parentDomain, "paymentmethods");
            Iterator<BillingConfigObject> i = hnvp.values().iterator();
            while (i.hasNext()) {
                BillingConfigObject bcObj = i.next();
                boolean bAllowed = bcObj.getValueAsBoolean(false);
                if (bAllowed) {
                    pm.addElement(bcObj.getName());
                }
            }
        } catch (Exception ex) {
            // Any failure is logged and the names gathered so far are still returned, so the
            // caller gets an empty or partial list rather than an exception.
            log.error("ACCMGR0000", ex);
        }
        return pm.iterator();
    }
    
    /**
     * Apply payment and create the payment transaction
     * @param ba
     * @param statement
     * @param paymentAmount
     * @param paymentResponse
     * @param comment
     * @param postDate
     * @param chargeType
     * @throws InvalidObjectException
     */
    public PaymentTran applyPayment(BillingAccount ba,
            Statement statement,
            Currency paymentAmount,
            String paymentResponse,
            String comment,
            Date postDate,
            int chargeType)
    throws InvalidObjectException {
        log.debug("Applying payment...");
        // Only a persisted method has an id to record in the transaction, so an unsaved one is
        // rejected.
        if (isNew()) {
            throw new InvalidObjectException("PaymentMethod object is not persistent");
        }
        
        // A missing posting date defaults to today in GMT.
        if (postDate == null) {
            postDate = DateTime.getTodayAsGMT();
        }
        
        // Make overwriting using comment
        if (paymentResponse == null) {
            // A null response is replaced by the configured statementengine payment_response value
            // of the current billing domain.
            String domain = BillingManager.getDomain();
            BillingConfig bc = new BillingConfig();
            BillingConfigObject bco = bc.getBillingConfigObject(domain, "statementengine", "payment_response");
            paymentResponse = bco.getValue();
        }
        // The comment is appended after a comma, e.g. response Paid and comment ref 12 give Paid,
        // ref 12. With an empty response the comment replaces it, and an empty or null comment
        // leaves the response as is.
        if (comment != null) {
            if (paymentResponse.length() != 0) {
                if (comment.length() > 0) {
                    paymentResponse += ", " + comment;
                }
            } else {
                paymentResponse = comment;
            }
        }

        if (chargeType == CT_DEFAULT) {
            chargeType = CT_CREDIT;
        }
        // Construct payment tran        
        log.debug("Construct payment transaction.");
        // -1 is passed as the statement id when the payment is not tied to a statement.
        int statementID = -1;
        if(statement != null) {
        	statementID =  statement.getStatementID();
        }
        PaymentTran pt = new PaymentTran(ba,
        				statementID,
        				postDate,
        				paymentResponse,
        				paymentAmount,
        				chargeType);
        // The payment date starts as the posting date; Check and Coupon override it after this
        // method returns.
        pt.setPaymentID(getID());
        pt.setPaymentType(getType1());
        pt.setPaymentDate(postDate);
        
        
    	return pt;
    }
    
    /**
     * Plugin identity is null until set through the package-private setters below, and it is kept
     * apart from the columns stored by put.
     */
    private String m_pid  = null;
	private String m_pclass = null;
	private String m_pdisplayName = null;
	private String m_ptype = null;
	
    /**
     * @see com.ca.usm.billing.AccountManager.IAccountPlugin#Initialize(com.ca.usm.datasource.DBObject)
     */
    @Override
    public void Initialize(DBObject dobj) throws AcctPluginInitializationException {

    }

    /**
     * @see com.ca.usm.billing.AccountManager.IAccountPlugin#Uninitialize()
     */
    @Override
    public void Uninitialize() throws AcctPluginUnInitializationException {

    }

    /**
     * @see com.ca.usm.billing.AccountManager.IAccountPlugin#getPluginID()
     */
    @Override
    public String getPluginID() {
        return m_pid;
    }

    /**
     * @see com.ca.usm.billing.AccountManager.IAccountPlugin#getPluginClass()
     */
    @Override
    public String getPluginClass() {
        return m_pclass;
    }

    /**
     * @see com.ca.usm.billing.AccountManager.IAccountPlugin#getPluginType()
     */
    @Override
    public String getPluginType() {
        return m_ptype;
    }

    /**
     * @see com.ca.usm.billing.AccountManager.IAccountPlugin#getPluginDisplayName()
     */
    @Override
    public String getPluginDisplayName() {
        return m_pdisplayName;
    }
    
    void setPluginID(String pluginID){
		 m_pid = pluginID;
	 }
	
	void setPluginClass(String pluginClass){
		 m_pclass= pluginClass;
	 }
	
	void setPluginType(String pluginType){
		 m_ptype= pluginType;
	 }
	
	void setPluginDisplayName(String pluginDisplayName){
		 m_pdisplayName = pluginDisplayName;
	 }
}
