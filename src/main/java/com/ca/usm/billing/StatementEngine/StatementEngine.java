/*
 * Produces invoices, either for one billing account online or on demand, or for a whole bill run
 * that is split into batches. In each case it first advances the account's billing dates. It then
 * gathers the account's subscriptions, adjustments and transactions into an AccountData, has an
 * SIGenerator turn them into statement items and a Statement, and records the run in an
 * InvoiceHistory. generateStatementCommon and startInvoicingProcess both read their settings
 * through getConfigProperties and call updateBillingAccount before generating items. Both also
 * commit to the billing data source after nearly every step, so a rollback only undoes work done
 * since the last commit. Finished statements are rendered to XML through XmltImp, or to HTML, PDF
 * or CSV through the WPF framework, and are then handed to the account's invoice method.
 * getActuals reuses the same generator to total one offering's charges over a fiscal period, and
 * main starts a bill run from system properties.
 */
package com.ca.usm.billing.StatementEngine;

import com.ca.usm.billing.AccountManager.AccountManager;
import com.ca.usm.billing.AccountManager.AcctPluginInitializationException;
import com.ca.usm.billing.AccountManager.BillingAccount;
import com.ca.usm.billing.AccountManager.CBillingCycle;
import com.ca.usm.billing.AccountManager.CInvoiceMethod;
import com.ca.usm.billing.AccountManager.Transaction;
import com.ca.usm.billing.Adjustments.Adjustment;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingGroupObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.IRuntimeComponent;
import com.ca.usm.billing.Planning.FiscalPeriod;
import com.ca.usm.billing.Planning.PlanCache;
import com.ca.usm.billing.ServiceManager.SubMgmtCacheBillAdvance;
import com.ca.usm.billing.ServiceManager.SubMgmtCacheSuspension;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.billing.componentInitializeException;
import com.ca.usm.billing.componentUnInitializeException;
import com.ca.usm.billing.util.IExchangeRates;
import com.ca.usm.common.Account;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.producer.framework.WPFFramework;
import com.ca.usm.user.User;
import com.ca.usm.user.security.authentication.EiamAuthHelper;
import com.ca.usm.util.DateTime;
import com.ca.usm.util.Trace;
import com.ca.usm.util.Util;
import com.ca.usm.xmlt.XmltImp;

import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

/**
 * Generates invoices (statements) for billing accounts.
 */
public class StatementEngine implements IRuntimeComponent
{
    private static final Log log = LogFactory.getLog(StatementEngine.class);

    public static final int PP_PRE_BUCKET            = 0;
    public static final int PP_PRE_PROCESSING        = 1;
    public static final int PP_PRE_STATEMENT_CREATE  = 2;
    public static final int PP_POST_STATEMENT_CREATE = 3;
    public static final int PP_POST_BUCKET           = 4;

    /**
     * Values for the invoiceMethod argument of generateStatementCommon. METHOD_ONDEMAND renders
     * and sends the invoice when output_invoices is on, and METHOD_ONLINE recomputes the debit and
     * credit totals on the returned statement. METHOD_BATCH matches neither branch, so with it
     * only the common generation runs.
     */
    public static final int METHOD_ONLINE   = 0;
    public static final int METHOD_BATCH    = 1;
    public static final int METHOD_ONDEMAND = 2;

    /**
     * Static, so every instance shares it; only initialize writes it, which means isInitialized
     * still reports true after uninitialize.
     */
    private static boolean m_bInitialized = false;
    /**
     * Holds the result of getUser after its first successful lookup; every later XML rendering
     * reuses it.
     */
    private static User    m_user         = null;

    /**
     * IRuntimeComponent::intialize
     * Intializes the STATEMENT ENGINE.
     * @exception componentInitializeException
     */
    public void initialize() throws componentInitializeException {
        m_bInitialized = true;
        log.info("Initialized the Statement Engine.");
    }

    public void uninitialize() throws componentUnInitializeException {
        log.info("UnInitializing the Statement Engine.");
    }

    /**
     * IRuntimeComponent::isInitialized
     * @return boolean: true if intialized, false otherwise
     */
    public boolean isInitialized() {
        return m_bInitialized;
    }

    /**
     * Method getConfProp
     *
     * @return the statement engine and planning configuration, keyed by name
     */
    public static Hashtable getConfProp() {
        // Public entry to the same lookup; each call builds a new table, so a changed setting is
        // seen by the next caller.
        return getConfigProperties();
    }

    /**
     * Method getConfigProperties
     *
     * @return the statement engine and planning configuration, keyed by name
     */
    private static Hashtable getConfigProperties() {
        // Entries from both groups go into one table keyed by name alone, so when both groups hold
        // the same name, the entry iterated last replaces the other. Callers cast and dereference
        // entries such as force_persisting_invoices, prorate_online, output_invoices and
        // agg_invoice_style directly, so those entries must exist.
        Hashtable config = new Hashtable();
        String domain = BillingManager.getDomain();

        BillingConfig bc = new BillingConfig();

        // Get billing engine information
        Vector groups = new Vector();

        groups.addElement("statementengine");
        groups.addElement("planning");

        Map<String,BillingConfigObject> bcfg = bc.queryBillingConfigObjects(domain, groups);

        for (BillingConfigObject bco : bcfg.values()) {
            config.put(bco.getName(), bco);

            if (log.isDebugEnabled()) {
                log.debug(bco.getDomain() + "." + bco.getName() + ": " + bco.getValue());
            }
        }

        return config;
    }

    /**
     * Method generateStatementCommon
     *
     * @param billingAccount
     * @param persistStatement
     * @param invoiceMethod
     * @param startTime
     *
     * @return cargo holding the statement, its items and the invoice history
     */
    public DBObject generateStatementCommon(BillingAccount billingAccount,
                                            boolean persistStatement, int invoiceMethod, CADate startTime) {
        // Delegates with isCheck false; the three-argument onDemandInvoice reaches generation
        // through this overload.
        return generateStatementCommon(billingAccount, persistStatement, invoiceMethod, startTime, false);
    }

    /**
     * Method generateStatementCommon
     *
     * @param billingAccount
     * @param persistStatement
     * @param invoiceMethod
     * @param startTime
     * @param isCheck
     * @return cargo holding the statement, its items and the invoice history
     */
    public DBObject generateStatementCommon(BillingAccount billingAccount,
                                            boolean persistStatement, int invoiceMethod, CADate startTime, boolean isCheck) {
        // All work runs in one try block. On any exception the error is logged, the data source is
        // rolled back, and the cargo is returned without its usm_statement, usm_transaction and
        // usm_invoice_history entries, because those are only put at the very end. Steps committed
        // earlier, such as the advanced billing account dates or a saved invoice history, stay as
        // they are.
        log.debug("Generating statement for billing account: " + billingAccount.getAccountNo());

        DBObject cargo = new DBObject("cargo");
        IDataSource db = null;

        try {
            // Get a data source.
            db = BillingManager.getBillingDB(billingAccount.getDomain());

            // The account's time zone governs every date below, including the default start time
            // and the invoiced period boundaries.
            Account account = Account.getAccount(billingAccount.getAccountNo());
            TimeZone tz = account.getTimeZone();

            // A null start time means now in the account's time zone; generateStatement always
            // passes null, whereas on-demand callers may pass a chosen instant.
            if (startTime == null) {
                startTime = new CADate(tz);
            }

            log.debug("Invoice start time: " + startTime);

            IExchangeRates er = BillingManager.getExchangeRates();
            Hashtable configProps = getConfigProperties();

            db.commit();


            // This setting can only switch persisting on. A true value overrides a caller's false,
            // but a false value never clears a caller's true.
            BillingConfigObject bPersistStatement = (BillingConfigObject) configProps.get("force_persisting_invoices");

            if (bPersistStatement.getValueAsBoolean()) {
                persistStatement = true;
            }

            log.debug("Final forcing persisting invoices: " + bPersistStatement.getValueAsBoolean());
            
            String billingCycle = billingAccount.getBillingCycle();
            // The billing cycle named on the account supplies the plugin ID that
            // updateBillingAccount turns into a date step.
            CBillingCycle bcObj = AccountManager.newBillingCycle(billingCycle);

            // periodFrom is read before updateBillingAccount and periodTo after it, because that
            // call replaces the last invoice date with the billing cycle date that was in force.
            // For an account with last invoice date L and cycle date C, the invoiced period
            // becomes L to C.
            CADate periodFrom = CADate.convert(billingAccount.getLastInvoiceDate(), tz);
            
            // Calculate new billing dates.
            updateBillingAccount(billingAccount, bcObj, startTime);

            CADate periodTo = CADate.convert(billingAccount.getLastInvoiceDate(), tz);

            // Commits the advanced dates before any history or statement is written, so a later
            // failure does not roll them back.
            db.commit();       // Update billing account

            // The history describes a single forced run: one phase, one expected invoice, none
            // finished yet, and status 2. It is saved only when persistStatement is true, but it
            // is always passed to the generator and returned in the cargo.
            InvoiceHistory invHistoryObj = new InvoiceHistory();

            invHistoryObj.setStartDate(startTime.toWvDateAndGMT());
            invHistoryObj.setDomain(billingAccount.getDomain());
            invHistoryObj.setParentDomain(billingAccount.getParentDomain());
            invHistoryObj.setPhases(1);
            invHistoryObj.setStatus(2);
            invHistoryObj.setNumberOfInvoices(0);
            invHistoryObj.setTotalInvoices(1);
            invHistoryObj.setForced(1);
            invHistoryObj.setSystemName(Util.getHostName());
            invHistoryObj.setGroupName("");
            invHistoryObj.setBillingCycle(billingAccount.getBillingCycle());
            invHistoryObj.setBillingCycleInterval(billingAccount.getBillingCycleInterval());
            invHistoryObj.setDaysDueDefault(billingAccount.getDaysDue());
            invHistoryObj.setBillDate(billingAccount.getBillDate());
            invHistoryObj.setPeriodFromDate(periodFrom.toWvDateAndGMT());
            invHistoryObj.setPeriodToDate(periodTo.toWvDateAndGMT());

            if (persistStatement) {
                db.save(invHistoryObj);
                db.commit();       // Update Invoice History
            }

            Trace.timingTrace("STMTENG", "IGNORE");
            Trace.timingTrace("STMTENG", "Starting Statement generation...");

            // buildAccountData loads everything the generator reads for this account. Its plan
            // cache is also placed on the subscription container under the key planCache, next to
            // the catalog level type and level settings.
            AccountData ad = buildAccountData(db, billingAccount, configProps, invHistoryObj);
            SubscriptionContainer sc = new SubscriptionContainer(ad.getSubscriptions().iterator(), billingAccount);

            sc.setCachedProperty("planCache", ad.getPlanCache());

            BillingConfigObject lvlType = (BillingConfigObject) configProps.get("def_catalog_lvltype");

            sc.setCachedProperty("lvl_type", lvlType);

            BillingConfigObject lvl = (BillingConfigObject) configProps.get("def_lvl");

            sc.setCachedProperty("lvl", lvl);

            BillingConfigObject bProrate = (BillingConfigObject) configProps.get("prorate_online");
            SIGenerator sig = new SIGenerator();
            
            // The generator receives the start time and the period computed above. Prorating here
            // follows prorate_online, while batch runs read prorate_batch instead.
            sig.initialize(sc, bProrate.getValueAsBoolean(), persistStatement, true, startTime,
                           periodFrom, periodTo, configProps, ad, er);
            sig.generateStatement(isCheck);

            db.commit();

            // createStatement receives the uninvoiced transactions gathered by buildAccountData
            // and the history record, which it can refer to even when the history was not saved.
            Statement statement = sig.createStatement(invHistoryObj, billingAccount, ad.getTransactions());

            db.commit();       // Update statement

            
            // Output happens only when output_invoices is true. A non-null location returned by
            // outputInvoice is stored on the statement and saved and committed at once.
            if (invoiceMethod == METHOD_ONDEMAND) {
                // Check to output invoice.
                BillingConfigObject bco =
                        (BillingConfigObject) configProps.get("output_invoices");
                boolean bOutputInvoices = bco.getValueAsBoolean();

                if (bOutputInvoices && (billingAccount != null) && (statement != null)) {
                    String invoiceLoc = outputInvoice(billingAccount, statement, configProps);

                    if (invoiceLoc != null) {
                        statement.setInvoiceLocation(invoiceLoc);
                        db.save(statement);
                        db.commit();       // commit invoice location
                    }
                }
            } else if (invoiceMethod == METHOD_ONLINE) {
                // For online invoices the account-level debit and credit are zeroed, and the
                // statement's own debit and credit are recomputed from its items. Items of type 9
                // or 10 never count toward either total.
                double debitAmount = 0.0d;
                double creditAmount = 0.0d;

                statement.setAccountDebitAmount(0.0);
                statement.setAccountCreditAmount(0.0);
                
                // Query the balance for accounts of type 1.
                if ( billingAccount.getAccountType() == 1 ){
                    // Only accounts of type 1 have their balance queried before the totals are
                    // recomputed.
                    statement.queryBalance( db, billingAccount );
                    db.commit();
                }
                
                // Now compute the debit and credit amounts from the statement items.
                if ( billingAccount.aggregate() == 2) {
                    Vector vTxn = sig.getStatementItems();
                    
                    for (Iterator iTxn = vTxn.iterator(); iTxn.hasNext();) {
                        DBObject txn = (DBObject) iTxn.next();
                        txn.put("account_label", billingAccount.getAccountLabel());
                        
                        // Skipped items still keep their account label, because the label is set
                        // before this test.
                        if ((txn.getInteger("type") == 10) ||
                                (txn.getInteger("type") == 9)) {
                            continue;
                        } 
                        
                        if (txn.getInteger("charge_type") == 1){
                            debitAmount += txn.getDouble("cost");
                        } else if (txn.getInteger("charge_type") == 0){
                            creditAmount += txn.getDouble("cost");
                        }
                    }

                    BillingConfigObject aggInvoiceStyle =
                            (BillingConfigObject) configProps.get("agg_invoice_style");
               
                    int ais = aggInvoiceStyle.getValueAsInt(0);
                    
                    // Stored items are read with the configured agg_invoice_style and ordered by
                    // sequence_no; the commit follows the read.
                    Iterator aggTxns = statement.queryStatementItems( db, billingAccount, ais, "sequence_no", true );
                    db.commit();
                    
                    while ( aggTxns.hasNext() ){
                        DBObject txn = (DBObject) aggTxns.next();
                        vTxn.addElement(txn);
                        
                        if ((txn.getInteger("type") == 10) ||
                                (txn.getInteger("type") == 9)) {
                            continue;
                        }
                        // With style 0, stored items are split by charge_type just like the new
                        // ones. With any other style the sign of the cost decides instead: costs
                        // of 5 and -2 add 5 to the debit and -2 to the credit, leaving that credit
                        // negative.
                        if ( ais == 0 ){
                            if (txn.getInteger("charge_type") == 1){
                                debitAmount += txn.getDouble("cost");
                            } else if (txn.getInteger("charge_type") == 0){
                                creditAmount += txn.getDouble("cost");
                            }
                        } else {
                            if ( txn.getDouble("cost") >= 0 ){
                                debitAmount += txn.getDouble("cost");
                            } else {
                                creditAmount += txn.getDouble("cost");
                            }
                        }
                    }
                } else {
                    // Not aggregating.
                    Iterator txns = sig.getStatementItems().iterator();
                    
                    // Without aggregation only the generator's items count. charge_type 1 adds to
                    // the debit, charge_type 0 to the credit, and any other charge type is
                    // ignored. Two items with charge_type 1 costing 10 and charge_type 0 costing 4
                    // give a debit of 10 and a credit of 4.
                    while ( txns.hasNext() ){
                        DBObject txn = (DBObject) txns.next();

                        if ((txn.getInteger("type") == 10) ||
                                (txn.getInteger("type") == 9)) {
                            continue;
                        } 

                        if (txn.getInteger("charge_type") == 1){
                            if ((txn.getInteger("type") != 9)&&
                                    (txn.getInteger("type") != 10))
                                    debitAmount += txn.getDouble("cost");
                        } else if (txn.getInteger("charge_type") == 0){
                            if ((txn.getInteger("type") != 9)&&
                                    (txn.getInteger("type") != 10))
                                creditAmount += txn.getDouble("cost");
                        }
                    }
                }

                statement.setDebitAmount(debitAmount);
                statement.setCreditAmount(creditAmount);

                log.debug("Statement with new balance: " + statement);
            }

            if (persistStatement) {
                // When persisting, the history is closed with an end time, one invoice and status
                // 3. That is the same status a bill run ends with when all its batches succeeded.
                CADate endTime = new CADate(tz);
    
                invHistoryObj.setEndDate(endTime.toWvDateAndGMT());
                invHistoryObj.setNumberOfInvoices(1);
                invHistoryObj.setStatus(3);
                db.save(invHistoryObj);
                db.commit();       // Commit the invoice history record to disk
            }

            // The three entries form the method's result; a caller can tell a failed generation by
            // their absence.
            cargo.put("usm_statement", statement);
            cargo.put("usm_transaction", sig.getStatementItems());
            cargo.put("usm_invoice_history", invHistoryObj);

            log.debug("Succesfully completed generating statement for billing account: " +
                     billingAccount.getAccountNo());
        } catch (Exception ex) {
            log.error("STMTENG", ex);

            if (db != null) {
                db.rollback();
            }
        }

        return cargo;
    }

    /**
     * Method generateStatement
     *
     * @param billingAccount
     *
     * @return cargo holding the statement, its items and the invoice history
     */
    public DBObject generateStatement(BillingAccount billingAccount) {
        // Online generation uses the current time as its start, passes isCheck true, and persists
        // only when force_persisting_invoices is set.
        log.debug(">>>>>> Generating invoice on-line...");

        return generateStatementCommon(billingAccount, false, METHOD_ONLINE, null, true);
    }

    public DBObject onDemandInvoice(BillingAccount billingAccount, CADate startTime) {
    	log.debug(">>>>>> Generating invoice on-demand...");

        // On-demand invoices always persist and may then be rendered and sent through the
        // account's invoice method.
        return generateStatementCommon(billingAccount, true, METHOD_ONDEMAND, startTime);
    }
    
    public DBObject onDemandInvoice(BillingAccount billingAccount, CADate startTime, boolean isCheck) {
    	// Same as the other on-demand form, but passes the caller's isCheck on to the generator.
    	log.debug(">>>>>> Generating invoice on-demand...");

        return generateStatementCommon(billingAccount, true, METHOD_ONDEMAND, startTime, isCheck);
    }

    public static void startInvoicingProcess(String billingCycle, Date startTime) throws AcctPluginInitializationException, Exception
	{
		// Discards the run's success flag; use the three-argument form to learn whether every
		// batch succeeded.
		startInvoicingProcess(billingCycle, startTime, null);
	}
    
    /**
     * Method startInvoicingProcess
     *
     * @param billingCycle
     * @param startTime
     * @param groupID
     *
     * @return true if every batch of the bill run succeeded
     */
    public static boolean startInvoicingProcess( String billingCycle, Date startTime, String groupID)
                                            throws AcctPluginInitializationException, Exception
    {
        // A bill run saves one invoice history, lets BillRunInfo split the cycle's accounts into
        // batches, and then generates, commits and outputs each batch in turn. A failed batch is
        // rolled back, and the run still moves on while BillRunInfo allows it. The return value
        // and the final history status report success only when every batch succeeded.
        log.debug(">>>>>> Statement Engine is Starting Invoicing...");
        log.debug(">>>>>> Start time in GMT: " + startTime.toString());

        int completedTask = 0;
        boolean bBillRunSuccess = true;
        IDataSource db = null;
        String groupName = "";

        InvoiceHistory invHistoryObj = new InvoiceHistory();

        BillingGroupObject groupObj = null;
        
        try {
        	// A failed group lookup ends the run before anything is written, so it returns false
        	// without creating any invoice history.
        	if (groupID != null)
        	{
        		groupObj = BillingGroupObject.getBillingGroupObject(groupID);
        		groupName= groupObj.getName();
        	}
        } catch (Exception ex) {
		    log.error("STMTENG", ex);
		    return false;
        }
        
        try
        {
            // Get a datasource
            db = BillingManager.getBillingDB(BillingManager.getDomain());

            CBillingCycle bcObj = AccountManager.newBillingCycle(billingCycle);

            IExchangeRates er = BillingManager.getExchangeRates();

            Hashtable configProps = getConfigProperties();

            db.commit();

            // completedTask records how far the run has got: 1 after setup, 2 once the history is
            // saved, and 3 after bucket creation. Its value is handed to the exception handler.
            completedTask = 1;

            // Update InvoiceHistory

            invHistoryObj.setStartDate(startTime);
            invHistoryObj.setStatus(2);
            invHistoryObj.setNumberOfInvoices(0);
            invHistoryObj.setForced(0);
            invHistoryObj.setSystemName(Util.getHostName());
            invHistoryObj.setGroupName(groupName);
            
            // For a group run, the history takes its domain, parent domain and cycle settings from
            // the group. The bill date and the period dates are copied only when the group holds
            // them, and the period from and to dates come from the group's period start and end
            // dates.
            if (groupObj != null)
            {
            	log.debug("Pulling group config for " + invHistoryObj.getInvoiceHistoryID());
            	
            	String domain = groupObj.getDomain();
            	Tenant tenant = TenantHelper.getTenant(domain);
            	
            	invHistoryObj.setDomain(domain);
                invHistoryObj.setParentDomain(tenant.getParentTenantID());
            	
            	String cycle = groupObj.getBillingCycle();
            	if (cycle != null)
            	{
            		invHistoryObj.setBillingCycle(cycle);
            	}
            	
            	int interval = groupObj.getBillingCycleInterval();
            	invHistoryObj.setBillingCycleInterval(interval);
            	
            	int daysDueDefault = groupObj.getDaysDueDefault();
            	invHistoryObj.setDaysDueDefault(daysDueDefault);
            	
            	CADate BillDate = groupObj.getBillDate();
            	if (BillDate != null)
            	{
            		invHistoryObj.setBillDate(BillDate.toWvDateAndGMT());
            	}
            	
            	CADate BillCycleDate = groupObj.getPeriodEndDate();
            	if (BillCycleDate != null)
            	{
            		invHistoryObj.setPeriodToDate(BillCycleDate.toWvDateAndGMT());
            	}
            	
            	CADate LastInvoiceDate = groupObj.getPeriodStartDate();
            	if (LastInvoiceDate != null)
            	{
            		invHistoryObj.setPeriodFromDate(LastInvoiceDate.toWvDateAndGMT());
            	}


            }
            
            
            log.debug("Adding Invoice History... " + invHistoryObj);
            // Saving the history before BillRunInfo.create lets the bill run and its statements
            // refer to this record.
            db.save(invHistoryObj);
            db.commit();       // Save the invoice history object
			
            completedTask = 2;

            BillRunInfo billRun = new BillRunInfo();

            // create receives the group ID, the cycle's plugin ID, the start time, the saved
            // history and the configuration. Its bucket data is committed before any batch runs.
            billRun.create(db, groupID, bcObj.getPluginID(), startTime, invHistoryObj, configProps);
            db.commit();       // persist bucket info.


            completedTask = 3;

            int numBucket = 1;
            boolean bBatchSuccess = true;

            // inRange receives the last batch's outcome, so BillRunInfo decides whether a failure
            // stops the loop; the first check passes true.
            while ( billRun.inRange( bBatchSuccess ) )
            {
                Hashtable accounts = billRun.getNext();
                PlanCache pc = billRun.getPlanCache();

                // bcObj is passed as null because generateBatchInvoices resolves a billing cycle
                // for each account. Every account in the batch shares the plan cache that
                // BillRunInfo supplies.
                bBatchSuccess = generateBatchInvoices(db, accounts, null, invHistoryObj, startTime, configProps, er, pc);

                if (!bBatchSuccess && (db != null)) {
                    db.rollback();
                }

                // bBillRunSuccess latches to false. Batch outcomes of true, false and true leave
                // it false, even though the last batch succeeded.
                if (bBillRunSuccess) {
                    bBillRunSuccess = bBatchSuccess;
                }

                // This commit also runs after a failed batch, once that batch has been rolled
                // back, so only work that survived the rollback is committed.
                db.commit();       // update statement, transaction, invoice_history

                if (bBatchSuccess) {
                    // Invoices are output only for a batch that generated successfully, and only
                    // after its statements are committed.
                    outputInvoices(db, accounts, configProps);
                }

                numBucket++;
            }

            try
            {
            	// Only the last batch's outcome decides whether the group's dates advance. A
            	// failure inside updateGroup is logged and does not change the run's result.
            	if (bBatchSuccess)
            	{
            		updateGroup(groupID, bcObj);
            	}
            } catch (Exception ex) {
            	log.error("Error occured updating group..." + ex.getMessage(),ex);
            }
            
            try {
                invHistoryObj.setEndDate(CADate.getGMT().toWvDate());
                // Final status is 3 when every batch succeeded and 1 otherwise; the end time is
                // taken in GMT.
                invHistoryObj.setStatus(bBillRunSuccess ? 3 : 1);
                db.save(invHistoryObj);
                db.commit();       // commit invoice history update
            } catch (Exception ex) {
                log.error("Failed doing final update to invoice history..." + ex.getMessage(),ex);

                if (db != null) {
                    db.rollback();
                }
            }
        }
        catch (Exception ex)
        {
            log.error("STMTENG", ex);
            
            if (db != null) {
            	db.rollback();
            }
            
        	processExceptionStartInvoicing(ex, completedTask, invHistoryObj, db);
        	// Returns false, while processExceptionStartInvoicing
        	// marks the invoice history with status 1.
        	return false;
        }
        log.trace(">>>>>>>>>>>>> Invoicing process completed... ");
        return bBillRunSuccess;
    }

    /**
     * Moves the group's bill date, period end date and period start date forward by one billing
     * cycle step, then saves the group. Each date is shifted in the group's time zone and stored
     * back in GMT. A null group ID leaves everything unchanged, so runs without a group skip this
     * step.
     */
    private static void updateGroup(String groupID,CBillingCycle bcObj) throws Exception
    {
    	log.debug("Updating group: " + groupID);
    	log.debug("For billing cycle: " + bcObj.getPluginDisplayName());
    	
    	if (groupID == null)
    	{
    		return;
    	}
    	
    	BillingGroupObject groupObj = BillingGroupObject.getBillingGroupObject(groupID);
    	
        int interval = groupObj.getBillingCycleInterval();
        
        TimeZone tz = groupObj.getTimeZone();
        
        // Determine add and calendar constant
        int[] bcInfo = SEutil.convertBillingCycleInfo(bcObj.getPluginID(), -1, interval);
        
        // Adding the step in local time keeps calendar steps aligned to the group's own clock. The
        // same step is applied to all three dates, so they stay the same distance apart.
        CADate billDate = groupObj.getBillDate();
        billDate = billDate.toLocal(tz);
        billDate.add(bcInfo[0], bcInfo[1]);
        billDate = billDate.toGMT();
        groupObj.setBillDate(billDate);
        
        CADate periodEndDate = groupObj.getPeriodEndDate();
        periodEndDate = periodEndDate.toLocal(tz);
        periodEndDate.add(bcInfo[0], bcInfo[1]);
        periodEndDate = periodEndDate.toGMT();
        groupObj.setPeriodEndDate(periodEndDate);
        
        CADate periodStartDate = groupObj.getPeriodStartDate();
        periodStartDate = periodStartDate.toLocal(tz);
        periodStartDate.add(bcInfo[0], bcInfo[1]);
        periodStartDate = periodStartDate.toGMT();
        groupObj.setPeriodStartDate(periodStartDate);
        

        groupObj.save();

        log.trace("Done updating group: " + groupID);
    }
    
    /**
     * Generates and creates a statement for each AccountData in the batch, and keeps each
     * statement on its AccountData for outputInvoices. Any exception stops the rest of the batch,
     * rolls back and returns false; the caller then rolls back again and goes on to the next
     * batch.
     */
    public static boolean generateBatchInvoices(IDataSource db, Hashtable accountList, CBillingCycle bcObj,
                                                InvoiceHistory invHistoryObj, Date wvStartTime, Hashtable configProps,
                                                IExchangeRates er, PlanCache pc) {
        String lastAccountLabel = "";
        boolean bSuccsessful    = true;

        try {
            BillingConfigObject bProrate = (BillingConfigObject) configProps.get("prorate_batch");
            Enumeration accounts = accountList.elements();

            while (accounts.hasMoreElements()) {
                AccountData ad = (AccountData) accounts.nextElement();
                Iterator subscriptionDetails = ad.getSubscriptions().iterator();

                // lastAccountLabel is used only for logging, so the log points at the account
                // being worked on when a failure occurs.
                BillingAccount billingAccount = ad.getBillingAccount();
                lastAccountLabel = billingAccount.getAccountLabel();
                Account account = Account.getAccount(billingAccount.getAccountNo());

                TimeZone tz = account.getTimeZone();

                // The run's single start instant is converted to each account's own time zone
                // before the billing dates are advanced.
                CADate startTime = CADate.convert(wvStartTime, tz);
                log.debug("Generating invoice for account: " + lastAccountLabel);

                String billingCycle = billingAccount.getBillingCycle();

                // The bcObj argument is replaced for each account, since accounts in one batch may
                // name different billing cycles.
                bcObj = AccountManager.newBillingCycle(billingCycle);

                // As in generateStatementCommon, the period runs from the old last invoice date to
                // the old billing cycle date, which updateBillingAccount moves into the last
                // invoice date.
                CADate periodFrom = CADate.convert(billingAccount.getLastInvoiceDate(), tz);
                
                // Calculate new billing dates.
                updateBillingAccount(billingAccount, bcObj, startTime);

                CADate periodTo = CADate.convert(billingAccount.getLastInvoiceDate(), tz);

                // -- Create statement items
                log.debug("Create statement items for account: " + lastAccountLabel);

                SubscriptionContainer sc = new SubscriptionContainer(subscriptionDetails, billingAccount);

                sc.setCachedProperty("planCache", pc);

                BillingConfigObject bco = (BillingConfigObject) configProps.get("def_catalog_lvltype");

                sc.setCachedProperty("lvl_type", bco);

                bco = (BillingConfigObject) configProps.get("def_lvl");

                sc.setCachedProperty("lvl", bco);

                SIGenerator sig = new SIGenerator();

                // Batch generation always persists and reads prorate_batch. It uses the plan cache
                // of the whole batch rather than one built for this account.
                sig.initialize(sc, bProrate.getValueAsBoolean(), true, false,
                               startTime, periodFrom, periodTo, configProps, ad, er);
                sig.generateStatement();

                // --- Create Statement
                log.debug("Create statement from account: " + lastAccountLabel);

                Statement statement = sig.createStatement(invHistoryObj, billingAccount, ad.getTransactions());

                // Kept on the AccountData so that outputInvoices can find the statement after the
                // batch has been committed.
                ad.addGeneratedInvoice(statement);
                
                log.debug("Statement generated for account: " + billingAccount.getAccountNo());
            }

            Trace.timingTrace("STMTENG", "Generated all statements for: " + accountList.size() + " accounts");
            log.debug("Statement generation complete.");
            Trace.timingTrace("STMTENG", "Total Statement Generation time: ");
        } catch (Exception ex) {
            log.error("Exception occured generating statement... continuing", ex);

            if (db != null) {
                db.rollback();
            }

            bSuccsessful = false;
        }

        return bSuccsessful;
    }

    /**
     * Moves the account's dates forward for a new invoice and changes only the in-memory
     * BillingAccount; callers commit afterwards. The billing cycle date and the bill date each
     * advance by at least one step and then keep advancing until they pass startTime. With step S,
     * a cycle date D and a start time of D+2.5S, the new cycle date is D+3S. The last invoice date
     * becomes the cycle date that was in force before this call, and the invoice sent date becomes
     * startTime.
     */
    private static void updateBillingAccount(BillingAccount billingAccount, CBillingCycle bcObj,
                                             CADate startTime)
    {
        // Both stored dates are converted into the start time's zone, so the step additions follow
        // that zone's calendar.
        TimeZone tz = startTime.getTimeZone();
        log.debug("\tUpdating billing account: " + billingAccount.getAccountLabel());

        // Update billing cycle information for the given account.
        int interval = billingAccount.getBillingCycleInterval();

        // Set Billing CycleDate
        //
        CADate currentBCDate =  CADate.convert(billingAccount.getBillingCycleDate(), tz);
        log.debug("\tCurrent Billing Cycle Date=" + currentBCDate.toString());
        CADate currentBillDate = CADate.convert(billingAccount.getBillDate(), tz);
        log.debug("\tCurrent Bill Date=" + currentBillDate.toString());
        // The billing cycle plugin and the account's interval give one step, which is applied to
        // both the cycle date and the bill date.
        int bcInfo[] = SEutil.convertBillingCycleInfo(bcObj.getPluginID(), -1, interval);
        CADate nextBillingCycleDate = currentBCDate.addNew(bcInfo[0], bcInfo[1]);
        log.debug("\tNext Billing Cycle Date=" + nextBillingCycleDate.toString());
        // This comparison passes BillingConfig.useTime(), while the bill date loop below compares
        // without it, so the two loops may treat an equal day differently.
        while (nextBillingCycleDate.compareTo( startTime, BillingConfig.useTime()) <= 0)
        {
          nextBillingCycleDate.add(bcInfo[0], bcInfo[1]);
          log.debug("\tNext Billing Cycle Date less then start time so the "
              + "New Next Billing Cycle date=" + nextBillingCycleDate.toString());
        }
        billingAccount.setBillingCycleDate(nextBillingCycleDate.toWvDateAndGMT());

        // Set Billing Date
        //
        currentBillDate.add(bcInfo[0], bcInfo[1]);
        log.debug("\tNext Bill Date=" + currentBillDate.toString());
        while (currentBillDate.compareTo(startTime) <= 0)
        {
          currentBillDate.add(bcInfo[0], bcInfo[1]);
          log.debug("\tNext Billing Date less then start time so the "
              + "New Next Billing date=" + currentBillDate.toString());
        }
        // The bill date is stored in GMT, as is every date written back here.
        billingAccount.setBillDate(currentBillDate.toWvDateAndGMT());

        // Set Last Invoice Date
        //
        billingAccount.setLastInvoiceDate(currentBCDate.toWvDateAndGMT());
        // Callers read the last invoice date again after this call to get the end of the invoiced
        // period.
        log.debug("\tLast Invoice Date=" + currentBCDate.toString());

        // Set Invoice Sent Date
        //
        billingAccount.setInvoiceSentDate(startTime.toWvDateAndGMT());
        log.debug("\tInvoice Sent Date=" + startTime.toString());
    }

    /**
     * Method processExceptionStartInvoicing
     *
     * @param e
     * @param completedTask
     * @param invHistoryObj
     * @param db
     *
     */
    private static void processExceptionStartInvoicing(Exception e, int completedTask,
                                                       InvoiceHistory invHistoryObj, IDataSource db) {
        // Update InvoiceHistory
        try {
            // Adding Invoice History
            invHistoryObj.setEndDate(CADate.getGMT().toWvDate());
            // Runs after the caller's rollback and saves the history with an end time and status 1
            // in its own commit. If this save fails, it is only logged and rolled back, so a
            // history saved earlier keeps status 2.
            invHistoryObj.setStatus(1);
            db.save(invHistoryObj);
            db.commit();       // Update invoice history
        } catch (Exception exp) {
            log.error("STMTENG", exp);

            if (db != null) {
                db.rollback();
            }
        }
    }


    /**
     * Renders the invoices of one invoice history through the WPF framework, using the service
     * provider's login domain. The domain, history ID and format go into the argument vector in
     * that order. Any failure is logged and yields null.
     */
    public String getFormattedInvoices(String guiNode, String NspPath, String objectID,
                                   String domain, String invoiceHistoryID, String format, String locale)
    {
        try
        {
        	if (log.isDebugEnabled()) {
        		log.debug(">>>> IN getFormattedInvoices guiNode: " + guiNode);
        		log.debug(">>>> Object ID: " + objectID);
        		log.debug(">>>> Nsp path: " + NspPath);
            log.debug(">>>> domain " + domain);
            log.debug(">>>> invoiceHistoryID: " + invoiceHistoryID);
        	}

        	// The billing engine's ID is passed to the framework with every request.
        	String engineID = BillingManager.getID();

        	Vector args = new Vector();
        	args.add(domain);
        	args.add(invoiceHistoryID);
        	args.add(format);

            Tenant spTenant = BillingManager.getServiceProvider();
            return getFormatedResult(guiNode, objectID, NspPath, engineID, args,
              spTenant.getLoginDomain(), locale);
        }
        catch (Exception e)
        {
            log.error("STMTENG", e);
            return null;
        }
    }

    /**
     * Renders a statement search through the WPF framework. The eight search and domain values go
     * into the argument vector in a fixed order, no locale is set, and any failure yields null.
     */
    public String getFormattedStatements(String guiNode, String NspPath, String ObjectID,
    		String searchStr, String criteria, String sDate, String eDate, String domainSearchStr, String useDomain,
    		String domainContext, String domainContextName)
    {
        try
        {
        	if (log.isDebugEnabled()) {
        		log.debug(">>>> IN getFormattedStatements guiNode: " + guiNode);
        		log.debug(">>>> Object ID: " + ObjectID);
        		log.debug(">>>> Nsp path: " + NspPath);
        	}

        	String engineID = BillingManager.getID();

        	Vector args = new Vector();
        	args.add(searchStr);
        	args.add(criteria);
        	args.add(sDate);
        	args.add(eDate);
        	args.add(domainSearchStr);
        	args.add(useDomain);
        	args.add(domainContext);
        	args.add(domainContextName);

            Tenant spTenant = BillingManager.getServiceProvider();
            return getFormatedResult(guiNode, ObjectID, NspPath, engineID, args,
          		  spTenant.getLoginDomain());
        }
        catch (Exception e)
        {
            log.error("STMTENG", e);
            return null;
        }
    }
    
    /**
     * Method getFormatedResult
     *
     * @param guiNode
     * @param objectID
     * @param nspPath
     * @param engineID
     * @param args
     * @param tenantLoginDomain
     *
     * @return the formatted result
     */
    private static String getFormatedResult(String guiNode, String objectID,
    		String nspPath, String engineID, Vector args, String tenantLoginDomain) throws Exception
    {
       return getFormatedResult(guiNode, objectID, nspPath, engineID, args, tenantLoginDomain, null);
    }

    /**
     * An Exception from the framework is logged and rethrown as a new Exception that carries only
     * its message. Any other Throwable is logged, and the empty string is returned instead.
     */
    private static String getFormatedResult(String guiNode, String objectID,
    		String nspPath, String engineID, Vector args, String tenantLoginDomain, String locale) throws Exception
    {
        if (log.isDebugEnabled()) {
          log.debug(">>>> IN getFormatedResult Data: " + guiNode);
          log.debug(">>>> Object ID: " + objectID);
          log.debug(">>>> Nsp path: " + nspPath);
          log.debug(">>>> Engine ID: " + engineID);
          log.debug(">>>> Company tenant login domain: " + tenantLoginDomain);
          log.debug(">>>> Argument size: " + args.size());
        }

        String formattedResult = "";

        try {
          WPFFramework frm = new WPFFramework();

		  // Each request creates a new default EIAM certificate artifact, which is passed as the
		  // first argument of processRequest.
		  String eiamCertArtifact = EiamAuthHelper.createEiamDefaultCertArtifact();

          Properties extraProps = new Properties();
          // Locale is set only when given, so the overload without a locale sends empty extra
          // properties.
          if (locale != null) {
            extraProps.setProperty("locale", locale);
          }
          formattedResult = frm.processRequest
        		  (eiamCertArtifact,
        		  tenantLoginDomain,
              guiNode,
              objectID,
              nspPath,
              engineID,
              args,
              extraProps);
        } catch (Exception e) {
            log.error("STMTENG", e);
            throw new Exception(e.getMessage());
        } catch (Throwable th) {
          log.error("Unexpected Exception... ", th);
        }

        log.trace(">>>>DONE getFormatedResult Data....");

        return formattedResult;
    }

    /**
     * Collects what the XML invoice needs as a five-element vector in fixed order: currency
     * symbol, statement, sender address, recipient address, and an iterator over the stored
     * statement items. On any failure it rolls back and returns null, which outputInvoice treats
     * as no XML to send.
     */
    private static Object buildInvoiceContent(BillingAccount ba, Statement statement, Hashtable configProps)
    {
        Vector content = new Vector();
        IDataSource db = null;

        try {
            db = BillingManager.getBillingDB(ba.getDomain());
            BillingConfigObject bco = (BillingConfigObject) configProps.get("agg_invoice_style");
            int aggInvoiceStyle = bco.getValueAsInt();

            // The totals, as the statement page reads them (Statement.queryStatement).
            statement.queryBalance(db, ba);
            // Items are read with agg_invoice_style and ordered by sequence_no, the same way the
            // online aggregation reads them.
            Iterator txns = statement.queryStatementItems(db, ba, aggInvoiceStyle, "sequence_no", true);
            db.commit();

            Tenant fromTenant = Statement.getFromTenant(ba);
            db.commit();

            DBObject fromAddress = new DBObject("from_address");

            // The sender is the tenant that Statement.getFromTenant returns for this account; its
            // address array must hold at least two entries.
            fromAddress.put("ictenantid", fromTenant.getTenantID());
            fromAddress.put("ictenantname", fromTenant.getTenantName());
            fromAddress.put("icaddress1", fromTenant.getAddress()[0]);
            fromAddress.put("icaddress2", fromTenant.getAddress()[1]);
            fromAddress.put("iccity", fromTenant.getCity());
            fromAddress.put("icstate", fromTenant.getState());
            fromAddress.put("iczip", fromTenant.getPostalCode());
            fromAddress.put("iccountry", fromTenant.getCountry());
            String symbol = fromTenant.getCurrencySymbol();
            DBObject currencySymbol = new DBObject("iccurrency");
            // A tenant without a currency symbol gets an empty symbol rather than null.
            currencySymbol.put("iccurrencysymbol", symbol == null ? "" : symbol);

            DBObject toAddress = new DBObject("to_address");
            int notify = ba.getNotifyStmtTo();

            // When the notify flag is 1, the invoice is addressed to the account, named by its
            // contact's last name, or by an empty name when there is no contact. Any other value
            // addresses it to the tenant that owns the account's domain.
            if (notify == 1) {
                // Address the invoice to the account itself.
                Account toAccount = Account.getAccount(ba.getAccountNo());
                User contactObj = toAccount.getContact();

                if (contactObj != null) {
                    toAddress.put("icname", contactObj.getLastName());
                } else {
                    toAddress.put("icname", "");
                }

                toAddress.put("icaddress1", toAccount.getAddress1());
                toAddress.put("icaddress2", toAccount.getAddress2());
                toAddress.put("iccity", toAccount.getCity());
                toAddress.put("icstate", toAccount.getState());
                toAddress.put("iczip", toAccount.getPostalCode());
                toAddress.put("iccountry", toAccount.getCountry());
            } else {
                Tenant toTenant = TenantHelper.getTenant(ba.getDomain());

                toAddress.put("icname", toTenant.getTenantName());
                toAddress.put("icaddress1", toTenant.getAddress()[0]);
                toAddress.put("icaddress2", toTenant.getAddress()[1]);
                toAddress.put("iccity", toTenant.getCity());
                toAddress.put("icstate", toTenant.getState());
                toAddress.put("iczip", toTenant.getPostalCode());
                toAddress.put("iccountry", toTenant.getCountry());
            }

            content.add(currencySymbol);
            content.add(statement);
            content.add(fromAddress);
            content.add(toAddress);
            content.add(txns);
        } catch (Exception ex) {
            log.error("Exception occured building invoice content to output to xml.", ex);

            if (db != null) {
                db.rollback();
            }

            return null;
        }

        return content;
    }

    /**
     * Method outputInvoice
     *
     *
     * @param billingAccount
     * @param statement
     * @param configProps
     *
     *
     * @return the persisted location of the invoice... null if not persisted.
     *
     */
    private static String outputInvoice(BillingAccount billingAccount, Statement statement, Hashtable configProps) {
        // Sends the statement once for each configured output type and returns the location that
        // the invoice method reported.
        log.trace(">>>>>> Outputting invoices...");
        BillingConfigObject bco = (BillingConfigObject) configProps.get("invoice_output_type");
        String invoiceOutputTypes = bco.getValue();
        String invoiceLoc = null;

        try {
            String engineID = BillingManager.getID();
            String statementID = String.valueOf(statement.getStatementID());
            Vector args = new Vector();
            String nspStr = null;
            String domain = BillingManager.getDomain();

            String invNode = null;
            
            // invoice_output_type is split on the character 0. Each token is one output type,
            // matched without regard to case against XML, HTML, PDF and CSV.
            StringTokenizer tokens = new StringTokenizer(invoiceOutputTypes, "0");
            
            while ( tokens.hasMoreTokens() ){
                String invoiceOutputType = tokens.nextToken();
                
                log.debug("Ouputting invoice as type: " + invoiceOutputType);
                
		        String formattedStatement= null;

		        // XML is built locally from buildInvoiceContent and translated using the cached
		        // administrator user. The other types are rendered through getFormatedResult, with
		        // the statement ID as object ID, a null NSP path and no arguments.
		        if (invoiceOutputType.equalsIgnoreCase("XML")) {
		            // retrieve the xml version here
		            // and set it in a String.
		            Vector content = (Vector) buildInvoiceContent(billingAccount, statement, configProps);

		            if (content != null) {
		                XmltImp x = new XmltImp();

		                formattedStatement = x.translateToValidXML(content, getUser());
		            }
		        } else {
		        	if (invoiceOutputType.equalsIgnoreCase("HTML")) {
	                    invNode = "icguinode.billingaccountstatementdetailsnolinksnoloc";
		        	} else if (invoiceOutputType.equalsIgnoreCase("PDF")) {
	                    invNode = "icguinode.billingaccountstatementdetailspdf";
	        		} else if (invoiceOutputType.equalsIgnoreCase("CSV")) {
	                    invNode = "icguinode.billingaccountstatementdetailscsv";
		        	}

		        	formattedStatement = getFormatedResult(invNode, statementID, nspStr, engineID, args,
		                                   TenantHelper.getTenant(domain).getLoginDomain());                 	
		        }

		        if (formattedStatement != null) {
		            String invoiceMethod = billingAccount.getInvoiceMethod();
		            log.debug(">>>>>> Ready to send Invoice: " + invoiceMethod);

		            // The account's invoice method name chooses the CInvoiceMethod; when none is
		            // returned, the rendered invoice is not sent.
		            CInvoiceMethod invMethod = AccountManager.newInvoiceMethod(invoiceMethod);

		            try {
		                if (invMethod != null) {
		                    // invoiceLoc keeps the value of the last sendInvoice call that
		                    // returned normally, so with several output types the caller stores
		                    // the last one. A sendInvoice that throws is logged, and the loop
		                    // continues with the next type.
		                    invoiceLoc = invMethod.sendInvoice(billingAccount, statement, formattedStatement, invoiceOutputType);
		                }
		            } catch (Exception ignore) {
		                log.error("STMTENG", ignore);
		            }
		        }
            }

        } catch (Exception ex) {
            log.error("Cound not send invoice to output device.", ex);
            invoiceLoc = null;
        }

        return invoiceLoc;
    }

    /**
     * Method outputInvoices
     *
     *
     * @param db
     * @param accountList           Hashtable Containing AccountData objects.
     * @param configProps
     *
     * @exception Exception
     *
     */
    private static void outputInvoices(IDataSource db, Hashtable accountList, Hashtable configProps) throws Exception {
        // Nothing is output when output_invoices is false. Otherwise each account with a generated
        // statement is sent, and its location is saved and committed one account at a time, so an
        // exception partway through leaves the earlier locations committed.
        BillingConfigObject bco = (BillingConfigObject) configProps.get("output_invoices");
        boolean bOutputInvoices = bco.getValueAsBoolean();

        if (bOutputInvoices) {
            Enumeration accounts = accountList.elements();

            while (accounts.hasMoreElements()) {
            	AccountData ad = (AccountData) accounts.nextElement();
            	BillingAccount billingAccount = ad.getBillingAccount();

            	Statement statement = ad.getGeneratedInvoice();

                if ((billingAccount != null) && (statement != null)) {
                    log.debug("outputting invoice for account: " + billingAccount.getAccountLabel());

                    String invoiceLoc = outputInvoice(billingAccount, statement, configProps);

                    if (invoiceLoc != null) {
                        statement.setInvoiceLocation(invoiceLoc);
                        db.save(statement);
                        db.commit();       // commit invoice location
                    }
                }
            }
        }
    }

    // Escapes a value for use inside a single-quoted SQL literal.
    private static String escapeSql(String value)
    {
        // Doubles each single quote so that the value stays one literal: a'b becomes a''b. A null
        // value comes back as null, which StringBuffer.append writes as the text null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Loads, for one billing account, everything SIGenerator works from, and commits after each
     * query. The order is: currency, bill-in-advance and suspension subscription caches,
     * chargeable then adjustment subscriptions, plan cache, active adjustments, uninvoiced
     * transactions, and two sets of earlier transactions to reverse.
     */
    private AccountData buildAccountData(IDataSource db, BillingAccount ba, Hashtable configProps,
                                         InvoiceHistory ih)
                                  throws Exception
    {
        AccountData ad = new AccountData(ba);
        String domain = ba.getDomain();

        Tenant tenantObj = TenantHelper.getTenant(domain);
        // The tenant owning the account's domain supplies the currency added to the AccountData.
        String currency = tenantObj.getCurrencyTypeCode();
        ad.addCurrency(currency);

        // Add subscription mgmt for bill in advance account.
        log.trace("Building subscription mgmt for bill in advance...");

        SubMgmtCacheBillAdvance smcBillAdvance = new SubMgmtCacheBillAdvance();

        smcBillAdvance.initialize(ba.getAccountNo());
        ad.addSMBillAdvance(smcBillAdvance);
        db.commit();       // commit SubscriptionMgmt changes

        // Add Subscription mgmt for suspension account.
        log.trace("Building subscription mgmt for suspension...");

        SubMgmtCacheSuspension smcSuspension = new SubMgmtCacheSuspension();

        smcSuspension.initialize(ba.getAccountNo());
        ad.addSMSuspension(smcSuspension);
        db.commit();       // commit SubscriptionMgmt changes

        // Retrieve chargeable subscriptions
        log.trace("Querying subscriptions...");

        HashMap subscriptions = SubscriptionDetails.queryChargeableSubscription(ba);

        ad.addSubscriptions((Vector) subscriptions.get("subscriptions"));
        db.commit();       // commit SubscriptionMgmt changes

        // Build plan cache object.
        log.trace("Caching budget and planning information...");

        PlanCache pc = new PlanCache();

        // The plan cache is attached even when it stays empty. It is filled only when some
        // subscription has a plan set and a fiscal period exists for the invoice history.
        ad.addPlanCache(pc);

        HashSet planSets = (HashSet) subscriptions.get("plan_set");

        if (planSets.size() > 0) {
            FiscalPeriod fp = FiscalPeriod.queryFiscalPeriod(db, ih);
            db.commit();       // commit planning database changes

            if (fp != null) {
                HashSet planIDs = (HashSet) subscriptions.get("plan_id");

                pc.buildCache(db, fp, planSets, planIDs);
                db.commit();       // commit planning database changes
            }
        }

        // Retrieve adjustment type subscriptions
        log.trace("Querying adjustment type subscriptions...");

        // Adjustment-type subscriptions are appended after the chargeable ones, so both kinds
        // reach the generator through one list.
        Vector adjSubscriptions = SubscriptionDetails.queryAdjustmentSubscription(ba);

        ad.addSubscriptions(adjSubscriptions);
        db.commit();       // commit SubscriptionMgmt changes

        log.trace("Querying for adjustments...");

        StringBuffer sql = new StringBuffer();

        // The filter keeps adjustments with status 1 in this domain that are global, belong to
        // this account, or have adjustment type 2, ordered by enum_3. The status and domain
        // conditions apply to all three cases.
        sql.append("status=").append(1);
        sql.append(" AND (((global_adjustment=").append(1).append(")");
        sql.append(" OR (global_adjustment=").append(0);
        sql.append(" AND account_no='").append(escapeSql(ba.getAccountNo())).append("'");
        sql.append("))");
        sql.append(" OR (adjustment_type=").append(2).append("))");
        sql.append(" AND (domain='").append(escapeSql(domain)).append("'");        
        sql.append(") order by enum_3");
           
        int count = 0;  // number of adjustments

        Iterator adjustmentIter = db.queryObjects("usm_adjustment", sql.toString());

        while (adjustmentIter.hasNext()) {
            Adjustment adj = (Adjustment) adjustmentIter.next();

            ad.addAdjustment(adj);
            count++;
        }

        db.commit();       // Update adjustments

        log.trace("Number of adjustments: " + count);

        // Retrieve un-invoiced transactions
        //
        BillingConfigObject includedTxns = (BillingConfigObject) configProps.get("include_txns");

        int includeTxns = includedTxns.getValueAsInt(0);

        count = 0;

        // The include_txns setting is passed through to decide which uninvoiced transactions the
        // query returns.
        Iterator uninvoicedTran = Transaction.queryUninvoiced(ba, includeTxns);

        while (uninvoicedTran.hasNext()) {
            ad.addTransaction((Transaction) uninvoicedTran.next());
            count++;
        }

        db.commit();       // Update uninvoiced transactions (void)

        log.debug("Number of uninvoiced transactions: " + count);

        // Retrieve previous billing period invoiced transactions
        // to be reversed on account billing cycle changes.
        //
        log.debug("Querying for account's previous billing period's transactions to be reversed...");

        // Finds transactions of type 2 for this account that have not been reversed. Each must
        // have a subscription management row for this label (scope 2, type 4, status not 0,
        // subscription type 1 or 3, enum_4 0) that matches it on the three enum columns, and its
        // dates must overlap that row's window.
        sql = new StringBuffer();
        sql.append("select t.* from ");
        sql.append("usm_transaction").append(" t, ");
        sql.append("usm_subscription_mgmt").append(" sm");

        // SM check
        //
        sql.append(" where sm.label='").append(escapeSql(ba.getAccountLabel())).append("'");
        sql.append(" and sm.scope=").append(2);
        sql.append(" and sm.type=").append(4);
        sql.append(" and sm.status!=").append(0);        
        sql.append(" and (sm.subscription_type=").append(1);
        sql.append(" or sm.subscription_type=").append(3);
        sql.append(" ) ");
        sql.append(" and sm.enum_4=").append(0);
        
        // Transaction check
        //
        sql.append(" and sm.enum_1").append("=" + "t.enum_2");
        sql.append(" and sm.enum_2").append("=" + "t.enum_3");
        sql.append(" and sm.enum_3").append("=" + "t.enum_4");                    
        sql.append(" and t.account_no='").append(escapeSql(ba.getAccountNo())).append("'");
        sql.append(" and t.type=").append(2);        
        sql.append(" and ");
        // Taking sm.date_3 as the window start and sm.date_2 as its end, a transaction is kept
        // when it ends after the start of an open-ended window, starts inside the window, ends
        // inside it, or spans it.
        sql.append("( ( t.date_2>=sm.date_3 and sm.date_2 is NULL ) or ");
        sql.append("(t.date_1>=sm.date_3 and t.date_1<=sm.date_2) or ");
        sql.append("(t.date_2>=sm.date_3 and t.date_2<=sm.date_2) or ");
        sql.append("(t.date_1<sm.date_3 and t.date_2>sm.date_2) ) ");
        sql.append(" and t.is_reverse=").append(0);
        

        count = 0;

        Iterator i = db.executeQuery(sql.toString());

        while (i.hasNext()) {
            ad.addPrevTransactionReversing((Transaction) i.next());
            count++;
        }

        db.commit();       // commit invoice transaction update, if any

        log.debug("Number of account's previous billing period's transactions to be reversed: " + count);

        // Retrieve invoiced transactions to reverse from catalog change.
        //
        log.trace("Querying for transactions to be reversed from catalog change...");

        // Finds transactions of type 2 and status 1 for this account whose item's rate definition
        // has status 0 or a change-to item other than -1, and whose date_2 falls after that
        // definition's date_unavailable.
        sql = new StringBuffer();
        sql.append("select t.* from ");
        sql.append("usm_transaction").append(" t, ");
        sql.append("usm_rate_definition").append(" rd");
        sql.append(" where t.account_no='").append(escapeSql(ba.getAccountNo())).append("'");
        sql.append(" and ( rd.status = ");
        sql.append(0);
        sql.append(" or rd.changeto_item_id != ");
        sql.append(-1).append(" )");
        sql.append(" and t.type=").append(2);
        sql.append(" and t.status=").append(1);
        sql.append(" and t.enum_4=rd.item_id and t.date_2 > rd.date_unavailable");
        count = 0;
        i = db.executeQuery(sql.toString());

        while (i.hasNext()) {
            ad.addTransactionReversing((Transaction) i.next());
            count++;
        }

        db.commit();       // commit invoice transaction update, if any

        log.debug("Number of transactions to be reversed from catalog change: " + count);

        return ad;
    }

    /**
     * Method main
     *
     *
     * @param argv
     *
     */
    public static void main(String[] argv) {
        // Runs one bill run from system properties. ican.bill.cycle names the cycle,
        // ican.bill.start gives the start as yyyy/MM/dd HH:mm:ss, and ican.bill.group selects a
        // group, with -1 treated as no group. The process exits with 0 only when
        // startInvoicingProcess reports success, and with 1 on failure or any exception.
        try {
            log.debug("Bill Run starts...");

            // Let config come from the current environment.
            BillingManager.connect("", 1);
            
            String billGroup = System.getProperty("ican.bill.group");
            if (billGroup != null) {
            	if (billGroup.equalsIgnoreCase("-1")) {
            		billGroup = null;
            	}
            }
            String billCycle = System.getProperty("ican.bill.cycle");
            String billStart= System.getProperty("ican.bill.start");
            GregorianCalendar cal = DateTime.stringToCalendar(billStart, "yyyy/MM/dd HH:mm:ss");
            Date startTime = DateTime.calendarToWvDate(cal);
            boolean rc = StatementEngine.startInvoicingProcess(billCycle, startTime, billGroup);
            log.debug("Bill Run exits");
            System.exit(rc ? 0 : 1);
        } catch (Exception ex) {
            log.error("STMTENG", ex);
            System.exit(1);
        }
    }

    /**
     * getActuals
     *
     *
     * @param db
     * @param sd
     * @param fp
     * @param level_of_detail
     *
     * @return the net charged amount for the subscription's offering in the fiscal period
     *
     */
    public static double getActuals( IDataSource db, SubscriptionDetails sd, FiscalPeriod fp, int level_of_detail )
    {
      // Totals debits minus credits for one offering over a fiscal period, across every account
      // subscribed to the offering's item. It runs the generator on a billing account that has
      // only its domain set. Nothing is persisted. On an exception the sum reached so far is
      // returned, or 0 if the failure came before the summing loop.
      double actuals = 0;

      try {
        IExchangeRates er = BillingManager.getExchangeRates();
        Hashtable configProps = getConfigProperties();
        BillingConfigObject bProrate = (BillingConfigObject) configProps.get("prorate_online");

        db.commit();

        Tenant tenant = TenantHelper.getTenant(sd.getDomain());

        // Build dummies....
        //

        TimeZone tz = tenant.getTimeZone();

        Date startDate = fp.getStartDate();
        Date endDate = fp.getEndDate();

        CADate periodFrom = CADate.convert(startDate, tz);
        CADate periodTo = CADate.convert(endDate, tz);

        Vector vAccounts = getSubscribedAccounts( db, sd.getOfferingID(), sd.getItemID() );
        
        // The billing account carries only the tenant's domain, so the history's cycle fields copy
        // whatever defaults BillingAccount holds; this history is never saved.
        BillingAccount billingAccount = new BillingAccount();

        billingAccount.setDomain(tenant.getTenantID());

        InvoiceHistory invHistoryObj = new InvoiceHistory();

        invHistoryObj.setStartDate(startDate);
        invHistoryObj.setDomain(billingAccount.getDomain());
        invHistoryObj.setParentDomain(billingAccount.getParentDomain());
        invHistoryObj.setPhases(1);
        invHistoryObj.setStatus(2);
        invHistoryObj.setNumberOfInvoices(0);
        invHistoryObj.setTotalInvoices(1);
        invHistoryObj.setForced(1);
        invHistoryObj.setSystemName(Util.getHostName());
        invHistoryObj.setGroupName("");
        invHistoryObj.setBillingCycle(billingAccount.getBillingCycle());
        invHistoryObj.setBillingCycleInterval(billingAccount.getBillingCycleInterval());
        invHistoryObj.setDaysDueDefault(billingAccount.getDaysDue());
        invHistoryObj.setBillDate(periodFrom.toWvDateAndGMT());
        invHistoryObj.setPeriodFromDate(periodFrom.toWvDateAndGMT());
        invHistoryObj.setPeriodToDate( periodTo.toWvDateAndGMT() );
        
        AccountData ad = buildAccountDataForItem(db, vAccounts, billingAccount, configProps, invHistoryObj, sd, tenant, level_of_detail );
        SubscriptionContainer sc = new SubscriptionContainer(ad.getSubscriptions().iterator(), billingAccount);

        sc.setCachedProperty("planCache", ad.getPlanCache());
        
        SIGenerator sig = new SIGenerator();

        // The period start serves as both the start time and periodFrom, and persisting is off.
        sig.initialize(sc, bProrate.getValueAsBoolean(), false, true, periodFrom, periodFrom, periodTo, configProps, ad, er);
        sig.generateStatement();

        db.commit();

        Iterator statementItems = sig.getStatementItems().iterator();
        
        while ( statementItems.hasNext() )
        {
          Transaction currentTxn = (Transaction) statementItems.next();
          
          // && binds tighter than ||, so an item counts when it is a rate item of this offering,
          // or when it is any adjustment. Debits add and credits subtract, so a debit of 100 and a
          // credit of 30 give 70.
          if ( currentTxn.getType() == Transaction.TY_RATE_ITEM && currentTxn.getOfferingID() == sd.getOfferingID() || currentTxn.getType() == Transaction.TY_ADJUSTMENT )
          {
            if ( currentTxn.getChargeType() == Transaction.CT_DEBIT )
            {
                actuals += currentTxn.getDouble("cost");
            }
            if ( currentTxn.getChargeType() == Transaction.CT_CREDIT )
            	actuals -= currentTxn.getDouble("cost");
          }
        }
      }
      catch (Exception ex) {
          log.error("STMTENG", ex);

          if (db != null) {
              db.rollback();
          }
      }
      
      return actuals;
    }
    
    /**
     * Returns each distinct account number that has a subscription detail for the offering and
     * item. Both IDs are numbers appended directly into the query.
     */
    public static Vector getSubscribedAccounts(IDataSource db, int oid, int rdid) throws Exception
    {
      StringBuffer sql = new StringBuffer("");

      sql.append("select distinct account_no from ");
      sql.append("usm_subscription_detail");
      sql.append(" where offering_id =").append(oid);
      sql.append(" and item_id=").append(rdid);                           

      Iterator itr = db.executeQuery(sql.toString());
      Vector vAccounts = new Vector();
      DBObject obj = null;
      
      while ( itr.hasNext() )
      {
        obj = (DBObject) itr.next();         
        vAccounts.add(obj.getString("account_no"));
      } 
      return vAccounts;
    }
    
    /**
     * Variant of buildAccountData used by getActuals for a list of accounts. It skips the
     * subscription caches, the reversals and the uninvoiced transactions, and loads only the
     * adjustments that match the offering.
     */
    private static AccountData buildAccountDataForItem(IDataSource db, Vector accounts, 
    		BillingAccount ba, Hashtable configProps,
            InvoiceHistory ih, SubscriptionDetails sd, Tenant tenantObj, int level_of_detail)
         throws Exception
   {
       AccountData ad = new AccountData(ba);

       String currency = tenantObj.getCurrencyTypeCode();
       ad.addCurrency(currency);
      
       // Retrieve chargeable subscriptions       
       HashMap subscriptions = SubscriptionDetails.queryChargeableSubscriptions(db, accounts, sd, level_of_detail);

       ad.addSubscriptions((Vector)subscriptions.get("subscriptions"));
       db.commit();       // commit SubscriptionMgmt changes

       // Build plan cache object.
       log.trace("Caching budget and planning information...");

       PlanCache pc = new PlanCache();

       ad.addPlanCache(pc);

       HashSet planSets = (HashSet) subscriptions.get("plan_set");

       // As in buildAccountData, the plan cache is filled only when some subscription has a plan
       // set and a fiscal period exists for the history.
       if (planSets.size() > 0) {
           FiscalPeriod fp = FiscalPeriod.queryFiscalPeriod(db, ih);
           db.commit();       // commit planning database changes

           if (fp != null) {
               HashSet planIDs = (HashSet) subscriptions.get("plan_id");

               pc.buildCache(db, fp, planSets, planIDs);
               db.commit();       // commit planning database changes
           }
       }

       // Retrieve adjustment type subscriptions
       log.trace("Querying adjustment type subscriptions...");

       Vector adjSubscriptions = SubscriptionDetails.queryAdjustmentSubscriptions(db, accounts);

       ad.addSubscriptions(adjSubscriptions);
       db.commit();       // commit SubscriptionMgmt changes

       StringBuffer sql = new StringBuffer();

       // Keeps adjustments that are global or belong to one of the accounts, and that also have
       // adjustment type 0, status 1, enum_3 equal to 5 and enum_4 equal to the offering ID. A
       // level_of_detail of 0 also requires enum_5 to equal the item ID. No domain condition is
       // applied.
       sql.append("(((global_adjustment=").append(1).append(")");
       sql.append(" OR (global_adjustment=").append(0);
       sql.append(" AND account_no in (").append(Util.collToSQL( accounts )).append(")");
       sql.append("))");
       sql.append(" AND adjustment_type = ").append(0);
       sql.append(" AND status = ").append(1);
       sql.append(" AND enum_3 = ").append(5);
       sql.append(" AND enum_4 = ").append( sd.getOfferingID() );
       if ( level_of_detail == 0 )
         sql.append(" AND enum_5 = ").append( sd.getItemID() );
       sql.append(") order by enum_3");
          
       int count = 0;  // number of adjustments

       Iterator adjustmentIter = db.queryObjects("usm_adjustment", sql.toString());

       while (adjustmentIter.hasNext()) {
           Adjustment adj = (Adjustment) adjustmentIter.next();

           ad.addAdjustment(adj);
           count++;
       }
       
   
       db.commit();       // Update adjustments

       log.debug("Number of adjustments: " + count);
 
       return ad;
    }
    
    /**
     * Looks up the first user with role spadministrator and keeps it in m_user. If none is found
     * or the lookup fails, null is returned and the lookup is tried again on the next call.
     */
    private static User getUser()
    {
    	if (m_user == null) {
    	try {
    		Iterator i = ContactHelper.getUsers4Role("spadministrator").iterator();
    		if (i.hasNext()) {
    			m_user = (User) i.next();
    		}
    	} catch (Exception ignore) {
    		log.error("Could not create contentInfo for spadmin.", ignore);
    	}    
    	}
    	return m_user;
    }
}
