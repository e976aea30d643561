/*
 * Returns a vector for a content pack list page. Element 0 is the tenant from TenantHelper and
 * element 1 is the configured Search. Element 2 holds the selected rows and is added only when the
 * user has access to the tenant's domain. The search reads usm_content_pack filtered by tenant id,
 * with paging and filter settings taken from the positional argument vector.
 */
package com.ca.usm.contentpack.views;

import com.ca.usm.common.Search;
import com.ca.usm.contentInterface.DefaultPlugin;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.util.HtmlUtils;

public class ContentPackListView extends DefaultPlugin {
    private static final Log log = LogFactory.getLog(ContentPackListView.class);

    public Object getContentPacks(Vector<String> args) {
        Vector<Object> content = new Vector<Object>();

        // With exactly one argument, the tenant id is at index 0. Otherwise it is read from index
        // 9, so any other call needs at least ten elements or elementAt throws.
        String tenantId = args.size() == 1 ? args.elementAt(0) : args.elementAt(9);

        boolean accessDomain = false;
        // An empty tenant id falls back to this plugin's current tenant.
        if(Util.isEmpty(tenantId))
            tenantId = getTenantId();

        LoggedInUser user = getUser();
        if(user.hasDomainAccess(tenantId))
            accessDomain = true;

        content.add(TenantHelper.getTenant(tenantId));

        try {
            Search s = Search.getSearch("contentpack");
            s.setSql("select * from usm_content_pack cp ");
            s.setCriteria(" cp.tenant_id=?");

            // Positional arguments: 2 bucket size, 3 bucket number, 4 search type, 5 query. A
            // non-numeric paging value throws NumberFormatException, which is logged and rethrown.
            if (args.size() > 2)
                s.setBucketSize(Integer.parseInt(args.elementAt(2)));
            if (args.size() > 3)
                s.setBucketNum(Integer.parseInt(args.elementAt(3)));
            if (args.size() > 5) {
                s.setFilter(Util.getArgs(HtmlUtils.htmlUnescape(args.elementAt(5))));
                s.put("query", args.elementAt(5));
                s.put("searchtype", args.elementAt(4));
            }

            content.addElement(s);

            ArrayList<Object> subs = new ArrayList<Object>();
            subs.add(tenantId);

            // Without domain access the vector keeps only two elements, so callers cannot rely on
            // a result element being present.
            if (accessDomain)
                content.add(s.select(CommonDB.getDB(), "", subs));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
        return content;
    }
    
}
