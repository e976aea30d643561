package com.ca.usm.dataprocessor.SMEngine;

import com.ca.usm.datasource.CADate;

public class DMFiscalPeriodEntry {
	public CADate	start_date = null;
	public CADate	end_date = null;
	public int		period = 0;
	
	public DMFiscalPeriodEntry(CADate start_date, CADate end_date, int period) {
		this.start_date	= start_date;
		this.end_date	= end_date;
		this.period	= period;
	}

	/**
	 * This method checks whether time range (startD2, endD2)
	 * overlaps the target range (startD1, endD1).
	 *
	 * @param startD1 start time of target range
	 * @param endD1 end time of target range
	 * @param startD2 start time of checked range
	 * @param endD2 end time of checked range
	 * @return true if they overlap, false if not
	 */
	protected boolean IsInBillingPeriod(CADate startD1, CADate endD1, CADate startD2, CADate endD2) {
		// Ends are exclusive: (1,5) and (5,9) do not overlap, since the second range must start
		// before endD1.
		if ((startD2.compareTo(startD1)<=0 && endD2.compareTo(startD1)>0 ) ||
			(startD2.compareTo(startD1)>=0 && startD2.compareTo(endD1)<0))
			return true;

		return false;
	}

	/**
	 * Matches only when start and end are both exactly equal; a merely overlapping period does not
	 * count.
	 */
	protected boolean IsSameBillingPeriod(CADate startD1, CADate endD1) {
		if (startD1.compareTo(start_date) == 0 && endD1.compareTo(end_date) == 0)
			return true;

		return false;
	}
}
