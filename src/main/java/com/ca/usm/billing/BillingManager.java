/*
 * Keeps one process-wide, all-static billing runtime. A connect call opens the billing data source
 * and resolves the service-provider, current and parent domains. It then sets up currency and
 * quantity support, optionally creates the account, service and statement components from the
 * plugin list, loads billing configuration, and commits. The connected flag stops repeat connects,
 * and the component getters refuse to run while it is false; disconnect clears the components and
 * flags so the next connect rebuilds them. As a lifecycle listener it connects on application
 * start and disconnects on destroy.
 */
package com.ca.usm.billing;

import com.ca.usm.billing.AccountManager.AccountManager;
import com.ca.usm.billing.ServiceManager.ServiceManager;
import com.ca.usm.billing.StatementEngine.StatementEngine;
import com.ca.usm.billing.util.IExchangeRates;
import com.ca.usm.common.Install;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.system.ApplicationLifecycleListener;
import com.ca.usm.util.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

public class BillingManager implements ApplicationLifecycleListener {


	/************************************************************
	 * 
	 * STATIC CONSTANTS
	 * 
	 ************************************************************/
	public static final int DS_BILLING = 0;
	/**
	 * getDB and freeDB send DS_SM and DS_SLA to the common database; only DS_BILLING uses the
	 * billing database.
	 */
	public static final int DS_SM = 1;
	public static final int DS_SLA = 2;
	
	/************************************************************
	 * 
	 * STATIC DATA
	 * 
	 ************************************************************/
	private static String m_billingDBname = null;
	private static String m_billingID = null;
	/**
	 * Set only after initialization and the currency and quantity setup succeed; any exception
	 * later in the three-argument connect resets it to false.
	 */
	private static boolean m_isConnected = false;
	/**
	 * Set by initialize; disconnect clears state only while this is true.
	 */
	private static boolean m_isInitialized = false;
	private static AccountManager	m_accountMgr = null;
	private static ServiceManager	m_serviceMgr = null;
	private static StatementEngine m_statementEng = null;
	private static DBObject		m_runtime = null;
	private static Tenant			m_spTenant = null;
	private static String			m_hostname = null;
	private static String			m_spDomain = "";
	private static String			m_domain = null;
	private static String			m_parent_domain = "";
	/**
	 * Starts as true and is replaced during connect by the product-install check.
	 */
	private static boolean			m_bInstalled = true;
	
	public static final int CT_NORMAL = 0;
	public static final int CT_BILLINGSERVICE = 1;
	/**
	 * Read by loadRuntimeComponents: CT_BILLINGSERVICE makes the account manager initialize
	 * without its scheduler.
	 */
	private static int m_connectType = CT_NORMAL;
	
	private static final Log log = LogFactory.getLog(BillingManager.class);

	/**********************************************************************************
	 * 
	 * connect(): Loads the billing runtime components. If a connection already exists,
	 * returns without doing anything. 
	 * 
	 * @param domain Domain in which the object resides
	 * 
	 **********************************************************************************/
	public static void connect(String domain) {
		// A normal connection lets the account manager start its scheduler.
		connect(domain, CT_NORMAL);
	}
	
	/**********************************************************************************
	 * 
	 * connect(): Loads the billing runtime components. If a connection already exists,
	 * returns without doing anything. 
	 * 
	 * @param domain Domain in which the object resides
	 * 
	 **********************************************************************************/
	public static void connect(String domain, int connectType) {
		if (m_isConnected)
		{
			log.info("A connection to the billing runtime already exists.");
			return;
		}
		else
		{
			try {
				// Stored before connecting because component loading reads it when it creates the
				// account manager.
				m_connectType = connectType;
				log.debug("connection type: " + m_connectType);
				connect(domain, true, true);
			} catch (Exception ex) {
				log.error("Error connecting to the billing runtime: " + ex.getMessage(), ex);
				m_isConnected = false;
			}
		}
	}
	/**********************************************************************************
	 * 
	 * connect(): Loads the billing runtime components. If a connection already exists,
	 * returns without doing anything. 
	 * 
	 * @param domain Domain in which the object resides
	 * 
	 **********************************************************************************/
	public static void connect(String domain, boolean bLoadRuntimeComponents, boolean bLoadExtensions) {
		log.debug("In BillingManager.connect...");
		
		if (m_isConnected)
		{
			log.debug("A connection to the billing runtime already exists.");
			return;
		}
		else
		{
			IDataSource db = null;
			try {
				// Assigned before initialize so that a null or empty domain can be replaced there
				// by the service-provider domain.
				m_domain = domain;
				
				db = getBillingDB(m_domain);

				// initialize date object
				wv.Date wvDate = new wv.Date();
				// The pattern lays out dates as year/month/day followed by a 24-hour time.
				wvDate.setLocale("%Y/%m/%d %H:%M:%S");
				
				// Runs first because it resolves the provider tenant and the domain that the later
				// steps and BillingConfig use.
				BillingManager.initialize(db);
				
				// initialize the local environment
				CheckAndSetLogging();
				
				// initialize accounting
				m_bInstalled = isInstalled();

				Currency.initialize();
				Quantity.initialize();
				
				// Marked connected before the components load; if BillingConfig.initialize throws
				// afterwards, the catch resets the flag and rolls back.
				m_isConnected = true;
				
				m_hostname = Util.getHostName();
				// Falls back to "localhost" when no host name can be resolved.
				if (m_hostname == null) {
					m_hostname = "localhost";
				}

				if (bLoadRuntimeComponents) {
					BillingManager.loadRuntimeComponents();
				}
				
				BillingConfig.initialize(m_domain);
				
				log.debug("BillingManager.connect...DONE");

				// The commit is reached only when every step succeeds; any exception rolls back
				// instead.
				db.commit();
			} catch (Exception ex) {
				log.error("Error connecting to the billing runtime: " + ex.getMessage(), ex);
				m_isConnected = false;
				if (db != null)
					db.rollback();
			}
			finally 
			{
				if (db != null) {
					try {
						// Runs whether or not connect succeeded; it releases the common database
						// registered under the name billingdb.
						BillingManager.freeBillingDB(m_domain);
					} catch (Exception e){
						log.error("Failed to release database connection", e);
					}
				}
			}
		}
	}

	/**********************************************************************************
	 * 
	 * initialize(): Initializes the Billing Components
	 * 
	 * @param p_db billing data source
	 * @throws Exception 
	 * 
	 **********************************************************************************/
	private static void initialize(IDataSource p_db) throws Exception
	{
		log.trace("In BillingManager.initialize...");
		
		// save the ID
		m_billingID = "Billing";
		log.debug("Billing engine ID: " + BillingManager.getID());

		// determine the SP domain
		m_spTenant = TenantHelper.getServiceProvider();
		m_spDomain = m_spTenant.getTenantID();

		// For example, connect("") leaves m_domain as the provider's tenant ID, so the parent
		// lookup below uses the provider tenant.
		if ( m_domain == null || m_domain.length() == 0)
		{
			m_domain = m_spDomain;
		}

		Tenant domainObj = TenantHelper.getTenant( m_domain );
		m_parent_domain = domainObj.getParentTenantID();
		// Callers of getParentDomain get an empty string rather than null for a top-level tenant.
		if ( m_parent_domain == null ) m_parent_domain = "";

		// The same fixed name that freeBillingDB(String) releases through CommonDB.
		m_billingDBname = "billingdb";

		m_isInitialized = true;
		
		log.trace("BillingManager.initialize...DONE");
	}
	
	/**********************************************************************************
	 * 
	 * disconnect(): Un-loads the billing runtime components.
	 * 
	 **********************************************************************************/
	public static void disconnect()
	{
		// Clears the component references, the initialized flag and the connected state. The
		// domain values, host name and provider tenant keep their values.
		if (!m_isInitialized)
		{
			// Calling disconnect before a successful initialize only logs; no state changes.
			log.debug("Billing Runtime has not been initialized.");
		}
		else
		{
			// clear all of the object references
			m_billingDBname = null;
			m_billingID = null;
			m_runtime = null;
			m_accountMgr = null;
			m_serviceMgr = null;
			m_statementEng = null;

			m_isInitialized = false;			
			m_isConnected = false;
		}
	}
	
	public static String getSPDomain()
	{
		return m_spDomain;
	}

	public static String getDomain()
	{
		return m_domain;
	}

	public static String getParentDomain()
	{
		return m_parent_domain;
	}
	
	public static String getHostName()
	{
		return m_hostname;
	}
	
	public static Properties getCapabilities()
	{
		return new Properties();
	}
	
	/**
	 * Throws when not connected; when connected it can still return null if this component failed
	 * to load or was missing from the plugin list.
	 */
	public static AccountManager getAccountManager() throws componentInitializeException {
		if (!m_isConnected)
		{
			log.info("Billing runtime not initalized");
			componentInitializeException e=new componentInitializeException("Not Connected to Billing Manager");
			throw e;

		}
		else{
			return m_accountMgr;
		}
	}
	
	public static ServiceManager getServiceManager() throws componentInitializeException {
		if (!m_isConnected)
		{
			log.info("Billing runtime not initalized");
			componentInitializeException e=new componentInitializeException("Not Connected to Billing Manager");
			throw e;

		}
		else{
			return m_serviceMgr;
		}
	}
	
	public static StatementEngine getStatementEngine() throws componentInitializeException {
		if (!m_isConnected)
		{
			log.info("Billing runtime not initalized");
			componentInitializeException e=new componentInitializeException("Not Connected to Billing Manager");
			throw e;

		}
		else{
			return m_statementEng;
		}
	}
	
	/**
	 * Any value other than the three DS_ constants returns null; the domain argument does not
	 * affect the choice.
	 */
	public static IDataSource getDB(int dataSource, String domain) throws Exception
	{
		IDataSource db = null;

		switch (dataSource)
		{
			case DS_BILLING:
				db = BillingDB.getBillingDB();
				break;
			case DS_SM:
				db = CommonDB.getDB();
				break;
			case DS_SLA:
				db = CommonDB.getDB();
				break;
		}
		
		return db;
	}
	
	public static void freeDB(int dataSource, String domain) throws Exception
	{
		freeDB( dataSource, domain, false );
	}

	/**
	 * An unrecognised dataSource releases nothing; force is passed on only for the common-database
	 * cases.
	 */
	public static void freeDB(int dataSource, String domain, boolean force ) throws Exception
	{
		switch (dataSource)
		{
			case DS_BILLING:
				BillingDB.freeDB();
				break;
			case DS_SM:
				CommonDB.freeDB( null, force );
				break;
			case DS_SLA:
				CommonDB.freeDB(null, force);
				break;
		}
	}

	public static BillingDB getBillingDB() throws Exception
	{
		return BillingDB.getBillingDB();
	}

	public static BillingDB getBillingDB(String domain) throws Exception
	{
		return BillingDB.getBillingDB();
	}

	public static void freeBillingDB(String domain) throws Exception
	{
		// Releases through CommonDB by name, while the overload that takes force goes through
		// BillingDB.freeDB.
		CommonDB.freeDB("billingdb",  false);
	}

	public static void freeBillingDB(String domain, boolean force ) throws Exception
	{
		// With DS_BILLING the force flag is not used, since BillingDB.freeDB takes no arguments.
		freeDB( DS_BILLING, domain, force );
	}

	public static String getBillingDBname()
	{
		return m_billingDBname;
	}
	
	public static String getID() throws Exception
	{
		if (m_billingID == null) {
			log.error("Error occured getting billing runtime ID.");
			throw new Exception("No ID has been defined.");
		}
		return m_billingID;
	}
	
	public static Tenant getServiceProvider()
	{
		return m_spTenant;
	}
	
	public static DBObject getBillingRuntime()
	{
		return m_runtime;
	}
	
	/**
	 * Returns lower-cased class names that start with usm_mr_iresult; for example
	 * "USM_MR_IResult_Daily" is added as "usm_mr_iresult_daily". If listing fails, the names
	 * gathered so far are returned.
	 */
	public static Vector<?> getSMTables()
	{
		Vector<String> smTables = new Vector<String>();	

		if (!isSMInstalled())
		{
			log.debug("getSMTables: Metering not installed");
			return smTables;
		}

		IDataSource db = null;
		try {
			db = getDB(DS_SM, "");

			if ( db != null )
			{
				Iterator<?> i = db.getClassList().iterator();
				while (i.hasNext())
				{
					String name = ((String)i.next()).toLowerCase();
					if (name.startsWith("usm_mr_iresult"))
							smTables.addElement(name);
				}
			}
		} catch (Exception ex) {
			log.error("BMGR0000", ex );
		} finally {
			// Freed whenever getDB returned a source, whether or not listing succeeded.
			if (db != null) {
				try {
					freeDB(DS_SM, "");
				} catch (Exception ex) {
					log.error("BMGR0000", ex );
				}
			}
		}

		return smTables;
	}
	
	public static boolean isSLAInstalled()
	{
		return true;
	}
	
	
	public static boolean isSMInstalled()
	{
		//always displays data associated with the metering components
		return true;
	}
	
	public static boolean isIcanbillInstalled()
	{
		return m_bInstalled;
	}

	public static IExchangeRates getExchangeRates() throws Exception
	{
		return ExchangeRates.getInstance();
	}
	
	/**
	 * Each plugin entry names a class to load and an id that is matched case-insensitively. A
	 * failure in one component is logged and the loop moves on to the next. The common database is
	 * freed only if the whole loop finishes without an exception escaping.
	 */
	private static void loadRuntimeComponents()
	{
		try {
			Iterator<Map<String, String>> billingIt = BillingManagerPlugins.getPluginsInformation();
			while (billingIt.hasNext())
			{
				// The cast holds for the shown plugin source, which builds each entry as a
				// HashMap.
				HashMap<String, String> subcomp = (HashMap<String, String>) billingIt.next();
				String ClassPath = subcomp.get("class");
				String ClassName = subcomp.get("installed_subcomponent_id");
				
				if (log.isTraceEnabled()) {
					log.trace("ClassName: " + ClassName);
					log.trace("ClassPath: " + ClassPath);
				}

				try {

					//	Load a class using the passed reference (subcomponent)
					Class<?> cls = Class.forName(ClassPath);

					//	Instantiate the object
					if (ClassName.equalsIgnoreCase("AccountManager"))
					{
						m_accountMgr = (AccountManager) cls.newInstance();
						boolean initScheduler = true;
						// When the billing service connects, the account manager's scheduler is
						// not started.
						if (m_connectType == CT_BILLINGSERVICE)
							initScheduler = false;
						m_accountMgr.initialize(initScheduler);
					}
					else if (ClassName.equalsIgnoreCase("ServiceManager"))
					{
						m_serviceMgr = (ServiceManager) cls.newInstance();
						m_serviceMgr.initialize();
					}
					else if (ClassName.equalsIgnoreCase("StatementEngine"))
					{
						m_statementEng = (StatementEngine) cls.newInstance();
						m_statementEng.initialize();
					}
					else
					{
						log.info("Unrecorgnized Runtime Component:" + ClassPath);
					}
				} catch (componentInitializeException ex) {
					// Logged without the stack trace; the component reference may already be
					// assigned even though its initialize failed.
					log.error("Failed initilizing component: " + ClassName + "\n\t\tClass=" + ClassPath);
				} catch (Exception ex) {
					log.error("Failed loading component: " + ClassName + "\n\tClass=" + ClassPath, ex);
				}
			}
			CommonDB.freeDB();
		} catch (Exception ex) {
			log.error("Error occured getting subcomponents", ex);
		}
	}
	
	private static void CheckAndSetLogging()
	{
		//TODO: Not yet implemented
	}
	
	private static boolean isInstalled() throws Exception
	{
		log.trace("Checking for billing Config...");

		// Exceptions from the install check propagate to connect, which then treats the whole
		// connection as failed.
		if ( !Install.isProductInstalled( "USA" ) )
		{
			log.debug("Accounting is not installed.");
			return false;
		}
		else
		{
			log.trace("Accounting is installed.");
			return true;
		}
	}

	@Override
	public void applicationDestroyed() {
		disconnect();
	}

	@Override
	public void applicationStarted() {
		String m_subscriber = TenantHelper.getServiceProvider().getTenantID();
		// Substitutes "tenant" for an empty provider ID; initialize keeps this non-empty value as
		// the domain instead of replacing it.
		if (m_subscriber == null || m_subscriber.length() == 0)
			m_subscriber = "tenant";

		connect(m_subscriber);
	}
}
