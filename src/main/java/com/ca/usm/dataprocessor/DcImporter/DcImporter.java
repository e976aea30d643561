/*
 * Imports mediated data into event tables and keeps the import status tables current. ImportData
 * reads the system status and then does one of two things. It either runs ProcessFile, which
 * loads, removes, archives or reimports one file and then sets that file's status, or it runs
 * ProcessTempData. ProcessTempData takes each ready profile, runs its stored import SQL for each
 * queued file and bulk, records references, undoes a failed bulk, and ends in ProcessFinalize,
 * which sets the system status and may run summary generation. ProcessTempDataToAssure is a
 * separate entry point that does the same per-profile work for a given time range and tags rows
 * with an insert time rather than a bulk id. The methods share impDataDef and the static error,
 * kill and schema fields. BuildSQL, BuildAssureSQL and their helpers rewrite the stored SQL before
 * it runs.
 */
package com.ca.usm.dataprocessor.DcImporter;

import com.ca.usm.common.SetupConfiguration;
import com.ca.usm.dataprocessor.DbUtil;
import com.ca.usm.dataprocessor.SMEngine.SMEngine;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.DBSource;
import com.ca.usm.events.EventManager;
import com.ca.usm.events.EventObject;
import com.ca.usm.util.DateTime;
import com.ca.usm.util.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Main Class of Data Mediation Processor.
 */
public class DcImporter {
    
    private static final Log log = LogFactory.getLog( DcImporter.class );

    /**
     * 0 selects the single usm_mr_isystem row with id 0. Any other value makes ImportData and
     * SetEventTimes use usm_mr_istatus instead. ProcessFinalize adds proc_id only when the value
     * is exactly 1.
     */
    public static int m_schema = 0;     //(MIR, NMIR)
    /**
     * Static, so every instance shares one error code. ImportData resets it to 0 before each run.
     * SetError guards later writes, and ProcessFile reads it to pick the final file status.
     */
    public static int m_err = 0;
    /**
     * While set, import statements are not executed and rc becomes -6. ProcessFile then leaves the
     * file status at its default of 3 and does not call SetError.
     */
    public static boolean m_killed = false;
    /**
     * Seconds added to the current GMT time to form the insert_time value that tags the rows
     * written by one ProcessTempDataToAssure run.
     */
    public static long EVENT_INSERT_DELAY = 300; //5 minutes
    /**
     * Holds the profile and file currently being worked on. The processing methods write m_nTable,
     * m_nFile and the profile strings into it, and RemoveFile, ProcessFinalize and ErrorPostEvent
     * read them back, so their calls must follow that order.
     */
    DataDef impDataDef = new DataDef();
    DataParser m_loader = new DataParser();
    /**
     * readDCConfig overwrites this field. When the property is absent it becomes 2000, not the 100
     * set here.
     */
    public static int m_bulkSize = 100;  //max record to process once
    public static int m_maxError = 100;
    
    /**
     * When true, files in status 3 are queued for import as well. ProcessTempData then skips its
     * error-file check, and ProcessFinalize keeps scanning after it finds an error row.
     */
    boolean m_aggErrFile = false;
    /**
     * When true, ProcessFinalize treats imports still in status 0 as pending (status 7) instead of
     * reporting data waiting.
     */
    boolean m_chkPending = true;
    
    /**
     * Widened by GetEventTimes across calls. RemoveFile hands both values to SetEventTimes.
     */
    public CADate m_minDate = null;
    public CADate m_maxDate = null;
    
    /* Check the status of MRImporter, it can handle temporary table load, file error and 
    *  importing, or finalizing.
    */
    public void ImportData(String sFileId) {

        log.trace("Importing...");
        
        // Configuration is re-read on every call, so changes to the bulk, error and pending flags
        // take effect on the next import.
        readDCConfig();
        
        CommonDB db = null;
        
        try {
            db = CommonDB.getDB();
            m_err = 0;
            String sql = "";
            Iterator itr = null;
            int mode = 0;
            
            // The same status column decides the mode in both schemas. With usm_mr_istatus only
            // the first distinct status returned is looked at.
            if (m_schema == 0) {
                sql = "select status from usm_mr_isystem where id=0";
            }
            else {
                sql = "select distinct status from usm_mr_istatus";
            }
            
            itr = db.executeQuery(sql);
            
            // Worked cases: status 1 gives mode 1 and runs ProcessTempData. Status 2, 5 or 6 gives
            // mode 2 and does nothing. Any other value, including -1 for a null column, stays at
            // mode 0 and runs ProcessFile. With no row at all, nothing runs and only the commit
            // below happens.
            if (itr.hasNext()) {
                int istatus = ((DBObject)itr.next()).getInteger("status", -1);
                
                switch (istatus) {
                case 1:
                    mode = 1; break;        //DcImporter BUSY PROCESSING FILE		(MR_BUSY, STARTED_FILE_IMPORT )
                case 2:
                case 5:
                case 6:
                    mode = 2; break;        //DcImporter BUSY PROCESSING TEMP_TABLE	(MR_BUSY, STARTED_TEMP_IMPORT)
                }
                log.debug("Mode=" + Integer.toString(mode));
                
                switch (mode) {
                case 0:     //DM_AVAILABLE
                    ProcessFile(db, sFileId);
                    break;
                case 1:     //DM_BUSY_PROCESSING_FILE   STARTED_FILE_IMPORT
                    ProcessTempData(db);
                    break;
                case 2:     //DM_BUSY_PROCESSING_TEMP_TABLE   STARTED_TEMP_IMPORT
                    break;
                }
            }
            // ProcessFile and ProcessTempData catch their own exceptions, so the catch below
            // mainly handles failures of the status query or this commit.
            db.commit();
            log.trace("Importing Finished!");
        }
        catch (Exception e) {
            if (db != null)
                db.rollback();
            log.error("DCIMP0004", e);
            return;
        }
        finally {
            // The connection is released even after a failure. ProcessTempData relies on this
            // because it never frees the db it is given.
            if (db != null)
                CommonDB.freeDB();
        }
    }

    /**
     * The file id must be numeric. A parse failure is caught below and recorded as error 6. Only
     * ImportData calls this method, and only when the system status is not a busy one.
     */
    public void ProcessFile(DBSource db, String sFileId) {
        log.error("DcImporter is processing file...ID = " + sFileId);
        
        impDataDef.Reset();
        // The update changes no data, but as an update it holds the row lock on the system row
        // until the transaction ends, so concurrent importers queue on it.
        String sql = "update usm_mr_isystem set id=id where id=0";
        try {
            int rc = db.executeUpdate(sql);
            Iterator itr = null;
            
            // The do/while(false) gives a block that break can leave early. This happens when
            // impDataDef.Load fails, which skips straight to the status update with rc still
            // holding the non-negative update count.
            do {
                int nFile = Integer.parseInt(sFileId);

                //load dm
                if (!impDataDef.Load(db, nFile)) {
                    break;
                }
                
                // The file's current status decides the action. Status 1 loads the data, 5 and 12
                // remove it, and 11 reimports it. Any other status does nothing here and later
                // ends as status 3.
                switch (impDataDef.m_nFStatus) {
                case 1:     //MR_FSTATUS_PROCESSING:
                    // With an import profile, the profile status is set first. A negative result
                    // skips the load, and the rc < 0 check further down turns that into error 4.
                    if (impDataDef.m_use_import) {
                        rc = impDataDef.SetProfileStatus(db, 0, 2);
                    }
                    if (rc >= 0) {
                        log.error("Start loading data for file=" + sFileId);
                        if (m_loader.LoadData(impDataDef, db) < 0) {
                            log.error("Error in loading data!");
                        }
                    }
                    break;
                case 5:     //MR_FSTATUS_REMOVING:
                case 12:     //MR_FSTATUS_ARCHIVING:
                    log.error("Start remove or archive for file=" + sFileId);
                    RemoveFile(db);
                    break;
                case 11:     //MR_FSTATUS_REIMPORTING:
                    log.error("Start reimporting for file=" + sFileId);
                    // Only with an import profile are the previous imported rows and references
                    // removed. The break leaves the switch, so the error-count check below runs
                    // only for files without a profile.
                    if (impDataDef.m_use_import) {
                        rc = impDataDef.SetProfileStatus(db, 0, 2);
                        if (rc >= 0) {
                            // remove the previous import operation and related referenced

                            RemoveFile(db);
                        }
                        break;
                    }
                    
                    //if there is no import profile currently, check whether there is remaining
                    //error from previous table it should not be error once it is started to be
                    //processed.
                    sql = "select count(*) as err_count from usm_mr_ierror where type=" + Integer.toString(0) + " and ref_id=" + Integer.toString(impDataDef.m_nFile);
                    itr = db.executeQuery(sql);
                    int errcount = 0;
                    if (itr.hasNext()) {
                        errcount = ((DBObject)itr.next()).getInteger("err_count", 0);
                    }
                    // A leftover file error (type 0) for this file marks the reimport as failed on
                    // loading, so the status switch below is skipped.
                    if (errcount > 0) {
                        SetError(4);    //MR_FAILED_ON_LOADING);
                    }
                    
                    break;
                }
            } while (false);
        
            //set new status for processed file
            int newStatus = 3;   //MR_FSTATUS_DONE;
            if (rc < 0) {
                SetError(4);    //MR_FAILED_ON_LOADING);
            }
            
            // Status mapping when there is no error and no kill. 1 or 11 becomes 4 when an import
            // profile exists and 10 otherwise, 5 becomes 7, and 12 becomes 14. On an error,
            // SetError(6) only records 6 if no real error is set yet, and the file gets 3.
            if (!m_killed && m_err == 0) {
                switch (impDataDef.m_nFStatus) {
                case 1:     //MR_FSTATUS_PROCESSING:
                case 11:     //MR_FSTATUS_REIMPORTING:
                    newStatus = (impDataDef.m_use_import ? 4 : 10);   //MR_FSTATUS_WAITING_IMPORTING : MR_FSTATUS_WAITING_AGGREGATING);
                    break;
                case 5:     //MR_FSTATUS_REMOVING:
                    newStatus = 7;   //MR_FSTATUS_REMOVED;
                    break;
                case 12:     //MR_FSTATUS_ARCHIVING:
                    newStatus = 14;   //MR_FSTATUS_ARCHIVED;
                    break;
                }
            }
            else if (!m_killed) {
                SetError(6);    //MR_FAILED);
            }
            
            // Reset clears the definition after the status write, so the next file starts from
            // empty state.
            rc = impDataDef.SetFileStatus(db, newStatus);
            
            impDataDef.Reset();
            m_loader = null;
        }
        catch (Exception ex) {
            // Reset is not reached on this path, so impDataDef keeps this file's values until the
            // next call resets them at the top.
            SetError(6);    //MR_FAILED);     //if error, reset is not called.
            log.error(ex.getMessage(), ex);
            return;
        }
    }
    
    
    /* Check the status of importing event imported through Model Refactor schema
     *  @parameter db Database connector
     */
    public void ProcessTempData(DBSource db) {

        // Same no-op update as in ProcessFile: it holds the system row lock while the profile list
        // is read, and the commit after the list query releases it.
        StringBuffer sql = new StringBuffer("update usm_mr_isystem set id=id where id=0");
        String dberr = "";
        
        try {
            int rc = db.executeUpdate(sql.toString());
						        
            Iterator itr = null;
            
            log.info("Getting all profiles to process...");
            
            impDataDef.Reset();

            //get next profile to be processed
            //for importing event data, check whether there is remaining
            //import data which previous order not finished yet               
            sql = new StringBuffer("select i.priority, i.table_id from usm_mr_import i, usm_mr_itable t ");
            sql = sql.append("where i.status = ").append(Integer.toString(0));
            sql = sql.append(" and i.import_type = ").append(Integer.toString(0));
            sql = sql.append(" and t.id = i.table_id");
            sql = sql.append(" and t.status = ").append(Integer.toString(2));
            sql = sql.append(" and t.file_type != ").append(Integer.toString(2));
            sql = sql.append(" and table_id not in ");
            sql = sql.append("(select distinct i2.table_id from usm_mr_import i2 ");
            sql = sql.append("where i2.import_type = ").append(Integer.toString(0));
            sql = sql.append(" and i2.status = ").append(Integer.toString(3)).append(")");
            sql = sql.append(" group by priority, table_id");        
            
            itr = db.executeQuery(sql.toString());
            LinkedList profileIDs = new LinkedList();
            
            while (itr.hasNext()) {
                int pid = ((DBObject)itr.next()).getInteger("table_id", -1);
                // Ids that are null (read as -1) or 0 are dropped, so only positive table ids are
                // processed.
                if (pid > 0)
                	profileIDs.addLast(pid);
            }
            
            db.commit();
            
            if (profileIDs.size() < 1) {
            	log.error("no new profile set to be processed!");
            }
            
	        //process import profiles one by one
	        for (int idx = 0; idx < profileIDs.size(); idx++) { 	
                impDataDef.m_nTable = (Integer)profileIDs.get(idx);
                // A negative result stops the whole method at once. The remaining profiles and
                // ProcessFinalize are skipped, and the caller then commits.
                rc = impDataDef.SetProfileStatus(db, 1, 0);
                
            if (rc < 0) {
            	return;
            }
            log.error("Start processing profile = " + impDataDef.m_nTable);
            
            //First delete error history
            sql = new StringBuffer("delete from usm_mr_ierror where type = ");
            sql = sql.append(Integer.toString(1)).append(" and ref_id in ");
            sql = sql.append("(select distinct id from usm_mr_import where table_id = ");
            sql = sql.append(Integer.toString(impDataDef.m_nTable)).append(")");
            rc = db.executeUpdate(sql.toString());
            db.commit();
            
            //Mediation profile
            sql = new StringBuffer("select domain, user_id, name, table_name from usm_mr_itable where id = ");
            sql = sql.append(Integer.toString(impDataDef.m_nTable));
                        
            itr = db.executeQuery(sql.toString());
            if (itr.hasNext()) {
                DBObject dobj = (DBObject)itr.next();
                
                impDataDef.m_cDomain = dobj.getString("domain", "");
                impDataDef.m_cUser = dobj.getString("user_id", "");
                impDataDef.m_cProfName = dobj.getString("name", "");
                impDataDef.m_cTable = dobj.getString("table_name", "");
            }
            
            db.commit();
            // in_bulk tells whether the profile's source table has a bulk id column. It decides
            // whether the last sub-statement is filtered by bulk and whether it runs for every
            // bulk.
            boolean in_bulk = DataDef.HasBulkIDField(db, impDataDef.m_cTable);
            
            LinkedList tablist = new LinkedList();
            LinkedList sqllist = new LinkedList();
            LinkedList implist = new LinkedList();
            LinkedList filelist = new LinkedList();     //list of file will be imported
            
            //get import table names and sql string
            sql = new StringBuffer("select id, table_name, build_expr from usm_mr_import ");
            sql = sql.append("where table_id = ").append(Integer.toString(impDataDef.m_nTable));
            sql = sql.append(" and status = ").append(Integer.toString(1));
            sql = sql.append(" and import_type = ").append(Integer.toString(0));
            sql = sql.append(" order by id");
            itr = db.executeQuery(sql.toString());
            
            while (itr.hasNext()) {
                DBObject obj = (DBObject)itr.next();
                String cTable = obj.getString("table_name", "");
                String cExpr = obj.getString("build_expr", "");
                int id = obj.getInteger("id", -1);
                
                if (cTable.length() > 0 && cExpr.length() > 0) {
                    implist.addLast(Integer.toString(id));
                    tablist.addLast(cTable);
                    sqllist.addLast(cExpr);
                }
            }
            db.commit();
            
            //get all file queue
            sql = new StringBuffer("select id from usm_mr_ifile where table_id = ");
            sql = sql.append(Integer.toString(impDataDef.m_nTable));
            sql = sql.append(" and status in (");
            sql = sql.append(Integer.toString(4)).append(", ").append(Integer.toString(9));
            
            if (m_aggErrFile)
                sql = sql.append(", ").append(Integer.toString(3));
            else {
                StringBuffer errChkSql = new StringBuffer("select status from usm_mr_ifile where table_id = ");
                errChkSql = errChkSql.append(Integer.toString(impDataDef.m_nTable));
                errChkSql = errChkSql.append(" and status = ");
                errChkSql = errChkSql.append(Integer.toString(3)); //DM_FSTATUS_DONE_WITH_ERROR
                itr = db.executeQuery(errChkSql.toString());
                // Without m_aggErrFile, any file in status 3 blocks the profile. Its status is set
                // with arguments (0, 1), rc becomes -3, and break leaves the profile loop. Later
                // profiles are skipped, but clear and ProcessFinalize still run.
                if (itr.hasNext()) {
                    log.error("File Import Error in the Profile: " + impDataDef.m_cProfName);    
                    rc = impDataDef.SetProfileStatus(db, 0, 1);
                    rc = -3;  // MR_ERROR;
                    dberr = "File Import Error in the Profile: " + impDataDef.m_cProfName;
                    break;
                }   
                itr = null;
            }
            
            sql = sql.append(")");
            itr = db.executeQuery(sql.toString());
            
            // When files are queued, sql is rebuilt to fetch each file's loading bulk ids (type
            // 2), and filelist keeps the file ids in query order. Example: files 31 and 32 produce
            // "file_id in (31, 32)".
            if (itr.hasNext()) {
                //data is loaded, use bulk id, filelist, bulklist
                sql = new StringBuffer("select distinct file_id, ebulk_id from usm_mr_iref ");
                sql = sql.append("where type = ").append(Integer.toString(2));     //type is for loading
                sql = sql.append(" and file_id in (");
                
                while (itr.hasNext()) {
                    int fid = ((DBObject)itr.next()).getInteger("id", -1);
                    if (filelist.size() > 0) sql = sql.append(", ");
                    sql = sql.append(Integer.toString(fid));
                    filelist.addLast(fid);
                }
                sql = sql.append(")");
            }
            
            // With no queued files, sql still holds the file query. It is run again below, but the
            // mapping loop does nothing because filelistSize is 0.
            int filelistSize = filelist.size();
            if (filelistSize < 1) {
            	log.error("Profile " + impDataDef.m_nTable + ": " + impDataDef.m_cProfName + " doesn't have new data set to import...");
            }
            LinkedList bulklist = new LinkedList();        

            for (int i = 0;i < filelistSize; i++) {
                bulklist.add(i,new LinkedList());
            }
            
            itr = db.executeQuery(sql.toString());
            
            // Puts each bulk id into the list at its file's index. Example: filelist [31, 32] and
            // rows (31,5), (31,6), (32,7) give bulklist [[5,6],[7]]. Rows for files not in
            // filelist are ignored.
            while (filelistSize > 0 && itr.hasNext()) {
                DBObject dobj = (DBObject)itr.next();
                int fileid = dobj.getInteger("file_id", -1);
                int bulkid = dobj.getInteger("ebulk_id", -1);
                
                for (int fi = 0; fi < filelistSize; fi++) {
                    if (fileid == (Integer)filelist.get(fi)) {
                        ((LinkedList)bulklist.get(fi)).addLast(bulkid);
                        break;
                    }
                }
            }
            
            // Without a bulk id column, a file with no loading reference gets the single bulk id
            // 0, so its imports still run once. With the column, such a file runs no imports but
            // is still marked status 10 below.
            if (!in_bulk) {
                for (int fi = 0; fi < filelistSize; fi++) {
                    if (((LinkedList)bulklist.get(fi)).size() == 0)
                        ((LinkedList)bulklist.get(fi)).addLast(0);
                }
            }
            
            db.commit();
            CADate minDate = null;
            CADate maxDate = null;
            String cBulkID = "";
            // firstTime stays true only through the first bulk processed. Statements not tied to a
            // bulk run only then, because repeating them for every bulk would apply them again.
            boolean firstTime = true;
            
            //insert into expr_table select field_name from source_table
            for (int fi = 0; fi < filelistSize; fi++) {
                impDataDef.m_nFile = (Integer)filelist.get(fi);
                Iterator bi = ((LinkedList)bulklist.get(fi)).iterator();
                
                while (bi.hasNext()) {

                    cBulkID = Integer.toString(((Integer)bi.next()).intValue());
                    log.error("Import File:" + Integer.toString(impDataDef.m_nFile) + " Bulk:" + cBulkID);
                    int ii = 0, ti = 0, si = 0;
                    boolean out_bulk = false;
                    
                    // ii, ti and si are advanced together, so each pass uses the matching entries
                    // of the three parallel lists.
                    while (ti < tablist.size()) {
                        String eventTable = (String)tablist.get(ti);
                        
                        out_bulk = false;

                        // Only event tables whose name starts with usm_mr_ievent get bulk-tagged
                        // output, the bulk reference row, and bulk deletion on rollback.
                        if (eventTable.startsWith("usm_mr_ievent"))
                        	out_bulk = true;
	
                        SQLParser p = new SQLParser();
                        
                        String impSql = (String)sqllist.get(si);
                        String sImpID = (String)implist.get(ii);
                        eventTable = (String)tablist.get(ti);
                        
                        if (impSql.length() > 0) {
                            log.error("Starting to import into " + eventTable + ", ImportID:" + sImpID);
                            
                            // parseSubSqls splits the expression into p.m_sqls and returns how
                            // many parts there are. Only the last part is rewritten by BuildSQL;
                            // the earlier parts run unchanged.
                            int splitSize = p.parseSubSqls((String)sqllist.get(si));
                            
                            for (int k = 0; rc >= 0 && k < splitSize; k++){
                                
                                boolean in_tmp = in_bulk;
                                boolean out_tmp = out_bulk;
                                
                                if (k == splitSize - 1) {
                                    //build "groupby" sql and add "bulk_id"
                                    try {
                                        // Worked example with bulk 7 and source alias l: "insert
                                        // into x select a from src l where k=1" becomes "insert
                                        // into <eventTable> select 7, a from src l where l.bulk_id
                                        // = 7 and k=1".
                                        sql = new StringBuffer(BuildSQL((String)p.m_sqls.get(k), impDataDef.m_cTable, eventTable, in_tmp, out_tmp, cBulkID));
                                    }
                                    catch (Exception ps) {
                                        log.error("Error in parsing sql...");
                                        rc = -3;//MR_ERROR;
                                        dberr = "Aggregation Logic SQL Parsing Error for the Profile : " + impDataDef.m_cProfName;
                                        break;
                                    }
                                }
                                else {
                                    //execute prior sub sql
                                    sql = new StringBuffer((String) p.m_sqls.get(k));
                                    // Earlier parts count as non-bulk. They run only on the first
                                    // bulk and never trigger the reference step below.
                                    in_tmp = false;
                                    out_tmp = false;
                                }
                                
                                //execute import statement
                                if (m_killed) {
                                    rc = -6;   //MR_FAILED;
                                }
                                else {
                                    try {
                                        // The last statement runs for every bulk when the source
                                        // has bulk ids. Otherwise it runs only during the first
                                        // bulk.
                                        if (firstTime || in_tmp) {
                                            rc = db.executeUpdate(sql.toString());
                                        }
                                    }
                                    catch (Exception ex) {
                                        //data base error
                                        log.error("DB Error...rc=" + rc + " " + ex.getMessage());
                                        rc = -6;    //MR_FAILED_ON_IMPORTING;
                                        dberr = ex.getMessage();
                                    }
                                }
                                
                                //the last statement, always use bulk id
                                if (in_tmp && out_tmp && rc >= 0) {
                                    //get the min and max date, then save this reference, bulk id

                                    sql = new StringBuffer("select min(time_stamp) as min_time, max(time_stamp) as max_time from ");
                                    sql.append(eventTable);
                                    sql.append(" where bulk_id = ").append(cBulkID);
                                    itr = db.executeQuery(sql.toString());
                                    
                                    if (itr.hasNext()) {
                                        DBObject obj = (DBObject)itr.next();
                                        // Each successful bulk overwrites these values, so
                                        // SetEventTimes receives the range of the last bulk
                                        // recorded, not a merge of all of them.
                                        minDate = obj.getDate("min_time");
                                        maxDate = obj.getDate("max_time");
                                    }
                                    db.commit();
                                    
                                    //save a reference to usm_mr_iref, type = 0 = DM_REF_TYPE_IMPORT
                                    sql = new StringBuffer("insert into usm_mr_iref (file_id, type, import_id, ");
                                    sql.append("ebulk_id, event_table");
                                    sql.append(") values (");
                                    sql.append(Integer.toString(impDataDef.m_nFile)).append(", ");
                                    sql.append(Integer.toString(0)).append(", "); //MR_REF_TYPE_IMPORT
                                    sql.append(sImpID).append(", ");
                                    sql.append(cBulkID).append(", '");
                                    sql.append(eventTable).append("')");
                                    
                                    rc = db.executeUpdate(sql.toString());
                                    db.commit();
                                }
                                else if (rc >= 0) {
                                    db.commit();
                                }
                            }
                            
                            //rc != 0, rollback the imported data
                            if (rc < 0) {
                                try {
                                    if (db != null)
                                        db.rollback();
                                    else
                                        db = CommonDB.getDB();
                                    
                                    Iterator rollbackBI = ((LinkedList)bulklist.get(fi)).iterator();
                                    
                                    if (out_bulk) {
                                        while (rollbackBI.hasNext()) {
                                        	cBulkID = Integer.toString(((Integer)rollbackBI.next()).intValue());
                                        	for (int t=0; t<tablist.size(); t++) {
                                        		String RollBackEventTable = (String)tablist.get(t);
                            	                String deleteSql = "delete from " + RollBackEventTable + " where bulk_id = " + cBulkID;
                            	                rc = db.executeUpdate(deleteSql);
                                        	}
                                        }                               
                                        db.commit();
                                    }
                                    sql = new StringBuffer("delete from usm_mr_iref ");
                                    sql.append("where file_id=").append(Integer.toString(impDataDef.m_nFile));
                                    sql.append(" and type=").append(Integer.toString(0));	//MR_REF_TYPE_IMPORT
    
                                    rc = db.executeUpdate(sql.toString());
                                    
                                    //register error history entry
                                    sql = new StringBuffer("insert into usm_mr_ierror ");
                                    sql = sql.append("(type, ref_id, status, err_code, err_text)");
                                    sql = sql.append(" values (");
                                    sql = sql.append(Integer.toString(1)).append(", ");
                                    sql = sql.append(sImpID).append(", ");
                                    sql = sql.append(Integer.toString(2)).append(", ");	//MR_ERROR_STATUS_FILE_ERROR
                                    sql = sql.append(Integer.toString(4));        //MR_FAILED_ON_IMPORTING);
                                    // buildSQLString receives the statement so far, a separator
                                    // and dberr, and its result is closed with the parenthesis
                                    // that follows.
                                    sql = new StringBuffer(SQLParser.buildSQLString(sql.toString(), ", ", dberr));
                                    sql = sql.append(")");            
                                    rc = db.executeUpdate(sql.toString());
                                    
                                    //If error occures, set status to "Error"
                                    sql = new StringBuffer("update usm_mr_import set status=");
                                    sql = sql.append(Integer.toString(3));    //MIR_IMPORT_STATUS_ERROR
                                    sql = sql.append(", status_date = '").append(DateTime.getTodayAsGMT().toString());
                                    sql = sql.append("' where id = ").append(sImpID);
			            rc = db.executeUpdate(sql.toString());
                                    db.commit();
                                    
                                    // The event carries dberr as its error text, so dberr is
                                    // cleared only after the event has been posted.
                                    ErrorPostEvent(dberr);
                                    dberr = "";
                                    rc = -6;    //MR_FAILED_ON_IMPORTING;
                                    break;
                                }
                                catch (Exception ex) {
                                    if (db != null)
                                        db.rollback();
                                    log.error("Error in handling importing error..." + ex.getMessage());  		
                                    dberr = "";
                                    rc = -6;    //MR_FAILED_ON_IMPORTING;
                                    break;
                                }
                            }
                        }
                        ii++; ti++; si++;
                    }
                    firstTime = false;      //correct first time detection

                    // A failed bulk stops the rest of this file's bulks. The file loop below then
                    // rolls back and stops the remaining files.
                    if (rc < 0) {
                        break;
                    }
                }
                        
                //update file status
                if (rc >= 0)
                    rc = impDataDef.SetFileStatus(db, 10);   //DM_FSTATUS_DONE_IMPORTING);
                
                //commit or rollback
                if (rc >= 0)
                    continue;
                else {
                    if (db != null)
                        db.rollback();
                    break;
                }
            }

            //set event min and max date vs profile min and max date
            int newStatus;
            // On success the profile gets status 2 and the system min/max dates are widened. On
            // failure it returns to 0. The second argument 1 is passed in both cases.
            if (rc >= 0) {
            	newStatus = 2;      //set DM_DATA_WAITING
                SetEventTimes(db, minDate, maxDate);        
            }
            else {
            	newStatus = 0;
            }
            rc = impDataDef.SetProfileStatus(db, newStatus, 1);
            }		
            profileIDs.clear();
            // Runs once after all profiles, or after the error-file break, to derive the overall
            // system status.
            ProcessFinalize(db);
        }
        catch (Exception ex) {
            // Any unexpected exception rolls back uncommitted work. It then marks a busy system
            // row (status 1) as status 4 through a fresh connection, so the system does not stay
            // busy.
            log.error(ex.getMessage(), ex);
            
            //Rollback uncommitted action
            if (db != null)
                db.rollback();
            
            //set status as DM_DATA_UNCONTROLLED_ERROR
            try {
                DBSource db1 = CommonDB.getDB();
                StringBuffer ssql = new StringBuffer("update usm_mr_isystem set status=4 where status=1");
                int rc = db1.executeUpdate(ssql.toString());
                db1.commit();
            }
            catch (Exception e) {
                log.error("Error in updating the Status");
            }
        }

    }

    
    /* Check the status of importing event imported through Assure schema
    *  @parameter profileID Profile to be loaded
    *  @parameter startDate Start of the event time range
    *  @parameter endDate End of the event time range
    */
    public void ProcessTempDataToAssure(int profileID, CADate startDate, CADate endDate) {
        
        log.trace("Loading Assure Event...");
        
        String dberr = "";
        
        readDCConfig();
        
        StringBuffer sql = new StringBuffer("update usm_mr_isystem set id=id where id=0");
        CommonDB db = null;
        
        try {
            db = CommonDB.getDB();
            int rc = db.executeUpdate(sql.toString());
            db.commit();
            Iterator itr = null;
            
            impDataDef.m_nTable = profileID;
            // A negative result returns at once; the finally block still frees the connection.
            rc = impDataDef.SetProfileStatusToProcessing(db, 1);
                                
            if (rc < 0) {
            	return;
            }
            //First delete error history
            sql = new StringBuffer("delete from usm_mr_ierror where type = ");
            sql = sql.append(Integer.toString(1)).append(" and ref_id in ");
            sql = sql.append("(select distinct id from usm_mr_import where table_id = ");
            sql = sql.append(Integer.toString(impDataDef.m_nTable)).append(")");
            rc = db.executeUpdate(sql.toString());
            
            //Mediation profile
            sql = new StringBuffer("select domain, user_id, name, table_name from usm_mr_itable where id = ");
            sql = sql.append(Integer.toString(impDataDef.m_nTable));
            
            itr = db.executeQuery(sql.toString());
            if (itr.hasNext()) {
                DBObject dobj = (DBObject)itr.next();
                
                impDataDef.m_cDomain = dobj.getString("domain", "");
                impDataDef.m_cUser = dobj.getString("user_id", "");
                impDataDef.m_cProfName = dobj.getString("name", "");
                impDataDef.m_cTable = dobj.getString("table_name", "");
            }
            
            db.commit();
            boolean in_bulk = DataDef.HasBulkIDField(db, impDataDef.m_cTable);
            
	    LinkedList tablist = new LinkedList();
	    LinkedList sqllist = new LinkedList();
	    LinkedList implist = new LinkedList();
	    LinkedList filelist = new LinkedList();	//list of file will be imported
	
            //get import table names and sql string
            sql = new StringBuffer("select id, table_name, build_expr from usm_mr_import ");
            sql = sql.append("where table_id = ").append(Integer.toString(impDataDef.m_nTable));
            sql = sql.append(" and import_type = ").append(Integer.toString(0));
            sql = sql.append(" order by id");
            itr = db.executeQuery(sql.toString());
            
            while (itr.hasNext()) {
                DBObject obj = (DBObject)itr.next();
                String cTable = obj.getString("table_name", "");
                String cExpr = obj.getString("build_expr", "");
                int id = obj.getInteger("id", -1);
                
                if (cTable.length() > 0 && cExpr.length() > 0) {
                    implist.addLast(Integer.toString(id));
                    tablist.addLast(cTable);
                    sqllist.addLast(cExpr);
                }
            }
            db.commit();
            
            //get all file queue
            sql = new StringBuffer("select id from usm_mr_ifile where table_id = ");
            sql = sql.append(Integer.toString(impDataDef.m_nTable));
            sql = sql.append(" and status in (");
            // Here status 3 files are only added by m_aggErrFile; no check blocks the profile on
            // file errors.
            sql = sql.append(Integer.toString(4)).append(", ").append(Integer.toString(9));
            
            if (m_aggErrFile)
                sql = sql.append(", ").append(Integer.toString(3));
            sql = sql.append(")");
            itr = db.executeQuery(sql.toString());
            
            if (itr.hasNext()) {
                //data is loaded, use bulk id, filelist, bulklist
                sql = new StringBuffer("select distinct file_id, ebulk_id from usm_mr_iref ");
                sql = sql.append("where type = ").append(Integer.toString(2));     //type is for loading
                sql = sql.append(" and file_id in (");
                
                while (itr.hasNext()) {
                    int fid = ((DBObject)itr.next()).getInteger("id", -1);
                    if (filelist.size() > 0) sql = sql.append(", ");
                    sql = sql.append(Integer.toString(fid));
                    filelist.addLast(fid);
                }
                sql = sql.append(")");
            }
            
            int filelistSize = filelist.size();
            LinkedList bulklist = new LinkedList();        

            for (int i = 0;i < filelistSize; i++) {
                bulklist.add(i,new LinkedList());
            }
            
            itr = db.executeQuery(sql.toString());
            
            while (filelistSize > 0 && itr.hasNext()) {
                DBObject dobj = (DBObject)itr.next();
                int fileid = dobj.getInteger("file_id", -1);
                int bulkid = dobj.getInteger("ebulk_id", -1);
                
                for (int fi = 0; fi < filelistSize; fi++) {
                    if (fileid == (Integer)filelist.get(fi)) {
                        ((LinkedList)bulklist.get(fi)).addLast(bulkid);
                        break;
                    }
                }
            }
            
            if (!in_bulk) {
                for (int fi = 0; fi < filelistSize; fi++) {
                    if (((LinkedList)bulklist.get(fi)).size() == 0)
                        ((LinkedList)bulklist.get(fi)).addLast(0);
                }
            }
            
            db.commit();
            CADate minDate = null;
            CADate maxDate = null;
            String cBulkID = "";
            SQLParser p = new SQLParser();
            boolean firstTime = true;
            
            //insert into expr_table select field_name from source_table
            for (int fi = 0; fi < filelistSize; fi++) {
                impDataDef.m_nFile = (Integer)filelist.get(fi);
                Iterator bi = ((LinkedList)bulklist.get(fi)).iterator();
                
                while (bi.hasNext()) {
                	
                	cBulkID = Integer.toString(((Integer)bi.next()).intValue());
                	log.error("Import File:" + Integer.toString(impDataDef.m_nFile) + ", " + cBulkID);
                	int ii = 0, ti = 0, si = 0;
                    boolean out_bulk = false;
                    
                    // out_bulk is decided once from the first import table's name and applies to
                    // every table in the loop below.
                    String eventTable = (String)tablist.get(ti);
                	if (eventTable.startsWith("usm_dm_event_data"))
                    	out_bulk = true;    

                	while (ti < tablist.size()) {
                		
                		String impSql = (String)sqllist.get(si);
                		String sImpID = (String)implist.get(ii);
                		eventTable = (String)tablist.get(ti);
                		
                		if (impSql.length() > 0) {
                			
                			log.error("Run Import" + ":" + sImpID + " FROM:" + startDate.toString());
                			CADate insert_time = new CADate(CADate.GMT);
                			//insert time in seconds, shifted by EVENT_INSERT_DELAY
                			long time_in_sec = (insert_time.getTimeInMillis() / 1000) + EVENT_INSERT_DELAY;
                			String str_time_in_sec = Long.toString(time_in_sec);
                			
                			int splitSize = p.parseSubSqls((String)sqllist.get(si));
		    	
                			// A running load row (status 1) with the time range and file is
                			// inserted before each sub-statement. A failed insert rolls back, and
                			// the negative rc ends the loop at the next check.
                			for (int k = 0; rc >= 0 && k < splitSize; k++){
			    
                				//record the load run and its time range in usm_mr_ievent_load
                				sql = new StringBuffer("insert into usm_mr_ievent_load (import_id, insert_time, load_status, ");
                				sql = sql.append("load_from, load_to, file_id");
                				sql = sql.append(") values (");
                				sql = sql.append(sImpID).append(", ");
                				sql = sql.append(str_time_in_sec).append(", ");
                				sql = sql.append(Integer.toString(1)).append(", '"); //MR_LOAD_RUNNING
                				sql = sql.append(startDate.toGMTString("MM/dd/yyyy HH:mm:ss")).append("', '");
                				sql = sql.append(endDate.toGMTString("MM/dd/yyyy HH:mm:ss")).append("',");
                				sql = sql.append(Integer.toString(impDataDef.m_nFile)).append(")");
                				
                				rc = db.executeUpdate(sql.toString());
                				if (rc >= 0) 
                					db.commit();
                				else {
                					db.rollback();
                					log.error("Error Occured while loading the event.");
                				}
			    
                				boolean in_tmp = in_bulk;
                				boolean out_tmp = out_bulk;
			    
                				if (k == splitSize - 1) {
			            		
                					// build sql and add "insert_time and file_id"
                					try {
                						// BuildAssureSQL turns the last part into a single insert
                						// with one select per linked event instance, filtered by
                						// time range, bulk, schema component and target host.
                						sql = new StringBuffer(BuildAssureSQL((String)p.m_sqls.get(k), impDataDef.m_cTable, eventTable, in_tmp, out_tmp, cBulkID, sImpID, str_time_in_sec, startDate, endDate));
                					}
                					catch (Exception ps) {
                						log.error("Error in parsing sql...");
                						rc = -3;    //MR_ERROR;
                						dberr = "Event Loading Sql Statement Parsing Error for Profile : " + impDataDef.m_cProfName;
                						break;
			            		    }
                				}
                				else {
			            		//execute prior sub sql
                					sql = new StringBuffer((String) p.m_sqls.get(k));
                					in_tmp = false;
                					out_tmp = false;
                				}

		    				//execute import statement
                				if (m_killed) {
                					rc = -6;   //MR_FAILED;
                				}
                				else {
                					try {
			            				if (firstTime || in_tmp) {
                							rc = db.executeUpdate(sql.toString());    		
			            				}
                					}
                					catch (Exception ex) {
			            				//data base error
                						log.error("DB Error...rc=" + rc + " " + ex.getMessage());
			            				rc = -6;    //MR_FAILED_ON_IMPORTING;
			            				dberr = ex.getMessage();
                					}
                				}
		            	
                				//the last statement, always use bulk id
                				if (in_tmp && out_tmp && rc >= 0) {
                					//get the min and max date, then save this reference, bulk id

                					sql = new StringBuffer("select min(time_stamp) as min_time, max(time_stamp) as max_time from ");
		                					sql = sql.append(eventTable);
                					sql = sql.append(" where insert_time = ").append(time_in_sec);
                					itr = db.executeQuery(sql.toString());
                					
                					if (itr.hasNext()) {
		            						DBObject obj = (DBObject)itr.next();
		            						minDate = obj.getDate("min_time");
		            						maxDate = obj.getDate("max_time");
		            					}
                					db.commit();
                					
                					//save a reference to usm_mr_iref, type = 0 = DM_REF_TYPE_IMPORT
                					sql = new StringBuffer("insert into usm_mr_iref (file_id, type, import_id, ");
                					sql = sql.append("ebulk_id, event_table");
                					sql = sql.append(") values (");
                					sql = sql.append(Integer.toString(impDataDef.m_nFile)).append(", ");
                					sql = sql.append(Integer.toString(0)).append(", "); //MR_REF_TYPE_IMPORT
                					sql = sql.append(sImpID).append(", ");
                					sql = sql.append(str_time_in_sec).append(", '");
                					sql = sql.append(eventTable).append("')");
                					
                					rc = db.executeUpdate(sql.toString());
                					
                					sql = new StringBuffer("update usm_mr_ievent_load set load_status = ");
                					sql = sql.append(Integer.toString(0));  //MR_LOAD_SUCCESS_LOAD;
                					sql = sql.append(" where import_id = ").append(sImpID);
                					sql = sql.append(" and insert_time = ").append(str_time_in_sec);
                					sql = sql.append(" and file_id = ").append(Integer.toString(impDataDef.m_nFile));
		                            
                			        rc = db.executeUpdate(sql.toString());
                				}
                				else if (rc >= 0) {
                					db.commit();
                				}
                			}

		            	//rc != 0, rollback the imported data
                			if (rc < 0) {
                				try {
                					if (db != null)
                						db.rollback();
                					else
                						db = CommonDB.getDB();
				
                					// On failure with out_bulk, every insert time referenced for
                					// this file is undone in every import table and its load rows
                					// are marked -1. With no reference, only the current run's
                					// load rows are marked -1.
                					if (out_bulk) {
                						sql = new StringBuffer("select ebulk_id from usm_mr_iref ");
                						sql.append("where file_id=").append(impDataDef.m_nFile + "");
                						sql.append(" and type=").append(0 + "");	//MR_REF_TYPE_IMPORT
                						Iterator itr_rb = db.executeQuery(sql.toString());
                						if (itr_rb.hasNext())
                						{
		                                	 while (itr_rb.hasNext()) {
		                                		 int ins_time = ((DBObject)itr_rb.next()).getInteger("ebulk_id", -1);		// insert_time
		            	                 			for (int t=0; t<tablist.size(); t++) {
		                                        		String RollBackEventTable = (String)tablist.get(t);
		                                        		String deleteSql = "delete from " + RollBackEventTable + " where insert_time = " + ins_time;
		                                        		rc = db.executeUpdate(deleteSql);
			                                            String deleteSql2 = "update usm_mr_ievent_load set load_status = " + -1 +
                                                                                    			" where insert_time = " + ins_time +
                                                                                    			" and file_id = " + impDataDef.m_nFile;
			                                            rc = db.executeUpdate(deleteSql2);
		            	                 			}
		                                    	}
		                                	
		                            	}
		                                else {
		                                	String deleteSql2 = "update usm_mr_ievent_load set load_status = " + -1 +
                                                                    			" where insert_time = " + str_time_in_sec +
                                                                    			" and file_id = " + impDataDef.m_nFile;
		                                	rc = db.executeUpdate(deleteSql2);
		                                }
                						sql = new StringBuffer("delete from usm_mr_iref ");
                						sql.append("where file_id=").append(impDataDef.m_nFile+"");
                						sql.append(" and type=").append(0 + "");
                						db.executeUpdate(sql.toString());
                						db.commit();
                					}
                					//register error history entry
                					sql = new StringBuffer("insert into usm_mr_ierror ");
                					sql.append("(type, ref_id, status, err_code, err_text)");
                					sql.append(" values (");
                					sql.append("1").append(", ");
                					sql.append(sImpID).append(", ");
                					sql.append("2").append(", ");	//MR_ERROR_STATUS_FILE_ERROR
                					sql.append("4");        //MR_FAILED_ON_IMPORTING);
                					sql = new StringBuffer(SQLParser.buildSQLString(sql.toString(), ", ", dberr));
                					sql.append(")");            
                					db.executeUpdate(sql.toString());
	                            
                					//If error occures, set status to "Error"
                					sql = new StringBuffer("update usm_mr_import set status=");
                					sql.append(Integer.toString(3));    //MIR_IMPORT_STATUS_ERROR
                					sql.append(", status_date = '").append(DateTime.getTodayAsGMT().toString());
                					sql.append("' where id = ").append(sImpID);
                					db.executeUpdate(sql.toString());
                					db.commit();
                					dberr = "";
                					rc = -6;    //MR_FAILED_ON_IMPORTING;
                					break;
                				}
                				catch (Exception ex) {
                					if (db != null)
                						db.rollback();
                					log.error("Error in handling importing error..." + ex.getMessage());
                					dberr = "";
                					rc = -6;    //MR_FAILED_ON_IMPORTING;
                					break;
                				}
                			}

                		}
                		ii++; ti++; si++;
                	}
                        firstTime = false;      //correct first time detection
                        
                        if (rc < 0) {
                        	break;
                        }
                }
                
                //update file status
                if (rc >= 0)
                    rc = impDataDef.SetFileStatus(db, 10);   //DM_FSTATUS_DONE_IMPORTING);
                
                //commit or rollback
                if (rc >= 0)
                    continue;
                else {
                    if (db != null)
                        db.rollback();
                    break;
                }
            }

            //set event min and max date vs profile min and max date
            int newStatus;
            if (rc >= 0) {
            	newStatus = 2;      //set DM_DATA_WAITING
                // Same profile status outcome as in ProcessTempData: 2 with widened dates on
                // success, 0 on failure.
                SetEventTimes(db, minDate, maxDate);        
            }
            else {
            	newStatus = 0;
            }
            rc = impDataDef.SetProfileStatus(db, newStatus, 1);
        }
        catch (Exception ex) {
            // Only logs and rolls back; the profile status is not reset on this path.
            log.error("ProcessTempDataToAssure:" + ex.getMessage());
            
            //Rollback uncommitted action
            if (db != null)
                db.rollback();
            
        }
        finally {
        	if (db != null)
                CommonDB.freeDB();
            log.error("Loading Assure Event Done.");
        }
    }  // end of ProcessTempDataToAssure()

    
    /**
     * Applies the bulk rewrite to each union part. When neither bulk flag is set, the SQL is
     * returned unchanged. The split is on every "union" found after the first character. Example:
     * "insert into t select a from s where x union select a from s" becomes "insert into <dest>
     * select 7, a from s where bulk_id = 7 and x union select 7, a from s where bulk_id = 7".
     */
    private String BuildSQL(String sql, String src, String dest, boolean in_bulk, boolean out_bulk, String bulkid) throws Exception {

        if (out_bulk == false && in_bulk == false) return sql;
        
        sql = sql.trim();
        
        String rsql = "";
        
        try {
            //check union in the sql string
            int ui = sql.indexOf("union", 0);
            if (ui < 0) {
                rsql = SubBuildSQL(sql, src, dest, in_bulk, out_bulk, bulkid);
            }
            else {
                while (ui > 0) {
                    String subsql = sql.substring(0, ui);
                    // Skips the five characters of "union" so the next search starts after it.
                    sql = sql.substring(ui + 5);
                    rsql = rsql + SubBuildSQL(subsql, src, dest, in_bulk, out_bulk, bulkid) + " union ";
                    ui = sql.indexOf("union", 0);
                }	
                rsql = rsql + SubBuildSQL(sql, src, dest, in_bulk, out_bulk, bulkid);
            }
            return rsql;
        }
        catch (Exception ex) {
            log.error("Error in parsing Aggregate Logic sql..."  + ex.getMessage())     ;
            throw ex;
        }
    }
    
    /**
     * Builds "insert into <dest>" followed by a union of selects, one per event instance linked to
     * the import (and one per union part). With no linked instance, only "insert into <dest> " is
     * returned.
     */
    private String BuildAssureSQL(String sql, String src, String dest, boolean in_bulk, boolean out_bulk, String bulkid, String importID, String insert_time_id, CADate from, CADate to) throws Exception {

        if (out_bulk == false && in_bulk == false) return sql;
        
        sql = sql.trim();
        
        String rsql = "";
        CommonDB db = null;
        String evnt_sql = "select e.event_instance_id, e.schema_comp_id, e.event_id, e.agent_host_id, e.target_host_id" +
					  " from usm_event_instance e, usm_link_mr_import_event_inst m" +
					  " where e.event_instance_id = m.event_instance_id" +
					  " and m.import_id = " + importID;
        try {
    		db = CommonDB.getDB();
    		boolean hasComp = false, hasHost = false;
    		// Schema component and target host filters are applied only when the source table has
    		// those columns. Otherwise their ids stay -1 and SubBuildAssureSQL skips them.
    		Vector fldVector = db.getFieldList(src);
    		for (int i = 0; i < fldVector.size(); i++)
    		{
    			DBObject f = (DBObject)fldVector.get(i); 
    			String fldname = (String)(f.get("name"));
    			if (fldname.equals("schema_comp_id")) hasComp = true;
    			else if (fldname.equals("target_host_id")) hasHost = true;
    		}
    		db.commit();
            // The destination's column list fixes the order of values in every generated select.
            Vector EventTableFields = db.getFieldList(dest);
    		db.commit();
            
            Iterator itr = db.executeQuery(evnt_sql);
            
    		while (itr.hasNext())
    		{
    			DBObject obj = (DBObject)itr.next();
    			int e_inst_id = obj.getInteger("event_instance_id", -1);
    			int sch_comp_id = -1;
    			if (hasComp)
    				sch_comp_id = obj.getInteger("schema_comp_id", -1);
    			int target_id = -1;
    			if (hasHost)
    				target_id = obj.getInteger("target_host_id", -1);
    			       
                //check union in the sql string
                int ui = sql.indexOf("union", 0);
                if (ui < 0) {
                	if (rsql.length() > 0)
                		rsql = rsql + " union ";
                    rsql = rsql + SubBuildAssureSQL(sql, src, dest, in_bulk, out_bulk, bulkid, insert_time_id,
                    								e_inst_id, sch_comp_id, target_id, from, to, EventTableFields);
                }
                else {
                	String restSql = sql;
                	while (ui > 0) {
                		String subsql = restSql.substring(0, ui);
                		restSql = restSql.substring(ui + 5);
                		if (rsql.length() > 0)
                    		rsql = rsql + " union ";
                		rsql = rsql + SubBuildAssureSQL(subsql, src, dest, in_bulk, out_bulk, bulkid, insert_time_id,
                								  		e_inst_id, sch_comp_id, target_id, from, to, EventTableFields);
                		ui = restSql.indexOf("union", 0);
                    }       
                	// The last part after the final "union" is always preceded by " union ",
                	// because the while loop has already added at least one part.
                	rsql = rsql + " union " + SubBuildAssureSQL(restSql, src, dest, in_bulk, out_bulk, bulkid, insert_time_id,
                											e_inst_id, sch_comp_id, target_id, from, to, EventTableFields);
                }
    		}
    		rsql = "insert into " + dest + " " + rsql;
	        return rsql;
    	} catch (Exception e) {
    		log.error("Error in parsing event loading logic sql..."  + e.getMessage())     ;
    		throw e;
    	}
    }  // end of BuildAssureSQL()
    
    /**
     * Rewrites one select to target dest and, when in_bulk is set, to put the bulk id first in the
     * select list and filter on the source alias. An "insert into" prefix is replaced by "insert
     * into <dest> select", which drops any column list given in the original. Throws when the
     * source table or select is missing.
     */
    private String SubBuildSQL(String sql, String src, String dest, boolean in_bulk, boolean out_bulk, String bulkid) throws Exception {
        String rsql = "";
        String tblAlias = findAliasSrcTable(sql, src);
        String strbulkID = "";
        if (tblAlias == null) {
            throw new Exception("Error in sql statement : from clause...");
        }
        
        // An empty alias gives an unqualified column. Example: alias l gives "l.bulk_id = 7",
        // while no alias gives "bulk_id = 7".
        if (tblAlias.equalsIgnoreCase("")) {
            strbulkID = "bulk_id = ";
        }
        else {
            strbulkID = ".bulk_id = ";
        }
        
        if (sql.startsWith("insert into"))
            rsql = "insert into " + dest + " select ";
        else
            rsql = "select ";
        
        int selidx = sql.indexOf("select ");
        if (selidx < 0) {
            throw new Exception("Error in sql statement : select clause");
        }
        
        selidx = selidx + 7;
        try {		
            sql = sql.substring(selidx);
            int whereIdx = -1;
            
            //add bulk_id value;
            if (in_bulk)
                rsql = rsql + bulkid + ", ";
            
            whereIdx = sql.indexOf("where ");
            if (whereIdx < 0) {
                //there is no where clause in sql string
                if (in_bulk)
                    rsql = rsql + sql + " where " + tblAlias + strbulkID +  bulkid;
                else
                    rsql = rsql + sql;
                whereIdx = selidx;
            }
            else {
                // The bulk filter goes first in the where clause and is joined to the original
                // condition with "and", so both conditions apply.
                rsql = rsql + sql.substring(0, whereIdx) + "where ";
                whereIdx +=6;
                sql = sql.substring(whereIdx);
                if (in_bulk)
                    rsql = rsql + tblAlias + strbulkID + bulkid + " and ";
                rsql = rsql + sql;
            }
        }
        catch (Exception ex) {
            log.error("Error in parsing aggregation logic sql..." + ex.getLocalizedMessage());
            throw new Exception("Error in sql statement : where clause");
        }
        
        return rsql;
    }
    
    /**
     * Maps the original insert's column list to its select values, adds event_instance_id and
     * insert_time, and emits values in the destination table's column order, with null for
     * unmapped columns. It then appends time, schema, host, bulk and original where filters.
     */
    private String SubBuildAssureSQL(String sql, String src, String dest, boolean in_bulk, boolean out_bulk, 
    									String bulkid, String insert_time_id,
    									int eventInstID, int schemaID, int hostID, 
    									CADate from, CADate to, Vector EventTableFlds) throws Exception {
    	
    	log.trace("sql:" + sql);
    	
        String rsql = "";
        String fromsql = "";
        String tblAlias = findAliasSrcTable(sql, src);
        if (tblAlias == null) {
            throw new Exception("Error in sql statement : from clause...");
        }
  
        if (!tblAlias.equalsIgnoreCase("")) {
        	tblAlias = tblAlias + ".";
        }
   
        rsql = "select ";

        int selidx = sql.indexOf("select ");
        if (selidx < 0) {
            throw new Exception("Error in sql statement : select clause");
        }
        
        selidx = selidx + 7;
        try {		
        	
            // The column list is the text between the first "(" and the first ")" before the
            // select keyword. Example: "insert into ev (a, b) select " yields "a, b".
            String sFileds = sql.substring(0, selidx);
            int startFldIdx = sFileds.indexOf("(");
            int endFldIdx = sFileds.indexOf(")");
            sFileds = sFileds.substring(startFldIdx+1, endFldIdx);
            
            String sValues = "";
            int whereIdx = -1;
            	
            sql = sql.substring(selidx);
            int fromIdx = sql.indexOf("from ");
            if (fromIdx < 0) 
            	sValues = sql;
            else
            	sValues = sql.substring(0, fromIdx);
            
            whereIdx = sql.indexOf("where ");
            if (whereIdx < 0) {
                //there is no where clause in sql string
            	fromsql = sql.substring(fromIdx);
            	sql = "";
            }
            else {
                fromsql = sql.substring(fromIdx, whereIdx);
                whereIdx +=6;
                sql = sql.substring(whereIdx);
            }
            
            //tokenize the fileds and values and place event_instance_id, insert_time
            StringTokenizer stFld = new StringTokenizer(sFileds, ",");
            StringTokenizer stVal = new StringTokenizer(sValues, ",");
             
            HashMap FldMap = new HashMap();
            
            // Columns and values are paired by position. A value list shorter than the column list
            // makes nextToken throw, which is reported below as a where clause error.
            while (stFld.hasMoreTokens()) {
            	String fld = stFld.nextToken().trim();
            	String val = stVal.nextToken().trim();
            	FldMap.put(fld, val);
            }
            
            FldMap.put("event_instance_id", Integer.toString(eventInstID));
    		FldMap.put("insert_time", insert_time_id);
            
    		log.trace("size=" + Integer.toString(EventTableFlds.size()));
    		int EventDataFieldsize = EventTableFlds.size();
    		Vector EventMapValues = new Vector();
            
    		// Example: destination columns [event_instance_id, a, insert_time, b, z] with a=x.c1
    		// and b=x.c2 give "42, x.c1, 1000300, x.c2, null" for instance 42 and insert time
    		// 1000300.
    		for (int i =0 ; i < EventDataFieldsize; i++) {
            	DBObject f = (DBObject)EventTableFlds.get(i); 
            	String fldname = (String)(f.get("name"));
            	
            	if (FldMap.containsKey(fldname)) {
            		EventMapValues.add(i,FldMap.get(fldname));
            	}
            	else {
            		EventMapValues.add(i,"null");
            	}
    		}
            	
    		String sqlEventMapValues = "";
            	
    		int idx;
    		for (idx = 0; idx < EventMapValues.size()-1; idx++) {
    			sqlEventMapValues = sqlEventMapValues + EventMapValues.get(idx) + ", ";
    		}
    		sqlEventMapValues = sqlEventMapValues + EventMapValues.get(idx);

                        rsql = rsql +  sqlEventMapValues + " " + fromsql;
                        // The lower time bound is required and the upper one is added only when a
                        // to date is given. Both compare against a database-side expression from
                        // ConvertDateToUTCInt.
                        rsql = rsql + " where " + tblAlias + "time_stamp >= " + ConvertDateToUTCInt(from);
                        if (to != null)
                            rsql = rsql + " and " + tblAlias + "time_stamp <= " + ConvertDateToUTCInt(to);
                        
                        //check for the schema and host ids
                        if (schemaID != -1)
                        	rsql = rsql + " and " + tblAlias + "schema_comp_id = " + Integer.toString(schemaID);
                        if (hostID != -1)
                        	rsql = rsql + " and " + tblAlias + "target_host_id = " + Integer.toString(hostID);
                        
                        //restrict to the current bulk
                        if (in_bulk)
                            rsql = rsql + " and " + tblAlias + "bulk_id" + " = " + bulkid; 

                        if (sql.length() > 0) rsql = rsql + " and " + sql;
        }
        catch (Exception ex) {
            log.error("Error in parsing event loading logic sql statement..." + ex.getLocalizedMessage());
            throw new Exception("Error in sql statement : where clause");
        }

    	return rsql;
    }

    /**
     * Returns SQL text, not a number: an expression the database evaluates to seconds since
     * 1970-01-01 for the given date, written in the dialect chosen by db.getType(). Unknown types
     * use the same text as type 0. On an exception the result is an empty string.
     */
    private String ConvertDateToUTCInt(CADate srcDate) {
    
    	String utcIntDate = "";
        CommonDB db = null;
        
        try {

            db = CommonDB.getDB();
            int dbtype = db.getType();
            if (dbtype == 1) //Oracle
            	utcIntDate = "to_char((to_date('" + srcDate.toString("MM/dd/yyyy HH:mm:ss") + "','MM/DD/YYYY HH24:MI:SS') - to_date('01/01/1970 00:00:00','MM/DD/YYYY HH24:MI:SS'))*24*60*60)";
            else if (dbtype == 2) //MSSQL
            	utcIntDate = "convert(varchar(25), DATEDIFF(ss, '01/01/1970 00:00:00', '" + srcDate.toString("MM/dd/yyyy HH:mm:ss") + "'))";
            else if (dbtype == 0) //PostgreSQL
            	utcIntDate = "int4(interval('seconds', DATE('" + srcDate.toString("MM/dd/yyyy HH:mm:ss") + "')-Date('01/01/1970 00:00:00')))";
            else
            	utcIntDate = "int4(interval('seconds', DATE('" + srcDate.toString("MM/dd/yyyy HH:mm:ss") + "')-Date('01/01/1970 00:00:00')))";
        }
        catch (Exception ex) {
        	log.error("Error in Parsing Date..." + ex.getMessage());
        }
        finally {
            db.disconnect();
        }

    	return utcIntDate;    	
    }
    
    /**
     * Returns the first token after the source table name that follows the first "from". Example:
     * "... from log_x l where ..." with src "log_x" gives "l", and "... from log_x" gives "". It
     * returns null when there is no "from" or the name does not appear after it.
     */
    private String findAliasSrcTable(String sql, String src) {
        String sAlias = "";
        
        int from = sql.indexOf("from");
        if (from < 0) {
            return null;
        }
        
        try {
            sql = sql.substring(from + 4);
            // This is a plain substring search, so the first occurrence of src after "from" is
            // taken even inside a longer name.
            int srcIdx = sql.indexOf(src);
            
            if (srcIdx < 0) {
                return null;
            }
            
            sql = sql.substring(srcIdx + src.length());
        }
        catch (Exception ex) {
            log.error("Error in parsing table name alias..." + ex.getMessage());
            return null;
        }
        
        sql = sql.trim();

        StringTokenizer st = new StringTokenizer(sql, "; ,\n\r\t");

        if (st.hasMoreTokens())
            sAlias = st.nextToken();

        return sAlias;

    }
    
    /* Check the status of importing event process and update the system status.
     *  If all imports are done and the data is waiting, it generates the summary info.
     *  @parameter db Database connector
     * @throws Exception
     */
    private void ProcessFinalize(DBSource db) throws Exception {
        // Works out one system status from the import and file counts. Inside this method, 2 means
        // data waiting, 7 pending, 8 import errors and 9 done with file errors. It writes that
        // status over a row still marked busy (1), posts it, and runs summary generation only for
        // status 2.
        log.error("Importing event process, start to finalize...");
        
        StringBuffer sql = new StringBuffer("select i.status, count(*) as imp_count from usm_mr_import i, usm_mr_itable t ");
        sql.append("where i.import_type=0");
        sql.append(" and t.file_type != 2");
        sql.append(" and i.table_id = t.id group by i.status");
        
        try {
            Iterator itr = (Iterator)db.executeQuery(sql.toString());
            int status = 2;     //data waiting
            boolean busy = false;
            
            int count = 0;
            
            // Rows are grouped by import status. Any status 1 row sets busy. When both a pending
            // row and an error row exist, whichever comes last in result order decides between 7
            // and 8.
            while (itr.hasNext()) {
                int istat = 0;
                DBObject obj = (DBObject)itr.next();
                istat = obj.getInteger("status", -1);
                count = obj.getInteger("imp_count", -1);
                
                switch (istat) {
                case 0:
                    if (count > 0 && m_chkPending)	//pending check
                        status = 7;     //data-pending
                    break;
                case 1:     //busy flag is set
                    busy = true;
                    break;
                case 3:
                    if (count > 0)
                        status = 8;     //data_errex
                    break;
                }
            }
            
            // A pending result is checked against the file queue. Files in error set status 9, and
            // their count replaces the non-error count. When no queued file is left, the status
            // falls back to 2.
            if (status == 7) {
                
                //check file count in disactivated status (done nor done_with_errors)
                sql = new StringBuffer("select f.status, count(*) as cnt from usm_mr_ifile f, usm_mr_import i, usm_mr_itable t ");
                sql.append("where i.import_type=0 and i.status!=4");
                sql.append(" and f.status in (4, 9, ");
                sql.append("3) and f.table_id=i.table_id and f.table_id=t.id and t.file_type != ");
                sql.append("2 group by f.status");                
                itr = db.executeQuery(sql.toString());
                
                count = 0;
                
                while (itr.hasNext()) {
                    int stat = 0;
                    DBObject obj = (DBObject)itr.next();
                    stat = obj.getInteger("status", -1);
                    
                    //there is a file error
                    if (stat != 3) {   //not a file error
                        // Only the first non-zero non-error count is kept, so a later error row
                        // can still replace it.
                        if (count <= 0)     //record non-error count
                            count = obj.getInteger("cnt", -1);
                        else continue;
                    }
                    else {
                        count = obj.getInteger("cnt", -1);  //override non-error count by error count
                        
                        //set status to done_with_error
                        status = 9;
                        
                        // Without m_aggErrFile the first error row settles the result as 9.
                        if (!m_aggErrFile)
                            break;
                    }
                }
                
                if (count <= 0)     //no more pending file, goto DM_DATA_WAITING
                    status = 2;
            }
    
            db.commit();
            
            //don't change, if still busy on import
            if (busy && status == 2)
                return;
            
            String systb = "";
            if (m_schema == 0)
                systb = "usm_mr_isystem";
            else
                systb = "usm_mr_istatus";
            
            sql = new StringBuffer("update " + systb + " set status=" + Integer.toString(status));
            if (m_schema == 1)
                sql = sql.append(", proc_id='" + impDataDef.m_MyID + "'");
            // Only a row still in status 1 is updated. The row count then decides whether the
            // status event is posted.
            sql = sql.append(" where status=" + Integer.toString(1));
            int rc = db.executeUpdate(sql.toString());
            
            if (rc > 0) {
                CADate statusDate = null;
                CADate startDate = null;
                CADate endDate = null;
                
                sql = new StringBuffer("select status_date, start_date, end_date from usm_mr_isystem where id=0");
                itr = db.executeQuery(sql.toString());
                
                if (itr.hasNext()) {
                    DBObject obj = (DBObject)itr.next();
                    
                    statusDate = obj.getDate("status_date");
                    startDate = obj.getDate("start_date");
                    endDate = obj.getDate("end_date");
                }
                db.commit();
                
                try {
                    DbUtil.AggStatusPostEvent(status, statusDate, startDate, endDate);
                }
                catch (Exception ex) {
                    log.error("Error Occurred in Posting Event...");
                }
            }
            
            // Summary generation runs only when data is waiting. Afterwards the system moves from
            // 2 to 4, and on the status table the update is limited to rows this host claimed
            // through proc_id.
            if (status != 2)
                return;
            
            //generate summary data
            
            if (!Generate(db, impDataDef.m_MyID)) {
                log.error("Error in calling SMEngine...");
            }
            
            sql = new StringBuffer("update " + systb + " set status=" + Integer.toString(4));
            sql = sql.append(" where status=" + Integer.toString(2));
            if (m_schema == 1)
                sql.append(" and proc_id='" + impDataDef.m_MyID + "'");
            
            rc = db.executeUpdate(sql.toString());
            db.commit();
        }
        catch (Exception ex) {
            log.error(ex.getMessage());
            if (db != null)
                db.rollback();
            // The exception is rethrown after rollback, so ProcessTempData's catch marks the
            // system as status 4.
            throw ex;
        }
    }

    /**
     * The query must return min_time and max_time columns. The first non-null values seed the
     * fields, and later calls only widen them. Example: fields [5, 9] and a result of [3, 8] give
     * [3, 9].
     */
    public void GetEventTimes(DBSource db, String sql) {
        CADate minDate = null;
        CADate maxDate = null;
        
        try {        
            Iterator itr = db.executeQuery(sql);
            
            if (itr.hasNext()) {
                DBObject dbobj = (DBObject)itr.next();
                minDate = dbobj.getDate("min_time");
                maxDate = dbobj.getDate("max_time");
            }
            db.commit();
            
            if (m_minDate == null)
                m_minDate = minDate;
            if (m_maxDate == null)
                m_maxDate = maxDate;
                
            if (minDate != null && minDate.compareTo(m_minDate, true) < 0)
                m_minDate = minDate;
            if (maxDate != null && maxDate.compareTo(m_maxDate, true) > 0) {
                m_maxDate = maxDate;
            }
        }
        catch (Exception ex) {
            log.error("GetEventTimes..." + ex.getMessage());
        }
    }
    
    /* Update the min and max event date of mirdata table
     * @parameter mint Min event time to be updated
     * @parameter maxt Max event time to be updated
     */
    public static void SetEventTimes(DBSource db, CADate mint, CADate maxt) {
        
        // One of the two dates may be null here. The call returns early only when both are.
        if (mint == null && maxt == null)
            return;
        
        CADate minDate = null;
        CADate maxDate = null;

        String sql = "update usm_mr_isystem set id=id where id=0";
        
        try {
            int rc = db.executeUpdate(sql);
            
            // Shared schema: read the stored range and fill a missing bound with the new one.
            // Nothing is written if the new range lies inside the stored one. Otherwise the range
            // is widened. Example: stored [5, 10] and new [3, 8] give [3, 10].
            if (m_schema == 0) {
                sql = "select min_date, max_date from usm_mr_isystem where id=0";
                Iterator itr = db.executeQuery(sql);
                if (itr.hasNext()) {
                    DBObject obj = (DBObject)itr.next();
                    minDate = obj.getDate("min_date");
                    maxDate = obj.getDate("max_date");

                    if (minDate == null)
                        minDate = mint;
                    if (maxDate == null)
                        maxDate = maxt;
                }
                db.commit();
                
                //if not expand min/max dates, just return
                if (mint.compareTo(minDate) >= 0 && maxt.compareTo(maxDate) <= 0)
                    return;
                if (mint.compareTo(minDate) < 0)
                    minDate = mint;
                if (maxt.compareTo(maxDate) > 0)
                    maxDate = maxt;
                
                sql = "update usm_mr_isystem set min_date=?, max_date=? where id=0";
                rc = db.executeUpdate(sql, minDate, maxDate);
                if (rc < 0) {
                    db.rollback();
                    return;
                }
                db.commit();
            }
            else {			//NMIR Schema
                // Status-table schema: every row with data_flag 0 whose end_date falls within
                // [mint, maxt] is flagged 1.
                sql = "update usm_mr_istatus set data_flag=1 where end_date>=? and end_date<=? and data_flag=0";
                rc = db.executeUpdate(sql, mint, maxt);
                db.commit();
            }
        }
        catch (Exception ex) {
            log.error(ex.getMessage());
            db.rollback();
        }
    }
    
    /* Generate the summary data.
     * @parameter db Database connector
     * @parameter procID ProcID of the current server.
     * @return boolean true for success, otherwise false.
     */
    boolean Generate(DBSource db, String procID) {
        try {
            log.trace("Start SMEngine process...");
            
            SMEngine sm = new SMEngine();
            // All-null arguments hand the choice of range to the summary engine.
            int rc = sm.AggregateRange(null, null, null, null);
            
            if (rc >= 0) {
                log.error("Finished SMEngine process.");
                
                String sql = "update usm_mr_isystem set min_date=null, max_date=null where status=" + Integer.toString(3);   //DM_DATA_DONE_WITH_ERROR
                try {
                    db.executeUpdate(sql);
                }
                catch (Exception ex) {
                    db.rollback();
                    log.error("Error in updating..." + ex.getMessage());
                }
            }
            else {
                log.error("Error occured in SMEngine process.");
            }
        }
        catch (Exception exc) {
            log.error("Error in calling smengine" + exc.getMessage());
            return false;
        }
        return true;
    }

    /* Remove all appropriate events related to the current file.
     *  It will remove the data in dschema.usm_mr_ievent_?? and also
     *  remove corresponding reference and error history.
     */
    private void RemoveFile(DBSource db) {
        
        // Reimport keeps the source table data and the loading references (type 2). Archive keeps
        // the event table rows. Plain removal deletes from both.
        boolean reimport = (impDataDef.m_nFStatus == 11);   //MR_FSTATUS_REIMPORTING);
        boolean archive = (impDataDef.m_nFStatus == 12);    //MR_FSTATUS_ARCHIVING);
        
        LinkedList bulklist = new LinkedList();
        // Both import (0) and loading (2) references are collected. Ids that are null or not
        // positive are dropped, so a 0 bulk used for non-bulk sources is never deleted by id.
        String sql = "select distinct ebulk_id from usm_mr_iref where file_id=" + Integer.toString(impDataDef.m_nFile) + " and type in (" + Integer.toString(0) + ", " + Integer.toString(2) + ")";
        Iterator<?> itr = null;
                
        try {
            itr = db.executeQuery(sql);
            while (itr.hasNext()) {
                int bulkid = ((DBObject)itr.next()).getInteger("ebulk_id", -1);
                if (bulkid > 0)
                    bulklist.add(bulkid);
            }
            db.commit();
        }
        catch (Exception ex) {
            log.error(ex.getMessage());
            db.rollback();
        }
    
        String strBulkID = "";
                
        try {
            //for Model Refactor Data, remove the data from log_data table
            if (impDataDef.m_use_bulk && !reimport) {
                for (int bi = 0; bi < bulklist.size(); bi++) {
                    strBulkID = ((Integer)bulklist.get(bi)).toString();

                    if (impDataDef.m_nOutputType == 1) {        //Append
                    }
                    sql = "delete from " + impDataDef.m_cTable + " where bulk_id=" + strBulkID;
                    db.executeUpdate(sql);
                }
                log.info(" Deleted record from " + impDataDef.m_cTable + " bulk=" + strBulkID);
                db.commit();
            }
            
            //for other order, remove them from dschema.log_?? table in this approach, all accociated data related to
            //specified file will be removed....
            if (!archive && impDataDef.m_use_import) {
                LinkedList eventTblList = new LinkedList();
                String cTable = "";
                
                sql = "select distinct table_name from usm_mr_import where table_id=" + Integer.toString(impDataDef.m_nTable) + " and import_type=" + Integer.toString(0);
                itr = db.executeQuery(sql);
                while (itr.hasNext()) {
                    cTable = ((DBObject)itr.next()).getString("table_name", "");
                    if (cTable.length() > 0)
                        eventTblList.addLast(cTable);
                }
            
                
                for (int bi = 0; bi < bulklist.size(); bi++) {
                    strBulkID = ((Integer)bulklist.get(bi)).toString();
                    for (int i = 0; i < eventTblList.size(); i++) {
                        if (impDataDef.m_nOutputType == 1) {
                        }
                        
                        // Output type 2 tables are left alone. A failed delete rolls back and
                        // skips the remaining tables for that bulk only; the next bulk is still
                        // tried.
                        if (impDataDef.m_nOutputType != 2) {    //not virtural table
                            sql = "delete from " + eventTblList.get(i) + " where bulk_id=" + strBulkID;
                    
                            try {
                                db.executeUpdate(sql);
                                log.debug(" Deleted record from " + eventTblList.get(i) + " bulk=" + strBulkID);
                                db.commit();
                            }
                            catch(Exception e) {
                                db.rollback();
                                log.warn(" Error in deleting record from " + eventTblList.get(i) + " bulk=" + strBulkID);
                                break;  //no clean possible
                            }
                        }
                    }
                }
                bulklist.clear();
                eventTblList.clear();
            }

            //delete reference table
            log.trace(" Deleting referenc table and related error history...");      
            sql = "delete from usm_mr_iref where file_id=" + Integer.toString(impDataDef.m_nFile);
            // On reimport the loading references are kept, so the following import still finds
            // this file's bulk ids.
            if (reimport)
                sql = sql + " and type != " + Integer.toString(2);
            db.executeUpdate(sql);
    
            if (!reimport) {
                //delete corresponding error history
                sql = "delete from usm_mr_ierror where type=" + Integer.toString(0) + " and ref_id=" + Integer.toString(impDataDef.m_nFile);
                db.executeUpdate(sql);
            }

            db.commit();
            // Uses the instance range gathered by GetEventTimes. Nothing is written when both
            // values are still null.
            SetEventTimes(db, m_minDate, m_maxDate);
        }        
        catch (Exception ex) {
            log.error(ex.getMessage());
            db.rollback();
            // m_err is assigned directly, replacing any earlier code, so the SetError call that
            // follows does not change it.
            m_err = 4;  //MR_FAILED_ON_LOADING;
            SetError(m_err);
            return;
        }
    }
 
    //#################################################################
    //reading configuration file to get some server properties like
    //batch size and maximum error count
    //#################################################################
    
    /**
     * Read the server configuration and set m_bulkSize, m_maxError, m_chkPending and m_aggErrFile.
     */
    private void readDCConfig() {
        
        String viewFile = null;
        
        try {
                Properties viewProps = SetupConfiguration.getInstance().getConfigProperties();        
                m_bulkSize = Integer.parseInt(viewProps.getProperty("dmimporter.maxbulksize", "2000"));
                m_maxError = Integer.parseInt(viewProps.getProperty("dmimporter.maxerrors","100"));
                // Both flags are true unless the property is set to something other than "1". A
                // bad number makes parseInt throw, and then the remaining properties keep their
                // previous values.
                m_chkPending = viewProps.getProperty("dmimporter.pendingprofilecheck","1").equals("1");
                m_aggErrFile = viewProps.getProperty("dmimporter.aggregateerrorfiles","1").equals("1");
            }
            catch (SecurityException secEx) {
                // the configuration file is not permitted to access
                log.warn("[" + viewFile + "] is not permitted to access! " + secEx.getMessage());
            }
            catch (Exception ex) {
                log.warn("[" + viewFile + "] is not permitted to access! " + ex.getMessage());
            }
            // Get server ID - host name
            impDataDef.m_MyID = Util.getHostName();
            log.debug("Host: " + impDataDef.m_MyID.toString());
    }
    
    /*
     * set m_err, unless an error other than a warning is already set.
     * @param err error code.
     */
    public static void SetError(int err) {
        // Example: with m_err 0, SetError(4) stores 4. A later SetError(6) leaves 4 in place
        // unless DataParser.IsWarning(4) is true.
        if (m_err == 0 || DataParser.IsWarning(m_err))    //don't change error status, if warning exist
            m_err = err;
    }
    
    private void ErrorPostEvent(String dberr) {
    	
    	EventManager em = EventManager.getEventManager();
		if (em != null){
			
			log.trace("Post Event - ErrorPostEvent");
			
			// The event describes the failed file and profile. Each detail key carries a !String
			// suffix with its value stored as text.
			EventObject evt = new EventObject(impDataDef.m_cUser, impDataDef.m_cDomain, "LOGICAL", "DATA_MEDIATION_ERROR", "DATA_MEDIATION_ERROR", "OBJECT_CREATED", 
					"LOGICAL", "Data Mediation Error", Integer.toString(impDataDef.m_nFile)); 
			Properties m_newPropValues = new Properties();
			
			m_newPropValues.put("db_id!String", impDataDef.m_cdb_id);
	        m_newPropValues.put("column!String", "0");
	        m_newPropValues.put("destination!String", impDataDef.m_cTable);
	        m_newPropValues.put("err_code!String", Integer.toString(4));
	        m_newPropValues.put("err_text!String", dberr);
			m_newPropValues.put("object_id!String", Integer.toString(impDataDef.m_nFile));
			m_newPropValues.put("profile_name!String", impDataDef.m_cProfName);
			m_newPropValues.put("row!String", "0");
	        m_newPropValues.put("source!String", impDataDef.m_cSrcTable);
	        m_newPropValues.put("table_id!String", Integer.toString(impDataDef.m_nTable));
			m_newPropValues.put("tran_domain!String", impDataDef.m_cDomain);
			m_newPropValues.put("tran_user!String", impDataDef.m_cUser);
			m_newPropValues.put("type!String", Integer.toString(1));
		
  			try {
				// A failure to attach the details is only logged; the event is still posted
				// without them.
				evt.addDetail(null, m_newPropValues);
			}
			catch(Exception ex) {
				log.error("Error adding event detail:" + ex.getMessage());
			}
			em.postEvent(evt);
			
		}
		else {
			log.error("ERROR: Event Manager is not initialized, cannot Post Event...");
		}
    
    }

    
}
