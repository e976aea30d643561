/*
 * Lists, deletes and produces the offline output files of reports, which are stored on disk under
 * a root folder that Offline resolves for each report object. Folder paths are built as root plus
 * baseFolder plus folderName, each followed by a separator, unless Offline reports an absolute
 * path; in that case the root alone is the object's folder. The listing and deleting methods check
 * through canonical paths that the resolved folder stays under that root. Each public method
 * returns a Vector holding a result table from createAdditionalInfo, and for listings the found
 * items as well; exceptions are caught, logged and reported in that table rather than thrown. The
 * static folder fields are set once, on the first construction, from the usm.home system property,
 * and every instance shares them.
 */
package com.ca.usm.reporting.ContentEngine;

import com.ca.usm.contentInterface.CContentPlugin;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.reporting.Offline;
import com.ca.usm.reporting.ReportDataView;
import com.ca.usm.reporting.ReportLayout;
import com.ca.usm.reporting.ReportUtil;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.ComparatorImpl;
import com.ca.usm.util.Trace;
import com.ca.usm.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class COffline extends CContentPlugin {
    private static final Log log = LogFactory.getLog(COffline.class);

    /**
     * Also serves as the set-once flag for setFilePath: while it is null none of the three folder
     * fields has been initialised.
     */
    private static String m_rptiCanPath = null;

    private static String m_rptBaseFolder = null;

    /**
     * Fallback root that deleteOfflineReports uses when no report object supplies its own offline
     * root.
     */
    private static String m_rptOfflineFolder = null;

    public COffline() {
        setFilePath();
        new Offline();
    }

    /**
     * Synchronized and guarded by the null check, so concurrent first constructions build the
     * paths only once. For usm.home "/opt/app" on Unix, the base folder becomes
     * "/opt/app/view/webapps/usm/Reports/" and the offline folder becomes that base followed by
     * "offline/".
     */
    private static synchronized void setFilePath() {
        if (m_rptiCanPath == null) {
            m_rptiCanPath = System.getProperty("usm.home") + "/view/webapps/usm/";
            m_rptBaseFolder = m_rptiCanPath + "Reports" + File.separator;
            m_rptOfflineFolder = m_rptBaseFolder + "offline" + File.separator;
            log.debug("Report Folder is:" + m_rptBaseFolder);
        }
    }

    /**
     * getCanonicalPath resolves ".." segments and links before the comparison. The target must
     * equal the base or start with the base plus a separator, so for base "/r/offline" the path
     * "/r/offline/a" passes while "/r/offline2" and "/r/offline/../x" fail.
     */
    private static boolean isWithinFolder(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    /**
     * Every result table starts as a failure: "result" is 0 and "resultmsg" is empty, and the
     * empty key tags the table as "info" for the consumer. Callers overwrite these values on
     * success or on error.
     */
    public static Hashtable createAdditionalInfo() {
        Hashtable info = new Hashtable();
        info.put("", "info");
        info.put("result", 0);
        info.put("resultmsg", "");
        return info;
    }

    /**
     * Only "layout" and "dataview" are accepted. For either one, every object that ReportLayout or
     * ReportDataView lists for the current user is kept if its offline folder exists on disk. Any
     * other value throws; the exception is caught, so the result holds only the info table and an
     * empty collection.
     */
    public Object listAllOffline(String baseFolder) {
        log.debug("In listAllOffline for:" + baseFolder);

        Vector rptContent = new Vector();
        Hashtable info = createAdditionalInfo();
        Vector col = new Vector();
        try {
            String rootFolder = null;
            String folderName = null;
            String qryStr = null;
            Iterator objs = null;
            if (baseFolder.equals("layout")) {
                objs = ReportLayout.list(qryStr, new ArrayList(), getUserObj());
            } else if (baseFolder.equals("dataview")) {
                objs = ReportDataView.list(qryStr, getUserObj());
            } else
                throw new Exception("Invalid report type: " + baseFolder);

            while (objs.hasNext()) {
                DBObject rptObj = (DBObject) objs.next();
                if (baseFolder.equals("layout"))
                    folderName = ((ReportLayout) rptObj).getReportLayoutID();
                else
                    folderName = ((ReportDataView) rptObj).getReportDataViewID();
                if (folderName != null) {
                    // For example, layout ID "42" gives "layout/42" on Unix, which is appended to
                    // the object's offline root.
                    String relativePath = baseFolder + File.separator + folderName;
                    Offline offline = new Offline();
                    offline.setOfflineParameters(rptObj.getDataClass(), folderName);
                    rootFolder = offline.getOfflineRootFolder();
                    // With an absolute path, the root already names this object's own folder, so
                    // the type/ID part is dropped.
                    if (offline.getIsAbsolutePath()) {
                        relativePath = "";
                    }
                    String filePath = rootFolder + relativePath;
                    File f = new File(filePath);
                    if (f.exists()) {
                        // Layouts are added to rptContent as single-element Vectors ahead of the
                        // info table, while data views are gathered in col, which is added after
                        // it.
                        if (baseFolder.equals("layout")) {
                            Vector v1 = new Vector();
                            v1.add(rptObj);
                            rptContent.add(v1);
                        } else
                            col.add(rptObj);
                    }
                }
            }
            info.put("resultlist", 1);

        } catch (Exception ex) {
            log.error("Exception occured in listAllOffline", ex);
        }
        // The returned order is therefore any layout vectors, then the info table, then the data
        // view collection.
        rptContent.add(info);
        rptContent.add(col);
        log.trace("Done listAllOffline List");
        return rptContent;
    }

    /**
     * Gets the report file object
     */
    private Properties getOfflineReport(File file, String fileExt) throws Exception {
        Properties fileObj = null;
        String name = file.getName();
        // An empty fileExt accepts every file; a non-matching name returns null, and the caller
        // skips it. A matching file is read as a properties file, and a read failure propagates
        // and aborts the whole listing. The stream is closed in the finally block even when load
        // fails.
        if (fileExt.length() == 0 || name.endsWith(fileExt)) {
            fileObj = new Properties();
            FileInputStream fis = new FileInputStream(file);
            try {
                fileObj.load(fis);
            } finally {
                fis.close();
            }
            fileObj.put("", "file");
            String createdTime = (String) fileObj.get("created_time");
            // The created_time text is parsed as a GMT timestamp and replaced by a CADate, so that
            // the default created_time sort compares date objects rather than strings.
            if (createdTime != null) {
                CADate dt = new CADate(createdTime, "yyyy/MM/dd HH:mm:ss", CADate.GMT);
                fileObj.put("created_time", dt);
            }
        }
        return fileObj;
    }

    /**
     * Lists the report files in one folder, sorts them and returns [info, files]. For example,
     * baseFolder "dataview", folderName "7" and fileExt ".dat" read every file ending in ".dat"
     * under "<root>dataview/7/". A folderName of "*" or empty stays at the baseFolder level.
     */
    public Object listOfflineReports(String baseFolder, String folderName, String fileExt, String sortPropName,
                                     String sortOrder) {
        log.debug("In listOfflineReports: baseFolder=" + baseFolder + ",folderName=" + folderName);

        Vector rptContent = new Vector();
        Vector fileObjs = new Vector();
        String filePath = null;

        Hashtable info = createAdditionalInfo();
        info.put("baseFolder", baseFolder);
        info.put("folderName", folderName);
        info.put("fileExt", fileExt);
        try {
            String rootFolder = null;
            String relativeFilePath = "";
            if (!ReportUtil.isEmpty(baseFolder)) {
                relativeFilePath = relativeFilePath + baseFolder + File.separator;
            }
            if (!ReportUtil.isEmpty(folderName) && !folderName.equals("*")) {
                relativeFilePath = relativeFilePath + folderName + File.separator;
            }

            if (ReportUtil.isEmpty(fileExt)) {
                fileExt = "";
            }
            DBObject rptObj = null;
            // A specific report object is looked up only when a real folder name is given. With
            // "*" or an unknown type, rptObj stays null and the default root of a fresh Offline is
            // used. A null baseFolder throws here and is reported through resultmsg.
            if (baseFolder.equalsIgnoreCase("dataview") && !folderName.equals("*")) {
                rptObj = ReportDataView.getReportDataView(folderName);
            } else if (baseFolder.equalsIgnoreCase("layout") && !folderName.equals("*")) {
                rptObj = ReportLayout.getReportLayout(folderName);
            }
            Offline offline = new Offline();
            if (rptObj != null) {
                offline.setOfflineParameters(rptObj.getDataClass(), folderName);
                if (offline.getIsAbsolutePath()) {
                    relativeFilePath = "";
                }
            }

            rootFolder = offline.getOfflineRootFolder();
            filePath = rootFolder + relativeFilePath;
            filePath = ReportUtil.normalizeFilePath(filePath);
            log.debug("filePath=" + filePath);
            // The check makes a baseFolder or folderName containing ".." fail when it leads out of
            // the root. It is done only when a root is known.
            if (!ReportUtil.isEmpty(rootFolder) && !isWithinFolder(new File(rootFolder), new File(filePath))) {
                throw new Exception("Invalid folder: " + relativeFilePath);
            }

            File file = new File(filePath);
            // A missing path, or one that is not a directory, is only logged. The listing then
            // comes back empty, yet "result" is still set to 1.
            if (file.isDirectory()) {
                File[] f = file.listFiles();
                if (f != null) {
                    for (int i = 0; i < f.length; i++) {
                        file = f[i];
                        Properties fileObj = getOfflineReport(file, fileExt);
                        if (fileObj != null) {
                            fileObjs.add(fileObj);
                        }
                    }
                }
            } else {
                log.error("Expected Error filepath does not exists:" + filePath);
            }
            file = null;

            // sort report array list
            if (ReportUtil.isEmpty(sortPropName)) {
                sortPropName = "created_time";
            }
            int sortOrd = 1;
            if (!ReportUtil.isEmpty(sortOrder)) {
                sortOrd = Integer.parseInt(sortOrder);
            }
            ComparatorImpl comp = new ComparatorImpl(sortPropName, sortOrd);
            Collections.sort(fileObjs, comp);

            info.put("result", 1);

        } catch (Exception ex) {
            log.error("Exception occured in listOfflineReports.", ex);
            info.put("result", 0);
            info.put("resultmsg", ex.getMessage());
        }
        rptContent.add(info);
        rptContent.add(fileObjs);
        log.debug("Done listOfflineReports");
        return rptContent;
    }

    /**
     * Deletes chosen ".dat" files from a report's offline folder, or the whole folder when
     * listFiles starts with "*". For example, baseFolder "layout", folderName "12" and a name "a"
     * remove "<root>layout/12/a.dat". Only the info table is returned.
     */
    public Object deleteOfflineReports(String baseFolder, String folderName, String listFiles) {
        log.debug("In deleteOfflineReports: baseFolder=" + baseFolder + ",folderName=" + folderName + ",listFiles="
                + listFiles);

        Vector rptContent = new Vector();
        Hashtable info = createAdditionalInfo();
        info.put("baseFolder", baseFolder);
        info.put("folderName", folderName);
        info.put("listFiles", listFiles);

        String filePath = null;
        boolean deleteFolder = false;
        File file = null;
        DBObject obj = null;
        String relativeFilePath = "";
        try {
            // Both parts are required, because a delete must never be aimed at the bare root
            // folder.
            if (ReportUtil.isEmpty(baseFolder)) {
                throw new Exception("Base folder is empty");
            }
            if (ReportUtil.isEmpty(folderName)) {
                throw new Exception("Base folder name is empty");
            }
            relativeFilePath = relativeFilePath + baseFolder + File.separator;

            relativeFilePath = relativeFilePath + folderName + File.separator;
            // An unmatched baseFolder, or an ID with no matching object, leaves obj null, and the
            // static offline folder is used as the root.
            if (baseFolder.equalsIgnoreCase("dataview")) {
                obj = ReportDataView.getReportDataView(folderName);
            }
            if (baseFolder.equalsIgnoreCase("layout")) {
                obj = ReportLayout.getReportLayout(folderName);
            }
            String rootFolder = null;
            if (obj != null) {
                Offline offline = new Offline();
                offline.setOfflineParameters(obj.getDataClass(), folderName);
                rootFolder = offline.getOfflineRootFolder();
                if (offline.getIsAbsolutePath()) {
                    relativeFilePath = "";
                }
            }
            if (ReportUtil.isEmpty(rootFolder)) {
                rootFolder = m_rptOfflineFolder;
            }
            // The trailing separator makes root plus the relative path a path inside the root, and
            // gives the containment check a directory base.
            if (!rootFolder.endsWith(File.separator)) {
                rootFolder = rootFolder + File.separator;
            }
            filePath = rootFolder + relativeFilePath;
            log.debug("filePath=" + filePath);
            if (!isWithinFolder(new File(rootFolder), new File(filePath))) {
                throw new Exception("Invalid folder: " + relativeFilePath);
            }
            // In folder mode the folder path itself is handed to Util.getArgs in place of file
            // names, and each resulting entry is deleted as given.
            if (listFiles.startsWith("*")) {
                listFiles = filePath;
                deleteFolder = true;
            }
            String f = null;
            Vector fileList = Util.getArgs(listFiles);
            Enumeration e = fileList.elements();
            while (e.hasMoreElements()) {
                if (deleteFolder) {
                    f = (String) e.nextElement();
                } else {
                    f = filePath + (String) e.nextElement();
                    f = f + ".dat";
                }
                // In folder mode targets are checked against the root; in file mode each one is
                // checked against the object's folder, so a name like "../x" is refused. A refusal
                // throws and stops the loop, and files deleted before it stay deleted.
                File baseDir = new File(deleteFolder ? rootFolder : filePath);
                if (!isWithinFolder(baseDir, new File(f))) {
                    throw new Exception("Invalid file name: " + f);
                }
                ReportUtil.deleteFile(f);
            }

            // After individual deletions the folder is removed once it is empty. file.list()
            // returns null when the path is not a directory, and in that case nothing more is
            // deleted.
            if (!deleteFolder) {
                // to delete folder if no files are there in the folder
                file = new File(filePath);
                String[] files = file.list();
                if (files != null && files.length == 0) {
                    log.debug("Directory is empty");
                    ReportUtil.deleteFile(filePath);
                }
            }
            file = null;
            info.put("result", 1);
        } catch (Exception ex) {
            log.error("Exception occured in deleteOfflineReports.", ex);
            info.put("result", 0);
            info.put("resultmsg", ex.getMessage());
        }
        rptContent.add(info);
        log.trace("Done deleteOfflineReports");
        return rptContent;
    }

    /**
     * Builds an Offline job from the report URL, user, time zone, extra parameters and flags. When
     * Offline does not ask for a separate JVM, the job runs here and its result table comes before
     * the info table. Otherwise the job is queued and started, and only the info table is
     * returned.
     */
    public Object processOffline(String url, String baseFolder, String folder, String fileName, String outType,
                                 String serverSideResource, String debug, String extraParams, String saveParams) {
        boolean createJVM = false;
        log.trace("In ProcessOffline");
        Trace.timingTrace("COFF0062", "ProcessOffline StartTimer");
        Vector rptContent = new Vector();
        Hashtable info = createAdditionalInfo();
        try {
            Offline offline = new Offline();
            offline.setFileName(fileName);
            offline.setTimeZone(getTimeZone());
            // Context parameter 2 holds the logged-in user; without it, Offline gets no user
            // object.
            Object m_userObj = getContext().getParameter(2);
            if (m_userObj != null) {
                offline.setLoggedInUserObj((LoggedInUser) m_userObj);
                log.debug("In ProcessOffline  user locale.." + offline.getLoggedInUserObj().getLocale());
            }
            // The report ID taken from the URL, together with the table name chosen by baseFolder,
            // selects the report's offline settings. Any other baseFolder skips this step.
            String rptID = offline.getReportID(url);

            if (baseFolder.equalsIgnoreCase("dataview")) {
                offline.setOfflineParameters("usm_report_dataview", rptID);
            } else if (baseFolder.equalsIgnoreCase("layout")) {
                offline.setOfflineParameters("usm_report_layout", rptID);
            }
            // The extra parameters are applied after the report-specific settings.
            offline.setOfflineParameters(extraParams);
            // Boolean.valueOf yields true only for "true" in any case; null or any other text
            // gives false.
            offline.setDebug(Boolean.valueOf(debug));

            // getCreateJVM is read only after all parameters and the debug flag have been applied.
            createJVM = offline.getCreateJVM();
            // The server-side flag is changed only when a value is supplied; otherwise Offline
            // keeps its own setting.
            if (!ReportUtil.isEmpty(serverSideResource)) {
                offline.setIsServerSide(Boolean.valueOf(serverSideResource));
            }
            if (Boolean.valueOf(saveParams))
                offline.save();
            if (!createJVM) {
                Hashtable offlineRptObj = offline.processOffline(url, baseFolder, folder, fileName);
                rptContent.add(offlineRptObj);
            } else {
                // The queued path receives the raw string arguments instead of the configured
                // Offline fields.
                offline.addToQueue(url, baseFolder, folder, fileName, extraParams, serverSideResource, debug, saveParams);
                offline.executeOffline();
            }
            info.put("result", 1);
        } catch (Exception ex) {
            info.put("result", 0);
            // When an exception has no message, toString supplies at least the exception class
            // name for resultmsg.
            if (ex.getMessage() != null)
                info.put("resultmsg", ex.getMessage());
            else
                info.put("resultmsg", ex.toString());
            log.error("Exception occured in ProcessOffline.", ex);
        }
        rptContent.add(info);
        Trace.timingTrace("COFF0899", "Done ProcessOffline EndTimer ");
        return rptContent;
    }
}
