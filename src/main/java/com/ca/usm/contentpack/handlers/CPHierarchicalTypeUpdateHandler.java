/*
 * Removes a hierarchical data type from the common database when a content pack uninstalls it;
 * enable requests are ignored and every type is reported as uninstallable.
 */
package com.ca.usm.contentpack.handlers;

import com.ca.usm.contentpack.CPUpdateActionContext;
import com.ca.usm.contentpack.ContentPackManager;
import com.ca.usm.hdt.HierachicalDataTypes;

public class CPHierarchicalTypeUpdateHandler implements ContentPackManager.ContentPackUpdateActionHandler {

    @Override
    public void enableObject(CPUpdateActionContext context, String object_id, boolean enable) throws Exception {
        //this type of object is not suppose to be enabled, ignore
    }

    @Override
    public void uninstallObject(CPUpdateActionContext context, String object_id) throws Exception {
        // The DAO is built on the context's common database, so the delete runs there, and
        // object_id is passed through unchanged as the type key.
        HierachicalDataTypes.Dao dao = context.getCommonDb().buildDao(HierachicalDataTypes.Dao.class);
        dao.deleteType(object_id);
    }

    @Override
    public boolean isUninstallable(CPUpdateActionContext context, String object_id) throws Exception {
        return true;
    }

}
