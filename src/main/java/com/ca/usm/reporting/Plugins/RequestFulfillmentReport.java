/*
 * Builds a report of how long requests or subscription items spend between configured pairs of
 * statuses and, for items, grades those times against SLA warning and violation thresholds.
 * getRows parses the STATUS_RANGES variable into parallel start and end status vectors, then uses
 * TYPE_ID to choose one of three row builders. Each builder queries the "billingdb" database with
 * results ordered so that all status records of one request or subscription detail arrive together
 * in ascending status date, and groups consecutive records that share an id. Each group goes to
 * CalculateRow, which writes elapsed times onto the group's last record. The item builders then
 * pass that record through CalculateSLA, and the averaging builder first sums times per offering,
 * rate plan and item. setVariables must be called before getRows, and getTotalRowCount reports the
 * size of the latest getRows result.
 */
package com.ca.usm.reporting.Plugins;

import com.ca.usm.datasource.CADate;
import com.ca.usm.reporting.IReportPlugin;
import com.ca.usm.reporting.ReportDB;
import com.ca.usm.reporting.ReportObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

/**
 *  Request Fulfillment Report
 */
public class RequestFulfillmentReport implements IReportPlugin
{
	private static final Log log = LogFactory.getLog(RequestFulfillmentReport.class);
	
	/**
	 * Zone used by parseDate to interpret date strings; null until setTimeZone is called.
	 */
	TimeZone m_timeZone = null;

	/**
	 * Report parameters read by getRows and every row builder; getRows dereferences it, so it must
	 * be set first.
	 */
	Map<String, Object> m_variables = null;

	/**
	 * Number of rows produced by the most recent getRows call; zero before any call.
	 */
	int m_totalRows = 0;

	/**
	 * Parallel vectors filled by getRows: element i of each holds the start and end status of
	 * range i, and results for that range are stored under keys ending in i+1.
	 */
	Vector<String> arrStartStatus = new Vector<String>();
	Vector<String> arrEndStatus = new Vector<String>();

	/**
	 * Comma-separated copies of the start and end statuses, built alongside the vectors in
	 * getRows.
	 */
	String sStartStatuses = "";
	String sEndStatuses = "";

	public RequestFulfillmentReport()
	{
	}

	public void initialize() throws InstantiationException {}

	public void uninitialize() {}

	public void setTimeZone(TimeZone smTimeZone)
	{
		m_timeZone = smTimeZone;
	}

	public void setVariables(Map<String, Object> variables)
	{
		m_variables = variables;
	}

	/**
	 * A wv.Date is converted directly; any other value is parsed from its string form as
	 * MM/dd/yyyy HH:mm:ss in m_timeZone. Null or empty input yields null, which makes the builders
	 * skip their date filter. A string of at most 11 characters is treated as date-only and gets "
	 * 00:00:00" appended, so a 10-character MM/dd/yyyy value means midnight.
	 */
	private CADate parseDate(Object v) throws Exception
	{
		if (v == null) {
			return null;
		}
		if (v instanceof Date) {
			return CADate.convert((Date)v);
		}
		String strDate = v.toString();
		if (strDate.length() == 0) {
			return null;
		}
		if (strDate.length() <= 11) {
			strDate += " 00:00:00";
		}
		return new CADate(strDate, "MM/dd/yyyy HH:mm:ss", m_timeZone);
	}

	/**
	 * For each status range i, takes the elapsed time already stored on the row, compares it with
	 * the SLA rows for the row's offering and item, and writes the grade (0, 1 or 2), the
	 * thresholds and the variances under keys ending in i+1. The same object is returned.
	 */
	private ReportObject CalculateSLA(ReportObject rObjReturn, ReportDB db, boolean bUsingAvg) throws Exception
	{
		//Order of results 
		//0 = good
		//1 = warning
		//2 = violation

		log.trace("In CalculateSLA");
		
		String sOfferingID = rObjReturn.getString("offering_id");
		String sItemID = rObjReturn.getString("item_id");
		
		Vector<Object> arrSLA = new Vector<Object>();
		
		//Get SLA definitions matching the configured statuses
		String qry = "select start_status, end_status, wrn_millis, vio_millis from usm_offering_sla sla ";
		qry += "where offering_id = "+ sOfferingID +" and item_id = "+sItemID+" ";
		List<Object> slaArgs = new ArrayList<Object>();
		// Start-status arguments are appended to slaArgs before end-status arguments, which
		// matches the order of the two placeholder lists in the query text.
		qry += "and (sla.start_status in ("+statusPlaceholders(arrStartStatus, slaArgs)+") or sla.end_status in ("+statusPlaceholders(arrEndStatus, slaArgs)+"))";
		Iterator<?> itr = db.executeQuery(qry, slaArgs);
		while (itr.hasNext())
		{
			arrSLA.addElement(itr.next());
		}
		
		for (int i=0; i<arrStartStatus.size(); i++)
		{
			//Compare each time to the matching SLA
			//Log in Corresponding Column if SLA is violated
			
			long lTime = 0;
			// With bUsingAvg the averaged time written by getRowsRequestItemAvg is graded;
			// otherwise the single span written by CalculateRow is graded.
			if (!bUsingAvg)
				lTime = (long) rObjReturn.getDouble("status_time_millis_" + (i+1));
			else
				lTime = (long) rObjReturn.getDouble("status_time_avg_millis_" + (i+1));
			
			int iStartStatus = Integer.parseInt(arrStartStatus.elementAt(i));
			int iEndStatus = Integer.parseInt(arrEndStatus.elementAt(i));
			
			int iVio = 0;
			long lSavedWrnMillis = 0;
			long lSavedVioMillis = 0;
			long lWrnVarianceMillis = 0;
			long lVioVarianceMillis = 0;
			
			for (int j=0; j<arrSLA.size(); j++)
			{
				ReportObject rObj = (ReportObject)arrSLA.elementAt(j);
				int iSLAStartStatus = rObj.getInteger("start_status");
				int iSLAEndStatus = rObj.getInteger("end_status");
				long lWrnMillis = rObj.getLong("wrn_millis");
				long lVioMillis = rObj.getLong("vio_millis");
				
				// An SLA row matches when either its start or its end status matches the range, so
				// one SLA row can serve several ranges. When several rows match, the last one read
				// supplies the saved thresholds, and a later row that only crosses the warning
				// threshold sets iVio back from 2 to 1.
				if (iStartStatus == iSLAStartStatus || iEndStatus == iSLAEndStatus)
				{
					lSavedWrnMillis = lWrnMillis;
					lSavedVioMillis = lVioMillis;

					//Check for Warnings
					if (lTime >= lWrnMillis && lWrnMillis != 0 && lTime != 0)
					{	
						iVio = 1;
						lWrnVarianceMillis = (lWrnMillis - lTime - 1000);
					}
					else if (lTime < lWrnMillis && lWrnMillis != 0 && lTime != 0)
					{
						lWrnVarianceMillis = (lWrnMillis - lTime);
					}

					//Check for Violations
					if (lTime >= lVioMillis && lVioMillis != 0 && lTime != 0)
					{
						iVio = 2;
						lVioVarianceMillis = (lVioMillis - lTime - 1000); //1000 to round up 1 sec
					}
					else if (lTime < lVioMillis && lVioMillis != 0 && lTime != 0)
					{
						lVioVarianceMillis = (lVioMillis - lTime);
					}
				}
			}
			// The thresholds and variances written here are those of the last matching SLA row, or
			// zero when none matched.
			rObjReturn.put("wrn_or_vio_" + (i+1), iVio);
			rObjReturn.put("wrn_" + (i+1), MakeDateDiffString(lSavedWrnMillis));
			rObjReturn.put("vio_" + (i+1), MakeDateDiffString(lSavedVioMillis));
			rObjReturn.put("wrn_millis_" + (i+1), lSavedWrnMillis);
			rObjReturn.put("vio_millis_" + (i+1), lSavedVioMillis);
			rObjReturn.put("wrn_variance_" + (i+1), MakeDateDiffString(lWrnVarianceMillis));
			rObjReturn.put("vio_variance_" + (i+1), MakeDateDiffString(lVioVarianceMillis));
			rObjReturn.put("wrn_variance_millis_" + (i+1), lWrnVarianceMillis);
			rObjReturn.put("vio_variance_millis_" + (i+1), lVioVarianceMillis);		
		}
		return rObjReturn;
	}


	/**
	 * Returns one "?" per status, joined by commas, and appends each status to args as an Integer
	 * in the same order. A non-numeric status throws NumberFormatException.
	 */
	private String statusPlaceholders(List<String> statuses, List<Object> args)
	{
		StringBuilder sb = new StringBuilder();
		for (String status : statuses)
		{
			if (sb.length() > 0)
				sb.append(",");
			sb.append("?");
			args.add(Integer.valueOf(status));
		}
		return sb.toString();
	}


	/**
	 * arrObj holds one entity's status records in ascending date order. The results are written
	 * into its last element, which is returned. For each range, a start status resets the span,
	 * and an end status counts only after a start has been seen. For example, records 200@t0,
	 * 999@t1, 200@t2, 999@t3 give t3 - t2 for range 200-999.
	 */
	private ReportObject CalculateRow(Vector<ReportObject> arrObj)
	{
		log.trace("In CalculateRow");
		
		ReportObject rObjReturn = arrObj.elementAt(arrObj.size() - 1);

		for (int i=0; i<arrStartStatus.size(); i++)
		{
			CADate dtStart = null;
			CADate dtEnd = null;
			String sDiff = null;
			long lDiffMillis = 0;
			
			int iStartStatus = Integer.parseInt(arrStartStatus.elementAt(i));
			int iEndStatus = Integer.parseInt(arrEndStatus.elementAt(i));
			
			for (int j=0; j<arrObj.size(); j++)
			{
				ReportObject rObj = arrObj.elementAt(j);
				int iStatus = rObj.getInteger("status");
				
				if (iStatus == (iStartStatus))
				{
					//if Start Status Logged Again, Reset End Status
					dtStart = rObj.getDate("sys_timestamp");
					dtEnd = null;
				}
				else if (iStatus == (iEndStatus))
				{
					//if Start Status already logged
					if (dtStart != null)
						dtEnd = rObj.getDate("sys_timestamp");
				}
			}
			// Without a complete start/end pair the time is stored as 0 and the text as an empty
			// string. Callers treat 0 as "not measured".
			if (dtStart != null && dtEnd != null)
			{
				lDiffMillis = DoDateDiffMillis(dtStart, dtEnd);
				sDiff = DoDateDiffString(dtStart, dtEnd);
				
				rObjReturn.put("status_time_millis_" + (i+1), lDiffMillis);
				rObjReturn.put("status_time_" + (i+1), sDiff);
			}
			else
			{
				rObjReturn.put("status_time_millis_" + (i+1), 0);
				rObjReturn.put("status_time_" + (i+1), "");
			}
		}
		return rObjReturn;
	}


	/**
	 * Plain millisecond difference; it is negative if the end precedes the start.
	 */
	private long DoDateDiffMillis(CADate dtStart, CADate dtEnd)
	{
		long diffMillis = (dtEnd.getTimeInMillis() - dtStart.getTimeInMillis());
		return diffMillis;
	}


	private String DoDateDiffString(CADate dtStart, CADate dtEnd)
	{
		long diffMillis = (dtEnd.getTimeInMillis() - dtStart.getTimeInMillis());	
		return MakeDateDiffString(diffMillis);
	}
	
	
	/**
	 * Formats a duration as "[N day(s) ]HH:MM" and rounds to the nearest minute, with 30 s or more
	 * rounding up and carrying into hours and days. For example, 90061000 ms gives "1 day 01:01",
	 * and 86370000 ms (23:59:30) gives "1 day 00:00".
	 */
	private String  MakeDateDiffString(long diffMillis)
	{
		boolean bNegative = false;
		if (diffMillis < 0)
		{
			bNegative = true;
			diffMillis *= -1;
		}
		
		long diffDays = diffMillis / (1000 * 60 * 60 * 24); //Get Days
		diffMillis -= (diffDays *  (1000 * 60 * 60 * 24)); //Subtract Days		
		long diffHours = diffMillis / (1000 * 60 * 60);     //Get Hours
		diffMillis -= (diffHours *  (1000 * 60 * 60));      //Subtract Hours
		long diffMinutes = diffMillis / (1000 * 60);        //Get Minutes
		diffMillis -= (diffMinutes *  (1000 * 60));         //Subtract Minutes
		long diffSeconds = diffMillis / (1000);             //Get Seconds
		
		// Leftover milliseconds below one second are dropped before rounding.
		if (diffSeconds >= 30)
		{
			if (diffMinutes < 59)
				diffMinutes += 1;
			else
			{
				diffMinutes = 0;
				if (diffHours < 23)
					diffHours += 1;
				else
				{
					diffHours = 0;
					diffDays += 1;
				}
			}
		}
		
		String sDiff = "";
		
		if (diffDays > 0)
		{
			if (diffDays == 1)
				sDiff += Long.toString(diffDays) + " day ";
			else
				sDiff += Long.toString(diffDays) + " days ";
		}
		if (diffHours > 9)
			sDiff += Long.toString(diffHours) + ":";
		else
			sDiff += "0" + Long.toString(diffHours) + ":";
		
		if (diffMinutes > 9)
			sDiff += Long.toString(diffMinutes);
		else
			sDiff += "0" + Long.toString(diffMinutes);
		
		// Only durations from 1 s to 29 s reach this case, because 30 s or more has already
		// rounded up to a minute. They print as " < 00:01".
		if (diffSeconds > 0 && diffDays == 0 && diffHours == 0 && diffMinutes == 0)
		{
			sDiff = " < 00:01";
		}
		
		//Clear Out If All Zeros
		if (diffDays == 0 && diffHours == 0 && diffMinutes == 0 && diffSeconds == 0)
		{
			sDiff = " ";
		}
		else if (bNegative)
		{
			sDiff = " - " + sDiff.trim();
		}
		
		return sDiff;
	}
	
	/**
	 * Produces one row per offering, rate plan and item combination. Each row holds, per range,
	 * the total time and the average time over subscription details that had a complete span, plus
	 * SLA grades based on the averages. The query can be filtered by OFFERING_ID, RATE_ITEM_ID,
	 * DOMAIN and a START_DATE to END_DATE window.
	 */
	private Vector<ReportObject> getRowsRequestItemAvg() throws Exception
	{
		log.trace("In getRowsRequestItemAvg");
		
		Vector<ReportObject> arrObj = new Vector<ReportObject>();

		// Running totals for the current combination, indexed by range. The counts include only
		// nonzero times, and both arrays are replaced whenever the combination changes.
		long[] arrTotals = new long[arrStartStatus.size()];
		int[] arrTotalCounts = new int[arrStartStatus.size()];
	
		String sOfferingID = (String)m_variables.get("OFFERING_ID");		
		String sRateItemID = (String)m_variables.get("RATE_ITEM_ID");		
		
		String sDomain = (String)m_variables.get("DOMAIN");
		
		String sStartDt = (String)m_variables.get("START_DATE");
		CADate dtStartDate = parseDate(sStartDt);

		String sEndDt = (String)m_variables.get("END_DATE");
		CADate dtEndDate = parseDate(sEndDt);

		// Values are added in the same order as the "?" placeholders appear: domain, offering,
		// rate item. Dates are put into the SQL text through getQueryExpr instead.
		List<String> queryArgs = new ArrayList<String>(); //bind values for the query placeholders

		Vector<ReportObject> rows = new Vector<ReportObject>();

		String dbID = "billingdb";
		ReportDB db = new ReportDB();

		db.connect(dbID);

		// Keeps the lowest id for each request, offering, rate plan, group and row, so each line
		// item is measured once.
		String subqry = "select min(id) from usm_subscription_detail group by request_id, offering_id, rate_plan_id, group_id, sd_row";
	
		String sReturnFields = "subr.offering_id,subr.rate_plan_id,subr.item_id,subr.id,subr.request_id,ofr.offering_name, rp.rate_plan_name, rd.item_text, st.status,st.status_date sys_timestamp";

		String qry = "select "+sReturnFields+" from usm_subscription_detail subr, usm_offering ofr, usm_rate_plan rp, usm_rate_definition rd, usm_request_status st where subr.id in (" + subqry + ") and ";
		qry += "(st.status <> 0 ) and ";		

		if (sDomain != null && sDomain.length() > 0) 
		{
			qry += "subr.domain = ? and ";
			queryArgs.add(sDomain);
		}

		if (dtStartDate != null && dtEndDate != null) 
		{
			qry += "subr.subscribed_date >= " + db.getQueryExpr(dtStartDate) + " and subr.subscribed_date <= " + db.getQueryExpr(dtEndDate) + " and ";
		}

		if (sOfferingID != null && sOfferingID.length() > 0) 
		{
			qry += "subr.offering_id = ? and ";
			queryArgs.add(sOfferingID);
		}
		
		if (sRateItemID != null && sRateItemID.length() > 0) 
		{
			qry += " rd.service_option_id in (select service_option_id from usm_rate_definition where item_id = ? ) and ";
			queryArgs.add(sRateItemID);
		}
		
		// The ordering groups rows by combination, then by subscription detail, then by date
		// ascending. The grouping loop and CalculateRow both depend on this order.
		qry += "subr.offering_id=ofr.offering_id and subr.rate_plan_id=rp.rate_plan_id and subr.item_id=rd.item_id and subr.id=st.subscription_detail_id and (st.status>104 or st.status =2) order by subr.offering_id desc, subr.rate_plan_id desc, subr.item_id desc, subr.id desc, st.status_date asc";

		// From here sRateItemID is reused as the combination key "offering-plan-item", and
		// sLastRateItemID holds the previous key.
		int lSubscrID = 0;
		sRateItemID = "";
		int lLastSubscrID = 0;
		String sLastRateItemID = "";
		int iTotalCount = 0;
		
		String sOfferingName = "";
		String sRatePlanName = "";
		String sItemText = "";
		int lOfferingID = 0;
		int lRateItemID = 0;
		
		Iterator<?> itr = db.executeQuery(qry, queryArgs);

		// When rows run out, an id of -1 and a key of "-1" act as a sentinel. They flush the last
		// subscription and the last combination, and then end the loop.
		do 
		{
			ReportObject rObj = null;
			
			if (itr.hasNext()) 
			{
				rObj = (ReportObject)itr.next();
				lSubscrID = rObj.getInteger("id");
				
				sRateItemID = (rObj.getInteger("offering_id") +"-"+ rObj.getInteger("rate_plan_id") +"-"+ rObj.getInteger("item_id"));
			} 
			else 
			{
				lSubscrID = -1;
				sRateItemID = "-1";
			}
			
			if (lSubscrID == lLastSubscrID) 
			{
				arrObj.add(rObj);
			} 
			else 
			{
				// A finished subscription is counted in iTotalCount even if all its times are
				// zero. Only nonzero times count toward averages; for example, times of 600000, 0
				// and 1200000 give a total of 1800000 and an average of 900000, printed as
				// "00:15".
				if (arrObj.size() > 0) 
				{
					//ADD to Count
					iTotalCount++;
					
					//Process Details
					ReportObject rObjResult = CalculateRow(arrObj);
					
					//Add to Totals
					for (int i=0; i<arrStartStatus.size(); i++)
					{
						long lTime = (long) rObjResult.getDouble("status_time_millis_" + (i+1));	
						
						arrTotals[i] +=lTime;	
						if (lTime > 0)						
							arrTotalCounts[i] +=1;
					}
				}
				lLastSubscrID = lSubscrID;
				arrObj = new Vector<ReportObject>();
				// At the sentinel this starts a group containing null, which is never processed
				// because the loop ends.
				arrObj.add(rObj);
			}
			
			//If new RateItem than add 1 new Row to Display
			if (!sRateItemID.equals(sLastRateItemID))
			{
				if (iTotalCount > 0)
				{
					ReportObject rObjNew = new ReportObject();
					rObjNew.put("offering_name", sOfferingName);
					rObjNew.put("rate_plan_name", sRatePlanName);
					rObjNew.put("item_text", sItemText);
					rObjNew.put("offering_id", lOfferingID);
					rObjNew.put("item_id", lRateItemID);
					rObjNew.put("total_count", iTotalCount);
					
					for (int i=0; i<arrTotals.length; i++)
					{
						long lTotalTime = arrTotals[i];

						int iSubTotalCount = arrTotalCounts[i];
						
						String sDiff = MakeDateDiffString(lTotalTime);
						rObjNew.put("status_time_" + (i+1), sDiff);
						rObjNew.put("status_time_millis_" + (i+1), lTotalTime);
						
						// Records arrive in ascending date order, so each time is zero or more; a
						// positive total therefore means at least one counted time, and the
						// division has a nonzero divisor.
						if (lTotalTime > 0)
						{
							sDiff = MakeDateDiffString((lTotalTime/iSubTotalCount));
							rObjNew.put("status_time_avg_" + (i+1), sDiff);
							rObjNew.put("status_time_avg_millis_" + (i+1), (lTotalTime/iSubTotalCount));	
						}
						else
						{
							rObjNew.put("status_time_avg_" + (i+1), "");
							rObjNew.put("status_time_avg_millis_" + (i+1), 0);						
						}
						
						//Put SLA together
						rObjNew = CalculateSLA(rObjNew, db, true);
						
					}
					rows.add(rObjNew);
				}
				
				//Reset
				iTotalCount = 0;
				arrTotals = new long[arrStartStatus.size()];
				arrTotalCounts = new int[arrStartStatus.size()];
				sLastRateItemID = sRateItemID;

				// rObj is null only at the sentinel, where nothing remains to be saved.
				if (rObj != null)
				{
					//Save Report Identifiers
					sOfferingName = rObj.getString("offering_name");
					sRatePlanName = rObj.getString("rate_plan_name");
					sItemText = rObj.getString("item_text");
					
					lOfferingID = rObj.getInteger("offering_id");
					lRateItemID = rObj.getInteger("item_id");
				}
			}
			
		}
		while (lSubscrID != -1);
		return rows;
	}	
	
	/**
	 * Produces one row per subscription detail, with per-range times and per-detail SLA grades.
	 * The query can be filtered by REQUEST_ID, RATE_ITEM_ID, DOMAIN and the date window.
	 */
	private Vector<ReportObject> getRowsRequestItem() throws Exception
	{
		log.trace("In getRowsRequestItem");
		
		Vector<ReportObject> arrObj = new Vector<ReportObject>();

		String sDomain = (String) m_variables.get("DOMAIN");

		String sStartDt = (String) m_variables.get("START_DATE");
		CADate dtStartDate = parseDate(sStartDt);

		String sEndDt = (String) m_variables.get("END_DATE");
		CADate dtEndDate = parseDate(sEndDt);

		String sRequestID = (String) m_variables.get("REQUEST_ID");
		String sRateItemID = (String) m_variables.get("RATE_ITEM_ID");
	
		// If neither REQUEST_ID nor RATE_ITEM_ID is given, the request id defaults to 0, so the
		// query is restricted to request 0.
		if ((sRequestID == null || sRequestID.trim().length() == 0) && (sRateItemID == null || sRateItemID.trim().length() == 0))
		{
			sRequestID = "0";
		}

		Vector<ReportObject> rows = new Vector<ReportObject>();

		String dbID = "billingdb";
		ReportDB db = new ReportDB();

		db.connect(dbID);

		List<Object> dbArgs = new ArrayList<Object>();

		String sReturnFields = "subr.id,subr.request_id,subr.offering_id,subr.item_id,subr.status status_id,ofr.offering_name, rp.rate_plan_name, rd.item_text, st.status,st.status_date sys_timestamp,st.user_id sys_user_id";
		String qry = "select "+sReturnFields+" from usm_subscription_detail subr, usm_offering ofr, usm_rate_plan rp, usm_rate_definition rd, usm_request_status st where ";
		qry += "(st.status <> 0 ) and ";		

		// The request id is bound as an Integer and limits results to the lowest detail id in each
		// group of that request. A non-numeric value throws NumberFormatException.
		if(sRequestID != null && sRequestID.trim().length() > 0){
			String subqry = "select min(id) from usm_subscription_detail where request_id = ? group by request_id, offering_id, rate_plan_id, group_id, sd_row";
			dbArgs.add(Integer.valueOf(sRequestID.trim()));
			qry += "subr.id in (" + subqry + ") and ";		
		}
		if (sRateItemID != null && sRateItemID.trim().length() > 0)
		{
			qry += "subr.item_id = ? and ";
			dbArgs.add(sRateItemID);
		}
		
		if (sDomain != null && sDomain.length() > 0) 
		{
			qry += "subr.domain = ? and ";
			dbArgs.add(sDomain);
		}

		if (dtStartDate != null && dtEndDate != null) 
		{
			qry += "subr.subscribed_date >= " + db.getQueryExpr(dtStartDate) + " and subr.subscribed_date <= " + db.getQueryExpr(dtEndDate) + " and ";
		}
		
		// Ordering by subr.id within the sort, then by date ascending, keeps each detail's records
		// contiguous and chronological for the grouping loop below.
		qry += "subr.offering_id=ofr.offering_id and subr.rate_plan_id=rp.rate_plan_id and subr.item_id=rd.item_id and subr.id=st.subscription_detail_id order by subr.request_id desc, subr.offering_id desc, subr.rate_plan_id desc, subr.item_id desc, subr.group_id desc, subr.id desc, st.status_date asc";

		int lID = 0;
		int lLastID = 0;

		Iterator<?> itr = db.executeQuery(qry, dbArgs);

		do {
			ReportObject rObj = null;
			if (itr.hasNext()) 
			{
				rObj = (ReportObject)itr.next();
				lID = rObj.getInteger("id");
				
			} 
			else 
			{
				lID = -1;
			}
			// Same grouping as the averaging builder: consecutive records with the same id form a
			// group, and the id -1 sentinel flushes the final group.
			if (lID == lLastID) 
			{
				arrObj.add(rObj);
			} 
			else 
			{
				if (arrObj.size() > 0) 
				{
					ReportObject rObjResult = CalculateRow(arrObj);
					
					//Put SLA together
					rObjResult = CalculateSLA(rObjResult, db, false);
					
					rows.add(rObjResult);
				}

				lLastID = lID;
				arrObj = new Vector<ReportObject>();
				arrObj.add(rObj);
			}
		} while (lID != -1);

		return rows;
	}

	/**
	 * Produces one row per request, with per-range times taken from request-level status records
	 * only (those without a positive subscription detail id). No SLA grading is done here.
	 */
	private Vector<ReportObject> getRowsRequest() throws Exception
	{
		log.trace("In getRowsRequest");
		
		Vector<ReportObject> arrObj = new Vector<ReportObject>();

		String sDomain = (String) m_variables.get("DOMAIN");

		String sStartDt = (String) m_variables.get("START_DATE");
		CADate dtStartDate = parseDate(sStartDt);

		String sEndDt = (String) m_variables.get("END_DATE");
		CADate dtEndDate = parseDate(sEndDt);

		Vector<ReportObject> rows = new Vector<ReportObject>();

		String dbID = "billingdb";
		ReportDB db = new ReportDB();

		db.connect(dbID);

		List<Object> dbArgs = new ArrayList<Object>();

		String sReturnFields = "req.request_id,req.name req_desc,req.status status_id,req.created_date,req.modified_date,req.completion_date,req.desired_date,req.comments,req.priority,req.req_for_user_id,req.req_by_user_id,req.code,req.domain req_domain,st.status,st.status_date sys_timestamp,st.user_id sys_user_id";
		String qry = "select "+sReturnFields+" from usm_request req, usm_request_status st where (st.subscription_detail_id is null or st.subscription_detail_id <= 0) and ";
		qry += "(st.status <> 0 ) and ";		

		if (sDomain != null && sDomain.length() > 0) 
		{
			qry += "req.domain = ? and ";
			dbArgs.add(sDomain);
		}
		
		if (dtStartDate != null && dtEndDate != null) 
		{
			qry += "req.created_date >= " + db.getQueryExpr(dtStartDate) + " and req.created_date <= " + db.getQueryExpr(dtEndDate) + " and ";
		}

		// Sorting by request id and then by date ascending keeps each request's records contiguous
		// and in time order.
		qry += "req.request_id=st.request_id order by req.request_id desc, st.status_date asc";

		int lID = 0;
		int lLastID = 0;
		Iterator<?> itr = db.executeQuery(qry, dbArgs);

		do {
			ReportObject rObj = null;
			if (itr.hasNext()) 
			{
				rObj = (ReportObject)itr.next();
				lID = rObj.getInteger("request_id");
				
			} 
			else 
			{
				lID = -1;
			}
			if (lID == lLastID) 
			{
				arrObj.add(rObj);
			} 
			else 
			{
				if (arrObj.size() > 0) 
				{
					ReportObject rObjResult = CalculateRow(arrObj);
					
					rows.add(rObjResult);
				}

				lLastID = lID;
				arrObj = new Vector<ReportObject>();
				arrObj.add(rObj);
			}
		} while (lID != -1);

		return rows;
	}

	/**
	 * Parses STATUS_RANGES in the form "start-end;start-end", defaulting to three ranges, and
	 * dispatches on TYPE_ID: "2" builds item averages, "1" builds per-item rows, and anything else
	 * builds request rows. Rows are returned as maps.
	 */
	public Iterator<Map<String, Object>> getRows(List<String> displayFields, int nBucketSize, int nBucketNumber) throws Exception
	{
		if (log.isDebugEnabled())
		{
			log.debug("In getRows");
			log.debug("Variables: "+ m_variables.toString());
		}
		
		Vector<ReportObject> rows = null;

		String sStatusRanges = (String) m_variables.get("STATUS_RANGES");
		
		if (sStatusRanges == null || sStatusRanges.length() == 0)
		{
			sStatusRanges = "200-999;999-2;200-2";
		}
		
		String[] arrStatuses = sStatusRanges.split(";");
		
		for (int i=0; i<arrStatuses.length; i++)
		{
			String arrStatus[] = arrStatuses[i].split("-");
			// Each range must split into exactly two parts that differ after trimming; otherwise
			// the whole report fails. Whether the parts are numeric is only checked later, when
			// they are parsed as integers.
			if (arrStatus.length != 2 || arrStatus[0].trim().equals(arrStatus[1].trim()))
			{
				throw new Exception("Invalid Status Range: "+ sStatusRanges);
			}
			arrStartStatus.addElement(arrStatus[0].trim());
			arrEndStatus.addElement(arrStatus[1].trim());
			sStartStatuses += arrStatus[0].trim() +",";
			sEndStatuses += arrStatus[1].trim() +",";
		}
		// Removes the trailing comma added after the last status.
		sStartStatuses = sStartStatuses.substring(0, (sStartStatuses.length()-1));
		sEndStatuses = sEndStatuses.substring(0, (sEndStatuses.length()-1));
		
		String sTypeID = (String) m_variables.get("TYPE_ID");

		if (sTypeID == null)
			sTypeID = "";

		if (sTypeID.equals("2"))
		{
			rows = getRowsRequestItemAvg();
		}
		else if (sTypeID.equals("1"))
		{
			rows = getRowsRequestItem();
		}
		else
		{
			rows = getRowsRequest();
		}

		// Stored so that getTotalRowCount can report it after this call.
		m_totalRows = rows.size();

		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();

		for (Iterator<ReportObject> itr = rows.iterator(); itr.hasNext();)
		{
			results.add(itr.next().toMap());
		}

		return results.iterator();
	}

	/**
	 * Returns the count from the latest getRows call; it is 0 before any call.
	 */
	public int getTotalRowCount()
	{
		return m_totalRows;
	}
}
