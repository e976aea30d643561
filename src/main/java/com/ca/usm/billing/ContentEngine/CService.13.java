package com.ca.usm.billing.ContentEngine;

import com.ca.usm.billing.AccountManager.BillingAccount;
import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.ServiceManager.Notes;
import com.ca.usm.billing.ServiceManager.Offerings;
import com.ca.usm.billing.ServiceManager.RateItem;
import com.ca.usm.billing.ServiceManager.RatePlan;
import com.ca.usm.common.CommonException;
import com.ca.usm.common.Configuration;
import com.ca.usm.common.ConfigurationObject;
import com.ca.usm.common.Constants;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.catalog.service.LocalizationSQLQueries;
import com.ca.usm.domain.catalog.service.ServiceOptionElementHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.integration.itam.ITAMIntegrationManager;
import com.ca.usm.oblicore.Contract;
import com.ca.usm.oblicore.openapi.framework.Oblicore;
import com.ca.usm.oblicore.openapi.framework.ServiceComponent;
import com.ca.usm.oblicore.openapi.framework.ServiceDefinitionMetric;
import com.ca.usm.util.DateTime;
import com.ca.usm.util.Util;
import com.ca.usm.webservices.OblicoreWebserviceManager;
import java.io.InvalidObjectException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

public class CService extends BillingContentPlugin {

    private static final Log log = LogFactory.getLog(CService.class);

    // contract ID -> metrics of that contract, filled on first request
    private static Map<String, List<ServiceDefinitionMetric>> metricsMap = new HashMap<>();
    
    /**
     * This method saves a note, a new one when ObjectID is empty
     * 
     * @param NspPath
     * @param ObjectID
     * @param accountLabel
     * @param offeringID
     * @param itemID
     * @param sdID
     * @param text -- the note text
     * @return 0=failed, 1=ok
     */
    public Object saveItemNotes(String NspPath, String ObjectID, String accountLabel,
                                String offeringID, String itemID, String sdID, String text) {
        Vector content = new Vector();
        IDataSource db = null;
        try {
            db = BillingManager.getBillingDB("");
            Notes n;
            // An empty ObjectID creates a note, and any other value loads the existing one to
            // overwrite. A null ObjectID, or a non-numeric offering, item or SD ID, ends in the
            // catch and returns 0.
            if (ObjectID.length() == 0)
                n = new Notes();
            else
                n = (Notes) db.getObject("usm_note", ObjectID);

            // Single quotes are doubled so the label stays a literal in the SQL. If several
            // accounts share the label, only the first returned is used.
            Iterator i = db.queryObjects("usm_billing_account", "account_label='"+String.valueOf(accountLabel).replace("'", "''")+"'");
            if (!i.hasNext())
                throw new InvalidObjectException("Account label not found: " + accountLabel);

            BillingAccount ba = (BillingAccount) i.next();
            n.setDomain(ba.getDomain());
            // The three type/ref slots are fixed: the offering ID goes in ref1, the item ID in
            // ref2 and the SD ID in ref3.
            n.setSourceType(3);
            n.setSourceID(-1);
            n.setAccountLabel(accountLabel);
            n.setType1(0);
            n.setRef1(Integer.parseInt(offeringID));
            n.setType2(2);
            n.setRef2(Integer.parseInt(itemID));
            n.setType3(3);
            n.setRef3(Integer.parseInt(sdID));
            n.setCreatedDate(DateTime.getTodayAsGMT());
            n.setNoteText(text);
            // The first commit ends the work left open by the reads above. The rollback in the
            // catch then has only the save to undo.
            db.commit();
            db.save(n);
            db.commit();
            // The caller always gets a one-element Vector, 1 on success and 0 after any failure.
            // Exceptions are logged, not thrown.
            content.addElement(Integer.valueOf(1));
        } catch (Exception ex) {
            log.error("CSRV0000", ex);
            if (db != null)
                db.rollback();
            content.addElement(Integer.valueOf(0));
        }
        return content;
    }

    /**
     * This method retrives the rates of all active, held or contract-state subscription(s) of an account.
     *
     *  @param tenantID Tenant ID
     *  @param accountNo account number
     *
     *  @return one entry of subscription rates per subscribed offering and date
     */
    public Object getSubscriptionsListForDataEntry(String NspPath, String ObjectID, String tenantID, String accountNo) {
        Vector content = new Vector();
        IDataSource db = null;
        try {
            Tenant tenantObj = TenantHelper.getTenant(tenantID);
            String domain = myCatalogDomain(tenantObj, true);
            db = BillingManager.getBillingDB(domain);
            StringBuffer sql = new StringBuffer();
            // DISTINCT gives one row per offering and subscribed-date pair, so several detail rows
            // of one subscription yield a single rates entry.
            sql.append("select distinct offering_id, subscribed_date from ");
            sql.append("usm_subscription_detail").append(" where");
            sql.append(" account_no='").append(String.valueOf(accountNo).replace("'", "''")).append("'");
            // BETWEEN includes both ends, so statuses 10001 and 19999 match, along with 2 and 6.
            sql.append(" and ( status in (").append(2).append(",").append(6).append(")");
            sql.append(" or status between ").append(10001).append(" and ").append(19999).append(" )");
            Iterator i = db.executeQuery(sql.toString());
            while (i.hasNext()) {
                DBObject obj = (DBObject) i.next();
                String offeringID = ((Integer) obj.get("offering_id")).toString();
                // The date is shown in the request time zone, in the same pattern parsewvDate
                // reads back.
                String subscribedDate = CADate.convert((Date) obj.get("subscribed_date"), getTimeZone()).toString("MM/dd/yyyy HH:mm:ss");
                //Note -- the offering ID is passed where the subscription ID is expected;
                //subscriptions are told apart by their subscribed date
                content.addElement(getSubscriptionRates(NspPath, offeringID, accountNo, subscribedDate));
            }
            // On a failure part way through, the entries already added are still returned after
            // the rollback.
            db.commit();
        } catch (Exception ex) {
            log.error("CSRV0169", ex);
            if (db != null)
                db.rollback();
        }
        return (content);
    }


    /**
     * This method gets data from multiple accounts, in this case it will return all the subscriptions
     * that belongs to a subscriber.
     * 
     *  @param tenantID Tenant ID
     *  @param accountNo subscriber account no
     * 
     *  @return
     */
    public Object getGenericContentHeader(String NspPath, String ObjectID, String tenantID, String accountNo) {
        return getGenericContentHeader(NspPath, ObjectID, tenantID, accountNo, "true");
    }


    /**
     * This method gets data from multiple accounts, in this case it will return all the subscriptions
     * that belongs to a subscriber.
     * 
     *  @param tenantID Tenant ID
     *  @param accountNo subscriber account no
     *  @param listAccounts true = return account ids, false=do not
     * 
     *  @return
     */
    public Object getGenericContentHeader(String NspPath, String ObjectID, String tenantID, String accountNo,
        String listAccounts) {
        Vector content = new Vector();
        IDataSource db = null;
        try {
            ContentHelper ch = new ContentHelper(getContext());
            db = BillingManager.getBillingDB(tenantID);
            // Any value other than "true", in any case, selects addContentHeader1. A null value
            // ends in the catch with an empty result.
            if (listAccounts.equalsIgnoreCase("true"))
                ch.addContentHeader(db, content, tenantID, accountNo);
            else
                ch.addContentHeader1(db, content, tenantID, accountNo);
            //
            // Determine the default subscription and order pages,
            // looking at the parent tenant first
            //
            BillingConfig bc = new BillingConfig();
            BillingConfigObject bco = null;
            DBObject cfg = new DBObject("usm_configuration");
            // cfg is added before it is filled and is filled in place. A failure after this point
            // returns it partly filled.
            content.addElement(cfg);
            Tenant tenantObj = TenantHelper.getTenant(tenantID);
            String pTenantID = tenantObj.getParentTenantID();
            // The parent tenant's setting wins, and the tenant's own value is read only when the
            // parent has none or there is no parent.
            if (pTenantID != null)
                bco = bc.getBillingConfigObject(pTenantID, "subscription", "default_subscription_page");
            if (bco == null)
                bco = bc.getBillingConfigObject(tenantID, "subscription", "default_subscription_page");
            if (bco != null)
                cfg.put(bco.getName(), bco.getValue());
            // This is reset so a subscription-page value found above is not taken as the order
            // page.
            bco = null;
            if (pTenantID != null)
                bco = bc.getBillingConfigObject(pTenantID, "request", "default_order_page");
            if (bco == null)
                bco = bc.getBillingConfigObject(tenantID, "request", "default_order_page");
            if (bco != null)
                cfg.put(bco.getName(), bco.getValue());
            db.commit();
        } catch (Exception ex) {
            log.error("CSRV0017", ex);
            if (db != null)
                db.rollback();
        }
        return (content);
    }

    /**
     * wvDate does not support timezone.  This method does the magic of converting the date provided
     * to a wvDate.  Date should be passed in the format 'MM/dd/yyyy HH:mm:ss', or "MM/dd/yyyy" where the
     * time component will be assumed to be 00:00:00 (midnight)
     *
     * @param strDate formated date or null
     */
    private Date parsewvDate(String strDate) throws Exception {
        //
        // This method will use the default time zone set 
        //
        return parsewvDate(strDate, getTimeZone());
    }
    private static Date parsewvDate(String strDate, TimeZone tz) throws Exception {
        //
        // This method expect a time zone to be passed in
        // Date string is assumed to be in the timezone passed in
        //
        Date returnVal = null;
        // Null or empty input returns null rather than throwing.
        if (strDate != null && strDate.length() != 0) {
            // Anything of 11 characters or fewer is taken as date-only. A 10-character
            // "MM/dd/yyyy" value gets " 00:00:00" appended, so it means midnight in tz before the
            // conversion to GMT.
            if (strDate.length() <= 11)
                strDate = strDate + " 00:00:00";
            CADate dt = new CADate(strDate, "MM/dd/yyyy HH:mm:ss", tz);
            returnVal = dt.toGMT().toWvDate();
        }
        return returnVal;
    }

    private Offerings getOffering(IDataSource db, String ID) throws Exception {
        // The ID must parse as an int, and a missing offering is reported with its ID in the
        // message.
        Offerings offering = (Offerings) db.getObject("usm_offering", Integer.parseInt(ID));
        if (offering == null)
            throw new Exception("Offering not found: " + ID);
        return offering;
    }

    private RatePlan getRatePlan(IDataSource db, String ID) throws Exception {
        return getRatePlan(db, ID, false);
    }

    /**
     * This method returns a RatePlan object based on the rate plan ID passed in
     *
     * @param db Datasource
     * @param String ID RatePlan ID
     * @param boolean fetchL10n whether or not to fetch localized strings for itemName & itemText
     * @return RatePlan object
     * @throws Exception
     */
    private RatePlan getRatePlan(IDataSource db, String ID, boolean fetchL10n) throws Exception {
        LocalizationSQLQueries l10nQueries = new LocalizationSQLQueries(db, fetchL10n);

        // we need to build our own query since the joins will be different when
        // fetching the localized strings
        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append(l10nQueries.getL10nSogFields())
            .append(" FROM ")
            .append(l10nQueries.getL10nSogJoin())
            .append(" WHERE rate_plan_id=?");

        Iterator<?> itr = null;
        List<Object> params = new ArrayList<Object>();
        params.addAll(l10nQueries.getL10nParams(Util.getRequestUser()));
        // The localisation parameters are added first because their placeholders sit in the field
        // list and join, before "rate_plan_id=?" in the SQL text. Keep this order if the query
        // changes.
        params.add(Integer.parseInt(ID));
        itr = db.executeQuery("usm_rate_plan", sql.toString(), params);

        // just get the next one in the iterator (there should only be one, and it
        // should have the appropriate values already populated)
        RatePlan rp = (RatePlan) itr.next();

        // This only catches a null row. The ID must parse as an int, otherwise
        // NumberFormatException comes out of parseInt.
        if (rp == null)
            throw new Exception("Rate plan not found: " + ID);

        return rp;
    }

    private boolean isUseSP(Tenant tenantObj) {
        // A service-provider tenant always uses the SP catalog, and other tenants follow the
        // system setting.
        if (tenantObj.isServiceProvider())
            return true;
        BillingConfig bc = new BillingConfig();
        return bc.useSpCatalog();
    }

    private boolean useCatalogDomainForSLA() {
        try {
            BillingConfig bc = new BillingConfig();
            BillingConfigObject bco = bc.getBillingConfigObject(getSPDomain(), "system", "use_domain_for_sla");
            // A missing setting or any error while reading it counts as false.
            if (bco != null && bco.getValueAsBoolean())
                return true;
            else
                return false;
        } catch (Exception ex) {
            return false;
        }
    }

    private DBObject getTenantInfo2(String tag, Tenant tenant, String domain) throws Exception {
        // passthru is always 0 here, and ictenantid takes the domain passed in rather than an ID
        // read from the tenant.
        DBObject obj = new DBObject(tag);
        obj.put("ictenantid", domain);
        obj.put("ictenantname", tenant.getTenantName());
        obj.put("icdomaintype", tenant.getDomainType());
        obj.put("passthru", 0);
        return obj;
    }

    public static Hashtable<String, Object> addServiceDeskInfo(Hashtable info) {
        Configuration config = new Configuration();
        ConfigurationObject co = config.getConfigurationObject("USV",
                "INSTALLED_DEFAULT", "servicedesk",
                "hostname");
        // The same table passed in is filled and returned.
        info.put("sd_host_name", co.getValue());
        co = config.getConfigurationObject("USV",
                "INSTALLED_DEFAULT", "servicedesk",
                "portno");
        info.put("sd_port", co.getValue());
        co = config.getConfigurationObject("USV",
                "INSTALLED_DEFAULT", "servicedesk",
                "enablehttps");
        // Only the exact value "0" gives http. Any other value gives https.
        if (co.getValue().equalsIgnoreCase("0"))
            info.put("sd_protocol", "http");
        else
            info.put("sd_protocol", "https");

        return (info);
    }

    /**
     * db is not used. This overload gives the same result as the one-argument form.
     */
    public static Hashtable<String, Object> addServiceDeskInfo(IDataSource db, Hashtable<String, Object> info) {
        return addServiceDeskInfo(info);
    }

    /**
     * get one or more asset mode uuids for a rate item
     *
     * <pre><code>
     *  INPUT PARAMS
     * rateItemID &lt;rate item ID>
     *  RESPONSE PARAMS (value array)
     *  - entry (hashtable)
     *      Content-type _NAMES (vector)
     *  INFO (hash table) that will contain key:<value>
     *  key = uapm_install_url , Value = jnpl address to launch UAPM installer
     *  key = uapm_ws_getObj_url ,   Value = URL address to UAPM token web service e.g. fetch_object_information.do
     *  key = logged_in_user_token  , value = auth token for the currently logged in user
     * </pre></code>
     *
     * @param NspPath
     * @param ObjectID
     * @param rateItemID rate item ID
     * @return
     * @throws java.lang.Exception
     */
    public Object getUAPMModelUUIDs(String NspPath,
            String ObjectID, String rateItemID) throws Exception {
        log.trace("Get Asset Model UUIDs for rate item ID:" + rateItemID);
        Vector content = new Vector();
        Hashtable info = new Hashtable();
        // The empty key carries the entry's tag, as in the other tables built here.
        info.put("", "INFO");
        info.put("uapm_install_url", ITAMIntegrationManager.getITAMWebServerBaseURL());
        info.put("uapm_ws_getObj_url", ITAMIntegrationManager.getITAMWebserviceGetObectInformationURL());

        //get the current rate item
        try {
            RateItem riObj = ServiceOptionElementHelper.getRateItem(rateItemID);
            Hashtable currentRateItemHT = new Hashtable();
            currentRateItemHT.put("id", Integer.valueOf(rateItemID));
            currentRateItemHT.put("description", riObj.getItemText());
            info.put("SELECTED_RATE_ITEM", currentRateItemHT);
            //get the existing assigned asset model uuids for this rate item
            content.addElement(riObj.getAssetModelUUIDs());
        } catch (Exception ex) {
            log.error("CREQ0015", ex);
        }
        // The privileged-user token is tried first, and the logged-in user's own token only when
        // that is empty.
        String itamToken = ITAMIntegrationManager.getITAMAuthTokenForPrivilegedUser();
        if (Util.isEmpty(itamToken)) {
            itamToken = ITAMIntegrationManager.getITAMAuthToken(getUserObj());
        }
        // Only ITAM major version 11 gets the raw token. Every other version gets it URL-encoded
        // as UTF-8.
        if (ITAMIntegrationManager.getITAMMajorVersion() == 11) {
            info.put("logged_in_user_token", itamToken);
        } else {
            info.put("logged_in_user_token", URLEncoder.encode(itamToken,"UTF-8"));
        }
        content.addElement(info);
        return (content);
    }

    /**
     * Assigns a list of Asset Model UUIDs to a rate item
     * @param NspPath
     * @param ObjectID
     * @param rateItemID
     * @param listOfAssetModelUUID
     * @return
     * @throws Exception
     */
    public Object assignUAPMModel(String NspPath,
            String ObjectID,
            String rateItemID, 
            String listOfAssetModelUUID) throws Exception {
        log.trace("Assign asset model UUIDs:" + listOfAssetModelUUID + ", for rate item:" + rateItemID);
        IDataSource db = null;
        Vector content = new Vector();
        Hashtable info = new Hashtable();
        info.put("", "INFO");
        // result starts at 1 and is set to 0 in either catch. A CommonException reports its own
        // code, while any other exception rolls back and reports code 0.
        info.put("result", Constants.INTEGER_ONE);
        try {
            RateItem riObj = ServiceOptionElementHelper.getRateItem(rateItemID);
            Hashtable currentRateItemHT = new Hashtable();
            currentRateItemHT.put("id", Integer.valueOf(rateItemID));
            currentRateItemHT.put("description", riObj.getItemText());
            info.put("CURRENT_RATE_ITEM", currentRateItemHT);

            Vector vAssetModelUUID = Util.getArgs(listOfAssetModelUUID);
            db = BillingManager.getBillingDB();
            riObj.assignAssetModelUUIDs(getUserObj(), vAssetModelUUID);
            db.commit();
        } catch (CommonException commonEx) {
            log.error(commonEx.getMessage());
            info.put("result", Constants.INTEGER_ZERO);
            info.put("error_code", commonEx.getExceptionCode());
        } catch (Exception ex) {
            log.error("CSRV0210",ex);
            if (db != null)
                db.rollback();
            info.put("result", Constants.INTEGER_ZERO);
            info.put("error_code", Constants.INTEGER_ZERO);
        }
        content.addElement(info);
        return (content);
    }

    /**
     * Unassign selected Asset Model UUIDs from a rate item.
     * 
     * @param NspPath
     * @param ObjectID
     * @param rateItemID
     * @param listOfAssetModelUUID
     * @return
     * @throws Exception
     */
    public Object unassignUAPMModel(String NspPath,
            String ObjectID, String rateItemID, String listOfAssetModelUUID) throws Exception {
        log.trace("Unssign asset model UUIDs:" + listOfAssetModelUUID + ", for rate item:" + rateItemID);
        IDataSource db = null;
        Vector content = new Vector();
        Hashtable info = new Hashtable();
        info.put("", "INFO");
        info.put("result", Constants.INTEGER_ONE);
        try {
            RateItem riObj = ServiceOptionElementHelper.getRateItem(rateItemID);
            Hashtable currentRateItemHT = new Hashtable();
            currentRateItemHT.put("id", Integer.valueOf(rateItemID));
            currentRateItemHT.put("description", riObj.getItemText());
            info.put("CURRENT_RATE_ITEM", currentRateItemHT);

            Vector vAssetModelUUID = Util.getArgs(listOfAssetModelUUID);
            db = BillingManager.getBillingDB();
            riObj.unassignAssetModelUUIDs(vAssetModelUUID);
            db.commit();
        } catch (CommonException commonEx) {
            log.error(commonEx.getMessage());
            info.put("result", Constants.INTEGER_ZERO);
            info.put("error_code", commonEx.getExceptionCode());

        } catch (Exception ex) {
            log.error("CSRV0211",ex);
            if (db != null)
                db.rollback();
            info.put("result", Constants.INTEGER_ZERO);
            info.put("error_code", Constants.INTEGER_ZERO);
        }
        content.addElement(info);
        return (content);
    }
    
    /**
     * Get system default.
     * @param NspPath
     * @param ObjectID ignored
     * @return Vector<Object> Hashtable of default values.
     */
    public Vector<Object> getSystemDefaults(String NspPath, String ObjectID) {
    	// The defaults table is wrapped as the single element of the returned Vector.
    	Hashtable ht = getSystemDefaults();
    	Vector<Object> v = new Vector<Object>();
    	v.add(ht);
		return v;
    }
    
    /**
     * Return system defaults, these are default value provided by the system.
     * These are values needed at the UI level to be consistent with the values that the
     * server side is expecting.
     * 
     * @return
     */
    public Hashtable<String,Object> getSystemDefaults() {
        Hashtable<String,Object> ht = new Hashtable<String,Object>();
        // The empty key tags this table as system_defaults for the caller.
        ht.put("", "system_defaults");
        
        //system time is reported in GMT, one second ahead
        TimeZone tz = CADate.GMT;
        CADate dt = new CADate(tz);
        dt.add(Calendar.SECOND, 1);
        ht.put("system_time", dt.toString("MM/dd/yyyy HH:mm:ss z"));
        ht.put("time_zone_id", tz.getID());
        ht.put("time_zone_code", CADate.timezoneToCode(tz));
        ht.put("time_zone_name", tz.getDisplayName());
        //today's date at midnight in the request user's time zone,
        //for date-only fields in the UI
        CADate currentSystemTime = new CADate(getTimeZone());
        currentSystemTime.setTimeOfDay(0, 0, 0);
        // This stores the CADate object itself, not a formatted string.
        ht.put("logged_in_user_todays_date", currentSystemTime);
        return ht;
    }

    /**
     * Get ITAM Token (for AuthToken)
     *
     * <pre><code>
     *  INPUT PARAMS
     *   NONE
     *  RESPONSE PARAMS (value array)
     *  - entry (hashtable)
     *      Content-type _NAMES (vector)
     *  INFO (hash table) that will contain key:<value>
     *  key = logged_in_user_token  , value = auth token for the currently logged in user
     * </pre></code>
     *
     * @param NspPath
     * @return
     * @throws java.lang.Exception
     */
    public Object getUAPMModelToken(String NspPath, String ObjectID) throws Exception {
        log.trace("Get Asset Model Token.");
        Vector content = new Vector();
        Hashtable info = new Hashtable();
        info.put("", "INFO");

        //get ITAM token for currently logged in user
        //use privileged user to get web services token first
        String itamToken = ITAMIntegrationManager.getITAMAuthTokenForPrivilegedUser();
        if (Util.isEmpty(itamToken)) {
            itamToken = ITAMIntegrationManager.getITAMAuthToken(getUserObj());
        }
        if (ITAMIntegrationManager.getITAMMajorVersion() == 11) {
            info.put("logged_in_user_token", itamToken);
        } else {
            info.put("logged_in_user_token", URLEncoder.encode(itamToken,"UTF-8"));
        }
        content.addElement(info);
        return (content);
    }

    /*
     * Gets the list of all Oblicore Contracts which are in effective status 
     * and returns it to the client. This list is used in the UI for listing
     * all the contracts.
     * @param NSPPath
     * @param ObjectID
     * @return
     */
    public Object getOblicoreContracts( String NspPath, String ObjectID) {
        log.trace("START: Getting Oblicore Contracts...");

        List<IDataObject> retList = new ArrayList<IDataObject>();
        try {
            OblicoreWebserviceManager web = new OblicoreWebserviceManager();
            log.trace("Got the oblicore web service manager object " + web);

            List<Contract> listOfContracts = web.getCommittedContracts();
            log.trace("Got the committed contracts with the list size as :" + listOfContracts.size());
            for (Contract contract : listOfContracts) {
            	// Statuses are compared ignoring case, and only effective contracts are kept from
            	// the committed list.
            	String oblicoreContractStatus = "EFFECTIVE";
                if (contract.getStatus().equalsIgnoreCase(oblicoreContractStatus)) {
                    IDataObject data = new DBObject("oblicore_contract");
                    data.put("contract_id", contract.getID());
                    data.put("contract_name", contract.getName());
                    retList.add(data);
                }
            }
        } catch (Exception e) {
            log.error("Exception raised in getOblicoreContracts() method", e);
        }
		log.trace("END: Before returning from getting Oblicore Contracts with the size "+ retList.size());

        // Unlike the Vector-returning methods, this returns an Iterator. After a failure it holds
        // whatever was collected before it, or nothing.
        return retList.iterator();
    }

    /*
     * Gets the Service Components of an Oblicore Contract.
     * @param NSPPath
     * @param ObjectID
     * @param contractId
     * @return
     */
    public Object getServiceComponents( String NspPath, String ObjectID, String contractId) {
        log.trace("Getting Oblicore Contract's Service Components for the contract " + contractId);

        List<IDataObject> retList = new ArrayList<IDataObject>();
        try {
            Oblicore oblicore = new Oblicore();
            // A contract ID that is not a valid long is logged and gives an empty iterator.
            List<ServiceComponent> list = oblicore.getServiceComponentsForContract(Long.parseLong(contractId));
            log.trace("Got the service components list with the size " + list.size());
            for (ServiceComponent serviceComponent : list) {
                IDataObject data = new DBObject("text_3");
                data.put("service_component_id", serviceComponent.getId());
                data.put("service_component_name", serviceComponent.getName());
                retList.add(data);
            }
        } catch (Exception e) {
            log.error("Exception raised in getServiceComponents() method", e);
        }
        log.trace("END: Before returning from getting Oblicore Contract's service components with the size "
                + retList.size());

        return retList.iterator();
    }

    /*
     * Gets all the SLA Incentive Metrics in a SLA Contract and its respective
     * Service Component. This list is used in the UI for listing
     * all the SLA Incentive Metrics.
     * @param NSPPath
     * @param ObjectID
     * @param contractId
     * @param ServiceComponentId
     * @return
     */
    public Object getIncentiveMetricsForServiceComponentInContract( String NspPath, String ObjectID, String contractId, String ServiceComponentId) {
        log.trace("Getting Oblicore Contract's Service Component's  metrics for the contract " +contractId + ", "+ServiceComponentId);

        List<IDataObject> retList = new ArrayList<IDataObject>();
        // Metric lists are cached per contract ID for the life of the class and shared by every
        // caller; nothing here removes an entry. A fetch that throws stores nothing, so the next
        // call for that contract tries again.
        List<ServiceDefinitionMetric> list = metricsMap.get(String.valueOf(contractId));
        if (list == null) {
			try {
				Oblicore oblicore = new Oblicore();
				list = oblicore.getContractMetrics(Long.parseLong(contractId));
				metricsMap.put(contractId, list);
		        log.trace("Got the all the service component's metrics list with the size " + list.size());
			} catch (Exception e) {
				log.error("Exception raised in getServiceComponentMetricsInAContract() method", e);
			}
        }
        if (list != null) {
		for (ServiceDefinitionMetric serviceDefinition : list) {
            // ServiceComponentId is parsed once per metric and outside the try, so a non-numeric
            // value throws NumberFormatException to the caller. An empty cached list returns an
            // empty iterator without parsing it.
            if (serviceDefinition.getServiceComponentId()==(Long.parseLong(ServiceComponentId))) {
                // The match is exact and case-sensitive. "Incentive" goes to incentive_metric,
                // "Price Item" is left out, and every other type is listed as contractual_metric.
                if (serviceDefinition.getMetricType().equals("Incentive")) {
                    IDataObject data = new DBObject("incentive_metric");
                    data.put("incentive_metric_id", serviceDefinition.getId());
                    data.put("incentive_metric_name", serviceDefinition.getName());
                    retList.add(data);
			    } else if (!serviceDefinition.getMetricType().equals("Price Item")) {
                    IDataObject data = new DBObject("contractual_metric");
                    data.put("contractual_metric_id", serviceDefinition.getId());
                    data.put("contractual_metric_name", serviceDefinition.getName());
                    retList.add(data);
                }
            }
        }
        }
        log.trace("END: Before returning from getServiceComponentMetricsInAContract with the size "+ retList.size());

        return retList.iterator();
    }
    

}
