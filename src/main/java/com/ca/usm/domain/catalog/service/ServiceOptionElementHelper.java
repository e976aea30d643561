/*
 * Loads rate definition rows by plan position or by id, and turns a subscription into an SLA
 * contract request. findRateItem and getRateItem each query the billing data source and return the
 * first row or null. addAgreement calls getRateItem for the subscription's item and reads the
 * billing account's cycle to build a reporting interval. It then passes a positional argument list
 * to NewContract.createContractFromBilling and commits. getRateItem and addAgreement catch and log
 * their exceptions, while findRateItem lets them propagate.
 */
package com.ca.usm.domain.catalog.service;

import com.ca.usm.billing.AccountManager.BillingAccount;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.AgreementRateItem;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.SubscriptionDetails;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.sla.gui.NewContract;
import com.ca.usm.util.DateTime;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

public class ServiceOptionElementHelper
{

    private static final Log log = LogFactory.getLog(ServiceOptionElementHelper.class);

    /**
     * Descending item_id order means that, when several definitions share a plan, row and column,
     * the one with the highest item id is returned.
     */
    private static final String FIND_RATE_ITEM_SQL = " select * from usm_rate_definition where rate_plan_id  = ?  AND rate_row  = ?  AND rate_col  = ?  ORDER BY item_id DESC ";

    public static DBObject findRateItem(String domain, int ratePlanId, int riRowNo, int riColNo)
                                                                                                throws Exception
    {
        IDataSource db = BillingManager.getBillingDB(domain);
        Iterator<?> i = db.executeQuery(FIND_RATE_ITEM_SQL, Arrays.asList(new Object[]
        {
                        Integer.valueOf(ratePlanId), Integer.valueOf(riRowNo), Integer.valueOf(riColNo)
        }));
        // The transaction is committed right after the query. The first row, if any, is then
        // returned.
        db.commit();
        // A null iterator or an empty result gives null.
        if (i != null && i.hasNext())
        {
            return (DBObject) i.next();
        }
        return null;
    }

    /*
     * Get Rate Item by ID
     */
    public static RateItem getRateItem(String rateItemID)
    {
        try
        {
            // A non-numeric id is logged and yields null instead of throwing.
            int iRateItemID = Integer.parseInt(rateItemID);
            return getRateItem(iRateItemID);
        }
        catch (NumberFormatException nfex)
        {
            log.error("Rate Item ID must be an integer value", nfex);
            return null;
        }
    }

    public static RateItem getRateItem(int rateItemID)
    {
        log.debug("In RateItem.getRateItem, rate_item_id = " + rateItemID);
        RateItem riObj = null;
        IDataSource db = null;

        try
        {
            db = BillingManager.getBillingDB("");
            LocalizationSQLQueries l10nQueries = new LocalizationSQLQueries(db);
            StringBuilder sql = new StringBuilder("SELECT ");
            sql.append(l10nQueries.getL10nSoeFields()).append(" FROM ");
            sql.append(l10nQueries.getL10nSoeJoin()).append(" WHERE item_id = ?");
            // The localization parameters for the request user are added first, so the item id is
            // the last value and binds to the final placeholder in WHERE item_id = ?.
            List<Object> params = new ArrayList<Object>();
            params.addAll(l10nQueries.getL10nParams(Util.getRequestUser()));
            params.add(Integer.valueOf(rateItemID));
            Iterator<?> itr = db.executeQuery("usm_rate_definition", sql.toString(), params);
            if (itr.hasNext())
            {
                // Only the first row is used, and it is cast to RateItem.
                riObj = (RateItem) itr.next();
            }
            return riObj;
        }
        catch (Exception ex)
        {
            // On failure the transaction is rolled back if a data source was obtained, and null is
            // returned after logging.
            if (db != null)
            {
                db.rollback();
            }
            log.error("Error occured RateItem.getRateItem rate_item_id:" + rateItemID, ex);
        }
        return null;
    }

    public static void addAgreement(IDataSource db, SubscriptionDetails sdObj)
    {
        try
        {
            String accountID = sdObj.getAccountNo();
            int sdID = sdObj.getID();
            int sdRateItemId = sdObj.getItemID();

            // The cast requires the subscription's item to load as an AgreementRateItem. A null
            // result or another type throws, and the catch at the end logs it.
            AgreementRateItem riObj = (AgreementRateItem) getRateItem(sdRateItemId);
            String agreementID = riObj.getAgreementID();

            BillingAccount billingAccount = BillingAccount.getBillingAccount(db, accountID);
            String accountNo = billingAccount.getAccountNo();
            String billingCycle = billingAccount.getBillingCycle();
            int billingInterval = billingAccount.getBillingCycleInterval();

            log.debug("Create SLA contract: " + accountNo + ", " + agreementID);

            String interval = null;
            int nInterval = 0;

            // Maps the account's billing cycle to the interval string. Daily and weekly give
            // seconds, for example Weekly with interval 2 gives 604800 * 2 = 1209600. Monthly
            // gives a negative month count: interval 3 gives "-3", while 1 gives -99. Any other
            // cycle uses one day.
            if (billingCycle.equalsIgnoreCase("Daily"))
            {
                // 86400 sec = 1 day
                nInterval = 86400 * billingInterval;
                interval = String.valueOf(nInterval);
            }
            else if (billingCycle.equalsIgnoreCase("Weekly"))
            {
                // 604800 sec = 1 week
                nInterval = 604800 * billingInterval;
                interval = String.valueOf(nInterval);
            }
            else if (billingCycle.equalsIgnoreCase("Monthly"))
            {
                // -99 = every month
                if (billingInterval != 1)
                {
                    interval = String.valueOf(billingInterval * -1);
                }
                else
                {
                    interval = String.valueOf(-99);
                }
            }
            else
            {
                nInterval = 86400;
                interval = String.valueOf(nInterval);
            }

            // start date for the report: last charge date
            String startDate = null;
            Date previousDate = sdObj.getLastChargeDate();
            // For first time charge, use subscription date as start date
            if (previousDate == null)
            {
                previousDate = sdObj.getSubscribedDate();
            }
            GregorianCalendar cal = DateTime.wvDateToCalendar(previousDate);
            startDate = DateTime.calendarToString(cal, "yyyy/MM/dd HH:mm:ss");

            Properties prop = new Properties();
            prop.setProperty("icaccountid", accountNo);
            prop.setProperty("ictenantid", billingAccount.getDomain());
            prop.setProperty("icstartdate", startDate);
            prop.setProperty("icreportinginterval", interval);
            prop.setProperty("icstatus", "PENDING");

            // The agreement id must parse as an integer; otherwise the NumberFormatException is
            // caught and logged below.
            int packageID = Integer.parseInt(agreementID);

            // Positional arguments for createContractFromBilling, in order: the domain, the
            // account id, and the start date from the last charge or subscription date. Then come
            // a null slot and an empty string, followed by the interval, two empty strings, the
            // package id and the subscription id. Changing the order changes what each position
            // carries.
            Vector<Object> args = new Vector<Object>();
            args.add(billingAccount.getDomain());
            args.add(accountID);
            args.add(CADate.convert(previousDate).toString());
            args.add(null);
            args.add("");
            args.add(interval);
            args.add("");
            args.add("");
            args.add(Integer.toString(packageID));
            args.add(Integer.toString(sdID));

            NewContract newCnt = new NewContract();
            newCnt.createContractFromBilling(args);
            // The commit runs only after the contract is created. If creation throws, nothing is
            // committed here.
            db.commit();
            log.trace("Done with add agreement by creating one or more service configs");
        }
        catch (Exception ce)
        {
            // Any failure is logged under this code and not rethrown, so the method returns
            // normally in either case.
            log.error("AGRI0000", ce);
        }
    }
}
