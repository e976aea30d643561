package com.ca.usm.billing.util;

import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Jasmine;

/**
 * Reads and updates rows of usm_configuration identified by domain, group_name and name. It can be
 * run from the command line; get writes what it finds to billConfigUtil.txt under usm.home.
 */
public class BillConfigUtil
{	
	/**
	 * Commons log object
	 */
	private static final Log log = LogFactory.getLog(BillConfigUtil.class);
	/**
	 * Static variable representing a get operation
	 */
	public static final String GET = "get";
	/**
	 * Static variable representing a set operation
	 */
	public static final String SET = "set";
	/**
	 *  Return code for success
	 */
	public static final int RC_SUCCESS = 0;
	/**
	 *  Return code for failure
	 */
	public static final int RC_FAILED = 1;

	
	/**
	 *  Instance of the  <code>IDataSource</code> used for DB transaction
	 */
	private IDataSource m_db;
	/**
	 *  The fileName
	 */	
	private String m_fileName = null;
	
	/** 
	 * Constructs an instance of the BillConfigUtil class with a given database
	 * @param db - the <code>IDataSource</code> instance for Database transactions
	 */
	public BillConfigUtil(IDataSource db)
	{
		m_db = db;
		String usmHome = System.getProperty("usm.home");
		// Without usm.home the file name stays null, so writing the result file fails and returns
		// RC_FAILED.
		if (!Util.isEmpty(usmHome))
		{
			m_fileName = usmHome + File.separator + "billConfigUtil.txt";
		}
	}

	/**
	 *  Sets the value of the given list of properties for a profile
	 *	@param domain - the service provider or tenant name
	 *	@param group - the profile name
	 *	@param props - the list of properties with the values to set
	 *	@return RC_SUCCESS = 0  if successful, RC_FAILED = 1 if execution failed
	 */
	public int set( String domain, String group, Vector<?> props)
	{
		log.debug("Number of Properties to set: " + props.size());
		int rc = RC_SUCCESS;

		// Each property is committed on its own. The loop stops at the first failure, and changes
		// made before it stay. An empty list returns RC_SUCCESS.
		for (int i = 0; i < props.size(); i++)
		{
			String prop = (String) props.elementAt(i);
			rc = set( domain, group, prop);
			if (rc == RC_FAILED)
				break;
		}
		return rc;
	}

	/**
	 *  Sets the configuration value of the given property for a profile
	 *	@param domain - the service provider or tenant name
	 *	@param group - the profile name
	 *	@param prop - the property to set
	 *  @return RC_SUCCESS if success or RC_FAILED if failed
	 */
	public int set( String domain, String group, String prop)
	{
		log.debug("Setting property: " + prop);
		String propName = null;
		String propValue = null;
		try
		{
			// Splits at the first =, so a value may itself contain =: "a=b=c" gives name a and
			// value b=c. Without =, indexOf returns -1, substring throws and RC_FAILED is
			// returned.
			int i = prop.indexOf("=");
			propName = prop.substring(0, i);
			propValue = prop.substring( i+1);
		}
		catch ( Exception ex)
		{
			log.error("Could not parse property value: " + prop, ex);
			return RC_FAILED;
		}

		if ( propValue == null)
			propValue = "";
		return set( domain, group, propName, propValue);
	}

	/**
	 *  Sets the configuration value of the given property for a profile
	 *	@param domain - the service provider or tenant name
	 *	@param group - the profile name
	 *	@param propName - the property name
	 *	@param propValue - the property value
	 *  @return RC_SUCCESS if success or RC_FAILED if failed
	 */
	public int set( String domain, String group, String propName, String propValue)
	{
		int rc = RC_SUCCESS;
		try
		{
			StringBuffer sql = new StringBuffer();
			sql.append("select * from ").append("usm_configuration");
			sql.append(" where domain = ? and group_name = ? and name = ?");
			// Only existing rows are changed; an unknown combination returns RC_FAILED and nothing
			// is inserted.
			Iterator<?> iter = m_db.executeQuery(sql.toString(), Arrays.asList(new Object[] {domain, group, propName}));
			if ( iter.hasNext() == false)
			{
				log.debug("No such configuration to set: " + domain + "," + group + "," + propName);
				m_db.commit();
				return RC_FAILED;
			}
			// The existence check and the update are committed separately, not in one transaction.
			m_db.commit();

			sql.setLength(0);
			sql.append("update ").append("usm_configuration");
			sql.append(" set value = ? where domain = ? and group_name = ? and name = ?");
			m_db.executeUpdate(sql.toString(), Arrays.asList(new Object[] {propValue, domain, group, propName}));
			m_db.commit();
		}
		catch (Exception ex)
		{
			log.error("Failed setting configuration.", ex);
			if (m_db != null)
				m_db.rollback();
			rc = RC_FAILED;
		}

		return rc;
	}

	/**
	 *  Gets the configuration value of the given property for a profile
	 *	@param domain - the service provider or tenant name
	 *	@param group - the profile name
	 *	@param props - the list of property name(s)
	 *  @return RC_SUCCESS if success or RC_FAILED if failed
	 */
	public int get( String domain, String group, Vector<?> props)
	{
		// Values are written to the result file, not returned; names with no row are simply absent
		// from it.
		int rc = RC_SUCCESS;
		LinkedList<Object> subs = new LinkedList<Object>();
		StringBuffer sql = new StringBuffer();

		// One placeholder per name, e.g. three names give ?,?,?.
		for (int i = 0; i < props.size(); i++)
		{
			String propName = (String) props.elementAt( i);
			if ( i != 0)
				sql.append(",");
			sql.append("?");
			subs.add(propName);
		}
		String in = sql.toString();
		Properties p = new Properties();
		try
		{
			// With no names no query runs, yet an empty file is still written.
			if ( props.size() != 0)
			{
				// Domain and group go in front because their placeholders come before the IN list;
				// subs must follow the SQL order.
				subs.addFirst(group);
				subs.addFirst(domain);
				sql.setLength(0);
				sql.append("select name, value from ").append("usm_configuration");
				sql.append(" where domain = ? and group_name = ? and name in (");
				sql.append(in).append(")");
				Iterator<?> iter = m_db.executeQuery(sql.toString(), subs);	

				while (iter.hasNext())
				{
					DBObject obj = (DBObject) iter.next();
					String propName = obj.getString("name");
					String propValue = obj.getString("value");
					p.put( propName, propValue);
				}
				m_db.commit();
			}
		}
		catch (Exception ex)
		{
			log.error("Failed getting configurations.", ex);
			if (m_db != null)
				m_db.rollback();
			rc = RC_FAILED;
		}
		// Runs even after a failure, writing what was read so far. Its own result does not change
		// rc.
		writeToFile( p);
		return rc;
	}

	/**
	 * Overwrites the whole file in Properties format under the header Billing.
	 */
	public int writeToFile( Properties prop )
	{
		int rc = RC_SUCCESS; 
		try
		{
			FileOutputStream fout = new FileOutputStream(m_fileName);
			prop.store( fout, "Billing");
			fout.close();
		}
		catch (Exception ex)
		{
			log.error("Failed writing configuration to file.", ex);
			rc = RC_FAILED; 
		}
		return rc;
	}
	
	/**
	 *  Prints the syntax on how to use this class
	 */
	private static void printSyntax()
	{
		// Usage text goes only to the debug log, so it appears only when debug logging is on.
		if ( log.isDebugEnabled() == false)
			return;
		
        log.debug("Syntax: BillConfigUtil -mMODE -dDOMAIN -gGROUP -pPROP"); 
        log.debug("");
        log.debug("MODE = set|get");
        log.debug("DOMAIN = the name of the SP or ST to get or set the configuration for.");
        log.debug("GROUP = the name of the configuration group.");
        log.debug("PROP = if MODE = get, then just the name of the configuration property. ");
        log.debug("\t if MODE = set, then the property name and value separated by the = symbol");
        log.debug("");
        log.debug("Examples: ");
        log.debug("BillConfigUtil -mset -dprovider.example -gbillingprofile -pautomatic_invoicing=1");
        log.debug("BillConfigUtil -mget -dprovider.example -gbillingprofile -pautomatic_invoicing");
        log.debug("");
	}

	/**
	 * Values follow their flag directly, as in -gbillingprofile. The process exits with 0 on
	 * success and 1 on bad arguments or any failure.
	 */
	public static void main(String[] argv)
	{
		String mode = null;
		String domain = null;
		String group = null;
		Vector<String> props = new Vector<String>();

		for (int i = 0; i < argv.length; i++)
		{
			String arg = argv[i];
			if ( arg.startsWith("-m"))
			{
				mode = arg.substring(2);
			}
			else if ( arg.startsWith("-d"))
			{
				domain = arg.substring(2);
			}
			else if ( arg.startsWith("-g"))
			{
				group = arg.substring(2);
			}
			else if ( arg.startsWith("-p"))
			{
				// -p may list several properties separated by commas and may be repeated, so a
				// value cannot hold a comma.
				StringTokenizer st = new StringTokenizer( arg.substring(2), ",");
				while ( st.hasMoreTokens() )
				{
					String propStr = st.nextToken();
					props.addElement( propStr);
				}
			}
			else if ( arg.startsWith("-h"))
			{
				printSyntax();
				System.exit(0);
			}
			else
			{
				printSyntax();
				System.exit(1);
			}
		}

		// All four options are required.
		if ( mode == null || domain== null || group == null || props.size() == 0)
		{
			printSyntax();
			System.exit(1);
		}

		log.debug("mode: " + mode);
		log.debug("domain: " + domain);
		log.debug("group: " + group);

        IDataSource db = null;
		try
		{
        	Jasmine.connect();
        	db = new com.ca.usm.datasource.CaDBCPDataSource();
        	db.connect( "billingdb", domain);
		}
		catch( Exception ex)
		{
			log.error("Exception occured connecting to data source or setting up logging.");
			ex.printStackTrace();
			if (db != null)
				db.rollback();
			System.exit(1);
		}

		int rc = BillConfigUtil.RC_FAILED;
		BillConfigUtil bcu = new BillConfigUtil( db);

		// The mode is matched case-insensitively.
		if ( mode.equalsIgnoreCase("get") == true)
		{
			rc = bcu.get( domain, group, props); 
		}
		else if ( mode.equalsIgnoreCase("set") == true)
		{
			rc = bcu.set( domain, group, props); 
		}
		else
		{
			printSyntax();
			rc = BillConfigUtil.RC_FAILED;
		}

		db.disconnect();
		log.debug( "Return code: " + rc);
		System.exit( rc);
	}
}
