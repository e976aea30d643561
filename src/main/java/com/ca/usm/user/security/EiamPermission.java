package com.ca.usm.user.security;

import com.ca.eiam.SafeAttr;
import com.ca.eiam.SafeAuthorizationResult;
import com.ca.eiam.SafeContext;
import com.ca.eiam.SafeException;
import com.ca.eiam.SafeFilter;
import com.ca.eiam.SafePolicy;
import com.ca.eiam.SafeSession;
import com.ca.usm.common.Constants;
import com.ca.usm.common.Install;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.ruleEngine.receiver.CacheChangeListener;
import com.ca.usm.system.cache.Cache;
import com.ca.usm.system.cache.SystemCacheManager;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.user.security.Permission.AccessType;
import com.ca.usm.user.security.authentication.AuthenticationHelper;
import com.ca.usm.user.security.authentication.EIAMSecurityHandle;
import com.ca.usm.user.security.authentication.EiamAuthHelper;
import com.ca.usm.user.security.authentication.IAuthenticate;
import com.ca.usm.user.security.authentication.SecurityHandle;
import com.ca.usm.util.CacheType;
import com.ca.usm.util.Util;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements eIAM permission.
 * 
 * Each USM ACL is stored as an eIAM Safe Policy. A policy's filter on
 * domainName restricts it to a domain; without a filter all domains are in scope.
 */
final public class EiamPermission implements IPermission {

    private static final Log log = LogFactory.getLog(EiamPermission.class);
    /**
     * A policy built here gets one resource named from this prefix plus the policy name.
     * isRemoveResourceFromPolicy skips names starting with "_preventWildcardMatch" when it looks
     * for a real Offering resource to remove.
     */
    private static final String EIAM_POL_PREVENT_WILDCARD_MATCH_RESOURCE_PREFIX = "_preventWildcardMatch__";
    /**
     * Equals the number of FLD_ action names and of entries in allActionsHt. An authorized-action
     * list of this size means full control.
     */
    public static final int EIAMPERMISSION_TOTAL_NUM_ACTIONS = 7;
    public static final String FLD_CREATE_PERMIT = "create";
    public static final String FLD_DELETE_PERMIT = "delete";
    public static final String FLD_MODIFY_PERMIT = "modify";
    public static final String FLD_EXECUTE_PERMIT = "execute";
    public static final String FLD_READ_PERMIT = "read";
    public static final String FLD_MOD_PERMIT = "mod";
    public static final String FLD_LIST_PERMIT = "list";
    public static final String TBL_NAME = "usm_acl";
    public static final String FLD_DOMAIN = "domainName";
    public static final String FLD_ACL_ID = "acl_id";
    public static final String FLD_DESCRIPTION = "description";

    public static final String FLD_ROLES = "roles";

    /**
     * Location of the USM installation and its configuration file.
     */
    public static String USM_HOME = System.getProperty("usm.home").replace("\\", "/");
    /**
     * USM_HOME needs the usm.home system property. If it is unset, replace() throws and the class
     * fails to load.
     */
    public static String CONFIG_PATH = USM_HOME + "/" + "config.properties";

    public static Properties props = null;

    static String allActions[] = null;

    private String m_id = "";
    private String m_description = "";
    private String m_domain = "";
    private String m_roles = "";

    /**
     * The identity order is part of toString(), and so of equals().
     */
    private Vector<String> m_identities = new Vector<String>();
    private String m_resourceClassName = new String();

    private boolean m_create_permit = false;
    private boolean m_delete_permit = false;
    private boolean m_execute_permit = false;
    private boolean m_list_permit = false;
    private boolean m_mod_permit = false;
    private boolean m_modify_permit = false;
    private boolean m_read_permit = false;

    /**
     * This is the key attribute needed - which handle is needed for storing.
     * Other attributes stored only for manipulations
     */
    private SafePolicy m_pol = null;

    /**
     * Aggregated objects hold effective rights for a user. Partial ones carry only the single
     * requested action.
     */
    private boolean m_aggregated = false;
    private boolean m_partial = false;

    /**
     * This is a global shared variable
     * Lookup for policies should always be first done - if exists, reuse existing policies
     */
    private static Map<String, EiamPermission> AclPoliciesHt = new ConcurrentHashMap<String, EiamPermission>();

    /**
     * Set only when init() completes. createInstance() and checkAccess() both check it.
     */
    private static boolean initialized = false;
    /**
     * assignPermissions parses this prefix. See createPermission.
     */
    private static final String EXISTING_ACLID_EXCEPTIONMSG = "Permission already exist. aclId=[";

    /**
     * Returns the domain identities.
     * 
     * @return the domain name
     */
    public String getDomain() {
        return m_domain;
    }

    /**
     * Gets permissionID.
     * 
     * @return String
     */
    public String getPermissionID() {
        return m_id;
    }

    /**
     * Returns the description.
     * 
     * @return String
     */
    public String getDescription() {
        return m_description;
    }

    /**
     * Returns the roles.
     * 
     * @return String
     */
    public String getRoles() {
        return m_roles;
    }

    /**
     * Returns the createPermission.
     * 
     * @return boolean
     */
    public boolean hasCreatePermission() {
        return m_create_permit;
    }

    /**
     * Returns the deletePermission.
     * 
     * @return boolean
     */
    public boolean hasDeletePermission() {
        return m_delete_permit;
    }

    /**
     * Returns the executePermission.
     * 
     * @return boolean
     */
    public boolean hasExecutePermission() {
        return m_execute_permit;
    }

    /**
     * Returns the listPermission.
     * 
     * @return boolean
     */
    public boolean hasListPermission() {
        return m_list_permit;
    }

    /**
     * Returns the modPermission.
     * 
     * @return boolean
     */
    public boolean hasModPermission() {
        return m_mod_permit;
    }

    /**
     * Returns the modifyPermission.
     * 
     * @return boolean
     */
    public boolean hasModifyPermission() {
        return m_modify_permit;
    }

    /**
     * Returns the readPermission.
     * 
     * @return boolean
     */
    public boolean hasReadPermission() {
        return m_read_permit;
    }

    /**
     * Returns the isAggregated.
     * 
     * @return boolean
     */
    public boolean isAggregated() {
        return m_aggregated;
    }

    /**
     * Returns the isPartial.
     * 
     * @return boolean
     */
    public boolean isPartial() {
        return m_partial;
    }

    /*
     * Returns the resourceClassName
     */
    public String getResourceClassName() {
        return m_resourceClassName;
    }

    /*
     * Set the resourceClassName
     */
    public void setResourceClassName(String m_resourceClassName) {
        this.m_resourceClassName = m_resourceClassName;
    }

    /**
     * Sets domain.
     * 
     * @param domain
     *            domain
     */
    public void setDomain(String domain) {
        m_domain = domain;
    }

    /**
     * Sets permissionID.
     * 
     * @param pid
     *            pid
     */
    public void setPermissionID(String pid) {
        m_id = pid;
    }

    /**
     * Sets description.
     * 
     * @param d
     *            d
     */
    public void setDescription(String d) {
        m_description = d;
    }

    /**
     * Sets createPermission.
     * 
     * @param p
     *            p
     */
    public void setCreatePermission(boolean p) {
        m_create_permit = p;
    }

    /**
     * Sets deletePermission.
     * 
     * @param p
     *            p
     */
    public void setDeletePermission(boolean p) {
        m_delete_permit = p;
    }

    /**
     * Sets executePermission.
     * 
     * @param p
     *            p
     */
    public void setExecutePermission(boolean p) {
        m_execute_permit = p;
    }

    /**
     * Sets listPermission.
     * 
     * @param p
     *            p
     */
    public void setListPermission(boolean p) {
        m_list_permit = p;
    }

    /**
     * Sets modPermission.
     * 
     * @param p
     *            p
     */
    public void setModPermission(boolean p) {
        m_mod_permit = p;
    }

    /**
     * Sets modifyPermission.
     * 
     * @param p
     *            p
     */
    public void setModifyPermission(boolean p) {
        m_modify_permit = p;
    }

    /**
     * Sets readPermission.
     * 
     * @param p
     *            p
     */
    public void setReadPermission(boolean p) {
        m_read_permit = p;
    }

    /**
     * Sets the isPartial indicator.
     * 
     * @param partial
     *            partial
     */
    private void setIsPartial(boolean partial) {
        m_partial = partial;
    }

    /**
     * Sets an indicator to signal whether the permission is aggregated
     * 
     * @param aggr
     *            aggr
     */
    public void setIsAggregated(boolean aggr) {
        m_aggregated = aggr;
    }

    /**
     * Sets the pol.
     * 
     * @param pol
     *            The pol to set
     */
    private void setPolicyHandle(SafePolicy pol) {
        m_pol = pol;
    }

    /**
     * This map must be initialized before the static block below runs. Static initializers run in
     * source order, so moving that block above this line would make init() fail with a
     * NullPointerException.
     */
    private static Map<String, String> allActionsHt = new ConcurrentHashMap<String, String>();

    /**
     * This is declared with "= null" before the static block. If the block were moved above this
     * line, this initializer would run afterwards and wipe the version that init() found.
     */
    public static String releaseVersion = null;

    /**
     * Initializes the class.
     */
    static {
        init();
    }

    /**
     * Initializes the EIAM permission component.
     */
    private static void init() {
        allActionsHt.put(AccessType.CREATE_ACCESS.toString(), FLD_CREATE_PERMIT);
        allActionsHt.put(AccessType.DELETE_ACCESS.toString(), FLD_DELETE_PERMIT);
        allActionsHt.put(AccessType.EXECUTE_ACCESS.toString(), FLD_EXECUTE_PERMIT);
        allActionsHt.put(AccessType.LIST_ACCESS.toString(), FLD_LIST_PERMIT);
        allActionsHt.put(AccessType.MODPERMIT_ACCESS.toString(), FLD_MOD_PERMIT);
        allActionsHt.put(AccessType.MODIFY_ACCESS.toString(), FLD_MODIFY_PERMIT);
        allActionsHt.put(AccessType.READ_ACCESS.toString(), FLD_READ_PERMIT);

        Collection<String> c = allActionsHt.values();
        // ConcurrentHashMap.values() has no defined order, so allActions need not follow the
        // insertion order above.
        allActions = c.toArray(new String[c.size()]);

        try {
            // Load all ACL policies into the in-memory table, then read the release version
            retrieveAclPolicies(null, "ACL_*", false);
            // The release version sent with every authorization query comes from the installed
            // product version. Only the leading "major.minor" is kept, for example "12.9.1"
            // becomes "12.9".
            Install install = Install.getInstall(Util.getHostName(), "USV", "product_version");
            String productVersion = install.getValue();
            Pattern p = Pattern.compile("^\\d+\\.\\d+");
            Matcher m = p.matcher(productVersion);
            // The pattern is anchored, so there is at most one match. With no match,
            // releaseVersion stays null.
            while (m.find()) {
                releaseVersion = m.group();
            }
            // This is reached only if the policy load and the version lookup both succeeded.
            // Otherwise createInstance() returns null and checkAccess() denies everything.
            initialized = true;
        } catch (Exception ex) {
            log.error("FATAL - EiamPermission initialization FAILED");
            log.error("EIAMPERMISSION0000", ex);
        }
    }

    /**
     * Creates EIAM permission instance.
     * 
     * @return EiamPermission, or null if the component is not initialized
     */
    public static EiamPermission createInstance() {
        if (!initialized) {
            log.warn("EiamPermission component is NOT initialized properly");
            return null;
        }
        return new EiamPermission();
    }

    /**
     * Constructor of EIAM permission class.
     */
    protected EiamPermission() {
    }

    /**
     * Gets the guinodes cache.
     * 
     * @return Cache
     */
    private Cache getGuinodeCache() {
        // A new manager is created on each call. The cache is looked up by name.
        SystemCacheManager cm = new SystemCacheManager();
        return cm.getCache("guinode.cache");
    }

    /**
     * Gets the web services cache.
     * 
     * @return webservicesCache
     */
    private Cache getWebservicesCache() {
        SystemCacheManager cm = new SystemCacheManager();
        return cm.getCache("webservices.cache");
    }

    /**
     * Gets the cache type.
     * 
     * @param data
     *            data
     * @return CacheType
     */
    private CacheType getCacheType(IDataObject data) {
        CacheType cacheType = CacheType.OTHER;
        // usm_guinode and usm_launchpad share the guinode cache. Every other class is not cached.
        if (data.getDataClass().equals("usm_guinode") || data.getDataClass().equals("usm_launchpad")) {
            cacheType = CacheType.GUINODECACHE;
        } else if (data.getDataClass().equals("usm_webservice")) {
            cacheType = CacheType.WEBSERVICECACHE;
        }
        return cacheType;
    }

    /**
     * Returns the roles.
     * 
     * @return List of roles
     */
    public List<String> getRolesList() {
        List<String> v = new ArrayList<String>();
        // An empty role string gives an empty list, not a list holding one empty name.
        if (m_roles.length() == 0) {
            return v;
        }
        String tmpRoles[] = m_roles.split(",");
        for (String element : tmpRoles) {
            v.add(element);
        }
        Collections.sort(v);

        return v;
    }

    /**
     * Sets roles.
     * 
     * @param r
     *            r
     */
    public void setRoles(String r) {
        // A blank string clears the roles. Otherwise the comma-separated names are sorted by
        // Permission.sortRoles, without trimming. A null value throws.
        if (r.trim().length() == 0) {
            m_roles = "";
            return;
        }
        String strArr[] = r.split(",");
        ArrayList<String> tmpRolesList = new ArrayList<String>();
        for (int count = 0; count < strArr.length; count++) {
            tmpRolesList.add(strArr[count]);
        }
        String roles = Permission.sortRoles(tmpRolesList);
        m_roles = roles;
    }

    /**
     * Stored role names are just role name strings without the domain name.
     * 
     * @param rolesList
     *            rolesList
     */
    public void setRolesList(List<String> rolesList) {
        // A null list leaves the current roles unchanged.
        if (rolesList == null) {
            return;
        }
        String roles = Permission.sortRoles(rolesList);
        m_roles = roles;
    }

    /**
     * Grants the permission matching the given eIAM action name.
     * 
     * @param permitObj
     *            permitObj
     * @param action
     *            action
     */
    public static void setPermissionTrue(EiamPermission permitObj, String action) {
        // An unknown action name is ignored. This only ever grants and never clears a flag.
        if (action.equals(FLD_CREATE_PERMIT)) {
            permitObj.setCreatePermission(true);
        } else if (action.equals(FLD_DELETE_PERMIT)) {
            permitObj.setDeletePermission(true);
        } else if (action.equals(FLD_EXECUTE_PERMIT)) {
            permitObj.setExecutePermission(true);
        } else if (action.equals(FLD_LIST_PERMIT)) {
            permitObj.setListPermission(true);
        } else if (action.equals(FLD_MOD_PERMIT)) {
            permitObj.setModPermission(true);
        } else if (action.equals(FLD_MODIFY_PERMIT)) {
            permitObj.setModifyPermission(true);
        } else if (action.equals(FLD_READ_PERMIT)) {
            permitObj.setReadPermission(true);
        }
    }

    /**
     * Has all permissions (full control).
     * 
     * @return true if current object has all permissions, false otherwise.
     */
    public boolean isFullControl() {
        // A partial set is neither full control nor no control.
        return (m_create_permit && m_delete_permit && m_execute_permit && m_list_permit && m_mod_permit
                && m_modify_permit && m_read_permit);
    }

    /**
     * Checks if the permission object has NO control over any object.
     * 
     * @return true if current object has no control, false otherwise.
     */
    public boolean isNoControl() {
        return (!m_create_permit && !m_delete_permit && !m_execute_permit && !m_list_permit && !m_mod_permit
                && !m_modify_permit && !m_read_permit);
    }

    /**
     * Returns a permission object with full control power.
     * 
     * @return IPermission
     * @throws Exception
     *             Exception
     */
    public static IPermission fullControl() throws Exception {
        // Every call returns a new instance. It is marked aggregated, so processSafePolicy refuses
        // to store it.
        EiamPermission p = createInstance();
        p.setReadPermission(true);
        p.setCreatePermission(true);
        p.setDeletePermission(true);
        p.setModifyPermission(true);
        p.setExecutePermission(true);
        p.setModPermission(true);
        p.setListPermission(true);
        p.setIsAggregated(true);
        log.trace("fullControl() - returning Full access");
        return p;
    }

    /**
     * Returns a permission object with no control power.
     * 
     * @return IPermission fp
     * @throws Exception
     *             Exception
     */
    public static IPermission noControl() throws Exception {
        EiamPermission p = createInstance();
        p.setReadPermission(false);
        p.setCreatePermission(false);
        p.setDeletePermission(false);
        p.setModifyPermission(false);
        p.setExecutePermission(false);
        p.setModPermission(false);
        p.setListPermission(false);
        p.setIsAggregated(true);
        log.trace("noControl() - returning ZERO access");
        return p;
    }

    // *****************************************************************************
    // Implementation specific methods
    // *****************************************************************************
    /**
     * Returns boolean whether the user has the specified access permission to the data.
     *
     * @param data
     *            data
     * @param user
     *            user
     * @param access
     *            access type (Permission.AccessType.READ_ACCESS,
     *            Permission.AccessType.MODIFY_ACCESS,
     *            Permission.AccessType.CREATE_ACCESS,
     *            Permission.AccessType.LIST_ACCESS,
     *            Permission.AccessType.DELETE_ACCESS,
     *            Permission.AccessType.EXECUTE_ACCESS,
     *            Permission.AccessType.MODPERMIT_ACCESS)
     * @return true if user has specified access permission to the data, false otherwise
     */
    public boolean checkAccess(IDataObject data, LoggedInUser user, AccessType access) {
        // Access is refused when init failed, when the lookup throws, or for an access type not
        // listed below. ALL_ACCESS falls into the final else branch and returns false.
        if (!initialized) {
            log.info("EiamPermission component is NOT initialized properly - no permission will be granted");
            return false;
        }
        try {
            IPermission p = getPermission(data, user, access);
            if (access == AccessType.READ_ACCESS) {
                return p.hasReadPermission();
            } else if (access == AccessType.MODIFY_ACCESS) {
                return p.hasModifyPermission();
            } else if (access == AccessType.CREATE_ACCESS) {
                return p.hasCreatePermission();
            } else if (access == AccessType.LIST_ACCESS) {
                return p.hasListPermission();
            } else if (access == AccessType.DELETE_ACCESS) {
                return p.hasDeletePermission();
            } else if (access == AccessType.EXECUTE_ACCESS) {
                return p.hasExecutePermission();
            } else if (access == AccessType.MODPERMIT_ACCESS) {
                return p.hasModPermission();
            } else {
                return false;
            }
        } catch (Exception e) {
            log.debug("Error checking for permissions " + e.toString());
            return false;
        }
    }

    /**
     * Returns an aggregated permission for all possible user-roles against the specified data.
     *
     * @param data
     *            data
     * @param user
     *            user
     * @return an aggregated permission object
     * @throws Exception
     *             if failed to get authorized actions
     */
    public IPermission getPermission(IDataObject data, LoggedInUser user) throws Exception {
        return getPermission(data, user, AccessType.ALL_ACCESS);
    }

    /**
     * This method iterates through resource list to create a new permission object for each
     * resource for current user.
     * 
     * @param data
     *            data
     * @param user
     *            user
     * @return List<HashMap<String, Comparable>>
     * @throws Exception
     *             if failed to get authorized actions
     */
    public List<HashMap<String, Comparable>> getBatchPermissionMaps(List<? extends IDataObject> data,
            LoggedInUser user) throws Exception {
        List<? extends IDataObject> readList = getBatchPermissions(data, user, AccessType.READ_ACCESS);
        List<? extends IDataObject> modifyList = getBatchPermissions(data, user, AccessType.MODIFY_ACCESS);
        List<? extends IDataObject> createList = getBatchPermissions(data, user, AccessType.CREATE_ACCESS);
        List<? extends IDataObject> deleteList = getBatchPermissions(data, user, AccessType.DELETE_ACCESS);
        List<? extends IDataObject> executeList = getBatchPermissions(data, user, AccessType.EXECUTE_ACCESS);
        List<? extends IDataObject> modpermitList = getBatchPermissions(data, user, AccessType.MODPERMIT_ACCESS);
        List<? extends IDataObject> listList = getBatchPermissions(data, user, AccessType.LIST_ACCESS);

        Iterator<? extends IDataObject> itr = data.iterator();
        Iterator<? extends IDataObject> readItr = readList.iterator();
        Iterator<? extends IDataObject> modifyItr = modifyList.iterator();
        Iterator<? extends IDataObject> createItr = createList.iterator();
        Iterator<? extends IDataObject> deleteItr = deleteList.iterator();
        Iterator<? extends IDataObject> executeItr = executeList.iterator();
        Iterator<? extends IDataObject> modpermitItr = modpermitList.iterator();
        Iterator<? extends IDataObject> listItr = listList.iterator();

        boolean read = true;
        boolean modify = true;
        boolean create = true;
        boolean delete = true;
        boolean execute = true;
        boolean modpermit = true;
        boolean list = true;

        IDataObject d;
        IDataObject readObj = null;
        IDataObject modifyObj = null;
        IDataObject createObj = null;
        IDataObject deleteObj = null;
        IDataObject executeObj = null;
        IDataObject modpermitObj = null;
        IDataObject listObj = null;
        // Each authorized list keeps the order of data, so each is walked in step with it
        ArrayList<HashMap<String, Comparable>> permissionList = new ArrayList<HashMap<String, Comparable>>();
        // Each authorized list is walked in step with data. When a list's current object does not
        // match d, that iterator is held (its flag goes false) so the same object is tested
        // against the next data item. Example: data [A,B,C] and read list [A,C] give A=true,
        // B=false, C=true. Matching uses reference equality (==), so the lists must hold the same
        // instances as data, in the same order.
        while (itr.hasNext()) {
            d = itr.next();
            // Create a new permission object for each resource
            HashMap<String, Comparable> PermissionMap = new HashMap<String, Comparable>();

            // Advance only if the previous item matched. Otherwise the object still waiting in
            // readObj belongs to a later data item.
            if (read && readItr.hasNext()) {
                readObj = readItr.next();
            }
            if (readObj == d) {
                PermissionMap.put(AccessType.READ_ACCESS.toString(), true);
                read = true;
            } else {
                PermissionMap.put(AccessType.READ_ACCESS.toString(), false);
                read = false;
            }

            if (modify && modifyItr.hasNext()) {
                modifyObj = modifyItr.next();
            }
            if (modifyObj == d) {
                PermissionMap.put(AccessType.MODIFY_ACCESS.toString(), true);
                modify = true;
            } else {
                PermissionMap.put(AccessType.MODIFY_ACCESS.toString(), false);
                modify = false;
            }

            if (create && createItr.hasNext()) {
                createObj = createItr.next();
            }
            if (createObj == d) {
                PermissionMap.put(AccessType.CREATE_ACCESS.toString(), true);
                create = true;
            } else {
                PermissionMap.put(AccessType.CREATE_ACCESS.toString(), false);
                create = false;
            }

            if (delete && deleteItr.hasNext()) {
                deleteObj = deleteItr.next();
            }
            if (deleteObj == d) {
                PermissionMap.put(AccessType.DELETE_ACCESS.toString(), true);
                delete = true;
            } else {
                PermissionMap.put(AccessType.DELETE_ACCESS.toString(), false);
                delete = false;
            }

            if (execute && executeItr.hasNext()) {
                executeObj = executeItr.next();
            }
            if (executeObj == d) {
                PermissionMap.put(AccessType.EXECUTE_ACCESS.toString(), true);
                execute = true;
            } else {
                PermissionMap.put(AccessType.EXECUTE_ACCESS.toString(), false);
                execute = false;
            }

            if (modpermit && modpermitItr.hasNext()) {
                modpermitObj = modpermitItr.next();
            }
            if (modpermitObj == d) {
                PermissionMap.put(AccessType.MODPERMIT_ACCESS.toString(), true);
                modpermit = true;
            } else {
                PermissionMap.put(AccessType.MODPERMIT_ACCESS.toString(), false);
                modpermit = false;
            }

            if (list && listItr.hasNext()) {
                listObj = listItr.next();
            }
            if (listObj == d) {
                PermissionMap.put(AccessType.LIST_ACCESS.toString(), true);
                list = true;
            } else {
                PermissionMap.put(AccessType.LIST_ACCESS.toString(), false);
                list = false;
            }

            // Each map holds the seven access flags keyed by AccessType name, plus the user id.
            PermissionMap.put("user_id", user.getUserID());

            permissionList.add(PermissionMap);
        }
        return permissionList;
    }

    /**
     * Returns the list of a list of data on which the user can perform the specified
     * permission for all roles of the user.
     *
     * @param data
     *            data
     * @param user
     *            user
     * @param access
     *            access
     * @return the list of data on which the user can perform the specified permission for all
     *         roles of the user.
     * @throws Exception
     *             if failed to get authorized actions
     */
    public List<? extends IDataObject> getBatchPermissions(List<? extends IDataObject> data, LoggedInUser user,
            AccessType access) throws Exception {
        String domain = user.getLoggedInTenantID();
        List roles = user.getLoggedInRoles();
        List<IDataObject> rlist = null;
        Iterator itr = roles.iterator();
        while (itr.hasNext()) {
            String role = (String) itr.next();
            List<? extends IDataObject> l = getBatchPermissions4DomainRoles(data, user.getUserPrincipalName(), domain,
                    role, user.getLoggedInSecurityHandle(), access);
            // The first role's list becomes the result list, and later roles are merged into it in
            // data order. With no roles the method returns null.
            if (rlist == null) {
                rlist = (List<IDataObject>) l;
            } else if (l != null) {
                List<IDataObject> merged = new ArrayList<IDataObject>();
                for (IDataObject o : data) {
                    // contains() uses the objects' equals(), while getBatchPermissionMaps matches
                    // by reference, so the data instances themselves are kept.
                    if (rlist.contains(o) || l.contains(o)) {
                        merged.add(o);
                    }
                }
                rlist = merged;
            }
        }
        return rlist;
    }

    /**
     * Iterate through resource list and return the resources the role or user is authorized for.
     *
     * @param data
     *            data
     * @param userid
     *            userid
     * @param domain
     *            domain
     * @param role
     *            role
     * @param sess
     *            sess
     * @param access
     *            access
     * @return List<? extends IDataObject>
     * @throws Exception
     *             if failed to get authorized actions
     */
    private List<? extends IDataObject> getBatchPermissions4DomainRoles(List<? extends IDataObject> data, String userid,
            String domain, String role, SecurityHandle sess, AccessType access) throws Exception {
        SafeContext sc = EiamAuthHelper.getEiamDefaultSafeCtx();
        String resourceClassName = null;
        String identity = EIAMUtil.getRoleIdentity(role);

        List<SafeAttr> namedAttrQ = new ArrayList<SafeAttr>();
        SafeAttr sa1 = new SafeAttr("domainName", domain);
        SafeAttr sa2 = new SafeAttr("release", releaseVersion);
        namedAttrQ.add(sa1);
        namedAttrQ.add(sa2);

        LinkedList<String> resourceNames = new LinkedList<String>();
        LinkedList output = new LinkedList();
        LinkedList output2 = new LinkedList();
        LinkedList cached = new LinkedList<String>();
        for (IDataObject o : data) {
            // resourceClassName is overwritten on every pass, so the query below uses the class of
            // the last item. All items in one batch are expected to share a class.
            resourceClassName = EIAMUtil.getResourceClassName(o.getDataClass());
            IPermission cachedPermission = getCachedPermission(o, role, userid, domain, access);
            // Only a cached full-control permission lets a resource skip the remote query. A
            // cached partial or empty permission still gets queried.
            if (cachedPermission != null && cachedPermission.isFullControl()) {
                cached.add(EIAMUtil.constructResourceName(o));
            } else {
                if (log.isTraceEnabled()) {
                    log.trace("getBatchPermissions4DomainRoles - Permissions are not cached hence retrieving from EEM");
                }
                resourceNames.add(EIAMUtil.constructResourceName(o));
            }
        }
        if (log.isTraceEnabled()) {
            log.trace("getBatchPermissions4DomainRoles() - resourceNames = " + resourceNames.toString()
                    + ", user = " + userid + ", access(request) = " + access);
            log.trace("getBatchPermissions4DomainRoles() - domain = " + domain + ", role = " + role + ", release="
                    + releaseVersion);
        }
        SafeAuthorizationResult authResult = null;
        SafeAuthorizationResult authResult2 = null;

        try {
            if (resourceNames.size() > 0) {
                log.debug("getBatchPermissions4DomainRoles - access = " + allActionsHt.get(access.toString()));
                log.debug("getBatchPermissions4DomainRoles - resourceClassName = " + resourceClassName);
                log.debug("getBatchPermissions4DomainRoles - resourceNames = " + resourceNames);
                log.debug("getBatchPermissions4DomainRoles - namedAttrQ = " + namedAttrQ);

                log.debug("getBatchPermissions4DomainRoles - checking with identity = " + identity);
                authResult2 = sc.authorizeQWithIdentity(identity, allActionsHt.get(access.toString()),
                        resourceClassName, resourceNames, output2, namedAttrQ, null);
                if (null != authResult2) {
                    log.debug("getBatchPermissions4DomainRoles result based on identity = " + authResult2.getList());
                }
                // The userid fallback is skipped when userid equals "GUEST-" followed by the
                // default cert name from index 5 on (the prefix length minus one). It is also
                // skipped when the role identity already authorized every queried name.
                if (!("GUEST-" + EiamAuthHelper.getEiamDefaultCertName().substring("GUEST-".length() - 1))
                        .equals(userid)
                        && (authResult2 == null || (authResult2.getList().size() < resourceNames.size()))) {
                    log.debug("getBatchPermissions4DomainRoles - checking with userid = " + userid);
                    authResult = sc.authorizeQWithIdentity(userid, allActionsHt.get(access.toString()),
                            resourceClassName, resourceNames, output, namedAttrQ, null);
                    if (null != authResult) {
                        log.debug("getBatchPermissions4DomainRoles result based on userid = " + authResult.getList());
                    }
                }
            }
        } catch (Exception e) {
            throw e;
        }
        List<IDataObject> resultList = new ArrayList<IDataObject>();
        List<String> resultNameList = new ArrayList<String>();

        // When nothing was cached and no query ran (for example, empty data), the result is an
        // empty list.
        if (cached.size() > 0 || (authResult2 != null) || (authResult != null)) {
            for (Object object : data) {
                IDataObject dataObject = (IDataObject) object;
                String curDataObjFullName = EIAMUtil.constructResourceName(dataObject);
                boolean isCached = cached.contains(curDataObjFullName);
                if ((authResult != null && authResult.getList().contains(curDataObjFullName))
                        || isCached
                        || (authResult2 != null && authResult2.getList().contains(curDataObjFullName))) {
                    resultList.add(dataObject);
                    resultNameList.add(curDataObjFullName);
                    if (!isCached && access == AccessType.ALL_ACCESS) {
                        // A newly authorized resource is cached as full control for this role,
                        // user and domain only when all access was requested, so later batch
                        // calls take the cached path.
                        cachePermission(dataObject, role, userid, domain, fullControl());
                    }
                }
            }
        }
        if (log.isDebugEnabled()) {
            if (resultList.size() == 0) {
                log.debug("getBatchPermissions4DomainRoles() - NO resources authorized");
            } else {
                log.debug("getBatchPermissions4DomainRoles() - Authorized resources (" + resultList.size() + ")= "
                        + resultNameList);
            }
        }

        return resultList;
    }

    /**
     * Returns an aggregated permission for all possible user-roles against the specified data.
     *
     * @param data
     *            data
     * @param user
     *            user
     * @param access
     *            access
     * @return an aggregated permission object
     * @throws Exception
     *             if failed to get authorized actions
     */
    public IPermission getPermission(IDataObject data, LoggedInUser user, AccessType access) throws Exception {

        if (log.isTraceEnabled()) {
            log.trace("getPermission(). data = [" + EIAMUtil.constructResourceName(data) + "], user = "
                    + user.getUserID() + ", access(request) = " + access);
        }
        // The owner of an ownable object gets full control without any eIAM query.
        if (data instanceof IOwnable) {
            IOwnable ownable = (IOwnable) data;
            if (user.getUserID().equals(ownable.getOwner())) {
                return fullControl();
            }
        }
        String domain = user.getLoggedInTenantID();
        EiamPermission retPermitObj = createInstance();
        retPermitObj.setIsAggregated(true);
        String resourceClassName = EIAMUtil.getResourceClassName(data.getDataClass());
        retPermitObj.setResourceClassName(resourceClassName);

        List<String> roles = user.getLoggedInRoles();
        // Role permissions are combined with OR. The loop stops early once all seven actions are
        // granted. With no roles the result grants nothing.
        for (String role : roles) {
            retPermitObj.aggregate(getPermission4DomainRole(data, user.getUserPrincipalName(), domain, role, user
                    .getLoggedInSecurityHandle(), access));
            if (retPermitObj.isFullControl()) {
                return retPermitObj;
            }
        }
        if (log.isTraceEnabled()) {
            log.trace("getPermission(). data = [" + EIAMUtil.constructResourceName(data) + "], user = "
                    + user.getUserID() + ", access(request) = " + access + " permission " + retPermitObj);
        }
        return retPermitObj;
    }

    /**
     * Adds the given permission to the current permission.
     * 
     * @param p
     *            p
     */
    private void aggregate(IPermission p) {
        // Flags are only ever turned on here, never off, so the order in which roles are added
        // does not matter.
        setCreatePermission(hasCreatePermission() || p.hasCreatePermission());
        setDeletePermission(hasDeletePermission() || p.hasDeletePermission());
        setExecutePermission(hasExecutePermission() || p.hasExecutePermission());
        setListPermission(hasListPermission() || p.hasListPermission());
        setModifyPermission(hasModifyPermission() || p.hasModifyPermission());
        setModPermission(hasModPermission() || p.hasModPermission());
        setReadPermission(hasReadPermission() || p.hasReadPermission());
    }

    /**
     * Gets cached permission from resource cache.
     * 
     * @param data
     *            data
     * @param role
     *            role
     * @param userid
     *            userid
     * @param domain
     *            domain
     * @param access
     *            access
     * @return IPermission
     */
    private IPermission getCachedPermission(IDataObject data, String role, String userid, String domain,
            AccessType access) {

        IPermission cachedPermission = null;
        CacheType cacheType = getCacheType(data);
        // A guinode or launchpad permission is looked up by role:user:domain:resource first, then
        // by the role:resource key that the role-only startup load fills for all users and domains.
        if (cacheType == CacheType.GUINODECACHE) {
            String role_prefix = EIAMUtil.getRolePrefix(role);
            String resource_prefix = EIAMUtil.getResourcePrefix(data);
            Cache guinodes_cache = getGuinodeCache();
            cachedPermission = (IPermission) guinodes_cache.get(role_prefix + ":" + userid + ":" + domain + ":"
                    + resource_prefix);
            if (cachedPermission == null) {
                cachedPermission = (IPermission) guinodes_cache.get(role_prefix + ":" + resource_prefix);
            }
        } else if (cacheType == CacheType.WEBSERVICECACHE) {
            String role_prefix = EIAMUtil.getRolePrefix(role);
            String resource_prefix = EIAMUtil.getResourcePrefix(data);
            Cache webservicesCache = getWebservicesCache();
            // The web service cache key also includes the userid and domain:
            // role:user:domain:resource.
            cachedPermission = (IPermission) webservicesCache.get(role_prefix + ":" + userid + ":" + domain + ":"
                    + resource_prefix);
        }
        return cachedPermission;
    }

    /**
     * Saves the permission to the resource cache.
     * 
     * @param data
     *            data
     * @param role
     *            role
     * @param userid
     *            userid
     * @param domain
     *            domain
     * @param permission
     *            permission
     */
    private void cachePermission(IDataObject data, String role, String userid, String domain, IPermission permission) {

        CacheType cacheType = getCacheType(data);
        if (cacheType == CacheType.GUINODECACHE) {
            String role_prefix = EIAMUtil.getRolePrefix(role);
            String resource_prefix = EIAMUtil.getResourcePrefix(data);
            Cache guinodes_cache = getGuinodeCache();
            // Keyed by user as well, as the permission may come from the user's own rights.
            guinodes_cache.put(role_prefix + ":" + userid + ":" + domain + ":" + resource_prefix, permission);
        } else if (cacheType == CacheType.WEBSERVICECACHE) {
            String role_prefix = EIAMUtil.getRolePrefix(role);
            String resource_prefix = EIAMUtil.getResourcePrefix(data);
            Cache webservicesCache = getWebservicesCache();
            webservicesCache.put(role_prefix + ":" + userid + ":" + domain + ":" + resource_prefix, permission);
        }
    }

    /**
     * Returns an aggregated permission for the user-domain-role against the specified data.
     * 
     * @param data
     *            data
     * @param userid
     *            userid
     * @param domain
     *            domain
     * @param role
     *            role
     * @param sess
     *            sess
     * @param access
     *            access
     * @return IPermission
     * @throws Exception
     *             Exception, if failed to get authorized actions
     * @throws SafeException
     *             SafeException
     */
    private IPermission getPermission4DomainRole(IDataObject data, String userid, String domain, String role,
            SecurityHandle sess, AccessType access) throws Exception, SafeException {

        if (log.isTraceEnabled()) {
            log.trace("getPermission4DomainRole(). data = [" + EIAMUtil.constructResourceName(data) + "], user = "
                    + userid + ", access(request) = " + access);
        }
        // The cache is checked before any eIAM call. Only resources of the guinode, launchpad and
        // web service classes are cached, so others are always queried.
        IPermission cachedPermission = getCachedPermission(data, role, userid, domain, access);
        if (cachedPermission != null) {
            return cachedPermission;
        }
        if (log.isTraceEnabled()) {
            log.trace("getPermission4DomainRole - Permissions are not cached hence retrieving from EEM");
        }
        SafeSession session = null;
        EiamPermission retPermitObj = createInstance();
        try {
            retPermitObj.setIsAggregated(true);
            String resourceClassName = EIAMUtil.getResourceClassName(data.getDataClass());
            retPermitObj.setResourceClassName(resourceClassName);
            if (log.isTraceEnabled()) {
                log.trace("getPermission4DomainRole() user= " + userid);
            }
            SafeContext sc = EiamAuthHelper.getEiamDefaultSafeCtx();

            //Get all authorizedActionsList
            String resourceName = EIAMUtil.constructResourceName(data);
            String identity = EIAMUtil.getRoleIdentity(role);

            List<SafeAttr> namedAttrQ = new ArrayList<SafeAttr>();
            // The domainName attribute is sent only when both domain and role are present. release
            // is always sent, even when it is null.
            if ((domain != null) && (role != null)) {
                SafeAttr sa1 = new SafeAttr("domainName", domain);
                namedAttrQ.add(sa1);
            }
            namedAttrQ.add(new SafeAttr("release", releaseVersion));
            List authorizedActions = null;

            log.debug("getPermission4DomainRole - resourceClassName = " + resourceClassName);
            log.debug("getPermission4DomainRole - resourceNames = " + resourceName);
            log.debug("getPermission4DomainRole - namedAttrQ = " + namedAttrQ);

            log.debug("getAuthorizedActionQWithIdentity - checking with identity " + identity);
            authorizedActions = sc.getAuthorizedActionQWithIdentity(identity, resourceClassName, resourceName,
                    namedAttrQ, null);
            if (null != authorizedActions) {
                log.debug("Authorized actions based on identity result " + authorizedActions);
            }
            // The userid is asked only when the role identity yields no actions at all.
            if (authorizedActions == null || authorizedActions.size() < 1) {
                log.debug("getPermission4DomainRole - checking with userid " + userid);

                authorizedActions = sc.getAuthorizedActionQWithIdentity(userid, resourceClassName, resourceName,
                        namedAttrQ, null);
                if (null != authorizedActions) {
                    log.debug("Authorized actions based on userid result " + authorizedActions);
                }
            }

            // A null list means neither the role identity nor the userid returned actions, and the
            // result is cached as no control.
            if (authorizedActions == null) {
                cachePermission(data, role, userid, domain, noControl());
                return noControl();
            } else if (authorizedActions.size() == EIAMPERMISSION_TOTAL_NUM_ACTIONS) {
                // An action list as long as EIAMPERMISSION_TOTAL_NUM_ACTIONS (7) means every
                // action is allowed, so the per-action checks below are skipped.
                cachePermission(data, role, userid, domain, fullControl());
                return fullControl();
            } else if (authorizedActions.size() == 0) {
                // An empty list is treated the same as null.
                if (log.isTraceEnabled()) {
                    log.trace("getPermission4DomainRole() - returning ZERO(0) Access");
                }
                cachePermission(data, role, userid, domain, noControl());
                return noControl();
            }

            String[] actionsSet = EIAMUtil.getResourceActions(resourceClassName);
            // For a single requested access, only that action is checked and the result is marked
            // partial. The other flags stay false even if eIAM would allow them.
            if (access != AccessType.ALL_ACCESS) {
                actionsSet = new String[] { allActionsHt.get(access.toString()) };
                retPermitObj.setIsPartial(true);
            }
            for (String curAction : actionsSet) {
                log.debug("getPermission4DomainRole() - authorizeQWithSession(): identity=" + identity
                        + ", curAction=" + curAction + ", resourceClassName=" + resourceClassName);
                SafeAuthorizationResult authResult = null;
                log.debug("getPermission4DomainRole() - WARNING: user's session is NULL - authorize using identity instead, identity = "
                        + identity);
                log.debug("getPermission4DomainRole authorize using identity, identity = " + identity);
                // The debug and non-debug variants follow the same rule: ask with the role
                // identity first, then with the userid if that is not granted.
                if (log.isDebugEnabled()) {
                    authResult = sc.authorizeWithIdentityDebug(identity, curAction, resourceClassName, resourceName,
                            namedAttrQ, null);
                    if (null != authResult) {
                        log.debug("getPermission4DomainRole result based on identity = " + authResult.getList());
                    }
                    if ((authResult == null || !authResult.getResult())) {
                        log.debug("getPermission4DomainRole authorize using userid, userid = " + userid);
                        authResult = sc.authorizeWithIdentityDebug(userid, curAction, resourceClassName, resourceName,
                                namedAttrQ, null);
                        if (null != authResult) {
                            log.debug("getPermission4DomainRole result based on userid = " + authResult.getList());
                        }
                    }
                } else {
                    authResult = sc.authorizeWithIdentity(identity, curAction, resourceClassName, resourceName,
                            namedAttrQ, null);
                    if ((authResult == null || !authResult.getResult())) {
                        log.debug("getPermission4DomainRole authorize using userid, userid = " + userid);
                        authResult = sc.authorizeWithIdentity(userid, curAction, resourceClassName, resourceName,
                                namedAttrQ, null);
                        if (null != authResult) {
                            log.debug("getPermission4DomainRole result based on userid = " + authResult.getList());
                        }
                    }
                }
                boolean pass2 = authResult.getResult();
                if (pass2) {
                    setPermissionTrue(retPermitObj, curAction);
                }

                if (log.isTraceEnabled()) {
                    List debugMsgList = authResult.getList();
                    Iterator debugMsgItr = debugMsgList.iterator();
                    while (debugMsgItr.hasNext()) {
                        log.trace("    " + (String) debugMsgItr.next());
                    }
                }
            }
        } catch (SafeException e) {
            log.error("getPermission - Error...");
            EiamAuthHelper.showException(e);
            throw e;
        } catch (Exception e) {
            log.error("getPermission - Error...");
            throw e;
        }

        if (log.isDebugEnabled()) {
            log.debug("returning Aggregated permission object: " + retPermitObj.toString() + " for user: " + userid);
        }
        // Partial results are not cached, since the cache key does not include the access type.
        if (!retPermitObj.isPartial()) {
            cachePermission(data, role, userid, domain, retPermitObj);
        }
        return retPermitObj;
    }

    /**
     * This method is call to retrieve component-specific ACL permission data.
     * 
     * @param data
     *            data
     * @return List<PolicyPermission>
     * @throws Exception
     *             Exception
     */
    public List<PolicyPermission> getComponentPermissions(IDataObject data) throws Exception {

        log.trace("getComponentPermissions(). data = [" + EIAMUtil.constructResourceName(data) + "]");

        List<String> acls = getAcls(data);
        List<PolicyPermission> permissions = new ArrayList<PolicyPermission>(acls.size());
        if (acls.size() > 0) {
            // Collect the cached policies matching the data's acls
            Iterator<String> i = AclPoliciesHt.keySet().iterator();
            // Only policies loaded into the in-memory table are considered, not a fresh eIAM
            // search.
            while (i.hasNext()) {
                String policyName = i.next();
                String aclId = EIAMUtil.convertPolicyNameToAclId(policyName);
                EiamPermission permission = AclPoliciesHt.get(policyName);
                if (acls.contains(aclId)) {
                    String domain = permission.getDomain();
                    List<String> roles = new ArrayList<String>();
                    List<String> appGroups = new ArrayList<String>();
                    List<String> identities = permission.getIdentitiesList();
                    for (String identity : identities) {
                        // Role identities become plain role names. All other identities are
                        // reported as app groups.
                        if (EIAMUtil.IsIdentityTheRole(identity)) {
                            roles.add(EIAMUtil.extractRole(identity));
                        } else {
                            appGroups.add(identity);
                        }
                    }

                    PolicyPermission aclPermission = new PolicyPermission(data, aclId, domain, roles, appGroups,
                            permission.hasCreatePermission(), permission.hasDeletePermission(), permission
                                    .hasModifyPermission(), permission.hasReadPermission(), permission
                                    .hasListPermission(), permission.hasExecutePermission(), permission.hasModPermission());
                    permissions.add(aclPermission);
                }
            }
        }
        if (log.isTraceEnabled()) {
            log.trace("getComponentPermissions(). data = [" + EIAMUtil.constructResourceName(data)
                    + "], permissions = " + permissions);
        }
        return permissions;
    }

    /**
     * Tests if two instances of this class equal.
     * 
     * @param other
     *            The other instance for the test
     * @return Returns true if and only if the string representations are equal
     */
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof EiamPermission)) {
            return false;
        }

        EiamPermission otherPermission = (EiamPermission) other;
        // Equality compares the toString() form: domain, roles, action letters, identities in
        // order, and resource class. The id, description, and aggregated/partial flags do not
        // count. That is why permissionExist can find an existing policy with the same content.
        return toString().equals(otherPermission.toString());
    }

    public int hashCode() {
        // This is consistent with equals(), because both come from toString().
        return toString().hashCode();
    }

    // *****************************************************************************
    // eIAM Implementation-specific methods
    // *****************************************************************************
    /**
     * Builds the Safe Policy for the permission object without storing it into eIAM.
     * 
     * @param inPermitObj
     *            inPermitObj
     * @param data
     *            data
     * @return The name of the policy upon creation
     * @throws Exception
     *             Exception
     */
    private static String processSafePolicy(EiamPermission inPermitObj, IDataObject data) throws Exception {

        // Aggregated objects (from getPermission, fullControl or noControl) describe a user's
        // effective rights, not a stored ACL, so they are refused.
        if (inPermitObj.isAggregated()) {
            throw new Exception("EiamPermission.processSafePolicy() - cannot process aggregated object");
        }

        /**
         * Use the default domain and backend for this SafeContext
         */
        SafeContext sc = EiamAuthHelper.getEiamDefaultSafeCtx();

        SafePolicy pol = null;
        pol = new SafePolicy();
        pol.setContext(sc);

        String resourceClassName = EIAMUtil.getResourceClassName(data.getDataClass());
        pol.setResourceClassName(resourceClassName);

        int genAclId = -1;
        CommonDB db = null;
        try {
            db = CommonDB.getDB();
            // The id comes from the "eiam_acl" object id sequence and also names the policy.
            genAclId = db.getNextObjectID("eiam_acl");
            db.commit();
            CommonDB.freeDB();
        } catch (Exception e) {
            log.error("Exception processing Safe policy", e);
            if (db != null) {
                db.rollback();
                CommonDB.freeDB();
            }
            throw e;
        }
        inPermitObj.setPermissionID(Integer.toString(genAclId));

        String polName = EIAMUtil.convertAclIdToPolicyName(Integer.toString(genAclId), resourceClassName);
        pol.setPath("/custom/Policies/" + polName);
        pol.setDescription("Policy for acl: " + polName);

        ///HACK: Note the use of a prepended character....
        pol.addResource(EIAM_POL_PREVENT_WILDCARD_MATCH_RESOURCE_PREFIX + polName);

        // ***
        // Identities

        Vector<String> tmpIdentities = inPermitObj.getIdentitiesList();
        if (tmpIdentities.size() > 0) {
            for (int i = 0; i < tmpIdentities.size(); i++) {
                pol.addIdentity(tmpIdentities.get(i));
            }
        }

        // ***
        // Permissions

        if (inPermitObj.hasCreatePermission()) {
            pol.addAction(FLD_CREATE_PERMIT);
        }
        if (inPermitObj.hasDeletePermission()) {
            pol.addAction(FLD_DELETE_PERMIT);
        }
        if (inPermitObj.hasExecutePermission()) {
            pol.addAction(FLD_EXECUTE_PERMIT);
        }
        if (inPermitObj.hasListPermission()) {
            pol.addAction(FLD_LIST_PERMIT);
        }
        if (inPermitObj.hasModPermission()) {
            pol.addAction(FLD_MOD_PERMIT);
        }
        if (inPermitObj.hasModifyPermission()) {
            pol.addAction(FLD_MODIFY_PERMIT);
        }
        if (inPermitObj.hasReadPermission()) {
            pol.addAction(FLD_READ_PERMIT);
        }

        // Add roles
        List<String> tmpRoles = inPermitObj.getRolesList();
        // Role names are turned into role identities and added after the identities already on the
        // object.
        if (tmpRoles.size() > 0) {
            for (String role_ : tmpRoles) {
                pol.addIdentity(EIAMUtil.getRoleIdentity(role_));
            }
        }

        // Filter: domainName equals the permission's domain
        String tmpDomain = inPermitObj.getDomain();

        // A policy with no domain filter applies to every domain. An empty or null domain adds no
        // filter.
        if ((tmpDomain != null) && (tmpDomain.length() > 0)) {
            pol.addFilter(new SafeFilter(0, 0, "name:domainName", 1, 1, "val:" + tmpDomain, 0));
        }

        // The handle is kept so the caller can call soInsert() on the same policy.
        inPermitObj.setPolicyHandle(pol);

        return (polName);
    }

    /**
     * Gets IdentitiesList.
     * 
     * @return Vector<String>
     */
    private Vector<String> getIdentitiesList() {
        return m_identities;
    }

    /**
     * Utility method to strip the filter prefix up to the first ':'.
     * 
     * @param str
     *            str
     * @return String
     */
    private static String stripEiamFilterPrepend(String str) {
        String tmpStr = str;
        // Only text up to the first ':' is removed: "name:domainName" becomes "domainName",
        // "val:a:b" becomes "a:b", and a string with no ':' is returned unchanged.
        int nameStartPos = tmpStr.indexOf(":");
        if (nameStartPos != -1) {
            tmpStr = tmpStr.substring(nameStartPos + 1, tmpStr.length());
        }
        return tmpStr;
    }

    /**
     * Loads acl policies based on a particular policy name pattern, and then stores them into the
     * in-memory acl policy table.
     * 
     * @param inPolSearchFilterQ
     *            inPolSearchFilterQ
     * @param filterPath
     *            - pattern matched against the policy "cn" when no filter is given
     * 
     * @param sync
     *            sync
     * @throws Exception
     *             Exception
     */
    private static void retrieveAclPolicies(List<SafeFilter> inPolSearchFilterQ, String filterPath, boolean sync)
            throws Exception {
        int eemMaxSearchSize = 0;
        // A missing, empty or non-numeric eiam.max.search.size leaves the size at 0, which means
        // the default of 10000. A missing property makes parseInt(null) throw
        // NumberFormatException.
        int defaultMaxSearchSize = 10000;
        try {
            // A missing config file is not caught here. The exception goes up to init(), which
            // then leaves the class uninitialized.
            eemMaxSearchSize = Integer.parseInt(getSearchSize(CONFIG_PATH));
        } catch (NumberFormatException exception) {
            log.error("Max search size not set properly!!");
            System.out.println("Max search size not set properly!!");
            eemMaxSearchSize = 0;
        }
        try {
            //setup main filter for search
            List<SafeFilter> polSearchFilterQ = new ArrayList<SafeFilter>();
            if (inPolSearchFilterQ != null) {
                polSearchFilterQ = inPolSearchFilterQ;
            } else {
                // With no filter given, policies are selected by matching their cn against
                // filterPath, for example "ACL_*" at startup.
                SafeFilter filter1 = new SafeFilter(1, 1, "cn", 1, 7, filterPath, 1);
                polSearchFilterQ.add(filter1);
            }

            SafeContext sc = EiamAuthHelper.getEiamDefaultSafeCtx();

            if (eemMaxSearchSize == 0) {
                sc.setMaxSearchSize(defaultMaxSearchSize);
            } else {
                sc.setMaxSearchSize(eemMaxSearchSize);
            }
            // Syncing first makes the search see policies just written, which is what
            // setACLPolicyList(String) relies on.
            if (sync) {
                EiamAuthHelper.sync(sc);
            }

            // Only SafeException is caught below. The filter-format exception from setPermissionHT
            // propagates and stops loading the remaining policies.
            List<?> policyList = sc.searchPolicies(polSearchFilterQ);
            log.debug("retrieveAclPolicies  - policy  Q size = " + policyList.size());

            for (int m = 0; m < policyList.size(); m++) {
                SafePolicy curPol = (SafePolicy) policyList.get(m);
                setPermissionHT(curPol);
            }
        } catch (SafeException e) {
            log.error("retrieveAclPolicies - Error...", e);
        }
    }

    /**
     * Set up permission HashTable (this is a static Global Variable) - used to represent the
     * eiam_acl table for caching.
     * 
     * @param curPol
     *            curPol
     * @throws Exception
     *             Exception
     */
    private static void setPermissionHT(SafePolicy curPol) throws Exception {
        EiamPermission newP = null;
        String curPolName = null;
        String curPolPath = null;
        String resourceClassName = null;

        curPolName = curPol.getName();
        curPolPath = curPol.getPath();
        resourceClassName = curPol.getResourceClassName();
        log.debug("retrieveAclPolicies - Policy name: [" + curPolName + "], Policy path: [" + curPolPath + "]");

        // Disabled and pre-deployment policies are left out of the table, so they never match in
        // permissionExist or getComponentPermissions.
        if (curPol.isDisabled()) {
            log.debug("retrieveAclPolicies - Policy path: [" + curPolPath + "] - currently disabled");
            return;
        }
        if (curPol.isPreDeployment()) {
            log.debug("retrieveAclPolicies - Policy path: [" + curPolPath + "] - currently setToPreDeployment");
            return;
        }

        curPolName = curPol.getName();
        curPolPath = curPol.getPath();
        resourceClassName = curPol.getResourceClassName();
        log.debug("retrieveAclPolicies - Policy name: [" + curPolName + "], Policy path: [" + curPolPath + "]");

        if (curPol.isDisabled()) {
            log.debug("retrieveAclPolicies - Policy path: [" + curPolPath + "] - currently disabled");
            return;
        }
        if (curPol.isPreDeployment()) {
            log.debug("retrieveAclPolicies - Policy path: [" + curPolPath + "] - currently setToPreDeployment");
            return;
        }

        newP = new EiamPermission();

        //Retrieve "aclId" from policy name "ACL_XXX"
        newP.setPermissionID(EIAMUtil.convertPolicyNameToAclId(curPolName));
        newP.setResourceClassName(resourceClassName);

        List filterQ = curPol.getFilterQ();
        int filterCount = filterQ.size();
        // A USM policy has at most one filter, the domainName filter added in processSafePolicy.
        if (filterCount > 1) {
            log.info("retrieveAclPolicies -   filterQ.size() = " + filterCount
                    + "; should NEVER be more than 1");
            throw new Exception("USM policy [" + curPolName + "] has wrong filter format.");
        }

        for (int fid = 0; fid < filterCount; fid++) {
            // Only columns with a "name:", "ug:" or "u:" prefix are accepted. Any other column
            // aborts the load with an exception.
            SafeFilter filter = (SafeFilter) filterQ.get(fid);
            String filterCol = filter.getCol();
            String filterVal = filter.getVal();

            //ensure filterCol using NamedAttribute prepend for sanity check
            if (!(filterCol.startsWith("name:") || filterCol
                    .startsWith("ug:") || filterCol.startsWith("u:"))) {
                log.info("retrieveAclPolicies -   filterCol is not a NamedAttribute");
                throw new Exception("USM policy [" + curPolName + "] has wrong filter format.");
            }

            if (log.isTraceEnabled()) {
                log.trace("retrieveAclPolicies -   filter logicName [" + filter.getLogicName());
                log.trace("retrieveAclPolicies -   " + EiamAuthHelper.safeFilter2String(filter));
            }

            //Remove the "NamedAttribute:" prepend if any
            filterCol = stripEiamFilterPrepend(filterCol);

            // Only the domainName filter is used
            if (filterCol.equals(FLD_DOMAIN)) {
                // The value loses its prefix too, for example "val:sales" becomes "sales".
                filterVal = stripEiamFilterPrepend(filterVal);
                newP.setDomain(filterVal);
            }
        }

        // ***
        // *** New extract of all assigned identities ***
        List identityQ = curPol.getIdentityQ();
        for (int id = 0; id < identityQ.size(); id++) {
            String curIdentity = (String) identityQ.get(id);
            log.debug("retrieveAclPolicies -   identity [" + curIdentity + "]");
            newP.setIdentity(curIdentity);
        }

        List actionQ = curPol.getActionQ();
        // Action names other than the seven FLD_ names are ignored.
        for (int act = 0; act < actionQ.size(); act++) {
            String curAction = (String) actionQ.get(act);
            log.debug("retrieveAclPolicies -   action [" + curAction + "]");
            if (curAction.equals(FLD_CREATE_PERMIT)) {
                newP.setCreatePermission(true);
            } else if (curAction.equals(FLD_DELETE_PERMIT)) {
                newP.setDeletePermission(true);
            } else if (curAction.equals(FLD_EXECUTE_PERMIT)) {
                newP.setExecutePermission(true);
            } else if (curAction.equals(FLD_LIST_PERMIT)) {
                newP.setListPermission(true);
            } else if (curAction.equals(FLD_MOD_PERMIT)) {
                newP.setModPermission(true);
            } else if (curAction.equals(FLD_MODIFY_PERMIT)) {
                newP.setModifyPermission(true);
            } else if (curAction.equals(FLD_READ_PERMIT)) {
                newP.setReadPermission(true);
            }
        }

        // ***
        // Now safe to update the Global Object
        if (AclPoliciesHt == null) {
            // The table is created with the class, so this only covers a missing table.
            AclPoliciesHt = new ConcurrentHashMap<String, EiamPermission>();
        }
        // A policy with the same name replaces the earlier entry.
        AclPoliciesHt.put(curPolName, newP);

    }

    /**
     * Sets an identity.
     * 
     * @param curIdentity
     *            curIdentity
     */
    private void setIdentity(String curIdentity) {
        m_identities.add(curIdentity);
    }

    /**
     * Checks if this permission exists. This function makes use of the characteristics of this
     * class to quickly identify if a specific permission exists based on the values of its
     * properties.
     * 
     * @param inPermitObj
     *            inPermitObj
     * @return The permission ID, or null if not found
     */
    private static String permissionExist(EiamPermission inPermitObj) {
        String aclId = null;
        // The whole table is scanned and a later match overwrites an earlier one. The result is an
        // aclId converted from the policy name, or null when no cached policy is equal.
        for (Map.Entry<String, EiamPermission> eachPolicy : AclPoliciesHt.entrySet()) {
            String policyName = eachPolicy.getKey();
            EiamPermission permission = eachPolicy.getValue();
            if (permission.equals(inPermitObj)) {
                aclId = EIAMUtil.convertPolicyNameToAclId(policyName);
            }
        }
        return aclId;
    }

    /**
     * Returns the permissions associated with an iterator of IDataObjects.
     *
     * @param dataObjects
     *            dataObjects
     * @param user
     *            user
     * @return an iterator of the permission
     * @throws Exception
     *             Exception
     */
    public Iterator<IPermission> getPermissions(Iterator dataObjects, LoggedInUser user) throws Exception {
        // A null iterator gives null. Otherwise there is one permission per item, in the same
        // order.
        if (dataObjects == null) {
            return null;
        }

        ArrayList<IPermission> allPermissions = new ArrayList<IPermission>();
        while (dataObjects.hasNext()) {
            IPermission p = getPermission((IDataObject) dataObjects.next(), user);
            allPermissions.add(p);
        }
        return allPermissions.iterator();

    }

    /**
     * Creates a new permission, this handles checking for exist of the same ACL key.
     * 
     * @param data
     *            data
     * @param domainName
     *            domainName
     * @param groups
     *            groups
     * @param permissions
     *            permissions
     * @param appGroups
     *            appGroups
     * @param skipSync
     *            skipSync
     * @return permitObject
     * @throws Exception
     *             Exception
     */
    private static EiamPermission createPermission(IDataObject data, String domainName, List<String> groups, String permissions,
             Vector<String> appGroups, boolean skipSync) throws Exception {
        boolean r = false;
        boolean m = false;
        boolean c = false;
        boolean d = false;
        boolean e = false;
        boolean mp = false;
        boolean l = false;
        // Each access type is granted when its AccessType string appears anywhere in permissions.
        if (permissions.indexOf(AccessType.READ_ACCESS.toString()) >= 0) {
            r = true;
        }
        if (permissions.indexOf(AccessType.MODIFY_ACCESS.toString()) >= 0) {
            m = true;
        }
        if (permissions.indexOf(AccessType.CREATE_ACCESS.toString()) >= 0) {
            c = true;
        }
        if (permissions.indexOf(AccessType.DELETE_ACCESS.toString()) >= 0) {
            d = true;
        }
        if (permissions.indexOf(AccessType.EXECUTE_ACCESS.toString()) >= 0) {
            e = true;
        }
        if (permissions.indexOf(AccessType.MODPERMIT_ACCESS.toString()) >= 0) {
            mp = true;
        }
        if (permissions.indexOf(AccessType.LIST_ACCESS.toString()) >= 0) {
            l = true;
        }
        return createPermission(data, domainName, groups, r, m, c, d, e, mp, l, appGroups, skipSync);
    }

    /**
     * Creates a new permission, this handles checking for exist of the same ACL key.
     * 
     * @param data
     *            data
     * @param domainName
     *            domainName
     * @param groups
     *            groups
     * @param read
     *            read
     * @param modify
     *            modify
     * @param create
     *            create
     * @param delete
     *            delete
     * @param execute
     *            execute
     * @param modPermit
     *            modPermit
     * @param list
     *            list
     * @param appGroups
     *            appGroups
     * @param skipSync
     *            skipSync
     * @return permitObject
     * @throws Exception
     *             Exception
     */
    private static EiamPermission createPermission(IDataObject data, String domainName, List<String> groups,
            boolean read, boolean modify, boolean create, boolean delete, boolean execute, boolean modPermit,
            boolean list, Vector<String> appGroups, boolean skipSync) throws Exception {
        log.trace("createPermission()...");
        EiamPermission newPermitObj = createInstance();
        newPermitObj.setDomain(domainName);
        newPermitObj.setCreatePermission(create);
        newPermitObj.setDeletePermission(delete);
        newPermitObj.setExecutePermission(execute);
        newPermitObj.setListPermission(list);
        newPermitObj.setModPermission(modPermit);
        newPermitObj.setModifyPermission(modify);
        newPermitObj.setReadPermission(read);
        String resourceClassName = EIAMUtil.getResourceClassName(data.getDataClass());
        newPermitObj.setResourceClassName(resourceClassName);

        //Set the identity list if appGroups is not empty
        if (!appGroups.isEmpty()) {
            // setIdentityList replaces the identity vector, so it must run before the role
            // identities are appended.
            newPermitObj.setIdentityList(appGroups);
        }

        //Set the role identity
        for (String group : groups) {
            // Role identities are appended after any app-group identities. The identity order is
            // part of toString(), so the same inputs always produce an equal object.
            newPermitObj.m_identities.add(EIAMUtil.getRoleIdentity(group));
        }

        // Locking the shared table makes the duplicate check and the insert one step for threads
        // in this JVM. Two identical ACLs cannot both pass permissionExist here.
        synchronized (AclPoliciesHt) {
            log.trace("createPermission()  - check if acl type already exists");
            String testAclId = permissionExist(newPermitObj);
            if (testAclId != null) {
                if (!skipSync) {
                    CacheChangeListener.clearOtherViewCaches("EEM_UPDATE",
                            testAclId);
                }
                // assignPermissions recognizes this exception by its message prefix. It takes the
                // id from between the last '[' and the final character, so the message must keep
                // the form "...aclId=[" + id + "]".
                throw new Exception(EXISTING_ACLID_EXCEPTIONMSG + EIAMUtil.convertPolicyNameToAclId(testAclId) + "]");
            }

            try {
                log.trace("createPermission() - preparing to create new ACL policy");
                // processSafePolicy only builds the policy and assigns the id. soInsert() is what
                // stores it in eIAM.
                String aclPolicyName = processSafePolicy(newPermitObj, data);
                //Has to call soInsert() for ACL to be stored into eIAM
                newPermitObj.m_pol.soInsert();

                log.trace("createPermission() - new ACL policy created");

                //Add the new ACL policy to the local table
                setACLPolicyList(aclPolicyName, newPermitObj);

                // With skipSync the caller syncs and notifies the other views itself.
                // assignPermissions does this per ACL and syncs once at the end.
                if (!skipSync) {
                    //start sync
                    SafeContext sc = EiamAuthHelper.getEiamDefaultSafeCtx();
                    EiamAuthHelper.sync(sc);

                    //notify the other views of the new policy
                    if (aclPolicyName != null) {
                        CacheChangeListener.clearOtherViewCaches("EEM_UPDATE",
                                aclPolicyName);
                    }
                }
            } catch (Exception e) {
                // Failures after the duplicate check are logged and passed on to the caller.
                log.error("In createPermission() - Error occurred...", e);
                throw e;
            }
        }
        return newPermitObj;
    }

    /**
     * Records the actual identities associated with this permission.
     *
     * @param appGroups
     *            appGroups
     */
    public void setIdentityList(Vector<String> appGroups) {
        // This replaces, not appends to, the current identities.
        m_identities = EIAMUtil.getIdentityList(appGroups);
    }

    /**
     * Sets the new ACL policy.
     * 
     * @param aclPolicyName
     *            aclPolicyName
     * @param newPermitObj
     *            newPermitObj
     */
    public static void setACLPolicyList(String aclPolicyName, EiamPermission newPermitObj) {
        // This writes only the in-memory table. Nothing is stored in eIAM.
        AclPoliciesHt.put(aclPolicyName, newPermitObj);
    }

    /**
     * Sets the new ACL policy list.
     * 
     * @param policyName
     *            policyName
     * @throws Exception
     *             Exception
     */
    public static void setACLPolicyList(String policyName) throws Exception {
        // This reloads the named policy from eIAM after a sync and replaces its table entry.
        retrieveAclPolicies(null, policyName, true);
    }

    /**
     * Holds one policy together with the resource names to remove from it, so each policy is
     * modified once.
     */
    static class CustomPolicyResourcesBean {

        private SafePolicy safePolicy;
        private List<String> resourceNames;

        public CustomPolicyResourcesBean(SafePolicy safePolicy, List<String> resourceNames) {
            this.safePolicy = safePolicy;
            this.resourceNames = resourceNames;
        }

        public SafePolicy getSafePolicy() {
            return safePolicy;
        }

        public void setSafePolicy(SafePolicy safePolicy) {
            this.safePolicy = safePolicy;
        }

        public List<String> getResourceNames() {
            return resourceNames;
        }

        public void setResourceNames(List<String> resourceNames) {
            this.resourceNames = resourceNames;
        }

    }

    // *****************************************************************************
    // Permission Abstract Class
    // *****************************************************************************

    /**
     * Sets all permissions into the data.
     * 
     * @param data
     *            data
     * @param aclsStr
     *            aclsStr
     * @throws Exception
     *             Exception
     */
    public void assignPermissions(IDataObject data, String aclsStr) throws Exception {
        assignPermissions(data, aclsStr, false);
    }


    /**
     * Remove acl policies from all the objects.
     * 
     * @param dataList
     *            dataList
     * @throws Exception
     *             Exception
     */
    private static void removeAllAcls(List<IDataObject> dataList) throws Exception {
        SafeContext sc = EiamAuthHelper.getEiamDefaultSafeCtx();
        try {
            //accumulating policies that needs to be updated
            Map<String, CustomPolicyResourcesBean> updatePolicyMap = new HashMap();

            for (IDataObject data : dataList) {
                String resourceName = EIAMUtil.constructResourceName(data);

                List matchingPolicies = sc.searchMatchingPoliciesByResource(
                        EIAMUtil.getResourceClassName(data.getDataClass()), resourceName);
                Iterator i = matchingPolicies.iterator();
                while (i.hasNext()) {
                    SafePolicy curPol = (SafePolicy) i.next();
                    boolean isRemoveResource = isRemoveResourceFromPolicy(curPol, resourceName);
                    if (isRemoveResource) {
                        // Removals are grouped by the policy's toString() so each policy is
                        // modified once. The first SafePolicy object seen for a key is the one
                        // that is modified.
                        CustomPolicyResourcesBean customPolicyBean = updatePolicyMap.get(curPol.toString());
                        List<String> resourcesList = null;
                        //create a new resources list
                        if (customPolicyBean == null) {
                            resourcesList = new ArrayList<String>();
                            customPolicyBean = new CustomPolicyResourcesBean(curPol, resourcesList);
                            updatePolicyMap.put(curPol.toString(), customPolicyBean);
                        }
                        //fetched existing resources list
                        resourcesList = customPolicyBean.getResourceNames();
                        //now add the current resource name
                        resourcesList.add(resourceName);
                    }
                }
            }
            //now iterate the updated map and update the safe policies.
            for (Map.Entry<String, CustomPolicyResourcesBean> entry : updatePolicyMap.entrySet()) {
                CustomPolicyResourcesBean custPol = entry.getValue();
                List<String> resourcesValueList = custPol.getResourceNames();
                SafePolicy sPol = custPol.getSafePolicy();
                //now, iterate the resources list and remove from Safe Policy one by one.
                for (String rName : resourcesValueList) {
                    sPol.removeResource(rName);
                }
                //update the modified policy
                sPol.soModify();
            }
        } finally {
            // The sync runs even if a search or modify failed.
            EiamAuthHelper.sync(sc);
        }
    }

    /**
     * Removes all acl policies from the given objects.
     * 
     * @param data
     *            data
     * @throws Exception
     *             Exception
     */
    public void assignPermissions(List<IDataObject> data) throws Exception {
        if (data == null) {
            throw new NullPointerException("data cannot be null");
        }
        // The list form only removes acls and ignores no element. A null list is rejected.
        removeAllAcls(data);
    }

    /**
     * Sets all permissions into the data.
     * 
     * @param data
     *            data
     * @param aclsStr
     *            aclsStr
     * @param skipSync
     *            skipSync
     * @throws Exception
     *             Exception
     */
    public void assignPermissions(IDataObject data, String aclsStr, boolean skipSync) throws Exception {
        if (data == null) {
            throw new NullPointerException("data cannot be null");
        }

        if (aclsStr.length() > 0) {
            // ACL_SAME returns before the final sync and leaves everything unchanged. The
            // comparison ignores case.
            if (aclsStr.equalsIgnoreCase("ACL_SAME")) {
                // do nothing here. The caller will set the current acls
                return;
            } else if (aclsStr.equalsIgnoreCase("ACL_NONE")) {
                // ACL_NONE replaces all of the data's acls with the single standard NONE acl.
                if (data != null) {
                    List<String> aclsList = new ArrayList<String>();
                    aclsList.add(StandardPermission.NONE.getPermissionId());
                    replaceAcls(data, aclsList, true);
                }
            } else {
                try {
                    List aclv = Util.getArgs(aclsStr);
                    List<String> aclsList = new ArrayList<String>();
                    EiamPermission pObj;
                    int count = aclv.size();
                    for (int i = 0; i < count; i++) {
                        try {
                            List curracl = Util.getSubArgs((String) aclv.get(i));
                            String domainName = "";
                            String permissions = "";
                            String argName = "";
                            Vector<String> groups = new Vector<String>();
                            Vector<String> appGroups = new Vector<String>();

                            // only ACL entries with 4 or 5 properties are processed
                            if ((curracl.size() == 4) || (curracl.size() == 5)) {
                                try {
                                    // Only entries with 4 or 5 properties are used. "domain" and
                                    // "businessunit" both set the domain, and a later one wins.
                                    // Unknown names are logged and skipped.
                                    for (int j = 0; j < curracl.size(); j++) {
                                        argName = Util.getArgName((String) curracl.get(j));
                                        if (argName.equals("domain") || argName.equals("businessunit")) {
                                            domainName = Util.getArgValue((String) curracl.get(j));
                                        } else if (argName.equals("groups")) {
                                            groups = Util.getArgValues((String) curracl.get(j));
                                        } else if (argName.equals("permits")) {
                                            permissions = Util.getArgValue((String) curracl
                                                    .get(j));
                                        } else if (argName.equals("appgroups")) {
                                            appGroups = Util.getArgValues((String) curracl
                                                    .get(j));
                                        } else {
                                            log.info("Property {" + argName
                                                    + "} was not considered");
                                        }
                                    }

                                    pObj = null;
                                    try {
                                        pObj = createPermission(data, domainName, groups, permissions, appGroups,
                                                skipSync);
                                        if (pObj != null) {
                                            // createPermission skipped its own notification in
                                            // this case, so the other views are told here about
                                            // the policy the data now uses.
                                            if (skipSync) {
                                                String resourceClassName = EIAMUtil.getResourceClassName(data.getDataClass());
                                                String aclName = EIAMUtil.convertAclIdToPolicyName(pObj.getPermissionID(),
                                                        resourceClassName);
                                                CacheChangeListener.clearOtherViewCaches("EEM_UPDATE",
                                                        aclName);
                                            }
                                            aclsList.add(pObj.getPermissionID());
                                        }
                                    } catch (Exception e) {
                                        String eMsg = e.getMessage();

                                        // Any other failure is rethrown to the catch below, which
                                        // logs it and moves on to the next entry.
                                        if (!eMsg.startsWith(EXISTING_ACLID_EXCEPTIONMSG)) {
                                            throw e;
                                        }

                                        //Extract aclId from the exception message and add to the list
                                        int aclIdStart = eMsg.lastIndexOf("[");
                                        // Example: "Permission already exist. aclId=[42]" gives
                                        // "42". The existing policy is reused instead of creating
                                        // a duplicate.
                                        String aclId = eMsg.substring(aclIdStart + 1, eMsg.length() - 1);
                                        if (skipSync) {
                                            CacheChangeListener.clearOtherViewCaches("EEM_UPDATE",
                                                    aclId);
                                        }
                                        aclsList.add(aclId);
                                    }

                                } catch (Exception ex) {
                                    log.error("Error creating/applying ACL", ex);
                                }
                            }
                        } catch (Exception ex) {
                            log.error("EIAMPERMISSION5015", ex);
                        }
                    }

                    // If no entry produced an acl, the data's existing acls are left unchanged.
                    if (aclsList != null && aclsList.size() > 0) {
                        replaceAcls(data, aclsList, true);
                    } else {
                        log.error("aclsList size is null of empty. aclsVec = " + aclsList);
                    }
                } catch (Exception e) {
                    log.error("Error creating/applying EIAM ACL policies", e);
                }
            }
        } else {
            // An empty acls string removes all acls
            replaceAcls(data, null, true);
        }

        // replaceAcls above always skips its sync, so this is the single sync for the call unless
        // the caller asked to skip it.
        if (!skipSync) {
            //start sync
            SafeContext sc = EiamAuthHelper.getEiamDefaultSafeCtx();
            EiamAuthHelper.sync(sc);
        }
    }

    /**
     * Append the permissions into the data.
     * 
     * @param data
     *            data
     * @param standardPermissionList
     *            standardPermissionList
     * @throws Exception
     *             Exception
     */
    public void appendPermission(IDataObject data, List standardPermissionList) throws Exception {
        List<String> spList = new ArrayList<String>();
        Iterator i = standardPermissionList.iterator();
        while (i.hasNext()) {
            spList.add(((StandardPermission) i.next()).getPermissionId());
        }

        appendNewAcls(data, spList);
    }

    /**
     * Copy the permissions from one data to another.
     * 
     * @param from
     *            from
     * @param to
     *            to
     * @throws Exception
     *             Exception
     */
    public void copyPermissions(IDataObject from, IDataObject to) throws Exception {
        copyAcls(from, to);
    }

    /**
     * Obtains a String representation of this object.
     * 
     * @return A string representation of this permission
     */
    public String toString() {
        StringBuffer permitStr = new StringBuffer();
        permitStr.append("<");
        if (getDomain() != null) {
            permitStr.append(getDomain());
        }
        permitStr.append(">");
        permitStr.append("{");
        if (getRoles() != null) {
            permitStr.append(getRoles());
        }
        permitStr.append("}");
        permitStr.append("[");
        // The letters always come in the fixed order C D E L P M R, whatever order the setters ran
        // in. Example: read, list and modify give "[LMR]".
        if (hasCreatePermission()) {
            permitStr.append("C");
        }
        if (hasDeletePermission()) {
            permitStr.append("D");
        }
        if (hasExecutePermission()) {
            permitStr.append("E");
        }
        if (hasListPermission()) {
            permitStr.append("L");
        }
        if (hasModPermission()) {
            permitStr.append("P");
        }
        if (hasModifyPermission()) {
            permitStr.append("M");
        }
        if (hasReadPermission()) {
            permitStr.append("R");
        }
        permitStr.append("]");
        permitStr.append("[");
        if (getIdentitiesList() != null) {
            permitStr.append(getIdentitiesList());
        }
        permitStr.append("]");
        permitStr.append("[");
        permitStr.append(m_resourceClassName);
        permitStr.append("]");
        return permitStr.toString();
    }

    /**
     * Remove all acls from a data.
     * 
     * @param data
     *            data
     */
    private static void removeAllAcls(IDataObject data) {

        // SafeException is only logged here, and no sync runs. The callers sync.
        try {
            String resourceName = EIAMUtil.constructResourceName(data);
            SafeContext sc = EiamAuthHelper.getEiamDefaultSafeCtx();

            List matchingPolicies = sc.searchMatchingPoliciesByResource(EIAMUtil.getResourceClassName(data.getDataClass()),
                    resourceName);
            Iterator i = matchingPolicies.iterator();
            while (i.hasNext()) {
                SafePolicy curPol = (SafePolicy) i.next();
                removeResourceFromPolicy(curPol, resourceName);
            }
        } catch (SafeException se) {
            EiamAuthHelper.showException(se);
        }
    }

    /**
     * Removes the resource from the SafePolicy if isRemoveResourceFromPolicy allows it, then
     * stores the policy.
     * 
     * @param pol
     *            pol
     * @param resourceName
     *            resourceName
     * @throws SafeException
     *             SafeException
     */
    private static void removeResourceFromPolicy(SafePolicy pol, String resourceName) throws SafeException {
        // soModify() runs even when isRemoveResourceFromPolicy kept the resource.
        if (pol != null) {

            if (isRemoveResourceFromPolicy(pol, resourceName)) {
                pol.removeResource(resourceName);
            }

            // After using the API to modify the policy, soModify() must be used
            // on the manipulated SafePolicy object
            pol.soModify();
        }
    }

    /**
     * Checks whether the resource should be removed from the SafePolicy.
     * 
     * @param pol
     *            pol
     * @param resourceName
     *            resourceName
     * @return boolean
     * @throws SafeException
     *             SafeException
     */
    private static boolean isRemoveResourceFromPolicy(SafePolicy pol, String resourceName) throws SafeException {
        boolean isRemoveResource = false;
        log.trace("removeResourceFromPolicy(). Removing resourceName " + resourceName + " from policy "
                + (pol == null ? null : pol.getName()));

        if (pol != null) {
            String matchedResourceStartsWith = "";
            if (pol.getResourceClassName().equals("Dashboard")) {
                matchedResourceStartsWith = "portal_template_";
            } else if (pol.getResourceClassName().equals("Document")) {
                matchedResourceStartsWith = "asset_";
            } else if (pol.getResourceClassName().equals("Offering")) {
                // For Offering the prefix is the resource name itself, or "offering_" when the
                // name is empty.
                if (Util.isEmpty(resourceName)) {
                    matchedResourceStartsWith = "offering_";
                } else {
                    matchedResourceStartsWith = resourceName;
                }
            } else if (pol.getResourceClassName().equals("Report")) {
                matchedResourceStartsWith = "report_";
            }

            if (pol.getResourceClassName().equals("Offering")) {
                List listOfResources = new ArrayList(pol.getResourceQ());
                int resourceCount = listOfResources.size();
                String eachResourceName = "";
                int matchedResCount = 0;
                for (int resourceId = 0; resourceId < resourceCount; resourceId++) {
                    eachResourceName = (String) listOfResources.get(resourceId);
                    // This counts the resources whose name continues with "_" after the prefix.
                    if (eachResourceName.startsWith(matchedResourceStartsWith + "_")) {
                        matchedResCount++;
                    }
                }
                // With exactly one such resource, removal is allowed only if some resource starts
                // with the prefix and is not the marker resource. Example: prefix "offering_7"
                // with resources ["offering_7_a", marker] gives removal.
                if (matchedResCount == 1) {
                    for (int resourceId = 0; resourceId < resourceCount; resourceId++) {
                        eachResourceName = (String) listOfResources.get(resourceId);
                        if (eachResourceName.startsWith(matchedResourceStartsWith)
                                && !eachResourceName
                                        .startsWith("_preventWildcardMatch")) {
                            isRemoveResource = true;
                        }
                    }
                } else {
                    // With zero or several such resources, removal is always allowed.
                    isRemoveResource = true;
                }
            } else {
                // For every class other than Offering, the resource is always removed.
                isRemoveResource = true;
            }
        }
        return isRemoveResource;
    }

    /**
     * Removes the given acls from a data.
     * 
     * @param data
     *            data
     * @param acls
     *            acls
     * @throws Exception
     *             Exception
     */
    private static void removeAcls(IDataObject data, List<String> acls) throws Exception {
        log.trace("removeAcls(). data=" + data.getDataID() + ", acls" + acls);
        if (acls == null) {
            throw new NullPointerException("acls cannot be null");
        }

        String resourceName;
        String policyName = null;
        String resourceClassName;
        SafeContext sc = null;

        try {
            sc = EiamAuthHelper.getEiamDefaultSafeCtx();

            // Each acl id is mapped to its policy name and the resource is taken out of that
            // policy. A retrieve failure stops the remaining acls.
            for (String string : acls) {
                resourceName = EIAMUtil.constructResourceName(data);
                resourceClassName = EIAMUtil.getResourceClassName(data.getDataClass());

                //Retrieve policy name from "aclId"
                policyName = EIAMUtil.convertAclIdToPolicyName(string, resourceClassName);

                SafePolicy pol = new SafePolicy();
                pol.setContext(sc);
                pol.setResourceClassName(resourceClassName);
                pol.soRetrieveByName(policyName);
                try {
                    removeResourceFromPolicy(pol, resourceName);
                } catch (SafeException se) {
                    log.error("removeAcls() failed. resource=" + resourceName + ", policy=" + policyName);
                    EiamAuthHelper.showException(se);
                }
            }
        } catch (SafeException se2) {
            log.error("removeAcls() failed. policy=" + policyName);
            EiamAuthHelper.showException(se2);
        }

    }

    /**
     * This is used for updating/modifying data object permissions.
     */
    static void replaceAcls(IDataObject data, List<String> newAcls) throws Exception {
        replaceAcls(data, newAcls, false);
    }

    /**
     * Replaces the acls of the data, optionally skipping the sync.
     * 
     * @param data
     *            data
     * @param newAcls
     *            newAcls
     * @param skipSync
     *            skipSync
     * @throws Exception
     *             Exception
     */
    static void replaceAcls(IDataObject data, List<String> newAcls, boolean skipSync) throws Exception {

        SafeContext sc = null;

        try {
            // A null or empty list removes the resource from every policy that matches it.
            if (newAcls == null || newAcls.size() == 0) {
                removeAllAcls(data);
            } else {
                List<String> oldAcls = getAcls(data);
                List<String> toAdd = new ArrayList<String>();

                // This computes toAdd = new minus old and toRemove = old minus new. Example: old
                // [1,2] and new [2,3] add 3 and remove 1. Additions run before removals.
                toAdd.addAll(newAcls);
                toAdd.removeAll(oldAcls);
                if (toAdd.size() > 0) {
                    insertNewAcls(data, toAdd);
                }

                if (oldAcls.size() > 0) {
                    List<String> toRemove = new ArrayList<String>();
                    toRemove.addAll(oldAcls);
                    toRemove.removeAll(newAcls);

                    if (toRemove.size() > 0) {
                        removeAcls(data, toRemove);
                    }
                }

            }
            // Any failure is logged and rethrown. The sync runs only on success and only without
            // skipSync.
            if (!skipSync) {
                //start Sync!
                sc = EiamAuthHelper.getEiamDefaultSafeCtx();
                EiamAuthHelper.sync(sc);
            }
        } catch (Exception e) {
            log.error("Exception occurred in replaceAcls", e);
            throw e;
        }
    }

    static void appendNewAcls(IDataObject data, List<String> newAcls) throws Exception {
        if (newAcls == null) {
            throw new NullPointerException("newAcls cannot be null");
        }
        try {
            insertNewAcls(data, newAcls);
        } finally {
            // The sync runs even when the insert throws.
            SafeContext sc = EiamAuthHelper.getEiamDefaultSafeCtx();
            EiamAuthHelper.sync(sc);
        }
    }

    static void copyAcls(IDataObject from, IDataObject to) throws Exception {
        try {
            List<String> aclList = getAcls(from);
            // This calls replaceAcls without skipSync, so the target is synced when it finishes.
            replaceAcls(to, aclList);
        } catch (Exception e) {
            log.error("Exception occurred in copyAcls", e);
            throw e;
        }
    }

    /**
     * Extracts acls for an instance based on the resourceClassName + resourceName.
     * 
     * @param data
     *            data
     * @return acls
     * @throws Exception
     *             Exception
     */
    static List<String> getAcls(IDataObject data) throws Exception {

        List<String> aclList = new ArrayList<String>();

        // Retrieves the Policies objects for the specified resource.
        String resourceName = EIAMUtil.constructResourceName(data);

        SafeContext sc = EiamAuthHelper.getEiamDefaultSafeCtx();

        try {
            List matchingPolicies = sc.searchMatchingPoliciesByResource(EIAMUtil.getResourceClassName(data.getDataClass()),
                    resourceName);
            Iterator curPolItr = matchingPolicies.iterator();
            while (curPolItr.hasNext()) {
                SafePolicy curPol = (SafePolicy) curPolItr.next();
                // Policies with an empty resource list are not reported as acls of the data.
                if (curPol.getResourceQ().size() > 0) {
                    aclList.add(EIAMUtil.convertPolicyNameToAclId(curPol.getName()));
                }
            }

        } catch (SafeException se) {
            log.error("Error querying eIAM policies");
            EiamAuthHelper.showException(se);
            throw se;
        }
        return aclList;
    }

    /**
     * Add new acls for the data.
     * 
     * @param data
     *            data
     * @param acls
     *            acls
     * @throws Exception
     *             Exception
     */
    private static void insertNewAcls(IDataObject data, List<String> acls) throws Exception {
        if (acls == null) {
            throw new NullPointerException("acls cannot be null");
        }

        String resourceName;

        SafeContext sc;
        SafePolicy pol;
        String policyName = null;
        String resourceClassName;

        try {

            sc = EiamAuthHelper.getEiamDefaultSafeCtx();
            // Resource name and class are computed once, since they are the same for every acl.
            resourceName = EIAMUtil.constructResourceName(data);
            resourceClassName = EIAMUtil.getResourceClassName(data.getDataClass());

            for (String string : acls) {
                pol = new SafePolicy();
                pol.setContext(sc);
                pol.setResourceClassName(resourceClassName);

                //Convert aclId to policy name
                policyName = EIAMUtil.convertAclIdToPolicyName(string, resourceClassName);

                // A failure to retrieve a policy by name ends the whole loop. A failure to modify
                // one policy only logs and continues.
                pol.soRetrieveByName(policyName);
                try {
                    log.trace("insertNewAcls(). Adding resourceName " + resourceName + " to policy "
                            + policyName);
                    pol.addResource(resourceName);
                    pol.soModify();
                } catch (SafeException se1) {
                    // sponsor error 811: the resource is already in the policy
                    if (se1.getSponsorError() == 811) {
                        log.trace("WARNING: The resource " + resourceName + " already set for current policy "
                                + policyName);
                    } else {
                        log.error("insertNewAcls() failed. resource=" + resourceName + ", policy=" + policyName);
                        EiamAuthHelper.showException(se1);
                    }
                }
            }
        } catch (SafeException se2) {
            log.error("insertNewAcls() failed. policy=" + policyName);
            EiamAuthHelper.showException(se2);
            throw se2;
        }
    }

    /**
     * For testing only.
     * 
     * @param args
     *            args
     */
    public static void main(String[] args) {
        createInstance();
        try {
            IAuthenticate authObj = AuthenticationHelper.authenticate("spadmin", "<password>", "CA");
            LoggedInUser.createInstance(ContactHelper.getUser(null, "spadmin", false, false), "CA",
                    Constants.DEFAULT_LOCALE, authObj.getSecurityHandle()); // needed for authorization
        } catch (Exception e) {
            e.printStackTrace();
        }
        CommonDB db = null;
        DBObject guinode = null;
        try {
            db = CommonDB.getDB();
            String[] keys = { "assetMouse1" };
            guinode = (DBObject) db.getObject("usm_asset", keys);
            db.commit();
            CommonDB.freeDB();
        } catch (Exception e) {
            if (db != null) {
                db.rollback();
                CommonDB.freeDB();
            }
            log.error("USER0022", e);
        }
        try {
            SafeSession eiamCertSess = EiamAuthHelper.getEiamDefaultCertSess();
            String eiamCertUserName = EiamAuthHelper.getEiamDefaultCertName();
            User eiamCertUser = ContactHelper.getUser(eiamCertUserName);
            String domain = eiamCertUser.getDefaultDomain();
            LoggedInUser eiamCertLoggedInUser = LoggedInUser.createInstance(eiamCertUser, domain,
                    Constants.DEFAULT_LOCALE, new EIAMSecurityHandle(eiamCertSess));
            Permission.checkAccess(guinode, eiamCertLoggedInUser, AccessType.EXECUTE_ACCESS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            EiamPermission tmpP = createInstance();
            String[] permits = { "domain:|groups:servicemanager^spadministrator^stadministratorR|acgroups:|permits:LME",
                    "domain:|groups:sysadmin|acgroups:|permits:LM",
                    "domain:CA|groups:enduser^administrator^stadministratorR|acgroups:|permits:LDME" };

            StringBuffer combinedPermits = new StringBuffer();
            for (String element : permits) {
                combinedPermits.append(element).append("!");
            }

            tmpP.assignPermissions(guinode, combinedPermits.toString());

            tmpP.assignPermissions(guinode, "ACL_NONE");

            tmpP.assignPermissions(guinode, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * get the fetch size from the property.
     * 
     * @param url
     *            url
     * @return String
     * @throws Exception
     *             Exception
     */
    public static String getSearchSize(String url) throws Exception {
        String searchSize = "";
        try {
            // The properties are loaded once and kept. Later edits to the file are not seen. A
            // missing key returns null.
            if (props == null) {
                log.trace("Loading the config.properties: " + url);
                props = new Properties();
                FileInputStream in = new FileInputStream(url);
                try {
                    props.load(in);
                } finally {
                    in.close();
                }
            }
            searchSize = props.getProperty("eiam.max.search.size");
            return searchSize;
        } catch (Exception e) {
            throw e;
        }
    }
}
