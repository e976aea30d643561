/*
 * Represents one billing account as a record of the usm_billing_account table, where each typed
 * getter and setter reads or writes one named column through the inherited get/put store. Static
 * helpers look accounts up by label or number, hand out per-account sequence numbers by
 * incrementing a counter column in the database, and build a new account from the tenant's
 * billing-profile configuration. Instance methods recompute debit and credit totals from
 * transaction rows, build the account's domain-path row from the tenant hierarchy, and load or
 * cancel subscriptions. delete removes the account together with its dependent rows in one
 * transaction, and the prePersist override rejects an empty account number and derives the
 * statement-notification ID before the superclass hook runs.
 */
package com.ca.usm.billing.AccountManager;

import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.BillingObject;
import com.ca.usm.billing.Currency;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.billing.StatementEngine.SEutil;
import com.ca.usm.billing.StatementEngine.Statement;
import com.ca.usm.common.Account;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.DateTime;
import com.ca.usm.util.Util;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

public class BillingAccount extends BillingObject {
	/**
	 * Status codes stored in the status column. ST_DELETED is what isDeleted tests, what
	 * getBillingAccount filters out and what delete writes before removing the row; importData
	 * accepts only these five values, given as the strings -1 to 3.
	 */
	public static final int ST_DELETED = -1;
    public static final int ST_CLOSED = 0;
    public static final int ST_OPEN = 1;
    public static final int ST_SUSPENDED = 2;
    public static final int ST_CLOSED_REQUESTED = 3;
    
    /**
     * Values of notify_stmt_to: prePersist copies the account number into notify_stmt_id for
     * NT_ACCOUNT and the domain for any other value, NT_TENANT included.
     */
    public static final int NT_TENANT = 0;
    public static final int NT_ACCOUNT = 1;
    
    public static final int NT_STM_NOT_SEND = 0;
    public static final int NT_STM_SEND = 1;
    
    public static final int PA_STM_TO_STM = 0;
    public static final int PA_RUN_BAL = 1;
    
    public static final int NO_AUTO_INVOICE = 0;
    public static final int AUTO_INVOICE = 1;
    
    /**
     * Account types; queryBalance checks only AT_ZERO_BALANCE, which forces both totals to zero
     * without reading any transactions.
     */
    public static final int AT_OPEN_ITEM = 0;
    public static final int AT_BALANCE_FORWARD = 1;
    public static final int AT_ZERO_BALANCE = 2;
    
    /**
     * The constructor gives new accounts BT_BILLABLE for both account_type and billing_type.
     */
    public static final int BT_BILLABLE = 0;
    public static final int BT_RESOURCE = 1;
    
    /**
     * AGT_NA has the same value, -1, that the constructor writes to aggregation_type.
     */
    public static final int AGT_NA                   = -1;
    public static final int AGT_ACCOUNT_TOTAL      = 0;
    public static final int AGT_CHARGE_TOTAL          = 1;
    
    /**
     * Values of the aggregate column. queryBalance switches to the domain-wide sum only for
     * AG_AGGREGATE_ACCOUNT, and that sum takes in accounts whose aggregate lies between
     * AG_AGGREGATE and AG_AGGREGATE_ACCOUNT, that is 1 or 2.
     */
    public static final int AG_DONT_AGGREGATE=0;
    public static final int AG_AGGREGATE=1;
    public static final int AG_AGGREGATE_ACCOUNT=2;
    
    private static final Log log  = LogFactory.getLog(BillingAccount.class);
    
    /**
     * Fills the columns a new account needs, so a fresh object can be saved once its number,
     * domain and label are set. Any exception from the setters is swallowed, leaving only the
     * defaults written before it.
     */
    public BillingAccount() {
        super("usm_billing_account");

        try {
	        // Taken once so the opened, billing-cycle and last-invoice dates all carry the same
	        // GMT day.
	        Date today = DateTime.getTodayAsGMT();
	
	        // setStatus also stamps closed_date with today's GMT date, so a new open account
	        // already carries a closed date.
	        setStatus(BillingAccount.ST_OPEN);
	        setOpenedDate(today);
	        setBillingCycle("Monthly");
	        setBillingCycleInterval(1);
	        setBillingCycleDate(today);
	        setLastInvoiceDate(today);
	        setAccountType(BT_BILLABLE);
	        setBillingType(BT_BILLABLE);
	        setCreditAmountC(Currency.getZero());
	        setDebitAmountC(Currency.getZero());
	        setInvoiceMethod("Postal");
	        setPaymentMethod("CreditCard");
	        setDaysDue(0);
	        setGraceDays(0);
	        setNotificationDays(0);
	        setNotificationMethod("Postal");
	        setNotifyStmtMethod("Postal");
	        setNotifyStmtID("na");
	        // -1 marks that no statement exists yet, and queryLastStatement returns null for it.
	        // The payment and transaction counters also start at -1, so the first ID getNextID
	        // hands out for them is 0.
	        setLastStatementID(-1);
	        put("last_payment_id", -1);
	        put("last_transaction_id", -1);
	        // aggregate 0 is AG_DONT_AGGREGATE, so queryBalance sums only this account's own
	        // transactions until this is changed.
	        setAggregate(0);
	        setAggregationType(-1);
        } catch (Exception e) {
        }
    }

    @Override
    public String[] getPrimaryKeys() {
        // account_no alone identifies the row; prePersist rejects an empty one, and getNextID and
        // delete address rows by it.
        String[] keys = { "account_no" };
        return keys;
    }

    @Override
    public boolean isDeleted() {
        return getStatus() == ST_DELETED;
    }
    
    /**
     * Loads the statement named by last_statement_id from the billing database of this account's
     * domain; returns null while the ID is still the constructor's -1.
     */
    public Statement queryLastStatement() throws Exception {
        if (getLastStatementID() == -1)
            return null;
        IDataSource db = BillingManager.getBillingDB(getDomain());
        return (Statement) db.getObject("usm_statement", getLastStatementID());
    }

    /**
     * Returns the first account whose label matches, or null. Unlike getBillingAccount it does not
     * skip deleted accounts, and it leaves commit and rollback to the caller's source.
     */
    public static BillingAccount queryBillingAccount(IDataSource db, String accountLabel) throws Exception {
        Iterator<?> i = db.queryObjects
            ("usm_billing_account", " account_label = ?", Arrays.asList(new Object[] { accountLabel }));
        return (i.hasNext()) ? (BillingAccount) i.next() : null;
    }
    
    /**
     * Same lookup keyed on account_no; createUsingDefaults uses it to choose between refreshing an
     * existing account and creating a new one.
     */
    public static BillingAccount queryBillingAccountByNo(IDataSource db, String accountNo) throws Exception {
        Iterator<?> i = db.queryObjects
            ("usm_billing_account", "account_no = ?", Arrays.asList(new Object[] { accountNo }));
        return (i.hasNext()) ? (BillingAccount) i.next() : null;
    }

    public void setAccountNo(String accountNo) {
        put("account_no", accountNo);
    }

    public void setAccountLabel(String accountLabel) {
        put("account_label", accountLabel);
    }
    
    public void setDomain(String domain) {
        put("domain", domain);
    }

    public void setParentDomain(String parentDomain) {
        put("parent_domain", parentDomain);
    }

    public void setOpenedDate(Date date) {
        put("opened_date", date);
    }

    public void setClosedDate(Date date) {
        put("closed_date", date);
    }
  
    public void setBillingCycle(String billingCycle) {
        put("billing_cycle", billingCycle);
    }

    public void setBillingCycleDate(Date date) {
        put("billing_cycle_date", date);
    }

    public void setBillingCycleInterval(int interval) {
        put("billing_cycle_interval", interval);
    }

    public void setInvoiceMethod(String invoiceMethod) {
        put("invoice_method", invoiceMethod);
    }

    public void setInvoiceSentDate(Date date) {
        put("invoice_sent_date", date);
    }

    public void setPaymentMethod(String paymentMethod) {
        put("payment_method", paymentMethod);
    }

    /**
     * Every status change, reopening included, also overwrites closed_date with today's GMT date.
     */
    public void setStatus(int status) {
        put("status", status);
        setClosedDate(DateTime.getTodayAsGMT());
    }

    public void setStatusReason(String statusReason) {
        put("status_reason", statusReason);
    }

    public void setDaysDue(int daysDue) {
        put("days_due_default", daysDue);
    }

    public void setGraceDays(int graceDays) {
        put("grace_days", graceDays);
    }

    public void setNotificationDays(int notificationDays) {
        put("notification_days", notificationDays);
    }

    public void setNotifyStmtSent(int notifyStmtSent) {
        put("notify_stmt_sent", notifyStmtSent);
    }

    public void setNotifyStmtMethod(String notifyStmtMethod) {
        put("notify_stmt_method", notifyStmtMethod);
    }

    public void setNotificationMethod(String notificationMethod) {
        put("notification_method", notificationMethod);
    }

    public void setNotifyStmtTo(int notifyStmtTo) {
        put("notify_stmt_to", notifyStmtTo);
    }

    public void setNotifyStmtID(String notifyStmtID) {
        put("notify_stmt_id", notifyStmtID);
    }

    public void setAutomaticInvoicing(int automaticInvoicing) {
        put("automatic_invoicing", automaticInvoicing);
    }

    public void setSummarizeStatements(int summarizeStatements) {
        put("summarize_statements", summarizeStatements);
    }

    public void setTaxable(int taxable) {
        put("taxable", taxable);
    }

    public void setPurchaseOrderNo(String purchaseOrderNo) {
        put("purchase_order_no", purchaseOrderNo);
    }

    public void setRevenueSharingAccount(int revenueSharingAccount) {
        put("revenue_sharing_account", revenueSharingAccount);
    }

    public void setComments(String comments) {
        put("comments", comments);
    }

    public void setPaymentAppliedMethod(int paymentAppliedMethod) {
        put("payment_applied_method", paymentAppliedMethod);
    }

    /**
     * Only the double value is stored; getCreditAmountC and getDebitAmountC build a new Currency
     * from the column on each call, so a returned Currency is a fresh object and not the stored
     * value.
     */
    public void setCreditAmountC(Currency creditAmount) {
        put("credit_amount", creditAmount.doubleValue());
    }

    public void setDebitAmountC(Currency debitAmount) {
        put("debit_amount", debitAmount.doubleValue());
    }

    public void setLastInvoiceDate(Date lastInvoiceDate) {
        put("last_invoice_date", lastInvoiceDate);
    }

    public void setAccountType(int accountType) {
        put("account_type", accountType);
    }

    public void setBillingType(int billingType) {
        put("billing_type", billingType);
    }

    public void setBillDate(Date billDate) {
        put("bill_date", billDate);
    }

    public void setLastStatementID(int lastStatementID) {
        put("last_statement_id", lastStatementID);
    }

    public void setText1(String text1) {
        put("text_1", text1);
    }

    public void setText2(String text2) {
        put("text_2", text2);
    }

    public void setEnum1(int enum1) {
        put("enum_1", enum1);
    }

    public void setLastTransactionID(int lastTxnID) {
        put("last_transaction_id", lastTxnID);
    }

    public void setLastPaymentID(int lastPymtID) {
        put("last_payment_id", lastPymtID);
    }

    public void setSubBillingInfo(String subBillInfo) {
        put("sub_billing_info", subBillInfo);
    }

    public void setSubBillingInfoID(int subBillInfoID) {
        put("sub_billing_info_id", subBillInfoID);
    }

    /// Returns the ID of the tenant, which is the account's domain
    public String getTenantID() {
        return getDomain();
    }

    public String getAccountNo() {
        return getString("account_no");
    }

    public String getAccountLabel() {
        return getString("account_label");
    }
    
    /**
     * Doubles each single quote so the label can sit inside a quoted SQL literal, for example a'b
     * becomes a''b. It calls contains on the label, so the label must already be set.
     */
    public String getAccountLabelEscaped() {
    	String label = getString("account_label");
    	if(label.contains("'")) {
    		label = label.replace("'", "''");
    	}
        return label;    	
    }
    
    public String getDomain() {
        return getString("domain");
    }

    public String getParentDomain() {
        return getString("parent_domain");
    }

    public Date getOpenedDate() {
        return (Date) get("opened_date");
    }

    public Date getClosedDate() {
        return (Date) get("closed_date");
    }
  
    public String getBillingCycle() {
        return getString("billing_cycle");
    }

    public Date getBillingCycleDate() {
        return (Date) get("billing_cycle_date");
    }

    public int getBillingCycleInterval() {
        return getInteger("billing_cycle_interval");
    }

    public String getInvoiceMethod() {
        return getString("invoice_method");
    }

    public Date getInvoiceSentDate() {
        return (Date) get("invoice_sent_date");
    }

    public String getPaymentMethod() {
        return getString("payment_method");
    }

    public int getStatus() {
        return getInteger("status");
    }

    public String getStatusReason() {
        return getString("status_reason");
    }

    public int getDaysDue() {
        return getInteger("days_due_default");
    }

    public int getGraceDays() {
        return getInteger("grace_days");
    }

    public int getNotificationDays() {
        return getInteger("notification_days");
    }

    public String getNotificationMethod() {
        return getString("notification_method");
    }

    public int getNotifyStmtSent() {
        return getInteger("notify_stmt_sent");
    }

    public String getNotifyStmtMethod() {
        return getString("notify_stmt_method");
    }

    public int getNotifyStmtTo() {
        return getInteger("notify_stmt_to");
    }

    public String getNotifyStmtID() {
        return getString("notify_stmt_id");
    }

    public int getAutomaticInvoicing() {
        return getInteger("automatic_invoicing");
    }

    public int getSummarizeStatements() {
        return getInteger("summarize_statements");
    }

    public int getTaxable() {
        return getInteger("taxable");
    }

    public String getPurchaseOrderNo() {
        return getString("purchase_order_no");
    }

    public int getRevenueSharingAccount() {
        return getInteger("revenue_sharing_account");
    }

    public String getComments() {
        return getString("comments");
    }

    public int getPaymentAppliedMethod() {
        return getInteger("payment_applied_method");
    }

    public Currency getCreditAmountC() {
        return new Currency(getDouble("credit_amount"));
    }

    public Currency getDebitAmountC() {
        return new Currency(getDouble("debit_amount"));
    }

    public Date getLastInvoiceDate() {
        return (Date) get("last_invoice_date");
    }

    public int getAccountType() {
        return getInteger("account_type");
    }

    public int getBillingType() {
        return getInteger("billing_type");
    }

    public Date getBillDate() {
        return (Date) get("bill_date");
    }

    public int getLastStatementID() {
        return getInteger("last_statement_id");
    }
    public void setAggregationType(int aggType){
    	put("aggregation_type", aggType);
    }
    public int getAggregationType(){
    	int aggType=getInteger("aggregation_type");
    	return (aggType == -1)?-1:aggType;
    }  
    public void setAggregate(int aggregate){
    	put("aggregate", aggregate);
    }  
    /**
     * Returns the aggregate column, which queryBalance branches on.
     */
    public int aggregate(){
    	return getInteger("aggregate");
    }
	public void setCurrency(String currency) {
		put("currency", currency);
	}
	public void setCurrencyTypeCode(String currency_type_code) {
		put("currency_type_code", currency_type_code);
	}
	
	public String getCurrency(){
		return getString("currency");
	}
	public String getCurrencyTypeCode(){
		return getString("currency_type_code");
	}
	
	public void setCurrencySymbol(String currencySymbol) {
		put("currency_symbol", currencySymbol);
	}
	
	public String getCurrencySymbol(){
		return getString("currency_symbol");
	}
    
    /**
     * The key is stored in text_1, the same column setText1 and importData write, so the two
     * setters overwrite each other.
     */
    public void setKey(String key){
    	put("text_1", key);
    }
    public String getKey(){
    	return getString("text_1");
    }
    
    /**
     * The plan set code shares the text_2 column with setText2.
     */
    public void setPlanSetCode(String setCode){
    	put("text_2", setCode);
    }
    
    public String getPlanSetCode(){
    	return getString("text_2");
    }
     
    /**
     * The activity shares the enum_1 column with setEnum1.
     */
    public void setActivity(int activity){
    	put("enum_1", activity);
    }
    
    public int getActivity() {
		return getInteger("enum_1");
	}
    
    /**
     * Delegates with a null data source, so the lookup opens the billing database of the empty
     * domain; errors are logged there and come back as null rather than being thrown.
     */
    public static BillingAccount getBillingAccount(String accountNo) throws Exception {
    	return getBillingAccount(null, accountNo);
    }
    
	/**
	 * Looks up a non-deleted account by number and returns null when none matches or any step
	 * fails.
	 */
	public static BillingAccount getBillingAccount (IDataSource db, String accountNo) {
		log.debug("In BillingAccount.getBillingAccount, account num:" + accountNo);
		
		BillingAccount baObj = null;
		
  	  	try {
  	  		// A null source is replaced by the billing database for the empty domain, the same
  	  		// default the one-argument overload relies on.
  	  		if (db == null) {
  	  			db = BillingManager.getBillingDB("");
  	  		}

	        // The status condition with ST_DELETED keeps accounts that carry the deleted status
	        // out of the result.
	        List<Object> subs = Arrays.asList(new Object[] { accountNo , BillingAccount.ST_DELETED});
			String whereClause = "account_no in ( ? ) and status <> ?";
			Iterator<?> itr = db.queryObjects("usm_billing_account", whereClause, subs);
			
			// Commits the read before consuming the iterator, then clears db so the catch block
			// does not roll back a transaction that has already been committed.
			db.commit();
			db = null;
			
			if (itr.hasNext()){
				baObj = (BillingAccount)itr.next();
		    } else {
				log.info("Billing account not found: " + accountNo);
		    }
  	  	} catch (Exception ex) {
  	  		if (db != null) {
  	  			db.rollback();
  	  		}
  	  		log.error("Error occured BillingAccount.getBillingAccount, account num:" + accountNo, ex);
  	  	}
		return baObj;
	}
    
    @Override
    protected IDataObject prePersist() throws Exception {
        // An empty account number is rejected before any field is derived or the superclass hook
        // runs.
        if (getAccountNo().length() == 0)
            throw new InvalidObjectException("Account number must be specified");
        
        // Recomputed on each persist, so any notify_stmt_id set earlier, for example by
        // importData, is replaced: NT_ACCOUNT gives the account number, any other notify_stmt_to
        // value gives the domain.
        if (getNotifyStmtTo() == BillingAccount.NT_ACCOUNT) {
			setNotifyStmtID(getAccountNo());
		}
		else {
			setNotifyStmtID(getDomain());
		}

        // The superclass hook runs last so it sees the derived notify_stmt_id.
        return super.prePersist();
    }

    public Iterator<?> querySubscriptionsToCancel()
        throws Exception {
        IDataSource db = BillingManager.getBillingDB(getDomain());
        // The account number is quote-doubled and embedded in a where clause that
        // SubscriptionDetails runs against the billing database of the account's domain.
        String sql = "account_no='" + escapeQuotes(getAccountNo()) + "'";
        return SubscriptionDetails.querySubscriptionsToCancel(db, sql);
    }

    public void cancelSubscriptions(LoggedInUser user, Iterator<?> list, Date cancelDate) throws Exception {
        // Forwards the list, user and date to SubscriptionDetails with the fixed argument 3; none
        // of this account's own fields are used.
        SubscriptionDetails.cancelSubscriptions(user, list, cancelDate, 3);
    }
    
    /**
     * Each of these three returns the next value of one counter column of the given account
     * through getNextID, on the caller's source.
     */
    public static int getNextPaymentID(IDataSource db, String accountNo) throws Exception {
        return getNextID(db, accountNo, "last_payment_id");
    }

    public static int getNextTransactionID(IDataSource db, String accountNo) throws Exception {
        return getNextID(db, accountNo, "last_transaction_id");
    }

    public static int getNextStatementID(IDataSource db, String accountNo) throws Exception {
        return getNextID(db, accountNo, "last_statement_id");
    }

    private static String escapeQuotes(String value) {
        // Doubles single quotes so a value can sit inside a '...' SQL literal, for example ab'c
        // becomes ab''c; null passes through as null.
        return (value == null) ? null : value.replace("'", "''");
    }

    /**
     * Increments the counter column in the database first and reads it back afterwards, so the
     * result is the post-increment value: a stored -1 yields 0, and the next call yields 1. Both
     * statements run on the caller's db, which also owns commit and rollback.
     */
    private static int getNextID(IDataSource db, String accountNo, String field) throws Exception {
        String accountNoLiteral = escapeQuotes(accountNo);
        StringBuffer sql = new StringBuffer("update ");
        sql.append("usm_billing_account").append(" set ");
        sql.append(field).append("=").append(field).append("+1");
        sql.append(" where account_no='").append(accountNoLiteral).append("'");
        db.executeUpdate(sql.toString());
        // resetStates is called after each statement before the next one runs on the same source.
        db.resetStates();
        
        sql = new StringBuffer("select ");
        sql.append(field).append(" from ");
        sql.append("usm_billing_account").append(" where ");
        sql.append("account_no='").append(accountNoLiteral).append("'");
        Iterator<?> i = db.executeQuery(sql.toString());
    	db.resetStates();
        
    	// No row means no account has that number, in which case the update above changed nothing.
    	if (!i.hasNext())
    		throw new Exception("Account not found: " + accountNo);

    	// The select names a single column, so the first value of the first row is the new
    	// counter.
    	Number newID = (Number) ((IDataObject) i.next()).values().next();
        return newID.intValue();
    }

    /**
     * Queries the debit and credit balance for this account.
     */
    public void queryBalance(IDataSource db) throws Exception {

        // Without a source, the billing database of the account's own domain is used.
        if (db == null) {
        	db = BillingManager.getBillingDB(this.getDomain());
    	} 
        // Zero-balance accounts get both totals set to zero without reading any transactions.
        if ( this.getAccountType() == AT_ZERO_BALANCE ) {
            setDebitAmountC(Currency.getZero()); 
            setCreditAmountC(Currency.getZero());
            
        } else {
            StringBuffer sql = new StringBuffer();
            // AG_AGGREGATE_ACCOUNT sums across each account whose usm_account_domain path equals
            // this account's domain path or lies below it, provided that account's aggregate is 1
            // or 2.
            if(this.aggregate() == BillingAccount.AG_AGGREGATE_ACCOUNT ){
            	String domainPath = escapeQuotes(AccountManager.getDomainPath(getDomain()));
                // charge_type is limited to 0 or 1 by the where clause, so cost*charge_type puts
                // charge_type 1 rows into debit and cost*((charge_type-1)*-1) puts charge_type 0
                // rows into credit. For example, a cost of 50 with charge_type 0 adds 0 to debit
                // and 50 to credit.
                sql.append("select sum( cost * charge_type ) as debit, sum( cost * ((charge_type-1)*-1)) as credit from ");
                sql.append("usm_billing_account").append(" ba, ");
                sql.append("usm_account_domain").append(" a, ");
                sql.append("usm_transaction").append(" t");
                // Matching both the exact path and path/% takes in the domain itself and each
                // descendant without matching a sibling whose name only starts with the same text:
                // A/B and A/B/C match, A/BC does not.
                sql.append(" where (a.path like ").append("'" +domainPath+"/%'").append(" or a.path like ").append("'" +domainPath+"'" + ")");
                sql.append(" and a.account_no=ba.account_no");
                sql.append(" and ba.aggregate between ").append(BillingAccount.AG_AGGREGATE).append(" and ").append(BillingAccount.AG_AGGREGATE_ACCOUNT);
                sql.append(" and ba.account_no=t.account_no and t.type not in (");
                sql.append(10).append(", ").append(9);
                // This branch also leaves out transactions whose status is 0; the single-account
                // branch below has no status condition.
                sql.append(") and t.status != 0 and t.charge_type in (").append(0).append(",").append(1).append(")");
            
            } else {//this.aggregate() == BillingAccount.AG_AGGREGATE or BillingAccount.AG_DONT_AGGREGATE   
	            // Only this account's own rows are summed here, and aggregate values 0 and 1 both
	            // take this path.
	            sql.append("select sum( cost * charge_type ) as debit, sum( cost * ((charge_type-1)*-1)) as credit");
	            sql.append(" from ").append("usm_transaction");
	            sql.append(" where account_no='").append(escapeQuotes(getAccountNo())).append("'");
	            sql.append(" and charge_type in (0,1) and type not in (").append(10);
	            sql.append(", ").append(9).append(")");
            }
            Iterator<?> i = db.executeQuery(sql.toString());

            // A sum query yields one row; 0.0 is passed to getDouble as the default for a column
            // without a value.
            while (i.hasNext()) {

                DBObject obj = (DBObject) i.next();

                double amount = obj.getDouble("debit", 0.0);
                setDebitAmountC(new Currency(amount, true));

                amount = obj.getDouble("credit", 0.0);
                setCreditAmountC(new Currency(amount, true));
            }
        }
    }
    
    public static ArrayList<DBObject> queryBillingAccounts(IDataSource db,Hashtable<?, ?> vars) throws Exception {
    	// Delegates to a new BillingAccountQ, passing the filter table through unchanged.
    	BillingAccountQ baq = new BillingAccountQ();
    	return baq.queryBillingAccounts(db, vars);
    }
    
    /**
     * Creates a billing account using tenant preference settings.
     */
    public static BillingAccount createUsingDefaults(Account pAccount  ){
        
        // Resolves the account's tenant and delegates to the two-argument overload; a failed
        // tenant lookup is logged and yields null.
        log.trace("Creating Billing Account.");

    	try{
            
            String tenantID = pAccount.getTenantID();
            Tenant tenant = TenantHelper.getTenant(tenantID);
            return BillingAccount.createUsingDefaults(pAccount,tenant);
    	}catch(Exception e){
    		log.error("Exception fetching the tenant for addBillingAccountDefaults: ",e);
    		return null;
    	}
    }

    public static BillingAccount createUsingDefaults(Account pAccount, Tenant pTenant) {
        // Builds or refreshes the billing account for pAccount from the billing-profile settings
        // and saves it. It returns null, after a rollback once the database is open, if any step
        // throws.
        log.trace("Creating Billing Account.");
        IDataSource db = null;
        try {

            String accountNo = pAccount.getAccountID(); 
            TimeZone tz = pAccount.getTimeZone();
           
            //------------ Various open dates and IC dates ---------------//
           
            CADate today = new CADate(tz);
            // Midnight in the account's time zone is the base for the derived dates.
            today.setTimeOfDay(0,0,0);
            CADate accOpenDate = today.clone();
            CADate tenOpenDate = today.clone();
            
    	    // Replaces the clone with the account's billing-account date, parsed in the MM/dd/yyyy
    	    // HH:mm:ss form and cut to midnight.
    	    accOpenDate = new CADate((pAccount.getBillingAcntDate()), "MM/dd/yyyy HH:mm:ss", null);
    	    accOpenDate.setTimeOfDay(0,0,0);
       
            String tenantID = pTenant.getTenantID();
            // The tenant's opened date is converted to GMT, while the other dates stay in the
            // account's zone.
            tenOpenDate = pTenant.getOpenedDate().toGMT();
            String parentTenantID = pTenant.getParentTenantID();
            
            //Get Domain
            String domain = tenantID;
            // A tenant that is not a service provider reads its settings from its parent's domain.
            if(!pTenant.isServiceProvider()){
                domain = parentTenantID;
            }
            
            //--------------- Database connections and Various Billing Acount properties ---------//
                    
            BillingConfig bc =  new BillingConfig();
            // An empty domain, or a configuration that says to use the service-provider settings,
            // falls back to the service-provider domain.
            if (Util.isEmpty(domain) || bc.usingSPConfig()) {
            	domain = BillingManager.getSPDomain();
            }
            Map<String,BillingConfigObject> bp =  bc.queryBillingConfigObjects(domain, "billingprofile");
    
            // Profile entries are keyed as domain.billingprofile.name. A missing entry leaves
            // bcObj null, so the next call on it throws and the method ends in the catch with a
            // null result.
            String bpID = domain + "." + "billingprofile" + ".";
            
            //-------------------- Get Open Dates and Initial Cycle Dates --------------- //
            
            BillingConfigObject bcObj = bp.get(bpID + "open_date");
            int open_date = bcObj.getValueAsInt();
            CADate icOpenDate = today.clone();
            // open_date 0 takes the tenant's opened date, 1 the account's billing date, 2 the
            // current moment in the account's zone without the cut to midnight, and any other
            // value today at midnight.
            if (open_date == 0){
            	icOpenDate = tenOpenDate.clone();
            } else if (open_date == 1){
            	icOpenDate = accOpenDate.clone();
            } else if (open_date == 2){
            	icOpenDate = new CADate(tz);
            }
            
            bcObj = bp.get(bpID + "billing_cycle_interval");
            int ibilling_cycle_interval = bcObj.getValueAsInt(1);
            bcObj = bp.get(bpID + "billing_cycle");
            String billing_cycle = bcObj.getValue();
            // bcInfo is the pair dateHandler passes to the date's add and addNew methods to move
            // forward by one billing cycle.
            int[] bcInfo = SEutil.convertBillingCycleInfo (billing_cycle,-1,ibilling_cycle_interval);
            
            bcObj = bp.get(bpID + "billing_cycle_date");
            String billing_cycle_date = bcObj.getValue();
            // The period start is computed from today, the period end then uses the start as its
            // base, and the bill date may take the start or the end through codes 20 and 21, so
            // these three calls must keep this order.
            CADate icPeriodFrom = BillingAccount.dateHandler("billing_cycle_date", billing_cycle_date, bcInfo, tz, tenOpenDate, accOpenDate, today, today, null, null);
            
          
            bcObj = bp.get(bpID + "period_to_date");
            String period_to_date = bcObj.getValue();
            
            CADate icPeriodTo = BillingAccount.dateHandler("billing_to_date",period_to_date, bcInfo, tz, tenOpenDate, accOpenDate, today, icPeriodFrom, null, null);                
              
            bcObj = bp.get(bpID + "bill_date");
            String bill_date = bcObj.getValue();
            
            CADate icBillDate = BillingAccount.dateHandler("bill_date",bill_date, bcInfo, tz, tenOpenDate, accOpenDate, today, today, icPeriodFrom, icPeriodTo);
            
            // -------------------- Other billing account properties ---------- //
            bcObj = bp.get(bpID + "invoice_method");
            
            String invoice_method = bcObj.getValue();
               
            bcObj = bp.get(bpID + "status");
            // The configured default status applies only to a new account whose service account
            // status is 1; ST_CLOSED is passed as the fallback.
            int iBillingAccountDefaultStatus = bcObj.getValueAsInt(BillingAccount.ST_CLOSED);
                    
            bcObj = bp.get(bpID + "status_reason");
            String status_reason = bcObj.getValue();
            
            bcObj = bp.get(bpID + "days_due_default");
            int idays_due_default = bcObj.getValueAsInt(0);
            
            bcObj = bp.get(bpID + "grace_days");
            int igrace_days = bcObj.getValueAsInt(0);
            
            bcObj = bp.get(bpID + "notification_days");
            int inotification_days = bcObj.getValueAsInt(0);
            
            bcObj = bp.get(bpID + "notification_method");
            String notification_method = bcObj.getValue();
            
            bcObj = bp.get(bpID + "notify_stmt_sent");
            int inotify_stmt_sent = bcObj.getValueAsInt(0);
            
            bcObj = bp.get(bpID + "notify_stmt_method");
            String notify_stmt_method = bcObj.getValue();
            
            bcObj = bp.get(bpID + "notify_stmt_to");
            int inotify_stmt_to = bcObj.getValueAsInt(0);
            
            bcObj = bp.get(bpID + "automatic_invoicing");
            int iautomatic_invoicing = bcObj.getValueAsInt(0);
            
            bcObj = bp.get(bpID + "summarize_statements");
            int isummarize_statements = bcObj.getValueAsInt(0);
            
            bcObj = bp.get(bpID + "taxable");
            int itaxable = bcObj.getValueAsInt(0);
            
            bcObj = bp.get(bpID + "account_type");
            int iaccount_type = bcObj.getValueAsInt(0);
                
            bcObj = bp.get(bpID + "aggregate");
            int iaggregate = bcObj.getValueAsInt(0);
            
            //-- Set values on BillingAccount and SAVE 
          
            //------------------- Connect to the database -------------//
 
            db = BillingManager.getBillingDB(tenantID);
            
            // The account is looked up and saved in the tenant's own billing database, which may
            // differ from the domain whose profile supplied the settings.
            BillingAccount bAcc = null;
            bAcc = BillingAccount.queryBillingAccountByNo(db, accountNo);
            // Only a new account gets an account-domain row. It is saved at once on the same
            // source, so it commits or rolls back together with the account; an existing account
            // keeps its row.
            if (bAcc == null)
            {
            	bAcc = new BillingAccount();
                bAcc.setAccountNo(accountNo);
                DBObject accountDomain = bAcc.createAccountDomain(pAccount, pTenant);
                db.save(accountDomain);
            }
    	  
            // Billing Account Info
            bAcc.setDomain(tenantID);
            bAcc.setParentDomain(parentTenantID);
            bAcc.setAccountLabel(pAccount.getLabel());
            
            bAcc.setBillingCycle(billing_cycle);
           
            bAcc.setStatusReason(status_reason);
    	      
            bAcc.setOpenedDate(icOpenDate.toWvDateAndGMT());
  	      
            // The period start is stored as last_invoice_date and the period end as
            // billing_cycle_date.
            bAcc.setLastInvoiceDate(icPeriodFrom.toWvDateAndGMT());
  	      
            bAcc.setBillingCycleDate(icPeriodTo.toWvDateAndGMT());
    	     
            bAcc.setBillingCycleInterval(ibilling_cycle_interval);
    	     
            bAcc.setBillDate(icBillDate.toWvDateAndGMT());
    	      
            bAcc.setInvoiceMethod(invoice_method);
    	     
            //Service Account Status         
            if(pAccount.getStatus() == 2){
                // Service account status 2 closes the billing account, 1 opens it (or applies the
                // profile default to a new account), and 0 suspends it. Any other value keeps the
                // loaded status, or the constructor's ST_OPEN for a new account.
                bAcc.setStatus(BillingAccount.ST_CLOSED);
            }else if(pAccount.getStatus() == 1){
                // isNew tells an account created above apart from one loaded from the database.
                if(bAcc.isNew()){
                    bAcc.setStatus(iBillingAccountDefaultStatus);
                }else{
                    bAcc.setStatus(BillingAccount.ST_OPEN);
                }
                
            }else if(pAccount.getStatus() == 0){
                bAcc.setStatus(BillingAccount.ST_SUSPENDED);
            }
  	      
            bAcc.setDaysDue(idays_due_default);
  	      
            bAcc.setGraceDays(igrace_days);
    	      
            bAcc.setNotificationDays(inotification_days);
  	      
            bAcc.setNotificationMethod(notification_method);
  	      
            bAcc.setNotifyStmtSent(inotify_stmt_sent);
  	      
            bAcc.setNotifyStmtMethod(notify_stmt_method);
  	      
            bAcc.setNotifyStmtTo(inotify_stmt_to);
  	      
            bAcc.setAutomaticInvoicing(iautomatic_invoicing);
  	      
            bAcc.setSummarizeStatements(isummarize_statements);
  	      
            bAcc.setTaxable(itaxable);
  	      
            bAcc.setAccountType(iaccount_type);
            bAcc.setAggregate(iaggregate);
  	      
        	//reset payment type to N/A
            bAcc.setPaymentAppliedMethod(-1);
           
            // The currency code comes from the tenant passed in, not from the profile.
            bAcc.setCurrencyTypeCode(pTenant.getCurrencyTypeCode());
  	      
  	      // This save and commit close the transaction that also holds the account-domain row
  	      // written above.
  	      db.save(bAcc);
  	      db.commit();
  	      log.trace("Done Saving Billing Account: ");
  	      return bAcc;
    	}catch(Exception e){
    	      if (null != db) {
    	        db.rollback();
    	      }
    		  log.error("Exception occurred in addBillingAccountDefaults: ",e);
    		  return null;
    		}
    }
    /**
     * Turns a profile date code into a date: the first two characters pick the rule, and for 14,
     * 15 and 18 the rest carries its argument. Codes 10, 11 and 12 return copies of the tenant
     * opened date, the account opened date and today; 13 moves today forward one cycle; 16 gives
     * the last day of today's month and 17 the first of the next month; 19 moves baseDate forward
     * one cycle; 20 and 21 copy date1 and date2.
     */
    private static CADate dateHandler(String dateType, String configValue, int[]bcInfo, TimeZone tz, CADate regTenOpenDate, CADate regAccOpenDate, CADate today, CADate baseDate, CADate date1, CADate date2){
        // Starts from a copy so the set and add calls below act on it and not on the caller's
        // today.
        CADate date = today.clone();
        if (configValue.startsWith("10")){
        	date = regTenOpenDate.clone();
        }else if (configValue.startsWith("11")){
        	date = regAccOpenDate.clone();
        }else if (configValue.startsWith("12")){
        	date = today.clone();
        }else if (configValue.startsWith("13")){
        	date.add(bcInfo[0],bcInfo[1]);
        }else if (configValue.startsWith("14")){
        	// For 14, characters three and four pick the calendar field and the rest is the
        	// number: 141105 sets day of month 5 in the current month, 141003 day of week 3, and
        	// 141232 day of year 32.
        	String strday = configValue.substring(2);
        	int day = Integer.parseInt(strday.substring(2));
        	if (strday.startsWith("10")) {
        		date.set(Calendar.DAY_OF_WEEK, day);
        	}else if (strday.startsWith("11")) {
        		date.set(Calendar.DAY_OF_MONTH, day);
        	}else if (strday.startsWith("12")) {
        		date.set(Calendar.DAY_OF_YEAR, day);
        	}
        }else if (configValue.startsWith("15")){
            	// For 15 the same layout gives the next occurrence on or after baseDate. With
            	// baseDate on the 20th, 151115 lands on the 15th of the following month, while
            	// 151125 stays on the 25th of the same month.
            	String strday = configValue.substring(2);
            	int day = Integer.parseInt(strday.substring(2));
            	if (strday.startsWith("10")) {
            		int dow = baseDate.get(Calendar.DAY_OF_WEEK);
            		date = baseDate.clone();
            		// A weekday earlier than baseDate's is moved seven days on: with baseDate on
            		// weekday 5 and day 2, the result is weekday 2 of the next week.
            		if (day < dow) {
            			date.set(Calendar.DAY_OF_WEEK, day);
            			date.add(Calendar.DAY_OF_MONTH, 7);
            		}else{
            			date.set(Calendar.DAY_OF_WEEK, day);
            		}
            	} else if (strday.startsWith("11")) {
            		int dom = baseDate.get(Calendar.DAY_OF_MONTH);
            		date = baseDate.clone();
            		if (day < dom) {
            			int month = baseDate.get(Calendar.MONTH);
            			date.set(Calendar.MONTH, (month+1));
            		}
            		date.set(Calendar.DAY_OF_MONTH, day);
            	} else if (strday.startsWith("12")) {
            		int doy = baseDate.get(Calendar.DAY_OF_YEAR);
            		date = baseDate.clone();
            		if (day < doy) {
            			int year = baseDate.get(Calendar.YEAR);
            			date.set(Calendar.YEAR, (year+1));
            		}
            		date.set(Calendar.DAY_OF_YEAR, day);
            	}
        }else if (configValue.startsWith("16")){
        	// Sets day 1, moves to the next month and then steps back one day, so any day in a
        	// 30-day month gives the 30th of that month.
        	date.set(Calendar.DAY_OF_MONTH, 1);
        	int month = date.get(Calendar.MONTH);
        	date.set(Calendar.MONTH, (month+1));
        	date.add(Calendar.DAY_OF_MONTH, -1);
        }else if (configValue.startsWith("17")){
        	// Gives the first day of the month after today.
        	date.set(Calendar.DAY_OF_MONTH, 1);
        	int month = date.get(Calendar.MONTH);
        	date.set(Calendar.MONTH, (month+1));            	
        } else if (configValue.startsWith("18")){
        	String strday = configValue.substring(2);
        	// The text after the code is parsed as a fixed MM/dd/yyyy date in the account's zone.
        	date = new CADate(strday,"MM/dd/yyyy",tz);
        } else if (configValue.startsWith("19")){
        	date = baseDate.addNew(bcInfo[0],bcInfo[1]);       	
        } else if (configValue.startsWith("20")){
        	date = date1.clone();
        } else if (configValue.startsWith("21")){
        	date = date2.clone();
        } else if (dateType.equalsIgnoreCase("period_to_date")){
        	date = baseDate.addNew(bcInfo[0],bcInfo[1]);       	
        } else if (dateType.equalsIgnoreCase("bill_date")){
        	date = baseDate.clone();
        }
    	return date;
    }	

    public DBObject createAccountDomain()
        throws Exception 
    {
        // With a null account, the tenant lookup in the one-argument overload throws inside its
        // try and is logged, and the two-argument overload then loads both the account and the
        // tenant from this object's account number.
        return createAccountDomain(null);
    }
    
    public void importData(Properties data) throws Exception {
        // Fills this account from exported text properties. Required fields throw
        // InvalidObjectException when absent or blank, optional numeric fields are set only when
        // present and non-empty, and dates are parsed in the MM/dd/yyyy HH:mm:ss form. Several
        // setters run before their check, so a failed import can leave earlier fields already
        // written on the object.
        String value = data.getProperty("account_label");
        this.setAccountLabel(value);
        
        if (value == null || value.length() == 0)
            throw new InvalidObjectException("BillingAccount.account_label cannot be blank");

        value = data.getProperty("parent_domain");
        this.setParentDomain(value);
        
        if (value == null || value.length() == 0)
            throw new InvalidObjectException("BillingAccount.parent_domain cannot be blank");

        // account_type and billing_type keep the constructor's BT_BILLABLE unless they are given.
        value = data.getProperty("account_type");
        if (value != null && value.length() != 0)
            this.setAccountType(Integer.parseInt(value));
        
        value = data.getProperty("billing_type");
        if (value != null && value.length() != 0)
            this.setBillingType(Integer.parseInt(data.getProperty("billing_type")));
        
        // credit_amount and debit_amount go straight to Currency, with no blank check here.
        this.setCreditAmountC(new Currency(data.getProperty("credit_amount")));
        this.setDebitAmountC(new Currency(data.getProperty("debit_amount")));

        value = data.getProperty("opened_date");
        this.setOpenedDate(new CADate(value, "MM/dd/yyyy HH:mm:ss").toWvDate());
        if (value.length() == 0)
            throw new InvalidObjectException("BillingAccount/opened_date not defined");

        // closed_date defaults to the empty string, so it is set only when the property is present
        // and non-empty.
        value = data.getProperty("closed_date", "");
        if (value.length() > 0)
            this.setClosedDate(new CADate(value, "MM/dd/yyyy HH:mm:ss").toWvDate());
    
        value = data.getProperty("billing_cycle");
        this.setBillingCycle(value);

        if (value == null || value.length() == 0)
            throw new InvalidObjectException("BillingAccount.billing_cycle cannot be null");

        value = data.getProperty("billing_cycle_date");
        this.setBillingCycleDate(new CADate(value, "MM/dd/yyyy HH:mm:ss").toWvDate());
        
        if (value == null || value.length() == 0)
            throw new InvalidObjectException("BillingAccount.billing_cycle_date cannot be blank");

        value = data.getProperty("billing_cycle_interval");
        this.setBillingCycleInterval(Integer.parseInt(value));
        
        if (value == null || value.length() == 0)
            throw new InvalidObjectException("BillingAccount.billing_cycle cannot be blank");

        // These three dates are optional and parsed only when the property exists.
        value = data.getProperty("last_invoice_date");
        if (value != null)
            this.setLastInvoiceDate(new CADate(value, "MM/dd/yyyy HH:mm:ss").toWvDate());
        
        value = data.getProperty("invoice_sent_date");
        if (value != null)
            this.setInvoiceSentDate(new CADate(value, "MM/dd/yyyy HH:mm:ss").toWvDate());
        
        value = data.getProperty("bill_date");
        if (value != null)
            this.setBillDate(new CADate(value, "MM/dd/yyyy HH:mm:ss").toWvDate());
        
        value = data.getProperty("invoice_method");
        this.setInvoiceMethod(value);
        
        if (value == null)
            throw new InvalidObjectException("BillingAccount.billing_cycle cannot be null");

        this.setPaymentMethod(data.getProperty("payment_method"));

        value = data.getProperty("status");
        
        if (value == null)
            throw new InvalidObjectException("BillingAccount.billing_cycle cannot be null");
        
        // Only the strings -1 through 3 are accepted, each mapped to its ST_ constant; any other
        // text throws.
        if (value.equalsIgnoreCase("-1"))
            this.setStatus(ST_DELETED);
        else if (value.equalsIgnoreCase("0"))
            this.setStatus(ST_CLOSED);
        else if (value.equalsIgnoreCase("1"))
            this.setStatus(ST_OPEN);
        else if (value.equalsIgnoreCase("2"))
            this.setStatus(ST_SUSPENDED);
        else if (value.equalsIgnoreCase("3"))
            this.setStatus(ST_CLOSED_REQUESTED);
        else
            throw new InvalidObjectException("BillingAccount.status cannot be blank");

        this.setStatusReason(data.getProperty("status_reason"));

        value = data.getProperty("days_due_default");
        
        if (value == null)
            throw new InvalidObjectException("BillingAccount.days_due_default cannot be blank");
        
        this.setDaysDue(Integer.parseInt(value));

        value = data.getProperty("grace_days");
        
        if (value == null || value.length() == 0)
            throw new InvalidObjectException("BillingAccount.grace_days cannot be blank");

        this.setGraceDays(Integer.parseInt(value));

        value = data.getProperty("notification_days");
        
        if (value == null || value.length() == 0)
            throw new InvalidObjectException("BillingAccount.notification_days cannot be blank");

        this.setNotificationDays(Integer.parseInt(value));

        value = data.getProperty("notification_method");
        this.setNotificationMethod(value);

        if (value == null)
            throw new InvalidObjectException("BillingAccount.notification_method cannot be blank");

        value = data.getProperty("notify_stmt_sent");
        if (value == null || value.length() == 0)
            throw new InvalidObjectException("BillingAccount.notify_stmt_sent cannot be blank");

        this.setNotifyStmtSent(Integer.parseInt(value));

        value = data.getProperty("notify_stmt_method");
        this.setNotifyStmtMethod(value);

        if (value == null)
            throw new InvalidObjectException("BillingAccount.notify_stmt_method cannot be null");

        value = data.getProperty("notify_stmt_to");
        this.setNotifyStmtTo(Integer.parseInt(value));

        if (value == null)
            throw new InvalidObjectException("BillingAccount.notify_stmt_to cannot be null");

        value = data.getProperty("notify_stmt_id");
        // notify_stmt_id is stored as given, but prePersist recomputes it from notify_stmt_to when
        // the record is persisted.
        this.setNotifyStmtID(value);
        if (value == null)
            throw new InvalidObjectException("BillingAccount.notify_stmt_id cannot be null");

        value = data.getProperty("automatic_invoicing");
        if (value == null || value.length() == 0)
            throw new InvalidObjectException("BillingAccount.automatic_invoicing cannot be blank");

        this.setAutomaticInvoicing(Integer.parseInt(value));

        value = data.getProperty("summarize_statements");
        if (value == null || value.length() == 0)
            throw new InvalidObjectException("BillingAccount.summarize_statements cannot be null");

        this.setSummarizeStatements(Integer.parseInt(value));

        value = data.getProperty("taxable");
        if (value == null || value.length() == 0)
            throw new InvalidObjectException("BillingAccount.taxable cannot be null");
        
        this.setTaxable(Integer.parseInt(value));

        value = data.getProperty("purchase_order_no");
        this.setPurchaseOrderNo(value);
        
        if (value == null)
            throw new InvalidObjectException("BillingAccount.purchase_order_no cannot be null");

        value = data.getProperty("payment_applied_method");
        
        if (value == null || value.length() == 0)
            throw new InvalidObjectException("BillingAccount.payment_applied_method cannot be null");

        this.setPaymentAppliedMethod(Integer.parseInt(value));

        value = data.getProperty("revenue_sharing_account");
        
        // revenue_sharing_account is optional and is left unset when absent or empty.
        if (value != null && value.length() != 0)
            this.setRevenueSharingAccount(Integer.parseInt(value));

        value = data.getProperty("aggregate");
        
        if (value == null || value.length() == 0)
            throw new InvalidObjectException("BillingAccount.aggregate cannot be null");

        this.setAggregate(Integer.parseInt(value));

        value = data.getProperty("aggregation_type");

        if (value == null || value.length() == 0)
            throw new InvalidObjectException("BillingAccount.aggregation_type cannot be null");

        this.setAggregationType(Integer.parseInt(value));

        // text_1 and text_2 are the same columns getKey and getPlanSetCode read.
        this.setText1(data.getProperty("text_1"));
        this.setText2(data.getProperty("text_2"));

        value = data.getProperty("enum_1");
        
        if (value != null && value.length() != 0)
            this.setEnum1(Integer.parseInt(value));
    
        // The three counters are required so that getNextID continues each sequence from the
        // imported value.
        value = data.getProperty("last_transaction_id");
        
        if (value == null || value.length() == 0)
            throw new InvalidObjectException("BillingAccount.last_transaction_id cannot be null");
        
        this.setLastTransactionID(Integer.parseInt(value));

        value = data.getProperty("last_payment_id");
        
        if (value == null || value.length() == 0)
            throw new InvalidObjectException("BillingAccount.last_payment_id cannot be null");
        
        this.setLastPaymentID(Integer.parseInt(value));

        value = data.getProperty("last_statement_id");
        
        if (value == null || value.length() == 0)
            throw new InvalidObjectException("BillingAccount.last_statement_id cannot be null");
        
        this.setLastStatementID(Integer.parseInt(value));

        this.setSubBillingInfo(data.getProperty("sub_billing_info"));

        value = data.getProperty("sub_billing_info_id");
        
        if (value != null && value.length() != 0)
            this.setSubBillingInfoID(Integer.parseInt(value));

        // domain and currency_type_code are copied without checks, as are payment_method,
        // status_reason, text_1, text_2 and sub_billing_info above.
        this.setDomain(data.getProperty("domain"));
        this.setCurrencyTypeCode(data.getProperty("currency_type_code"));
        
    }
    
    public DBObject createAccountDomain(Account pAccount )
    throws Exception 
    {
        // Resolves the tenant from the account; if that fails, the error is logged and null is
        // passed on, so the two-argument overload looks the tenant up again.
        Tenant tenant =null;
        
        try{
            String tenantID = pAccount.getTenantID();
            tenant = TenantHelper.getTenant(tenantID);
        }catch(Exception e){
            log.error("Exception fetching the tenant for createAccountDomain ",e);
        }
    	
        return createAccountDomain(pAccount,tenant);
    }
    
    public DBObject createAccountDomain(Account pAccount,Tenant pTenant)
    throws Exception 
    {
        // Builds, but does not save, a usm_account_domain row holding the account number, the
        // tenant's domain type and the root-first path of tenant IDs; createUsingDefaults saves it
        // for new accounts.
        Vector<String> path = new Vector<String>();
        String tenantID, pTenantID;
        
        if(pAccount == null){
            // A null account is loaded by this object's account number, so setAccountNo must have
            // run first.
            pAccount = Account.getAccount(getAccountNo());
        }
        
        tenantID = null;
        if(pTenant == null){
            tenantID = pAccount.getTenantID();
            pTenant = TenantHelper.getTenant(tenantID);
        }else{
            tenantID = pTenant.getTenantID();
        }
        
        // domain_type stays empty when no tenant can be resolved.
        String domainType = "";
        if(pTenant!= null){
        	domainType = pTenant.getDomainType();
        }
       
        // Walk up the tenant hierarchy until a tenant is its own parent
        pTenantID = tenantID;
        // Ends only when a tenant names itself as its parent, so each chain must reach such a
        // root.
        do {
        	tenantID = pTenantID;
            path.addElement(tenantID);
            pTenant = TenantHelper.getTenant(tenantID);
            pTenantID = pTenant.getParentTenantID();
            
        } while(!pTenantID.equals(tenantID));

        StringBuffer pathStr = new StringBuffer();
        int pathSize = path.size() - 1;
        // Reverses the collected IDs so the root comes first: for tenant C under B under root A,
        // path holds C, B, A and the string becomes A/B/C.
        for(int i=pathSize; i >= 0; i--){
            if(i!=pathSize) pathStr.append("/");
            pathStr.append(path.elementAt(i));
        }
        
        DBObject obj = new DBObject("usm_account_domain");
        obj.put("account_no",getAccountNo());
        obj.put("path",pathStr.toString());
        obj.put("domain_type",domainType);

        return obj;
    }
    


    public void delete(IDataSource db) throws Exception {
        
        // Removes the account and its dependent rows through the given source in one transaction,
        // committing only after the billing account row itself is gone; a failure rolls everything
        // back and is rethrown as a generic exception.
        String ano = getAccountNo();
        String anoLiteral = escapeQuotes(ano);
        String label = getAccountLabel();
        // The label is quote-doubled for the statements keyed on it: adjustments,
        // subscription_mgmt and the text_1 column of usm_plan.
        if (label != null && label.contains("'")) {
            label = label.replace("'", "''");
        }
        StringBuffer sql = new StringBuffer();
        
        
        try{
            //Mark the account as deleted
            sql.append("update ").append("usm_billing_account").append(" set status="+BillingAccount.ST_DELETED);
            sql.append(" where account_no='").append(anoLiteral).append("'");
            db.executeUpdate(sql.toString());
            
            //Free up the Service Configs
            sql.setLength(0);
            // The service configs are found through usm_subscription_detail.text_3, so this update
            // must run before the subscription rows are deleted.
            sql.append("update ").append("usm_serviceconfig");
            sql.append(" set status=0, subscription_detail_id=null, account_id=null where serviceconfig_id in (");
            sql.append("select text_3 from ").append("usm_subscription_detail");
            sql.append(" where account_no='").append(anoLiteral).append("')");
            db.executeUpdate(sql.toString());
            
            String reqList="";
            // Request IDs are joined with commas and the trailing comma is cut off, so 5,7,
            // becomes 5,7 for the IN list; the delete is skipped when there are none, since IN ()
            // is not valid SQL.
            Iterator<?> iRequestsSub=SubscriptionDetails.getRequestedOfferingsByAccountID(db,ano);
            boolean breqID=false;
            while (iRequestsSub.hasNext()) {
      			breqID=true;
            	DBObject obj = (DBObject) iRequestsSub.next();
      			reqList+=obj.getString("request_id")+",";
      		}
            
            if(breqID){
                //Delete Mapped Offering requests 
      			reqList=reqList.substring(0, reqList.length()-1);
                sql.setLength(0);
                sql.append("delete from ").append("usm_request_status");
                sql.append(" where request_id in ( ").append(reqList).append(" )");
                db.executeUpdate(sql.toString());
            }
        
        	String sdList="";
        	breqID=false;
        	    // Subscription IDs are collected the same way, again before the subscriptions
        	    // themselves are deleted.
        	    Iterator<?> iSubscriptions = db.executeQuery(
                    "select id from usm_subscription_detail where account_no = '"+anoLiteral+"'");
            while (iSubscriptions.hasNext()) {
      			breqID=true;
            	DBObject obj = (DBObject) iSubscriptions.next();
      			sdList+=obj.getString("id")+",";
      		}
            if(breqID){
                //Delete request_item_form  
      			sdList=sdList.substring(0, sdList.length()-1);
                sql.setLength(0);
                sql.append("delete from ").append("usm_request_item_form");
                sql.append(" where subscription_detail_id in ( ").append(sdList).append(" )");
                db.executeUpdate(sql.toString());
            }	
            
        	//Delete the subscription
            sql.setLength(0);
            sql.append("delete from ").append("usm_subscription_detail");
            sql.append(" where account_no='").append(anoLiteral).append("'");
            db.executeUpdate(sql.toString());
            
            sql.setLength(0);
            sql.append("delete from  usm_request ");
            sql.append(" where req_for_account_id='").append(anoLiteral).append("'");
            db.executeUpdate(sql.toString());
            //Delete Payment Methods
            sql.setLength(0);
            sql.append("delete from ").append("usm_payment_method");
            sql.append(" where account_no='").append(anoLiteral).append("'");
            db.executeUpdate(sql.toString());
            //Delete Pending Adjustments
            sql.setLength(0);
            sql.append("delete from ").append("usm_adjustment");
            sql.append(" where account_label='").append(label).append("'");
            db.executeUpdate(sql.toString());
    	  
            //Delete Subscription Info
            sql.setLength(0);
            sql.append("delete from ").append("usm_subscription_mgmt");
            sql.append(" where label='").append(label).append("'");
            db.executeUpdate(sql.toString());
            
            //Delete Transactions (Audit Trail)
            sql.setLength(0);
            sql.append("delete from ").append("usm_transaction");
            sql.append(" where account_no='").append(anoLiteral).append("'");
            db.executeUpdate(sql.toString());
            
            //Delete Previous Statements
            sql.setLength(0);
            sql.append("delete from ").append("usm_statement");
            sql.append(" where account_no='").append(anoLiteral).append("'");
            db.executeUpdate(sql.toString());
            
            //Delete Linkers
            //usm_link_billing_account_group
            sql.setLength(0);
            sql.append("delete from ").append("usm_link_billing_account_group");
            sql.append(" where account_no='").append(anoLiteral).append("'");
            db.executeUpdate(sql.toString());
            
            //Delete Parent Tenants usm_account_domain
            sql.setLength(0);
            sql.append("delete from ").append("usm_account_domain");
            sql.append(" where account_no='").append(anoLiteral).append("'");
            db.executeUpdate(sql.toString());
            
            //Delete plans usm_plan
            sql.setLength(0);
            sql.append("delete from ").append("usm_plan");
            sql.append(" where text_1='").append(label).append("'");
            db.executeUpdate(sql.toString());
            
            //Delete the billing account
            sql.setLength(0);
            // The billing account row goes last, after the first update already set its status to
            // ST_DELETED within the same transaction.
            sql.append("delete from ").append("usm_billing_account");
            sql.append(" where account_no='").append(anoLiteral).append("'");
            db.executeUpdate(sql.toString());
            db.commit();
        }
        catch (Exception ex)
        {
            // The original exception is logged by its message and replaced by a generic one after
            // the rollback.
            log.error("Error in Billing Account Deletion:" + ex.getMessage());
            db.rollback();
            throw new Exception("Error in Billing Account Deletion");
        }
        
    }
    public int getDefaultUnsubscribeState() {
    	// Returns the def_unsub_state subscription setting of the parent domain when
    	// isIcanbillInstalled reports true, with 4 passed as the fallback; otherwise 4 is returned
    	// without reading the configuration.
    	int defaultUnsubscribeState = 4;	
    	if (BillingManager.isIcanbillInstalled()){
    		BillingConfig bc =  new BillingConfig();
    		BillingConfigObject bco=bc.getBillingConfigObject(getParentDomain(),"subscription", "def_unsub_state");
    		defaultUnsubscribeState = bco.getValueAsInt(4);
    		log.trace("Default Cancellation State:"+defaultUnsubscribeState);
    	}else{
    		log.trace("Service Accounting is not installed. Default Cancellation State:"+defaultUnsubscribeState);
    	}
    	return defaultUnsubscribeState;
    }
    
	/**
	 * Returns true if an account is a request account.
	 * 
	 * @param  accountID Account identifier
	 * @return true if account is request account; false otherwise
	 */
	public static boolean isRequestAccount(String accountID) {
           
        CommonDB db = null;
        boolean request_type = false;

        // Reads usm_link_account_user from the common database, not from a billing database.
        String sql = "select type from usm_link_account_user where account_id = ?";
        
        try{
            db = CommonDB.getDB();

            Iterator<?> iter = db.executeQuery(sql,Arrays.asList(new Object[]{accountID}));
            
            // The read is committed before the iterator is consumed.
            db.commit();
            
            if(iter.hasNext()) {
                // Only the first row counts, and only a type of 2 gives true; no row or any error
                // leaves the result false.
                request_type = (((DBObject)iter.next()).getInteger("type")==2);
            }
        }catch(Exception e){
            if(null != db){
                db.rollback();
            }
            log.error("BILLACNT062",e);
            
        }     
        return request_type;
	}
}
