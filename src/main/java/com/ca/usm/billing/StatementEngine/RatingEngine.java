/*
 * Runs batch rating for one billing group, either as a runtime component or from the command line.
 * main connects the billing manager and reads the group, old group, metric table and metric ID
 * from system properties. It then calls startBatchRating, which opens the billing data source,
 * loads statement-engine and planning settings, commits the open transaction and hands everything
 * to BatchRating. The boolean result of that run becomes the process exit code.
 */
package com.ca.usm.billing.StatementEngine;

import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.IRuntimeComponent;
import com.ca.usm.billing.componentInitializeException;
import com.ca.usm.billing.componentUnInitializeException;
import com.ca.usm.datasource.IDataSource;

import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RatingEngine implements IRuntimeComponent
{
  private static final Log log = LogFactory.getLog(RatingEngine.class);
  /**
   * Static, so every instance and the static entry points share one flag; initialize sets it and
   * isInitialized reports it.
   */
  private static boolean m_bInitialized = false;

  public void initialize() throws componentInitializeException
  {
    m_bInitialized = true;
    log.info("Inintialized the RatingEngine.");
  }
  
  public void uninitialize() throws componentUnInitializeException 
  {
    log.info("UnInintializing the RatingEngine.");
  }

  /**
   * Returns the initialized status of the component.
   * @return boolean
   */
  public boolean isInitialized()
  {
    return m_bInitialized;
  }
  
  /**
   * Builds the settings table for BatchRating, keyed by setting name. A setting whose lookup
   * returns null is left out, so readers must allow for missing keys. The domain comes from
   * BillingManager.getDomain(), not from the domain given to startBatchRating.
   */
  private static Hashtable<String, BillingConfigObject> getConfigProperties()
  {
    Hashtable<String, BillingConfigObject> config = new Hashtable<String, BillingConfigObject>();
    try 
    {
      // get configuration table
      String domain = BillingManager.getDomain();
      BillingConfig bc = new BillingConfig();
      BillingConfigObject bco = null;
      
      bco = bc.getBillingConfigObject(domain, "statementengine", "exclude_statement_item");
      if (bco != null) config.put("exclude_statement_item", bco); 
      
      bco = bc.getBillingConfigObject(domain, "statementengine", "cache_catalog_for_rating");
      if (bco != null) config.put("cache_catalog_for_rating", bco); 
      
      bco = bc.getBillingConfigObject(domain, "planning", "def_catalog_lvltype");
      if (bco != null) config.put("def_catalog_lvltype", bco); 
      
      bco = bc.getBillingConfigObject(domain, "planning", "def_lvl");
      if (bco != null) config.put("def_lvl", bco); 
    } 
    catch (Exception ex) 
    {
      // Entries added before the failure stay in the table, exclude_statement_item is forced to
      // "0", and any settings not yet read stay absent.
      log.error("Failed getting configuration... using defaults");
      
      BillingConfigObject bco = new BillingConfigObject();
      bco.setName("exclude_statement_item");
      bco.setValue("0");
      config.put("exclude_statement_item", bco); 
    }
    
    return config;
  }
  
  public static boolean startBatchRating(String domain, String group, String oldgroup, String metricTable, String metricID)
  {
    if (log.isDebugEnabled())
    {
      log.debug(">>>>>> group: " + group);
      log.debug(">>>>>> metricTable: " + metricTable);
      log.debug(">>>>>> metricID: " + metricID);
    }

    //  Get the datasource for the given domain
    IDataSource db = null;
    try
    {
      db = BillingManager.getBillingDB(domain);
    }
    catch (Exception ex)
    {
      log.error("Failed getting IDataSource", ex);
      // Without a data source nothing is rated; false becomes exit code 1 in main.
      return false;
    }

    Hashtable<String, BillingConfigObject> configProps = getConfigProperties();
    
    // commit the current transaction before rating starts
    try 
    {
      // Runs after the settings are read and before BatchRating starts; if it fails, rating is
      // aborted with false.
      db.commit();
    } 
    catch (Exception ex) 
    {
      log.error("Failed commiting querying configurations", ex);
      return false;
    }
    
    //  Initialize the Rating batch processor
    BatchRating br = new BatchRating(db, group, oldgroup, metricTable, metricID, configProps );

    //  Run the engine
    boolean rc = br.run();

    return rc;
  }

  public static void main(String[] argv)	
  {
    try
    {
      log.trace("Rating engine starts...");
      BillingManager.connect("");

      // Obtain parameters from system properties
      String group        = System.getProperty("ican.bill.group");
      String oldgroup  = System.getProperty("ican.bill.oldgroup");
      String metricTable  = System.getProperty("ican.bill.metric_table");
      String metricID     = System.getProperty("ican.bill.metric_id");
      String domain  = "";

      boolean rc = startBatchRating(domain, group, oldgroup, metricTable, metricID);

      log.trace("Rating engine exits");

      // return code is 0 (success) or 1 (failure) 
      System.exit(rc?0:1);
    }
    catch (Exception ex)
    {
      // Any exception, including one from connect, ends the process with code 1.
      log.error("RATINGENG", ex);
      // return code is 0 (success) or 1 (failure) 
      System.exit(1);
    }
  }
}
