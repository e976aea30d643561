package com.ca.usm.datasource;

import com.ca.usm.system.ApplicationLifecycleListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is used to check for idle database connections and clean up as needed. It is
 * stopped through the applicationDestroyed method
 * 
 */

public class DBSourcePoolThread extends Thread
        implements ApplicationLifecycleListener {

    /**
     * Pause between sweeps: 1000 ms * 60 = 60,000 ms, one minute.
     */
    private static final int IDLE_TIMEOUT_1MIN = 1000 * 60;

    private static final Log log = LogFactory.getLog(DBSourcePoolThread.class);

    private boolean run = true;

    /**
     * Constructs and starts a new DBSourcePoolThread
     * 
     */
    public DBSourcePoolThread() {
        super("Thread-DB-Source-Pool-Thread");

        // Daemon, so the sweeper never keeps the JVM alive on its own.
        setDaemon(true);
        // The sweep starts as soon as the object is constructed; no separate start call is needed.
        start();
    }

    /*
     * @see
     * com.ca.usm.system.ApplicationLifecycleListener#applicationStarted()
     */
    public void applicationStarted() {
    }

    /*
     * @see
     * com.ca.usm.system.ApplicationLifecycleListener#applicationDestroyed()
     */
    public void applicationDestroyed() {
        run = false;
        // Wakes the thread from its one-minute sleep so it sees run == false right away.
        interrupt();
    }

    /**
     * This is the main logic where idle database connections are freed
     * once a minute
     */
    public void run() {
        while (run) {
            log.trace("Calling DBSource freeIdleConnections");
            DBSource.freeIdleConnections();
            try {
                // An interrupt lands in the catch below and is only logged; the loop then rechecks
                // run.
                sleep(IDLE_TIMEOUT_1MIN);
            } catch (Exception ignore) {
                log.debug("Error while cleaning up database connections", ignore);
            }
        }
    }
}
