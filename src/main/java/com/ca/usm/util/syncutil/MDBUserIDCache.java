/*
 * Caches the user IDs of active contacts, those with inactive=0, from the "ca" billing data source
 * in an in-memory HashSet so membership checks need no query. papulateUserIDs fills the set, and
 * it must run before containsUser gives useful answers. putUser adds single IDs, and setUserIDSet
 * swaps in a whole set.
 */
package com.ca.usm.util.syncutil;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;

import java.util.HashSet;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MDBUserIDCache {
    private final static Log log = LogFactory.getLog(MDBUserIDCache.class);
    /**
     * Starts with room for 500 entries at load factor 0.75, so it grows only after 375 IDs.
     */
    private HashSet userID = new HashSet(500, (float) 0.75);
    private IDataSource dataSource;
    private Iterator iterator;
    private static String queryString = "select userid from ca_contact where inactive=0";

    public final void papulateUserIDs() {
        try {
            DBObject userObject = null;
            String userid = null;
            dataSource = BillingManager.getBillingDB("ca");
            iterator = dataSource.executeQuery(queryString);
            while (iterator.hasNext()) {
                userObject = (DBObject) iterator.next();
                userid = (String) userObject.get("userid");
                // Rows with a null userid are skipped, so the set never holds null.
                if (userid != null) {
                    userID.add(userid);
                    log.debug("The cached user: " + userid);
                }

            }
        } catch (Exception exception) {
            // Failures are printed and swallowed, so the set keeps whatever IDs were added before
            // the error.
            exception.printStackTrace();
        }
    }

    public boolean containsUser(String userid) {
        if (userID.contains(userid)) return true;
        else return false;
    }

    /**
     * @return Returns the userID.
     */
    public HashSet getUserIDSet() {
        // Returns the set itself, so changes made through it change the cache.
        return userID;
    }

    /**
     * @param userID The userID to set.
     */
    public void setUserIDSet(HashSet userID) {
        this.userID = userID;
    }

    /**
     * @return Returns the iterator.
     */
    public Iterator getCacheIterator() {
        return userID.iterator();
    }

    public void putUser(String userId) {
        if (userId != null) {
            userID.add(userId);
        }
    }

}
