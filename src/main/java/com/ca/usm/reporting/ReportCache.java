package com.ca.usm.reporting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This utility class provides the functionality to cache
 * report.
 *
 */
public class ReportCache {

    static private final Log log = LogFactory.getLog(ReportCache.class);
    //--------------------------------------------------------------------------
    //
    // M E M B E R   V A R I A B L E S
    //
    //

    // The properties object which stores the entries in the cache index file.
    // I.E. The file which takes the report ID and stores its equivalent file in cache.
    private static Properties m_cache = new Properties();
    // The format of file names in the cache report folder.
    private static SimpleDateFormat m_sdf = new SimpleDateFormat("ddMMMyy_HHmmss_S");

    // The cache configuration file which holds the Report ID set to file name in cache folder.
    private static final String CACHE_FILE_NAME = "report_cache.dat";
    // The file name format in the cache folder: cache_ReportID_DateTime.csv
    private static final String CACHE_FILE_NAME_PREFIX = "cache_";

    // The Java object to the actual cache index file
    private static File m_cachedIndexFile = null;
    private File m_cachedFile = null;
    // The file name of the cached result
    private String m_cachedFileName = null;
    // The writer used to write the cached result file
    private OutputStreamWriter m_cacheRptOS;

    //--------------------------------------------------------------------------
    //
    // C O N S T R U C T O R
    //
    //

    // Load cached index file on initialize of cache class.
    // Store the index file as a Properties object.
    static {
        // A missing index file leaves the cache empty. Load errors are logged rather than thrown,
        // so the class still initializes.
        String cachedIndexFilePath = "";
        try {
            Offline o = new Offline();
            cachedIndexFilePath = o.getReportBinPath() + CACHE_FILE_NAME;
            m_cachedIndexFile = new File(cachedIndexFilePath);
            if (m_cachedIndexFile.exists()){
                // If the file is available open it and load into the Properties object
                FileInputStream cacheIS = new FileInputStream(m_cachedIndexFile);
                m_cache.load(cacheIS);
                cacheIS.close();
            }
        }
        catch (IOException e) {
            log.error("Error could not load report cache from:" + cachedIndexFilePath);
        }
        catch (Exception ex) {
            log.error("CGRPT0000", ex);
        }
    }

   /**
    * Produces "k1=v1,k2=v2," with a trailing comma, in the Hashtable's enumeration order. Keys and
    * values must be Strings.
    */
   private static String convertHashtableToString(Hashtable h) {
       if (h == null) {
           return "";
       }
       String ret = "";
       Enumeration eK = h.keys();
       Enumeration eV = h.elements();
       while (eK.hasMoreElements()) {
           ret += ((String)eK.nextElement()) + "=" + ((String)eV.nextElement())+",";
       }
       return ret;
   }


    /**
     * Creating a new cache object for the specified report. It locates the cached report file
     * and sets cache ID to Report cache ID consiting of rptID[cacheKeys].
     *
     * @param rptID specifies the report ID whose details are to be retrieved from the cache.
     * @param cacheKeys hashtable containing keys used to identify a cache file used in conjunction with rptID.
     */
    public ReportCache(String rptID) throws Exception{
        this(rptID,null);
    }
    public ReportCache(String rptID,Hashtable cacheKeys) throws Exception{

        // Storing report ID
        m_rptID = rptID;
        // Report "R1" with keys {region=EU} gives "R1_[region=EU,]". An empty table is treated
        // like no keys.
        if (cacheKeys != null && cacheKeys.size() > 0) {
           m_cacheID = m_rptID + "_[" + convertHashtableToString(cacheKeys) + "]";
        } else {
           m_cacheID = m_rptID;
        }
        Offline o = new Offline();
        m_cacheFilePath = o.getReportDataPath();

        // Getting the file name of the corresp ID from cache index.
        m_cachedFileName = (String)m_cache.get(m_cacheID);

        // Find the cache entry if report id is requested as the cache id does not exist
        // and a cacheKey was not used when creating the cache entry
        if (m_cachedFileName == null && cacheKeys == null) {
            String foundKey = findCacheEntry(m_cacheID,true);
            if (foundKey != null) {
                m_cachedFileName = (String)m_cache.get(foundKey);
            }
        }
        if ( m_cachedFileName != null ) {
            // Creates a File object for the cached report
            m_cachedFile = new File(getCacheFilePath());
            // A stale entry is removed only from memory. The index file is not rewritten here.
            if (!m_cachedFile.exists()) {
                m_cachedFile = null;
                m_cache.remove(m_cacheID);
            }
        }
        // A new file name enters the index only when closeCacheOutputStream runs after writing.
        if (m_cachedFile == null) {
            // If does not exist create a new file name for this report.
            String time;
            synchronized (m_sdf) { time = m_sdf.format(new Date()); }
            m_cachedFileName = CACHE_FILE_NAME_PREFIX + rptID + "_" + time + ".csv";
            m_cachedFile = new File(getCacheFilePath());
        }
    }


    /**
     * Returns a cache object for the report if it has a refresh time,
     * flagged either to fetch data from the cache or to cache this request.
     */
    public static ReportCache getReportCache(ReportDataView dvObj,Hashtable cacheKeys) throws Exception {
        // Returns null when the data view is null or its refresh time is not positive, meaning no
        // caching for this request.
        ReportCache rCache = null;
        if (dvObj != null) {
            String rptID = dvObj.getReportDataViewID();
            int refreshTime = dvObj.getRefreshTime();
            if ( refreshTime > 0 ) {
                log.debug("Check if Report is cached.");
                rCache = new ReportCache(rptID,cacheKeys);
                if ( rCache.isCacheFileValid(refreshTime) ) {
                    log.debug("Report is cached.");
                    rCache.setFetchDataFromCache(true);
                    rCache.setCacheThisRequest(false);
                }
                else {
                    log.debug("Report is not cached. Fetch data and cache it.");
                    rCache.setCacheThisRequest(true);
                }
            }
        }
        return rCache;
    }

    /**
     * Disposes the cache object. Closes the output stream if it was opened.
     */
    public void finalize(){
        try {
            closeCacheOutputStream();
        }
        catch (Exception e) {
            // TODO: Internationalize exception message.
            log.error("RCACH0000", e);
        }
    }


    //--------------------------------------------------------------------------
    //
    // P U B L I C   M E T H O D S
    //
    //

    /**
     * Returns the absolute path of the cache directory.
     */
    public String getCacheAbsolutePath(){
        return m_cacheFilePath;
    }


    /**
     * Returns the cache file object for further manipulation.
     */
    public File getCacheFile() throws Exception{
        return m_cachedFile;
    }

    public String getCFileName(){
        return m_cachedFileName;
    }

    /**
     * Returns the cache file aboslute path containing both the
     * cache path and the file name.
     */
    public String getCacheFilePath(){
        return m_cacheFilePath + m_cachedFileName;
    }

    /**
     * Returns the cache file aboslute path containing both the
     * cache path and the file name.
     */
    public String getCacheFilePath(String fileName){
        return m_cacheFilePath + fileName;
    }

    /**
     * Returns the relative URL of the cached result.
     */
    public String getRelativeURL(){
        return ReportUtil.getRelativeURL(getCacheFilePath(),"icreportdataview",m_rptID);
    }

    /**
     * Determines whether the cache is valid or not depending on when
     * it was created. Cache is said to be valid if it is created
     * within 'refreshTime' of the current time.
     *
     * @param refreshTime: Validity time of cache in minutes.
     */
    public boolean isCacheFileValid(int refreshTime){
            boolean isValid = false;
            long fTime = m_cachedFile.lastModified();
            // Get the expiry time for the file and check if it has expired or is still valid
            // refreshTime is in minutes -- need to convert to ms
        long rt = (refreshTime * 60L * 1000) + fTime ;
        long now = System.currentTimeMillis();
        if ( rt >= now) {
                if( m_cachedFile.exists()) {
                    isValid = true;
                }
            }
            return isValid;
    }

    /**
     * Returns the cache output stream. If cache output stream is not available, it is created.
     */
    public OutputStreamWriter getCacheOutputStream() throws Exception{
        // Opened lazily once. Later calls return the same writer.
        if ( m_cacheRptOS == null ){
            m_cacheRptOS = ReportUtil.getOutputStreamWriter(getCacheFilePath());
        }
        return m_cacheRptOS;
    }

    /**
     * Closes the cache output stream if it is already opened.
     */
    public void closeCacheOutputStream() throws Exception{
        if (m_cacheRptOS != null){
            log.debug("Closing Cache output stream");
            // The entry is added and saved only if this cache ID is not indexed yet, so an
            // existing entry keeps its file name.
            if (m_cache.get(m_cacheID) == null) {

                m_cache.put(m_cacheID,m_cachedFileName);
                saveCacheIndexFile();

            }
            m_cacheRptOS.close();
        }
    }

    private void saveCacheIndexFile() throws Exception {
        // Locks on the shared index File and rewrites the whole index each time.
        synchronized (m_cachedIndexFile) {
                FileOutputStream cacheOS = new FileOutputStream(m_cachedIndexFile);
                m_cache.store(cacheOS, "Report cache list:");
                cacheOS.close();
                cacheOS = null;
                m_cachedIndexFile.notify();
            }
    }

    private String findCacheEntry(String cacheID,boolean search) {
        String cVal = (String)m_cache.get(cacheID);
        if (cVal == null && search) {
            Enumeration e1 = m_cache.keys();
            while (e1.hasMoreElements()){
                String rptKey = (String) e1.nextElement();
                if(rptKey.startsWith(cacheID + "_[")){
                    log.debug("Found cache entry for: " + rptKey);
                    return rptKey;
                }
            }
        }
        return cVal != null ? cacheID : null;
    }

    public void removeFromCache() throws Exception {
        // Deletion failures are ignored. The entry is still removed, and the index is saved even
        // when nothing was found.
        String cacheID = findCacheEntry(m_rptID,true);
        if ( cacheID != null ) {
            String fileName = (String)m_cache.remove(cacheID);
            if (fileName != null) {
                try {
                    ReportUtil.deleteFile(getCacheFilePath(fileName));
                }
                catch(Exception e){
                }
            }
        }
       saveCacheIndexFile();
    }


    private boolean m_cacheThisReq = false;
    private boolean m_fetchDataFromCache = false;
    /**
     * These flags are set only by getReportCache.
     */
    public boolean cacheThisRequest(){
        return m_cacheThisReq;
    }

    public boolean fetchDataFromCache(){
        return m_fetchDataFromCache;
    }

    protected void setCacheThisRequest(boolean cacheThisReq){
        m_cacheThisReq = cacheThisReq;
    }

    protected void setFetchDataFromCache(boolean fetchDataFromCache){
        m_fetchDataFromCache = fetchDataFromCache;
    }

    /**
     * The Report ID of the report..to be cached.
     */
    private String m_rptID = null;

    /**
     * The Report ID[CacheKey] of the report..to be cached.
     */
    private String m_cacheID = null;


    /**
     * The absolute path of the directory containing cached reports
     */
    private String m_cacheFilePath = null;
}
