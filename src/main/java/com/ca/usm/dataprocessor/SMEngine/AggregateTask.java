/*
 * Mutable holder for one aggregation task's settings and times. reset returns every field to its
 * initial value except sInterval, which becomes null instead of an empty string, so readers must
 * expect null after reset.
 */
package com.ca.usm.dataprocessor.SMEngine;

import com.ca.usm.datasource.CADate;

public class AggregateTask {
	public int		id = 0;
	public int		status = 0;
	public int		group_id = 0;
	public int		rbulk_id = 0;
	public int		last_agg_id = 0;
	public int		off_date = 0;
	public int		agg_mode = 1;
	public CADate	sStartTime = null;
	public CADate	sEndTime = null;
	public CADate	sStatusDate = null;
	public String	sInterval = "";
	public CADate	sMin = null;
	public CADate	sMax = null;

	public void reset() {
		id				= 0;
		status			= 0;
		group_id		= 0;
		rbulk_id		= 0;
		last_agg_id		= 0;
		off_date		= 0;
		agg_mode		= 1;
		sStartTime		= null; 
		sEndTime		= null; 
		sStatusDate		= null; 
		sInterval		= null;
		sMin			= null;	
		sMax			= null;
	}
} //class
