/*
 * Supplies plan data from billing transactions. Each plan item key, plan set code and activity
 * maps to a resource billing account (billing_type 1, with the key in text_1, the set code in
 * text_2 and the activity in enum_1), and that account's usm_transaction rows are the plan
 * details. getTotalValues sums or averages those rows per key in batches, getDetail lists one
 * key's rows newest first, and postDetail applies delete, add and modify requests, creating the
 * account on first use. Each public method gets the domain's billing database and commits its
 * work; on failure it logs the error, rolls back and returns what it has instead of rethrowing.
 */
package com.ca.usm.billing.Planning;

import com.ca.usm.billing.AccountManager.BillingAccount;
import com.ca.usm.billing.AccountManager.ResourceTran;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.Currency;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;

import java.rmi.dgc.VMID;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class billSrc implements ISrcType
{
    private static final Log log = LogFactory.getLog(billSrc.class);
    
    /**
     * Reports that plan details can be read, posted, deleted and modified. A new map is built on
     * every call, so a caller that changes it affects no other caller.
     */
    public Map<String, Boolean> getCapability()
    {
        HashMap<String, Boolean> cap = new HashMap<String, Boolean>();
        cap.put("details.get", Boolean.TRUE);
        cap.put("details.post", Boolean.TRUE);
        cap.put("details.delete", Boolean.TRUE);
        cap.put("details.modify", Boolean.TRUE);
        
        return cap;
    }

    /**
     * Only the keys of items are used and their values are ignored. A key with no transaction in
     * the date range is left out of the returned map rather than mapped to zero. On any exception
     * the error is logged, the database is rolled back, and the totals from batches that already
     * finished are returned.
     */
    public Map<String, Double> getTotalValues(String domain, String setCode,
			Map<String, String> items, int activity, CADate start, CADate end) throws Exception 
    {
        log.trace("inside getTotalValues...");
        HashMap<String, Double> totalValues = new HashMap<String, Double>();
        IDataSource db = null;
        try
        {
            db = BillingManager.getBillingDB(domain);
            StringBuffer keyStr = new StringBuffer();
            Iterator<String> iItemKeys = items.keySet().iterator();
            while(iItemKeys.hasNext())
            {
                String itemKey = iItemKeys.next();
                // Comma-separates the quoted keys so that the string can be placed directly inside
                // an SQL IN list.
                if(keyStr.length() != 0)
                {
                    keyStr.append(",");
                }
                
                keyStr.append(db.getQueryExpr(itemKey));
                // query in batches to keep the IN list bounded
                if(keyStr.length() >= 3000)
                {
                    // The threshold counts characters, not keys: a batch is sent once the list
                    // reaches 3000 characters, so a batch can run past that by up to the length of
                    // its last key.
                    getTotalValues(db, totalValues, domain, setCode, keyStr.toString(), activity, start, end);
                    // Clearing the buffer starts the next batch, and every batch adds its results
                    // to the same totalValues map.
                    keyStr.setLength(0);
                }
            }
            
            // Sends the remainder. With an empty items map no query runs and an empty map is
            // returned.
            if(keyStr.length() != 0)
            {
                getTotalValues(db, totalValues, domain, setCode, keyStr.toString(), activity, start, end);
            }
        }
        catch (Exception ex)
        {
            log.error("BILLSRC", ex);
            
            if(db != null)
            {
                db.rollback();
            }
        }
        
        return totalValues;
    }
    
    /**
     * Runs one grouped query for a batch of already quoted keys and puts one value per returned
     * key into totalValues, replacing any earlier entry for the same key.
     */
    private void getTotalValues(IDataSource db, HashMap<String, Double> totalValues, String domain, String setCode,
            String keyStr, int activity, CADate start, CADate end) throws Exception
    {
        log.debug("inside getTotalValues, getting values for: "+keyStr+", activity: "+activity);
        
        StringBuffer sql = new StringBuffer();
        sql.append("select ba.text_1 as key_code");
        // The activity code chooses the measure: 0 sums cost, 2 sums quantity, 1 averages unit
        // cost, and any other code yields 0.00 for each matched key. The factor (charge_type*2)-1
        // turns charge type 1 into +1 and charge type 0 into -1, so a cost 10 row of type 1 and a
        // cost 4 row of type 0 total 6.
        if(activity == 0)
        {
            sql.append(", sum( t.cost * ((charge_type*2)-1) ) as value");
        }
        else if(activity == 2)
        {
            sql.append(", sum( t.quantity * ((charge_type*2)-1) ) as value");
        }
        else if(activity == 1)
        {
            sql.append(", avg( t.unit_cost * ((charge_type*2)-1) ) as value");
        }
        else
        {
            sql.append(", 0.00 as value");
        }
        sql.append(" from usm_billing_account ba, usm_transaction t");
        // Domain, billing type, set code and activity must all match, and the activity that
        // filters accounts here also chose the measure above.
        sql.append(" where ba.domain=").append(db.getQueryExpr(domain));
        sql.append(" and ba.billing_type=").append(1);
        sql.append(" and ba.text_1 in (").append(keyStr).append(")");
        sql.append(" and ba.text_2=").append(db.getQueryExpr(setCode));
        sql.append(" and ba.enum_1=").append(activity);
        sql.append(" and ba.account_no=t.account_no");
        // A null start or end leaves that side of the date range open, and both bounds are
        // inclusive.
        if(start != null)
        {
            sql.append(" and t.post_date>=").append(db.getQueryExpr(start));
        }
        if(end != null)
        {
            sql.append(" and t.post_date<=").append(db.getQueryExpr(end));
        }
        sql.append(" group by ba.text_1");
        Iterator<?> i = db.executeQuery(sql.toString());
        db.commit();
        DBObject obj;
        while(i.hasNext())
        {
            obj = (DBObject)i.next();
            String key = obj.getString("key_code");
            double value = obj.getDouble("value", 0.00);
            log.debug("Total value for key: "+key+", value: "+value);
            totalValues.put(key, new Double(value));
        }
    }

    /**
     * Returns every transaction of the account for this key, set code and activity, newest post
     * date first, each wrapped in a PlanDetail built for the given activity. On failure the error
     * is logged, the database is rolled back, and the details read so far are returned, which may
     * be none.
     */
    public Iterator<PlanDetail> getDetail(String domain, String setCode, String key, String itemCode,
			int activity, CADate start, CADate end) throws Exception
    {
        log.trace("Inside getDetail...");
        IDataSource db = null;
        ArrayList<PlanDetail> planDetails = new ArrayList<PlanDetail>();
        try
        {
            db = BillingManager.getBillingDB(domain);
            StringBuffer sql = new StringBuffer();
            sql.append("select t.* from usm_transaction t, usm_billing_account ba");
            sql.append(" where ba.domain=").append(db.getQueryExpr(domain));
            sql.append(" and ba.text_1=").append(db.getQueryExpr(key));
            sql.append(" and ba.text_2=").append(db.getQueryExpr(setCode));
            sql.append(" and ba.enum_1=").append(activity);
            sql.append(" and ba.account_no=t.account_no");
            if(start != null)
            {
                sql.append(" and t.post_date>=").append(db.getQueryExpr(start));
            }
            if(end != null)
            {
                sql.append(" and t.post_date<=").append(db.getQueryExpr(end));
            }
            sql.append(" order by t.post_date DESC");
            
            Iterator<?> iter = db.executeQuery(sql.toString());
            db.commit();
            ResourceTran txn;
            PlanDetail pd;
            while(iter.hasNext())
            {
                txn = (ResourceTran)iter.next();
                pd = new PlanDetail(txn, activity);
                planDetails.add(pd);
            }
        }
        catch(Exception ex)
        {
            log.error("BILLSRC", ex);

            if(db != null)
            {
                db.rollback();
            }
        }
        
        return planDetails.iterator();
    }

    /**
     * Returns the net cost change from the requested edits, debits minus credits, counted only
     * when activity is 0. For any other activity it returns 0.00. The database is committed once,
     * after all edits; on failure it is rolled back, the error is logged and 0.00 is returned.
     */
    public double postDetail(String domain, String setCode, String key, String itemCode,
			int activity, ArrayList<PlanDetail> detailList) throws Exception
    {
        log.trace("Inside postDetail...");
        IDataSource db = null;
        double total = 0.00;
        try
        {
            db = BillingManager.getBillingDB(domain);
            BillingAccount ba = null;
            StringBuffer sql = new StringBuffer();
            sql.append("select * from usm_billing_account");
            sql.append(" where domain=").append(db.getQueryExpr(domain));
            sql.append(" and billing_type=").append(1);
            sql.append(" and text_1=").append(db.getQueryExpr(key));
            sql.append(" and text_2=").append(db.getQueryExpr(setCode));
            sql.append(" and enum_1=").append(activity);
            Iterator<?> i = db.executeQuery(sql.toString());
            db.commit();
            // If several accounts match, the last row returned is used.
            while(i.hasNext())
            {
                ba = (BillingAccount)i.next();
            }
            
            // When no account matches, a new open one is created, with a VMID string as both
            // account number and label. Later calls for the same key, set code and activity then
            // find it.
            if(ba == null)
            {
                String accountNo = new VMID().toString();
                log.debug("creating new resource account: "+accountNo);
                ba = new BillingAccount();
                ba.setAccountNo(accountNo);
                ba.setAccountLabel(accountNo);
                ba.setDomain(domain);
                ba.setParentDomain("");
                ba.setAccountType(0);
                ba.setBillingType(1);
                ba.setStatus(BillingAccount.ST_OPEN);
                ba.setAutomaticInvoicing(1);
                ba.setKey(key);
                ba.setPlanSetCode(setCode);
                ba.setActivity(activity);
                db.save(ba);
            }
            else
            {
                //no-op update that locks the billing account row
                sql.setLength(0);
                sql.append("update usm_billing_account");
                sql.append(" set account_label=account_label");
                sql.append(" where account_no=").append(db.getQueryExpr(ba.getAccountNo()));
                // The row lock taken here lasts until the commit after the loop, so two posts to
                // the same account do not interleave their edits.
                db.executeUpdate(sql.toString());
            }
            
            // Debits collect the costs of charge type 1 and credits the costs of every other
            // charge type. Deletes subtract and adds add, so the result is the net change: adding
            // a debit of 10 and deleting a credit of 4 gives 10 - (-4) = 14.
            Currency debitAmount = Currency.getZero();
            Currency creditAmount = Currency.getZero();            
            Iterator<PlanDetail> iDetailList = detailList.iterator();
            while(iDetailList.hasNext())
            {
                PlanDetail pd = iDetailList.next();
                // Action 0 deletes, 1 adds and 2 modifies; any other action code is skipped.
                switch(pd.getAction())
                {
                    case 0:
                    {
                        String id = pd.getID();
                        // The transaction id is the number after the last underscore of the detail
                        // ID, so "x_17" gives 17, and an ID with no underscore is parsed whole.
                        // Text there that is not a number throws NumberFormatException, and the
                        // whole post is rolled back.
                        int idx = id.lastIndexOf("_");
                        int tID = Integer.parseInt(id.substring(idx+1));
                        // Transactions are keyed by account number plus id, so only transactions
                        // of this account can be reached.
                        Object txnID[] = new Object[]{ba.getAccountNo(), new Integer(tID)};
                        log.debug("Deleting resource txn: "+txnID);
                        ResourceTran txn = (ResourceTran)db.getObject("usm_transaction", txnID);
                        // A transaction that cannot be found is logged and skipped, and the post
                        // does not fail.
                        if(txn != null)
                        {
                            if(activity == 0)
                            {
                                int ct = txn.getChargeType();
                                if(ct == 1)
                                {
                                    debitAmount = debitAmount.subtract(txn.getCost());
                                }
                                else
                                {
                                    creditAmount = creditAmount.subtract(txn.getCost());
                                }
                            }
                            sql.setLength(0);
                            sql.append("delete from usm_transaction");
                            sql.append(" where account_no=").append(db.getQueryExpr(ba.getAccountNo()));
                            sql.append(" and id=").append(tID);
                            db.executeUpdate(sql.toString());
                        }
                        else
                        {
                            log.debug("Cant find resource txn to delete: "+txnID);
                        }
                    }
                    break;
                    case 1:
                    {
                        log.debug("Adding resource txn");
                        // The transaction is built from the account and the detail, and its cost
                        // is counted only after it has been saved.
                        ResourceTran txn = new ResourceTran(ba, pd);
                        txn.save();
                        
                        if(activity == 0)
                        {
                            int ct = txn.getChargeType();
                            if(ct == 1)
                            {
                                debitAmount = debitAmount.add(txn.getCost());
                            }
                            else
                            {
                                creditAmount = creditAmount.add(txn.getCost());
                            }
                        }
                    }
                    break;
                    case 2:
                    {
                        String id = pd.getID();
                        int idx = id.lastIndexOf("_");
                        int tID = Integer.parseInt(id.substring(idx+1));
                        Object txnID[] = new Object[]{ba.getAccountNo(), new Integer(tID)};
                        log.debug("Modifying existing resource txn: "+txnID);
                        ResourceTran txn = (ResourceTran)db.getObject("usm_transaction", txnID);
                        if(txn != null)
                        {
                            // The old cost is removed before the detail is applied and the new
                            // cost is added after, so the net reflects only the difference. A
                            // debit changed from 10 to 15 adds 5, and a change of charge type
                            // moves the amount between debit and credit.
                            if(activity == 0)
                            {
                                int ct = txn.getChargeType();
                                if(ct == 1)
                                {
                                    debitAmount = debitAmount.subtract(txn.getCost());
                                }
                                else
                                {
                                    creditAmount = creditAmount.subtract(txn.getCost());
                                }
                            }
                            txn.setFromPlanDetail(pd, activity);
                            txn.save();
                            if(activity == 0)
                            {
                                int ct = txn.getChargeType();
                                if(ct == 1)
                                {
                                    debitAmount = debitAmount.add(txn.getCost());
                                }
                                else
                                {
                                    creditAmount = creditAmount.add(txn.getCost());
                                }
                            }
                        }
                        else
                        {
                            log.debug("Cant find resource txn to modify: "+txnID);
                        }
                    }
                    break;
                }
            }
            
            db.commit();
            // Computed only after a successful commit; if the commit throws, total stays 0.00.
            total = debitAmount.subtract(creditAmount).doubleValue();
        }
        catch(Exception ex)
        {
            log.error("BILLSRC", ex);

            if(db != null)
            {
                db.rollback();
            }
        }
        
        return total;
    }

}
