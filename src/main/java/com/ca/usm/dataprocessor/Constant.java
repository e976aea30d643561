/*
 * Holds the shared integer codes and placeholder strings used across the data processor. The
 * integer groups cover file, import, table and field status or kind, value sources, import errors
 * and aggregation periods. Values repeat from group to group, so a number only means something
 * together with its group. The "$...$" strings are tokens that DbUtil.replaceSysVar finds in text
 * and replaces with dates or numbers derived from the current day.
 */
package com.ca.usm.dataprocessor;

/**
 * Constant definition
 */
public class Constant
{
	/**
	 * Width that DbUtil.getTableName zero-pads a table id to, so id 42 becomes "000042"; longer
	 * ids are left as they are.
	 */
	public static final int ID_LENGTH = 6;

	//file status
	public static final int FILE_UPLOADING = 0;
	public static final int FILE_UPLOADED = 1;
	public static final int FILE_IMPORTING = 2;
	public static final int FILE_ERROR = 3;
	public static final int FILE_IMPORTED = 4;
	public static final int FILE_REMOVE = 5;
	public static final int FILE_REMOVING = 6;
	public static final int FILE_DELETED = 7;
	public static final int FILE_INCOMPLETE = 8;
	
	//import status
	public static final int IMPORT_PENDING = 0;
	public static final int IMPORT_PROCESSING = 1;
	public static final int IMPORT_PROCESSED = 2;
	public static final int IMPORT_ERROR = 3;
	public static final int IMPORT_INACTIVE = 4;
	
	//import type
	public static final int IMPORT_TYPE_EVENT = 0;
	public static final int IMPORT_TYPE_RESULT = 1;
	
	//table status
	public static final int TABLE_READY = 0;
	public static final int TABLE_PENDING = 1;
	public static final int TABLE_DEF_READY = 2;
	public static final int TABLE_INACTIVE = 3;
	
	//table data type
	public static final int TABLE_REFER_TYPE = 0;
	public static final int TABLE_METRIC_TYPE = 1;
	public static final int TABLE_ASSURE_TYPE = 2;

	//field type
	public static final int FIELD_TYPE_SYSTEM = 0;
	public static final int FIELD_TYPE_ACTIVE = 1;
	public static final int FIELD_TYPE_INACTIVE = 2;
	
	/**
	 * DbUtil.getServFields only selects fields whose mandatory column is 1 or 3, that is SERVER or
	 * BOTH.
	 */
	public static final int FIELD_MANDATORY_NO = 0;
	public static final int FIELD_MANDATORY_SERVER = 1;
	public static final int FIELD_MANDATORY_CLIENT = 2;
	public static final int FIELD_MANDATORY_BOTH = 3;
	public static final int FIELD_TIME_STAMP = 4;
	
	//field value type
	public static final int VALUE_FROM_FILE = 0;
	public static final int VALUE_STATIC = 1;
	public static final int VALUE_USER_DEFINED = 2;
	public static final int VALUE_REG_EXPR = 3;
	public static final int VALUE_SYS_VARIABLE = 4;
	
	//import errors
	public static final int ERROR_NONE = 0;
	public static final int ERROR_TOO_MANY = 5;
	
	//aggregation period
	public static final int YEAR = 0;
	public static final int MONTH = 1;
	public static final int WEEK = 2;
	
	//system variables
	public static final String NOW = "$NOW$";
	/**
	 * DbUtil.replaceSysVar expands each of these to a database date expression (first or last day
	 * of a month) or to a plain month or year number.
	 */
	public static final String FIRST_DAY_OF_PREV_MONTH = "$FIRST_DAY_OF_PREVIOUS_MONTH$";
	public static final String FIRST_DAY_OF_THIS_MONTH = "$FIRST_DAY_OF_THIS_MONTH$";
	public static final String FIRST_DAY_OF_NEXT_MONTH = "$FIRST_DAY_OF_NEXT_MONTH$";
	public static final String LAST_DAY_OF_PREV_MONTH = "$LAST_DAY_OF_PREVIOUS_MONTH$";
	public static final String LAST_DAY_OF_THIS_MONTH = "$LAST_DAY_OF_THIS_MONTH$";
	public static final String LAST_DAY_OF_NEXT_MONTH = "$LAST_DAY_OF_NEXT_MONTH$";
	public static final String PREV_MONTH = "$PREVIOUS_MONTH$";
	public static final String YEAR_OF_PREV_MONTH = "$YEAR_OF_PREVIOUS_MONTH$";
	public static final String THIS_MONTH = "$THIS_MONTH$";
	public static final String THIS_YEAR = "$THIS_YEAR$";
	/**
	 * The short forms expand to the same dates as the long forms above them.
	 */
	public static final String FDOPM = "$FDOPM$";	// first day of previous month
	public static final String FDOTM = "$FDOTM$";	// first day of this month
	public static final String FDONM = "$FDONM$";	// first day of next month
	public static final String LDOPM = "$LDOPM$";	// last day of previous month
	public static final String LDOTM = "$LDOTM$";	// last day of this month
	public static final String LDONM = "$LDONM$";	// last day of next month
	public static final String YOPM = "$YOPM$";		// year of previous month
	
	//database type
	public static final String DBTYPE_INGRES = "ingres";
	/**
	 * Database names as strings; DbUtil.getFieldString and ConvertToGetDbDate instead take a
	 * numeric database type.
	 */
	public static final String DBTYPE_SQLSERVER = "sqlserver";
	public static final String DBTYPE_ORACLE = "oracle";
	
	//file preview
	public static final int FILE_PREVIEW_N0 = 100;
}
