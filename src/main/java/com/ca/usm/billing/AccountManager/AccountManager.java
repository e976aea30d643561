/*
 * Manages account plugins, the billing alarm schedule, account renames and tenant paths. Plugin
 * records are read from the registry database once, on first demand, into four static Properties
 * maps, one per plugin type. The static factory methods build and configure plugin instances from
 * those maps. initialize registers a ScheduleHandler with SimpleAlarmMgr, and updateScheduler
 * later passes that same listener when it turns a group's billing cycle into alarm fields.
 * renameAccount rewrites one account label across six tables with a single commit, and the two
 * path methods walk tenant parents up to the root.
 */
package com.ca.usm.billing.AccountManager;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.IRuntimeComponent;
import com.ca.usm.billing.componentInitializeException;
import com.ca.usm.billing.componentUnInitializeException;
import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.scheduler.AlarmEntry;
import com.ca.usm.scheduler.AlarmListener;
import com.ca.usm.scheduler.PastDateException;
import com.ca.usm.scheduler.SimpleAlarmMgr;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * @brief  Implements the Account Management services and the Plugins for various Payment Options
 */

public class AccountManager implements IRuntimeComponent {

    /**
     * @brief Indicates AccountManager is initialized
     */
    private boolean m_bInitialized = false;

    // Plugin types...
    public static final String PT_PAYMENT_METHOD = "paymentMethod";
    /**
     * Plugin type strings are matched case-insensitively against the registry's type in
     * loadPlugins and against the caller's type in getPluginIDs.
     */
    public static final String PT_BILLING_CYCLE = "billingCycles";
    public static final String PT_INVOICE_METHOD = "invoiceMethod";
    public static final String PT_TRANSACTION = "transaction";

    // A container to store the Payment Plugin Components
    private static java.util.Properties m_paymentMethod = new java.util.Properties();
    /**
     * These maps are static, so every AccountManager instance shares them. Each value is a
     * Properties record built by loadPlugins, keyed by the plugin_id string.
     */
    private static java.util.Properties m_billingCycle = new java.util.Properties();
    private static java.util.Properties m_invoiceMethod = new java.util.Properties();
    /**
     * Unlike the other three maps, this one is keyed by the plugin's Integer uuid, which is why
     * newTransaction can look it up with an int type and getPluginIDs never lists it.
     */
    private static java.util.Properties m_transaction = new java.util.Properties();

    /**
     * Set only after a full pass of loadPlugins with no outer exception. uninitialize resets it,
     * so the next factory call reloads from the database.
     */
    private static boolean m_bPluginsLoaded = false;

    // Alarm listener to handler alarm call backs.
    private AlarmListener m_alarmListener = null;
    
    private static final Log log = LogFactory.getLog(AccountManager.class);

    public AccountManager() {
        super();
    }

    /**
     * @brief Check whether component is initialized
     */
    @Override
	public boolean isInitialized() {
        // This is true after initialize even when scheduler setup failed, because initScheduler
        // catches and logs its own exceptions.
        return m_bInitialized;
    }

    /**
     * @brief Initializes the AccountManager, including the scheduler.
     */
    @Override
	public void initialize() throws componentInitializeException {
        // The no-argument form always sets up the scheduler as well. Plugins are not loaded here;
        // they load lazily on the first factory or getPluginIDs call.
        initialize(true);
    }

    public void initialize(boolean initScheduler) throws componentInitializeException {
        log.debug("Initializing Account Manager...");
        log.debug("Initialize scheduler: " + initScheduler);

        try {
            if (initScheduler) {
                initScheduler();
            }
            // Any exception is logged and swallowed, so callers never receive
            // componentInitializeException from this method; the flag simply stays false.
            m_bInitialized = true;
            log.debug("Account manager initialized.");
        } catch (Exception ex) {
            log.error("Exception initializing AccountManager..." + ex.getMessage());
        }
    }

    /**
     * @brief Unitializes the AccountManager
     */
    @Override
	public void uninitialize() throws componentUnInitializeException {
        log.debug("unInitilizing Account Manager and its Plugins..");

        // Gathers the four shared maps so that one loop can uninitialize and empty each of them.
        Vector<Properties> pluginTypes = new Vector<Properties>();
        pluginTypes.add(m_paymentMethod);
        pluginTypes.add(m_invoiceMethod);
        pluginTypes.add(m_billingCycle);
        pluginTypes.add(m_transaction);

        for (int i = 0; i < pluginTypes.size(); i++) {
            Properties plugins = pluginTypes.get(i);
            Enumeration<?> e = plugins.elements();

            while (e.hasMoreElements()) {
                Object entry = e.nextElement();
                // Values that are not IAccountPlugin instances are skipped and receive no
                // Uninitialize call.
                if (!(entry instanceof IAccountPlugin)) {
                    continue;
                }
                IAccountPlugin pObj = (IAccountPlugin) entry;
                try {
                    // A failure here is logged per plugin, so the remaining plugins in the map
                    // still get their Uninitialize call.
                    pObj.Uninitialize();
                } catch (Exception ex) {
                    log.error("Exception occurred uninitializing plugin.", ex);
                }

            }
            // The map is cleared after its loop, whatever happened to the individual plugins.
            plugins.clear();
        }
        // Clearing the flag along with the maps makes the next factory call rebuild them from the
        // registry.
        m_bPluginsLoaded = false;
    }

    /**
     * @brief Initializes the Scheduling
     */
    public void initScheduler() {
        log.debug("Initializing Scheduler");

        try {
            ScheduleHandler schHandler = new ScheduleHandler();
            // The handler is initialized with this manager before it is registered.
            // m_alarmListener is the object updateScheduler later hands to updateAlarm, so if this
            // step throws, it keeps its earlier value, null on first use.
            schHandler.initialize(this);
            m_alarmListener = schHandler;

            // The listener is registered under the billing ID, which is the same ID
            // updateScheduler uses to find and create alarms.
            SimpleAlarmMgr.getInstance().registerListener(BillingManager.getID(), m_alarmListener);

        } catch (Exception e) {
            log.error("Exception in initScheduler error in initializing notification...", e);
        }
    }

    /**
     * @brief Loads all the Payment Components configured in the DB. 
     * 
     * Properties: plugin_id, class, display_name and uuid. Run over all types plugins
     * Note: Exception in loading one plugin should not effect other plugins.
     */
    private static synchronized void loadPlugins() {
        // Synchronized and static, so concurrent first calls from any instance perform the load
        // only once; later callers return early on the flag.
        log.trace("Entered Loading Plugins...");

        if (m_bPluginsLoaded) {
            log.trace("Loading Plugins - already loaded...");
            return; // already loaded
        }
        try {
            // Opens the registry database. It is paired with freeDB in the finally block, so it is
            // released even when loading fails.
            CommonDB.getDB();
            HashMap<String, String> pluginObject;
            Iterator<Map<String, String>> contentIt = AccountManagerPlugins.getPluginsInformation();

            while (contentIt.hasNext()) {
                // Each element maps column names to values. A ClassCastException or any other
                // failure outside the inner try is caught by the outer catch, which ends the whole
                // load and leaves the flag false.
                pluginObject = (HashMap<String, String>) contentIt.next();

                String pluginObjID = pluginObject.get("plugin_id");

                String pluginType = AccountManagerPlugins.getPluginType(pluginObjID);
                String pClass = pluginObject.get("class");
                String pDisplayName = pluginObject.get("display_name");
                Integer puuid = null;
                String struuid = pluginObject.get("uuid");
                // The uuid is optional, and a missing or empty value leaves puuid null. A value of
                // "7" becomes Integer 7, while a non-numeric value throws outside the inner try
                // and so aborts the whole load.
                if (struuid != null && struuid.length() != 0) {
                    puuid = Integer.valueOf(struuid);
                }

                if (log.isDebugEnabled()) {
                    log.debug("Loading Plugin Component: " + pClass);
                    log.debug("Plugin ID: " + pluginObjID);
                }

                //load the plugin class, if present...
                try {
                    // Only the class is loaded here. Instances are created later, one per factory
                    // call, through newInstance.
                    Class<?> cls = Class.forName(pClass);
                    //class was found.

                    Properties classProps = new Properties();
                    // These record keys are what the factory methods read back when configuring a
                    // new plugin instance.
                    classProps.put("icclassobject", cls);
                    classProps.put("icclass", pClass);
                    classProps.put("icpluginid", pluginObjID);
                    classProps.put("icplugintype", pluginType);
                    classProps.put("icdisplayname", pDisplayName);
                    if( puuid != null )
                    	classProps.put("icuuid", puuid);


                    // A type that matches none of the four constants still loads its class but is
                    // stored in no map. A null type throws here and is caught by the inner catch,
                    // so only that plugin is skipped.
                    if (pluginType.equalsIgnoreCase(PT_PAYMENT_METHOD)) {
                        m_paymentMethod.put(pluginObjID, classProps);
                    } else if (pluginType.equalsIgnoreCase(PT_BILLING_CYCLE)) {
                        m_billingCycle.put(pluginObjID, classProps);
                    } else if (pluginType.equalsIgnoreCase(PT_INVOICE_METHOD)) {
                    	m_invoiceMethod.put(pluginObjID, classProps);
                    } else if (pluginType.equalsIgnoreCase(PT_TRANSACTION)) {
                    	// Properties extends Hashtable, which rejects null keys, so a transaction
                    	// plugin without a uuid fails here and is logged by the inner catch.
                    	m_transaction.put(puuid, classProps);
                    }
                    
                    log.debug("Successfully Loaded Plugin Component: " + pClass);
                } catch (NoClassDefFoundError ncex) {
                    log.error("No class definition found for class: " + pClass);
                } catch (ClassNotFoundException cnfe) {
                    log.error("No class definition found for class: " + pClass);
                } catch (Exception ex) {
                    if (ex.getMessage() != null) {
                        log.error("Error loading plugin: " + ex.getMessage());
                    } else {
                        log.error("Error loading plugin: unknown error");
                    }
                }

            }
            // Reached only when the loop completes. If the outer catch runs instead, the flag
            // stays false and the next call retries the whole load.
            m_bPluginsLoaded = true;
        } catch (Exception exp) {
            log.error("Exception in registry: " + exp.getMessage(), exp);
        } finally {
            try {
                CommonDB.freeDB();
            } catch (Exception ex) {
                log.error("Exception releasing registry database.", ex);
            }
        }
    }

   /**
    * Returns the Plugin for the specified UUID. These UUIDs are
    * tied to transaction typeID's.
    * 
    * @param type transaction type
    * @return the transaction plugin, or null if none is registered
    */
	public static Transaction newTransaction(int type) throws InstantiationException, IllegalAccessException 
	{
		// Loads on demand. After the type mapping above, for example TY_POOL is served by the
		// TY_RATE_ITEM plugin.
		loadPlugins();

		// these transaction types are served by the plugin of type 2
		if( type == Transaction.TY_OFFERING || type == Transaction.TY_RATE_PLAN || 
    		type == Transaction.TY_ELEMENT || type == Transaction.TY_POOL )
			type = Transaction.TY_RATE_ITEM;
		
		// The int autoboxes to an Integer, matching the uuid keys stored by loadPlugins; a plugin
		// with uuid "7" is found for type 7.
		Properties props = (Properties)m_transaction.get( type );
        Class<?> cls = props == null ? null : (Class<?>)props.get("icclassobject");
        if( cls == null )
        {
    		log.error("Error: no such Payment plugin exists: " + type );
    		return null;
        }

		// Requires an accessible no-argument constructor. Instantiation exceptions propagate to
		// the caller, unlike the null returned for an unknown type.
		Transaction plugin = (Transaction) cls.newInstance();

    	plugin.setPluginID( (String)props.get("icpluginid") );
    	plugin.setPluginClass( (String)props.get("icclass") );
    	plugin.setPluginType( (String)props.get("icplugintype") );
    	plugin.setPluginDisplayName( (String)props.get("icdisplayname") );
    	
    	return plugin;
	}
	
	
    /**
     * @brief Returns the Plugin for the specified ID
     */
    public static CPaymentMethod newPaymentMethod(String pluginID) throws InstantiationException,
            IllegalAccessException {
        loadPlugins();

        Properties props = (Properties) m_paymentMethod.get(pluginID);
        Class<?> cls = props == null ? null : (Class<?>) props.get("icclassobject");
        if (cls == null) {
            log.error("Error: no such Payment plugin exists: " + pluginID);
            return null;
        }

        CPaymentMethod plugin = (CPaymentMethod) cls.newInstance();
        // Only payment methods receive setType1, and they receive the requested ID itself.
        plugin.setType1(pluginID);
        plugin.setPluginID((String) props.get("icpluginid"));
        plugin.setPluginClass((String) props.get("icclass"));
        plugin.setPluginType((String) props.get("icplugintype"));
        plugin.setPluginDisplayName((String) props.get("icdisplayname"));

        return plugin;
    }

    /**
     * @brief Returns the Invoice Plugin for the specified ID
     */
	public static CInvoiceMethod newInvoiceMethod(String pluginID) throws InstantiationException, IllegalAccessException {
        loadPlugins();

        Properties props = (Properties) m_invoiceMethod.get(pluginID);
        Class<?> cls = props == null ? null : (Class<?>) props.get("icclassobject");
        if (cls == null) {
            log.error("Error: no such Invoice plugin exists: " + pluginID);
            return null;
        }

        CInvoiceMethod plugin = (CInvoiceMethod) cls.newInstance();
        plugin.setPluginID((String) props.get("icpluginid"));
        plugin.setPluginClass((String) props.get("icclass"));
        plugin.setPluginType((String) props.get("icplugintype"));
        plugin.setPluginDisplayName((String) props.get("icdisplayname"));
        
        try {
			// Only invoice plugins are initialized by this factory, with a null argument. A
			// failure is logged, and the plugin is still returned.
			plugin.Initialize(null);
		} catch (Exception ex) {
            log.error("ACCMGR", ex);
		}
		
		return plugin;
	}

	/**
	 * Get an instance of a billing cycle plugin from the specified ID
	 */
    public static CBillingCycle newBillingCycle(String pluginID) throws InstantiationException, IllegalAccessException {
        loadPlugins();

        Properties props = (Properties) m_billingCycle.get(pluginID);
        Class<?> cls = props == null ? null : (Class<?>) props.get("icclassobject");
        if (cls == null) {
            log.error("Error: no such Billing Cycle plugin exists: " + pluginID);
            return null;
        }

        // The billing cycle plugin is returned without any Initialize call.
        CBillingCycle plugin = (CBillingCycle) cls.newInstance();
        plugin.setPluginID((String) props.get("icpluginid"));
        plugin.setPluginClass((String) props.get("icclass"));
        plugin.setPluginType((String) props.get("icplugintype"));
        plugin.setPluginDisplayName((String) props.get("icdisplayname"));

        return plugin;
    }

	/**
	 * Returns a vector of plugin ID values for the specified type... 
	 */
	public static Vector<String> getPluginIDs(String type) 
	{
		// A null type throws here. An unknown type, or PT_TRANSACTION, leaves e null, so the
		// result is an empty vector.
		loadPlugins();
		
		Enumeration<?> e = null;
		if( type.equalsIgnoreCase( PT_PAYMENT_METHOD ) ) 
		{ 
			// The order of the IDs follows the Hashtable's iteration order and is not sorted.
			e = m_paymentMethod.propertyNames(); 
		} 
		else if( type.equalsIgnoreCase( PT_BILLING_CYCLE ) ) 
		{ 
			e = m_billingCycle.propertyNames(); 
		} 
		else if( type.equalsIgnoreCase( PT_INVOICE_METHOD ) ) 
		{ 
			e = m_invoiceMethod.propertyNames(); 
		}
		
		Vector<String> pluginIDs = new Vector<String>();
		while( e != null && e.hasMoreElements() ) {
			String id = (String)e.nextElement();
			pluginIDs.add( id );
		}
		return pluginIDs;
    }


	/**
	 * 
	 * @param groupID - domainID
	 * @param billingCycle - monthly,weekly,daily
	 * @param billingCycleInterval - specifies he billingCycle interval value, every billingCycleInterval for this groupID
	 * @param billDate - billing date with time, MM/dd/yyyy HH:mm:ss
	 */
	public void updateScheduler( String groupID, String billingCycle, int billingCycleInterval, String billDate) {
		// The short overloads pass false for deleteAlarm and null for dstID, tzID and userID, so
		// the default time zone is used.
		updateScheduler(groupID, billingCycle, billingCycleInterval, billDate, false, null, null, false, null);
	}
	public void updateScheduler( String groupID, String billingCycle, int billingCycleInterval, String billDate, boolean disableAllAlarmsFirst) {
		updateScheduler(groupID, billingCycle, billingCycleInterval, billDate, disableAllAlarmsFirst, null, null, false, null);
	}
    public void updateScheduler( String groupID, String billingCycle, int billingCycleInterval, String billDate, boolean disableAllAlarmsFirst, String dstID, String tzID, boolean deleteAlarm) {
    	updateScheduler(groupID, billingCycle, billingCycleInterval, billDate, disableAllAlarmsFirst, dstID, tzID, deleteAlarm, null);
    }

    /**
     * @brief Update the schedule details
     * @param groupID: Id of the group
     * @param billingCycle: Billing cycle defined for that group. Days, weeks or months
     * @param billingCycleInterval:  interval between the bill cycles
     * @param billDate: Bill Date; null disables the group's alarms
     * @param disableAllAlarmsFirst: disable the other billing alarms before updating this one
     * @param tzID: time zone ID; the default time zone is used when null
     * @param deleteAlarm:  Delete Alarm
     */
    public void updateScheduler( String groupID, String billingCycle, int billingCycleInterval, String billDate, boolean disableAllAlarmsFirst, String dstID, String tzID, boolean deleteAlarm, String userID) {

        // The steps run in order: delete and return, or disable and return when billDate is null,
        // then optionally disable the others, and finally compute the alarm fields and update.
        log.trace("In updateScheduler; groupID:"+groupID + " billingCycle:"+ billingCycle + " billDate:" + billDate);

        // The default is replaced by BillingManager.getID at once; if that call throws, the outer
        // catch ends the method.
        String billID = "Billing";

        try {
            billID = BillingManager.getID();
            SimpleAlarmMgr alarmMgr = SimpleAlarmMgr.getInstance();

            // These fields stay -1 unless the cycle sets them. For Daily, day of month, month and
            // weekday all stay -1, so only hour and minute fix when the alarm fires.
            int dayOfMonth = -1;
            int month = -1;
            int dayOfWeek = -1;
            int year = -1; //All year
            String type = "*"; //All types
            
            if (deleteAlarm) {
                //Delete the Alarm for this group
                log.debug("Deleting Alarm");
                AlarmEntry alarmFound = alarmMgr.find(type, billID, groupID);
                
                if( alarmFound == null ) {
                	log.info("Alarm not found, can't delete Alarm");
                }
                
                // The entry is found again after each removal, and the loop ends only when find
                // returns null, so a group with several alarms has them all removed.
                while(alarmFound != null) {
                    alarmMgr.removeAlarm(alarmFound, true, true);
                    alarmFound  = alarmMgr.find(type, billID, groupID);
                }
                return;
            }

            if( billDate == null ) {
                //Just disable the alarm(s).
				log.info("BillDate is empty, disabling Alarm");
                AlarmEntry alarmFound  = alarmMgr.find(type, billID, groupID);
                if( alarmFound == null) {
                	log.info("Alarm not found, can't disabling Alarm");
                }
                // As with deletion, the loop repeats until find returns null for this group and
                // billing ID.
                while(alarmFound != null) {
                    alarmMgr.disableAlarm(alarmFound, true);
                    alarmFound  = alarmMgr.find(type, billID, groupID);
                }
                return;
            }

            if (disableAllAlarmsFirst) {
                // disable all the alarms for the bill.
                log.debug("Clearing all alarms. except the one that is being updated");

                // If the group has no alarm, alarmFound is null and no entry equals it, so every
                // billing alarm gets disabled.
                AlarmEntry alarmFound = alarmMgr.find(type, billID, groupID);
            	Vector<AlarmEntry> alarmEntries = alarmMgr.getAlarms(billID);
                for( int i = 0; i < alarmEntries.size(); i++ ) {
                    AlarmEntry alarm1 = alarmEntries.elementAt(i);
                    if (!alarm1.equals(alarmFound)) {
                        alarmMgr.disableAlarm(alarm1, true);
                    }
                }
            }

            TimeZone tz = null;

            if (tzID  == null) {
                tz = TimeZone.getDefault();
            } else {
                // tzID is also passed unchanged to updateAlarm, while tz is used only to parse
                // billDate.
                tz = CADate.getTimeZone(tzID);
            }
            // A billDate that does not match the pattern throws, and the outer catch logs it along
            // with the group ID.
            CADate schDT = new CADate(billDate, "MM/dd/yyyy HH:mm:ss", tz);
            
            // Seconds and milliseconds are truncated, so a bill time of 09:30:45 schedules at
            // 09:30:00.
            schDT.set(Calendar.SECOND,0);
            schDT.set(Calendar.MILLISECOND,0);

            // A null billingCycle throws here and is logged by the outer catch.
            if (billingCycle.equalsIgnoreCase("Daily")) {
                //Run the scheduler every day
                dayOfMonth = -1;
                month = -1;
            } else if (billingCycle.equalsIgnoreCase("Monthly")) {
                // For Monthly, a bill date on the 15th gives dayOfMonth 15 with month still -1, so
                // the alarm is due every month.
                dayOfMonth = schDT.get(Calendar.DAY_OF_MONTH);
            }  else if (billingCycle.equalsIgnoreCase("Weekly")) {
                // For Weekly, Calendar numbers the days from SUNDAY as 1 through SATURDAY as 7.
                dayOfWeek = schDT.get(Calendar.DAY_OF_WEEK);
            }  else {
                // An unknown cycle keeps the Daily field values, but the original billingCycle
                // string is still passed to updateAlarm.
                log.info("Error: Invalid billing_cycle:" + billingCycle + " assuming billing_cycle to be Daily");
            }

            int min = schDT.get(Calendar.MINUTE);
            // HOUR_OF_DAY gives 0 to 23 in the bill date's time zone.
            int hour = schDT.get(Calendar.HOUR_OF_DAY);
	        
	        try {
                Calendar c = schDT.getCalendar();
                // The start is copied into a GregorianCalendar in the same zone, so the alarm
                // starts at the parsed instant.
                GregorianCalendar startBillDate = new GregorianCalendar(c.getTimeZone());
                startBillDate.setTime(c.getTime());

                GregorianCalendar endBillDate = null;	        	

                // The interval, the billing ID and the listener registered in initScheduler are
                // all passed along with the computed fields.
                SimpleAlarmMgr.getInstance().updateAlarm(startBillDate,endBillDate,min,hour,dayOfMonth,month,dayOfWeek,year,billingCycleInterval,billingCycle,groupID,"","","","",dstID,tzID,billID,m_alarmListener,true,true,userID);
            }  catch (PastDateException ex) {
                // A PastDateException is logged, and the method still finishes normally with its
                // final debug line.
                log.error("ACCMGR", ex);
            }
        } catch(Exception e) {
            log.error("Error in updateScheduler:" + groupID,e);
        }
        log.debug("Done updateScheduler");
    }

	/**
	 * 
	 * @param oldAccountLabel
	 * @param newAcountLabel
	 * @return integer indicating success or failure of the DB update operation
	 */
	public static int renameAccount(String oldAccountLabel, String newAcountLabel) 
	{
        if (log.isTraceEnabled()) {
            log.trace("In renameAccounts ");
            log.trace("Old account label: " + oldAccountLabel);
            log.trace("New account label: " + newAcountLabel);
        }
		
		// Returns 1 only after all six updates and the commit succeed. Any exception rolls back
		// and leaves 0.
		int result = 0;
		IDataSource db = null;
		
		try {
			db = BillingManager.getBillingDB("");
			
            // Both labels are quoted after escaping. A null label turns into the quoted text null
            // through string concatenation.
            String oldLabel = "'"+escapeSql(oldAccountLabel)+"'";
			String newLabel = "'"+escapeSql(newAcountLabel)+"'";

			
            log.trace("Updating billing_account.");
			StringBuffer sql = new StringBuffer();
			sql.append("update ").append("usm_billing_account");
			sql.append(" set account_label=").append(newLabel);
			sql.append(" where account_label=").append(oldLabel);
			db.executeUpdate(sql.toString());


            log.trace("Updating statements.");
			// Statement labels have the form account:statement_id, so renaming A to B turns A:42
			// into B:42. The concat and char form is used for any database type other than Oracle
			// and SQL Server.
			String statementNewLabel = "concat( concat( "+newLabel+", ':' ), char( statement_id ) )";
			
			switch( db.getType() ) {
				case IDataSource.DB_Oracle:
					// Oracle converts the number with to_char.
					statementNewLabel = "concat( concat( "+newLabel+", ':' ), to_char( statement_id ) )";
					break;
					
				case IDataSource.DB_SQLServer:
					// SQL Server joins strings with + and converts with CAST.
					statementNewLabel = newLabel + " + ':' + CAST( statement_id as char )";
					break;
			}
			
			sql = new StringBuffer();
			sql.append("update ").append("usm_statement");
			sql.append(" set statement_label=").append(statementNewLabel);
			// The LIKE prefix matches every statement label of the old account.
			sql.append(" where statement_label like '").append(escapeSql(oldAccountLabel)).append(":%'");
			db.executeUpdate(sql.toString());

            log.trace("Updating adjustments.");			
			sql = new StringBuffer();
			sql.append("update ").append("usm_adjustment");
			sql.append(" set account_label=").append(newLabel);
			sql.append(" where account_label=").append(oldLabel);
			db.executeUpdate(sql.toString());


            log.trace("Updating subscription_detail.");			
			sql = new StringBuffer();
			sql.append("update ").append("usm_subscription_detail");
			sql.append(" set account_label=").append(newLabel);
			sql.append(" where account_label=").append(oldLabel);
			db.executeUpdate(sql.toString());

            log.trace("Updating subscription_mgmt.");			
			sql = new StringBuffer();
			sql.append("update ").append("usm_subscription_mgmt");
			sql.append(" set label=").append(newLabel);
			sql.append(" where label=").append(oldLabel);
			db.executeUpdate(sql.toString());
			
			log.trace("Updating notes.");
			sql = new StringBuffer();
			sql.append("update ").append("usm_note");
			sql.append(" set account_label=").append(newLabel);
			sql.append(" where account_label=").append(oldLabel);
			db.executeUpdate(sql.toString());
			
			// One commit covers all six updates, so the tables change together or not at all.
			db.commit();
			result = 1;
		}
		catch( Exception ex ) {
			log.error("Exception occured in renaming accounts." + ex.getMessage(),ex);
			
			if( db != null )
				db.rollback();
		}
		
		return result;
	}

	/**
	 * Doubles single quotes so the value can be placed inside an SQL string literal.
	 */
	private static String escapeSql(String value)
	{
		// For example, it's becomes it''s. A null input returns null.
		return value == null ? null : value.replace("'", "''");
	}
	

    /**
     * 
     * @param domainid
     * @return the tenant names of the domain hierarchy, separated by /
     * @throws Exception
     */
	public static String getDomainPathNames(String domainid) throws Exception
	{
        // Each tenant's name is prepended while walking up the parents. A chain of C to B to A,
        // where A is its own parent, gives A/B/C, and a null or empty domainid gives an empty
        // string.
        StringBuffer path = new StringBuffer();
        Tenant tenant = null;

        while(domainid != null && domainid.length() != 0)
        {
            tenant = TenantHelper.getTenant(domainid);

            if( path.length() != 0 )
            	path.insert(0,"/");
            
            path.insert(0,tenant.getTenantName());
            String pdomainid = tenant.getParentTenantID();  
            
            // The walk also stops when the parent ID is empty, through the loop condition.
            if( pdomainid.equals(domainid) )
            {
            	//a tenant that is its own parent ends the walk
            	domainid = null;
            }
            else
            {
            	domainid = pdomainid;
            }
        }

		return path.toString();
	}

    /**
     * 
     * @param domainid
     * @return the tenant IDs of the domain hierarchy, separated by /
     * @throws Exception
     */
	public static String getDomainPath(String domainid) throws Exception
	{
        // The walk is the same as in getDomainPathNames, but it joins tenant IDs instead of names,
        // root first.
        StringBuffer path = new StringBuffer();
        Tenant tenant = null;

        while(domainid != null && domainid.length() != 0)
        {
            tenant = TenantHelper.getTenant(domainid);

            if( path.length() != 0 )
            	path.insert(0,"/");
            
            path.insert(0,tenant.getTenantID());
            String pdomainid = tenant.getParentTenantID();  
            
            if( pdomainid.equals(domainid) )
            {
            	//a tenant that is its own parent ends the walk
            	domainid = null;
            }
            else
            {
            	domainid = pdomainid;
            }

        }

		return path.toString();
	}

}
