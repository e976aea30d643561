package com.ca.util;

import org.apache.log4j.LogManager;
import org.apache.log4j.helpers.FileWatchdog;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * This is a subclass of FileWatchdog that reconfigures log4j from the
 * <code>filename</code> field, and has a public
 * <code>stopMonitoring()</code>
 *
 */
class Log4jFileWatchdog extends FileWatchdog {

    /**
     * Flag to stop the <code>run()</code> loop
     */
    private boolean monitor = true;

    /**
     * Constructor is protected enough to just grant access to package and
     * subclasses
     */
    protected Log4jFileWatchdog(String filename) {
        super(filename);
    }

    /**
     * Stop monitoring the file for changes.
     */
    public void stopMonitoring() {
        // Clearing the flag ends the loop after the current sleep. Interrupting the thread cuts
        // that sleep short.
        monitor = false;
    }

    /**
     * Overriding the default implementation of the method <code>run()</code>
     * to use the <code>monitor</code> flag
     */
    public void run() {
        while (monitor) {
            try {
                // An interrupt only ends the sleep early; the flag decides whether the loop exits.
                Thread.sleep(this.delay);
            } catch (InterruptedException e) {
                // we caught an interrupt and possibly will
                // finish the run loop
            }
            // The flag is checked again so a stop that arrives during the sleep does not trigger
            // one more reconfiguration.
            if (monitor) {
                checkAndConfigure();
            }
        }
    }

    /**
     * Reconfigures log4j from <code>filename</code> when the file changes.
     */
    protected void doOnChange() {
        // A fresh configurator rereads the whole file on each detected change.
        new DOMConfigurator().doConfigure(this.filename,
                LogManager.getLoggerRepository());
    }
}
