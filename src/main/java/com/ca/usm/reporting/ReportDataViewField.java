package com.ca.usm.reporting;

import com.ca.usm.datasource.DBObject;

/**
 * This routine is used to create a new report data view field.
 *
 */
public class ReportDataViewField extends DBObject {

    /*
     * The Table Name
     */
    final static protected String TBL_REPORT_DATAVIEW_FIELD = "usm_report_dataview_field";

    /*
     * The Field Names
     */
        final static protected String FLD_REPORT_DATAVIEW_ID = "report_dataview_id";
        final static protected String FLD_FIELD              = "field";
    final static protected String FLD_TYPE = "field_type";
    //--------------------------------------------------------------------------
    //
    // C O N S T R U C T O R
    //
    //
    /**
     * Constructs a new report data view field.
     *
     */
    public ReportDataViewField(){
        super(TBL_REPORT_DATAVIEW_FIELD);
        // Rows are keyed by data view ID and field type. The field text is not part of the key.
        setPrimaryKeys(new String[]{FLD_REPORT_DATAVIEW_ID,FLD_TYPE});
    }

    /**
     * Constructs a new report data view field.
     *
     * @param reportDataViewId The report data views object Id.
     * @param field The report data view field.
     */
    public ReportDataViewField(String reportDataViewId, String field){
        this();
        setReportDataViewId(reportDataViewId);
        setField(field);
    }

    //--------------------------------------------------------------------------
    //
    // P U B L I C   M E T H O D S
    //
    //
    /**
     * Returns the object ID for this report data view.
     *
     * @return String the report data view ID.
     */
    public String getReportDataViewId(){
        return getString(FLD_REPORT_DATAVIEW_ID,"");
    }
    /**
     * Sets the object ID to this report data view.
     *
     * @param reportDataViewId The report data view ID.
     */
    public void setReportDataViewId(String reportDataViewId){
        put(FLD_REPORT_DATAVIEW_ID, reportDataViewId);
    }

    /**
     * Returns the object type for this report data view.
     *
     * @return String The report data view object Type.
     */
    public String getType(){
        return getString(FLD_TYPE);
    }
    /**
     * Sets the object type for this report data view.
     *
     * @param type The report object Type.
     */
    public void setType(String type){
        put(FLD_TYPE, type);
    }


    /**
     * Returns the field of this report data view.
     *
     * @return String The report data field.
     */
    public String getField(){
        return getString(FLD_FIELD,"");
    }
    /**
     * Sets the field of this report data view and its detected type.
     *
     * @param field The report data field

     */
    public void setField(String field){
        // The type is derived from the field on every set, so the two stay consistent. An
        // unrecognized prefix gives a null type, and a null field throws.
        String type = detectType(field);
        put(FLD_FIELD, field);
        setType(type);
    }

    /**
     * Detects the { CHART_XFIELDS, CHART_YFIELDS, TABLE_FIELDS, CHARTTITLE }
     */
    private String detectType(String field){
        // Prefix match, case-sensitive. For example, "TABLE_FIELDS_name" gives TABLE_FIELDS.
        String type = null;
        if(field.startsWith("CHART_XFIELDS")) {
            type = "CHART_XFIELDS";
        } else if (field.startsWith("CHART_YFIELDS")) {
            type = "CHART_YFIELDS";
        } else if (field.startsWith("TABLE_FIELDS")) {
            type = "TABLE_FIELDS";
        } else if (field.startsWith("CHARTTITLE")) {
            type = "CHARTTITLE";
        }
        return type;
    }

   /**
     * Override Method to handle cloning correctly
     *
     * @return Methods returns a new DBObject with current values
     *
     */
    public Object clone() {
        ReportDataViewField o = (ReportDataViewField)super.clone();
        // Recomputes the type so the clone's type matches its field.
        o.setType(detectType(getField()));
        return o;
    }

    /*
     * Override Method to handle printing correctly
     *
     * @return the table name with the data view ID, type and field values
     */
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append(TBL_REPORT_DATAVIEW_FIELD);
        sb.append("[");
        sb.append(FLD_REPORT_DATAVIEW_ID);
        sb.append("=");
        sb.append(getReportDataViewId());
        sb.append(",");
        sb.append(FLD_TYPE);
        sb.append("=");
        sb.append(getType());
        sb.append(",");
        sb.append(FLD_FIELD);
        sb.append("=");
        sb.append(getField());
        sb.append("]");
        return sb.toString();
    }

}
