/*
 * Keeps a version number, taken from file modification times in a watched scripts folder, that
 * browser-cache handlers read through static getters. On application start it reads the folder
 * from the "webcache" system configuration, falling back to a path under the file store root. It
 * then starts a background thread that first sets the key to the newest modification time among
 * the folder's entries, then blocks on a WatchService and updates the key on each modify event.
 * Shutdown sets the stopped flag and closes the watch service, which ends that thread.
 */
package com.ca.usm.system.cache;

import com.ca.usm.system.ApplicationLifecycleListener;
import com.ca.usm.system.SpringApplicationContext;
import com.ca.usm.system.configuration.ConfigurationManager;
import com.ca.usm.util.Util;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.FileTime;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides information to all cache handlers on the current cache version to be
 * loaded into the browsers
 * 
 */
public class WebCacheVersionHandler implements ApplicationLifecycleListener {

    private static final Log log = LogFactory.getLog(WebCacheVersionHandler.class);
    /**
     * Static and volatile because the watcher thread writes it while other threads read it through
     * the static getter, and all instances share one value.
     */
    private static volatile long dynamicVersionkey = 0L;
    private static long staticVersionkey = 0L;

    private String dynamicWatchFolder = null;
    private String staticFileToWatch = null;

    private volatile WatchService watchService = null;
    /**
     * Read by the watcher thread right after it publishes the watch service, so a shutdown that
     * comes before the service exists still stops the thread.
     */
    private volatile boolean stopped = false;

    @Override
    public void applicationStarted() {
        log.debug("Initilizing the WebCacheVersionHandler");
        // Cleared so a later start after a shutdown can run the watcher again.
        stopped = false;
        ConfigurationManager confManager = (ConfigurationManager) SpringApplicationContext.getBean("configManager");
        dynamicWatchFolder = (String) confManager.getSystemConfigValue("webcache", "foldertowatch");
        if (dynamicWatchFolder == null)
            dynamicWatchFolder = Util.getFileStoreRootPath() + "/custom/explorer/scripts";
        initializeDynamicWatch();

        staticFileToWatch = (String) confManager.getSystemConfigValue("webcache", "filetowatch");
        if (staticFileToWatch == null)
            staticFileToWatch = "";
        initializeStaticWatch();
    }

    @Override
    public void applicationDestroyed() {
        stopped = true;
        WatchService ws = watchService;
        if (ws != null) {
            try {
                ws.close();
            } catch (IOException e) {
                log.warn("Closing the watch service failed", e);
            }
        }
    }

    private void initializeDynamicWatch() {
        log.debug("Initializing the dynamic watch. STARTED");

        // The scan and the blocking watch run on their own thread, so application start returns
        // without waiting for them.
        Thread directoryWatchThread = new Thread(new Runnable() {

            @Override
            public void run() {
                Path path = Paths.get(dynamicWatchFolder);
                // Initial inspection of all the files.
                try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(path)) {
                    FileTime mostRecent = null;
                    for (Path file : directoryStream) {
                        // The first entry seeds the maximum; an empty folder leaves it null and
                        // the key becomes 0. For entries modified at 1000 and 3000 ms the key ends
                        // at 3000.
                        if (mostRecent == null)
                            mostRecent = Files.getLastModifiedTime(file);
                        FileTime current = Files.getLastModifiedTime(file);
                        if (current.compareTo(mostRecent) > 0)
                            mostRecent = current;

                    }
                    dynamicVersionkey = mostRecent == null ? 0 : mostRecent.toMillis();
                } catch (IOException e) {
                    log.warn("Some problem with the path and setting the cache key.", e);
                    // An unreadable or missing folder leaves the key at 0.
                    dynamicVersionkey = 0;
                }

                log.debug("Initilizing the dynamicUniquekey:" + dynamicVersionkey);

                WatchService w = null;
                try {
                    w = path.getFileSystem().newWatchService();
                    // Published before registering so applicationDestroyed can close it from
                    // another thread.
                    watchService = w;
                    // If shutdown came before the service was published, closing it here makes the
                    // register call throw ClosedWatchServiceException, which ends the thread
                    // through the outer catch.
                    if (stopped)
                        w.close();
                    // Only modifications are reported; created or deleted entries do not change
                    // the key.
                    path.register(w, StandardWatchEventKinds.ENTRY_MODIFY);
                    WatchKey key = null;
                    // The loop runs until the watch service is closed; an IOException or
                    // InterruptedException in one pass is logged and waiting resumes.
                    while (true) {
                        key = null;
                        try {
                            // Blocks until events arrive; once the service is closed it throws
                            // ClosedWatchServiceException, which the inner catch does not handle,
                            // so the loop exits.
                            key = w.take();

                            List<WatchEvent<?>> watchEvent = key.pollEvents();
                            @SuppressWarnings("unchecked")
                            WatchEvent<Path> ev = (WatchEvent<Path>) watchEvent.get(0);
                            // An overflow event has no context; skipping it still resets the key
                            // in the finally block.
                            if (ev.context() == null)
                                continue;

                            Path fileName = ((Path) key.watchable()).resolve(ev.context());
                            dynamicVersionkey = Files.getLastModifiedTime(fileName).toMillis();
                            log.debug("Updating the dynamicUniquekey:" + dynamicVersionkey);
                        } catch (IOException | InterruptedException e) {
                            log.warn("Creating watch exception failed", e);
                        } finally {
                            // reset the key
                            if (key != null)
                                key.reset();
                        }
                    }
                } catch (ClosedWatchServiceException e) {
                    log.debug("Watch service closed, stopping the dynamic watch.");
                } catch (IOException e) {
                    log.warn("Creating watch exception failed");
                }
            }
        }, "DynamicVersionDirectoryWatcher");

        directoryWatchThread.start();

        log.debug("Completed the dynamic watch initialization.");
    }

    /**
     * Get the current file cache key to be used while loading dynamic scripts.
     * 
     * @return version key
     */
    public static long getDynamicVersionkey() {
        // Returns 0 until the watcher thread has finished its first scan.
        return dynamicVersionkey;
    }

    /**
     * Get the current file cache key to be used while loading Static scripts.
     * 
     * @return version key
     */
    public static long getStaticVersionkey() {
        return staticVersionkey;
    }

    private void initializeStaticWatch() {
        // Do nothing for now
    }
}
