package com.ca.usm.scheduler;

/**
 * The Interface AlarmListener.
 */
public interface AlarmListener
{
	/**
	 * Handle alarm.
	 *
	 * @param entry the entry
	 */
	public void handleAlarm (AlarmEntry entry);
}
