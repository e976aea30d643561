/*
 * Starts a daemon timer when the application starts, which runs CatalogTelemetryUpdateTask
 * repeatedly, and cancels that timer on shutdown. initialize reads the database settings from
 * config.properties under usm.home and builds a TelemetryMgr from them. It then loads the
 * manager's stored settings and passes the proxy password and write key through
 * NXEncryption.incript_pwd2 into the manager. It schedules the task only when the SKU setting
 * equals the standalone SKU setting. The period comes from the update-duration setting in minutes
 * and defaults to one day; getDuration reads the settingMap field, so it must run after that map
 * is loaded.
 */
package com.ca.usm.telemetry;

import com.ca.casm.telemetry.TelemetryMgr;
import com.ca.casm.telemetry.exception.DBException;
import com.ca.casm.telemetry.util.Constants;
import com.ca.casm.telemetry.util.DbType;
import com.ca.usm.datasource.DBSource;
import com.ca.usm.system.ApplicationLifecycleListener;
import com.ca.usm.util.NXEncryption;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CatalogTelemetryScheduler implements ApplicationLifecycleListener
{
    private static final Log log = LogFactory.getLog(CatalogTelemetryScheduler.class);
    /**
     * Created in initialize; stays null if initialize fails before that point, which
     * applicationDestroyed checks for.
     */
    private Timer timer = null;
    /**
     * Read at class load: the usm.home system property must be set by then, or getProperty returns
     * null and replace throws during class initialization. Backslashes become forward slashes so
     * the path joins with '/'.
     */
    private static String USM_HOME = System.getProperty("usm.home").replace("\\", "/");
    private static String CONFIG_SETUP_PATH = USM_HOME + "/config.properties";
    private Map< String, String > settingMap = null;
    private TelemetryMgr telemetryMgrObj = null;
    /**
     * One day in milliseconds; it is both the default period and the value the scheduling branch
     * compares the period against.
     */
    private static final long oneDayDelay = 86400000;

    private void initialize()
    {
        log.trace("Initializing Telemetry Timer...");
        // Midnight on the first of the current month in the default time zone; the millisecond
        // field is left as is. It serves only as an anchor for aligning the first run to a day
        // boundary.
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        // Set time of day to zero...start of day
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // Set to beginning of month
        calendar.set(Calendar.DATE, 1);
        Long delay = calendar.getTimeInMillis();
        try
        {
            // get telemetry object
            telemetryMgrObj = getTelemetryMgrObj();
            if (telemetryMgrObj != null)
            {
                // Called before getAllSettings so the SKU key and its description are in place
                // when the settings are read.
                telemetryMgrObj.initSettings(Constants.SETTINGS_KEY_SLCM_SKU, Constants.SETTINGS_KEY_SLCM_SKU_DESC);
                // get all settings
                settingMap = telemetryMgrObj.getAllSettings(null);
                if (settingMap != null)
                {
                    String proxyPasswordEnc = settingMap.get(Constants.SETTINGS_KEY_PROXY_PSWD);
                    if (proxyPasswordEnc != null)
                    {
                        log.debug("Decrypt the proxy user password using NXEncryption");
                        String decryptProxyPass = NXEncryption.incript_pwd2(proxyPasswordEnc);
                        log.debug("Decrypted the proxy user password");
                        // Only the password is passed; the other two arguments are null.
                        telemetryMgrObj.setProxyServerDetail(null, null, decryptProxyPass);
                    }
                    String writeKey = settingMap.get(Constants.SETTINGS_KEY_WRITE_KEY);
                    if (writeKey != null)
                    {
                        log.debug("Decrypt the writekey using NXEncryption");
                        String decryptwriteKey = NXEncryption.incript_pwd2(writeKey);
                        log.debug("Decrypted the write key");
                        // A data sender failure is logged on its own here, so the timer is still
                        // scheduled.
                        try
                        {
                            telemetryMgrObj.initDataSender(decryptwriteKey, Constants.ADMIN_USER);
                        }
                        catch (Exception ee)
                        {
                            log.error("Failed to init the data sender", ee);
                        }
                    }
                    else
                    {
                        log.warn("WriteKey is null,So NOT sending license count to upstream");
                    }

                    String catalogSKUId = settingMap.get(Constants.SETTINGS_KEY_SLCM_SKU);
                    String catalogStandaloneSKUId = settingMap.get(Constants.SETTINGS_KEY_SLCM_STANDALONE_SKU_ID);
                    // A daemon thread, so a pending timer does not keep the JVM alive. It is
                    // created before the SKU check, so it exists even when nothing is scheduled,
                    // and applicationDestroyed still cancels it.
                    timer = new Timer("CatalogTelemetryUpdater", true);
                    long duration = getDuration();
                    log.debug("Duration value set to : " + duration);

                    log.debug("Comparing the SKUIds...catalogSKUId = " + catalogSKUId + "  catalogStandaloneSKUId =  "
                            + catalogStandaloneSKUId);
                    // Both SKU values must be present; the comparison ignores case.
                    if ((catalogSKUId != null) && (catalogStandaloneSKUId != null) && catalogSKUId.equalsIgnoreCase(catalogStandaloneSKUId))
                    {
                        // With a non-default duration, the first run waits one full period. A
                        // configured value of 1440 minutes equals oneDayDelay, so the first run
                        // waits until the next start of day counted from the calendar value.
                        if (duration != oneDayDelay)
                        {
                            delay = duration;
                        }
                        else
                        {
                            // Time left until the next whole day counted from the anchor. E.g. 3.5
                            // days after the anchor the remainder is half a day, so the first run
                            // waits 43200000 ms and lands at the next midnight when no
                            // daylight-saving shift lies between.
                            delay = oneDayDelay - ((System.currentTimeMillis() - delay) % oneDayDelay);
                        }

                        // scheduleAtFixedRate rejects a negative delay or a non-positive period
                        // with IllegalArgumentException; the outer catch logs it and nothing is
                        // scheduled.
                        timer.scheduleAtFixedRate(new CatalogTelemetryUpdateTask(telemetryMgrObj),
                         delay,
                            duration);
                        log.info("CatalogTelemetryScheduler initialized");

                    }
                    else
                    {
                        log.debug("CatalogSKUId's not matched with standalone. No telemetry data will be reported");
                    }
                }
                else
                {
                    log.warn("Telemetry settings are not set,cannot send data");
                }
            }
            else
            {
                log.warn("Telemetry Object is not set,cannot send data");
            }
        }
        catch (Exception e)
        {
            // Any setup failure ends here, including a missing config key; the application carries
            // on without telemetry.
            log.error("Exception occurred during setting telemetry objects" + e.getMessage(), e);
        }
    }

    /**
     * Builds a TelemetryMgr from the mdb.deploy.* entries and also stores it in the
     * telemetryMgrObj field. Each key read must exist: a missing one makes getProperty return null
     * and trim throw, which initialize catches.
     */
    private TelemetryMgr getTelemetryMgrObj() throws DBException, SQLException
    {
        Properties config = load(CONFIG_SETUP_PATH);
        if (config == null)
        {
            log.debug("Config object is null");
            return null;
        }

        String vendor = config.getProperty("mdb.deploy.vendor").trim();

        // Any vendor other than mssql, case ignored, is treated as Oracle.
        DbType dbType = (vendor.equalsIgnoreCase("mssql") ? DbType.MSSQL : DbType.ORACLE);

        String hostName = config.getProperty("mdb.deploy.host").trim();
        String portNum = config.getProperty("mdb.deploy.port").trim();
        String usmUser = config.getProperty("mdb.deploy.usmuser").trim();
        String usmPassword = config.getProperty("mdb.deploy.usmpassword").trim();
        String dbInstance = config.getProperty("mdb.deploy.dbinstance").trim();
        String dbName = config.getProperty("mdb.deploy.dbname").trim();
        String pwdEncryption = config.getProperty("db.password.encryption").trim();
        boolean isEncryption = false;
        String hostPort = null;

        if (dbType.equals(DbType.MSSQL))
        {
            // Empty parts are left out of the SQL Server address. E.g. host db1, port 1433 and
            // instance SQL1 give db1:1433;instanceName=SQL1, while an empty port and instance give
            // just db1.
            hostPort = hostName + (portNum.isEmpty() ? "" : (":" + portNum)) + (dbInstance.isEmpty() ? "" : (";instanceName=" + dbInstance));
        }
        else
        {
            // Host and port are joined with a colon here even if the port is empty.
            hostPort = hostName + ":" + portNum;
        }

        log.debug("hostPort value =" + hostPort);

        if (pwdEncryption != null)
        {
            // Only the exact strings 1 or true turn decryption on.
            isEncryption = (pwdEncryption.equals("1") || pwdEncryption.equals("true"));
        }

        if (isEncryption)
        {

            try
            {
                // On a decryption error the stored value is kept and used as the password.
                usmPassword = DBSource.decrypt(usmPassword);
            }
            catch (IOException e)
            {
                log.error("Unable to decrypt usmpassword:" + e.getMessage(), e);
            }
            catch (GeneralSecurityException e)
            {
                log.error("Unable to decrypt usmpassword:" + e.getMessage(), e);
            }
        }

        telemetryMgrObj = new TelemetryMgr(hostPort, dbType, dbName, usmUser,
                usmPassword);

        return telemetryMgrObj;
    }

    /**
     * Returns an empty Properties rather than null when the path does not end in .properties or
     * the file cannot be read. The thrown Exception just routes that case into the log.
     */
    private static Properties load(String url)
    {
        Properties props = new Properties();

        try
        {
            log.trace("Loading config properties: " + url);
            if (url.endsWith(".properties"))
            {
                try (FileInputStream in = new FileInputStream(url))
                {
                    props.load(in);
                }
            }
            else
            {
                throw new Exception();
            }
        }
        catch (Exception e)
        {
            log.error("Unable to load config.properties", e);
        }

        return props;
    }

    /**
     * Reads the update-duration setting as whole minutes and converts it to milliseconds, e.g. 60
     * gives 3600000. An absent or unparsable value keeps one day. Requires settingMap to be
     * non-null.
     */
    private long getDuration()
    {
        long delay = oneDayDelay;
        // Retrieve the value of the duration from config table
        String duration = settingMap.get(Constants.SETTINGS_KEY_UPD_DURATION);

        log.info("Duration value from the config table = " + duration);

        if (duration != null)
        {
            try
            {
                // convert the duration to milliseconds
                delay = TimeUnit.MINUTES.toMillis(Long.parseLong(duration));
                log.info("Duration in millis: delay = " + delay);
            }
            catch (NumberFormatException e)
            {
                log.error("Unable to parse the delay value", e);
                log.info("Unable to parse the delay value. Setting delay to : " + delay);
            }
        }
        return delay;

    }

    @Override
    public void applicationDestroyed()
    {
        // initialize may not have reached timer creation.
        if (timer != null)
        {
            timer.cancel();
        }
    }

    @Override
    public void applicationStarted()
    {
        initialize();
    }
}
