package com.ca.usm.scheduler.ContentEngine;

import com.ca.usm.common.Tenant;
import com.ca.usm.contentInterface.CContentPlugin;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.reporting.ReportUtil;
import com.ca.usm.scheduler.AlarmEntry;
import com.ca.usm.scheduler.PastDateException;
import com.ca.usm.scheduler.SimpleAlarmMgr;
import com.ca.usm.scheduler.Task;
import com.ca.usm.user.User;
import com.ca.usm.util.ComparatorImpl;
import com.ca.usm.util.Util;

import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CTask extends CContentPlugin {
  private static final Log log = LogFactory.getLog(CTask.class);

  /**
   * Date/Time format that is used as the default for converting dates to strings.
   */
  private static final String DT_FORMAT = "dd MMM yy HH:mm:ss S";

  /**
   * Returns an empty "info" hashtable.
   */
  private Hashtable createInfo() {
    Hashtable info = new Hashtable();
    info.put("", "info");
    info.put("result", 0);
    info.put("resultmsg", "");
    return info;
  }

  /**
   * Returns all of the scheduled tasks.
   *
   * @param String Requestor
   * @param String Sort Name(optional)
   * @param String Sort Order(optional)
   * @param String Task Filter(optional)
   *
   * @return Vector <alarms, system defaults, info>
   *
   */
  public Object getAllTasks(String requestor, String sortPropName, String sortOrder, String filter) {
    return getAllTasks(requestor, sortPropName, sortOrder, filter, null);
  }


  /**
   * Returns all of the scheduled tasks.
   *
   * @param String Requestor
   * @param String Sort Name(optional)
   * @param String Sort Order(optional)
   * @param String Task Filter(optional)
   * @param String Tenant ID(optional)
   *
   * @return Vector <alarms, system defaults, info>
   *
   */
  public Object getAllTasks(String requestor, String sortPropName, String sortOrder,
	  String filter, String tenantID) {
    log.trace("In getAllTasks");
    Vector content = new Vector();
    Hashtable info = createInfo();
    try {
      info.put("requestor", requestor);
      info.put("sortPropName", sortPropName);
      info.put("sortOrder", sortOrder);

      // Used for sorting on "next_alarm_time" when task
      // is disabled.
      GregorianCalendar endCentury = new GregorianCalendar(2099, 12, 31, 12, 0, 0);

      Vector filters = null;
      if ((filter != null) && (filter.length() > 0)) {
        info.put("filter", filter);
        filters = Util.getArgs(filter);
      } else {
        info.put("filter", "");
      }

      log.debug("Task Filter=" + filter);

      if ((tenantID == null) || (tenantID.length() == 0)) {
          tenantID = getTenantObj().getTenantID();
      }

      Tenant tent = TenantHelper.getTenant(tenantID);
      info.put("tenant_id", tenantID);
      if (tent != null) {
        info.put("tenant_name", tent.getTenantName());
      }

      String errIds = "";

      Vector alarms = new Vector();
      Vector tasks = Task.getTasks(requestor, tenantID);
      Enumeration e = tasks.elements();
      while (e.hasMoreElements()) {
        Task taskObj = (Task)e.nextElement();
        if (taskObj.getUserID().length() == 0) {
          taskObj.setUserID(getUserObj().getUserID());
        }

        AlarmEntry a = null;
        // Tasks whose date has already passed are disabled
        try {
          a = new AlarmEntry(taskObj, null);
        } catch (PastDateException ex) {
          log.error("Task has already occured. Disabling the task", ex);
          taskObj.setStatus(0);
          taskObj.save();
        }

        Hashtable h = null;
        if (a != null) {
          h = a.copyHT();
        } else {
          h = ReportUtil.convertDBObjToHT(taskObj);
        }

        // When task is disabled, display a next alarm time that is 
        // in the far future, so when sorting by next_alarm_time,
        // the disabled tasks will be at the bottom of the list.
        int status = ((Integer)h.get("status")).intValue();
        if ((status == 0) && ("next_alarm_time".equals(sortPropName))) {
          h.put("next_alarm_time", endCentury);
        }

        // Place taskoj data into hashtable
        h.put("day_of_month", taskObj.getDayOfMonth());

        if (filters == null) {
          alarms.add(h);
        } else {
          boolean addToList = false;
          Enumeration e1 = filters.elements();
          while (e1.hasMoreElements()) {
            String nv = e1.nextElement().toString();
            String n = Util.getArgName(nv);
            Object aVal = h.get(n);

            if (aVal != null) {
              String v = Util.getArgValue(nv);
              if (aVal.toString().equals(v)) {
                addToList = true;
              } else {
                addToList = false;
                break;
              }
            }
          } // while

          if (addToList) {
            alarms.add(h);
          }
        }

        // Replace variables...
        String newValue = parseVariables((String)h.get("guinode_id"), h);
        h.put("guinode_id", newValue);
      }

      // Sort the data...
      if (ReportUtil.isEmpty(sortPropName)) {
        sortPropName = "next_alarm_time";
      }

      int sortOrd = 0;
      if (! ReportUtil.isEmpty(sortOrder)) {
        sortOrd = Integer.parseInt(sortOrder);
      }

      ComparatorImpl comp = new ComparatorImpl(sortPropName, sortOrd);
      Collections.sort(alarms, comp);

      // Format the dates...
      Enumeration e1 = alarms.elements();
      while (e1.hasMoreElements()) {
        Hashtable h = (Hashtable)e1.nextElement();
        setDate(h, "alarm_time");
        setDate(h, "next_alarm_time");
        setDate(h, "start_date");
        setDate(h, "end_date");
        setDate(h, "created_date");
        setDate(h, "modified_date");
        setDate(h, "last_exec_date");
      }

      content.add(alarms);

      // Add systems defaults hashtable
      Hashtable ht = getSystemDefaults();
      content.addElement(ht);

      info.put("result", 1);

      // Log any tasks that the user does not have access to.
      if (errIds.length() > 0) {
        log.warn("Expected Error: User " + getUserObj().getUserID() +
             " doesn't have access to tasks: " + errIds);
      }
    } catch (Exception ex) {
      log.error("Exception occured in getAllTasks.", ex);
      info.put("resultmsg", ex.getMessage() != null ? ex.getMessage() : ex.toString());
    }

    // Add info hashtable and return the vector
    content.add(info);
    log.trace("Done getAllTasks.");
    return content;
  }

  /**
   * @param String task id
   *
   * @return Vector task info
   */
  public Object getTask(String taskID) {
    return getTask(taskID, (String)null);
  }

  /**
   * Get a particular task
   *
   * @param String task id
   * @param String tenant ID
   *
   * @return Vector task info
   */
  public Object getTask(String taskID, String tenantID) {
    log.trace("In\tgetTask");
    Vector content = new Vector();
    Hashtable info = createInfo();
    try {
      // Add defaults hashtable
      Hashtable ht = getSystemDefaults();
      content.addElement(ht);

      if ((tenantID == null) || (tenantID.length() == 0)) {
        tenantID = getTenantObj().getTenantID();
      }

      Tenant tent = TenantHelper.getTenant(tenantID);
      info.put("tenant_id", tenantID);
      if (tent != null) {
        info.put("tenant_name", tent.getTenantName());
      }

      Task task = Task.getTask(taskID);
      if (task == null) {
        throw new Exception("Task not found with ID=" + taskID);
      }

      AlarmEntry a = new AlarmEntry(task, null);
      Hashtable h = a.copyHT();

      setDate(h, "alarm_time");
      setDate(h, "next_alarm_time");
      setDate(h, "start_date");
      setDate(h, "end_date");
      setDate(h, "created_date");
      setDate(h, "modified_date");
      setDate(h, "last_exec_date");

      // Place task object data into hashtable
      h.put("day_of_month", task.getDayOfMonth());

      // Replace variables...
      String newValue = parseVariables((String)h.get("guinode_id"), h);
      h.put("guinode_id", newValue);

      content.add(h);
      info.put("result", 1);

    } catch (Exception ex) {
    	info.put("result", 0);
    	info.put("resultmsg", ex.getMessage() != null ? ex.getMessage() : ex.toString());
    	log.error("Exception occured in getTasks.", ex);
    }

    content.addElement(info);
    log.trace("Done getTasks.");
    return content;
  }

  /**
   * Returns the tasks defaults to be used when creating a new task.
   *
   * @return Vector <system defaults, info>
   *
   */
  public Object getTaskDefaults() {
    return getTaskDefaults((String)null);
  }

  /**
   * Returns the tasks defaults to be used when creating a new task.
   *
   * @param String Tenant ID
   *
   * @return Vector <system defaults, info>
   *
   */
  public Object getTaskDefaults(String tenantID) {
    log.trace("In getTaskDefaults");
    Vector content = new Vector();
    Hashtable info = createInfo();

    try {
      // Add system defaults hashtable
      Hashtable ht = getSystemDefaults();
      content.addElement(ht);

      if ((tenantID == null) || (tenantID.length() == 0)) {
        tenantID = getTenantObj().getTenantID();
      }

      Tenant tent = TenantHelper.getTenant(tenantID);
      info.put("tenant_id", tenantID);
      if (tent != null) {
        info.put("tenant_name", tent.getTenantName());
      }

    } catch (Exception e) {
      log.error("Exception occured in getTaskDefaults.", e);
      info.put("result", 0);
      info.put("resultmsg", e.getMessage());
    }

    content.addElement(info);
    log.trace("Done getTaskDefaults");
    return content;
  }

  /**
   * Returns system default properties.
   *
   * @return Hashtable system defaults.
   */
  private Hashtable getSystemDefaults() {
    Hashtable ht = new Hashtable();
    ht.put("", "task_defaults");

    TimeZone tz = TimeZone.getDefault();

    // Add one second onto date
    CADate dt = new CADate(tz);
    dt.add(Calendar.SECOND, 1);

    ht.put("system_time", dt.toString("MM/dd/yyyy HH:mm:ss z"));

    ht.put("time_zone_id", tz.getID());
    ht.put("time_zone_code", CADate.timezoneToCode(tz));
    ht.put("time_zone_name", tz.getDisplayName());

    return ht;
  }

  /**
   * Deletes (or removes) a task.
   *
   * @param String Task ids of task that will be removed.
   *
   * @return Vector deleted task ids.
   */
  public Object deleteTasks(String taskIDs) {
    log.trace("In deleteTasks");
    Vector content = new Vector();
    StringBuffer deletedIDs = new StringBuffer();
    StringBuffer errIDs = new StringBuffer();

    Hashtable info = createInfo();

    try {
      Vector args = Util.getArgs(taskIDs);
      Enumeration e = args.elements();

      boolean first = true;
      boolean first1 = true;

      while (e.hasMoreElements()) {
        String taskID = (String)e.nextElement();

        Task task = Task.getTask(taskID);
        if (task != null) {
          String guiNodeID = task.getGuiNodeID();
          if ((guiNodeID != null) && (guiNodeID.length() > 0)) {
            log.debug("Can't delete Task: " + taskID +
              ", it has a value in icguinodeid field");

            if (! first1) errIDs.append(", ");
            errIDs.append(task.getName());
            first1 = false;
            continue;
          }

          log.debug("Deleting\tTask:\t" + taskID);

          // Remove task from alarm manager
          SimpleAlarmMgr alarmMgr = SimpleAlarmMgr.getInstance();
          AlarmEntry alarm = alarmMgr.find(taskID);
          if (alarm != null) {
            alarmMgr.removeAlarm(alarm, false, true);
          }

          task.destroy();

          if (! first) deletedIDs.append("!");
          deletedIDs.append(taskID);
          first = false;
        }
      }

      if (errIDs.length() > 0) {
        throw new Exception("The following task(s) can't be deleted because " +
          "they have a custom GUI to delete them: " + errIDs.toString());
      }
      info.put("result", 1);

    } catch (Exception e) {
      log.error("Exception occured in deleteTasks.", e);
      info.put("result", 0);
      info.put("resultmsg", e.getMessage());

    }

    info.put("deleted_ids", deletedIDs.toString());
    content.addElement(info);
    log.debug("Done deleteTasks. Task deleted are: " + deletedIDs.toString());
    return content;
  }

  /**
   * This method sets the modified properties of one or more tasks.
   *
   * @param String task IDs: Any number of task IDs.
   * @param String props: prop_name=value,prop_name=value,...
   *
   * @return Vector info - returned task ids
   */
  public Object saveTasks(String taskIDs, String props) {
    log.trace("In CTask.saveTasks");
    Vector content = new Vector();
    Hashtable info = createInfo();
    CommonDB db = null;
    try {
      if (props.length() == 0) {
        throw new Exception("Required argument props is empty");
      }

      if (taskIDs.length() == 0) {
        throw new Exception("Required argument task IDs is empty");
      }

      db = CommonDB.getDB();
      StringBuffer errIDs = new StringBuffer();
      boolean first = true;

      Enumeration e = Util.getArgs(taskIDs).elements();
      while (e.hasMoreElements()) {
        String taskID = "";

        try {
          taskID = e.nextElement().toString();
          Task task = null;

          task = Task.getTask(taskID, getTenantObj(), getUserObj(),
            props);

          if (task == null) {
            if (! first) errIDs.append(", ");
            errIDs.append(taskID);
            first = false;
            continue;
          }

          // Cannot save if there is a non-empty value in the icguinodeid field
          String guiNodeID = task.getGuiNodeID();
          if ((guiNodeID != null) && (guiNodeID.length() > 0)) {
            log.debug("Can't save task: " + taskID +
              ", it has a value in icguinodeid field");

            if (! first) errIDs.append(", ");
            errIDs.append(task.getName());
            first = false;
            continue;
          }

          // Set last execution date to null if task time changed.
          if (task != null) {
            if (task.isTaskTimeChanged()) {
              task.setLastExecDate((CADate)null);
            }
          }

          boolean taskUpdated = task.isModified();

          // Save task to DB
          task.save();

          db.commit();

          taskID = task.getTaskID();

          if (taskUpdated) {
            SimpleAlarmMgr.getInstance().reinitializeTask(taskID, true);
          }

        } catch (Exception ex) {
          if (! first) errIDs.append(", ");
          errIDs.append(taskID);
          first = false;
          log.error("CTSK0002", ex);
        }
      } // end while

      if (errIDs.length() > 0) {
        throw new Exception("The following task(s) were not saved, " +
          "this may happen because either the task id(s) " +
          "are invalid or the task has a custom GUI to modify it: " + errIDs);
      }

      info.put("result", 1);
      info.put("ictaskids", taskIDs);

    } catch (Exception e) {
      if (db != null) db.rollback();
      log.error("Exception occured in saveTasks.", e);
      info.put("result", 0);
      info.put("resultmsg", e.getMessage());
    } finally {
      CommonDB.freeDB();
    }

    content.addElement(info);
    log.trace("Done CTask.saveTasks.");
    return content;
  }

  /**
   * This method sets the modified properties of a task.
   *
   * @param String task ID
   * @param String props: prop_name=value,prop_name=value,...
   *
   * @return Vector info - returned task id
   */
  public Object saveTask(String taskID, String props) {
    log.debug("In\tsaveTask: " + taskID);
    Vector content = new Vector();
    Hashtable info = createInfo();
    CommonDB db = null;
    try {
      if (props.length() == 0) {
        throw new Exception("Required argument props is empty");
      }

      db = CommonDB.getDB();
      User userObj = getUserObj();
      Task task = null;

      task = Task.getTask(taskID, getTenantObj(), userObj, props);
      if (task == null) {
        throw new Exception("Task with id: " + taskID + " not found.");
      }

      // Cannot save if there is a non-empty value in the icguinodeid field
      String guiNodeID = task.getGuiNodeID();
      if ((guiNodeID != null) && (guiNodeID.length() > 0)) {
        log.debug("Can't save task: " + taskID +
          ", it has a value in icguinodeid field");

        throw new Exception("The following task was not saved, " +
          "because it has a custom GUI to save it: " + task.getName());
      }

      // Set last execution date to null if task time changed.
      if (task != null) {
        if (task.isTaskTimeChanged()) {
          task.setLastExecDate((CADate)null);
        }
      }

      boolean taskUpdated = task.isModified();

      // Save task to DB
      task.save();

      taskID = task.getTaskID();

      if (taskUpdated) {
        SimpleAlarmMgr.getInstance().reinitializeTask(taskID, true);
      }

      info.put("result", 1);
      info.put("ictaskid", taskID);

    } catch (Exception e) {
      if (db != null) {
        db.rollback();
      }
      log.error("Exception occured in saveTask.", e);
      info.put("result", 0);
      info.put("resultmsg", e.getMessage());
    } finally {
      CommonDB.freeDB();
    }

    content.addElement(info);
    log.trace("Done saveTask.");
    return content;
  }

  /**
   * Replace embedded variables in a string with real values.
   *
   * @param String input string
   * @param Hashtable the variable/value pairs.
   *
   * @return String with any variables replaced.
   **/
  private String parseVariables(String inStr, Hashtable alarm)
    throws Exception {

    if (inStr == null) return "";

    Enumeration e = alarm.keys();
    while (e.hasMoreElements()) {
      String propName = e.nextElement().toString();
      Object propValue = alarm.get(propName);

      if (propValue == null) propValue = "";

      if (propValue instanceof GregorianCalendar) {
        CADate dt = new CADate((GregorianCalendar)propValue);
        propValue = dt.toString(DT_FORMAT);
      }

      inStr = ReportUtil.ReplaceString(inStr, "$" + propName + "$",
        propValue.toString());
    }

    // Replace the remaining Task context variables.
    inStr = ReportUtil.ReplaceString(inStr, "$TENANT$", getTenantObj().getString("tenant_id"));
    inStr = ReportUtil.ReplaceString(inStr, "$USERID$", getUserObj().getUserID());

    return inStr;
  }

  /**
   * This method will convert a date/time value into a string.
   *
   * @param h the hastable containing the date/time value.
   * @param propName the property name of the date/time value.
   *
   * @return Resulting date as a string.
   **/
  private String setDate(Hashtable h, String propName) {
    String val = "";
    Object o = h.get(propName);
    if (o == null) {
      h.put(propName, val);
    } else {
      CADate dt = null;
      if (o instanceof Calendar) {
        // 1. Calendar
        Calendar cal = (Calendar)o;
        dt = new CADate(cal);
        val = dt.toString("MM/dd/yyyy HH:mm:ss", TimeZone.getDefault());
      } else if (o instanceof CADate) {
        // 2. CADate
        dt = (CADate)o;
        val = dt.toString("MM/dd/yyyy HH:mm:ss", TimeZone.getDefault());
      } else {
        // 3. String
        val = (String)o;
      }
      h.put(propName, val);
    }

    return val;
  }
}
