/*
 * Returns the alarm manager's current task list as a two-element vector: a status hashtable first,
 * then the tasks.
 */
package com.ca.usm.scheduler.ContentEngine;

import com.ca.usm.contentInterface.CContentPlugin;
import com.ca.usm.scheduler.SimpleAlarmMgr;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CScheduler extends CContentPlugin {
  private static final Log log = LogFactory.getLog(CScheduler.class);

  /**
   * Returns an empty "info" hashtable.
   */
  private Hashtable<String, Object> createInfo() {
    Hashtable<String, Object> info = new Hashtable<String, Object>();
    // The empty-string key tags the hashtable as "info"; result stays 0 unless the alarm manager
    // call succeeds.
    info.put("", "info");
    info.put("result", 0);
    info.put("resultmsg", "");
    return info;
  }

  /**
   *
   * Get the tasks
   *
   * @return
   *     content vector of info hashtable and tasks
   */
  public Object getAllTasks() {
    log.trace("In getAllTasks");
    Vector<Object> content = new Vector<Object>();
    Vector<Hashtable<String, Object>> tasks = new Vector<Hashtable<String, Object>>();
    Hashtable<String, Object> info = createInfo();

    try {
      // If this throws, tasks keeps the empty vector created above, so the second element is still
      // present.
      tasks = SimpleAlarmMgr.getInstance().getAllTasks();
      info.put("result", 1);
    } catch (Exception e) {
    	info.put("result", 0);
        // Uses the exception's toString when it has no message, so resultmsg still gets text.
        info.put("resultmsg", e.getMessage() != null ? e.getMessage() : e.toString());
        log.error("Exception occured in getAllTasks.", e);
    }

	// Callers read info at index 0 and tasks at index 1.
	content.addElement(info);
	content.addElement(tasks);
    log.trace("Done getAllTasks.");
    return content;
  }


}
