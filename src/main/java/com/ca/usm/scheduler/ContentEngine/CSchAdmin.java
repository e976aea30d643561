package com.ca.usm.scheduler.ContentEngine;

import com.ca.usm.contentInterface.CContentPlugin;
import com.ca.usm.scheduler.SimpleAlarmMgr;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CSchAdmin extends CContentPlugin {

  private static final Log log = LogFactory.getLog(CSchAdmin.class);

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
   *
   * The reinitialize command. Reinitializes the tasks in the alarm manager
   * and returns the resulting task list.
   *
   * @param requestor the requestor passed to the alarm manager
   */
  public Object reinitialize(String requestor) {
    log.debug("In reinitialize. requestor=:" + requestor);

    Vector content = new Vector();
    Vector tasks = new Vector();
    Hashtable info = createInfo();

    SimpleAlarmMgr alarmMgr = SimpleAlarmMgr.getInstance();
    try {
      int count = alarmMgr.reinitialize(requestor);
      tasks = alarmMgr.getAllTasks();
      alarmMgr.displayAllAlarms();
      info.put("result", 1);
      info.put("number_task_reinitialized", count);
    } catch (Exception e) {
      log.error("Exception occured in reinitialize.", e);
      info.put("result", 0);
      info.put("resultmsg", e.getMessage() != null ? e.getMessage() : e.toString());
    }

    content.addElement(info);
    content.addElement(tasks);

    log.trace("Done reinitialize.");
    return content;

  } // reinitialize

} // end CSchAdmin
