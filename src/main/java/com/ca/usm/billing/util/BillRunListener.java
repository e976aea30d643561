/*
 * Runs a polling loop that takes billing work items from the queue for this host and runs each one
 * as a separate Java process, then records how it ended. main loads lifecycle listeners from a
 * properties resource, starts them once, and then repeatedly asks QueueItem for the next item of
 * three types. process picks a command builder by the item's type, launches the child with exec,
 * drains its error and output streams on two threads that use this class as a Runnable, waits for
 * the exit code, saves the item as ok or error and posts an event. exit sets a static flag shared
 * with the loop, destroys the running child and interrupts the loop thread.
 */
package com.ca.usm.billing.util;

import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.events.EventManager;
import com.ca.usm.events.EventObject;
import com.ca.usm.util.DateTime;
import com.ca.usm.util.QueueItem;
import com.ca.usm.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BillRunListener implements Runnable
{
    /**
     * This log object helps in capturing information from the class
     */
    private static final Log log = LogFactory.getLog(BillRunListener.class);

    /**
     * Starts empty, so contextInitialized starts nothing when bindListeners finds no listeners
     * property.
     */
    private static AccountingLifecycleListener[] listeners = {};
    /**
     * Guards contextInitialized so each listener's applicationStarted runs at most once per JVM.
     */
    private static boolean initialized = false;
    
    /**
     * Only this field is per instance: the child stream that one draining thread reads; the static
     * fields are shared by the main loop and exit.
     */
    InputStream                   m_procStream = null;
	static Thread                 m_thread = null;
	static boolean                m_killed = false;
	static Process                m_proc = null;
	/**
	 * Pauses in milliseconds: m_sleep1 after an item is processed, m_sleep2 when nothing is due or
	 * a step failed.
	 */
	static long                   m_sleep1 = 10000L;
	static long                   m_sleep2 = 30000L;
	/**
	 * Given without a directory, so exec finds the launcher through the system search path.
	 */
	static String                 m_java = "java";    //$NON-NLS-1$
    
    BillRunListener(InputStream is) 
    {
	    m_procStream = is;
    }
    
	/**
	 * Sleeps in one-second steps so that a kill signal ends the wait early.
	 */
	private static void sleep( long nWait )
	{
		try
		{
			// Example: nWait 10500 gives nSec 10 and a remainder of 500; up to ten one-second
			// steps run, stopping early once m_killed is set, then the 500 ms remainder is always
			// slept.
			long nSec = nWait / 1000;
			nWait -= (nSec * 1000);
			for ( long n = 0; n < nSec && !m_killed; n++ )
				Thread.sleep(1000);
			Thread.sleep(nWait);
		}
		catch (Throwable ignore)
		{
			log.error("Sleep interrupted");
		}
	}

    public static void main(String[] argv)
    {
	    try
	    {
			bindListeners();
			contextInitialized();
	    	
    		log.info("BillRunListener starts");
		    // Kept so exit can interrupt this thread out of a sleep.
		    m_thread = Thread.currentThread();	    
		    String owner = Util.getHostName();
		    // Items this host left with status 2 are handed to updateQueueItemStatus with the
		    // codes 2 and 1 before polling begins.
		    boolean requiresUpdate = QueueItem.checkQueueItemsByOwner(owner, 2);		    
		    if (requiresUpdate) 
		    	QueueItem.updateQueueItemStatus(owner, 2, 1);
		    
		    Vector qTypes = new Vector();
		    qTypes.addElement( "ICANBILL_INVOICING");
			qTypes.addElement( "ICANBILL_RATING");
		    qTypes.addElement( "EXPORT");
		    
	        while( !m_killed )
			{
				QueueItem obj = null;

				try
				{
					// get next work item

					obj = QueueItem.getNext( qTypes, owner, CADate.getGMT());
					// A null item means nothing is due, so the loop waits the longer pause.
					if (obj == null)
					{
						sleep( m_sleep2 );
					}
					else
					{
						process( obj );
						sleep( m_sleep1 );
					}
				}
				catch (Exception ex)
				{
					// Any failure in fetching or processing is logged and followed by the long
					// pause, so the loop keeps running until killed.
					log.error("BILLRUN0000", ex);
					sleep( m_sleep2 );
				}
			}
	    }
	    catch (Exception ex)
	    {
			log.error("BILLRUN000", ex);
	    }

		log.info( "BillRunListener exits");
	}

	private static void process( QueueItem obj )
		throws Exception
	{
		boolean err = false;
		String processType = obj.getType();
		
		try
		{
			Vector cmd = null;

			if ( processType.equalsIgnoreCase( "ICANBILL_INVOICING"))
			{
				cmd = getStatementEngineCmd( obj );
			}
			else if ( processType.equalsIgnoreCase( "ICANBILL_RATING"))
			{
				cmd = getRatingEngineCmd( obj );
			}
			else if ( processType.equalsIgnoreCase( "EXPORT"))
			{
				cmd = getExportCmd( obj );
			}

			// An unknown type or a builder that failed returns here, before the queue item is
			// saved or the event is posted.
			if ( cmd == null || cmd.size() == 0 )
				return;

			StringBuffer buf = new StringBuffer();
			Iterator i = cmd.iterator();
			buf.append( i.next());
			while ( i.hasNext() )
			{
				buf.append(" ").append( i.next());
			}
			if ( log.isDebugEnabled())
			{
				log.debug("Launching 2nd process...");
				log.debug("Ready to begin process...");
				log.debug(buf.toString());
			}

			// Passing an array to exec keeps each element one argument, so values with spaces,
			// such as export criteria, are not split.
			String[] arg = new String[ cmd.size()];
			cmd.toArray( arg);
			m_proc = Runtime.getRuntime().exec( arg);

			// Both pipes are drained at once; a child that fills an undrained pipe can block, and
			// waitFor would then never return.
			Thread th = new Thread( new BillRunListener( m_proc.getErrorStream()) );
			th.start();

			th = new Thread( new BillRunListener( m_proc.getInputStream()) );
			th.start();

			int n = m_proc.waitFor();

			log.debug("");
			log.debug("Exit code " + n);
			// Cleared so that a later exit does not try to destroy a process that has already
			// ended.
			m_proc = null;
			// A nonzero exit code marks the item as failed, as does any exception from exec or
			// waitFor above.
			err = (n != 0);
		}
		catch (Exception ex)
		{
			log.error("BILLRUN000", ex);
			err = true;
		}

		CommonDB db = null;
		try
		{
			log.debug("Updating queue item");
			// getDB is paired with freeDB in the finally block, so the connection is released even
			// when saving fails.
			db = CommonDB.getDB();
			if ( err )
				obj.processedError( null );
			else
				obj.processedOk( null );
			db.save(obj);
			db.commit();
		}
		catch( Exception ex)
		{
			log.error("BILLRUN000", ex);			
			if (db != null)
				db.rollback();
		}
		finally
		{
			CommonDB.freeDB();
		}
		
		try
		{
			EventManager evtMgr = EventManager.getEventManager();
			
			if (evtMgr != null)
			{
				// Any failure in posting the event is caught below and logged only at debug level,
				// so it never stops the loop.
				String domainID = TenantHelper.getServiceProviderID();
				String userID = "SYSTEM" + "@" + domainID;
				String description = "Billing Service Complete for: " + processType;
				log.debug(description);
				
				EventObject evtObj = new EventObject(userID, domainID, 
						"LOGICAL", processType, processType, "OBJECT_CHANGED", 
						"LOGICAL", description, String.valueOf(obj.getQueueItemID()));
				evtMgr.postEvent(evtObj);
			}
		}
		catch (Throwable th)
		{
			String msg = th.getMessage();
			if (msg == null)
				msg = "Post events failed";
			log.debug(msg);
		}
	}

	private static Vector getStatementEngineCmd( QueueItem obj)
	{
		log.trace("Executing statement engine");

		String billStart = null;
        String billGroup = null;
        String billCycle = null;

		try
		{
		    billGroup = obj.getGroupID();
		    billCycle = obj.getData1();
		    // data2 holds the bill start as milliseconds since the epoch; a missing or non-numeric
		    // value makes this builder return null, so the item is skipped.
		    long millisec = Long.parseLong( obj.getData2() );
		    GregorianCalendar cal = new GregorianCalendar();
		    cal.setTime( new Date(millisec));
		    billStart = DateTime.calendarToString( cal, "yyyy/MM/dd HH:mm:ss" );		    
		}
		catch (Exception ex)
		{
			log.error("BILLRUN000", ex);
			return null;
		}

		// Callers append their -D options and then the main class; the class name must follow
		// every JVM option, since the launcher passes anything after it to the program.
		Vector cmd =  getCommonJavaCmd();
		cmd.addElement( "-Dican.bill.start=" + billStart );
		cmd.addElement( "-Dican.bill.cycle=" + billCycle );
		cmd.addElement( "-Dican.bill.group=" + billGroup );
		cmd.addElement( "com.ca.usm.billing.StatementEngine.StatementEngine");

		return cmd;
	}
	
	private static Vector getRatingEngineCmd( QueueItem obj)
	{
		log.trace("Executing rating engine");
		String billGroup = null;
		String billOldGroup = null;
		String metricTable = null;
		String metricID = null;
		
		try
		{
		    billGroup = obj.getGroupID();
		    billOldGroup = obj.getData3();
		    metricTable = obj.getData1();
		    metricID = obj.getData2();
		}
		catch (Exception ex)
		{
			log.error("BILLRUN000", ex);
			return null;
		}

		Vector cmd =  getCommonJavaCmd();
		cmd.addElement( "-Dican.bill.group=" + billGroup );
		// String concatenation turns a null field into the literal text "null" in the option.
		cmd.addElement( "-Dican.bill.oldgroup=" + billOldGroup );
		cmd.addElement( "-Dican.bill.metric_table=" + metricTable );
		cmd.addElement( "-Dican.bill.metric_id=" + metricID );
		cmd.addElement( "com.ca.usm.billing.StatementEngine.RatingEngine");

		return cmd;
	}
	
	private static Vector getExportCmd( QueueItem obj ) 
	{
		log.trace("Executing rating engine");
		String ixID = null;
		String criteria = null;
		String fieldOrder = null;
		
		try
		{
			ixID = obj.getGroupID();
			criteria = obj.getData1();
			fieldOrder = obj.getData2();
		}
		catch (Exception ex)
		{
			log.error("BILLRUN000", ex);
			return null;
		}
		
		Vector cmd =  getCommonJavaCmd();
		cmd.addElement( "-Dican.ix.id=" + ixID );
		cmd.addElement( "-Dican.ix.criteria=" + criteria );
		cmd.addElement( "-Dican.ix.field_order=" + fieldOrder );
		cmd.addElement( "com.ca.usm.ix.ix");
		// Words after the main class reach the child program as its arguments.
		cmd.addElement( "export");
		
		return cmd;
	}

	/**
	 * Builds the shared prefix: launcher, class path, fixed encoding and logging options, every
	 * system property whose key contains ".home" (for example usm.home becomes
	 * -Dusm.home=<value>), and fixed heap and metaspace sizes.
	 */
	private static Vector getCommonJavaCmd()
	{
		Properties prop = System.getProperties();
		String usmHome = System.getProperty( "usm.home");
		Vector cmd =  new Vector();

		cmd.addElement( m_java );
		cmd.addElement( "-cp");
		cmd.addElement( getClassPath() );
		cmd.addElement( "-Dfile.encoding=UTF-8");
		cmd.addElement( "-Dlog4j.configuration=file://" + usmHome + "/accounting/conf/log4j_invengine.xml");
		cmd.addElement( "-Dlog4j.configuratorClass=com.ca.util.Log4jConfigurator");
		cmd.addElement( "-Dorg.owasp.esapi.resources=" + usmHome + "/view/conf");

		Iterator ki = prop.keySet().iterator();
		Iterator vi = prop.values().iterator();
		while( ki.hasNext() )
		{
			String field = (String) ki.next();
			Object value = vi.next();
			if ( field.indexOf(".home") > -1 )
				cmd.addElement( "-D" + field + "=" + value );
		}

		cmd.addElement( "-Xmx512m");
		cmd.addElement( "-Xms128m");
        cmd.addElement("-XX:MetaspaceSize=128m");

        log.info("JAVA COMMAND For Invoice Generation = "+cmd);
		return cmd;
	}

	/**
	 * The class path of the running program: the URLs of the loader of this class when a host
	 * (such as the exec plugin or the web container) loaded it, else java.class.path.
	 */
	private static String getClassPath()
	{
		ClassLoader loader = BillRunListener.class.getClassLoader();
		if (!(loader instanceof URLClassLoader))
			return System.getProperty("java.class.path");
		StringBuffer cp = new StringBuffer();
		for (URL url : ((URLClassLoader) loader).getURLs())
		{
			if (cp.length() > 0)
				cp.append(File.pathSeparator);
			try
			{
				// toURI decodes escaped characters such as %20 in the URL; when that fails the raw
				// URL path is used instead.
				cp.append(new File(url.toURI()).getPath());
			}
			catch (Exception ex)
			{
				cp.append(new File(url.getPath()).getPath());
			}
		}
		return cp.toString();
	}

    /**
     * Appends to icanbill.log under the logs folder of usm.home and sends both standard output and
     * standard error there; on failure the trace goes to the current output.
     */
    public static void enableLogFile()
    {
	    try
	    {
            String logfile = System.getProperty( "usm.home" );

		    logfile += File.separator;
		    logfile += "logs";
		    logfile += File.separator;
		    logfile += "icanbill.log";

            FileOutputStream  fos = new FileOutputStream(logfile, true);
            System.setOut(new PrintStream(fos));
            System.setErr(System.out);
	    }
	    catch (Exception ex)
	    {
		    ex.printStackTrace(System.out);
	    }
    }
    
	/**
	 * Setting m_killed ends the main loop, destroy makes a pending waitFor return, and interrupt
	 * wakes a sleeping loop thread.
	 */
	public static void exit( String argv[] )
	{
		log.trace("Kill signal received...");
		m_killed = true;
		if ( m_proc != null )
			m_proc.destroy();
		if (m_thread != null)
			m_thread.interrupt();
	}
	
	/**
	 * Reads lines until the child closes the stream and logs each at debug level; read errors end
	 * the thread silently.
	 */
	public void run() 
	{
		try
		{
		    InputStreamReader isr = new InputStreamReader(m_procStream);
		    BufferedReader reader = new BufferedReader( isr);
		    String line;
				
			while ((line = reader.readLine()) != null) 
			{
		    	log.debug( line);
		    }
		    
		} 
		catch(Throwable e) 
		{
		}

	}

	/**
	 * The listeners property holds class names separated by commas, used as written without
	 * trimming. The array has one slot per name, filled in order only for classes that load and
	 * implement AccountingLifecycleListener, so failed names leave null slots at the end.
	 */
	public static void bindListeners() 
	{
		Properties listenerProps = new Properties();

		try (InputStream in = BillRunListener.class
				.getResourceAsStream("acc.listeners.properties"))
		{
			if (in != null)
				listenerProps.load(in);
		} 
		catch (IOException e) 
		{
			log.error("Exception loading app.listeners.properties", e);
		}

		String classes = listenerProps.getProperty("listeners");
		if (classes != null && classes.trim().length() > 0) 
		{

			String[] listenerClasses = classes.split(",");
			listeners = new AccountingLifecycleListener[listenerClasses.length];
			int i = 0;
			for (String clazz : listenerClasses) 
			{
				try 
				{
					Class<?> listener = Class.forName(clazz);
					Object o = listener.newInstance();
					if (o instanceof AccountingLifecycleListener) 
					{
						listeners[i++] = (AccountingLifecycleListener) o;
					} 
					else 
					{
						log.warn("Not a lifecycle listener: " + clazz);
					}
				} 
				catch (Exception e) 
				{
					log.error("Exception creating listener: " + clazz, e);
				}
			}
		}
	}
	
	public static void contextInitialized()
	{
		log.info("Initialing application Lifecycle listeners");
		// Null slots left by bindListeners are skipped below.
		if (!initialized) {
			for (AccountingLifecycleListener listener : listeners) {
				// slots of listeners that could not be created stay empty
				if (listener == null)
					continue;
				log.trace("Starting App listener: " + listener.getClass());
				listener.applicationStarted();
			}
			initialized = true;
		}

	}

}
