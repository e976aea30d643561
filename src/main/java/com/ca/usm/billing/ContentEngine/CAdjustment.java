/*
 * Serves a billing UI's adjustment and settlement screens. Each public method takes a path and an
 * object id, plus form fields passed as strings, and works on billing rows through an IDataSource
 * from BillingManager. It returns a Vector, an iterator or a DBObject for display. Search methods
 * build a filtered query, walk the whole result to cut out one page (bucket), and add an "iccount"
 * summary record. Get methods load one adjustment or settlement and append related account,
 * offering, rate plan and SLA rows in a fixed order. The add and edit methods fill an Adjustment
 * from form strings, save it, and return what getAdjustment reads back, or an "error" DBObject
 * with a negative code; most methods log and roll back on failure and return what they gathered.
 */
package com.ca.usm.billing.ContentEngine;

import com.ca.usm.billing.AccountManager.BillingAccount;
import com.ca.usm.billing.Adjustments.Adjustment;
import com.ca.usm.billing.Adjustments.GeneralAdjustment;
import com.ca.usm.billing.Adjustments.Settlement;
import com.ca.usm.billing.Adjustments.SettlementAdjustment;
import com.ca.usm.billing.Adjustments.ViolationAdjustment;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.Currency;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.common.Account;
import com.ca.usm.common.ContentEngine.CConfiguration;
import com.ca.usm.common.Tenant;
import com.ca.usm.contentInterface.IncorrectDataException;
import com.ca.usm.contentInterface.PropertyNotSetException;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.ServiceOfferingHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.sla.SLOInstance;
import com.ca.usm.util.DateTime;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

/**
 * Relies on helpers it does not define, getTenantObj, getTimeZone, getSPDomain and
 * myCatalogDomain, for the caller's tenant, time zone and catalog domain. No instance state is
 * kept between calls, so every public method works only from its arguments and those helpers.
 */
public class CAdjustment extends BillingContentPlugin
{
    private static final Log log = LogFactory.getLog(CAdjustment.class);

    /**
     * Negative codes placed in the "code" field of the error record returned by addAdjustment and
     * editAdjustment, while zero means no error was detected. ERR_ACCOUNT_NOT_FOUND is also
     * reported when the billing install check fails.
     */
    private static final int ERR_SYSTEM = -2;

    private static final int ERR_ACCOUNT_NOT_FOUND = -3;

    private static final int ERR_ACCOUNT_ACCESS = -4;

    /**
     * Binds five parameters in order: rate plan id, column, two item types to exclude, and status.
     * The rate_row > 0 condition leaves out row 0, the header row that getRatePlansHeaderItems
     * reads, and results come back ordered by item_id.
     */
    private static final String GET_RATE_ITEM_SQL = "select rate_col, item_id, item_text from usm_rate_definition where rate_plan_id=? and rate_col=? and rate_row > 0 and item_type != ? and item_type != ? and status=? order by item_id";

    /**
     * Converts a form date to the wv Date the Adjustment setters take, going through CADate and
     * GMT. Callers only pass non-empty strings, since parseCADate returns null for an empty one
     * and toGMT would then have nothing to act on.
     */
    private Date parsewvDate(String strDate) throws Exception
    {
        CADate dt = parseCADate(strDate);
        return dt.toGMT().toWvDate();
    }

    /**
     * Accepts MM/dd/yyyy with or without a time and parses it in the plugin's time zone. A string
     * of 11 characters or fewer is treated as date-only and gets " 00:00:00" appended, so a
     * ten-character MM/dd/yyyy value means midnight at the start of that day.
     */
    private CADate parseCADate(String strDate) throws Exception
    {
        if (strDate.length() == 0) { return null; }
        if (strDate.length() <= 11)
        {
            strDate += " 00:00:00";
        }
        return new CADate(strDate, "MM/dd/yyyy HH:mm:ss", getTimeZone());
    }

    // doubles single quotes so a value can be placed inside a quoted SQL literal
    private static String escapeSql(String value)
    {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Uses the tenant named by domain, or the caller's own tenant when domain is null or empty. It
     * appends one "ictenant" record with that tenant's id, name and currency code, and appends
     * nothing when the tenant has no currency code. Callers invoke it first, so when present this
     * record is the first element of their content.
     */
    private void addCurrency(Vector<Object> content, String domain) throws Exception
    {
        String symbol = null;

        Tenant tobj = null;
        if (domain != null && domain.length() > 0)
        {
            tobj = TenantHelper.getTenant(domain);
        }
        else
        {
            tobj = getTenantObj();
        }
        symbol = tobj.getCurrencyTypeCode();
        if (symbol != null)
        {
            DBObject obj = new DBObject("ictenant");
            obj.put("ictenantid", tobj.getTenantID());
            obj.put("ictenantname", tobj.getTenantName());
            obj.put("iccurrencysymbol", symbol);
            content.addElement(obj);
        }
    }

    /**
     * Throws before building anything when billing is not installed. Otherwise it returns a Vector
     * holding at most the currency record for the tenant whose id is passed as ObjectID. A failure
     * during that lookup is only logged and yields an empty Vector.
     */
    public Object getAdjustmentPage(String NspPath, String ObjectID) throws Exception
    {
        if (!BillingManager.isIcanbillInstalled()) { throw new IncorrectDataException(
                "iCanBill is not installed."); }

        Vector<Object> content = new Vector<Object>();
        try
        {
            // An empty ObjectID falls back to the caller's own tenant inside addCurrency.
            addCurrency(content, ObjectID);
        }
        catch (Exception ex)
        {
            log.error("CADJ0035", ex);
        }
        return content;
    }

    /**
     * Short form used for a first listing: no name filter, no date range, first bucket. NspPath
     * and ObjectID are passed on as null, which the full search does not read.
     */
    public Object searchAdjustment(String NspPath, String ObjectID, String domainID,
            String adjStatus, String bucketSize, String searchtype) throws IncorrectDataException
    {
        log.trace("Searching for adjustments...");
        return searchAdjustment(null, null, "", bucketSize, "1", "", searchtype, domainID, "", "",
                adjStatus);
    }

    /**
     * Content order is: the optional currency record, the "iccount" paging summary, then the
     * Vector of rows in the requested bucket. Search types 2, 3 and 8 also get an iterator of
     * active SLA instances. Last comes the configuration-status flag record, which is added even
     * after a failure, so a failed search returns whatever came before the error plus that flag.
     */
    public Object searchAdjustment(String NspPath, String ObjectID, String searchName,
            String bucketSize, String bucketNo, String totalBuckets, String searchType,
            String domain, String fromDate, String toDate, String adjStatus)
            throws IncorrectDataException
    {
        log.trace("In searchAdjustment...");
        if (!BillingManager.isIcanbillInstalled()) { throw new IncorrectDataException(
                "iCanBill is not installed."); }
        Vector<Object> content = new Vector<Object>();
        IDataSource db = null;
        try
        {
            addCurrency(content, domain);
            log.debug("Searching adjustments...");
            db = BillingManager.getBillingDB("");
            List<Object> substitutions = new LinkedList<Object>();
            StringBuffer sql = new StringBuffer("a.adjustment_type=");
            // The search type chooses both the stored adjustment_type and, below, which column the
            // name pattern matches. Types 0, 1 and 7 select 0, types 2, 3 and 8 select 1, and
            // types 4, 5 and 6 select 2. For example, type 8 filters adjustment_type=1 and matches
            // on tenant_name. Any other number, or a non-numeric string, ends the search in the
            // catch.
            int type = Integer.parseInt(searchType);
            switch (type)
            {
                case 0:
                case 1:
                case 7:
                    sql.append(0);
                    break;

                case 2:
                case 3:
                case 8:
                    sql.append(1);
                    break;

                case 4:
                case 5:
                case 6:
                    sql.append(2);
                    break;

                default:
                    throw new IncorrectDataException("Invalid search type.");
            }

            // A blank name, "*" or "%" means no name filter. Any other value is bound as given
            // into LIKE with no wildcards added, so the caller supplies its own.
            if (searchName.length() > 0 && !searchName.equalsIgnoreCase("*")
                    && !searchName.equalsIgnoreCase("%"))
            {
                switch (type)
                {
                    case 0:
                    case 2:
                    case 4:
                        sql.append(" and a.adjustment_name like ?");
                        break;

                    case 1:
                        sql.append(" and a.account_label like ?");
                        break;

                    case 3:
                    case 5:
                        sql.append(" and a.text_1 like ?");
                        break;

                    case 6:
                        sql.append(" and a.text_2 like ?");
                        break;

                    case 7:
                    case 8:
                        sql.append(" and t.tenant_name like ?");
                        break;

                    default:
                        throw new IncorrectDataException("Invalid search type.");
                }
                substitutions.add(searchName);
            }

            // A service-provider tenant searches the domain it passes in, and no domain condition
            // is added, so all domains are searched. Any other tenant is limited to its own
            // domain, which also overwrites the domain argument reported back in the summary.
            Tenant tenantObj = null;
            tenantObj = getTenantObj();
            if (tenantObj.isServiceProvider())
            {
                tenantObj = TenantHelper.getTenant(domain);
            }
            else
            {
                domain = tenantObj.getTenantID();
                sql.append(" and a.domain = ?");
                substitutions.add(domain);
            }

            // Both bounds are inclusive on active_date. Because parseCADate turns a date-only
            // toDate into midnight at the start of that day, adjustments active later that same
            // day fall outside the range unless a time is given.
            if (fromDate.length() > 0)
            {
                sql.append(" and a.active_date >= ?");
                substitutions.add(parseCADate(fromDate));
            }

            if (toDate.length() > 0)
            {
                sql.append(" and a.active_date <= ?");
                substitutions.add(parseCADate(toDate));
            }

            // Status "2" means any status. Any other value must parse as an integer, or the whole
            // search drops into the catch.
            if (!adjStatus.equals("2"))
            {
                sql.append(" and a.status = ?");
                substitutions.add(Integer.valueOf(Integer.parseInt(adjStatus)));
            }

            Vector<Object> adjCol = new Vector<Object>();

            // Joins each adjustment to its tenant row so tenant_name is available to the type 7
            // and 8 filters and appears in every returned row.
            sql.append(" and a.domain = t.tenant_id");
            Iterator<?> i = db.executeQuery("select a.*, t.tenant_name from usm_adjustment a, "
                    + "usm_tenant t where " + sql, substitutions);
            // Buckets are 1-based. With bucketSize 10 and bucketNo 3, rows 20 through 29 (0-based)
            // are kept. The loop walks the entire result to count it, so totalcount is exact, and
            // rows outside the bucket are fetched and skipped.
            int nBucketSize = Integer.parseInt(bucketSize);
            int nBucketNo = Integer.parseInt(bucketNo);

            int startNum = (nBucketSize * nBucketNo) - nBucketSize;
            int endNum = ((nBucketSize) * (nBucketNo)) - 1;
            int count = 0;

            while (i.hasNext())
            {
                if (count >= startNum && count <= endNum)
                {
                    adjCol.addElement(i.next());
                }
                else
                {
                    i.next();
                }
                count++;
            }

            // Rounds the count up to whole buckets, so 25 rows at size 10 give 3. Zero rows, or a
            // bucket size of zero or less, still report one bucket.
            int nBuckets = 0;
            if (nBucketSize > 0)
            {
                if (count % nBucketSize == 0)
                {
                    nBuckets = count / nBucketSize;
                }
                else
                {
                    nBuckets = (count / nBucketSize) + 1;
                }
            }
            if (nBuckets == 0)
            {
                nBuckets = 1;
            }
            // Clamps the last index to the final row so the summary shows the real end. With 25
            // rows, bucket 3 of size 10 reports startcount 21 and endcount 25. With no rows,
            // endcount becomes 0 while startcount stays at its computed value.
            if (endNum >= count)
            {
                endNum = count - 1;
            }

            DBObject nc = new DBObject("iccount");
            nc.put("searchstring", searchName);
            nc.put("type", searchType);
            nc.put("fromdate", fromDate);
            nc.put("todate", toDate);
            nc.put("domainid", domain);
            nc.put("domainname", tenantObj.getTenantName());
            nc.put("bucketsize", bucketSize);
            nc.put("bucketno", bucketNo);
            // Start and end are reported 1-based for display, while the loop above counts from 0.
            nc.put("startcount", startNum + 1);
            nc.put("endcount", endNum + 1);
            nc.put("totalcount", count);
            nc.put("totalbuckets", nBuckets);
            nc.put("status", adjStatus);
            content.addElement(nc);
            content.addElement(adjCol);

            // These search types all map to stored adjustment_type 1, which getAdjustment reads as
            // a ViolationAdjustment, so the SLA instance list is attached only for them.
            if (type == 2
                    || type == 3
                    || type == 8)
            {
                String query = "status=1";
                // When the use_domain_for_sla setting is on and a catalog domain is found, the
                // list is limited to that tenant's catalog domain. Otherwise every SLA instance
                // with status 1 is returned.
                String catDomain = useCatalogDomainForSLA() ? myCatalogDomain(tenantObj, false)
                        : null;
                if (catDomain != null && catDomain.length() > 0)
                {
                    query = "tenant_id = '" + catDomain + "' and " + query;
                }
                content.addElement(db.executeQuery("select * from usm_sla_instance where " + query));
            }
            // Ends the transaction used by the queries. On any exception the catch rolls back
            // instead, and the content built so far is still returned.
            db.commit();
        }
        catch (Exception ex)
        {
            if (db != null)
            {
                db.rollback();
            }
            log.error("CADJ0035", ex);
        }

        // add Oblicore Status Flag
        DBObject dbo = new DBObject("oblicoreStatus");
        // Added outside the try so this flag is always the last element, whether or not the search
        // succeeded.
        dbo.put("flag", CConfiguration.isOblicoreConfigurationCorrect());
        content.addElement(dbo);

        return content;
    }

    /**
     * Returns, in order: the currency record, the Adjustment, its BillingAccount unless the
     * adjustment is global or the account row is missing, then extras for its type. A null
     * ObjectID gives an empty Vector. Any failure is logged and rolled back, and what was gathered
     * so far is returned.
     */
    public Object getAdjustment(String NspPath, String ObjectID)
    {
        Vector<Object> content = new Vector<Object>();

        if (ObjectID == null) { return content; }

        IDataSource db = null;
        try
        {
            log.debug("Getting adjustment for: " + ObjectID);
            db = BillingManager.getBillingDB("");
            Adjustment adj = (Adjustment) db.getObject("usm_adjustment", ObjectID);
            addCurrency(content, adj.getDomain());
            content.addElement(adj);

            // A global adjustment has no account, so no account lookup is made for it.
            if (!adj.isGlobalAdjustment())
            {
                BillingAccount ba = (BillingAccount) db.getObject("usm_billing_account",
                        adj.getAccountID());
                if (ba != null)
                {
                    content.addElement(ba);
                }
            }

            // Types 0 and 2 are read as GeneralAdjustment and get their targets from
            // getAdjustmentInfo. Type 1 is an SLA violation adjustment. Any other type adds
            // nothing beyond the adjustment and its account.
            switch (adj.getAdjustmentType())
            {
                case 0:
                case 2:
                    getAdjustmentInfo(content, (GeneralAdjustment) adj);
                    break;

                case 1:
                    // For a violation adjustment the extras are appended in a fixed order: active
                    // SLA instances, the associated rate plan, the rate definition, the offering,
                    // and for value types 3 and 4 the rate plan again.
                    ViolationAdjustment va = (ViolationAdjustment) adj;

                    // The SLA scope comes from the adjustment's own domain field, not from the
                    // caller's tenant as in the search methods.
                    Tenant tenantObj = TenantHelper.getTenant(adj.getString("domain"));
                    String query = "status=1";
                    String catDomain = useCatalogDomainForSLA() ? myCatalogDomain(tenantObj, false)
                            : null;

                    if (catDomain != null && catDomain.length() > 0)
                    {
                        query = "tenant_id = '" + catDomain + "' and " + query;
                    }
                    content.addElement(db.executeQuery("select * from usm_sla_instance where "
                            + query));
                    int ratePlanID = va.getAssociatedRatePlanID();

                    content.addElement(db.getObject("usm_rate_plan", ratePlanID));
                    // The rate definition id is stored as a string and must parse as an integer
                    // here, or the remaining extras are skipped through the catch.
                    int ratePlanDefID = Integer.parseInt(va.getRatePlanDefID());
                    IDataObject data = db.getObject("usm_rate_definition", ratePlanDefID);

                    // Follows the base_id chain until it reaches -1 and takes item_text from the
                    // last definition visited, so an inherited item shows its root's text. For
                    // example, a definition whose base is 40, where 40 has base -1, shows the text
                    // of 40. The text is only put on the returned object; nothing in this method
                    // saves it.
                    int base_id = ((Integer) data.get("base_id")).intValue();
                    String displaytext = "";
                    boolean inherit = false;
                    while (base_id != -1)
                    {
                        IDataObject newdata = db.getObject("usm_rate_definition", base_id);
                        base_id = ((Integer) newdata.get("base_id")).intValue();
                        displaytext = (String) newdata.get("item_text");
                        inherit = true;
                    }
                    if (inherit)
                    {
                        data.put("item_text", displaytext);
                    }
                    content.addElement(data);
                    int offeringID = va.getOfferingID();

                    content.addElement(db.getObject("usm_offering", offeringID));
                    if (va.getValueType() == 3
                            || va.getValueType() == 4)
                    {
                        int ratePlanID1 = va.getAssociatedRatePlanID();

                        content.addElement(db.getObject("usm_rate_plan", ratePlanID1));
                    }
                    break;
            }
            db.commit();
        }
        catch (Exception ex)
        {
            log.error("CADJ0051", ex);
            if (db != null)
            {
                db.rollback();
            }
        }

        return content;
    }

    /**
     * Adds targets only for value types 1 and 5. adjustmentTo 1 adds the offering. adjustmentTo 2
     * and 5 add the rate item, its rate plan and then the offering. A missing rate item throws
     * InvalidObjectException, which getAdjustment catches and logs. This method gets a billing
     * data source itself instead of using the caller's.
     */
    private void getAdjustmentInfo(Vector<Object> content, GeneralAdjustment ga) throws Exception
    {
        IDataSource db = BillingManager.getBillingDB("");
        if (ga.getValueType() == 1
                || ga.getValueType() == 5)
        {
            switch (ga.getAdjustmentTo())
            {
                case 1:
                {
                    int offeringID = ga.getOfferingID();

                    content.addElement(db.getObject("usm_offering", offeringID));
                    break;
                }
                case 2:
                case 5:
                    int rateItemID = ga.getRateItemID();
                    RateItem ri = (RateItem) db.getObject("usm_rate_definition", rateItemID);
                    if (ri == null) { throw new InvalidObjectException(
                            "Failed to get rate item: " + rateItemID); }
                    content.addElement(ri);
                    content.addElement(ri.getRatePlan());
                    content.addElement(db.getObject("usm_offering", ga.getOfferingID()));
                    break;
            }
        }
    }

    /**
     * Creates or updates an SLA violation adjustment from the violation form. Every path casts the
     * adjustment to ViolationAdjustment, so on create adjustmentType must produce that subtype, or
     * the cast fails and ERR_SYSTEM is reported. The charge type is always credit.
     */
    public Object addAdjustment(String NspPath, String ObjectID, String adjustmentName,
            String adjustmentType, String valueType, String description, String status,
            String offeringId, String ratePlanId, String ratePlanDefId, String globalAdjustment,
            String accountNo, String startDate, String endDate, String activeDate,
            String inactiveDate, String domain) throws PropertyNotSetException, IncorrectDataException
    {
        Object content = null;
        IDataSource db = null;

        // Stays 0 on success. It is set just before each expected failure so the error record
        // tells which check failed.
        int err = 0;
        try
        {
            if (!BillingManager.isIcanbillInstalled())
            {
                err = ERR_ACCOUNT_NOT_FOUND;
                throw new IncorrectDataException("iCanBill not installed");
            }
            log.trace("Updating adjustment.");

            // get tenant
            Tenant tenantObj = TenantHelper.getTenant(domain);
            // A null parent becomes an empty string, so the adjustment's parent domain is never
            // set to null.
            String parentDomain = tenantObj.getParentTenantID();
            if (parentDomain == null)
            {
                parentDomain = "";
            }

            // get account
            db = BillingManager.getBillingDB(domain);
            Adjustment adj = null;
            // A null ObjectID means create a new adjustment of the given type. Otherwise the
            // stored row is loaded and updated in place.
            if (ObjectID == null)
            {
                adj = Adjustment.createNew(Integer.parseInt(adjustmentType));
            }
            else
            {
                int adjID = Integer.parseInt(ObjectID);
                adj = (Adjustment) db.getObject("usm_adjustment", adjID);
            }

            // Only the exact string "1" marks a global adjustment, and that skips the account
            // lookup entirely.
            boolean bGlobalAdjust = globalAdjustment.equals("1");
            BillingAccount ba = null;
            if (!bGlobalAdjust)
            {
                ba = BillingAccount.queryBillingAccount(db, accountNo);// try to
                // get
                // account
                // by
                // account
                // label
                // first
                if (ba == null)
                {
                    ba = (BillingAccount) db.getObject("usm_billing_account", accountNo);
                }

                if (ba == null)
                {
                    err = ERR_ACCOUNT_NOT_FOUND;
                    throw new IncorrectDataException("Account not found: " + accountNo);
                }
                // On create only, the account's ownership is checked and it is copied onto the
                // adjustment. An update keeps its stored account even if accountNo changes. A
                // tenant that is not a service provider may only use an account whose domain or
                // parent domain equals the request domain.
                if (ObjectID == null)
                {
                    if (!tenantObj.isServiceProvider()
                            && !domain.equals(ba.getParentDomain())
                            && !domain.equals(ba.getDomain()))
                    {
                        err = ERR_ACCOUNT_ACCESS;
                        throw new IncorrectDataException("Account does not belong to: "
                                + tenantObj.getTenantID());
                    }

                    adj.setAccountID(ba.getAccountNo());
                    adj.setAccountLabel(ba.getAccountLabel());
                }
            }

            // An empty start date defaults to today in GMT. An empty end date leaves any end date
            // already on the adjustment unchanged.
            if (startDate.length() != 0)
            {
                adj.setStartDate(parsewvDate(startDate));
            }
            else
            {
                adj.setStartDate(DateTime.getTodayAsGMT());
            }
            if (endDate.length() != 0)
            {
                adj.setEndDate(parsewvDate(endDate));
            }

            // Domain and parent domain come from the request on every save, including updates.
            adj.setDomain(domain);
            adj.setParentDomain(parentDomain);
            adj.setStatus(Integer.parseInt(status));
            adj.setAdjustmentName(adjustmentName);
            adj.setChargeType(Adjustment.CT_CREDIT);

            adj.setDescription(description);
            adj.setGlobalAdjustment(bGlobalAdjust);

            int nValueType = Integer.parseInt(valueType);
            adj.setValueType(nValueType);
            // This overload has no value parameter, so the value is fixed at 1.0 and only the
            // value type comes from the form.
            adj.setValue(1.0);

            log.trace("Updating sla violation adjustment.");
            ViolationAdjustment va = (ViolationAdjustment) adj;

            // offeringId and ratePlanId must parse as integers, while ratePlanDefId is stored as
            // the string given. getAdjustment later parses it back to an integer.
            va.setOfferingID(Integer.parseInt(offeringId));
            va.setAssociatedRatePlanID(Integer.parseInt(ratePlanId));
            va.setRatePlanDefID(ratePlanDefId);

            // Commits before and after save, so the save has its own transaction. The adjustment
            // is then read back by id through getAdjustment after the second commit.
            db.commit();
            db.save(adj);
            db.commit();

            content = getAdjustment(NspPath, String.valueOf(adj.getAdjustmentID()));
        }
        catch (IncorrectDataException ex)
        {
            // Expected failures are logged with their message, and err was already set before the
            // throw. Any other exception is logged with a fixed code and mapped to ERR_SYSTEM.
            log.error(ex.getMessage(), ex);
            if (db != null)
            {
                db.rollback();
            }
        }
        catch (Exception ex)
        {
            log.error("CADJ0054", ex);
            if (db != null)
            {
                db.rollback();
            }

            err = ERR_SYSTEM;
        }

        // The error record replaces the result only when a code was set and nothing was read back.
        // On success the getAdjustment content is returned.
        if (err != 0 && content == null)
        {
            DBObject obj = new DBObject("error");
            obj.put("code", err);
            content = obj;
        }
        return content;
    }

    /**
     * Always creates an adjustment by passing a null ObjectID to editAdjustment, whatever ObjectID
     * the caller sent.
     */
    public Object addAdjustment(String NspPath, String ObjectID, String adjustment_name,
            String charge_type, String adjustment_type, String value, String value_type,
            String description, String status, String active_date, String inactive_date,
            String global_adjustment, String account_no, String start_date, String end_date,
            String enum_1, String enum_2, String enum_3, String enum_4, String enum_5,
            String enum_6,String text_1, String text_2, String text_3, String domain)
            throws PropertyNotSetException, IncorrectDataException
    {
        return editAdjustment(NspPath, null, adjustment_name, charge_type, adjustment_type, value,
                value_type, description, status, active_date, inactive_date, global_adjustment,
                account_no, start_date, end_date, enum_1, enum_2, enum_3, enum_4, enum_5, enum_6,
                text_1, text_2, text_3, domain);
    }

    /**
     * Creates (null ObjectID) or updates an adjustment of any type. The enum and text fields mean
     * different things per type. For types 0 and 2: enum_1 is the billing cycle, enum_2 the
     * periodic type, enum_3 to enum_6 the target fields, and text_2 and text_3 the settlement
     * account label and user. For type 1: text_1 is the SLA package, enum_4 the severity, enum_1
     * and enum_2 the per-violation and aggregated flags, enum_3 the rate plan, enum_6 the offering
     * and text_2 the SLO.
     */
    public Object editAdjustment(String NspPath, String ObjectID, String adjustment_name,
            String charge_type, String adjustment_type, String value, String value_type,
            String description, String status, String active_date, String inactive_date,
            String global_adjustment, String accountLabel, String start_date, String end_date,
            String enum_1, String enum_2, String enum_3, String enum_4, String enum_5, String enum_6,
            String text_1, String text_2, String text_3, String domain)
            throws PropertyNotSetException, IncorrectDataException
    {
        Object content = null;
        IDataSource db = null;

        int err = 0;
        try
        {
            if (!BillingManager.isIcanbillInstalled())
            {
                err = ERR_ACCOUNT_NOT_FOUND;
                throw new IncorrectDataException("iCanBill not installed");
            }
            log.trace("Updating adjustment.");

            // get tenant
            Tenant tenantObj = TenantHelper.getTenant(domain);
            String parentDomain = tenantObj.getParentTenantID();
            if (parentDomain == null)
            {
                parentDomain = "";
            }

            // get account
            db = BillingManager.getBillingDB(domain);
            Adjustment adj = null;
            if (ObjectID == null)
            {
                adj = Adjustment.createNew(Integer.parseInt(adjustment_type));
            }
            else
            {
                int adjID = Integer.parseInt(ObjectID);
                adj = (Adjustment) db.getObject("usm_adjustment", adjID);
            }

            boolean bGlobalAdjust = global_adjustment.equals("1");
            BillingAccount ba = null;
            if (!bGlobalAdjust)
            {
                ba = BillingAccount.queryBillingAccount(db, accountLabel);// try
                // to get
                // account
                // by
                // account
                // label
                // first
                if (ba == null)
                {
                    ba = (BillingAccount) db.getObject("usm_billing_account", accountLabel);
                }
                if (ba == null)
                {
                    err = ERR_ACCOUNT_NOT_FOUND;
                    throw new IncorrectDataException("Account not found: " + accountLabel);
                }
                // The same create-only ownership rule as in the violation addAdjustment applies
                // here.
                if (ObjectID == null)
                {
                    if (!tenantObj.isServiceProvider()
                            && !domain.equals(ba.getParentDomain())
                            && !domain.equals(ba.getDomain()))
                    {
                        err = ERR_ACCOUNT_ACCESS;
                        throw new IncorrectDataException("Account does not belong to: "
                                + tenantObj.getTenantID());
                    }

                    adj.setAccountID(ba.getAccountNo());
                    adj.setAccountLabel(ba.getAccountLabel());
                }
            }

            if (start_date.length() != 0)
            {
                adj.setStartDate(parsewvDate(start_date));
            }
            else
            {
                adj.setStartDate(DateTime.getTodayAsGMT());
            }
            if (end_date.length() != 0)
            {
                adj.setEndDate(parsewvDate(end_date));
            }

            adj.setDomain(domain);
            adj.setParentDomain(parentDomain);
            adj.setStatus(Integer.parseInt(status));
            adj.setAdjustmentName(adjustment_name);
            // Charge type is taken from the form for every type except "1", which keeps the charge
            // type already on the object.
            if (!adjustment_type.equals("1"))
            {
                adj.setChargeType(Integer.parseInt(charge_type));
            }

            adj.setDescription(description);
            adj.setGlobalAdjustment(bGlobalAdjust);

            Currency fixedValue = null;
            int nValueType = Integer.parseInt(value_type);
            adj.setValueType(nValueType);
            // Value type 0 stores a fixed Currency amount, with an empty value meaning zero. Types
            // 1 and 5 store a plain double, with an empty value meaning 0. Other value types leave
            // the stored value untouched. A malformed number throws into the generic catch and
            // reports ERR_SYSTEM.
            switch (nValueType)
            {
                case 0:
                    if (value.length() == 0)
                    {
                        fixedValue = Currency.getZero();
                    }
                    else
                    {
                        fixedValue = new Currency(value);
                    }
                    adj.setValueC(fixedValue);
                    break;

                case 1:
                case 5:
                    adj.setValue(value.length() == 0 ? 0d : Double.parseDouble(value));
                    break;
            }

            boolean bSettle = false;
            // The switch uses the object's stored type, which on update may differ from the
            // adjustment_type argument; that argument is only used to create.
            switch (adj.getAdjustmentType())
            {
                // Case 2 sets bSettle and falls through into case 0, so settlement and general
                // adjustments share the handling below, and only settlement adds the second
                // account.
                case 2:
                    bSettle = true;
                case 0:
                    if (bSettle)
                    {
                        log.trace("Updating settlement adjustment.");
                    }
                    else
                    {
                        log.trace("Updating general adjustment.");
                    }

                    GeneralAdjustment ga = (GeneralAdjustment) adj;
                    ga.setBillingCycle(Integer.parseInt(enum_1));
                    ga.setPeriodicType(Integer.parseInt(enum_2));

                    // For value types 1 and 5, each target field is set only when its form field
                    // is non-empty, keeping the stored value otherwise. Any other value type
                    // clears all four to -1.
                    if (nValueType == 1
                            || nValueType == 5)
                    {
                        if (enum_3.length() > 0)
                        {
                            ga.setAdjustmentTo(Integer.parseInt(enum_3));
                        }
                        if (enum_4.length() > 0)
                        {
                            ga.setOfferingID(Integer.parseInt(enum_4));
                        }
                        if (enum_5.length() > 0)
                        {
                            ga.setRateItemID(Integer.parseInt(enum_5));
                        }
                        if (enum_6.length() > 0)
                        {
                            ga.setApplyTo(Integer.parseInt(enum_6));
                        }

                    }
                    else
                    {
                        ga.setAdjustmentTo(-1);
                        ga.setOfferingID(-1);
                        ga.setRateItemID(-1);
                        ga.setApplyTo(-1);
                    }

                    if (bSettle)
                    {
                        // we get the billing account again for a new
                        // settlement account
                        BillingAccount sba = BillingAccount.queryBillingAccount(db, text_2);
                        // Unlike the primary account, there is no fallback lookup by account
                        // number, so a label miss reports ERR_ACCOUNT_NOT_FOUND.
                        if (sba == null)
                        {
                            err = ERR_ACCOUNT_NOT_FOUND;
                            throw new IncorrectDataException("Account not found: " + text_2);
                        }

                        SettlementAdjustment sa = (SettlementAdjustment) ga;
                        sa.setSettleDomain(sba.getDomain());
                        sa.setSettleAccountLabel(sba.getAccountLabel());
                        sa.setSettleUser(text_3);
                    }
                    break;

                case 1:
                    log.trace("Updating sla violation adjustment.");
                    ViolationAdjustment va = (ViolationAdjustment) adj;

                    va.setSlaPackageID(text_1);
                    // An empty enum_4 stores severity -1.
                    if (enum_4.length() > 0)
                    {
                        va.setSeverity(Integer.parseInt(enum_4));
                    }
                    else
                    {
                        va.setSeverity(-1);
                    }

                    // Aggregation only applies to per-violation adjustments. Otherwise both flags
                    // are stored false, whatever enum_2 holds.
                    if (enum_1.equals("1"))
                    {
                        va.setPerViolation(true);
                        va.setAggregated(enum_2.equals("1"));
                    }
                    else
                    {
                        va.setPerViolation(false);
                        va.setAggregated(false);
                    }

                    // Value types 2, 3 and 4 link to an SLO and allow an empty rate plan, stored
                    // as -1. Other value types require enum_3 and enum_6 to parse, reuse text_1 as
                    // the rate definition id, and clear the SLO. In both branches enum_6 must be
                    // an integer.
                    if (nValueType == 2
                            || nValueType == 3
                            || nValueType == 4)
                    {
                        if (enum_3.length() > 0)
                        {
                            va.setAssociatedRatePlanID(Integer.parseInt(enum_3));
                        }
                        else
                        {
                            va.setAssociatedRatePlanID(-1);
                        }
                        va.setOfferingID(Integer.parseInt(enum_6));
                        va.setSLOID(text_2);
                    }
                    else
                    {
                        va.setOfferingID(Integer.parseInt(enum_6));
                        va.setAssociatedRatePlanID(Integer.parseInt(enum_3));
                        va.setRatePlanDefID(text_1);
                        va.setSLOID("");
                    }
                    break;
            }

            db.commit();
            db.save(adj);
            db.commit();

            content = getAdjustment(NspPath, String.valueOf(adj.getAdjustmentID()));
        }
        catch (IncorrectDataException ex)
        {
            log.error(ex.getMessage(), ex);
            if (db != null)
            {
                db.rollback();
            }
        }
        catch (Exception ex)
        {
            log.error("CADJ0054", ex);
            if (db != null)
            {
                db.rollback();
            }

            err = ERR_SYSTEM;
        }

        if (err != 0 && content == null)
        {
            DBObject obj = new DBObject("error");
            obj.put("code", err);
            content = obj;
        }
        return content;
    }

    /**
     * A flag of "1" asks myCatalogDomain for the parent catalog domain. The result is the
     * available leaf offerings there, or null on any failure.
     */
    public Object getOfferings(String NspPath, String ObjectID, String domain, String flag)
    {
        Object content = null;
        try
        {
            Tenant tenant = TenantHelper.getTenant(domain);
            boolean isparent = flag.equalsIgnoreCase("1");
            domain = myCatalogDomain(tenant, isparent);
            log.debug("Getting leaf offerings: " + domain);
            content = ServiceOfferingHelper.queryLeafOfferings(domain, true/* available only */);
        }
        catch (Exception ex)
        {
            log.error("CADJ0048", ex);
        }
        return content;
    }

    /**
     * Resolves the catalog domain the same way as getOfferings and passes ObjectID on as
     * serviceDefId. Returns null on failure.
     */
    public Iterator<?> getOblicoreContractOfferings(String NspPath, String ObjectID, String domain,
            String flag)
    {
        Iterator<?> content = null;
        try
        {
            Tenant tenant = TenantHelper.getTenant(domain);
            boolean isparent = flag.equalsIgnoreCase("1");
            domain = myCatalogDomain(tenant, isparent);
            log.debug("Getting leaf offerings: " + domain);
            content = queryOblicoreContractOfferings(ObjectID, domain,
                    true/* available only */);
        }
        catch (Exception ex)
        {
            log.error("CADJ0048", ex);
        }
        return content;
    }

    /**
     * Reads the system setting use_domain_for_sla for the service provider's domain. A missing
     * setting, a false value or any exception all mean false.
     */
    private boolean useCatalogDomainForSLA()
    {
        try
        {
            BillingConfig bc = new BillingConfig();
            BillingConfigObject bco = bc.getBillingConfigObject(getSPDomain(),
                    "system", "use_domain_for_sla");
            if (bco == null || !bco.getValueAsBoolean())
            {
                return false;
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Returns only available rate plans of the offering. A non-numeric id or any failure yields
     * null after rollback.
     */
    public Object getIncludedRatePlans(String NspPath, String ObjectID)
    {
        log.debug("Getting included rate plans for offering: " + ObjectID);
        IDataSource db = null;
        Object content = null;
        try
        {
            db = BillingManager.getBillingDB("");
            int offeringID = Integer.parseInt(ObjectID);
            Offerings offering = (Offerings) db.getObject("usm_offering", offeringID);
            content = offering.queryIncludedRatePlans(true); // only get available
            // rateplans
            db.commit();
        }
        catch (Exception ex)
        {
            log.error("CSRV0090", ex);
            if (db != null)
            {
                db.rollback();
            }
        }

        return content;
    }

    /**
     * Same flow as getIncludedRatePlans, but through the offering's
     * queryOblicoreIncludedRatePlans.
     */
    public Object getOblicoreIncludedRatePlans(String NspPath, String ObjectID)
    {
        log.debug("Getting included rate plans for offering: " + ObjectID);
        IDataSource db = null;
        Object content = null;
        try
        {
            db = BillingManager.getBillingDB("");
            int offeringID = Integer.parseInt(ObjectID);
            Offerings offering = (Offerings) db.getObject("usm_offering", offeringID);
            content = offering.queryOblicoreIncludedRatePlans(true); // only get
            // available
            // rateplans
            db.commit();
        }
        catch (Exception ex)
        {
            log.error("CSRV0090", ex);
            if (db != null)
            {
                db.rollback();
            }
        }

        return content;
    }

    /**
     * ObjectID is a tenant id here. When that tenant has a parent, the parent's id replaces it, so
     * the parent's rate plan definitions are returned. An unknown tenant leaves ObjectID as given.
     */
    public Object getOblicoreIncludedRatePlanDef(String NspPath, String offeringID, String ObjectID,
            String ratePlanID)
    {
        log.debug("Getting included rate plans for offering: " + ObjectID);

        // If the tenant has a parent, use the parent's rate plans.
        Tenant tenantObj = TenantHelper.getTenant(ObjectID);
        Tenant parentObj = null;
        if (tenantObj != null)
        {
            parentObj = tenantObj.getParentTenant();
        }
        if (parentObj != null)
        {
            ObjectID = parentObj.getTenantID();
        }
        IDataSource db = null;
        Object content = null;
        try
        {
            db = BillingManager.getBillingDB("");
            int offID = Integer.parseInt(offeringID);
            Offerings offering = (Offerings) db.getObject("usm_offering", offID);
            content = offering.queryOblicoreIncludedRatePlanDef(offeringID, ratePlanID, ObjectID);
            db.commit();
        }
        catch (Exception ex)
        {
            log.error("CSRV0090", ex);
            if (db != null)
            {
                db.rollback();
            }
        }

        return content;
    }

    /**
     * Lists row 0 of the rate plan, its header items, with status 1 and ordered by column. The id
     * is parsed as an integer before it is appended to the SQL text, so a non-numeric id ends in
     * the catch and returns null.
     */
    public Object getRatePlansHeaderItems(String NspPath, String ObjectID)
    {
        log.debug("Getting header rate items for rate plan: " + ObjectID);
        IDataSource db = null;
        Object content = null;
        try
        {
            StringBuffer sql = new StringBuffer(
                    "select rate_plan_id, rate_col, item_id, item_text from ");
            sql.append("usm_rate_definition");
            sql.append(" where rate_plan_id=").append(Integer.parseInt(ObjectID));
            sql.append(" AND rate_row=0 AND status=").append(1);
            sql.append(" ORDER BY rate_col");
            db = BillingManager.getBillingDB("");
            content = db.executeQuery(sql.toString());
            db.commit();
        }
        catch (Exception ex)
        {
            log.error("CSRV0090", ex);
            if (db != null)
            {
                db.rollback();
            }
        }

        return content;
    }

    /**
     * col is parsed before the try, so a non-numeric column throws to the caller instead of
     * returning null. rpid is bound as a string.
     */
    public Object getRateItems(String NspPath, String ObjectID, String col, String rpid)
    {
        log.debug("Getting rate items for rate plan header: " + ObjectID);
        IDataSource db = null;
        Object content = null;
        int column = Integer.parseInt(col);
        try
        {
            db = BillingManager.getBillingDB("");
            content = db.executeQuery(GET_RATE_ITEM_SQL, rpid, Integer.valueOf(column),
                    Integer.valueOf(13),
                    Integer.valueOf(14),
                    Integer.valueOf(1));
            db.commit();
        }
        catch (Exception ex)
        {
            log.error("CSRV0090", ex);
            if (db != null)
            {
                db.rollback();
            }
        }

        return content;
    }

    /**
     * Content is the currency record when present, an empty Vector, the active SLA instances when
     * SLA is installed, and last the configuration-status flag, which is added even when an
     * earlier step fails.
     */
    public Object getSLAAdjustmentPage(String NspPath, String ObjectID)
    {
        Vector<Object> content = new Vector<Object>();
        try
        {
            // add currency symbols
            log.debug("Getting sla objects for adding a sla adjustment.");
            addCurrency(content, ObjectID);
            content.addElement(new Vector<Object>());

            if (BillingManager.isSLAInstalled())
            {
                log.debug("Getting SLA packages...");

                // The SLA list is scoped by the caller's own tenant, while the currency record
                // uses the tenant given by ObjectID.
                Tenant tenantObj = getTenantObj();
                CommonDB db = CommonDB.getDB();

                String query = "status=1";
                String catDomain = useCatalogDomainForSLA() ? myCatalogDomain(tenantObj, false)
                        : null;

                if (catDomain != null && catDomain.length() > 0)
                {
                    query = "tenant_id = '" + catDomain + "' and " + query;
                }
                content.addElement(db.executeQuery("select * from usm_sla_instance where " + query));
            }
            else
            {
                log.debug("Cannot get SLA packages because SLA is not installed...");
            }
        }
        catch (Exception ex)
        {
            log.error("CADJ0058", ex);
        }

        // add Oblicore status
        DBObject dbo = new DBObject("oblicoreStatus");
        dbo.put("flag", CConfiguration.isOblicoreConfigurationCorrect());
        content.addElement(dbo);
        return content;
    }

    /**
     * Replaces every non-overlapping occurrence of s1 with s2, scanning left to right. For
     * example, replacing "$unit$" with "ms" in "5 $unit$ max" gives "5 ms max". Any text after the
     * last match is appended at the end.
     */
    private String textReplace(String src, String s1, String s2)
    {
        StringBuffer s = new StringBuffer();
        int n, k, len = s1.length();
        for (n = 0; (k = src.indexOf(s1, n)) >= 0; n = k + len)
        {
            s.append(src.substring(n, k));
            s.append(s2);
        }
        if (n < src.length())
        {
            s.append(src.substring(n, src.length()));
        }

        return s.toString();
    }

    /**
     * For each SLO instance of the package, looks up its template's comments and fills in
     * $threshold$ and $unit$ from the instance's violation threshold and unit. It returns one
     * "slo" record per SLO with its id and text. If SLA is not installed, or a failure occurs, the
     * records built so far are returned.
     */
    public Object getSLOList(String NspPath, String ObjectID, String slaPackageID)
    {
        Vector<Object> content = new Vector<Object>();
        try
        {
            log.debug("Getting SLO List for package: " + slaPackageID);
            if (BillingManager.isSLAInstalled())
            {
                log.trace("Getting SLO List...");
                CommonDB db = CommonDB.getDB();
                StringBuffer sql = new StringBuffer("select slo.*");
                sql.append(" from usm_slo_instance slo, usm_sla_instance sla");
                sql.append(" where slo.sla_instance_id = sla.sla_instance_id");
                // The package id is parsed as a long before it is appended, so a non-numeric id
                // throws into the catch and the list comes back empty.
                sql.append(" and sla.sla_instance_id = ").append(Long.parseLong(slaPackageID));

                Iterator<?> iter = db.executeQuery(sql.toString());
                SLOInstance objSLO = null;
                while (iter.hasNext())
                {
                    objSLO = (SLOInstance) iter.next();

                    // process sloRule
                    double threshold = objSLO.getViolationThreshold();
                    String unit = objSLO.getString("unit");
                    if (unit == null)
                    {
                        unit = "";
                    }
                    int sloRuleID = objSLO.getSLOInstanceID();

                    // use sloRuleID to get description
                    StringBuffer sqlslo = new StringBuffer(
                            "select t.* from usm_slo_instance i, usm_slo_template t");
                    sqlslo.append(" where i.slo_instance_id = ").append(Integer.toString(sloRuleID));
                    sqlslo.append(" and i.slo_template_id = t.slo_template_id");
                    DBObject objRule = null;
                    Iterator<?> sloItr = db.executeQuery(sqlslo.toString());
                    // If several template rows come back, the last one is used.
                    while (sloItr.hasNext())
                    {
                        objRule = (DBObject) sloItr.next();
                    }
                    String desc = objRule.getString("comments");

                    // replace $threshold$ & $unit$ values
                    desc = textReplace(desc, "$threshold$", Double.toString(threshold));
                    desc = textReplace(desc, "$unit$", unit);

                    DBObject nc = new DBObject("slo");
                    nc.put("sloid", sloRuleID);
                    nc.put("desc", desc);
                    content.addElement(nc);
                }
                iter = null;
            }
            else
            {
                log.debug("Cannot get SLO List because SLA is not installed...");
            }

        }
        catch (Exception ex)
        {
            log.error("CADJ0058", ex);
        }
        return content;
    }

    // --------------------------------------------------------------------
    // settlement methods
    // --------------------------------------------------------------------
    public Object searchSettlement(String NspPath, String ObjectID, String searchName,
            String bucketSize, String bucketNo, String totalBuckets, String searchType,
            String domain, String fromDate, String toDate, String settleType, String settleStatus)
            throws IncorrectDataException
    {
        // Builds its filter as literal SQL text rather than bound parameters. Quoted strings go
        // through escapeSql, dates through db.getQueryExpr, and type and status are appended after
        // parsing as integers. Content is the "iccount" paging summary and then the rows of the
        // bucket, with no currency or flag record; on failure it holds whatever was added before
        // the error.
        Vector<Object> content = new Vector<Object>();
        IDataSource db = null;
        try
        {
            log.trace("Searching settlements...");
            // The domain is resolved as in searchAdjustment, except that every tenant, service
            // provider or not, is filtered by domain here.
            StringBuffer sql = new StringBuffer("domain='");
            Tenant tenantObj = null;
            tenantObj = getTenantObj();
            if (tenantObj.isServiceProvider())
            {
                tenantObj = TenantHelper.getTenant(domain);
            }
            else
            {
                domain = tenantObj.getTenantID();
            }

            sql.append(escapeSql(domain)).append("'");
            if (searchName.length() > 0 && !searchName.equalsIgnoreCase("*")
                    && !searchName.equalsIgnoreCase("%"))
            {
                // Search type 0 matches settle_domain and type 1 matches settle_account. The name
                // is wrapped in quotes with no wildcards added.
                switch (Integer.parseInt(searchType))
                {
                    case 0:
                        sql.append(" and settle_domain like '").append(escapeSql(searchName)).append("'");
                        break;

                    case 1:
                        sql.append(" and settle_account like '").append(escapeSql(searchName)).append("'");
                        break;

                    default:
                        throw new IncorrectDataException("Invalid search type.");
                }
            }
            // The data source is fetched for the resolved domain before the date filters, because
            // they need it for getQueryExpr.
            db = BillingManager.getBillingDB(domain);
            if (fromDate.length() > 0)
            {
                // Both bounds are inclusive on recorded_date and are converted to GMT before being
                // rendered into the SQL.
                sql.append(" and recorded_date>=").append(db.getQueryExpr(parsewvDate(fromDate)));
            }

            if (toDate.length() > 0)
            {
                sql.append(" and recorded_date<=").append(db.getQueryExpr(parsewvDate(toDate)));
            }

            // A negative type or status means no filter. The string is appended only after
            // parseInt has accepted it.
            int type = Integer.parseInt(settleType);
            if (type >= 0)
            {
                sql.append(" and type=").append(settleType);
            }

            int status = Integer.parseInt(settleStatus);
            if (status >= 0)
            {
                sql.append(" and status=").append(settleStatus);
            }

            Vector<Object> settleCol = new Vector<Object>();

            Iterator<?> i = db.queryObjects("usm_settlement", sql.toString());
            int nBucketSize = Integer.parseInt(bucketSize);
            int nBucketNo = Integer.parseInt(bucketNo);

            // Paging and bucket counts follow the same 1-based rules and rounding as
            // searchAdjustment.
            int startNum = (nBucketSize * nBucketNo) - nBucketSize;
            int endNum = ((nBucketSize) * (nBucketNo)) - 1;
            int count = 0;

            while (i.hasNext())
            {
                if (count >= startNum && count <= endNum)
                {
                    settleCol.addElement(i.next());
                }
                else
                {
                    i.next();
                }
                count++;
            }

            int nBuckets = 0;
            if (nBucketSize > 0)
            {
                if (count % nBucketSize == 0)
                {
                    nBuckets = count / nBucketSize;
                }
                else
                {
                    nBuckets = (count / nBucketSize) + 1;
                }
            }
            if (nBuckets == 0)
            {
                nBuckets = 1;
            }
            if (endNum >= count)
            {
                endNum = count - 1;
            }

            DBObject nc = new DBObject("iccount");
            nc.put("searchstring", searchName);
            nc.put("type", searchType);
            nc.put("domainid", domain);
            nc.put("domainname", tenantObj.getTenantName());
            nc.put("fromdate", fromDate);
            nc.put("todate", toDate);
            nc.put("settlementtype", settleType);
            nc.put("settlementstatus", settleStatus);
            nc.put("bucketsize", bucketSize);
            nc.put("bucketno", bucketNo);
            nc.put("startcount", startNum + 1);
            nc.put("endcount", endNum + 1);
            nc.put("totalcount", count);
            nc.put("totalbuckets", nBuckets);
            content.addElement(nc);
            content.addElement(settleCol);

            db.commit();
        }
        catch (Exception ex)
        {
            log.error("CADJ0071", ex);
            if (db != null)
            {
                db.rollback();
            }
        }

        return content;
    }

    public Object getSettlement(String NspPath, String ObjectID)
    {
        // Content is an "ictenant" record for the settlement's domain, an "icaccount" record using
        // the account's name as its label, then the Settlement itself. On failure the records
        // added so far are returned after rollback.
        Vector<Object> content = new Vector<Object>();
        IDataSource db = null;
        try
        {
            log.trace("Getting settlement...");
            db = BillingManager.getBillingDB("");
            Settlement settle = (Settlement) db.getObject("usm_settlement", ObjectID);
            // The billing transaction is committed straight after loading. The tenant and account
            // lookups that follow use TenantHelper and Account, not this data source.
            db.commit();
            String domain = settle.getDomain();
            Tenant tenant = TenantHelper.getTenant(domain);
            String tenantName = tenant.getTenantName();
            DBObject nc = new DBObject("ictenant");

            nc.put("ictenantid", domain);
            nc.put("ictenantname", tenantName);
            content.addElement(nc);

            String accountNo = settle.getAccountNo();
            Account account = Account.getAccount(accountNo);
            String accountLabel = account.getName();
            nc = new DBObject("icaccount");
            nc.put("icaccountid", accountNo);
            nc.put("icaccountlabel", accountLabel);
            content.addElement(nc);
            content.add(settle);
        }
        catch (Exception ex)
        {
            log.error("CADJ0073", ex);
            if (db != null)
            {
                db.rollback();
            }
        }

        return content;
    }

    public Object editSettlement(String NspPath, String ObjectID, String settledAmount)
    {
        // Only the amount settled is changed. On success the freshly read getSettlement content is
        // returned, and on failure an empty Vector. A malformed amount fails in the Currency
        // constructor before anything is saved.
        Vector<Object> content = new Vector<Object>();
        IDataSource db = null;
        try
        {
            log.trace("Editing settlement...");
            db = BillingManager.getBillingDB("");
            Settlement settle = (Settlement) db.getObject("usm_settlement", ObjectID);

            Currency settledAmountC = new Currency(settledAmount);
            settle.setAmountSettledC(settledAmountC);
            db.save(settle);
            db.commit();

            return getSettlement(NspPath, ObjectID);
        }
        catch (Exception ex)
        {
            log.error("CADJ0075", ex);
            if (db != null)
            {
                db.rollback();
            }
        }

        return content;
    }
    
    
    /*
        Returns the offerings (optionally limited to a domain and to available ones)
        whose included rate plans contain an active rate definition of item type 5.
    */
       public static Iterator<?> queryOblicoreContractOfferings(String serviceDefId, String domain,
               boolean bAvailableOnly)
       {
           log.trace("inside queryOblicoreContractOfferings");
           Iterator<?> content = null;
           List<Object> subs = new ArrayList<Object>();
           StringBuilder sql = new StringBuilder();
           // distinct keeps each offering once even when several included definitions match. An
           // offering also matches through its top_base_offering, unless that is -1.
           sql.append(" select distinct offering.offering_id,offering.offering_name from usm_offering offering,")
                   .append(" usm_offering_ratedef_inclusion offering_ratedef, usm_rate_definition rate_definition ")
                   .append(" where rate_definition.status = 1 and rate_definition.item_type = 5 and rate_definition.rate_plan_id = offering_ratedef.rate_plan_id ")
                   .append(" and offering_ratedef.child_id = rate_definition.item_id  ")
                   .append(" and (offering_ratedef.parent_id = offering.offering_id  or (offering_ratedef.parent_id = offering.top_base_offering ")
                   .append(" and offering.top_base_offering != -1)) ");
           // A null domain searches all domains.
           if (domain != null)
           {
               sql.append(" AND offering.domain=?");
               subs.add(domain);
           }
           // Available here means offering status 1 or 6.
           if (bAvailableOnly)
           {
               sql.append(" AND offering.status in (?,?)");
               subs.add(Integer.valueOf(1));
               subs.add(Integer.valueOf(6));
           }
           sql.append(" order by offering_name");
           if (log.isTraceEnabled())
           {
               log.trace("Query :~" + sql);
           }

           // Any query failure is logged and null is returned, and getOblicoreContractOfferings
           // passes that null on to its caller.
           try
           {
               CommonDB db = CommonDB.getDB();
               content = db.executeQuery(sql.toString(), subs);
           }
           catch (Exception e)
           {
               log.error("Error in executing query : " + e);
           }
           log.trace("exiting queryOblicoreContractOfferings");
           return content;
       }
       
}
