package com.ca.usm.util.syncutil;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.datasource.IDataSource;

public class UserUtility {

    /**
     * Sets inactive to '0' for the user, commits and returns the updated row count. A null id
     * becomes the literal "null". Errors are printed, then rethrown.
     */
    public static int activatUser(String userId) throws Exception {
        int result;
        // escape single quotes so the user id cannot break out of the SQL literal
        String queryString = "update ca_contact set inactive='0' where userid = '" + String.valueOf(userId).replace("'", "''") + "'";
        try {
            IDataSource dataSource = BillingManager.getBillingDB("ca");
            result = dataSource.executeUpdate(queryString);
            dataSource.commit();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return result;
    }
}
