/*
 * Serves schema and query data from the mdb database and other named databases to content-plugin
 * callers, along with global role lists, permission-based group lookups and a session timeout.
 * Most methods follow one pattern: acquire a CommonDB handle, read, commit, roll back on any
 * exception, and release the handle in finally. Results come back wrapped in a Vector or List
 * whose element positions carry meaning to the caller. Errors are logged and swallowed, so callers
 * get partly filled containers rather than exceptions. Role lookups reuse getGlobalRoles through
 * getFormattedGlobalRoles, and the six-argument getUserGroups builds on the two-argument one to
 * fall back to inherited objects.
 */
package com.ca.usm.common.ContentEngine;

import com.ca.usm.common.SystemInstall;
import com.ca.usm.contentInterface.CContentPlugin;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.DBSource;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.reporting.ReportDB;
import com.ca.usm.user.security.Permission;
import com.ca.usm.user.security.PolicyPermission;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Collection;
import wv.INamedCollection;
import wv.INamedItem;
import wv.Jasmine;
import wv.Variant;

public class CCommon extends CContentPlugin {
    
    /**
     * Global roles are those with no domain; the guest role is left out.
     */
    private final static String GLOBAL_ROLES_SQL = "select * from usm_role where domain is null and role_id != 'guest'";
    private static final Log log = LogFactory.getLog(CCommon.class);

    /**
     * Returns a one-element Vector whose element is the database list: a synthetic mdb entry built
     * from the mdb connection's ictype, followed by every row of usm_db. On failure the list holds
     * whatever was added before the exception, possibly just the mdb entry.
     */
    public Object getDBs(){
        log.trace("In CCommon.getDBs()");
        Vector content = new Vector();
		Vector dbs = new Vector();
		String dbType = "";
		CommonDB db = null;
		try {
            dbType = (String) DBSource.getDBInfo("mdb").get("ictype");
			DBObject mdbObj = new DBObject("usm_db");
			mdbObj.put("db_id", "mdb");
			mdbObj.put("name", "mdb");
			mdbObj.put("status", "1");
			mdbObj.put("type", dbType);
			dbs.add(mdbObj);
			
            db = CommonDB.getDB();
			String sql = "select * from usm_db";
			Iterator itr = db.executeQuery(sql);
			while(itr.hasNext()){
				DBObject dbObj = (DBObject)itr.next();
				dbs.add(dbObj);
			}
            db.commit();
		} catch (Exception ex) {
			log.error("CCOMN0001", ex);
            if (db != null) {
                db.rollback();
            }
		} finally {
            if (db != null) {
                // The no-argument freeDB matches the no-argument getDB used above.
                CommonDB.freeDB();
            }
        }
		
		content.add(dbs);
		log.trace("Done CCommon.getDBs()");
        return content;
    }
    
    public Object getTables(String dbID) {
        return getTables(dbID, null);
    }
    
    /**
     * Lists the table names of one database and, when filter is non-empty, keeps only names that
     * start with it. The match is a case-sensitive prefix, so "usm_" keeps "usm_role" but not
     * "USM_x". The result is a one-element Vector holding the name list.
     */
    public Object getTables(String dbID, String filter){
        log.trace("In CCommon.getTables, DB:" + dbID + ", filter:" + filter);
        Vector content = new Vector();
        Vector tables = new Vector();
        // A null, empty or system database id is served from mdb, so the code below only has to
        // tell mdb apart from report databases.
        if( dbID==null || dbID.length()==0 || CommonDB.isSystemDB( dbID ) ) {
            dbID = "mdb";
        }
        
        CommonDB db = null;
        try{
            if(dbID.equalsIgnoreCase("mdb")) {
                db = CommonDB.getDB();
            } else {
                db = ReportDB.getDB(dbID);
            }
            tables = db.getClassList();
            
            Vector filteredTables = null;
            if(filter!=null && filter.length()>0){
                filteredTables = new Vector();
                Iterator itrTables = tables.iterator();
                while(itrTables.hasNext()){
                    String table = (String)itrTables.next();
                    if(table.startsWith(filter)){
                        filteredTables.add(table);
                    }
                }
            }
            
			db.commit();
            
            // If commit throws, the catch leaves the unfiltered list in place; only a full success
            // swaps in the filtered one.
            if( filteredTables != null ) {
                tables.clear();
                tables = filteredTables;
            }
        }catch(Exception ex){
            log.error("CCOMN0001", ex);
            if (db != null) {
                db.rollback();
            }
        } finally {
            if (db != null) {
                // The release key mirrors how the handle was acquired: null for mdb, the database
                // id otherwise.
                CommonDB.freeDB(dbID.equalsIgnoreCase("mdb") ? null : dbID);
            }
        }
        content.add(tables);
        log.trace("Done CCommon.getTables()");
        return content;
    }
    
    /**
     * Same shape as getTables but returns the field descriptors of tableName; a non-mdb id is
     * opened through CommonDB.getDB(dbID).
     */
    public Object getFields(String dbID, String tableName){
        log.trace("In CCommon.getFileds()");
        Vector content = new Vector();
        Vector fields = new Vector();
        if( dbID==null || dbID.length()==0 || CommonDB.isSystemDB( dbID ) ) {
            dbID = "mdb";
        }
        
        CommonDB db = null;
        try{
            if(dbID.equalsIgnoreCase("mdb")) {
                db = CommonDB.getDB();
            } else {
                db = CommonDB.getDB(dbID);
            }
            fields = db.getFieldList(tableName);
            db.commit();
        }catch(Exception ex){
        	log.error("CCOMN0001", ex);
            if (db != null) {
                db.rollback();
            }
        } finally {
            if (db != null) {
                CommonDB.freeDB(dbID.equalsIgnoreCase("mdb") ? null : dbID);
            }
        }
        content.add(fields);
        
        log.trace("Done CCommon.getFileds()");
        return content;
    }
    
    /**
     * Builds a Variant holding a Collection with one class_schema parameter list. The list carries
     * icdb, className, result and properties, where properties is a collection of name/type items.
     * Result is "1" once properties are built and stays "0" if building them throws. Database
     * errors are caught by the inner block and leave fieldList empty, so that case still reports
     * result 1 with no properties.
     */
    public Variant getProperties(String icdb,String className) {
        Collection result = new Collection();
    
        INamedCollection nc = Jasmine.createParamList("class_schema");
        Collection propColl = new Collection();

        nc.update("icdb", new Variant(icdb), true);
        nc.update("className", new Variant(className), true);
        nc.update("result", new Variant("0"), true);
        
        try {
            log.trace("In CCommon.getProperties() for icdb:" + icdb + " className:" + className	);
            
            CommonDB db = null;
            Vector fieldList = new Vector();
            try {
                if (icdb.equalsIgnoreCase("mdb")) {
                    db = CommonDB.getDB();
                } else {
                    db = CommonDB.getDB(icdb);
                }
                fieldList = db.getFieldList(className);
                log.debug("fieldList size is : " + fieldList);
                db.commit();
            } catch (Exception ex) {
                log.error("CCOMN0001", ex);
                if (db != null) {
                    db.rollback();
                }
            } finally {
                if (db != null) {
                    CommonDB.freeDB(icdb.equalsIgnoreCase("mdb") ? null : icdb);
                }
            }

            for (int i = 0; i < fieldList.size(); i++) {
                DBObject prop = (DBObject) fieldList.get(i);
                
                // Property names are lowercased, e.g. field "Role_ID" becomes "role_id".
                Variant var = new Variant( prop.getString("name").toLowerCase());
                String type = "String";
                int fType = prop.getInteger("type");
                // Type codes 0 to 5 map to String, Integer, Float, Date, Decimal and Double; any
                // other code keeps the default String.
                switch (fType) {
                    case 0:
                        type = "String";
                        break;
                    case 1:
                        type = "Integer";
                        break;
                    case 2:
                        type = "Float";
                        break;
                    case 3:
                        type = "Date";
                        break;
                    case 4:
                        type = "Decimal";
                        break;
                    case 5:
                        type = "Double";
                        break;
                }
                
                INamedItem item = createNamedItem(var, new Variant(type));
                propColl.add(new Variant(item));
            
            }
            
            nc.update("properties", new Variant(propColl), true);
            nc.update("result", new Variant("1"), false);
        
        } catch (Exception ex) {
        	log.error("CCOMN0001", ex);
        }
        
        result.add(new Variant(nc));
        log.trace("Done CCommon.getProperties()");
        return new Variant(result);

    }
    /**
     * Creates the item through a fresh properties parameter list and returns only the item, not
     * the list.
     */
    private INamedItem createNamedItem(Variant propName, Variant propValue) {
        INamedCollection namedColl = Jasmine.createParamList("properties");
        INamedItem propItem = namedColl.create(propName.getString(), 105);
        propItem.setValue(propValue);
        return propItem;
    }

    /**
     * Runs sql against mdb for one bucket of rows and returns a Vector of row iterator, field list
     * and info table. Info always comes last; it echoes sql, bucket number and bucket size, plus
     * table_name when the name had to be derived. If parsing the bucket values or running the
     * query fails, the iterator and fields may be absent, leaving info alone.
     */
    public Object executeQuery(String sql, String bucketNo, String bucketSize){
        log.debug("Executing Query:" + sql);
        Vector content = new Vector();
        Hashtable info = new Hashtable();
        info.put("", "info");
        info.put("sql", sql);
        info.put("bucket_no", bucketNo);
        info.put("bucket_size", bucketSize);
        
        CommonDB db = null;
        try {
            db = CommonDB.getDB();
            
            int bNo = Integer.parseInt(bucketNo);
            int bSize = Integer.parseInt(bucketSize);
            
            Iterator itr = db.executeQuery(sql, bNo, bSize);
            
            content.add(itr);
            Vector fields = db.getQueryFields();
            // When no query fields are reported, the table name is cut from the SQL text and its
            // field list used instead. "select * from usm_role where x=1" gives k1 at " from " and
            // k2 at the space after "usm_role", so tableName is "usm_role". "select a from t1, t2"
            // yields "t1,", which the comma check trims to "t1". Without " from " past position 0,
            // tableName stays empty.
            if(fields == null || fields.size() == 0) {
                String tableName = "";
                int k1 = sql.toLowerCase().indexOf(" from ");
                int k2 = sql.indexOf(" ", k1 + 6);
                if( k1 > 0 ) {
                    // A table name at the very end of sql has no following space, so the cut runs
                    // to the end of the string.
                    if( k2 < 0 )
                        k2 = sql.length();
                    tableName = sql.substring(k1 + 6, k2);
                    // check if comma exists (e.g. "from table, table2")
                    if( (k2 = tableName.indexOf(',')) > 0)
                        tableName = tableName.substring(0,k2);
                }
                info.put("table_name", tableName);

                fields = db.getFieldList(tableName);
            }
            content.add(fields);
        } catch (Exception ex) {
            log.error("CCMN0000", ex);
            if (db != null) {
                db.rollback();
            }
        }
        content.add(info);
        return content;
    }

    /**
     * Both executeUpdate overloads return null without touching any database.
     */
    public Object executeUpdate(String sql) {
        return null;
    }
    
    public Object executeUpdate(String tableName, String setProps, String propDataTypes){
        return null;
    }
    
    /**
     * Reads the role ids of global roles from mdb. Commit runs before release, and the nested
     * finally releases the handle even if commit throws. Any failure is logged, and the ids read
     * so far are returned.
     */
    public static Vector getGlobalRoles(){
		 Vector groups = new Vector();
		 try{
			 CommonDB db = null;
			 try{
			 db = CommonDB.getDB();
			 Iterator i=db.executeQuery(GLOBAL_ROLES_SQL);
			 while(i.hasNext()){
				groups.add(((DBObject)i.next()).getString("role_id"));
			 }
			 }finally{
				 if(db!=null){
					 try{db.commit();}finally{CommonDB.freeDB();}
				 }
			 }
		 }catch(Exception e){
			 log.error("Exception in getGlobalRoles...",e);
		 }
		 return groups;
	 }

    /**
     * Wraps each global role id in a Hashtable tagged "role" under the empty key, with an empty
     * tenant_id. For example, role "admin" becomes {""="role", role_id="admin", tenant_id=""}.
     */
    public static List getFormattedGlobalRoles(){
		Vector col = new Vector();
		try{
			Iterator i = getGlobalRoles().iterator();
			while(i.hasNext()){
					Hashtable nc = new Hashtable();
				nc.put("","role");
				nc.put("role_id",i.next());
				nc.put("tenant_id","");
				col.add(nc);
			}
		}catch(Exception e){
			log.error("Exception in getFormattedGlobalRoles...",e);
		}
        return col;
	}
    
    /*
	 * default method for getting all the roles and accounts
	 */
	public List getUserGroups() {
		// Position 0 holds the formatted global roles; position 1 is an empty list.
		List result = new ArrayList();
		result.add(getFormattedGlobalRoles());
		result.add(new ArrayList());
		return result;
	}

    
    /*
	 * method for getting all the roles and accounts
	 */
	public Object getUserGroups(String acls) {
		Vector result = new Vector();
		try {
			result.add(getFormattedGlobalRoles());
			Iterator aclIds = Util.getArgs(acls).iterator();
			Vector aC = new Vector();
			while (aclIds.hasNext()) {
				aclIds.next();
			}
			result.add(aC);
		} catch (Exception e) {
			log.error("Exception occured in getUserGroups"+e.getMessage(),e);
		}
		return result;
	}
    
    /*
	* method for getting all the roles and accounts
	*/
   public List getUserGroups(String objectType, String objectIds) {
		// Returns global roles, then a permission list, then the saveResult table. The permission
		// list holds every PolicyPermission of the given objects plus, for each object with
		// tenant-bound permissions, a Set of mapped_tenant Hashtables. SaveResult's error is "0"
		// on success or "1" on failure; on failure the permission list is missing and saveResult
		// sits at position 1. An objectIds of "-1" returns only the roles list.
		List result = new ArrayList();
		Hashtable<String, String> resultValue = new Hashtable<String, String>();
		resultValue.put("", "saveResult");

		result.add(getFormattedGlobalRoles());
		if (objectIds.equals("-1")) {
			return result;
		}

		CommonDB ds = null;
		try {
			Set componentPermSet = new HashSet();
			ds = CommonDB.getDB();
			// Ids come from splitting objectIds with Util.getArgs. An id containing "*" is not
			// looked up; instead a DBObject whose primary key id holds the raw value is passed to
			// getComponentPermissions.
			Iterator ids = Util.getArgs(objectIds).iterator();
			while (ids.hasNext()) {
				String sIDs = (String) ids.next();
				if (sIDs.indexOf("*") < 0) {
					IDataObject dbObj = ds.getObject(objectType, sIDs);
					List<PolicyPermission> pList = Permission
							.getComponentPermissions(dbObj);
					Set tenants = new HashSet();
					for (PolicyPermission pp : pList) {
						String tenantId = pp.getDomain();
						String tenantName = "";
						Hashtable<String, String> h = new Hashtable<String, String>();
						// Only permissions with a non-empty domain add a tenant entry, with the
						// name resolved through TenantHelper; every permission itself still goes
						// into the set.
						if (tenantId != null && !tenantId.isEmpty()) {
							tenantName = TenantHelper.getTenant(tenantId)
									.getTenantName();
							h.put("", "mapped_tenant");
							h.put("tenantId", tenantId);
							h.put("tenantName", tenantName);
							tenants.add(h);
						}
						componentPermSet.add(pp);
					}
					if (!tenants.isEmpty()) {
						// The tenant Set is added as a single element, so the final list mixes
						// PolicyPermission objects and Sets; being a HashSet, equal entries
						// collapse.
						componentPermSet.add(tenants);
					}
				} else {
					DBObject dbObj = new DBObject(objectType);
					String[] keys = new String[1];
					keys[0] = "id";
					dbObj.setPrimaryKeys(keys);
					dbObj.put("id", sIDs);
					List<PolicyPermission> pList = Permission
							.getComponentPermissions(dbObj);
					Set tenants = new HashSet();
					for (PolicyPermission pp : pList) {
						String tenantId = pp.getDomain();
						String tenantName = "";
						Hashtable<String, String> h = new Hashtable<String, String>();
						if (tenantId != null && !tenantId.isEmpty()) {
							tenantName = TenantHelper.getTenant(tenantId)
									.getTenantName();
							h.put("", "mapped_tenant");
							h.put("tenantId", tenantId);
							h.put("tenantName", tenantName);
							tenants.add(h);
						}
						componentPermSet.add(pp);
					}
					if (!tenants.isEmpty()) {
						componentPermSet.add(tenants);
					}
				}
			}

			result.add(new ArrayList(componentPermSet));
			resultValue.put("error", "0");
		} catch (Exception e) {
			log.error("CCDEBUG", e);
			resultValue.put("error", "1");
		} finally {
			if (ds != null) {
				try {
					ds.commit();
				} catch (Exception ignore) {
				}
			}

			// freeDB runs even when getDB failed and ds is null.
			CommonDB.freeDB();
		}

		result.add(resultValue);
		return result;
	}
    
    /**
     * Resolves groups for an object, falling back to the first inherit pair when position 1 is
     * absent or an empty List, and then to the second pair. When position 1 is an empty List, the
     * second pair is used only if inheritType2 is non-empty. When the first fallback returned just
     * the roles list (id "-1"), the second pair is tried regardless. A failed lookup puts the
     * saveResult Hashtable at position 1, which is not a List, so no fallback happens.
     */
    public List getUserGroups(String objectType, String objectId,
			String inheritType, String inheritId, String inheritType2,
			String inheritId2) {
		log.trace("In CCommon.getUserGroups() inherit");
		List result = null;

		result = getUserGroups(objectType, objectId);
		if (result.size() <= 1 || (result.get(1) instanceof List && ((List) result.get(1)).size() == 0)) {
			log.trace("Inheriting from first: " + inheritType + " - "
					+ inheritId);
			result = getUserGroups(inheritType, inheritId);
			if ((result.size() <= 1 || (result.get(1) instanceof List && ((List) result.get(1)).size() == 0 && inheritType2
					.length() > 0))
					) {
				log.trace("Inheriting from second: " + inheritType2 + " - "
						+ inheritId2);
				result = getUserGroups(inheritType2, inheritId2);
			}
		}
		return result;
	}

	
	/**
	 * Returns the session timeout followed by null; if reading the timeout fails, the Vector holds
	 * only the trailing null.
	 */
	public Object getTimeout(Vector args) {
		log.info("Getting time out value for login from mobile");
		Vector<Object> content = new Vector<Object>();
		try {
			SystemInstall install = SystemInstall.getSystemInstall();
			int timeout = install.getTimeout();
			content.add(timeout);
		} catch (Exception e) {
			log.error("Unable to determine timeout information", e);
		}
		content.add(null);
		return content;
	}

    
}
