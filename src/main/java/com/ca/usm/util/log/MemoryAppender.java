package com.ca.usm.util.log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.MDC;
import org.apache.log4j.Priority;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

/**
 * <p>This is a custom appender that helps in monitoring log events</p>
 *
 */
public class MemoryAppender extends RollingFileAppender {

    /**
     * Limit on events held in memory across all ids. Going over it triggers clearMemoryLog().
     */
    private long maxMemoryLogs = 1000000;
    /**
     * Age in milliseconds after which a buffered id or a temp file counts as stale, e.g. 300000 is
     * five minutes.
     */
    private long maxMemoryTime = 300000;
    /**
     * Running count of buffered events, recounted from the table in clearMemoryLog().
     */
    private long memoryLogCounter = 0;
    /**
     * Ids that have logged an error. Their later events go straight to the file.
     */
    private List<String> errorUniqueIdList = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Buffered events for each id, kept in arrival order.
     */
    private Hashtable<String, List<LoggingEvent>> logHashTable = new Hashtable<String, List<LoggingEvent>>();

    /**
     * <p>Setter method for "maxMemoryLogs" property</p>
     *
     * @param value
     */
    public void setMaxMemoryLogs(String value) {
        // A non-numeric value throws NumberFormatException while the appender is configured.
        this.maxMemoryLogs = Long.parseLong(value);
    }

    /**
     * <p>Setter method for "maxMemoryTime" property</p>
     *
     * @param value
     */
    public void setMaxMemoryTime(String value) {
        this.maxMemoryTime = Long.parseLong(value);
    }

    @Override
    protected void subAppend(org.apache.log4j.spi.LoggingEvent event) {
        // Every event goes through buffering instead of being written directly.
        subAppendMemroryExt(event);
    }

    /**
     * <p>This implements the logic for filtering and saving logs in memory depending on whether
     * the context has an error event.</p>
     *
     * @param event
     */
    protected void subAppendMemroryExt(LoggingEvent event) {
        boolean isError = false;        
        boolean isErrorListed = false;    
        String uniqueId = null;        
        try {

            uniqueId = MDC.get("UNIQUEID") != null ? MDC.get("UNIQUEID").toString() : null;
            // Level ERROR and above (FATAL) triggers a flush. Lower levels are buffered.
            isError = (event.getLevel().toInt() >= Priority.ERROR_INT);
            isErrorListed = errorUniqueIdList.size() > 0 ? errorUniqueIdList.contains(uniqueId) : false;
            // Events logged outside a monitor, with no UNIQUEID, are dropped and never written.
            if (uniqueId == null) {
                return;
            }

            //if error is seen on the context the event details are already in the log file so write the current log event to the log file as well.
            //if the context has not seen an error as of yet then log the event to memory.
            //if the context has already seen an error write the event to log file.
            if (isError) {
                if (!isErrorListed) {
                    updateErrorList(uniqueId, true);
                }

                // Spilled temp files are written first, then memory, then the error itself. This
                // keeps older events ahead of newer ones.
                logEventFromMemory(uniqueId);
                // Clearing after the flush stops these events from being written again at the next
                // error or at end.
                updateEventLog(null, uniqueId, false);
                super.subAppend(event);
            } else {
                if (!isErrorListed) {
                    updateEventLog(event, uniqueId, true);
                } else {
                    super.subAppend(event);
                }
            }
        } catch (Exception ex) {
            LogLog.error(ex.getMessage(), ex);
        }
        finally{
            // Runs after every event, including events that returned early or failed.
            if(memoryLogCounter > maxMemoryLogs){
                clearMemoryLog();
            }
        }
    }

    /**
     * <p>This method is invoked to finish the log monitoring. Logs are either discarded or written to the file depending on whether
     * error event was seen on this context</p>
     *
     */
    public void endLogMonitor() {        
        try {                 
            // With no active monitor this throws. The exception is caught below, and the MDC keys
            // are still removed.
            String uniqueId = MDC.get("UNIQUEID").toString();
            // The trailing "_" matches temp file names of the form "<id>_<millis>.mtmp".
            final String uniq = uniqueId + "_";
            // The events of an error context are already in the file, so only the id needs
            // removing.
            if (errorUniqueIdList.contains(uniqueId)) {
                updateErrorList(uniqueId, false);
            } else {                
                // With no error, the buffered events and the temp files of this id are discarded.
                updateEventLog(null, uniqueId, false);
                
                File parentFile = new File(super.getFile());
                String dirPath = parentFile.getAbsolutePath();
                // The directory of the log file, which also holds the temp files.
                dirPath = dirPath.substring(0, dirPath.lastIndexOf(File.separator));

                File dir = new File(dirPath);

                File[] files = dir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.startsWith(uniq) && filename.substring(uniq.length()).matches("\\d+\\.mtmp");
                    }
                });

                for(File localFile : files){
                    localFile.delete();
                }
            }

        } catch (Exception ex) {
            LogLog.error(ex.getMessage(), ex);
        }
        finally {
            // Removed in finally so the thread's next monitor starts without an old id.
            MDC.remove("UNIQUEID");
            MDC.remove("THREADID");
        }
    }

    /**
     * <p>This method is invoked to write the event details kept in temporary files and in memory
     * for the given context to the log file</p>
     *
     * @param uniqueId
     */
    private synchronized void logEventFromMemory(String uniqueId){
        final String uniq = uniqueId + "_";        
        List<LoggingEvent> logList = null;
        Iterator<LoggingEvent> iterator = null;
        try {
            File parentFile = new File(super.getFile());
            String dirPath = parentFile.getAbsolutePath();
            dirPath = dirPath.substring(0, dirPath.lastIndexOf(File.separator));

            File dir = new File(dirPath);

            File[] files = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.startsWith(uniq) && filename.substring(uniq.length()).matches("\\d+\\.mtmp");
                }
            });
            // Names differ only in the millisecond stamp, so name order is spill order.
            Arrays.sort(files);
                        
            List<LoggingEvent> logListFromTempFile = null;

            for (File localFile : files) {
                // A file that cannot be read gives null and is deleted without being written.
                logListFromTempFile = deserializeData(localFile.getAbsolutePath());
                if (logListFromTempFile != null) {
                    iterator = logListFromTempFile.iterator();

                    while (iterator.hasNext()) {
                        super.subAppend(iterator.next());
                    }
                }

                // Deleted after replay so its events are not written twice.
                localFile.delete();
            }

            logList = logHashTable.get(uniqueId);

            if (logList != null) {
                iterator = logList.iterator();

                while (iterator.hasNext()) {
                    super.subAppend(iterator.next());
                }
            }            
        } catch (Exception ex) {
            LogLog.error(ex.getMessage(), ex);
        }
    }
    

    /**
     * <p>This method is invoked to add the event to memory for the current context, or to remove
     * all events of the context from memory</p>
     *
     * @param event
     * @param uniqueId
     * @param add
     */
    private synchronized void updateEventLog(LoggingEvent event, String uniqueId, boolean add){
        try {
            List<LoggingEvent> logList = null;
            if (add) {
                //if thread ID doesn't match with associated thread id of a unique id skip log event
                if (MDC.get("THREADID") != null && !MDC.get("THREADID").equals(Thread.currentThread().getId())) {
                    return;
                }
                
                logList = logHashTable.get(uniqueId);
                if (logList != null) {
                    logList.add(event);
                } else {
                    logList = new ArrayList<LoggingEvent>();
                    logList.add(event);
                    logHashTable.put(uniqueId, logList);
                }
                memoryLogCounter++;
            } else {
                logList = logHashTable.get(uniqueId);
                // Keeps the counter in step with the entries being removed.
                memoryLogCounter -= logList != null ? logList.size() : 0;

                logHashTable.remove(uniqueId);
            }            
        } catch (Exception ex) {
            LogLog.error(ex.getMessage(), ex);
        }
    }

    /**
     * <p>This method is invoked to update the list of unique_ids on which error event has already been seen</p>
     *
     * @param uniqueId
     * @param add
     */
    private synchronized void updateErrorList(String uniqueId, boolean add){
        try {
            if (add) {
                // The list acts as a set: an id is never added twice.
                if (!errorUniqueIdList.contains(uniqueId)) {
                    errorUniqueIdList.add(uniqueId);
                }
            } else {
                errorUniqueIdList.remove(uniqueId);
            }
        } catch (Exception ex) {
            LogLog.error(ex.getMessage(), ex);
        }
    }
    
    /**
     * <p>This method will be invoked once more than "maxMemoryLogs" log events are held in memory. This method will remove any stale
     * logs from memory and will store the event details to temporary files.</p>
     *
     */
    protected synchronized void clearMemoryLog(){
        try {            
            long eventTimeStamp = 0;

            List<LoggingEvent> logList = null;
            String uniqueId = null;
            long actualLogCount = 0;
            
            Enumeration<String> enu = logHashTable.keys();
            while (enu.hasMoreElements()) {
                uniqueId = enu.nextElement();
                logList = logHashTable.get(uniqueId);
                if (logList == null) {
                    continue;
                }
                
                // Age is judged by the newest event of each id. Lists always hold at least one
                // event, because a list is created together with its first event.
                eventTimeStamp = logList.get(logList.size() - 1).getTimeStamp();
                if (Calendar.getInstance().getTime().getTime() - eventTimeStamp > maxMemoryTime) {
                    // Hashtable's key enumeration allows entries to be removed during this loop.
                    updateEventLog(null, uniqueId, false);

                    continue;
                }
                actualLogCount += logList.size();
            }

            // Recount from the ids that remain after stale ones are dropped.
            memoryLogCounter = actualLogCount;

            //if remaining 25% of available memory is reached serialize logs to temporary file to free up memory
            if ((((maxMemoryLogs - actualLogCount) * 100) / maxMemoryLogs) < 25) {
                uniqueId = null;
                logList = null;

                File parentFile = new File(this.fileName);
                String dirPath = parentFile.getAbsolutePath();
                dirPath = dirPath.substring(0, dirPath.lastIndexOf(File.separator));

                enu = logHashTable.keys();
                while (enu.hasMoreElements()) {
                    uniqueId = enu.nextElement();
                    logList = logHashTable.get(uniqueId);

                    // One file per id per spill. Repeated spills add more files, and
                    // logEventFromMemory replays them all.
                    serializeData(dirPath + File.separator + uniqueId + "_" + Calendar.getInstance().getTime().getTime() + ".mtmp", logList);
                    updateEventLog(null, uniqueId, false);
                }

                // Every buffered event is now on disk.
                memoryLogCounter = 0;
            }

            //removing any stale temporary files so they don't occupy our disk space
            long purgeTime = System.currentTimeMillis() - this.maxMemoryTime;

            File parentFile = new File(super.getFile());
            String dirPath = parentFile.getAbsolutePath();
            dirPath = dirPath.substring(0, dirPath.lastIndexOf(File.separator));

            File dir = new File(dirPath);

            File[] files = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.contains(new StringBuffer(".mtmp"));
                }
            });

            for (File localFile : files) {
                if (localFile.lastModified() < purgeTime) {
                    localFile.delete();
                }
            }

        } catch(Exception ex){
            LogLog.error(ex.getMessage(), ex);
        }
    }
    
    /**
     * <p>This method will serialize the log events to a temporary file.</p>
     *
     */
    private void serializeData(String filename, List<LoggingEvent> arrayList){        
        // A failed write is only logged. The caller still removes the events from memory.
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filename);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(arrayList);
            oos.close();
        } catch (FileNotFoundException ex) {
            LogLog.error(ex.getMessage(), ex);
        } catch (IOException ex) {
            LogLog.error(ex.getMessage(), ex);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    LogLog.error(ex.getMessage(), ex);
                }
            }
        }
    }
    
    /**
     * <p>This method will de-serialize the log events previously saved to a temporary file to memory.</p>
     *
     */
    private List<LoggingEvent> deserializeData(String filename){
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        List<LoggingEvent> logListFromFile = null;
        // Any read failure is logged and returns null.
        try {
            fis = new FileInputStream(filename);
            ois = new ObjectInputStream(fis);

            logListFromFile = (List<LoggingEvent>) ois.readObject();
            ois.close();
        } catch (FileNotFoundException ex) {
            LogLog.error(ex.getMessage(), ex);
        } catch (IOException ex) {
            LogLog.error(ex.getMessage(), ex);
        } catch (ClassNotFoundException ex) {
            LogLog.error(ex.getMessage(), ex);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    LogLog.error(ex.getMessage(), ex);
                }
            }
        }
        
        return logListFromFile;
    }
}
