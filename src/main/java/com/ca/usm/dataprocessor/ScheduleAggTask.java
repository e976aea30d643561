package com.ca.usm.dataprocessor;

import com.ca.usm.scheduler.AlarmEntry;
import com.ca.usm.scheduler.AlarmListener;
import com.ca.usm.util.PluginBase;
import com.ca.usm.util.Util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Aggregation alarm listener task. This class receives alarm notifications 
 * and runs the scheduled status update for collected data
 */
public class ScheduleAggTask extends PluginBase implements AlarmListener {
	private static final Log log = LogFactory.getLog(ScheduleAggTask.class);
	
	public ScheduleAggTask() { }
	
	/** 
	 * Handle alarm notification by updating the system status
	 * @param task alarm entry whose data holds the arguments      
	 */
	@Override
	public void handleAlarm(AlarmEntry task) {
		try {
			log.debug("Run scheduled task: data1=" + task.getAlarmData1());
			new SysStat().updateStatus(Util.getArgs(unEscapeArg(task.getAlarmData1())));
		} catch (Exception e) {
			log.warn("Run scheduled task failed.  " +  e.getMessage());
		}
	}
}
