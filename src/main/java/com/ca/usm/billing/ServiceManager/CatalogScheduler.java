/*
 * Starts one daemon timer when the application starts that runs the offering and rate plan status
 * update tasks once a day from midnight, and cancels it when the application is destroyed. Both
 * tasks share the timer's single thread, so they never run at the same time.
 */
package com.ca.usm.billing.ServiceManager;

import com.ca.usm.system.ApplicationLifecycleListener;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  Schedules the daily catalog status update tasks
 *  (offerings and rate plans), starting at midnight.
 */
public class CatalogScheduler implements ApplicationLifecycleListener {
  private static final Log log = LogFactory.getLog(CatalogScheduler.class);
  private Timer timer = null;

  public CatalogScheduler() {
  }

  private void initialize() {
    log.trace("Initializing Timer...");

    // Midnight of the current day in the default time zone is usually already past at startup, and
    // a fixed-rate schedule with a past first time runs the tasks at once and then every
    // 86,400,000 ms after that midnight.
    Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);

    Date midNight = calendar.getTime();

    long oneDay = 24 * 60 * 60 * 1000;

    // A daemon thread does not keep the JVM alive if applicationDestroyed is never called.
    timer = new Timer("CatalogStatusUpdater", true);
    
    timer.scheduleAtFixedRate(new OfferingStatusUpdateTask()
        , midNight, oneDay);
    timer.scheduleAtFixedRate(new RatePlanStatusUpdateTask()
        , midNight, oneDay);
    
    log.debug("Catalog offering status update timer initialized");
  }

  @Override
  public void applicationDestroyed() {
    // The timer is null when applicationStarted never ran, so nothing is cancelled.
    if(timer != null) {
      timer.cancel();
    }
  }

  @Override
  public void applicationStarted() {
    initialize();
  }
}
