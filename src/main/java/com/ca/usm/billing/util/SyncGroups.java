/*
 * Rule-engine action that keeps billing groups in step with group and account events. The engine
 * sets the method property first, and run then sends the incoming parameters to one handler for
 * that method. The handlers read icgroupid, icanobject (comma-separated ids), ictype, icclass and
 * iccontent (comma-separated name=value pairs). They call BillingGroup and commit the billing data
 * source, rolling it back when a failure happens after the handle was fetched. The group add,
 * modify and remove handlers also pass iccontent's timezone and billing-cycle settings to the
 * account manager's scheduler. A handler's failure is logged and never reaches the caller.
 */
package com.ca.usm.billing.util;

import com.ca.usm.billing.AccountManager.AccountManager;
import com.ca.usm.billing.BillingGroup;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.common.Account;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.ruleEngine.IRuleEngine;
import com.ca.usm.ruleEngine.action.IRuleAction;

import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SyncGroups implements IRuleAction
{
    private static final Log log = LogFactory.getLog(SyncGroups.class);
    /**
     * Chosen operation name, set through setProperty. It stays null until a property named method
     * arrives, and null falls through to run's "incorrect method" branch.
     */
    private String m_mtd = null;

    public SyncGroups()
    {
    }

    @Override
    public void setEngine(IRuleEngine eng)
    {
    }

    @Override
    public void setProperty(String name, String value)
    {
        // Only the name is trimmed and compared case-insensitively; the value is stored exactly as
        // given. A null name throws NullPointerException.
        name = name.trim();
        log.debug("*****In SyncGroups.setProperty:" + " name=" + name +
            ", value=" + value);
        if (name.equalsIgnoreCase("method"))
        {
            log.debug("Setting method: " + value);
            m_mtd = value;
        }
    }

    @Override
    public void run(Properties params) throws Exception
    {
        try 
        {
            log.debug("\n*****In SyncGroups.run:" + m_mtd + "\npropeties=" + params.toString());
            // Operation names are matched case-insensitively. Each branch checks for null first,
            // so an unset method reaches the final else and is only logged.
            if (m_mtd != null && m_mtd.equalsIgnoreCase("add_accounts"))
            {
                addAccounts(params);
            }
            else if (m_mtd != null && m_mtd.equalsIgnoreCase("remove_accounts"))
            {
                removeAccounts(params);
            }
            else if (m_mtd != null && m_mtd.equalsIgnoreCase(
                "add_tenant_accounts"))
            {
                addTenantAccounts(params);
            }
            else if (m_mtd != null && m_mtd.equalsIgnoreCase(
                "remove_tenant_accounts"))
            {
                removeTenantAccounts(params);
            }
            else if (m_mtd != null && m_mtd.equalsIgnoreCase("add_group"))
            {
                addGroup(params);
            }
            else if (m_mtd != null && m_mtd.equalsIgnoreCase("modify_group"))
            {
                modifyGroup(params);
            }
            else if (m_mtd != null && m_mtd.equalsIgnoreCase("remove_group"))
            {
                removeGroup(params);
            }
            else
            {
                log.debug("Incorrect method passed:" + m_mtd +
                    "\nValid properties are method=add_accounts or method=remove_accounts" +
                    " or method=remove_group");
            }
        }
        catch (Throwable th)
        {
            // Throwable is caught, so even errors raised by a handler end here, and the engine
            // sees run complete normally.
            th.printStackTrace();
        }
        log.trace("Done SyncGroups.run:" + m_mtd);
    }

    private void addTenantAccounts(Properties params)
    {
        log.trace("In SyncGroups.addTenantAccounts");

        IDataSource db = null;
        try
        {
            // Each missing parameter becomes an empty string, so the later string calls never see
            // null.
            String grpID = (params.get("icgroupid") == null)
                ? ""
                : (params.get("icgroupid")).toString();
            String tenantIDs = (params.get("icanobject") == null)
                ? ""
                : (params.get("icanobject")).toString();
            String grpType = (params.get("ictype") == null)
                ? ""
                : (params.get("ictype")).toString();
            String grpClass = (params.get("icclass") == null)
                ? ""
                : (params.get("icclass")).toString();

            // Runs only for the ictenant class, and any other class is ignored without a log. The
            // tenant ids are turned into their active account ids, and those are added to the
            // group.
            if (grpClass.equalsIgnoreCase("ictenant"))
            {
                Vector<String> vTenantIDs = parseString(tenantIDs);
                Vector<String> vAccIDs = getTenantAccounts(vTenantIDs);
                BillingGroup.addAccounts(grpID, grpType, vAccIDs);
	            // The billing handle is fetched only after the group call succeeds. The commit
	            // then applies that work, and a failure in the group call leaves nothing to roll
	            // back here.
	            db = BillingManager.getBillingDB("");
		        db.commit();
            }
        }
        catch (Exception e)
        {
            log.error("Error in SyncGroups.addTenantAccounts", e);
            if (db != null)
            {
                db.rollback();
            }
        }

        log.trace("Done SyncGroups.addAccounts");
    }

    private void removeTenantAccounts(Properties params)
    {
        log.trace("In SyncGroups.removeTenantAccounts");

        IDataSource db = null;
        try
        {
            String grpID = (params.get("icgroupid") == null)
                ? ""
                : (params.get("icgroupid")).toString();
            String tenantIDs = (params.get("icanobject") == null)
                ? ""
                : (params.get("icanobject")).toString();
            String grpClass = (params.get("icclass") == null)
                ? ""
                : (params.get("icclass")).toString();

            if (grpClass.equalsIgnoreCase("ictenant"))
            {
                Vector<String> vTenantIDs = parseString(tenantIDs);
                Vector<String> vAccIDs = getTenantAccounts(vTenantIDs);
                // Same tenant-to-account mapping as addTenantAccounts, but the accounts are
                // removed from the group; ictype is not needed.
                BillingGroup.removeAccounts(grpID, vAccIDs);
	            db = BillingManager.getBillingDB("");
		        db.commit();
            }
        }
        catch (Exception e)
        {
            log.error("Error in SyncGroups.removeTenantAccounts", e);
            if (db != null)
            {
                db.rollback();
            }
        }

        log.trace("Done SyncGroups.removeAccounts");
    }

    private void addAccounts(Properties params)
    {
        log.trace("In SyncGroups.addAccounts");

        IDataSource db = null;
        try
        {
            // Here the handle is fetched first, so a failure in either step below is rolled back.
            db = BillingManager.getBillingDB("");
            String grpID = (params.get("icgroupid") == null)
                ? ""
                : (params.get("icgroupid")).toString();
            String accIDs = (params.get("icanobject") == null)
                ? ""
                : (params.get("icanobject")).toString();
            String grpType = (params.get("ictype") == null)
                ? ""
                : (params.get("ictype")).toString();
            String grpClass = (params.get("icclass") == null)
                ? ""
                : (params.get("icclass")).toString();

            // Adding accounts and applying content both need the icaccount class. Content alone,
            // with an empty icanobject, still adds a group entry for an empty account id, because
            // parseString returns one empty element.
            if (grpClass.equalsIgnoreCase("icaccount"))
            {
                Vector<String> vAccIDs = parseString(accIDs);
                BillingGroup.addAccounts(grpID, grpType, vAccIDs);
                db.commit();
            }

            String grpContent = (params.get("iccontent") == null)
                ? ""
                : (params.get("iccontent")).toString();
            Properties pContent = getContentProperties(grpContent);

            // getContentProperties never returns null, so this test really asks whether iccontent
            // held at least one name=value pair.
            if (grpClass.equalsIgnoreCase("icaccount") && pContent != null &&
                    !pContent.isEmpty())
            {
                BillingGroup.doAction(0, grpID,
                    pContent);
                db.commit();
            }
        }
        catch (Exception e)
        {
            log.error("Error in SyncGroups.addAccounts", e);
            if (db != null)
            {
                db.rollback();
            }
        }

        log.trace("Done SyncGroups.addAccounts");
    }

    private void removeAccounts(Properties params)
    {
        log.trace("In SyncGroups.removeAccounts");

        IDataSource db = null;
        try
        {
            String grpID = (params.get("icgroupid") == null)
                ? ""
                : (params.get("icgroupid")).toString();
            String accIDs = (params.get("icanobject") == null)
                ? ""
                : (params.get("icanobject")).toString();
            String grpClass = (params.get("icclass") == null)
                ? ""
                : (params.get("icclass")).toString();

            // Runs only for the icaccount class; with no ids, one empty id is removed.
            if (grpClass.equalsIgnoreCase("icaccount"))
            {
                Vector<String> vAccIDs = parseString(accIDs);
                BillingGroup.removeAccounts(grpID, vAccIDs);
	            db = BillingManager.getBillingDB("");
		        db.commit();
            }
        }
        catch (Exception e)
        {
            log.error("Error in SyncGroups.removeAccounts", e);
            if (db != null)
            {
                db.rollback();
            }
        }

        log.trace("Done SyncGroups.removeAccounts");
    }

    private void addGroup(Properties params)
    {
        log.trace("In SyncGroups.addGroup");
        String grpID = null;
        try
        {
            grpID = (params.get("icgroupid") == null)
                ? ""
                : (params.get("icgroupid")).toString();
            String grpContent = (params.get("iccontent") == null)
                ? ""
                : (params.get("iccontent")).toString();
            Properties pContent = getContentProperties(grpContent);
            // Adding a group only creates its scheduler entry. This path makes no BillingGroup
            // call and no commit.
            if (pContent != null && !pContent.isEmpty())
            {
                String userID = params.getProperty("tran_user");
                schedulerUpdate(grpID, pContent, false, userID);
            }
            else
            {
                log.error("Expected error value of iccontent is empty");
            }
        }
        catch (Exception e)
        {
            log.error("Error in SyncGroups.addGroup:" + grpID, e);
        }
        log.trace("Done SyncGroups.addGroup");
    }

    private void modifyGroup(Properties params)
    {
        log.trace("In SyncGroups.modifyGroup");
        IDataSource db = null;
        String grpID = null;
        try
        {
            grpID = (params.get("icgroupid") == null)
                ? ""
                : (params.get("icgroupid")).toString();
            String grpContent = (params.get("iccontent") == null)
                ? ""
                : (params.get("iccontent")).toString();
            Properties pContent = getContentProperties(grpContent);
            if (pContent != null && !pContent.isEmpty())
            {
                String billModified = 
                	(String)pContent.get("ICANBILL.modified.flag");
                // A missing or empty ICANBILL.modified.flag counts as 0. A non-numeric flag makes
                // parseInt throw, and the catch below logs it.
                if (billModified == null || billModified.length() == 0) 
                {
                	billModified = "0";
                }
                int iBillModified = Integer.parseInt(billModified);
                log.debug("billModified=" + iBillModified);
                // A zero flag returns early, so neither the group nor its scheduler entry is
                // touched.
                if (iBillModified == 0) 
                {
                    log.debug("No Changes to Billing. Done SyncGroups.modifyGroup");
                	return;
                }
                // The group content is applied and committed before the scheduler is updated, so a
                // scheduler failure leaves the group change committed.
                BillingGroup.doAction(0, grpID,
                    pContent);
                db = BillingManager.getBillingDB("");
                db.commit();
                String userID = params.getProperty("tran_user");
                schedulerUpdate(grpID, pContent, false, userID);
            }
            else
            {
                log.error("Expected error value of iccontent is empty");
            }
        }
        catch (Exception e)
        {
            log.error("Error in SyncGroups.modifyGroup:" + grpID, e);
            if (db != null)
            {
                db.rollback();
            }
        }
        log.trace("Done SyncGroups.modifyGroup");
    }

    private void removeGroup(Properties params)
    {
        log.trace("In SyncGroups.removeGroup");
        String grpID = null;
        IDataSource db = null;
        try
        {
            grpID = (params.get("icgroupid") == null)
                ? ""
                : (params.get("icgroupid")).toString();
            // The deletion is committed before iccontent is even read, so a missing or empty
            // content still deletes the group and just skips the scheduler step.
            BillingGroup.deleteGroup(grpID);
            db = BillingManager.getBillingDB("");
	        db.commit();
            String grpContent = (params.get("iccontent") == null)
                ? ""
                : (params.get("iccontent")).toString();
            Properties pContent = getContentProperties(grpContent);
            if (pContent != null && !pContent.isEmpty())
            {
            	// Forcing automatic invoicing to 0 makes schedulerUpdate leave the bill date null.
            	// deleteAlarm is true, so the group's alarm is removed.
            	pContent.setProperty(
                	"ICANBILL.billing_account.automatic_invoicing", "0");

                String userID = params.getProperty("tran_user");
                schedulerUpdate(grpID, pContent, true, userID);
            }
        }
        catch (Exception e)
        {
            log.error("Error in SyncGroups.removeGroup:" + grpID, e);
            if (db != null)
            {
                db.rollback();
            }
        }
        log.trace("Done SyncGroups.removeGroup");
    }

    private void schedulerUpdate(String grpID, Properties pContent,
        boolean deleteAlarm, String userID) throws Exception
    {
        String billingCycle = null;
        String billDate = null;
        int billingCycleInterval = 1;
        String tz = null;
        String dstID = null;
        
        // pContent is never null from the callers shown; when it is null, all settings keep their
        // defaults of null and interval 1.
        if (pContent != null)
        {
            tz = pContent.getProperty("ICANREG.ictimezone");
            dstID = pContent.getProperty("ICANREG.icdstid");
            String autoInv = pContent.getProperty("ICANBILL.billing_account.automatic_invoicing");
            // The bill date is passed only when automatic invoicing is exactly "1"; in every other
            // case it stays null.
            if (autoInv != null && autoInv.equals("1"))
            {
            	billDate = pContent.getProperty(
                	"ICANBILL.billing_account.bill_date");
            }
            billingCycle = pContent.getProperty(
               	"ICANBILL.billing_account.billing_cycle");
            // The interval property is required whenever content is given: a missing or
            // non-numeric value throws NumberFormatException up to the calling handler's catch.
            billingCycleInterval = 
                Integer.parseInt(pContent.getProperty(
                "ICANBILL.billing_account.billing_cycle_interval"));
        }

        AccountManager am = BillingManager.getAccountManager();
        am.updateScheduler(grpID, billingCycle, billingCycleInterval,
            billDate, false, dstID, tz, deleteAlarm, userID);
    }

    private Vector<String> getTenantAccounts(Vector<String> tenantIDs)
    {
        Vector<String> vAccs = new Vector<String>();
        IDataSource db = null;
        try
        {
            db = BillingManager.getBillingDB("");
            // Selects only accounts with status 1. For ids "t1" and "t2" the clause is "status = 1
            // and  tenant_id in ('t1','t2')".
            String whereStr = "status = 1 and ";
            whereStr += " tenant_id in (";
            // each tenant id is embedded as an SQL string literal, so single quotes are doubled
            for (int i=0; i< tenantIDs.size(); i++)
            {
                whereStr += "'" + tenantIDs.elementAt(i).toString().trim().replace("'", "''") + "',";
            }
            // drop the trailing comma
            whereStr = whereStr.substring(0, whereStr.length()-1);
            whereStr += ")";
            log.debug(whereStr);
            // queryObjects on usm_account yields Account objects, and only their account ids are
            // kept.
            Iterator<?> itr = db.queryObjects("usm_account",
                whereStr);
            while (itr.hasNext()) 
            {
                Account acctObj = (Account) itr.next();
                String acctID = acctObj.getAccountID();
                vAccs.addElement(acctID);
            }
            itr = null;
	        db.commit();
        }
        catch (Exception e)
        {
            if (db != null)
            {
                db.rollback();
            }
            log.error("Error in SyncGroups.getTenantAccounts", e);
        }
        // After a failure, the ids gathered so far are returned, possibly none, and callers go on
        // with that list.
        return vAccs;
    }

    private Vector<String> parseString(String text)
    {
        Vector<String> args = new Vector<String>();
        // Splits on every comma with no trimming, so empty pieces are kept. "a,,b," gives
        // ["a","","b",""], and "" gives [""].
        int index = text.indexOf(",");
        while (index != -1)
        {
            String arg = text.substring(0, index);
            args.add(arg);
            text = text.substring(index + 1);
            index = text.indexOf(",");
        }
        // The text after the last comma, or the whole string if there is none, is always added, so
        // the result is never empty.
        args.add(text);
        return args;
    }

    private Properties getContentProperties(String grpContent)
    {
        Properties pContent = new Properties();
        Vector<String> vContent = parseString(grpContent);
        for (int i = 0; i < vContent.size(); i++)
        {
            String contentRow = vContent.elementAt(i).toString();
            // Splits at the first '=' only, so "x=a=b" maps x to "a=b". A piece without '=' is
            // dropped, and a name repeated later overwrites the earlier value.
            int index = contentRow.indexOf("=");
            if (index != -1)
            {
                String name = contentRow.substring(0, index);
                String value = contentRow.substring(index + 1);
                pContent.put(name, value);
            }
        }
        return pContent;
    }

     public static void main(String[] argv)
     {
         // Manual run of modify_group against a connected billing manager with sample content.
         BillingManager.connect("", false, false);
         SyncGroups sg = new SyncGroups();

         String s0 = "ICANBILL.billing_account.billing_cycle=Daily";
         String s1 = "ICANBILL.billing_account.billing_cycle_interval=1";
         String s2 = "ICANBILL.billing_account.billing_cycle_date=11/01/2001";
         String s3 = "ICANBILL.billing_account.flag=1";
         // The sample content has no ICANBILL.modified.flag, so modifyGroup treats it as 0 and
         // returns before changing anything.
         String s = s0 + "," + s1 + "," + s2 + "," + s3;
         Properties p = new Properties();
         p.put("icgroupid", "grpt130");
         p.put("icclass", "icaccount");
         p.put("iccontent", s);
         p.put("ictype", "ROUTE");

         try
         {
             sg.setProperty("method", "modify_group");
             sg.run(p);
         }
         catch (Exception e)
         {
             e.printStackTrace();
         }
     }

}
