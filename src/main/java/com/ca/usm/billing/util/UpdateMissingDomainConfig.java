/*
 * Command-line tool that gives super-tenant (ST) domains without any configuration rows in
 * usm_configuration a copy of the service provider's rows. main parses the -b bucket size and
 * connects. It then runs getSPDomain, chkSPConfig and createSPConfig, and updateConfig in that
 * order, all through the shared static db handle. If the provider domain has no rows, they are
 * first copied from INSTALLED_DEFAULT. Each stage commits on success, and a failure in any stage
 * before updateConfig rolls back and exits with RC_FAILED.
 */
package com.ca.usm.billing.util;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * UpdateMissingDomainConfig
 *        This utility will find all ST domains that were registered, 
 *        and add any missing domain level configuration, copied from
 *        the service provider configuration.
 */
public class UpdateMissingDomainConfig {
	private static final Log log =
			LogFactory.getLog(UpdateMissingDomainConfig.class);  

	/**
	 * Process exit codes passed to System.exit; -h exits with 0 directly rather than through
	 * RC_SUCCESS.
	 */
	public static final int RC_SUCCESS = 0;
	public static final int RC_FAILED  = 1;
       
	/**
	 * Shared by every helper and assigned only in main after BillingManager.connect, so the
	 * helpers must not run before that assignment.
	 */
	public static IDataSource db=null;

	
	  
	public static void main(String argv[]){
		log.trace("Excecuting UpdateMissingDomainConfig.");
	
		int bucketSize=100;
		for(int i=0;i<argv.length;i++){
			String arg = argv[i];
			// "-b" alone keeps 100, "-b250" gives 250, and "-b0" or "-b-5" fall back to 100;
			// non-numeric text such as "-bx" makes parseInt throw NumberFormatException out of
			// main before any connection is made.
			if(arg.startsWith("-b")){
				if(arg.length()>2){
					String bucket = arg.substring(2);
					bucketSize = Integer.parseInt(bucket);
					if(bucketSize<=0)bucketSize=100;
				}
			}else if(arg.startsWith("-h")){
				printSyntax();
				System.exit(0);
			}else{
				printSyntax();
				System.exit(RC_FAILED);
			}
		}

                try{
                   // If connect throws, db is still null, which is why the handler guards the
                   // rollback with a null check.
                   BillingManager.connect("");
                   db = BillingManager.getBillingDB("");
                }catch(Exception ex){
                   log.error("Exception occured connecting to iCanBill.");
                   ex.printStackTrace();
                   if(db != null)db.rollback();
                   System.exit(RC_FAILED);
                }

                 // Initialised so the variable is definitely assigned; if getSPDomain fails, the
                 // process exits before the empty value can be used.
                 String spDomain="";
		try {
                  spDomain = getSPDomain();
                  // Commits the read so the following check starts in a fresh transaction.
                  db.commit();
		}catch(Exception ex){
                  log.error("Exception occured getting SP Domain");
                  ex.printStackTrace();
                  log.error("Failed getting the domain of the service provider.", ex);
                  if(db != null)db.rollback();
                  System.exit(RC_FAILED);
                }
	
		try {
                  // The copy runs only when the provider domain has no rows at all, so rerunning
                  // the tool does not duplicate them.
                  boolean spConfigExists = chkSPConfig(spDomain);
                  if(!spConfigExists){
                   createSPConfig(spDomain);
                   db.commit();
                   log.trace("Successfully created the service provider configuration.");
                  } 		
		}catch(Exception ex){
                  log.error("Exception occured creating SP config.");
                  ex.printStackTrace();
                  log.error("Failed checking or creating the service provider configuration exists.", ex);
                  if(db != null)db.rollback();
                  System.exit(RC_FAILED);
                }  
	
		// updateConfig catches its own exceptions and rolls back, so main still frees the database
		// and exits with RC_SUCCESS even when that stage failed.
		updateConfig(spDomain, bucketSize);

                try{
                  BillingManager.freeBillingDB("");
		}catch(Exception ex){
                  log.error("Exception occured freeing billingDB.");
                  ex.printStackTrace();
                  log.error("Failed freeing billingdb.", ex);
                  System.exit(RC_FAILED);
                }

		System.exit(RC_SUCCESS);
	}

	public static void printSyntax(){
		System.out.println("Syntax: ");
		System.out.println("UpdateMissingDomainConfig [-bXXX]");
		System.out.println("");
		System.out.println(" Where -b is the bucket size, ie: the number of domains");
		System.out.println(" to update before doing a commit and cleaning up memory.");
		System.out.println(" XXX must be a number greater than 0, otherwise it defaults to 100.");
		System.out.println("");
		System.out.println("ex: UpdateMissingDomainConfig -b100");

	}
  
	/**
	 * The provider's tenant ID is the value stored in the domain column of its configuration rows.
	 */
	private static String getSPDomain() throws Exception {
    Tenant spObj = BillingManager.getServiceProvider();
	  return spObj.getTenantID();
	}

	/**
	 * Doubles each single quote so the value can sit between quotes in the SQL text, turning
	 * O'Brien into O''Brien; null is returned unchanged.
	 */
	private static String sqlLiteral(String value) {
	  return value == null ? null : value.replace("'", "''");
	}

	private static boolean chkSPConfig(String spDomain) throws Exception {
	  log.trace("Checking if the service provider configuration exists."); 
    boolean exists = false;
    StringBuffer sql = new StringBuffer();
    sql.append("select domain from ");
    sql.append("usm_configuration");
    sql.append(" where domain='").append(sqlLiteral(spDomain)).append("'");
    // Grouping by domain yields at most one row, so any row at all means configuration exists.
    sql.append(" group by domain");
    Iterator i  = db.executeQuery(sql.toString());
    if(i.hasNext())exists = true;
	  log.trace("service provider configuration exists: "+exists); 
	    
	  return exists;
	}

	/**
	 * Copies the INSTALLED_DEFAULT configuration to the service provider domain.
	 */
	private static void createSPConfig(String spDomain) throws Exception {
	  // Insert-select that copies every INSTALLED_DEFAULT row with only the domain column replaced
	  // by spDomain; the caller commits.
	  log.trace("Creating the service provider configuration."); 
    StringBuffer sql = new StringBuffer();
    sql.append("insert into ");
    sql.append("usm_configuration");
    sql.append("(domain,group_name,name,data_type,is_visible,value,component_id,aclinfo) ");
    sql.append(" select '").append(sqlLiteral(spDomain)).append("'");
    sql.append(" ,group_name,name,data_type,is_visible,value,component_id,aclinfo from ");
    sql.append("usm_configuration");
    sql.append(" where domain='INSTALLED_DEFAULT'");
    db.executeUpdate(sql.toString()); 
	}

	/**
	 * Works in three steps: collect the domains that already have rows, list ST tenants absent
	 * from that set, then copy selected provider rows to each missing domain.
	 */
	private static void updateConfig(String spDomain, int bucketSize) {
		log.trace("inside upateConfig()...");
		try{
			log.trace("Getting all the ST that have billing configurations");
			// Used as a set of domain names; the stored value is never read.
			Hashtable billingSTDomains = new Hashtable();

			StringBuffer sql = new StringBuffer();
			sql.append("select domain from ");
			sql.append("usm_configuration");
			// Excludes the template and provider domains so they are not counted as ST
			// configurations.
			sql.append(" where domain!='INSTALLED_DEFAULT'");
			sql.append(" and domain!='").append(sqlLiteral(spDomain)).append("'");
			sql.append(" group by domain");
      Iterator stIter = db.executeQuery(sql.toString());
 
			while(stIter.hasNext()){
				DBObject result = (DBObject)stIter.next();
				String domain = result.getString("domain");
				billingSTDomains.put(domain, "dummyObj");
			}
			log.debug("Number of ST's that have configurations: "+billingSTDomains.size());
			db.commit();

			log.debug("Getting all ST from the registry and finding which one is missing from billing configuration."); 
			Vector newConfigDomains = new Vector();
			int regSTcount=0;

			String whereDomainType = "domain_type='ST'";
			// Returns Tenant objects for usm_tenant rows whose domain_type is ST.
			Iterator iter = db.queryObjects("usm_tenant", whereDomainType);
			while(iter.hasNext()){
				Tenant obj = (Tenant)iter.next();
				String regSTDomain = obj.getTenantID();
				// A domain with even one configuration row counts as configured and is skipped.
				if(!billingSTDomains.containsKey(regSTDomain)){
					log.debug("Did not find configuratioin for domain: "+regSTDomain);
					newConfigDomains.add(regSTDomain);
				}
				regSTcount++;
			}
			log.debug("The number of Super Tenants in the registry is: "+regSTcount);
		
			log.debug("Creating configurations for domains not found..."); 
      for(int i=0; i<newConfigDomains.size(); i++){
        String domain = (String)newConfigDomains.elementAt(i);
        StringBuffer sqlInsert = new StringBuffer();
        sqlInsert.append("insert into ");
        sqlInsert.append("usm_configuration");
        sqlInsert.append("(domain,group_name,name,data_type,is_visible,value,component_id,aclinfo) ");
        sqlInsert.append("select '").append(sqlLiteral(domain)).append("',");
        sqlInsert.append("group_name,name,data_type,is_visible,value,component_id,aclinfo from ");
        sqlInsert.append("usm_configuration");
        sqlInsert.append(" where domain='").append(sqlLiteral(spDomain)).append("' ");
        // Only provider rows whose aclinfo contains the text 114 are copied; if none match, the
        // insert adds nothing for that domain.
        sqlInsert.append(" and aclinfo like '%114%'");

        db.executeUpdate(sqlInsert.toString());

        //commit on the bucketsize...
        if((i+1)%bucketSize==0)db.commit();
      }
      db.commit(); //commit one last time on the remainder
			log.debug("Completed adding configuration for number of domain: "+newConfigDomains.size()); 
		}catch(Exception ex){
			// Rolls back only uncommitted inserts; with bucketSize 100 and a failure on the 230th
			// domain, the first 200 domains stay committed.
			if(db!=null)db.rollback();
			log.error("UPDCFG",ex);		
		}

 	}
}
