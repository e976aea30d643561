/*
 * Checks a metric's results for unusual changes per service code and stores per-period trend rows
 * in usm_mr_itrend. runTrendAnalysis drives the flow. getCurrentTrendValues groups the metric's
 * result table for the time range. getLastTrendValues finds the range among billing periods loaded
 * by SMEngine and reads, sums and averages the stored trend rows of the chosen earlier periods.
 * Comparison rules then set a status per service, and updateStatus replaces the range's trend
 * rows. The three HashMaps are keyed by Long service code and shared between these steps.
 */
package com.ca.usm.dataprocessor.SMEngine;

import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.DBSource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class MetricTrend {
	private static final Log log = LogFactory.getLog(MetricTrend.class);
	int	metric_id;
	/**
	 * Rollup comparison against the earlier value: 1 flags a drop, 2 a rise, 3 any difference.
	 */
	int rollup_chk;
	/**
	 * Row-count comparison with the same codes as rollup_chk.
	 */
	int row_check;
	/**
	 * Value 1 flags a current min below lower_bound or max above upper_bound.
	 */
	int	check_type;
	/**
	 * 0 compares with the next list entry (labelled PREVIOUS), 1 with the average of all other
	 * periods, and any other value is an offset from the current period's index.
	 */
	int	compare_to;
	float lower_bound;
	float upper_bound;
	/**
	 * Current and earlier TrendValue per service code, and the computed status per service code.
	 */
	HashMap	current_trend_map = new HashMap();
	HashMap	last_trend_map = new HashMap();
	HashMap	status_map = new HashMap();
	Vector		g_all_billing_periods = new Vector();
	
    MetricTrend (int met_id, float lower_b, float upper_b, int rollup_check, int row_chk, int chk_type, int comp_to) {
    	this.metric_id = met_id;
    	this.lower_bound = lower_b;
    	this.upper_bound = upper_b;
    	this.rollup_chk = rollup_check;
    	this.row_check = row_chk;
    	this.check_type	= chk_type;
    	this.compare_to	= comp_to;
    }
    
    /**
     * All check modes are 0, so no rule can set a status; compare_to 0 selects the next period.
     */
    MetricTrend (int met_id) {
    	this.metric_id = met_id;
    	this.rollup_chk = 0;
    	this.row_check = 0;
    	this.check_type	= 0;
    	this.compare_to	= 0;
    }
    
    boolean getCurrentTrendValues (DBSource db, TimeRange time_range){
    	log.debug ("Getting Current Trend Values...Metric:" + metric_id);
    	String		szMrTableName = null;
    	
    	// Each metric has its own results table, e.g. metric 12 reads usm_mr_iresult_12.
    	szMrTableName = "usm_mr_iresult_" + metric_id;
   		CADate sStartTime = time_range.m_sStartTime;
   		CADate sEndTime = time_range.m_sEndTime;
   		
   		try {
   			String sSQL = null;
   			sSQL = "select count(*) as counts, sum(value) as total, min(value) as min_value, max(value) as max_value, service_code from ";
   			sSQL += szMrTableName;
   			// Only rows with status 1, action other than 2, an account number and a non-negative
   			// sequence count, and the start and end must equal the range exactly.
   			sSQL += " where status=1 and action != 2 and account_no is NOT NULL and sequence_no >=0 and sm_start_time = ";
   			sSQL += db.getQueryExpr(sStartTime);
   			sSQL += " and sm_end_time = ";
   			sSQL += db.getQueryExpr(sEndTime);
   			sSQL += " group by service_code";
       		
   			// Cleared first so services from an earlier run do not carry over.
   			current_trend_map.clear();
   			return getTrendValues (db, sSQL, true);
   		} catch (Exception e) {
   			log.error("SME0082", e);
   			return false;
   		}
    }
   
    boolean getTrendValues (DBSource db, String sql, boolean bForCurrent) {
    	log.trace("Into getTrendValues");
		if (db == null) return false;
		try {
			Iterator iter = db.executeQuery(sql);
			// An empty result still commits and counts as success, leaving the current map empty.
			if (!iter.hasNext()) {
				db.commit();
				return true;                          // Nothing to process
			}
			while (iter.hasNext()) {
				String szBuf	= null;
				int counts = 0;
				double total = 0;
				double min_v = 0;
				double max_v = 0;
				long service_code = 0;
				
				DBObject temp = (DBObject)iter.next();
				counts		= temp.getInteger ("counts");
				total		= temp.getDouble ("total");
				min_v		= temp.getDouble ("min_value");
				max_v		= temp.getDouble ("max_value");
				service_code = Long.valueOf(temp.getInteger ("service_code"));
				
				// Rows with a service code of zero or less are ignored. The group's count, sum,
				// min and max are wrapped in a TrendValue.
				if (service_code > 0) {
					TrendValue trd_v = new TrendValue(counts, total, min_v, max_v);
					if (trd_v == null) {
						log.error("OUT of MEMORY");
						return false;
					}
					log.debug ("TrendValue for service "+ service_code);
					
					if (bForCurrent)
						add_current_trend_value (service_code, trd_v);
					else
						add_last_trend_value (service_code, trd_v);
				}
			}
				
			db.commit();
			return true;
		} catch (Exception e) {
			log.error("SME0086", e);
			db.rollback();
			return false;
		}
    }
    
    void add_current_trend_value (long service_code, TrendValue trend){
    	log.trace("Into add_current_trend_value");
    	
    	if (trend != null) {
	    	// A key already present is removed rather than replaced, so an odd number of adds for
	    	// a code keeps an entry and an even number drops it.
	    	if (!current_trend_map.containsKey(service_code)) {
	    		current_trend_map.put (service_code, trend);
	    	} else {
	    		current_trend_map.remove (Long.valueOf(service_code));
	    	}
    	}
    }
    
    void add_last_trend_value (long service_code, TrendValue trend){
    	log.debug("add_last_trend_value for service:" + service_code);
    	
    	if (trend != null) {
	    	// Same toggling as the current map; getLastTrendValues calls this only for absent
	    	// codes, so there it always adds.
	    	if (!last_trend_map.containsKey(service_code)) {
	    		last_trend_map.put (service_code, trend);
	    	} else {
	    		last_trend_map.remove (Long.valueOf(service_code));
	    	}
    	}
    }
    
    boolean runTrendAnalysis (DBSource db, TimeRange time_range) {
    	log.debug ("Start to run Trend Analysis...Metric:"+ metric_id);
    	
    	if (db == null || time_range == null)	return false;
    	
    	// If either fetch fails, trend rows are still rewritten from whatever the current map
    	// holds, and the method returns false whatever updateStatus returns.
    	if (!getCurrentTrendValues(db, time_range)){
    		updateStatus (db, time_range);
    		return false;
    	}
    	
    	if (!getLastTrendValues(db, time_range)){
    		updateStatus (db, time_range);
    		return false;
    	}
    	
    	Iterator cur_itr	= current_trend_map.keySet().iterator();
    	
    	while (cur_itr.hasNext()) {
    		int status = 0;
    		long service_code	= ((Long)cur_itr.next()).longValue();
    		TrendValue cur_trend	= (TrendValue)current_trend_map.get(service_code);
    		TrendValue last_trend	= null;
    		
    		// Only services with both current and earlier values can get status 1. Example:
    		// row_check 1, current row_count 5 and earlier 8 gives status 1.
    		if (last_trend_map.containsKey(service_code)) {
    			last_trend	= (TrendValue)last_trend_map.get(service_code);
    			if ((row_check == 1 && cur_trend.row_count < last_trend.row_count) ||
    				(row_check == 2 && cur_trend.row_count > last_trend.row_count) ||
    				(row_check == 3 && cur_trend.row_count != last_trend.row_count) ||
    				(check_type == 1 && (cur_trend.min_value < lower_bound || cur_trend.max_value > upper_bound)) ||
    				(rollup_chk == 1 && cur_trend.rollup_value < last_trend.rollup_value ) ||
    				(rollup_chk == 2 && cur_trend.rollup_value > last_trend.rollup_value ) ||
    				(rollup_chk == 3 && cur_trend.rollup_value != last_trend.rollup_value)	   	   			 )
    				status = 1;
    		}
    		
    		// A service already in status_map is removed and not re-added, so updateStatus writes
    		// it with status 0.
    		if (status_map.containsKey(service_code)) {
    			status_map.remove (Long.valueOf(service_code));
    			continue;
    		} 
    		
    		status_map.put (service_code, status);
    	}
		return updateStatus (db, time_range);
    }

    boolean getLastTrendValues (DBSource db, TimeRange time_range){
    	log.debug ("getting...LastTrendValues for metric:" + metric_id);
        CADate	sStartTime = time_range.m_sStartTime;
        CADate	sEndTime = time_range.m_sEndTime;

        last_trend_map.clear();
        
        SMEngine sm = new SMEngine ();
        // The period list is passed in and replaced by the result; null means loading failed.
        g_all_billing_periods = sm.LoadSameBillingPeriods (db, g_all_billing_periods, time_range);
        if (g_all_billing_periods == null)
        	return false;

        int i;
        int current_index = 0;
        
        // Finds the period whose start and end equal the range. If none matches, i ends at the
        // list size.
        for (i = 0; i < g_all_billing_periods.size(); i++){
        	if (((DMFiscalPeriodEntry)g_all_billing_periods.get(i)).IsSameBillingPeriod (sStartTime, sEndTime)){
        		current_index = i;
        		break;
       		}
        }

        // With no match, or when the match is the last entry, there is nothing to compare. Success
        // is returned with an empty earlier map, so no rule fires. Example: size 3 with the match
        // at index 2.
        if (i >= g_all_billing_periods.size()  - 1)
        	return true;
        
        int start,end;
        boolean bAverage = false;
        
        start = current_index;
        end	= start + 1;
        
        // Example with current_index 1: compare_to 0 gives start 2, end 3; compare_to 2 gives 3
        // and 4; compare_to -1 gives 0 and 1; compare_to 1 covers the whole list.
        switch (compare_to) {
            case 0:    // PREVIOUS
                start	= current_index + 1;
                end		= start + 1;
                break;
            case 1:    // AVERAGE
                bAverage = true;
                start	= 0;
                end		= g_all_billing_periods.size();
                break;
            default:  // SAME
            	start		= current_index + compare_to;
                end 		= start + 1;
                break;
        }
        
        // Negative offsets are handled by the swap, then start and end are clamped to the list
        // bounds.
        if (end < start){
            int tmp = start;
            start = end;
            end = tmp;
        }

        if (start < 0)
            start = 0;

        if (end > g_all_billing_periods.size())
            end = g_all_billing_periods.size();

   		try {
   			HashMap	count_map = new HashMap();
   			TrendValue trend_v = null;
   			String szMetId = "metric_id=" + metric_id;
   			
   			for (i = start; i < end && i < g_all_billing_periods.size(); i++){
   		           // The current period is never used as its own reference, which matters when
   		           // averaging over the whole list.
   		           if (i == current_index)
   		                continue;

   		        sStartTime 	= ((DMFiscalPeriodEntry)g_all_billing_periods.get(i)).start_date;
   		        sEndTime	= ((DMFiscalPeriodEntry)g_all_billing_periods.get(i)).end_date;

   				String sSQL = null;
   		        sSQL = "select row_count,rollup_value,min_value,max_value,service_code from usm_mr_itrend";
   		        sSQL = sSQL + " where " + szMetId;
   				sSQL = sSQL + " and sm_start_time = ";
   				sSQL += db.getQueryExpr(sStartTime);
   				sSQL += " and sm_end_time = ";
   				sSQL += db.getQueryExpr(sEndTime);

   				log.debug("sql:"+sSQL);
   				Iterator iter = db.executeQuery(sSQL);
   				// A period with no trend rows is skipped and does not count toward any service's
   				// average.
   				if (!iter.hasNext()) {
   					db.commit();
   					continue;
   				}
   				
   				int k = 0;
   				while (iter.hasNext()) {
   					String szBuf	= null;
   					int row_count = 0;
   					double rollup_value = 0;
   					double min_value = 0;
   					double max_value = 0;
   					long service_code = 0;
   					
   					DBObject temp = (DBObject)iter.next();
   					row_count	= temp.getInteger("row_count");
   					rollup_value		= temp.getDouble("rollup_value");
   					min_value		= temp.getDouble("min_value");
   					max_value		= temp.getDouble("max_value");
   					service_code		= Long.valueOf(temp.getInteger("service_code"));
   					
   					if (service_code > 0) {
   			   			// Values from several periods are summed per service here and divided by
   			   			// the period count below.
   			   			if (last_trend_map.containsKey(service_code)){
   			   				trend_v = (TrendValue)last_trend_map.get(service_code);
   			   				trend_v.max_value += max_value;
   			   				trend_v.min_value += min_value;
   			   				trend_v.rollup_value += rollup_value;
   			   				trend_v.row_count += row_count;
   			   			}else{
   		   					trend_v = new TrendValue (row_count, rollup_value, min_value, max_value);
   		   					add_last_trend_value (service_code, trend_v);
   			   			}
   			   			
   			   			// count_map holds, per service, how many periods contributed rows.
   			   			int last_count = 0;
   			   			if (count_map.containsKey(service_code)){
   			   				last_count		= ((Integer)count_map.get(service_code)).intValue();
   			   				count_map.remove(Long.valueOf(service_code));
   			   			}
   			   			last_count ++;
   			   			count_map.put(Long.valueOf(service_code), Integer.valueOf(last_count));
   					}
   				}
   					
   				db.commit();
   			}
   			
   			Iterator trendIter	= last_trend_map.keySet().iterator();
   			while (trendIter.hasNext()){
   				long service_code = ((Long)trendIter.next()).longValue();
   				trend_v	= (TrendValue)last_trend_map.get(service_code);
   				// Example: rollup 10 and 20 from two periods sum to 30, and 30 divided by 2 rounds
   				// gives 15; a service with no count divides by 1.
   				float total_rounds = 1;
   				Iterator cnt_itr	= count_map.keySet().iterator();
   				if (count_map.containsKey(service_code)) {
   					total_rounds = ((Integer)count_map.get(service_code)).intValue();
   				}
   				trend_v.max_value /= total_rounds;
   				trend_v.min_value /= total_rounds;
   				trend_v.rollup_value /= total_rounds;
   				trend_v.row_count /= total_rounds;
   			}
   		
   			count_map.clear();
   			return true;
   		} catch (Exception e) {
   			log.error("SME0093", e);
   			db.rollback();
   			return false;
   		}
	}
	
    boolean updateStatus (DBSource db, TimeRange time_range){
    	String	sSQL = null;
    	String	buf	 = null;
    	String	szRollupV = null;
    	String	szMinValue = null;
    	String	szMaxValue = null;

    	CADate	sStartTime = time_range.m_sStartTime;
    	CADate	sEndTime = time_range.m_sEndTime;

    	log.debug ("Updating Trend Data, Metric:" + metric_id + ", " + sStartTime + "-" + sEndTime);

   		try {
   			// Deleting the range's rows for this metric first makes a rerun replace rather than
   			// duplicate them.
   			sSQL = "delete from usm_mr_itrend where metric_id=" + metric_id + " and sm_start_time=" + db.getQueryExpr(sStartTime) + " and sm_end_time=" +  db.getQueryExpr(sEndTime);
            db.executeUpdate (sSQL);
            
            
            Iterator cur_itr	= current_trend_map.keySet().iterator();
            
            while (cur_itr.hasNext()) {
            	int status = 0;
            	long service_code	= ((Long)cur_itr.next()).longValue();
            	TrendValue cur_trend	= (TrendValue)current_trend_map.get(service_code);
            	
            	// Services without an entry in status_map are stored with status 0.
            	if (status_map.containsKey(service_code))
            		status	= ((Integer)status_map.get(service_code)).intValue();
            	
            	szRollupV = new Double(cur_trend.rollup_value).toString();
            	szMinValue = new Double(cur_trend.min_value).toString();
            	szMaxValue = new Double(cur_trend.max_value).toString();
            	
            	// Values are concatenated into the SQL text; the doubles use Double.toString
            	// formatting.
            	buf = "insert into usm_mr_itrend (metric_id,sm_start_time,sm_end_time,status,"
            		+ "row_count,rollup_value,min_value,max_value,service_code) values("
                    + metric_id + "," + db.getQueryExpr(sStartTime) + "," + db.getQueryExpr(sEndTime) + ","
                    + status + "," + cur_trend.row_count
                    + "," + szRollupV
                    + "," + szMinValue
                    + "," + szMaxValue
                    + "," + service_code + ")";
            	log.debug (buf);
            	db.executeUpdate(buf);
            }

			// Delete and inserts commit together, and any failure rolls all of them back.
			db.commit();
			return true;
		} catch (Exception e) {
			log.error("SME0095", e);
			db.rollback();
			return false;
		}
    }
}
