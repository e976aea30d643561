/*
 * CAccount serves billing-account content requests. It reads account details with balance and
 * currency symbol, supplies default configuration, creates and edits accounts, records payments,
 * pages through payment transactions, deletes transactions, returns group defaults and renames
 * accounts. Most public methods open a billing data source, append content objects to a Vector in
 * a fixed order, commit, and on an exception log and roll back; they then return partial content,
 * null or 0. Add and edit both go through updateBillingAccount, which validates, saves, commits
 * and re-reads the account through getBillingAcctDetails1. Shorter overloads pass default trailing
 * arguments, and incoming date strings pass through parsewvDate.
 */
package com.ca.usm.billing.ContentEngine;

import com.ca.usm.billing.AccountManager.AccountManager;
import com.ca.usm.billing.AccountManager.BillingAccount;
import com.ca.usm.billing.AccountManager.CPaymentMethod;
import com.ca.usm.billing.AccountManager.PaymentTran;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.Currency;
import com.ca.usm.common.Account;
import com.ca.usm.common.Tenant;
import com.ca.usm.contentInterface.IncorrectDataException;
import com.ca.usm.contentInterface.InvalidFormatException;
import com.ca.usm.contentInterface.OutOfRangeException;
import com.ca.usm.contentInterface.PropertyNotSetException;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.user.User;
import com.ca.usm.util.Util;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

/**
 * getTimeZone, getTenantObj and getUserObj are called unqualified and are not declared here, so
 * they come from BillingContentPlugin; dates parsed and times reported here depend on the time
 * zone it supplies.
 */
public class CAccount extends BillingContentPlugin {

    private static final Log log = LogFactory.getLog(CAccount.class);

    /**
     * Convert a date in MM/dd/yyyy HH:mm:ss format to a wv.Date.
     */
    private Date parsewvDate(String strDate) throws Exception {
        // An empty string means the date is not set, so callers such as updateBillingAccount store
        // null for an empty lastInvoiceDate.
        if (strDate.length() == 0) {
            return null;
        }

        // A date-only value such as a ten-character MM/dd/yyyy string gets a midnight time added
        // so the full pattern below matches; longer values are assumed to carry their own time
        // part.
        if (strDate.length() < 11) {
            strDate += " 00:00:00";
        }

        // The string is read in the plugin's time zone and then shifted to GMT, so the stored
        // wv.Date is a GMT instant rather than the wall-clock value that was typed.
        CADate dt = new CADate(strDate, "MM/dd/yyyy HH:mm:ss", getTimeZone());
        return dt.toGMT().toWvDate();
    }

    // Escapes single quotes for use inside a quoted SQL literal
    private static String escapeSql(String value) {
        // Doubling each quote keeps a value inside its literal, for example a'b becomes a''b;
        // searchPayment uses this for every string it splices into SQL.
        return value.replace("'", "''");
    }

    // Builds a comma separated list of numeric IDs for use in an IN clause
    private static String toIdList(String idStr) {
        StringBuilder ids = new StringBuilder();
        // Each comma-separated token is trimmed and blank tokens are dropped, so " 12, ,7" yields
        // "12,7"; an empty input yields an empty string.
        for (String token : idStr.split(",")) {
            String id = token.trim();
            if (id.length() == 0) {
                continue;
            }
            if (ids.length() > 0) {
                ids.append(',');
            }
            // Re-emitting each token through Long.parseLong lets only digits reach the IN clause;
            // a non-numeric token throws NumberFormatException, which the caller's catch handles.
            ids.append(Long.parseLong(id));
        }
        return ids.toString();
    }

    /**
     * Add currency symbol for the given account to a vector.
     */
    private void addCurrency(Vector<Object> content, BillingAccount ba) throws Exception {
        // Sub-accounts take the currency of their parent domain, and an account with an empty
        // parent domain uses its own domain's tenant.
        String domain = ba.getParentDomain();
        if (domain.length() == 0) {
            domain = ba.getDomain();
        }
        
        Tenant tenantObj = TenantHelper.getTenant(domain);
        String symbol = tenantObj.getCurrencySymbol();  
        DBObject obj = new DBObject("iccurrency");
        // A missing symbol is sent as an empty string so the iccurrency element is always present
        // for the display layer.
        obj.put("iccurrencysymbol", symbol == null ? "" : symbol);
        content.addElement(obj);
    }

    /**
     * Shared worker for the details overloads. It builds the header, loads the balance and then
     * appends the currency element; on any exception it returns whatever content was gathered up
     * to that point.
     */
    private Vector<Object> getBillingAccountDetails1(String NspPath, String ObjectID,
            String tenantID, String accountNo, String listAccounts) {

        Vector<Object> content = new Vector<Object>();

        IDataSource db = null;
        try {
            db = BillingManager.getBillingDB(tenantID);

            // Add content header
            ContentHelper ch = new ContentHelper();
            // "true" (case-insensitive) selects addContentHeader, and any other value selects
            // addContentHeader1; the same switch is repeated in every method that takes
            // listAccounts.
            if (listAccounts.equalsIgnoreCase("true")) {
                ch.addContentHeader(db, content, tenantID, accountNo);
            } else {
                ch.addContentHeader1(db, content, tenantID, accountNo);
            }
            // When the header could not be completed, the header content is returned alone,
            // without balance or currency.
            if (!ch.isCompleteHeader()) {
                return content;
            }
            BillingAccount ba = ch.getBillingAccountFromHeader();
            // The header lookups are committed before the balance query so each step runs in its
            // own short transaction.
            db.commit();

            // queryBalance uses the same data source, so it must run before the final commit and
            // after the account has been taken from the header.
            ba.queryBalance(db);
            db.commit();

            // Add the currency
            addCurrency(content, ba);
        } catch (Exception ex) {
            log.error("CACT0022", ex);
            if (db != null) {
                db.rollback();
            }
        }
        return content;
    }

    /**
     * Defaults listAccounts to "true", so the header is built with addContentHeader.
     */
    public Object getBillingAcctDetails1(String NspPath, String ObjectID, String tenantID, String accountNo) {
        return getBillingAccountDetails1(NspPath, ObjectID, tenantID, accountNo, "true");
    }
    public Object getBillingAcctDetails1(String NspPath, String ObjectID, String tenantID, String accountNo, String listAccounts) {
        return getBillingAccountDetails1(NspPath, ObjectID, tenantID, accountNo, listAccounts);
    }

    // Get default values for billing account for both
    // edit and add case

    public Object getBillingAccountDefaults1(String NspPath,
            String ObjectID,
            String tenantID, String accountNo) {
        // Defaults listAccounts to "true".
        return getBillingAccountDefaults1(NspPath, ObjectID, tenantID, accountNo, "true");
    }

    /**
     * Returns the content header followed by one billing-configuration element; no balance or
     * currency is added here.
     */
    public Object getBillingAccountDefaults1(String NspPath,
            String ObjectID,
            String tenantID, String accountNo, String listAccounts) {

         Vector<Object> content = new Vector<Object>();
        IDataSource db = null;
        try {
            db = BillingManager.getBillingDB(tenantID);

            // Add content header
            ContentHelper ch = new ContentHelper();
            if (listAccounts.equalsIgnoreCase("true")) {
                ch.addContentHeader(db, content, tenantID, accountNo);
            } else {
                ch.addContentHeader1(db, content, tenantID, accountNo);
            }
            // Add default configuration settings            
            Tenant tenantObj = ch.getTenantObjectFromHeader();  
            String confDomain = null;
	    if(tenantObj.isServiceProvider())            
	       confDomain = BillingManager.getDomain();	    
            else
               confDomain = tenantObj.getParentTenantID();
            content.add(ContentHelper.getBillingConfiguration(confDomain));
            db.commit();
        } catch (Exception ex) {
            log.error("CACT0022", ex);
            if (db != null) {
                db.rollback();
            }
        }
        return content;       
        
    }
    public Object getBillingAccountforEdit1(String NspPath,
            String ObjectID,
            String tenantID, String accountNo)
            throws PropertyNotSetException {
        // Defaults listAccounts to "true".
        return getBillingAccountforEdit1(NspPath, ObjectID, tenantID, accountNo, "true");
    }

    public Object getBillingAccountforEdit1(String NspPath,
            String ObjectID,
            String tenantID, String accountNo, String listAccounts)
            throws PropertyNotSetException {

        Vector<Object> content = new Vector<Object>();
        try {
             // The empty Vector created above is replaced by the details result, so the
             // configuration is appended even when the header was incomplete and the details came
             // back short.
             content = getBillingAccountDetails1(NspPath, ObjectID, tenantID, accountNo, listAccounts);
           // Add default configuration settings
            String confDomain = ContentHelper.getConfigurationDomain(tenantID);
            content.add(ContentHelper.getBillingConfiguration(confDomain));

        } catch (Exception ex) {
            log.error("CACT0022", ex);
        }
        return content;
    }

    // Common method for add/edit

     private Object updateBillingAccount(BillingAccount bAcc, String bCycle, String bcDate,
            String invMtd, String pm, String daysDue, String graceDays,
            String notDays, String nMethod, String notStmSend,
            String nStmMtd, String notTo, String autInv,
            String sStm, String tax, String poNo, String paymentApp, 
             String rev, String comments,String status,
	     String statusReason, String bCycleInterval,
            String tenantID,String accountType,String billDate, String billTime,String lastInvoiceDate,
	    String billing_type, String aggregate, String aggType, 
            String listAccounts)
            throws Exception {
        // The three required values are checked before any data source is opened; these
        // exceptions, and a non-numeric interval, leave the method to the caller rather than being
        // caught below.
        if (bcDate.length() == 0) {
            throw new PropertyNotSetException("billing_account.billing_cycle_date");
        }
        if (bCycleInterval.length() == 0) {
            throw new PropertyNotSetException("billing_account.billing_cycle_interval");
        }
        if(billDate.length() ==0) {
           throw new PropertyNotSetException("billing_account.bill_date");
        }    
        // Check range
        int bCycleInt = Integer.parseInt(bCycleInterval);
        // The interval must be at least 1; "0" or a negative number raises OutOfRangeException.
        if (bCycleInt <= 0) {
            throw new OutOfRangeException("billing_account.billing_cycle_interval");
        }

        // Copy the properties and update the database
        Date wvbcdate = parsewvDate(bcDate);
        // Joining with a space means a ten-character billDate gives a value of eleven characters
        // or more, so parsewvDate does not add its midnight default to the bill date.
        Date wvbilldate = parsewvDate(billDate + " " + billTime);
        Date wvlastInvoicedate = parsewvDate(lastInvoiceDate);
        Object content = null;

        IDataSource db = null;
        try {

            db = BillingManager.getBillingDB(tenantID);

            bAcc.setBillingCycle(bCycle);
            bAcc.setBillingCycleDate(wvbcdate);
            bAcc.setBillingCycleInterval(bCycleInt);
            bAcc.setBillDate(wvbilldate);
            bAcc.setLastInvoiceDate(wvlastInvoicedate);
            bAcc.setInvoiceMethod(invMtd);
            bAcc.setStatusReason(statusReason);
            bAcc.setNotificationMethod(nMethod);

            bAcc.setNotifyStmtMethod(nStmMtd);
            // sStm is parsed without an emptiness check, so an empty value throws inside the try,
            // is logged, rolls back and makes this method return null.
            bAcc.setSummarizeStatements(Integer.parseInt(sStm));
            bAcc.setPurchaseOrderNo(poNo);
            bAcc.setComments(comments);

	    // The optional numeric fields below are changed only when non-empty, so an edit keeps the
	    // stored value and an add keeps the value already on the new BillingAccount.
	    if (status.length() != 0) {
                bAcc.setStatus(Integer.parseInt(status));
            }

            if (daysDue.length() != 0) {
                bAcc.setDaysDue(Integer.parseInt(daysDue));
            }
            if (graceDays.length() != 0) {
                bAcc.setGraceDays(Integer.parseInt(graceDays));
            }
            if (notDays.length() != 0) {
                bAcc.setNotificationDays(Integer.parseInt(notDays));
            }

            if (notStmSend.length() != 0) {
                bAcc.setNotifyStmtSent(Integer.parseInt(notStmSend));
            }
            if (notTo.length() != 0) {
                bAcc.setNotifyStmtTo(Integer.parseInt(notTo));
            }
            if (autInv.length() != 0) {
                bAcc.setAutomaticInvoicing(Integer.parseInt(autInv));
            }
            if (tax.length() != 0) {
                bAcc.setTaxable(Integer.parseInt(tax));
            }
            if (rev.length() != 0) {
                bAcc.setRevenueSharingAccount(Integer.parseInt(rev));
            }
            // An empty payment-applied method is stored as -1 rather than left as it was.
            if (paymentApp.length() != 0) {
                bAcc.setPaymentAppliedMethod(Integer.parseInt(paymentApp));
            } else {
                bAcc.setPaymentAppliedMethod(-1);
            }
            

            if (accountType.length() != 0) {
                bAcc.setAccountType(Integer.parseInt(accountType));
            }
            if (billing_type.length() != 0) {
                bAcc.setBillingType(Integer.parseInt(billing_type));
            }
            if (aggregate.length() != 0) {
               bAcc.setAggregate(Integer.parseInt(aggregate));
            }	    
            
            // Save the updated account
            db.save(bAcc);

            // A new account also needs its account-domain record, which is saved in the same
            // transaction so that both rows commit or roll back together.
            if (bAcc.isNew()) {
                // Create account domain object
                DBObject accountDomain = bAcc.createAccountDomain();
                db.save(accountDomain);
            }
            db.commit();
            // Details are re-read after the commit through getBillingAcctDetails1, which opens its
            // own data source; the account number serves as both the object ID and the account to
            // load.
            String accNo = bAcc.getAccountNo();
            log.debug("Billing account added successfully: " + accNo);

            // Get account details to be displayed
            content = getBillingAcctDetails1("", accNo, tenantID, accNo, listAccounts);
        } catch (Exception ex) {
            log.error("CACT0030", ex);
            if (db != null) {
                db.rollback();
            }
        }
        return content;
    }

    public Object addBillingAccount1(String NspPath, String ObjectID,
            String accNo, String bCycle, String oDate,
            String bcDate, String invMtd, String pm, String daysDue,
            String graceDays, String notDays, String nMethod,
            String notStmSend, String nStmMtd, String notTo,
            String autInv, String sStm, String tax, String poNo, String paymentApp, 
            String rev, String comments, String bCycleInterval, String tenantID
            ,String accountType,String billDate, String billTime,String lastInvoiceDate)
            throws Exception {
        // Fills billing_type "0", aggregate "0", aggType "-1" and listAccounts "true".
        return addBillingAccount1(NspPath, ObjectID, accNo, bCycle,
	        oDate, bcDate, invMtd, pm, daysDue, graceDays, notDays,            
		 nMethod, notStmSend, nStmMtd, notTo, autInv, sStm, tax, 
			poNo, paymentApp, rev, comments, bCycleInterval,tenantID, accountType, 
			billDate, billTime, lastInvoiceDate,"0","0","-1","true");
    }

    public Object addBillingAccount1(String NspPath, String ObjectID,
            String accNo, String bCycle, String oDate,
            String bcDate, String invMtd, String pm, String daysDue,
            String graceDays, String notDays, String nMethod,
            String notStmSend, String nStmMtd, String notTo,
            String autInv, String sStm, String tax, String poNo, String paymentApp, 
            String rev, String comments, String bCycleInterval, String tenantID
            ,String accountType,String billDate, String billTime,String lastInvoiceDate,String billing_type,
	    String aggregate, String aggType)
            throws Exception {
        // Fills listAccounts with "true".
        return addBillingAccount1(NspPath,ObjectID,accNo,bCycle,oDate,bcDate,invMtd,pm,daysDue,graceDays,notDays,            
		 nMethod,notStmSend,  nStmMtd, notTo, autInv, sStm,tax, poNo, paymentApp,
		 rev,comments,bCycleInterval,tenantID,accountType,billDate, billTime,lastInvoiceDate,
	         billing_type, aggregate, aggType,"true");      
    }
    
    public Object addBillingAccount1(String NspPath, String ObjectID,
            String accNo, String bCycle, String oDate,
            String bcDate, String invMtd, String pm, String daysDue,
            String graceDays, String notDays, String nMethod,
            String notStmSend, String nStmMtd, String notTo,
            String autInv, String sStm, String tax, String poNo, String paymentApp, 
            String rev, String comments, String bCycleInterval, String tenantID
            ,String accountType,String billDate, String billTime,String lastInvoiceDate,String billing_type,
	    String aggregate, String aggType,String listAccounts)
			throws Exception {

        log.debug("Adding billing account: " + accNo);
        // The account number and opened date are required here in addition to the fields
        // updateBillingAccount checks; a missing value throws to the caller before anything is
        // built.
        if (accNo.length() == 0) {
            throw new PropertyNotSetException("billing_account.account_no");
        }
        if (oDate.length() == 0) {
            throw new PropertyNotSetException("billing_account.opened_date");
        }
        Tenant tenantObj = TenantHelper.getTenant(tenantID);
        String parentDomain = "";
        // The parent domain is set from the tenant's parent only for a service-provider tenant;
        // any other tenant's account gets an empty parent domain.
        if (tenantObj.isServiceProvider()) {
           parentDomain = tenantObj.getParentTenantID();
        }
        
        // The billing account's label is copied from the name of the existing common Account with
        // the same number.
        Account acctObj = Account.getAccount(accNo);
        String accountLabel = acctObj.getName();             
        
        BillingAccount bAcc = new BillingAccount();
        bAcc.setAccountNo(accNo);
        bAcc.setAccountLabel(accountLabel);
        bAcc.setDomain(tenantID);
        bAcc.setParentDomain(parentDomain);
        bAcc.setOpenedDate(parsewvDate(oDate));

        // New accounts always start with status 1 and an empty status reason, whatever the
        // caller's form holds.
        String status = String.valueOf(1);
        String statusReason = "";
       return updateBillingAccount(bAcc,bCycle,bcDate,invMtd,pm,daysDue, graceDays, notDays, 
               nMethod, notStmSend, nStmMtd,notTo, autInv, sStm, tax, poNo, paymentApp, 
		rev, comments,status,statusReason,bCycleInterval, 
		tenantID,accountType,billDate, billTime,lastInvoiceDate,billing_type,aggregate,aggType, listAccounts);
        
    }

    public Object editBillingAccount1(String NspPath, String ObjectID,
            String bCycle, String bcDate, String invMtd, String pm,
            String daysDue, String graceDays, String notDays,
            String nMethod, String notStmSend, String nStmMtd,
            String notTo, String autInv, String sStm, String tax,
            String poNo, String paymentApp, 
            String rev, String comments, String status, String statusReason, String bCycleInterval, String tenantID
            , String accountNo, String accountType,String billDate, String billTime,String lastInvoiceDate)
            throws Exception {

	    // Fills billing_type "0", aggregate "0", aggType "-1" and listAccounts "true".
	    return editBillingAccount1(NspPath,ObjectID, bCycle,bcDate,invMtd,pm,daysDue,
		    graceDays,notDays,nMethod,notStmSend,nStmMtd,notTo,autInv,sStm,tax,
		    poNo,paymentApp, rev, comments,status,statusReason,bCycleInterval, tenantID,accountNo,accountType,
		    billDate, billTime,lastInvoiceDate, "0","0","-1","true");
    }

    public Object editBillingAccount1(String NspPath, String ObjectID,
            String bCycle, String bcDate, String invMtd, String pm,
            String daysDue, String graceDays, String notDays,
            String nMethod, String notStmSend, String nStmMtd,
            String notTo, String autInv, String sStm, String tax,
            String poNo, String paymentApp, String rev, String comments, String status, 
             String statusReason, String bCycleInterval, String tenantID, 
            String accountNo, String accountType,String billDate, String billTime,String lastInvoiceDate,
	    String billing_type, String aggregate, String aggType)
            throws Exception {

	    // Fills listAccounts with "true".
	    return editBillingAccount1(NspPath,ObjectID, bCycle,bcDate,invMtd,pm,daysDue,
		    graceDays,notDays,nMethod,notStmSend,nStmMtd,notTo,autInv,sStm,tax,
		    poNo,paymentApp, rev, comments,status,statusReason,bCycleInterval, tenantID,accountNo,accountType,
		    billDate, billTime,lastInvoiceDate, billing_type,aggregate,aggType,"true");
	}
        
    /**
     * The account is loaded by accountNo, and ObjectID is used only in the log line. The same
     * validation errors that addBillingAccount1 lets escape are caught here, so a failed edit
     * returns null instead of throwing.
     */
    public Object editBillingAccount1(String NspPath, String ObjectID,
            String bCycle, String bcDate, String invMtd, String pm,
            String daysDue, String graceDays, String notDays,
            String nMethod, String notStmSend, String nStmMtd,
            String notTo, String autInv, String sStm, String tax,
            String poNo, String paymentApp, 
            String rev, String comments, String status, String statusReason, String bCycleInterval, String tenantID
            , String accountNo, String accountType,String billDate, String billTime,String lastInvoiceDate,
             String billing_type, String aggregate, String aggType,String listAccounts)
            throws Exception {

        log.debug("Editing billing account: " + ObjectID);

        IDataSource db = null;
        try {
            // The empty domain is passed to getBillingDB; tenantID is used later only for the save
            // and the re-read inside updateBillingAccount.
            db = BillingManager.getBillingDB("");

            // Find the billing account
            BillingAccount bAcc = (BillingAccount)db.getObject("usm_billing_account", accountNo);

            return updateBillingAccount(bAcc,bCycle,bcDate,invMtd,pm,daysDue, graceDays, notDays, 
		  nMethod, notStmSend, nStmMtd,notTo, autInv, sStm, tax, poNo, paymentApp, 
		   rev, comments,status, statusReason, bCycleInterval, tenantID,accountType,           
		   billDate, billTime,lastInvoiceDate,billing_type,aggregate,aggType, listAccounts);

        } catch (Exception ex) {
            log.error("CACT0023", ex);
            if (db != null) {
                db.rollback();
            }
        }
        return null;
    }
    

    /**
     * Builds the post-payment screen for one account. It returns a list of accounts when the
     * lookup is ambiguous and null when nothing matches.
     */
    public Object getPostPayment(String NspPath, String ObjectID,
            String accountLabel, String accountID) throws IncorrectDataException {
        // Without the billing module the request fails at once with IncorrectDataException instead
        // of returning empty content.
        if (!BillingManager.isIcanbillInstalled()) {
            // The iCanBill module is required
            throw new IncorrectDataException("iCanBill is not installed.");
        }
        Vector<Object> content = new Vector<Object>();
        Vector<Object> vAccounts = new Vector<Object>();

        IDataSource db = null;
        try {
            // The logged-in tenant chooses the data source and the configuration read below, while
            // the tenant element added later comes from the account's own domain.
            Tenant tenantObj = getTenantObj();
            String domain = tenantObj.getTenantID();
            
            db = BillingManager.getBillingDB(domain);
            
            // Load the billing account
            BillingAccount ba = null;
            // The account number, when given, takes priority over the label; either value is bound
            // as a parameter.
            Object accntParam = accountLabel;
            String account = " account_label= ? ";
            if (accountID != null && accountID.length() > 0) {
                account = " account_no= ? ";
                accntParam = accountID;
            }
            // Only accounts with status above -1 are matched.
            Iterator i = db.queryObjects("usm_billing_account", account + " and status > ?", new Object[]{accntParam, -1});
            while (i.hasNext()) {
                ba = (BillingAccount)i.next();
                vAccounts.add(ba);
            }

            db.commit();
            
            // Several matching billing accounts are returned as a list
            
            if(vAccounts.size() > 1) {
                return vAccounts;
            }
            
            if(ba == null) {
                 log.debug("Invalid account: " + accountLabel);
                 return null;
            }
            
            if (ba != null) {
                ba.queryBalance(db);
                db.commit();
            }
            // On success the content order is: account, currency, Account, its contact if any,
            // tenant, its contact if any, default post-payment method, allowable methods, payment
            // response and system time.
            content.addElement(ba);

            // Add the currency
            db.commit();
            addCurrency(content, ba);

            Account aObj = Account.getAccount(ba.getAccountNo());
            content.addElement(aObj);
            User aContact = aObj.getContact();
            if (aContact != null) {
                content.addElement(aContact);
            }
            
            Tenant tObj = TenantHelper.getTenant(ba.getDomain());
            content.addElement(tObj);
            User tContact = tObj.getContact();
            if (tContact != null) {
                content.addElement(tContact);
            }

            // get the default post payment method
            BillingConfig bc = new BillingConfig();
            // The configured default key is turned into a payment-method instance only to read its
            // plugin ID and display name; that instance is not saved.
            BillingConfigObject bcObj = bc.getBillingConfigObject(domain, "general", "default_post_payment");
            String defaultPaymentKey = bcObj.getValue();
            CPaymentMethod pm = AccountManager.newPaymentMethod(defaultPaymentKey);
            DBObject pmDef = new DBObject("defaultpostpayment");
            pmDef.put("id", pm.getPluginID());
            pmDef.put("displayname", pm.getPluginDisplayName());
            content.add(pmDef);

            // add the allowable post payment methods
            content.add(CPaymentMethod.queryAllowablePaymentMethods(ba));

            // add the payment response from the configuration
            bcObj = bc.getBillingConfigObject(domain, "statementengine", "payment_response");
            DBObject payResponse = new DBObject("paymentresponse");
            payResponse.put("paymentresponse", bcObj.getValue());
            content.add(payResponse);

            Hashtable<String, String> info = new Hashtable<String, String>();
            CADate now = new CADate();
            // The server time is formatted with CADate's default constructor, not the plugin time
            // zone used by parsewvDate.
            info.put("system_time", now.toString("MM/dd/yyyy HH:mm:ss"));
            content.add(info);
            db.commit();
        } catch (Exception e) {
            log.error("CACT0000", e);
            if (db != null) {
                db.rollback();
            }
        }

        return content;
    }

    /**
     * Records one or more payments described in paymentStr against a single account, all in one
     * transaction. Any failure rolls back every entry and returns the Integer 0 instead of a
     * Vector.
     */
    public Object makePayment(String NspPath, String ObjectID,
            String accountNo, String paymentStr) throws InvalidFormatException {

        log.debug("Making a payment to account: " + accountNo);
        Vector<Object> content = new Vector<Object>();
        IDataSource db = null;
        try {
            db = BillingManager.getBillingDB("");

            // Load the billing account
            BillingAccount ba = (BillingAccount) db.getObject("usm_billing_account", accountNo);
            String domain = ba.getDomain();
            String parentDomain = ba.getParentDomain();

            db.commit();

            // Add the currency
            addCurrency(content, ba);

            // Create a payment transaction
            PaymentTran pt = null;
            // Every payment method created below is opened and closed on this same GMT timestamp.
            CADate now = new CADate(CADate.GMT);
            Date today = now.toWvDate();
            // Util.getArgs splits the string into one entry per payment, and Util.getSubArgs
            // splits each entry into name/value properties.
            Iterator<String> i = Util.getArgs(paymentStr).iterator();
            while (i.hasNext()) {
                CPaymentMethod pm = null;
                String amountPaid = null;
                String paymentResponse = null;
                String comment = null;
                Date paymentDate = null;

                Vector<String> props = Util.getSubArgs(i.next());
                for (int j=0; j<props.size(); j++) {
                    String prop = props.get(j);
                    String propName = Util.getArgName(prop);
                    String propValue = Util.getArgValue(prop);
                    // type_1 creates the payment method, so it must come before any property that
                    // is stored on it. Until then pm is null, and storing a property throws, which
                    // makes the call return 0.
                    if (propName.equalsIgnoreCase("type_1")) {
                        // Create a new payment method (unsaved)
                        pm = AccountManager.newPaymentMethod(propValue);
                    }
                    else if (propName.equalsIgnoreCase("amount_paid")) {
                        amountPaid = propValue;
                    }
                    else if (propName.equalsIgnoreCase("payment_response")) {
                        paymentResponse = propValue;
                    }
                    else if (propName.equalsIgnoreCase("comment")) {
                        comment = propValue;
                    }
                    else if (propName.equalsIgnoreCase("payment_date")) {
                        paymentDate = parsewvDate(propValue);
                    }
                    else if (propName.equalsIgnoreCase("date_1")) {
                        pm.put(propName, parsewvDate(propValue));
                    }
                    else if (propName.startsWith("numeric_")) {
                        if (propValue.length() > 0) {
                            pm.put(propName, new Double(propValue));
                        }
                    }
                    else if (propName.startsWith("enum_") || propName.equals("type_2")) {
                        if (propValue.length() > 0) {
                            pm.put(propName, Integer.valueOf(propValue));
                        }
                    }
                    else {
                        pm.put(propName, propValue);
                    }
                }

                // Ownership fields are set after the loop, so they always overwrite any
                // account_no, domain or parent_domain given in the properties.
                pm.put("account_no", accountNo);
                pm.put("domain", domain);
                pm.put("parent_domain", parentDomain);
                pm.setStatus(3);
                pm.setOpenedDate(today);
                pm.setClosedDate(today);

                Currency amountPaidC = new Currency(amountPaid);
                // Only a positive amount saves the method and applies the payment; an entry with
                // an amount of zero or below is dropped without error.
                if (amountPaidC.compareTo(Currency.getZero()) > 0) {
                    db.save(pm);
                    pt = pm.applyPayment(ba, null, amountPaidC,
                                         paymentResponse, comment, paymentDate, 3);
                    // applyPayment may return no transaction, in which case only the payment
                    // method row is saved.
                    if(pt!=null)
                       db.save(pt);
                }
            }

            // Return account details
            content.addElement(ba);
            db.commit();
        } catch (Exception e) {
            log.error("CACT0000", e);
            if (db != null) {
                db.rollback();
            }
            return 0;
        }

        return content;
    }
    
    /**
     * Positional form of makePayment for a single payment; failures return the Integer 0.
     */
    public Object makePayment(String NspPath, String ObjectID,
            String accountNo, String amountPaid, String comments,
            String type_1, String type_2, String p_name, String p_title,
            String p_address1, String p_address2, String p_city,
            String p_state, String p_zip, String p_country, String p_tel,
            String p_fax, String p_email, String text_1, String text_2,
            String text_3, String numeric_1, String numeric_2,
            String date_1) {

        log.trace("Making a payment...");
          Vector<Object> content = new Vector<Object>();
        IDataSource db = null;
        try {
            db = BillingManager.getBillingDB("");

            // Load the billing account
            BillingAccount ba = (BillingAccount)db.getObject("usm_billing_account", accountNo);
            // The account is added first, so even when nothing is paid the result holds that
            // account.
            content.addElement(ba);
            db.commit();
            // Create a payment transaction
            CPaymentMethod pm = AccountManager.newPaymentMethod(type_1);
            pm.put("account_no", accountNo);
            pm.put("domain", ba.getDomain());
            pm.put("parent_domain", ba.getParentDomain());

            pm.put("type_1", type_1);
            pm.put("p_name", p_name);
            pm.put("p_title", p_title);
            pm.put("p_address1", p_address1);
            pm.put("p_address2", p_address2);
            pm.put("p_city", p_city);
            pm.put("p_state", p_state);
            pm.put("p_zip", p_zip);
            pm.put("p_country", p_country);
            pm.put("p_tel", p_tel);
            pm.put("p_fax", p_fax);
            pm.put("p_email", p_email);
            pm.put("text_1", text_1);
            pm.put("text_2", text_2);
            pm.put("text_3", text_3);

            // Optional numeric fields are converted only when non-empty; a non-numeric value
            // throws and the call returns 0.
            if (type_2.length() > 0) {
                pm.put("type_2", Integer.valueOf(type_2));
            }

            if (numeric_1.length() > 0) {
                pm.put("numeric_1", new Double(numeric_1));
            }

            if (numeric_2.length() > 0) {
                pm.put("numeric_2", new Double(numeric_2));
            }

            // An empty date_1 is stored as null through parsewvDate.
            pm.put("date_1", parsewvDate(date_1));

            Currency amountPaidC = new Currency(amountPaid);
            // The commit happens only in this branch, so a non-positive amount saves nothing and
            // the result holds only the account.
            if (amountPaidC.compareTo(Currency.getZero()) > 0) {
                db.save(pm);
                PaymentTran pt = pm.applyPayment(ba, null, amountPaidC,
                                                 null, comments, null, 3);
                if(pt!=null)
                   db.save(pt);
                
                content.addElement(pm);
                if (pt!=null) {
                    content.addElement(pt);
                }
                db.commit();
            }
        } catch (Exception ex) {
            log.error("CACT0000", ex);
            if (db != null) {
                db.rollback();
            }
            return 0;
        }

        return content;
    }

    public Object searchPayment(String NspPath, String ObjectID,
                                String searchStr, String criteria, String sDate,
                                String eDate, String bucketSize, String bucketNumber)
            throws IncorrectDataException {
        // Passes an empty domain, so no tenant filter is added unless the caller's own tenant
        // forces one.
        return searchPayment(NspPath, ObjectID,
                searchStr, criteria, sDate,
                eDate, bucketSize, bucketNumber, "");

    }

    /**
     * Lists payment transactions one page ("bucket") at a time, returning a counts element
     * followed by the page's rows, or 0 on failure.
     */
    public Object searchPayment(String NspPath, String ObjectID,
            String searchStr, String criteria, String sDate,
            String eDate, String bucketSize, String bucketNumber, String domain)
            throws IncorrectDataException {

        log.debug("Search payments for: " + searchStr + ": " + NspPath);
        if (!BillingManager.isIcanbillInstalled()) {
            // The iCanBill module is required
            throw new IncorrectDataException("iCanBill is not installed.");
        }

        Vector<Object> content = new Vector<Object>();

        IDataSource db = null;
        try {
            db = BillingManager.getBillingDB("");

            // Check for domain access
            // The sign-in keeps the user's business unit as the logged-in tenant; the user id carries none.
            String userDomain = getUserObj().getLoggedInTenantID();
            
	    Tenant tenantObj = TenantHelper.getTenant(userDomain);           
            String where = "";
	    // A super service-provider sees its own and its children's transactions. A non-super
	    // service-provider is pinned to its own domain, overriding the domain argument. Other
	    // tenants add no filter here.
	    if(tenantObj.isServiceProvider()) {
              if(tenantObj.isSuperTenant()) {            
                where = " AND (t.domain='" + escapeSql(userDomain) + "' OR t.parent_domain='" + escapeSql(userDomain) + "')";
              } else {
                // Sub Tenant
                domain = userDomain;              
              }	    
            }
            
            // The domain filter is added on top of the super-tenant clause when both apply,
            // narrowing the result to one child domain.
            if (!domain.equals("")) {
                where += " AND (t.domain='" + escapeSql(domain) + "') ";
            }
            StringBuffer sql = new StringBuffer(
                 "select t.parent_domain, t.domain, t.account_no, t.id, t.statement_id, t.post_date, t.text_1, t.text_2, t.enum_7, t.date_1, t.cost, ba.account_label ");
            int searchBy = Integer.parseInt(criteria);
            // An empty string or "*" lists all payments; otherwise the text is used in LIKE, so
            // the caller may include SQL wildcards.
            if (searchStr.length() > 0 && !searchStr.equals("*")) {
                // Criteria 0 matches the statement label through a join with the statement table;
                // any other number matches the account label.
                if (searchBy == 0/*Statement ID*/) {
                    sql.append("from ").append("usm_transaction").append(" t, ");
                    sql.append("usm_statement").append(" s, ");
                    sql.append("usm_billing_account").append(" ba ");
                    sql.append("where t.account_no=ba.account_no and t.type=4 and ");
                    sql.append("s.statement_label like '").append(escapeSql(searchStr)).append("' and t.statement_id=s.statement_id ");
                }
                else /*Account Label*/{
                    sql.append("from ").append("usm_transaction").append(" t, ");
                    sql.append("usm_billing_account").append(" ba ");
                    sql.append("where t.account_no=ba.account_no and t.type=4 and ");
                    sql.append("ba.account_label like '").append(escapeSql(searchStr)).append("' ");
                }

            }
            else {
                sql.append("from ").append("usm_transaction").append(" t, ");
                sql.append("usm_billing_account").append(" ba ");
                sql.append("where t.account_no=ba.account_no and t.type=4 ");
            }

            // The date range is applied only when both ends are given; a single date is ignored.
            if ((sDate.length() != 0) && (eDate.length() != 0)) {
                Date startDate1 = parsewvDate(sDate);
                Date endDate1 = parsewvDate(eDate);

                sql.append("and t.post_date between ").append(db.getQueryExpr(startDate1));
                sql.append(" and ").append(db.getQueryExpr(endDate1)).append(" ");
            }
            sql.append(where);
            sql.append("order by t.statement_id, t.post_date desc");

            int nBucketSize = Integer.parseInt(bucketSize);
            int nBucketNumber = Integer.parseInt(bucketNumber);
            // Bucket numbers are 1-based: size 10, bucket 3 gives startNum 20 and endNum 30,
            // keeping the rows at indexes 20 to 29.
            int startNum = (nBucketSize * nBucketNumber) - nBucketSize;
            int endNum = nBucketSize * nBucketNumber;

            Iterator i = db.executeQuery(sql.toString());
            String symbol = null;
            String symDom = null;
            int count = 0;
            Vector<DBObject> list = new Vector<DBObject>();
            // Every row is read, even outside the page, so that count ends up as the total number
            // of matches.
            while (i.hasNext()) {
                DBObject obj = (DBObject) i.next();
                if (count >= startNum && count < endNum) {
                    // The reads below depend on values() returning columns in select-list order,
                    // so any change to the select list must keep the same order.
                    Iterator cols = obj.values();

                    // get the currency symbol
                    String cDomain = (String) cols.next();
                    String pDomain = (String) cols.next();
                    if (cDomain == null || cDomain.length() == 0) {
                        cDomain = pDomain;
                    }
                    // The symbol is looked up again only when the tenant differs from the previous
                    // kept row, which avoids a tenant lookup for each row in a run from the same
                    // tenant.
                    if (symDom == null || !symDom.equals(cDomain)) {
                        Tenant tObj = TenantHelper.getTenant(cDomain);
                        symbol = tObj.getCurrencySymbol();
                        symDom = cDomain;
                    }
                    DBObject payment = new DBObject("payment");
                    payment.put("account_no", cols.next());
                    payment.put("id", cols.next());
                    payment.put("statement_id", cols.next());
                    payment.put("post_date", cols.next());
                    payment.put("text_1", cols.next());
                    payment.put("text_2", cols.next());
                    payment.put("enum_7", cols.next());
                    payment.put("date_1", cols.next());
                    Currency cost = new Currency(cols.next().toString(), true);
                    payment.put("currencysymbol", symbol == null ? "" : symbol);
                    payment.put("amount", cost.toString());
                    payment.put("account_label", cols.next());
                    list.addElement(payment);
                }
                count++;
            }

            // The bucket count rounds up: 25 rows in buckets of 10 gives 3. It never drops below
            // 1, so a search with no rows, or a bucket size of 0, still reports one bucket.
            int numberOfBuckets = 0;
            if (nBucketSize > 0) {
                if ((count % nBucketSize) == 0) {
                    // is exactly_divisible
                    numberOfBuckets = count / nBucketSize;
                }
                else {
                    numberOfBuckets = (count / nBucketSize) + 1;
                }
            }
            if (numberOfBuckets == 0) {
                numberOfBuckets = 1;
            }

            // The end of the last page is clipped to the total. With 25 rows, size 10 and bucket
            // 3, the counts become 21 to 25 after the adjustment below.
            if (endNum > count) {
                endNum = count;
            }

            // Start Count is +1 of actual value. Hence number will start from 1 instead of 0
            if (endNum > 0) {
                startNum += 1;
            }

            DBObject counts = new DBObject("iccount");
            counts.put("startcount", startNum);
            counts.put("endcount", endNum);
            counts.put("totalcount", count);
            counts.put("bucketsize", nBucketSize);
            counts.put("bucketno", nBucketNumber);
            counts.put("totalbuckets", numberOfBuckets);
            counts.put("searchstring", searchStr);
            counts.put("criteria", searchBy);
            counts.put("startdate", sDate);
            counts.put("enddate", eDate);
            // ictenantid reports the domain actually used, which for a non-super service-provider
            // is the user's own domain.
            counts.put("ictenantid", domain);

            content.addElement(counts);
            content.addElement(list);
            db.commit();
            
        } catch (Exception ex) {
            log.error("CSTM0000", ex);
            if (db != null) {
                db.rollback();
            }
            return 0;
        }

        return content;
    }

    /**
     * Deletes the listed transactions of one account and returns that account object, or the
     * Integer 0 on failure.
     */
    public Object deleteTransaction(String NspPath, String ObjectID,
            String accountNo, String idStr)
            throws PropertyNotSetException {

        if(log.isDebugEnabled()) {
           log.debug("Deleting transactions for account: " + accountNo);
           log.debug("Deleting transaction IDs: " + idStr);
        }
        Object content = null;
        IDataSource db=null;
        try {
            db = BillingManager.getBillingDB("");
            BillingAccount ba = (BillingAccount)db.getObject("usm_billing_account", accountNo);
            db.commit();
            // IDs arrive separated by '!', which are turned into commas, so "5!9" becomes "5,9"
            // before toIdList checks that each one is numeric.
            idStr = idStr.replace('!', ',');

            //Delete cTransaction objects
            StringBuffer sql = new StringBuffer();
            sql.append("delete from ").append("usm_transaction");
            // The account number is a bound parameter, and together with the ID list it limits
            // deletion to that account's transactions.
            sql.append(" where account_no=?");
            sql.append(" and id in (").append(toIdList(idStr)).append(")");
            db.executeUpdate(sql.toString(), accountNo);            
            db.commit();

            // The account returned is the object loaded before the delete; its balance is not read
            // again.
            content = ba;
        } catch (Exception ex) {
            log.error("CACT0007", ex);
            content = 0;
        }
        return content;

    }


  /**
   * Returns an AdditionalInfo element with domain and clock details, then the usm_dst rows, the
   * group when one is requested, and the billing configuration.
   */
  public Object getBillingGroupDefaults(String NspPath, String ObjectID, String tenantID, String groupID)
          throws IncorrectDataException {

        log.trace("In getBillingGroupDefaults2 ");
        Vector<Object> result = new Vector<Object>();
        IDataSource db = null;
        //***** Validations **********
        Tenant tObj = TenantHelper.getTenant(tenantID);
        // Tenant and group ID are checked before any data source is opened. "-1" passes the
        // integer check and means no specific group.
        if (tObj == null) {
            throw new IncorrectDataException("Invalid input data:" + tenantID);
        }
        try {
            Integer.parseInt(groupID);
        } catch (Exception e) {
            throw new IncorrectDataException("Invalid Input data:" + groupID);
        }
        try {
            db = BillingManager.getBillingDB(tenantID);
            String tName = tObj.getTenantName();

            DBObject info = new DBObject("AdditionalInfo");
            info.put("domainid", tenantID);
            info.put("domainname", tName);
            info.put("result", 1);
            CADate now = new CADate(this.getTimeZone());
            info.put("system_time", now.toString("MM/dd/yyyy HH:mm:ss"));
            // The time-zone offset comes from the plugin's time zone, so the client can relate
            // system_time to its own clock.
            info.put("offset", now.get(Calendar.ZONE_OFFSET));
            result.add(info);



            // brTime is fixed at "-1", so the branch below always runs and billrun_time is always
            // reported as "-1".
            String brTime = "-1";

            log.debug("Configuration billrun_time: " + brTime);
            if (brTime.equalsIgnoreCase("-1")) {
                result.add(db.executeQuery("select * from usm_dst"));

                if (!groupID.equalsIgnoreCase("-1")) {
                    log.debug("Getting groupID: " + groupID);
                    // Only the first group row with the given ID is added.
                    Iterator itr = db.queryObjects("usm_billing_group", "group_id=?", groupID);
                    DBObject gobj = (DBObject) itr.next();
                    if (gobj != null) {
                        result.add(gobj);
                    }
                }
                // Add default configuration settings
                log.trace("Getting billing configuration");
                String confDomain = null;
                // The configuration domain is chosen as in getBillingAccountDefaults1: the billing
                // manager's domain for a service provider, otherwise the parent tenant.
                if (tObj.isServiceProvider()) {
                    confDomain = BillingManager.getDomain();
                }else {
                confDomain = tObj.getParentTenantID();
                }
                result.add(ContentHelper.getBillingConfiguration(confDomain));
            }
            // info is already in the result, and this put changes that same object, so
            // billrun_time appears in the returned element.
            info.put("billrun_time", brTime);
            db.commit();
        } catch (Exception ex) {
            log.error("Exception occured in getGroupProfile" + ex.getMessage(), ex);
            if (db != null) {
                db.rollback();
            }
            // On failure a second AdditionalInfo with result 0 is appended, so the list may hold
            // the earlier element with result 1 followed by this one.
            DBObject info = new DBObject("AdditionalInfo");
            info.put("result", 0);
            result.add(info);
        }
        return result;
    }
    /**
     * Returns whatever AccountManager.renameAccount returns, or the Integer 0 when it throws.
     */
    public Object renameAccount(String NspPath, String ObjectID, String oldAccountLabel, String newAccountLabel) {
          log.trace("In renameAccount ");
          Integer result = 0;
        try {
               return AccountManager.renameAccount(oldAccountLabel,newAccountLabel);
        }catch(Exception ex) {
             log.error("Exception occured in getGroupProfile"+ex.getMessage(),ex);
             return result;
        }       
    }       
}
