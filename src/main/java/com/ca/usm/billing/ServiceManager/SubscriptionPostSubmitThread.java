/*
 * Posts one subscription-detail event on a background thread and commits or rolls back the
 * resulting database work. The constructor captures the event arguments, the user and the old and
 * new status values. run() first installs content info built from the user, then opens the billing
 * and common data sources. It builds the event properties with the status set to newStatus, posts
 * the event and commits both sources. Every exit ends the thread's DB session and clears the
 * content info.
 */
package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.BillingDB;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.contentInterface.ContentInfo;
import com.ca.usm.contentInterface.contentInitializeException;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.ThreadDbSession;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SubscriptionPostSubmitThread extends Thread {
    private static final Log log = LogFactory.getLog(SubscriptionPostSubmitThread.class);
    private String evtType = null;
    private SubscriptionDetails subobj = null;
    private String component = null;
    private boolean force = true;
    private String evtId = null;

    private LoggedInUser loggedInUsrObj = null;
    private int newStatus = -1;
    private int oldStatus = -1;

    
    public SubscriptionPostSubmitThread(String evtType, SubscriptionDetails subobj,  String component,  boolean force, String evtId, LoggedInUser loggedInUsrObj, int newStatus, int oldStatus) {
        // The thread name reads subobj's request and subscription IDs, so a null subobj throws
        // NullPointerException here, before any field is assigned.
        super("SubscriptionPostSubmitThread-REQID:" + subobj.getRequestID() + "-SUBID:" + subobj.getID());
        if (log.isTraceEnabled())
            log.trace("SubscriptionPostSubmitThread-REQID:" + subobj.getRequestID() + "-SUBID:" + subobj.getID());
        this.evtId = evtId;
        this.evtType = evtType;
        this.subobj = subobj;
        this.component = component;
        this.force = force;
        this.loggedInUsrObj = loggedInUsrObj;
        this.newStatus = newStatus;
        this.oldStatus = oldStatus;
    }


    @Override
    public void run() {
        if (log.isTraceEnabled())
            log.trace("In SubscriptionPostSubmitThread run method...");

        ContentInfo infoObj = new ContentInfo();
        try {
            infoObj.initialize(loggedInUsrObj);
        } catch (contentInitializeException ignore) {
            if (log.isErrorEnabled())
                log.error("RPST0001", ignore);
            // If we can't set the content info, just continue as normal
            // It's not fatal if we can't set content info
        }
        Util.setContentInfo(infoObj);
        BillingDB billingDB = null;
        CommonDB commonDB = null;

        try {
            // This background thread needs its own data sources
            billingDB = BillingManager.getBillingDB();
            // Both references start as null and are assigned before any work, so the catch block
            // rolls back only the sources that were actually obtained.
            commonDB = CommonDB.getDB();
            // Properties passed with the event, carrying the new status
            DBObject newProp = subobj.getSubscriptionDetailMap(true);
            // The status entry is overwritten after the map is built, so the event carries the
            // constructor's newStatus rather than the status held in the map.
            newProp.put("status", newStatus);

            String subDetId = Integer.toString(subobj.getID());
            // For example, evtType "UPDATE" gives the description "LOGICAL: UPDATE for
            // usm_subscription_detail".
            String evtDesc = "LOGICAL: " + evtType + " for " + "usm_subscription_detail";
            // post the event
            subobj.postEvent(subDetId, evtDesc, newProp, evtType, component, force, evtId, oldStatus);

            // Commit both data objects for completeness
            billingDB.commit();
            // billingDB commits first; if commonDB.commit throws, the catch block still calls
            // rollback on both sources.
            commonDB.commit();

            if (log.isTraceEnabled())
                log.trace("SubscriptionPostSubmitThread Post Event Done...");

        } catch (Exception e) {
            // Exceptions are logged and swallowed here, so run() returns normally and the thread
            // that started it sees no failure.
            if (log.isErrorEnabled())
                log.error("SDET0000", e);
            // if an event fails, revert the change and return
            if (billingDB != null) {
                billingDB.rollback();
            }
            if (commonDB != null) {
                commonDB.rollback();
            }
        } finally {
            // End this thread's DB session
            ThreadDbSession.endSession();
            // This runs on every path, including after a failed content-info initialize, so no
            // content info outlives this run.
            Util.clearContentInfo();
        }
    }
}
