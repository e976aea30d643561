/*
 * Wraps one usm_report_data row as a DBObject field map, with typed getters and setters and
 * saving, deleting and lookups through CommonDB. Report variables come from three sources: the
 * inline report_variable_string, the usm_report_variable table, and the link table. At request
 * time they are resolved in three steps: getVariables(String, ...) builds a name-to-value table,
 * ParseForVariables rewrites a query into ? placeholders with an ordered list of typed values, and
 * parseForSystemValues expands date tokens. The export, importData and saveImport methods move
 * rows in and out, and saveImport uses the export/import tracking table to choose between update
 * and insert.
 */
package com.ca.usm.reporting;

import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.DBSource;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.domain.tenant.service.TenantHelper;
import com.ca.usm.ix.common.IxExportImportMapping;
import com.ca.usm.ix.common.ixReport_data;
import com.ca.usm.ix.ix;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.User;
import com.ca.usm.user.security.IOwnable;
import com.ca.usm.user.security.Permission;
import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.UUID;

/**
 * One instance holds the columns of a single report data row; every getter and setter reads or
 * writes the inherited field map under the FLD_ column names, and getOwner/setOwner satisfy
 * IOwnable through the owner column.
 */
public class ReportData extends DBObject implements IOwnable
{

    private static final Log log = LogFactory.getLog(ReportData.class);

    /**
     * Values of the type column; isAvailable compares against TY_FUNCTION case-insensitively and
     * then treats the query string as a class name.
     */
    public static final String TY_FUNCTION           = "function";
    public static final String TY_QUERY              = "query";
    public static final String TY_QUERY_UPDATE       = "query_update";
    public static final String TY_QUERY_REG_UPDATE   = "query_reg_update";
    public static final String TY_CSV                = "csv";

    public static final String WILD_CHAR             = "*";
    public static final String LABEL                 = "_label";

    //DB Tables
    public static final String TBL_NAME              = "usm_report_data";
    /**
     * TBL_DB is where getDbObject looks up the linked database row; the link table ties report
     * variables to report data and is cleared by destroy and rewritten by
     * setAssociatedReportVariables.
     */
    protected static final String TBL_DB             = "usm_db";
    protected static final String TBL_REPORT_DATAVIEW= "usm_report_dataview";
    protected static final String TBL_LINK_REPORT_VARIABLE_DATA = "usm_link_report_variable_data";
    protected static final String TBL_REPORT_VARIABLE = "usm_report_variable";
    
  //DB Fields
    protected static final String FLD_REPORT_DATA_ID = "report_data_id";
    protected static final String FLD_NAME               = "name";
    protected static final String FLD_STATUS         = "status";
    protected static final String FLD_TYPE               = "type";
    protected static final String FLD_DESCRIPTION    = "description";
    protected static final String FLD_DB_ID              = "db_id";
    protected static final String FLD_COMMENT            = "comments";
    protected static final String FLD_TIMESTAMP      = "time_stamp";
    protected static final String FLD_PRE_ACTIONS    = "pre_actions";
    protected static final String FLD_QUERY_STRING   = "query_string";
    protected static final String FLD_POST_ACTIONS   = "post_actions";
    protected static final String FLD_PAGE_FUNCTIONS = "page_functions";
    protected static final String FLD_REPORT_FUNCTIONS = "report_functions";
    protected static final String FLD_FIELDS             = "fields";
    protected static final String FLD_FIELD_VALUE_MAPPING = "field_value_mapping";
    protected static final String FLD_DATA1              = "data1";
    protected static final String FLD_DATA2              = "data2";
    protected static final String FLD_DELIMITER      = "delimiter";
    protected static final String FLD_CLASS               = "class";
    protected static final String FLD_REFRESH_TIME   = "refresh_time";
    protected static final String FLD_DATA_OBJECT_TYPE= "dataobject_type";
    protected static final String FLD_FOLDER             = "folder";
    protected static final String FLD_OWNER              = "owner";
    protected static final String FLD_REG_JOIN_QUERY_STRING = "reg_join_query_string";
    protected static final String FLD_PVT_ROW_FIELDS     = "pvt_row_fields";
    protected static final String FLD_PVT_COLUMN_FIELDS = "pvt_column_fields";
    protected static final String FLD_PVT_DATA_FIELDS    = "pvt_data_fields";
    protected static final String FLD_PVT_AGGREGATE_FIELDS = "pvt_aggregate_fields";
    protected static final String FLD_DB_LOCK_TYPE       = "dblock_type";
    protected static final String FLD_PVT_TOTALS     = "pvt_totals";
    protected static final String FLD_PROMPT             = "prompt";
    protected static final String FLD_VALUE              = "value";

    protected static final String FLD_CONSTRAINTS    = "constraints";
    protected static final String FLD_REPORT_VARIABLE_INFO_STRING = "report_variable_string";
    protected static final String FLD_PVT_AGGREGATE_TYPE     = "pvt_aggregate_type";
    protected static final String FLD_PVT_DATA = "pvt_data";
    protected static final String FLD_PVT_EMPTY_CELL_VALUE   = "pvt_empty_cell_value";
    protected static final String FLD_PVT_ERROR_VALUE        = "pvt_error_value";
    protected static final String FLD_PVT_SORT_ORDER     = "pvt_sort_order";
    protected static final String FLD_PVT_COL_SORT_ORDER     = "pvt_col_sort_order";
    protected static final String FLD_BUCKET_NUMBER          = "bucket_no";
    protected static final String FLD_BUCKET_SIZE            = "bucket_size";
    protected static final String FLD_PVT_ORIG_FIELDS     = "pvt_orig_fields";
    protected static final String FLD_GUI_NODE = "guinode_id";

    protected static final String FLD_DATA_TYPE="data_type";    
    /**
     * Status codes: FLD_ACTIVE is given to variables built from inline definitions in
     * getVariables, FLD_SYSTEM is set by saveImport when the imported object is flagged as a
     * system object.
     */
    protected static final int FLD_ACTIVE                = 1;
    protected static final int FLD_SYSTEM                = 2;
    protected static final String FLD_REPORT_DATA_VIEW = "usm_report_dataview";
    protected static final String FLD_REPORT_DATA_VIEW_ID = "report_dataview_id";  
    protected static final String FLD_REPORT_VARIABLE_ID = "report_variable_id";
    /**
     * Static, so one value is shared by every ReportData instance and each setReportDataID call
     * overwrites it.
     */
    private static String m_reportDataId=null;
    
    /**
     * Both queries take a single bound parameter, the report data id of this object.
     */
    private static final String GET_ASSOC_REP_VARS_SQL = "select report_variable_id from "
            + "usm_link_report_variable_data where report_data_id =?";
    private static final String GET_ASSOC_DATA_VIEW_SQL ="select report_dataview_id , name from "
            + "usm_report_dataview where report_data_id = ?";

    public ReportData()
    {
        // Binds the inherited field map to usm_report_data; getPrimaryKeys below names
        // report_data_id as its only key.
        super(TBL_NAME);
    }

    @Override
    public String[] getPrimaryKeys()
    {
        String[] keys = { FLD_REPORT_DATA_ID };
        return keys;
    }

    @Override
    protected IDataObject prePersist() throws Exception {
		
    	return super.prePersist();
    }
    
	public void save() throws Exception
	{
	    log.debug("In Save for Report Data Object:");
	
	    // Read before the try so the error log can name the id even when saving fails.
	    String id = getReportDataID();
	    CommonDB db = null;
	    try {
	        // A row that points at the system database is stored with a null db id instead of that
	        // id.
	        if (CommonDB.isSystemDB(getDbID())) {
	            setDbID(null);
	        }
	
	        // Only a new object gets an id here, and a fresh UUID string is generated only when
	        // none was set; an id chosen by the caller, as saveImport does, is kept.
	        if (isNew()) {
	            if (id == null || id.length() <= 0) {
	                id = (new UUID()).toString();
	            }
	            setReportDataID(id);
	        }
	        // Save and commit run on the same CommonDB handle; on any failure that handle is
	        // rolled back and callers receive a new Exception carrying only the original message.
	        db = CommonDB.getDB();
	        db.save(this);
	        db.commit();
	    }
	    catch (Exception exp) {
	        if (db != null) {
	            db.rollback();
	        }
	        log.error("Could not save reportdata object: " + id);
	        throw new Exception(exp.getMessage());
	    }
	}
	
	public void destroy() throws Exception
	{
	    log.debug("In ReportData.destroy, reportDataID:" + getReportDataID());
	
	    try {
	        CommonDB db = CommonDB.getDB();
	        // Link rows for this report data are deleted before the row itself, then permissions
	        // for this object are reassigned with an empty string; any failure is logged and
	        // rethrown as a message-only Exception.
	        db.executeUpdate("delete from "+TBL_LINK_REPORT_VARIABLE_DATA+" where "+FLD_REPORT_DATA_ID+"=?", Arrays.asList(getReportDataID()));
	        db.destroy(this);
	        Permission.assignPermissions(this, "");
	    } catch (Exception exp) {
	        log.error("Could not destroy reportdata, reportDataID: " + getReportDataID());
	        throw new Exception(exp.getMessage());
	    }
	}

     /**
     * Creating new static method to check exist of a reportData
     *
     * @param reportDataID String
     * @return boolean
     */
    public static boolean isReportDataExist(String reportDataID)
    {
        log.debug("is ReportData Exist called");
        // Null or empty ids return false without touching the database; a lookup that throws is
        // logged and also reported as not existing.
        if (reportDataID == null || reportDataID.length() <= 0) {
            return false;
        }
        ReportData rptObj = null;
        try {
            CommonDB db = CommonDB.getDB();
            rptObj = (ReportData) db.getObject(TBL_NAME, reportDataID);

        }
        catch (Exception ex) {
            log.error("Error occured ReportData.isReportDataExist reportDataID:" + reportDataID, ex);
        }
        if (rptObj == null) {
            return false;
        }
        else {
            return true;
        }
    }


    //
    //  get methods
    /**
     *
     * @return String
     */
    public String getReportDataID()
    {
        // Unlike most getters here, the id and the field value mapping are read without a default,
        // so they reflect whatever getString returns for a missing column.
        return getString(FLD_REPORT_DATA_ID);
    }


    public String getName()
    {
        return getString(FLD_NAME, "");
    }

    public int getStatus()
    {
        return getInteger(FLD_STATUS, 0);
    }

    public String getType()
    {
        return getString(FLD_TYPE, "");
    }

    public String getDescription()
    {
        return getString(FLD_DESCRIPTION, "");
    }

    public String getDbID()
    {
        return getString(FLD_DB_ID, "");
    }

    public String getComment()
    {
        return getString(FLD_COMMENT, "");
    }

    public CADate getTimeStamp()
    {
        return getDate(FLD_TIMESTAMP);
    }

    public String getPreActions()
    {
        return getString(FLD_PRE_ACTIONS, "");
    }

    public String getQueryString()
    {
        return getString(FLD_QUERY_STRING, "");
    }

    public String getPostActions()
    {
        return getString(FLD_POST_ACTIONS, "");
    }

    public String getPageFunctions()
    {
        return getString(FLD_PAGE_FUNCTIONS, "");
    }

    public String getReportFunctions()
    {
        return getString(FLD_REPORT_FUNCTIONS, "");
    }

    public String getFields()
    {
        return getString(FLD_FIELDS, "");
    }


    public String getFieldValueMapping()
    {
        return getString(FLD_FIELD_VALUE_MAPPING);
    }

    public String getData1()
    {
        return getString(FLD_DATA1, "");
    }

    public String getData2()
    {
        return getString(FLD_DATA2, "");
    }

    public String getDelimiter()
    {
        return getString(FLD_DELIMITER, "");
    }

    public String getClassName()
    {
        return getString(FLD_CLASS, "");
    }

    public String getReportVariableString()
    {
        return getString(FLD_REPORT_VARIABLE_INFO_STRING, "");
    }

    public int getRefreshTime()
    {
        return getInteger(FLD_REFRESH_TIME, 0);
    }

    public int getDataObjecType()
    {
        return getInteger(FLD_DATA_OBJECT_TYPE, 0);
    }


    public String getFolder()
    {
        return getString(FLD_FOLDER, "");
    }

    @Override
    public String getOwner()
    {
        return getString(FLD_OWNER, "");
    }

    public String getRegJoinQueryString()
    {
        return getString(FLD_REG_JOIN_QUERY_STRING, "");
    }


    public String getPvtRowFields()
    {
        return getString(FLD_PVT_ROW_FIELDS, "");
    }

    public String getPvtColumnFields()
    {
        return getString(FLD_PVT_COLUMN_FIELDS, "");
    }

    public String getPvtDataFields()
    {
        return getString(FLD_PVT_DATA_FIELDS, "");
    }

    public String getPvtAggregateFields()
    {
        return getString(FLD_PVT_AGGREGATE_FIELDS, "");
    }

    public int getDBlocktype()
    {
        // Lock type defaults to -1 when unset, while the other integer getters default to 0.
        return getInteger(FLD_DB_LOCK_TYPE, -1);
    }

    public int getPvtTotals()
    {
        return getInteger(FLD_PVT_TOTALS, 0);
    }

    public int getPvtAggregateType()
    {
        return getInteger(FLD_PVT_AGGREGATE_TYPE, 0);
    }

    public String getPvtData()
    {
        return getString(FLD_PVT_DATA, "");
    }

    public String getPvtEmptyCellValue()
    {
        return getString(FLD_PVT_EMPTY_CELL_VALUE, "");
    }

    public String getPvtErrorCellValue()
    {
        return getString(FLD_PVT_ERROR_VALUE, "");
    }

    public String getPvtOrignalFields()
    {
        return getString(FLD_PVT_ORIG_FIELDS, "");
    }

    public int getPvtRowSortOrder()
    {
        // The row sort order is stored as text, because setPvtRowSortOrder writes
        // Integer.toString, and parsed back here; unset gives "0" and so 0, and non-numeric text
        // throws NumberFormatException. getPvtColSortOrder works the same way.
        return Integer.parseInt(getString(FLD_PVT_SORT_ORDER, "0"));
    }

    public int getBucketNumber()
    {
        return getInteger(FLD_BUCKET_NUMBER, 0);
    }

    public int getBucketSize()
    {
        return getInteger(FLD_BUCKET_SIZE, 0);
    }

    public int getPvtColSortOrder()
    {
        return Integer.parseInt(getString(FLD_PVT_COL_SORT_ORDER, "0"));
    }

    public String getGuiNodeID()
    {
        return getString(FLD_GUI_NODE,"");
    }

    /**
     * Get the underlying database associated with this report
     * @return DBObject
     */
    public DBObject getDbObject()
    {
        log.debug("In ReportData.getDbObject");
        DBObject dbObj = null;
        // Looks up the row in usm_db by this object's db id; any lookup failure is logged and null
        // is returned, so callers must check for null.
        try {
            CommonDB db = CommonDB.getDB();
            dbObj = (DBObject) db.getObject(TBL_DB, getDbID());
        }
        catch (Exception e) {
            log.error("Error Could not find icdb object id=" + getDbID());
        }
        return dbObj;
    }



   /**
     *
     * @return Vector
     * @throws Exception
     */
    public Vector getVariables() throws Exception
    {
        // Same as getVariables(null, null): a fresh vector built only from this row's own variable
        // definitions and links.
        return getVariables(null, null);
    }

    /**
     *
     * @param rptVariables Vector
     * @return Vector
     * @throws Exception
     */
    public Vector getVariables(Vector rptVariables) throws Exception
    {
        return getVariables(rptVariables, null);
    }

    /**
     *
     * @param rptVariables Vector
     * @param knowVariables Hashtable
     * @return Vector
     * @throws Exception
     */
    public Vector getVariables(Vector rptVariables, Hashtable knowVariables) throws Exception
    {
        // Merges variables into one vector keyed by name, and the first source to supply a name
        // wins. The sources, in order, are the supplied vector, the names of knowVariables, the
        // inline report_variable_string, and the link table. The supplied vector is modified in
        // place and returned.
        log.debug("In ReportData.getVariables");
        Iterator itr;
        Vector varNames = new Vector();

        ReportVariable varObj = null;
        // When a vector is passed in, the names of its entries are recorded first so later sources
        // cannot add a second variable with the same name.
        if (rptVariables == null) {
            rptVariables = new Vector();
        }
        else {
            itr = rptVariables.iterator();
            while (itr.hasNext()) {
                DBObject obj = (DBObject) itr.next();
                String fldName = obj.getString(FLD_NAME);
                varNames.add(fldName);
            }
        }

        // Only the keys of knowVariables are used; they block same-named variables from being
        // added but contribute no objects themselves.
        if (knowVariables != null) {
            Enumeration k = knowVariables.keys();
            while (k.hasMoreElements()) {
                varNames.add(k.nextElement().toString());
            }
        }

        String vars = getString(FLD_REPORT_VARIABLE_INFO_STRING);
        log.debug("Vars = " + vars);

        // Two storage formats: a string starting with "VARNAME:" holds full definitions, one per
        // argument from Util.getArgs, each parsed with getKeyValue. Any other string is a list of
        // names looked up in usm_report_variable.
        if (vars != null && vars.startsWith("VARNAME:")) {
            Enumeration e = Util.getArgs(vars).elements();
            while (e.hasMoreElements()) {
                String varStr = (String) e.nextElement();
                // Each definition looks like VARNAME:x||VARTYPE:y||..., and keys missing from it
                // come back as empty strings.
                String varName = getKeyValue("VARNAME", "", varStr);
                if (!varNames.contains(varName)) {
                    String varType = getKeyValue("VARTYPE", "", varStr);
                    String varDataType = getKeyValue("VARDATATYPE", "", varStr);
                    String varPrompt = getKeyValue("VARPROMPT", "", varStr);
                    String varDefault = getKeyValue("VARDEFAULT", "", varStr);
                    String varCons = getKeyValue("VARCONSTRAINTS", "", varStr);
                    String varDes = getKeyValue("VARDESCRIPTION", "", varStr);

                    varObj = new ReportVariable();
                    // Inline variables have no table row, so the name doubles as the id and the
                    // status is forced to active.
                    varObj.setReportVariableID(varName);
                    varObj.setName(varName);
                    varObj.setType(varType);
                    varObj.setDataType(varDataType);
                    varObj.setPrompt(varPrompt);
                    varObj.setValue(varDefault);
                    varObj.setConstraints(varCons);
                    varObj.setStatus(FLD_ACTIVE);
                    varObj.setDescription(varDes);

                    rptVariables.addElement(varObj);
                    varNames.add(varName);
                }
            }
        }
        else {
            Enumeration e = Util.getArgs(vars).elements();
            while (e.hasMoreElements()) {
                String varName = (String) e.nextElement();
                if (!varNames.contains(varName)) {
                    try {
                        // A name listed in the string but not resolvable, whether the lookup
                        // throws or returns nothing usable, is logged and skipped rather than
                        // failing the whole call.
                        varObj = ReportVariable.getReportVariableName(varName);
                        varNames.add(varObj.getName());
                        rptVariables.addElement(varObj);
                    }
                    catch (Exception ex) {
                        log.error("Error: Variable names: " + varName + " not created in usm_report_variable but it exist in usm_report_data.report_variable_string");
                    }
                }
            }
        }

        log.debug("Getting Variables for ReportData");
        // Link-table variables come last, so an inline or caller-supplied variable of the same
        // name shadows them.
        Vector varVec = getAssociatedReportVariables();
        for (int i = 0; i < varVec.size(); i++) {
            ReportVariable assocVarObj = (ReportVariable)varVec.elementAt(i);
            String varName = assocVarObj.getName();

            if (!varNames.contains(varName)) {
                rptVariables.addElement(assocVarObj);
                varNames.add(varName);
            }
        }
        log.debug("Done ReportData.getVariables");

        varNames.clear();
        varNames = null;

        return rptVariables;

    }

    /**
     *
     * @return Vector
     */
    public Vector getAssociatedReportVariables()
    {
        // Loads each linked variable by id; on a query or load error the exception is logged and
        // whatever was collected so far is returned.
        log.debug("In ReportData.getAssociatedReportVariables");

        Vector retQry = new Vector();
        ReportVariable varObj = null;
        try
        {
        	CommonDB db= CommonDB.getDB();
        	Iterator iter=db.executeQuery(GET_ASSOC_REP_VARS_SQL, getReportDataID());
        	while(iter.hasNext())
        	{
        		DBObject obj = (DBObject) iter.next();
                String variableid = obj.getString(FLD_REPORT_VARIABLE_ID);
                varObj= ReportVariable.getReportVariable(variableid);
                retQry.add(varObj );
        	}
        }
        catch (Exception e) {
            log.error("Error occured in ReportData.getAssociatedReportVariables reportDataID = " + getReportDataID(), e);

        }
        return retQry;
    }

    //
    //  set methods
    /**
     *
     * @param reportDataID  String
     */
    public void setReportDataID(String reportDataID)
    {
    	m_reportDataId=reportDataID;
        put(FLD_REPORT_DATA_ID, reportDataID);
    }

    /**
     *
     * @param name String
     */
    public void setName(String name)
    {
        put(FLD_NAME, name);
    }

    /**
     *
     * @param status int
     */
    public void setStatus(int status)
    {
        put(FLD_STATUS, status);
    }

    /**
     *
     * @param type String
     */
    public void setType(String type)
    {
        put(FLD_TYPE, type);
    }

    /**
     *
     * @param description String
     */
    public void setDescription(String description)
    {
        put(FLD_DESCRIPTION, description);
    }

    /**
     *
     * @param dbID String
     */
    public void setDbID(String dbID)
    {
        put(FLD_DB_ID, dbID);
    }

    /**
     *
     * @param comment String
     */
    public void setComment(String comment)
    {
        put(FLD_COMMENT, comment);
    }

    /**
     *
     * @param timeStamp CADate
     */
    public void setTimeStamp(CADate timeStamp)
    {
        put(FLD_TIMESTAMP, timeStamp);
    }


    /**
     *
     * @param preActions String
     */
    public void setPreActions(String preActions)
    {
        put(FLD_PRE_ACTIONS, preActions);
    }

    /**
     *
     * @param queryString String
     */
    public void setQueryString(String queryString)
    {
        put(FLD_QUERY_STRING, queryString);
    }

    /**
     *
     * @param postActions String
     */
    public void setPostActions(String postActions)
    {
        put(FLD_POST_ACTIONS, postActions);
    }

    /**
     *
     * @param pageFunctions String
     */
    public void setPageFunctions(String pageFunctions)
    {
        put(FLD_PAGE_FUNCTIONS, pageFunctions);
    }

    /**
     *
     * @param reportFunctions String
     */
    public void setReportFunctions(String reportFunctions)
    {
        put(FLD_REPORT_FUNCTIONS, reportFunctions);
    }


    /**
     *
     * @param fields String
     */
    public void setFields(String fields)
    {
        put(FLD_FIELDS, fields);
    }

    /**
     * Field Value Mappings
     * @param fieldValueMapping String
     */
    public void setFieldValueMapping(String fieldValueMapping)
    {
        put(FLD_FIELD_VALUE_MAPPING, fieldValueMapping);
    }
    /**
     *
     * @param data1 String
     */
    public void setData1(String data1)
    {
        put(FLD_DATA1, data1);
    }

    /**
     *
     * @param data2 String
     */
    public void setData2(String data2)
    {
        put(FLD_DATA2, data2);
    }

    /**
     *
     * @param delimiter String
     */
    public void setDelimiter(String delimiter)
    {
        put(FLD_DELIMITER, delimiter);
    }

    /**
     *
     * @param myClass String
     */
    public void setClassName(String myClass)
    {
        put(FLD_CLASS, myClass);
    }

    /**
     *
     * @param reportVariableString String
     */
    public void setReportVariableString(String reportVariableString)
    {
        put(FLD_REPORT_VARIABLE_INFO_STRING, reportVariableString);
    }

    /**
     *
     * @param time int
     */
    public void setRefreshTime(int time)
    {
        put(FLD_REFRESH_TIME, time);
    }

    /**
     *
     * @param dataObjType int
     */
    public void setDataObjecType(int dataObjType)
    {
        put(FLD_DATA_OBJECT_TYPE, dataObjType);
    }


    /**
     *
     * @param folder String
     */
    public void setFolder(String folder)
    {
        put(FLD_FOLDER, folder);
    }

    /**
     *
     * @param owner String
     */
    @Override
    public void setOwner(String owner)
    {
        put(FLD_OWNER, owner);
    }

    /**
     *
     * @param regJoinQueryString String
     */
    public void setRegJoinQueryString(String regJoinQueryString)
    {
        put(FLD_REG_JOIN_QUERY_STRING, regJoinQueryString);
    }


    /**
     *
     * @param pvtrowfields String
     */
    public void setPvtRowFields(String pvtrowfields)
    {
        put(FLD_PVT_ROW_FIELDS, pvtrowfields);
    }

    /**
     *
     * @param pvtcolumnfields String
     */
    public void setPvtColumnFields(String pvtcolumnfields)
    {
        put(FLD_PVT_COLUMN_FIELDS , pvtcolumnfields);
    }

    /**
     *
     * @param pvtdatafields String
     */
    public void setPvtDataFields(String pvtdatafields)
    {
        put(FLD_PVT_DATA_FIELDS , pvtdatafields);
    }

    /**
     *
     * @param pvtaggregatefields String
     */
    public void setPvtAggregateFields(String pvtaggregatefields)
    {
        put(FLD_PVT_AGGREGATE_FIELDS , pvtaggregatefields);
    }

    /**
     *
     * @param dblocktype int
     */
    public void setDBlocktype(int dblocktype)
    {
        put(FLD_DB_LOCK_TYPE, dblocktype);
    }

    /**
     *
     * @param tot int
     */
    public void setPvtTotals(int tot)
    {
        put(FLD_PVT_TOTALS, tot);
    }

    /**
     *
     * @param type int
     */
    public void setPvtAggregateType(int type)
    {
        put(FLD_PVT_AGGREGATE_TYPE, type);
    }

    /**
     *
     * @param data String
     */
    public void setPvtData(String data)
    {
        put(FLD_PVT_DATA, data);
    }
    /**
     *
     * @param emptyCellValue String
     */
    public void setPvtEmptyCellValue(String emptyCellValue)
    {
        put(FLD_PVT_EMPTY_CELL_VALUE, emptyCellValue);
    }

    /**
     *
     * @param errorCellValue String
     */
    public void setPvtErrorCellValue(String errorCellValue)
    {
        put(FLD_PVT_ERROR_VALUE, errorCellValue);
    }

    /**
     *
     * @param org String
     */
    public void setPvtOrignalFields(String org)
    {
        put(FLD_PVT_ORIG_FIELDS , org);
    }

    /**
     *
     * @param sortOrder int
     */
    public void setPvtRowSortOrder(int sortOrder)
    {
        put(FLD_PVT_SORT_ORDER, Integer.toString(sortOrder));
    }

    /**
     *
     * @param bucketNo int
     */
    public void setBucketNumber(int bucketNo)
    {
        put(FLD_BUCKET_NUMBER, bucketNo);
    }

    /**
     *
     * @param bucketSize int
     */
    public void setBucketSize(int bucketSize)
    {
        put(FLD_BUCKET_SIZE, bucketSize);
    }

    /**
     *
     * @param sortOrder int
     */
    public void setPvtColSortOrder(int sortOrder)
    {
        put(FLD_PVT_COL_SORT_ORDER, Integer.toString(sortOrder));
    }

    /**
     *
     * @param guiNodeID String
     */
    public void setGuiNodeID(String guiNodeID)
    {
        put(FLD_GUI_NODE, guiNodeID);
    }

    /**
     *
     * @param varObjIDs Vector
     */
    public void setAssociatedReportVariables(Vector varObjIDs)
    {
    	CommonDB db=null;
        try{
        	// Replaces all link rows for this report data: the delete runs for any non-null
        	// vector, even an empty one, and then one insert per element. Elements must be
        	// Strings, since each is cast. Errors roll back and are only logged, never thrown.
        	db=CommonDB.getDB();
            if(varObjIDs.size()>=0)
            {
            	db.executeUpdate("delete from "+TBL_LINK_REPORT_VARIABLE_DATA+" where "+FLD_REPORT_DATA_ID+"=?", 
            			Arrays.asList(getReportDataID()));
            }
            String sql="insert into "+TBL_LINK_REPORT_VARIABLE_DATA+"( "+FLD_REPORT_VARIABLE_ID+","+
            FLD_REPORT_DATA_ID+" ) values(?, ?)";
            Iterator i=varObjIDs.iterator();
            while(i.hasNext())
            {
                db.executeUpdate(sql, 
                		Arrays.asList((String)i.next(),getReportDataID()));
            }

        }
        catch (Exception ex) {
        	if(db!=null)
        		db.rollback();
            log.error("RPTDAT00023",ex);
        }
    }

    /**
     *
     * @param reportVariableID String
     */
    public void addAssociatedReportVariables(String reportVariableID)
    {
    	CommonDB db=null;
    	try
    	{
    		// Inserts a single link row and commits it; a failure, such as a duplicate link if the
    		// table forbids one, is rolled back and logged, not thrown.
    		db=CommonDB.getDB();
    		db.executeUpdate("insert into " + TBL_LINK_REPORT_VARIABLE_DATA + " ("+FLD_REPORT_VARIABLE_ID + ", " + FLD_REPORT_DATA_ID + ")  values (?, ?)",
    				Arrays.<Object>asList(reportVariableID,getReportDataID()));
    		db.commit();
    	}
        catch (Exception e) {
        	if(db!=null)
        		db.rollback();
        	log.error("RPTDAT00024",e);
        }
    }

    /**
     *
     * @param reportVariableID String
     */
    public void removeAssociatedReportVariables(String reportVariableID)
    {
    }

    /**
     *
     * @return boolean
     */
    public boolean isAvailable()
    {
        // Only function-type rows can be unavailable: their query string must name a class
        // loadable by Class.forName, otherwise false is returned and a warning logged. Every other
        // type reports true without checks.
        if (getType().equalsIgnoreCase(ReportData.TY_FUNCTION)) {
            try {
                Class.forName(getQueryString());
            }
            catch (ClassNotFoundException e) {
                log.warn("Could not find report plugin class:" + getQueryString() +
                         ". Marking as unavailable.", e);
                return false;
            }
        }
        return true;
    }

    /**
     *
     * @param reportDataID  String
     * @return ReportData
     */
    public static ReportData getReportData(String reportDataID)
    {
        log.debug("In ReportData.getReportData, reportDataID = " + reportDataID);
        ReportData rptObj = null;
        // Returns null both when no row matches and when the lookup throws; the two cases are told
        // apart only by the error log.
        try {
            CommonDB db = CommonDB.getDB();
            rptObj = (ReportData) db.getObject(TBL_NAME, reportDataID);
        }
        catch (Exception ex) {
            log.error("Error occured ReportData.getReportData reportDataID:" + reportDataID, ex);
        }
        return rptObj;
    }

    /**
     * get ReportData object from report name
     * @param name String
     * @return ReportData
     */
    public static ReportData getReportDataFromName(String name)
    {
    	log.debug("In ReportData.getReportDataFromName name:" + name);
    	ReportData rptObj = null;
    	try
    	{
    		// When several rows share the name, only the first row returned by the query is used;
    		// errors give null.
    		CommonDB db = CommonDB.getDB();
    		String sql = "select * from " + ReportData.TBL_NAME + " where " + ReportData.FLD_NAME + " = ?";
    		Iterator iter=db.executeQuery(sql, name);
    		if(iter.hasNext())
    		{
    			rptObj=(ReportData) iter.next();
    		}
    		db.commit();
    	}
    	catch (Exception ex) 
    	{
    		log.error("Error occured ReportData.getReportDataFromName name:" + name, ex);
    		return null;
    	}
    	return rptObj;
    }

    /**
     * Iterator over report data
     * @param whereExp String
     * @param subs List
     * @return Iterator
     * @throws Exception
     */
    public static Iterator<IDataObject> query(String whereExp, List<String> subs) throws Exception
    {
    	log.debug("In ReportData.query");
    	// The where expression is appended verbatim and only the values in subs are bound as
    	// parameters, so callers must build whereExp with ? markers for any user-supplied value.
    	String sql= "select * from "+TBL_NAME;
    	if(!Util.isEmpty(whereExp))
    	{
    		sql+= " where " + whereExp;
    	}
    	CommonDB db= CommonDB.getDB();
    	Iterator<IDataObject> iter=db.executeQuery(sql, subs);
    	return iter;
    }


    /**
     * Bulk List of datasets filtered according to what information is visible in the
     * context of the given user and domain.
     *
     * @return List
     */
    public static List list(String whereExp, List<Object> subs,
                            LoggedInUser user)
    {
        log.debug("In ReportData.list");

        Iterator iter;
        List list = new ArrayList();

        try {

            CommonDB db = CommonDB.getDB();
            // Rows whose plugin class cannot be loaded are dropped before the permission check,
            // and the rest are passed to Permission.getBatchPermissions for list access in the
            // order the query returned them.
            iter = db.queryObjects(ReportData.TBL_NAME, whereExp, subs);
            LinkedList reportList = new LinkedList();
            while (iter.hasNext()) {
                ReportData reportDataObj = (ReportData) iter.next();

                if (!reportDataObj.isAvailable()) {
                    log.debug("Plugin Class Not Found:"
                              + reportDataObj.getQueryString() + "\tData ID:" +
                              reportDataObj.getDataID());
                    continue;
                }

                String varStr = reportDataObj.getReportVariableString();
                // Each single quote in the variable string gets a backslash before it, for example
                // a'b becomes a\'b; this changes the object in memory, not the stored row.
                reportDataObj.setReportVariableString(varStr.replaceAll(Pattern.quote("'"), Matcher.quoteReplacement("\\'")));
                reportList.add(reportDataObj);
            }
            list = Permission.getBatchPermissions(reportList, user,
                                                  Permission.AccessType.LIST_ACCESS);
        }
        catch (Exception e) {
            // On any error the list built so far is not returned: the result is whatever list was
            // assigned last, initially an empty ArrayList.
            log.error("Error in ReportData.list query", e);
        }

        return list;
    }


    /**
     * Get Hashtable of System Variable with appropriately set values.  System
     * variables always take precedence over the domain DB variables.
     * @param variables String
     * @param domainID String
     * @param user User
     * @return Hashtable
     * @throws Exception
     */
    public static Hashtable getVariables(String variables, String domainID, User user) throws Exception
    {
    	// With a null time zone, parseForSystemValues falls back to the JVM default zone.
    	return getVariables(variables, domainID, user, null);
    }

    /**
     * Get Hashtable of System Variable with appropriately set values.  System
     *  variables always take precedence over the domain DB variables.
     * @param variables String
     * @param domainID String
     * @param user User
     * @param tz
     * @return Hashtable
     * @throws Exception
     */
    
    public static Hashtable getVariables(String variables, String domainID, User user,TimeZone tz)
    throws Exception
    {
        log.debug("In ReportData.getVariables");

        log.debug("variables: " + variables);

        // Builds a fresh table from the variables string; the four fixed entries at the end are
        // put last, so they replace any parsed entry with the same name.
        String spdomain = TenantHelper.getServiceProviderID();

        Hashtable varNC = new Hashtable();
        varNC.put("", "variables");

        Vector nameValueVars = Util.getArgs(variables);

        for (int i = 0; i < nameValueVars.size(); i++) {
            String nameValue = nameValueVars.elementAt(i).toString();
            String name = nameValue;
            String value = "";
            // Only a colon after the first character splits name from value; an argument such as
            // "x" or ":x" becomes a name with an empty value, and only split values are run
            // through parseForSystemValues.
            if (nameValue.indexOf(":") > 0) {
                name = Util.getArgName(nameValue);
                value = Util.getArgValue(nameValue);
                value=parseForSystemValues(value,tz);
            }
            if (name.length() > 0) {
                // Backslashes are doubled before storing, for example a\b is stored as a\\b;
                // USER_ID gets the same doubling but the domain entries do not.
                varNC.put(name,value.replaceAll("\\\\","\\\\\\\\"));
            }
        }
        varNC.put("USER_DEFAULT_DOMAIN", user.getDefaultDomain());
        varNC.put("USER_DOMAIN", domainID);
        varNC.put("DOMAINID", spdomain);
        varNC.put("USER_ID", user.getUserID().replaceAll("\\\\","\\\\\\\\"));
        return varNC;
    }
    
    /**
     * Builds a comma separated list of the quoted given domain
     * and the IDs of its direct sub domains
     * 
     * @param domain String
     * @return String
     */
    private static String getAllDomains(String domain)
    {

        // Support for Multi Tenant - Retrieve all Domains for the given domain
        String domains = "'" + domain + "',";
        log.debug("GetAllDomains  called for domain:" + domains);
        try {
            //Retrieve all sub domains:
            String whereExp = "parent_tenant_id = '" + domain.replace("'", "''") + "'";
            java.util.Iterator itr = TenantHelper.query(whereExp);
            while (itr.hasNext()) {
                Tenant tObj = (Tenant) itr.next();
                String domainID = tObj.getTenantID();
                domains += "'" + domainID + "',";
            }
            //Drop the trailing comma:
            domains = domains.substring(0, domains.length() - 1);
        }
        catch (Exception e) {
            log.error("Exception while getting domains",e);
        }
        return domains;
    }
    
    /**
     * Helper function which will get get the variables
     * from the variable list and compose it with proper value
     * 
     * @param varStr String
     * @param varNC Hashtable
     * @param tenant Tenant
     * @param sTz TimeZone
     * @return Object
     */    
    private static Object getVariableObject(String varStr, Hashtable varNC,Tenant tenant,TimeZone sTz)
    {
    	// Strips the first and last characters, the % delimiters, from the matched reference, so
    	// %count% looks up count.
    	String varName = varStr.substring(1, varStr.length() - 1);
    	ReportVariable rptVarObj = ReportVariable.getReportVariableName(varName);
    	String varValue = getVariableValue(varName, varNC);

    	String varType="";
    	// The data type comes from the variable's table definition; without one the type is empty
    	// and the method returns "".
    	if (rptVarObj != null) {
    		varType = rptVarObj.getDataType();
    	}

    	// Dispatch is case-insensitive on the data type. An empty value, or a type not listed,
    	// yields "". A numeric type with non-numeric text throws NumberFormatException to the
    	// caller, and an Integer variable with value "5" returns Integer 5.
    	if (varType.equalsIgnoreCase("DATE") && varValue != null && varValue.length() > 0) {
    		return  getDateVariableValue(varValue, varName,tenant,sTz);
    	} 
        else if (varType.equalsIgnoreCase("string") && varValue != null && varValue.length() > 0) {
    		return  getStringVariableValue(varValue,varName,rptVarObj, tenant,sTz);
    	}
        else if (varType.equalsIgnoreCase("Integer") && varValue != null && varValue.length() > 0) {
    		return  Integer.parseInt(varValue);
    	}
        else if (varType.equalsIgnoreCase("Double") && varValue != null && varValue.length() > 0) {
    		return Double.parseDouble(varValue);
    	}
        else if (varType.equalsIgnoreCase("Long") && varValue != null && varValue.length() > 0) {
    		return  Long.parseLong(varValue);
    	}
        else if (varType.equalsIgnoreCase("Short") && varValue != null && varValue.length() > 0) {
    		return Short.parseShort(varValue);
    	}
    	return "";
    }
    
    
    private static String getVariableValue(String varName,Hashtable varNC)
    {
    	// Resolves a value in a fixed order: ALL_USER_DOMAIN expands to USER_DOMAIN plus its
    	// sub-domains, while any other name is tried as given, then lower-case, then upper-case.
    	// Failing that, the definition's default value is used, and "" when there is no
    	// definition.
    	String varValue = null;
    	ReportVariable rptVarObj = ReportVariable.getReportVariableName(varName);
    	if (varName.equalsIgnoreCase("ALL_USER_DOMAIN")) {
    		String domainValue = (String)varNC.get("USER_DOMAIN");
    		if (domainValue == null) {
    			domainValue = "";
    		}
    		varValue = getAllDomains(domainValue);
    	}
    	else {
    		Object oVal = varNC.get(varName);
    		if (oVal == null) {
    			oVal = varNC.get(varName.toLowerCase());
    		}
    		if (oVal == null) {
    			oVal = varNC.get(varName.toUpperCase());
    		}

    		if (oVal != null){
    			varValue = oVal.toString();
    		}

    	}
    	if(varValue == null){
    		if(rptVarObj != null){
    			varValue = rptVarObj.getValue();
    		}else {
    			varValue = "";
    		}
    	}
    	return varValue;
    }

    /**
     * Helper function for string data type variables: normalises the
     * delimiters of multi-select values to commas and substitutes
     * system values
     * 
     * @param varValue String
     * @param varName String
     * @param rptVarObj ReportVariable
     * @param tenant Tenant
     * @param sTz TimeZone
     * @return Object
     */    
    private static Object getStringVariableValue(String varValue,String varName,ReportVariable rptVarObj, Tenant tenant, TimeZone sTz)
    {
    	// Callers reach this only with a non-null definition, because a string data type can only
    	// come from one.
    	HashMap varConsMap = rptVarObj.getConstraintsMap();

        if (varConsMap != null) {
            String sInputType = (String)varConsMap.get("INPUTTYPE");
            String sMultiple = (String)varConsMap.get("MULTIPLE");
            if (sInputType == null) sInputType = "";
            if (sMultiple == null) sMultiple = "";

            // Normalisation applies only to multi-select inputs that also define MULTIDELIM;
            // single values and other input types pass straight through to system value parsing.
            if (sInputType.equalsIgnoreCase("SELECT") && sMultiple.equalsIgnoreCase("yes")) {
                String multiDel = (String)varConsMap.get("MULTIDELIM");
                if (multiDel != null) {
                	varValue = varValue.replaceAll("'", "\\'");
                	varValue = varValue.replaceAll("\"", "\\\"");
                	//Remove all MULTIDELIM entered delimiters except escaped
                	varValue = varValue.replaceAll("(?<!\\\\),\\s*",",");
                	varValue = varValue.replaceAll("(?<!\\\\)\\$\\s*",",");
                	varValue = varValue.replaceAll("(?<!\\\\)\\.\\s*",",");
                	varValue = varValue.replaceAll("(?<!\\\\)\\|\\s*",",");
                }
            }
        }
        // System date tokens are expanded after the delimiters are normalised, so a delimiter
        // inside a token's Format(...) is also rewritten first.
        varValue= parseForSystemValues(varValue, sTz); //parse for system values before creating query
        return varValue;
    }
    
    
    /**
     * Called when a quoted literal that contained a variable closes: quotedString holds the
     * literal with the variable already inlined. It appends the placeholders to paramQuery and the
     * matching values to subs.
     */
    private static void getStringVariableValueForInClause(ReportVariable rptVarObj,StringBuffer paramQuery,StringBuffer quotedString,
    		List<Object> subs,Tenant tenant,TimeZone sTz)
    {
    	HashMap varConsMap = (rptVarObj != null) ? rptVarObj.getConstraintsMap() : null;

        if (varConsMap != null) {
            String sInputType = (String) varConsMap.get("INPUTTYPE");
            String sMultiple = (String) varConsMap.get("MULTIPLE");
            if (sInputType == null)
                sInputType = "";
            if (sMultiple == null)
                sMultiple = "";

            if (sInputType.equalsIgnoreCase("SELECT") && sMultiple.equalsIgnoreCase("yes")) {
                String multiDel = (String) varConsMap.get("MULTIDELIM");
                if (multiDel != null) {

                    // For a multi-select, the literal is split on unescaped commas into one ? per
                    // element, so 'a,b\,c' becomes ?,? with subs "a" and "b,c". The escaped
                    // delimiters are unescaped before each value is added.
                    for (String eachString : quotedString.toString().split("(?<!\\\\),\\s*")) {
                    	paramQuery.append("?,");
                    	eachString = eachString.replace("\\,", ",");
                    	eachString = eachString.replace("\\.",".");
                    	eachString = eachString.replace("\\$","$");
                    	eachString = eachString.replace("\\|","|");
                    	// String variables add each element as text; any other data type converts
                    	// each element with getFormattedReportVariableValueForInClause, such as a
                    	// Date element to a GMT CADate.
                    	if(rptVarObj.getDataType().equalsIgnoreCase("string")){
                    		subs.add(eachString);
                    	}
                    	else{
                    		subs.add(getFormattedReportVariableValueForInClause(rptVarObj,eachString, tenant, sTz));
                    	}
                    }
                    // Drops the comma after the last placeholder; since split always yields at
                    // least one element, at least one ? remains.
                    if(paramQuery.toString().endsWith(","))
                    	paramQuery.deleteCharAt(paramQuery.toString().length()-1);
                }
            }
            else {
                // When the definition is not a multi-select, or has no constraints, the whole
                // literal becomes one ? with escaped delimiters restored to plain characters.
                paramQuery.append("?");
                subs.add(quotedString.toString().replace("\\,", ",").replace("\\.", ".").replace("\\$","$").replace("\\|", "|"));
            }
        }
        else {
            paramQuery.append("?");
            subs.add(quotedString.toString().replace("\\,", ",").replace("\\.", ".").replace("\\$","$").replace("\\|", "|"));
        }
    }
    
    private static Object getFormattedReportVariableValueForInClause(ReportVariable rptVarObj,String varValue, Tenant tenant,TimeZone sTz)
    {
	    // Same type dispatch as getVariableObject, but for one element of an IN-clause list whose
	    // value is already known; the name comes from the definition and is empty without one.
	    String varType="";
	    String varName="";
	    if (rptVarObj != null) {
	        varType = rptVarObj.getDataType();
	        varName=rptVarObj.getName();
	    }
	
	    if (varType.equalsIgnoreCase("DATE") && varValue != null && varValue.length() > 0) {
	        return   getDateVariableValue(varValue, varName, tenant, sTz);
	    }
        else if (varType.equalsIgnoreCase("string") && varValue != null && varValue.length() > 0) {
	        return  getStringVariableValue(varValue, varName, rptVarObj, tenant, sTz);
	    }
        else if (varType.equalsIgnoreCase("Integer") && varValue != null && varValue.length() > 0) {
	        return  Integer.parseInt(varValue);
	    }
        else if (varType.equalsIgnoreCase("Double") && varValue != null && varValue.length() > 0) {
	        return  Double.parseDouble(varValue);
	    }
        else if (varType.equalsIgnoreCase("Long") && varValue != null && varValue.length() > 0) {
	        return  Long.parseLong(varValue);
	    }
        else if (varType.equalsIgnoreCase("Short") && varValue != null && varValue.length() > 0) {
	        return Short.parseShort(varValue);
	    }
	    return "";
    }
    
    /**
     * Helper function which will get get the date data type
     * variables from the variable list and will convert it to
     * proper calendar data format to make it eligible for the DB query
     * 
     * @param varValue String
     * @param varName String
     * @param tenant Tenant
     * @param sTz TimeZone
     * @return Object
     */    
    private static Object getDateVariableValue(String varValue, String varName, Tenant tenant,TimeZone sTz)
    {
    	CADate dateValue=null;
    	try{
    		// A variable named exactly "today", case-sensitively, ignores its value and returns
    		// the current time in GMT.
    		if(varName.equals("today"))
    		{
    			dateValue= CADate.getGMT();
    		}
    		else
    		{
    			try {
    				// The value is first read as MM/dd/yyyy HH:mm:ss in the caller's zone. If that
    				// throws IllegalArgumentException, the tenant's date and time format is tried.
    				// Either result is converted to GMT.
    				dateValue =  new CADate(varValue, "MM/dd/yyyy HH:mm:ss",sTz).toGMT();
    			}
    			catch (IllegalArgumentException iae) {
    				if (tenant == null) {
	                    throw new NullPointerException("Tenant is null");
	                }
	                String dateFormat = tenant.getDateFormat()+" "+tenant.getTimeFormat();
	                dateValue= new CADate(varValue,dateFormat,sTz).toGMT();
                }
    		}
    		return dateValue;
    	}
    	catch(Exception e)
    	{
    		// Every failure, including a missing tenant on the fallback path, is logged and
    		// rethrown as an unchecked RuntimeException, which aborts ParseForVariables.
    		log.error("Error: Could not parse variable of type date, varName="+varName+", varValue="+varValue, e);
    		throw new RuntimeException(e);
    	}	
    }
    
    
    /**
     * Parse this report data query and replace all variables which
     * are in the format of %xxx%.
     *
     * Values for these variables are retrieved from the hashtable.
     *
     * An unquoted %variable% becomes a ? placeholder and its value is added
     * to the subs list. Inside a quoted literal the value is inlined, and when
     * the literal closes it is turned into one or more ? placeholders whose
     * values are added to the subs list. A doubled quote is kept as an
     * escaped quote and %% becomes a single %.
     *
     * @param varNC Hashtable
     * @param qryToParse String
     * @param sTz TimeZone
     * @param dbObj DBSource
     * @param tenant Tenant
     * @return DBObject
     */
    public static DBObject ParseForVariables(Hashtable varNC, String qryToParse, TimeZone sTz, DBSource dbObj,Tenant tenant) throws Exception
    {
        // buffer points at the StringBuffer currently receiving text: paramQuery outside a literal
        // and quotedString inside one. The flags track whether the scan is inside a literal and
        // whether the previous quote was the first half of a doubled quote.
        List<Object> subs = new LinkedList<Object>();
        StringBuffer paramQuery = new StringBuffer();
        StringBuffer quotedString = new StringBuffer();
        StringBuffer buffer = paramQuery;
        boolean quote = false;
        boolean escapedQuote = false;
        boolean escapedNQuote = false;
        String variableName = null;

        // The pattern matches N', a lone quote, or %name% with no % or quote inside; "%%" also
        // matches because the name part may be empty.
        Pattern p = Pattern.compile("N'|'|(%[^%']*%)");
        Matcher m = p.matcher(qryToParse);
        Object replacement = null;
        
        for (boolean found = m.find(); found; found = m.find()) //creates query template with ?
        {
            String matchedString = m.group();
            if (matchedString.equals("'") || matchedString.equals("N'")) {          
                // An opening quote, including the N of N', is dropped: the text before it goes to
                // paramQuery and the text after it collects in quotedString until the literal
                // closes.
                if(!quote){                                         //opening quote
                    m.appendReplacement(buffer, "");
                    buffer = quotedString;                
                    quote = true;    
                }else if(escapedQuote){                     //second quote of an escaped ''
                    m.appendReplacement(buffer, "'");
                    escapedQuote = false;
                }else if(escapedNQuote){
                    m.appendReplacement(buffer, "N'");
                    escapedNQuote = false;
                }else if((qryToParse.length() != m.end()) && (qryToParse.charAt(m.end()) == '\'')){
                    m.appendReplacement(buffer, "");
                    if(matchedString.equals("'")){
                        escapedQuote = true;
                    }else if(matchedString.equals("N'")){
                        escapedNQuote = true;
                    }
                    
                }else {                                     //closing quote
                    // A closing quote turns the collected literal into placeholders. If a variable
                    // was inlined inside it, getStringVariableValueForInClause may emit several ?;
                    // otherwise the literal becomes one ? with its text as the value. All literal
                    // state is reset for the next one.
                    m.appendReplacement(buffer, "");                                    
                    if(null != variableName){
                        String varStr = variableName;
                        String varName = varStr.substring(1, varStr.length() - 1);
                        ReportVariable rptVarObj = ReportVariable.getReportVariableName(varName);
                        getStringVariableValueForInClause(rptVarObj,paramQuery,quotedString,subs,tenant,sTz);
                    }else{
                        paramQuery.append("?");
                        subs.add(quotedString.toString());
                    }
                    buffer = paramQuery;
                    quote = false;
                    escapedQuote = false;
                    escapedNQuote = false;
                    quotedString = new StringBuffer();
                    variableName = null;
                }            
            }else { 
                if ("%%".equals(m.group())) {
					m.appendReplacement(buffer, "%"); //if  what is %%
				} else {
					variableName = m.group();
					// The variable's typed value is resolved even inside a literal, where it is
					// inlined as text.
					replacement = getVariableObject(variableName,varNC,tenant,sTz);
					//escapeing $ from the string if needed
					if (quote && replacement instanceof String) {
						// Dollar signs are escaped because appendReplacement reads $ as a group
						// reference, so a value a$b is written literally as a$b.
						replacement = replacement.toString().replaceAll("\\$", "\\\\\\$");
					}  
					
					if (quote)
						m.appendReplacement(buffer, replacement.toString()); //if what is '%xyz%'
					else {
						// Outside a literal the reference becomes a ? and the typed value is
						// queued in subs; variableName is cleared so a later closing quote does
						// not treat its literal as holding this variable.
						m.appendReplacement(buffer, "?");  //if what is %xyz%
						subs.add(replacement);
						variableName = null;
					}
				}
            }            
        }
        m.appendTail(paramQuery);
        String query = paramQuery.toString();
        // Second pass: the question marks of the parameterized query are filled in order with the
        // text form of each value from getStringValue, quoted by quoteReplacement so $ and
        // backslashes stay literal; the pass stops early if the query runs out of question marks.
        Matcher qm = Pattern.compile("\\?").matcher(query);
        StringBuffer filled = new StringBuffer();
        // fill in the placeholders, formatting date values
        for (Object sub : subs) { 
           if(!qm.find()){
           	break;
           }
           qm.appendReplacement(filled, Matcher.quoteReplacement(getStringValue(sub, tenant, sTz, dbObj)));
        }
        qm.appendTail(filled);
        query = filled.toString();
        // The result carries three entries: the filled query text, the ? template, and the values
        // in placeholder order. For a = %x% and b = 'lit' with integer x of 5, paramQuery is a = ?
        // and b = ?, and subs is [5, "lit"].
        DBObject result = new DBObject("");
        result.add("query", query);
        result.add("paramQuery", paramQuery.toString());
        result.add("subs", subs);

        return result;
    }
    

    private static String getStringValue(Object sub,Tenant tenant, TimeZone sTz, DBSource dbObj) throws Exception
    {
    	String strVal=null;
    	// Without a DBSource, dates use the tenant's date and time format, or the CADate default
    	// format, in the given zone, and other values use toString. With one, the text comes from
    	// dbObj.getQueryExpr for the value.
    	if(dbObj== null)
    	{
    		if(sub instanceof com.ca.usm.datasource.CADate)
    		{
    			String dateFormat="";
    			if(tenant!=null)
    			{
    				dateFormat= tenant.getDateFormat()+" "+tenant.getTimeFormat();
	                
    			}
    			else
    			{
    				dateFormat=CADate.getDefaultFormat();
    			}
    			strVal=((com.ca.usm.datasource.CADate)sub).toString(dateFormat,sTz);
    		}
    		else {
    			strVal=sub.toString();
			}
    	}
    	else
    	{
    		strVal=dbObj.getQueryExpr(sub);
    	}
        return strVal;
    }

    /**
     * Helper function to parse value string and return the key according to it.
     *
     * @param strKey String
     * @param strDefault String
     * @param varStr String
     * @return String
     */
    public static String getKeyValue(String strKey, String strDefault, String varStr)
    {
        // Returns the text after KEY: up to the next "||" or the end, or strDefault when the key
        // is absent. For example, VARTYPE in VARNAME:a||VARTYPE:list||VARPROMPT:p gives list.
        log.debug("In ReportData.getKeyValue");
        int keyPos;
        int strSearchLen;
        String strNew = "";
        String strReturn = "";
        String strSearch = strKey + ":";
        strSearchLen = strSearch.length();

        String strValueStringCopy = varStr;
        keyPos = strValueStringCopy.indexOf(strSearch);

        // A key found past position 1 counts only when a pipe sits one or two characters before
        // it; otherwise the search restarts after that hit, so MYVARTYPE: inside another value is
        // not taken as VARTYPE:.
        if (keyPos > 1) {   //To check if PIPE preceding this keyword is escaped or not

            while (  (keyPos != -1) && strValueStringCopy.charAt(keyPos - 1) != '|' && strValueStringCopy.charAt(keyPos - 2) != '|') {

                strValueStringCopy = strValueStringCopy.substring(keyPos + strSearchLen);
                keyPos = strValueStringCopy.indexOf(strSearch);

            }

        }
        if (keyPos >= 0) {
            strNew = strValueStringCopy.substring(keyPos + strSearchLen);
            int iPos = strNew.indexOf("||");
            if (iPos >= 0) {
                strReturn = strNew.substring(0, iPos);
            }
            else {
                strReturn = strNew;
            }
        }
        else {
            strReturn = strDefault;
        }
        return strReturn;
    }

    public Vector getAssociatedDataViews() {
		log.debug("In ReportData:GetAssociatedDataViews");

    	Vector retQry = new Vector();
    	try
    	{
    		CommonDB db=CommonDB.getDB();       
            // Each returned row carries report_dataview_id and name; on a query error the views
            // collected so far are returned and the error is logged.
            Iterator iter= db.executeQuery(GET_ASSOC_DATA_VIEW_SQL, getReportDataID());
            while( iter.hasNext())
            {
                retQry.add(iter.next());
            }
    	}
    	catch (Exception e) {
    		log.error("RPTDAT0026",e);

    	}
        return retQry;
    }

    /**
     * Substitute system-defined variables within the given string.  This method handles
     * the following formats
     *     %TODAY|Format(yyyy-MM-dd hh:mm a)|Days(+1)|TZ(gmt)%
     *
     * TodayOptions:
     *     Format(FORMAT)
     *      Sets the format of the substituted date using standard Java date
     *      templates (for example, yyyy-MM-dd hh:mm a)
     *
     *     Days(+/-DAYS)
     *      Offset today by some number of days
     *
     *     Weeks, Hours, Minutes, Seconds(+/-N)
     *      Offset today by some number of the given unit
     *
     *     Months(+/-MONTHS)
     *      Offset today by some number of months
     *
     *     Years(+/-YEARS)
     *      Offset today by some number of years
     *
     *     TZ(TZNAME)
     *      Use a specific timezone other than the default for the user.  This may be
     *      used the get the ending GMT time for today's date:
     *          Format(yyyy-MM-dd hh:mm:ss a)|TZ(gmt)%
     *
     * Supported Values:
     *  START_OF_TODAY
     *  END_OF_TODAY
     *  START_OF_CURRENT_MONTH
     *  END_OF_CURRENT_MONTH
     *  START_OF_CURRENT_YEAR
     *  END_OF_CURRENT_YEAR
     *  TODAY
     *
     * @param orig String
     * @param userTz TimeZone
     * @return String
     */
    public static String parseForSystemValues( String orig, TimeZone userTz)
    {
        // Each token between a pair of variable identifiers is split on pipes into a system name
        // followed by Attr(value) options. The token is anchored, offset, formatted, and then its
        // text is replaced in the result. All tokens share one base instant.
        log.debug("In ReportData.parseForSystemValues orig" + orig);
        String newStr = orig;

        if (userTz == null) {
            userTz = TimeZone.getDefault();
        }

        // The null check comes after the zone default, so a null input simply returns null; input
        // without any identifier is returned unchanged.
        if (orig == null) return null;

        int s = orig.indexOf(ReportUtil.getVariableIdentifier());
        if (s == -1) return orig;

        CADate dt1 = new CADate();
        // Milliseconds are zeroed once on the shared base time, and each token works on its own
        // clone so offsets never accumulate across tokens.
        dt1.set(Calendar.MILLISECOND, 0);

        while (s != -1) {
            CADate dt = dt1.clone();

            int addDays = 0;
            int addMonths = 0;
            int addYears = 0;
            int addWeeks = 0;
            int addHours = 0;
            int addMinutes = 0;
            int addSeconds = 0;

            TimeZone tz = null;
            String dateFmt = null;
            // Skips one character, the opening identifier, so the token text runs from here to the
            // next identifier.
            s += 1;
            int e = orig.indexOf(ReportUtil.getVariableIdentifier(), s);
            // An opening identifier with no closing one ends the scan and leaves the rest of the
            // string untouched.
            if (e == -1) break;

            String sysVar = "";
            String var = orig.substring(s, e);
            // Two adjacent identifiers produce an empty token, which is skipped without
            // substitution.
            if(var.length() == 0){
            	continue;
            }
            
            int q = var.indexOf("|");
            if (q == -1) sysVar = var;

            int p = 0;
            boolean first = true;
            String tzStr = null;
            while (q != -1) {
                String varAttrib = null;
                String varAttribValue = null;

                if (first) {
                    // The first piece is the system value name, and every later piece must have
                    // the form Name(value), otherwise substring throws. For Days(+1) the attribute
                    // is Days and the value 1, after the leading plus is removed.
                    sysVar = var.substring(p, q);
                }
                else {
                	String varAttribStr = var.substring(p,q);
                	int m = varAttribStr.indexOf("(");
                	int n = varAttribStr.indexOf(")");
                	varAttrib = varAttribStr.substring(0,m);
                	varAttribValue = varAttribStr.substring(m+1,n);
                }

                q += 1;
                p = q;
                q = var.indexOf("|", p);

                // The last piece has no trailing pipe, so its end is taken as the end of the
                // token.
                if (q == -1 && p < var.length()) q = var.length();
                first = false;
                // The first piece carries no attribute, so it sets only the name; unrecognised
                // attribute names are ignored.
                if (varAttrib == null) continue;

                varAttrib = varAttrib.trim();
                varAttribValue = varAttribValue.trim();
                if(varAttribValue.startsWith("+"))
					 varAttribValue = varAttribValue.substring(1);
                
                if (varAttrib.equalsIgnoreCase("format")) {
                    dateFmt = varAttribValue;
                }
                else if (varAttrib.equalsIgnoreCase("days")) {
                    addDays = Integer.parseInt(varAttribValue);
                }
                else if (varAttrib.equalsIgnoreCase("weeks")) {
                    addWeeks = Integer.parseInt(varAttribValue);
                }
                else if (varAttrib.equalsIgnoreCase("months")) {
                    addMonths = Integer.parseInt(varAttribValue);
                }
                else if (varAttrib.equalsIgnoreCase("years")) {
                    addYears = Integer.parseInt(varAttribValue);
                }
                else if (varAttrib.equalsIgnoreCase("hours")) {
                    addHours = Integer.parseInt(varAttribValue);
                }
                else if (varAttrib.equalsIgnoreCase("minutes")) {
                    addMinutes = Integer.parseInt(varAttribValue);
                }
                else if (varAttrib.equalsIgnoreCase("seconds")) {
                    addSeconds = Integer.parseInt(varAttribValue);
                }
                else if (varAttrib.equalsIgnoreCase("tz")) {
                    tzStr = varAttribValue;
                }
               
            }
            
        	 // TZ(gmt) selects the CADate GMT zone and any other name is looked up by
        	 // CADate.getTimeZone; without TZ the user's zone applies, and the zone is set before
        	 // the anchors so they are computed in it.
        	 if (tzStr != null && tzStr.length() >0) {
                 if (tzStr.equalsIgnoreCase("gmt")) {
                     tz = CADate.GMT;
                 }
                 else {
                     tz = CADate.getTimeZone(tzStr);
                 }
                 dt.setTimeZone(tz);
             }
        	
			else {
			    tz = userTz;
			}
		
            dt.setTimeZone(tz);

            if (sysVar.equalsIgnoreCase("START_OF_TODAY")) {
                dt.setTimeOfDay(0, 0, 0);
            }
            else if (sysVar.equalsIgnoreCase("END_OF_TODAY")) {
                dt.setTimeOfDay(23, 59, 59);
            }
            else if (sysVar.equalsIgnoreCase("START_OF_CURRENT_MONTH")) {
                dt.set(Calendar.DAY_OF_MONTH, 1);
                dt.setTimeOfDay(0, 0, 0);
            }
            else if (sysVar.equalsIgnoreCase("END_OF_CURRENT_MONTH")) {
                // Moving to day 1 of the next month and then subtracting the new day-of-month,
                // which is 1, lands on the last day of the current month whether it has 28, 29, 30
                // or 31 days.
                dt.set(Calendar.DAY_OF_MONTH, 1);
                dt.set(Calendar.MONTH, dt.get(Calendar.MONTH) + 1);
                dt.add(Calendar.DAY_OF_MONTH, -dt.get(Calendar.DAY_OF_MONTH));
                dt.setTimeOfDay(23, 59, 59);
            }
            else if (sysVar.equalsIgnoreCase("START_OF_CURRENT_YEAR")) {
                dt.set(Calendar.DAY_OF_MONTH, 1);
                dt.set(Calendar.MONTH, 0);
                dt.setTimeOfDay(0, 0, 0);
            }
            else if (sysVar.equalsIgnoreCase("END_OF_CURRENT_YEAR")) {
                dt.set(Calendar.DAY_OF_MONTH, 31);
                dt.set(Calendar.MONTH, Calendar.DECEMBER);
                dt.setTimeOfDay(23, 59, 59);
            }
            else if (!sysVar.equalsIgnoreCase("TODAY")) {
                return newStr;
            }

            // Offsets are applied after anchoring, so START_OF_TODAY|Days(-1) gives midnight at
            // the start of the previous day; the units are added from seconds up to years in this
            // fixed order.
            dt.add(Calendar.SECOND, addSeconds);
            dt.add(Calendar.MINUTE, addMinutes);
            dt.add(Calendar.HOUR_OF_DAY, addHours);
            dt.add(Calendar.DATE, addDays);
            dt.add(Calendar.WEEK_OF_YEAR, addWeeks);
            dt.add(Calendar.MONTH, addMonths);
            dt.add(Calendar.YEAR, addYears);

            String varValue = "";
            // Without a Format option the default pattern is used; if formatting throws, the error
            // is logged and the token is replaced by an empty string.
            String dtFMTODV = (dateFmt != null) ? dateFmt : "dd MMM yyyy hh-mm a";
            try {
                 varValue = dt.toString(dtFMTODV);
            }
            catch (Exception e1) {
              log.error(e1.getMessage(),e1);
            }

            // The full token, identifiers included, is rebuilt so the replacement removes the
            // delimiters together with the token text.
            var = ReportUtil.getVariableIdentifier() + var + ReportUtil.getVariableIdentifier();
            newStr = ReportUtil.ReplaceString(newStr,var,varValue,false);
            // The search resumes in the original string after the closing identifier, so
            // substituted text is never rescanned.
            s = orig.indexOf(ReportUtil.getVariableIdentifier(),e+1);
        }
        return newStr;
    }

    /**
     *
     * @param dbids String
     * @return Iterator
     * @throws Exception
     */
    public static Iterator listofObjectsUsingDB(String dbids) throws Exception
    {
        log.debug("In ReportData.listofObjectsUsingDB");

         Iterator iter = null;
        try {
            CommonDB db = CommonDB.getDB();

                // The argument is bound as one value, so only rows whose db id equals it exactly
                // are returned, each with its report data id and name; errors give null.
                String whereExp = FLD_DB_ID + " = ?";
                String sql = "select " + FLD_REPORT_DATA_ID + ", " + FLD_NAME + " from " + TBL_NAME + " where " + whereExp;
                if(log.isDebugEnabled()) log.debug("listOfObjectsUsingDB Query=" + sql);
                iter =  db.executeQuery(sql, dbids);
                db.commit();
        }
        catch (Exception ex) {
            log.error("Error occured in QueueItem.listofObjectsUsingDB", ex);
        }
        return iter;
    }

    //
    //  test methods
    /**
     * Main function to test locally.
     * @param argv String[]
     * @throws Exception
     */
    public static void main(String[] argv) throws Exception
    {

        // A sample string that uses every TODAY option plus a second token, run with the default
        // time zone; input and output go only to the debug log.
        String str = "my Report %TODAY|Format(dd/MMM/yy hh:mm)|Days(+1)|TZ(gmt)|Years(+1)|Months(-2)|Weeks(+2)|Hours(-1)|Minutes(+5)|Seconds(-6)% report %START_OF_CURRENT_YEAR%";

        log.debug("In= " + str);
        str = ReportData.parseForSystemValues(str, null);
        log.debug("Out= " + str);
    }

    public Vector getExportFields()
	{
	  Iterator fldItr = null;
	  Vector fieldsVec = new Vector ();
 
	  // Copies the field names from fields() into a Vector; getExportValues does the same with
	  // values().
	  fldItr = fields();
	  while (fldItr.hasNext()) 
	  {
	  	 fieldsVec.addElement(fldItr.next());
	  }
	  
	  return fieldsVec;
	}

	public Vector getExportValues()
	{
	   Iterator valuesItr = null;
	   Vector valuesVec = new Vector ();
	   
	   valuesItr = values();
	   while (valuesItr.hasNext())
	   {
	  	  valuesVec.addElement(valuesItr.next());
	   }
	 
	   return valuesVec;
	}

	/**
	 * Loads one object's columns from exported properties. time_stamp is parsed as a date, the
	 * known integer columns are parsed as ints, empty values are skipped, and any other value is
	 * stored as text.
	 */
	public void importData(Properties data) throws Exception 
	{
	  int EMPTY = -4;
	  int INT = -1;
	  String fieldValue = "";
	  Enumeration keyEnum = data.propertyNames();
	  
	  //Parsing through the data in the properties object
	  while(keyEnum.hasMoreElements())
	  {
	    //Get the name of the field from metadata
		String fieldName = (String)keyEnum.nextElement();
		Object vfield = data.getProperty(fieldName);
 
		// getProperty returns a String or null, so this branch only guards against nested
		// structures; such values are logged and skipped.
		if (vfield instanceof Properties || vfield instanceof Vector)
	    {
		  log.debug("fieldValue is Properties or Vector");
	    }
	    else
	    {
				  
	      //Retrieve Field value from metadata and put in usm object	   	 
          fieldValue = (String)vfield;
                  
          if (isDate(fieldName))
          {
          	// A timestamp of 10 characters or fewer is logged and not imported; a longer one must
          	// match MM/dd/yyyy HH:mm:ss and is stored in GMT.
          	if(fieldValue != null && fieldValue.length() > 10 )
          	{
          	  CADate date = new CADate(fieldValue,"MM/dd/yyyy HH:mm:ss");
          	  put (fieldName,date.toGMT());
          	}
          	else
          	{
          	  log.debug(" fieldValue = " + fieldValue);	
          	}
          }
          else
          {
          	// getFieldType returns the parsed value for integer columns, -4 for an empty value,
          	// and -5 for any other non-empty value, which is then stored as its original text.
          	int fieldvalue = getFieldType(fieldName, fieldValue);
          	if((fieldvalue) >= INT)
          	{
          	  put(fieldName,fieldvalue);
          	} 
          	else if(fieldvalue == EMPTY)
          	{
          	  //do nothing
          	}
          	else
          	{
          	  put(fieldName,fieldValue);
          	} 
          }
                                    
        }//else

	  }//while Property
	
	  log.debug(" importData is done  ");
	
    }//importData
    

	private boolean isDate(String field) 
	{
	  // time_stamp is the only column treated as a date, matched case-insensitively.
	  String [] name = {FLD_TIMESTAMP}; 
	
	  for(int i=0; i<name.length;i++)
	  {
		 if (field.equalsIgnoreCase(name[i]))
		 {
		   return true;  
		 }  
	  }  
	  
	  return false;
	}
	
	private int getFieldType(String field, String value) 
	{
	  // The listed columns are parsed with Integer.parseInt, so non-numeric text in one of them
	  // throws NumberFormatException out of importData.
	  String [] intType = {FLD_STATUS,FLD_DB_LOCK_TYPE,FLD_PVT_TOTALS,FLD_PVT_AGGREGATE_TYPE,FLD_BUCKET_NUMBER,FLD_BUCKET_SIZE};
	  log.debug(" field = " + field + " *** value = " + value);
	  for(int i=0; i<intType.length;i++)
	  {
		 if (field.equalsIgnoreCase(intType[i]))
		 {
		   if(value != "" && value != null && value.length() > 0) 
		   {	 
			return (Integer.parseInt(value));
		   }
		   else
		   {
		   	return -4;
		   }	
		 }
	  }
      
      if(value != "" && value != null && value.length() > 0)
      {	
	    return (-5);
	  }
	  else
	  {
	    return -4;
	  }	
 	  
	}
/**
 * Imports this object and reports the outcome: it finds the target row through the tracking table
 * entry for uuid and domain, or else through its own id. It then updates or inserts the row and
 * records the tracking id. It returns 1 on success and 0 after rolling back the given db.
 */
public int saveImport(CommonDB db, String uuid, String domain, boolean isSystemObj, Map<String,Object> flags, 
                      ixReport_data ixReportData, boolean disallowDuplicates) throws Exception
{
    log.debug("In Save for Report Data");

    try
    {
        String reportDataId = getReportDataID();
        String name = getName();
        boolean objectFoundWithID = false;
        boolean objectFoundByName = false;
        String objectType = ReportData.TBL_NAME;
        ix ixObj = new ix();


        final int TRACK_ID_FOUND_OBJECT_FOUND = 1;
        final int TRACK_ID_FOUND_OBJECT_NOT_FOUND = 2;
        final int TRACK_ID_NOT_FOUND_OBJECT_FOUND = 3;
        final int TRACK_ID_NOT_FOUND_OBJECT_NOT_FOUND = 4;
        int currentUseCase = 0;

        ReportData dbReportData = null;
        String objectIDInTrackingTable = null;
        String newObjId = null;

        if ( uuid != null )
        {

            // Without a uuid no tracking lookup is made, and existence is decided by this object's
            // own id.
            objectIDInTrackingTable = IxExportImportMapping.getObjectIdByStringUUID( objectType, uuid, domain );
        }

        if ( objectIDInTrackingTable != null )
        {
            if ( ReportData.isReportDataExist( objectIDInTrackingTable) )
            {
                objectFoundWithID = true;
            }
        }
        else
        {
            if (ReportData.isReportDataExist(reportDataId))
            {
                objectFoundWithID = true;
            }
        }
        // System objects are stored with the system status code whichever branch saves them.
        if ( isSystemObj )
            setStatus(ReportData.FLD_SYSTEM);

        // remove trackId if it already exists; the trackId is stored for this ReportData using IxExportImportMapping below.
        remove( "trackId" );


        // Four cases by whether a tracking id was found and whether the row exists: both gives
        // case 1, tracking id only gives case 2, row only gives case 3, and neither gives case 4.
        if ( objectIDInTrackingTable != null && objectFoundWithID )
        {
            currentUseCase = TRACK_ID_FOUND_OBJECT_FOUND;
        }
        else if ( objectIDInTrackingTable != null && !objectFoundWithID )
        {
            currentUseCase = TRACK_ID_FOUND_OBJECT_NOT_FOUND;
        }
        else if ( objectIDInTrackingTable == null && objectFoundWithID )
        {
            currentUseCase = TRACK_ID_NOT_FOUND_OBJECT_FOUND;
        }
        else if ( objectIDInTrackingTable == null && !objectFoundWithID )
        {
            currentUseCase  = TRACK_ID_NOT_FOUND_OBJECT_NOT_FOUND;
        }

        switch ( currentUseCase )
        {

        // The tracked row wins: this object takes the tracked id, the row with that id is updated,
        // and the mapping's import date is refreshed.
        case TRACK_ID_FOUND_OBJECT_FOUND:
            log.debug("Found tracking ID and object for object "+name + ".Updating object and import date");
            IxExportImportMapping.updateLastExportedImportDate(false, objectType, objectIDInTrackingTable,uuid,flags);
            setReportDataID ( objectIDInTrackingTable );
            ixObj.executeUpdate( this, " where " + ReportData.FLD_REPORT_DATA_ID + " = '" + objectIDInTrackingTable.replace("'", "''") + "'", db );
            ixReportData.updateModifyCount(objectIDInTrackingTable,name);
            break;

        case TRACK_ID_FOUND_OBJECT_NOT_FOUND:
            log.debug("Found tracking ID, but no object by ID, removing tracking ID reference.");
            // The tracking entry points at a deleted row, so it is removed before the object is
            // matched by name or saved anew.
            IxExportImportMapping.deleteObjectIDTrackID( objectType, objectIDInTrackingTable, uuid );

            // Matching by name happens only when duplicates are disallowed; otherwise a new row is
            // always saved under this object's own id.
            if ( disallowDuplicates && (dbReportData=ReportData.getReportDataFromName(name)) != null )
            {
                objectFoundByName = true;
            }
            if ( objectFoundByName )
            {
                log.debug("Found object by name but no tracking ID, will import object with tracking ID");
                setReportDataID ( dbReportData.getReportDataID() );
                ixObj.executeUpdate( this, " where " + ReportData.FLD_NAME + " = '" + name.replace("'", "''") + "'", db );
                IxExportImportMapping.insertObjectIDTrackID(objectType, dbReportData.getReportDataID(), uuid, true, domain, flags);
                ixReportData.updateModifyCount(objectIDInTrackingTable,name);
            }
            else
            {
                this.save();
                IxExportImportMapping.insertObjectIDTrackID(objectType, reportDataId, uuid, true, domain, flags);
                ixReportData.updateAddCount(objectIDInTrackingTable, name);
            }
            break;

        case TRACK_ID_NOT_FOUND_OBJECT_FOUND:
            log.debug("Found object but no tracking ID, will import object with tracking ID");
            // The row exists under this object's id but has no tracking entry, so it is updated
            // and a tracking entry is added.
            ixObj.executeUpdate( this, " where " + ReportData.FLD_REPORT_DATA_ID + " = '" + reportDataId.replace("'", "''") + "'", db );
            newObjId = IxExportImportMapping.insertObjectIDTrackID(objectType, reportDataId, uuid, true, domain, flags);
            ixReportData.updateModifyCount(newObjId,name);
            break;

        case TRACK_ID_NOT_FOUND_OBJECT_NOT_FOUND:
            log.debug("Tracking ID and Object do not exist,will add new object");
            // With a uuid, a same-named row is reused when duplicates are disallowed; otherwise
            // the object is saved as a new row under its own id and tracked.
            if ( uuid != null )
            {
                if ( disallowDuplicates && (dbReportData=ReportData.getReportDataFromName(name)) != null )
                {
                    objectFoundByName = true;
                }
                if ( objectFoundByName )
                {
                    log.debug("Found object by name but no tracking ID, will import object with tracking ID");
                    setReportDataID ( dbReportData.getReportDataID() );
                    ixObj.executeUpdate( this, " where " + ReportData.FLD_REPORT_DATA_ID + " = '" + dbReportData.getReportDataID().replace("'", "''") + "'", db );
                    newObjId = IxExportImportMapping.insertObjectIDTrackID(objectType, dbReportData.getReportDataID(),
                                                                     uuid, true, domain, flags);
                    ixReportData.updateModifyCount(newObjId,name);
                }
                else
                {
                    this.save();
                    newObjId = IxExportImportMapping.insertObjectIDTrackID(objectType, reportDataId, uuid, true, domain, flags);
                    ixReportData.updateAddCount(newObjId, name);
                }
            }
            else
            {
                // Without a uuid, existence by id is checked again: an existing row is updated,
                // otherwise the object is matched by name or saved, and a tracking entry is
                // inserted with a null uuid.
                objectFoundWithID = ReportData.isReportDataExist(reportDataId);
                if ( objectFoundWithID )
                {
                    ixObj.executeUpdate( this, " where " + ReportData.FLD_REPORT_DATA_ID + " = '" + reportDataId.replace("'", "''") + "'", db );
                    newObjId = IxExportImportMapping.insertObjectIDTrackID(objectType, reportDataId, uuid, true, domain, flags);
                    ixReportData.updateModifyCount(newObjId,name);
                }
                else
                {
                    if ( disallowDuplicates && (dbReportData=ReportData.getReportDataFromName(name)) != null )
                    {
                        objectFoundByName = true;
                    }
                    if ( objectFoundByName )
                    {
                        log.debug("Found object by name but no tracking ID, will import object with tracking ID");
                        setReportDataID ( dbReportData.getReportDataID() );
                        ixObj.executeUpdate( this, " where " + ReportData.FLD_REPORT_DATA_ID + " = '" + dbReportData.getReportDataID().replace("'", "''") + "'", db );
                        newObjId = IxExportImportMapping.insertObjectIDTrackID(objectType, dbReportData.getReportDataID(),
                                                                         uuid, true, domain, flags);
                        ixReportData.updateModifyCount(newObjId,name);
                    }
                    else
                    {
                        this.save();
                        newObjId = IxExportImportMapping.insertObjectIDTrackID(objectType, reportDataId, uuid, true, domain, flags);
                        ixReportData.updateAddCount(newObjId, name);
                    }
                }
            }
            break;

        default:
            break;
        } // end switch

        return 1;
    }
    catch (Exception e)
    {
        // Failures roll back the caller's db and are reported only through the 0 return and the
        // log, never thrown.
        if (db != null)
            db.rollback();
        log.error(" saveImport failed in ReportData::saveImport()", e);
        return 0;
    }
}

}
