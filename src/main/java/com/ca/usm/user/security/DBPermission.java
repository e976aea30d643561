/*
 * Stores access-control entries as rows of usm_acl and links them to data objects through
 * usm_security rows keyed by object id and object type. On the read side, getPermission and
 * getBatchPermissions load the entries linked to one or many objects. They keep only entries whose
 * domain and roles fit the logged-in user and OR their flags together through mergePermission; an
 * object with no links at all gets full control. On the write side, assignPermissions parses an
 * ACL string, reuses or inserts matching usm_acl rows (permissionExist, createPermission), then
 * reconciles the usm_security links with replaceAcls. Each public entry point takes a CommonDB
 * from CommonDB.getDB, commits and frees it on success, and rolls back and frees it on failure,
 * while helpers that receive a db leave committing to their caller.
 */
package com.ca.usm.user.security;

import com.ca.usm.common.Constants;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.domain.user.service.ContactHelper;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.security.Permission.AccessType;
import com.ca.usm.user.security.authentication.AuthenticationHelper;
import com.ca.usm.user.security.authentication.IAuthenticate;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class wraps table usm_acl and provides the implementation for IPermission.
 * 
 */
public final class DBPermission
  extends DBObject
  implements IPermission
{
  private static final Log log = LogFactory.getLog(DBPermission.class);

  /**
   * Rows queried from this table are cast straight to DBPermission throughout the class, so every
   * caller relies on queryObjects and executeQuery building DBPermission instances for it.
   */
  public static final String TBL_NAME = "usm_acl";

  /**
   * The getters and setters below use literal column names rather than these constants, so
   * renaming a constant changes only the SQL built from it (createPermission, permissionExist,
   * getComponentPermissions, getAcls).
   */
  public static final String FLD_DOMAIN = "domain";

  public static final String FLD_ACL_ID = "acl_id";

  public static final String FLD_CREATE_PERMIT = "create_permit";

  public static final String FLD_DELETE_PERMIT = "delete_permit";

  public static final String FLD_MODIFY_PERMIT = "modify_permit";

  public static final String FLD_EXECUTE_PERMIT = "execute_permit";

  public static final String FLD_READ_PERMIT = "read_permit";

  public static final String FLD_MOD_PERMIT = "mod_permit";

  public static final String FLD_LIST_PERMIT = "list_permit";

  public static final String FLD_IS_SYSTEM = "is_system";

  public static final String FLD_DESCRIPTION = "description";

  public static final String FLD_ROLES = "roles";

  /**
   * Stored values of is_system; createPermission always inserts 0.
   */
  static final int NOTSYSTEM = 0;

  static final int ISSYSTEM = 1;

  /**
   * The empty default means callers compare against "" rather than null; the domain checks further
   * down still test for null as well.
   */
  public String getDomain()
  {
    return getString("domain", "");
  }

  public String getPermissionID()
  {
    return getString("acl_id", "");
  }

  /**
   * The seven flags are stored as integers, and only a stored 1 grants the permission; any other
   * value reads as denied.
   */
  public boolean hasCreatePermission()
  {
    return getInteger("create_permit") == 1;
  }

  public boolean hasDeletePermission()
  {
    return getInteger("delete_permit") == 1;
  }

  public boolean hasModifyPermission()
  {
    return getInteger("modify_permit") == 1;
  }

  public boolean hasExecutePermission()
  {
    return getInteger("execute_permit") == 1;
  }

  public boolean hasReadPermission()
  {
    return getInteger("read_permit") == 1;
  }
  public boolean hasModPermission() {
    return getInteger("mod_permit") == 1;
  }
  public boolean hasListPermission() {
    return getInteger("list_permit") == 1;
  }
  public boolean isSystem() {
    return getInteger("is_system") == ISSYSTEM;
  }
  /**
   * Not a column: this marks an in-memory result built by getPermission, fullControl or noControl
   * rather than a stored row.
   */
  public boolean isAggregated() {
    return this.m_aggregated;
  }

  public String getDescription() {
    return getString("description", "");
  }

  public String getRoles() {
    return getString("roles", "");
  }
  
  /**
   * True after a single-access merge, where only the requested flag was combined and the other six
   * keep whatever the first row had; false after an ALL_ACCESS merge.
   */
  public boolean isPartial() {
	  return m_partial;
  }

  /**
   * Setters only change the in-memory row; nothing reaches usm_acl until save is called.
   */
  public void setDomain(String domain) {
    put("domain", domain);
  }
  public void setPermissionID(String pid) {
    put("acl_id", pid);
  }

  /**
   * Each boolean setter writes 1 or 0, matching the "== 1" test in the getters.
   */
  public void setCreatePermission(boolean p) {
    if (p)
      put("create_permit", 1);
    else
      put("create_permit", 0);
  }

  public void setDeletePermission(boolean p)
  {
    if (p)
      put("delete_permit", 1);
    else
      put("delete_permit", 0);
  }
  public void setModifyPermission(boolean p) {
    if (p)
      put("modify_permit", 1);
    else
      put("modify_permit", 0);
  }
  public void setExecutePermission(boolean p) {
    if (p)
      put("execute_permit", 1);
    else
      put("execute_permit", 0);
  }
  public void setReadPermission(boolean p) {
    if (p)
      put("read_permit", 1);
    else
      put("read_permit", 0);
  }
  public void setModPermission(boolean p) {
    if (p)
      put("mod_permit", 1);
    else
      put("mod_permit", 0);
  }

  public void setListPermission(boolean p) {
    if (p)
      put("list_permit", 1);
    else
      put("list_permit", 0);
  }
  public void setIsSystem(boolean is) {
    if (is)
      put("is_system", ISSYSTEM);
    else
      put("is_system", NOTSYSTEM);
  }
  private void setIsPartial(boolean partial) {
	    m_partial = partial;
  }
  
	public void setDescription(String d) {
		put(FLD_DESCRIPTION, d);
	}

	private void setIsAggregated(boolean aggr) {
		m_aggregated = aggr;
	}

	/**
	 * Both flags live only on the Java object and are never saved with the row.
	 */
	private boolean m_aggregated = false;
	private boolean m_partial = false;

	/**
	 * Set by the static initializer before any instance can exist; createInstance and checkAccess
	 * test it and refuse to work while it is false.
	 */
	private static boolean initialized = false;

	static {
		init();
	}

	private static void init() {
		
			initialized = true;
	}

	/**
	 * Returns null instead of throwing when the class is not initialized.
	 */
	public static DBPermission createInstance() {
		if (!initialized) {
			log.warn("DBPERMISSION component is NOT initialized properly");
			return null;
		} else {
			return new DBPermission();
		}
	}

	/**
	 * A new object denies every access and is not a system entry; domain, acl_id and roles stay
	 * unset until assigned.
	 */
	public DBPermission() {
		super(TBL_NAME);
		setReadPermission(false);
		setModifyPermission(false);
		setCreatePermission(false);
		setDeletePermission(false);
		setModPermission(false);
		setExecutePermission(false);
		setListPermission(false);
		setIsSystem(false);
	}

	/**
	 * acl_id is the key db.save uses to locate the row.
	 */
	public String[] getPrimaryKeys() {
		String[] keys = { "acl_id" };
		return (keys);
	}

	/**
	 * Wraps the query in its own transaction; on any failure it logs and returns null, not an
	 * empty list.
	 */
	private static List<DBPermission> findPermissions(String aclIds) {
		List<DBPermission> permissionObjs = null;
		CommonDB db = null;

		try {
			db = CommonDB.getDB();
			permissionObjs = findPermissions(aclIds, db);
			db.commit();
			CommonDB.freeDB();
		} catch (Exception ex) {
			if (db != null) {
				db.rollback();
				CommonDB.freeDB();
			}
			log.error("findPermissions - Permission id: " + aclIds, ex);
		}
		return permissionObjs;
	}

	/**
	 * aclIds must already be a comma-separated list of quoted ids, for example "'3','7'", because
	 * it is placed unchanged inside the IN clause.
	 */
	private static List<DBPermission> findPermissions(String aclIds,CommonDB db)throws Exception {
		List<DBPermission> permissionObjs = new ArrayList<DBPermission>();
		
		try {
			// For the example above this yields " acl_id in ('3','7')".
			String whereExp = " " + "acl_id" + " in (" + aclIds + ")";
			
			// Get all records matching the whereExp
			Iterator<?> itr = db.queryObjects("usm_acl", whereExp);
			
			// Loop through the iterator and get the objects
			while (itr.hasNext()) {
				DBPermission x = (DBPermission) itr.next();
				permissionObjs.add(x);
			}
			return permissionObjs;
		} catch (Exception ex) {
			log.error("findPermissions2 - Permission id: " + aclIds, ex);
			throw ex;
		}
	}
	
	/**
	 * Resolves the user's combined permission for this one access type and reads just the matching
	 * flag. ALL_ACCESS or any unlisted type leaves the result false, and any exception, including
	 * a null permission, also yields false.
	 */
	public boolean checkAccess(IDataObject data, LoggedInUser user,AccessType access) {
		
		if (!initialized) {
			log.info("DBPERMISSION component is NOT initialized properly - no permission will be granted");
			return false;
		}
		boolean ret = false;
		try {
			// Passing the access type makes mergePermission combine only the flag that is tested
			// below.
			IPermission p = getPermission(data, user,access);
			if (access == Permission.AccessType.READ_ACCESS)
				ret = p.hasReadPermission();
			else if (access == Permission.AccessType.MODIFY_ACCESS)
				ret = p.hasModifyPermission();
			else if (access == Permission.AccessType.CREATE_ACCESS)
				ret = p.hasCreatePermission();
			else if (access == Permission.AccessType.LIST_ACCESS)
				ret = p.hasListPermission();
			else if (access == Permission.AccessType.DELETE_ACCESS)
				ret = p.hasDeletePermission();
			else if (access == Permission.AccessType.EXECUTE_ACCESS)
				ret = p.hasExecutePermission();
			else if (access == Permission.AccessType.MODPERMIT_ACCESS)
				ret = p.hasModPermission();

		} catch (Exception e) {
			log.debug("Error checking for permissions " + e.toString());
			ret = false;
		}
		return ret;
	}

	/**
	 * ALL_ACCESS makes every merge combine all seven flags, so the returned object is complete.
	 */
	public IPermission getPermission(IDataObject data, LoggedInUser user)
			throws Exception {
		return getPermission(data, user, AccessType.ALL_ACCESS);
	}

	/**
	 * ORs p's flags into this object, so a grant from any applicable entry is never taken back by
	 * a later one. Example: this has read=1, list=0 and p has read=0, list=1; with ALL_ACCESS both
	 * end as 1. With READ_ACCESS only read is combined, list stays 0 and the object is marked
	 * partial.
	 */
	protected void mergePermission(DBPermission p, AccessType access) {

		// Or the permissions
		if (access == AccessType.ALL_ACCESS) {
			setReadPermission(p.hasReadPermission() || hasReadPermission());
			setCreatePermission(p.hasCreatePermission() || hasCreatePermission());
			setDeletePermission(p.hasDeletePermission() || hasDeletePermission());
			setModifyPermission(p.hasModifyPermission() || hasModifyPermission());
			setExecutePermission(p.hasExecutePermission()	|| hasExecutePermission());
			setModPermission(p.hasModPermission() || hasModPermission());
			setListPermission(p.hasListPermission() || hasListPermission());
			this.m_partial = false;
		} else {
			if (access == AccessType.READ_ACCESS)
				setReadPermission(p.hasReadPermission() || hasReadPermission());
			else if (access == AccessType.CREATE_ACCESS)
				setCreatePermission(p.hasCreatePermission()
						|| hasCreatePermission());
			else if (access == AccessType.DELETE_ACCESS)
				setDeletePermission(p.hasDeletePermission()
						|| hasDeletePermission());
			else if (access == AccessType.MODIFY_ACCESS)
				setModifyPermission(p.hasModifyPermission()
						|| hasModifyPermission());
			else if (access == AccessType.EXECUTE_ACCESS)
				setExecutePermission(p.hasExecutePermission()
						|| hasExecutePermission());
			else if (access == AccessType.MODPERMIT_ACCESS)
				setModPermission(p.hasModPermission() || hasModPermission());
			else if (access == AccessType.LIST_ACCESS)
				setListPermission(p.hasListPermission() || hasListPermission());
			this.m_partial = true;
		}
	}
	
	/**
	 * Each flag is set when the toString of its access type occurs anywhere in the permissions
	 * string, so order and repeats do not matter; the flags then go to the boolean overload.
	 */
	private static String createPermission(String domainName, List<String> groups, String permissions, CommonDB db) throws Exception {
        boolean r = false;
        boolean m = false;
        boolean c = false;
        boolean d = false;
        boolean e = false;
        boolean mp = false;
        boolean l = false;
        if (permissions.indexOf(Permission.AccessType.READ_ACCESS.toString()) >= 0) {
            r = true;
        }
        if (permissions.indexOf(Permission.AccessType.MODIFY_ACCESS.toString()) >= 0) {
            m = true;
        }
        if (permissions.indexOf(Permission.AccessType.CREATE_ACCESS.toString()) >= 0) {
            c = true;
        }
        if (permissions.indexOf(Permission.AccessType.DELETE_ACCESS.toString()) >= 0) {
            d = true;
        }
        if (permissions.indexOf(Permission.AccessType.EXECUTE_ACCESS.toString()) >= 0) {
            e = true;
        }
        if (permissions.indexOf(Permission.AccessType.MODPERMIT_ACCESS.toString()) >= 0) {
            mp = true;
        }
        if (permissions.indexOf(Permission.AccessType.LIST_ACCESS.toString()) >= 0) {
            l = true;
        }
        return createPermission(domainName, groups, r, m, c, d, e, mp, l, db);
    }

	/**
	 * Synchronized on the class so that two callers in this JVM cannot both find no matching row
	 * and insert the same ACL twice. groups is sorted in place first, which changes the caller's
	 * list, so the roles string stored here equals the one permissionExist looks for: [b, a]
	 * becomes "a,b".
	 */
	private static synchronized String createPermission(String domainName, List<String> groups, boolean read,
            boolean modify, boolean create, boolean delete, boolean execute, boolean modPermit, boolean list,
            CommonDB db) throws Exception {
        String retAclId = null;
        String groupsString = null;
        try {
            Collections.sort(groups);
            retAclId = permissionExist(domainName, groups, read, modify, create, delete, execute, modPermit, list, db);
            if (retAclId == null || retAclId.length() == 0) {
                log.debug("New Permission is being created ");
                // The new id comes from the object-id sequence for usm_acl and is stored as a
                // string.
                String newAclId = Integer.toString(db.getNextObjectID(TBL_NAME));
                StringBuilder insertSql = new StringBuilder("insert into ");
                insertSql.append(TBL_NAME);
                insertSql.append(" (");
                insertSql.append(FLD_ACL_ID);
                insertSql.append(", ");
                insertSql.append(FLD_READ_PERMIT);
                insertSql.append(", ");
                insertSql.append(FLD_MODIFY_PERMIT);
                insertSql.append(", ");
                insertSql.append(FLD_CREATE_PERMIT);
                insertSql.append(", ");
                insertSql.append(FLD_DELETE_PERMIT);
                insertSql.append(", ");
                insertSql.append(FLD_EXECUTE_PERMIT);
                insertSql.append(", ");
                insertSql.append(FLD_MOD_PERMIT);
                insertSql.append(", ");
                insertSql.append(FLD_LIST_PERMIT);
                insertSql.append(", ");
                insertSql.append(FLD_IS_SYSTEM);
                insertSql.append(", ");
                insertSql.append(FLD_DOMAIN);
                insertSql.append(", ");
                insertSql.append(FLD_ROLES);
                insertSql.append(") values (?,?,?,?,?,?,?,?,?,?,?)");

                // With no groups, groupsString stays null and the roles column is inserted as
                // null. Otherwise the trimmed names are joined with commas: [" admin", "sys "]
                // gives "admin,sys".
                if (groups != null && groups.size() > 0) { // Check if roles is null
                	groupsString = groups.get(0).trim();
                    for (int i=1; i < groups.size(); i++)
                        groupsString += "," + groups.get(i).trim();
                }
                // Values follow the column order above: the flags as "1"/"0" strings, is_system as
                // 0, then domain and roles.
                db.executeUpdate(insertSql.toString(), Arrays.asList(newAclId, read ? "1" : "0",
                        modify ? "1" : "0", create ? "1" : "0", delete ? "1" : "0", execute ? "1" : "0", modPermit ? "1"
                                : "0", list ? "1" : "0", 0, domainName, groupsString));
                retAclId = newAclId;
            }
        } catch (Exception e) {
            // Rethrown so the caller sees the failure; assignPermissions catches it per entry and
            // moves on to the next one.
            log.error("Error in saving database permission ", e);
            throw e;
	    }
	    return retAclId;
	}
	
	/**
	 * Runs in its own transaction. A failure is rethrown as a plain Exception carrying only the
	 * message, so the original type and stack trace are lost.
	 */
	public void save() throws Exception {

		CommonDB db = null;

		try {
			db = CommonDB.getDB();
			db.save(this);
			db.commit();
			CommonDB.freeDB();
		} catch (Exception e) {
			if (db != null) {
				db.rollback();
				CommonDB.freeDB();
			}
			throw new Exception(e.getMessage());
		}

	}
	
	/**
	 * Splits the stored roles on commas without trimming and sorts them; a row with no roles gives
	 * an empty list.
	 */
	public List<String> getRolesList() {
		List<String> v = new ArrayList<String>();
		String rolesStr = getRoles();
		if(rolesStr.length() == 0) return v;
		
		String tmpRoles[] = rolesStr.split(",");
		for (int m=0;m<tmpRoles.length;m++) {
			v.add(tmpRoles[m]);
		}
		Collections.sort(v);

		return v;
	}
	
	/**
	 * A null or blank argument leaves the current roles unchanged; otherwise the parts are ordered
	 * by Permission.sortRoles before being stored.
	 */
	public void setRoles(String r) {
		if(r != null && r.trim().length() != 0) {
			String strArr[] = r.split(",");
			ArrayList<String> tmpRolesList = new ArrayList<String>();
			for (int count = 0; count < strArr.length; count ++) {
				tmpRolesList.add(strArr[count]);
			}
			String roles =  Permission.sortRoles(tmpRolesList);
			put(FLD_ROLES, roles);
		}
	}
	
	/**
	 * Requires all seven flags; isNoControl requires all seven clear, so a mixed object is
	 * neither.
	 */
	public boolean isFullControl() {
		return hasCreatePermission()
				&& hasDeletePermission() && hasExecutePermission()
				&& hasListPermission() && hasModPermission()
				&& hasModifyPermission() && hasReadPermission();
	}

	public boolean isNoControl() {
		return (!hasCreatePermission()
				&& !hasDeletePermission() && !hasExecutePermission()
				&& !hasListPermission() && !hasModPermission()
				&& !hasModifyPermission() && !hasReadPermission());
	}

	/**
	 * Builds an unsaved, aggregated object with every flag set and no acl_id, domain or roles;
	 * getPermission returns it for owners and for objects without any ACL link.
	 */
	protected static IPermission fullControl() throws Exception {
		DBPermission p = DBPermission.createInstance();
		p.setReadPermission(true);
		p.setCreatePermission(true);
		p.setDeletePermission(true);
		p.setModifyPermission(true);
		p.setExecutePermission(true);
		p.setModPermission(true);
		p.setListPermission(true);
		p.setIsAggregated(true);
		log.trace("fullControl() - returning Full access");
		return (p);

	}

	/**
	 * The constructor has already cleared every flag; they are cleared again explicitly here. The
	 * method reads nothing from this.
	 */
	protected IPermission noControl() throws Exception {
		DBPermission p = DBPermission.createInstance();
		p.setReadPermission(false);
		p.setCreatePermission(false);
		p.setDeletePermission(false);
		p.setModifyPermission(false);
		p.setExecutePermission(false);
		p.setModPermission(false);
		p.setListPermission(false);
		p.setIsAggregated(true);
		log.trace("noControl() - returning ZERO access");
		return (p);

	}
	

	/**
	 * Runs getBatchPermissions once per access type, which means seven queries. It then walks data
	 * in order next to each result list and builds, for every object, a map from access name to
	 * Boolean plus "user_id". This works because each result keeps the input order and holds the
	 * same object references, which are compared with ==.
	 */
	public List<HashMap<String, Comparable>> getBatchPermissionMaps(List<? extends IDataObject> data,LoggedInUser user) 
		throws Exception { 
	
        // separate out getBatchPermissions for each type of access.
	    List<? extends IDataObject> readList   = getBatchPermissions(data,user, Permission.AccessType.READ_ACCESS); 
	    List<? extends IDataObject> modifyList = getBatchPermissions(data, user, Permission.AccessType.MODIFY_ACCESS); 
	    List<? extends IDataObject> createList = getBatchPermissions(data, user, Permission.AccessType.CREATE_ACCESS); 
	    List<? extends IDataObject> deleteList = getBatchPermissions(data, user, Permission.AccessType.DELETE_ACCESS); 
	    List<? extends IDataObject> executeList = getBatchPermissions(data, user, Permission.AccessType.EXECUTE_ACCESS); 
	    List<? extends IDataObject> modpermitList = getBatchPermissions(data, user, Permission.AccessType.MODPERMIT_ACCESS); 
	    List<? extends IDataObject> listList = getBatchPermissions(data, user, Permission.AccessType.LIST_ACCESS); 
	
	    Iterator<? extends IDataObject> itr        = data.iterator(); 
	    Iterator<? extends IDataObject> readItr    = readList.iterator(); 
	    Iterator<? extends IDataObject> modifyItr    = modifyList.iterator(); 
	    Iterator<? extends IDataObject> createItr    = createList.iterator(); 
	    Iterator<? extends IDataObject> deleteItr    = deleteList.iterator(); 
	    Iterator<? extends IDataObject> executeItr    = executeList.iterator(); 
	    Iterator<? extends IDataObject> modpermitItr    = modpermitList.iterator(); 
	    Iterator<? extends IDataObject> listItr    = listList.iterator(); 
	
	    // Each flag records whether the previous object matched. A cursor moves on only after a
	    // match, so a result element stays pending until its own object comes up in data.
	    boolean read    = true; 
	    boolean modify = true; 
	    boolean create = true; 
	    boolean delete = true; 
	    boolean execute = true; 
	    boolean modpermit =true; 
	    boolean list =true;
	    
	
	    IDataObject readObj    = null; 
	    IDataObject modifyObj  = null; 
	    IDataObject createObj  = null; 
	    IDataObject deleteObj  = null; 
	    IDataObject executeObj  = null; 
	    IDataObject modpermitObj  = null; 
	    IDataObject listObj  = null; 
	    
	    ArrayList<HashMap<String,Comparable>> permissionList = new ArrayList<HashMap<String,Comparable>>();
	     
	    while(itr.hasNext()){ 
	    	IDataObject d = itr.next(); 
	    	HashMap<String,Comparable> PermissionMap = new HashMap<String,Comparable>();
	         
	        // Example with data [A, B, C] and read result [A, C]: at A the cursor takes A and A
	        // matches. At B it takes C, which does not match, so read becomes false. At C it does
	        // not move, C matches, and the map gets true.
	        if(read==true&&readItr.hasNext()) readObj = readItr.next(); 
	        if(readObj == d){ 
	        	PermissionMap.put(AccessType.READ_ACCESS.toString(), true);
	        	read = true; 
	        }else{ 
	          	PermissionMap.put(AccessType.READ_ACCESS.toString(), false);
	           	   read = false; 
	        } 
	        
	        if(modify==true&&modifyItr.hasNext()) modifyObj = modifyItr.next(); 
	        if(modifyObj == d){ 
	        	PermissionMap.put(AccessType.MODIFY_ACCESS.toString(), true);
	        	modify = true; 
	        }else{ 
	           	PermissionMap.put(AccessType.MODIFY_ACCESS.toString(), false);
	    	   modify = false; 
	        } 
	        
	        if(create==true&&createItr.hasNext()) createObj = createItr.next(); 
	        if(createObj == d){ 
	        	PermissionMap.put(AccessType.CREATE_ACCESS.toString(), true);
	        	create = true; 
	        }else{ 
	        	PermissionMap.put(AccessType.CREATE_ACCESS.toString(), false);
	     	   create = false; 
	        } 
	         
	        if(delete==true&&deleteItr.hasNext()) deleteObj = deleteItr.next(); 
	        if(deleteObj == d){ 
	        	PermissionMap.put(AccessType.DELETE_ACCESS.toString(), true);
	        	delete = true; 
	        }else{ 
	        	PermissionMap.put(AccessType.DELETE_ACCESS.toString(), false);
	         	   delete = false; 
	        } 
	         
	        if(execute==true&&executeItr.hasNext()) executeObj = executeItr.next(); 
	        if(executeObj == d){ 
	        	PermissionMap.put(AccessType.EXECUTE_ACCESS.toString(), true);
	        	execute = true; 
	        }else{ 
	        	PermissionMap.put(AccessType.EXECUTE_ACCESS.toString(), false);
	         	   execute = false; 
	        } 
	         
	        if(modpermit==true&&modpermitItr.hasNext()) modpermitObj = modpermitItr.next(); 
	        if(modpermitObj == d){ 
	        	PermissionMap.put(AccessType.MODPERMIT_ACCESS.toString(), true);
	        	modpermit = true; 
	        }else{ 
	        	PermissionMap.put(AccessType.MODPERMIT_ACCESS.toString(), false);
	         	   modpermit = false; 
	        } 
	         
	        if(list==true&&listItr.hasNext()) listObj = listItr.next(); 
	        if(listObj == d){ 
	        	PermissionMap.put(AccessType.LIST_ACCESS.toString(), true);
	        	list = true; 
	        }else{ 
	        	PermissionMap.put(AccessType.LIST_ACCESS.toString(), false);
	         	   list = false; 
	        } 
 	         
	        // Every map also carries the requesting user's id, so each entry can stand on its own.
	        PermissionMap.put("user_id", user.getUserID());
	        permissionList.add(PermissionMap);
	        
	    } 
	     
	    return permissionList; 
	}
	
	/**
	 * checkAccess to a group of objects (as Bean) with a specified access. This method should be used instead of calling checkAccess (one object) in a loop
	 * 
	 * @param data
	 * @param user
	 * @param access
	 * @throws Exception
	 */
	public List<? extends IDataObject> getBatchPermissions(List<? extends IDataObject> data, LoggedInUser user, AccessType access) throws Exception {
		
		// Resource names are built only when trace logging is on, so the extra pass over data
		// costs nothing otherwise.
		if (log.isTraceEnabled()) {
			LinkedList<String> resourceNames = new LinkedList<String>();
			Iterator<? extends IDataObject> i = data.iterator();
			while (i.hasNext()) {
				resourceNames.add(constructResourceName(i.next()));
			}
			log.trace("getBatchPermissions(). Requested data = " + resourceNames + ", user = " + user.getUserID()+ ", access(request) = " + access);
		}
        
	    String oids = ""; 
	    String cls  = ""; 
        
	    // Get the OIDs and the class 
	    Iterator<? extends IDataObject> i = data.iterator(); 
	    // An empty input is returned as is, without querying.
	    if(false == i.hasNext()) return data; 
	        
	    // Maps each id to its object; if two objects share an id, the later one wins.
	    HashMap<String,IDataObject> oMap = new HashMap<String,IDataObject>(); 
	    
	    IDataObject o = i.next(); 
	    // The data class of the first object is used for the whole query.
	    cls = o.getDataClass(); 
	    
	    // Single quotes are doubled, so the id O'Brien becomes 'O''Brien'; the finished list looks
	    // like " ( 'a', 'b' ) ".
	    oids = "'"+String.valueOf(o.getDataID()).replace("'", "''")+"'";
	    oMap.put(o.getDataID(), o); 
	    while(i.hasNext()){ 
	        o = i.next(); 
	        oids = oids+", '"+String.valueOf(o.getDataID()).replace("'", "''")+"'";
	        oMap.put(o.getDataID(), o); 
	    } 
	    oids = " ( "+oids+" ) "; 
	    
		// The join returns one row per link between an ACL and a requested object, carrying every
		// ACL column plus the linked object_id.
		String sql = "select a.*, s.object_id from usm_acl a, usm_security s where a.acl_id = s.acl_id and s.object_id in "
				+ oids + " and s.object_type = '" + String.valueOf(cls).replace("'", "''") + "'";
		CommonDB db = null;
		Iterator<?> itr = null;

		try {
			db = CommonDB.getDB();
		    itr = db.executeQuery(sql);
			db.commit();
			CommonDB.freeDB();
		} catch (Exception ex) {
			if (db != null) {
				db.rollback();
				CommonDB.freeDB();
			}
			log.error("getBatchPermissions() - error querying ACLs", ex);
			throw ex;
	    }
	    
	    // no ACL pulled up -> returning given data 
	    if(itr == null) return data;
	    
		// Get the security handles into a hash table for fast access
	    HashMap<String,DBPermission> pMap = new HashMap<String,DBPermission>(); 
	    // Records each linked object even when none of its entries applies to the user, so that
	    // such an object is denied later instead of being treated as unsecured.
	    Vector<String> returnedObjects = new Vector<String>();
	    while (itr.hasNext()) { 
	        DBPermission p = (DBPermission) itr.next();
	        String id     = p.getString("object_id"); 
	        returnedObjects.add(id);
	        // First check for domain
			String domain = p.getDomain();
			String ldomain = user.getLoggedInTenantID();
			List userRoles = user.getLoggedInRoles();
			// An entry applies when its domain is empty, null, "$DOMAIN$" in any letter case, or
			// exactly equal to the logged-in tenant id.
			if (domain == null || domain.length() == 0
					|| domain.equalsIgnoreCase("$DOMAIN$") || domain.equals(ldomain)) {
				String permissionRoleStr = p.getRoles();
				String permissionRoles[] = null;
				// Roles of "" or "," count as no roles, and such an entry applies to every user of
				// the domain; otherwise it applies when any trimmed role is among the user's
				// roles.
				if (permissionRoleStr.trim().length() > 0 && !permissionRoleStr.trim().equals(",")) {
					permissionRoles = p.getRoles().split(",");
				}
				if (permissionRoles != null && permissionRoles.length > 0) {
					for (int j=0;j<permissionRoles.length;j++) {
						if (userRoles != null
								&& userRoles.contains(permissionRoles[j].trim())) {
							// The first applicable row for an object becomes the accumulator and
							// later rows are merged into it. A row matching several roles is
							// merged into itself, which changes nothing because OR is idempotent.
							DBPermission a = pMap.get(id);
							
							if (a == null) {
								pMap.put(id, p); 
							} else {
								// Merge this permission to the previous one for the object
								a.mergePermission(p, access);
							}
						}
					}
				} else {
					DBPermission a = pMap.get(id);
					if (a == null) 
					    pMap.put(id, p); else
						a.mergePermission(p, access);
			    }
			}    
	    } 
	    
	    // LinkedHashSet keeps the input order, which getBatchPermissionMaps relies on, and drops
	    // repeated objects.
	    Set<IDataObject> rSet  = new LinkedHashSet<IDataObject>(); 
	    List <String> resultNameList = new LinkedList<String>();
	    Iterator<? extends IDataObject> objects = data.iterator();
	    while(objects.hasNext()){ 
			String oid = objects.next().getDataID(); 
			
			DBPermission p = pMap.get(oid); 
			// An object with no link at all is allowed. A linked object with no applicable entry
			// is denied. Otherwise the flag for the requested access decides. ALL_ACCESS matches
			// none of the branches below, so linked objects are excluded for it.
			if(p == null && !returnedObjects.contains(oid)){ 
				rSet.add(oMap.get(oid)); 
				//object does not have security above it, access full control!
				resultNameList.add(constructResourceName(oMap.get(oid)));
			}else 
		        if(p != null && ((access == Permission.AccessType.READ_ACCESS && p.hasReadPermission()) || 
			    (access == Permission.AccessType.MODIFY_ACCESS && p.hasModifyPermission()) ||  
			     (access == Permission.AccessType.CREATE_ACCESS && p.hasCreatePermission()) || 
			      (access == Permission.AccessType.LIST_ACCESS && p.hasListPermission()) || 
			       (access == Permission.AccessType.DELETE_ACCESS && p.hasDeletePermission()) || 
			        (access == Permission.AccessType.EXECUTE_ACCESS && p.hasExecutePermission()) || 
			         (access == Permission.AccessType.MODPERMIT_ACCESS && p.hasModPermission()))){ 
			        rSet.add(oMap.get(oid)); 
			        resultNameList.add(constructResourceName(oMap.get(oid)));
			    } 
	    }
	    log.debug("getBatchPermissions(). Authorized data (" + resultNameList.size() + ") = " + resultNameList + ", user = " + user.getUserID()+ ", access(request) = " + access);
	    // Returns a new list, never the caller's list.
	    return new ArrayList<IDataObject>(rSet); 
	}	
	
	/**
	 * Builds "class__id" for log messages; null data gives null.
	 */
	private static String constructResourceName(IDataObject data) {
		if (data != null) {
			return data.getDataClass() + "__" + data.getDataID();
		}
		return null;
	}
	
	/**
	 * An IOwnable whose owner equals the user's id gets full control without touching the
	 * database. Otherwise the usm_security links are read. No link gives full control. With links,
	 * the applicable entries are ORed into a fresh aggregated object that starts with every flag
	 * cleared, so links that all fail the domain or role checks give no access.
	 */
	public IPermission getPermission(IDataObject data, LoggedInUser user, AccessType access) throws Exception {
		log.debug("getPermission(). data = [" + constructResourceName(data) + "], user = " + user.getUserID()+ ", access(request) = " + access);
		if (data instanceof IOwnable) {
			IOwnable ownable = (IOwnable) data;
			if (user.getUserID().equals(ownable.getOwner())) {
				return fullControl();
			}
		}
		
		DBPermission retPermitObj = createInstance();
		retPermitObj.setIsAggregated(true);
		CommonDB db = null;
		try {
			db = CommonDB.getDB();
			//Get the security entries defined on the data
			String where = "object_id = '" + String.valueOf(data.getDataID()).replace("'", "''") +"' and object_type = '"+ String.valueOf(data.getDataClass()).replace("'", "''") +"'";
			Iterator<?> securityItr = db.queryObjects("usm_security", where);
			
			// The transaction has to be closed here because this early return skips the commit
			// below.
			if (!securityItr.hasNext()) {
				db.commit();
				CommonDB.freeDB();
				return fullControl();
			}

			// Builds a quoted id list in the form findPermissions expects, for example "'3','7'".
			StringBuffer aclIds = new StringBuffer();
			if (securityItr.hasNext()) {
				DBObject securityObj = (DBObject) securityItr.next();
				aclIds.append("'").append(securityObj.getString("acl_id")).append("'");
			}
			
			while (securityItr.hasNext()) {
				DBObject securityObj = (DBObject) securityItr.next();
				aclIds.append(",'").append(securityObj.getString("acl_id")).append("'");
			}
			// findPermissions opens its own transaction. If it fails it returns null, and the
			// iterator call below then lands in the catch, which reports "access exception".
			List<DBPermission> tmpPermissionsList = findPermissions(aclIds.toString());
			//All the acl permissions are available
			//need to perfrom domain and roles check here to see which are applicable for this user
			String domain = user.getLoggedInTenantID();
			List userRoles = user.getLoggedInRoles();

				Iterator<DBPermission> tmpPermissionsItr = tmpPermissionsList.iterator();
				while (tmpPermissionsItr.hasNext()) {
					DBPermission tmpPermission = tmpPermissionsItr.next();
					// Uses the same domain rule as getBatchPermissions; the tenant comparison is
					// case-sensitive.
					if (tmpPermission.getDomain() == null || tmpPermission.getDomain().length() ==0 || tmpPermission.getDomain().equalsIgnoreCase("$DOMAIN$") || domain.equals(tmpPermission.getDomain())) {
						String permissionRoleStr = tmpPermission.getRoles();
						String permissionRoles[] = null;
						if (permissionRoleStr.trim().length() > 0 && !permissionRoleStr.trim().equals(",")) {
							permissionRoles = tmpPermission.getRoles().split(",");
						}
					
						// A row matching several of the user's roles is merged once per match;
						// repeats leave the result unchanged.
						if (permissionRoles != null && permissionRoles.length > 0) {
							for (int i=0; i<permissionRoles.length; i++) {
								if (userRoles != null	&& userRoles.contains(permissionRoles[i].trim())) {
									retPermitObj.mergePermission(tmpPermission, access);
								}
							}
						} else {
							//No roles defined and what the the user is part of does not matter
							log.debug("In DBPermission.getPermission...empty role check"); 
							retPermitObj.mergePermission(tmpPermission, access);
						}
					}
				}

    		db.commit();
    		CommonDB.freeDB();
    	} catch (Exception e) {
			if (db != null) {
				db.rollback();
				CommonDB.freeDB();
			}
    		
    		// Every failure is replaced by a generic exception without the cause, after the
    		// rollback.
    		throw new Exception("access exception");
		}
		return retPermitObj;
	}
	/**
	 * Lists every ACL linked to the object, with no domain or role filtering for any user, as
	 * PolicyPermission values with an empty application-group list. A failure is logged and
	 * whatever was collected so far is returned.
	 */
	public List<PolicyPermission> getComponentPermissions(IDataObject data) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("getComponentPermissions(). data = [" + constructResourceName(data) + "]");
		}
        List<PolicyPermission> permissions = new ArrayList<PolicyPermission>();
        CommonDB db = null;
        try {
            db = CommonDB.getDB();
            // Get the List of all the permissions defined on the data
            String where = FLD_ACL_ID + " in (select " + FLD_ACL_ID + " from usm_security where object_id = '" + String.valueOf(data.getDataID()).replace("'", "''")
                    + "' and object_type = '" + String.valueOf(data.getDataClass()).replace("'", "''") + "')";
            Iterator<?> aclItr = db.queryObjects(DBPermission.TBL_NAME, where);
            while (aclItr.hasNext()) {
                DBPermission permission = (DBPermission) aclItr.next();
                String domain = permission.getDomain();
                List<String> roles = permission.getRolesList();

                String aclId = permission.getPermissionID();
                List<String> appGroups = new Vector<String>();
                // The constructor takes the flags in the order create, delete, modify, read, list,
                // execute, mod, which differs from the column order; keep the two in step when
                // changing either one.
                PolicyPermission aclPermission = new PolicyPermission(data, aclId, domain, roles, appGroups, permission.hasCreatePermission(),
                        permission.hasDeletePermission(), permission.hasModifyPermission(), permission.hasReadPermission(),
                        permission.hasListPermission(), permission.hasExecutePermission(), permission.hasModPermission());
                permissions.add(aclPermission);
            }
            db.commit();
            CommonDB.freeDB();
        } catch (Exception e) {
            if (db != null) {
                db.rollback();
                CommonDB.freeDB();
            }
            log.error("Error querying ACLs", e);
        }
        if (log.isDebugEnabled()) {
        	log.debug("getComponentPermissions(). data = [" + constructResourceName(data) + "], acls = " + permissions);
        }
        return permissions;
    }
	
	/**
	 * Each object is passed an empty ACL string, which removes all of its links; the skipSync
	 * value is ignored by the overload it reaches.
	 */
	public void assignPermissions(List<IDataObject> dataList) throws Exception {
		String aclsStr = "";
		boolean skipSync = true;
		Iterator<IDataObject> iterator = dataList.iterator();
		while (iterator.hasNext()) {
			IDataObject data = iterator.next();
			assignPermissions(data, aclsStr, skipSync);
		}
	}
	
	public void assignPermissions(IDataObject data,String aclsStr, boolean skipSync) throws Exception {
		assignPermissions(data, aclsStr);
	}

	/**
	 * aclsStr must not be null. "ACL_SAME" leaves the links alone, "ACL_NONE" replaces them with
	 * the NONE standard permission, "" removes them all, and any other value is parsed into ACL
	 * entries. Failures are logged and rolled back, never thrown, so callers see a normal return.
	 */
	public void assignPermissions(IDataObject data,String aclsStr) throws Exception {
         if (data == null) throw new NullPointerException("data cannot be null");
		 CommonDB db = null;
		
		 try {
			db = CommonDB.getDB();
			db.setTxnMode(2);
			if (aclsStr.length() > 0) {
				if (aclsStr.equalsIgnoreCase("ACL_SAME")) {// No Permissions changes
					db.commit();
					CommonDB.freeDB();
					return;
				} else if (aclsStr.equalsIgnoreCase("ACL_NONE")) {
					if (data != null) {
						List<String> aclsList = new ArrayList<String>();
						aclsList.add(IPermission.StandardPermission.NONE.getPermissionId());
						replaceAcls(data, aclsList, db);
					}
				} else {
					try {
						// Each entry must split into exactly four fields: domain, groups, a third
						// field that is not read here, and the permission letters. Entries of any
						// other size are skipped without a message, and a failing entry is logged
						// and skipped.
						List aclv = Util.getArgs(aclsStr);
						List<String> aclsList = new ArrayList<String>(); 
						int count = aclv.size();
						for (int i = 0; i < count; i++) {
							try {
								List curracl = Util.getSubArgs((String) aclv.get(i));
								//there are 4 fields expected in the aclv
								if (curracl.size() == 4) {
									try {
										//validate  values for each of the field
										  String domainName = Util.getArgValue((String)curracl.get(0));
										  List<String> groups = Util.getArgValues((String)curracl.get(1));
										  String permissions = Util.getArgValue((String)curracl.get(3));
										  // Reuses an identical existing ACL row or inserts a new
										  // one, and returns its id.
										  String aclId = createPermission(domainName, groups, permissions, db);
										  if (aclId != null && aclId.length() > 0) {
								                 aclsList.add(aclId);  
								          }  
								          
								         } catch (Exception ex) {
									         //do nothing continue with the next acl
									          log.error("Error creating/applying ACL", ex);
								          }									
							    }
							} catch (Exception ex) {
						    	log.error("DBPERMISSION5015", ex);
							}
						}
						
					// When no entry produced an id, the existing links are left as they are
					// instead of being cleared.
					if (aclsList != null && aclsList.size() > 0) {
						replaceAcls(data, aclsList, db);
					} else {
						log.info("aclsList size is null of empty. aclsVec = " + aclsList);
					}
				   } catch (Exception e) {
						log.error("Error creating/applying DB Permissions", e);
				 }
			   }
			   
		    } else {
		    	//An empty ACL string removes all ACLs from the entity.
			    replaceAcls(data, null, db);
		    }
		
		   db.commit();
		   CommonDB.freeDB();
		 } catch (Exception ex) {
			if (db != null) {
				db.rollback();
				CommonDB.freeDB();
		    }
			 log.error("appendPermission()", ex);
		}	
	}
	
	/**
	 * Returns the id of the first usm_acl row whose seven flags match; domain and roles must
	 * match too, and an empty one matches only rows without one. The roles string uses the same
	 * trim-and-comma join as the insert,
	 * so a match depends on the groups being sorted first, as createPermission does.
	 */
	private static String permissionExist(String domainName, List<String> groups, boolean read, boolean modify, boolean create, 
			boolean delete, boolean execute, boolean modPermit, boolean list, CommonDB db) throws Exception {
		String aclId = null;
		try {
			String where = FLD_READ_PERMIT + " = " + (read ? "1" : "0") + " and ";
			where += FLD_MODIFY_PERMIT + " = " + (modify ? "1" : "0") + " and ";
			where += FLD_CREATE_PERMIT + " = " + (create ? "1" : "0") + " and ";
			where += FLD_DELETE_PERMIT + " = " + (delete ? "1" : "0") + " and ";
			where += FLD_EXECUTE_PERMIT + " = " + (execute ? "1" : "0") + " and ";
			where += FLD_MOD_PERMIT + " = " + (modPermit ? "1" : "0") + " and ";
			where += FLD_LIST_PERMIT + " = " + (list ? "1" : "0");
			// An empty domain matches only rows whose domain is null or ''.
			if (domainName != null && domainName.length() > 0) {
				where += " and " + FLD_DOMAIN + " = '" + domainName.replace("'", "''") + "'"; 
			} else {
				where += " and (" + FLD_DOMAIN + " is null or " + FLD_DOMAIN + " = '')";
			}
		    if (groups != null && groups.size() > 0) {
		    	String groupsString = groups.get(0).trim();
		        for (int i=1; i < groups.size(); i++)
		        	groupsString += "," + groups.get(i).trim();	
		        where += " and " + FLD_ROLES + " = '" + groupsString.replace("'", "''") + "'";
		    } else {
		        where += " and (" + FLD_ROLES + " is null or " + FLD_ROLES + " = '')";
		    }
			//look up an existing ACL with matching settings
			Iterator<?> aclItr = db.queryObjects(DBPermission.TBL_NAME, where);

			// Only the first matching row is used; which one comes first depends on the database.
			if (aclItr.hasNext()) {
				DBPermission aclObj = (DBPermission) aclItr.next();
				aclId = aclObj.getDataID();
			}
		} catch (Exception ex) {
			log.error("copyPermissions()", ex);
			throw ex;
		}
		
		return aclId;
		
	}
	
	/**
	 * Every element must be an IPermission.StandardPermission; its id is linked to the object
	 * without removing existing links or checking for links already present. Errors are logged,
	 * not thrown.
	 */
	public void appendPermission(IDataObject data, List standardPermissionList) throws Exception { 
	    List<String> spList = new ArrayList<String>();
	    Iterator i = standardPermissionList.iterator();
	    
	    while(i.hasNext())
	    	spList.add(((IPermission.StandardPermission)i.next()).getPermissionId());
	    
	
		CommonDB db = null;
	
		try {
		    db = CommonDB.getDB();
		    appendNewAcls(data, spList, db);
		    db.commit();
			CommonDB.freeDB();
		 } catch (Exception ex) {
		    if (db != null) {
			  db.rollback();
			  CommonDB.freeDB();
		    }
		  
		    log.error("appendPermission()", ex);
		}
	}

		
	/**
	 * Makes the target's links equal to the source's. If the source has none, all of the target's
	 * links are removed.
	 */
	public void copyPermissions(IDataObject from, IDataObject to)
		throws Exception {

		CommonDB db = null;

		try {
			db = CommonDB.getDB();
			copyAcls(from, to, db);
			db.commit();
			CommonDB.freeDB();
		} catch (Exception ex) {
			if (db != null) {
				db.rollback();
				CommonDB.freeDB();
			}
			
			log.error("copyPermissions()", ex);
		}

	}

	/**
	 * Computes the difference between current and wanted links. Example: old [1, 2] and new [2, 3]
	 * insert 3, remove 1 and leave 2 untouched. A null or empty list removes every link.
	 */
	static void replaceAcls(IDataObject data, List<String> newAcls, CommonDB db)throws Exception {
		try {
			// no ACLs given: remove all of them
			if (newAcls == null || newAcls.size() == 0) {
				removeAllAcls(data, db);
				return;
			}

			// getAcls reads the current links in its own transaction and returns an empty list on
			// failure, in which case every wanted id is treated as new.
			List<String> oldAcls = getAcls(data);
			List<String> toAdd = new ArrayList<String>();
			toAdd.addAll(newAcls);
			toAdd.removeAll(oldAcls);
			if (toAdd.size() > 0)
				insertNewAcls(data, toAdd, db);

			if (oldAcls.size() > 0) {
				List<String> toRemove = new ArrayList<String>();
				toRemove.addAll(oldAcls);
				toRemove.removeAll(newAcls);
				if (toRemove.size() > 0)
					removeAcls(data, toRemove, db);
			}
		} catch (Exception e) {
			log.error("Exception occurred in replaceAcls", e);
			throw e;
		}
	}

	/**
	 * Insert failures are logged and swallowed, so the caller goes on to commit.
	 */
	static void appendNewAcls(IDataObject data, List<String>newAcls, CommonDB db) throws Exception {

		if (newAcls == null)throw new NullPointerException("newAcls cannot be null");
		try {
		      insertNewAcls(data, newAcls, db);
		} catch (Exception e) {
		    	log.error("appendNewAcls() - error", e);
		}
	}


	static void copyAcls(IDataObject from, IDataObject to, CommonDB db)throws Exception {
		try {
			List<String> aclList = getAcls(from);
			replaceAcls(to, aclList, db);
		} catch (Exception e) {
			log.error("Exception occurred in copyAcls", e);
			throw e;
		}
	}
	

	/**
	 * Builds one parameter list per ACL id; owner_check is 1 for IOwnable data and 0 otherwise.
	 */
	private static void insertNewAcls(IDataObject data, List<String>acls, CommonDB db) throws Exception{
		
		if (acls == null) throw new NullPointerException("acls cannot be null");
		try {

			 List<Object> subs = new LinkedList<Object>(); 
		     
			    String baseSql = 
			      "insert into usm_security " + 
			      "(object_id,object_type,owner_check,acl_id) values " + 
			      "(?, ?, ?, ?)"; 
		     
				Iterator<String> aclItr = acls.iterator(); 
				while(aclItr.hasNext()) {
					subs.add(Arrays.asList(data.getDataID(), data.getDataClass(), ((data instanceof IOwnable) ? 1 : 0), aclItr.next()));
				  }

				// One batched insert covers all ACL ids; a failure is logged and rethrown.
				db.executeBatchUpdate(baseSql,subs.toArray(new List[subs.size()]));
			   }  catch (Exception e) {
				   log.error("insertNewAcls() - error", e);
				   throw e;
		}
	}

	/**
	 * Errors are logged and not rethrown, so replaceAcls carries on as if the removal succeeded.
	 */
	private static void removeAcls(IDataObject data, List<String>acls, CommonDB db) throws Exception {
		log.debug("removeAcls(). data=" + data.getDataID() + ", acls" + acls);
		if (acls == null) {
			throw new NullPointerException("acls cannot be null");
		}
		try {
			 List<Object> subs = new LinkedList<Object>(); 
			 
			 String baseSql = 
			      "delete from usm_security " + 
			      "where object_id = ? and object_type = ?  and acl_id = ?"; 
			 
			 Iterator<String> aclItr = acls.iterator(); 
			   
			 while(aclItr.hasNext()){
				 subs.add(Arrays.asList(data.getDataID(), data.getDataClass(), aclItr.next()));				
			 }
			 db.executeBatchUpdate(baseSql,subs.toArray(new List[subs.size()]));
		  }  catch (Exception e) {
		 	 log.error("removeAcls() failed.", e);
		}
	}

	/**
	 * Deletes only the links; the usm_acl rows stay in place for reuse by permissionExist. Errors
	 * are logged and swallowed.
	 */
	private static void removeAllAcls(IDataObject data, CommonDB db) {
		try {
			String sql =  "delete from usm_security where object_id = ? and object_type = ?";  
			db.executeUpdate(sql, Arrays.asList(data.getDataID(), data.getDataClass()));
		} catch (Exception e) {
			log.error("removeAllAcls() - error", e);
		}
	}

	/**
	 * Returns the ids of the usm_acl rows linked to the object through a subquery, in its own
	 * transaction; on failure it returns the ids read so far, possibly none.
	 */
	static List<String> getAcls(IDataObject data) throws Exception {
	
		List<String> aclList = new ArrayList<String>();
		CommonDB db = null;
		try {
			db = CommonDB.getDB();
			//Get the List of all the permissions defined on the data
			String where = FLD_ACL_ID + " in (select " + FLD_ACL_ID + " from usm_security where object_id = '" + String.valueOf(data.getDataID()).replace("'", "''") +"' and object_type = '"+ String.valueOf(data.getDataClass()).replace("'", "''") +"')";
			Iterator<?> aclItr = db.queryObjects(DBPermission.TBL_NAME, where);
			while(aclItr.hasNext()) {
				DBPermission aclObj = (DBPermission) aclItr.next();
				aclList.add(aclObj.getDataID());
			}
			db.commit();
			CommonDB.freeDB();
	  } catch (Exception e) {
			if (db != null) {
				db.rollback();
				CommonDB.freeDB();
	    	}
	     	log.error("Error querying ACLs", e);
        }
		log.debug("getAcls(). data = [" + constructResourceName(data) + "], acls = " + aclList);
		return aclList;
	}	
	
	/**
	 * For each IDataObject is the iterator, return the permission to the loggedIn user.
	 * Returns the permissions as an iterator
	 * @throws Exception 
	 */
	public Iterator<IPermission> getPermissions(Iterator dataObjects, LoggedInUser user) throws Exception {
		// A null iterator gives null. Otherwise each object is resolved with getPermission for all
		// access types, one database round trip per object, and the first exception stops the
		// whole call.
		if (dataObjects == null) {
			return (null);
		}
		
		ArrayList<IPermission> allPermissions = new ArrayList<IPermission>();
		
		while (dataObjects.hasNext()) {
			IDataObject data   = (IDataObject) dataObjects.next();
			IPermission p = getPermission(data, user);
			allPermissions.add(p);
		}

		return allPermissions.iterator();
	}
	
	/**
	 * Exercise run: loads the usm_guinode row "adduser", logs in so a tenant is set, then assigns
	 * four ACL entries, replaces them with ACL_NONE, and finally clears every link.
	 */
	public static void main(String[] args) {
	    // Create Permission for a oid in the database
	    CommonDB db = null;
	    DBObject guinode = null;
	     try {
	        db = CommonDB.getDB();
	        String keys[] = {"adduser"};
	        guinode = (DBObject) db.getObject("usm_guinode", keys);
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

        	//Log in so that the tenant and locale are set for the current user
        	IAuthenticate authObj = AuthenticationHelper.authenticate("spadmin","PASSWORD_PLACEHOLDER","tenant1");
	     	// Creating the LoggedInUser sets the tenant and locale used by the permission calls
	     	// below.
	     	LoggedInUser.createInstance(ContactHelper.getUser(null, "spadmin", false, false),"tenant1",
	        		Constants.DEFAULT_LOCALE,authObj.getSecurityHandle());
        } catch (Exception e) {
        	e.printStackTrace();
        } 
	    try {
	        DBPermission tmpP = createInstance();     
	        
	      // Each entry has four "name:value" parts separated by "|"; group names within an entry
	      // are separated by "^".
	      String permits[] = {
	        "domain:|groups:administrator|acgroups:|permits:RMCDEPL",
	        "domain:|groups:stadministratorR^servicemanager^spadministrator|acgroups:|permits:LME",
	        "domain:|groups:sysadmin|acgroups:|permits:LM",
	        "domain:TENANT1|groups:enduser^stadministratorR^administrator|acgroups:|permits:LDME"
	      };
	      StringBuffer combinedPermits = new StringBuffer();
	      for(int m=0;m<permits.length;m++){
	    	  // Entries are joined with "!" into the single string that assignPermissions parses.
	    	  combinedPermits.append(permits[m]).append("!");
	      }
	      // If the guinode lookup above failed, guinode is null here and assignPermissions throws,
	      // which is printed below.
	      tmpP.assignPermissions( guinode, combinedPermits.toString());    

	        tmpP.assignPermissions(guinode, "ACL_NONE"); 
	         tmpP.assignPermissions(guinode, "");
	    } catch (Exception e) {
	        e.printStackTrace();
	    } 
	}

}
