/*
 * Reads role identifiers from the usm_role table and returns them as a string array, either every
 * role or only those whose domain_type matches a tenant's domain type. Both methods borrow a
 * connection with CommonDB.getDB and release it with CommonDB.freeDB in finally. On any exception
 * they roll back, log, and return whatever rows were read before the failure.
 */
package com.ca.usm.domain.user.service;

import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RoleHelper {

    public static final Log log = LogFactory.getLog(RoleHelper.class);

    /**
     * Parameterised query used by getAllRoles(Tenant). Its single bind value is a LIKE pattern,
     * rows with a null domain_type match every tenant, and the guest role is always excluded.
     */
    public static final String SELECT_ROLES = "select role_id from usm_role where " + "(domain_type like ? or domain_type is null) and role_id != 'guest'";

    public RoleHelper() {
    }

    public static String[] getAllRoles() {
        List<String> rolesList = new ArrayList<String>();
        CommonDB db = null;
        try {
            db = CommonDB.getDB();

            //$SQL$
            String rolesStr = "select role_id from usm_role where role_id != 'guest'";

            Iterator<?> roleItr = db.executeQuery(rolesStr);
            while (roleItr.hasNext()) {
                DBObject dbObj = (DBObject) roleItr.next();
                // A missing role_id value becomes an empty string rather than null.
                rolesList.add(dbObj.getString("role_id", ""));
            }
            db.commit();

        } catch (Exception e) {
            if (db != null) {
                db.rollback();
            }
            log.error("LOGGEDINUSER9485", e);
        } finally {
            if (db != null) {
                CommonDB.freeDB();
            }
        }
        return rolesList.toArray(new String[rolesList.size()]);
    }

    public static String[] getAllRoles(Tenant tObj) {
        Vector<String> retGroups = new Vector<String>();
        // A null tenant throws here, outside the try, so the exception reaches the caller and no
        // connection is taken.
        String dType = tObj.getDomainType();
        // A null or empty domain type falls back to TE. The value is then wrapped in percent
        // signs, so TE becomes %TE% and matches any domain_type containing TE.
        if (dType == null || dType.length() == 0) {
            dType = "TE";
        }
        dType = "%" + dType + "%";
        CommonDB db = null;
        try {
            db = CommonDB.getDB();

            if (log.isDebugEnabled()) {
                log.debug("getAllRoles , Query=" + SELECT_ROLES);
            }

            //$SQL$
            Iterator<IDataObject> iter = db.executeQuery(SELECT_ROLES, dType);
            while (iter.hasNext()) {
                DBObject dbObj = (DBObject) iter.next();
                String curGrp = dbObj.getString("role_id", "");
                if (log.isDebugEnabled()) {
                    log.debug("LOGGEDINUSER.getAllRoles: adding group: " + curGrp);
                }
                retGroups.add(curGrp);
            }

        } catch (Exception e) {
            if (db != null) {
                db.rollback();
            }
            log.error("LOGGEDINUSER36000", e);
        } finally {
            if (db != null) {
                CommonDB.freeDB();
            }
        }
        return retGroups.toArray(new String[retGroups.size()]);
    }
}
