package com.ca.usm.system;

import com.ca.usm.common.Install;
import com.ca.usm.common.SetupConfiguration;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.util.Util;
import com.ca.usm.webservices.OblicoreWebserviceManager;
import com.ca.usm.webservices.WebserviceException;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Makes sure that environment was setup properly on startup.
 */
public class SelfTestModule implements ApplicationLifecycleListener 
{
	private static final Log log = LogFactory.getLog(SelfTestModule.class);

	/**
	 * Error codes 
	 * ensure that this enum contains all the static values that will be used for 
	 * each error.
	 */
	public static enum SelfTestReturnCode 
	{
		PASS(0), 
		INVALID_USM_HOME(1), 
		DBSOURCE_PROPERTIES_MISSING(2), 
		EEM_UNREACHABLE(3),
		DATABASE_UNREACHABLE(4),
		CONFIG_PROPERTIES_MISSING(5),
		VIEW_COMPONENT_NOT_FOUND(6);
		
		private int errorCode;
		
		private SelfTestReturnCode(int errorCode) 
		{
			this.errorCode = errorCode;
		}
		
		public int errorCode() 
		{
			return errorCode;
		}
	}

	public void applicationDestroyed() {
		// nop
	}

	/**
	 * Any failed check ends the whole JVM with that code, not just this application.
	 */
	public void applicationStarted() 
	{
		// if there are any problems, we need to make sure that there is an error logged 
		// and the application is aborted.
		SelfTestReturnCode rc = runPostTests();
		if( rc != SelfTestReturnCode.PASS)
		{
			System.exit(rc.errorCode);
		}
	}

	/**
	 * Run the tests in order.
	 */
	public SelfTestReturnCode runPostTests() 
	{
		//checks to make sure that 'usm.home' is setup correctly
		{
			String usmHomePath = System.getProperty("usm.home");
			if (usmHomePath == null || !new File(usmHomePath).exists()) 
			{
				log.fatal("ERROR: usm.home system property is not set. ");
				log.fatal("The value of the usm.home property should be set to the location of this product on the disk. ");
				log.fatal("Set the usm.home system property and restart the system.\n");
				return SelfTestReturnCode.INVALID_USM_HOME;
			}
		}

		// make sure that we can read the config.properties file
		{
			File configProperties = new File(SetupConfiguration.PRODUCT_CONFIG_PATH);
			if (!configProperties.exists() || !configProperties.canRead()) 
			{
				log.fatal("ERROR: config.properties file does not exist or cannot be read. ");
				log.fatal("Place the file in the %USM_HOME% directory and restart the system.\n");
				return SelfTestReturnCode.CONFIG_PROPERTIES_MISSING;
			}
		}
				
		// make sure that the DBSource.properties file can be read
		{
			String dbsfile = System.getProperty("DBSource.properties");
			// Checked only when the system property is set; an unset property passes.
			if (dbsfile != null) 
			{
				File dbSourceProperties = new File(dbsfile);
				if (!dbSourceProperties.exists() || !dbSourceProperties.canRead()) 
				{
					log.fatal("ERROR: User specified DBSource.properties file does not exist or cannot be read. ");
					log.fatal("Place the file at " + dbsfile + " directory and restart the system.\n");
					return SelfTestReturnCode.DBSOURCE_PROPERTIES_MISSING;
				}
			}
		}

		// make sure that we can connect to the database
		try 
		{
			// Freed by freeDB at the end of a passing run.
			CommonDB.getDB();
		} 
		catch (Exception e) 
		{
			log.fatal("ERROR: Unable to connect to the database. ");
			log.fatal("Ensure that the database server is running and is reachable from this machine. ");
			log.fatal("Verify that the configuration stored in config.properties is valid.\n");

			log.error("Exception while testing database connection.", e);
			return SelfTestReturnCode.DATABASE_UNREACHABLE;
		}
		
		// A missing product_version row for USV fails with VIEW_COMPONENT_NOT_FOUND.
		Install installObj = Install.getInstall(null, "USV", "product_version");
		if(installObj != null)
		{
			// Print the version information
			log.info("Version: " + installObj.getValue());
			
			log.debug("Initialize the CA Oblicore configuration flag");
			// Oblicore problems are only logged and never fail the self-test.
			try {
				OblicoreWebserviceManager oblicore = new OblicoreWebserviceManager();
				if(!oblicore.testConnection(null)) {
					log.debug("CA Oblicore Guarantee integration is not configured");
				}
			} catch (WebserviceException we) {
				log.error("Exception getting oblicore configuration inforamtion", we);
				log.error("CA Oblicore Guarantee integration is not configured correctly");
			}
		}
		else
		{
			log.fatal("ERROR: View component is not found in the database"); 
			log.fatal("Either catalog or accounting component need to be configured to pass this test. ");
			return SelfTestReturnCode.VIEW_COMPONENT_NOT_FOUND;
		}

		{
			// Print the hostname
			log.info("Hostname: " + Util.getHostName());
		}
		
		{
			// free the database
			log.info("All POST tests passed, continuing with startup.");
			CommonDB.freeDB();
			return SelfTestReturnCode.PASS;
		}
	}
}
