/*
 * Aggregates imported metric events into per-metric result tables over time ranges and queues the
 * results for billing. AggregateRange reads usm_mr_isystem rows, marks each one as aggregating and
 * builds TimeRange objects from it. For each range, Aggregate finds the active metrics, refills an
 * intermediate event table per metric and fills per-metric _tmp tables, merging with earlier
 * results when there are any. UpdateMrResultTables then copies the _tmp rows into
 * usm_mr_iresult_<metric> and saves ICANBILL_RATING queue items. Instance fields carry state
 * between calls: gdbType picks the SQL dialect, all_table_names_v caches table names,
 * metric_status_map and oldStatus record per-metric and status history. Nearly every statement is
 * committed on its own, so a failure partway through keeps the earlier work.
 */
package com.ca.usm.dataprocessor.SMEngine;

import com.ca.usm.dataprocessor.DbUtil;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.DBSource;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.util.QueueItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SMEngine
{
  private static final Log log = LogFactory.getLog(SMEngine.class);
  /**
   * Database type read from CommonDB at the start of AggregateRange. Type 1 uses Oracle-style SQL
   * (tabs, dual, sequences, TO_CHAR), type 2 uses SQL Server-style SQL (sysobjects, IDENTITY,
   * convert), and type 0 uses the iitables catalog. Every helper that branches on this field
   * depends on it being set first.
   */
  public int gdbType = 0;

  /**
   * Cache of lower-cased usm_mr_ table names, filled by FindAllTableNames and read by
   * CheckTableExistence. CreateMrTable appends each result table it creates, so later lookups find
   * that table without querying the catalog again.
   */
  protected Vector all_table_names_v = new Vector();
  /**
   * Maps a metric id (Integer) to whether earlier results existed for it (Boolean). Aggregate
   * writes it, and UpdateTotalSum reads it to choose between the six-column and seven-column
   * insert layouts on SQL Server.
   */
  protected HashMap metric_status_map = new HashMap();
  /**
   * Set from the row's off_date, or from the sFDOM argument when given, just before that row's
   * ranges are built.
   */
  int giOffDate = 1;

  /**
   * Id of the usm_mr_isystem row being processed. It is kept in a field so that the catch block in
   * AggregateRange can still mark that row with status 4.
   */
  int gid = 0;

  /**
   * Values stored in usm_mr_isystem.status. The methods below write and compare the raw numbers,
   * where 2 is ready, 3 complete, 4 error, 5 pending on billing and 6 aggregating.
   */
  public static final int SYSTEM_STATUS_LOAD_ONLY = 0;

  public static final int SYSTEM_STATUS_IMPORT_ONLY = 1;

  public static final int SYSTEM_STATUS_READY_TO_AGGREGATE = 2;

  public static final int SYSTEM_STATUS_AGGREGATION_COMPLETE = 3;

  public static final int SYSTEM_STATUS_AGGREGATION_ERROR = 4;

  public static final int SYSTEM_STATUS_PENDING_ON_BILLING = 5;

  public static final int SYSTEM_STATUS_AGGREGATING = 6;

  /**
   * Seconds. The stale-run check in AggregateRange compares against the literal 1800, which equals
   * this value.
   */
  public static final int TIMEOUT_VALUE = 1800;

  public static final int WAIT_TIME = 60;

  /**
   * AggregateRange passes this name to Aggregate as the intermediate table.
   * RebuildInterMediaTable's index statement and PopulateRef hard-code the same name, so all three
   * must stay in step.
   */
  public static final String MR_INTER_MEDIA_TABLE_NAME = "usm_mr_inter_media_events";
 
  /**
   * FindActiveMetricIds creates, queries and drops a table under this same name, written there as
   * a literal.
   */
  private static final String MR_TEMP_METRIC_TABLE_NAME = "usm_mr_temp_metric_table";

  /**
   * Last status written by UpdateiSystemStatus. An event is posted only when a new status differs
   * from it. It starts at 0 for each SMEngine instance.
   */
  private int oldStatus = 0;

  /**
   * Aggregates every usm_mr_isystem row whose status is 2 or higher. It returns -1 when no row
   * qualifies or when the catch block runs, and otherwise the result of the last row processed.
   * Non-null start_time, end_time, interval and sFDOM override each row's own dates, interval and
   * off_date. sFDOM must parse as an integer.
   */
  public int AggregateRange(CADate start_time, CADate end_time, String interval, String sFDOM)
  {
    log.info("********************");
    log.info("Start Aggregation...");
    log.info("********************");

    int rc = 0;

    boolean bFirstTime = true;

    String sSQL = null;
    CommonDB db = null;

    Vector mr_system_v = new Vector();

    Vector time_range_v = new Vector();

    AggregateTask aggTaskSys = new AggregateTask();

    try
    {
      db = CommonDB.getDB();

      // Stored before any helper runs, because FindAllTableNames, CreateMrTable, UpdateTotalSum
      // and others branch on gdbType.
      this.gdbType = db.getType();

      String str_start_time = null;
      String str_end_time = null;

      // The formatted strings are used only as null tests, which decide whether the arguments
      // override each row's dates.
      if (start_time != null) {
        str_start_time = start_time.toString("yyyy/MM/dd HH:mm:ss");
      }
      if (end_time != null) {
        str_end_time = end_time.toString("yyyy/MM/dd HH:mm:ss");
      }

      // Fills the table-name cache that CheckTableExistence consults before it queries the catalog
      // again.
      this.all_table_names_v = FindAllTableNames(db, this.gdbType);

      String stStatusDate = "status_date";
      String sStartDate = "start_date";
      String sEndDate = "end_date";
      String sMinDate = "min_date";
      String sMaxDate = "max_date";

      int last_agg_bid = 0;

      sSQL = "select id, status, last_agg_id";

      sSQL = sSQL + ",group_id, rbulk_id,interval,off_date,";
      sSQL = sSQL + stStatusDate;
      sSQL = sSQL + ",";
      sSQL = sSQL + sStartDate;
      sSQL = sSQL + ",";
      sSQL = sSQL + sEndDate;
      sSQL = sSQL + ", agg_mode,";
      sSQL = sSQL + sMinDate;
      sSQL = sSQL + ",";
      sSQL = sSQL + sMaxDate;
      sSQL = sSQL + " from usm_mr_isystem";

      Iterator itr = db.executeQuery(sSQL);
      while (itr.hasNext())
      {
        DBObject dbobj = (DBObject)itr.next();

        int status = dbobj.getInteger("status", 0);
        // Rows in status 0 or 1 are skipped. All other rows, including those in status 5 or 6, are
        // collected first and processed afterwards.
        if (status >= 2)
        {
          aggTaskSys = new AggregateTask();

          aggTaskSys.id = dbobj.getInteger("id", 0);
          aggTaskSys.status = dbobj.getInteger("status", 0);
          aggTaskSys.last_agg_id = dbobj.getInteger("last_agg_id", 0);
          aggTaskSys.group_id = dbobj.getInteger("group_id", 0);
          aggTaskSys.rbulk_id = dbobj.getInteger("rbulk_id", 0);
          aggTaskSys.sInterval = dbobj.getString("interval", "");
          aggTaskSys.off_date = dbobj.getInteger("off_date", 0);
          aggTaskSys.agg_mode = dbobj.getInteger("agg_mode", -1);
          aggTaskSys.sStartTime = dbobj.getDate("start_date");
          aggTaskSys.sEndTime = dbobj.getDate("end_date");
          aggTaskSys.sMax = dbobj.getDate("max_date");
          aggTaskSys.sMin = dbobj.getDate("min_date");
          aggTaskSys.sStatusDate = dbobj.getDate("status_date");

          // When agg_mode is null it reads back as -1 and is inferred here. With both start_date
          // and end_date present it becomes 1 (an explicit range); otherwise it becomes 0 (the
          // range comes from min_date and max_date).
          if (aggTaskSys.agg_mode < 0)
          {
            if ((aggTaskSys.sStartTime == null) || (aggTaskSys.sEndTime == null))
            {
              aggTaskSys.agg_mode = 0;
            } else {
              aggTaskSys.agg_mode = 1;
            }
          }
          mr_system_v.add(aggTaskSys);
        }
      }

      db.commit();

      // With no eligible rows the method returns -1 without changing any status.
      if (mr_system_v.size() == 0)
      {
        log.error("Not Ready to Aggregate...");
        db.rollback();
        return -1;
      }

      for (int i = 0; i < mr_system_v.size(); i++)
      {
        // rc is reset for every row, so a failure on an earlier row is overwritten by the later
        // rows. Rows skipped through continue leave rc at 0.
        rc = 0;

        aggTaskSys = (AggregateTask)mr_system_v.get(i);

        int status = aggTaskSys.status;

        int id = 0;
        int group_id = 0;
        int rbulk_id = 0;
        int agg_mode = aggTaskSys.agg_mode;

        CADate sStartTime = null;
        CADate sEndTime = null;

        CADate sStatusDate = null;
        String sInterval = "";

        this.gid = aggTaskSys.id;
        id = this.gid;
        group_id = aggTaskSys.group_id;
        rbulk_id = aggTaskSys.rbulk_id;

        int off_date = aggTaskSys.off_date;

        sStatusDate = aggTaskSys.sStatusDate;
        sInterval = aggTaskSys.sInterval;

        // A row in status 5 or 6 may belong to another run that is still going. The row is skipped
        // when CADate.compareTo puts the current GMT time before status_date and the day gap,
        // converted to seconds, is under 1800. For example, a gap of 0 days gives 0 seconds and
        // the row is skipped; a gap of 1 day gives 86400 and the row is processed.
        if ((status == 5) || (status == 6))
        {
          CADate curDate = new CADate();
          curDate = curDate.toGMT();

          if (curDate.compareTo(sStatusDate, true) < 0)
          {
            int inDays = curDate.differenceInDays(sStatusDate, true);

            int inSecs = inDays * 24 * 3600;

            if (inSecs < 1800)
            {
              log.error("Another instance of aggregation process is currently running. Last status update: " + sStatusDate.toString() + "GMT");

              continue;
            }
          }

        }

        // Marks the row as aggregating (6) and stamps status_date. That timestamp is what the
        // check above reads on a later run.
        UpdateiSystemStatus(db, this.gid, 6);

        if (bFirstTime) {
          bFirstTime = false;
        }
        if (agg_mode <= 0)
        {
          log.info("Aggregation mode is " + Integer.toString(agg_mode) + " Based on min_date and max_date");
        }
        else
        {
          log.info("Aggregation mode is " + Integer.toString(agg_mode) + " Based on start_date and end_date");
        }

        // Mode 0 or below takes its bounds from min_date and max_date; positive modes take them
        // from start_date and end_date. If either bound is missing, the row is marked complete (3)
        // and skipped without aggregating.
        if (agg_mode <= 0)
        {
          if ((aggTaskSys.sMin == null) || (aggTaskSys.sMax == null))
          {
            log.info("agg_min_date or agg_max_date in usm_mr_isystem table is empty.");
            UpdateiSystemStatus(db, this.gid, 3);
            continue;
          }

          sStartTime = aggTaskSys.sMin;
          sEndTime = aggTaskSys.sMax;
        }
        else
        {
          if ((aggTaskSys.sStartTime == null) || (aggTaskSys.sEndTime == null))
          {
            log.info("start_date or end_date in usm_mr_isystem table is empty");
            UpdateiSystemStatus(db, this.gid, 3);
            continue;
          }

          sStartTime = aggTaskSys.sStartTime;
          sEndTime = aggTaskSys.sEndTime;
        }

        // Caller overrides are applied after the mode-based choice, so they replace the row's
        // bounds in either mode.
        if (str_start_time != null)
        {
          sStartTime = start_time;
        }
        if (str_end_time != null) {
          sEndTime = end_time;
        }
        if (interval != null) {
          sInterval = interval;
        }
        if (sFDOM != null) {
          // A non-numeric sFDOM throws NumberFormatException, which reaches the outer catch and
          // marks the current row with status 4.
          off_date = Integer.parseInt(sFDOM);
        }
        log.info("Processing, start time=" + sStartTime.toString() + ", end time=" + sEndTime.toString());

        if ((sStartTime != null) && (sEndTime != null))
        {
          // A start after the end only logs a warning. time_range_v then stays empty, so the row
          // is marked complete (3) below.
          if (sStartTime.compareTo(sEndTime, true) > 0)
          {
            log.warn("Invalid time range: start time " + sStartTime + " is greater than end time " + sEndTime);
          }
          else
          {
            // An empty interval, or one that fails ValidateInterval, falls back to M1.
            if (sInterval.length() == 0)
            {
              sInterval = "M1";
            }
            if (!ValidateInterval(sInterval))
            {
              log.debug("Invalid Inetrval value '" + sInterval + "', use default value 'M1'");

              sInterval = "M1";
            }
            this.giOffDate = off_date;

            // A positive agg_mode yields a single range covering the whole span; see BuildRanges
            // for the other modes.
            time_range_v = BuildRanges(sStartTime, sEndTime, sInterval, id, status, group_id, rbulk_id, off_date, agg_mode);
          }
        }

        if (time_range_v.size() == 0)
        {
          log.warn("No records found to be (re)aggregated.");

          UpdateiSystemStatus(db, this.gid, 3);
        }
        else
        {
          log.info("Has valid values in the TimeRange");

          Vector table_names_v = new Vector();

          // The event tables are the usm_mr_ievent_ tables registered in usm_mr_itable with
          // file_type 1, plus those named in usm_mr_import. The UNION removes any name that
          // appears in both lists.
          sSQL = "select a.table_name from usm_mr_itable a where a.table_name like 'usm_mr_ievent_%' and file_type=1 ";

          sSQL = sSQL + "union select b.table_name from usm_mr_import b where b.table_name like 'usm_mr_ievent_%' group by b.table_name";

          log.debug("Looking up all importing table names...");

          itr = db.executeQuery(sSQL);

          while (itr.hasNext()) {
            table_names_v.add(((DBObject)itr.next()).getString("table_name", ""));
          }

          db.commit();

          if (table_names_v.size() > 0)
          {
            // Ranges are aggregated in order. The first failure sets rc to -1 and skips the
            // remaining ranges of this row.
            for (int j = 0; j < time_range_v.size(); j++)
            {
              TimeRange tr = (TimeRange)time_range_v.get(j);

              if (Aggregate(db, tr, table_names_v, "usm_mr_inter_media_events")) continue;
              rc = -1;
              log.error("Error in aggregating information for a periond..." + j);
              break;
            }

          }
          else
          {
            log.info("No Data in importing processing...");
          }

          // Clearing matters because time_range_v is reassigned only when a later row reaches
          // BuildRanges; otherwise this row's ranges would be reprocessed.
          time_range_v.clear();

          table_names_v.clear();

          // A failed range leaves the row in error (4), otherwise complete (3). last_agg_bid is
          // still 0 here, so the four-argument call does not write last_agg_id.
          if (rc == -1)
          {
            UpdateiSystemStatus(db, this.gid, 4);
          } else {
            UpdateiSystemStatus(db, this.gid, 3, last_agg_bid);
          }

        }

      }

      db.commit();
    }
    catch (Exception ex)
    {
      // Any exception stops all remaining rows. The row named by gid is marked as error through
      // CommonDB.getDB(), and a failure of that update is only logged.
      log.error("" + ex.getMessage(), ex);
      try
      {
        UpdateiSystemStatus(CommonDB.getDB(), this.gid, 4);
      }
      catch (Exception e)
      {
        log.error("Error in updating the Status:" + e.getMessage());
        rc = -1;
      }
      rc = -1;
    }
    return rc;
  }

  /**
   * Copies the earliest entry of usm_mr_isystem_queue onto usm_mr_isystem row 0 and removes it
   * from the queue. The earliest entry has the smallest start_date and, among those, the smallest
   * end_date; when several rows tie, the loop keeps the last one read. The update touches row 0
   * only when its status is not 1, 2, 5 or 6, but the queue rows are deleted in either case.
   */
  void FindQueueItem(CommonDB db)
  {
    try {
      if (db == null) {
        db = CommonDB.getDB();
      }
      String sSQL = null;

      sSQL = "select agg_mode, ";
      sSQL = sSQL + "start_date,end_date,status_date";

      sSQL = sSQL + ", status from usm_mr_isystem_queue ";
      sSQL = sSQL + "where end_date=(select min(end_date) from usm_mr_isystem_queue where start_date=(select min(start_date) from usm_mr_isystem_queue))";

      Iterator iter = db.executeQuery(sSQL);
      if (!iter.hasNext()) {
        db.commit();
        log.info("Query had no data");
        return;
      }
      String status = null;
      String agg_mode = null;
      CADate sStartTime = null;
      CADate sEndTime = null;
      CADate sStatusDate = null;

      while (iter.hasNext()) {
        DBObject temp = (DBObject)iter.next();

        agg_mode = temp.getString("agg_mode");
        sStartTime = temp.getDate("start_date");
        sEndTime = temp.getDate("end_date");
        sStatusDate = temp.getDate("status_date");
        status = temp.getString("status");
      }

      // agg_mode and status are inserted as unquoted text, so the queue columns must hold numeric
      // values.
      sSQL = "update usm_mr_isystem set agg_mode=";
      sSQL = sSQL + agg_mode;
      sSQL = sSQL + ", start_date=";
      sSQL = sSQL + db.getQueryExpr(sStartTime);
      sSQL = sSQL + ", end_date=";
      sSQL = sSQL + db.getQueryExpr(sEndTime);
      sSQL = sSQL + ", status_date=";
      sSQL = sSQL + db.getQueryExpr(sStatusDate);
      sSQL = sSQL + ", status=";
      sSQL = sSQL + status;
      sSQL = sSQL + " where";
      sSQL = sSQL + " id=0 and status not in (1, 2, 5, 6)";

      db.executeUpdate(sSQL);
      db.commit();

      // Deletes every queue row with the same start and end dates, including any tied rows that
      // were not copied.
      sSQL = "delete from usm_mr_isystem_queue where start_date=";
      sSQL = sSQL + db.getQueryExpr(sStartTime);
      sSQL = sSQL + " and end_date=";
      sSQL = sSQL + db.getQueryExpr(sEndTime);

      db.executeUpdate(sSQL);
      db.commit();
    }
    catch (Exception e) {
      log.error("Error while Excecuting query", e);
      db.rollback();
    }
  }

  /**
   * Wraps a column name in a dialect-specific date-to-text conversion. For example, start_date
   * becomes TO_CHAR(start_date,'YYYY/MM/DD HH24:MI:SS') for type 1 and
   * convert(varchar(25),start_date,20) for type 2. For any other type the name is returned
   * unchanged.
   */
  private String ConvertToGetDbDate(String date_field_name)
  {
    String dbDate = "";
    if (this.gdbType == 2)
    {
      dbDate = "convert(varchar(25)," + date_field_name + ",20)";
    }
    else if (this.gdbType == 1)
    {
      dbDate = "TO_CHAR(" + date_field_name + ",'YYYY/MM/DD HH24:MI:SS')";
    }
    else
    {
      dbDate = date_field_name;
    }

    return dbDate;
  }

  /**
   * Lists tables whose names start with usm_mr_ from the catalog of the given dialect. Names are
   * trimmed and lower-cased so they match the lower-case names used elsewhere; the type 1 pattern
   * is upper-case because Oracle stores names that way by default. Returns null for a null db, an
   * empty vector for an unknown type, and the names collected so far if the query fails.
   */
  public Vector FindAllTableNames(DBSource db, int dbType)
  {
    Iterator itr = null;

    Vector v = new Vector();

    if (db == null) {
      return null;
    }
    String sSQL = null;

    switch (dbType)
    {
    case 0:
      sSQL = "select table_name from iitables where table_type='T' and table_name like 'usm_mr_%'";

      break;
    case 1:
      sSQL = "select table_name from tabs where table_name like 'USM_MR_%'";

      break;
    case 2:
      sSQL = "select name as table_name from sysobjects where xtype='U' and name like 'usm_mr_%'";

      break;
    default:
      log.warn("Unsupported Database Type:" + dbType);
      return v;
    }

    try
    {
      itr = db.executeQuery(sSQL);

      while (itr.hasNext())
      {
        String table = ((DBObject)itr.next()).getString("table_name").trim().toLowerCase();

        v.add(table);
      }
    }
    catch (Exception ex)
    {
      log.error("SME0021", ex);
    }

    return v;
  }

  /**
   * Returns an iterator of column name, data type and length rows for one table. It returns null
   * for a null db, an empty name, an unknown type or a failed query. Type 1 upper-cases the name
   * to match how Oracle stores it.
   */
  public Iterator FindTableInfo(DBSource db, int dbType, String tab_name)
  {
    Iterator itr = null;

    if ((db == null) || (tab_name.length() == 0)) {
      return itr;
    }

    String sSQL = "";

    switch (dbType)
    {
    case 0:
      sSQL = "select column_name,column_datatype,column_length from iicolumns where table_name='";

      break;
    case 1:
      sSQL = "select column_name,data_type as column_datatype,data_length as column_length from user_tab_columns where table_name='";

      break;
    case 2:
      sSQL = "select a.name as column_name,b.name as column_datatype,a.length as column_length from syscolumns a,systypes b, sysindexes c where a.id=c.id and a.usertype=b.usertype and c.name='";

      break;
    default:
      return itr;
    }

    if (dbType != 1)
    {
      sSQL = sSQL + tab_name;
    }
    else sSQL = sSQL + tab_name.toUpperCase();

    sSQL = sSQL + "'";
    try
    {
      itr = db.executeQuery(sSQL);
    }
    catch (Exception ex) {
      log.error("FindTableInfo:" + ex.getMessage());
    }

    return itr;
  }

  /**
   * Turns a span into TimeRange objects. A positive agg_mode returns one range for the whole span.
   * The interval "0" returns one range per fiscal period that overlaps the span, each using the
   * period's own bounds rather than the span's.
   */
  private Vector BuildRanges(CADate sStartTime, CADate sEndTime, String interval, int id, int status, int group_id, int rbulk_id, int off_date, int agg_mode)
  {
    log.debug("BuildRanges, agg_mode=" + agg_mode);
    int months = 0;
    int seconds = 0;
    Vector time_range_v = new Vector();

    // An explicit-range mode ignores the interval for splitting; the interval is only stored on
    // the TimeRange.
    if (agg_mode > 0)
    {
      TimeRange time_range = new TimeRange(id, status, sStartTime, sEndTime, group_id, rbulk_id, interval, agg_mode);

      time_range_v.add(time_range);

      return time_range_v;
    }

    if (interval.equals("0"))
    {
      // Fiscal periods arrive ordered by end_date, so the ranges come out in chronological order
      // of their ends.
      Vector all_billing_periods = LoadFiscalPeriods();

      for (int i = 0; i < all_billing_periods.size(); i++)
      {
        CADate start_time = ((DMFiscalPeriodEntry)all_billing_periods.get(i)).start_date;

        CADate end_time = ((DMFiscalPeriodEntry)all_billing_periods.get(i)).end_date;

        // Keeps periods that overlap the requested span; see IsInBillingPeriod for the overlap
        // test.
        if (IsInBillingPeriod(start_time, end_time, sStartTime, sEndTime))
        {
          TimeRange time_range = new TimeRange(id, status, start_time, end_time, group_id, rbulk_id, interval, agg_mode);

          if (time_range != null) time_range_v.add(time_range);
        }
        else {
          log.trace("Start and End time are not in the Billing period");
        }
      }
      return time_range_v;
    }
    char[] retInterval = interval.toCharArray();
    if ((retInterval[0] == 'M') || (retInterval[0] == 'm')) {
      if (Integer.valueOf(retInterval[1]).intValue() > 0)
      {
        months = retInterval[1];
      }
      else {
        return null;
      }
    }
    if (Integer.valueOf(interval).intValue() > 0)
    {
      seconds = Integer.valueOf(interval).intValue();
      int hour = 0; int min = 0; int sec = 0;

      if ((seconds > 0) && (seconds >= 60))
      {
        sec = 0;

        if (seconds >= 3600)
        {
          min = 0;

          if (seconds >= 86400)
          {
            hour = 0;
          }
        }
      }
      sStartTime.setTimeOfDay(hour, min, sec);

      while (BuildNextRange(sStartTime, sEndTime, months, seconds))
      {
        log.trace("Insert range from: " + sStartTime.toString() + " to: " + sEndTime.toString());

        TimeRange time_range = new TimeRange(id, status, sStartTime, sEndTime, group_id, rbulk_id, interval, agg_mode);

        if (time_range != null) { time_range_v.add(time_range);
        }
      }
    }
    else
    {
      return null;
    }
    return time_range_v;
  }

  /**
   * Reads the current service provider's fiscal periods, distinct and ordered by end_date, as
   * DMFiscalPeriodEntry objects. A null period reads as 0. If the query fails, the periods read so
   * far are returned.
   */
  private Vector LoadFiscalPeriods()
  {
    Vector fiscalPeriods = new Vector();
    String sSQL = null;
    String start_date = "start_date";
    String end_date = "end_date";

    ConvertToGetDbDate(start_date);
    ConvertToGetDbDate(end_date);

    sSQL = "select distinct ";
    sSQL = sSQL + start_date;
    sSQL = sSQL + ",";
    sSQL = sSQL + end_date;
    sSQL = sSQL + ", period from usm_fiscal_period ";
    // Restricts the periods to the domain returned by TenantHelper.getServiceProviderID().
    sSQL = sSQL + " where domain = '" + TenantHelper.getServiceProviderID() + "' order by end_date";

    CommonDB db = null;
    try
    {
      db = CommonDB.getDB();
      Iterator itr = db.executeQuery(sSQL);
      while (itr.hasNext()) {
        DBObject dobj = (DBObject)itr.next();
        DMFiscalPeriodEntry fp = new DMFiscalPeriodEntry(dobj.getDate("start_date"), dobj.getDate("end_date"), dobj.getInteger("period", 0));

        fiscalPeriods.add(fp);
      }
    } catch (Exception ex) {
      log.error("Error in getting Fiscal Period", ex);
    }

    return fiscalPeriods;
  }

  /**
   * Clears all_billing_periods and refills it with fiscal periods that share a period value with
   * the entry whose bounds exactly equal time_range's, and that end no later than its end, newest
   * first. Returns that same vector, possibly empty, or null on null input or error.
   */
  protected Vector LoadSameBillingPeriods(DBSource db, Vector all_billing_periods, TimeRange time_range)
  {
    if ((time_range == null) || (db == null)) {
      return null;
    }
    try
    {
      // The caller's vector is emptied before the query runs, so it is empty even when this method
      // returns null after an error.
      all_billing_periods.clear();
      String sSQL = null;
      String start_date = "start_date";
      String end_date = "end_date";

      CADate sStartDate = time_range.m_sStartTime;
      CADate sEndDate = time_range.m_sEndTime;

      sSQL = "select distinct ";
      sSQL = sSQL + start_date;
      sSQL = sSQL + ",";
      sSQL = sSQL + end_date;
      sSQL = sSQL + ",period from usm_fiscal_period where end_date<= ";
      sSQL = sSQL + db.getQueryExpr(sEndDate);
      sSQL = sSQL + " and period in (select period from usm_fiscal_period where start_date=";
      sSQL = sSQL + db.getQueryExpr(sStartDate);
      sSQL = sSQL + " and end_date=";
      sSQL = sSQL + db.getQueryExpr(sEndDate);
      sSQL = sSQL + " ) order by end_date desc";

      log.debug("sql:" + sSQL);
      Iterator iter = db.executeQuery(sSQL);
      if (!iter.hasNext())
      {
        log.info("No Billing Periods defined in usm_fiscal_period table.");

        db.commit();

        return all_billing_periods;
      }

      while (iter.hasNext())
      {
        CADate start_date1 = null;
        CADate end_date1 = null;
        int period_type = 0;

        DBObject temp = (DBObject)iter.next();
        start_date1 = temp.getDate("start_date");
        end_date1 = temp.getDate("end_date");
        period_type = temp.getInteger("period");

        DMFiscalPeriodEntry period = new DMFiscalPeriodEntry(start_date1, end_date1, period_type);

        all_billing_periods.add(period);
      }

      db.commit();

      return all_billing_periods;
    }
    catch (Exception ex) {
      log.error("Error in getting Fiscal Period", ex);
      db.rollback();
    }return null;
  }

  /**
   * Status update that leaves last_agg_id untouched, by passing -1 to the four-argument form.
   */
  private void UpdateiSystemStatus(DBSource pOdb2, int id, int new_status)
    throws Exception
  {
    try
    {
      UpdateiSystemStatus(pOdb2, id, new_status, -1);
    } catch (Exception e) {
      throw e;
    }
  }

  /**
   * Sets status and a GMT status_date on the row with this id, and also last_agg_id when
   * last_agg_bid is positive. If the new status differs from oldStatus, it rereads the row's dates
   * and posts them through DbUtil.AggStatusPostEvent. A failed post is only logged; a database
   * failure is rolled back and rethrown.
   */
  private void UpdateiSystemStatus(DBSource db, int id, int new_status, int last_agg_bid)
    throws Exception
  {
    try
    {
      if (db == null) {
        db = CommonDB.getDB();
      }

      String sql = null;
      // The current GMT time is formatted as MM/dd/yyyy HH:mm:ss and passed to getQueryExpr, which
      // turns it into the SQL literal for the status_date column.
      String sCurDate = CADate.getGMT().toString("MM/dd/yyyy HH:mm:ss");

      if (last_agg_bid > 0)
      {
        sql = "update usm_mr_isystem set status=" + new_status + ",status_date=" + db.getQueryExpr(sCurDate) + ",last_agg_id=" + last_agg_bid + " where id=" + id;
      }
      else
      {
        sql = "update usm_mr_isystem set status=" + new_status + ",status_date=" + db.getQueryExpr(sCurDate) + " where id=" + id;
      }

      db.executeUpdate(sql);

      db.commit();

      log.debug("Status has been updated from " + this.oldStatus + " to " + new_status);

      // oldStatus belongs to the instance, so the first update of a run posts an event unless the
      // new status is 0. Repeating the same status does not post again.
      if (this.oldStatus != new_status)
      {
        sql = "select status_date, start_date, end_date from usm_mr_isystem where id=" + id;
        Iterator itr = db.executeQuery(sql);

        CADate statusDate = null;
        CADate startDate = null;
        CADate endDate = null;
        if (itr.hasNext()) {
          DBObject obj = (DBObject)itr.next();

          statusDate = obj.getDate("status_date");
          startDate = obj.getDate("start_date");
          endDate = obj.getDate("end_date");
        }
        db.commit();
        try
        {
          DbUtil.AggStatusPostEvent(new_status, statusDate, startDate, endDate);
        }
        catch (Exception ex)
        {
          log.error("Error Occurred in Posting Event...");
        }

        // Updated even when posting failed, so a failed post is not retried on the next update
        // with the same status.
        this.oldStatus = new_status;
      }
    }
    catch (Exception e) {
      db.rollback();
      log.error("SME0031", e);
      throw e;
    }
  }

  /**
   * Accepts exactly two characters: one of m, / or M from the bracket class, then one digit. For
   * example, "M1" and "m3" pass, while "M12", "D1" and "1" fail.
   */
  private boolean ValidateInterval(String interval)
  {
    if (interval == null) {
      return false;
    }

    if (interval.matches("[m/M][0-9]"))
    {
      return true;
    }

    return false;
  }

  /**
   * True when span 2 overlaps period 1. Either span 2 starts at or before start1 and ends after
   * it, or span 2 starts inside [start1, end1). With period 10..20: span 5..12 is true, span
   * 15..30 is true, and span 20..30 is false because it starts exactly at end1.
   */
  private boolean IsInBillingPeriod(CADate startD1, CADate endD1, CADate startD2, CADate endD2)
  {
    if (((startD2.compareTo(startD1) <= 0) && (endD2.compareTo(startD1) > 0))
      || ((startD2.compareTo(startD1) >= 0) && (startD2.compareTo(endD1) < 0)))
    {
      return true;
    }

    return false;
  }

  /**
   * Returns true while sStartTime is strictly before sEndTime.
   */
  boolean BuildNextRange(CADate sStartTime, CADate sEndTime, int months, int seconds)
  {
    if (sStartTime.compareTo(sEndTime) >= 0) {
      return false;
    }

    return true;
  }

  /**
   * Aggregates one TimeRange. It finds the active metrics, takes a new group id and the next
   * result bulk id, then for each metric it rebuilds the intermediate table, loads that metric's
   * events, builds the _tmp tables, fills them with or without old results, stores the last bulk
   * id and writes reference rows. After all metrics are done, UpdateMrResultTables publishes the
   * results and the temporary tables are dropped. Returns true when no metric is active.
   */
  boolean Aggregate(CommonDB pOdb, TimeRange time_range, Vector table_names_v, String table_name)
  {
    boolean b_rc = false;

    String sSQL = null;

    try
    {
      if ((pOdb == null) || (time_range == null) || (table_names_v.size() == 0))
      {
        return false;
      }

      CADate sStartTime = time_range.m_sStartTime;
      CADate sEndTime = time_range.m_sEndTime;

      log.debug("Aggregate for a Time Range..." + sStartTime.toString() + " to " + sEndTime.toString());

      // A null result means a query failed and the range fails; an empty vector only means nothing
      // is active.
      Vector metric_ids = FindActiveMetricIds(pOdb, time_range, table_names_v);

      if (metric_ids == null)
      {
        return false;
      }

      if (metric_ids.size() == 0)
      {
        log.warn("No active metric ids found.\n");
        return true;
      }

      // Increments group_id on row 0 and reads it back, so every call gets a new group number. The
      // increment is committed even if later steps fail.
      int group_id = getNextValue(pOdb, "usm_mr_isystem", "group_id", "id=0");
      if (group_id < 0)
      {
        log.error("Error: unable to obtain next max group id.\n");
        return false;
      }

      String mr_result_table_name = null;
      String tmp_mr_result_table_name = null;
      String tmp_mr_result_table_name2 = null;
      String mr_seq_table_name = null;
      String bk_id_seq_table_name = null;

      boolean bHasOldResult = false;
      int rbulk_id = 0;
      // Element 1 is row 0's stored rbulk_id plus one. Element 0 is the Oracle sequence name for
      // type 1, and for other types the null passed in.
      Vector retSequence = InitRBSequenceTable(pOdb, bk_id_seq_table_name, rbulk_id);
      if (retSequence == null) {
        return false;
      }
      rbulk_id = ((Integer)retSequence.get(1)).intValue();
      bk_id_seq_table_name = (String)retSequence.get(0);

      log.debug("group_id=" + group_id + ", bulk_id=" + rbulk_id + ":" + bk_id_seq_table_name);

      for (int i = 0; i < metric_ids.size(); i++)
      {
        int metric_id = ((Integer)metric_ids.get(i)).intValue();

        // The intermediate table is dropped and recreated for each metric, so one metric's events
        // never mix with another's.
        b_rc = RebuildInterMediaTable(pOdb, table_name);
        if (b_rc == false) {
          return b_rc;
        }
        b_rc = LoadRawEvents(pOdb, metric_id, table_names_v, table_name, sStartTime, sEndTime);

        if (b_rc == false) {
          return b_rc;
        }
        log.debug("Metric:" + metric_id + ", finished Loading all events into " + table_name + " table");

        String szMrTableName = "usm_mr_iresult_" + metric_id;
        mr_result_table_name = szMrTableName;

        log.debug("Loading MrResults:" + mr_result_table_name);
        // Prior results for this exact range, keyed by account_no + "_" + service_code.
        HashMap mr_result_map = LoadCurrentMrResults(pOdb, time_range, mr_result_table_name);
        if (mr_result_map == null) {
          return false;
        }
        log.debug("Found " + mr_result_map.size() + " records from previous mr_result data");

        bHasOldResult = false;
        // Type 0 always takes the old-result path, even with an empty map, because
        // AggregateWithoutOldResult returns false for type 0.
        if ((mr_result_map.size() > 0) || (this.gdbType == 0))
        {
          bHasOldResult = true;
        }

        // Recorded so that UpdateTotalSum later picks the column layout that CreateMrTable used
        // for this metric's _tmp table.
        this.metric_status_map.put(Integer.valueOf(metric_id), Boolean.valueOf(bHasOldResult));

        // The three name arguments are overwritten inside CreateMrTable, so only the returned
        // vector carries the temp and sequence table names.
        Vector retVector = CreateMrTable(pOdb, metric_id, mr_result_table_name, tmp_mr_result_table_name, tmp_mr_result_table_name2, mr_seq_table_name, rbulk_id, bHasOldResult);

        if (retVector != null) {
          tmp_mr_result_table_name = (String)retVector.get(0);
          tmp_mr_result_table_name2 = (String)retVector.get(1);
          mr_seq_table_name = (String)retVector.get(2);
        }

        if (retVector == null)
        {
          return false;
        }

        if (bHasOldResult)
        {
          log.debug(" Aggregate... With OldResult...");

          // The returned vector holds the map, which is cleared right after, and the advanced
          // rbulk_id. That rbulk_id carries on to the next metric, so bulk ids keep increasing
          // across metrics.
          Vector retVector1 = AggregateWithOldResult(pOdb, table_name, mr_result_map, group_id, tmp_mr_result_table_name, rbulk_id);

          if (retVector1 == null) {
            mr_result_map.clear();
            return false;
          }
          if (retVector1.size() > 0)
          {
            mr_result_map = (HashMap)retVector1.get(0);

            rbulk_id = ((Integer)retVector1.get(1)).intValue();
          }

          mr_result_map.clear();
        }
        else
        {
          log.debug(" Aggregate... Without Old Result");
          b_rc = AggregateWithoutOldResult(pOdb, table_name, group_id, tmp_mr_result_table_name, tmp_mr_result_table_name2, mr_seq_table_name, bk_id_seq_table_name);

          if (b_rc == false)
          {
            return b_rc;
          }
        }

        log.trace("  Setting Last rBulk ID...");
        // Stores the highest bulk id used so far on row 0, so the next InitRBSequenceTable call
        // starts after it.
        b_rc = SetLastRBulkId(pOdb, bk_id_seq_table_name, tmp_mr_result_table_name);

        if (b_rc == false) {
          log.info("  Error in setting Last rBulk ID...");
          return b_rc;
        }
        log.debug("  Creating the reference data for metric:" + metric_id);
        // Runs before UpdateMrResultTables replaces this range's rows, because PopulateRef reads
        // the old bulk ids from the published result table.
        b_rc = PopulateRef(pOdb, metric_id, time_range, bHasOldResult);
        if (b_rc == false) {
          log.debug("  Error in populating ref data for metric:" + metric_id);
          return b_rc;
        }
      }

      log.trace("  Starting to Update MrResultTables...");

      // All metrics of this range are published together, only after every per-metric step has
      // succeeded.
      b_rc = UpdateMrResultTables(pOdb, time_range, metric_ids, group_id);

      sSQL = "";

      for (int index = 0; index < metric_ids.size(); index++)
      {
        // Drops each metric's _tmp table; appending "2" to the statement then drops the matching
        // _tmp2 table.
        sSQL = "drop table usm_mr_iresult_" + ((Integer)metric_ids.get(index)).intValue() + "_tmp";

        pOdb.executeUpdate(sSQL);
        pOdb.commit();

        sSQL = sSQL + "2";

        pOdb.executeUpdate(sSQL);
        pOdb.commit();
      }

      // Drops the intermediate table that the last metric's loop left behind.
      sSQL = "drop table ";
      sSQL = sSQL + table_name;
      pOdb.executeUpdate(sSQL);

      pOdb.commit();

      metric_ids.clear();

      b_rc = true;
    }
    catch (Exception e)
    {
      pOdb.rollback();
      log.error("SME0043", e);
      b_rc = false;
    }

    return b_rc;
  }

  /**
   * Returns the metric ids to aggregate for the range. These are the metrics linked to events
   * whose time_stamp lies within [start, end] in any event table. Also included are linked metrics
   * without such events whose result table already holds rows for exactly this start and end.
   * Returns null on any query error.
   */
  Vector FindActiveMetricIds(CommonDB pOdb, TimeRange time_range, Vector table_names_v)
  {
    if ((pOdb == null) || (time_range == null)) {
      return null;
    }

    Vector metric_ids = new Vector();
    Vector all_metric_ids = new Vector();

    CADate sStartTime = time_range.m_sStartTime;
    CADate sEndTime = time_range.m_sEndTime;

    String sSQL = null;
    try
    {
      sSQL = "select distinct metric_id from usm_cat_link_event_metric";
      Iterator iter = pOdb.executeQuery(sSQL);
      pOdb.commit();
      while (iter.hasNext()) {
        int metric_id = ((DBObject)iter.next()).getInteger("metric_id", 0);

        all_metric_ids.add(Integer.valueOf(metric_id));
      }
    }
    catch (Exception e)
    {
      log.error("SME0044", e);
      return null;
    }

    try
    { 
      // Types 0 and 1 use CREATE TABLE ... AS SELECT, while type 2 needs SELECT ... INTO, so type
      // 2 replaces the prefix. The table holds the distinct event_id and time_stamp pairs of all
      // event tables; table_names_v must hold at least one name.
      sSQL = "create table usm_mr_temp_metric_table as ";
      if (gdbType == 2) {
          sSQL = "select distinct event_id, time_stamp into usm_mr_temp_metric_table from ";
    	
    	   sSQL = sSQL + table_names_v.get(0);

        for (int i = 1; i < table_names_v.size(); i++) {
          sSQL = sSQL + " UNION select distinct event_id, time_stamp from " + (String)table_names_v.get(i);
        }
	  }
      else {
      sSQL = sSQL + "select distinct event_id, time_stamp from " + (String)table_names_v.get(0);

      for (int i = 1; i < table_names_v.size(); i++) {
        sSQL = sSQL + " UNION select distinct event_id, time_stamp from " + (String)table_names_v.get(i);
      }
      }
      pOdb.executeUpdate(sSQL);
      pOdb.commit();

      sSQL = "select distinct b.metric_id from ";
      sSQL = sSQL +"usm_mr_temp_metric_table";
      sSQL = sSQL + " a, usm_cat_link_event_metric b where a.event_id=b.event_id and ";
      sSQL = sSQL + "a.time_stamp >= ";
      sSQL = sSQL + pOdb.getQueryExpr(sStartTime);
      sSQL = sSQL + " and a.time_stamp <= ";
      sSQL = sSQL + pOdb.getQueryExpr(sEndTime);

      Iterator iter = pOdb.executeQuery(sSQL);
      pOdb.commit();
      while (iter.hasNext()) {
        Integer metric_id = ((DBObject)iter.next()).getInteger("metric_id", 0);

        // A metric linked through several events appears only once.
        if (!metric_ids.contains(metric_id)) {
          metric_ids.add(metric_id);
        }
      }

      if (metric_ids.size() < 1) {
        log.info("No Metrics to be processed...");
      }

      pOdb.executeUpdate("drop table usm_mr_temp_metric_table");
      pOdb.commit();
    } catch (Exception e) {
      log.error("SME0044", e);
      pOdb.rollback();
      return null;
    }

    boolean bExist = false;
    log.trace("checking existing usm_mr_iresult tables...");
    for (int i = 0; i < all_metric_ids.size(); i++)
    {
      Integer check_mid = (Integer)all_metric_ids.get(i);

      // Metrics already chosen from the event data are not checked again.
      if (metric_ids.contains(check_mid))
      {
        continue;
      }
      bExist = false;
      String szMrTableName = "usm_mr_iresult_" + check_mid.toString();

      // Checks only the cached name list, without querying the catalog again (bRefresh is false).
      bExist = CheckTableExistence(pOdb, szMrTableName, false);
      if (bExist)
      {
        try
        {
          sSQL = "select count(*) as tablecount from ";
          sSQL = sSQL + szMrTableName;
          sSQL = sSQL + " where sm_start_time=";
          sSQL = sSQL + pOdb.getQueryExpr(sStartTime);
          sSQL = sSQL + " and sm_end_time =";
          sSQL = sSQL + pOdb.getQueryExpr(sEndTime);
          Iterator iter = pOdb.executeQuery(sSQL);
          pOdb.commit();

          // count records whether the count query returned a row at all; a row with a count of 0
          // does not add the metric.
          int count = 0;

          if (iter.hasNext()) {
            count++;
            int tablecount = ((DBObject)iter.next()).getInteger("tablecount", 0);

            if (tablecount > 0) {
              metric_ids.add(check_mid);
            }
          }
          if (count == 0)
            log.debug("data not populated for " + szMrTableName);
        }
        catch (Exception e) {
          log.error("SME0046", e);
          return null;
        }
      }
    }
    all_metric_ids.clear();
    log.debug("Total " + metric_ids.size() + " active metric ids");
    log.debug("Metrics: " + metric_ids.toString());
    return metric_ids;
  }

  /**
   * Increments field_name in table_name, on rows matching condition_str or on all rows, and
   * returns the value read back. For example, group_id 41 on row id=0 becomes 42 and 42 is
   * returned. Returns -1 for null arguments, when no row comes back, or on error.
   */
  int getNextValue(DBSource db, String table_name, String field_name, String condition_str)
  {
    int newGroupID = -1;

    if ((db == null) || (table_name == null) || (field_name == null)) return newGroupID;

    String sql = null;
    if (condition_str != null)
    {
      sql = "update " + table_name + " set " + field_name + "=" + field_name + "+1 where " + condition_str;
    }
    else {
      sql = "update " + table_name + " set " + field_name + "=" + field_name + "+1";
    }

    try
    {
      db.executeUpdate(sql);

      db.commit();

      if (condition_str != null)
      {
        sql = "select " + field_name + " from " + table_name + " where " + condition_str;
      }
      else {
        sql = "select " + field_name + " from " + table_name;
      }

      Iterator iter1 = db.executeQuery(sql);
      db.commit();
      if (iter1.hasNext()) newGroupID = ((DBObject)iter1.next()).getInteger(field_name);

      return newGroupID;
    }
    catch (Exception e) {
      db.rollback();
      log.error("SME0048", e);
    }return -1;
  }

  /**
   * Returns a vector of [sequence name, next bulk id], where the id is row 0's rbulk_id plus one;
   * for example, 100 gives 101. For type 1 it probes rbulk_id_seq with nextval, and if that fails
   * it creates the sequence starting at that id. Returns null when row 0 is missing or a query
   * fails.
   */
  Vector InitRBSequenceTable(DBSource db, String rb_seq_table_name, int rbulk_id)
  {
    Vector retSequence = new Vector();
    if (db == null)
    {
      log.error("Error: DB Connection!");

      return null;
    }

    try
    {
      String sSQL = "select rbulk_id from usm_mr_isystem where id=0";
      Iterator iter = db.executeQuery(sSQL);
      db.commit();
      if (iter.hasNext())
      {
        rbulk_id = ((DBObject)iter.next()).getInteger("rbulk_id");
        rbulk_id++;

        if (this.gdbType == 1)
        {
          rb_seq_table_name = "rbulk_id_seq";

          sSQL = "select rbulk_id_seq.nextval as rbulk_id from dual";
          try
          {
            // When the sequence exists, this probe also advances it by one, as nextval always
            // does.
            db.executeQuery(sSQL);
            db.commit();
          } catch (Exception ex) {
            log.error("No rbulk sequence:" + ex.getMessage());
            db.rollback();

            sSQL = "create sequence " + rb_seq_table_name + " minvalue 0 start with " + rbulk_id + " increment by 1 nocache nocycle nomaxvalue";

            db.executeUpdate(sSQL);

            db.commit();
          }
        }
        retSequence.add(rb_seq_table_name);
        retSequence.add(Integer.valueOf(rbulk_id));
        return retSequence;
      }

      log.error("NO ISYSTEM DATA!");
      return null;
    }
    catch (Exception e)
    {
      log.error("SME0048", e);
      log.error("BAD SQL.... Error during Execution ");
      db.rollback();
    }return null;
  }

  /**
   * Drops table_name if it exists, refreshing the cache, then recreates it with account_no,
   * service_code, ebulk_id, value and event_table columns. The index statement always names
   * usm_mr_inter_media_events, so table_name must be that table.
   */
  boolean RebuildInterMediaTable(DBSource db, String table_name)
  {
    if (db == null) {
      return false;
    }
    String sSQL = null;
    try
    {
      table_name = table_name.trim();

      sSQL = "drop table " + table_name;
      boolean bExist = CheckTableExistence(db, table_name, true);
      if (bExist) {
        db.executeUpdate(sSQL);
        db.commit();
      }

      sSQL = "create table ";
      sSQL = sSQL + table_name;
      sSQL = sSQL + " (account_no varchar(50),service_code integer, ebulk_id integer,";
      sSQL = sSQL + "value float,event_table varchar(32))";

      db.executeUpdate(sSQL);
      db.commit();

      sSQL = "create index usm_mr_inter_media_events_idx1 on usm_mr_inter_media_events ";
      sSQL = sSQL + "(account_no,service_code)";

      db.executeUpdate(sSQL);
      db.commit();
    } catch (Exception e) {
      log.error("SME0048", e);
      db.rollback();
      return false;
    }

    return true;
  }

  /**
   * For each event table, inserts into the intermediate table the summed value of the events
   * linked to metric_id with time_stamp within [start, end]. One row is written per account_no,
   * service_code and bulk_id, tagged with the source table name. Each table commits separately;
   * the first failure returns false and keeps the rows of earlier tables.
   */
  boolean LoadRawEvents(DBSource db, int metric_id, Vector table_names_v, String inter_media_table_name, CADate sStartTime, CADate sEndTime)
  {
    String sSQL = null;
    log.debug("-----------------------------------------");
    log.debug("Loading all events for metric id:" + metric_id);
    int i = 0;
    while (i < table_names_v.size())
    {
      try
      {
        sSQL = "insert into ";
        sSQL = sSQL + inter_media_table_name;
        // Columns are matched by position, so the event table's bulk_id lands in the ebulk_id
        // column and its name in event_table.
        sSQL = sSQL + " select account_no,service_code,bulk_id,sum(value),'";
        sSQL = sSQL + table_names_v.get(i);
        sSQL = sSQL + "' from ";
        sSQL = sSQL + table_names_v.get(i);
        sSQL = sSQL + " a, usm_cat_link_event_metric b where a.event_id=b.event_id and b.metric_id=";
        sSQL = sSQL + metric_id;
        sSQL = sSQL + " and time_stamp >= ";
        sSQL = sSQL + db.getQueryExpr(sStartTime);
        sSQL = sSQL + " and time_stamp <= ";
        sSQL = sSQL + db.getQueryExpr(sEndTime);
        sSQL = sSQL + " group by account_no,service_code,bulk_id";

        log.debug("processing events from table: " + table_names_v.get(i));
        log.debug(" sql:" + sSQL);

        db.executeUpdate(sSQL);
        db.commit();

        i++; } catch (Exception e) {
        log.error("SME0049", e);
        db.rollback();
        return false;
      }
    }
    return true;
  }

  /**
   * Loads the existing rows for exactly this range that have status 1, a non-null account and an
   * action other than 2. Each row goes into a map keyed like "A100_7" (account_no, underscore,
   * service_code); a duplicate key keeps the last row read. Returns an empty map when the table
   * does not exist, and null on null input or error.
   */
  HashMap LoadCurrentMrResults(DBSource db, TimeRange time_range, String table_name)
  {
    HashMap mr_result_map = new HashMap();
    if ((db == null) || (time_range == null)) return null;

    String sSQL = "";
    Iterator iter = null;

    CADate sStartTime = time_range.m_sStartTime;
    CADate sEndTime = time_range.m_sEndTime;

    boolean bRefresh = true;
    boolean bExist = CheckTableExistence(db, table_name, bRefresh);
    if (!bExist) {
      return mr_result_map;
    }
    try
    {
      sSQL = "select account_no, service_code,value,bulk_id from ";
      sSQL = sSQL + table_name;
      sSQL = sSQL + " where status=1 and account_no is not NULL and sm_start_time = ";

      sSQL = sSQL + db.getQueryExpr(sStartTime);
      sSQL = sSQL + " and sm_end_time = ";
      sSQL = sSQL + db.getQueryExpr(sEndTime);
      sSQL = sSQL + " and action !=2";
      iter = db.executeQuery(sSQL);
      db.commit();
      while (iter.hasNext()) {
        String account_no = "";
        int service_code = -1;
        int rb_id = 0;
        double value = 0.0D;

        DBObject temp = (DBObject)iter.next();

        account_no = temp.getString("account_no");
        service_code = temp.getInteger("service_code");
        rb_id = temp.getInteger("bulk_id");
        value = temp.getDouble("value");

        MrResult mr_result = new MrResult(account_no, service_code, rb_id, value);
        if (mr_result != null)
        {
          String key = account_no + "_" + service_code;

          mr_result_map.put(key, mr_result);
        }
      }
    } catch (Exception e) {
      log.error("SME0049", e);
      db.rollback();
      return null;
    }

    return mr_result_map;
  }

  /**
   * Looks up table_name in the cache. On a miss with bRefresh true, it reloads the whole cache
   * from the catalog and checks again. Names must be lower-case to match the cached entries.
   */
  boolean CheckTableExistence(DBSource db, String table_name, boolean bRefresh)
  {
    if (db == null) {
      return false;
    }
    if (this.all_table_names_v.contains(table_name))
    {
      return true;
    }
    if (!bRefresh)
    {
      return false;
    }

    this.all_table_names_v.clear();

    this.all_table_names_v = FindAllTableNames(db, this.gdbType);

    if (this.all_table_names_v.contains(table_name))
    {
      return true;
    }

    return false;
  }

  /**
   * Derives the table names from mr_result_table_name; for example, usm_mr_iresult_5 gives
   * usm_mr_iresult_5_tmp, usm_mr_iresult_5_tmp2 and usm_mr_iresult_5_seq. It recreates both temp
   * tables, and on type 1 recreates the sequence starting at 0. It creates the result table with
   * three indexes unless that table is already known. Returns the three names, or null after a
   * rollback on error.
   */
  Vector CreateMrTable(DBSource db, int metric_id, String mr_result_table_name, String tmp_mr_result_table_name, String tmp_mr_result_table_name2, String seq_table_name, int rbulk_id, boolean bHasOldResult)
  {
    if (db == null) {
      return null;
    }

    Vector retVector = new Vector();
    String buf;
    String sSQL;
    try {
      tmp_mr_result_table_name = mr_result_table_name;
      tmp_mr_result_table_name = tmp_mr_result_table_name + "_tmp";
      tmp_mr_result_table_name2 = tmp_mr_result_table_name;
      tmp_mr_result_table_name2 = tmp_mr_result_table_name2 + "2";

      seq_table_name = mr_result_table_name;
      seq_table_name = seq_table_name + "_seq";

      sSQL = null;

      if (this.gdbType == 1)
      {
        // A missing sequence makes the drop fail. That failure is only traced and rolled back
        // before the sequence is created.
        try
        {
          sSQL = "drop sequence " + seq_table_name;
          db.executeQuery(sSQL);
        } catch (Exception ex) {
          log.trace("No Previous Seq to drop:" + ex.getMessage());
          db.rollback();
        }

        db.commit();

        sSQL = "create sequence ";
        sSQL = sSQL + seq_table_name;
        sSQL = sSQL + " minvalue 0 start with 0 increment by 1 nocache nocycle nomaxvalue";

        db.executeUpdate(sSQL);

        db.commit();
      }

      boolean bExist = CheckTableExistence(db, tmp_mr_result_table_name.trim(), true);
      if (bExist)
      {
        sSQL = "drop table ";
        sSQL = sSQL + tmp_mr_result_table_name;

        db.executeUpdate(sSQL);

        db.commit();
      }

      sSQL = "create table ";
      sSQL = sSQL + tmp_mr_result_table_name;
      sSQL = sSQL + " (account_no varchar(50),service_code integer,value float, ";
      sSQL = sSQL + "group_id integer, sequence_no integer,";
      sSQL = sSQL + "action integer,bulk_id\tinteger ";
      
      // On SQL Server without old results, bulk_id becomes an IDENTITY column starting at
      // rbulk_id. Inserts that leave it out then get consecutive bulk ids, for example 101, 102
      // and so on.
      if ((this.gdbType == 2) && (!bHasOldResult)) {
        buf = null;
        buf = "IDENTITY(" + rbulk_id + ",1)";

        sSQL = sSQL + buf;
      }

      sSQL = sSQL + ")";

      db.executeUpdate(sSQL);
      db.commit();

      sSQL = "create index ";
      sSQL = sSQL + tmp_mr_result_table_name;
      sSQL = sSQL + "idx1 on ";
      sSQL = sSQL + tmp_mr_result_table_name;
      sSQL = sSQL + "(account_no, service_code)";

      db.executeUpdate(sSQL);
      db.commit();

      bExist = CheckTableExistence(db, tmp_mr_result_table_name2.trim(), true);
      if (bExist) {
        sSQL = "drop table ";
        sSQL = sSQL + tmp_mr_result_table_name2;

        db.executeUpdate(sSQL);

        db.commit();
      }

      sSQL = "create table ";
      sSQL = sSQL + tmp_mr_result_table_name2;
      sSQL = sSQL + " (account_no varchar(50),service_code integer,value float";
      // On SQL Server without old results, _tmp2 numbers its rows from 0 through an identity
      // column. AggregateWithoutOldResult copies those numbers into _tmp as sequence_no.
      if ((this.gdbType == 2) && (!bHasOldResult)) {
        sSQL = sSQL + ", sequence_no integer IDENTITY(0,1)";
      }

      sSQL = sSQL + ")";

      db.executeUpdate(sSQL);
      db.commit();

      sSQL = "create index ";
      sSQL = sSQL + tmp_mr_result_table_name2;
      sSQL = sSQL + "idx1 on ";
      sSQL = sSQL + tmp_mr_result_table_name2;
      sSQL = sSQL + "(account_no, service_code)";

      db.executeUpdate(sSQL);
      db.commit();

      // An existing result table is kept as it is; its indexes are not recreated.
      bExist = CheckTableExistence(db, mr_result_table_name, true);
      if (bExist)
      {
        log.info("Table " + mr_result_table_name + " already exist.");
        retVector.add(tmp_mr_result_table_name);
        retVector.add(tmp_mr_result_table_name2);
        retVector.add(seq_table_name);

        return retVector;
      }

      sSQL = "create table ";
      sSQL = sSQL + mr_result_table_name;
      sSQL = sSQL + " (account_no varchar(50),service_code integer,value float,";
      sSQL = sSQL + "group_id integer, sequence_no integer,action integer,";

      // SQL Server gets datetime columns and explicit null on the data columns; the other types
      // use date columns.
      if (this.gdbType == 2)
      {
        sSQL = sSQL + "sm_start_time datetime,sm_end_time datetime,";

        sSQL = sSQL + "data1 varchar(50) null,data2 varchar(50) null,data3 varchar(50) null,";
      }
      else {
        sSQL = sSQL + "sm_start_time date,sm_end_time date,";

        sSQL = sSQL + "data1 varchar(50),data2 varchar(50),data3 varchar(50),";
      }

      sSQL = sSQL + "bulk_id\tinteger,status integer)";

      log.info("Creating mr result table:" + mr_result_table_name);

      db.executeUpdate(sSQL);
      db.commit();

      sSQL = "create index ";
      sSQL = sSQL + mr_result_table_name;
      sSQL = sSQL + "idx1 on ";
      sSQL = sSQL + mr_result_table_name;
      sSQL = sSQL + "(group_id, action, sequence_no, account_no, service_code)";

      db.executeUpdate(sSQL);
      db.commit();

      sSQL = "create index ";
      sSQL = sSQL + mr_result_table_name;
      sSQL = sSQL + "idx2 on ";
      sSQL = sSQL + mr_result_table_name;
      sSQL = sSQL + "(sm_start_time, sm_end_time, account_no, service_code)";

      db.executeUpdate(sSQL);
      db.commit();

      sSQL = "create index ";
      sSQL = sSQL + mr_result_table_name;
      sSQL = sSQL + "idx3 on ";
      sSQL = sSQL + mr_result_table_name;
      sSQL = sSQL + "(sm_start_time, sm_end_time)";

      db.executeUpdate(sSQL);
      db.commit();

      // Added to the cache so later existence checks find the new table without a catalog query.
      this.all_table_names_v.add(mr_result_table_name);

      retVector.add(tmp_mr_result_table_name);
      retVector.add(tmp_mr_result_table_name2);
      retVector.add(seq_table_name);
    }
    catch (Exception e)
    {
      db.rollback();

      log.error("Problem with SQL execution", e);

      return null;
    }

    return retVector;
  }

  // Doubles single quotes so a value can be placed inside a quoted SQL literal.
  private static String quoteSql(String value)
  {
    if (value == null) {
      return null;
    }
    return value.replace("'", "''");
  }

  /**
   * Compares the new per-account, per-service sums with the old results. A key found in both gets
   * action 1 when the value changed and 3 when it is equal; a new key gets action 0. Each row gets
   * the next sequence_no and rbulk_id; for example, rbulk_id 100 with three new rows gives 101,
   * 102 and 103, and 103 is returned. Returns a vector of [map, last rbulk_id], or null on error.
   */
  Vector AggregateWithOldResult(CommonDB db, String table_name, HashMap mr_result_map, int group_id, String tmp_mr_result_table_name, int rbulk_id)
  {
    String sSQL = null;

    Iterator iter = null;

    int sequence_no = 0;
    int counts = 1;

    Vector retVector = new Vector();
    try
    {
      sSQL = "select account_no,service_code,sum(value) as value from ";
      sSQL = sSQL + table_name;
      sSQL = sSQL + " group by account_no,service_code";

      iter = db.executeQuery(sSQL);

      if (!iter.hasNext()) {
        db.commit();
      }
      else {
        while (iter.hasNext()) {
          String account_no = null;
          int service_code = -1;
          int action = 0;
          double value = 0.0D;

          DBObject temp = (DBObject)iter.next();
          account_no = temp.getString("account_no");
          service_code = temp.getInteger("service_code");
          value = temp.getDouble("value");

          String key = account_no + "_" + service_code;

          if (mr_result_map.containsKey(key))
          {
            MrResult result = (MrResult)mr_result_map.get(key);

            // Values are compared exactly as doubles, so any difference at all counts as a change.
            if (value != result.value)
            {
              action = 1;
            }
            else
            {
              action = 3;
            }

            // Matched keys are removed, so the keys left over are the old rows that no longer
            // appear in the new data.
            mr_result_map.remove(key);
          }

          sequence_no++;

          rbulk_id++;

          sSQL = "insert into ";
          sSQL = sSQL + tmp_mr_result_table_name;
          sSQL = sSQL + " values('" + quoteSql(account_no) + "'," + service_code + "," + value + "," + group_id + "," + sequence_no + "," + action + "," + rbulk_id + ")";

          db.executeUpdate(sSQL);

          // counts starts at 1 and goes up after each insert, so a commit happens after every 5000
          // rows. The counter continues across both loops.
          if (counts % 5000 == 0) {
            db.commit();
          }
          counts++;
        }
        db.commit();
        iter = null;
      }
      // Each leftover old row is written with action 2 and keeps its original bulk id, which is
      // why rbulk_id is not advanced here.
      iter = mr_result_map.keySet().iterator();
      while (iter.hasNext())
      {
        String keys = (String)iter.next();

        if (mr_result_map.containsKey(keys)) {
          MrResult result = (MrResult)mr_result_map.get(keys);

          sequence_no++;

          String sSQL1 = "insert into ";
          sSQL1 = sSQL1 + tmp_mr_result_table_name;
          sSQL1 = sSQL1 + " values('" + quoteSql(result.account_no) + "'," + result.service_code + "," + result.value + "," + group_id + "," + sequence_no + ",2," + result.rbulk_id + ")";

          db.executeUpdate(sSQL1);
          if (counts % 5000 == 0) {
            log.debug("Processed" + counts + "records so far");
            db.commit();
          }
          counts++;

          result = null;
        }
      }

      log.debug("Processed " + counts + " records");

      db.commit();

      retVector.add(mr_result_map);
      retVector.add(Integer.valueOf(rbulk_id));

      return retVector;
    }
    catch (Exception e)
    {
      db.rollback();

      log.error("Problem with SQL execution", e);
    }

    return null;
  }

  /**
   * Handles metrics without prior results. It sums per account and service into _tmp2, then copies
   * those rows into _tmp with group_id, a sequence number and action 0. Type 1 takes sequence_no
   * and bulk_id from the two sequences. Type 2 copies _tmp2's identity sequence_no and lets _tmp's
   * identity column fill bulk_id. Type 0 returns false.
   */
  boolean AggregateWithoutOldResult(DBSource db, String table_name, int group_id, String tmp_mr_result_table_name, String tmp_mr_result_table_name2, String mr_seq_table_name, String bk_id_seq_table_name)
  {
    if (db == null) {
      return false;
    }

    String sSQL = null;
    try
    {
      sSQL = "insert into ";
      sSQL = sSQL + tmp_mr_result_table_name2;
      sSQL = sSQL + " select account_no, service_code, sum(value) from ";

      sSQL = sSQL + table_name;
      sSQL = sSQL + " group by account_no, service_code";

      db.executeUpdate(sSQL);
      db.commit();

      sSQL = "insert into ";
      sSQL = sSQL + tmp_mr_result_table_name;

      sSQL = sSQL + " select account_no,service_code,value,";
      if (this.gdbType == 1)
      {
        sSQL = sSQL + group_id + "," + mr_seq_table_name + ".nextval,0," + bk_id_seq_table_name + ".nextval from " + tmp_mr_result_table_name2;
      }
      else if (this.gdbType == 2)
      {
        sSQL = sSQL + group_id + ",sequence_no,0 from " + tmp_mr_result_table_name2;
      }
      else
      {
        log.debug("Sequence is not implemented in Ingres.\n");
        return false;
      }
     
      db.executeUpdate(sSQL);

      db.commit();
    }
    catch (Exception e) {
      log.error("SME0057", e);
      db.rollback();
      return false;
    }

    return true;
  }

  /**
   * Writes the highest bulk_id among _tmp rows that have an account and an action other than 2
   * into row 0's rbulk_id. A later InitRBSequenceTable call adds one to that value.
   */
  boolean SetLastRBulkId(DBSource db, String rb_seq_table_name, String tmp_mr_result_table_name)
  {
    if (db == null) {
      return false;
    }
    try
    {
      String sSQL = null;

      sSQL = "select max(bulk_id) as rbulk_id from " + tmp_mr_result_table_name + " where account_no is NOT NULL and action != 2 ";

      log.debug("  sql:" + sSQL);

      int rbulk_id = 0;

      Iterator iter = db.executeQuery(sSQL);
      if (!iter.hasNext()) {
        db.commit();
        return true;
      }
      if (iter.hasNext())
      {
        rbulk_id = ((DBObject)iter.next()).getInteger("rbulk_id");
      }

      db.commit();

      sSQL = "update usm_mr_isystem set rbulk_id=" + rbulk_id + " where id=0";
      db.executeUpdate(sSQL);

      db.commit();

      return true;
    }
    catch (Exception e)
    {
      log.error("SME0058", e);
      db.rollback();
    }return false;
  }

  /**
   * Rebuilds the type 1 reference rows in usm_mr_iref for one metric. First it deletes type 1 rows
   * whose rbulk_id matches a bulk id already published for this range. Then it adds rows linking
   * each intermediate event group, through the type 0 reference row with the same ebulk_id, to the
   * _tmp row with the same account and service. The delete and the insert share one commit.
   */
  boolean PopulateRef(DBSource db, int metric_id, TimeRange time_range, boolean bHasOldResult)
  {
    if ((db == null) || (time_range == null))
    {
      return false;
    }

    String sSQL = null;
    try
    {
      CADate sm_start_time = time_range.m_sStartTime;

      CADate sm_end_time = time_range.m_sEndTime;

      String szMrTableName = "usm_mr_iresult_" + metric_id;
      String szTmpMrTableName = "usm_mr_iresult_" + metric_id + "_tmp";

      sSQL = "delete from usm_mr_iref where type=1 and rbulk_id in (select bulk_id from ";
      sSQL = sSQL + szMrTableName;
      sSQL = sSQL + " where account_no is NOT NULL and sm_start_time=";
      sSQL = sSQL + db.getQueryExpr(sm_start_time);
      sSQL = sSQL + " and sm_end_time=";
      sSQL = sSQL + db.getQueryExpr(sm_end_time);
      sSQL = sSQL + ")";

      db.executeUpdate(sSQL);

      // Each new row holds the file_id and import_id from the type 0 row, the event bulk id, the
      // result bulk id, the source table name and the metric id. DISTINCT collapses repeated
      // joins.
      sSQL = "insert into usm_mr_iref select distinct 1,c.file_id, a.ebulk_id,d.bulk_id,a.event_table,c.import_id,";
      sSQL = sSQL + metric_id + " from ";
      sSQL = sSQL + "usm_mr_inter_media_events" + " a, usm_mr_iref c, " + szTmpMrTableName + " d ";

      sSQL = sSQL + " where  c.ebulk_id=a.ebulk_id ";
      sSQL = sSQL + " and c.type=0 and a.account_no=d.account_no and a.service_code=d.service_code";

      db.executeUpdate(sSQL);

      db.commit();

      log.debug("Populated usm_mr_iref information successfully, metric:" + metric_id);

      return true;
    }
    catch (Exception e) {
      log.error("SME0058", e);
      db.rollback();
    }return false;
  }

  /**
   * Returns the distinct metric ids (data2) of ICANBILL_RATING queue items in status 1 or 2;
   * time_range is only checked for null. Returns an empty vector when there are none and null on
   * error.
   */
  Vector FindUnprocessedMetricIds(DBSource db, TimeRange time_range)
  {
    if ((db == null) || (time_range == null)) {
      return null;
    }
    try
    {
      Vector results = new Vector();

      String sSQL = "select distinct data2 from usm_queue_item where status in (1, 2) and type='ICANBILL_RATING' ";

      Iterator iter = db.executeQuery(sSQL);
      db.commit();

      if (!iter.hasNext()) {
        return results;
      }
      while (iter.hasNext()) {
        Integer metric_id = ((DBObject)iter.next()).getInteger("data2");

        if (!results.contains(metric_id))
        {
          results.add(metric_id);
        }
      }

      return results;
    } catch (Exception e) {
      log.error("SME0059", e);
      db.rollback();
    }return null;
  }

  /**
   * Appends summary rows to the metric's _tmp table with a null account_no, sequence_no -1 and
   * action 0. Under SQL Server without old results, bulk_id is the identity column and is left
   * out, giving six columns; otherwise a 0 bulk_id makes seven. Example: services 7 and 9 summing
   * to 10 and 5 give the rows (7,10) and (9,5).
   */
  boolean UpdateTotalSum(DBSource db, int metric_id, CADate sm_start_time, CADate sm_end_time, int group_id)
  {
    log.trace("Updating Total Sum...");
    if (db == null)
    {
      return false;
    }

    String sSQL = null;
    String szBuf = null;
    String sTotal = "0.0";

    boolean bExist = false;
    boolean bHasOldResult = false;
    try
    {
      String szMrTableName = "usm_mr_iresult_" + metric_id;
      String sTmpMrTableName = szMrTableName;
      sTmpMrTableName = sTmpMrTableName + "_tmp";

      // Only SQL Server needs the flag. A missing entry is logged and treated as having old
      // results.
      if (this.gdbType == 2)
      {
        if (this.metric_status_map.containsKey(Integer.valueOf(metric_id)))
        {
          bHasOldResult = ((Boolean)this.metric_status_map.get(Integer.valueOf(metric_id))).booleanValue();
        }
        else {
          log.error("Unable to find result status for metric id:" + metric_id);
        }

      }

      // The first pass sums the rows that have an account and an action other than 2, giving one
      // row per service_code.
      sSQL = "insert into ";
      sSQL = sSQL + sTmpMrTableName;
      szBuf = null;
      if ((this.gdbType == 2) && (!bHasOldResult)) {
        szBuf = " select NULL,service_code,sum(value)," + group_id + ",-1,0 from " + sTmpMrTableName;
      }
      else {
        szBuf = " select NULL,service_code,sum(value)," + group_id + ",-1,0,0 from " + sTmpMrTableName;
      }

      sSQL = sSQL + szBuf;

      sSQL = sSQL + " where action !=2 and account_no is NOT NULL group by service_code";

      db.executeUpdate(sSQL);
      db.commit();

      // The second pass sums the null-account rows. Under SQL Server without old results it writes
      // one row with service_code -2; in the example above that row is (-2,15). Otherwise it
      // writes another row per service_code.
      sSQL = "insert into ";
      sSQL = sSQL + sTmpMrTableName;

      szBuf = null;
      if ((this.gdbType == 2) && (!bHasOldResult)) {
        szBuf = " select NULL,-2,sum(value)," + group_id + ",-1,0 from " + sTmpMrTableName;
      }
      else {
        szBuf = " select NULL,service_code,sum(value)," + group_id + ",-1,0,0 from " + sTmpMrTableName;
      }

      sSQL = sSQL + szBuf;

      sSQL = sSQL + " where account_no is NULL and service_code!=-2 group by service_code";

      db.executeUpdate(sSQL);
      db.commit();

      log.error("DONE updating all result tmp tables:" + sTmpMrTableName);

      return true;
    }
    catch (Exception e) {
      log.error("SME0062", e);
      db.rollback();
    }return false;
  }

  /**
   * Returns the highest group_id among account rows of the metric's result table for this range. A
   * maximum of 0 is mapped to -1, and -1 is also returned on error. It must run before that
   * range's rows are replaced.
   */
  int GetLastGroupId(DBSource db, int metric_id, CADate sm_start_time, CADate sm_end_time)
  {
    if (db == null) {
      return -1;
    }
    try
    {
      int last_group_id = -1;
      String szMrTableName = null;
      String sSQL = null;

      szMrTableName = "usm_mr_iresult_" + metric_id;

      sSQL = "select max(group_id) as group_id from ";
      sSQL = sSQL + szMrTableName;
      sSQL = sSQL + " where account_no is NOT NULL and sm_start_time =";
      sSQL = sSQL + db.getQueryExpr(sm_start_time);
      sSQL = sSQL + " and sm_end_time = ";
      sSQL = sSQL + db.getQueryExpr(sm_end_time);

      Iterator iter = db.executeQuery(sSQL);

      if (!iter.hasNext()) {
        db.commit();
        return -1;
      }

      if (iter.hasNext()) {
        last_group_id = ((DBObject)iter.next()).getInteger("group_id");
        if (last_group_id == 0) last_group_id = -1;

      }

      db.commit();

      return last_group_id;
    }
    catch (Exception e) {
      log.error("SME0062", e);
      db.rollback();
    }return -1;
  }

  /**
   * Saves an ICANBILL_RATING queue item in status 1. The item holds the result table in data1, the
   * metric id in data2, the previous group id in data3, and the range bounds. Items in status 1
   * are what FindUnprocessedMetricIds waits on before the next publish.
   */
  boolean NotifyBilling(DBSource db, int metric_id, int group_id, int last_group_id, TimeRange time_range)
  {
    if ((db == null) || (time_range == null))
    {
      return false;
    }
    try
    {
      QueueItem qItem = new QueueItem();

      qItem.setCreatedTime(CADate.getGMT());
      qItem.setPriorityNo(0);
      qItem.setStatus(1);
      qItem.setName("ICANBILL_RATING_" + group_id);

      qItem.setGroupID(Integer.toString(group_id));
      qItem.setOwner("ICANBILL");

      qItem.setStartTime(time_range.m_sStartTime);
      qItem.setEndTime(time_range.m_sEndTime);

      qItem.setDeleteItem(0);
      qItem.setDeletedTime(null);

      qItem.setComment(null);
      qItem.setData1("usm_mr_iresult_" + metric_id);
      qItem.setData2(Integer.toString(metric_id));
      qItem.setData3(Integer.toString(last_group_id));
      qItem.setType("ICANBILL_RATING");

      String[] keys = { "queue_item_id" };
      qItem.setPrimaryKeys(keys);

      qItem.save();

      log.debug("Notified Billing: queue_item_id=" + qItem.getQueueItemID() + " group_id=" + group_id);

      return true;
    }
    catch (Exception e)
    {
      log.error("SME0063", e);
      db.rollback();
    }return false;
  }

  /**
   * Waits until no ICANBILL_RATING item is in status 1 or 2, then adds total rows to each metric's
   * _tmp table. For each metric it then replaces this range's rows in the result table with the
   * _tmp rows and queues billing, and it finishes with trend analysis. A failed total returns
   * false. A failed notification skips the remaining metrics but still reaches the trend step and
   * returns true.
   */
  boolean UpdateMrResultTables(DBSource db, TimeRange time_range, Vector metric_ids, int group_id)
  {
    log.trace("Into UpdateMrResultTables");
    if ((db == null) || (time_range == null)) {
      return false;
    }
    try
    {
      String szMrTableName = "";
      String sSQL = "";
      int i = 0;

      CADate sm_start_time = time_range.m_sStartTime;
      CADate sm_end_time = time_range.m_sEndTime;

      Vector unprocessed_metric_id_v = new Vector();
      long sleep_time = 30000L;

      unprocessed_metric_id_v.clear();
      unprocessed_metric_id_v = FindUnprocessedMetricIds(db, time_range);

      // Polls every 30 seconds, with no limit on the number of retries.
      while (unprocessed_metric_id_v.size() > 0)
      {
        log.trace("Warning: Previous aggregation is not yet processed by Accounting Service...Remaining Merics #:" + unprocessed_metric_id_v.size());

        log.trace("     Retry in " + sleep_time + " milliseconds");
        Thread.sleep(sleep_time);

        unprocessed_metric_id_v.clear();
        unprocessed_metric_id_v = FindUnprocessedMetricIds(db, time_range);
      }

      unprocessed_metric_id_v.clear();

      log.trace("Ready to process all...");

      for (i = 0; i < metric_ids.size(); i++)
      {
        // Totals for all metrics are written before any metric is published.
        if (UpdateTotalSum(db, ((Integer)metric_ids.get(i)).intValue(), time_range.m_sStartTime, time_range.m_sEndTime, group_id))
          continue;
        log.error("Error in updating Total Sum");
        return false;
      }

      for (i = 0; i < metric_ids.size(); i++)
      {
        int metric_id = ((Integer)metric_ids.get(i)).intValue();
        szMrTableName = "usm_mr_iresult_" + metric_id;

        // Read before the delete below, while the previous group for this range is still present.
        int last_group_id = GetLastGroupId(db, metric_id, sm_start_time, sm_end_time);

        log.info("Populating final result for metric id:" + metric_id);

        sSQL = "delete from ";
        sSQL = sSQL + szMrTableName;
        sSQL = sSQL + " where sm_start_time=";
        sSQL = sSQL + db.getQueryExpr(sm_start_time);
        sSQL = sSQL + " and sm_end_time = ";
        sSQL = sSQL + db.getQueryExpr(sm_end_time);

        db.executeUpdate(sSQL);
        db.commit();

        sSQL = "insert into ";
        sSQL = sSQL + szMrTableName;

        sSQL = sSQL + " select account_no,service_code,value,group_id,sequence_no,action,";
        
        // The column order must match the result table built in CreateMrTable: account_no,
        // service_code, value, group_id, sequence_no, action, range dates, data1 to data3,
        // bulk_id, and status, which is set to 1.
        sSQL = sSQL + db.getQueryExpr(sm_start_time) + "," + db.getQueryExpr(sm_end_time) + ",NULL,NULL,NULL,bulk_id,1 from " + szMrTableName + "_tmp";

        db.executeUpdate(sSQL);
        db.commit();

        log.trace("DONE Inserting into MRResults");

        boolean b_rc = NotifyBilling(db, metric_id, group_id, last_group_id, time_range);

        if (b_rc == false) {
          log.error("Error in notifying To Billing...");
          break;
        }
      }
      db.commit();

      log.trace("DONE NotifyBilling");

      DoTrendAnalysis(db, metric_ids, time_range);

      log.trace("DONE TrendAnalysis");

      return true;
    }
    catch (Exception e)
    {
      log.error("SME0077", e);
      db.rollback();
    }

    return false;
  }

  /**
   * Runs MetricTrend.runTrendAnalysis on each metric id for the range. The runTrendAnalysis result
   * is not checked, and the method returns true once the loop finishes.
   */
  boolean DoTrendAnalysis(DBSource db, Vector notify_metric_id_v, TimeRange time_range)
  {
    for (int k = 0; k < notify_metric_id_v.size(); k++)
    {
      boolean bFound = true;

      MetricTrend trend = new MetricTrend(((Integer)notify_metric_id_v.get(k)).intValue());

      if (trend == null)
      {
        log.error("OUT of MEMORY");
        return false;
      }

      trend.runTrendAnalysis(db, time_range);
    }

    log.trace("Trend analysis is complete");

    return true;
  }
}
