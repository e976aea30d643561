package com.ca.usm.util.log;

import java.util.Random;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

/**
 * <p>This class implements monitoring functionality for the application. The methods in this
 * class help to start and end the monitoring. Monitoring is implemented by creating a unique id
 * in the application context (MDC) and then logging events to memory until the end of the monitoring.
 * At the end of monitoring either logs are discarded from memory or written to a file.</p>

 */
public class LogMonitor {

    /**
     * <p>Start the log monitoring with default unique id. </p>
     *
     */
    public static void Start() {
        // With an empty prefix, the id is just the random number.
        Start("");
    }

    /**
     * <p>Start the log monitoring with user supplied string used in unique id</p>
     *
     */
    public static void Start(String prefix) {
        // The id is the prefix followed by a random number from 0 to 99999999.
        Random uniqueId = new Random();
        Logger rootLogger = Logger.getLogger("com.ca.usm");
        // Monitoring starts only when a "memory" appender is attached to the com.ca.usm logger.
        // Otherwise no MDC keys are set and events are not buffered.
        if (rootLogger.getAppender("memory") != null) {
            MDC.put("UNIQUEID", prefix + uniqueId.nextInt(100000000));
            // The thread id lets the appender skip events from other threads that carry the same
            // id.
            MDC.put("THREADID", Thread.currentThread().getId());         
        }
    }

    
    /**
     * <p>End the log monitoring. Logs are discarded or written to a file based on error or no error on the context</p>
     *
     */
    public static void End() {
        // The cast requires the "memory" appender to be a MemoryAppender.
        MemoryAppender memoryAppender = (MemoryAppender) Logger.getLogger("com.ca.usm").getAppender("memory");
        if (memoryAppender != null) {
            memoryAppender.endLogMonitor();
        }
    }
}
