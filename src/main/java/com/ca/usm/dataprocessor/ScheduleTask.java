package com.ca.usm.dataprocessor;

import com.ca.usm.scheduler.AlarmEntry;
import com.ca.usm.scheduler.AlarmListener;
import com.ca.usm.util.PluginBase;
import com.ca.usm.util.Util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the alarm listener task. It listens for alarm notifications 
 * and runs the scheduled data import
 */
public class ScheduleTask extends PluginBase implements AlarmListener {

	private static final Log log = LogFactory.getLog(ScheduleTask.class);
	
	public ScheduleTask() { }
	
	/**
	 * Handle the alarm notification by running the import
	 * @param task alarm entry whose data holds the import arguments      
	 */
	@Override
	public void handleAlarm(AlarmEntry task) {
		try {
			log.debug("Run scheduled task: data1=" + task.getAlarmData1());
			new FileMgmt().dbImport(Util.getArgs(unEscapeArg(task.getAlarmData1())));
		} catch (Exception e) {
			log.warn("Run scheduled task failed.  " +  e.getMessage());
		}
	}
}
