package com.ca.usm.portal;

import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.user.security.Permission;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.UUID;

/**
 *         This class represents a dashboard.  A dashboard contains a collection
 *         of DashboardItems.  It is scoped to a user, a tenant or a role and
 *         holds the layout settings of the portal page.
 */
public class Dashboard extends DBObject {
	private static final Log log = LogFactory.getLog(DuplicateDashboardException.class);
    
	public static class DuplicateDashboardException extends RuntimeException {
		protected DuplicateDashboardException(String message) {
			super(message);
		}
	}
	
    protected static final String TBL_NAME = "usm_dash";
    protected static final String FLD_DASHBOARD_ID = "dash_id";
    protected static final String FLD_LABEL = "label";
    protected static final String FLD_XSL_PRESENTATION = "xsl_presentation";
    protected static final String FLD_FULL_SIZE = "full_size";
    protected static final String FLD_HEIGHT = "height";
    protected static final String FLD_WIDTH = "width";
    protected static final String FLD_SEPARATE_WINDOW = "separate_window";
    protected static final String FLD_SNAPABLE = "snapable";
    protected static final String FLD_LOCKED = "locked";
    protected static final String FLD_AUTO_ARRANGE = "auto_arrange";
    protected static final String FLD_TIMEOUT = "timeout";
    protected static final String FLD_TENANT_ID = "tenant_id";
    protected static final String FLD_USER_ID = "user_id";
    protected static final String FLD_ACCESS_DEPTH = "access_depth";
    protected static final String FLD_IS_DEFAULT = "is_default";
    protected static final String FLD_ROLE = "role_id";
    protected static final String FLD_IS_SHARED = "is_shared";
    
    private boolean m_changed = false;
    private boolean m_shared = false;

    /**
     * Returns null when the constructor fails. The new dashboard gets a fresh UUID as its id and
     * is flagged as not yet stored.
     */
    public static Dashboard createDashboard() {
	Dashboard dashboard;
	try {
	    dashboard = new Dashboard();
	} catch (Exception ex) {
	    return null;
	}

	    // generate the unique id
	UUID id = new UUID();
	dashboard.put(FLD_DASHBOARD_ID, id.toString());
	dashboard.m_newFlag = true;

	return dashboard;
    }
    
    /**
     * @param id the Dashboard ID
     * @return the dashboard with this id, or null if none is found
     */
    public static Dashboard getDashboard(String id) {
        // Returns null both when no row matches and when the query fails. A failure is only
        // logged.
        Dashboard dashboard = null;
        // lookup the dashboard using the id
        try {
            CommonDB db = CommonDB.getDB();
            Iterator i = db.queryObjects(Dashboard.TBL_NAME, Dashboard.FLD_DASHBOARD_ID + "=?", Arrays.asList(new Object[]{id}));
            if (i.hasNext()) {
                dashboard = (Dashboard)i.next();
            }
            db.commit();
        } catch (Exception ex) {
            log.error("Exception fetching Dashboard.getDashboard(id="+id+")");
        }
        return dashboard;
    }
    
    /**
     * Every column is registered with a null value so that the record carries the full set of
     * fields from the start.
     */
    public Dashboard() throws Exception {
        super(Dashboard.TBL_NAME);
        
        m_changed = false;
        m_newFlag = false;

		// populate the column names in the table
        put(FLD_ACCESS_DEPTH, null);
        put(FLD_AUTO_ARRANGE, null);
        put(FLD_DASHBOARD_ID, null);
        put(FLD_FULL_SIZE, null);
        put(FLD_HEIGHT, null);
        put(FLD_IS_DEFAULT, null);
        put(FLD_IS_SHARED, null);
        put(FLD_LABEL, null);
        put(FLD_LOCKED, null);
        put(FLD_SEPARATE_WINDOW, null);
        put(FLD_SNAPABLE, null);
        put(FLD_TENANT_ID, null);
        put(FLD_ROLE, null);
        put(FLD_TIMEOUT, null);
        put(FLD_USER_ID, null);
        put(FLD_WIDTH, null);
        put(FLD_XSL_PRESENTATION, null);
    }
    
    /**
     * Override {@link DBObject#onLoad()}.
     */
    protected IDataObject onLoad() { 
        validate();
        return this; 
    }
    
    /**
     * Override {@link DBObject#prePersist()}.
     */
    protected IDataObject prePersist() {
        validate();
        return this;
    }
    
    /**
     * Every stored dashboard must have at least one scope: a tenant, a user or a role. This runs
     * both when a row is read and before it is written, so a dashboard with none of the three can
     * neither be loaded nor saved.
     */
    private void validate() {
        // If any of these is non-empty, the dashboard is scoped to
        // SOME domain and not null scope (no role, no user, no tenant)
        if (getTenantId().length() != 0 || getUserId().length() != 0 || getRole().length() != 0) return;
        throw new IllegalStateException("Inconsistent Dashboard loaded from persistence store");
    }
    
    public String[] getPrimaryKeys() { return new String[] {"dash_id"}; }
    
    public String getID() {
        return getString(Dashboard.FLD_DASHBOARD_ID);
    }
    
    public String getName() {
        return getString(Dashboard.FLD_LABEL);
    }
    
    public String setName(String name) {
        m_changed = true;
        return (String)put(Dashboard.FLD_LABEL, name);
    }

    /**
     * Return the access depth for this tenant.  -1 means the contents of this
     * dashboard are available within this tenant and all its children; a non-
     * negative number represents the depth of stuff within this tenant which may
     * make use of the contents of this dashboard.
     * @return the access depth of this dashboard.
     */
    public int getAccessDepth() {
        // When no value is stored, the depth reads as 0.
        return getInteger(FLD_ACCESS_DEPTH, 0);
    }

    /**
     * Set the access depth for this tenant.  -1 means the contents of this
     * dashboard are available within this tenant and all its children; a non-
     * negative number represents the depth of stuff within this tenant which may
     * make use of the contents of this dashboard.
     * @param accessDepth the integer access depth to set for this dashboard.
     */
    public void setAccessDepth(int accessDepth) {
        // -1 is the lowest accepted value. On a dashboard that is not shared the call is ignored
        // and the stored depth stays unchanged.
        if (accessDepth < -1) throw new IllegalArgumentException("accessDepth less than -1");
        if (!isShared()) return;
        m_changed = true;
        put(FLD_ACCESS_DEPTH, accessDepth);
    }

    public boolean isAutoArrange() {
        return getBoolean(Dashboard.FLD_AUTO_ARRANGE,
			  false);
    }
    
    public void setAutoArrange(boolean autoArrange) {
        m_changed = true;
        put(Dashboard.FLD_AUTO_ARRANGE,
            autoArrange);
    }

    public boolean isSnapable() {
        return getBoolean(Dashboard.FLD_SNAPABLE, 
			  false);
    }
    
    public void setSnapable(boolean snap) {
        m_changed = true;
        put(Dashboard.FLD_SNAPABLE, 
            snap);
    }
    
    public boolean isLocked() {
        return getBoolean(Dashboard.FLD_LOCKED, 
			  false);
    }
    
    public void setLocked(boolean lock) {
        m_changed = true;
        put(Dashboard.FLD_LOCKED, 
            lock);
    }
    
    public int getSnapGridWidth() {
        int width = getInteger(Dashboard.FLD_WIDTH, 
			       -1);
        // Non-positive values are never stored: the setter writes null, and a missing or
        // non-positive value reads as -1. For example, setSnapGridWidth(0) stores null, and
        // getSnapGridWidth() then returns -1.
        return ((width > 0) ? width : -1);
    }
    
    public void setSnapGridWidth(int width) {
        m_changed = true;
        if (width > 0)
            put(Dashboard.FLD_WIDTH, width);
        else
            put(Dashboard.FLD_WIDTH, null);
    }
    
    public int getSnapGridHeight() {
        int height = getInteger(Dashboard.FLD_HEIGHT, 
				-1);
        return ((height > 0) ? height : -1);
    }
    
    public void setSnapGridHeight(int height) {
        m_changed = true;
        if (height > 0)
            put(Dashboard.FLD_HEIGHT, height);
        else
            put(Dashboard.FLD_HEIGHT, null);
    }
    
    public boolean isFullSize() {
        return getBoolean(Dashboard.FLD_FULL_SIZE, 
			  false);
    }
    
    public void setFullSize(boolean fullSize) {
        m_changed = true;
        put(Dashboard.FLD_FULL_SIZE, 
            fullSize);
    }
    
    public boolean isSeparateWindow() {
        return getBoolean(Dashboard.FLD_SEPARATE_WINDOW, 
			  false);
    }
    
    public void setSeparateWindow(boolean newWindow) {
        m_changed = true;
        put(Dashboard.FLD_SEPARATE_WINDOW, 
            newWindow);
    }
    
    public String getPresentation() {
        return getString(Dashboard.FLD_XSL_PRESENTATION); 
    }
    
    public String setPresentation(String nodeName) {
        m_changed = true;
        return (String)put(Dashboard.FLD_XSL_PRESENTATION, 
						   nodeName);
    }
    
    public boolean isNoTimeout() {
        return getBoolean(Dashboard.FLD_TIMEOUT, 
			  false);
    }
    
    public void setNoTimeout(boolean timeout) {
        m_changed = true;
        put(Dashboard.FLD_TIMEOUT, 
            timeout);
    }
    
    public String getTenantId() {
        return getString(Dashboard.FLD_TENANT_ID);
    }
    
    private String setTenantId(String tenantId) {
        m_changed = true;
        return (String)put(Dashboard.FLD_TENANT_ID, tenantId);
    }
    
    public String getRole() {
        return getString(Dashboard.FLD_ROLE);
    }
    
    private String setRole(String role) {
        m_changed = true;
        return (String)put(Dashboard.FLD_ROLE, role);
    }
    
    public String getUserId() {
        return getString(Dashboard.FLD_USER_ID);
    }
    
    private String setUserId(String userId) {
        m_changed = true;
        return (String)put(Dashboard.FLD_USER_ID, userId);
    }
    
    public boolean isDefault() {
        return getBoolean(Dashboard.FLD_IS_DEFAULT, 
			  false);
    }
    
    private void setDefault(boolean defaultDashboard) {
        m_changed = true;
        put(Dashboard.FLD_IS_DEFAULT, 
            defaultDashboard);
    }
    
    /**
     * Identity is the dashboard id alone; other fields do not count. hashCode follows the same
     * rule.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof Dashboard))
            return false;
        else {
            Dashboard dashboard = (Dashboard) obj;
            return dashboard.getID().equals(getID());
        }
    }
    
    public int hashCode() {
        return getID().hashCode();
    }

    /**
     * Get the default dashboard for a user or a tenant.
     * @param obj must be {@link com.ca.usm.common.Tenant} or {@link com.ca.usm.user.User}.
     * @return the default dashboard for this object.
     */
    public static Dashboard getDefaultDashboard(IDataObject obj) {
        // Returns null for any object that is neither a Tenant nor a User.
        if (obj instanceof Tenant)
            return getTenantDefaultDashboard((Tenant) obj);
        else if (obj instanceof User)
            return getUserDefaultDashboard((User) obj);
        else
            return null;
    }
    
    /**
     * The first dashboard flagged as default wins. Returns null when none is flagged or the list
     * is empty.
     */
    private static Dashboard findDefault(List dashboards) {
        // find the default dashboard, if any
        Dashboard dashboard;
        Iterator i = dashboards.iterator();
        while (i.hasNext()) {
            dashboard = (Dashboard) i.next();
            if (dashboard.isDefault())
                return dashboard;
        }
        return null;
    }

    public static Dashboard getUserDefaultDashboard(User user) {
        Vector dashboards = getUserDashboards(user);
        return findDefault(dashboards);
    }
     
    public static Dashboard getTenantDefaultDashboard(com.ca.usm.common.Tenant tenant) {
        Vector dashboards = getTenantDashboards(tenant);
        return findDefault(dashboards);
    }
    
    public static Dashboard getRoleDefaultDashboard(LoggedInUser user) {
        Vector dashboards = getRoleDashboards(user);
        return findDefault(dashboards);
    }

    public static Dashboard getSharedDefaultDashboard(LoggedInUser userObj) {
        Vector dashboards = getSharedDashboards(userObj);
        return findDefault(dashboards);
    }

   /**
     * Walks the tenant (shared) or user dashboards and the role dashboards of the given
     * dashboard, marking the given dashboard as default and all others as not default.
     * @param dashboard the dashboard to set as default.
     */
    public static void setAsDefault(Dashboard dashboard) {
            // clear the current default
        log.trace("Setting as the default dashboard...");
        
        try {
            Tenant dashboardTenant = TenantHelper.getTenant(dashboard.getTenantId());
            Iterator i = dashboard.isShared() ? getTenantDashboards(dashboardTenant).iterator() : getUserDashboards(ContactHelper.getUser(dashboard.getUserId())).iterator(); 
            
            Dashboard dash;

            while (i.hasNext()) {
                dash = (Dashboard) i.next();
                dash.setDefault(dash.equals(dashboard));
                dash.save();
            }
            
            // Role dashboards are walked in a second pass. A shared dashboard with a role is
            // therefore cleared or set in both passes.
            i = getRoleDashboards(dashboard.getRole()).iterator();
            while (i.hasNext()) {
                dash = (Dashboard) i.next();
                dash.setDefault(dash.equals(dashboard));
                dash.save();
            }

        } catch (Exception ex) {
            log.error("Could not save one or more dashboard instances in call to setDefault(): " + ex.getMessage(), ex);
        }
    }

    /**
    * Persist the dashboard to the database.
    */
    public void save() throws Exception {
        // When nothing has changed since the last save or load, no database call is made. The
        // flags are cleared only after a successful commit, so a failed save can be retried.
        if (!m_changed)
            return;

        log.trace("Saving dashboard...");
        CommonDB m_db = null;
        try {
            m_db = CommonDB.getDB();
            m_db.save(this);
            m_db.commit();
        } catch (Exception ex) {
            // Rolls back and rethrows, keeping the original exception as the cause.
            if (m_db != null) m_db.rollback();
            throw new Exception("Couldn't save this dashboard instance: " + ex.getMessage(), ex);
        }
        m_changed = false;
        m_newFlag = false;
    }
    
    /**
    * Delete the dashboard from the database.
    */
    public void destroy(LoggedInUser user) {
        CommonDB m_db = null;
        try {
	    // When the user may not delete, nothing happens and nothing is reported. Items are removed
	    // before the dashboard row, and the dashboard's permissions are cleared by assigning an
	    // empty set. Any failure is rolled back and only logged.
	    if(canDelete(user)) {
		m_db = CommonDB.getDB();
               
		deleteDashboardItems();
		m_db.destroy(this);
                // delete permissions for this dash.
                Permission.assignPermissions(this, "");

		m_db.commit();
	    }
        } catch (Exception ex) {
	    if (m_db != null) m_db.rollback();
		log.error("Exception deleting dashboard.", ex);
        }
    }
    
    /**
     * Return a Vector containing all the DashboardItems associated with this
     * dashboard.
     */
    public Vector<Object> getDashboardItems() {
        // On a query failure the items read so far are returned and the error is only logged, so
        // callers never get null.
        Vector<Object> dashItems = new Vector<Object>();
        CommonDB m_db = null;
        try {
            m_db = CommonDB.getDB();
            Iterator<?> i = m_db.queryObjects("usm_portal_content", "dash_id=?", Arrays.asList(new Object[]{getID()}));
            while (i.hasNext())
                dashItems.add(i.next());
            m_db.commit();
        } catch (Exception ex) {
            log.error("Exception querying DashboardItems of Dashboard (id=" + getID() + ")");
        }
        return dashItems;
    }

    /**
     * Add a new DashboardItem, based on the provided Template object, to this
     * dashboard instance.
     */
    public DashboardItem addDashboardItem(Template template) {
        log.trace("Add new DashboardItem to Dashboard...");
        DashboardItem dashItem;
        try {
            // Returns null rather than throwing when the item cannot be created or saved.
            dashItem = DashboardItem.createDashboardItem();
            if (dashItem == null) {
                throw new Exception("A new DashboardItem could not be created");
            }
            dashItem.setTitle(template.getName());
            dashItem.setDashboardID(getID());
            dashItem.setTemplateID(template.getID());
            dashItem.save();
        } catch (Exception ex) {
            log.error("Exception adding new DashboardItem to Dashboard.", ex);
            return null;
        }
        return dashItem;
    }
    
    /**
    * Delete the provided DashboardItem from this dashboard.
    */
    public void deleteDashboardItem(DashboardItem dashItem) {
        dashItem.destroy();
    }

    public static Vector getRoleDashboards(LoggedInUser user){
        Vector<IDataObject> dashboards = new Vector<IDataObject>();
		// Only the first logged-in role counts. This call is outside the try, so a user with no
		// logged-in roles makes the method throw instead of returning an empty result.
		String curUserRoleId = user.getLoggedInRoles().get(0).toString();
	    // lookup the dashboards of the first logged in role of the user
	    try {
		CommonDB db = CommonDB.getDB();
			Iterator<IDataObject> i = db.queryObjects(Dashboard.TBL_NAME,
											Dashboard.FLD_ROLE + "=?  and tenant_id is not null",
											Arrays.asList(new String[]{curUserRoleId}));
			while (i.hasNext())
		    	dashboards.add(i.next());
		    db.commit();
		} catch (Exception ex) {
	    	log.error("Exception fetching Dashboards for roles for user " + user.getUserID()+":" + ex.getMessage());
		}
		return dashboards;
    }

	/**
	 * Returns the shared dashboards of the user that do not belong to the
	 * user's first logged in role.
	 * @param user the logged in user
	 * @return the matching dashboards
	 */

    public static Vector getSharedDashboards(LoggedInUser user){
        Vector<IDataObject> dashboards = new Vector<IDataObject>();
				// The role id is bound as a LIKE pattern, so dashboards of the first logged-in
				// role are left out.
				String curUserRoleId = user.getLoggedInRoles().get(0).toString();
	    try {
				CommonDB db = CommonDB.getDB();
				Iterator<IDataObject> i = db.queryObjects(Dashboard.TBL_NAME,
					Dashboard.FLD_USER_ID + "=? and " 
					+ Dashboard.FLD_IS_SHARED +"=1 and " 
					+ Dashboard.FLD_ROLE +" not like ?",
							Arrays.asList(new String[]{user.getUserID(), curUserRoleId}));
				while (i.hasNext())
		    	dashboards.add(i.next());
		    db.commit();
		} catch (Exception ex) {
	    	log.error("Exception fetching Dashboards for roles for user " + user.getUserID()+":" + ex.getMessage());
		}
		return dashboards;
    }

    private static Vector getRoleDashboards(String role){
        Vector dashboards = new Vector();
	    // lookup the dashboards of the given role
	    try {
		CommonDB db = CommonDB.getDB();
			String where = " (" 
								+ Dashboard.FLD_ROLE + " in (?)"
								+")";
		    Iterator i = db.queryObjects(Dashboard.TBL_NAME, where, Arrays.asList(new String[]{role}));
		    while (i.hasNext())
		    	dashboards.add(i.next());
		    db.commit();
		} catch (Exception ex) {
	    	log.error("Exception fetching Dashboards for roles for role " + role + ":" + ex.getMessage());
		}
		return dashboards;
    }
    
    public static Vector getTenantDashboards(Tenant tenant) {
        Vector dashboards = new Vector();
	    // lookup the Tenant dashboards using the Tenant id.
	    try {
		CommonDB db = CommonDB.getDB();
			String where = "((" 
								+ Dashboard.FLD_TENANT_ID + "=? or (access_depth=-1 and tenant_id in (select tenant_id from usm_tenant where ? like {fn concat(path, '%')}))" 
								+")"
                                +" and role_id is null)";
			List substitutions = Arrays.asList(new String[]{tenant.getTenantID(), tenant.getPath(),});
		    Iterator i = db.queryObjects(Dashboard.TBL_NAME, where, substitutions);
		    while (i.hasNext())
		    	dashboards.add(i.next());
		    db.commit();
		} catch (Exception ex) {
	    	log.error("Exception fetching Dashboards for Tenant(id=" + tenant.getTenantID()+"): " + ex.getMessage());
		}
		return dashboards;
    }
    
    public static Vector getUserDashboards(User user){
        Vector dashboards = new Vector();
	    // lookup the user dashboards using the user id
	    try {
		CommonDB db = CommonDB.getDB();
				List substitutions = Arrays.asList(new String[]{user.getUserID()});
				// personal dashboards have no tenant id
			Iterator i = db.queryObjects(Dashboard.TBL_NAME, 
											Dashboard.FLD_USER_ID + "=?  and tenant_id is null",
											substitutions);
		    while (i.hasNext())
		    	dashboards.add(i.next());
		    db.commit();
		} catch (Exception ex) {
	    	log.error("Exception fetching Dashboards for User(id=" + user.getUserID()+")");
		}
		return dashboards;
    }

    /**
     * @param user The logged in user
     * @return <tt>true</tt> if the dashboard is shared and its tenant ID is the same as the tenant ID of the logged in user
     */
    protected boolean hasDomainAccess(LoggedInUser user) {
        // Requires the dashboard to be shared and the user's logged-in tenant to equal the
        // dashboard's tenant.
        return isShared() && user.getLoggedInTenantID().equals(
	    getTenantId());
    }
    
    /**
     * The owner can always modify. A shared dashboard without a role needs an admin logged into
     * its tenant. A role dashboard needs the user's first logged-in role to equal its role.
     * Anything else is refused.
     */
    public boolean canModify(LoggedInUser user) {
        if (user.getUserID().equals(getUserId()))
            return true;
        if (isShared() && getRole().length() == 0) {
			return hasDomainAccess(user) && user.isAdmin();
        } else if (getRole().length() > 0) {
            return user.getLoggedInRoles().get(0).equals(getRole());
        }
        return false;
    }
    
    /**
     * Unlike canModify, for a shared dashboard even its creator needs to be an admin logged into
     * its tenant.
     */
    public boolean canDelete(LoggedInUser user) {
		if (isShared()) {
	    return hasDomainAccess(user) && user.isAdmin();
		} else {
			return user.getUserID().equals(getUserId());
		}
	}		
    
    // If the user has no default dashboard yet, the new one becomes the default
    public static Dashboard addUserDashboard(User user, String label, boolean defaultDashboard)
	throws DuplicateDashboardException
    {
	try {
	    CommonDB db = CommonDB.getDB();
			List substitutions = Arrays.asList( new String[]{user.getUserID(), label});
	    // The label check matches every dashboard with this user id, whether or not it has a
	    // tenant. That includes shared dashboards this user created.
	    Iterator i = db.queryObjects(Dashboard.TBL_NAME, 
	    FLD_USER_ID + "=? and "+FLD_LABEL+"=?",
	    substitutions);
	    db.commit();
	    if(i.hasNext()) {
		throw new DuplicateDashboardException("Duplicate dashboard label (" + label + ") for personal dashboard");
	    }
	}
	catch(DuplicateDashboardException dde) {
	    throw dde;
	}
	catch (Exception ex) {
	    throw new RuntimeException("Exception checking for dashboards with a duplicate label", ex);
	}
	
	Dashboard dashboard = createDashboard();
	if (dashboard == null) {
	    return null;
	}
	
	dashboard.setName(label);
	dashboard.setUserId(user.getUserID());
	dashboard.setShared(false); // Explicity set false, even though it is false by default
	
	// When the user has no default yet, the new dashboard becomes the default whatever the caller
	// passed.
	if (getUserDefaultDashboard(user) == null) {
	    // set as default anyway, as this is the first one added to the user or tenant
	    defaultDashboard = true;
	}
	
	// Saving must come before setAsDefault, because setAsDefault reads the dashboards back from
	// the database and the new one has to be among them to get the flag.
	try {
	    dashboard.save();
	}
	catch (Exception ex) {
	    log.error("Exception adding Dashboard (label=" + label + ") to User (id="+user.getUserID()+")", ex);
	    return null;
	}

	if (defaultDashboard) {
	    setAsDefault(dashboard);
	}
	
	return dashboard;
    }
    
    public static Dashboard addSharedDashboard(com.ca.usm.common.Tenant tenant, String role, 
	    String label, boolean defaultDashboard, LoggedInUser loggedInUser)
	throws DuplicateDashboardException 
    {
	try {
			CommonDB db = CommonDB.getDB();
			String where = "=? and "+Dashboard.FLD_LABEL +"=? ";
			List substitutions;
				// With a role, a label only clashes within the same tenant and role. Without a
				// role, it clashes with any dashboard of the tenant that has that label.
				if(role.length() > 0 ) {
					where = where + "and role_id = ?";
					substitutions = Arrays.asList( new String[]{tenant.getTenantID(), label, role});
				}
				else
					substitutions = Arrays.asList( new String[]{tenant.getTenantID(), label});
		    Iterator i = db.queryObjects(Dashboard.TBL_NAME, 
											FLD_TENANT_ID + where,
											substitutions);
		    db.commit();
		    if(i.hasNext()) {
				throw new DuplicateDashboardException("Duplicate dashboard label (" + label + ") for shared dashboard");
	    	}
		
		}
		catch(DuplicateDashboardException dde) {
			throw dde;
		}
		catch (Exception ex) {
			log.error("XXX",ex);
			throw new RuntimeException("Exception checking for dashboards with a duplicate label", ex);
		}
	
		Dashboard dashboard = createDashboard();
		log.debug("Dashboard = "+dashboard);

		if(dashboard == null) {
	    	return null;
		}
	
		dashboard.setName(label);
		dashboard.setTenantId(tenant.getTenantID());
        // The creator's user id is stored on a shared dashboard as well. canModify therefore
        // always lets the creator edit it.
        dashboard.setUserId(loggedInUser.getUserID());
		dashboard.setShared(true);
		if(role.length() > 0 )
			dashboard.setRole(role);
		// Runs the same scope check as loading and saving before anything is written.
		dashboard.onLoad();
	
	// The first dashboard found for the tenant becomes the default, as for personal dashboards.
	if (getDefaultDashboard(tenant) == null) {
	    // set as default anyway, as this is the first one added to the user or tenant
	    defaultDashboard = true;
	}
	
	try {
	    dashboard.save();
	}
	catch (Exception ex) {
	    log.error("Exception adding Dashboard (label=" + label + ") to Tenant (id="+tenant.getTenantID()+")");
	    return null;
	}

	if (defaultDashboard) {
	    setAsDefault(dashboard);
	}
	
	return dashboard;
    }
    
    public void deleteDashboardItems() {
        Iterator i = getDashboardItems().iterator();
        while (i.hasNext())
            deleteDashboardItem((DashboardItem) i.next());
    }
    /**
     * 
     * @param user the user whose personal dashboards are deleted
     * @param deleteTemplates If this is true then the FolderTemplates of this user will be deleted.
     *                        If false then no templates will be deleted.
     */
    public static void deleteUserDashboards(User user, boolean deleteTemplates) {
        log.trace("Deleting User Dashboards...");
        CommonDB m_db = null;
        // Each dashboard is destroyed and committed on its own. A failure is rolled back and
        // silently skipped, and its items have already been deleted by then. Templates are only
        // removed when deleteTemplates is true.
        Iterator i = getUserDashboards(user).iterator();
        while (i.hasNext()) {
            Dashboard dashboard = (Dashboard) i.next();
            dashboard.deleteDashboardItems();
            try {
                m_db = CommonDB.getDB();
                m_db.destroy(dashboard);
                m_db.commit();
            } catch (Exception ex) {
                if (m_db != null) m_db.rollback();
            }
        }
        if(deleteTemplates)
			FolderTemplate.destroyUserTemplates(user);
    }

    public static void deleteSharedDashboards(com.ca.usm.common.Tenant tenant, boolean deleteTemplates) {
        log.trace("Deleting Shared Dashboards...");
        CommonDB m_db = null;
        // Uses the same lookup as getTenantDashboards, but access_depth -1 dashboards of ancestor
        // tenants are skipped.
        Iterator i = getTenantDashboards(tenant).iterator();
        while (i.hasNext()) {
            Dashboard dashboard = (Dashboard) i.next();
            if (!tenant.getTenantID().equals(dashboard.getTenantId())) continue;
            dashboard.deleteDashboardItems();
            try {
                m_db = CommonDB.getDB();
                m_db.destroy(dashboard);
                m_db.commit();
            } catch (Exception ex) {
                if (m_db != null) m_db.rollback();
            }
        }
        if(deleteTemplates)
			FolderTemplate.destroyNamespace(tenant.getTenantID());
    }
    public void setShared(boolean isShared) {
	m_changed = true;
	put(FLD_IS_SHARED, isShared);
    }
    public boolean isShared() {
	return getBoolean(FLD_IS_SHARED, false);
    }
}
