package com.ca.usm.portal;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles USMView Portal runtime component to determine if USMView Portal installed or not.
 * It is to determine whether to allow namespaces to have ';' and '/' to denote child libraries
 * in library folders.
 * It is to determine whether to allow creation of login shared dashboards.
 * It is to determine whether to show the Resource Tree or not.
 * It is to determine whether to show the Event Console or not.
 */
public class PortalRuntimeParams
{
    private static final Log log = LogFactory.getLog(PortalRuntimeParams.class);
    private static String RT_CID = "ViewPortal";
    private static String RT_PARAM_ALLOW_NEW_LIB_NSP = "allow_new_library_namespaces";
    private static String RT_PARAM_ALLOW_LOGIN_DASHBOARDS = "allow_login_dashboards";
    private static String RT_PARAM_SHOW_RESOURCE_TREE = "show_resource_tree";
    private static String RT_PARAM_SHOW_EVENT_CONSOLE = "show_event_console";
    private static boolean portalInstalled = false;
    private static boolean allowNewLibNsp = false;
    /**
     * Stays set until the first getter call loads every flag at once. It is cleared in finally, so
     * a failed load is not retried and the flags keep their false defaults.
     */
    private static boolean firstTime = true;
    private static boolean allowLoginDashboards = false;
    private static boolean showResourceTree = false;
    private static boolean showEventConsole = false;

    /**
     * Reads the matching configuration rows into the static flags.
     */
    private static void setVariables ()
    {
        CommonDB db = null;
        try
        {
            db = CommonDB.getDB();
            log.trace("Begining of static block");
            // Matches rows whose group_name is the lower-cased RT_CID and whose domain is
            // INSTALLED_DEFAULT.
            String whereView = "group_name = '"+RT_CID.toLowerCase()+"' and domain = '"+"INSTALLED_DEFAULT"+"'";
            Iterator itParams = db.queryObjects("usm_configuration", whereView);
            // Installed means at least one such row exists, whatever its values.
            portalInstalled = itParams.hasNext();//A configuration exists.
            //Now take all configuration values.
            while (itParams.hasNext())
            {
                DBObject configurationRow = (DBObject)itParams.next();
                String param = configurationRow.getString("name");
                String value = configurationRow.getString("value");
                // Rows with a null or empty name are skipped.
                if ((param != null) && (param.length() > 0))
                {
                    //If the runtime param is allow_new_library_namespaces which is saved as int in DB and
                    // as boolean in memory.
                    if (RT_PARAM_ALLOW_NEW_LIB_NSP.startsWith(param))
                    {
                        // Only "1" turns a flag on. Loading never sets one false, so any other
                        // value leaves the default.
                        if ("1".equalsIgnoreCase(value))
                        {
                            allowNewLibNsp = true;
                            log.debug(RT_PARAM_ALLOW_NEW_LIB_NSP.concat(" is true"));
                        }
                    }
                    else if (RT_PARAM_ALLOW_LOGIN_DASHBOARDS.startsWith(param))
                    {
                        if ("1".equalsIgnoreCase(value))
                        {
                            allowLoginDashboards = true;
                            log.debug(RT_PARAM_ALLOW_LOGIN_DASHBOARDS.concat(" is true"));
                        }
                    }
                    else if (RT_PARAM_SHOW_RESOURCE_TREE.startsWith(param))
                    {
                        if ("1".equalsIgnoreCase(value))
                        {
                            showResourceTree = true;
                            log.debug(RT_PARAM_SHOW_RESOURCE_TREE.concat(" is true"));
                        }
                    }
                    else if (RT_PARAM_SHOW_EVENT_CONSOLE.startsWith(param))
                    {
                        if ("1".equalsIgnoreCase(value))
                        {
                            showEventConsole = true;
                            log.debug(RT_PARAM_SHOW_EVENT_CONSOLE.concat(" is true"));
                        }
                    }
                }   
            }
            // Commit ends the read. On any exception, the flags read so far stay as set.
            db.commit();
        }
        catch (Exception ex)
        {
            log.error("Exception getting runtime component.", ex);
        }
        finally
        {
            firstTime=false;
        }
    }

    /**
     * To determine whether to allow namespaces to have ';' and '/' to denote child libraries in library folders.
     * @return boolean
     */
    public static boolean allowNewLibraryNamespaces()
    {
        // Every getter triggers the one-time load before returning its flag.
        if (firstTime)
        {
            setVariables();
        }
        return allowNewLibNsp;
    }

    /**
     * To determine if USMView Portal component is installed.
     * @return boolean portalInstalled
     */
    public static boolean isInstalled()
    {
        if (firstTime)
        {
            setVariables();
        }
        return portalInstalled;
    }

    /**
     * To determine if Login Shared Dashboards Creation is allowed.
     * @return boolean allowLoginDashboards
     */
    public static boolean allowLoginDashboards()
    {
        if (firstTime)
        {
            setVariables();
        }
        return allowLoginDashboards;
    }

    /**
     * To determine if the Resource Tree is shown.
     * @return boolean showResourceTree
     */
    public static boolean showResourceTree()
    {
        if (firstTime)
        {
            setVariables();
        }
        return showResourceTree;
    }

    /**
     * To determine if the Event Console is shown.
     * @return boolean showEventConsole
     */
    public static boolean showEventConsole()
    {
        if (firstTime)
        {
            setVariables();
        }
        return showEventConsole;
    }

    /**
     * Changes one flag in memory only, with no database write. Unlike loading, any value but "1",
     * null included, sets the flag false. A null or empty key is ignored, and portalInstalled is
     * never touched. If this is called before the first getter, the later load can still turn a
     * flag back on.
     */
    public static void setValue (String key, String value)
    {
        if ((key != null) && (key.length() > 0))
        {
            if (RT_PARAM_ALLOW_NEW_LIB_NSP.startsWith(key))
            {
                if ("1".equalsIgnoreCase(value))
                    allowNewLibNsp = true;
                else
                    allowNewLibNsp = false;
                log.debug(RT_PARAM_ALLOW_NEW_LIB_NSP.concat(" is " + allowNewLibNsp));
            }
            else if (RT_PARAM_ALLOW_LOGIN_DASHBOARDS.startsWith(key))
            {
                if ("1".equalsIgnoreCase(value))
                    allowLoginDashboards = true;
                else
                    allowLoginDashboards = false;
                log.debug(RT_PARAM_ALLOW_LOGIN_DASHBOARDS.concat(" is " + allowLoginDashboards));
            }
            else if (RT_PARAM_SHOW_RESOURCE_TREE.startsWith(key))
            {
                if ("1".equalsIgnoreCase(value))
                    showResourceTree = true;
                else
                    showResourceTree = false;
                log.debug(RT_PARAM_SHOW_RESOURCE_TREE.concat(" is " + showResourceTree));
            }
            else if (RT_PARAM_SHOW_EVENT_CONSOLE.startsWith(key))
            {
                showEventConsole = ("1".equalsIgnoreCase(value));
                log.debug(RT_PARAM_SHOW_EVENT_CONSOLE.concat(" is " + showEventConsole));
            }
        }
    }
    
    
}
