/*
 * Carries one time range's id, status, start and end times, group, rbulk id, interval and
 * aggregation mode. The constructor is package-private, so only this package creates instances;
 * MetricTrend reads just the start and end times.
 */
package com.ca.usm.dataprocessor.SMEngine;

import com.ca.usm.datasource.CADate;

public class TimeRange {
	public int			m_id = 0;
	public int			m_status = 0;
	public CADate		m_sStartTime = null;
	public CADate		m_sEndTime = null;
	public int			m_iGroupId = 0;
	public int			m_irBulkId = 0;
	public String		m_sInterval = "";
    public int m_agg_mode = 0;

    TimeRange (int id, int status, CADate sStartTime, CADate sEndTime, int group_id, int rbulk_id, String interval, int agg_mode) {
    	m_id			= id;
    	m_status		= status;
    	m_sStartTime	= sStartTime;
    	m_sEndTime		= sEndTime;
    	m_iGroupId		= group_id;
    	m_irBulkId		= rbulk_id;
    	m_sInterval		= interval;
        m_agg_mode = agg_mode;
    }
} //class
