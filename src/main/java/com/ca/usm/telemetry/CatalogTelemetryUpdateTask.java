/*
 * On each timer run, counts active end users with a user id and reads the product version.
 * TelemetryMgr then builds a monthly_usage license record for product code SVCT from them, which
 * is written to telemetrydata.log under view/telemetry in usm.home. run obtains the database via
 * CommonDB and delegates to saveTelemetryData, which connects the manager just before writing. In
 * every case run then disconnects the manager, ends the thread's database session and calls
 * Util.clearContentInfo. The manager is supplied by the scheduler and shared by all runs of this
 * task.
 */
package com.ca.usm.telemetry;

import com.ca.casm.telemetry.TelemetryMgr;
import com.ca.casm.telemetry.util.TelemetryData;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.datasource.ThreadDbSession;
import com.ca.usm.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CatalogTelemetryUpdateTask extends TimerTask
{
    private static final Log log = LogFactory.getLog(CatalogTelemetryUpdateTask.class);

    private static final String EVENT_NAME = "monthly_usage";
    private static final String PRODUCT_CODE = "SVCT";
    private static final String SELECT_ENDUSER_COUNT = "select count(1) as usercount from ca_contact where inactive = 0 and userid IS NOT NULL";
    private static String USM_HOME = System.getProperty("usm.home").replace("\\", "/");
    private static String VERSION_PROPERTIES_PATH = USM_HOME + "/version.properties";
    /**
     * Joined with the platform separator, unlike USM_HOME, which uses forward slashes.
     */
    private static String TELEMETRY_LOG_PATH = USM_HOME + File.separator + "view" + File.separator + "telemetry";
    private static String TELEMETRY_LOG_FILE = "telemetrydata.log";
    /**
     * Holds the last count row; only fetchEnduserCount writes it.
     */
    DBObject dbObj = null;
    TelemetryMgr telemetryMgrObj;

    public CatalogTelemetryUpdateTask(TelemetryMgr telemetryMgrObj)
    {
        this.telemetryMgrObj = telemetryMgrObj;
    }

    @Override
    public void run()
    {
        IDataSource commonDB = null;
        log.trace("Inside CatalogTelemetryUpdateTask run...");
        try
        {
            // A null database skips the work, but the finally block still runs.
            commonDB = CommonDB.getDB();
            if (commonDB != null)
            {
                saveTelemetryData(commonDB);
                log.info("Updated the license data");

            }
            else
            {
                log.warn("Cannot get database connection");
            }
        }
        catch (Exception e)
        {
            log.error("Exception while saving the telemetry data" + e.getMessage(), e);
        }
        finally
        {
            // Runs even when connect was never reached, e.g. after an exception in the count or
            // version step.
            telemetryMgrObj.disconnect();
            ThreadDbSession.endSession();
            Util.clearContentInfo();

        }
    }

    /**
     * Returns 0 when the query yields no row or throws. The error is logged and not rethrown, so
     * the run still proceeds with 0.
     */
    private int fetchEnduserCount(IDataSource m_db)
    {
        int count = 0;

        try
        {
            // select count(1) as usercount from ca_contact where inactive = 0 and userid IS NOT NULL
            Iterator< ? > sqlItr = m_db.executeQuery(SELECT_ENDUSER_COUNT);
            if (sqlItr.hasNext())
            {
                dbObj = ((DBObject)sqlItr.next());
                count = dbObj.getInteger("usercount");
                log.info("Number of endusers registered with product code " + PRODUCT_CODE + " = " + count);
            }
        }
        catch (Exception e)
        {
            log.error("Error occured while fetching number of endusers registered with product  " + e.getMessage(), e);
        }

        return count;
    }

    private void saveTelemetryData(IDataSource m_db) throws Exception
    {
        int count = fetchEnduserCount(m_db);

        String productVersion = readProductVersion(VERSION_PROPERTIES_PATH);

        TelemetryData data = telemetryMgrObj.buildTelemetryLicenseData(EVENT_NAME, count, PRODUCT_CODE, productVersion, "");

        if (data != null)
        {
            String filePath = null;
            // checking if the path exists/create directory
            File file = new File(TELEMETRY_LOG_PATH);
            // The log file path is set only when the directory already exists or mkdir creates it;
            // mkdir creates only the last directory level.
            if (!file.exists())
            {
                if (file.mkdir())
                {
                    filePath = TELEMETRY_LOG_PATH + File.separator + TELEMETRY_LOG_FILE;
                    file = new File(filePath);
                }
            }
            else
            {
                filePath = TELEMETRY_LOG_PATH + File.separator + TELEMETRY_LOG_FILE;
                file = new File(filePath);
            }

            // Connects only after the data is built; run's finally disconnects it.
            telemetryMgrObj.connect();

            telemetryMgrObj.writeLicenseData(file, data);
            log.info("Telemetry data written into file system. Location: " + filePath);

        }
        else
        {
            log.warn("Telemetry Data is null, NOT sending license count to upstream ");
        }
    }

    /**
     * Reduces the version property to major.minor, e.g. 17.3.1 gives 17.3. With no version or no
     * dot, the defaults 17 and 2 are returned. A non-numeric part throws NumberFormatException up
     * to run, which logs it.
     */
    private static String readProductVersion(String url)
    {
        Properties props = new Properties();
        int majorVer = 17;
        int minorVer = 2;

        try
        {
            log.trace("Loading the version properties: " + url);
            if (url.endsWith(".properties"))
            {
                props.load(new FileInputStream(url));
            }
            else
            {
                throw new Exception();
            }
        }
        catch (Exception e)
        {
            log.error("Unable to load version.properties", e);
        }

        String productVersion = props.getProperty("version");
        int len = (productVersion != null) ? productVersion.length() : 0;
        int i = -1;

        if (productVersion != null)
        {
            i = productVersion.indexOf(".");
        }

        if (i > -1)
        {
            majorVer = Integer.parseInt(productVersion.substring(0, i));
            String remStr = productVersion.substring(i + 1, len);
            i = remStr.indexOf(".");
            if (i > -1)
            {
                minorVer = Integer.parseInt(remStr.substring(0, i));
            }
        }

        return majorVer + "." + minorVer;

    }

}
