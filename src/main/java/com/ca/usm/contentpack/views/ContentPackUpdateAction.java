/*
 * Handles enable, disable and uninstall actions for content packs and their objects, reporting the
 * outcome in a map under the key result. The three-argument overload acts on one object in the
 * plugin's current tenant. The four-argument overload acts on a whole pack in the given tenant and
 * also supports uninstall. Each action opens the common and billing databases, calls
 * ContentPackManager, then commits both.
 */
package com.ca.usm.contentpack.views;

import com.ca.usm.billing.BillingDB;
import com.ca.usm.contentInterface.DefaultPlugin;
import com.ca.usm.contentInterface.contentAccessDeniedException;
import com.ca.usm.contentpack.ContentPackManager;
import com.ca.usm.datasource.CommonDB;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ContentPackUpdateAction extends DefaultPlugin {
    private static final Log log = LogFactory.getLog(ContentPackUpdateAction.class);

    /**
     * Any action other than enable or disable leaves the returned map empty, with no result key.
     */
    public Map<String, String> performAction(String actionType, String objType, String objectId) {
        Map<String, String> ret = new HashMap<String, String>();

        if ("enable".equals(actionType))
            this.enableObject(objType, objectId, true, ret);
        else if ("disable".equals(actionType))
            this.enableObject(objType, objectId, false, ret);

        return ret;
    }

    /**
     * Any action other than enable, disable or uninstall returns an empty map.
     */
    public Map<String, String> performAction(String actionType, String objType, String objectId, String tenantId) {
        Map<String, String> ret = new HashMap<String, String>();

        if ("enable".equals(actionType))
            this.enableContentPack(objectId, tenantId, true, ret);
        else if ("disable".equals(actionType))
            this.enableContentPack(objectId, tenantId, false, ret);
        else if ("uninstall".equals(actionType))
            this.uninstallObjects(objectId, tenantId, ret);


        return ret;
    }

    protected void uninstallObjects(String contentPackId, String tenantId, Map<String, String> ret) {
        CommonDB db = null;
        BillingDB bDb = null;

        try {
            db = CommonDB.getDB();
            bDb = BillingDB.getBillingDB();

            ContentPackManager mgr = new ContentPackManager();
            boolean success = mgr.uninstallContentPack(db, bDb, this.getUser(), tenantId, contentPackId);
            // Both commits run whether the manager returns true or false. The common database is
            // committed first, so if the billing commit then throws, the result is failure even
            // though the first commit already went through.
            db.commit();
            bDb.commit();

            if (success)
                ret.put("result", "success");
            else
                ret.put("result", "failure");

        } catch (contentAccessDeniedException e) {
            // Only uninstall separates this exception, reporting denied instead of failure; the
            // enable methods treat every exception as failure.
            log.warn("Cannot uninstall content pack, objects are referenced or in use");
            ret.put("result", "denied");
        } catch (Exception e) {
            log.error("Exception while uninstall content pack:" + contentPackId, e);
            ret.put("result", "failure");
        }
    }

    protected void enableObject(String objType, String objectId, boolean enable, Map<String, String> ret) {
        ContentPackManager mgr = new ContentPackManager();
        CommonDB db = null;
        BillingDB bDb = null;

        try {
            db = CommonDB.getDB();
            bDb = BillingDB.getBillingDB();

            // Unlike the pack-level methods, this one takes the tenant from the plugin's own
            // tenant id rather than from a caller argument.
            boolean success = mgr.enableContentPackObject(db, bDb, this.getUser(), this.getTenantId(), objType, objectId, enable);
            db.commit();
            bDb.commit();

            if (success)
                ret.put("result", "success");
            else
                ret.put("result", "failure");

        } catch (Exception e) {
            log.error("Exception while updating object:" + objType + ":" + objectId, e);
            ret.put("result", "failure");
        }
    }

    protected void enableContentPack(String contentPackId, String tenantId, boolean enable, Map<String, String> ret) {
        ContentPackManager mgr = new ContentPackManager();
        CommonDB db = null;
        BillingDB bDb = null;

        try {
            db = CommonDB.getDB();
            bDb = BillingDB.getBillingDB();

            boolean success = mgr.enableContentPack(db, bDb, this.getUser(), tenantId, contentPackId, enable);
            db.commit();
            bDb.commit();

            // Success is reported only when the manager returns true and both commits complete;
            // any exception leads to failure.
            if (success)
                ret.put("result", "success");
            else
                ret.put("result", "failure");

        } catch (Exception e) {
            log.error("Exception while updating content pack:" + contentPackId, e);
            ret.put("result", "failure");
        }
    }
}
