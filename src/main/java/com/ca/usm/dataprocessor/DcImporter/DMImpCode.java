/*
 * Holds the integer codes and single-character delimiter strings shared by the data import code:
 * import error codes, file, aggregation and source statuses, input, sync, field, check and
 * value-source types, error reference and severity kinds, database result codes, parser delimiters
 * and load statuses. Values are plain int or String constants with no enum typing. The same small
 * numbers recur across groups (0 alone appears in most of them), so an int only has meaning
 * together with the column or group it belongs to. Callers compare against these names, and
 * nothing here checks that a value falls inside a group.
 */
package com.ca.usm.dataprocessor.DcImporter;

/**
 * This class contains data import codes, statuses and delimiters
 */
public class DMImpCode {
    /**
     * Zero marks success. The remaining codes fall into two ranges: 1 to 6 for import-level
     * failures and 100 to 114 for line- or value-level problems. Nothing uses 7 to 99, so a test
     * such as code >= 100 separates the two ranges.
     */
    public static final int IERR_OK              = 0;
    public static final int IERR_NO_INPUT_FILE  = 1;
    public static final int IERR_NO_TABLE_DEF   = 2;
    public static final int IERR_NO_FIELD_DEF   = 3;
    public static final int IERR_DATABASE       = 4;
    public static final int IERR_TOO_MANY       = 5;
    public static final int IERR_GENERAL        = 6;
    public static final int IERR_TOO_MANY_COLUMNS = 100;
    public static final int IERR_TOO_FEW_COLUMNS = 101;
    public static final int IERR_VALUE_EMPTY = 102;
    public static final int IERR_VALUE_TOO_BIG = 103;
    public static final int IERR_FLOAT_AS_INTEGER = 104;
    public static final int IERR_BAD_NUMBER = 105;
    public static final int IERR_BAD_DATETIME = 106;
    public static final int IERR_MISMATCH_QUOTES = 107;
    public static final int IERR_LINE_TOO_LONG = 108;
    public static final int IERR_VALUE_OUT_OF_RANGE = 109;
    public static final int IERR_NO_LOOKUP_VALUE = 110;
    public static final int IERR_BAD_ACCOUNT = 111;
    public static final int IERR_BAD_SERVICE_CODE = 112;
    public static final int IERR_DATE_OUT_OF_DATE = 113;
    public static final int IERR_LINE_EMPTY = 114;
    
    // file status definitions
    public static final int FSTATUS_UPLOADING = 0;
    /**
     * File statuses run without gaps from 0 to 15. Because the values are contiguous, a status
     * read back from storage can be range-checked against 0 and FSTATUS_INTERRUPTED.
     */
    public static final int FSTATUS_UPLOADED = 1;
    public static final int FSTATUS_CHECKING = 2;
    public static final int FSTATUS_ERROR = 3;
    public static final int FSTATUS_VALIDATED = 4;
    public static final int FSTATUS_REMOVE = 5;
    public static final int FSTATUS_REMOVING = 6;
    public static final int FSTATUS_DELETED = 7;
    public static final int FSTATUS_INCOMPLETE = 8;
    public static final int FSTATUS_WARNING = 9;
    public static final int FSTATUS_IMPORTED = 10;
    public static final int FSTATUS_REIMPORT = 11;
    public static final int FSTATUS_ARCHIVE = 12;
    public static final int FSTATUS_ARCHIVING = 13;
    public static final int FSTATUS_ARCHIVED = 14;
    public static final int FSTATUS_INTERRUPTED = 15;
    
    // output data type
    public static final int FOUTPUT_REF = 0;
    /**
     * Output types are 0 to 2. Zero is the reference kind, so an unset int field defaults to
     * FOUTPUT_REF.
     */
    public static final int FOUTPUT_METRIC = 1;
    public static final int FOUTPUT_ASSURE = 2;
    
    // d_file.d_type
    public static final int FINPUT_CSV = 0;
    /**
     * Input kinds share the numbers 0 to 3 with other groups, and only the d_file.d_type column
     * comment ties them to this meaning.
     */
    public static final int FINPUT_FIXED = 1;
    public static final int FINPUT_TABLE = 2;
    public static final int FINPUT_PROCEDURE = 3;
    // d_file.d_sync_type
    public static final int SYNC_APPEND = 0;
    public static final int SYNC_REPLACE = 1;
    public static final int SYNC_ALL = 2;
    // d_file.m_reffield types
    public static final int FIELD_CHAR = 0;
    /**
     * Field types run 0 to 6. FIELD_CHAR is 0, so a zero-initialised type reads as character data.
     */
    public static final int FIELD_INTEGER = 1;
    public static final int FIELD_FLOAT = 2;
    public static final int FIELD_DATE = 3;
    public static final int FIELD_DECIMAL = 4;
    public static final int FIELD_DOUBLE = 5;
    public static final int FIELD_BINARY = 6;
    // d_imp_field.d_check_type
    public static final int CHK_NONE = 0;
    /**
     * Check types 0 to 4. CHK_NONE at 0 means a field with no stored check type is not validated.
     */
    public static final int CHK_NOT_EMPTY = 1;
    public static final int CHK_RANGE = 2;
    public static final int CHK_LOOKUP = 3;
    public static final int CHK_REPLACE = 4;
    // d_imp_field.d_source_type
    public static final int VALUE_FILE = 0;
    /**
     * Value-source kinds 0 to 4. VALUE_FILE at 0 makes reading from the input file the zero-value
     * case.
     */
    public static final int VALUE_STATIC = 1;
    public static final int VALUE_USER = 2;
    public static final int VALUE_REGEXP = 3;
    public static final int VALUE_SYSTEM = 4;
    
    // d_imp_error.d_error_ref_type
    public static final int ERR_REF_FILE = 0;
    public static final int ERR_REF_IMPORT = 1;
    
    // d_imp_error.d_err_status
    public static final int ERR_STATUS_INFO = 0;
    /**
     * Severity rises with the number (info 0, warning 1, error 2), so a numeric comparison such as
     * status >= ERR_STATUS_WARNING selects warnings and errors.
     */
    public static final int ERR_STATUS_WARNING = 1;
    public static final int ERR_STATUS_ERROR = 2;
    
    // d_imp_error.d_err_ref_type
    public static final int REF_TYPE_EVENT = 0;
    public static final int REF_TYPE_RESULT = 1;
    public static final int REF_TYPE_FILE = 2;
    
    // aggregation status
    public static final int SSTATUS_UPLOAD = 0;
    /**
     * Aggregation statuses run 0 to 9 with no gaps. Their numeric order does not follow a
     * processing order: SSTATUS_AGGREGATING is 6, after SSTATUS_FINISH at 3.
     */
    public static final int SSTATUS_IMPORT = 1;
    public static final int SSTATUS_AGGREGATE = 2;
    public static final int SSTATUS_FINISH = 3;
    public static final int SSTATUS_AGGREGATE_ERROR = 4;
    public static final int SSTATUS_WAIT_FOR_BILLING = 5;
    public static final int SSTATUS_AGGREGATING = 6;
    public static final int SSTATUS_PROFILE_PENDING = 7;
    public static final int SSTATUS_PROFILE_ERROR = 8;
    public static final int SSTATUS_FILE_ERROR = 9;
    
    // d_integration.d_name
    public final static int ITYPE_EVENTS = 0;
    public final static int ITYPE_RESULTS = 1;
    
    // source_status definition
    public final static int ISTATUS_PENDING = 0;
    public final static int ISTATUS_PROCESSING = 1;
    public final static int ISTATUS_PROCESSED = 2;
    public final static int ISTATUS_ERROR = 3;
    public final static int ISTATUS_INACTIVE = 4;

    // ------------------------------------------------
	// SQL
	// ------------------------------------------------

    public static final int DB_NO_ERROR = 0;
    /**
     * Database codes are zero or negative. -2 and -5 are skipped, so the sequence runs 0, -1, -3,
     * -4, -6 to -12. Any value below zero here is a non-success result, including DB_NO_DATA.
     */
    public static final int DB_NO_DATA = -1;
    public static final int DB_INFO = -3;
    public static final int DB_WARNING = -4;
    public static final int DB_ERROR = -6;
    public static final int DB_FAILURE = -7;
    public static final int DB_NOT_INITIALIZED = -8;
    public static final int DB_INVALID_HANDLE = -9;
	public static final int DB_OUT_OF_MEMORY = -10;
	public static final int DB_UNKNOWN = -11;
    public static final int DB_BUFFER_TOO_SMALL = -12;
	
	// ------------------------------------------------
	// DParser
	// ------------------------------------------------

	public static final String DParserDel_AMPERSAND = "&"; /* ampersand */
	/**
	 * Each delimiter is a one-character String rather than a char, so it can be passed straight to
	 * String APIs. The tab entry is the escape "\t", one character long.
	 */
	public static final String DParserDel_ASTERISK = "*"; /* asterisk */
	public static final String DParserDel_AT = "@"; /* at sign */
	public static final String DParserDel_COMMA = ","; /* comma */
	public static final String DParserDel_EXCL_MARK = "!"; /* exclamation mark */
	public static final String DParserDel_PERCENT = "%"; /* percent sign */
	public static final String DParserDel_PERIOD = "."; /* period */
	public static final String DParserDel_PIPE = "|"; /* pipe */
	public static final String DParserDel_TAB = "\t"; /* tab */
	public static final String DParserDel_DOLLAR_SIGN = "$";
	public static final String DParserDel_SPACE = " ";
	public static final String DParserDel_PROMPT = "#";

	/**
	 * The sign separates outcomes: 0 means complete, a positive value means still loading, and -1
	 * means an error.
	 */
	public static final int LOADSTATUS_COMPLETE = 0;
	public static final int LOADSTATUS_LOADING = 1;
	public static final int LOADSTATUS_ERROR = -1;
}
