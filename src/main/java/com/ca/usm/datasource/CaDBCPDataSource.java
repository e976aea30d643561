/*
 * Builds one process-wide DBCP connection pool from the DB source properties when the class first
 * loads, and exposes it through static accessors. The instance connect overloads route callers:
 * the MDB (null, empty or system IDs) goes to the inherited connect, and other IDs are treated as
 * report databases. For those, connection info is looked up, a cursor flag is added and a
 * CaDbcpDriver is initialized before the inherited four-argument connect runs. The driver field is
 * created lazily by whichever overload needs it first.
 */
package com.ca.usm.datasource;

import com.ca.usm.common.SetupConfiguration;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.dbcp2.BasicDataSourceFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is for getting a datasource object
 */
public class CaDBCPDataSource extends DBSource {
    private static final Log log = LogFactory.getLog(CaDBCPDataSource.class);

    /**
     * Shared by every instance and replaced by each loadDBSource or setDataSource call; it stays
     * null if the first load cannot build the pool.
     */
    public static BasicDataSource dataSource;

    static {
    	// Runs once at class initialization, so the pool is built before any accessor is used.
    	loadDBSource();
    }

    /**
     * returns Datasource
     * 
     * @return the shared data source
     */
    public static BasicDataSource getDataSource() {
        return dataSource;
    }
    
    /**
     * This method set Datasource
     * @param basicDatasource
     */
    public static void setDataSource(BasicDataSource basicDatasource) {
    	dataSource = basicDatasource;
    }

    /**
     * This method load Datasource
     */
    public static void loadDBSource() {
    	
    	Properties props =  SetupConfiguration.getDBSourceProperties();
    	// A missing mdb.configured value parses as false, which only logs a warning; loading
    	// continues either way.
    	mdbConfigured =  Boolean.parseBoolean(props.getProperty("mdb.configured"));
		if(!mdbConfigured){
			if (log.isWarnEnabled()) {
				log.warn("DBsource is loading even before MDB is configured");
			 }	
		}
		    else
		    {
		    	if (log.isInfoEnabled()) {
					log.info("MDB is configured with the system. No harm to proceed.");
				 }
		     }
    	
        // The password key must be present, since toString is called on the looked-up value.
        String pass = props.get("DBSource.password").toString();

        // If decryption throws, the error is only logged and pass keeps the value read from the
        // properties.
        if (useEncryption()) {
            try {
                pass = decrypt(pass);
            } catch (IOException e) {
                log.error("Unable to decrypt password:" + e);
            } catch (GeneralSecurityException e) {
                log.error("Unable to decrypt password:" + e);
            }
        }

        // Maps lowercase DBSource.* keys to the factory's property names, and each optional key
        // falls back to the default shown: with no DBSource.maxtotal the pool gets maxTotal 500.
        Properties p = new Properties();
        p.setProperty("url", props.get("DBSource.url").toString().trim());
        p.setProperty("password", pass);
        p.setProperty("username", props.get("DBSource.username").toString().trim());
        p.setProperty("initialSize", props.getProperty("DBSource.initialsize", "10").toString().trim());
        p.setProperty("maxTotal", props.getProperty("DBSource.maxtotal", "500").toString().trim());
        p.setProperty("maxIdle", props.getProperty("DBSource.maxidle", "50").toString().trim());
        p.setProperty("minIdle", props.getProperty("DBSource.minidle", "10").toString().trim());
        p.setProperty("suspectTimeout", props.getProperty("DBSource.suspecttimeout", "60").toString().trim());
        p.setProperty("timeBetweenEvictionRunsMillis", props.getProperty("DBSource.timebetweenevictionrunsmillis", "30000").toString().trim());
        p.setProperty("minEvictableIdleTimeMillis", props.getProperty("DBSource.minevictableidletimemillis", "60000").toString().trim());
        p.setProperty("removeAbandonedOnMaintenance", props.getProperty("DBSource.removeabandonedonmaintenance", "true").toString().trim());
        p.setProperty("removeAbandonedTimeout", props.getProperty("DBSource.removeabandonedtimeout", "1200").toString().trim());
        p.setProperty("logAbandoned", props.getProperty("DBSource.logabandoned", "false").toString().trim());
        p.setProperty("connectionProperties", props.getProperty("DBSource.connectionProperties", "useUnicode=yes;characterEncoding=utf8;").toString().trim());
        p.setProperty("abandonWhenPercentageFull", props.getProperty("DBSource.abandonwhenpercentagefull", "50").toString().trim());

        try {
            // Any failure is logged, not thrown, so dataSource keeps its previous value.
            dataSource = BasicDataSourceFactory.createDataSource(p);
        } catch (Exception e) {
            log.error("Unable to create Basic Data Source:" + e);
        }
    }

    /**
     * This method connect to DBMS.
     * @param ID
     * @param domain
     * @param dbInfo
     * @param alwaysCreateNewConnection
     * @throws Exception
     */
	@Override
	public void connect(String ID, String domain, Map dbInfo, boolean alwaysCreateNewConnection)
			throws Exception {
		if (m_drv == null) {
			m_drv = new CaDbcpDriver();
		}
		super.connect(ID, domain, dbInfo, alwaysCreateNewConnection);
	}

    /**
     * This method make connection by passing parameters like db id and domain.
     * @param ID
     * @param domain
     * @throws Exception
     */
    @Override
    public void connect(String ID, String domain) throws Exception {
    	// Example: a null or empty ID becomes "mdb" and goes to the inherited two-argument
    	// connect, while a non-system ID "reports" goes to connect("reports", true).
    	if (ID == null || ID.length() == 0 || CommonDB.isSystemDB(ID)) {
			ID = "mdb";
		}

    	//only call super class method if the call is for the MDB connection.
		if (ID.equalsIgnoreCase("mdb")) {
			super.connect(ID, domain);
		} else {
			connect(ID, true);
		}
	}
    
    /**
     * This method make connection with DB using db id.
     * 
     * @param ID
     * @param isReportDB
     * @throws Exception
     */
    public void connect(String ID, boolean isReportDB) throws Exception {
        connect(ID, isReportDB, null);
    }

    /**
     * Only the report path uses dbInfo; a null map is fetched by ID, and the map is modified by
     * adding icusecursor.
     */
    public void connect(String ID, boolean isReportDB, Map dbInfo) throws Exception {
        if (isReportDB) {
        	if (m_drv == null) {
    			m_drv = new CaDbcpDriver();
    		}
        	//first get the DBInfo object.
            if (dbInfo == null) {
                dbInfo = getDBInfo(ID);
            }

            String dbclass = (String) dbInfo.get("icdbclass");
            // Example: a null icdbclass or the JDBC-ODBC bridge class gives "false", and any other
            // driver class gives "true".
            boolean useCursor = dbclass != null && !dbclass.equals("sun.jdbc.odbc.JdbcOdbcDriver");
            dbInfo.put("icusecursor", useCursor ? "true" : "false");

            m_drv.initialize(dbInfo);
            super.connect(ID, null, dbInfo, false);
        } else {
            // The given dbInfo is dropped here, and the four-argument override runs with a null
            // domain and map.
            connect(ID, null, null, false);
        }
    }

    /**
     * This method disconnect DBMS connection.
     */
    @Override
    public void disconnect() {
        try {
            // If no connect created the driver, the resulting NullPointerException is caught and
            // logged like any other failure.
            m_drv.disconnect();
        } catch (Exception e) {
            log.error("Unable to disconnect:" + e);
        }
    }
}
