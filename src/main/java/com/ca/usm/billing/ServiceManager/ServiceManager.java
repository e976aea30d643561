/*
 * Runtime component that reads the usm_rate_definition field list on initialize and loads rate
 * item plugin classes on first use, keyed by their numeric uuid. It also caches unit types, reads
 * total mediation results from metering tables and deletes a domain's catalog. All caches are
 * static, so every instance shares them. newRateItem and getRateItemPlugins load the plugins
 * themselves, so callers need no set-up call first.
 */
package com.ca.usm.billing.ServiceManager;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.IRuntimeComponent;
import com.ca.usm.billing.MetricResultTableException;
import com.ca.usm.billing.componentInitializeException;
import com.ca.usm.billing.componentUnInitializeException;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceManager implements IRuntimeComponent {

  private static final Log log = LogFactory.getLog(ServiceManager.class);
  
  /**
   * This flag belongs to the instance, while the schema it guards is static and shared by every
   * instance.
   */
  private boolean m_bInitialized = false;
    
  /**
   * Unit types keyed by unittype_id. The map stays null until getSMUnitTypes first fills it.
   */
  private static Hashtable m_smUnitTypes = null;
  /**
   * Starts true so that the first getTotalMediationResult call fills m_smTables. refreshSmTables
   * sets it again to force a reload.
   */
  private static boolean m_refreshSmTables = true;
  private static Vector m_smTables = new Vector();
  /**
   * Maps an Integer uuid to a RateItem subclass. A null value means the plugins are not loaded;
   * uninitialize resets it to null so the next lookup reloads.
   */
  private static Hashtable m_ratePlugins = null;
  
  private static Hashtable m_schema = new Hashtable ();
  
  public void initialize() throws componentInitializeException {
	  
	  IDataSource db = null;
	  try {  
	
      if (m_bInitialized) return;
      
      log.info("Initializing Service Manager.");
     
      // The flag is set before the database work, and the catch below only logs. A failure
      // therefore leaves the component marked initialized, and later calls return early without
      // retrying.
      m_bInitialized = true;
      
      db = BillingManager.getBillingDB(BillingManager.getDomain());
      
      m_schema.put("usm_rate_definition", db.getFieldList("usm_rate_definition"));
  }catch(Exception ex) {
      log.error("Error occured initializing Service Manager"+ex.getMessage(),ex);
      if (db!=null)db.rollback();
      
  }
  }

  public void uninitialize() throws componentUnInitializeException {
    m_ratePlugins = null;
  }

  public boolean isInitialized() {
    return m_bInitialized;
  }
   
  
  /**
   * Synchronized and guarded by the null check, so concurrent first callers build the map only
   * once. A plugin is kept only if its plugin_id is listed by getRateItems, it has a non-empty
   * uuid and class, and that class extends RateItem.
   */
  private synchronized static void loadRateItemPlugins() throws Exception {
    
    if (m_ratePlugins != null) return;
       
    // This CommonDB.getDB() call is balanced by CommonDB.freeDB() in the finally block, on both
    // success and failure.
    CommonDB.getDB();
    try {
    

    log.debug("Loading Rate Item plugins...");
    
    // The map is published before it is filled. An exception outside the per-class catch resets it
    // to null so that the next call retries, while a bad single plugin is only skipped.
    m_ratePlugins = new Hashtable();
    
    Iterator iterator;

    // collect the ids of the available rate item plugins
    HashSet validTypes = new HashSet();
    
    List<String> rateItems = ServiceManagerPlugins.getRateItems();
    
    
	iterator = rateItems.iterator();
	while(iterator.hasNext()) {
	    String string = (String)iterator.next();
	    validTypes.add(string);
	}
   
    
	Iterator<Map<String, String>> pluginIt = ServiceManagerPlugins.getPluginsInformation();
	
        
    Class riClass = Class.forName("com.ca.usm.billing.ServiceManager.RateItem");
    
    while (pluginIt.hasNext()) {
    
      // Each plugin map must be a HashMap. Any other map type throws ClassCastException, which
      // clears the whole cache through the outer catch.
      HashMap<String,String> plugin = (HashMap)pluginIt.next();

      // skip other rate item plugins
      String ID = plugin.get("plugin_id");
    	    
      if (!validTypes.contains(ID)) continue;
      
      String typeID = plugin.get("uuid");
      String clName = plugin.get("class");
   
      if (typeID == null || typeID.length() == 0) {
        log.info(ID + ": icuuid not defined");
        continue;
      }

      if (clName == null || clName.length() == 0) {
        log.info(ID + ": icclass not defined");
        continue;
      }
      
      
      
      try {
        
        Class itemClass = Class.forName(clName);
        
        // check if class is subclass of RateItem
        Class chkClass = itemClass;
        // Walks up the superclass chain. A class that does not extend RateItem ends with chkClass
        // null, while ReservationRateItem matches on its first superclass step.
        while (chkClass != null) {
          if (chkClass == riClass) {
            break;
          }
          chkClass = chkClass.getSuperclass();
        }
        
        if (chkClass == null) {
          log.info("Not valid rate item: " + clName + " (" + ID + ")");
          continue;
        }

        log.debug("Loaded plugin: " + clName + " (" + typeID + ")");
        // The key is an Integer so that newRateItem's autoboxed int lookup finds it. A uuid such
        // as "abc" throws NumberFormatException, which is logged, and the plugin is skipped.
        m_ratePlugins.put(Integer.valueOf(typeID), itemClass);
      } catch (ClassNotFoundException ex) {
        log.error("Class not found: " + clName + " (" + ID + ")");
      } catch (NumberFormatException ex) {
        log.error("Invalid uuid: " + typeID + " (" + ID + ")");
      }
    }
    } catch (Exception e) {
      m_ratePlugins = null;
      throw e;
    } finally {
      CommonDB.freeDB();
    }
  }
  
  public static Vector getSchema(String name) {
      return (Vector)m_schema.get(name);
  }
  
  /**
   * Returns null instead of throwing when loading fails.
   */
  public static Hashtable getRateItemPlugins() {
    try {
      loadRateItemPlugins();
      return m_ratePlugins;
    } catch (Exception ex) {
      String msg = ex.getMessage();
      if (msg == null) msg = "";
      log.error("Error getting rate item plugins: " + msg);
      return null;
    }
  }
  
  /**
   * Returns null when the type is unknown or the class cannot be instantiated. newInstance needs a
   * public no-argument constructor, and setItemType then overwrites whatever type that constructor
   * set.
   */
  public static RateItem newRateItem(int itemType) {
    
    RateItem rateItem = null;
    
    try {
      loadRateItemPlugins();
      
      Class itemClass = (Class) m_ratePlugins.get(itemType);
      if (itemClass == null) {
        log.error("Cannot find rate item class for type: " + itemType);
      } else {
        rateItem = (RateItem)itemClass.newInstance();
        rateItem.setItemType(itemType);
      }
    } catch (Exception ex) {
      String msg = ex.getMessage();
      if (msg == null) msg = "";
      log.error("Error getting rate item: " + msg );
    }
    return rateItem;
  }

  /**
   * The table is built locally and assigned only at the end. A failing query therefore leaves the
   * cache null, and the next call tries again.
   */
  private synchronized static void loadUnitTypes() throws Exception {
    
    if (m_smUnitTypes == null) {
      
      log.trace("Caching icunittypes.");
      
      Hashtable unitTypes = new Hashtable();

      IDataSource db = BillingManager.getBillingDB(BillingManager.getDomain());

      Iterator iterUnits = db.queryObjects("usm_cat_unittype", "*");
      while (iterUnits.hasNext()) {
    	    
        DBObject icunit = (DBObject)iterUnits.next();

        String sid = icunit.getString("unittype_id");
        
        log.debug("Cached icunittype: " + sid);
        
        unitTypes.put(sid, icunit);
      }
      m_smUnitTypes = unitTypes;
    } 
  }
  
  public static Iterator getSMUnitTypes() throws Exception {
    loadUnitTypes();
    // Hashtable gives no defined iteration order.
    return m_smUnitTypes.values().iterator();
  }

  public static void refreshSmTables(){
	  m_refreshSmTables = true;
  }
  
  public static double getTotalMediationResult(
	IDataSource db, String metricTable, int groupID, int offeringID) throws Exception, MetricResultTableException{
	  if(log.isTraceEnabled()){
		 log.trace(">>> Inside getTotalMediationResult.");
		 log.trace(">>> metricTable:" + metricTable);
		 log.trace(">>> groupID:" + groupID);
	   	 log.trace(">>> offeringID:" + offeringID);
	  }
	  if(!BillingManager.isSMInstalled()){
		  throw new MetricResultTableException("Service Metering not installed");		  
	  }
	  // The flag is read outside the lock, and the reload happens inside it. Two threads may both
	  // reload, but each stores a complete list.
	  if(m_refreshSmTables){
		  synchronized(ServiceManager.class){
			  m_smTables = BillingManager.getSMTables();
			  m_refreshSmTables = false;  
		  }
	  }
	  
	  log.debug("Preparing to run mediation result query on table: " + metricTable);
	  
	  // The lookup uses the lower-cased name, so m_smTables must hold lower-case names. A table
	  // that is not listed gives 0.0 without any query being run.
	  if(!m_smTables.contains(metricTable.toLowerCase())){
		  log.debug("Query not run: table " + metricTable + " may not yet exist.");
		  return 0.0d;
	  }
	  
	  DBObject mrObj = null;
	  double resultValue = 0.0d;
	  StringBuffer sql = new StringBuffer();
	  // The table name reaches this point only if it is in m_smTables. groupID and offeringID are
	  // ints, so they add only digits and a sign.
	  sql.append("select value from ").append(metricTable);
	  sql.append(" where group_id=").append(groupID);
	  sql.append(" and action=0 and sequence_no=-1 and account_no is null");
	  sql.append(" and service_code=").append(offeringID);
	  
	  Iterator iter = db.executeQuery(sql.toString());
	  
	  // If several rows match, the last row's value is returned; if none match, the result stays
	  // 0.0.
	  while (iter.hasNext()) {
		  mrObj = (DBObject) iter.next();
		  resultValue = mrObj.getDouble("value");
	  }
	
	if(mrObj == null)
		  log.info("No total result was returned from the query. Default to 0.");
	  
	return resultValue;  
  } 
  
  /**
   * Child rows are deleted through subqueries on the parent tables before the parent rows
   * themselves, and each statement is committed on its own. A failure partway through leaves the
   * earlier deletes committed.
   */
  public static void deleteCatalog(IDataSource db, String domain)  throws Exception {
	    // escape quotes so the domain stays a plain SQL string literal
	    String safeDomain = (domain == null) ? null : domain.replace("'", "''");
	    
	    StringBuffer sql = new StringBuffer();
	    
	    // delete configuration
	    sql.setLength(0);
	    sql.append("delete from usm_configuration where domain='").append(safeDomain).append("'");
	    db.executeUpdate(sql.toString());
	    db.commit();
	    
	    // delete rate plans
	    sql.setLength(0);
	    // This must run before usm_rate_plan is deleted, because the subquery selects from that
	    // table.
	    sql.append("delete from usm_rateplan_inheritance where base_id in");
	    sql.append(" (select rate_plan_id from usm_rate_plan where domain='").append(safeDomain).append("')");
	    db.executeUpdate(sql.toString());
	    db.commit();
	    
	    sql.setLength(0);
	    sql.append("delete from usm_rateplan_inclusion where parent_id in");
	    sql.append(" (select rate_plan_id from usm_rate_plan where domain='").append(safeDomain).append("')");
	    db.executeUpdate(sql.toString());
	    db.commit();
	    
	    sql.setLength(0);
	    sql.append("delete from usm_rate_definition where rate_plan_id in");
	    sql.append(" (select rate_plan_id from usm_rate_plan where domain='").append(safeDomain).append("')");
	    db.executeUpdate(sql.toString());
	    db.commit();
	    
	    sql.setLength(0);
	    sql.append("delete from usm_rate_plan where domain='").append(safeDomain).append("'");
	    db.executeUpdate(sql.toString());
	    db.commit();
	    
	    // delete offerings
	    sql.setLength(0);
	    // As with rate plans, both inclusion tables are cleared while usm_offering rows still
	    // exist for their subqueries.
	    sql.append("delete from usm_offering_ratedef_inclusion where parent_id in");
	    sql.append(" (select offering_id from usm_offering where domain='").append(safeDomain).append("')");
	    db.executeUpdate(sql.toString());
	    db.commit();
	    
	    sql.setLength(0);
	    sql.append("delete from usm_offering_rplan_inclusion where parent_id in");
	    sql.append(" (select offering_id from usm_offering where domain='").append(safeDomain).append("')");
	    db.executeUpdate(sql.toString());
	    db.commit();
	    
	    sql.setLength(0);
	    sql.append("delete from usm_offering where domain='").append(safeDomain).append("'");
	    db.executeUpdate(sql.toString());
	    db.commit();
	    
  }  

}
