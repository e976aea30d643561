package com.ca.usm.domain.tenant.service;

import com.ca.usm.common.Tenant;
import com.ca.usm.common.UsmTenantDao;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.system.cache.Cache;
import com.ca.usm.system.cache.SystemCacheManager;
import com.ca.usm.util.Util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class : TenantHelper (Helper class to get the helper operations from Tenant Bean)
 */
public class TenantHelper {

	private final static Log log = LogFactory.getLog(TenantHelper.class);
	
	/**
	 * Resolved once when the class loads. If it is null, getTenantName goes to the database on
	 * every call.
	 */
	private static Cache tenantCache = TenantHelper.getTenantCache();
	
	/**
	 * This function indicates if the tenantID is valid by quering it in the
	 * database
	 * 
	 * @param tenantID
	 *            id of the tenant
	 * @return true if exists, Otherwise false.
	 */
	public static boolean isTenantExist(String tenantID) {
		log.trace("In Tenant.isTenantExist, tenantID:" + tenantID);
		// A null or empty id gives false without a lookup; a lookup error is logged and also gives
		// false.
		if (tenantID != null && tenantID.length() > 0) {
			DBObject tenObj = null;
			try {
				CommonDB db = CommonDB.getDB();
				tenObj = (DBObject) db.getObject("usm_tenant", tenantID);
			} catch (Exception ex) {
				log.error("Error occured Tenant.isTenantExist.tenantID:"
						+ tenantID, ex);
			}
			if (tenObj != null) {
				return true;
			}
			return false;

		} else {
			return false;
		}
	}
	
	/**
	 * Builds a minimal map of the tenant's identity, locale and currency fields
	 * 
	 * @return A Map containing the information about the Tenant
	 */
	public static Map<String, Object> stripTenant(Tenant t) {
		// Currency fields use the keys "name" and "symbol"; the other keys follow the tenant
		// column names.
		Map<String, Object> min = new HashMap<String, Object>();
		min.put("tenant_id", t.getTenantID());
		min.put("tenant_name", t.getTenantName());
		min.put("date_format", t.getDateFormat());
		min.put("time_format", t.getTimeFormat());
		min.put("single_account_mode", t.getSingleAccountMode());
		min.put("domain_type", t.getDomainType());
		min.put("time_zone_code", t.getTimeZoneCode());
		min.put("decimal_format", t.getDecimalFormat());
		min.put("parent_tenant_id", t.getParentTenant());
		min.put("name", t.getCurrencyName());
		min.put("symbol", t.getCurrencySymbol());
		min.put("currency_code", t.getCurrencyTypeCode());
		min.put("logo", t.getLogo());
		return min;
	}	
	
	/**
	 * getTenant - Get the object from tenantID.
	 * 
	 * @param tenantID
	 *            is a id of the tenant
	 */
	public static Tenant getTenant(String tenantID) {
		// Without the MT option, the service provider is built through getServiceProvider instead
		// of being looked up by id.
		if(!new Util().isMTConfigOptionOn()){
			if(isServiceProvider(tenantID)){
				return getServiceProvider();
			}
		}
		return new UsmTenantDao().getById(tenantID);
	}
	
	/**
	 * getTenantName
	 * Return tenant's name to the caller 
	 * @param tenantID
	 * @return tenant's name
	 */
	public static String getTenantName (String tenantID) {
		
		//Check out the cache existence
		if (tenantCache != null) {
			//query the tenantCache to fetch the tenant name
			String tenantName = (String)tenantCache.get(tenantID);
			if (tenantName != null) {
				log.trace("Fetched tenant name from cache: " + tenantName);
				return tenantName;
			} else {
				//tenant name is not present in the cache, go fetch the tenant name from DB
				log.trace ("Tenant name for following tenantid is not found in cache: " + tenantID);
				// On a miss the name is loaded from the database and stored under the id, so the
				// next call is served from the cache.
				tenantName = (new UsmTenantDao()).getTenantNameById(tenantID);
				tenantCache.put(tenantID, tenantName);
				return tenantName;
			}
		} else {
			//No cache is defined, go fetch the tenant name from DB
			log.trace ("No cache defined for tenant, hence fetching tenant name from DB for the following tenantid: " + tenantID);
			return (new UsmTenantDao()).getTenantNameById(tenantID);
		}
	}
	
		public static Cache getTenantCache() {
			return (new SystemCacheManager()).getCache("tenant.cache");
		}
	
	/**
	 * Get the tenant object according to the loginDomain
	 * 
	 * @param loginDomain
	 * @return Tenant
	 */
	public static Tenant getTenantByLogin(String loginDomain) {
		if(!new Util().isMTConfigOptionOn()){
			// Without the MT option, a login domain equal to the service provider's returns the
			// service provider.
			if(getServiceProvider().getLoginDomain().equals(loginDomain))
				return getServiceProvider();
		}
		return new UsmTenantDao().getTenantByLogin(loginDomain);
		
	}
	
	/**
	 * getTenant
	 * Get the tenant object according to the uuid
	 * @param uuid
	 * @return Tenant
	 */
	public static Tenant getTenant(byte[] uuid) {
		return new UsmTenantDao().getTenantByUuid(uuid);
	}
	
	/**
	 * Function to return whether the given tenantID is that of the service
	 * provider
	 * 
	 * @param tenantID
	 *            as the tenant id
	 * @return true if the given tenant ID the service provider's tenat
	 *         otherwise false
	 */
	public static boolean isServiceProvider(String tenantID) {
		// The comparison runs on the service provider id, so a null tenantID gives false.
		return getServiceProviderID().equals(tenantID);
	}
	
	/**
	 * Function to return the service providers tenant ID
	 * 
	 * @return service providers tenant ID as String
	 */
	public static String getServiceProviderID() {
		return getServiceProvider().getTenantID();
	}
	
	/**
	 * Returns service provider of the system. There must always be a SP
	 * 
	 * @return Tenant parent is returned.
	 */
	public static Tenant getServiceProvider() {
		return new UsmTenantDao().getServiceProvider();
	}
	
	/**
	 * it will clear out the service provider tenant field from the cache
	 */
    public static void clearSPTenantCache(){
    	new UsmTenantDao().clearSPTenantCache();
    }
	
	public static void updateTenantCache(String tenantId, String tenantName) {
		new UsmTenantDao().updateTenantCache(tenantId, tenantName);
	}
	
	/**
	 * removes the tenant name from  the cache
	 * @param tenantId
	 */
	
	public static void clearTenantCache(String tenantId) {
		new UsmTenantDao().clearTenantCache(tenantId);
	}
	
	/**
	 * Queries the tenants matching the given where clause
	 * 
	 * @param whereExp
	 *            as the where clause
	 * @return an iterator to the recordset
	 * @throws Exception
	 *             throws the exception as a generic exception
	 */
	public static Iterator<?> query(String whereExp) throws Exception {
		return query(null, whereExp);
	}
	
	public static Iterator<?> query(Vector<?> fields, String whereExp)
			throws Exception {
		return new UsmTenantDao().query(fields, whereExp);
	}
	
	/**
	 * Get list of tenant ids of tenants falling in the sub tree
	 * 
	 * @param tenantID
	 *            as the tenant id
	 * @param vec
	 *            as vector of strings that collects the tenant ids
	 * @return vector of strings corresponding to list of tenantIDs
	 */
	public static Vector getChildTenants(String tenantID, Vector vec) {
			return new UsmTenantDao().getChildTenants(tenantID, vec);
	}
	
	public static Vector<String> getSubTreeTenantIDs(String tenantID,
			Vector<String> vec) {
		return new UsmTenantDao().getSubTreeTenantIDs(tenantID, vec);
	}

	public static String getTermsAndConditionsText(String path) throws Exception{
		String tcText = "";
		CommonDB db = null;

		try {
			log.trace("In tenant.getTermsAndConditionsText()");
			//the path lists all the ancestor tenants in '/1/2/3/5/' format; one placeholder per entry.
			String[] ancestorTenants = path.split("/", -1);
			StringBuffer ancestorTenantsStr = new StringBuffer("(");
			for (int i = 0; i < ancestorTenants.length; i++) {
				ancestorTenantsStr.append(i == 0 ? "?" : ",?");
			}
			ancestorTenantsStr.append(")");
			StringBuffer sqlQuery = new StringBuffer("");			
			sqlQuery.append("SELECT tou.terms_of_usage_text as toctext, tou.inactive ");
			sqlQuery.append("FROM usm_tenant t, ca_tou tou ");
			sqlQuery.append("where (t.tou_id=tou.id) and tou.inactive=0 and t.tenant_id in ");
			sqlQuery.append(ancestorTenantsStr);			
			// Deepest tenant first, so the first row is the active text of the nearest ancestor
			// that has one; "" is returned when none matches.
			sqlQuery.append(" order by tenant_depth desc");
			
			Vector<String> subs = new Vector<String>(Arrays.asList(ancestorTenants));

			db = CommonDB.getDB();
		    Iterator<?> iter = db.executeQuery(sqlQuery.toString(), subs);
			db.commit();
			
			DBObject object = null;
			if (iter.hasNext()) {
				object = (DBObject) iter.next();			
				tcText =  (String) object.get("toctext");
			}
			 
			return tcText;

		} catch (Exception ex) {
			// Rolls back and rethrows; the finally block frees the connection whenever one was
			// obtained.
			if (db != null) {
				db.rollback();
			}
			log.error("Exception occured in getTermsAndConditionsText...", ex);
			throw ex;
		}

		finally {
			if (db != null) {
				CommonDB.freeDB();
			}
		}
	}

	/**
	 * For a given tenant id, delete the entire sub tree - including the
	 * specified node
	 */
	public static void deleteTenantTree(String tenantID) {

		try {
			// The list passed in already holds tenantID, so the root itself is destroyed along
			// with its sub tree.
			Vector<String> Vec = new Vector<String>();
			Vec.addElement(tenantID);

			Vector<?> tVec = TenantHelper.getChildTenants(tenantID, Vec);

			// An exception stops the loop; tenants destroyed before it stay destroyed, and the
			// error is only logged.
			for (int i = 0; i < tVec.size(); i++) {
				String tID = (String) tVec.elementAt(i);
				Tenant t = TenantHelper.getTenant(tID);
				t.destroy();
				// TODO: Put some more code needed for an efficient delete of
				// such heavy duty deletes
			}
		} catch (Exception e) {
			Tenant.log.error("Exception in deleteTenantTree: " + tenantID, e);
		}
	}
	
	public static boolean isSubTenant(String topTenantId, String subTenantId) throws Exception{
	
		boolean isSubTenant = false;
		CommonDB db = null;
		 
		try{
			db = CommonDB.getDB();
			
			String topTenantIdString="";			
			Tenant topTenant = (new UsmTenantDao()).getById(topTenantId);
			// The fragment for the service provider has no leading slash; for another tenant the
			// id is wrapped in slashes, e.g. "/5/".
			if(topTenant.isServiceProvider()) //SPTENANT			
				topTenantIdString= topTenantId+"/";			
			else
				topTenantIdString= "/"+topTenantId+"/";
			
			// With top 5 and sub 9 the pattern is "%/5/%/9/". It needs the sub tenant below a
			// level under top, so a direct child is matched by the tenant_id and parent_tenant_id
			// test instead.
			String pathChildFilter = "%"+topTenantIdString+"%/"+subTenantId+"/";
			Iterator<?> itr = db.executeQuery("select tenant_id from usm_tenant where (path like ? or ( tenant_id = ? and parent_tenant_id = ? ) ) and (status = 1)", 
					Arrays.asList(pathChildFilter,subTenantId,topTenantId));
			db.commit();
			
			if (itr.hasNext()) 
				isSubTenant = true;
			
		} catch (Exception ex) {
			// Errors roll back and are logged; the method then returns false rather than throwing.
			if (db != null) {
				db.rollback();
			}
			log.error("Exception occured in checking the child tenant path..."+ ex.getMessage(), ex);
		} finally {
			if (db != null) {
				CommonDB.freeDB();
			}
		}
	
		return isSubTenant;
	}
	
	
}
