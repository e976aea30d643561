/*
 * Represents the user of an authenticated session, bound to one tenant, a locale and a security
 * handle, on top of the stored user record it extends. Role questions are answered from the roles
 * held in the logged-in tenant. Some checks read those roles through the underlying user on each
 * call and others use a list cached on first use. Those answers decide tenant access, request
 * access and whether this user may edit, modify or delete another user. The per-user rules first
 * query every domain role the target holds and then apply the per-role rule to each row. Group
 * membership is resolved lazily through a named cache and the identity service, and the whole
 * object can be rendered as a JSON-ready map.
 */
package com.ca.usm.user;

import com.ca.eiam.SafeException;
import com.ca.eiam.SafeSession;
import com.ca.usm.billing.ServiceManager.Request;
import com.ca.usm.common.Account;
import com.ca.usm.common.Constants;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.producer.ProducerException;
import com.ca.usm.system.cache.Cache;
import com.ca.usm.system.cache.SystemCacheManager;
import com.ca.usm.user.security.Permission;
import com.ca.usm.user.security.authentication.EIAMSecurityHandle;
import com.ca.usm.user.security.authentication.EiamAuthHelper;
import com.ca.usm.user.security.authentication.SecurityHandle;
import com.ca.usm.util.UsmLocale;
import com.ca.usm.util.Util;
import com.ca.usm.util.json.Jsonizable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Session instances come from createInstance, which requires a non-empty tenant ID. The public
 * no-argument constructor sets only the default locale and leaves tenant, user ID and handle null.
 */
public class LoggedInUser extends User implements SessionUser, Jsonizable, Serializable {

	public static final Log log = LogFactory.getLog(LoggedInUser.class);
    /**
     * Set in the constructor to the name resolved for an email-style ID, or to the user ID itself.
     */
    private String m_userPrincipalName;
    /**
     * Holds the logged-in tenant ID. Every role check, account query and tenant lookup in this
     * class is scoped to it.
     */
    private String m_domain;
    /**
     * Loaded lazily from m_domain by getLoggedInTenant, or set directly through setLoggedInTenant.
     */
    private Tenant tenant;
    private String authDomain = "";
    /**
     * A plain int set through setLoggedInDevice; nothing here checks it against the LoggedInDevice
     * values.
     */
    private int device = Constants.INTEGER_ZERO;
    
    private SecurityHandle m_securityHandle;
	private String m_userID = null;
	
	private UsmLocale m_locale;
	/**
	 * Role cache for getLoggedInRoles: null means not yet loaded, and an empty vector means loaded
	 * with no roles.
	 */
	private Vector<String> m_LoggedInRoles = null;
	private String delegate = null;
	/**
	 * Records that the delegate lookup has run, so toJSONMap does not look up a null delegate
	 * again.
	 */
	private boolean delegateObtained = false;

	/**
	 * Reads the group list stored under this user ID in the "user.groups.cache" cache, or null
	 * when nothing is stored. The cast relies on cacheGroups being the writer, so that every value
	 * is a Vector<String>.
	 */
	public Vector<String> getCachedGroupsofUser(String userid){
		Cache groupCache = getCache();
		
		return (Vector<String>)groupCache.get(userid);
	}
	public void cacheGroups(String userid, Vector<String> groups){
		Cache groupCache = getCache();
		groupCache.put(userid, groups);
	}
	
	/**
	 * A new SystemCacheManager is made on each call and the cache is fetched by name, so the
	 * getter and the putter above reach the same named cache.
	 */
	private Cache getCache(){
		return new SystemCacheManager().getCache("user.groups.cache");
	}
	
	
	static Map<String, String> grpRoleMap;
	/**
	 * Numeric device codes 1, 2 and 3, returned by getValue.
	 */
	public enum LoggedInDevice {
		DESKTOP(1), MOBILE(2), WEBSERVICE(3);

		private LoggedInDevice(int d) {
			device = d;
		}

		public int getValue() {
			return device;
		}

		/**
		 * Java runs this initializer before the constructor body, so the 0 is always replaced by
		 * the constructor argument.
		 */
		private int device = 0;
	};

	private String catalogContextUserID = null;

	String getCatalogContextUser() {
		return catalogContextUserID;
	}

	void setCatalogcontextUser(String catalogContextUser) {
		this.catalogContextUserID = catalogContextUser;
	}

    /**
     * Only the locale is set here. Methods that read the user ID or tenant ID, such as
     * getUserIDEscaped or getLoggedInUserAllRoles, need those fields set before use.
     */
    public LoggedInUser() throws Exception {
        super();
        
        // Initialise with default locale.
        m_locale = Constants.DEFAULT_LOCALE;
    }

	/**
	 * Gets a instance of LoggedInUser
	 * @param loggedInTenantId tenantId <em>cannot be null or empty</em>
	 */
	public static LoggedInUser createInstance(User u, String loggedInTenantId, UsmLocale locale, SecurityHandle securityHandle) throws Exception {
		// Null and empty are both rejected before construction, so every instance made here has a
		// tenant ID that role lookups can key on.
		if (loggedInTenantId == null || loggedInTenantId.length() == 0) {
			// We don't allow to build a LoggedInUser if this tenantID is empty
			throw new IllegalArgumentException("loggedInTenantId cannot be empty");
		}
		return new LoggedInUser(u, loggedInTenantId, locale, securityHandle);
	}
	
    private LoggedInUser(User u, String loggedInTenantId, UsmLocale locale, SecurityHandle securityHandle) throws Exception {
        super(u);
        m_domain = loggedInTenantId;
        m_locale = locale;
        m_userID = u.getUserID();
        // An ID with '@' and no backslash is mapped to a principal name through EiamAuthHelper.
        // Any other ID is used as the principal name directly. The user ID must be non-null, since
        // indexOf is called on it.
        if(m_userID.indexOf("\\") == -1 && m_userID.indexOf("@") != -1) {
        	//retrieve UPN from EEM for email address
	        m_userPrincipalName = EiamAuthHelper.getUserPrincipalName(m_userID);
	        // An empty lookup result falls back to the user ID, so the principal name is not empty
	        // whenever the user ID is not.
	        if(Util.isEmpty(m_userPrincipalName))
	        	m_userPrincipalName = m_userID;
        }
        else //If UserID is UPN already
        	m_userPrincipalName = m_userID;
		m_securityHandle = securityHandle;
    }
    
    public String getUserID() {
        return m_userID;
    }

    public String getUserPrincipalName() {
    	return m_userPrincipalName;
    }
    
    /**
     * Doubles each single quote for use inside a quoted SQL literal, e.g. a'b becomes a''b. An ID
     * without a quote is returned unchanged.
     */
    public String getUserIDEscaped() {
    	if(m_userID.contains("'"))
    		return m_userID.replace("'", "''");
    	else
    		return m_userID;
    }

    public String getLoggedInTenantID() {
        return m_domain;
    }
    
    /**
     * Only the ID changes here. A Tenant already loaded by getLoggedInTenant stays until
     * setLoggedInTenant replaces it, and a cached role list is not reloaded.
     */
    public void setLoggedInTenantID(String tenantID) {
    	this.m_domain = tenantID;
    }
    
    public void setLoggedInTenant(Tenant tenant) {
        this.tenant = tenant;
    }
    
    public Tenant getLoggedInTenant() {
    	// Loads the tenant on the first call from the current tenant ID and keeps it. If
    	// TenantHelper returns null, the lookup repeats on the next call.
    	if(tenant == null)
            this.tenant = TenantHelper.getTenant(m_domain);
        return tenant;
    }
    
    public void setAuthDomain(String authDomain) {
		this.authDomain = authDomain;
	}

	public SecurityHandle getLoggedInSecurityHandle() {
        return m_securityHandle;
    }
    
    public String getHandle() {
    	// Returns an empty string rather than null when no handle is set.
    	if(m_securityHandle == null)
    		return "";
    	else return m_securityHandle.getHandle();
    }
    
    public int getLoggedInDevice() {
        return device;
    }
    
    public void setLoggedInDevice(int device) {
        this.device = device;
    }
 
    public void setLoggedInSecurityHandle(SecurityHandle handle) {
        this.m_securityHandle = handle;
    }
    
    public Vector<String> getLoggedInRoles() {
    	// Loaded once and then reused, so later role changes are seen only after
    	// refreshLoggedInRoles.
    	if (m_LoggedInRoles == null) {
    		m_LoggedInRoles = getLoggedInUserRoles();
    		if (m_LoggedInRoles == null) {
    			// This user doesn't have a role assigned yet.
    			// Set it to an empty vector to avoid future re-retrieval.
    			m_LoggedInRoles = new Vector<String>();
    		}
    	}
    	return m_LoggedInRoles;
    }
    
    /**
     * refreshLoggedInRoles
     * 
     * re-reads logged in user roles for logged in tenant id
     */
    public void refreshLoggedInRoles() {
    	// Unlike getLoggedInRoles, this may store null when the tenant has no roles. The next
    	// getLoggedInRoles call then reloads the roles and stores an empty vector.
    	m_LoggedInRoles = getLoggedInUserRoles();
    }

    public Vector<String> getLoggedInUserRoles() {
    	
    	if(log.isDebugEnabled())
    		log.debug("in getLoggedInUserRoles");
    	
    	Vector<String> vLoggedInUserRoles = getLoggedInUserAllRoles();
    	
    	return vLoggedInUserRoles;
 
    }
    
    /**
     * getLoggedInUserAllRoles
     * 
     * retrieve logged in user roles for logged in tenant id
     */
    protected Vector<String> getLoggedInUserAllRoles() {
    	// getDomainRoles maps each tenant ID to this user's role names. Only the entry for the
    	// logged-in tenant is returned, or null when there is none. Hashtable rejects a null key,
    	// so m_domain must be set.
    	Hashtable<String, Vector<String>> allDomainRoles = getDomainRoles();
    	return allDomainRoles.get(m_domain);
    }
    
    /**
     * Returns the Locale for this user, represented as a String
     */
    public String getLocale() {
    	// Returns the locale's directory name, not a language tag; getLocaleObject gives the
    	// java.util.Locale.
    	return this.getUsmLocale().getLocaleDirectoryName();
    }
    
    public Locale getLocaleObject() {
    	return this.getUsmLocale().getSupportedLanguageLocale();
	}
    
    public UsmLocale getUsmLocale() {
    	return m_locale;
    }
    
    public void setUsmLocale(UsmLocale locale) {
    	// The clone is stored, so later changes to the caller's object do not reach this user. A
    	// null argument throws.
    	this.m_locale = (UsmLocale) locale.clone();
    }

    public boolean hasAccess(Iterator<String> tenantIds) {

		// Stops at the first tenant that passes hasDomainAccess. An empty iterator yields false.
		while (tenantIds.hasNext()) {
			String domain = tenantIds.next();
			if (hasDomainAccess(domain)) {
			    return true;
			}
		}

		return false;
    }

    public boolean hasDomainAccess(String tenantId) {
    	
    	if(log.isTraceEnabled())
    		log.trace("in domain access");
    	
    	// These six roles grant access to any tenant ID, without checking that the tenant exists.
    	if (isSPAdmin() || isSPAdminR() || isServiceManager() || isSysAdmin() || isCatAdmin() || isRequestManager()) {
    		return true;
    	}
		// Super-admin roles reach their own tenant and any tenant whose path contains the
		// logged-in tenant ID between slashes. For example, path "/sp/t1/t2/" with logged-in
		// tenant "t1" grants "t2". The own-tenant test ignores case; the path test does not.
		if (isSuperAdmin() || isSuperAdminR()) {
			if (TenantHelper.getTenant(tenantId) == null) {
				// access to a tenant that does not exist.
				return false;
			}
			String userDomain = getLoggedInTenantID();
			if (userDomain.equalsIgnoreCase(tenantId)) {
				return true;
			}
			
			// check if the tenant you requested for is a child of the user's BU
			Tenant accessTenant = TenantHelper.getTenant(tenantId);
			String path = accessTenant.getPath();
			if (path != null && path.indexOf("/" + userDomain + "/") != -1) {
				return true;
			}

		} else if (isCatalogEnduser() || isAdmin() ||isAdminR() || isEndUser() || isEndUserR() || isSMAEnduser()){
			// for these roles the access allows only when the tenantId is the user's BU
			return (getLoggedInTenantID().equalsIgnoreCase(tenantId));
		}else {
		    return false;
		}

		// A super admin whose target is neither their own tenant nor a descendant reaches here and
		// is denied.
		return false;
    }


    public boolean hasAccessToRequest(Request reqObj) throws Exception {
    	// Passes on the request's for-account, by-account, tenant and request ID. The for-account
    	// and by-account are not used by the checks below.
    	return hasAccessToRequest(reqObj.getReqForAccountId(), reqObj.getReqByAccountId(), reqObj.getDomain(), reqObj
				.getRequestID());
    }

    public boolean hasAccessToRequest(String reqForAccount, String reqByAccount, String reqBU, int requestId)
	    throws Exception {
    	// Uses the shared database obtained from CommonDB.getDB().
    	return hasAccessToRequest(reqForAccount, reqByAccount, reqBU, requestId, CommonDB.getDB());
    }
    
    public boolean hasAccessToRequest(String reqForAccount, String reqByAccount, String reqBU, int requestId, IDataSource db) throws Exception {
    	if(log.isTraceEnabled())
    		log.trace("hasAccessToRequest: in check access to request");
    	
    	StringBuilder whereClause;
    	String loggedInUsrBU = getLoggedInTenantID();
		// Checks run in order. Service-provider admins pass at once. Super admins, catalog admins
		// and request managers pass for their own tenant or a descendant by path. Tenant admins
		// pass for their own tenant. Anyone not granted so far falls through to the request-access
		// view query.
		if (isSPAdmin() || isSPAdminR() ) {
		    // access granted
		    if(log.isDebugEnabled())
		    	log.debug("access granted...contains super admin rights");
			return true;
		}
		else if (isSuperAdmin() || isSuperAdminR() || isCatAdmin() || isRequestManager()) {
		    // check if the request account belongs to a child BU
		    // such accounts(private children of the logged-in user's BU) are also 
		    // accessible with super admin rights with the parent BU of this account.
			if (loggedInUsrBU.equalsIgnoreCase(reqBU)) {
				if(log.isDebugEnabled())
					log.debug("access granted...contains super admin rights to the BU to which this request belong");
				return true;
			}
	
		    // check if the request bu is a child of the logged-in user's bu
		    Tenant accessTenant = TenantHelper.getTenant(reqBU);
		    String path = accessTenant.getPath();
		    // A substring test for the user's BU between slashes. E.g. path "/sp/t1/t2/" with
		    // loggedInUsrBU "t1" grants access to requests of "t2".
		    if (path != null && path.indexOf("/" + loggedInUsrBU + "/") != -1) {
		    	if(log.isDebugEnabled())
		    		log.debug("access granted...contains super admin rights to parent BU of the BU to which this request belong");
				return true;
		    }
		} else if (isAdmin() || isAdminR() ) {
		    if (loggedInUsrBU.equalsIgnoreCase(reqBU)) {
		    	if(log.isDebugEnabled())
		    		log.debug("access granted...contains admin rights to the BU to which this request belong");
			return true;
		    }
		}
		
		// The request ID goes first in args to match the first placeholder. The same list is
		// handed to the filter builder, which returns the user-and-group condition appended below.
		ArrayList<Object> args = new ArrayList<Object>();
		args.add(new Integer(requestId));
		// getEiamGroups may call the identity service, and an exception from it propagates out of
		// this method.
		String filterUserId = UserHelper.getUsersOrGroupsFilter(args, getUserID(), getEiamGroups());
		
		whereClause = new StringBuilder("select request_id from usm_vw_request_access where request_id = ?");
		whereClause.append(" and ").append(filterUserId);
		Iterator<IDataObject> itr = db.executeQuery(whereClause.toString(), args);
		// Access is granted when the view holds at least one matching row; the rows themselves are
		// not read.
		return itr.hasNext();
    }

	public List<String> getAccessibleRoles(Tenant tObj) {
		// Delegates to the underlying user with the given tenant and the logged-in tenant, which
		// is loaded on demand.
		return m_user.getAccessibleRoles(tObj, this.getLoggedInTenant());
	}
	
	
	/**
	 * This method gets the groups which the user belongs to. It returns only
	 * from the logged in tenant
	 */
	public List<String> getGroups() {
		return m_user.getGroups(getLoggedInTenantID());
	}
    
    /**
     * Use this method with care. When you call this method, it returns the
     * roles of this user on logged in tenant. And to be noted, this method
     * returns ONLY the roles but not CDR roles. If you want CDR roles, please
     * use getCDRRoles()
     */
	 
	public List<String> getRoles() {
        // Each call reads through m_user with the current tenant ID. Every is… check below calls
        // this anew, unlike getLoggedInRoles, which caches.
        return m_user.getRoles(getLoggedInTenantID());
    }
	
	
	public List<String> getCDRRoles(String domain) {
		return m_user.getCDRRoles(domain);
	}
	    
    /**
     * Matches "spadministrator" or "stadministrator" ignoring case. The toLowerCase before
     * equalsIgnoreCase does not change the result.
     */
    public boolean isSuperAdmin() {  	
    	for(String string:getRoles()){
	    		String role = string.toLowerCase();
	    		 if (role.equalsIgnoreCase("spadministrator") || role.equalsIgnoreCase("stadministrator") ) {     			 
	    			 return true;
	    		 }
	    	 	  
    		}
    	  return false;
    }
    
    /**
     * The comparison ignores case, so a stored "spadministratorr" matches "spadministratorR" as
     * well.
     */
    public boolean isSuperAdminR() {	
    	
    	for(String string:getRoles()){
	    		String role = string.toLowerCase();
	    		 if (role.equalsIgnoreCase("spadministratorR") || role.equalsIgnoreCase("stadministratorR") ) {
	    			
	    	    		return true;
	    		 }
	    	 	  
    		}
	    return false;     	  
    }
    
    public boolean isSPAdmin() {
    	return hasRole("spadministrator");
    }
    
    public boolean isSPAdminR() {
    	return hasRole("spadministratorR");
    }
    
    /**
     * Case-insensitive test of one role name against the logged-in tenant's roles. It gives false
     * when the list is empty.
     */
    private boolean hasRole(String r){
    	for(String string:getRoles()){
	    		String role = string.toLowerCase();
	    		 if (role.equalsIgnoreCase(r)  ) {
	    			 return true;
	    		 
	    		 }
	    	 	  
    		}
    	return false;
    }
    
    public boolean isSMAEnduser() {
    	return hasRole("smaenduser");
    	
    }

    /**
     * True for tenant administrators and also for both super-admin roles. In hasDomainAccess and
     * hasAccessToRequest the super-admin branches come first, so those users never reach the admin
     * branch there.
     */
    public boolean isAdmin() {
        
    	for(String string:getRoles()){
    		String role = string.toLowerCase();
    		 if (role.equalsIgnoreCase("spadministrator") || role.equalsIgnoreCase("stadministrator") 
    				 || role.equalsIgnoreCase("administrator") ) {
    			 return true;
    		 }
    	 }
    	 	  
		return false;
    }
    

    public boolean isCatalogEnduser(){
    	return hasRole("catalogenduser");
    }

    public boolean isAdminR() {
    	for(String string:getRoles()){
    		String role = string.toLowerCase();
    		 if (role.equalsIgnoreCase("spadministratorR") || role.equalsIgnoreCase("stadministratorR") 
    				 || role.equalsIgnoreCase("administratorR") ) {
    			
    			 return true;
    		 }
    	 }
    	 	  
    	return false;
    }

    
    /**
     * True for either super-admin variant and for service managers, but not for plain tenant
     * administrators.
     */
    public boolean isPowerAdmin() {
    	if (isSuperAdmin() || isSuperAdminR()
    			|| isServiceManager())
    		return true;
    	return false;
    }

    public boolean isEndUser() {
    	return hasRole("enduser");
    }

    public boolean isEndUserR(){
    	return hasRole("enduserR");
    }
    
    public boolean isServiceManager() {
    	return hasRole("servicemanager");
    }
    
    public boolean isSysAdmin() {
    	return hasRole("sysadmin");
    }
    
    public boolean isCatAdmin() {
    	return hasRole("catadministrator");
    }
    
    public boolean isRequestManager() {    	
    	return hasRole("requestmanager");
    }
    
    /**
     * Exact equals after lowercasing works because every literal is lowercase. The read-only "R"
     * variants are not included.
     */
    public boolean isRequestAdmin() {
    	for(String string:getRoles()){
    		String role = string.toLowerCase();
    		 if (role.equals("spadministrator") || role.equals("stadministrator") 
    				 || role.equals("administrator") || role.equals("catadministrator") ||
    				 role.equals("requestmanager")) {
    			 return true;
    		 }
    		  
    	 }
    	 	  
		return false;
    }
    
    public boolean isCertUser() throws SafeException {
    	// Decided by ContactHelper for this user ID. A SafeException from it propagates.
    	return ContactHelper.isCertUser(getUserID());
    }
    
    public boolean checkAccess(IDataObject data, Permission.AccessType access) throws ProducerException {
        return Permission.checkAccess(data, this, access);
    }
    
    public int getAuthLevel() {
    	// The inherited authorization level is looked up for the logged-in tenant.
    	return super.getAuthLevel(getLoggedInTenantID());
    }
    
       
    public String getOneTimeUseSecurityToken() {
    	// Returns null when there is no handle, no session, or the export fails. Failures are
    	// logged, not thrown. The token is the string from SafeSession.exportSession.
    	String identity = null;
    	String retVal = null;
        try {
        	if (m_securityHandle != null) {
        		if (m_securityHandle.getSession() != null) {
	        		SafeSession sess = (SafeSession) m_securityHandle.getSession();
	        		retVal = sess.exportSession();
	        		identity = sess.getIdentity();
        		}
        	}
        } catch (SafeException se) {
        	EiamAuthHelper.showException(se);
        } catch (Exception e) {
        	log.error("Exception in getOneTimeUseSecurityToken: " + e.getMessage());
        }
        
        // the token itself is a secret and is not written to the log
        if (log.isDebugEnabled()) 
        	log.debug("getOneTimeUseSecurityToken(): Identity=" + identity + ", Token/Artifact=" + (retVal == null ? "null" : "<hidden>"));
       
        
        return retVal;
    }


	public boolean canModify(String domain, String role, String path) {
		int maxLoggedinRole = -1;
		// Ranks the cached role list, highest first: spadministrator 0, stadministrator 1,
		// administrator 2, servicemanager 3, anything else -1. contains here is case-sensitive,
		// unlike hasRole. The path argument is not read.
		if (getLoggedInRoles().contains("spadministrator"))
			maxLoggedinRole = 0;
		else if (getLoggedInRoles().contains("stadministrator"))
			maxLoggedinRole = 1;
		else if (getLoggedInRoles().contains("administrator"))
			maxLoggedinRole = 2;
		else if (getLoggedInRoles().contains("servicemanager"))
			maxLoggedinRole = 3;
		//for all other roles, we will just return false, as they do not have admin access.

		switch (maxLoggedinRole) {
		case 0: //SPA can modify anyone
			break;
		case 1: //STA can modify anyone
			return true;
			
		// An administrator of t1 asking to modify "stadministrator" in t1 gets false. The same
		// role in t2 falls through to true.
		case 2: //A tenant admin cannot modify super admin roles of his own tenant
			if ((domain.equals(getLoggedInTenantID()))) {
				if (role.equals("spadministrator") || role.equals("stadministrator") 
						 || role.equals("spadministratorR") || role.equals("stadministratorR") )
					return false;
			}
			break;
		// Service managers are refused every admin role in any tenant; other roles pass.
		case 3: //A service manager cannot modify admin roles
			if (role.equals("spadministrator") 	|| role.equals("stadministrator") 
					|| role.equals("spadministratorR") || role.equals("stadministratorR") 
					|| role.equals("administrator") || role.equals("administratorR"))
				return false;
			break;
		case -1: // For Other Non-Admin, non-Modify Users 
			return false;
		
		}

    	return true;
	}

    public boolean canEdit(String domain, String role, String path) {
		// Uses the same ranking as canModify. An stadministrator cannot edit service-provider
		// admin roles, an administrator cannot edit super-admin roles in any tenant, and a service
		// manager cannot edit any admin role. Domain and path are not read.
		int maxLoggedinRole = -1;
		if (getLoggedInRoles().contains("spadministrator"))
		    maxLoggedinRole = 0;
		else if (getLoggedInRoles().contains("stadministrator"))
		    maxLoggedinRole = 1;
		else if (getLoggedInRoles().contains("administrator"))
		    maxLoggedinRole = 2;
		else if (getLoggedInRoles().contains("servicemanager"))
			maxLoggedinRole = 3;
		//for all other roles, we will just return false, as they do not have admin access.

		switch (maxLoggedinRole) {
		case 0:
			break;
		case 1:
			if (role.equals("spadministrator")
				|| role.equals("spadministratorR"))
				return false;
			break;
		case 2:
			if (role.equals("spadministrator")
			    || role.equals("stadministrator")
			    || role.equals("spadministratorR")
			    || role.equals("stadministratorR"))
				return false;
			break;
		case 3:
			if (role.equals("spadministrator")
			    || role.equals("stadministrator")
			    || role.equals("spadministratorR")
			    || role.equals("stadministratorR")
			    || role.equals("administrator")
			    || role.equals("administratorR"))
				return false;
			break;
		case -1:
			return false;
		}

		return true;
    }

    public boolean canDelete(String domain, String role, String path) {
		// Uses the same ranking, with added scope: stadministrators act only within their path,
		// and administrators and service managers act only in their own tenant.
		int maxLoggedinRole = -1;
		if (getLoggedInRoles().contains("spadministrator"))
		    maxLoggedinRole = 0;
		else if (getLoggedInRoles().contains("stadministrator"))
		    maxLoggedinRole = 1;
		else if (getLoggedInRoles().contains("administrator"))
		    maxLoggedinRole = 2;
		else if (getLoggedInRoles().contains("servicemanager"))
		maxLoggedinRole = 3;
		//for all other roles, we will just return false, as they do not have admin access.

		switch (maxLoggedinRole) {
		case 0:
			break;
		case 1:
			// A "stadministrator" may delete only where the target path contains the logged-in
			// tenant ID between slashes.
			if (path.indexOf("/" + getLoggedInTenantID() + "/") == -1)
				return false;
			if (role.equals("spadministrator")
				|| role.equals("spadministratorR"))
				return false;
			break;
		case 2:
			// Exact-case comparison, unlike the case-insensitive tenant tests in hasDomainAccess.
			if (!domain.equals(getLoggedInTenantID()))
			    return false;
			if (role.equals("spadministrator")
			    || role.equals("stadministrator")
			    || role.equals("spadministratorR")
			    || role.equals("stadministratorR"))
				return false;
			break;
		case 3:
			if (!domain.equals(getLoggedInTenantID()))
			    return false;
			if (role.equals("spadministrator")
			    || role.equals("stadministrator")
			    || role.equals("spadministratorR")
			    || role.equals("stadministratorR")
			    || role.equals("administrator")
			    || role.equals("administratorR"))
				return false;
			break;
		case -1:
			return false;
		}

		return true;
    }
    
    /**
     * Reads every domain role the target holds, with its tenant path, and requires canDelete to
     * pass for each row. One refused row denies the whole delete.
     */
    public boolean canDelete(User u) {
    	CommonDB db = null;
    	Iterator<?> domainRolesItr=null;
    	try {
    		db = CommonDB.getDB();
    		domainRolesItr = db.executeQuery(CAN_DELETE_SQL,u.getUserID());
    		db.commit();
    	} catch (Exception se) {
    		// Any exception or error rolls back when a connection was obtained and then answers
    		// false.
    		if(db != null)
    			db.rollback();
    		log.error("CSEARCH1", se);
    		// A failed query denies the delete
    		return false;
    	} catch (Throwable st) {
    		if(db != null)
    			db.rollback();
			if(log.isDebugEnabled())
				log.debug("caught throwable");
			return false;
    	}
    	if (domainRolesItr != null && domainRolesItr.hasNext()) {
    		while (domainRolesItr.hasNext()) {
    			DBObject dro = (DBObject) domainRolesItr.next();
    			String domain = dro.getString("domain");
    			String role = dro.getString("role_id");
    			String path = dro.getString("path");
    			if (!canDelete(domain, role, path))
    				return false;
    		}
    	}else {
    		// A target with no domain roles is deletable only from the service
    		// provider tenant. It is refused if the logged-in user has "enduser" there.
    		String spdomain=TenantHelper.getServiceProviderID();
    		if(!getLoggedInTenantID().equals(spdomain) || 
    				getLoggedInRoles().contains("enduser"))
    			return false;	
    	}
    	return true;
    }
    
    /**
     * Same query pattern as canDelete(User), but each row must pass canEdit.
     */
    public boolean canEdit(User u) {
    	CommonDB db = null;
    	Iterator<?> domainRolesItr=null;
    	try {
    		db = CommonDB.getDB();
    		domainRolesItr = db.executeQuery(CAN_EDIT_SQL,u.getUserID());
    		db.commit();
    	} catch (Exception se) {
    		if(db != null)
    			db.rollback();
    		log.error("CSEARCH1", se);
    		// A failed query denies the edit
    		return false;
    	} catch (Throwable st) {
    		if(db != null)
    			db.rollback();
			if(log.isDebugEnabled())
				log.debug("caught throwable");
			return false;
    	}
    	// No rows gives true, unlike canDelete(User). A failed query gives false.
    	if (domainRolesItr != null && domainRolesItr.hasNext()) {
    		while (domainRolesItr.hasNext()) {
    			DBObject dro = (DBObject) domainRolesItr.next();
    			String domain = dro.getString("domain");
    			String role = dro.getString("role_id");
    			String path = dro.getString("path");  			
    			
    			if (!canEdit(domain, role, path)) {
    				return false;
    			}
    		}
    	}
    	return true;
    }
    
    /**
     * @param u user whose roles are to be modified
     * @return true if logged in user can modify the roles of the passed user
     */
    public boolean canModify(User u) {
    	CommonDB db = null;
    	Iterator<?> domainRolesItr=null;
    	try {
    		db = CommonDB.getDB();
    		domainRolesItr = db.executeQuery(CAN_MODIFY_SQL,u.getUserID());
    		db.commit();
    	} catch (Exception se) {
    		if(db != null)
    			db.rollback();
    		log.error("CSEARCH1", se);
    		// A failed query denies the modification
    		return false;
    	} catch (Throwable st) {
    		if(db != null)
    			db.rollback();
			if(log.isDebugEnabled())
				log.debug("caught throwable");
			return false;
    	}
    	// As in canEdit(User), no rows gives true and a failed query gives false. Otherwise every domain role
    	// of the target must pass canModify.
    	if (domainRolesItr != null && domainRolesItr.hasNext()) {
    		while (domainRolesItr.hasNext()) {
    			DBObject dro = (DBObject) domainRolesItr.next();
    			String domain = dro.getString("domain");
    			String role = dro.getString("role_id");
    			String path = dro.getString("path");  			
    			
    			if (!canModify(domain, role, path)) {
    				return false;
    			}
    		}
    	}
    	return true;
    }
    
    
    public Iterator<?> getAccountIDs() {
    	return getAccountIDs(0);
    }
    
    /**
     * Type 0 means no filter on the link type. Any other value appends "and b.type = ?", bound as
     * the third parameter after user ID and tenant ID. On failure it rolls back, logs and returns
     * null, so callers must handle null.
     */
    public Iterator<?> getAccountIDs(int type) {
    	Iterator<?> iter = null;
    	CommonDB db = null;
    	try {
    		db = CommonDB.getDB();
	    	StringBuffer sql = new StringBuffer(SELECT_ACCOUNT_IDS);
	    	ArrayList<Object> params = new ArrayList<Object>();
	    	params.add(getUserID());
	    	params.add(getLoggedInTenantID());
	    	if(type != 0) {
	    		sql.append(" and b.type = ?");
	    		params.add(new Integer(type));
	    	}
	    	if(log.isDebugEnabled())
	    		log.debug("getAccounts , Query=" + sql);
	    	iter = db.executeQuery(sql.toString(), params);
    	} catch(Exception e) {
    		if(db != null)
    			db.rollback();
    		log.error("USER0022", e);
    	}
    	return iter;
    }
    
    
    public Iterator<?> getAccounts() {
    	return getAccounts(0);
    }
    
    /**
     * Same as getAccountIDs, but selects every column of both joined tables.
     */
    public Iterator<?> getAccounts(int type) {
    	Iterator<?> iter = null;
    	CommonDB db = null;
    	try {
    		db = CommonDB.getDB();
	    	StringBuffer sql = new StringBuffer(SELECT_ACCOUNT);
	    	ArrayList<Object> params = new ArrayList<Object>();
	    	params.add(getUserID());
	    	params.add(getLoggedInTenantID());
	    	if(type != 0) {
	    		sql.append(" and b.type = ?");
	    		params.add(new Integer(type));
	    	}
	    	if(log.isDebugEnabled())
	    		log.debug("getAccounts , Query=" + sql);
	    	iter = db.executeQuery(sql.toString(), params);
    	} catch(Exception e) {
    		if(db != null)
    			db.rollback();
    		log.error("USER0022", e);
    	}
    	return iter;
    }
    
    public Account getRequestAccount() {
    	// The inherited lookup is scoped to the logged-in tenant.
    	return super.getRequestAccount(getLoggedInTenantID());
    }
    
    public String getAuthDomain() {
		return authDomain;
	}
    
    /*get the EEM groups of the presently logged in user*/
    public Vector<String> getEiamGroups() throws Exception {
    	
    	// Lookup order: this object's field, then the named group cache under m_userID, then the
    	// identity service with the handle's session (null when no handle is set). A result from
    	// the service is stored in the cache. The field keeps whichever result was found, so later
    	// calls skip both lookups.
    	if(vecEiamGroups==null){
    		
    		vecEiamGroups =getCachedGroupsofUser(m_userID);
    		if(vecEiamGroups==null){

    			if(log.isTraceEnabled())
    				log.trace("Before get eem group from EEM  "+m_userID);
    		    SafeSession session = null;
    			if(m_securityHandle != null)
    				session = (SafeSession)m_securityHandle.getSession();
    			vecEiamGroups = EiamAuthHelper.getGroupNamesForUser(session, getUserID(), true, true, true);
    			cacheGroups(m_userID,vecEiamGroups);
    		}else{

    			if(log.isTraceEnabled())
    				log.trace("got eem group from cache   "+m_userID);
    		}
    	}

    	return vecEiamGroups;
    }
    
    /**
     * Replaces only this object's list; the named cache keeps its entry.
     */
    public void setEiamGroups(Vector<String> vecEiamGroups){
    	this.vecEiamGroups = vecEiamGroups;
    }

    /* Jsonizable methods implementation */
	public String getJSONMapName() {
		return "user";
	}

	public Map<String, Object> toJSONMap() {
		return toJSONMap(true);
	}
	
	/**
	 * LinkedHashMaps keep keys in insertion order, so the output follows the order of the put
	 * calls below. The location map is nested under "location" near the end.
	 */
	public Map<String, Object> toJSONMap(boolean resolveGroups) {
		// Location Details
		Map<String, Object> loc = new LinkedHashMap<String, Object>();
		
		// Location details of the Location at which the User is valid.
		loc.put("uuid", Util.getUuiDString(getLocationUuid()));
		loc.put("name", getLocationName());
		loc.put("address", getAddress());
		loc.put("city", getCity());
		loc.put("state", getState());
		loc.put("county", getCounty());
		loc.put("postalCode", getPostalCode());
		loc.put("country", getCountry());
		loc.put("phone", getLocationPhone());
		loc.put("fax", getLocationFax());
		loc.put("description", getLocationComment());
		
		// Logged-In User Details
		Map<String, Object> userDetails = new LinkedHashMap<String, Object>();
		userDetails.put("id", getUserID());
		userDetails.put("uuid", Util.getUuiDString((byte[])getUserUUID()));
		userDetails.put("status", getStatus());
		userDetails.put("firstName", getFirstName());
		userDetails.put("lastName", getLastName());
		userDetails.put("middleName", getMiddleName());
		userDetails.put("commonName", getCommonName());
		userDetails.put("alias", getAlias());
		userDetails.put("title", getTitle());
		userDetails.put("data1", getData1());
		userDetails.put("data2", getData2());
		userDetails.put("data3", getData3());
		userDetails.put("data4", getData4());
		userDetails.put("data5", getData5());
		userDetails.put("data6", getData6());
		// Group failures do not abort. An empty user ID or an exception yields an empty "groups"
		// list. With resolveGroups false, the key is left out entirely.
		if (resolveGroups) {
			if (log.isTraceEnabled())
				log.trace("Resolve Groups" + m_userID);
			try {
				if (Util.isEmpty(m_userID))
					userDetails.put("groups", new Vector<String>());
				else
					userDetails.put("groups", getEiamGroups());
			} catch (Exception e) {
				log.error("Exception while fetching EEM groups for user:" + getUserID(), e);
				userDetails.put("groups", new Vector<String>());
			}
		} else {
			if (log.isTraceEnabled())
				log.trace("DONT Resolve Groups" + m_userID);
		}
		User manager = getManager();
		if(manager != null)
			userDetails.put("manager", manager.getUserID());
		else
			userDetails.put("manager", "");
		// The delegate is fetched at most once per object, even when the result is null. A null
		// delegate is written as "".
		if (delegate == null && !delegateObtained) {
			delegate = getDelegate();
			delegateObtained = true;
		}
		userDetails.put("delegate", delegate == null ? "" : delegate);
		userDetails.put("description", getComment());
		// "phone" is a two-element array, primary first and secondary second.
		userDetails.put("phone", new String[]{getPrimaryPhone(), getSecondaryPhone()});
		userDetails.put("mobile", getMobile());
		userDetails.put("fax", getFax());
		userDetails.put("pager", getPager());
		userDetails.put("email", getEmail());
		userDetails.put("timezone", CADate.timezoneToCode(getTimeZone()));
		// Roles are written for every tenant the user has roles in, not just the logged-in one, as
		// a map from tenant ID to an array of role names.
		Map<String, Vector<String>> drMap = getDomainRoles();
		Map<String, Object []> roleMap = new HashMap<String, Object []>();
		for(Map.Entry<String,Vector<String>> domainRole : drMap.entrySet())
			roleMap.put(domainRole.getKey(), domainRole.getValue().toArray());
		userDetails.put("roles", roleMap);
		// When no locale object is available, both locale keys are omitted.
		if (getLocaleObject() != null) {
			userDetails.put("localeLanguage", getLocaleObject().getLanguage());
			userDetails.put("localeCountry", getLocaleObject().getCountry());
		}
		
		userDetails.put("location", loc);
		userDetails.put("defaultDomain", getDefaultDomain());
		userDetails.put("defaultRole", getDefaultRole());
		
		return userDetails;
	}
	
	/**
	 * Builds a session user for the default certificate identity. Its session becomes the security
	 * handle and its default domain the tenant. Any failure is logged and yields null, including
	 * an empty default domain rejected by createInstance.
	 */
	public static LoggedInUser getLoggedInCertUser() {

		LoggedInUser eiamCertLoggedInUser = null;
		try {
			SafeSession eiamCertSess = EiamAuthHelper.getEiamDefaultCertSess();
			String eiamCertUserName = EiamAuthHelper.getEiamDefaultCertName();
			User eiamCertUser = com.ca.usm.domain.user.service.ContactHelper
					.getUser(eiamCertUserName);

			String domain = eiamCertUser.getDefaultDomain();
			eiamCertLoggedInUser = LoggedInUser.createInstance(eiamCertUser,
					domain, Constants.DEFAULT_LOCALE, new EIAMSecurityHandle(eiamCertSess));
		} catch (Exception e1) {

			log.error("Exception while creating an cert user object", e1);

		}
		return eiamCertLoggedInUser;
	}
	
	
	 private static final String SELECT_VW_REQUEST_ACCESS = "select request_id from usm_vw_request_access " +
	 		"where request_id = ?";
	 
    /**
     * The three role queries share the same text. Each row is one tenant role of the target user,
     * with the tenant's path and contact UUID, read by the callers as domain, role_id and path.
     */
    private static final String CAN_DELETE_SQL = "select dr.*, t.path, c.contact_uuid from usm_contact_domain_role dr," +
    		" usm_tenant t, ca_contact c where dr.user_id =? and t.tenant_id = dr.domain and c.userid = dr.user_id";
    
    private static final String CAN_EDIT_SQL = "select dr.*, t.path, c.contact_uuid from usm_contact_domain_role dr," +
    		" usm_tenant t, ca_contact c where dr.user_id =? and t.tenant_id = dr.domain and c.userid = dr.user_id";
    
    private static final String CAN_MODIFY_SQL = "select dr.*, t.path, c.contact_uuid from usm_contact_domain_role dr, " +
    		"usm_tenant t, ca_contact c where dr.user_id =? and t.tenant_id = dr.domain and c.userid = dr.user_id";
    
    /**
     * Parameters bind in order: user ID, then tenant ID, then the optional type that callers
     * append.
     */
    private static final String SELECT_ACCOUNT_IDS = "select a.account_id from usm_account a, usm_link_account_user b " +
			"where user_id = ? and a.account_id = b.account_id and a.tenant_id = ?";
    private static final String SELECT_ACCOUNT = "select * from usm_account a, usm_link_account_user b " +
			"where user_id = ? and a.account_id = b.account_id and a.tenant_id = ?";
}
