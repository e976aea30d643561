/*
 * Loads the file-store root path and two namespace flags once, then serves them from static
 * fields. Each getter calls setVariables while firstTime is still true, so the first call pays for
 * the database read and later calls return the cached values. setValue changes the flags directly
 * and does not trigger a load. A database failure is logged and not retried, because firstTime
 * still turns false.
 */
package com.ca.usm.asset;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.util.Util;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AssetRuntimeParams {

    private static String RT_CID = "ViewPortal";
    private static String RT_PARAM_ALLOW_NEW_DOMAIN_NSP = "allow_new_document_domain_namespaces";
    private static String RT_PARAM_ALLOW_NEW_USER_NSP = "allow_new_document_user_namespaces";

    private static boolean docmanInstalled = false;
    private static boolean allowNewDomainNsp = false;
    private static boolean allowNewUserNsp = false;

    private static String docRoot = null;

    private static boolean firstTime = true;

    private final static Log log = LogFactory.getLog(AssetRuntimeParams.class);

    /**
     * Reads configuration rows whose group_name is the lowercased portal name and whose domain is
     * INSTALLED_DEFAULT. It can only set a flag to true, so a flag turned on earlier by setValue
     * survives the load.
     */
    private static void setVariables() {
        docRoot = Util.getFileStoreRootPath();
        log.debug("Document Root from icsysteminstall: " + docRoot);

        CommonDB db = null;
        try {
            db = CommonDB.getDB();
            // Set as soon as a connection is obtained, before the query runs. A failing query
            // therefore still reports the product as installed.
            docmanInstalled = true;

            String whereAsset = "group_name = '"+RT_CID.toLowerCase()+"' and domain = '"+"INSTALLED_DEFAULT"+"'";
            Iterator<?> itParam = db.queryObjects("usm_configuration", whereAsset);
            while (itParam.hasNext()) {
                DBObject paramSrc = (DBObject)itParam.next();
                String param = paramSrc.getString("name");
                String value = paramSrc.getString("value");
                if (param != null && param.length() > 0) {
                    // A row matches when its name is a prefix of the constant. For example, a row
                    // named "allow_new_document_domain" also turns on the domain flag.
                    if (RT_PARAM_ALLOW_NEW_DOMAIN_NSP.startsWith(param)) {
                        if ("1".equalsIgnoreCase(value)) {
                            allowNewDomainNsp = true;
                            log.debug(RT_PARAM_ALLOW_NEW_DOMAIN_NSP.concat(" is true"));
                        }
                    } else if (RT_PARAM_ALLOW_NEW_USER_NSP.startsWith(param)) {
                        if ("1".equalsIgnoreCase(value)) {
                            allowNewUserNsp = true;
                            log.debug(RT_PARAM_ALLOW_NEW_USER_NSP.concat(" is true"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("Error looking up asset runtime params from database: " + e.getMessage(), e);
        } finally {
            if (db != null) {
                try {db.commit();} catch (Exception ex2) {}
            }
            // Runs even when getDB failed, after the commit has been attempted.
            CommonDB.freeDB();
        }
        firstTime = false;
    }

    public static String getDocFileSystemRoot() {
        if (firstTime) {
            setVariables();
        }
        return docRoot;
    }

    public static boolean allowNewDomainNamespaces() {
        if (firstTime) {
            setVariables();
        }
        return allowNewDomainNsp;
    }

    /**
     * Returns true only if the user flag is on and an asset exists for domainID. A lookup
     * exception is logged and gives false.
     */
    public static boolean allowNewUserNamespaces(String domainID) {
        if (firstTime) {
            setVariables();
        }
        if (allowNewUserNsp) {
            Asset nsp = null;
            try {
                nsp = Asset.getAsset(domainID);
            } catch (Exception ex) {
                log.error("Exception occurred checking if Domain Namespace exists.");
            }
            if (nsp == null) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    public static boolean isInstalled() {
        if (firstTime) {
            setVariables();
        }
        return docmanInstalled;
    }

    /**
     * Only a value of "1", in any case, turns a flag on. Any other value, including null, turns it
     * off. Keys use the same prefix matching as setVariables.
     */
    public static void setValue(String key, String value) {
        if (key != null && key.length() > 0) {
            if (RT_PARAM_ALLOW_NEW_DOMAIN_NSP.startsWith(key)) {
                if ("1".equalsIgnoreCase(value)) {
                    allowNewDomainNsp = true;
                } else {
                    allowNewDomainNsp = false;
                }
                log.trace(RT_PARAM_ALLOW_NEW_DOMAIN_NSP.concat(" is " + allowNewDomainNsp));
            } else if (RT_PARAM_ALLOW_NEW_USER_NSP.startsWith(key)) {
                if ("1".equalsIgnoreCase(value)) {
                    allowNewUserNsp = true;
                } else {
                    allowNewUserNsp = false;
                }
                log.trace(RT_PARAM_ALLOW_NEW_USER_NSP.concat(" is " + allowNewUserNsp));
            }
        }
    }
}
