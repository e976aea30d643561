/*
 * Wraps a CAContact record as a user and adds change tracking, validation, account links, domain
 * access checks and event posting on top of it. Each setter first copies the current contact value
 * into oldProp and then passes the new value to m_user. save validates with checkMandatory and
 * persists the contact. It then posts an event that pairs oldProp with a fresh snapshot from
 * getUserProperties, reconciles the account links given to setAccounts, and stores the user in the
 * static UserCache. Database helpers take a connection from CommonDB and commit or roll back, most
 * of them releasing it with freeDB. getUserMap flattens the user into nested maps, or into a short
 * PARTIAL map when the partial flag is set, which search sets on every user it returns.
 */
package com.ca.usm.user;

import com.ca.usm.common.Account;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.domain.account.service.AccountHelper;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.events.EventManager;
import com.ca.usm.events.EventObject;
import com.ca.usm.soap.axisInterfaces.FilterBean;
import com.ca.usm.user.security.authentication.EiamAuthHelper;
import com.ca.usm.util.DateTime;
import com.ca.usm.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

public class User implements Serializable {
    private static final Log log = LogFactory.getLog(User.class);

    /**
     * One cache shared by every User instance; save, activate and updateUserCache add entries
     * keyed by user ID, and destroy removes them.
     */
    private static UserCache userCache = new UserCache();

    /**
     * hasDomainAccess sorts these role IDs into three groups: roles that reach every domain,
     * administrator roles that reach their own domain and tenants under it, and roles that reach
     * only their own domain.
     */
    public static final String ROLE_SPADMIN_R = "spadministratorR";
    public static final String ROLE_ADMIN_R = "administratorR";
    public static final String ROLE_ENDUSER_R = "enduserR";
    public static final String ROLE_SMAENDUSER = "smaenduser";
    public static final String ROLE_STADMIN_R = "stadministratorR";
    public static final String ROLE_SERVICEMANAGER = "servicemanager";
    public static final String ROLE_REQUESTMANAGER = "requestmanager";
    public static final String ROLE_SPADMIN = "spadministrator";
    public static final String ROLE_CATADMIN = "catadministrator";
    public static final String ROLE_CATENDUSER = "catalogenduser";
    public static final String ROLE_ADMIN = "administrator";
    public static final String ROLE_ENDUSER = "enduser";
    public static final String ROLE_STADMIN = "stadministrator";
    public static final String ROLE_SYSADMIN = "sysadmin";
    public static final String ROLE_GUEST = "guest";
    /**
     * Status codes as returned by getStatus; getUserMap sends the number as a string, so an active
     * user shows "0".
     */
    public static final int USER_STATUS_ACTIVE = 0;
    public static final int USER_STATUS_INACTIVE = 1;

    /**
     * Table and column names matching those used by VERIFY_USER_ID_SQL.
     */
    public static final String TBL_NAME = "ca_contact";
    public static final String FLD_USER_ID = "userid";

    public static final String FLD_CONTACT_UUID = "contact_uuid";

    /**
     * Account IDs handed to setAccounts; processAccounts compares them with the links stored in
     * the database.
     */
    private Vector<Object> a_account = new Vector<Object>();
    /**
     * Set by setAccounts and cleared by removeAccount; processAccounts does nothing while it is
     * false, so account links change only after setAccounts.
     */
    private boolean resetAccounts = false;
    private int a_type = 1;
    private boolean a_requestAccount = false;

    private Vector<?> a_appuser = new Vector<Object>();
    private Vector<?> a_dash = new Vector<Object>();

    /**
     * True only when the contact was built by the no-argument constructor; save uses it to choose
     * OBJECT_CREATED and clears it once the event is posted.
     */
    private boolean isNew = false;
    private boolean isModified = false;
    private boolean isDeleted = false;
    /**
     * Values captured before each setter changes a field, keyed like getUserProperties, with null
     * stored as ""; a second call to the same setter overwrites the entry with the value left by
     * the first call.
     */
    private HashMap<String, Object> oldProp = new HashMap<String, Object>();

    protected CAContact m_user = null;

    /**
     * When true, getUserMap skips its lookups and returns only the basic fields; search sets it on
     * its results and postEvent clears it.
     */
    private boolean m_partialUserMap = false;

    protected Vector<String> vecEiamGroups = null;

    /**
     * Joins accounts to the user's link rows; getAccounts may append a filter on the link type.
     */
    private static final String GET_ACCT_SQL = "select * from usm_account a, usm_link_account_user b where user_id = ? and a.account_id = b.account_id";
    private static final String GET_ACCT_IDS_SQL = "select a.account_id from usm_account a, usm_link_account_user b where user_id = ? and a.account_id = b.account_id";

    /**
     * Default Constructor
     */
    public User() throws Exception {
        // A contact built here is new, so its first save posts OBJECT_CREATED rather than
        // OBJECT_CHANGED.
        m_user = new CAContact();
        isNew = true;
    }

    public User(CAContact user) throws Exception {
        // Wraps a contact loaded elsewhere; isNew stays false, so saving it posts OBJECT_CHANGED.
        if (user == null)
            throw new Exception("User cstr2 - [in] CAContact is null");

        this.m_user = user;
    }

    /**
     * Copies references, not contents: the new user shares the account vector, oldProp map and
     * contact with oldUser, so a change made through either one shows in both.
     */
    protected User(User oldUser) throws Exception {
        if (oldUser == null)
            throw new Exception("User cstr3 - [in] CAContact is null");
        this.a_account = oldUser.a_account;

        resetAccounts = oldUser.resetAccounts;
        if (log.isDebugEnabled())
            log.debug("reset accounts in user constructor " +resetAccounts);
        this.a_type = oldUser.a_type;
        this.a_requestAccount = oldUser.a_requestAccount;

        this.a_appuser = oldUser.a_appuser;
        this.a_dash = oldUser.a_dash;

        this.isNew = oldUser.isNew;
        this.isModified = oldUser.isModified;
        this.isDeleted = oldUser.isDeleted;
        this.oldProp = oldUser.oldProp;

        this.m_user = oldUser.m_user;

        this.m_partialUserMap = oldUser.m_partialUserMap;

    }

    public CAContact getUser() {
        return m_user;
    }

    public void setUser(CAContact user) {
        m_user = user;
    }

    /**
     * Gets the a ccount for given user UUID
     * @param 	uuid
     * @param 	userID
     * @return 	accountid
     */
    public String getAccountByUserUUID(byte[] uuid, String userID) {
        // A null or empty UUID skips the database entirely and yields null.
        if (uuid == null || uuid.length <=0)
            return null;

        CommonDB db = null;
        Iterator<?> accItr = null;
        String accountid = null;
        Object tmpObj = null;
        try {
            db = CommonDB.getDB();
            String sql = "select account_id from usm_account where contact_uuid=?";
            String reqSql = "select req_by_account_id, req_for_account_id from usm_request where req_by_user_id=? or req_for_user_id=?";

            HashSet<String> setRequest= new HashSet<String>();
            log.trace("getAccount Query: " + sql);
            // First collects every account tied to this contact UUID; the second query gathers the
            // accounts on requests where the user was the requester or the beneficiary.
            accItr = db.executeQuery(sql, Arrays.asList(new byte[][]{uuid}));

            Iterator<?> reqItr = db.executeQuery(reqSql, Arrays.asList(new String[]{userID, userID}));
            while (reqItr.hasNext()) {
                tmpObj = reqItr.next();
                setRequest.add(((DBObject)tmpObj).getString("req_by_account_id"));
                setRequest.add(((DBObject)tmpObj).getString("req_for_account_id"));
            }
            // Stops at the first contact account that also appears on a request; otherwise
            // accountid keeps the last row read, or null if there were none. For accounts A1 and
            // A2 with only A2 on a request, A2 is returned once reached.
            while (accItr.hasNext()) {
                accountid = ((DBObject)accItr.next()).getString("account_id");
                if (setRequest.contains(accountid))
                    break;
            }
            db.commit();
        } catch (Exception e) {
            // A failure rolls back, is logged, and returns whatever account ID was read before it.
            if (db != null) db.rollback();
            log.error("error in getUserUUIDByAccount", e);
        }
        return accountid;
    }

    /**
     * Get the first name
     * @return m_user.getFirstName
     */
    public String getFirstName() {
        return m_user.getFirstName();
    }

    /**
     * Get the last name
     * @return m_user.getLastName
     */
    public String getLastName() {
        return m_user.getLastName();
    }

    /**
     * Get the middle name
     * @return m_user.getMiddleName
     */
    public String getMiddleName() {
        return m_user.getMiddleName();
    }

    public String getAlias() {
        return m_user.getAlias();
    }

    /**
     * Get the escaped UserID
     * @return m_user.getUserIDEscaped
     */
    public String getUserIDEscaped() {
        return m_user.getUserIDEscaped();
    }

    /**
     * Get the UserID
     * @return m_user.getUserID
     */
    public String getUserID() {
        return m_user.getUserID();
    }

    /**
     * Get the UUID of user
     * @return m_user.getUserUUID
     */
    public Object getUserUUID() {
        return m_user.getUserUUID();
    }

    public String getPrimaryPhone() {
        return m_user.getPrimaryPhone();
    }

    public String getSecondaryPhone() {
        return m_user.getSecondaryPhone();
    }

    public String getFax() {
        return m_user.getFax();
    }

    public String getMobile() {
        return m_user.getMobile();
    }

    public String getPager() {
        return m_user.getPager();
    }

    public String getEmail() {
        return m_user.getEmail();
    }

    public String getComment() {
        return m_user.getComment();
    }

    public String getTitle() {
        return m_user.getTitle();
    }

    public TimeZone getTimeZone() {
        return m_user.getTimeZone();
    }

    public String getData1() {
        return m_user.getData1();
    }

    public String getData2() {
        return m_user.getData2();
    }

    public String getData3() {
        return m_user.getData3();
    }

    public String getData4() {
        return m_user.getData4();
    }

    public String getData5() {
        return m_user.getData5();
    }

    public String getData6() {
        return m_user.getData6();
    }

    public  String getData7() {
        return m_user.getData7();
    }

    public String getDefaultDomain() {
        return m_user.getDefaultDomain();
    }

    public String getDefaultRole() {
        return m_user.getDefaultRole();
    }

    public Hashtable<String, Vector<String>> getDomainRoles() {
        return m_user.getDomainRoles();
    }

    public Hashtable<?, Vector<String>> getDomainLevels() {
        return m_user.getDomainLevels();
    }

    public int getStatus() {
        return m_user.getStatus();
    }

    /**
     * Get the location uuid of User
     * @return m_user.getLocationUuid
     */
    public byte[] getLocationUuid() {
        return m_user.getLocationUuid();
    }

    /**
     * Get the locatin's name
     * @return m_user.getLocationName
     */
    public String getLocationName() {
        return m_user.getLocationName();
    }

    /**
     * Get the addresses
     * @return m_user.getAddress()
     */
    public String[] getAddress() {
        return m_user.getAddress();
    }

    public String[] getMailingAddress() {
        return m_user.getMailingAddress();
    }


    public String getCounty() {
        return m_user.getCounty();
    }

    public String getLocationPhone() {
        return m_user.getLocationPhone();
    }

    public String getLocationFax() {
        return m_user.getLocationFax();
    }

    public String getLocationComment() {
        return m_user.getLocationComment();
    }

    /**
     * Get the city's name
     * @return m_user.getCity
     */
    public String getCity() {
        return m_user.getCity();
    }

    /**
     * Get the state's name
     * @return m_user.getState
     */
    public String getState() {
        return m_user.getState();
    }

    /**
     * Get the country's name
     * @return m_user.getCountry
     */
    public String getCountry() {
        return m_user.getCountry();
    }

    /**
     * Get the postal code of address
     * @return m_user.getPostalCode
     */
    public String getPostalCode() {
        return m_user.getPostalCode();
    }

    public int getAuthLevel(String domain) {
        return m_user.getAuthLevel(domain);
    }



    public int getDepartment() {
        return m_user.getDepartment();
    }

    public byte[] getOrganizationUuid() {
        return m_user.getOrganizationUuid();
    }

    public int getCostCenter() {
        return m_user.getCostCenter();
    }

    /**
     * Returns the same value as getLocationUuid.
     */
    public byte[] getLocationUuid1() {
        return m_user.getLocationUuid();
    }

    public boolean hasDomainAccess(String domain) {
        // A user without an ID never has access, and no query is run.
        if ((getUserID() == null) || (getUserID().length() == 0))
            return false;

        String sql = "select domain, role_id from usm_contact_domain_role where user_id = ?";
        Vector<String> subs = new Vector<String>();
        subs.add(getUserID());

        Iterator<?> itr = null;
        CommonDB db = null;
        try {
            db = CommonDB.getDB();
            // A failed query leaves itr null and is handled below exactly like a user with no role
            // rows.
            itr = db.executeQuery(sql, subs);
            db.commit();
        } catch (Exception e) {
            log.error("USER143254", e);
        }

        // With no role rows the user can reach only the service provider domain; the argument is
        // trimmed before comparing but must not be null.
        if ((itr == null) || (!itr.hasNext())) {
            String spID = TenantHelper.getServiceProviderID();
            if (spID.equals(domain.trim()))
                return true;
            return false;
        }

        // The rows are scanned in order, and the first one that grants access ends the search;
        // false comes back only when no row qualifies.
        while (itr.hasNext()) {
            DBObject dr = (DBObject) itr.next();
            String role = dr.getString("role_id");
            String userDomain = dr.getString("domain");

            if (role.equals(ROLE_SPADMIN) || role.equals(ROLE_SPADMIN_R) || role.equals(ROLE_SYSADMIN) || role.equals(ROLE_SERVICEMANAGER) || role.equals(ROLE_CATADMIN) || role.equals(ROLE_REQUESTMANAGER)) {
                //these roles are super
                return true;
            }

            // Administrator roles of this kind reach their own domain and any tenant whose path
            // contains it as a segment. For a tenant path "/sp/bu1/bu2/" and an administrator in
            // "bu1", "/bu1/" is found, so bu2 is allowed.
            if (role.equals(ROLE_STADMIN) || role.equals(ROLE_STADMIN_R)) {

                //return true if both are equal
                if (userDomain.equalsIgnoreCase(domain))
                    return true;

                //if not equal check whether domain is under the admins scope
                Tenant accessTenant = TenantHelper.getTenant(domain);
                String path = (accessTenant != null) ? accessTenant.getPath() : null;
                if (path != null && path.indexOf("/" + userDomain + "/") != -1)
                    return true;
            }

            // These roles grant access only when the row's domain equals the requested one,
            // ignoring case.
            if ((role.equals(ROLE_ADMIN) || role.equals(ROLE_ADMIN_R) || role.equals(ROLE_ENDUSER)
                    || role.equals(ROLE_ENDUSER_R) || role.equals(ROLE_SMAENDUSER) || role.equals(ROLE_CATENDUSER)) && userDomain.equalsIgnoreCase(domain))
                return true;
        }
        return false;
    }

    /**
     * Stores null as "", so a map filled through this method never holds null values; postEvent
     * relies on this when it fills in "NIL".
     */
    private void setProperty(HashMap<String, Object> prop, String name, Object value) {
        if (value != null)
            prop.put(name, value);
        else
            prop.put(name, "");
    }

    public void newLocation() {
        // The old location is recorded as its UUID string so it can be compared with the same key
        // in getUserProperties.
        setProperty(oldProp, "location_uuid", Util.getUuiDString(getLocationUuid()));

//      set on the contact
        m_user.newLocation();
    }

    public void setLocationUuid(byte[] val) throws Exception {
        setProperty(oldProp, "location_uuid", Util.getUuiDString(getLocationUuid()));

//      set on the contact
        m_user.setLocationUuid(val);
    }

    public void setAddress(String[] val) {
        // Records each old address line as address1, address2 and so on, matching the keys that
        // getUserProperties produces.
        String[] addrArr = getAddress();
        for (int i = 0; i < addrArr.length; i++) {
            String tag = "address" + (i+1);
            setProperty(this.oldProp, tag, addrArr[i]);
        }

//      set on the contact
        m_user.setAddress(val);


    }

    public void setMailingAddress(String[] val) {
        // Old mailing address lines are recorded as mailing_address1, mailing_address2 and so on.
        String[] mailing_addrArr = getMailingAddress();
        for (int i = 0; i < mailing_addrArr.length; i++) {
            String tag = "mailing_address" + (i+1);
            setProperty(this.oldProp, tag, mailing_addrArr[i]);
        }

//      set on the contact
        m_user.setMailingAddress(val);
    }

    public void setLocationName(String val) {
        setProperty(oldProp, "location_name", getLocationName());

//      set on the contact
        m_user.setLocationName(val);
    }

    public void setCity(String val) {
        setProperty(oldProp, "city", getCity());

        //set on the contact
        m_user.setCity(val);
    }

    /**
     * Both setState overloads record the old state under the same "state" key.
     */
    public void setState(int type, String val) {
        setProperty(oldProp, "state", getState());

//      set on the contact
        m_user.setState(type, val);
    }

    public void setState(String val) throws Exception {
        setProperty(oldProp, "state", getState());

//      set on the contact
        m_user.setState(val);
    }

    public void setPostalCode(String val) {
        setProperty(oldProp, "postalCode", getPostalCode());

//      set on the contact
        m_user.setPostalCode(val);
    }

    public void setCounty(String val) {
        setProperty(oldProp, "county", getCounty());

//      set on the contact
        m_user.setCounty(val);
    }

    public void setCountry(String name) throws Exception {
        setProperty(oldProp, "country", getCountry());

//      set on the contact
        m_user.setCountry(name);
    }

    /**
     * Both setCountry overloads record the old country under the same "country" key.
     */
    public void setCountry(int type, String val) {
        setProperty(oldProp, "country", getCountry());

//      set on the contact
        m_user.setCountry(type, val);
    }

    public void setLocationPhone(String val) {
        setProperty(oldProp, "location_phone", getLocationPhone());

//    set on the contact
        m_user.setLocationPhone(val);
    }

    public void setLocationFax(String val) {
        setProperty(oldProp, "location_fax", getLocationFax());

//    set on the contact
        m_user.setLocationFax(val);
    }

    public void setLocationComment(String val) {
        setProperty(oldProp, "location_comment", getLocationComment());

//    set on the contact
        m_user.setLocationComment(val);
    }

    public void setFirstName(String val) {
        setProperty(oldProp, "first_name", getFirstName());

//      set on the contact
        m_user.setFirstName(val);


    }

    public void setLastName(String val) {
        setProperty(oldProp, "last_name", getLastName());

//      set on the contact
        m_user.setLastName(val);
    }

    public void setMiddleName(String val) {
        setProperty(oldProp, "middle_name", getMiddleName());

//      set on the contact
        m_user.setMiddleName(val);
    }

    public void setAlias(String val) {
        setProperty(oldProp, "alias", getAlias());

//      set on the contact
        m_user.setAlias(val);
    }

    public void setUserID(String val) {
        setProperty(oldProp, "user_id", getUserID());

//      set on the contact
        m_user.setUserID(val);
    }

    /**
     * set the Primary phone.
     * @param val
     */
    public void setPrimaryPhone(String val) {
        setProperty(oldProp, "primary_phone", getPrimaryPhone());

//      set on the contact
        m_user.setPrimaryPhone(val);
    }

    public void setSecondaryPhone(String val) {
        setProperty(oldProp, "secondary_phone", getSecondaryPhone());

//      set on the contact
        m_user.setSecondaryPhone(val);
    }

    public void setFax(String val) {
        setProperty(oldProp, "fax", getFax());

//    set on the contact
        m_user.setFax(val);
    }

    public void setMobile(String val) {
        setProperty(oldProp, "mobile", getMobile());

//      set on the contact
        m_user.setMobile(val);
    }

    public void setPager(String val) {
        setProperty(oldProp, "pager", getPager());

//      set on the contact
        m_user.setPager(val);
    }

    public void setEmail(String val) {
        setProperty(oldProp, "email", getEmail());

//      set on the contact
        m_user.setEmail(val);
    }

    public void setComment(String val) {
        setProperty(oldProp, "comment", getComment());

//      set on the contact
        m_user.setComment(val);
    }

    /**
     * Both setTitle overloads record the old title under the "title" key before the contact
     * changes it.
     */
    public void setTitle(int type) {
        setProperty(oldProp, "title", getTitle());

//      set on the contact
        m_user.setTitle(type);
    }

    public void setTitle(String val) throws Exception {
        setProperty(oldProp, "title", getTitle());

//      set on the contact
        m_user.setTitle(val);
    }


    public void setManager(String val) {
        // Records the manager's raw value from the contact, not a resolved User.
        setProperty(oldProp, "manager", m_user.getManager());

//      set on the contact
        m_user.setManager(val);
    }

    public void setTimeZone(TimeZone val) {
        // Time zones are tracked as codes from CADate.timezoneToCode, the same form
        // getUserProperties and getUserMap use.
        setProperty(oldProp, "time_zone_code", CADate.timezoneToCode(getTimeZone()));

//      set on the contact
        m_user.setTimeZone(val);
    }

    /**
     * The data fields record no old value, and getUserProperties leaves them out, so changes to
     * them are missing from the event details.
     */
    public void setData1(String val) {
//      set on the contact
        m_user.setData1(val);
    }

    public void setData2(String val) {
//      set on the contact
        m_user.setData2(val);
    }

    public void setData3(String val) {
//      set on the contact
        m_user.setData3(val);
    }

    public void setData4(String val) {
//      set on the contact
        m_user.setData4(val);
    }

    public void setData5(String val) {
//      set on the contact
        m_user.setData5(val);
    }

    public void setData6(String val) {
//      set on the contact
        m_user.setData6(val);
    }

    public void setData7(String val) {
//      set on the contact
        m_user.setData7(val);
    }

    /**
     * set the defautl roles and domains for the contact
     */
    public void setDefaultDomainRole(String d, String r) throws Exception {
        // Both the default domain and the default role are recorded before the contact changes
        // either one.
        setProperty(oldProp, "default_domain", getDefaultDomain());
        setProperty(oldProp, "default_role", getDefaultRole());

//      set on the contact
        m_user.setDefaultDomainRole(d, r);
    }

    public void setDomainLevels(Hashtable<?, ?> val) {
        setProperty(oldProp, "domain_levels", getDomainLevels());

//      set on the contact
        m_user.setDomainLevels(val);
    }

    public void setCreator(String val) {
//      set on the contact
        m_user.setCreator(val);
    }

    public void setModifier(String val) {
//      set on the contact
        m_user.setModifier(val);
    }

    public void setDomainRoles(Hashtable<?, ?> val) throws Exception {
        // Every entry is checked before anything is recorded or set, so one bad domain leaves the
        // contact unchanged. An empty table passes and is applied.
        Iterator<?> itr = val.keySet().iterator();
        while (itr.hasNext()) {
            Object name = itr.next();
            Vector<?> roles = (Vector<?>) val.get(name);
            // Exactly one role per domain; getRoleInDomain relies on this when it reads only the
            // first role.
            if (roles.size() != 1) {
                throw new Exception("Incorrect data: Each domain may only be assigned one role.");
            }

            validateBURoles(name, roles);
        }
        setProperty(oldProp, "domain_roles", getDomainRoles());

//      set on the contact
        m_user.setDomainRoles(val);
    }

    /**
     * Throws unless the domain names an existing tenant and UserHelper accepts the single role for
     * that tenant's domain type.
     */
    private void validateBURoles(Object name, Vector<?> roles) throws Exception{

        UserHelper helper = new UserHelper();
        Tenant tenant = TenantHelper.getTenant(name.toString());
        if (tenant == null)
            throw new Exception("business unit " + name + " is not valid");

        String domainType = tenant.getDomainType();
        String role = roles.get(0).toString();
        boolean isValidBURole = helper.isValidBURole(domainType,role);
        if (!isValidBURole)
            throw new Exception ("Role " + role + " is not valid for business unit:"+name);
    }

    public String getFormattedName() {
        // Produces "Last, First (userid)", for example "Doe, Jane (jdoe)"; getUserMap and the
        // delegate details use this for display names.
        return Util.formatString("%s, %s (%s)", getLastName(), getFirstName(), getUserID());
    }

    public String getCommonName() {
        return Util.formatString("%s, %s", getLastName(), getFirstName());
    }

    public boolean getPartialUserMapFlag() {
        return this.m_partialUserMap;
    }

    public void setPartialUserMapFlag(boolean flag) {
        this.m_partialUserMap = flag;
    }

    public Iterator<?> getAccounts() {
        return getAccounts(0);
    }

    /**
     * A type of 0 returns every linked account; any other value adds a filter on the link type,
     * which is 1 for links made by processAccounts and 2 for request-account links.
     */
    public Iterator<?> getAccounts(int type) {
        Iterator<?> iter = null;
        CommonDB db = null;
        try {
            db = CommonDB.getDB();
            StringBuilder sb = new StringBuilder(GET_ACCT_SQL);
            if (type != 0)
                sb.append(" and b.type = ").append(type);
            if (log.isDebugEnabled())
                log.debug("getAccounts , Query="+sb.toString());
            // The user ID goes in as a bound parameter, while the numeric type is appended to the
            // SQL text.
            iter = db.executeQuery(sb.toString(), getUserID());
            db.commit();
            CommonDB.freeDB();
        } catch (Exception e) {
            if (db != null) {
                db.rollback();
                CommonDB.freeDB();
            }
            log.error("USER0022", e);
        }
        return iter;
    }

    public Iterator<?> getAccountIDs() {
        return getAccountIDs(0);
    }

    /**
     * Same as getAccounts but reads only the account_id column; type 0 again means no filter.
     */
    public Iterator<?> getAccountIDs(int type) {
        Iterator<?> iter = null;
        CommonDB db = null;
        try {
            db = CommonDB.getDB();
            StringBuilder sb = new StringBuilder(GET_ACCT_IDS_SQL);
            if (type != 0)
                sb.append(" and b.type = ").append(type);
            if (log.isDebugEnabled())
                log.debug("getAccounts , Query="+sb.toString());
            iter = db.executeQuery(sb.toString(), getUserID());
            db.commit();
            CommonDB.freeDB();
        } catch (Exception e) {
            if (db != null) {
                db.rollback();
                CommonDB.freeDB();
            }
            log.error("USER0022", e);
        }
        return iter;
    }

    /**
     * Turns the link rows into a vector of account ID strings that processAccounts can compare
     * with the IDs given to setAccounts.
     */
    private Vector<Object> getAccountsVector(int type) {
        Vector<Object> r = new Vector<Object>();
        Iterator<?> accounts = getAccountIDs(type);
        while (accounts.hasNext()) {
            DBObject account = (DBObject) accounts.next();
            r.addElement(account.getString("account_id"));
        }
        log.debug("getAccountsVector lentgh" + r.size());
        return r;
    }

    /**
     * The union covers domains where the user holds a role, domains where the user has a level,
     * and every service provider tenant; UNION drops rows repeated across the three parts.
     */
    private static String GET_DOMAIN_NAMES_SQL = "select distinct t.tenant_id, t.tenant_name from usm_tenant t, usm_contact_domain_role dr where t.tenant_id = dr.domain and dr.user_id = ? " +
    "union select distinct t.tenant_id, t.tenant_name from usm_tenant t, usm_contact_domain dl where t.tenant_id = dl.domain and dl.user_id = ? " +
    "union select tenant_id, tenant_name from usm_tenant where domain_type = '" + Tenant.TenantType.SP.toString() + "'";

    /**
     * The user ID is bound twice, once for each placeholder; a failure is logged and null is
     * returned.
     */
    public Iterator<?> getDomainNames() {
        Vector<String> subs = new Vector<String>();
        subs.add(getUserID());
        subs.add(getUserID());

        CommonDB db = null;
        Iterator<?> itr = null;
        try {
            db = CommonDB.getDB();
            itr = db.executeQuery(GET_DOMAIN_NAMES_SQL, subs);
        } catch (Exception e) {
            log.error("Exception in getDomainNames", e);
        }
        return itr;
    }

    @SuppressWarnings("unchecked")
    public HashMap<String, Object> getUserMap() throws Exception {
        HashMap<String, Object> usrMap = new HashMap<String, Object>();

        // The empty key holds a fixed marker value; it is always present, in partial maps too.
        usrMap.put("", "icuser");
        if(getUserUUID() != null)
        	usrMap.put("uuid", (Object) Util.getUuiDString((byte[])getUserUUID()));
        usrMap.put("user_id", (Object) getUserID());
        usrMap.put("last_name", (Object) getLastName());
        usrMap.put("first_name", (Object) getFirstName());
        usrMap.put("common_name", (Object) getCommonName());
        usrMap.put("telephone", (Object) getPrimaryPhone());
        usrMap.put("city", (Object) getCity());
        // The account ID comes from getAccountByUserUUID, which runs two queries, so building even
        // a partial map touches the database.
        if(getUserUUID() != null)
        	usrMap.put("accountid", (Object) getAccountByUserUUID((byte[])getUserUUID(), getUserID()));
        String[] address = getAddress();
        if ((address != null) && (address.length >= 1)) {
            usrMap.put("address_1", address[0]);
        }
        if ((address != null) && (address.length >= 2)) {
            usrMap.put("address_2", address[1]);
        }
        // A state stored as the literal text "null" is sent as an empty string.
        if (getState().equals("null"))
            usrMap.put("state", "");
        else
            usrMap.put("state", getState());

        usrMap.put("country", getCountry());
        usrMap.put("zipcode", getPostalCode());
        usrMap.put("status", Integer.toString(getStatus()));
        String val = m_user.getManager();
        usrMap.put("manager", val );
        usrMap.put("email", (Object) getEmail());
        usrMap.put("fax", (Object) getFax());
        usrMap.put("title", (Object) getTitle());
        boolean partialUserMapFlag = getPartialUserMapFlag();
        // Everything below runs only for a full map and involves further lookups for the
        // delegates, the manager, group names and the request account.
        if (!partialUserMapFlag) {
            Map<String, String> delegateMap = getDelegateDetails();
            usrMap.put("delegate", (Object) delegateMap);

            Vector<HashMap<String,HashMap<String, String>>>  delegate = getSerReqDelegatesDetails();
            usrMap.put("serreqdelegates", delegate);

            // The manager is resolved only when the manager value is not blank; its formatted name
            // and UUID go into a nested managerDetails map.
            if (val != null && !val.trim().isEmpty()) {
                HashMap<String, String> mgrMap = new HashMap<String, String>();
                User mgrUser = ContactHelper.getUser(val, true, false);
                mgrMap.put("managerCN", mgrUser.getFormattedName());
                mgrMap.put("managerUUID", Util.getUuiDString((byte[]) mgrUser.getUserUUID()));
                usrMap.put("managerDetails", mgrMap);
            }

            // These entries repeat some basic keys with the same values and add the rest of the
            // profile.
            usrMap.put("userMapStatus", "COMPLETE");

            usrMap.put("given_name", (Object) getFirstName());
            usrMap.put("first_name", (Object) getFirstName());
            usrMap.put("last_name", (Object) getLastName());
            usrMap.put("middle_name", (Object) getMiddleName());
            usrMap.put("alias", (Object) getAlias());
            usrMap.put("primary_phone", (Object) getPrimaryPhone());
            usrMap.put("secondary_phone", (Object) getSecondaryPhone());
            usrMap.put("mobile", (Object) getMobile());
            usrMap.put("pager", (Object) getPager());
            usrMap.put("comment", (Object) getComment());
            usrMap.put("time_zone_code", (Object) CADate.timezoneToCode(getTimeZone()));
            usrMap.put("default_domain", (Object) getDefaultDomain());
            usrMap.put("default_role", (Object) getDefaultRole());
            Vector<String> vecEiamGrps= getEiamGroups();
            usrMap.put("UserDefGroups", (Object)vecEiamGrps);
            Vector<String> vecSysDefGrps= new Vector<String>();
            usrMap.put("SysDefGroups", (Object)vecSysDefGrps);
            usrMap.put("data1", (Object) getData1());
            usrMap.put("data2", (Object) getData2());
            usrMap.put("data3", (Object) getData3());
            usrMap.put("data4", (Object) getData4());
            usrMap.put("data5", (Object) getData5());
            usrMap.put("data6", (Object) getData6());
            usrMap.put("data7", (Object) getData7());
            // Flattens domain to role lists into one map per pair, each under a "domainrole" key.
            // For {bu1: [enduser]} this gives a single entry {domainrole: {domain: bu1, role:
            // enduser}}.
            Hashtable<String, Vector<String>> drMap = getDomainRoles();
            Iterator<?> drItr = drMap.keySet().iterator();
            Vector<HashMap<?,?>> drVector = new Vector<HashMap<?,?>>();

            while (drItr.hasNext()) {
                String domain = (String) drItr.next();
                Iterator<?> rolesItr = ((Vector) drMap.get(domain)).iterator();
                while (rolesItr.hasNext()) {
                    String role = (String) rolesItr.next();
                    HashMap<String, String> domainrole = new HashMap<String, String>();
                    HashMap<String, HashMap<String,String>> container = new HashMap<String, HashMap<String,String>>();
                    domainrole.put("domain", domain);
                    domainrole.put("role", role);
                    container.put("domainrole", domainrole);
                    drVector.addElement(container);
                }
            }
            usrMap.put("domainroles", drVector);
            // This is the iterator from getDomainNames, not a list, and it is null if that query
            // failed.
            usrMap.put("domainnames", (Object) getDomainNames());
            // Domain levels are flattened the same way as the roles, under a "domainlevel" key.
            Hashtable<?, Vector<String>> dlMap = getDomainLevels();
            Iterator<?> dlItr = dlMap.keySet().iterator();
            Vector<HashMap<?, ?>> dlVector = new Vector<HashMap<?, ?>>();
            while (dlItr.hasNext()) {
                String domain = (String) dlItr.next();
                Iterator<?> levelsItr = dlMap.get(domain).iterator();
                while (levelsItr.hasNext()) {
                    String level = (String) levelsItr.next();
                    HashMap<String, String> domainlevel = new HashMap<String, String>();
                    HashMap<String, HashMap<String, String>> container = new HashMap<String, HashMap<String, String>>();
                    domainlevel.put("domain", domain);
                    domainlevel.put("level", level);
                    container.put("domainlevel", domainlevel);
                    dlVector.addElement(container);
                }
            }
            usrMap.put("domainlevels", dlVector);
            usrMap.put("location_uuid", Util.getUuiDString(getLocationUuid()));

            // Defaults are set so that address1 and address2 exist even when the address array is
            // shorter; the loop then overwrites them with the real lines.
            usrMap.put("address1", "");
            usrMap.put("address2", "");

            String[] addrArr = getAddress();
            for (int i = 0; i < addrArr.length; i++) {
                String tag = "address" + (i+1);
                usrMap.put(tag, addrArr[i]);
            }

            usrMap.put("country", getCountry());
            usrMap.put("county", getCounty());

            usrMap.put("location_name", getLocationName());
            usrMap.put("location_phone", getLocationPhone());
            usrMap.put("location_fax", getLocationFax());
            usrMap.put("location_comment", getLocationComment());

            String mailing_addrArr[] = getMailingAddress();
            for (int i = 0; i < mailing_addrArr.length; i++) {
                String tag = "mailing_address" + (i+1);
                usrMap.put(tag, mailing_addrArr[i]);
            }

            usrMap.put("postalCode", getPostalCode());
            // The request account is looked up for the default domain; with none found, both
            // entries stay empty strings.
            Account reqUsrAcct = getRequestAccount();
            String reqAcctLabel = "";
            String reqAcctId = "";
            if (reqUsrAcct != null) {
                reqAcctLabel = reqUsrAcct.getLabel();
                reqAcctId = reqUsrAcct.getAccountID();
            }
            usrMap.put("request_account",reqAcctLabel);
            usrMap.put("request_account_id",reqAcctId);

        } else
            usrMap.put("userMapStatus", "PARTIAL");
        return usrMap;
    }

    /**
     * Raises an exception with a readable message for the first rule that fails; save calls this
     * before it writes anything.
     */
    private void checkMandatory() throws Exception {
        String userID = this.getUserID();
        log.debug("userid in check mandatory is: " + userID);
        UserHelper userHelper = new UserHelper();

        if (userHelper.isInvalidUserId(userID))
            throw new Exception("User ID can not contain the following characters: \" \\ / | * ? ; & = %  , > < + : and must be less than a 100 characters long");

        if ((getLastName() == null) || (getLastName().length() == 0))
            throw new Exception("Required field last name is undefined.");

        // Phone and fax must be at least three characters drawn from digits, spaces, x, dots,
        // commas, slashes, hyphens, parentheses and brackets, with an optional leading plus.
        // "555-1234" passes and "abc" fails.
        Pattern telephonePattern = Pattern.compile("^\\+?[0-9-x\\]\\[\\s\\(\\)\\.,\\/]{3,}$");
        Pattern emailPattern = Pattern.compile("^.+@[^\\.].*\\.[a-zA-Z]{2,}$");


        // The email is checked only when one is present.
        if ((getEmail() != null) && (getEmail().length() > 0)) {
            Matcher m = emailPattern.matcher(getEmail());
            if (!m.lookingAt())
                throw new Exception("Email format is invalid");
        }

        // The address must have at least six lines, because indexes 0 to 5 are read without a
        // length check.
        String[] address = getAddress();
        // If any location or address detail is present, a location name becomes required and the
        // location phone and fax must match the phone pattern; with no location detail at all,
        // nothing here is checked.
        if (((getLocationName() != null) && (getLocationName().length() > 0)) || 
                (address[0].length() > 0) || (address[1].length() > 0) || (address[2].length() > 0) ||
                (address[3].length() > 0) || (address[4].length() > 0) || (address[5].length() > 0) ||
                ((getCity() != null) && (getCity().length() > 0)) ||
                ((getPostalCode() != null) && (getPostalCode().length() > 0)) ||
                ((getLocationFax() != null) && (getLocationFax().length() > 0)) ||
                ((getLocationPhone() != null) && (getLocationPhone().length() > 0)) ||
                ((getCounty() != null) && (getCounty().length() > 0)) ||
                ((getLocationComment() != null) && (getLocationComment().length() > 0))) {

            if ((getLocationName() == null) || (getLocationName().length() <= 0))
                throw new Exception("Location name is not set");

            if ((getLocationFax() != null) && (getLocationFax().length() > 0)) {
                Matcher m = telephonePattern.matcher(getLocationFax());
                if (!m.lookingAt())
                    throw new Exception("Location fax number format is invalid");
            }
            if ((getLocationPhone() != null) && (getLocationPhone().length() > 0)) {
                Matcher m = telephonePattern.matcher(getLocationPhone());
                if (!m.lookingAt())
                    throw new Exception("Location phone number format is invalid");
            }
        }
    }

    public void setAccounts(Vector<Object> accounts) {
        // Records the current linked account IDs as the old value before the new list replaces
        // them.
        setProperty(oldProp,"accounts",getAccountIDs());
        // Nothing is written here; the links change only when save calls processAccounts.
        resetAccounts = true;
        log.trace("reset accounts in setAccounts ..1");
        a_account = accounts;
        a_type = 1;
    }

    @SuppressWarnings("unchecked")
    public void processAccounts() throws Exception {
        log.trace("Inside processAccounts.."+resetAccounts);
        // Runs only after setAccounts; otherwise the stored links are left as they are.
        if (!resetAccounts) return;
        Vector<Object> newAccounts = a_account;
        // The stored links of every type are read back as ID strings for comparison with the new
        // list.
        Vector<Object> oldAccounts = getAccountsVector(0);
        Vector<Object> addAccounts;
        Vector<Object> removeAccounts;
        if (newAccounts == null && oldAccounts == null) {
            addAccounts = new Vector<Object>();
            removeAccounts = oldAccounts;

        } else {
            // Util.deltaVec is applied both ways, and its two results are used below as the links
            // to remove and the links to add.
            addAccounts = Util.deltaVec(oldAccounts, newAccounts);
            removeAccounts = Util.deltaVec(newAccounts, oldAccounts);
        }
        if (log.isDebugEnabled()) {

            if (oldAccounts != null)
                log.debug("oldAccounts: "+oldAccounts.toString());
            log.debug("old Accounts size"+oldAccounts.size());
            if (newAccounts != null)
                log.debug("newAccounts: "+newAccounts.toString());
            if (addAccounts != null)
                log.debug("addAccounts: "+addAccounts.toString());
            if (removeAccounts != null)
                log.debug("removeAccounts: "+removeAccounts.toString());
        }
        // remove account links (if required)
        if (removeAccounts != null) {
            // Removals run before additions, each one in its own transaction through
            // removeAccount.
            for (int i=0; i<removeAccounts.size();i++) {
                removeAccount((String)removeAccounts.elementAt(i),getUserID());
            }
        }
        // add account links (if required)
        if (addAccounts != null) {
            for (int i=0; i<addAccounts.size();i++) {
                // New links always get link type 1; request-account links made elsewhere use type
                // 2.
                AccountHelper.linkAccountToUser((String)addAccounts.elementAt(i),1,getUserID());
            }
        }
    }

    /**
     * Deletes one account-to-user link and commits it; a failure is logged and rolled back, not
     * thrown.
     */
    public void removeAccount(String accountID, String userId) {
        setProperty(oldProp,"accounts",getAccountIDs());
        CommonDB db = null;
        try {
            db = CommonDB.getDB();
            // detach the account
            db.executeUpdate("delete from usm_link_account_user where account_id = ? and user_id = ?", accountID,userId);

            db.commit();
            // After a successful removal a later processAccounts call does nothing until
            // setAccounts is called again.
            resetAccounts = false;
            CommonDB.freeDB();
        } catch (Exception e) {
            if (db != null) {
                db.rollback();
                CommonDB.freeDB();
            }
            log.error("USER0022", e);
        }
    }

    public void destroy() {
        try {
            // The event is posted before the contact is destroyed, so the property snapshot can
            // still read its fields; the cache entry is removed last, and any failure is only
            // logged.
            postEvent("OBJECT_DELETED","LOGICAL",false);
            m_user.destroy();
            userCache.remove(getUserID());
        }
        catch(Exception e) {
            log.error("error destroying user: " + getUserID(), e);
        }
    }

    //check whether user id already exists
    private static final String VERIFY_USER_ID_SQL = "select distinct contact_uuid from ca_contact where userid = ?";

    /**
     * Returns true when any contact row already uses this user ID; a database failure is logged
     * and raised as a new exception.
     */
    public boolean isUserAlreadyExist(String id) throws Exception {
        CommonDB db = null;
        Iterator<?> itr = null;
        try {
            db = CommonDB.getDB();
            itr = db.executeQuery(VERIFY_USER_ID_SQL, id);
            db.commit();
        } catch (Exception e) {
            if (db != null)
                db.rollback();
            log.error("error checking existing user id");
            throw new Exception("error checking existing user id");
        }

        return ((itr != null) && itr.hasNext());
    }

    /**
     * Builds the current snapshot under the same keys the setters record in oldProp, so postEvent
     * can pair old and new values field by field.
     */
    private HashMap<String, Object> getUserProperties() {
        HashMap<String, Object> properties = new HashMap<String, Object>();

        setProperty(properties, "location_uuid", Util.getUuiDString(getLocationUuid()));

        String[] addrArr = getAddress();
        for (int i = 0; i < addrArr.length; i++) {
            String tag = "address" + (i+1);
            setProperty(properties, tag, addrArr[i]);
        }

        String[] mailing_addrArr = getMailingAddress();
        for (int i = 0; i < mailing_addrArr.length; i++) {
            String tag = "mailing_address" + (i+1);
            setProperty(properties, tag, mailing_addrArr[i]);
        }

        setProperty(properties, "location_name", getLocationName());
        setProperty(properties, "city", getCity());
        setProperty(properties, "state", getState());
        setProperty(properties, "postalCode", getPostalCode());
        setProperty(properties, "county", getCounty());
        setProperty(properties, "country", getCountry());
        setProperty(properties, "location_phone", getLocationPhone());
        setProperty(properties, "location_fax", getLocationFax());
        setProperty(properties, "location_comment", getLocationComment());

        setProperty(properties, "first_name", getFirstName());
        setProperty(properties, "last_name", getLastName());
        setProperty(properties, "middle_name", getMiddleName());
        setProperty(properties, "alias", getAlias());
        setProperty(properties, "user_id", getUserID());

        setProperty(properties, "primary_phone", getPrimaryPhone());
        setProperty(properties, "secondary_phone", getSecondaryPhone());
        setProperty(properties, "fax", getFax());
        setProperty(properties, "mobile", getMobile());
        setProperty(properties, "pager", getPager());
        setProperty(properties, "email", getEmail());

        setProperty(properties, "comment", getComment());

        setProperty(properties, "title", getTitle());
        // getManager resolves the manager through ContactHelper, so this records the manager's
        // user ID, or "" when there is none or the lookup fails.
        if (getManager() != null) {
            setProperty(properties, "manager", getManager().getUserID());
        } else
            setProperty(properties, "manager", null);
        setProperty(properties, "time_zone_code", CADate.timezoneToCode(getTimeZone()));
        setProperty(properties, "default_domain", getDefaultDomain());
        setProperty(properties, "default_role", getDefaultRole());
        setProperty(properties, "domain_levels", getDomainLevels());
        setProperty(properties, "domain_roles", getDomainRoles());
        setProperty(properties, "accounts", getAccountIDs());

        // The request account is looked up for the default domain and recorded by account ID.
        if (getRequestAccount() != null)
            setProperty(properties, "request_account", getRequestAccount().getAccountID());
        else
            setProperty(properties, "request_account", null);

        if (getDelegate() != null)
            setProperty(properties, "delegate", getDelegate());
        else
            setProperty(properties, "delegate", null);

        if (getSerReqDelegates(null) != null)
            setProperty(properties, "sereqdelegate", getSerReqDelegates(null));
        else
            setProperty(properties, "sereqdelegate", null);

        return properties;
    }

    protected void postEvent(String eType,String component,boolean force) {
        try {
            log.trace("In USER Post Event...");
            EventManager evtMgr = EventManager.getEventManager();
            if (evtMgr == null) {
                log.error("Error Event Manager is not initialized cannot Post Event..");
                return;
            }
            // Get properties as seen by the API
            Properties m_oldPropValues = new Properties();
            Properties m_newPropValues = new Properties();

            // The snapshot needs the full user, so the partial flag is cleared here and stays
            // cleared afterwards.
            setPartialUserMapFlag(false);
            HashMap<String, Object> newProp = getUserProperties();
            // Set up for iteration
            Iterator<String> fi = newProp.keySet().iterator();
            // The keys and values of one unchanged HashMap are walked in the same order, so each
            // value lines up with its field name.
            Iterator<Object> ni = newProp.values().iterator();
            // Iterate properties
            while (fi.hasNext()) {
                String field = fi.next();
                Object value = ni.next();
                Object oldVal = oldProp.get(field);

                // A field that no setter touched has no old entry, so its old value is reported as
                // equal to the new one, and only changed fields differ.
                if (oldVal == null) {
                    oldVal = value;
                }

                // The suffix is chosen from the runtime type of the value. A city value "Lyon"
                // gives the field "city!String".
                Object type = ((value == null) ? oldVal : value);

                // use the property type as field name suffix
                if (type == null)
                    field += "!String";
                else if (type instanceof Integer)
                    field += "!Integer";
                else if (type instanceof Date)
                    field += "!Date";
                else if (type instanceof Double)
                    field += "!Double";
                else
                    field += "!String";

                // A deleted user has no new values, so the rules see its user id only as the old one.
                m_newPropValues.put(field, ((value == null || "OBJECT_DELETED".equals(eType)) ? "NIL" : value));
                m_oldPropValues.put(field, ((oldVal == null) ? "NIL" : oldVal));
            }

            if (log.isDebugEnabled()) {
                log.debug("Old Values:\n" + m_oldPropValues.toString());
                log.debug("New Values:\n" + m_newPropValues.toString());
            }

            // With no request user, the event is credited to "SYSTEM@" followed by the domain, for
            // example "SYSTEM@sp1" when the domain is sp1.
            String userID = Util.getRequestUserID();
            String domainID = Util.getRequestDomainID();
//          fall back to the service provider domain when no request domain is set
            if (domainID.length()<=0)
                domainID = TenantHelper.getServiceProviderID();


            if(userID.length() <= 0)
                userID = "SYSTEM@" + domainID;
            String desc = "LOGICAL: " + eType + " for USM user";
            // The event names this user's ID as the affected object, along with the requesting
            // user and domain.
            EventObject evtObj = new EventObject(userID, domainID, "LOGICAL", null,
                                                 "USM user", eType, "DATABASE", desc, this.getUserID());
            if (force)
                {
                evtObj.addDetail(m_oldPropValues, m_newPropValues);
                }
            else
                {
                evtObj.addDetail(m_oldPropValues, m_newPropValues);
                }
            evtMgr.postEvent(evtObj);
            log.trace("User Post Event Done...");
        } catch (Exception e) {
            // Failures are logged and never reach the caller, so save continues even when no event
            // was posted.
            log.error("Exception Posting Event..", e);
        }
    }
    /**
     * When a user is updated, the cache needs to be updated as well,
     */
    public void updateUserCache ()
    {
        // Puts this user into the shared cache under its user ID.
        userCache.addUser(getUserID(), this);
    }

    public void save() throws Exception {

        String userID = this.getUserID();
        // Validation runs before the certificate check, so invalid data is rejected for those
        // users too, but they are never persisted here.
        this.checkMandatory();
        if(ContactHelper.isCertUser(userID))
          return;

        String eType = null;
        if (m_user == null){
                return;
        }
        // The contact is saved before the event is built, and an exception from the save stops
        // everything that follows.
        m_user.save();
        try {
            // isNew is cleared only after the event, so every later save of this object reports
            // OBJECT_CHANGED.
            if (isNew) {
                eType = "OBJECT_CREATED";
            } else if (isDeleted) {
                eType = "OBJECT_DELETED";
            } else {
                eType = "OBJECT_CHANGED";
            }
            postEvent(eType,"LOGICAL",false);
            isNew = false;
        } catch(Throwable t) {
            throw new Exception(t.getMessage(), t);
        }

        // Account links are reconciled after the contact is saved and the event posted; the cache
        // is updated last, so the cache is not updated if account processing throws.
        this.processAccounts();
        userCache.addUser(this.getUserID(), this);


    }


    /**
     * Both query helpers pass straight through to the contact.
     */
    public List<Object> processQueryValues(FilterBean[] filterBeanArr) {

        return m_user.processQueryValues(filterBeanArr);

    }

    public Vector<Serializable> processQuery(String orderBy, FilterBean[] filterBeanArr) {
       return m_user.processQuery(orderBy, filterBeanArr);
    }

    /**
     * Wraps each contact found in a User marked partial, so getUserMap on a result skips the
     * costly lookups. Errors are logged and the users collected so far are returned.
     */
    public List<User>  search(Vector<Serializable> dbQuery, List<Object> substitutions) {
        List<User> userObjs = new Vector<User>();
        try{
            //get Result
            Iterator<?> Result = m_user.search(dbQuery, substitutions);
            if(Result != null) {
                while(Result.hasNext()) {
                    CAContact tmpUser = (CAContact)Result.next();
                    User tmpU = new User(tmpUser);
                    log.trace("In User.Search(Vector), adding user: " + tmpU);
                    tmpU.setPartialUserMapFlag(true);
                    userObjs.add(tmpU);
                }
            }
        } catch (Exception e) {
            log.error("User.Search()", e);
        }
        return userObjs;
    }

    /**
     * Returns null when the manager value is empty or the lookup fails; the failure is only
     * logged.
     */
    public User getManager () {
        User managerUsrObj = null;
        try {
            String managerStr = m_user.getManager();
            if (! Util.isEmpty(managerStr))
                managerUsrObj =  ContactHelper.getUser(managerStr);
        } catch (Exception e) {
            log.error("USER0022", e);
        }
        return managerUsrObj;
    }

    /**
     * Users are equal when their user IDs are equal, which matches hashCode; both need a non-null
     * user ID.
     */
    public boolean equals(Object u) {
        if (this == u) {
            return true;
        }
        if (!(u instanceof User)) {
            return false;
        }
        return ((User)u).getUserID().equals(getUserID());
    }

    public int hashCode() {
        return getUserID().hashCode();
    }

    /**
     * Looks up the request account for the user's default domain.
     */
    public Account getRequestAccount() {
        return getRequestAccount(this.getDefaultDomain());
    }

    /**
     * A request account is one linked to the user with link type 2 and owned by the given tenant.
     */
    private static final String GET_REQ_ACCT_SQL = "select * from usm_account a, usm_link_account_user l where l.user_id=? and a.account_id=l.account_id and l.type=? and a.tenant_id=?";

    public Account getRequestAccount(String bizUnit) {
        Account reqAcct = null;
        CommonDB db = null;
        try {
            String usrId = getUserID();
            db = CommonDB.getDB();
            // Only the first matching row is returned; with none the result is null.
            Iterator<IDataObject> itrAccts = db.executeQuery(GET_REQ_ACCT_SQL, usrId, Integer.valueOf(2), bizUnit);
            db.commit();
            if (itrAccts.hasNext())
                reqAcct = (Account)itrAccts.next();
        } catch (Exception e) {
            if (db != null)
                db.rollback();
            log.error("USER0022", e);
        } finally {
            // The finally block commits again and releases the connection on both success and
            // failure, and it only logs errors.
            if(null != db){
                try{
                    db.commit();
                    CommonDB.freeDB();
                }
                catch (Exception e) {
                    log.error("Error while trying to commit ",e);
                }
            }
        }
        return reqAcct;
    }

    private static final String ACCT_LINK_BY_ID = "select * from usm_link_account_user where account_id=?";

    /**
     * Returns the existing request account for this business unit if there is one; otherwise it
     * reuses the account labelled "bizUnit:userID" when its links allow, or creates a new one.
     */
    public Account associateRequestAccount(String bizUnit) {
        Account reqAcctObj = getRequestAccount(bizUnit);

        if (reqAcctObj != null)
            return reqAcctObj;

        // reqAcctObj is null at this point, so the old request account is recorded as "".
        setProperty(oldProp,"request_account",reqAcctObj);

        CommonDB db = null;
        Iterator<?> dbItr = null;
        try {
            String userId = getUserID();
            // The label joins the business unit and user ID; for unit bu1 and user u1 it is
            // "bu1:u1".
            String accountLabel = bizUnit +":"+userId;
            reqAcctObj = Account.getAccountByLabel(accountLabel);
            if (reqAcctObj != null) {
                log.debug("Account Exists. Check for User-Account association...");
                db = CommonDB.getDB();
                dbItr = db.executeQuery(ACCT_LINK_BY_ID,reqAcctObj.getAccountID());
                // The number of link rows for the labelled account decides the case: with none,
                // this user is linked as type 2.
                int dbQryCnt = db.getCount();
                log.debug("dbQryCnt="+dbQryCnt);
                db.commit();
                if(dbQryCnt == 0) {
                    log.debug("No User-Account association exists. Create a request type " +
                        "user account association....");
                    AccountHelper.linkAccountToUser(reqAcctObj.getAccountID(),
                        2, getUserID());
                } else if (dbQryCnt == 1) {
                    log.debug("Single User-Account association...");
                    DBObject lnkAcctUsrObj = (DBObject) dbItr.next();
                    String usrID = lnkAcctUsrObj.getString("user_id");
                    // A single link owned by this user is switched to type 2 in place, which marks
                    // the account as the request account.
                    if (usrID.equalsIgnoreCase(getUserID())) {
                        log.debug("update type for :" + lnkAcctUsrObj);
                        lnkAcctUsrObj.put("type",
                                          Integer.valueOf(2));
                        db.save(lnkAcctUsrObj);
                        db.commit();
                    } else {
                        log.debug("Single User-Account Association does not consist of a request account...");
                        // A single link owned by someone else, or several links, lead to a new
                        // request account instead.
                        reqAcctObj = createRequestAccount(bizUnit);
                    }
                } else {
                    log.debug("Multiple User-Account association...");
                    reqAcctObj = createRequestAccount(bizUnit);
                }
                CommonDB.freeDB();
            } else {
                reqAcctObj = createRequestAccount(bizUnit);
            }
        } catch (Exception e) {
            // On failure the connection is rolled back and released, and the value held at that
            // point is returned, which may be null.
            if (db != null)
            {
                db.rollback();
                CommonDB.freeDB();
            }
            log.error("USER0022", e);
        }
        return reqAcctObj;
    }

    /**
     * Creates an open account labelled and named "bizUnit:userID" in the given tenant, copying the
     * user's location and email, then saves it and links it to the user as type 2.
     */
    private Account createRequestAccount(String bizUnit) throws Exception{
        log.trace("Create Request Account...");
        Account reqAcctObj = new Account();
        String accountLabel = bizUnit +":"+getUserID();
        log.debug("accountLabel  = " + accountLabel);
        reqAcctObj.setLabel(accountLabel);
        reqAcctObj.setName(accountLabel);
        reqAcctObj.setTenantID(bizUnit);
        reqAcctObj.setLocationUuid(this.getLocationUuid());
        reqAcctObj.setEmail(this.getEmail());
        reqAcctObj.setStatus(Account.ST_OPEN);
        TimeZone stz = this.getUser().getTimeZone();
        if (log.isDebugEnabled()) {
            log.debug("In User class usertimezone.." + stz);
            log.debug("In User class time with usertimezone is..." + DateTime.getSystemTimeNow(stz));
        }
        //get current date
        String openedDate =  DateTime.getSystemDateNow();

        //get current time of timezone
        String openedTime = DateTime.getSystemTimeNow(stz);

        //convert the combined date and time to GMT
        String openedGMTdate = DateTime.toGmt(openedDate + " " + openedTime, stz.getID());

        //get the CADate obj
        CADate openedDateObj = new CADate(openedGMTdate);

        log.debug("After openDate Creation openedDateObj" + openedDateObj);

        // Set the time to 00:00:00
        openedDateObj.setTimeOfDay(0, 0, 0);

        openedDateObj.setTimeZone(stz);

        log.debug("openedDateObj beforeGMT" + openedDateObj);

        // set the opened date to time zone GMT
        openedDateObj = openedDateObj.toGMT();

        log.debug("openedDateObj to GMT" + openedDateObj);

        reqAcctObj.setOpenedDate(openedDateObj);

        // set the billing_acnt_date
        openedDate = openedDateObj.toString("MM/dd/yyyy HH:mm:ss");
        log.debug("opened date for billing account" +  openedDate);

        log.debug("openedDateObj to GMT" + openedDateObj);

        reqAcctObj.setBillingAcntDate(openedDate);

        reqAcctObj.setContact(this);
        // The account is saved before the link is made, because the link uses the account ID read
        // after the save.
        reqAcctObj.save();
        log.debug("Create a request type user account association");
        AccountHelper.linkAccountToUser(reqAcctObj.getAccountID(),
            2, getUserID());
        log.debug("Done User.createRequestAccount");
        return reqAcctObj;
    }

    /*
     * get a list of group names in given domain
     */
    protected List<String> getGroups(String domain){
        return m_user.getGroups(domain);
    }
    /*
     * get a list of role names in given domain
     */
    protected List<String> getRoles(String domain){
         return m_user.getRoles(domain);
    }
    /**
     * Fetches the group names from EiamAuthHelper on every call and also keeps the latest result
     * in vecEiamGroups.
     */
    public Vector<String> getEiamGroups () throws Exception {
        vecEiamGroups= EiamAuthHelper.getGroupNamesForUser(null, getUserID(),true,true,true);
        return vecEiamGroups;
    }

    public String getDelegate() {
        return m_user.getDelegate();
    }

    /**
     * Records the previous delegate before the contact changes it; getUserMap and
     * getDelegateDetails read the delegate from the contact.
     */
    public void setDelegate(String delegatorId , String delegateId){

        setProperty(oldProp,"delegate",getDelegate());

        m_user.setDelegate(delegatorId ,delegateId);
    }

    public ArrayList<String> getSerReqDelegates(String loggedInDomain) {
        return m_user.getSerReqDelegates(loggedInDomain);
    }

    public ArrayList<String> getSerReqDelegators(String loggedInDomain) {
        return m_user.getSerReqDelegators(loggedInDomain);
    }

    /**
     * Records the previous service-request delegates, fetched with a null domain, as
     * getUserProperties does.
     */
    public void setSerReqDelegates(String delegatorId , String delegateId){

        setProperty(oldProp,"sereqdelegate",getSerReqDelegates(null));

        m_user.setSerReqDelegates(delegatorId ,delegateId);
    }

    /**
     * Returns the first role for the domain, or null when the domain has no roles; setDomainRoles
     * allows only one role per domain.
     */
    public String getRoleInDomain(String doamin){
        Hashtable<String, Vector<String>> domainRoles = this.getDomainRoles();
        Vector<String> roles = domainRoles.get(doamin);
        String  role = null;

        if(roles != null && roles.size() > 0)
            role = roles.elementAt(0);

        return role;
    }



    /**
     * A delegate whose lookup fails is logged and left out, because its map is added only after
     * all three values are filled.
     */
    private Vector<HashMap<String, HashMap<String, String>>> getSerReqDelegatesDetails() {
        ArrayList <String> delegateIDs = this.getSerReqDelegates(null);
        Vector<HashMap<String, HashMap<String, String>>> drVector = new Vector<HashMap<String, HashMap<String, String>>>();
        for(int i=0;i<delegateIDs.size();i++)
        {
                HashMap<String, String> delegate = new HashMap<String, String> ();
                HashMap<String, HashMap<String, String>> delegates = new HashMap<String, HashMap<String, String>> ();
                String userID=delegateIDs.get(i);
                try{
                    User user = ContactHelper.getUser(userID);
                    delegate.put("delegateID",delegateIDs.get(i));
                    delegate.put("delegateCN", user.getFormattedName());
                    delegate.put("delegateUUID", Util.getUuiDString((byte[]) user.getUserUUID()));
                    delegates.put("delegate",delegate);
                    drVector.addElement(delegates);
                }
                catch (Exception e)
                {
                    log.error("Exception while fetching list of delegates",e);
                }
        }

        return drVector;
    }

    /**
     * With no delegate the map holds a null ID; if the lookup fails, the ID stays but the name and
     * UUID are missing.
     */
    private Map<String, String> getDelegateDetails() {
        HashMap<String, String> delegateMap = new HashMap<String, String>();
        String delegate = this.getDelegate();
        if (delegate == null)
            delegateMap.put("req_delegateID", null);
        else {
            delegateMap.put("req_delegateID", delegate);
            try {
                User user = ContactHelper.getUser(delegate);
                delegateMap.put("req_delegateCN", user.getFormattedName());
                delegateMap.put("req_delegateUUID", Util.getUuiDString((byte[]) user.getUserUUID()));
            }
            catch (Exception e) {
                log.error("error getting delegate name", e);
            }
        }
        return delegateMap;
    }

    /**
     * Gives other code access to the same static cache that every User instance updates.
     */
    public static UserCache getUserCache()
    {
        return userCache;
    }

    //reactivate the user
    public void activate(){
        // Posts OBJECT_MODIFIED before the contact is reactivated, then refreshes the cache entry;
        // failures are only logged.
        try {
            //fire event for contact activate
            this.postEvent("OBJECT_MODIFIED","LOGICAL",false);
            m_user.activate();
            userCache.addUser(this.getUserID(), this);
        }
        catch(Exception e) {
            log.error("error activating user: " + getUserID(), e);
        }
    }
}
