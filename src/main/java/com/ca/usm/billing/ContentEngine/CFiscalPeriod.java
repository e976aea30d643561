/*
 * Serves content-engine requests that list, save and delete fiscal periods. Each public method
 * opens the billing database for the requested domain and resolves, through getPlanDefDomain, the
 * domain whose plan definition applies. It then works on that domain's fiscal periods. The reply
 * is a Vector whose last element is an AdditionalInfo DBObject carrying domainid, domainname,
 * result and resultmsg. The resolved domain is cached per instance in m_planDefMap. On an
 * exception the transaction is rolled back and the info element is still appended.
 */
package com.ca.usm.billing.ContentEngine;

import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.Planning.FiscalPeriod;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * It is used to manage the operations of Fiscal Period
 */
public class CFiscalPeriod extends BillingContentPlugin {

    private static final Log log = LogFactory.getLog(CFiscalPeriod.class);

    /**
     * Maps a requested domain ID to the domain whose plan definition is used. Entries are never
     * removed, so a later change to the use_sp_costdef setting is picked up only by a new
     * instance.
     */
    private HashMap<String, String> m_planDefMap = new HashMap<String, String>();

    /**
     * Fills info in place and returns it. It sets domain ID and tenant name, and resets result to
     * 0 and resultmsg to empty; callers set result afterwards. A null domainID falls back to this
     * plugin's current tenant.
     */
    private DBObject createAdditionalInfo(DBObject info, String domainID) throws Exception {
        if (domainID == null) {
            Tenant tentObj = getTenantObj();

            domainID = tentObj.getTenantID();
        }


        Tenant tobj = TenantHelper.getTenant(domainID);

        String domainName = tobj.getTenantName();

        // Keeps domainname a string even when the tenant has no name.
        if (domainName == null) domainName = "";
        info.put("domainid", domainID);
        info.put("domainname", domainName);
        info.put("result", 0);
        info.put("resultmsg", "");
        return info;
    }

    /**
     * Resolution examples: an SP domain resolves to itself. A TE domain starts from its parent,
     * and any non-SP domain switches to BillingManager.getDomain() when use_sp_costdef is true. So
     * a TE whose parent has the flag false resolves to the parent.
     */
    private String getPlanDefDomain(IDataSource db, String domain) throws Exception {

        String planDefDomain = m_planDefMap.get(domain);
        if (planDefDomain == null) {
            // at the beginning, planDefDomain is same
            // as current domain
            planDefDomain = domain;

            // if current domain is TE and it has configuration
            // "Use service provider config" set
            // then we will always use service provider's plan definition
            // otherwise, we will use our own plan definition
            Tenant tObj = TenantHelper.getTenant(domain);
            String domainType = tObj.getDomainType();
            if (domainType.equalsIgnoreCase("TE")) {
                planDefDomain = tObj.getParentTenantID();
            }

            // we will only check if our current domain
            // is not SP, if current domain is SP
            // we will always use our own SP's plan definition
            if (!domainType.equalsIgnoreCase("SP")) {
                // get the planning configuration on the plan definition domain
                BillingConfig bc = new BillingConfig();
                // The flag is read on planDefDomain, which for a TE domain is already the parent,
                // not the TE itself.
                BillingConfigObject bcObj = bc.getBillingConfigObject(planDefDomain, "planning", "use_sp_costdef");
                if (bcObj.getValueAsBoolean(false)) {
                    // if we are using service provider configuration
                    // change the planDefDomain to service provider
                    planDefDomain = BillingManager.getDomain();
                }

                db.commit();
            }

            // save it to the map now
            m_planDefMap.put(domain, planDefDomain);
        }

        log.debug("using planDefDomain: " + planDefDomain);
        return planDefDomain;
    }


    /**
     * Returns every fiscal period of the resolved domain, each with an added is_used flag,
     * followed by info. result becomes 1 only if the whole query and commit succeed; otherwise it
     * stays at the 0 set by createAdditionalInfo.
     */
    public Object getFiscalPeriods(String NspPath, String ObjectID, String domain) {
        log.trace("Inside getFiscalPeriods...");
        Vector<Object> content = new Vector<Object>();
        IDataSource db = null;
        DBObject info = new DBObject("AdditionalInfo");

        try {
            db = BillingManager.getBillingDB(domain);

            // get the domain ID to be used (based on configuration)
            domain = getPlanDefDomain(db, domain);

            info = createAdditionalInfo(info, domain);
            Iterator<?> itr = FiscalPeriod.queryFiscalPeriods(db, domain);
            while (itr.hasNext()) {
                FiscalPeriod fp = (FiscalPeriod) itr.next();
                // check if the fiscal period has active
                // transactions written to the database
                boolean isUsed = fp.isUsed(db);
                fp.put("is_used", isUsed);

                fp.setTimeZoneConversion(0);
                content.addElement(fp);
            }
            db.commit();

            info.put("result", 1);
        } catch (Exception ex) {
            log.error("CPERIOD", ex);
            if (db != null) db.rollback();
        }

        content.addElement(info);
        return content;
    }


    /**
     * Each top-level argument of defStr describes one period as named sub-arguments, matched
     * case-insensitively; unknown names are ignored. fp_id must come first in a set, because the
     * other names are applied to the object it loads or creates. If obj is still null when a field
     * is set, the save throws, rolls back and reports result 0.
     */
    public Object saveFiscalPeriods(String NspPath, String ObjectID, String domain, String defStr) {
        log.trace("Inside saveFiscalPeriod...");
        Vector<Object> content = new Vector<Object>();
        IDataSource db = null;
        DBObject info = new DBObject("AdditionalInfo");

        try {
            db = BillingManager.getBillingDB(domain);

            // get the domain ID to be used (based on configuration)
            domain = getPlanDefDomain(db, domain);

            info = createAdditionalInfo(info, domain);
            info.put("result", 1);

            ArrayList<FiscalPeriod> list = new ArrayList<FiscalPeriod>();
            Iterator<String> setIterator = Util.getArgs(defStr).iterator();
            while (setIterator.hasNext()) {
                Vector<String> sets = Util.getSubArgs(setIterator.next());
                FiscalPeriod obj = null;

                Iterator<String> i = sets.iterator();
                while (i.hasNext()) {
                    String set = i.next();
                    log.debug("\tParsing set: " + set);
                    String name = Util.getArgName(set);
                    String value = Util.getArgValue(set);
                    if (name.equalsIgnoreCase("fp_id")) {
                        int id = Integer.parseInt(value);
                        // An fp_id of -1 creates a new period owned by the resolved domain. Any
                        // other value loads the existing row from usm_fiscal_period.
                        if (id != -1) {
                            obj = (FiscalPeriod) db.getObject("usm_fiscal_period", id);
                        } else {
                            obj = new FiscalPeriod();
                            obj.setDomain(domain);
                        }
                    } else if (name.equalsIgnoreCase("name")) {
                        obj.setName(value);
                    } else if (name.equalsIgnoreCase("period")) {
                        obj.setPeriod(Integer.parseInt(value));
                    } else if (name.equalsIgnoreCase("year")) {
                        obj.setYear(Integer.parseInt(value));
                    } else if (name.equalsIgnoreCase("start_date")) {
                        CADate start = parseDate(value, true);
                        obj.setStartDate(start.toWvDate());
                    } else if (name.equalsIgnoreCase("end_date")) {
                        CADate end = parseDate(value, false);
                        obj.setEndDate(end.toWvDate());
                    }
                }
                // A set with no fp_id leaves obj null and is skipped.
                if (obj != null) list.add(obj);
            }
            // Nothing is committed or verified when no set produced a period.
            if (list.size() > 0) {
                db.commit();

                Iterator<FiscalPeriod> i = list.iterator();
                while (i.hasNext()) {
                    FiscalPeriod obj = i.next();

                    // Periods that fail verifyPeriod are not saved, but the others still are.
                    // Failed names are joined by commas into resultmsg, and result becomes -1. For
                    // example, two rejected periods named Q1 and Q2 give resultmsg "Q1,Q2".
                    if (obj.verifyPeriod(db, obj.getID(), obj.getPeriod())) {
                        db.save(obj);
                        obj.setTimeZoneConversion(0);
                        content.add(obj);
                    } else {
                        String resultMsg = info.getString("resultmsg");
                        if (resultMsg.length() != 0) resultMsg += ",";
                        resultMsg += obj.getName();
                        info.put("resultmsg", resultMsg);
                        info.put("result", -1);
                    }
                }
                db.commit();
            }
        } catch (Exception ex) {
            log.error("CPlan", ex);
            if (db != null) db.rollback();
            // An exception overrides both 1 and -1, so a partial run never reports success.
            info.put("result", 0);
        }

        content.addElement(info);
        return content;
    }

    /**
     * Passes every argument of defStr as an ID string to one delete call and sets result 1 once it
     * commits. The resolved domain is used only to fill info.
     */
    public Object deleteFiscalPeriods(String NspPath, String ObjectID, String domain, String defStr) {
        log.trace("Inside deleteFiscalPeriods...");
        Vector<DBObject> content = new Vector<DBObject>();
        IDataSource db = null;
        DBObject info = new DBObject("AdditionalInfo");

        try {
            db = BillingManager.getBillingDB(domain);

            // get the domain ID to be used (based on configuration)
            domain = getPlanDefDomain(db, domain);

            info = createAdditionalInfo(info, domain);

            ArrayList<String> idList = new ArrayList<String>();
            Iterator<String> i = Util.getArgs(defStr).iterator();
            while (i.hasNext()) idList.add(i.next());

            FiscalPeriod.deleteFiscalPeriod(db, idList);
            db.commit();

            info.put("result", 1);
        } catch (Exception ex) {
            log.error("CPlan", ex);
            if (db != null) db.rollback();
        }

        content.addElement(info);
        return content;
    }

}
