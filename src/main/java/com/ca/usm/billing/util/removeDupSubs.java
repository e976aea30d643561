/*
 * Command-line cleanup of usm_subscription_detail in two passes, run by main in order over one
 * BillingDB handle with event posting turned off. The first pass sets status 3 on every status-2
 * row that already has an unsubscribed_date, committing every bucketCnt updates. The second pass
 * goes account by account and groups status-2 rows by account, offering, rate plan, item and
 * subscribed date. In each group it keeps the row with the latest charge date and sets the others
 * to status 0, committing once per account. Each pass loads its ids or account numbers into memory
 * and commits before it starts updating.
 */
package com.ca.usm.billing.util;

import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

public class removeDupSubs {
    private static final Log log =
            LogFactory.getLog(removeDupSubs.class);
           
    /**
     * Reads the single id column through the row's value iterator, so the first value of each row
     * must be an Integer.
     */
    private static Vector getInconsistentSubIDs(BillingDB db) throws Exception{
        log.trace("Inside getInconsistentSubIDs...");

        Vector vSubID = new Vector();

        String sql = "select id from usm_subscription_detail"
	        	   +" where status = 2 and unsubscribed_date is not NULL";

        Iterator iter = db.executeQuery(sql);
	    while(iter.hasNext()){
            Iterator si = ((IDataObject)iter.next()).values();
            Integer subID=(Integer)si.next();
	        vSubID.addElement(subID);
	    }

        db.commit();

        log.debug("Number of inconsistent subscriptions: "+vSubID.size());  return vSubID;
    }

    public static void cleanupInconsistentSubs(BillingDB db, int bucketCnt) throws Exception{
        log.trace("Inside cleanupInconsistentSubs...");

        int bucket=0;

        // The log number is bucket*bucketCnt+count; with bucketCnt 100, the 100th update commits,
        // count resets to 0 then becomes 1, and the next row logs as 101.
        int count=1;
        Iterator subIDs = getInconsistentSubIDs(db).iterator();
        while(subIDs.hasNext()){
            Integer isubID = (Integer)subIDs.next();
            int subID = isubID;

            log.debug("["+(bucket*bucketCnt+count)+"] Updating inconsistent subscription: "+subID); 
		StringBuffer sql = new StringBuffer();
		sql.append("update usm_subscription_detail set status=3 where id=");
		sql.append(subID);
		db.executeUpdate(sql.toString());

            // A bucketCnt of 0 or less makes this test always true, so every update is committed
            // on its own.
            if(count>=bucketCnt){
                db.commit();
                System.gc();

                count=0;
                bucket++;
            }
        	count++;
	    }

        // Commits the updates of the last, partial bucket.
        db.commit();
    }

    private static Vector getAccounts(BillingDB db) throws Exception{
        log.trace("Inside getAccounts...");


        Vector vAccounts = new Vector();

        String sql = "select account_no from usm_billing_account";

        Iterator iter = db.executeQuery(sql);
	    while(iter.hasNext()){
            Iterator si = ((IDataObject)iter.next()).values();
            // The account_no column is cast to String, so it must hold text values.
            String accountNo=(String)si.next();
	        vAccounts.addElement(accountNo);
	    }

        db.commit();

        log.debug("Number of accounts: "+vAccounts.size());  return vAccounts;
    }

    private static String sqlLiteral(String value){
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Builds a grouping key such as "A1-5-7-9-" followed by the subscribed date as text; rows
     * whose keys are equal are treated as duplicates.
     */
    private static String makeKey(DBObject obj){
        StringBuffer key = new StringBuffer();

        key.append(obj.getString("account_no")).append("-");
        key.append(obj.getInteger("offering_id")).append("-");
        key.append(obj.getInteger("rate_plan_id")).append("-");
        key.append(obj.getInteger("item_id")).append("-");

        Date wvdate = (Date)obj.get("subscribed_date");
        CADate subDate = CADate.convert(wvdate);
        key.append(subDate.toString());

        return key.toString();
    }

    public static void cleanupDupSubs(BillingDB db) throws Exception{
        log.trace("Inside cleanupDupSubs...");

        int count=1;
        Iterator subIDs = getAccounts(db).iterator();
        while(subIDs.hasNext()){
            String accountNo = (String)subIDs.next();
            log.debug("["+count+"] Processing account: "+accountNo);

            Vector deleteSub = new Vector();
            Hashtable subs = new Hashtable();
         
            StringBuffer sql=new StringBuffer();
            
            sql.append("select id,account_no,offering_id,rate_plan_id,item_id,subscribed_date,charge_date");
            sql.append(" from usm_subscription_detail where");
            sql.append(" account_no='").append(sqlLiteral(accountNo)).append("'");
            sql.append(" and status = 2");
            // Ordering by charge_date then id within each key means a later row in a group
            // normally has an equal or later charge date than the one kept.
            sql.append(" order by offering_id,rate_plan_id,item_id,subscribed_date,charge_date,id");
            Iterator iter = db.executeQuery(sql.toString());
            while(iter.hasNext()){
                DBObject nextSub = (DBObject)iter.next();
                String key = makeKey(nextSub);
                log.debug("\tSubscription key: "+key);
                // subs maps each key to the row currently kept for it; every row displaced from it
                // or rejected goes into deleteSub.
                DBObject prevSub = (DBObject)subs.get(key);
                if(prevSub!=null) {
                    log.debug("\tThis Subscription is a duplicate: "+key);

                    Date nextwvdate = (Date)nextSub.get("charge_date");
                    CADate nextCD = CADate.convert(nextwvdate);
                    log.debug("\t\tNext ID: "+nextSub.getInteger("id")+", Charge date: "+nextCD.toString());

                    Date prevwvdate = (Date)prevSub.get("charge_date");
                    CADate prevCD = CADate.convert(prevwvdate);
                    log.debug("\t\tPrevious ID: "+prevSub.getInteger("id")+", Charge date: "+prevCD.toString());

                    int compareFlag = nextCD.compareTo(prevCD);
                    log.debug("\t\tNext compareTo Prev: "+compareFlag);
                    // If the new row's charge date is the same or later, it replaces the kept row
                    // and the old one is marked; for ids 10 and 11 with equal keys and charge
                    // dates c10 <= c11, row 10 is marked.
                    if(compareFlag >= 0) {
                        subs.put(key, nextSub);
                        deleteSub.addElement(prevSub);                    
                    }
                    else deleteSub.addElement(nextSub);                    
                }
                else subs.put(key,nextSub);
            }

            // Ends the read transaction before this account's updates begin.
            db.commit();
            
            iter = deleteSub.iterator();
            while(iter.hasNext()){
                DBObject obj = (DBObject)iter.next();
                sql=new StringBuffer();
                // Duplicates are marked with status 0 rather than deleted.
                sql.append("update usm_subscription_detail set status=0 where id=");
                sql.append(obj.getInteger("id"));
                db.executeUpdate(sql.toString());
            } 
            // One commit per account, so an interrupted run keeps every account already processed.
            db.commit();

            count++;
        }      
    }

    public static void main(String[] argv){
        // Usage: removeDupSubs [bucketCnt]

        BillingDB db = null;
        try{
            // A connection failure here leaves db null, so both handlers check it before rolling
            // back.
            BillingManager.connect("",false,false);
            db = BillingManager.getBillingDB("");
            db.setPostEvent(false);
            
            int bucketCnt = 100;
            // Only exactly one argument is read; a non-numeric value throws NumberFormatException,
            // which is logged by the handler below.
            if(argv.length==1)
                bucketCnt = Integer.parseInt(argv[0]);
            log.debug("bucketCnt: "+bucketCnt);

            // Runs before the duplicate pass, so rows just set to status 3 no longer match its
            // status = 2 filter.
            cleanupInconsistentSubs(db,bucketCnt);
            cleanupDupSubs(db);
        }catch(Exception ex){
            log.error("RDUPSUBS",ex);
            if(db!=null)db.rollback();
        }catch(Throwable th){
            th.printStackTrace();
            if(db!=null)db.rollback();
        }

    }

}
