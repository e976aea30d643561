/*
 * Holds install-wide settings for this server as a lazily built singleton. The first
 * getSystemInstall call reads product registration rows from mdb to find the server port and the
 * major and minor versions. When no port is found there, it falls back to server.port in
 * config.properties. Port and versions are static and are filled only during that first call.
 * Paths derive from the usm.home system property, the timeout and mail host come from
 * Configuration, and locale lists are scanned from disk and cached in static lists.
 */
package com.ca.usm.common;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * SystemInstall
 * SystemInstall wrapper
 */

public class SystemInstall 
{
	private static final Log log = LogFactory.getLog(SystemInstall.class);
	private static SystemInstall instance=null;
	private static int port=0;
	/**
	 * Data members
	 */
	private Vector<String> m_fields = null;
	private Vector<Object> m_values = null;
	private static String majorVersion="";
	private static String minorVersion="";
	
	/**
	 * get system install id
	 * @return system instal id
	 */
	public String getSystemInstallID()
	{
		// The install id is the host name, the same value getHostName returns and the constructor
		// stores.
		return(Util.getHostName());
	}
	public String getHostName()
	{
		return(Util.getHostName());
	}

	public int getTimeout()
	{
		Configuration config = new Configuration();
		ConfigurationObject timeoutConfig = 
			config.getConfigurationObject("USV", "INSTALLED_DEFAULT", "userdefaults", "session.timeout");
		// Reads the session timeout from the USV INSTALLED_DEFAULT userdefaults settings on every
		// call; nothing is cached.
		return timeoutConfig.getValueAsInt();
	}
	
	public static String getWebRoot()
	{
		return( System.getProperty("usm.home")+"/view/webapps/usm" );	
	}
	public String getDocumentRoot()
	{
		return( System.getProperty("usm.home")+"/view" );	
	}
	public int getPortNo()
	{
		return port;
	}
	
	public String contextPath = Util.getContextPath();
	public String getServletName()
	{
		// substring(1) drops the first character of the context path, so "/usm" gives "usm/wpf".
		return(contextPath.substring(1)+"/wpf");
	}
	public String getLoginProperty()
	{
		return(null);
	}
	
	/**
	 * Synchronized so only one caller builds the instance; later calls return it without touching
	 * the database, even if the first lookup failed.
	 */
	public static synchronized SystemInstall getSystemInstall()
	{
		if(instance == null) 
		{
			instance = new SystemInstall();
			CommonDB db = null;
			try 
			{
				db = CommonDB.getDB();
				Iterator<?> itr = db.executeQuery("select product_specific_data, major_version, minor_version from ca_application_registration where product_code=?",2012);
				String url=null;
				// stop at the registration whose URL points at this host
				while (itr.hasNext()) 
				{
					DBObject obj = (DBObject) itr.next();
					url = obj.getString("product_specific_data");
					majorVersion = obj.getString("major_version");
					minorVersion = obj.getString("minor_version");
					log.debug("Got the product URL as: " + url);
					if (url != null) {
						port = Integer.parseInt(url.split(":")[2].split("/")[0]);
						String host = url.split(":")[1];
						if (host.equals("//" + Util.getHostName())) {
							break;
						}
					}
				}
			} 
			catch (Exception ex) 
			{
				log.error("INST0000", ex);
				if (db != null) {
					db.rollback();
				}
			}		
			// If no row yielded a port, it is read from server.port in usm.home/config.properties;
			// a non-numeric value is logged and leaves port at 0.
			if(port==0)
			{
				Properties props=SetupConfiguration.loadOverridenProperties(System.getProperty("usm.home")+"/config.properties");
				String usmPort=props.getProperty("server.port");
				if(usmPort!=null)
				{
					try
					{
						port=Integer.parseInt(usmPort);
					}
					catch(NumberFormatException e)
					{
						log.error("Error while converting Port number to integer",e);
					}
				}
				else
				{
					log.error("Cannot find server.port in config.properties file");
				}
			}
		}
		return instance;
	}

	/**
	 * Constructor
	 */
	private SystemInstall()
	{
		// Fields and values are parallel vectors: position 0 pairs system_install_id with the host
		// name.
		m_fields = new Vector<String>();
		m_fields.add("system_install_id");

		m_values = new Vector<Object>();
		m_values.add(Util.getHostName());
	}

	/**
	 * get iterator for fields
	 * @return iterator
	 */
	public Iterator<String> fields()
	{
		return m_fields.iterator();
	}

	/**
	 * get iterator for values
	 * @return iterator
	 */
	public Iterator<Object> values()
	{
		return m_values.iterator();
	}
	
	static ArrayList<Locale> supportedLocales = new ArrayList<Locale>();
	/**
	 * Scans usm.home/view/webapps/usm/locale for names starting with "ic". "icde" gives language
	 * "de", and a longer name such as "icUSen" gives country "US" and language "en". The scan
	 * repeats on later calls only while no locale has been found.
	 */
	public static synchronized Collection<Locale> getInstalledLocales(){
		if (supportedLocales.size() == 0) {
			File localeDirectory = new File( new File(System.getProperty("usm.home")), "view/webapps/usm/locale");
			String[] files = localeDirectory.list();
			for (int j = 0; j < files.length; j++) {
				if (files[j].startsWith("ic")) {
					String country = "";
					String language = "";
					if (files[j].length() == 4) {
						// ic + 2 letters for language only
						language = files[j].substring(2);
					} else {
						// ic + 2 letters for country + language
						country = files[j].substring(2, 4);
						language = files[j].substring(4);
					}
					supportedLocales.add(new Locale(language, country));
				}
				
			}
		}
		return supportedLocales;
	}

	
	static ArrayList<String> supportedLocaleStrings = new ArrayList<String>();
	/**
	 * Formats each installed locale as language_country, e.g. "en_US", or "de_" when the locale
	 * has no country; it is cached the same way as the locale list.
	 */
	public static synchronized Collection<String> getInstalledLocaleStrings(){
		if (supportedLocaleStrings.size() == 0) {
			Collection<Locale> installedLocales = getInstalledLocales();
			for (Locale locale: installedLocales) {
				supportedLocaleStrings.add( locale.getLanguage() + "_" + locale.getCountry());
			}
		}
		return supportedLocaleStrings;
	}

	/**
	 * Returns null when no mailserver host_name configuration object exists.
	 */
	public static String getEmailServerHost(Configuration config) {
		String emailHost = null;
		
		ConfigurationObject hostConfig =
			config.getConfigurationObject("USV", "INSTALLED_DEFAULT", "mailserver", "host_name");
		if (hostConfig != null) {
			emailHost = hostConfig.getValue();
		}		
		return emailHost;
	}
	
	/**
	 * Major and minor versions are set only by getSystemInstall, so they stay empty until that has
	 * run.
	 */
	public String getMajorVersion() {
		return majorVersion;
	}

	public String getMinorVersion() {
		return minorVersion;
	}

	
}
