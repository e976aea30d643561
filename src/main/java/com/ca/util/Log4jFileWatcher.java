/*
 * Ties a log4j file watchdog to the application lifecycle. On start it watches the file named by
 * the log4j.configuration system property, and on shutdown it stops that watchdog.
 */
package com.ca.util;

import com.ca.usm.system.ApplicationLifecycleListener;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class Log4jFileWatcher implements ApplicationLifecycleListener {

    Log4jFileWatchdog watchDog = null;

    @Override
    public void applicationStarted() {
        String configFile = System.getProperty("log4j.configuration");
        if (configFile != null) {
            try {
                 // The property is parsed as a URL, so a bare path with no scheme throws here and
                 // no watchdog starts.
                 watchDog = new Log4jFileWatchdog(new File(new URL(configFile).getPath()).getAbsolutePath());
                 watchDog.start();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    public void applicationDestroyed() {
        if (watchDog != null) {
          watchDog.stopMonitoring();
          // Interrupting wakes the thread from its sleep, so the loop sees the cleared flag and
          // exits without waiting out the delay.
          watchDog.interrupt();
        }
    }

}
