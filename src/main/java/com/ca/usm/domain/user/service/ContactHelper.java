/*
 * Loads contact records as User objects and runs the paged user search with its access rules.
 * Single-user lookups check the shared user cache from User.getUserCache() first. On a miss they
 * query ca_contact and its joined location, job title and extension tables, wrap the CAContact row
 * in a User, and add it to the cache. Every database step follows one pattern: CommonDB.getDB(),
 * the query, commit, rollback on failure, and CommonDB.freeDB() in finally. search() runs a Search
 * query under role access-depth rules, then works out which of the returned users the caller may
 * delete, edit or modify. It packs those maps, the paging counts, the Search object and an
 * additional-info map into one Vector.
 */
package com.ca.usm.domain.user.service;

import com.ca.eiam.SafeException;
import com.ca.usm.common.Configuration;
import com.ca.usm.common.Search;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.user.CAContact;
import com.ca.usm.user.User;
import com.ca.usm.user.UserCache;
import com.ca.usm.user.security.authentication.EIAMAuthenticate;
import com.ca.usm.user.security.authentication.EiamAuthHelper;
import com.ca.usm.user.security.authentication.IAuthenticate;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ContactHelper {

    /**
     * A public logger, so other classes can log under this class's category.
     */
    public static final Log log = LogFactory.getLog(ContactHelper.class);

    /**
     * A complete statement with one placeholder, bound to the contact UUID bytes. The constant "1
     * as retrieved_location" column is added to every row it returns.
     */
    private static final String GET_USER_BY_UUID_SQL = "select a.*, b.location_name, b.address_1, b.address_2, b.address_3, b.address_4, b.address_5, b.address_6, b.city, b.comments, b.country, b.county, b.fax_number, b.mail_address_1, b.mail_address_2, b.mail_address_3, b.mail_address_4, b.mail_address_5, b.mail_address_6, b.pri_phone_number, b.state, b.zip, ca_state_province.description as state_name, ca_country.name as country_name, 1 as retrieved_location, ca_job_title.name as title_name from ca_contact a left outer join ca_location b on a.location_uuid = b.location_uuid left outer join ca_state_province on b.state = ca_state_province.id  left outer join ca_country on b.country = ca_country.id  left outer join ca_job_title on a.job_title = ca_job_title.id  where a.contact_uuid = ?";

    /**
     * Ends with "where ", so a caller must append a condition. getUserFromDb(String, boolean,
     * boolean) adds a userid match with one placeholder. Unlike the UUID query, it also left-joins
     * usm_contact_extension on both userid and contact_uuid to bring in data1 to data6.
     */
    public static final String GET_USER_BY_ID_SQL = "select a.*, b.location_name, b.address_1, b.address_2, b.address_3, b.address_4, b.address_5, b.address_6, b.city, b.comments, b.country, b.county, b.fax_number, b.mail_address_1, b.mail_address_2, b.mail_address_3, b.mail_address_4, b.mail_address_5, b.mail_address_6, b.pri_phone_number, b.state, b.zip, ca_state_province.description as state_name, ca_country.name as country_name, 1 as retrieved_location, ca_job_title.name as title_name,usm_contact_extension.data1,usm_contact_extension.data2,usm_contact_extension.data3,usm_contact_extension.data4,usm_contact_extension.data5, usm_contact_extension.data6 from ca_contact a left outer join ca_location b on a.location_uuid = b.location_uuid left outer join ca_state_province on b.state = ca_state_province.id  left outer join ca_country on b.country = ca_country.id  left outer join ca_job_title on a.job_title = ca_job_title.id left outer join usm_contact_extension on a.userid = usm_contact_extension.user_id and a.contact_uuid = usm_contact_extension.usm_contact_uuid where ";

    /**
     * Construct a transient user object for cert user
     *
     * @param userID
     * @return CAContact object
     */
    public static CAContact constructTransientEiamCertUser(String userID) {
        // Built in memory with no database read and no UUID. It belongs to the service provider
        // tenant with the spadministrator role.
        CAContact certUser = new CAContact();
        // set the user id
        certUser.setUserID(userID);
        // set the domain to SP domain
        certUser.m_default_domain = TenantHelper.getServiceProvider().getTenantID();
        // set role to spAdministrator
        certUser.m_default_role = "spadministrator";
        // will not set the UUID

        // set domain and role
        Hashtable<String, String> table = new Hashtable<String, String>();
        // The one domain-to-role pair, the SP tenant id to spadministrator, goes into
        // m_old_domain_role. m_retrieved_domain_role is then set to mark the domain roles as
        // already retrieved.
        table.put(certUser.m_default_domain, certUser.m_default_role);
        certUser.m_old_domain_role.addElement(table);
        certUser.m_retrieved_domain_role = true;
        certUser.put("inactive", 0);
        return certUser;
    }

    /**
     * Construct a transient user object for guest user
     *
     * @param userID
     * @return CAContact object
     */
    public static CAContact constructTransientEiamGuestUser(String userID) {
        // Same shape as the transient cert user, but with guest as the first and last name and
        // guest as the role in the service provider tenant. No database read is made.
        CAContact guestUser = new CAContact();
        // set the user id
        guestUser.setUserID(userID);
        // set first name, last name
        guestUser.setFirstName("guest");
        guestUser.setLastName("guest");
        // set the domain to SP domain
        guestUser.m_default_domain = TenantHelper.getServiceProvider().getTenantID();
        // set role to guest
        guestUser.m_default_role = "guest";
        // will not set the UUID

        // set domain and role
        Hashtable<String, String> table = new Hashtable<String, String>();
        table.put(guestUser.m_default_domain, guestUser.m_default_role);
        guestUser.m_old_domain_role.addElement(table);
        guestUser.m_retrieved_domain_role = true;
        guestUser.put("inactive", 0);
        return guestUser;
    }

    /**
     * Checks only that userID is non-empty, then reads straight from the database through
     * getUserFromDb. It neither reads nor fills the user cache; getUser(String, boolean, boolean)
     * does the caching around it. A null return means no single matching row, or a failed query.
     */
    public static User getUser(IAuthenticate callerSecurityHandle, String userID, boolean activeOnly, boolean ignoreCase) throws Exception {
        if ((userID == null) || userID.length() <= 0) {
            throw new Exception("User.getUser(IAuthenticate, String) - invalid userID");
        }

        // This can also return a transient cert or guest contact when userID matches the
        // configured default cert name.
        CAContact iUser = getUserFromDb(userID, activeOnly, ignoreCase);
        User retUser = null;

        if (iUser != null) {
            // The database row is wrapped in a new User. Nothing is cached at this point.
            retUser = new User(iUser);
            log.debug("returning newly created user [" + userID + "] : " + retUser);
        } else {
            log.debug("user [" + userID + "] NOT FOUND");
        }

        return retUser;
    }

    /**
     * Forces a reload. Any cached entry under userId is evicted, so getUser(userId) misses the
     * cache and re-reads the database, which caches the fresh User again.
     */
    public static User getUserFromDb(String userId) throws Exception {
        User u = getUserCache().getUser(userId);
        if (u != null) {
            // The eviction must come before the call to getUser. Otherwise getUser would return
            // the stale cached object.
            ContactHelper.clearUser(userId);
        }
        u = getUser(userId);
        if (u == null) {
            // Fallback when no user has this id: the same string is converted with
            // Util.getUuiDBytes and read as a contact UUID.
            byte[] userUuid = Util.getUuiDBytes(userId);
            u = getUserCache().getUser(userUuid);
            if (u != null) {
                ContactHelper.clearUser(u.getUserID());
            }
            // getUser(byte[]) looks in the cache by UUID first. On a miss it loads the row by
            // contact_uuid and caches the result under its user id.
            u = getUser(userUuid);
        }
        return u;
    }

    /**
     * Method to fetch the group email id using the group name
     *
     * @param groupName
     * @return the group's email address, or an empty string if none was found
     */
    public static String getGroupMailFromDb(String groupName) {
        // Returns the email_address of the first ca_contact row with contact_type 2308 whose
        // last_name equals groupName. If there is no such row, or the query fails, it returns the
        // empty string.
        log.debug("Fetching email id for group " + groupName); //$NON-NLS-1$
        CommonDB db = null;
        CAContact userObj = null;
        String email = "";
        try {
            db = CommonDB.getDB();
            Iterator<?> emailItr = db.executeQuery("Select email_address from ca_contact Where contact_type = 2308 AND last_name = ?;", groupName); //$NON-NLS-1$
            // Only the first row is used, so with duplicate group names the result follows the
            // database's row order.
            if (emailItr.hasNext()) {
                userObj = (CAContact) emailItr.next();
                email = userObj.getEmail();
            }
            // The commit ends the read transaction before the connection is released in finally.
            db.commit();
        } catch (Exception ex) {
            if (db != null) {
                db.rollback();
            }
            log.info("error in getGroupMailFromDb with group name", ex); //$NON-NLS-1$
        } finally {
            if (db != null) {
                CommonDB.freeDB();
            }
        }
        log.debug("Email id returned for the group " + groupName + " is " + email);
        return email;
    }

    /**
     * Looks in the cache by UUID bytes, then runs GET_USER_BY_UUID_SQL. On a query failure it logs
     * at info level and returns null; it does not throw.
     */
    public static User getUser(IAuthenticate callerSecurityHandle, byte[] uuid) throws Exception {
        if ((uuid == null) || (uuid.length <= 0))
            throw new Exception("User.getUser(IAuthenticate, String) - invalid userID");

        // A cache hit is returned at once, without any database access.
        User retUser = getUserCache().getUser(uuid);

        if (retUser != null) {
            return retUser;
        }

        CAContact userObj = null;
        CommonDB db = null;
        try {
            db = CommonDB.getDB();
            // The UUID byte array is bound as the single substitution value.
            Iterator<?> userItr = db.executeQuery(ContactHelper.GET_USER_BY_UUID_SQL, Arrays.asList(uuid));
            if (userItr.hasNext())
                userObj = (CAContact) userItr.next();
            db.commit();
        } catch (Exception ex) {
            if (db != null) {
                db.rollback();
            }
            log.info("error in getUser with uuid", ex);
        } finally {
            if (db != null) {
                CommonDB.freeDB();
            }
        }

        CAContact iUser = userObj;

        if (iUser != null) {
            retUser = new User(iUser);
            log.debug("returning newly created user [" + uuid + "] : " + retUser);
        } else {
            log.debug("user [" + uuid + "] NOT FOUND");
        }


        // The user is cached under its user id, although it was looked up by UUID.
        if (retUser != null)
            getUserCache().addUser(retUser.getUserID(), retUser);

        return retUser;
    }

    /**
     * All methods here share one cache instance, the one User.getUserCache() holds.
     */
    private static UserCache getUserCache() {
        return User.getUserCache();
    }

    /**
     * Adds only a non-empty check, then delegates with no security handle. An empty array throws
     * here, before any cache or database access.
     */
    public static User getUser(byte[] uuid) throws Exception {
        if (uuid == null || uuid.length <= 0) {
            throw new Exception("User.getUser(String) - invalid userID");
        }

        return getUser(null, uuid);
    }

    /**
     * Delegates the check to a fresh CAContact's verifyUserId. Only a null or empty id is rejected
     * before that call.
     */
    public static boolean verifyUserId(String userID) throws Exception {
        if ((userID == null) || userID.length() <= 0)
            throw new Exception("User.getUser(String) - invalid userID");
        CAContact iuser = null;
        try {
            iuser = new CAContact();
        } catch (Exception e) {
            log.error("Exception while verifying user id:" + userID, e);
        }
        return iuser.verifyUserId(userID);
    }

    /**
     * Empties the whole shared user cache.
     */
    public static void clearUsers(String domain) {
        getUserCache().clear();
    }

    /**
     * Removes only the entry keyed by this user id. An entry the cache may hold under another key,
     * such as a UUID, is not touched by this call.
     */
    public static void clearUser(String userId) {
        getUserCache().remove(userId);
    }

    /**
     * Cached lookup that returns inactive users as well and matches the id exactly as given.
     */
    public static User getUser(String userID) throws Exception {
        return getUser(userID, false, false);
    }

    /**
     * Same as getUser(String) with activeOnly set. A cached inactive user forces a database read
     * that excludes inactive rows.
     */
    public static User getActiveUser(String userID) throws Exception {
        return getUser(userID, true, false);
    }

    /**
     * A cache hit is returned as is, whatever ignoreCase says, unless activeOnly is set and the
     * cached user is inactive; then the database is read. A user loaded with
     * ignoreCase is cached under its stored id, which can differ in case from the requested id.
     */
    public static User getUser(String userID, boolean activeOnly, boolean ignoreCase) throws Exception {
        if ((userID == null) || (userID.length() <= 0))
            throw new Exception("User.getUser(String) - invalid userID");

        User u = getUserCache().getUser(userID);
        if (u != null && !(activeOnly && u.getStatus() == 1))
            return u;

        log.trace("getting user " + userID);

        // On a miss, the row is read with the same activeOnly and ignoreCase flags.
        u = getUser(null, userID, activeOnly, ignoreCase);

        if (u != null) {
            getUserCache().addUser(u.getUserID(), u);
        }

        return (u);
    }

    public static List<User> getUsers(String [] userIds) throws Exception {
        return getUsers(null, userIds);
    }
    
    /**
     * Fetches all ids in one query and never touches the user cache. A null or empty array throws
     * before any query.
     */
    public static List<User> getUsers(IAuthenticate callerSecurityHandle, String[] userIds) throws Exception {
        if ((userIds == null) || userIds.length <= 0) {
            throw new Exception("User.userIds(IAuthenticate, String[]) - invalid userIds");
        }
        List<User> retUsers = new ArrayList<User>();
        List<?> iUsers = getUsersById(userIds);
        if (iUsers != null) {
            for (int m=0; m<iUsers.size(); m++) {
            	// Each User is flagged as a partial user map, the same as rows from search(). Ids
            	// with no row are simply absent, so the result can be shorter than userIds.
            	User u = new User((CAContact) iUsers.get(m));
            	u.setPartialUserMapFlag(true);
                retUsers.add(u);
            }
        }
        return retUsers;
    }
    
    /**
     * Builds a single IN query with one placeholder per id. Any failure is rolled back, logged and
     * rethrown as a RuntimeException that keeps only the message.
     */
    private static List<IDataObject> getUsersById(String [] ids) {
        CommonDB db = null;
        try{
            String inStr = "";
            Vector<String> subs = new Vector<String>();
            for (int i=0; i<ids.length; i++) {
                // For ids {"a","b","c"} the loop builds "?, ?, ?". The comma is left off after the
                // last id, so the clause becomes "userid in ( ?, ?, ? )", with subs holding a, b,
                // c in order.
                inStr = inStr + "?";
                subs.add(ids[i]);
                if (ids.length > (i+1)) {
                    inStr = inStr + ", ";
                }
            }
            
            if (inStr.length() > 0) {
                inStr = "( "+inStr+" )";
            }
            
            String where = "userid in "+inStr;
            
            db = CommonDB.getDB();
            // Every row is copied into a list before finally frees the connection.
            Iterator<IDataObject> itr = db.queryObjects("ca_contact", where, subs);
            ArrayList<IDataObject> alist = new ArrayList<IDataObject>();
            while (itr.hasNext()) {
                alist.add(itr.next());
            }
            return alist;
        } catch (Exception e){
            if (db != null) {
                db.rollback();
            }
            log.error("error in getUsers",e);
            throw new RuntimeException(e.getMessage());
        } finally {
            if (db != null) {
                CommonDB.freeDB();
            }
        }
    }

    /**
     * Looks up the contact_uuid column of usm_account for an account id. It returns null for a
     * null id, no row, or a failed query.
     */
    public static String getUserUUIDByAccount(String accountid) {
        if (accountid == null)
            return null;
        CommonDB db = null;
        Object uuid = null;
        try {
            db = CommonDB.getDB();
            String sql = "select contact_uuid from usm_account where account_id=?";
            log.trace("getUUID Query: " + sql);
            Iterator uuidItr = db.executeQuery(sql, Arrays.asList(accountid));
            if (uuidItr.hasNext())
                uuid = ((DBObject) (uuidItr.next())).get("contact_uuid");
            db.commit();
        } catch (Exception e) {
            if (db != null) {
                db.rollback();
            }
            log.error("error in getUserUUIDByAccount", e);
        } finally {
            if (db != null) {
                CommonDB.freeDB();
            }
        }
        // The stored value is returned in its toString form.
        if (uuid != null)
            return uuid.toString();
        return null;
    }

    /**
     * Returns the total user count associated with a domain
     *
     * @param domain
     * @return the number of users in the domain
     */
    public static int getUserCount(String domain) throws Exception {
        // The count adds up to two queries. sql1 counts the domain's rows in
        // usm_contact_domain_role. For the service provider domain, sql2 also counts contacts that
        // have no domain-role row at all. For example, 40 rows plus 5 unassigned contacts gives
        // 45.
        int count = 0;
        String sql1 = "select count(*) as count from usm_contact_domain_role where domain = ?";
        Vector<String> subs = new Vector<String>();
        subs.add(domain);

        String sql2 = "select count(*) as count from ca_contact where userid not in ( select user_id from usm_contact_domain_role)";

        CommonDB db = null;

        Iterator<?> i1 = null;
        Iterator<?> i2 = null;
        try {
            db = CommonDB.getDB();
            i1 = db.executeQuery(sql1, subs);

            // Contacts with no domain role are counted toward the service provider domain only.
            // Any other domain leaves i2 null and adds nothing.
            if (TenantHelper.isServiceProvider(domain)) {
                i2 = db.executeQuery(sql2);
            }

            db.commit();
        } catch (Exception e) {
            // A failure is rolled back, logged and passed on to the caller.
            if (db != null) {
                db.rollback();
            }
            log.error("error getting total count for domain " + domain + " " + e.getMessage(), e);
            throw e;
        } finally {
            if (db != null) {
                CommonDB.freeDB();
            }
        }

        // Each iterator adds to the count only if it returned a row. A query that was never run
        // adds zero.
        if (i1 != null && i1.hasNext()) {
            DBObject dbo = (DBObject) i1.next();
            count = count + dbo.getInteger("count");
        }

        if (i2 != null && i2.hasNext()) {
            DBObject dbo = (DBObject) i2.next();
            count = count + dbo.getInteger("count");
        }


        return count;
    }

    /**
     * Searches User according to the filter-specifications.
     *
     * @param domainID
     *         users to be searched for in this domain
     * @param loggedinDomain
     *         domain of the logged in user
     * @param loggedinRoles
     *         roles of the logged in user
     * @param bucketSize
     *         size of the returned bucket of users
     * @param bucketNo
     *         the indicator of the bucket of users returned
     * @param searchType
     *         type of the search that is going to be performed, either standard, or extended
     * @param queryStr
     *         specification of the 'where' part of the search
     * @param returnParams
     *         not used
     * @param overRideFlag
     *         returned as the limit override flag
     * @param countFlag
     *         returned as the count flag
     * @return a vector, containing iterator on the hashmap containing the attributes of the searched users
     */
    public static Object search(String domainID, String loggedinDomain,
                                List<?> loggedinRoles, String bucketSize, String bucketNo,
                                String searchType, String queryStr, String returnParams,
                                String overRideFlag, String countFlag) {

        // Inside the method, an invalid domain returns null. A failure while building the result
        // leaves the inner steps out but still adds the additional-info map with result 0. The
        // outer catch returns whatever the results vector holds at that point.
        if (log.isDebugEnabled()) {
            log.debug("User.search() - domainID: " + domainID);
        }
        String sqlQuery = "";
        Vector<Object> results = new Vector<Object>();
        String spdomain = TenantHelper.getServiceProviderID();
        int searchLevel = 1;
        try {
            int resultCode = 1;
            int authenticate = 1;

            try {

                // A missing, empty or zero bucketSize keeps the default of 100 rows per bucket. A
                // missing bucketNo keeps bucket 1. A non-numeric value throws
                // NumberFormatException, which the inner catch turns into result 0.
                int bucketsize = 100;
                int bucketnumber = 1;
                if (bucketSize != null && bucketSize.length() > 0
                        && Integer.parseInt(bucketSize) != 0) {
                    bucketsize = Integer.parseInt(bucketSize);
                }

                if (bucketNo != null && bucketNo.length() > 0) {
                    bucketnumber = Integer.parseInt(bucketNo);
                }

                int count = 0;
                int endcount = 0;
                // With bucketsize 25 and bucketnumber 3, this first value is 50. It is worked out
                // again from the real row count after the query.
                int startcount = bucketsize * (bucketnumber - 1);
                int totalcount = 0;

                if (domainID == null || domainID.length() == 0) {
                    log.info("User.search() - ERROR - invalid domain : " + domainID);
                    return null;
                }

                // Make the actual call to Search
                Search s = Search.getSearch("user");

                // set the dynamic parameters

                Vector<?> searchFilter = Util.getArgs(queryStr);
                // The parsed filter, the raw query string and the search type are stored on the
                // Search object, ahead of its select.
                s.setFilter(searchFilter);
                s.put("filter", s.getFilter());
                s.put("query", queryStr);
                s.put("searchtype", searchType);
                s.setBucketSize(bucketsize);
                s.setBucketNum(bucketnumber);

                // Perform DB query
                Iterator<?> Result = null;
                CommonDB db = null;
                // This connection serves the role lookup and the user select. Both branches below
                // free it before the domain-role query reopens one.
                db = CommonDB.getDB();

                // role access rules
                if (!Util.isEmpty(queryStr)) {
                    try {
                        // The "usersearch" setting from the userdefaults configuration turns on
                        // the depth-based restrictions when it equals 1. Any other value falls
                        // through to an unrestricted select.
                        int configValue = Integer.valueOf(Configuration.getConfigurationValue("userdefaults", "usersearch"));
                        // collect the access depths of all roles of the logged in user
                        StringBuilder sb = new StringBuilder ( "select access_depth from usm_role where role_id in (?" );
                        for ( int i = 1; i < loggedinRoles.size(); i++ ) {
                        	sb.append(",?");
                        }
                		sb.append(")");
                        Iterator<IDataObject> iterRoles = db.executeQuery ( sb.toString(), loggedinRoles );

                        ArrayList<Integer> roleAccessDepths = new ArrayList<Integer>();
                        while(iterRoles.hasNext()){
                          IDataObject obj = iterRoles.next();
                          roleAccessDepths.add(obj.getInteger("access_depth", 0));
                        }

                        // The checks run in order: depth -1 first, then 0 or 1. spadministrator
                        // always skips both and gets the unrestricted select. Single quotes in the
                        // domain id are doubled before it goes into the SQL, so o'x becomes o''x.
                        if (configValue == 1 && !loggedinRoles.contains("spadministrator") && roleAccessDepths.contains(Integer.valueOf(-1))) {
                          // access depth -1: no restriction in the SP domain
                          if (loggedinDomain.equals(spdomain)) {
                            sqlQuery = "";
                          } else {
                            // users of this domain and its child domains
                            sqlQuery = " c.userid in ( select user_id from usm_contact_domain_role where " +
                              "domain in ( select tenant_id from usm_tenant where " +
                              "path like '%/" + loggedinDomain.replace("'", "''") + "/%'))";

                          }
                          // For domain acme in the non-SP case, the pattern '%/acme/%' matches any
                          // tenant path that contains /acme/, such as /sp/acme/ and /sp/acme/sub/.
                          Result = s.select(db, sqlQuery);
                        } else if (configValue == 1 && !loggedinRoles.contains("spadministrator")
                            && (roleAccessDepths.contains(Integer.valueOf(0)) || roleAccessDepths.contains(Integer.valueOf(1)))) {
                          // In this depth 0 or 1 branch, the SP domain keeps users with no role
                          // row outside the SP domain. Any other domain uses '%/acme/', which has
                          // no trailing wildcard, so it matches only tenants whose path ends in
                          // /acme/. Child domains are left out.
                          if(loggedinDomain.equals(spdomain)){
                            // users without a domain role in any other domain
                            sqlQuery = " c.userid not in (select user_id from usm_contact_domain_role where " +
                                "domain != '" + loggedinDomain.replace("'", "''") + "')";
                          }
                          else {
                            // users of domains whose path ends with this domain
                            sqlQuery = " c.userid in ( select user_id from usm_contact_domain_role where " +
                              "domain in ( select tenant_id from usm_tenant where " +
                              "path like '%/" + loggedinDomain.replace("'", "''") + "/'))";

                          }
                          Result = s.select(db, sqlQuery);
                        }
                        else {
                            // No restriction applies: the feature is off, the caller is
                            // spadministrator, or no role has depth -1, 0 or 1.
                            Result = s.select(db, "");

                        }
                        db.commit();


                    } catch (Exception se) {
                        if (db != null) {
                            db.rollback();
                        }
                        log.error("CSEARCH1", se);
                        // A failed role lookup or select leaves Result null and marks the whole
                        // search result as 0.
                        resultCode = 0;
                    } catch (Throwable st) {
                        if (db != null) {
                            db.rollback();
                        }
                        // A non-Exception Throwable is only rolled back and logged at debug level.
                        // resultCode stays 1.
                        log.debug("caught throwable");
                    } finally {
                        if (db != null) {
                            CommonDB.freeDB();
                        }
                    }
                } else {
                    // The connection is freed here because the empty-query path never reaches the
                    // finally block above.
                    CommonDB.freeDB();
                }

                String uids = "";
                // The quote that opens each user id literal. On SQL Server it becomes N' so the
                // literal is Unicode, giving N'bob' instead of 'bob'.
                String sMarkUnicodeN = "'";
                // here we are using database specific characters (N) so may need to adjust for that
                if (db.getType() == IDataSource.DB_SQLServer)
                    sMarkUnicodeN = "N" + sMarkUnicodeN;
                // All three maps start with every returned user, keyed by UUID string and mapped
                // to the user id. The domain-role pass below only removes entries, so each map
                // ends up as a subset of the returned users.
                HashMap<String, String> deletableUsers = new HashMap<String, String>();
                HashMap<String, String> editableUsers = new HashMap<String, String>();
                HashMap<String, String> modifiableUsers = new HashMap<String, String>();

                // list of returned users. to be used when determining if
                // a user is editable or modifieable
                Vector<String> returnedUsers = new Vector<String>();

                Vector<User> UserObjects = new Vector<User>();
                if (Result != null) {
                    // count even those users' which are devoid of
                    // domain/role association
                    while (Result.hasNext()) {
                        // Only the first bucketsize rows become User objects. Later rows are
                        // skipped, but each still raises totalcount, so totalcount is every row
                        // the iterator gave.
                        if (count < bucketsize) {
                            count++;
                            CAContact tmpIUser = (CAContact) Result.next();
                            User tmpU = new User(tmpIUser);
                            tmpU.setPartialUserMapFlag(true);
                            UserObjects.addElement(tmpU);
                            // The escaped id is used both for the non-empty check and for the
                            // quoted literal, because it is concatenated into the domain-role SQL.
                            String uid = tmpIUser.getUserIDEscaped();
                            String uuid = Util.getUuiDString((byte[]) tmpIUser.getUserUUID());
                            if (uid != null && uid.length() > 0) {
                                if (uids.length() > 0) {
                                    uids += ", ";
                                }

                                // Two users build the list 'alice', 'bob', or N'alice', N'bob' on
                                // SQL Server.
                                uids = uids + sMarkUnicodeN
                                        + tmpIUser.getUserIDEscaped()
                                        + "'";

                            }
                            if (uid == null)
                                uid = "";
                            // A user with no id is stored with an empty value. The later
                            // unassigned-user pass keys off that value.
                            deletableUsers.put(uuid, uid);
                            editableUsers.put(uuid, uid);
                            modifiableUsers.put(uuid, uid);
                            returnedUsers.add(uuid);
                        } else {
                            Result.next();
                        }
                        totalcount++;
                    }

                }

                // now, lets set the delete,editable,modifiable booleans
                if (uids.length() > 0) {
                    // Wrapped as " ( 'alice', 'bob' ) " for the IN clause. It is skipped
                    // altogether when no returned user had an id.
                    uids = " ( " + uids + " ) ";
                    // Joins each domain-role row with its tenant, to get the path, and with its
                    // contact, to get the UUID. The result is one row per user and domain-role
                    // pair.
                    String domainRolesSql = "select dr.*, t."
                            + "path" + ", c."
                            + "contact_uuid" + " from "
                            + "usm_contact_domain_role"
                            + " dr, " + "usm_tenant"
                            + " t, " + "ca_contact"
                            + " c where dr."
                            + "user_id" + " in " + uids
                            + " and t." + "tenant_id"
                            + " = dr." + "domain"
                            + " and c." + "userid"
                            + " = dr." + "user_id";

                    Iterator<?> domainRolesItr = null;

                    try {
                        db = CommonDB.getDB();
                        // If this query fails, domainRolesItr stays null. All returned users keep
                        // full access in the maps, and only the unassigned-user rule below can
                        // still remove entries.
                        domainRolesItr = db.executeQuery(domainRolesSql);
                        db.commit();
                    } catch (Exception se) {
                        if (db != null) {
                            db.rollback();
                        }
                        log.error("CSEARCH1", se);
                    } catch (Throwable st) {
                        if (db != null) {
                            db.rollback();
                        }
                        log.debug("caught throwable");
                    } finally {
                        if (db != null) {
                            CommonDB.freeDB();
                        }
                    }
                    int maxLoggedinRole = -1;
                    // The first role matched in this order wins. A caller holding both
                    // stadministrator and administrator gets level 1. Callers with none of the
                    // four roles get -1.
                    if (loggedinRoles.contains("spadministrator")) {
                        maxLoggedinRole = 0;
                    } else if (loggedinRoles.contains("stadministrator")) {
                        maxLoggedinRole = 1;
                    } else if (loggedinRoles.contains("administrator")) {
                        maxLoggedinRole = 2;
                    } else if (loggedinRoles.contains("servicemanager")) {
                        maxLoggedinRole = 3;
                    }

                    // what we will do now is that we will compare the maxLoggedinRole
                    // with each of the users in the returned domain roles.
                    // based on that we set the modifiable,deletable.. all 
                    // other access test need to be done at the servlet level
                    Vector<String> drusers = new Vector<String>();
                    // One iteration per domain-role row. A user with roles in several domains is
                    // checked once per row, so a removal caused by any one row stands.
                    if (domainRolesItr != null && domainRolesItr.hasNext()) {

                        // all users / domain combos should iterate through this
                        while (domainRolesItr.hasNext()) {
                            DBObject dro = (DBObject) domainRolesItr
                                    .next();
                            String domain = dro.getString("domain");
                            String role = dro.getString("role_id");
                            // The UUID is turned into the same string form as the map keys, so
                            // removals hit the entries built from the search rows.
                            String uuid = Util.getUuiDString((byte[]) dro.get("contact_uuid"));
                            String path = dro.getString("path");

                            // add to list of users which have associated domain 
                            // role
                            drusers.add(uuid);

                            // Levels 1 to 3 check the target's role and domain against the
                            // caller's; unmatched rows keep their entries. Any other level value
                            // removes nothing.
                            switch (maxLoggedinRole) {
                                case -1:
                                    // no admin role: nothing is deletable, editable or modifiable
                                    deletableUsers.remove(uuid);
                                    editableUsers.remove(uuid);
                                    modifiableUsers.remove(uuid);
                                    break;
                                case 0:
                                    // SP admins keep full access
                                    break;
                                case 1:
                                    // users outside the own domain path cannot be deleted
                                    if (path.indexOf("/" + loggedinDomain + "/") == -1)
                                        deletableUsers.remove(uuid);

                                    // SP admin users can neither be edited nor deleted
                                    if (role.equals("spadministrator")
                                            || role.equals("spadministratorR")) {
                                        // The R-suffixed spadministrator variant is treated the
                                        // same as spadministrator here.
                                        editableUsers.remove(uuid);
                                        deletableUsers.remove(uuid);
                                    }
                                    break;
                                case 2:
                                    // A domain administrator can delete only through rows in its
                                    // own logged-in domain. This compares the domain ids directly,
                                    // not tenant paths.
                                    if (!(domain.equals(loggedinDomain)))
                                        deletableUsers.remove(uuid);
                                    if (role
                                            .equals("spadministrator")
                                            || role
                                            .equals("stadministrator")
                                            || role
                                            .equals("spadministratorR")
                                            || role
                                            .equals("stadministratorR")) {
                                        // SP/ST admins can neither be deleted nor edited
                                        deletableUsers.remove(uuid);
                                        editableUsers.remove(uuid);
                                    }
                                    // SP/ST admins of the own domain cannot be modified
                                    if (domain.equals(loggedinDomain) &&
                                            (role
                                                    .equals("spadministrator")
                                                    || role
                                                    .equals("stadministrator")
                                                    || role
                                                    .equals("spadministratorR")
                                                    || role
                                                    .equals("stadministratorR"))) {

                                        // Modifiable is removed only for SP or ST admin rows in
                                        // the caller's own domain. In another domain they stay
                                        // modifiable but not deletable or editable.
                                        modifiableUsers.remove(uuid);
                                    }
                                    break;
                                case 3:
                                    // no service mngr can delete or edit SP/ST/AO
                                    if (!(domain.equals(loggedinDomain)))
                                        deletableUsers.remove(uuid);
                                    if (role
                                            .equals("spadministrator")
                                            || role
                                            .equals("stadministrator")
                                            || role
                                            .equals("spadministratorR")
                                            || role
                                            .equals("stadministratorR")) {
                                        deletableUsers.remove(uuid);
                                        editableUsers.remove(uuid);
                                    }
                                    if (role
                                            .equals("administrator")
                                            || role
                                            .equals("administratorR")) {
                                        // Service managers lose delete and edit rights over
                                        // administrators as well as over SP and ST admins.
                                        // Modifiable is never removed at this level.
                                        deletableUsers.remove(uuid);
                                        editableUsers.remove(uuid);
                                    }

                                    break;
                                default:
                            }
                        }
                    }
                    // users without domain role associations are not deletable
                    // unless logged in to the SP domain without an admin role
                    if (!loggedinDomain.equals(spdomain)
                            || maxLoggedinRole < 0) {
                        // lets look at the returned users which didnt have
                        // domain/role association
                        for (int j = 0; j < returnedUsers.size(); j++) {
                            String ruid = returnedUsers.elementAt(j);
                            // Users whose stored id is empty keep their deletable entry, because
                            // the check needs a non-empty value.
                            if (ruid != null && ruid.length() > 0 &&
                                    !drusers.contains(returnedUsers.elementAt(j)) &&
                                    (deletableUsers.get(ruid).length() > 0)) {
                                deletableUsers.remove(returnedUsers.elementAt(j));
                            }
                        }
                    }

                }
                // The user iterator and the three access maps are added only when at least one
                // user was kept, so the count map can be the vector's first element.
                if (count > 0) {
                    // only return an iterator
                    // for one loop per vector

                    results.add(UserObjects.iterator());
                    // Each map carries an iterator over the UUID keys, under a fixed name, instead
                    // of the map itself.
                    HashMap<String, Iterator<String>> dus = new HashMap<String, Iterator<String>>();
                    dus.put("deletableUsers", deletableUsers.keySet().iterator());
                    results.add(dus);
                    HashMap<String, Iterator<String>> eus = new HashMap<String, Iterator<String>>();
                    eus.put("editableUsers", editableUsers.keySet().iterator());
                    results.add(eus);
                    HashMap<String, Iterator<String>> mus = new HashMap<String, Iterator<String>>();
                    mus.put("modifiableUsers",
                            modifiableUsers.keySet().iterator());
                    results.add(mus);
                }

                /*****************************************************
                 * * Add the vector containing the count information
                 *****************************************************/

                int buckno;
                // A bucket number of 0 on the Search object is treated as 1. The endcount and
                // startcount values describe the rows returned in this call.
                if (s.getBucketNum() == 0)
                    buckno = 1;
                else
                    buckno = s.getBucketNum();
                // With count 25 and bucket 3 of size 25, endcount is 75 and startcount is 51. With
                // count 0, startcount ends up one past endcount.
                endcount = count + (buckno - 1) * s.getBucketSize();
                startcount = endcount - count + 1;

                // number of buckets from the search's total count
                int bucketCount = s.getTotalCount() / s.getBucketSize();
                // The total is rounded up: a total count of 130 with bucket size 25 gives 5 full
                // buckets plus a remainder of 5, so 6 buckets.
                int bucketRemainer = s.getTotalCount() % s.getBucketSize();
                if (bucketRemainer > 0)
                    bucketCount++;

                HashMap<String, String> Hcount = new HashMap<String, String>();
                Hcount.put("", "iccount"); // New Line to the count item
                Hcount.put("totalbuckets", Integer.toString(bucketCount));
                Hcount.put("bucketno", Integer.toString(bucketnumber));
                Hcount.put("endcount", Integer.toString(endcount));
                Hcount.put("totalcount", Integer.toString(totalcount));
                Hcount.put("startcount", Integer.toString(startcount));
                Hcount.put("bucketsize", Integer.toString(bucketsize));
                results.add(Hcount);
                // The Search object must already hold a "parameters" Vector; this code takes it,
                // changes it and stores it back.
                Vector<String> params = (Vector<String>) s.get("parameters");

                // add the name, strip alias prefixes and drop contact_uuid columns
                params.add("a.name");
                // Each entry of the form "x as y" is cut down to the alias y. Entries containing
                // contact_uuid are dropped. For example, "a.first_name as fname" becomes "fname".
                int c = params.size();
                for (int i = 0; i < c; i++) {
                    String parameter = params.elementAt(i).trim();
                    int index = parameter.indexOf(" as ");
                    if (index != -1) {
                        parameter = parameter.substring(index + 4).trim();
                        params.setElementAt(parameter, i);
                    }
                    if (parameter.indexOf("contact_uuid") != -1) {

                        // remove this guy since we dont want it to go into
                        // the returned vector.

                        params.remove(i);
                        // Stepping i and c back after a removal makes the loop test the element
                        // that moved into slot i, and stops it from running past the shortened
                        // vector.
                        i--;
                        c--;

                    }
                }
                s.put("parameters", params);
                // The Search object goes in after the count map. Callers read its parameters and
                // filter from here.
                results.add(s);
            } catch (Exception e) {
                // This catch covers everything from the bucket parsing onward. Elements not yet
                // added are left out, and the additional-info map is still built with result 0.
                log.error("USER SEARCH", e); //$NON-NLS-1$
                resultCode = 0;
            }

            // buildAdditionalInfo
            HashMap<String, Object> aInfo = new HashMap<String, Object>();
            // As with the count map, the empty-string key carries the map's tag, here
            // AdditionalInfo.
            aInfo.put("", "AdditionalInfo");

            String domainName = null;

            if (domainID.length() > 0) {
                Tenant tobj = TenantHelper.getTenant(domainID);
                domainName = tobj.getTenantName();
            }
            if (domainName == null)
                domainName = "";
            // A blank search type is reported as standard. The value passed to the Search object
            // above is not changed.
            if (searchType.trim().length() <= 0) {
                searchType = "standard";
            }

            aInfo.put("authenticate",
                    Integer.toString(authenticate));
            aInfo.put("domainid", domainID);
            aInfo.put("domainname", domainName);
            aInfo.put("searchtype", searchType);
            aInfo.put("limitoverride", overRideFlag);
            aInfo.put("countflag", countFlag);

            // searchLevel and authenticate keep their starting value of 1; nothing in this method
            // changes them.
            aInfo.put("searchlevel", Integer.valueOf(searchLevel));
            aInfo.put("matchedCount", "-1");
            aInfo.put("result", Integer.toString(resultCode));

            // Adds the parsed query clauses under "query" before the map is appended as the last
            // element of the vector.
            returnQuery(aInfo, queryStr);
            results.add(aInfo);
        } catch (Exception e) {
            log.error("Exception while searching for User", e);
        }
        return results;
    }

    /**
     * Splits the query into clauses on ':' and each clause into field, operand and optional value
     * on '|'. The result is stored as a Vector of tagged Hashtables under "query". A null or empty
     * query adds nothing.
     */
    private static void returnQuery(HashMap<String, Object> aInfo, String query) {
        if ((query == null) || (query.length() <= 0))
            return;

        Vector<Hashtable<?, ?>> tok = new Vector<Hashtable<?, ?>>();
        Hashtable<String, Object> qItem = new Hashtable<String, Object>();
        qItem.put("", "query_item");

        // A query such as "last_name|like|smi%:city|=|Rome" yields two items. The first has
        // display_str [last_name, like, smi%] and query_value "last_name like smi%".
        StringTokenizer clauseTok = new StringTokenizer(query, ":");
        while (clauseTok.hasMoreTokens()) {
            String clause = clauseTok.nextToken();
            StringTokenizer elementTok = new StringTokenizer(clause, "|");

            try {
                String field = elementTok.nextToken();
                // A clause with no operand throws NoSuchElementException here. A missing value
                // becomes the empty string.
                String operand = elementTok.nextToken();
                String value = "";
                if (elementTok.hasMoreTokens())
                    value = elementTok.nextToken();

                String dbCluse = field + " " + operand + " " + value;

                Vector<String> dValCol = new Vector<String>();
                dValCol.addElement(field);
                dValCol.addElement(operand);
                dValCol.addElement(value);

                qItem.put("display_str", dValCol);

                qItem.put("query_value", dbCluse);

                tok.addElement(qItem);

                // Each item gets a new Hashtable, so earlier entries in tok are not overwritten.
                qItem = new Hashtable<String, Object>();
                qItem.put("", "query_item");
            } catch (Exception e) {
                // One malformed clause ends parsing. aInfo then gets no "query" entry, and clauses
                // parsed before it are dropped as well.
                log.error("malformated query string:" + query, e);
                return;
            }
        }
        // The key is only set after every clause has parsed.
        aInfo.put("query", tok);
    }

    /**
     * Exact, case-sensitive comparison with the configured default cert name.
     */
    public static boolean isCertUser(String userid) throws SafeException {
        return userid.equals(EiamAuthHelper.getEiamDefaultCertName());
    }

    /**
     * Fetch all active users with a given role.
     *
     * @param roleID
     * @return a Vector of User objects.
     */
    public static Vector<User> getUsers4Role(String roleID) {
        // Returns every user holding roleID whose ca_contact row has inactive = 0. The Vector is
        // empty on any failure.
        CommonDB db = null;
        Vector<User> users = new Vector<User>();

        try {
            List<String> substitutions = Arrays.asList(roleID);
            // The join gives one row per matching domain-role entry, so a user holding the role in
            // two domains is added twice.
            String sql = "select * from usm_contact_domain_role, ca_contact where usm_contact_domain_role.role_id = ? and ca_contact.inactive = 0 and usm_contact_domain_role.user_id = ca_contact.userid";
            db = CommonDB.getDB();
            Iterator<?> i = db.executeQuery(sql, substitutions);
            // The commit comes before the rows are turned into Users, and the connection stays
            // held until finally.
            db.commit();

            while (i.hasNext()) {
                // Each user is loaded through the cached getUser(String), so a cached copy is
                // returned in place of the joined row.
                User u = ContactHelper.getUser(((DBObject) i.next()).getString("user_id"));
                users.addElement(u);
            }
        } catch (Exception e) {
            if (db != null) {
                db.rollback();
            }
            log.error("error in getUsers4Role for role " + roleID, e);
        } finally {
            if (db != null) {
                CommonDB.freeDB();
            }
        }

        return users;
    }

    /**
     * method to return all the domains that the given user has a domain role in
     */
    public static Vector<String> getAllDomains(User u) throws Exception {
        // Takes the keys of the user's domain-role map, so each domain appears once whatever roles
        // the user holds in it.
        Iterator<String> domainsItr = u.getDomainRoles().keySet()
                .iterator();
        Vector<String> domains = new Vector<String>();

        while (domainsItr.hasNext()) {
            domains.add(domainsItr.next());
        }
        return domains;
    }

    /**
     * validates that the given domain is a domain that this user belongs to.
     * returns a non-null auth struct if the domain is not valid. otherwise returns null.
     */
    public static IAuthenticate validateDomain(String domain, String userid) throws Exception {
        // The default cert user always passes. Any other user is loaded as an active user, and the
        // domain must be one of its domain-role keys. A null domain always fails.
        IAuthenticate retAuth = null;
        try {
            if (isCertUser(userid)) return null;
            // The value of the userdefaults useridcasesensitive setting is passed as the
            // ignoreCase argument.
            User user = ContactHelper.getUser(userid, true, Configuration.isConfigurationEnabled("userdefaults", "useridcasesensitive"));
            if (domain == null || !getAllDomains(user).contains(domain)) {
                log.debug("validateDomain() - user " + userid + " does not belong to domain " + domain);
                // The failure is reported as an unauthenticated EIAMAuthenticate for this user id,
                // with user account control 3.
                retAuth = new EIAMAuthenticate();
                retAuth.setUserID(userid);
                retAuth.setAuthenticated(false);
                retAuth.setUserAccountContol(3);
            }
            return retAuth;
        } catch (Exception e) {
            log.error("validateDomain() - unexpected error:" + e.getMessage());
            // The error is logged with its message only and rethrown unchanged.
            throw e;
        }
    }

    /**
     * Returns a CAContact only when exactly one row matches. The transient cert and guest ids come
     * back before any database access. Zero rows, several rows, or a failed query all give null,
     * with a warning or info log.
     */
    public static CAContact getUserFromDb(String userID, boolean activeUsersOnly, boolean ignoreCase) {
        CAContact userObj = null;
        CommonDB db = null;
        // userID2 is the value bound to the query, lowercased when ignoreCase is set. It is also
        // what the log messages show.
        String userID2 = userID;
        try {

            /** CERT-* user ids may also belong to real users, so only build the */
            /** transient cert user if the id is exactly the default cert name */
            if ((userID.startsWith("CERT-") || userID.startsWith("cert-"))
                    && (userID.equals(EiamAuthHelper.getEiamDefaultCertName()))) {
                // Both conditions must hold, so a CERT- id that is not the configured default cert
                // name still goes to the database.
                return constructTransientEiamCertUser(userID);
            }

            /** GUEST-* user ids may also belong to real users, so only build the */
            /** transient guest user if the id matches the default cert name */
            if ((userID.startsWith("GUEST-") || userID.startsWith("guest-"))
                    && userID.equals("GUEST-" + EiamAuthHelper.getEiamDefaultCertName().substring("GUEST-".length() - 1))) {
                // The expected guest id is "GUEST-" followed by part of the default cert name. A
                // GUEST- or guest- id that differs from it is looked up in the database like any
                // other id.
                return constructTransientEiamGuestUser(userID);
            }

            db = CommonDB.getDB();
            // The userid condition must be appended, because GET_USER_BY_ID_SQL ends with "where
            // ".
            StringBuilder sql = new StringBuilder(GET_USER_BY_ID_SQL);
            if (ignoreCase) {
                // LOWER is applied to the column and Java lowercases the bound value, so Bob and
                // BOB both match a stored bob.
                sql.append(" LOWER(a.").append("userid").append(") =?");
                userID2 = userID2.toLowerCase();
            } else {
                sql.append(" a.").append("userid").append(" =?");
            }

            if (activeUsersOnly) {
                // Active filtering excludes only rows whose inactive column is 1.
                sql.append(" AND a.").append("inactive").append(" != 1");
            }

            // The rows are read into a list so they can be counted. Only the count decides whether
            // a user is returned.
            List<CAContact> users = IteratorUtils.toList(db.executeQuery(sql.toString(), Arrays.asList(userID2)));

            db.commit();

            // A case-insensitive lookup can find both Bob and bob, and returns null rather than
            // pick one.
            if (users.size() == 1) {
                userObj = users.get(0);
            } else if (users.size() > 1) {
                log.warn("Found more than one user with userid:" + userID2);
            } else {
                log.warn("No user found with userid:" + userID2);
            }


        } catch (Exception ex) {
            if (db != null) {
                db.rollback();
            }
            // Failures are logged at info level and end as a null return.
            log.info("error in getUser user id: " + userID2, ex);
        } finally {
            if (db != null) {
                CommonDB.freeDB();
            }
        }

        // The caller cannot tell "not found", "ambiguous" and "query failed" apart, since all
        // three return null.
        return userObj;
    }
}
