/*
 * Builds a summary of one tenant for a user who has access to it, plus a list of the application
 * schemas. runSummaryReport walks every account of the tenant whose status is not 0. For each
 * account it gathers the user count, the active SLA contracts and the billing subscriptions, and
 * it adds up totals for the tenant. It returns a Variant collection made of an "AdditionalInfo"
 * named list of flags and totals, followed by a collection of "AccountInfo" entries. Failures
 * after the access check are logged, and whatever was gathered up to that point is returned.
 */
package com.ca.usm.reporting.ContentEngine;

import com.ca.usm.billing.AccountManager.BillingAccount;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.common.Account;
import com.ca.usm.common.Tenant;
import com.ca.usm.contentInterface.CContentPlugin;
import com.ca.usm.contentInterface.contentAccessDeniedException;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.sla.Contract;
import com.ca.usm.user.User;
import com.ca.usm.util.DateTime;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Collection;
import wv.Date;
import wv.INamedCollection;
import wv.ItemNotFoundException;
import wv.Jasmine;
import wv.Variant;

public class CReport extends CContentPlugin {
    private static final Log log = LogFactory.getLog(CReport.class);

    /**
     * Passed unchanged to the summary as pageRefreshTime.
     */
    private static String m_pageRefreshTime = "0:10:00";

    public CReport() {
    }

    /**
     * The access check runs before any data is read. An unknown user is denied in the same way as
     * one without access to the tenant, by contentAccessDeniedException.
     */
    public Variant runSummaryReport(String userID, String tenantID) throws Exception {
        log.debug("In runSummaryReport method..." + userID + " tenantID=" + tenantID);
        User user = ContactHelper.getUser(userID);
        if (user == null || !user.hasDomainAccess(tenantID)) {
            throw new contentAccessDeniedException();
        }
        Collection rptCol = new Collection();
        INamedCollection ncAdditionalInfo = Jasmine.createParamList("AdditionalInfo");
        Collection accCol = new Collection();
        boolean isSM = true;
        boolean isSLA = true;

        IDataSource billingDB = null;
        CommonDB db = null;
        try {
            db = CommonDB.getDB();
            // today is the current instant on a GMT calendar and is used only to match contract
            // expiry months. now is the same moment converted to the caller's time zone, for
            // display.
            TimeZone tz = TimeZone.getTimeZone("GMT");
            GregorianCalendar today = (GregorianCalendar) Calendar.getInstance();
            today.setTimeZone(tz);
            Date wvdate = DateTime.getTodayAsGMT();
            String now = DateTime.gmtToLocal(wvdate, getTimeZone());

            // Check if Billing is installed
            try {
                // When no billing database can be obtained for the tenant, the exception is
                // ignored and billingDB stays null. That turns off the billing section and sets
                // isBilling to false.
                billingDB = BillingManager.getBillingDB(tenantID);
            } catch (Exception e) {
            }

            // sla check
            DBObject dbObj = (DBObject) db.getObject("usm_db", "sladb");
            // SLA data is collected only when the common database returns an object under the key
            // "sladb" in "usm_db".
            if (dbObj != null) {
                try {
                    isSLA = true;
                } catch (Exception ignore) {
                    isSLA = false;
                }
            } else {
                isSLA = false;
            }

            // get all accounts in a tenant, and check status of each account in SLA & billing
            int totalUserCount = 0; // SETS LATER
            log.debug("Get Account Info and billing Info");
            int totalAcctCount = 0;
            int billAcctCount = 0;
            int totalSubscriptionsCount = 0;
            int totalUserLoginCount = -1;
            int contractCount = 0;
            int contractExpCount = 0;
            totalUserCount = ContactHelper.getUserCount(tenantID);

            StringBuffer query = new StringBuffer();
            // Single quotes are doubled so the tenant ID stays inside the SQL string literal; for
            // example O'Neil becomes O''Neil.
            query.append("(tenant_id = '").append(tenantID == null ? null : tenantID.replace("'", "''")).append("')");
            query.append(" and (status <> 0)");

            // A tenant that is not found makes getTenantName throw. The catch below then returns
            // empty totals and no accounts.
            Tenant tenObj = TenantHelper.getTenant(tenantID);
            String tenantName = tenObj.getTenantName();

            for (Iterator<?> accIter = Account.query(query.toString()); accIter.hasNext(); ) {
                Account accObj = (Account) accIter.next();
                String accNo = accObj.getAccountID();
                String accLabel = accObj.getLabel();
                Collection contractCol = new Collection();

                // Every account with a non-zero status is listed, but only status 1 adds to
                // totalAccountCount.
                if (accObj.getStatus() == 1) // active
                    totalAcctCount++;

                // get user count for account
                int accUserCount = 0;
                int subscriptionsCount = 0;
                int userLoginCount = -1;
                accUserCount = accObj.getUsersCount();
                log.debug("Get Total Number of logins for account:" + accNo);

                // get SLA contract info for account
                log.debug("Get SLA Contracts for account:" + accNo);
                if (isSLA) { // get SLA info...
                    for (Iterator<?> slas = accObj.getContracts(); slas.hasNext(); ) {
                        INamedCollection ncSlaContracts = Jasmine.createParamList("SLA_Contract");
                        Collection colSLAPakages = new Collection();
                        Contract slaContract = (Contract) slas.next();
                        int slaContractID = slaContract.getContractID();

                        int contractStatus = slaContract.getStatus();
                        // Only active contracts are counted and listed, and each one carries an
                        // empty Packages collection.
                        if (contractStatus == 1) { // active
                            contractCount++;
                            ncSlaContracts.update("contractID", new Variant(slaContractID), true);
                            ncSlaContracts.update("Packages", new Variant(colSLAPakages), true);
                            boolean bExp = false;
                            String expDt = null;

                            // check if contract expiration is this month
                            if (slaContract.getExpireDate() != null)
                                expDt = slaContract.getExpireDate().toString();
                            if (expDt != null) {
                                GregorianCalendar calExp = DateTime.stringToCalendar(expDt, "yyyy/MM/dd");
                                // A contract counts as expiring when its expiry falls in the same
                                // calendar year and month as today in GMT, whatever the day.
                                if ((today.get(Calendar.YEAR) == calExp.get(Calendar.YEAR))
                                        && (today.get(Calendar.MONTH) == calExp.get(Calendar.MONTH))) {
                                    bExp = true;
                                    contractExpCount++;
                                }
                            }

                            ncSlaContracts.update("ExpireThisMonth", new Variant(bExp), true);
                            int violationCount = -1;

                            log.debug("Violations=" + violationCount);
                            ncSlaContracts.update("Violations", new Variant(violationCount), true);
                            contractCol.add(new Variant(ncSlaContracts));
                        }
                    }
                } // end of SLA section

                // collect the subscription info for the billing account
                Collection colSubscriptions = new Collection();
                if (billingDB != null) {
                    try {
                        BillingAccount ba = (BillingAccount) billingDB.getObject("usm_billing_account", accNo);
                        if (ba != null) {
                            int status = ba.getStatus();
                            // Status 1 or 2 counts as a billing account; other statuses add no
                            // subscriptions.
                            if (status == 1 || status == 2) {
                                billAcctCount++;
                                // get subscription info for account
                                log.debug("Get Billing Subscriptions for account:" + accNo);
                                Vector<?> subOfferings = SubscriptionDetails.querySubscribedOfferings(accNo);
                                subscriptionsCount = subOfferings.size();

                                // A failure on one offering is logged and skipped.
                                // subscriptionsCount still holds the full number of offerings
                                // returned, including any that were skipped.
                                for (int k = 0; k < subscriptionsCount; k++) {
                                    try {
                                        INamedCollection ncSubscriptions = Jasmine.createParamList("Subscription");
                                        Offerings off = (Offerings) subOfferings.elementAt(k);
                                        int id = off.getOfferingID();
                                        String offName = off.getOfferingLabel(false);
                                        ncSubscriptions.update("offeringID", new Variant(id), true);
                                        ncSubscriptions.update("offeringName", new Variant(offName), true);
                                        colSubscriptions.add(new Variant(ncSubscriptions));
                                    } catch (Exception ignore) {
                                        log.error("Exception getting offerings.. continuing...", ignore);
                                    }
                                }

                                totalSubscriptionsCount = totalSubscriptionsCount + subscriptionsCount;
                            }
                        }
                    } catch (ItemNotFoundException ignore) {
                        log.debug("Expected Exception occured during getting Billing Info, there is no billing account...continuing to the next");
                    } catch (Exception ex) {
                        log.error("Exception occured during getting Billing Info for account No:" + accNo, ex);
                    }
                }

                // Each account gets an entry, whatever happened in the SLA and billing sections.
                INamedCollection ncAcct = Jasmine.createParamList("AccountInfo");
                ncAcct.update("accountNo", new Variant(accNo), true);
                ncAcct.update("accountLabel", new Variant(accLabel), true);
                ncAcct.update("accountUsersCount", new Variant(accUserCount), true);
                ncAcct.update("loginsToAccount", new Variant(userLoginCount), true);
                ncAcct.update("slaContracts", new Variant(contractCol), true);
                ncAcct.update("subscriptions", new Variant(colSubscriptions), true);
                ncAcct.update("subscriptionCount", new Variant(subscriptionsCount), true);
                accCol.add(new Variant(ncAcct));
            }

            // The totals are written only after the loop, so an exception part-way through leaves
            // AdditionalInfo empty and returns only the accounts collected so far.
            ncAdditionalInfo.update("isBilling", new Variant(billingDB != null), true);
            ncAdditionalInfo.update("isServiceMetering", new Variant(isSM), true);
            ncAdditionalInfo.update("isSLA", new Variant(isSLA), true);
            ncAdditionalInfo.update("ictenantid", new Variant(tenantID), true);
            ncAdditionalInfo.update("ictenantname", new Variant(tenantName), true);
            ncAdditionalInfo.update("icuserid", new Variant(userID), true);
            ncAdditionalInfo.update("currentTime", new Variant(now), true);
            // num of accounts, users, logins for the same account, etc
            ncAdditionalInfo.update("totalAccountCount", new Variant(totalAcctCount), true);
            ncAdditionalInfo.update("totalUserCount", new Variant(totalUserCount), true);
            ncAdditionalInfo.update("totalUserLoginCount", new Variant(totalUserLoginCount), true);
            ncAdditionalInfo.update("totalSubscriptions", new Variant(totalSubscriptionsCount), true);
            ncAdditionalInfo.update("totalBillingInfoCount", new Variant(billAcctCount), true);
            ncAdditionalInfo.update("totalContracts", new Variant(contractCount), true);
            ncAdditionalInfo.update("totalContractsExpire", new Variant(contractExpCount), true);
            ncAdditionalInfo.update("pageRefreshTime", new Variant(m_pageRefreshTime), true);

            // The billing connection is committed only when the whole summary succeeded.
            if (billingDB != null)
                billingDB.commit();

        } catch (Exception e) {
            log.error("Exception occured runSummaryReport:", e);
        }
        rptCol.add(new Variant(ncAdditionalInfo));
        rptCol.add(new Variant(accCol));
        Variant rptContent = new Variant(rptCol);
        return rptContent;
    }

    /**
     * Each row of usm_schema becomes a named list such as "usm_schema@3" for schema_id 3, carrying
     * schema_id and name. On failure the transaction is rolled back, and the rows already added
     * are returned.
     */
    public Variant getAllApplications() {
        log.trace("In CReport.getAllApplications...");
        Collection reportContent = new Collection();
        CommonDB db = null;
        try {
            log.trace("Getting a all Application objects ...");
            db = CommonDB.getDB();
            String sql = "select * from usm_schema";
            Iterator<?> appItr = db.executeQuery(sql);
            db.commit();
            while (appItr.hasNext()) {
                DBObject appObj = (DBObject) appItr.next();
                int appID = appObj.getInteger("schema_id");
                String name = appObj.getString("name");
                INamedCollection nc = Jasmine.createParamList("usm_schema@" + appID);
                nc.update("schema_id", new Variant(appID), true);
                nc.update("name", new Variant(name), true);
                reportContent.add(new Variant(nc));
            }
            db.commit();
        } catch (Exception e) {
            if (db != null)
                db.rollback();
            log.error("Exception occured grtting Application objects...continuing", e);
        }
        Variant rptContent = new Variant(reportContent);
        return rptContent;
    }
}
