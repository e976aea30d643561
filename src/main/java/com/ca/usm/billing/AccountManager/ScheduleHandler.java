/*
 * Reacts to scheduler alarms that start billing runs. Alarms whose first data field holds a group
 * ID are persisted as queue items for later processing. Alarms without one start invoicing at once
 * for the Daily, Weekly or Monthly cycle named by the alarm type, at the configured time of day
 * shifted to GMT. Notification and maintenance alarms are ignored. Every failure inside
 * handleAlarm is logged and raised as a system alert rather than thrown to the scheduler.
 */
package com.ca.usm.billing.AccountManager;

import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.BillingManager;
import com.ca.usm.billing.StatementEngine.StatementEngine;
import com.ca.usm.billing.componentInitializeException;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.scheduler.AlarmEntry;
import com.ca.usm.scheduler.AlarmListener;
import com.ca.usm.util.DateTime;
import com.ca.usm.util.QueueItem;
import com.ca.usm.util.Util;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

public class ScheduleHandler implements AlarmListener {

  private static final Log log = LogFactory.getLog(ScheduleHandler.class);

  /**
   * Set once by initialize; handleAlarm does not read it.
   */
  private boolean m_bInitialized = false;

  public ScheduleHandler() {
  }

  public void initialize(AccountManager acctMgr) {
    log.debug("Initlizing Schedule handler...");

    // Later calls return here, although the debug line above still logs each time.
    if (m_bInitialized) return;

    m_bInitialized = true;
    log.debug("Schedule handler Initialized.");
  }

  /**
   * handleAlarm
   *
   * @param entry AlarmEntry - Contains the Alarm that the billing Manager
   *              must handle.
   */
  @Override
  public void handleAlarm(AlarmEntry entry) {

    log.trace("Account Mgr is processing Scheduled Alarm :" + entry);
    try {

      // The alarm type is also the billing cycle name passed on to invoicing and to the queue
      // item.
      String type = entry.getType();
      String groupID = entry.getAlarmData1();
      //Notification and maintenance Alarms are not processed by the Account Manager
      if (!type.equalsIgnoreCase("scheduler.notificationscheduletime") &&
          !type.equalsIgnoreCase("scheduler.maintenancescheduletime")) {

        if (groupID != null && groupID.length() > 0) {
          //Alarms with a group ID are put into the Queue
          addToQueue(entry);
        } else {

          BillingConfig bc = new BillingConfig();
          String schTime = null;
          String domain = BillingManager.getDomain();
          String billingCycle = type;
          // These cycle names are matched case-sensitively, unlike the ignored types above. Any
          // other type leaves schTime null, so its length check throws NullPointerException, which
          // reaches the generic handler.
          if (billingCycle.equals("Daily")) {
            BillingConfigObject bco = bc.getBillingConfigObject(domain, "scheduler", "dailyscheduletime");
            schTime = bco.getValue();
          } else if (billingCycle.equals("Weekly")) {
            BillingConfigObject bco = bc.getBillingConfigObject(domain, "scheduler", "weeklyscheduletime");
            schTime = bco.getValue();
          } else if (billingCycle.equals("Monthly")) {
            BillingConfigObject bco = bc.getBillingConfigObject(domain, "scheduler", "monthlyscheduletime");
            schTime = bco.getValue();
          }
          int hour = -1;
          int min = -1;
          // The configured time is "H:mm". Without a colon, an exception is thrown. A
          // non-numeric part throws NumberFormatException, which reaches the generic handler
          // below.
          if (schTime.length() > 0) {
            int iCol = schTime.indexOf(":");
            // A colon in first position also fails, leaving hour at -1. For example, "2:05" gives
            // hour 2 and minute 5.
            if (iCol > 0) {
              String sHour = schTime.substring(0, iCol);
              String sMin = schTime.substring(iCol + 1, schTime.length());
              hour = Integer.parseInt(sHour);
              min = Integer.parseInt(sMin);
            }
          }
          if (hour < 0 || min < 0) {
            throw new Exception("Invalid schedule time: " + schTime);
          }

          // The calendar holds today's date in the default zone, so the run is dated today at the
          // configured hour and minute; milliseconds are not cleared.
          GregorianCalendar localCal = (GregorianCalendar) Calendar.getInstance();
          localCal.set(Calendar.HOUR_OF_DAY, hour);
          localCal.set(Calendar.MINUTE, min);
          localCal.set(Calendar.SECOND, 0);

          log.trace("Scheduled Local Time: " + localCal.getTime().toString());

          // Both the zone offset and the daylight offset are counted. For a zone one hour ahead
          // with daylight time in effect, this is 7,200,000 ms, and 10:00 local moves to 08:00.
          int gmtOffset = localCal.get(Calendar.ZONE_OFFSET) + localCal.get(Calendar.DST_OFFSET);

          localCal.add(Calendar.MILLISECOND, (gmtOffset * -1));
          Date GmtNow = DateTime.calendarToWvDate(localCal);

          log.trace("Scheduled GMT Time: " + GmtNow.toString());

          // The returned engine is discarded. A componentInitializeException thrown in this block
          // is reported below as the engine not being loaded.
          BillingManager.getStatementEngine();
          StatementEngine.startInvoicingProcess(billingCycle, GmtNow);

        }
      }
    } catch (componentInitializeException e) {
      try {
        // Failures of the alert itself are swallowed so that the error log line still runs.
        Util.logSystemAlertMessage("Statement Engine is not loaded",
            "USD_INTERNAL", "ICANBILL", BillingManager.getHostName(),
            "", "", "DOWN", "", "", "");
      } catch (Exception t) {
      }
      log.error("Statement Engine not initilized...", e);
    } catch (AcctPluginInitializationException e) {
      try {
        Util.logSystemAlertMessage("Account Manager failed to fetch billing cycle for scheduled task",
            "USD_INTERNAL", "iCanBill", BillingManager.getHostName(),
            "", "", "CRITICAL", "", "", "");
      } catch (Exception t) {
      }
      log.error("Billing Cycle Plugin not initilized...", e);
    } catch (InterruptedException e) {
      try {
        // This alert has the same text and severity as the generic case below; only the log
        // message differs by handler.
        Util.logSystemAlertMessage("Account Manager failed to handle scheduled task",
            "USD_INTERNAL", "ICANBILL", BillingManager.getHostName(),
            "", "", "CRITICAL", "", "", "");
      } catch (Exception t) {
      }
      log.error("Counld not allocate a Session...", e);
    } catch (Exception e) {
      try {
        Util.logSystemAlertMessage("Account Manager failed to handle scheduled task",
            "USD_INTERNAL", "ICANBILL", BillingManager.getHostName(),
            "", "", "CRITICAL", "", "", "");
      } catch (Exception t) {
      }
      log.error("Counld not allocate a Session...", e);
    }
    log.debug("Account Mgr Finished processing Scheduled Alarm :" + entry);
  }

  /**
   * This method creates and saves a Queue Item iCanBill_Run with the billing
   * cycle and the alarm time in GMT.
   */
  private void addToQueue(AlarmEntry entry) throws Exception {
    log.trace("Adding Alarm Entry to Queue");

    // The cycle and group ID go into the queue item, so the run can be matched to its group later.
    String billingCycle = entry.getType();
    String groupID = entry.getAlarmData1();

    // Get the Alarm Time in GMT
    Calendar cal = entry.getAlarm();
    CADate dt = new CADate(cal);
    log.debug("Alarm Time in System timezone=" + dt.toString("yyyy/MM/dd HH:mm:ss z"));

    // Seconds and milliseconds are cleared so the stored time falls on the minute.
    dt.set(Calendar.SECOND, 0);
    dt.set(Calendar.MILLISECOND, 0);
    CADate dtGMT = dt.toGMT();

    // The time needs to reflect GMT in time so recreate without
    // timezone adjust
    dtGMT = new CADate(dtGMT.toString("yyyy/MM/dd HH:mm:ss"));

    // The time is stored in data2 as a decimal string of milliseconds from this GMT-adjusted date.
    long gmtAlarmTimeMs = dtGMT.getTime().getTime();
    log.debug("Alarm time in GMT: " + dtGMT.toString("yyyy/MM/dd HH:mm:ss z"));

    CommonDB db = null;
    try {

      db = CommonDB.getDB();

      // Create and persist the queue Item
      QueueItem qObj = new QueueItem();
      qObj.setName("iCanBill_Run");
      qObj.setStatus(1);
      qObj.setType("ICANBILL_INVOICING");
      qObj.setPriorityNo(1);
      qObj.setGroupID(groupID);
      qObj.setOwner("ICANBILL");
      qObj.setDeleteItem(0);
      qObj.setComment("");
      qObj.setData1(billingCycle);
      qObj.setData2(String.valueOf(gmtAlarmTimeMs));
      qObj.setData3("");
      // The item is written with status 1 and priority 1 and becomes visible only after the
      // commit.
      db.save(qObj);
      db.commit();
    } catch (Exception ex) {
      // A failure rolls back and rethrows, so the caller is told. The
      // finally block frees the database connection on both paths.
      log.error("SCHH0099", ex);
      if (db != null) db.rollback();
      throw ex;
    } finally {
      // The connection is released through the static call rather than through db, so this runs
      // even when getDB failed.
      CommonDB.freeDB();
    }

  }
}
