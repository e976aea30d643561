package com.ca.usm.reporting;

import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.datasource.IDataSource;
import com.ca.usm.producer.GuiNode;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.user.security.IOwnable;
import com.ca.usm.user.security.Permission;
import com.ca.usm.util.NamedVector;
import com.ca.usm.util.Util;
import com.ca.usm.xmlt.XmltImp;

import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.UUID;
import wv.Variant;

/**
 * Object that contains all the information required to view the results of a
 * saved query
 */
public class ReportDataView
    extends DBObject
    implements IOwnable
{
    // logger for this class
    private final static Log log = LogFactory.getLog(ReportDataView.class);
    public final static String TBL_NAME = "usm_report_dataview";

    // constants for xml representing
    protected final static String TBL_REPORT_DATA = "usm_report_data";

    protected final static String TBL_REPORT_DATAVIEW_FIELD = "usm_report_dataview_field";


    // DB Fields
    protected final static String FLD_REPORT_DATAVIEW_ID = "report_dataview_id";

    protected final static String FLD_NAME = "name";

    protected final static String FLD_DESCRIPTION = "description";

    protected final static String FLD_COMMENT = "comments";

    protected final static String FLD_TYPE = "type";

    protected final static String FLD_TIME_STAMP = "time_stamp";

    protected final static String FLD_STATUS = "status";

    protected final static String FLD_LEGEND = "legend";

    protected final static String FLD_REPORT_STYLE_CHART = "report_style_chart";

    protected final static String FLD_REPORT_STYLE_TABLE = "report_style_table";

    protected final static String FLD_BUCKET_SIZE = "bucket_size";

    protected final static String FLD_DATA1 = "data1";

    protected final static String FLD_DATA2 = "data2";

    protected final static String FLD_COLUMN_RULES = "column_rules";

    protected final static String FLD_DATAVIEW_TYPE = "dataview_type";

    protected final static String FLD_DATA_OBJECT_STRING = "dataobject_string";

    protected final static String FLD_EXTERNAL_CMD = "external_cmd";

    protected final static String FLD_EXTERNAL_FILENAME = "external_file_name";

    protected final static String FLD_EXTERNAL_PARAMS = "external_params";

    protected final static String FLD_EXTERNAL_FORMAT = "external_format";

    protected final static String FLD_EXTERNAL_CLEANUP = "external_cleanup";

    protected final static String FLD_DELIMITER = "delimiter";

    protected final static String FLD_REFRESH_TIME = "refresh_time";

    protected final static String FLD_PRINT_SETTINGS = "print_settings";

    protected final static String FLD_FOLDER = "folder";

    protected final static String FLD_OWNER = "owner";

    protected final static String FLD_GET_VARIABLES_PAGE = "get_variables_page";

    protected final static String FLD_PRE_ACTIONS = "pre_actions";

    protected final static String FLD_POST_ACTIONS = "post_actions";

    protected final static String FLD_BUCKET_NO = "bucket_no";

    protected final static String FLD_PATH = "path";

    protected final static String FLD_FILE_NAME = "file_name";

    protected final static String FLD_REPORT_DATA_ID = "report_data_id";

    protected final static String FLD_GUINODE_ID = "guinode_id";

    protected final static String FLD_METERING_STRING = "metering_string";
    
    
    protected final static String FLD_FIELD = "field";

    protected final static String FLD_ORDER = "order";

    protected final static String FLD_TABLE_SETTINGS = "table_settings";

    protected final static String FLD_CHART_SETTINGS = "chart_settings";

    protected final static String FLD_REPORT_DESCRIPTION = "report_description";

    protected final static String FLD_COLUMN_FUNCTIONS = "column_functions";

    /**
     * Field type whose text holds the report description.
     */
    protected final static String CHARTTITLE = "CHARTTITLE";

    

    /**
     * Separates the tabs of the column-rules string and the name/value entries of format and
     * description strings.
     */
    protected final static String OR = "||";

    /**
     * Field types used as keys in m_fields and as argument names in the stored field text.
     */
    protected final static String TABLE_FIELDS = "TABLE_FIELDS";

    protected final static String CHART_XFIELDS = "CHART_XFIELDS";

    protected final static String CHART_YFIELDS = "CHART_YFIELDS";

    protected final static String TRANSLATIONS = "TRANSLATIONS";

    /**
     * The one tab whose rules are ";" lists rather than name:value pairs.
     */
    protected final static String COLTRANSLATIONS = "COLTRANSLATIONS";

    /**
     * Field rows keyed by their type, such as TABLE_FIELDS, CHART_XFIELDS or CHARTTITLE, so a view
     * holds at most one field per type. Filled by onLoad or setFields.
     */
    private Map<String, ReportDataViewField> m_fields = new HashMap<String, ReportDataViewField>();

    /**
     * Parsed column rules; null until getColumnRules() parses them or setColumnRules(Hashtable)
     * sets them.
     */
    private Hashtable<String, Object> m_colRules = null;

    /**
     * Basic constructor. Sets the database table name but nothing else.
     */
    public ReportDataView()
    {
        super(TBL_NAME);
    }

    /**
     * Gets the primary key fields as an array
     * 
     * @return the primary key for this icreports object
     */
    public String[] getPrimaryKeys()
    {
        // A new array is built on each call, so callers may change it freely.
        String[] keys = { FLD_REPORT_DATAVIEW_ID };
        return keys;
    }

    /**
     * Save this object in the database.
     */
    public void save()
        throws Exception
    {
        log.debug("In Save for ReportDataView, reportDataViewID:" + getReportDataViewID());

        String id = getReportDataViewID();
        CommonDB db = null;
        try
        {
            // Only a new object gets a generated UUID, and only when no id was set; an existing
            // object keeps its id.
            if (isNew())
            {
                // create an id if it doesn't exist
                if (id == null || id.length() <= 0)
                {
                    id = new UUID().toString();
                }
                setReportDataViewID(id);
            }

            // The view row, the field delete and the field inserts run in one transaction, so a
            // failure rolls all of them back.
            db = CommonDB.getDB();
            db.save(this);

            // now delete and re-save fields
            saveFields(db, id);

            db.commit();
        }
        catch (Exception exp)
        {
            if (db != null)
                db.rollback();
            log.error("Could not save icreportdataview object: " + id);
            // Callers receive a new Exception carrying only the message; the original type and
            // stack trace are not kept.
            throw new Exception(exp.getMessage());
        }
    } // save

    /**
     * Delete and re-save any existing fields
     * 
     * @param db
     * @param reportDataViewId
     * @throws Exception
     */
    private void saveFields(IDataSource db, String reportDataViewId)
        throws Exception
    {
        // Fields are replaced wholesale. All stored rows for this view are deleted first, so rows
        // no longer in m_fields disappear.
        deleteFields(db);

        for (ReportDataViewField field : m_fields.values())
        {
            // The clone, not the object held in m_fields, receives the view id and is saved.
            ReportDataViewField newField = (ReportDataViewField) field.clone();
            newField.setReportDataViewId(reportDataViewId);
            db.save(newField);
        }
    }

    /**
     * Removes every field row of one view, bound to its id.
     */
    private static String DELETE_FIELDS_QRY =
        "DELETE FROM " + TBL_REPORT_DATAVIEW_FIELD + " WHERE " + FLD_REPORT_DATAVIEW_ID + "=?";

    private void deleteFields(IDataSource db)
        throws Exception
    {
        db.executeUpdate(DELETE_FIELDS_QRY, Arrays.asList(new String[] { getReportDataViewID() }));
    }

    /**
     * Remove this object from the database.
     */
    public void destroy()
        throws Exception
    {
        log.debug("In Destroy for ReportDataView reportDataViewID:" + getReportDataViewID());

        try
        {
            CommonDB db = CommonDB.getDB();
            // Field rows are deleted before the view row itself.
            deleteFields(db);
            db.destroy(this);

            // Remove permission on this object
            Permission.assignPermissions(this, "");
            db.save(this);
        }
        catch (Exception exp)
        {
            log.error("Could not save reportdataview object: " + getReportDataViewID());
            throw new Exception(exp.getMessage());
        }
    }

    /**
     * Determines if a report data view object with the given id exists
     * 
     * @param reportDataViewID
     *            the id to check for.
     * @return true if this object exists.
     */
    public static boolean isReportDataViewExist(String reportDataViewID)
    {
        log.debug("In isReportDataViewExist, reportDataViewID: " + reportDataViewID);

        if (reportDataViewID != null && reportDataViewID.length() > 0)
        {
            try
            {
                CommonDB db = CommonDB.getDB();
                return db.getObject(TBL_NAME, reportDataViewID) != null;
            }
            catch (Exception ex)
            {
                log.error("Error occured ReportDataView.isReportDataViewExist" + " reportDataViewID:" + reportDataViewID, ex);
                return false;
            }
        }
        return false;
    }

    // Gets methods
    /**
     * Gets report data view id from the usm_report_dataview table
     * 
     * @return the report data view id.
     */
    public String getReportDataViewID()
    {
        return getString(FLD_REPORT_DATAVIEW_ID);
    }

    /**
     * Gets the user defined name of report data view object
     * 
     * @return the user defined name.
     */
    public String getName()
    {
        return getString(FLD_NAME);
    }

    /**
     * Gets the user defined description of report data view object
     * 
     * @return the user defined description.
     */
    public String getDescription()
    {
        return getString(FLD_DESCRIPTION);
    }

    /**
     * Gets the user defined comment for the reportdataview object
     * 
     * @return the user defined comment.
     */
    public String getComment()
    {
        return getString(FLD_COMMENT);
    }

    /**
     * Gets the type of the report data view object
     * 
     * @return the object type.
     */
    public String getType()
    {
        return getString(FLD_TYPE);
    }

    /**
     * Gets the time stamp of the report data view object.
     * 
     * @return the timestamp.
     */
    public CADate getTimeStamp()
    {
        return getDate(FLD_TIME_STAMP);
    }

    /**
     * Gets the status of the report data view object.
     * 
     * @return the status.
     */
    public int getStatus()
    {
        return getInteger(FLD_STATUS);
    }

    /**
     * Gets the legend of the reportdataview object
     * 
     * @return the user defined legend.
     */
    public String getLegend()
    {
        return getString(FLD_LEGEND);
    }

    /**
     * Gets the chart report style of report data view object
     * 
     * @return the report style of chart.
     */
    public String getReportStyleChart()
    {
        return getString(FLD_REPORT_STYLE_CHART);
    }

    /**
     * Gets the report style of the result table of report data view object
     * 
     * @return the report style of table.
     */
    public String getReportTableChart()
    {
        return getString(FLD_REPORT_STYLE_TABLE);
    }

    /**
     * Gets the bucket size of the reportdataview object
     * 
     * @return the bucket size
     */
    public int getBucketSize()
    {
        return getInteger(FLD_BUCKET_SIZE);
    }

    /**
     * Gets data for data view object.
     * 
     * @return the data1 value.
     */
    public String getData1()
    {
        return getString(FLD_DATA1);
    }

    /**
     * Gets data for data view object.
     * 
     * @return the data2 value.
     */
    public String getData2()
    {
        return getString(FLD_DATA2);
    }

    /**
     * Gets the rules applied to the column of result table of report data view
     * object
     * 
     * @return the list of column rules as string
     */
    public String getColumnRulesAsString()
    {
        return getString(FLD_COLUMN_RULES);
    }

    /**
     * Gets the rules applied to the column of result table of report data view
     * object
     * 
     * @return the list of column rules
     */
    public Hashtable<String, Object> getColumnRules()
    {
        log.trace("In ReportDataView:getColumnRules");
        // The parsed table is cached. setColumnRules(String) changes only the stored text, so a
        // table parsed earlier stays in use until setColumnRules(Hashtable) replaces it. A null
        // parse result is not cached and is parsed again on the next call.
        if (m_colRules != null)
            return m_colRules;
        String colRul = getString(FLD_COLUMN_RULES);
        log.debug("colRul =" + colRul);
        // convert this into a list of rules
        m_colRules = getColumnRules(colRul);
        return m_colRules;
    }

    /**
     * Gets the rules applied to the column of result table of report data view
     * object
     * 
     * @return the list of column rules
     */
    public static Hashtable<String, Object> getColumnRules(String columnRules)
    {
        log.trace("In ReportDataView:getColumnRules");

        // Null or empty rules give null, not a table with empty tabs.
        if (columnRules == null || columnRules.length() == 0)
            return null;

        // convertString into Field
        Hashtable<String, Object> t = new Hashtable<String, Object>();
        ReportObject p = null;
        // Every tab key is present in the result. A tab missing from the string maps to "" because
        // a Hashtable cannot hold null values.
        p = getColumnRules(columnRules, "COLGENERAL");
        if (p != null)
        {
            // get the current values for colwidth and colwidthUnit
            Iterator<?> i = p.values();
            while (i.hasNext())
            {
                ReportObject gObj = (ReportObject) i.next();
                String colWidth = gObj.getString("COLWIDTH", null);
                // Empty widths are left as they are and get no COLWIDTHUNIT entry.
                if (colWidth == null || colWidth.length() <= 0)
                    continue;
                // COLWIDTH is split into a number and a unit. "+12.5px" becomes COLWIDTH "+12.5"
                // and COLWIDTHUNIT "px", and "12" gives a null unit. "px" or a lone "-" has no
                // digits, so both values become null.
                String colWidthUnit = null;
                // locate first non digit, do some extra work if
                // there's a leading sign
                int firstNonDigit = 0;
                boolean hasSign = false;
                if (colWidth.charAt(0) == '-' || colWidth.charAt(0) == '+')
                {
                    ++firstNonDigit;
                    hasSign = true;
                }
                while (firstNonDigit < colWidth.length() && (Character.isDigit(colWidth.charAt(firstNonDigit)) || colWidth.charAt(firstNonDigit) == '.'))
                    ++firstNonDigit;
                if (hasSign && firstNonDigit > 1 || !hasSign && firstNonDigit > 0)
                {
                    if (firstNonDigit < colWidth.length())
                        colWidthUnit = colWidth.substring(firstNonDigit).trim();
                    colWidth = colWidth.substring(0, firstNonDigit);
                }
                else
                {
                    // invalid colwidth value, set it to null
                    colWidth = null;
                }
                gObj.put("COLWIDTH", colWidth);
                gObj.put("COLWIDTHUNIT", colWidthUnit);
            }
            t.put("COLGENERAL", p);
        }
        else
            t.put("COLGENERAL", "");
        p = getColumnRules(columnRules, "COLLINKADDRESS");
        if (p != null)
        {
            log.trace("p not null");
            t.put("COLLINKADDRESS", p);
        }
        else
        {
            log.trace("p is null");
            t.put("COLLINKADDRESS", "");
        }
        p = getColumnRules(columnRules, "COLFORMULAS");
        if (p != null)
            t.put("COLFORMULAS", p);
        else
            t.put("COLFORMULAS", "");
        p = getColumnRules(columnRules, "COLTRANSLATIONS");
        if (p != null)
            t.put("COLTRANSLATIONS", p);
        else
            t.put("COLTRANSLATIONS", "");
        p = getColumnRules(columnRules, "COLFORMATTING");
        if (p != null)
            t.put("COLFORMATTING", p);
        else
            t.put("COLFORMATTING", "");
        p = getColumnRules(columnRules, "COLSUMMARY");
        if (p != null)
            t.put("COLSUMMARY", p);
        else
            t.put("COLSUMMARY", "");
        p = getColumnRules(columnRules, "RULESSETTINGS");
        if (p != null)
            t.put("RULESSETTINGS", p);
        else
            t.put("RULESSETTINGS", "");
        // The empty key carries the name of the column-rules field.
        t.put("", FLD_COLUMN_RULES);
        return t;
    }

    /**
     * Gets the specified rules applied to the column of result table of report
     * data view object
     * 
     * @param colRul
     *            column rules(string) to be parsed
     * @param tabName
     *            rule tab-name to be searched for and parsed
     * @return the list of specified column rules
     */
    public static ReportObject getColumnRules(String colRul, String tabName)
    {
        log.trace("In ReportDataView:getColumnRules");
        log.debug("ColRul = " + colRul + "tabName = " + tabName);

        if (colRul == null || tabName == null)
            return null;

        int begin = colRul.indexOf(tabName);
        if (begin < 0)
            return null;

        // This skips the tab name and the one separator character after it. The tab is found by
        // its first occurrence anywhere in the string, so in the sample in main "COLGENERAL" sits
        // at 0 and begin becomes 0 + 10 + 1 = 11, the start of the first column name.
        begin += tabName.length() + 1;

        // A tab ends at the next "||", or at the end of the string when it is the last tab.
        int end = colRul.indexOf(OR, begin);
        if (end >= 0)
            colRul = colRul.substring(begin, end);
        else
            colRul = colRul.substring(begin);

        // The closing "!" makes the last rule split off like the others. getArgs then yields a
        // trailing empty entry, which the loop ignores because it has neither a column name nor
        // text.
        if (!colRul.endsWith("!"))
            colRul += "!";

        String col, colName, delim = ":";
        ReportObject fldActions, flds;
        int i;
        int rule_count = 1;
        boolean isNameValue = true;
        // Translation tabs hold lists, so their entries are split on ";" and the ":" name/value
        // split is not applied.
        if (tabName.equalsIgnoreCase(COLTRANSLATIONS)) // translations are lists,
                                                       // not name:value pairs
        {
            delim = ";";
            isNameValue = false;
        }
        flds = new ReportObject();

        // loop through each column rules
        for (Enumeration<?> rules = getArgs(colRul, "!").elements(); rules.hasMoreElements(); rule_count++)
        {
            // get the list of column rules for one col
            col = (String) rules.nextElement();
            colName = null;
            // Text before the first "^" is the column name; the rest holds that column's
            // "~"-separated settings.
            if ((i = col.indexOf("^")) >= 0)
            {
                colName = col.substring(0, i);
                col = col.substring(i + 1);
            }
            // convertString into Field
            fldActions = getKeyValue(col, "~", delim, isNameValue);
            if (colName != null)
            {
                if (fldActions != null && fldActions.getDBFields().size() > 0)
                {
                    fldActions.put("_name", colName);
                    flds.put("rule_" + rule_count, fldActions);
                }
                else
                {
                    // save col name in _name, and the raw rule in col
                    if (fldActions == null)
                        fldActions = new ReportObject();
                    fldActions.put("_name", colName);
                    fldActions.put("col", col);
                    flds.put("rule_" + rule_count, fldActions);
                }
            }
            else
            {
                // no colname, the rule applies to the whole tab
                if (col.length() > 0)
                {
                    return fldActions;
                }
            }
        }
        return flds;

    }

    /**
     * Gets the type of report data view object, in case the object type is
     * DATAOBJECT.
     * 
     * @return the dataview type
     */
    public int getDataViewType()
    {
        return getInteger(FLD_DATAVIEW_TYPE);
    }

    /**
     * Gets the object type of the reportdataview object
     * 
     * @return the object type
     */
    public String getDataObjectString()
    {
        return getString(FLD_DATA_OBJECT_STRING);
    }

    /**
     * Gets the external command of report data view object
     * 
     * @return the command as a string
     */
    public String getExternalCmd()
    {
        return getString(FLD_EXTERNAL_CMD);
    }

    /**
     * Gets the filename of external command of report data view object
     * 
     * @return the external file name
     */
    public String getExternalFilename()
    {
        return getString(FLD_EXTERNAL_FILENAME);
    }

    /**
     * Gets the params of external command of report data view object
     * 
     * @return the params of external command
     */
    public String getExternalParams()
    {
        return getString(FLD_EXTERNAL_PARAMS);
    }

    /**
     * Gets the format of external command of report data view object
     * 
     * @return the format information of external command
     */
    public String getExternalFormat()
    {
        return getString(FLD_EXTERNAL_FORMAT);
    }

    /**
     * Gets the cleanup of external command of report data view object
     * 
     * @return the cleanup of external command
     */
    public int getExternalCleanup()
    {
        return getInteger(FLD_EXTERNAL_CLEANUP);
    }

    /**
     * Gets the delimiter of external command of report data view object
     * 
     * @return the delimiter as string
     */
    public String getDelimiter()
    {
        return getString(FLD_DELIMITER);
    }

    /**
     * Gets the time set for auto refresh of the result set in report data view
     * object
     * 
     * @return the refresh time of display
     */
    public int getRefreshTime()
    {
        return getInteger(FLD_REFRESH_TIME);
    }

    /**
     * Gets the folder that stores the report data view object
     * 
     * @return the folder name
     */
    public String getFolder()
    {
        return getString(FLD_FOLDER);
    }

    /**
     * Gets the print settings of the report data view object
     * 
     * @return the print settings
     */
    public String getPrintSettings()
    {
        return getString(FLD_PRINT_SETTINGS);
    }

    /**
     * Gets the owner details of the report data view object
     * 
     * @return the owner details as string
     */
    public String getOwner()
    {
        return getString(FLD_OWNER);
    }

    /**
     * Gets the details to get variables from reportdataview object.
     * 
     * @return the page from get variables
     */
    public String getGetVariablesPage()
    {
        return getString(FLD_GET_VARIABLES_PAGE);
    }

    /**
     * Gets the pre actions set by user for report data view object
     * 
     * @return the the pre actions details as string
     */
    public String getPreActions()
    {
        return getString(FLD_PRE_ACTIONS);
    }

    /**
     * Gets the post actions set by user for report data view object
     * 
     * @return the the post actions details as string
     */
    public String getPostActions()
    {
        return getString(FLD_POST_ACTIONS);
    }

    /**
     * Gets the bucket no of report data view object
     * 
     * @return the bucket no
     */
    public int getBucketNo()
    {
        return getInteger(FLD_BUCKET_NO);
    }

    /**
     * Gets the path to the implementation object
     * 
     * @return the path to the implementation object.
     */
    public String getPath()
    {
        return getString(FLD_PATH);
    }

    /**
     * Gets the file name of file chosen by user for the implementation object
     * 
     * @return the name of file chosen.
     */
    public String getFileName()
    {
        return getString(FLD_FILE_NAME);
    }

    /**
     * Gets report data id from the usm_report_data. This is used as the
     * underline report object.
     * 
     * @return the report data id
     */
    public String getReportDataID()
    {
        return getString(FLD_REPORT_DATA_ID);
    }

    /**
     * Gets the id of guinode to which the report data is associated to.
     * 
     * @return the guinode id
     */
    public String getGuiNodeId()
    {
        return getString(FLD_GUINODE_ID);
    }

    /**
     * Gets metering fields of reportdataview object.
     * 
     * @return the metering fields as a string
     */
    public String getMeteringString()
    {
        return getString(FLD_METERING_STRING);
    }

    /**
     * Gets the report data object associated to the report data view object.
     * 
     * @return the report data
     */
    public ReportData getAssociatedReportData()
    {
        log.trace("In ReportDataView:getReportData");
        ReportData rptDataObj = null;
        try
        {
            CommonDB db = CommonDB.getDB();
            rptDataObj = (ReportData) db.getObject(TBL_REPORT_DATA, getReportDataID());
        }
        catch (Exception exp)
        {
            log.error("Error occured in ReportDataView:getReportData", exp);
        }
        // null when the lookup fails.
        return rptDataObj;
    }

    /**
     * Gets the guinode associated to the reported data view object.
     * 
     * @return the associated guinode
     */
    public GuiNode getGuiNode()
    {
        log.trace("In ReportDataView:getGuiNode");

        GuiNode guiNodeObj = null;
        try
        {
            guiNodeObj = GuiNode.getGuiNode(getGuiNodeId(), true);
        }
        catch (Exception exp)
        {
            log.error("Error occured in ReportDataView:getGuiNode", exp);
        }
        // null when the lookup fails.
        return guiNodeObj;
    }

    /**
     * Gets the list of selected fields in the reportdataview object
     * 
     * @return the list of fields
     */
    public List<String> getFields()
    {
        // Order follows the HashMap of fields and is therefore unspecified.
        List<String> typeFields = new ArrayList<String>();
        for (ReportDataViewField field : m_fields.values())
        {
            typeFields.add(field.getField());
        }
        return typeFields;
    }

    /**
     * Replaces m_fields with the rows stored for this view. On error the map holds whatever rows
     * were read before the failure, possibly none.
     */
    private void loadFields()
    {
        Map<String, ReportDataViewField> results = new HashMap<String, ReportDataViewField>();
        CommonDB db = new CommonDB();
        try
        {
            db.connect("commondb");
            Iterator<?> fields = db.queryObjects(TBL_REPORT_DATAVIEW_FIELD, FLD_REPORT_DATAVIEW_ID + "=?", Arrays.asList(new String[] { getReportDataViewID() }));

            db.commit();
            while (fields.hasNext())
            {
                ReportDataViewField field = (ReportDataViewField) fields.next();
                results.put(field.getType(), field);
            }
        }
        catch (Exception exp)
        {
            log.error("Error occured in ReportDataView:getFields", exp);
        }
        finally
        {
            // This connection is opened here and always closed, unlike the CommonDB.getDB()
            // connections used elsewhere.
            db.disconnect();
        }
        m_fields = results;
    }

    // Set methods
    /**
     * Sets the reportdataview id.
     * 
     * @param ReportDataViewID
     *            the id of reportdataview object, primary key
     */
    public void setReportDataViewID(String ReportDataViewID)
    {
        put(FLD_REPORT_DATAVIEW_ID, ReportDataViewID);
    }

    /**
     * Sets the user defined name of reportdataview object
     * 
     * @param name
     *            user defined name of the object
     */
    public void setName(String name)
    {
        put(FLD_NAME, name);
    }

    /**
     * Sets the description of reportdataview object
     * 
     * @param description
     *            user defined description of the object
     */
    public void setDescription(String description)
    {
        put(FLD_DESCRIPTION, description);
    }

    /**
     * Sets the comment of reportdataview object
     * 
     * @param comment
     *            comment added by user
     */
    public void setComment(String comment)
    {
        put(FLD_COMMENT, comment);
    }

    /**
     * Sets the type of reportdataview object
     * 
     * @param type
     *            type of the implementation object
     */
    public void setType(String type)
    {
        put(FLD_TYPE, type);
    }

    /**
     * Sets the latest timestamp of the reportdataview object
     * 
     * @param timeStamp
     *            the timestamp
     */
    public void setTimeStamp(CADate timeStamp)
    {
        put(FLD_TIME_STAMP, timeStamp);
    }

    /**
     * Sets the status of reportdataview object
     * 
     * @param status
     *            the status
     */
    public void setStatus(int status)
    {
        put(FLD_STATUS, status);
    }

    /**
     * Sets the user defined legend of report data view object
     * 
     * @param legend
     *            the legend
     */
    public void setLegend(String legend)
    {
        put(FLD_LEGEND, legend);
    }

    /**
     * Sets the chart report style in the report data view object
     * 
     * @param reportStyleChart
     *            the style of chart
     */
    public void setReportStyleChart(String reportStyleChart)
    {
        put(FLD_REPORT_STYLE_CHART, reportStyleChart);
    }

    /**
     * Sets the report style of result table in the report data view object
     * 
     * @param reportStyleTable
     *            the style of table
     */
    public void setReportStyleTable(String reportStyleTable)
    {
        put(FLD_REPORT_STYLE_TABLE, reportStyleTable);
    }

    /**
     * Sets the bucket size of the reportdataview object.
     * 
     * @param bucketSize
     *            the size of bucket
     */
    public void setBucketSize(int bucketSize)
    {
        put(FLD_BUCKET_SIZE, bucketSize);
    }

    /**
     * Sets data object for report data view
     * 
     * @param data1
     *            data object
     */
    public void setData1(String data1)
    {
        put(FLD_DATA1, data1);
    }

    /**
     * Sets data object for report data view
     * 
     * @param data2
     *            data object
     */
    public void setData2(String data2)
    {
        put(FLD_DATA2, data2);
    }

    /**
     * Sets the column rules
     * 
     * @param columnRules
     *            orignal rules string applied to the column of result table
     */
    public void setColumnRules(String columnRules)
    {
        put(FLD_COLUMN_RULES, columnRules);
    }

    /**
     * Sets the column rules
     * 
     * @param columnRules
     *            morphed rules applied to the column of result table
     */
    public void setColumnRules(Hashtable<String, Object> columnRules)
    {
        m_colRules = columnRules;
    }

    /**
     * Sets the dataview type of reportdataview object
     * 
     * @param dataViewType
     *            the dataview type of the object
     */
    public void setDataViewType(int dataViewType)
    {
        put(FLD_DATAVIEW_TYPE, dataViewType);
    }

    /**
     * sets the data object string for a reportdataview object
     * 
     * @param dataObjString
     *            the data object string
     */
    public void setDataObjectString(String dataObjString)
    {
        put(FLD_DATA_OBJECT_STRING, dataObjString);
    }

    /**
     * Sets external command for the report data view object
     * 
     * @param externalCmd
     *            command added by user
     */
    public void setExternalCmd(String externalCmd)
    {
        put(FLD_EXTERNAL_CMD, externalCmd);
    }

    /**
     * Sets the file name of external command
     * 
     * @param extFilename
     *            the name of external file
     */
    public void setExternalFilename(String extFilename)
    {
        put(FLD_EXTERNAL_FILENAME, extFilename);
    }

    /**
     * Sets the parameters of external command
     * 
     * @param extPrams
     *            parameter details of external command
     */
    public void setExternalParams(String extPrams)
    {
        put(FLD_EXTERNAL_PARAMS, extPrams);
    }

    /**
     * Sets the format of external command
     * 
     * @param extFormat
     *            format details for external command
     */
    public void setExternalFormat(String extFormat)
    {
        put(FLD_EXTERNAL_FORMAT, extFormat);
    }

    /**
     * Sets the cleanup value for external command
     * 
     * @param extCleanup
     *            Cleanup details of the external Command
     */
    public void setExternalCleanup(int extCleanup)
    {
        put(FLD_EXTERNAL_CLEANUP, extCleanup);
    }

    /**
     * Sets the delimiter details for external command
     * 
     * @param del
     *            delimiter string for the external command
     */
    public void setDelimiter(String del)
    {
        put(FLD_DELIMITER, del);
    }

    /**
     * Sets the time duration for auto refreshing the result table
     * 
     * @param time
     *            time duration when the result table should be refresh
     */
    public void setRefreshTime(int time)
    {
        put(FLD_REFRESH_TIME, time);
    }

    /**
     * Sets the print settings for report data view object
     * 
     * @param printSettings
     *            the print settings
     */
    public void setPrintSettings(String printSettings)
    {
        put(FLD_PRINT_SETTINGS, printSettings);
    }

    /**
     * Sets the folder name in which the report data view object needs to be
     * stored
     * 
     * @param folder
     *            name of the folder
     */
    public void setFolder(String folder)
    {
        put(FLD_FOLDER, folder);
    }

    /**
     * Sets the owner of the reportdataview object
     * 
     * @param owner
     *            username who owns the object
     */
    public void setOwner(String owner)
    {
        put(FLD_OWNER, owner);
    }

    /**
     * Sets the variables page of report data view object
     * 
     * @param getVariablesPage
     *            details regarding the variable page
     */
    public void setGetVariablesPage(String getVariablesPage)
    {
        put(FLD_GET_VARIABLES_PAGE, getVariablesPage);
    }

    /**
     * Sets the pre actions of report data view object
     * 
     * @param preActions
     *            details regarding the pre actions
     */
    public void setPreActions(String preActions)
    {
        put(FLD_PRE_ACTIONS, preActions);
    }

    /**
     * Sets the post actions of report data view object
     * 
     * @param postActions
     *            details regarding the post actions
     */
    public void setPostActions(String postActions)
    {
        put(FLD_POST_ACTIONS, postActions);
    }

    /**
     * Sets the bucket no of report data view object
     * 
     * @param bucketNo
     *            the bucket no
     */
    public void setBucketNo(int bucketNo)
    {
        put(FLD_BUCKET_NO, bucketNo);
    }

    /**
     * Sets the path of the implementation object
     * 
     * @param path
     *            location of file chosen by the user for a particular
     *            implementation object
     */
    public void setPath(String path)
    {
        put(FLD_PATH, path);
    }

    /**
     * Sets the file name
     * 
     * @param fileName
     *            the file name chosen by the user
     */
    public void setFileName(String fileName)
    {
        put(FLD_FILE_NAME, fileName);
    }

    /**
     * Sets the report data id
     * 
     * @param reportDataID
     *            the id of report data that is associated to this reportdataview
     *            object
     */
    public void setReportDataID(String reportDataID)
    {
        put(FLD_REPORT_DATA_ID, reportDataID);
    }

    /**
     * Sets the guinode id to which the repotdata is associated to
     * 
     * @param guiNodeID
     *            the guinode id
     */
    public void setGuiNodeID(String guiNodeID)
    {
        put(FLD_GUINODE_ID, guiNodeID);
    }

    /**
     * Sets metering fields of reportdataview object.
     * 
     * @param meteringString
     *            the string containing all the metering information
     */
    public void setMeteringString(String meteringString)
    {
        put(FLD_METERING_STRING, meteringString);
    }

    /**
     * Sets the list of fields in the reportdataview object
     * 
     * @param fields
     *            the fields that are required for this object in the report.
     */
    public void setFields(List<?> fields)
    {
        // Each element becomes a field through String.valueOf, so a null element becomes the text
        // "null", and of several elements with the same type only the last is kept. The id stamped
        // here may be empty for a new view; save() stamps the clones with the final id.
        m_fields = new HashMap<String, ReportDataViewField>();

        Iterator<?> i = fields.iterator();
        while (i.hasNext())
        {
            ReportDataViewField field = new ReportDataViewField(getReportDataViewID(), String.valueOf(i.next()));
            m_fields.put(field.getType(), field);
        }
    }

    /**
     * Determines if the associated report data is available.
     * 
     * @return true if the report data is available.
     */
    public boolean isAvailable()
    {
        return ReportData.getReportData(getReportDataID()).isAvailable();
    }

    // static methods
    /**
     * Gets report data view object based on input parameter report data view id
     * 
     * @param reportDataViewID
     *            report data view id for the desired object
     * @return report data view object
     */
    public static ReportDataView getReportDataView(String reportDataViewID)
    {
        log.debug("In ReportDataView.getReportDataView, reportDataViewID = " + reportDataViewID);
        ReportDataView viewObj = null;
        try
        {
            CommonDB db = CommonDB.getDB();
            viewObj = (ReportDataView) db.getObject(TBL_NAME, reportDataViewID);
        }
        catch (Exception ex)
        {
            log.error("Error occured ReportDataView.getReportDataView" + " reportDataViewID:" + reportDataViewID, ex);
            return null;
        }
        return viewObj;
    }

    /**
     * Gets report data view object based on input parameter name
     * 
     * @param name
     *            the user defined name to get the desired object
     * @return report data view object
     */
    public static ReportDataView getReportDataViewByName(String name)
    {
        log.debug("In ReportDataView.getReportDataViewByName name:" + name);

        if (name == null || name.length() == 0)
            return null;

        ReportDataView viewObj = null;
        try
        {
            CommonDB db = CommonDB.getDB();
            Iterator<?> iter = db.executeQuery("select * from usm_report_dataview where name = ?", name);

            // When several views share a name, only the first row returned is used.
            if (iter.hasNext())
            {
                viewObj = (ReportDataView) iter.next();
            }
        }
        catch (Exception ex)
        {
            log.error("Error occured ReportDataView.getReportDataViewByName" + " name:" + name, ex);
            return null;
        }
        return viewObj;
    }

    /**
     * Gets the objects based on the details given by the given field.
     * 
     * @param whereExp
     *            the field used for selecting the objects.
     * @param subs
     * @return a iterator containing objects based on description given whereExp
     *         parameter.
     * @throws Exception
     */
    public static Iterator<IDataObject> query(String whereExp, List<String> subs)
        throws Exception
    {
        // construct query string
        log.debug("In ReportDataView.query");
        // whereExp is appended to the SQL as given, and its "?" placeholders are bound from subs
        // in order. An empty whereExp selects every row.
        String sql = "select * from " + TBL_NAME;
        if (!Util.isEmpty(whereExp))
        {
            sql += " where " + whereExp;
        }
        CommonDB db = CommonDB.getDB();
        Iterator<IDataObject> iter = db.executeQuery(sql, subs);

        return iter;
    }

    /**
     * Gets the list of available report data view objects that the loggedin
     * user may list.
     * 
     * @param whereExp
     *            the field that will be used for selecting the object(s)
     * @param user
     *            Details of loggedin user
     * @return the list of report data view objects
     */
    public static Iterator<? extends IDataObject> list(String whereExp, LoggedInUser user)
    {
        log.trace("In ReportDataView.list");

        List<? extends IDataObject> list = new ArrayList<IDataObject>();

        try
        {
            CommonDB db = CommonDB.getDB();
            Iterator<?> iter = db.queryObjects(TBL_NAME, whereExp);

            // check which reports we have access to view
            LinkedList<ReportDataView> reportList = new LinkedList<ReportDataView>();

            // avoid traversing the iterator twice, add items
            // as we iterate it
            while (iter.hasNext())
            {
                ReportDataView reportObj = (ReportDataView) iter.next();
                // ignore reports whose data objects are not available
                if (!reportObj.isAvailable())
                {
                    log.debug("Report Data Object Plugin Class Not Found: DataView ID=" + reportObj.getDataID());
                    continue;
                }
                reportList.add(reportObj);
            }
            // done, get user permissions for the report we already got
            Permission.AccessType accessType = Permission.AccessType.LIST_ACCESS;
            // One batch permission call covers all collected views instead of one call per view.
            list = Permission.getBatchPermissions(reportList, user, accessType);
        }
        catch (Exception e)
        {
            // On any error the result is an iterator over an empty list.
            log.error("Error in ReportDataView.list query", e);
        }
        return list.iterator();
    }

    /**
     * Gets the table formatting details
     * 
     */
    public DBObject getTableFormating()
    {
        return getReportFormating("table_settings", getReportTableChart());
    }

    public static DBObject getTableFormating(String tblFormatStr)
    {
        return getReportFormating("table_settings", tblFormatStr);
    }

    /**
     * Gets the chart formatting details
     * 
     */
    public DBObject getChartFormating()
    {
        return getReportFormating("chart_settings", getReportStyleChart());
    }

    public static DBObject getChartFormating(String chartFormatStr)
    {
        return getReportFormating("chart_settings", chartFormatStr);
    }

    /**
     * Entries in formatStr are separated by "||" and split into name and value by Util. Malformed
     * entries are skipped, so the result may be empty.
     */
    private static DBObject getReportFormating(String className, String formatStr)
    {

        DBObject fmtObj = new DBObject(className);

        for (String nv : ReportUtil.getArgs(formatStr, OR))
        {
            try
            {
                String n = Util.getArgName(nv);
                String v = Util.getArgValue(nv);
                fmtObj.add(n, v);
            }
            catch (Exception e)
            {
                // skip malformed name/value entries
            }
        }
        return fmtObj;
    }

    /**
     * Gets the report description string from the chart title field
     */
    private String getReportDescriptionStr()
    {
        String rptDescp = null;

        // The description is stored as the CHARTTITLE field; null when the view has none.
        ReportDataViewField chartTitleField = m_fields.get(CHARTTITLE);

        if (chartTitleField != null)
        {
            rptDescp = chartTitleField.getField();
        }

        return rptDescp;
    }

    public DBObject getReportDescription(Hashtable<?, ?> varNC, TimeZone tz, Tenant tenant)
        throws Exception
    {
        return getReportDescription(getReportDescriptionStr(), varNC, tz, tenant);
    }

    /**
     * Gets the report description in dbobject
     * 
     * @param rptDescp
     *            the user defined report description
     * @return report description object
     */
    public static DBObject getReportDescription(String rptDescp, Hashtable<?, ?> varNC, TimeZone tz, Tenant tenant)
        throws Exception
    {
        DBObject rptDescripObj = new DBObject("report_description");
        String n, v;

        if (rptDescp != null && rptDescp.length() > 0)
        {
            // Variables in the description are substituted first. The substituted text comes back
            // under "query" and is then split on "||". A malformed entry here throws instead of
            // being skipped.
            DBObject result = ReportData.ParseForVariables(varNC, rptDescp, tz, null, tenant);
            rptDescp = result.getString("query");

            for (String nv : ReportUtil.getArgs(rptDescp, OR))
            {
                n = Util.getArgName(nv);
                v = Util.getArgValue(nv);
                rptDescripObj.add(n, v);
            }
        }

        return rptDescripObj;
    }

    /**
     * get the union of table fields and chart fields.
     * 
     */
    public Vector<String> getFieldsUnique()
    {

        return getFieldsUnique(getFields());
    }

    public static Vector<String> getFieldsUnique(List<String> fields)
    {

        if (log.isDebugEnabled())
        {
            log.trace("In ReportDataView:getFieldsUnique");
            log.debug("Fields:" + fields.toString());
        }
        String name;
        Vector<String> values;
        // LinkedHashSet keeps first-seen order and drops fields named in both the table and chart
        // lists.
        Set<String> flds = new LinkedHashSet<String>();
        String fld;
        boolean foundFirstElement = false;
        for (int i = 0; i < fields.size(); i++)
        {
            try
            {
                fld = fields.get(i);
                name = Util.getArgName(fld);
                log.debug("name = " + name);
                // The first TABLE_FIELDS entry adds its values and resets i to -1, so the scan
                // restarts from the beginning. Chart fields are collected only on this second
                // pass, which puts table fields first whatever their place in the list. Without a
                // TABLE_FIELDS entry the result is empty.
                if (!foundFirstElement && name.equalsIgnoreCase(TABLE_FIELDS))
                {
                    // table fields first, then restart to collect the chart fields
                    foundFirstElement = true;
                    i = -1;
                    values = Util.getArgValues(fld);
                    flds.addAll(values);
                }
                else if (foundFirstElement && (name.equalsIgnoreCase(CHART_XFIELDS) || name.equalsIgnoreCase(CHART_YFIELDS)))
                {
                    values = Util.getArgValues(fld);
                    flds.addAll(values);
                }

            }
            catch (Exception e)
            {
                // ignore non name/field values
            }
        }
        log.trace("Done ReportDataView:getFieldsUnique");
        return new Vector<String>(flds);

    }

    /**
     * Returns X fields, then Y fields, each left out when it is also a table field. A field in
     * both X and Y appears twice. An error stops collection and returns what was gathered so far.
     */
    public Vector<String> getChartFieldsOnly()
    {
        ReportDataViewField tableField = m_fields.get(TABLE_FIELDS);
        Vector<String> tableFields = null;
        Vector<String> chartFields = new Vector<String>();

        try
        {

            if (tableField != null)
                tableFields = Util.getArgValues(m_fields.get(TABLE_FIELDS).getField());
            else
                tableFields = new Vector<String>();
            ReportDataViewField xField = m_fields.get(CHART_XFIELDS);
            ReportDataViewField yField = m_fields.get(CHART_YFIELDS);

            if (xField != null)
            {
                Vector<String> xFields = Util.getArgValues(xField.getField());

                for (String field : xFields)
                {
                    if (!tableFields.contains(field))
                        chartFields.add(field);
                }
            }

            if (yField != null)
            {
                Vector<String> yFields = Util.getArgValues(yField.getField());

                for (String field : yFields)
                {
                    if (!tableFields.contains(field))
                        chartFields.add(field);
                }
            }
        }
        catch (Exception e)
        {
            log.error("Malformed report fields", e);
        }
        return chartFields;
    }

    /**
     * Get all arguments from a string using the given delimiter
     * 
     * @param str
     *            string to get arguments from
     * @param delmi
     *            the delimiter
     * @return vector containing all arguments.
     */
    public static Vector<String> getArgs(String str, String delmi)
    {
        // Example: getArgs("a ! b!", "!") gives ["a", "b", ""]. Every piece but the last is
        // trimmed, a trailing delimiter leaves an empty last element, and the result always has at
        // least one element. The delimiter must be non-empty, since indexOf("") is always 0 and
        // the loop would not advance.
        Vector<String> args = new Vector<String>();

        int delmLen = delmi.length();
        for (int index = str.indexOf(delmi); index != -1; index = str.indexOf(delmi))
        {
            String arg = str.substring(0, index);
            args.add(arg.trim());
            str = str.substring(index + delmLen);
        }
        args.add(str);
        return args;
    }

    /**
     * @param str
     *            string which contains the define format. delimited by sep, each
     *            variable is defined as NAME:value
     * @param sep
     *            string that separates the entries of the list
     * @param delim
     *            string which separates the name and value
     * @param isNameValue
     *            false if the entries are translation lists
     * @return a propery containing the name and values from the supplied string.
     */

    public static ReportObject getKeyValue(String str, String sep, String delim, boolean isNameValue)
    {
        // Example: "COLHEADER:item~COLWIDTH:~COLHIDDEN:No" gets a trailing "~" and yields
        // COLHEADER=item, COLWIDTH="" and COLHIDDEN=No. Text with no sep at all returns null, even
        // when it holds one name:value pair.
        ReportObject prop = new ReportObject();
        try
        {

            if (str == null)
                return null;
            int i, j;
            Vector<String> trans;
            String n, v, nv; // name,value
            int sepLen = sep.length();
            int delmLen = delim.length();
            // remove leading sep, if any
            if (str.startsWith(sep))
                str = str.substring(sepLen);

            // make sure there are delimiters
            if ((i = str.indexOf(sep)) < 0)
                return null; // no delimiter

            // ensure each name:values is delimited
            if (!str.endsWith(sep))
                str += sep;
            Vector<Vector<String>> trans1 = new Vector<Vector<String>>();
            // Parsing stops at the first empty entry, two seps in a row, because the next sep is
            // then at index 0; everything after it is dropped.
            while (i > 0)
            {
                nv = str.substring(0, i);
                if (!isNameValue)
                {
                    trans = ReportUtil.getArgs(nv, ";");
                    // Each translation entry is forced to exactly two items, padded with null or
                    // cut short. All entries share one vector stored under TRANSLATIONS.
                    trans.setSize(2);
                    trans1.add(trans);
                    prop.put(TRANSLATIONS, trans1);
                }
                else
                {
                    // find the delimiter
                    j = nv.indexOf(delim);
                    // Entries without the delimiter, or with an empty name, are skipped; an empty
                    // value is kept.
                    if (j > 0)
                    {
                        n = nv.substring(0, j);
                        v = nv.substring(j + delmLen);
                        prop.put(n, v);
                    }
                }
                str = str.substring(i + sepLen);
                i = str.indexOf(sep);
            }

        }
        catch (Exception e)
        {
            log.error("RPTVIEW0027", e);
        }
        // A result with no entries is returned as null, never as an empty object; this also holds
        // after a logged exception.
        if (prop.getDBFields().size() == 0)
            prop = null;
        return prop;
    }

    /**
     * Gets the column functions set for report view
     * 
     * @return NamedVector columnFunctions containing SUM/AVG/COUNT/MIN/MAX
     */
    public NamedVector getColumnFunctions()
    {
        log.trace("In ReportDataView:getColumnFunctions");
        NamedVector funcList = null;

        try
        {
            String colRul = getString(FLD_COLUMN_RULES);
            String tabName = "COLSUMMARY";

            // If COLSUMMARY is missing, the whole rules string goes to the parser. A null rules
            // field throws here, is logged, and null is returned.
            int begin = colRul.indexOf(tabName);
            if (begin >= 0)
            {
                begin += tabName.length() + 1;

                int end = colRul.indexOf(OR, begin);
                if (end >= 0)
                    colRul = colRul.substring(begin, end);
                else
                    colRul = colRul.substring(begin);
            }

            funcList = parserColumnFunctions(colRul);

        }
        catch (Exception ex)
        {
            log.error("RPTDAT0060", ex);
        }

        return funcList;
    }

    /**
     * Parses the column functions set for report view
     * 
     * @return NamedVector columnFunctions containing SUM/AVG/COUNT/MIN/MAX
     */
    public static NamedVector parserColumnFunctions(String rptFun)
        throws Exception
    {
        log.trace("In ReportDataView.parserColumnFunctions");
        if (rptFun == null || rptFun.length() == 0)
            return null;

        // Each element looks like "field^SUM:Yes~AVERAGE:No~MIN:5". Keys are matched
        // case-insensitively, but "Yes" and "No" only as written.
        NamedVector funcList = new NamedVector("column_functions");
        funcList.setNameAsTagName();

        DBObject fun;
        String elem, fld, s, v;
        int i, e;
        String elemL;
        boolean doFunctions = false;
        Vector<String> vrptFun = Util.getArgs(rptFun);

        for (Object vrptFun1 : vrptFun)
        {
            try
            {
                elem = (String) vrptFun1;
                i = elem.indexOf("^");
                // Elements without a field name before "^" are skipped.
                if (i > 0)
                {
                    fld = elem.substring(0, i);
                    fun = new DBObject("field");
                    fun.putAttribute("_label", fld); // add _label for the
                                                     // function tag
                    elemL = elem.toLowerCase();
                    if ((i = elemL.indexOf("sum:")) > 0)
                    {
                        // The offset is the length of the matched key, 4 for "sum:", 8 for
                        // "average:" and 6 for "count:".
                        s = elem.substring(i + 4);
                        // "Yes" seeds an accumulator: 0 for SUM, AVERAGE and COUNT, and
                        // Double.MAX_VALUE for MIN so the first value replaces it.
                        if (s.startsWith("Yes"))
                        {
                            fun.put("SUM", 0);
                            doFunctions = true;
                        }
                        else if (!s.startsWith("No"))
                        {
                            // Any other text up to the next "~" is kept as a fixed value and
                            // marked with _display. It does not by itself keep the list from being
                            // null.
                            e = s.indexOf("~");
                            if (e == -1)
                                e = s.length();
                            v = s.substring(0, e);
                            fun.put("SUM", v);
                            fun.putAttribute("_display", Boolean.valueOf(true));
                        }
                    }
                    if ((i = elemL.indexOf("average:")) > 0)
                    {
                        s = elem.substring(i + 8);
                        if (s.startsWith("Yes"))
                        {
                            fun.put("AVERAGE", 0);
                            doFunctions = true;
                        }
                        else if (!s.startsWith("No"))
                        {
                            e = s.indexOf("~");
                            if (e == -1)
                                e = s.length();
                            v = s.substring(0, e);
                            fun.put("AVERAGE", v);
                            fun.putAttribute("_display", Boolean.valueOf(true));
                        }
                    }
                    if ((i = elemL.indexOf("count:")) > 0)
                    {
                        s = elem.substring(i + 6);
                        if (s.startsWith("Yes"))
                        {
                            fun.put("COUNT", 0);
                            doFunctions = true;
                        }
                        else if (!s.startsWith("No"))
                        {
                            e = s.indexOf("~");
                            if (e == -1)
                                e = s.length();
                            v = s.substring(0, e);
                            fun.put("COUNT", v);
                            fun.putAttribute("_display", Boolean.valueOf(true));
                        }
                    }
                    if ((i = elemL.indexOf("min:")) > 0)
                    {
                        s = elem.substring(i + 4);
                        if (s.startsWith("Yes"))
                        {
                            fun.put("MIN", Double.MAX_VALUE);
                            doFunctions = true;
                        }
                        else if (!s.startsWith("No"))
                        {
                            e = s.indexOf("~");
                            if (e == -1)
                                e = s.length();
                            v = s.substring(0, e);
                            fun.put("MIN", v);
                            fun.putAttribute("_display", Boolean.valueOf(true));
                        }
                    }
                    if ((i = elemL.indexOf("max:")) > 0)
                    {
                        s = elem.substring(i + 4);
                        if (s.startsWith("Yes"))
                        {
                            fun.put("MAX", -Double.MAX_VALUE);
                            doFunctions = true;
                        }
                        else if (!s.startsWith("No"))
                        {
                            e = s.indexOf("~");
                            if (e == -1)
                                e = s.length();
                            v = s.substring(0, e);
                            fun.put("MAX", v);
                            fun.putAttribute("_display", Boolean.valueOf(true));
                        }
                    }
                    funcList.add(fun);
                }
            }
            catch (Exception ex)
            {
                log.error("RPTDAT0060", ex);
            }
        }

        // The result is null unless at least one function was "Yes".
        if (funcList.size() == 0 || !doFunctions)
            funcList = null;
        return funcList;
    }

    /**
     * Gets the column functions set for report view in string form
     * 
     * @return String columnFuncString containing SUM/AVG/COUNT/MIN/MAX
     */
    public static String createColumnFunctionsString(Hashtable<?, ?> rptFunc, int count)
    {
        // The output mirrors the parser's format, "fld^SUM:v~AVERAGE:v~COUNT:v~MIN:v~MAX:v", with
        // fields joined by "!". Each entry must hold Double values under all five keys.
        // Double.MIN_VALUE marks a function as off, which leaves its label with no value.
        // Hashtable order is unspecified, so field order in the output varies.
        String s = "";
        if (rptFunc != null)
        {
            Enumeration<?> e = rptFunc.keys();
            while (e.hasMoreElements())
            {
                try
                {
                    String fld = (String) e.nextElement();
                    // A valid name of a field was passed
                    if (fld.length() > 0)
                    {
                        Hashtable<?, ?> f = (Hashtable<?, ?>) rptFunc.get(fld);
                        s = s + fld + "^";
                        double val = ((Double) f.get("SUM")).doubleValue();
                        s = s + "SUM:";
                        if (val != Double.MIN_VALUE)
                            s = s + val;
                        val = ((Double) f.get("AVERAGE")).doubleValue();
                        s = s + "~AVERAGE:";
                        if (val != Double.MIN_VALUE)
                        {
                            // AVERAGE holds a running sum and is divided here: a sum of 10.0 over
                            // a count of 4 gives 2.5. A count of 0 yields Infinity or NaN.
                            val = val / count;
                            s = s + val;
                        }
                        val = ((Double) f.get("COUNT")).doubleValue();
                        s = s + "~COUNT:";
                        // COUNT writes the count argument, not the stored value.
                        if (val != Double.MIN_VALUE)
                            s = s + count;
                        val = ((Double) f.get("MIN")).doubleValue();
                        s = s + "~MIN:";
                        // MIN still at Double.MAX_VALUE means no value was seen, so it is left
                        // blank.
                        if (val != Double.MIN_VALUE && val != Double.MAX_VALUE)
                            s = s + val;
                        val = ((Double) f.get("MAX")).doubleValue();
                        s = s + "~MAX:";
                        if (val != Double.MIN_VALUE && val != -Double.MAX_VALUE)
                            s = s + val;
                        // "!" is added only when more keys follow, so a skipped or failing last
                        // key can leave a trailing "!". A failing entry keeps whatever text was
                        // already appended.
                        if (e.hasMoreElements())
                            s = s + "!";
                    }
                }
                catch (Exception ex)
                {
                    log.error("RPTDAT0060", ex);
                }
            }
        }
        return s;
    }

    /**
     * Updates the column functions set for report view
     * 
     * @return Properties rptFunc containing SUM/AVG/COUNT/MIN/MAX
     */
    public static Properties updateColumnFunctions(Properties rptFunc, String name, Variant value)
    {
        // Adds one row's value to the field's accumulators in place; a name absent from rptFunc is
        // ignored. COUNT is not touched, because the count is passed to
        // createColumnFunctionsString later. Example: SUM 3.0 plus a value of 2 gives 5.0.
        Properties func = null;
        double temp = 0.0;
        double val = 0.0;
        if (rptFunc != null)
        {
            if ((func = (Properties) rptFunc.get(name)) != null)
            {
                try
                {
                    val = ((Double) func.get("SUM")).doubleValue();
                    // Double.MIN_VALUE marks a function as off, and such a function is left
                    // unchanged. An exception part way through keeps the updates already made.
                    if (val != Double.MIN_VALUE)
                    {
                        val += value.getDouble();
                        func.put("SUM", new Double(val));
                    }
                    // AVERAGE accumulates a sum like SUM does; the division happens in
                    // createColumnFunctionsString.
                    val = ((Double) func.get("AVERAGE")).doubleValue();
                    if (val != Double.MIN_VALUE)
                    {
                        val += value.getDouble();
                        func.put("AVERAGE", new Double(val));
                    }
                    temp = ((Double) func.get("MIN")).doubleValue();
                    if (temp != Double.MIN_VALUE)
                    {
                        val = value.getDouble();
                        if (val < temp)
                            func.put("MIN", new Double(val));
                    }
                    temp = ((Double) func.get("MAX")).doubleValue();
                    if (temp != Double.MIN_VALUE)
                    {
                        val = value.getDouble();
                        if (val > temp)
                            func.put("MAX", new Double(val));
                    }
                    rptFunc.put(name, func);
                }
                catch (Exception ex)
                {
                    log.error("RPTDAT0060", ex);
                }
            }
        }
        return rptFunc;
    }

    protected IDataObject onLoad()
        throws Exception
    {
        // Field rows are read every time the view is loaded, each time over a connection of their
        // own.
        loadFields();
        return this;
    }

    protected IDataObject prePersist()
        throws Exception
    {
        return super.prePersist();
    }

    /**
     * Sample run: parses a column-rules string with several tabs, writes the table as XML to
     * ColRule.xml and processes that XML again. Tabs that are empty in the sample come back as "".
     */
    public static void main(String argv[])
    {
        try
        {
            /* Report Column Rules */
            String s =
                "COLGENERAL:ff@index^COLHEADER:item~COLWIDTH:~COLHIDDEN:No~COLWRAP:No!" + "cost^COLHEADER:Total%20Due~COLWIDTH:~COLHIDDEN:No~COLWRAP:No!" + "offering_id^COLHEADER:offering_id~COLWIDTH:~COLHIDDEN:Yes~COLWRAP:No!" + "offering_name^COLHEADER:Offering~COLWIDTH:~COLHIDDEN:"
                    + "No~COLWRAP:No!" + "path^COLHEADER:path~COLWIDTH:~COLHIDDEN:Yes~COLWRAP:Yes!" + OR + "COLLINKADDRESS:offering_name^" + "[_blank]USMView?Node=icguinode.reportsgenericdataviewedit&Args=" + "015d4d88-9c48-4111-b516-de8bf2d38b8a&AutoRun=Yes&" + "strVariables=_offering_id:%offering_id%!" + OR + "COLFORMULAS:" + OR + "COLTRANSLATIONS:" + OR + "COLFORMATTING:offering_name^TBLFONTTYPEBOLD:No~"
                    + "TBLFONTTYPEITALIC:No~!";

            Hashtable<String, Object> t = ReportDataView.getColumnRules(s);
            XmltImp x = new XmltImp();
            x.initXML(null);
            x.addObject(t);
            String rptFuncXml = x.getXMLString();
            log.debug("Report Function as XML=\n" + rptFuncXml);
            OutputStreamWriter os = ReportDB.getOutputStreamWriter("ColRule.xml");
            os.write(rptFuncXml);
            os.close();
            log.trace("Processing DOM...");
            x.processDOM(rptFuncXml);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public Vector<Object> getExportFields()
    {
        return new Vector<Object>(IteratorUtils.toList(this.fields()));
    }

    public Vector<Object> getExportValues()
    {
        return new Vector<Object>(IteratorUtils.toList(this.values()));
    }

    public void importData(Properties data)
        throws Exception
    {
        final int EMPTY = -4;
        final int INT = -1;
        CADate date;
        String fieldValue = "";
        String reportDataId = "";
        int fieldvalue;
        // A nested report_data_id entry is resolved to an existing report data id and removed
        // before the loop, so it is not copied as a field.
        Properties reportData = (Properties) data.get("report_data_id");
        if (reportData != null && !reportData.isEmpty())
        {
            reportDataId = getReportDataID(reportData);
            data.remove("report_data_id");
            setReportDataID(reportDataId);

        }
        else
        {
            log.trace("reportData is not properies **** ");
        }
        Enumeration<?> keyEnum = data.propertyNames();
        while (keyEnum.hasMoreElements())
        {
            // Get field string from report data VECTOR or PROPERTIES or FIELD
            // name
            String fieldName = (String) keyEnum.nextElement();
            Object vfield = data.getProperty(fieldName);
            if (vfield instanceof Properties || vfield instanceof Vector<?>)
            {
                log.debug("fieldValue is Properties or Vector");
            }
            else
            {
                fieldValue = (String) vfield;

                if (isDate(fieldName))
                {
                    // Only values longer than 10 characters are parsed, as MM/dd/yyyy HH:mm:ss in
                    // GMT. Shorter ones, such as a bare MM/dd/yyyy, are logged and skipped.
                    if (fieldValue != null && fieldValue.length() > 10)
                    {

                        date = new CADate(fieldValue, "MM/dd/yyyy HH:mm:ss", CADate.GMT);
                        put(fieldName, date);

                    }
                    else
                    {
                        log.debug(" fieldValue = " + fieldValue);
                    }
                }
                else
                // Not Date
                {
                    // For integer fields getFieldType returns the parsed integer; otherwise it
                    // returns a negative code, EMPTY (-4) or STRING (-5). A non-numeric integer
                    // field throws NumberFormatException out of this method.
                    fieldvalue = getFieldType(fieldName, fieldValue);

                    if (fieldvalue >= INT)
                    {
                        put(fieldName, fieldvalue);
                    }

                    else if (fieldvalue == EMPTY)
                    {
                        // Empty values are skipped, so an import never clears a field already set.
                        continue;
                    }

                    else
                    // STRING
                    {
                        put(fieldName, fieldValue);
                    }
                }
            }

        }

        log.trace(" importData is done  ");
    }

    /*
     * Check for duplication of report data id
     */
    @SuppressWarnings("unchecked")
    private String getReportDataID(Properties Prop)
    {
        // Reuses an existing report data row that matches on name, folder, fields and
        // pvt_row_fields and has the same query_string. Otherwise the imported id is kept, also
        // when the query fails. name, folder, fields and pvt_row_fields must be present; a missing
        // one throws NullPointerException before the query runs.
        Iterator itr = null;
        CommonDB db = null;
        String query_string = Prop.getProperty("query_string");
        String reportDataId = Prop.getProperty("report_data_id");
        StringBuffer query = new StringBuffer();
        List<String> params = new ArrayList<String>();
        query.append("select report_data_id, query_string from ").append(TBL_REPORT_DATA).append(" where ");

        // DB SQL statement does not accept null as equal sign
        String name = Prop.getProperty("name");
        if (name.length() == 0)
        {
            query.append("name is null and ");
        }
        else
        {
            query.append("name = ? and ");
            params.add(name);
        }

        String folder = Prop.getProperty("folder");
        if (folder.length() == 0)
        {
            query.append("folder is null and ");
        }
        else
        {
            query.append("folder = ? and ");
            params.add(folder);
        }
        log.debug(" folder length = " + folder.length() + " folde = " + folder);
        // Check fields is null
        String fields = Prop.getProperty("fields");
        if (fields.length() == 0)
        {
            query.append("fields is null and ");
        }
        else
        {
            query.append("fields = ? and ");
            params.add(fields);
        }
        // Check pvt_row is null
        String pvt_row = Prop.getProperty("pvt_row_fields");
        if (pvt_row.length() == 0)
        {
            query.append("pvt_row_fields is null");
        }
        else
        {
            query.append("pvt_row_fields = ?");
            params.add(pvt_row);
        }

        try
        {
            db = CommonDB.getDB();
            itr = db.executeQuery(query.toString(), params);
            ReportData dataObj;
            String queryStr;
            String dataId;
            int count = 0;
            while (itr.hasNext())
            {
                count++;
                dataObj = (ReportData) itr.next();
                queryStr = dataObj.getQueryString();
                dataId = dataObj.getReportDataID();
                log.debug(" from db report_data_id = " + dataId + " count = " + count);
                // The first row with an equal query string wins, whether or not its id matches the
                // imported one.
                if (query_string.equals(queryStr))
                {
                    if (reportDataId.equalsIgnoreCase(dataId))
                    {
                        return dataId;
                    }
                    else
                    {
                        log.debug("original report_data_id = " + reportDataId + " is changed => " + dataId);
                        return dataId;
                    }
                }
            }
        }
        catch (Exception e)
        {
            log.debug("Error in ReportData::getReportDataID()");
            return reportDataId;
        }
        return reportDataId;
    }

    private boolean isDate(String field)
    {
        String[] name =
            { FLD_TIME_STAMP };

        for (int i = 0; i < name.length; i++)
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
        final int STRING = -5;
        final int EMPTY = -4;

        String[] intType =
            { FLD_STATUS, FLD_BUCKET_SIZE, FLD_DATAVIEW_TYPE, FLD_EXTERNAL_CLEANUP, FLD_REFRESH_TIME, FLD_BUCKET_NO };

        for (int i = 0; i < intType.length; i++)
        {
            if (field.equalsIgnoreCase(intType[i]))
            {
                if (value != "" && value != null && value.length() > 0)
                {
                    return Integer.parseInt(value);
                }
                else
                {
                    return EMPTY;
                }
            }
        }

        // Fields that are not integer fields report only EMPTY or STRING.
        if (value == null || value.equals(""))
        {
            return EMPTY;
        }

        return STRING;
    }

    /**
     * Returns false both for a duplicate and for a failure. The method does not commit. On failure
     * it rolls back the caller's db, which also drops the caller's earlier uncommitted work.
     */
    public boolean saveImport(CommonDB db)
        throws Exception
    {
        log.trace("In Save for ReportDataView");

        int id = -1;
        String reportviewId = getReportDataViewID();
        String name = getName();
        String folder = getFolder();
        CADate time = getTimeStamp();
        String timeStamp = db.getQueryExpr(time);
        try
        {
            // Check for duplication with the original(report_view_id/name/folder)
            if (isReportDataViewExist(db, reportviewId, name, folder, timeStamp))
            {
                log.debug("a duplicate row found with report_dataview_id = " + reportviewId);
                return false;
            }
            // If only the id is taken, the next object id is appended to it, so "abc" with 17
            // becomes "abc17".
            if (isReportViewIDExist(db, reportviewId))
            {
                String originId = reportviewId;
                id = db.getNextObjectID(TBL_NAME);
                reportviewId = reportviewId + Integer.toString(id);
                setReportDataViewID(reportviewId);
                log.debug("report_dataview_id = " + originId + " changed to => " + reportviewId);
            }
            db.save(this);
            return true;

        }
        catch (Exception e)
        {
            db.rollback();
            log.error(" saveImport failed in ReportDataView::saveImport()", e);
            return false;
        }
    }

    /**
     * A null or empty name or folder is matched with IS NULL, and a failed query counts as no
     * match.
     */
    private boolean isReportDataViewExist(CommonDB db, String dataViewId, String name, String folder, String timeStamp)
        throws Exception
    {
        log.debug("folder = " + folder + ", timeStamp = " + timeStamp);
        if (folder == null || folder.equals(""))
            log.debug("folder is empty or null");

        StringBuffer query = new StringBuffer();
        List<String> params = new ArrayList<String>();

        query.append("select * from ").append(TBL_NAME).append(" where ").append(FLD_REPORT_DATAVIEW_ID).append(" = ?");
        params.add(dataViewId);

        if (name != null && name.length() != 0)
        {
            query.append(" and ").append(FLD_NAME).append(" = ?");
            params.add(name);
        }
        else
        {
            query.append(" and ").append(FLD_NAME).append(" is null");
        }

        if (folder != null && folder.length() != 0)
        {
            query.append(" and ").append(FLD_FOLDER).append(" = ?");
            params.add(folder);
        }
        else
        {
            query.append(" and ").append(FLD_FOLDER).append(" is null");
        }

        Iterator<?> itr = null;

        try
        {
            itr = db.executeQuery(query.toString(), params);
        }
        catch (Exception e)
        {
            if (db != null)
            {
                log.debug("Failed to get ReportDataView Object" + "$ReportDataView::isReportDataViewExist()");
            }
        }

        if (itr != null && itr.hasNext())
            return true;

        return false;
    }

    /**
     * An error from getObject counts as no row.
     */
    private boolean isReportViewIDExist(CommonDB db, String reportviewId)
        throws Exception
    {
        DBObject Obj = null;

        try
        {
            Obj = (DBObject) db.getObject(TBL_NAME, reportviewId);
        }
        catch (Exception e)
        {
            if (db != null)
            {
                log.debug("Failed to get report_dataview object" + "$ReportDataView::isReportIDExist()");
            }
        }

        if (Obj == null)
            return false;
        else
            return true;
    }

    public Iterator<?> getReportdataViewFieldsExport()
        throws Exception
    {
        Iterator<?> itr = null;
        CommonDB db = null;
        StringBuffer query = new StringBuffer();
        query.append("select * from ").append(TBL_REPORT_DATAVIEW_FIELD).append(" where ").append(FLD_REPORT_DATAVIEW_ID).append(" = ?");

        try
        {
            db = CommonDB.getDB();
            itr = db.executeQuery(query.toString(), Arrays.asList(new String[] { getReportDataViewID() }));
            db.commit();
        }
        catch (Exception e)
        {
            if (db != null)
            {
                log.debug(" Error in ReportDataView::getReportdataViewFieldsExport()");
            }
        }

        // null when the query fails.
        return itr;
    }

    public void setReportDataIdForExport(String reportDataId, Properties Props)
    {
        // The first argument is used as the field name and Props as its value. importData reads
        // such a nested Properties back under "report_data_id".
        put(reportDataId, Props);
    }
}
