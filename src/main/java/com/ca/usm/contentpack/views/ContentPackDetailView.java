/*
 * Builds a map that describes one content pack for a login domain. After a domain access check, it
 * resolves the tenant id from the domain and loads the pack and its content through
 * ContentPackManager. The map holds the keys content_pack, content and domain_id, and it comes
 * back empty when access is denied.
 */
package com.ca.usm.contentpack.views;

import com.ca.usm.contentInterface.DefaultPlugin;
import com.ca.usm.contentpack.ContentPack;
import com.ca.usm.contentpack.ContentPackManager;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.user.LoggedInUser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ContentPackDetailView extends DefaultPlugin {
    private static final Log log = LogFactory.getLog(ContentPackDetailView.class);

    public Map<String, Object> getContentPackDetails(String contentPackId, String loginId) {
        // Stays empty when the user lacks access to the domain. Failures are logged and rethrown.
        Map<String, Object> view = new HashMap<>();
        try {
            LoggedInUser user = getUser();
            
            if(user.hasDomainAccess(loginId)){
                CommonDB db = CommonDB.getDB();
                ContentPackManager mgr = new ContentPackManager();

                String tenantId = null;

                // Looks up the tenant mapped to this login domain; only the first matching row is
                // read.
                String dbQuery = "select tenant_id from usm_tenant_ext where login_domain=?";
                Iterator<?> dbItr = db.executeQuery(dbQuery, Arrays.asList(new Object[]{loginId}));

                if (dbItr.hasNext()) {
                    DBObject o = (DBObject) dbItr.next();
                    tenantId = o.getString("tenant_id");
                }
                else {
                    // When no mapping row exists, the login id itself is used as the tenant id.
                    tenantId = loginId;
                }

                // The pack and its content are both fetched with the resolved tenant id, so a
                // domain that maps to a tenant reads that tenant's records.
                ContentPack pack = mgr.getContentPack(db, contentPackId, tenantId);
                view.put("content_pack", pack);
                view.put("content", mgr.getContentPackContent(db, contentPackId, tenantId));
                view.put("domain_id", tenantId);
            }
        } catch (Exception e) {
            log.error("Exception while fetching content pack:" + contentPackId, e);
            throw new RuntimeException(e);
        }

        return view;
    }
}
