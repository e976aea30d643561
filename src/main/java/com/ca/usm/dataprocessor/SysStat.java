/*
 * Reports and drives the aggregation state kept in row 0 of usm_mr_isystem. showSummary gathers
 * that row, rating-queue counts, fiscal periods, metric trends and the queued-period count into
 * one Vector. updateStatus is the write path: it queues periods in usm_mr_isystem_queue, copies
 * each one into the system row when that row's status is not 1, 2, 5 or 6, deletes the queue
 * entry, runs a DcImporter import and returns a fresh summary. createQueue must run before the
 * queue table is written, and the static m_init flag records that across instances. The remaining
 * read methods page through trend and per-account results, and main starts a monthly aggregation
 * from the command line after checking the system status.
 */
package com.ca.usm.dataprocessor;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.common.Search;
import com.ca.usm.dataprocessor.DcImporter.DcImporter;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.DBSource;
import com.ca.usm.util.DateTime;
import com.ca.usm.util.Util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

public class SysStat extends DpPluginBase {
    
	private static final Log log = LogFactory.getLog(SysStat.class);
	/**
	 * Static, so it is shared by every instance. It becomes true only when createQueue itself
	 * creates the table; when the table already exists the method returns early and the flag stays
	 * false, so the class-list lookup repeats on later calls.
	 */
	private static boolean m_init = false;
	
	/**
	 * Totals row counts and rollup values per metric and status, for trend rows whose start and
	 * end times match the two bound dates exactly, in that order.
	 */
	private static final String GET_METRIC_TRENDS_BETWEEN_DATES = "select metric_id, status, sum(row_count) as row_count, sum(rollup_value) as rollup_value from usm_mr_itrend t1 "
			+ " where sm_start_time=? and sm_end_time=? group by metric_id, status";
	/**
	 * Positional insert with five values in column order: agg_mode, start_date, end_date,
	 * status_date, status, as laid out by createQueue.
	 */
	private static final String INSERT_MR_ISYSTEM_QUEUE = "insert into usm_mr_isystem_queue values (?, ?,?,?,?)";
	/**
	 * Touches only system row 0, and only while its status is not 1, 2, 5 or 6. Callers read the
	 * returned row count to see whether the row was taken, and post an event only when it is
	 * positive.
	 */
	private static final String UPDATE_MR_ISYSTEM_QUEUE = "update usm_mr_isystem set agg_mode=?, start_date=?, end_date=?, status_date=?, status=? where id=0 and status not in (1, 2, 5, 6)";
	/**
	 * Removes every queue row with exactly these bounds, so duplicate entries for one period are
	 * cleared together.
	 */
	private static final String DELETE_MR_ISYSTEM_QUEUE = "delete from usm_mr_isystem_queue where start_date=? and end_date=?";
	private static final String GET_FISCAL_PERIOD_DETAILS = "select start_date, end_date from usm_fiscal_period where start_date=? and end_date=?";
	/**
	 * Completed by a numeric result-table id, the alias " m" and GET_FILE_DETAILS_WHERE. For id 12
	 * this reads "...usm_mr_iresult_12 m where r.rbulk_id=m.bulk_id ...", which selects the
	 * distinct files referenced by matching result rows.
	 */
	private static final String GET_FILE_DETAILS = "select * from usm_mr_ifile f where f.id in (select distinct r.file_id from usm_mr_iref r, usm_mr_iresult_";
	/**
	 * Five placeholders, bound in this order: metric id, account number, service code, period
	 * start, period end. The sequence_no>=0 test leaves out rows with a negative sequence number.
	 */
	private static final String GET_FILE_DETAILS_WHERE = " where r.rbulk_id=m.bulk_id and r.metric_id=? and m.account_no=? and m.service_code=? and m.sequence_no>=0 and m.sm_start_time=? and m.sm_end_time=?)";
	
    /**
     * Builds the result in this order: the system row, a rating-queue count object for status 3 or
     * 5, every fiscal period row, the trend rows for the chosen period, and finally the queue
     * count object. The three optional arguments are agg_mode, start and end. They only change
     * what is reported and are never written back.
     */
    public Object showSummary(Vector args) throws Exception {        
        validParams(args, (args.size()==0) ? 0: 3);        
        Vector content = new Vector();

        Iterator i = select("select status, agg_mode, status_date, start_date, end_date, group_id "
                                   + "from usm_mr_isystem where id=0");
        
        DBObject sysObj = null;
        
        if (i.hasNext()) {
        	sysObj = (DBObject) i.next();
        }
        // With no system row, a placeholder with status 0 is returned, so the first element always
        // carries a status.
        if (sysObj == null) {
            sysObj = new DBObject("usm_mr_isystem");
            sysObj.put("status", Integer.valueOf(0));
        }
        sysObj.setTimeZoneConversion(0);            
        content.addElement(sysObj);

        // These dates come from the stored row. When start is still null after the arguments are
        // read, step 1 below picks a period.
        Date start = (Date) sysObj.get("start_date");
        Date end = (Date) sysObj.get("end_date");                
        Date now = DateTime.getTodayAsGMT();
        
        if (args.size()>0) {
            log.trace("Passed:"+args.elementAt(0)+":"+args.elementAt(1)+":"+args.elementAt(2));
            sysObj.put("agg_mode", args.elementAt(0));
            // Parse failures are ignored. If the start date parses but the end date does not,
            // start holds the argument and end keeps the stored value.
            try {
                start = parsewvGMTDate((String) args.elementAt(1));
                end = parsewvGMTDate((String) args.elementAt(2));
            } catch(Exception e) {
            }
        }        

        int istatus = sysObj.getInteger("status", -1);
        // Queue counts are gathered only for status 3 or 5. Status 3 uses the row's group_id, and
        // status 5 uses group_id minus 1. For example, group_id 8 with status 5 counts queue items
        // of group 7. A missing group_id gives -1 or -2.
        if (istatus == 3 || istatus == 5) {
        	int gid = 0;
        	if (istatus == 3)
        		gid = sysObj.getInteger("group_id", -1);
        	else
        		gid = sysObj.getInteger("group_id", -1)-1;
        	
			int ProcCnt=0, CompCnt=0, ErrCnt=0;
        	
        	Iterator itr = select("select status as rating_queue_status, count(status) as rating_queue_status_cnt "
                    + "from usm_queue_item where type='ICANBILL_RATING' and group_id = '"+gid+"' group by status");
        	while (itr.hasNext()) {
        		DBObject dbobj = (DBObject) itr.next();
				int QStatus = dbobj.getInteger("rating_queue_status", 0);
				// Queue items with status 0 are not counted. Status 1, 2 and any unlisted value
				// count as in progress, 3 counts as complete and 4 counts as error.
				switch (QStatus) {
					case 0:
						break;
					case 1:
					case 2:
						ProcCnt += dbobj.getInteger("rating_queue_status_cnt", 0);
						break;
					case 3:
						CompCnt += dbobj.getInteger("rating_queue_status_cnt", 0);
						break;
					case 4:
						ErrCnt += dbobj.getInteger("rating_queue_status_cnt", 0);
						break;
					default:
						ProcCnt += dbobj.getInteger("rating_queue_status_cnt", 0);
				}
        	} // while
        	
        	DBObject qobj = new DBObject("rating_queue_status");
        	qobj.add("queue_proc_cnt", ProcCnt);
        	qobj.add("queue_err_cnt", ErrCnt);
        	qobj.add("queue_comp_cnt", CompCnt);
        	content.addElement(qobj);
        	
        	// Once status 5 has nothing in progress, the row moves to 4 if any item failed,
        	// otherwise to 3 if any completed. With neither, it stays at 5. The "status=5"
        	// condition stops this from overwriting a status that changed in the meantime.
        	if (istatus == 5 && ProcCnt == 0) {
        		try {
        			StringBuffer sql = new StringBuffer("update usm_mr_isystem ");
        			if (ErrCnt > 0) {
            			sql.append("set status=").append(4);
        				sql.append(", status_date=").append(dbHandle().getQueryExpr(DateTime.getTodayAsGMT()));
        				sql.append(" where id=0 and status=5");
        				query(sql.toString());
        			} else if (CompCnt > 0) {
            			sql.append("set status=").append(3);
        				sql.append(", status_date=").append(dbHandle().getQueryExpr(DateTime.getTodayAsGMT()));
        				sql.append(" where id=0 and status=5");
        				query(sql.toString());
        			}
        		} catch(Exception ex) {
        			log.error("Error in Checking Rating Queue:"+ex.getMessage());
        			throw ex;
        		}
        	}
        }
        
        // 1. get fiscal period
        
        StringBuffer sql = new StringBuffer("select year, start_date, end_date from usm_fiscal_period where domain='");
        DBSource db = null;
        String domain = "";

        try {
        	Hashtable ymap = new Hashtable();
        	// The billing connection belongs to this domain. The finally block must release it
        	// with the same domain string, so domain is declared outside the try.
        	domain = BillingManager.getDomain();
        	db = BillingManager.getBillingDB(domain);
        	
			sql.append(domain).append("' order by year, start_date, end_date");
			i = db.executeQuery(sql.toString());

        	while (i.hasNext()) { 
        		DBObject obj = (DBObject) i.next();
				DBObject period = (DBObject) ymap.get(obj.get("year"));
				if (period == null) {
					ymap.put(obj.get("year"), period = new DBObject("COLLECTION"));
					period.put("periods", new Vector());
				}
				((Vector) period.get("periods")).addElement(obj);
				content.addElement(obj);

				// Applies only when no period came from the system row or the arguments. It takes
				// the first period, in year/start/end order, whose end_date is not before now.
				// compareDates(now, end) <= 0 means now has not passed the end.
				if (start == null && DateTime.compareDates(now, (Date) obj.get("end_date")) <= 0) {
					start = (Date) obj.get("start_date");
					end = (Date) obj.get("end_date");
				}
				obj.setTimeZoneConversion(0);
        	}

        	// Commits after a full read. On failure it rolls back and rethrows, and the connection
        	// is freed either way.
        	db.commit();
        } catch (Exception ex) {
        	if (db != null) {
        		db.rollback();
        	}
        	throw ex;
        }
        finally {
        	if (db != null) {
        		BillingManager.freeBillingDB(domain);
        	}
        }
        
        // 2.1 get metric category
	    
        String query = "select metric_id, name from usm_cat_metric";
        DBSource db_metric = null; 
        // Maps metric_id, read as a string, to its category name. Trend rows whose metric has no
        // entry here are left out of the result.
        Hashtable hash1 = new Hashtable();

        try {
	        db_metric = (DBSource) dbHandle();	       
	        Iterator iter = db_metric.executeQuery(query);	        
	        while (iter.hasNext()) {
	        	DBObject dobj = (DBObject) iter.next();
	        	hash1.put(dobj.getString("metric_id"), dobj.getString("name"));	        	
	        }   
	        db_metric.commit();	        
	    } catch (Exception e) {
	    	if(db_metric != null)
	    	    db_metric.rollback();
	    	log.error("Error in fetching metric_category", e);	    	
        	throw e;
	    }
        
        // 2. get trends (metric category) for a given period.
        
        if (start != null && end != null) {
            sysObj.put("start_date", start);
            sysObj.put("end_date", end);  
            
            db = (DBSource) dbHandle();
            i = select(GET_METRIC_TRENDS_BETWEEN_DATES, start, end);
            
            // 2.2 get trends (usage count) for a given period.
            
            while (i.hasNext()) {
                DBObject obj = (DBObject) i.next();
                // Converted to a string because the hash1 keys were read with getString.
                String mid = obj.get("metric_id").toString();
                Object name = hash1.get(mid);
                if(name != null) {
                DBObject mobj = new DBObject("usm_mr_itrend");
                mobj.put("metric_id", mid);
                mobj.put("name", name);
                mobj.put("start_time", start);
                mobj.put("end_time", end);                
                mobj.put("status", obj.get("status"));
                mobj.put("row_count", obj.get("row_count"));
                mobj.put("rollup_value", obj.get("rollup_value"));
                mobj.setTimeZoneConversion(0);            
                content.addElement(mobj);
                }
            }
        }
                
        // Added last. Reading the count also creates the queue table if it does not exist yet.
        content.addElement(listQueueItemCount());
         
        return content;              
    }

    /**
     * Creates usm_mr_isystem_queue with the five columns that INSERT_MR_ISYSTEM_QUEUE fills
     * positionally. It does nothing once m_init is set or when the class list already holds either
     * table name. Database type 2 gets datetime columns and any other type gets date columns. A
     * failed create is logged as a warning and leaves m_init false, so the next call checks again.
     */
    private void createQueue() throws Exception
    {
    	if(m_init)
    		return;
    	Vector tableList = dbHandle().getClassList();
    	if(tableList.contains("usm_mr_isystem_queue") || tableList.contains("MR_ISYSEM_QUEUE"))    		
    		return;
    	
    	int dbType = dbHandle().getType();
        String sql = "";
        switch(dbType) {
            case 2: 
            	 sql = "Create table usm_mr_isystem_queue (agg_mode integer, start_date datetime, " +
     		                    "end_date datetime, status_date datetime, status integer )";                	
                    break;              
            default:
                 sql = "Create table usm_mr_isystem_queue (agg_mode integer, start_date date, " +
		                     "end_date date, status_date date, status integer )";
        } // end switch
        
        try {
        	query(sql);
            m_init= true;
            } catch(Exception iex) {
                log.warn("Object \'usm_mr_isystem_queue\' already exists "+iex.getMessage());
            }
    }
    
    /**
     * Returns one "Periods" object with start and end for each queued row, in whatever order the
     * database gives. The argument is not read, and the queue table is not created here.
     */
    public Object listQueueItem(Vector argss) throws Exception {
    	
    	Vector retObj = new Vector();
        Iterator i = select("select start_date, end_date from usm_mr_isystem_queue");
        
        DBObject obj = null;
        Date start = null;
        Date end = null;
        
        while (i.hasNext()) {
        	obj = (DBObject) i.next();
        	start = (Date) obj.get("start_date");
        	end = (Date) obj.get("end_date");
        	DBObject periodobj = new DBObject("Periods");
        	periodobj.put("start", start);
        	periodobj.put("end", end);
        	retObj.add(periodobj);        	
        }
        
        return retObj;
     }
    
    /**
     * The count is returned as a string under number_count and defaults to "0". createQueue runs
     * first so the count query can find its table on a fresh database. count(*) yields a single
     * row, so the loop takes that one value.
     */
    protected Object listQueueItemCount() throws Exception {
    	
    	String num = "0";
        DBObject cObj = new DBObject("num_period");
        cObj.put("number_count", "0");
        createQueue();
        Iterator i = select("select count(*) as nump from usm_mr_isystem_queue");
        
        DBObject obj = null;
  	        
        while (i.hasNext()) {
        	obj = (DBObject) i.next();
        	num = obj.get("nump").toString();
        }
        cObj.put("number_count", num);
        
                
        return cObj;
     }
    
	/**
	 * The single argument is either "all", in any case, which empties the queue, or a list of
	 * "start|end" pairs joined by "^". Each pair adds an OR clause. For "a|b^c|d" the SQL becomes
	 * "where ( start_date =? and end_date=?) or ( start_date =? and end_date=?)" with four bound
	 * dates. Errors are logged rather than thrown, and the return value is the new queue count.
	 */
	public Object delQueueItem(Vector args) throws Exception {
		validParams(args, 1);		
		dbHandle();			
		String startStr = (String) args.elementAt(0);
				
		String Sql = "delete from usm_mr_isystem_queue ";
		String subSql = "";
		List<Object> subs = new ArrayList<Object>();
		try {
			if(!startStr.equalsIgnoreCase("all")){
				Date start = null;
				Date end = null;			
				StringTokenizer st = new StringTokenizer(startStr,"^");
				String inStr = "";
				while(st.hasMoreTokens()) {
					inStr = st.nextToken();
					// A pair without '|' gives index -1, so substring throws. The catch below logs
					// it and nothing is deleted.
					int index = inStr.indexOf('|');				
					start = parsewvDate(inStr.substring(0, index));
					end = parsewvDate(inStr.substring(index+1));
					subSql += " ( start_date =? and end_date=?) "+ " or";
					subs.add(start);
					subs.add(end);
				}
				// Cuts the trailing "or" left by the last pair. If the string yields no tokens,
				// subSql is empty, substring throws, and the error is logged.
				Sql += " where " + subSql.substring(0, subSql.length()-2);
			}
			
			query(Sql,subs);			
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
			
		return listQueueItemCount();
	}

    /**
     * Fills the four arguments updateStatus reads by position: status "1", agg_mode "1", then the
     * start and end strings, which updateStatus parses with parsewvGMTDate. Errors are logged and
     * rethrown.
     */
    public void startMonthlyAggregation(String startDate, String endDate) throws Exception {
		
		Vector args = new Vector(); 
		args.add(0, "1"); // status
		args.add(1, "1"); // MONTHLY AGG mode
		args.add(2, startDate);
		args.add(3, endDate);
		
		try {
			updateStatus(args);
		}
		catch (Exception e) {
			log.error(e.getMessage());
			throw e;
		}		
	}

	/**
	 * Static and connected through CommonDB, so main can call it before any plugin instance
	 * exists. Returns -1 when row 0 is absent or has no status.
	 */
	public static int getSystemStatus() throws Exception
	{
		int status = -1;
		
		try {
			DBSource db = CommonDB.getDB();
			Iterator itr = null;

			itr = db.executeQuery("select status from usm_mr_isystem where id=0");
			if (itr.hasNext()) {
				DBObject dobj = (DBObject)itr.next();				
				status = dobj.getInteger("status", -1);			
			}		
			return status;
		} catch (Exception e) {
			log.error(e.getMessage());
			throw e;
		}
	}
	
    /**
     * Synchronized on the instance, so it serialises only calls made through the same object. The
     * arguments are status, agg_mode, start, end, plus an optional fifth string of extra periods.
     * The method always ends by returning showSummary with no arguments, so the summary reflects
     * what is stored.
     */
    public synchronized Object updateStatus(Vector args) throws Exception {
    	String status = (String) args.elementAt(0);    	
    	String agg_mode = (String) args.elementAt(1);    	    	
    	Date start = parsewvGMTDate((String) args.elementAt(2));
    	Date end = parsewvGMTDate((String) args.elementAt(3));
    	
    	if (log.isTraceEnabled())
        	log.trace("args:"+args.toString());
    	
    	Iterator itr;
    	dbHandle();

		Date now = DateTime.getTodayAsGMT();

		// In mode "0", every fiscal period with period = 0 is queued and then the whole queue is
		// drained. On this path the status argument is not used.
		if (agg_mode.equals("0")) { // agg_mode: 0(All data), 1(Monthly)
			String ss = "select year,start_date, end_date from usm_fiscal_period where period = 0 order by year, start_date, end_date";
			Iterator itr2 = select(ss);            	        

			createQueue();

			while (itr2.hasNext()) {
				List<Object> subs = new ArrayList<Object>();
				DBObject dbobj = (DBObject)itr2.next();

				// Each period queued here gets agg_mode 1 and status 1, with status_date set to
				// now.
				subs.add(1);
				subs.add(dbobj.getDate("start_date"));
				subs.add(dbobj.getDate("end_date"));
				subs.add(now);
				subs.add(1);

				query(INSERT_MR_ISYSTEM_QUEUE, subs);
			}

			// Drains the queue in start/end order. For each row it tries to copy the row into the
			// system row, posts an event if that worked, deletes the queue rows for that period
			// and runs an import. The delete happens whether or not the update matched.
			String ssql = "select agg_mode,start_date,end_date,status_date,status from usm_mr_isystem_queue order by start_date, end_date";
			itr = select(ssql);

            while (itr.hasNext()) {
                DBObject dobj = (DBObject)itr.next();

				List<Object> subs = new ArrayList<Object>();

				// agg_mode and status are bound as strings, the same form the monthly path below
				// binds from its arguments.
				subs.add(Integer.toString(dobj.getInteger("agg_mode")));
				subs.add(dobj.getDate("start_date"));
				subs.add(dobj.getDate("end_date"));
				subs.add(dobj.getDate("status_date"));
				subs.add(Integer.toString(dobj.getInteger("status")));

				int rc = query(UPDATE_MR_ISYSTEM_QUEUE, subs);

				if (rc > 0){ // if the update is successful, post event regarding state change in usm_mr_isystem
					try {
						// A failure to post the event is only logged, so the drain continues.
						DbUtil.AggStatusPostEvent(dobj.getInteger("status"), dobj.getDate("status_date"), dobj.getDate("start_date"), dobj.getDate("end_date"));
					}
					catch (Exception ex) {
						log.error("Error Occurred in Posting Event...", ex); 
					}    
				}

				subs = new ArrayList<Object>();

				subs.add(dobj.getDate("start_date"));
				subs.add(dobj.getDate("end_date"));
				query(DELETE_MR_ISYSTEM_QUEUE, subs);

				DcImporter imp = new DcImporter();
				imp.ImportData("-1");
			}

			return showSummary(new Vector());
		}

		// The requested bounds must match a fiscal period exactly. Otherwise the exception names
		// both dates and nothing is written.
		itr = select(GET_FISCAL_PERIOD_DETAILS, start, end);

        if (! itr.hasNext())
            throw new Exception("The Monthly Fiscal Period does not exist for the given period: " + start.toString() + "-" + end.toString());
        
		List<Object> subs = new ArrayList<Object>();

		subs.add(agg_mode);
		subs.add(start);
		subs.add(end);
		subs.add(now);
		subs.add(status);

		// The system row takes the requested mode, period and status with status_date set to now.
		// rc 0 means row 0 was busy or absent, and then no event is posted.
		int rc = query(UPDATE_MR_ISYSTEM_QUEUE, subs);
            
		if (rc > 0){ // if the update is successful, post event regarding state change in usm_mr_isystem
			try {
	            DbUtil.AggStatusPostEvent(Integer.parseInt(status),  CADate.convert(now), CADate.convert(start), CADate.convert(end));
			}
			catch (Exception ex) {
				log.error("Error Occurred in Posting Event...", ex); 
			}    
		}
       	
		// The fifth argument holds further "start|end" pairs joined by "^". Each is queued with
		// the same mode and status, one import runs, and then the entire queue is drained in
		// start/end order, including rows queued earlier. Every drained row gets an update, a
		// delete and an import. No event is posted on this drain.
		if (args.size() == 5) { // in case of multiple selection
			createQueue();
			String allStr = (String) args.elementAt(4);
			
			StringTokenizer st = new StringTokenizer(allStr,"^");
			String inStr = "";
			
			while (st.hasMoreTokens()) {
				inStr = st.nextToken();
				int index = inStr.indexOf('|');

				start = parsewvGMTDate(inStr.substring(0, index));
				end = parsewvGMTDate(inStr.substring(index+1));

				subs = new ArrayList<Object>();

				subs.add(agg_mode);
				subs.add(start);
				subs.add(end);
				subs.add(now);
				subs.add(status);

				query(INSERT_MR_ISYSTEM_QUEUE, subs);
			}
            
			DcImporter imp = new DcImporter();
			imp.ImportData("-1");
								
			String ssql = "select agg_mode,start_date,end_date,status_date,status from usm_mr_isystem_queue order by start_date, end_date";
			itr = select(ssql);
                
			while (itr.hasNext()) {
            
				DBObject dobj = (DBObject)itr.next();

				subs = new ArrayList<Object>();

				subs.add(Integer.toString(dobj.getInteger("agg_mode")));
				subs.add(dobj.getDate("start_date"));
				subs.add(dobj.getDate("end_date"));
				subs.add(dobj.getDate("status_date"));
				subs.add(Integer.toString(dobj.getInteger("status")));

				query(UPDATE_MR_ISYSTEM_QUEUE, subs);

				subs = new ArrayList<Object>();

				subs.add(dobj.getDate("start_date"));
				subs.add(dobj.getDate("end_date"));
				query(DELETE_MR_ISYSTEM_QUEUE, subs);
								
				imp = new DcImporter();
				imp.ImportData("-1");
			}               
		}
        else {
            
			// no queued periods: import once
            		
			DcImporter imp = new DcImporter();
			imp.ImportData("-1");
        }						 
		return showSummary(new Vector());
    }

    /**
     * Takes either 3 arguments (metric id, start, end) or 13 (search name, bucket size, bucket
     * number, an unread slot, order by, metric id, start, end, lower bound, upper bound, check
     * type, check start, check end). The result is the metric object when its name is found, the
     * tenant's fiscal periods in start order, then the Search and its row iterator.
     */
    public Object showResults(Vector args) throws Exception {
        validParams(args, (args.size() == 3) ? 3 : 13);
        DBObject metric = new DBObject("usm_mr_imetric");
        metric.setTimeZoneConversion(0);
        String chkStart = "";
        String chkEnd = "";
        String metricId = "";
 
        if (args.size()> 3) {
            metricId = (String) args.elementAt(5);
            metric.put("start_date", parsewvGMTDate((String) args.elementAt(6)));
            metric.put("end_date", parsewvGMTDate((String) args.elementAt(7)));
            metric.put("lower_bound",args.elementAt(8));
            metric.put("upper_bound", args.elementAt(9));
            metric.put("check_type", args.elementAt(10));
            metric.put("check_start", args.elementAt(11));
            metric.put("check_end", args.elementAt(12));
            chkStart = metric.getString("check_start");
            chkEnd = metric.getString("check_end");
        } else {
            // In the short form, the argument vector is replaced by the single search name
            // "dpsystemmetric". Below, it is used with no bucket or order settings, and no
            // comparison period is set, so the single-period query runs.
            metricId = (String) args.elementAt(0);
            metric.put("start_date", parsewvGMTDate((String) args.elementAt(1)));
            metric.put("end_date", parsewvGMTDate((String) args.elementAt(2)));
            metric.put("lower_bound", "");
            metric.put("upper_bound", "");
            metric.put("check_type", 0);
            metric.put("compare_to", 0);
            args.clear();
            args.addElement("dpsystemmetric");
        }

        // metric id is concatenated into SQL below, so only numeric ids are accepted
        if (metricId != null && !metricId.matches("-?[0-9]*")) {
            throw new Exception("ERROR: Metric ID Pattern is not valid pattern!");
        }

	String query = "select name from usm_cat_metric where metric_id = '" +  metricId + "'";	
	DBSource db_metric = null;
		 	
	Vector content = new Vector();
       
	try {
		db_metric = (DBSource) dbHandle();	       
		Iterator iter = db_metric.executeQuery(query);	 
			       
		// If the metric id has no catalogue entry, the metric object is left out, and the first
		// element is then a fiscal period row.
		if (iter.hasNext()) {
			DBObject dobj = (DBObject)iter.next();
			metric.put("id", metricId);
			metric.put("name", dobj.getString("name"));
			content.addElement(metric);
		}
		    
		db_metric.commit();	        
		db_metric = null;
	} catch (Exception e) {
		if (db_metric != null) {
			db_metric.rollback();
		}
		db_metric = null;
		log.error("Error in fetching metric_category", e);	    	
		throw e;
	}

	// 1. get fiscal period
	    
        
        StringBuffer sql = new StringBuffer("select * from usm_fiscal_period where domain='");
        DBSource db = null;
        Iterator i = null;
        String domain = "";
        
        
        try {
        	// Uses the tenant id as the billing domain, whereas showSummary asks BillingManager
        	// for the domain.
        	domain = getTenantID();
        	db = BillingManager.getBillingDB(domain);
        	    	
        	sql.append(domain).append("' order by start_date");    			
        	i = db.executeQuery(sql.toString());

        	while (i.hasNext()) { 
        		DBObject dbobj = (DBObject) i.next();    	
        		dbobj.setTimeZoneConversion(0);
        		content.addElement(dbobj);
        	}
            
        	db.commit();
        }
        finally {
        	if (db != null) {
        		BillingManager.freeBillingDB(domain);
        	}
        }
        
        db = (DBSource) dbHandle();
        // getQueryExpr renders each date as a literal that is pasted into the SQL text below.
        String curStart = db.getQueryExpr(metric.get("start_date"));
        String curEnd = db.getQueryExpr(metric.get("end_date"));

        if (chkStart.length() > 0)
            chkStart = db.getQueryExpr(parsewvGMTDate(chkStart));
        
        if (chkEnd.length() > 0)
            chkEnd = db.getQueryExpr(parsewvGMTDate(chkEnd));

        String lbound = metric.getString("lower_bound");
        String ubound = metric.getString("upper_bound");
        // bounds are concatenated into SQL below, so they are normalised to numeric literals
        if (lbound.length() > 0)
            lbound = new BigDecimal(lbound.trim()).toPlainString();
        if (ubound.length() > 0)
            ubound = new BigDecimal(ubound.trim()).toPlainString();
        String key = "";

        // The offering label is domain, ':' and offering name. Only database type 2 adds the
        // collate clauses.
        if (db.getType() == 2)
            key = db.getConcatExpr("o.domain collate database_default",                            	
                                   db.getConcatExpr("':'","o.offering_name collate database_default"));
        else
            key = db.getConcatExpr("o.domain",                            	
                                   db.getConcatExpr("':'","o.offering_name"));
            

        sql.setLength(0);
        
        // Without both check dates there is no comparison. Each offering in the current period
        // gives one row with old_value null, and the bounds apply to abs(rollup_value).
        if (chkStart.length() == 0 || chkEnd.length() == 0) {
            sql.append("select r1.service_code, ").append(key).append(" as offering_name");
            sql.append(", null as old_value, r1.rollup_value as new_value");
            sql.append(" from usm_mr_itrend r1, usm_offering o");
            sql.append(" where r1.metric_id=").append(metricId);
            sql.append(" and r1.service_code=o.offering_id");
            sql.append(" and r1.sm_start_time=").append(curStart);
            sql.append(" and r1.sm_end_time=").append(curEnd);
            if (lbound.length() > 0)
                sql.append(" and abs(r1.rollup_value) >= " ).append(lbound);
            if (ubound.length() > 0)
                sql.append(" and abs(r1.rollup_value) <= " ).append(ubound);
        }
        else {
            // With a comparison period, three selects are joined by union: offerings only in the
            // current period (old_value null), offerings in both, and offerings only in the check
            // period (new_value null). For the middle part the bounds test the size of the change.
            // For example, current 120 and check 100 give 20, which is kept when lower ≤ 20 ≤
            // upper.
            sql.append("select r1.service_code, ").append(key).append(" as offering_name");
            sql.append(", r1.rollup_value as new_value,null as old_value from usm_mr_itrend r1, usm_offering o");
            sql.append(" where r1.metric_id=").append(metricId);
            sql.append(" and r1.service_code=offering_id and r1.sm_start_time=").append(curStart);
            sql.append(" and r1.sm_end_time=").append(curEnd);
            if (lbound.length() > 0)
                sql.append(" and abs(r1.rollup_value) >= " ).append(lbound);
            if (ubound.length() > 0)
                sql.append(" and abs(r1.rollup_value) <= " ).append(ubound);
            // Leaves out offerings that also have a check-period row, because those come from the
            // middle select instead.
            sql.append(" and not exists (select 1 from usm_mr_itrend r2 where r1.metric_id=r2.metric_id and r1.service_code=r2.service_code");
            sql.append(" and r2.service_code=offering_id and r2.sm_start_time=").append(chkStart);
            sql.append(" and r2.sm_end_time=").append(chkEnd);
            sql.append(") union ");
            
            sql.append("select r1.service_code, ").append(key).append(" as offering_name");
            sql.append(", r1.rollup_value as new_value, r2.rollup_value as old_value from usm_mr_itrend r1, usm_mr_itrend r2, usm_offering o");
            sql.append(" where r1.metric_id=").append(metricId);
            sql.append(" and r1.service_code=offering_id");
            sql.append(" and r1.sm_start_time=").append(curStart);
            sql.append(" and r1.sm_end_time=").append(curEnd);
            sql.append(" and r2.service_code=r1.service_code and r2.metric_id=r1.metric_id");
            sql.append(" and r2.sm_start_time=").append(chkStart);
            sql.append(" and r2.sm_end_time=").append(chkEnd);

            if (lbound.length() > 0)
                sql.append(" and abs(r2.rollup_value - r1.rollup_value) >= " ).append(lbound);
            if (ubound.length() > 0)
                sql.append(" and abs(r2.rollup_value - r1.rollup_value) <= " ).append(ubound);
            
            sql.append(" union ");
            sql.append("select r1.service_code, ").append(key).append(" as offering_name");
            sql.append(", null as new_value,r1.rollup_value as old_value from usm_mr_itrend r1, usm_offering o");
            sql.append(" where r1.metric_id=").append(metricId);
            sql.append(" and r1.service_code=offering_id and r1.sm_start_time=").append(chkStart);
            sql.append(" and r1.sm_end_time=").append(chkEnd);

            if (lbound.length() > 0)
                sql.append(" and abs(r1.rollup_value) >= " ).append(lbound);
            if (ubound.length() > 0)
                sql.append(" and abs(r1.rollup_value) <= " ).append(ubound);
                
            sql.append(" and not exists (select 1 from usm_mr_itrend r2 where r1.metric_id=r2.metric_id and r1.service_code=r2.service_code");
            sql.append(" and r2.service_code=offering_id and r2.sm_start_time=").append(curStart);
            sql.append(" and r2.sm_end_time=").append(curEnd);
            sql.append(")");
        }

        
        // The Search is looked up by the first argument. Bucket size (arg 1), bucket number (arg
        // 2) and order by (arg 4) are applied only when present. Arg 3 is not read.
        Search s = Search.getSearch((String)args.elementAt(0));

        if (args.size()>1)
            s.setBucketSize(Integer.parseInt((String)args.elementAt(1)));
        if (args.size()>2)
            s.setBucketNum(Integer.parseInt((String)args.elementAt(2)));
        
        if (args.size()>4) {
            s.setOrderBy((String)args.elementAt(4));
        }
        
        s.setSql(sql.toString());
	
	// The Search and its iterator are added only when select returns an iterator.
	Iterator si = s.select(dbHandle(), null);
	if (si != null){
	    content.addElement(s);
	    content.addElement(si);
	}

        return content;        
    }
    
    /**
     * The first argument is used twice: it names the result table usm_mr_iresult_<id>, and it is
     * bound as the metric_id placeholder. Account, service code and both dates are bound as
     * placeholders too.
     */
    public Object showFiles(Vector args) throws Exception { // (metric_id,start_date,end_date,account,service_code)
    	validParams(args, 5);
    	dbHandle();
        String dynamicTblId = (String) args.elementAt(0);  
    	Date sdate = parsewvGMTDate((String) args.elementAt(1));
    	Date edate = parsewvGMTDate((String) args.elementAt(2));
    	if(dynamicTblId.matches("([0-9]*)") ==  true) {
			// numeric table id only
    		StringBuilder sb = new StringBuilder(GET_FILE_DETAILS);
    			sb.append(dynamicTblId).append(" m");
    			sb.append(GET_FILE_DETAILS_WHERE);
    		List<Object> subs = new ArrayList<Object>();
    		subs.add(args.elementAt(0));
    		subs.add(args.elementAt(3));
    		subs.add(args.elementAt(4));
    		subs.add(sdate);
    		subs.add(edate);
    		return select(sb.toString(), subs);
    	} else {
    		throw new Exception("ERROR: Result Table ID Pattern is not valid pattern!");
    	}
    }
       
    /**
     * The eight arguments are result/metric id, metric name, service code, offering name, start,
     * end, bucket number and bucket size. It returns a header object followed by one row per
     * billing account with the summed value for this service code and period, one page at a time.
     */
    public Object showResultsByAccount(Vector args) throws Exception {
        validParams(args, 8);
        
        DBSource db = (DBSource) dbHandle();
        String sdate = db.getQueryExpr(parsewvGMTDate((String) args.elementAt(4)));
        String edate = db.getQueryExpr(parsewvGMTDate((String) args.elementAt(5)));
        int bucketNo = 1;
        int bucketSize = 10;

        // result table id is concatenated into the table name, so only numeric ids are accepted
        Object tblId = args.elementAt(0);
        if (tblId != null && !tblId.toString().matches("-?[0-9]*")) {
            throw new Exception("ERROR: Result Table ID Pattern is not valid pattern!");
        }

        // service code is concatenated into SQL below, so only numeric codes are accepted
        Object serviceCode = args.elementAt(2);
        if (serviceCode != null && !serviceCode.toString().matches("-?[0-9]*")) {
            throw new Exception("ERROR: Service Code Pattern is not valid pattern!");
        }

        StringBuffer sql = new StringBuffer("select a.domain, a.account_label, a.account_no, sum(m.value) as value");
        // The numeric id checked above completes the table name, for example usm_mr_iresult_12.
        sql.append(" from usm_mr_iresult_").append(args.elementAt(0)).append(" m ");
        
        if (db.getType() == 2)
            sql.append(", usm_billing_account a where m.account_no collate database_default = a.account_no collate database_default ");
        else
            sql.append(", usm_billing_account a where m.account_no = a.account_no");
        
        sql.append(" and m.service_code=").append(args.elementAt(2));
        sql.append(" and m.sequence_no>=0");
        sql.append(" and m.sm_start_time=").append(sdate);
        sql.append(" and m.sm_end_time=").append(edate);
        sql.append(" group by a.domain, a.account_label, a.account_no");

        if (args.size()>6) {
            bucketNo = Integer.parseInt((String)args.elementAt(6));
            bucketSize = Integer.parseInt((String)args.elementAt(7));
        }
        // Values of zero or below fall back to page 1 and a page size of 10.
        if (bucketNo<=0) bucketNo = 1;
        if (bucketSize<=0) bucketSize = 10;

        DBObject header = new DBObject("header_info");
        header.put("service_code", args.elementAt(2));
        header.put("offering_name", args.elementAt(3));
        header.put("metric_id", args.elementAt(0));
        header.put("metric_name", args.elementAt(1));
        header.put("start_date", args.elementAt(4));
        header.put("end_date", args.elementAt(5));
        header.setTimeZoneConversion(0);

        Vector content = new Vector();
        content.addElement(header);
        
        try {

            // The row offset is (bucketNo-1)*bucketSize, so page 3 with size 10 starts at row 20.
            Iterator i = db.executeQuery(sql.toString(), (bucketNo-1)*bucketSize, bucketSize);
            
            while (i.hasNext()) {
                content.addElement(i.next());
            }
            i = null;

            // Pages are rounded up. For example, 25 rows at 10 per page give 25/10 = 2, and
            // because 2*10 ≠ 25 the page count becomes 3.
            int count = db.getCount();
            int bc = count/bucketSize;
            if (bc*bucketSize != count) bc++;

            header.put("bucketno", bucketNo);
            header.put("bucketsize", bucketSize);
            header.put("bucketcount", bc);
            header.put("totalcount", count);
            
            db.commit();
        }
        catch (Exception ex) {
            db.rollback();
            throw ex;
        }
        
        return content;        
    }
    
    /**
     * Removes the element at index 1 twice, which drops the original elements 1 and 2 and shifts
     * the rest down. The shortened vector then goes to showResults. No row is deleted here.
     */
    public Object deleteResult(Vector args) throws Exception {
        validParams(args, 10);
        args.removeElementAt(1);
        args.removeElementAt(1);
        return showResults(args);        
    }

    /**
     * Drops arguments 1 and 2 the same way as deleteResult and shows results. Nothing is replaced
     * here.
     */
    public Object replaceResult(Vector args) throws Exception {
        validParams(args, 10);
        args.removeElementAt(1);
        args.removeElementAt(1);
        return showResults(args);        
    }
    
    /**
     * Needs two dates in MM/dd/yyyy form. It stops with a message while the system status is 1, 2,
     * 5 or 6, and otherwise starts the monthly aggregation. Any other status, including -1 for a
     * missing row, lets it proceed. Success exits with code 0 and any exception exits with code 1.
     * With fewer than two arguments it prints usage and returns.
     */
    public static void main(String[] argv) {
        try {
            if (argv.length > 1) {

            	if (!Util.validDate(argv[0], "MM/dd/yyyy")) {
                    System.out.println("Invalid Start Date - " + argv[0] + ". " + "Date must be a valid date and in the following format - " + "MM/dd/yyyy");
                    return;
            	}
            	
            	if (!Util.validDate(argv[1], "MM/dd/yyyy")) {
                    System.out.println("Invalid End Date - " + argv[1] + ". " + "Date must be a valid date and in the following format - " + "MM/dd/yyyy");
                    return;
            	}
            	
            	int status = SysStat.getSystemStatus();
            	if (status == 1) {
                    System.out.println("   Importing... Please wait for previous process to be finished.");
                    System.out.println("");
                    return;
            	}
            	else if ( status == 2) {
                    System.out.println("   Aggregate Starting... Please wait for previous process to be finished.");
                    System.out.println("");
                    return;
            	}
            	else if ( status == 5) {
                    System.out.println("   Wait for the Billing to Finish... Please wait for previous process to be finished.");
                    System.out.println("");
                    return;
            	}
            	else if ( status == 6) {
                    System.out.println("   Aggregating... Please wait for previous process to be finished.");
                    System.out.println("");
                    return;
            	}

                System.out.println("   Aggregation has been started for [" + argv[0] + " ~ " + argv[1] + "]");
                System.out.println("");

            	SysStat agg = new SysStat();
			    log.debug("   Aggregation has been started for [" + argv[0] + " ~ " + argv[1] + "]");                
			    // Adds times so the period covers whole days: from midnight on the start date to
			    // 23:59:59 on the end date.
			    agg.startMonthlyAggregation(argv[0] + " 00:00:00", argv[1] + " 23:59:59");
			    log.debug("   Aggregation is finished.");
                System.exit(0);
            }
            else {
                System.out.println("");
                System.out.println("   To Start Aggregation");
                System.out.println("");
                System.out.println("      <<Syntax>>");
                System.out.println("      startDMAggregation.bat [Start Date] [End Date]");
                System.out.println("      Date values should be in the format of MM/DD/YYYY");
                System.out.println("");
                System.out.println("      <ex - for Windows>    startDMAggregation.bat \"07/01/2006\" \"07/31/2006\"");
                System.out.println("      <ex - for Linux/Unix> sh ./startDMAggregation.sh \"07/01/2006\" \"07/31/2006\"");
                System.out.println("");
                return;
            }
      
        } catch (Exception e) {
        	log.error("Error: Aggregation Start failed - " + e.getMessage(), e);
            System.out.println("   Error: " + e.getMessage());
            System.out.println("");
            System.exit(1);
        }        
    }
	
}
