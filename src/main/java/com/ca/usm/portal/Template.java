/*
 * Represents one row of the usm_portal_template table as a key/value DBObject whose column names
 * are the FLD_ constants. The constructor seeds every column key, setters write a value and raise
 * m_changed, and save() writes and commits only when that flag is set. Both onLoad and prePersist
 * run validate, so a template must be owned by exactly one of a tenant or a user. The canRead,
 * canModify and canDelete checks let only the owning user through for personal templates; for
 * others they require tenant-domain access and then the matching Permission flag. destroy()
 * detaches portal content, deletes the row and resets permissions inside one transaction.
 */
package com.ca.usm.portal;

import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.security.Permission;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for a Portal template
 * 
 */
public class Template extends DBObject {

	private static final Log log = LogFactory.getLog(Template.class);

	// public constant values
	/** Status of a disabled template */
	public static final int PTS_DISABLED = 0;
	/** Status of an enabled template */
	public static final int PTS_ENABLED = 1;

	// table data
	protected static final String TBL_NAME = "usm_portal_template";
	// primary key
	protected static final String FLD_PORTAL_TEMPLATE_ID = "portal_template_id";
	/**
	 * Points at another template that serves as this one's parent folder.
	 */
	protected static final String FLD_PORTAL_TEMPLATE_PARENT_ID = "portal_template_parent_id";
	// data
	protected static final String FLD_NAME = "name";
	protected static final String FLD_DESCRIPTION = "description";
	protected static final String FLD_IS_SYSTEM = "is_system";
	protected static final String FLD_CONTENT_TYPE = "content_type";
	protected static final String FLD_CONTENT_URL = "content_url";
	protected static final String FLD_EMBEDDED_CONTENT = "embedded_content";
	protected static final String FLD_CRITERIA = "criteria";
	protected static final String FLD_PARSE_CONTENT = "parse_content";
	protected static final String FLD_TAG_NAME = "tag_name";
	protected static final String FLD_XSL_URL = "xsl_url";
	protected static final String FLD_GUINODE_ID = "guinode_id";
	protected static final String FLD_PARAMS = "params";
	protected static final String FLD_EMBEDDED_XSL = "embedded_xsl";
	protected static final String FLD_STATUS = "status";

	/**
	 * The three date columns hold CADate values that the setters build from calendars switched to
	 * GMT.
	 */
	protected static final String FLD_EXPIRE_DATE = "expire_date";
	protected static final String FLD_CREATED_DATE = "created_date";
	protected static final String FLD_MODIFIED_DATE = "modified_date";
	protected static final String FLD_USER_ID = "user_id";
	protected static final String FLD_ICON_USED = "icon_used";
	protected static final String FLD_KEYWORDS = "keywords";

	protected static final String FLD_TENANT_ID = "tenant_id";
	/**
	 * Derived from the tenant in setOwnerTenantID rather than set on its own, so it stays in step
	 * with tenant_id.
	 */
	protected static final String FLD_PARENT_TENANT_ID = "parent_tenant_id";
	protected static final String FLD_ASSET_ID = "asset_id";
	
	protected static final String FLD_FILE_NAME = "file_name";

	protected static final String FLD_AUTHENTICATION_URL = "authentication_url";

	protected static final String FLD_CREDENTIALS = "credentials";

	/**
	 * Read and written as a boolean by useWindowTitle and setWindowTitle, not as text.
	 */
	protected static final String FLD_LABEL = "label";
	/**
	 * Backs allowPopups and setPopups as a boolean.
	 */
	protected static final String FLD_NEW_WINDOW = "new_window";
	protected static final String FLD_DATA1 = "data1";
	protected static final String FLD_DATA2 = "data2";
	protected static final String FLD_DATA3 = "data3";

	/**
	 * Dirty flag raised by every setter here and in XMLTemplate; save() skips all database work
	 * while it is false and clears it only after a successful commit.
	 */
	protected boolean m_changed = false;

	public Template() throws Exception {
		super(TBL_NAME);

		// The puts below go straight to the map and bypass the setters, so seeding the keys leaves
		// m_changed false and save() on an untouched instance does nothing.
		m_changed = false;
		m_newFlag = false;

		// Initialize all field keys
		this.put(FLD_ASSET_ID, null);
		this.put(FLD_AUTHENTICATION_URL, null);
		this.put(FLD_CONTENT_TYPE, null);
		this.put(FLD_CONTENT_URL, null);
		this.put(FLD_CREATED_DATE, null);
		this.put(FLD_CREDENTIALS, null);
		this.put(FLD_CRITERIA, null);
		this.put(FLD_DATA1, null);
		this.put(FLD_DATA2, null);
		this.put(FLD_DATA3, null);
		this.put(FLD_DESCRIPTION, null);
		this.put(FLD_EMBEDDED_CONTENT, null);
		this.put(FLD_EMBEDDED_XSL, null);
		this.put(FLD_EXPIRE_DATE, null);
		this.put(FLD_FILE_NAME, null);
		this.put(FLD_GUINODE_ID, null);
		this.put(FLD_ICON_USED, null);
		this.put(FLD_IS_SYSTEM, null);
		this.put(FLD_KEYWORDS, null);
		this.put(FLD_LABEL, null);
		this.put(FLD_MODIFIED_DATE, null);
		this.put(FLD_NAME, null);
		this.put(FLD_NEW_WINDOW, null);
		this.put(FLD_PARAMS, null);
		this.put(FLD_PARENT_TENANT_ID, null);
		this.put(FLD_PARSE_CONTENT, null);
		this.put(FLD_PORTAL_TEMPLATE_ID, null);
		this.put(FLD_PORTAL_TEMPLATE_PARENT_ID, null);
		this.put(FLD_STATUS, null);
		this.put(FLD_TAG_NAME, null);
		this.put(FLD_TENANT_ID, null);
		this.put(FLD_USER_ID, null);
		this.put(FLD_XSL_URL, null);
	}

	/**
	 * Sets the <code>newflag</code> inherited from DBObject.
	 * 
	 * @param flag
	 */
	protected void setNewFlag(boolean flag) {
		m_newFlag = flag;
	}

	// === IMPLEMENTED METHODS ===
	@Override
	protected IDataObject onLoad() {
		// A loaded row with neither owner or both owners fails here with IllegalStateException
		// instead of producing a usable object.
		validate();
		return this;
	}

	@Override
	protected IDataObject prePersist() {
		// The same owner check runs before writing, so an inconsistent owner pair is rejected here
		// rather than stored.
		validate();
		return this;
	}

	/**
	 * Ensures the template is owned by exactly one of a tenant or a user.
	 */
	private void validate() {
		// Example: tenant "T1" with user null passes, and user "U1" with tenant null passes; both
		// null or both set throws.
		if ((getOwnerTenantID() == null && getOwnerUserID() == null) || (getOwnerTenantID() != null && getOwnerUserID() != null)) {
			throw new IllegalStateException("Inconsistent Template loaded from persistence store");
		}
	}

	/**
	 * Template has only one primary key
	 * 
	 * @return primary key(s) for this object
	 */
	@Override
	public String[] getPrimaryKeys() {
		return new String[] { FLD_PORTAL_TEMPLATE_ID };
	}

	/**
	 * @return the CommonDB Database instance to use with persisting/loading/destroying
	 * @throws Exception
	 */
	public CommonDB getDb() throws Exception {
		return CommonDB.getDB();
	}

	/**
	 * Removes this template, clearing references from portal content and its permissions.
	 */
	public void destroy() {
		CommonDB m_db = null;

		try {
			m_db = getDb();

			// clear references from the dependent portal content table
			m_db.executeUpdate("update usm_portal_content set portal_template_id=null where portal_template_id=?", Arrays.asList(new String[] { getID() }));

			m_db.destroy(this);

			// Permissions are reassigned with an empty string before the single commit, so the
			// content update, the delete and this change are kept or rolled back together.
			Permission.assignPermissions(this, "");
			m_db.commit();
		} catch (Exception ex) {
			// Failures are rolled back and logged but not rethrown, so a caller cannot tell a
			// failed delete from a successful one.
			if (m_db != null) {
				m_db.rollback();
			}
			log.error("Exception deleting portal template.", ex);
			return;
		} finally {
			// freeDB is called only when getDb returned a connection.
			if (m_db != null) {
				CommonDB.freeDB();
			}
		}

	}

	/**
	 * @param user
	 */
	public void destroy(LoggedInUser user) {
		// Does nothing, and gives no signal, when canDelete refuses the user.
		if (canDelete(user)) {
			destroy();
		}
	}

	/**
	 * 
	 * @throws Exception
	 */
	public void save() throws Exception {
		// Returns early when no setter has run since the last save.
		if (m_changed == false) {
			return;
		}

		CommonDB m_db = null;
		try {
			m_db = getDb();

			m_db.save(this);
			m_db.commit();
		} catch (Exception ex) {
			if (m_db != null) {
				m_db.rollback();
			}
			// The flags are left set on failure, so a later save() call tries the write again.
			throw new Exception("Couldn't save this Template instance: " + ex.getMessage(), ex);
		} finally {
			if (m_db != null) {
				CommonDB.freeDB();
			}
		}
		// Both flags are cleared only after the commit has succeeded.
		m_changed = false;
		m_newFlag = false;
	}

	/**
	 *
	 * @param user
	 */
	protected boolean hasDomainAccess(LoggedInUser user) {
		// Grants access when the user's tenant owns the template or is the owner's parent, when
		// the user's parent tenant owns it, or when the service provider owns it. Example: a user
		// in tenant A whose parent is P sees templates owned by A, by P, or by a child tenant C
		// whose parent is A.
		String tid = user.getLoggedInTenantID();
		String ptid = user.getLoggedInTenant().getParentTenantID();
		String ownerTenantId = getOwnerTenantID();
		String ownerParentTenantId = TenantHelper.getTenant(ownerTenantId).getParentTenantID();
		return (tid.equals(ownerTenantId) || tid.equals(ownerParentTenantId) || ptid.equals(ownerTenantId) || TenantHelper.getServiceProviderID().equals(ownerTenantId));
	}

	/**
	 *
	 * @param user
	 */
	public boolean canRead(LoggedInUser user) {
		Permission p;

		// Personal?
		if (isPersonal()) {
			// A personal template is decided by owner user id alone; no tenant check or Permission
			// lookup happens.
			return user.getUserID().equals(getOwnerUserID());
		}

		// Tenant-Access?
		if (!hasDomainAccess(user)) {
			return false;
		}

		try {
			// Any exception while fetching the permission denies access instead of propagating.
			p = Permission.getPermission(this, user);

			return p.hasReadPermission();
		} catch (Exception ex) {
			log.error("Exception checking read permission of Template.", ex);
			return false;
		}
	}

	/**
	 *
	 * @param user
	 */
	public boolean canModify(LoggedInUser user) {
		// Same steps as canRead; only the final Permission flag differs.
		Permission p;

		// Personal?
		if (isPersonal()) {
			return user.getUserID().equals(getOwnerUserID());
		}

		// Tenant-Access?
		if (!hasDomainAccess(user)) {
			return false;
		}

		try {
			p = Permission.getPermission(this, user);

			return p.hasModifyPermission();
		} catch (Exception ex) {
			log.error("Exception checking modify permission of Template.", ex);
			return false;
		}
	}

	/**
	 *
	 * @param user
	 */
	public boolean canDelete(LoggedInUser user) {
		// Same steps as canRead, ending with the delete permission; destroy(LoggedInUser) relies
		// on this result.
		Permission p;

		// Personal?
		if (isPersonal()) {
			return user.getUserID().equals(getOwnerUserID());
		}

		// Tenant-Access?
		if (!hasDomainAccess(user)) {
			return false;
		}

		try {
			p = Permission.getPermission(this, user);

			return p.hasDeletePermission();
		} catch (Exception ex) {
			log.error("Exception checking delete permission of Template.", ex);
			return false;
		}
	}

	/**
	 * @param user
	 */
	public boolean canCreate(LoggedInUser user) {
		// Denies every user on this class.
		return false;
	}

	public String getID() {
		return getString(FLD_PORTAL_TEMPLATE_ID);
	}

	/**
	 *
	 * @return Returns the name.
	 */
	public String getName() {
		return getString(FLD_NAME);
	}

	/**
	 *
	 * @param name
	 *            The name to set.
	 */
	public String setName(String name) {
		m_changed = true;

		return (String) put(FLD_NAME, name);
	}

	/**
	 *
	 * @return Returns the description.
	 */
	public String getDescription() {
		return getString(FLD_DESCRIPTION);
	}

	/**
	 *
	 * @param description
	 *            The description to set.
	 */
	public String setDescription(String description) {
		m_changed = true;

		return (String) put(FLD_DESCRIPTION, description);
	}

	/**
	 *
	 * @return Returns the status.
	 */
	public int getStatus() {
		return getInteger(FLD_STATUS);
	}

	/**
	 *
	 * @param status
	 *            The status to set.
	 */
	public void setStatus(int status) {
		m_changed = true;

		// Only PTS_ENABLED (1) and PTS_DISABLED (0) are accepted; any other value such as 2 throws
		// IllegalArgumentException.
		if ((status != PTS_ENABLED) && (status != PTS_DISABLED)) {
			throw (new IllegalArgumentException("status has an invalid value"));
		}

		put(FLD_STATUS, status);
	}

	public int getContentType() {
		return getInteger(FLD_CONTENT_TYPE);
	}

	public static String getTodayString() {
		// Both the calendar and the formatter use GMT, so the date is the current GMT day whatever
		// the server's local zone is; the time part is always fixed at 00:00:00.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

		return formatter.format(cal.getTime()).concat(" 00:00:00");
	}

	/**
	 *
	 * @param cal
	 *            Sets the expire date for this PortalTemplate
	 *
	 * @see #getExpireDate()
	 */
	public void setExpireDate(GregorianCalendar cal) {
		m_changed = true;
		if (cal != null) {
			// This changes the time zone of the calendar the caller passed in, not of a copy.
			cal.setTimeZone(TimeZone.getTimeZone("GMT"));
			this.put(FLD_EXPIRE_DATE, new CADate(cal));
		} else {
			this.put(FLD_EXPIRE_DATE, null);
		}
	}

	/**
	 * @return the expire date of this PortalTemplate
	 * 
	 * @see #setExpireDate(GregorianCalendar)
	 */
	public GregorianCalendar getExpireDate() {
		// Returns null when no expire date has been stored.
		CADate date = this.getDate(FLD_EXPIRE_DATE);
		if (date == null) {
			return null;
		}
		return (GregorianCalendar) date.getCalendar();
	}

	/**
	 *
	 * @param cal
	 *            Sets the created date for this PortalTemplate
	 *
	 * @see #getCreatedDate()
	 */
	public void setCreatedDate(GregorianCalendar cal) {
		m_changed = true;
		if (cal != null) {
			// As with the expire date, the caller's calendar is switched to GMT before it is
			// wrapped.
			cal.setTimeZone(TimeZone.getTimeZone("GMT"));
			this.put(FLD_CREATED_DATE, new CADate(cal));
		} else {
			this.put(FLD_CREATED_DATE, null);
		}
	}

	/**
	 *
	 * @return the created date for this PortalTemplate
	 *
	 * @see #setCreatedDate(GregorianCalendar)
	 */
	public GregorianCalendar getCreatedDate() {
		CADate date = this.getDate(FLD_CREATED_DATE);
		if (date == null) {
			return null;
		}
		return (GregorianCalendar) date.getCalendar();
	}

	/**
	 * @param cal
	 *            Sets the modified date for this PortalTemplate
	 * 
	 * @see #getModifiedDate()
	 */
	public void setModifiedDate(GregorianCalendar cal) {
		m_changed = true;
		if (cal != null) {
			// The caller's calendar is switched to GMT here as well.
			cal.setTimeZone(TimeZone.getTimeZone("GMT"));
			this.put(FLD_MODIFIED_DATE, new CADate(cal));
		} else {
			this.put(FLD_MODIFIED_DATE, null);
		}
	}

	/**
	 *
	 * @return the modified date for this PortalTemplate
	 *
	 * @see #setModifiedDate(GregorianCalendar)
	 */
	public GregorianCalendar getModifiedDate() {
		CADate date = this.getDate(FLD_MODIFIED_DATE);
		if (date == null) {
			return null;
		}
		return (GregorianCalendar) date.getCalendar();
	}

	/**
	 * 
	 * @param index
	 *            data field number, 1-3 inclusive
	 */
	public String getData(int index) {
		String field;

		// Maps 1, 2 and 3 to data1, data2 and data3; 0, 4 or any other index throws
		// IllegalArgumentException.
		switch (index) {
			case 1:
				field = FLD_DATA1;
			break;
			case 2:
				field = FLD_DATA2;
			break;
			case 3:
				field = FLD_DATA3;
			break;
			default:
				throw new IllegalArgumentException("index must be 1-3, inclusive");
		}

		return getString(field, null);
	}

	/**
	 *
	 * @return Returns the iconUrl.
	 */
	public String getIcon() {
		return getString(FLD_ICON_USED);
	}

	/**
	 *
	 * @param iconUrl
	 *            The iconUrl to set.
	 */
	public String setIcon(String iconUrl) {
		m_changed = true;

		return (String) put(FLD_ICON_USED, iconUrl);
	}

	/**
	 *
	 * @return Returns the keywords.
	 */
	public String getKeywords() {
		return getString(FLD_KEYWORDS);
	}

	/**
	 *
	 * @param keywords
	 *            The keywords to set.
	 */
	public String setKeywords(String keywords) {
		m_changed = true;

		return (String) put(FLD_KEYWORDS, keywords);
	}

	public boolean isSystem() {
		return getBoolean(FLD_IS_SYSTEM, false);
	}

	protected void setSystem(boolean system) {
		m_changed = true;
		this.put(FLD_IS_SYSTEM, system);
	}

	/**
	 * A template is personal when it is owned by a user.
	 */
	public boolean isPersonal() {
		// Gives the same answer as getOwnerUserID() != null, which is what routes the access
		// checks onto the owner-only path.
		return (getString(FLD_USER_ID, null) != null);
	}

	/**
	 *
	 * @return Returns the parent_template_id.
	 */
	public String getParentFolderTemplateID() {
		return getString(FLD_PORTAL_TEMPLATE_PARENT_ID);
	}

	/**
	 *
	 * @param parentTemplateId
	 *            Sets the parent folder for this template. The parent folder is in essence just another template.
	 *
	 * @return the previous parent_template_id
	 */
	protected String setParentFolderTemplateID(String parentTemplateId) {
		m_changed = true;

		return (String) put(FLD_PORTAL_TEMPLATE_PARENT_ID, parentTemplateId);
	}

	public String getOwnerUserID() {
		return getString(FLD_USER_ID, null);
	}

	/**
	 * 
	 * @param userId
	 */
	protected String setOwnerUserID(String userId) {
		m_changed = true;

		return (String) put(FLD_USER_ID, userId);
	}

	/**
	 *
	 * @return Returns the tenant_id.
	 */
	public String getOwnerTenantID() {
		return getString(FLD_TENANT_ID, null);
	}

	/**
	 *
	 * @param tenantId
	 *            The tenant_id to set.
	 */
	protected String setOwnerTenantID(String tenantId) {
		m_changed = true;

		// Clearing the tenant clears its parent as well, so no stale parent tenant remains.
		if (tenantId == null) {
			put(FLD_PARENT_TENANT_ID, null);
			return (String) put(FLD_TENANT_ID, null);
		}

		// The parent id comes from a TenantHelper lookup of the new tenant at the moment it is
		// set.
		String parentTenantId = TenantHelper.getTenant(tenantId).getParentTenantID();

		// An empty parent id is stored as null. Example: a top-level tenant reporting "" as its
		// parent ends up with a null parent_tenant_id, which getOwnerParentTenantID then returns
		// as null.
		if (parentTenantId.length() == 0) {
			parentTenantId = null;
		}

		put(FLD_PARENT_TENANT_ID, parentTenantId);

		return (String) put(FLD_TENANT_ID, tenantId);
	}

	public String getOwnerParentTenantID() {
		return getString(FLD_PARENT_TENANT_ID, null);
	}

	public boolean useWindowTitle() {
		return getBoolean(FLD_LABEL, false);
	}

	/**
	 * 
	 * @param override
	 */
	public void setWindowTitle(boolean override) {
		m_changed = true;
		this.put(FLD_LABEL, override);
	}

	public boolean allowPopups() {
		return getBoolean(FLD_NEW_WINDOW, false);
	}

	/**
	 * 
	 * @param allow
	 */
	public void setPopups(boolean allow) {
		m_changed = true;
		this.put(FLD_NEW_WINDOW, allow);
	}

	public String getAuthenticationUrl() {
		return getString(FLD_AUTHENTICATION_URL);
	}

	/**
	 * 
	 * @param authUrl
	 */
	public String setAuthenticationUrl(String authUrl) {
		m_changed = true;

		return (String) put(FLD_AUTHENTICATION_URL, authUrl);
	}

	public String getCredentials() {
		return getString(FLD_CREDENTIALS);
	}

	/**
	 * 
	 * @param credentials
	 */
	public String setCredentials(String credentials) {
		m_changed = true;

		return (String) put(FLD_CREDENTIALS, credentials);
	}

	/**
	 * 
	 * @param url
	 */
	public String setContentUrl(String url) {
		m_changed = true;

		return (String) put(FLD_CONTENT_URL, url);
	}

	public String getContentUrl() {
		return getString(FLD_CONTENT_URL);
	}

}
