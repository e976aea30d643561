/*
 * Holds the settings for one report query (paging, display fields, column rules, pivot options,
 * output and cache streams) and turns a raw row iterator into a formatted page of rows. Callers
 * fill it through the setters, hand it rows with setQueryIterator, and then call getQueryIterator.
 * That call builds field attributes, optionally pivots the rows through ReportGrid, and runs
 * processRows. processRows applies general, link, translation and formula rules to each cell,
 * writes rows to the output and cache streams, accumulates page and grand function totals, and
 * keeps only the rows of the requested page. getColumnRules merges per-column rules from
 * m_colRules and memoizes each answer in m_colRulesCache. The m_fldsProps attribute cache is reset
 * to null whenever the display fields change.
 */
package com.ca.usm.reporting;

import com.ca.usm.common.Tenant;
import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.DBSource;
import com.ca.usm.user.LoggedInUser;
import com.ca.usm.util.NamedVector;
import com.ca.usm.util.Util;

import java.io.File;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

/*
 * Query Object, all the query object information is stored in this query object
 * This query object can be used to display the data in HTML/CSV/etc formats
 */

public class QueryObject {


        private static final Log log = LogFactory.getLog(QueryObject.class);


        /**
         * Type codes stored in m_type. In this class only TY_FUNC is tested: it makes
         * getQueryIterator filter every row down to the display fields.
         */
        public static final int TY_SQL 		 	= 0;
        public static final int TY_REGISTRY 	= 1;
        public static final int TY_CSV 			= 2;
        public static final int TY_SQL_UPDATE	= 3;
        public static final int TY_REG_UPDATE	= 4;
        public static final int TY_FUNC 		= 5;

        /**
         * FLD_ATRB_COLL names the NamedVector returned by getFieldAttibutes. FLD_ATRB_CLS_NAME
         * names each per-field DBObject, both in that vector and in the rule objects built by
         * getColumnRules.
         */
        private static final String FLD_ATRB_COLL = "field_attributes";
        private static final String FLD_ATRB_CLS_NAME = "field_attrib";

        /**
         * Paging state, where a bucket is a page. A value of -1 means not set yet, and a bucket
         * size of -1 means every row is returned. processRows overwrites m_startNum and m_endNum
         * as zero-based inclusive row positions.
         */
        private int			m_bucketSize		= -1;
        private int 		m_bucketNum			= -1;
        private int 		m_startNum			= -1;
        private int 		m_endNum			= -1;
        private int 		m_numberOfBuckets	= -1;
        /**
         * Stays -1 until setTotalCount or doPivotData supplies it. Paging arithmetic in
         * getTotalBuckets, processFullDataSet and processRows reads it directly.
         */
        private int 		m_totalCount 	    = -1;
        /**
         * Before getQueryIterator this holds the caller's input rows. doPivotData may swap in an
         * iterator over the pivot grid. processRows finally replaces it with an iterator over only
         * the rows kept for the page.
         */
        private Iterator 	m_returnItr		 	= null;
        private int 		m_type				= TY_SQL;
        private String 		m_delimiter			= null;
        /**
         * m_os receives every processed row. m_cache_os receives the same rows only while the
         * cache asks for this request to be cached.
         */
        private OutputStreamWriter 	m_os 		= null;
        private OutputStreamWriter 	m_cache_os 	= null;
        /**
         * m_displayFieldsOrig is a clone made in the six-argument constructor. doPivotData
         * therefore pivots from the requested list even after a "*" expansion or an earlier pivot
         * has replaced m_displayFields.
         */
        private Vector 		m_displayFields 	= null;
        private Vector 		m_displayFieldsOrig = null;
        private String 		m_qryStr		 	= null;
        private Vector 		m_qryFlds  			= null; // fields contain with in the query
        private Vector		m_dataTypes			= null;
        private String 		m_qryFuncStr		= null;
        private boolean 	m_cacheThisRequest	= false;
        private boolean 	m_writeDataTypes	= true;
        private boolean 	m_writeFieldHeaders	= true;
        /**
         * A comma-separated field list; getDataObjectFields splits it on demand.
         */
        private String		m_dataObjFields		= null;
        // pivot data fields
        private Vector 		m_pivotRowFlds		= null;
        /**
         * Pivot settings filled by setPivotFields. m_dataFldAggType of 0 means no pivot, and
         * isPivotData tests exactly that value. m_pivotTotals starts at 4 and is passed unchanged
         * to ReportGrid.setTotalBy.
         */
        private Vector 		m_pivotColFlds		= null;
        private Vector  	m_pivotDataFlds		= null;
        private Vector  	m_pivotAggFlds		= null;
        private int			m_dataFldAggType	= 0;
        private	String		m_pivotEmptyVal		= null;
        private String		m_pivotErrVal		= null;
        private int			m_pivotRowSortOrder	= -1;
        private int			m_pivotColSortOrder	= -1;
        private int			m_pivotTotals		= 4;

        private TimeZone 	m_tz				= null; // this time zone is used to convert data while pivoting, used by Date Data type

        /**
         * Total rows produced by the pivot grid. doPivotData formats them through the single-row
         * processRows, and getReportSummary exposes them.
         */
        private ReportObject	m_pageTotal			= null;
        private ReportObject	m_grandTotal		= null;
        /**
         * Column rules keyed by rule type, such as COLGENERAL or COLFORMULAS. Each value is a
         * ReportObject whose values are per-column ReportObjects identified by their "_name"
         * entry. getColumnRules is the only reader.
         */
        private Hashtable		m_colRules			= null;
        private ReportDataView	m_dvObj				= null;
        private ReportData		m_dataObj			= null;
        /**
         * Grows by one line per failed formula evaluation in processFormulas, and is never reset
         * here.
         */
        private String			m_errStr			= "";
        private LoggedInUser	m_userObj			= null;
        private Tenant          m_tentObj			= null;
        /**
         * Fields that were not named in the display list but came from expanding "*". Such fields
         * take the rules stored under "*" instead of per-field rules.
         */
        private Vector			m_wildFlds       	= new Vector();

        /**
         * m_qryFunc holds per-column function definitions labelled by "_label". m_pageFunc and
         * m_grandFunc are deep clones that accumulate page and whole-set values.
         * computeFieldTotals and computeReportTotal walk all three in step by position, so the
         * lists must keep the same length and order.
         */
        private NamedVector		m_qryFunc			= null;
        private NamedVector		m_pageFunc			= null;
        private NamedVector		m_grandFunc 		= null;
        private ReportCache		m_rCache			= null;
        /**
         * Memoized result of getFieldAttibutes. Code that changes display fields or attributes
         * sets it to null to force a rebuild.
         */
        private NamedVector		m_fldsProps			= null;
        private String          m_dbID 				= null;
        private TimeZone        m_normalizeTz 		= null;
        /**
         * Set by setDBID. A value of -1 means the source gave no setting and dates take m_tz. A
         * value of 1 means dates take m_normalizeTz. A value of 0 means dates keep their own zone.
         */
        private int      		m_normalizeTimeStamp = -1;
        // these are all the variables mapped to something like %(var)%
        private Hashtable		m_varNC				= null;

        /**
         * A value of -1 means not yet resolved. getDecimalSymbol fills both fields on first use.
         */
        int 					m_decimalSymbol = -1;
        String 					m_decimalSymbolc = null;
        private String 		m_outputDelimiter	= null;

        // Cache for column rule lookups, so that repeated getColumnRules calls are cheaper.
        private static final Object COL_RULE_CACHE_NULL_VALUE = "";
        /**
         * Maps an escaped fieldName|ruleType key to a merged rule DBObject, or to the
         * COL_RULE_CACHE_NULL_VALUE sentinel for a lookup that found nothing. The sentinel lets a
         * negative result be told apart from a key that was never looked up.
         */
        private Map m_colRulesCache = new HashMap();



     /**
      * Sets only the query string. Display fields, paging and rows must come through setters
      * before getQueryIterator, which reads m_displayFields. m_displayFieldsOrig stays null on
      * this path.
      */
     public QueryObject(String qry) {
         m_qryStr = qry;
     }

     /**
      * Normalizes paging: a negative bucketNum becomes 1, and any negative bucketSize becomes -1
      * (all rows). displayFields is cloned, so it must not be null. When qryFunc is given, the
      * page and grand lists are deep clones, so totals accumulate without touching the
      * definitions.
      */
     public QueryObject(String qry, int type, int bucketSize, int bucketNum, Vector displayFields , NamedVector qryFunc) {

            m_qryStr = qry;
            m_bucketSize = bucketSize;
            m_bucketNum = bucketNum;
            if (m_bucketNum < 0)
                m_bucketNum = 1;
            if (m_bucketSize < 0)
                m_bucketSize = -1; // if bucketSize is -1, then return all the data
            m_displayFields = displayFields;
            m_displayFieldsOrig = (Vector)m_displayFields.clone();
            m_type = type;
            if (qryFunc != null) {
            	m_qryFunc = qryFunc;
            	m_pageFunc = qryFunc.cloneDeep("page_functions");
            	m_grandFunc = qryFunc.cloneDeep("grand_functions");
            }

        }

        /**
         * Reads the timestamp settings of the data source. CSV and registry sources skip the
         * lookup and leave mode -1. "icnormalizetimestamps" equal to "1" selects mode 1 with the
         * zone named by "ictimezone". Any other value selects mode 0, and an absent value leaves
         * -1. The zone falls back to the JVM default when none resolves. Exceptions are logged and
         * keep whatever was already assigned.
         */
        public void setDBID(String dbID) {

        	m_dbID = dbID;

        	try {

        		if (dbID.equalsIgnoreCase("CSV") == true)
        			return;
        		if (dbID.equalsIgnoreCase("registry") == true)
        			return;

        		Map dbInfo = DBSource.getDBInfo(m_dbID);

        		String normalizeTimeStamp = (String)dbInfo.get("icnormalizetimestamps");

        		if (normalizeTimeStamp != null) {

        			if (normalizeTimeStamp.equalsIgnoreCase("1") == true) {

        				m_normalizeTimeStamp = 1;

	        			String timezone = (String)dbInfo.get("ictimezone");
	        			m_normalizeTz = CADate.getTimeZone(timezone);

	        		} else {

	        			m_normalizeTimeStamp = 0;

	        		}

        		}

        		if (m_normalizeTz == null) {

        			m_normalizeTz = TimeZone.getDefault();

        		}

        	} catch (Exception ex) {

        		log.error ("QRYOBJ000", ex);

        	}

        }

        /**
         * Copies the cache's decision to cache this request. The cache output stream is taken only
         * when data is not being served from the cache, so rows written to it come from a fresh
         * run.
         */
        public void setCache(ReportCache rCache)
        	throws Exception {

        	m_rCache = rCache;
        	if (m_rCache != null) {

        		m_cacheThisRequest = m_rCache.cacheThisRequest();

        		if (m_rCache.fetchDataFromCache() == false) {

        			m_cache_os = m_rCache.getCacheOutputStream();

        		}

        	}

        }

        /**
         * Stores a shallow copy, so later changes to the caller's table do not alter the variables
         * parseVariables sees. The getter below returns a copy for the same reason.
         */
        public void setInputVariables(Hashtable varNC) {

        	if (varNC != null) {

        		m_varNC = (Hashtable)varNC.clone();

        	}

        }

        public Hashtable getInputVariables() {

        	return m_varNC != null ? (Hashtable)m_varNC.clone() : null;

        }

        public ReportCache getCache() {

        	return m_rCache;

        }

        public int getType() {

        	return m_type;

        }

        /**
         * Clamps any value below -1 to -1, which means return all rows.
         */
        public int getBucketSize () {

        	if (m_bucketSize < -1)
        		m_bucketSize = -1;
        	return m_bucketSize;

        }

        /**
         * A page number of 0 or less is treated as page 1.
         */
        public int getBucketNumber () {

        	if (m_bucketNum <= 0)
        		m_bucketNum = 1;
        	return m_bucketNum;

        }

        /**
         * Zero-based index of the first row of the page: size times (page - 1). With size 25 and
         * page 3 the result is 50. With size -1 and page 3 it is -3 + 1 = -2, which is clamped to
         * 0. Once set, the value is not recomputed here.
         */
        public int getStartNum() {

        	if (m_startNum == -1)   // if startNum is not set
        		m_startNum = getBucketSize() * getBucketNumber() - getBucketSize();    // derive it from the page size and page number

        	if (m_startNum < 0)
        		m_startNum = 0;
        	return m_startNum;

        }

        /**
         * Recomputed on every call and written back to m_endNum. Size 25 and page 3 give 75.
         */
        public int getEndNum() {

        	m_endNum = getBucketSize() * getBucketNumber();
        	return m_endNum;

        }

        /**
         * Ceiling division of the total count by the bucket size, computed once and then reused. A
         * total of 101 with size 25 gives 4 remainder 1, so 5 buckets. A bucket size of -1 or a
         * total of 0 leaves the count at 1.
         */
        public int getTotalBuckets() {

        	if (m_numberOfBuckets == -1) {  // if numberOfBuckets is not set
        		if (m_bucketSize > 0) {
        			if ((m_totalCount % m_bucketSize) == 0)
        				m_numberOfBuckets = m_totalCount / getBucketSize(); // then get the number of buckets, base on the total count
        			else
        				m_numberOfBuckets = m_totalCount / getBucketSize() + 1;
        		}
        		if (m_numberOfBuckets <= 0)
        			m_numberOfBuckets = 1;
        	}
        	return m_numberOfBuckets;

        }

        public int getTotalCount() {
        	  return m_totalCount;
        }
        public Vector getDisplayFields() {
            	return m_displayFields;
        }


        public NamedVector getQueryFunctions() {
        	return m_qryFunc;
        }

        /**
         * Wraps the page and grand function lists under one "column_functions" element. The raw
         * definitions in m_qryFunc are not included.
         */
        public NamedVector getQueryFunctionsXML()
        	throws Exception {

        	NamedVector func = new NamedVector("column_functions");
        	func.setNameAsTagName();

        	if (m_pageFunc != null)
        		func.add(m_pageFunc);
        	if (m_grandFunc != null)
        		func.add(m_grandFunc);

        	return func;

        }

        /**
         * Stores the name db_fields under the empty key, the same shape getReportSummary builds.
         * When no query fields are set, "fields" holds an empty string instead of a vector.
         */
        public Hashtable getDBFields() {

        	Hashtable dbFlds = new Hashtable();
        	dbFlds.put("", "db_fields");
        	if (m_qryFlds == null)
        		dbFlds.put("fields", "");
        	else
        		dbFlds.put("fields", m_qryFlds);
        	return dbFlds;

        }

        public String getQueryFunctionsString() {
        	return m_qryFuncStr;
        }

        public String getQuery () {

        	return m_qryStr;

        }

        /**
         * Defaults to a comma when unset or empty. The placeholders [sp], [tb] and [ex] become a
         * space, a tab and '!', so "[tb]" yields a tab. The replaced text is written back, so
         * repeated calls give the same result.
         */
        public String getDelimiter() {

        	if (m_delimiter == null || m_delimiter.length() == 0)
        		return ",";
        	m_delimiter = ReportUtil.ReplaceString(m_delimiter, "[sp]", " ");
        	m_delimiter = ReportUtil.ReplaceString(m_delimiter, "[tb]", "\t");
        	m_delimiter = ReportUtil.ReplaceString(m_delimiter, "[ex]", "!");

        	return m_delimiter;

        }

        /**
         * Pivoting is on for any nonzero aggregate type set through setPivotFields.
         */
        public boolean isPivotData() {

        	return m_dataFldAggType == 0 ? false : true;

        }

        /**
         * Only the totals that exist are added, so "summation" may be empty when no pivot produced
         * totals.
         */
        public Hashtable getReportSummary () {

        	Hashtable summary = new Hashtable();
        	summary.put("", "report_summary");

        	Hashtable summaryObjs = new Hashtable();

        	if (m_pageTotal != null)
        		summaryObjs.put("page_total", m_pageTotal);

        	if (m_grandTotal != null)
        		summaryObjs.put("grand_total", m_grandTotal);

        	summary.put("summation", summaryObjs);

        	return summary;

        }

        public OutputStreamWriter getOutputStream() {

        	return m_os;

        }


        /**
         * Same rules as getDelimiter but for the separator that processRows uses when writing rows
         * to the output and cache streams.
         */
        private String getOutputDelimiter () {

        	if (m_outputDelimiter == null || m_outputDelimiter.length() == 0)
        		return ",";
        	m_outputDelimiter = ReportUtil.ReplaceString(m_outputDelimiter, "[sp]", " ");
        	m_outputDelimiter = ReportUtil.ReplaceString(m_outputDelimiter, "[tb]", "\t");
        	m_outputDelimiter = ReportUtil.ReplaceString(m_outputDelimiter, "[ex]", "!");

        	return m_outputDelimiter;

        }

        public OutputStreamWriter getCacheOutputStream() {

        	return m_cache_os;

        }

        public Vector getQueryFields() {
        	return m_qryFlds;
        }

        public boolean isCached  () {

        	return m_cacheThisRequest;

        }

        public boolean getWriteDataTypes() {

        	return m_writeDataTypes;

        }

        public boolean getWriteFieldHeaders() {

        	return m_writeFieldHeaders;

        }

        public void setWriteFieldHeaders (boolean fieldHeaders) {

        	m_writeFieldHeaders = fieldHeaders;

        }

        /**
         * Splits m_dataObjFields on commas after adding a trailing comma if needed. " a, b ,c"
         * becomes "a, b ,c," and yields ["a", "b", "c"]. "a,,b" yields ["a", "", "b"], so empty
         * entries are kept. A null list gives an empty vector.
         */
        public Vector getDataObjectFields() {

        	Vector flds = new Vector();
        	if (m_dataObjFields == null)
        		return flds;

        	String f = m_dataObjFields.trim();

        	if (f.endsWith(",") == false)
        		f = f + ",";

        	int s = 0;
        	int e = 0;
        	String f1;

        	while ((s = f.indexOf(",", e)) >= 0) {

        		f1 = f.substring(e, s).trim();
        		flds.addElement(f1);
        		e = s+1;

        	}

        	return flds;

        }

        /**
         * Start and end counts are reported as the stored values plus one. After processRows has
         * set them to zero-based 50 and 74, the result is 51 and 75. totalbuckets goes through the
         * lazy getTotalBuckets.
         */
        public DBObject getCountInfo (String dbObjectName) {

        	DBObject db = new DBObject(dbObjectName);
        	db.put("startcount", m_startNum + 1);
        	db.put("endcount", m_endNum + 1);
        	db.put("totalcount", m_totalCount);
        	db.put("bucketsize", m_bucketSize);
        	db.put("bucketno", m_bucketNum);
        	db.put("totalbuckets", getTotalBuckets());
        	db.put("reportfunction", m_qryFuncStr);

        	return db;

        }

        public Vector getDataTypes() {

        	return m_dataTypes;

        }

        public Hashtable getColumnRules() {

        	return m_colRules;

        }

        public ReportDataView getDataView() {

        	return m_dvObj;

        }

        public ReportData getDataObject() {

        	return m_dataObj;

        }

        public String getError() {

        	return m_errStr;

        }


        public LoggedInUser getUserObj() {

        	return m_userObj;

        }

        public Tenant getTenantObj() {

        	return m_tentObj;

        }

        public void setUserObj(LoggedInUser uObj) {

        	m_userObj = uObj;

        }

        /**
         * Replaces the wild-field list used by isWildField to choose "*" rules. processRows also
         * replaces it when it expands "*".
         */
        protected void setWildFields (Vector wFlds) {

        	m_wildFlds = wFlds;

        }

        protected boolean isWildField (String fieldName) {

        	return m_wildFlds.contains(fieldName);

        }

        public void setTenantObj(Tenant tObj) {

        	m_tentObj = tObj;

        }

        public void setDataView(ReportDataView dvObj) {

        	m_dvObj = dvObj;

        }

        public void setDataObject(ReportData dObj) {

        	m_dataObj = dObj;

        }

        public void setColumnRules(Hashtable colRules) {

        	m_colRules = colRules;

        }

        void setDataTypes(Vector dataTypes) {

        	m_dataTypes = dataTypes;

        }

        /**
         * Each list argument is a comma-separated string split by ReportUtil.getArgs. A nonzero
         * dataFldAggType switches the whole object into pivot mode, which changes formatting,
         * field attributes and paging.
         */
        public void setPivotFields(String pivotRowFlds
        		, String pivotColFlds
        		, String pivotDataFlds
        		, String pivotAggFlds
        		, int dataFldAggType
        		, String emptyVal
        		, String errVal
        		, int sortRowOrder
        		, int sortColOrder
        		, int tots) {

        	m_pivotRowFlds = ReportUtil.getArgs(pivotRowFlds, ",");
        	m_pivotColFlds = ReportUtil.getArgs(pivotColFlds, ",");
        	m_pivotDataFlds = ReportUtil.getArgs(pivotDataFlds, ",");
        	m_pivotAggFlds = ReportUtil.getArgs(pivotAggFlds, ",");
        	m_dataFldAggType = dataFldAggType;
        	m_pivotEmptyVal = emptyVal;
        	m_pivotErrVal = errVal;
        	m_pivotRowSortOrder = sortRowOrder;
        	m_pivotColSortOrder = sortColOrder;
        	m_pivotTotals = tots;

        }

        public void setDataObjectFields(String fields) {

        	m_dataObjFields = fields;

        }

        public void setDisplayFields (Vector displayFields ) {

        	m_displayFields = displayFields;

        }

        /**
         * Ignored while pivoting, because doPivotData derives the start row itself.
         */
        public void setStartNum (int startNum) {

        	if (isPivotData() == false)
        		m_startNum = startNum;

        }

        public void setEndNum (int endNum) {

        	m_endNum = endNum;

        }

        public void setTotalBuckets (int numberOfBuckets) {

        	m_numberOfBuckets = numberOfBuckets;

        }
        public void setTotalCount (int totalCount) {
        	m_totalCount = totalCount;
        }

        public void setQueryIterator (Iterator itr) {

        	m_returnItr = itr;

        }

        public void setQueryFunctions(NamedVector qryFun) {
        	m_qryFunc = qryFun;
        }


        public void setQueryFunctionsString (String qryFuncStr) {
        	m_qryFuncStr = qryFuncStr;
        }

        public void setDelimiter (String delimiter) {

        	m_delimiter = delimiter;

        }


        public void setOutputStream (OutputStreamWriter os) {

        	m_os = os;

        }

        public void setOutputDelimiter (String delimiter) {

        	m_outputDelimiter = delimiter;

        }

        public void setCacheOutputStream (OutputStreamWriter os) {

        	m_cache_os = os;

        }

        public void setQueryFields (Vector flds) {
        	m_qryFlds = flds;
        }

        public void setIsCached (boolean cache) {

        	m_cacheThisRequest = cache;

        }

        public void setWriteDataTypes (boolean writeDataTypes) {

        	m_writeDataTypes = writeDataTypes;

        }

        public TimeZone getTimeZone () {

        	return m_tz;

        }

        public void setTimeZone (TimeZone tz) {

        	m_tz = tz;

        }

        /**
         * Resolves the decimal separator once, from the tenant's decimal format. A format of 1
         * gives ','; anything else, including a failed lookup or a missing tenant (whose exception
         * is swallowed), gives '.'.
         */
        char getDecimalSymbol () {

	    	if (m_decimalSymbol < 0) {

	    		try {

	    			m_decimalSymbol = m_tentObj.getDecimalFormat();

	    		} catch (Exception e) {}

	    		if (m_decimalSymbol < 0)
	    			m_decimalSymbol = 0;

	    		if (m_decimalSymbol == 1)
	    			m_decimalSymbolc = ",";
	    		else
	    			m_decimalSymbolc = ".";

	    	}

	    	return m_decimalSymbolc.charAt(0);

	    }

        /**
         * Requires rows from setQueryIterator first. Attributes are built from the pre-pivot
         * fields, and doPivotData then clears them if it changes the fields. TY_FUNC filters each
         * row to the display fields. Returns an iterator over the page rows only.
         */
        public Iterator getQueryIterator() throws Exception {

		getFieldAttibutes();

        	doPivotData();

        	if(m_type == TY_FUNC) {

        	    processRows(true);

        	} else {

        	    processRows();

        	}

        	return m_returnItr;

        }

        /**
         * Runs only in pivot mode. The grid receives the zero-based start row and page size, so it
         * pages the pivoted result itself. Its iterator, count, fields and column titles then
         * replace this object's. Example: size 10, page 2, 15 pivoted rows give start 10, end 20
         * clamped to 15, 2 buckets, and a start of 11 after the final shift.
         */
        private void doPivotData() throws Exception {

        	if (m_dataFldAggType != 0) {

        		ReportGrid grd = new ReportGrid();

        		m_startNum = m_bucketSize * m_bucketNum - m_bucketSize;

        		grd.setRowSortOrder(m_pivotRowSortOrder);
        		grd.setColSortOrder(m_pivotColSortOrder);
        		grd.setEmptyCellValue(m_pivotEmptyVal);
        		grd.setErrorCellValue(m_pivotErrVal);
        		grd.setTotalBy(m_pivotTotals);
        		grd.setTimeZone(m_tz);
        		grd.setQueryObject(this);

        		Vector dFlds = (Vector)m_displayFieldsOrig.clone();

        		grd.setDisplayFields(dFlds);

        		Vector grid = grd.pivotData(m_returnItr, m_pivotRowFlds, m_pivotColFlds, m_pivotDataFlds
        				, m_pivotAggFlds, m_dataFldAggType, m_startNum, m_bucketSize);

        		m_returnItr = grid.iterator();
        		m_totalCount = grd.getTotalCount();
        		m_displayFields = grd.getDisplayFields();
        		m_qryFlds = grd.getColumnTitles();

        		m_pageTotal = grd.getPageTotal();
        		m_grandTotal = grd.getGrandTotal();

        		// The single-row processRows applies column rules and formatting to each total
        		// row. It also writes the row to the output and cache streams when those are set.
        		if (m_pageTotal != null)
        			processRows(m_pageTotal);

        		if (m_grandTotal != null)
        			processRows(m_grandTotal);


        		// set new values to these variables.
        		m_endNum = m_bucketSize * m_bucketNum;
        		if (m_bucketSize > 0) {
        			if ((m_totalCount % m_bucketSize) == 0)
        				m_numberOfBuckets = m_totalCount / m_bucketSize; // then get the number of buckets, base on the total count
        			else
        				m_numberOfBuckets = m_totalCount / m_bucketSize + 1;
        		}

        		if (m_numberOfBuckets <= 0)
        			m_numberOfBuckets = 1;
        		if (m_endNum > m_totalCount || m_endNum < 0)
        			m_endNum = m_totalCount;
        		m_startNum = m_startNum + 1;

        		m_fldsProps = null;  // since the report object got modified, I need to set this so that I don't use the cache

        	}

        }

        /**
         * Skips the function names SUM, AVERAGE, MAX and MIN. getFormattedData can be called with
         * those names when a total row redirects attributes to its function type. Every matching
         * entry is updated; a null value removes the attribute. A new entry is added only when
         * nothing was set and the field is displayed.
         */
        private void setFieldAttribute (String fieldName, String attribName, Object attribValue)
        	throws Exception {

        	if (fieldName.equals("SUM") == true || fieldName.equals("AVERAGE") == true
        			|| fieldName.equals("MAX") == true || fieldName.equals("MIN") == true)
        		return;

        	boolean valueSet = false;
        	getFieldAttibutes();
        	Iterator itr = m_fldsProps.iterator();
        	DBObject fldAttrib = null;
        	String fName = null;
        	while (itr.hasNext()) {
                fldAttrib = (DBObject)itr.next();
                fName = fldAttrib.getString("name");
                if (fName.equals(fieldName)) {
                		if (attribValue != null) {
                			fldAttrib.put(attribName, attribValue);
                			valueSet = true;
                		} else {
                			fldAttrib.remove(attribName);
                		}
                }
        	}

        	// Reached only with a non-null value that matched no entry, so a field gets an entry
        	// on first use.
        	if (valueSet == false && attribValue != null) {
        		// add an entry for a displayed field that has no attributes yet
        		if (m_displayFields.contains(fieldName) == true) {

        			DBObject fldAttributes = new DBObject(FLD_ATRB_CLS_NAME);
    		        fldAttributes.putAttribute("_label", fieldName);
    		        fldAttributes.put("name", fieldName);
    		        fldAttributes.put(attribName, attribValue);
        			
        			m_fldsProps.add(fldAttributes);
        		}
        	}

        }

        /**
         * Builds one attribute DBObject per display field in display order and caches the vector
         * in m_fldsProps until it is cleared. Data types are paired with fields by position; once
         * the type list runs out, the remaining fields start with "".
         */
        public NamedVector getFieldAttibutes() throws Exception {
            log.trace("In QueryObject.getFieldAttibutes");
            // this returns the field attributes, out of this class, it is an xml with the following format:
            // <field_attributes label="field_attributes">
            //  <field_one datatype="string">
            //   <COLDATATYPE>number</COLDATATYPE>
            //      </field_one>
            //     <field_two datatype="number">
            //       .....
            //     </field_two>
            //        .....
            //  </field_attributes>
              // this is returned as a NamedVector, and then converted to xml format

              // values has been computed and stored, get them from cache
              if (m_fldsProps != null)
                  return m_fldsProps;

              m_fldsProps = new NamedVector(FLD_ATRB_COLL);
              m_fldsProps.setNameAsTagName();
              Vector displayFields = getDisplayFields();
              Vector dataTypes = getDataTypes();

              // The "*" rules apply to wild fields; when none exist, wild fields start from an
              // empty attribute object.
              DBObject commonFldAttributes = getColumnRules("*", "ALL");
              if (commonFldAttributes==null) commonFldAttributes = new DBObject(FLD_ATRB_CLS_NAME);

              Vector chartOnlyFlds = null;
              if (m_dvObj != null)
              		chartOnlyFlds = m_dvObj.getChartFieldsOnly();

        	  Enumeration f = displayFields.elements();
        	  String fieldName;
        	  DBObject fldAttributes;
        	  Object dType;
        	  boolean isWildFld;
        	  if (dataTypes == null)
        		dataTypes = new Vector();

        	  Enumeration dt = dataTypes.elements();

              while (f.hasMoreElements()) {
                  dType = "";
                  if(dt.hasMoreElements()) {
                      dType = dt.nextElement();
                  }
                  fieldName = f.nextElement().toString();
                  fldAttributes=null;
                  isWildFld = isWildField(fieldName);
                  // Wild fields get a clone of the shared "*" attributes, so per-field values set
                  // below stay on that field.
                  if (isWildFld) {
                    fldAttributes = (DBObject) commonFldAttributes.clone();
                  } else {
                    fldAttributes = getColumnRules(fieldName, "ALL"); // this loads all the column rules
                  if(fldAttributes==null) {
                      fldAttributes = new DBObject(FLD_ATRB_CLS_NAME);
                  }
                  }

                  // In pivot mode every column that is not a row field holds aggregated numbers,
                  // so it is typed double and right-aligned whatever the source type was.
                  if (isPivotData() == true && m_pivotRowFlds.contains(fieldName) == false) {
                	  dType = "double";
                	  fldAttributes.put("TBLFONTALIGN", "right");
                  }

                  fldAttributes.putAttribute("_label", fieldName);
		  fldAttributes.put("name", fieldName);
		  fldAttributes.put("iswildcardfield", Boolean.valueOf(isWildField(fieldName)));

           	  // The prefix "_datatype:" is ten characters long, so "_datatype:date" becomes
           	  // "date".
           	  if (dType.toString().startsWith("_datatype:"))
        		dType = dType.toString().substring(10);

        	  if (dType.equals(""))
        		  dType = ReportObject.getDataType(dType);

              fldAttributes.put("datatype", dType);

              if (dType.equals("double") == true){
                  fldAttributes.put("TBLFONTALIGN", "right");
              }

              // Chart-only fields are hidden in the table, and every entry carries an explicit
              // ischartonly flag.
              if (chartOnlyFlds != null) {

            	if (chartOnlyFlds.contains(fieldName) == true) {

            		fldAttributes.put("COLHIDDEN", "Yes");
            		fldAttributes.put("ischartonly", Boolean.valueOf(true));

            	} else {

            		fldAttributes.put("ischartonly", Boolean.valueOf(false));

            	}

              } else {

            	  fldAttributes.put("ischartonly", Boolean.valueOf(false));

              }

              m_fldsProps.add(fldAttributes);
          }

              log.trace("Done QueryObject.getFieldAttibutes");
              return m_fldsProps;
        }

        /**
         * Replaces each %name% in pStr. A row field's value is formatted through getFormattedData;
         * otherwise the input variables are tried as given, then lower case, then upper case, so
         * m_varNC must be set when a name is not a row field. Example: "id=%ID%" with ID 7 in the
         * row becomes "id=7". A name with no value is left as written. The result is unescaped by
         * Util.unescapeArg at the end.
         */
        private String parseVariables (String pStr, ReportObject rObj, JSinterpreter js, int rowNum) {

        	int s = pStr.indexOf("%");
        	int e = -1;
        	String var;
        	Object val;

        	while (s != -1) {

        		s++; // position right after the opening '%'
        		e = pStr.indexOf("%", s);
        		if (e == -1)
        			break;

        		var = pStr.substring(s, e);

        		val = rObj.get(var);

        		if (val != null)
        			val = getFormattedData (val, null, js, var, rowNum, rObj, null);

        		if (val == null)
        			val = m_varNC.get(var); // get it from the list of variables

        		if (val == null)
        			val = m_varNC.get(var.toLowerCase()); // get it from the list of variables

        		if (val == null)
        			val = m_varNC.get(var.toUpperCase()); // get it from the list of variables

        		// s - 1 is the opening '%', and e + 1 is just past the closing one. The next
        		// search resumes at s, inside the inserted text.
        		if (val != null)
        			pStr = pStr.substring(0, s-1) + val.toString() + pStr.substring(e+1);
        		s = pStr.indexOf("%", s);

        	}

        	pStr = Util.unescapeArg(pStr);

        	return pStr;

        }

        /**
         * Converts val according to dataType; a null dataType is derived from the value itself. In
         * pivot mode, non-row columns are forced to "number". Numeric branches mark the field
         * right-aligned via setFieldAttribute. If any step throws, the error is logged and the
         * input value, or "" for null, is returned unchanged.
         */
        private Object getFormattedData (Object val, String dataType, JSinterpreter js
        		, String fieldName, int rowNum, DBObject row, DBObject genAttribs) {

        	Object retVal = val;
        	CADate dt;
        	String err;
        	try {

        		if (isPivotData() == true) {

        			if (m_pivotRowFlds.contains(fieldName) == false) {

        				dataType = "number";

        			}

        		}

        		if (dataType == null)
        			dataType = ReportObject.getDataType(val);

        		// This only sets a fallback result. The branches below still run and may replace
        		// it.
        		if (val == null || val.toString().length() == 0)
        			retVal = "";

        		if (dataType.equals("string")) {

        			retVal = String.valueOf(val);

        		} else if (dataType.equals("integer")) {
        			// Integer results truncate: a Double 12.9 becomes 12, and the text "12.9" is
        			// parsed as a double and likewise becomes 12.
        			if (val instanceof Double)
        				retVal = new Integer (((Double)val).intValue());
        			else
        				retVal = Double.valueOf(val.toString()).intValue();


        		} else if (dataType.equals("double")) {
        			// An empty double becomes 0.0 outside pivot mode. In pivot mode the ""
        			// fallback is returned, so empty grid cells stay blank.
        			if (val.toString().length() == 0) {

        				if (isPivotData () == false)
        					val = new Double(0.0d);
        				else
        					return retVal;

        			}
        			// When js is null the result stays the unparsed input; only the interpreter
        			// produces the formatted number.
        			val = new Double (Double.parseDouble(val.toString()));

        			if (js != null)
        				retVal = js.convertNumber(val);
        			
					setFieldAttribute(fieldName, "TBLFONTALIGN", "right");

        		} else if (dataType.equals("number")) {

        			// Formatting needs both the interpreter and the column's general rules;
        			// without them the value is returned unchanged. Decimal places default to 2
        			// and the negative format to 0. The value is parsed with the tenant decimal
        			// symbol, and a parse failure keeps the original value.
        			if (js != null && genAttribs != null) {

        				String decPlaces = genAttribs.getString("COLDECPLACES", null);
        				String thousSep = genAttribs.getString("COL1000SEP"); // Yes/No
        				String negFormat = genAttribs.getString("COLNEGFORMAT", null);
        				String showCurr = genAttribs.getString("COLSHOWCURRENCY"); // Yes/No

        				// set things to defaults;
        				int numDecPlaces = Util.parseInt(decPlaces, 2);
        				boolean groupNum = false;
        				if (thousSep.equals("Yes"))
        					groupNum = true;
        				int negFmt = Util.parseInt(negFormat, 0);
        				boolean isNegNum = false;
        				try {
        					double valD = ReportObject.getDouble(val, this.getDecimalSymbol(), negFmt);
        					if (valD < 0)
        						isNegNum = true;
        					val = new Double(valD);
        				} catch (Exception e) {}

        				// save the true value in the new format to the object
        				row.putAttribute(fieldName, "_unfmtval", String.valueOf(val));

        				retVal = js.convertNumber(val, numDecPlaces, groupNum, negFmt);

        				if (showCurr.equals("Yes"))
        					retVal = js.convertFormatToCurrency(retVal);

        				if (row != null) {

        					// show negative values in red for the colour formats
        					if (isNegNum == true && (negFmt == 2 || negFmt == 3)) {

        						Object funcType = row.getAttribute(fieldName, "_funcType");
        						if (funcType != null)
        							fieldName = funcType.toString();

        						row.putAttribute(fieldName, "_fmt", "Yes");
        						row.putAttribute(fieldName, "CELLFOREGROUND", "red");

        					}

        					row.putAttribute(fieldName, "_negFmt", String.valueOf(negFmt));

        				}

        				setFieldAttribute(fieldName, "TBLFONTALIGN", "right");

        			}

        		} else if (dataType.equals("date")) {

        			// CADate values are used as they are and wv.Date values are converted.
        			// Anything else is parsed as "yyyy/MM/dd HH:mm:ss" in GMT, so "2020/01/31
        			// 08:00:00" is read as 08:00 GMT before the zone is applied.
        			dt = null;

        			if (val instanceof CADate)
        				dt = (CADate)val;
        			else if (val instanceof Date)
        				dt = CADate.convert((Date)val);
        			else {

        				dt = new CADate (val.toString(), "yyyy/MM/dd HH:mm:ss", CADate.GMT);

        			}
        			if (dt != null) {

        				// Mode -1 shows dates in m_tz and mode 1 in the data source's zone; mode 0
        				// leaves the zone of the parsed date untouched.
        				if(m_normalizeTimeStamp == -1) {

        					dt.setTimeZone(m_tz);

        				} else if (m_normalizeTimeStamp == 1) {

        					dt.setTimeZone(m_normalizeTz);

        				}


                        if (js != null)
        					retVal = js.convertDate(dt);
                        else
        					retVal = dt;

                }

        		}

        	} catch (Exception e) {

        		if (val == null)
        			val = "";
        		err = "Error converting val '" + val + "' on column " + fieldName + " into datatype: " + dataType + ", for row " + rowNum + ": - [" + e.getMessage() +
        		"] + original data type of val is " + val.getClass().getName();
        		retVal = val;
        		log.error(err, e);

        	}

        	return retVal;

        }

        /**
         * Decides whether all rows must be processed instead of just the page. A bucket size of -1
         * counts as the last page. Otherwise, size 25 with 60 rows and start 50 gives 50 >= 35, so
         * it is the last page. A full pass happens on the last page when functions exist, or
         * whenever the request is cached. A total count of 0 or less never counts as the last
         * page.
         */
        public boolean processFullDataSet() {

        	boolean isLastPage = false;
        	boolean fullDataSet = false;

        	if (m_bucketSize < 0) {  // if the bucketSize is -1, then return all the records
        		isLastPage = true;
        	} else if (m_totalCount > 0) {
        		if (m_startNum >= m_totalCount - m_bucketSize)
        			isLastPage = true;
        	}

        	if ((isLastPage == true && m_qryFunc != null) || isCached() == true)
        		fullDataSet = true;

        	return fullDataSet;

        }

        public boolean fetchDataFromCache() {

        	if (m_rCache != null)
        		return m_rCache.fetchDataFromCache();

        	return false;

        }

        private void processRows() throws Exception {
        	processRows(false);
        }

        /**
         * Walks every input row once. Column rules and formatting are applied to each row, every
         * row is written to the streams, and function totals are updated. Only rows inside the
         * page are kept for the returned iterator. When filterRowsUsingDisplayFields is true, each
         * row is cut down to the display fields first.
         */
        private void processRows(boolean filterRowsUsingDisplayFields) throws Exception {

            log.trace("Processing Rows ");

        	// A "*" in the display list means the columns come from the data itself; the first row
        	// decides them.
        	boolean rearrangeDisplayFields = m_displayFields.indexOf("*") != -1;

        	boolean doPage;
        	boolean doFullSet;

        	Object fVal;
        	String fldVal;

        	Iterator itr;
        	Iterator fItr;

        	ReportObject rObj;
        	String fieldName;

		Vector rows = null;
		// Capacity is preset to the total count, growing by the page size, when both are known.
		if (m_totalCount != -1 && m_bucketSize > 0){
			rows = new Vector(m_totalCount,m_bucketSize);
		}else {
			rows = new Vector(100);
		}
        	int rowCount = 0;
        	int rowCountPage = 0;

        	DBObject ruleAttribs;
        	DBObject genAttribs;
        	DBObject linkAttribs;
        	DBObject commonLinkAttribs = null;
        	DBObject commonTransAttribs = null;
        	DBObject commonFormulaAttribs = null;
        	String wildStr = "%*%";
        	boolean formulaApplied;

        	String overrideDataType;
        	String wrap;
        	String target;
        	String fieldValue;

        	DBObject commonGenAttribs = null;

        	String s;

        	JSinterpreter js = null;
        	boolean translateBeforeFormula = false;
        	boolean cacheThisRequest = false;
                String delimiter = getOutputDelimiter();
        	OutputStreamWriter os = getOutputStream();
        	OutputStreamWriter cacheOS = getCacheOutputStream();

        	if(m_rCache != null) {

        		cacheThisRequest = m_rCache.cacheThisRequest();

        	}

        	long startTime = System.currentTimeMillis();

        	// The "*" rules are fetched once per call. TRANSLATEBEFOREFORMULA set to "Yes" runs
        	// translations before formulas for every cell.
        	if (m_colRules != null) {

        		commonLinkAttribs = getColumnRules("*", "COLLINKADDRESS");
        		commonTransAttribs = getColumnRules("*", "COLTRANSLATIONS");
        		ruleAttribs = getColumnRules("*", "RULESSETTINGS");
        		if (ruleAttribs != null) {

        			s = ruleAttribs.getString("TRANSLATEBEFOREFORMULA");
        			if (s.equals("Yes"))
        				translateBeforeFormula = true;

        		}
        		commonFormulaAttribs = getColumnRules("*", "COLFORMULAS");
        		commonGenAttribs = getColumnRules("*", "COLGENERAL");

        	}

        	// The interpreter is prepared before any row: two script files are loaded, then the
        	// data view's pre-actions run. A failing pre-action is logged and the rows are still
        	// processed.
        	js = new JSinterpreter();
        	js.setUserObj(m_userObj);
        	js.setTenantObj(m_tentObj);


                // This loads the external xslt(js functions)
                js.load("explorer" + File.separator + "reports" + File.separator + "reportsgenericdataviewdisplay.xsl");
                js.load("explorer" + File.separator + "reports" + File.separator + "reportsgenericinclude.xsl");
                if (m_dvObj != null) {

                    String pa = m_dvObj.getPreActions();
                    if (pa != null && pa.length() > 0) {

                            try {

                                    js.processSource(pa);

                            } catch(Exception e) {

                                    log.error("Error evaluating pre-actions for this dataview: " + pa, e);

                            }

                    }
                }

        	boolean doOnce = true;

        	// Zero-based inclusive page bounds: size 25 and page 3 give rows 50 to 74. With size
        	// -1 the end is -2, so it falls back to the last row of the total.
        	m_startNum = m_bucketSize * m_bucketNum - m_bucketSize;
        	m_endNum = (m_bucketSize * m_bucketNum) - 1;

        	doFullSet = processFullDataSet ();

        	if (m_startNum < 0)
        		m_startNum = 0;

        	if (m_endNum < 0)
        		m_endNum = m_totalCount - 1;

        	if(log.isDebugEnabled()) {

        		log.debug("Page #: " + m_bucketNum + ", page size: " + m_bucketSize);
        		log.debug("Page start row: " + (m_startNum + 1) + " end row: " + (m_endNum + 1) + ", process full data set: " + doFullSet);

        	}

        	itr = m_returnItr;

        	while (itr.hasNext()) {

        		rObj = (ReportObject)itr.next();

        		doPage = false;

        		// Without caching or a full pass, every row the iterator yields is kept with no
        		// position check. Otherwise only rows whose zero-based position lies within the
        		// bounds are kept. The remaining rows are still formatted, written and counted in
        		// grand totals.
        		if (isCached () == false && doFullSet == false)
        	 	    doPage = true;
        		else if (rowCount >= m_startNum && (m_bucketSize < 0 || rowCount <= m_endNum))
        			doPage = true;

        		// fill-up missing columns
        		if (rearrangeDisplayFields) {
        			ReportObject rObj1 = new ReportObject(m_displayFields).rearrangeObject(rObj.fields());
        			Vector newDisplayFields = rObj1.getDisplayFields();
        			Vector newWildFields = new Vector();
        			Iterator i = newDisplayFields.iterator();
        			while(i.hasNext()) {
        			    String fieldName1 = (String)i.next();
        			    if (m_displayFields.contains(fieldName1) == false)
        				newWildFields.add(fieldName1);
        			}
                    m_displayFields = newDisplayFields;
        			m_wildFlds = newWildFields;
        			m_fldsProps = null;
        			filterRowsUsingDisplayFields = true;
        			rearrangeDisplayFields = false;
        		}

        		// Remove fields which are not displayed
        		if(filterRowsUsingDisplayFields) {
                    ReportObject filteredReportObj = new ReportObject(m_displayFields);
                    filteredReportObj.copyFrom(rObj);
                    rObj = filteredReportObj;
        		}

        		// expand the wildcard column functions once the wild fields are known
        		if(rowCount == 0) {
                    normalizeFunction();
        		}

        		rowCount++;

        		fItr = rObj.fields();

        		while (fItr.hasNext()) {

        			fieldName = fItr.next().toString();

					// "_index" receives the one-based row number, because the counter was already
					// incremented: the third row gets 3.
					if ("_index".equals(fieldName)) {
						fVal = rowCount;
						rObj.put(fieldName, fVal);
					} else {
		        			fVal = rObj.get(fieldName);
		        			if (fVal == null)
		        				fVal = "";
					}

        			fldVal = fVal.toString();

        			if (m_colRules != null) {

        				overrideDataType = "default";
        				// 1. get general attributes
        				genAttribs = null;
        				// Wild fields use a clone of the "*" general rules; other fields use their
        				// own rules, which may be null.
        				if (commonGenAttribs != null && isWildField(fieldName) == true) {

        					genAttribs = (DBObject)commonGenAttribs.clone();

        				} else {

        					genAttribs = getColumnRules(fieldName, "COLGENERAL");

        				}

        				if (genAttribs != null) {

        					wrap = genAttribs.getString("COLWRAP");
        					overrideDataType = genAttribs.getString("COLDATATYPE");
        					if (overrideDataType.length() == 0)
        						overrideDataType = "default";

        					if (wrap.equals("No")) {

        						rObj.putAttribute(fieldName, "_wrap", wrap);

        					}

        				}

        				// 2. get link attribute
        				linkAttribs = null;
        				if (commonLinkAttribs != null && isWildField(fieldName) == true) {

        					linkAttribs = (DBObject)commonLinkAttribs.clone();

        				} else {

        					linkAttribs = getColumnRules(fieldName, "COLLINKADDRESS");

        				}

        				// The link template is filled with row and input variables first, then %*%
        				// becomes this cell's text. Template "show?id=%*%" with cell 42 gives
        				// "show?id=42", provided no variable is named "*".
        				if (linkAttribs != null) {

        					target = linkAttribs.getString("_target");
        					fieldValue = linkAttribs.getString("_link");

        					fieldValue = parseVariables(fieldValue, rObj, js, rowCount);

        					rObj.putAttribute(fieldName, "_target", target);

        					fieldValue = ReportUtil.ReplaceString(fieldValue, wildStr, fldVal);
        					rObj.putAttribute(fieldName, "_link", fieldValue);

        				}

        				// 3. apply translations and formulas
        				formulaApplied = false;

        				// Translation reads the row's current value, so when it runs second it
        				// sees the formula's output rather than the raw cell.
        				if (translateBeforeFormula == true) {

        					fVal = processTranslation(fieldName, fVal, rObj, commonTransAttribs, rowCount);
        					formulaApplied = processFormulas(fieldName, fVal, rObj, commonFormulaAttribs, wildStr, js, rowCount);

        				} else {

        					formulaApplied = processFormulas(fieldName, fVal, rObj, commonFormulaAttribs, wildStr, js, rowCount);
        					fVal = processTranslation(fieldName, fVal, rObj, commonTransAttribs, rowCount);

        				}

        				// Both helpers write their result into the row, so the value is read back
        				// before formatting.
        				fVal = rObj.get(fieldName);

        				if (overrideDataType.equals("default"))
        					overrideDataType = ReportObject.getDataType(fVal);

        				// When a formula set the value and no type other than default results, the
        				// formula output is kept as produced and not formatted.
        				if (formulaApplied == true && overrideDataType.equals("default")) {

        					continue;

        				} else {

        					fVal = getFormattedData (fVal, overrideDataType, js, fieldName, rowCount, rObj, genAttribs);
        					rObj.put(fieldName, fVal);

        				}

        			} else {

        				fVal = getFormattedData (fVal, null, js, fieldName, rowCount, rObj, null);
                                rObj.put(fieldName, fVal);

        			}

        		}

        		// Headers and data types are written once, before the first row; values are
        		// written for every row, including those outside the page.
        		if (os != null) {
        			// write a row to os
        			if (doOnce == true) {

        				if (getWriteFieldHeaders())
        					rObj.writeFields(os, delimiter);

        				if (getWriteDataTypes())
        					rObj.writeFieldDataTypes(os, delimiter);

        			}


	        		rObj.writeValues(os, delimiter);

	        	}

	        	// The cache stream always receives headers and data types, whatever the output
	        	// flags say.
	        	if (cacheOS != null && cacheThisRequest == true) {

	        		if (doOnce == true) {

	        			rObj.writeFields(cacheOS, delimiter);
	        			rObj.writeFieldDataTypes(cacheOS, delimiter);

	        		}

		        	rObj.writeValues(cacheOS, delimiter);

	        	}

	        	// Grand totals see every row; page totals see only kept rows.
	        	computeFieldTotals(rObj, doPage);

	        	if (doPage) {

	        		rows.add(rObj);
	        		rowCountPage++;

	        	}

	        	doOnce = false;

	        }

        	// Averages and counts can be finished only now that the row counts are known.
        	computeReportTotal(m_totalCount, rowCountPage, js);

        	// Grand values survive only when the full data set was processed.
        	if (doFullSet == false)
        		m_grandFunc = null;

        	if (m_endNum >= m_totalCount || m_endNum < 0)
        		m_endNum = m_totalCount - 1;

	 		m_returnItr = null;

        	if (doFullSet) { // cleanup created iterator.
        		System.gc();
        	}

        	// From here getQueryIterator returns only the kept page rows.
        	m_returnItr = rows.iterator();

        	long endTime = System.currentTimeMillis();

        	if(log.isDebugEnabled()) {

        		log.debug("Rows processed in page: " + rowCountPage + ", total rows: " + m_totalCount + " ,time taken: " + ((endTime - startTime) + " ms"));

        	}

        }

     /**
      * Applies the same rule pipeline to one total row from the pivot grid. The row counter stays
      * 0, so "_index" becomes 0. Headers and data types are written on every call when the flags
      * allow it, and no function totals are updated.
      */
     private void processRows(ReportObject reportObject) throws Exception {

        log.debug ("Processing Rows ");

        Object fVal;
        String fldVal;

        Iterator fItr;

        ReportObject rObj;
        String fieldName;

        int rowCount = 0;
        int rowCountPage = 0;

        DBObject ruleAttribs;
        DBObject genAttribs;
        DBObject linkAttribs;
        DBObject commonLinkAttribs = null;
        DBObject commonTransAttribs = null;
        DBObject commonFormulaAttribs = null;
        String wildStr = "%*%";
        boolean formulaApplied;

        String overrideDataType;
        String wrap;
        String target;
        String fieldValue;

        DBObject commonGenAttribs = null;

        String s;

        JSinterpreter js = null;
        boolean translateBeforeFormula = false;
        boolean cacheThisRequest = false;
        String delimiter = getOutputDelimiter();
        OutputStreamWriter os = getOutputStream();
        OutputStreamWriter cacheOS = getCacheOutputStream();

        if(m_rCache != null) {
            cacheThisRequest = m_rCache.cacheThisRequest();
        }

        long startTime = System.currentTimeMillis();

        if (m_colRules != null) {
            commonLinkAttribs = getColumnRules("*", "COLLINKADDRESS");
            commonTransAttribs = getColumnRules("*", "COLTRANSLATIONS");
            ruleAttribs = getColumnRules("*", "RULESSETTINGS");
            if (ruleAttribs != null) {
                s = ruleAttribs.getString("TRANSLATEBEFOREFORMULA");
                if (s.equals("Yes"))
                    translateBeforeFormula = true;
            }
            commonFormulaAttribs = getColumnRules("*", "COLFORMULAS");
            commonGenAttribs = getColumnRules("*", "COLGENERAL");
        }

        js = new JSinterpreter();
        js.setUserObj(m_userObj);
        js.setTenantObj(m_tentObj);


        // This loads the external xslt(js functions)
        js.load("explorer" + File.separator + "reports" + File.separator + "reportsgenericdataviewdisplay.xsl");
        js.load("explorer" + File.separator + "reports" + File.separator + "reportsgenericinclude.xsl");
        if (m_dvObj != null) {
            String pa = m_dvObj.getPreActions();
            if (pa != null && pa.length() > 0) {

                    try {

                            js.processSource(pa);

                    } catch(Exception e) {
                	log.debug("Error evaluating pre-actions for this dataview: " + pa);
                        log.error ("QRYOBJ000", e);
                    }

            }
        }

            // just process a single ReportObject
            rObj = reportObject;

            fItr = rObj.fields();

            while (fItr.hasNext()) {
                fieldName = fItr.next().toString();

                if ("_index".equals(fieldName)) {
                    fVal = rowCount;
                    rObj.put(fieldName, fVal);
                } else {
                    fVal = rObj.get(fieldName);
                    if (fVal == null)
                        fVal = "";
                }

                fldVal = fVal.toString();

                if (m_colRules != null) {

                    overrideDataType = "default";
                    // 1. get general attributes
                    genAttribs = null;
                    if (commonGenAttribs != null && isWildField(fieldName) == true) {

                        genAttribs = (DBObject)commonGenAttribs.clone();

                    } else {

                        genAttribs = getColumnRules(fieldName, "COLGENERAL");

                    }

                    if (genAttribs != null) {

                        wrap = genAttribs.getString("COLWRAP");
                        overrideDataType = genAttribs.getString("COLDATATYPE");
                        if (overrideDataType.length() == 0)
                            overrideDataType = "default";

                        if (wrap.equals("No")) {

                            rObj.putAttribute(fieldName, "_wrap", wrap);

                        }

                    }

                    // 2. get link attribute
                    linkAttribs = null;
                    if (commonLinkAttribs != null && isWildField(fieldName) == true) {

                        linkAttribs = (DBObject)commonLinkAttribs.clone();

                    } else {

                        linkAttribs = getColumnRules(fieldName, "COLLINKADDRESS");

                    }

                    if (linkAttribs != null) {

                        target = linkAttribs.getString("_target");
                        fieldValue = linkAttribs.getString("_link");

                        fieldValue = parseVariables(fieldValue, rObj, js, rowCount);

                        rObj.putAttribute(fieldName, "_target", target);

                        fieldValue = ReportUtil.ReplaceString(fieldValue, wildStr, fldVal);
                        rObj.putAttribute(fieldName, "_link", fieldValue);

                    }

                    // 3. apply translations and formulas
                    formulaApplied = false;

                    if (translateBeforeFormula == true) {

                        fVal = processTranslation(fieldName, fVal, rObj, commonTransAttribs, rowCount);
                        formulaApplied = processFormulas(fieldName, fVal, rObj, commonFormulaAttribs, wildStr, js, rowCount);

                    } else {

                        formulaApplied = processFormulas(fieldName, fVal, rObj, commonFormulaAttribs, wildStr, js, rowCount);
                        fVal = processTranslation(fieldName, fVal, rObj, commonTransAttribs, rowCount);

                    }

                    fVal = rObj.get(fieldName);

                    if (overrideDataType.equals("default"))
                        overrideDataType = ReportObject.getDataType(fVal);

                    if (formulaApplied == true && overrideDataType.equals("default")) {

                        continue;

                    } else {

                        fVal = getFormattedData (fVal, overrideDataType, js, fieldName, rowCount, rObj, genAttribs);
                        rObj.put(fieldName, fVal);

                    }

                } else {

                    fVal = getFormattedData (fVal, null, js, fieldName, rowCount, rObj, null);
                    rObj.put(fieldName, fVal);

                }

            }

            if (os != null) {
                // write a row to os
                    if (getWriteFieldHeaders())
                        rObj.writeFields(os, delimiter);

                    if (getWriteDataTypes())
                        rObj.writeFieldDataTypes(os, delimiter);


                rObj.writeValues(os, delimiter);

            }

            if (cacheOS != null && cacheThisRequest == true) {

                    rObj.writeFields(cacheOS, delimiter);
                    rObj.writeFieldDataTypes(cacheOS, delimiter);

                rObj.writeValues(cacheOS, delimiter);

            }

            long endTime = System.currentTimeMillis();

            if (log.isDebugEnabled()) {

                log.debug("Rows processed in page: " + rowCountPage + ", total rows: " + m_totalCount + " ,time taken: " + ((endTime - startTime) + " ms"));

            }

        }

        /**
         * Replaces the first function entry labelled "*" with one clone per wild field, relabelled
         * with that field's name, and then stops. When clones were added, the page and grand lists
         * are deep-cloned again so all three lists stay aligned by position.
         */
        private void normalizeFunction() {

        	if (m_qryFunc == null)
        		return;

	  // expand wildcard operators
        	boolean wildCharFlds = false;
        	Vector wildFldFunc = new Vector();
        	Iterator itr = m_qryFunc.iterator();
        	Object o;
        	DBObject newFunc;
        	Enumeration e;
        	String wFldName;
        	while (itr.hasNext()) {

        		o = itr.next();
        		if (o == null || (o instanceof DBObject) == false)
        			continue;

        		DBObject func = (DBObject)o;
        		String fieldName = func.getAttribute("_label").toString();

        		if (fieldName.equals("*") == false)
        			continue;

        		e = m_wildFlds.elements();

        		while (e.hasMoreElements()) {

        			wFldName = e.nextElement().toString();
        			newFunc = (DBObject)func.clone();
        			newFunc.putAttribute("_label", wFldName);
        			wildFldFunc.add(newFunc);
        			wildCharFlds = true;

        		}

        		itr.remove();
        		break;

        	}

	    	if (wildCharFlds == true) {

	    		m_qryFunc.addAll(wildFldFunc);
	    		m_pageFunc = m_qryFunc.cloneDeep("page_functions");
	    		m_grandFunc = m_qryFunc.cloneDeep("grand_functions");

	    	}

        }

        /**
         * Finishes the totals after all rows are seen. Entries that are not DBObjects advance all
         * three iterators to keep them aligned. A page AVERAGE holding a sum of 150 over 6 rows
         * becomes 25. COUNT entries are replaced by the row counts. Each present value is then
         * formatted with the column's data type, which defaults to double. A failure on one entry
         * is logged and the loop moves on.
         */
        private void computeReportTotal(int rowCount, int pageRowCount, JSinterpreter js) {

        	if (m_qryFunc == null)
        		return;

        	Iterator itr = m_qryFunc.iterator();
        	Iterator pItr = m_pageFunc.iterator();
        	Iterator gItr = m_grandFunc.iterator();

        	Object o;
        	String fieldName;
        	while (itr.hasNext()) {

        	    try {

        		o = itr.next();

        		if (o == null || (o instanceof DBObject) == false) {

        			pItr.next();
        			gItr.next();
        			continue;

        		}

        		// get the attributes of the column and check the datatype so that I could properly format the numbers
        		DBObject func = (DBObject)o;
        		DBObject pfunc = (DBObject)pItr.next();
        		DBObject gfunc = (DBObject)gItr.next();
        		Iterator fItr;
        		String funcType;
        		String dataType;
        		fieldName = func.getAttribute("_label").toString();

        		DBObject genAttribs = getColumnRules(fieldName, "COLGENERAL");
        	    dataType = "double";

        		if (genAttribs != null)
        			dataType = genAttribs.getString("COLDATATYPE");

        		fItr = func.fields(); // since total can be done over multiple functions, get all the functions out

        		while (fItr.hasNext()) {

        			funcType = fItr.next().toString();

			        if (funcType.equals("AVERAGE")) {

			        	if (pfunc.get("AVERAGE") != null) {

			        		try {

			        			double val = pfunc.getDouble("AVERAGE");
					        	val = val / (double)pageRowCount;
					        	pfunc.put("AVERAGE", val);

			        		} catch (NumberFormatException e) {}

			        	}
			        	if (gfunc.get("AVERAGE") != null) {

			        		try {

			        			double val = gfunc.getDouble("AVERAGE");
					        	val = val / (double)rowCount;
					        	gfunc.put("AVERAGE", val);

			        		} catch (NumberFormatException e) {}

			        	}

			        }
        			if (funcType.equals("COUNT")) {

        				if (pfunc.get("COUNT") != null) {

			        		pfunc.put("COUNT", pageRowCount);

        				}

        				if (gfunc.get("COUNT") != null) {

        					gfunc.put("COUNT", rowCount);

        				}

			        }

        			if (pfunc.get(funcType) != null) {
        				// "_funcType" makes getFormattedData key the colour attributes by the
        				// function name for this total row.
        				pfunc.putAttribute(fieldName, "_funcType", funcType);
        				pfunc.put(funcType, getFormattedData (pfunc.get(funcType), dataType, js, fieldName, 0, pfunc, genAttribs));

        			}

			        if (gfunc.get(funcType) != null) {

        				gfunc.putAttribute(fieldName, "_funcType", funcType);
                        gfunc.put(funcType, getFormattedData (gfunc.get(funcType), dataType, js, fieldName, 0, gfunc, genAttribs));
       				}

        		}

        	    } catch (Exception ex) {
 	    	    	log.error ("RPTDAT0060", ex);
        	        }



        		}

        }

        /**
         * Adds one row's value to every function entry. The number comes from "_unfmtval" when
         * formatting stored it; otherwise it is parsed from the displayed value using the decimal
         * symbol and the "_negFmt" attribute. A value that cannot be parsed skips that entry for
         * this row. Page entries change only when doPage is true.
         */
        private void computeFieldTotals(ReportObject rObj, boolean doPage) {

        	if (m_qryFunc == null)
        		return;

        	// loop thru the funcions and get the total.
        	Object o;
        	String fieldName;
        	String funcType;
  	  		double val = 0.0d;
        	Iterator itr = m_qryFunc.iterator();
        	Iterator pItr = m_pageFunc.iterator();
        	Iterator gItr = m_grandFunc.iterator();
        	double fldVal;
        	while (itr.hasNext()) {

        	    try {

        		o = itr.next();
        		if (o == null || (o instanceof DBObject) == false) {
        			pItr.next();
        			gItr.next();
        			continue;
        		}

        		DBObject pfunc = (DBObject)pItr.next();
        		DBObject gfunc = (DBObject)gItr.next();
        		DBObject func = (DBObject)o;

        		Iterator fItr;

        		fieldName = func.getAttribute("_label").toString();
                fldVal = 0.0d;
        		try {

        			// get value, as I store the unformatted value
            		if (rObj.getAttribute(fieldName, "_unfmtval") != null)
            			fldVal = Double.valueOf((String)rObj.getAttribute(fieldName, "_unfmtval"));
            		else {

            			int negFmt = Util.parseInt((String)rObj.getAttribute(fieldName, "_negFmt"), 0);
            			fldVal = ReportObject.getDouble(rObj.get(fieldName), this.getDecimalSymbol(), negFmt);

            		}

        		} catch(Exception ignore) {

        			if(log.isTraceEnabled()) {

        				log.trace("Error in computeFieldTotals when fetching double value for: "+rObj.get(fieldName));

        			}

        			continue;

        		}

        		fItr = func.fields(); // since total can be done over multiple functions, get all the functions out

        		while (fItr.hasNext()) {

        			funcType = fItr.next().toString();
        	  		val = 0.0d;


			        // SUM and AVERAGE add only while the stored value starts with a digit or '-'
			        // and a digit. Stored "0" plus 12.5 gives 12.5. A label such as "Total" is
			        // kept unchanged.
			        if (funcType.equals("SUM") || funcType.equals("AVERAGE")) {

        				String usrValueG = gfunc.getString(funcType);

        				if (Character.isDigit(usrValueG.charAt(0)) || (usrValueG.length() > 1 && usrValueG.charAt(0) == '-' && Character.isDigit(usrValueG.charAt(1)))) {
						    // it is a value. add the value to the existing total.
        					val = gfunc.getDouble(funcType, 0.0d);
                            val += fldVal;
                            gfunc.put(funcType, val);
        				} else {
						    // it's a label. Just overwrite. It's not using it for numeric computation.
        					gfunc.put(funcType, usrValueG);
						}
                        if (doPage) {
        					String usrValueP = pfunc.getString(funcType);

        					if (Character.isDigit(usrValueP.charAt(0)) || (usrValueP.length() > 1 && usrValueP.charAt(0) == '-' && Character.isDigit(usrValueP.charAt(1)))) {
							    // it is a value. add the value to the existing total.
        						val = pfunc.getDouble(funcType, 0.0d);
        						val += fldVal;
        						pfunc.put(funcType, val);
        					} else {
							    // it's a label. Just overwrite. It's not using it for numeric computation.
        						pfunc.put(funcType, usrValueP);
        					}
        				}

                    }

                    // MIN starts from Double.MAX_VALUE and MAX from negative MAX_VALUE, the lowest
                    // finite double, so the first row always replaces an absent value.
                    if (funcType.equals("MIN")) {
        				val = gfunc.getDouble(funcType, Double.MAX_VALUE);
                        if (fldVal < val)
                            gfunc.put(funcType, fldVal);
                        if (doPage) {
                        	val = pfunc.getDouble(funcType, Double.MAX_VALUE);
                            if (fldVal < val)
                            	pfunc.put(funcType, fldVal);
			            }

		            }

                    if (funcType.equals("MAX")) {
                    	val = gfunc.getDouble(funcType, -Double.MAX_VALUE);
                        if (fldVal > val)
                            gfunc.put(funcType, fldVal);
                        if (doPage) {
                        	val = pfunc.getDouble(funcType, -Double.MAX_VALUE);
                            if (fldVal > val)
                            	pfunc.put(funcType, fldVal);
			            }
                    }


        		}

        	    } catch (Exception ex) {
        		log.error ("RPTDAT0060", ex);

        	    }

        	}


        }

        /**
         * Handles values of the form "[FMT:...]text" or "[IMG:...]text". The text after the first
         * ']' becomes the value, or "" when there is none. IMG stores its argument as "_img". FMT
         * "hiderow" hides the whole row. Any other value starting with '[' is returned unchanged.
         */
        private Object processColumnFMT (String fieldName, String fml, Object formulaValue, ReportObject rObj)
        	throws Exception {

        	int e;
        	String frmt;

        	if (fml.startsWith("[FMT:") || fml.startsWith("[IMG:")) {

        		e = fml.indexOf("]");
        		if (e != -1)
        			formulaValue = fml.substring(e+1);
        		else
        			formulaValue = "";

        		frmt = e != -1 ? fml.substring(1, e) : "";

        		Vector frmtElem ;
        		if (frmt.startsWith("IMG")) {

        			// read the image argument directly, as its value might contain commas.
        			String imgVal = Util.getArgValue(frmt);

        			rObj.putAttribute(fieldName, "_img", imgVal);

        		} else if (frmt.startsWith("FMT:")) {

        			frmt = frmt.substring(4);

        			if (frmt.toLowerCase().startsWith("hiderow")) {

        				rObj.putAttribute("ROWHIDE", "Yes");
        				rObj.putAttribute("_fmt", "Yes");

        			} else {

        				rObj.putAttribute(fieldName, "_fmt", "Yes");

        				// Parts are cell foreground, cell background, row foreground and row
        				// background, and empty parts are skipped. "[FMT:red:yellow]Late" gives
        				// the value "Late" with a red foreground and a yellow background for the
        				// cell.
        				frmtElem = ReportUtil.getArgs(frmt, ":"); // this contains foreground, background, row foreground, row background
        				int elmCount = frmtElem.size();
        				if (elmCount > 0 && (frmtElem.elementAt(0).toString().length() > 0))
        					rObj.putAttribute(fieldName, "CELLFOREGROUND", frmtElem.elementAt(0).toString());

        				if (elmCount > 1 && (frmtElem.elementAt(1).toString().length() > 0))
        					rObj.putAttribute(fieldName, "CELLBACKGROUND", frmtElem.elementAt(1).toString());

        				if (elmCount > 2 && (frmtElem.elementAt(2).toString().length() > 0)) {

        					rObj.putAttribute("ROWFOREGROUND", frmtElem.elementAt(2).toString());
        					rObj.putAttribute("_fmt", "Yes");

        				}

        				if (elmCount > 3 && (frmtElem.elementAt(3).toString().length() > 0)) {

        					rObj.putAttribute("ROWBACKGROUND", frmtElem.elementAt(3).toString());
        					rObj.putAttribute("_fmt", "Yes");

        				}

        			}

        		}

        	}

        	return formulaValue;

        }

        /**
         * Evaluates the column formula for one cell; wild fields use the "*" formula. %*% becomes
         * the cell text, escaped quotes become plain quotes, and variables are substituted before
         * the script runs. A result starting with '[' goes through processColumnFMT. Returns true
         * once the result is stored in the row. A failure is logged, appended to m_errStr, and
         * leaves the cell unchanged.
         */
        private boolean processFormulas (String fieldName, Object fldVal, ReportObject rObj,
        		DBObject commonFormulaAttribs, String wildStr, JSinterpreter js, int rowNum)
        	throws Exception {

        	boolean formulaApplied = false;
        	String err;
        	String formula;

        	DBObject formulaAttribs = null;

        	if (commonFormulaAttribs != null && isWildField(fieldName) == true) {

        		formulaAttribs = (DBObject)commonFormulaAttribs.clone();

        	} else {

        		formulaAttribs = getColumnRules(fieldName, "COLFORMULAS");

        	}

        	if (formulaAttribs != null) {

        			formula = formulaAttribs.getString("COLFORMULAS");

        			// Cell 3 with formula "%*% * 1.5" becomes "3 * 1.5" before evaluation.
        			formula = ReportUtil.ReplaceString(formula, wildStr, fldVal.toString());
        			formula = ReportUtil.ReplaceString(formula, "\\\"", "\"");

        			formula = parseVariables(formula, rObj, js, rowNum);

        			formula = Util.unescapeArg(formula);

        			Object formulaValue;

        			try {

        				String dataType = ReportObject.getDataType(fldVal);
        				formulaValue = js.processSource(formula);

        				// if dataType is an integer and value of fml is a double (because it was an int plus a double)
        				//   then truncate double to integer.
        				if (dataType.equals("integer") && formulaValue instanceof Double)
        					formulaValue = new Integer (((Double)formulaValue).intValue());

        				String fml = formulaValue.toString();

        				if (fml.startsWith("[")) {

        					formulaValue = processColumnFMT (fieldName, fml, formulaValue, rObj);

        				}
                                rObj.put(fieldName, formulaValue);
        				formulaApplied = true;

        			} catch (Exception e) {

        				err = "Error applying formula on column '" + fieldName + "' in row " + rowNum + ": '" + formula + "' - [" + e.getMessage() + "]";
        				m_errStr += err + "\n";
        				log.error(err, e);

        			}

        		}

        	return formulaApplied;

        }

        /**
         * Each translation rule is a vector whose first element is matched and whose last element
         * is the replacement; rules with fewer than two elements are skipped. The row's current
         * value is compared as a string, and the first match wins. The replacement is unescaped,
         * formatted through processColumnFMT when it starts with '[', stored in the row and
         * returned. With no match, fldVal is returned unchanged.
         */
        private Object processTranslation (String fieldName, Object fldVal, ReportObject rObj
        		, DBObject commonTransAttribs, int rowCount)
        	throws Exception {

        	Object leftValue;
        	Object currentValue;
        	Object transVal;
        	Vector fieldValues;
        	Enumeration eT;
        	Vector transRule;

        	DBObject transAttribs = null;

        	if (commonTransAttribs != null && isWildField(fieldName) == true)
        		transAttribs = (DBObject)commonTransAttribs.clone();
        	else
        		transAttribs = getColumnRules(fieldName, "COLTRANSLATIONS");

        	if (transAttribs != null) {

        		fieldValues = (Vector)transAttribs.get("TRANSLATIONS");

        		eT = fieldValues.elements();
        		while (eT.hasMoreElements()) {
    	                    transRule = (Vector)eT.nextElement();

    	                    if (transRule != null && transRule.size() >= 2) {

    	            		leftValue = transRule.firstElement();
    	            		currentValue = rObj.get(fieldName);

    	            		if (currentValue != null) {

    	            			if (currentValue.toString().equals(leftValue.toString())) {

					transVal = transRule.lastElement();

					transVal = Util.unescapeArg(transVal.toString());

					String fml = transVal.toString();

					if (fml.startsWith("["))
						transVal = processColumnFMT(fieldName, fml, transVal, rObj);

					rObj.put(fieldName, transVal);

					return transVal;

    	            			}

    	            		}

    	                    }

        		}

        	}

        	return fldVal;

        }


        /*
         * This method will get the rules for the report display
         * params:
         * 		fieldName:		the field for which the rule is being requested
         * 		ruleType:		the type of the rule being requested
         * 			valid rules// ALL, COLGENERAL, COLFORMATTING, COLLINKADDRESS, COLTRANSLATIONS, COLFORMULAS, COLSUMMARY, RULESSETTINGS
         * returns a dbObject of that rule if it exists
         */
        private DBObject getColumnRules(String fieldName, String ruleType)
        	throws Exception {

                // Returns null without caching when there are no rules, no field name, or the
                // field is not displayed. The name "*" is always allowed, because it carries the
                // shared wild-card rules.
                if(m_colRules == null || fieldName == null || fieldName.length() == 0) {
                    return null;
                }

        	if (!"*".equals(fieldName) && !m_displayFields.contains(fieldName)) {
        	    return null;
        	}

                // In each part, underscores are doubled and '|' becomes '_'. So ("a|b", "c") gives
                // "a_b|c" while ("a", "b|c") gives "a|b_c", and a name containing '_' cannot match
                // one containing '|'.
                String cacheKey = fieldName.replaceAll("_", "__").replace('|', '_') + "|" +
                  ruleType.replaceAll("_", "__").replace('|', '_');

                Object cacheValue = m_colRulesCache.get(cacheKey);
                // Cached answers, positive or negative, persist for the life of this object;
                // setColumnRules does not clear them.
                if (cacheValue != null) {
        	    return cacheValue == COL_RULE_CACHE_NULL_VALUE ? null : (DBObject)m_colRulesCache.get(cacheKey);
                }

        	DBObject colRule = new DBObject(FLD_ATRB_CLS_NAME);

        	Iterator itr = null;

        	//get information specifically for this field
        	boolean hasColRules = false;
        	ReportObject genObj = null;
        	ReportObject fmtObj = null;
        	ReportObject linkObj = null;
        	ReportObject transObj = null;
        	ReportObject summObj = null;
        	ReportObject formulaObj = null;
        	ReportObject ruleObj = null;

        	String fieldValue;

        	// ALL gathers every per-column rule type except RULESSETTINGS. An unknown rule type
        	// returns null without caching.
        	if (ruleType == null || ruleType.equalsIgnoreCase("ALL")) {

        		if (m_colRules.get("COLGENERAL") != "")
        			genObj = (ReportObject)m_colRules.get("COLGENERAL");

        		if (m_colRules.get("COLFORMATTING") != "")
        			fmtObj = (ReportObject)m_colRules.get("COLFORMATTING");

        		if (m_colRules.get("COLLINKADDRESS") != "")
        			linkObj = (ReportObject)m_colRules.get("COLLINKADDRESS");

        		if (m_colRules.get("COLTRANSLATIONS") != "")
        			transObj = (ReportObject)m_colRules.get("COLTRANSLATIONS");

        		if (m_colRules.get("COLFORMULAS") != "")
        			formulaObj = (ReportObject) m_colRules.get("COLFORMULAS");

        		if (m_colRules.get("COLSUMMARY") != "")
        			summObj = (ReportObject)m_colRules.get("COLSUMMARY");

        	} else if (ruleType.equalsIgnoreCase("COLGENERAL")) {

        		if (m_colRules.get("COLGENERAL") != "")
        			genObj = (ReportObject)m_colRules.get("COLGENERAL");

        	} else if (ruleType.equalsIgnoreCase("COLFORMATTING")) {

        		if (m_colRules.get("COLFORMATTING") != "")
        			fmtObj = (ReportObject)m_colRules.get("COLFORMATTING");

        	} else if (ruleType.equalsIgnoreCase("COLLINKADDRESS")) {

        		if (m_colRules.get("COLLINKADDRESS") != "")
        			linkObj = (ReportObject)m_colRules.get("COLLINKADDRESS");

        	} else if (ruleType.equalsIgnoreCase("COLTRANSLATIONS")) {

        		if (m_colRules.get("COLTRANSLATIONS") != "")
        			transObj = (ReportObject)m_colRules.get("COLTRANSLATIONS");

        	} else if (ruleType.equalsIgnoreCase("COLFORMULAS")) {

        		if (m_colRules.get("COLFORMULAS") != "")
        			formulaObj = (ReportObject)m_colRules.get("COLFORMULAS");

        	} else if (ruleType.equalsIgnoreCase("COLSUMMARY")) {

        		if (m_colRules.get("COLSUMMARY") != "")
        			summObj = (ReportObject)m_colRules.get("COLSUMMARY");

        	} else if (ruleType.equalsIgnoreCase("RULESSETTINGS")) {

        		if (m_colRules.get("RULESSETTINGS") != "")
        			ruleObj = (ReportObject)m_colRules.get("RULESSETTINGS");

        	} else {

                        return null; // if no rule selected, return null as the rule can't exist
        	}

        	String colName = null;
        	String colHeader = null;
        	String colWidth = null;
        	String colWidthUnit = null;
        	String colHidden = null;
        	String colWrap = null;
        	String dataType = null;
        	String sortMtd = null;
        	String decPlaces = null;
        	String negFmt = null;
        	String showCurr = null;
        	String thousSep = null;

        	String fontColor = null;
        	String backColor = null;
        	String align = null;
        	String bold = null;
        	String italic = null;

        	String target = null;
        	ReportObject gObj = null;
        	ReportObject fObj = null;
        	ReportObject lObj = null;
        	ReportObject tObj = null;
        	ReportObject sObj = null;

        	int s;
        	int e;

        	// Only the first entry whose "_name" equals the field is used, and only the settings
        	// it actually holds are copied. A width unit is copied only together with a width.
        	if (genObj != null) {

        		itr = genObj.values();

	        	while (itr.hasNext()) {

	        		gObj = (ReportObject)itr.next();
	        		colName = gObj.getString("_name");

	        		if (colName.equals(fieldName)) {

	            		colHeader = gObj.getString("COLHEADER", null);
	            		if (colHeader != null)
	            			colHeader = Util.unescapeArg(colHeader);
	            		colWidth = gObj.getString("COLWIDTH", null);
	            		colWidthUnit = gObj.getString("COLWIDTHUNIT", null);
	            		colHidden = gObj.getString("COLHIDDEN", null);
	            		colWrap = gObj.getString("COLWRAP", null);
	            		dataType = gObj.getString("COLDATATYPE", null);
	            		sortMtd = gObj.getString("COLSORTMETHOD", null);
	            		decPlaces = gObj.getString("COLDECPLACES", null);
	            		showCurr = gObj.getString("COLSHOWCURRENCY", null);
	            		thousSep = gObj.getString("COL1000SEP", null);
	            		negFmt = gObj.getString("COLNEGFORMAT", null);

            			if (colHeader != null)
            				colRule.put("COLHEADER", colHeader);

            			if (colWidth != null) {

            				colRule.put("COLWIDTH", colWidth);

            				if (colWidthUnit != null)
            					colRule.put("COLWIDTHUNIT", colWidthUnit);

            			}

            			if (colHidden != null)
            				colRule.put("COLHIDDEN", colHidden);

            			if (colWrap != null)
            				colRule.put("COLWRAP", colWrap);

            			if (dataType != null)
            				colRule.put("COLDATATYPE", dataType);

            			if (sortMtd != null)
            				colRule.put("COLSORTMETHOD", sortMtd);

            			if (decPlaces != null)
            				colRule.put("COLDECPLACES", decPlaces);

            			if (showCurr != null)
            				colRule.put("COLSHOWCURRENCY", showCurr);

            			if (thousSep != null)
            				colRule.put("COL1000SEP", thousSep);

            			if (negFmt != null)
            				colRule.put("COLNEGFORMAT", negFmt);

	            		hasColRules = true;

	            		break;

	        		}

	        	}

        	}

        	if (fmtObj != null) {

        		itr = fmtObj.values();

        		while (itr.hasNext()) {

        			fObj = (ReportObject)itr.next();
        			colName = fObj.getString("_name");

        			if (colName.equals(fieldName)) {

		        		fontColor = fObj.getString("TBLFONTCOLOR", null);
		        		backColor = fObj.getString("TBLBACKGROUNDCOLOR", null);
		        		align = fObj.getString("TBLFONTALIGN", null);
		        		bold = fObj.getString("TBLFONTTYPEBOLD", null);
		        		italic = fObj.getString("TBLFONTTYPEITALIC", null);

        				if (fontColor != null)
        					colRule.put("TBLFONTCOLOR", fontColor);

        				if (backColor != null)
        					colRule.put("TBLBACKGROUNDCOLOR", backColor);

        				if (align != null)
        					colRule.put("TBLFONTALIGN", align);

        				if (bold != null)
        					colRule.put("TBLFONTTYPEBOLD", bold);

        				if (italic != null)
        					colRule.put("TBLFONTTYPEITALIC", italic);

	            		hasColRules = true;
		        		break;

        			}

	        	}

        	}

        	// A "col" value such as "[frame1]report.jsp?id=%*%" gives target "frame1" and link
        	// "report.jsp?id=%*%". Without brackets the target defaults to "_blank" and the whole
        	// value is the link.
        	if (linkObj != null) {

        		itr = linkObj.values();

	        	while (itr.hasNext()) {

	        		lObj = (ReportObject)itr.next();
	        		colName = lObj.getString("_name");

	        		if (colName.equals(fieldName)) {

	        		fieldValue = lObj.getString("col");

	        		target = "_blank";
	        		s = fieldValue.indexOf("[");
	        		e = fieldValue.indexOf("]");

	        		if (s != -1 && e != -1) {

	        			target = fieldValue.substring(s+1, e);
	        			fieldValue = fieldValue.substring(e+1);

	        		}

        			colRule.put("_target", target);
        			colRule.put("_link", fieldValue);

	            	hasColRules = true;
		        		break;

	        		}

	        	}

        	}

        	// A matching entry without TRANSLATIONS ends the search but does not count as a rule.
        	if (transObj != null) {

        		itr = transObj.values();

        		while (itr.hasNext()) {

        			tObj = (ReportObject)itr.next();
        			colName = tObj.getString("_name");

        			if (colName.equals(fieldName)) {

		        		Vector translations = (Vector)tObj.get("TRANSLATIONS");

        				if (translations != null) {

        					colRule.put("TRANSLATIONS", translations);
		            		hasColRules = true;

        				}

		        		break;

        			}

	        	}

        	}

        	// A matching entry counts as a rule even when its "col" formula is absent.
        	if (formulaObj != null) {

        		itr = formulaObj.values();

        		while (itr.hasNext()) {

        			fObj = (ReportObject)itr.next();
        			colName = fObj.getString("_name");

        			if (colName.equals(fieldName)) {

		        		fieldValue = fObj.getString("col", null);

        				if (fieldValue != null)
        					colRule.put("COLFORMULAS", fieldValue);

	            		hasColRules = true;
		        		break;

        			}

	        	}

        	}

        	// The whole matching summary entry is stored, not a copy of selected values.
        	if (summObj != null) {

        		itr = summObj.values();

        		while (itr.hasNext()) {

        			sObj = (ReportObject)itr.next();
        			colName = sObj.getString("_name", null);

        			if (colName.equals(fieldName)) {

		        		colRule.put("COLSUMMARY", sObj);
	            		hasColRules = true;
		        		break;

        			}

	        	}

        	}

        	// These settings are not per column. Every name and value pair is copied by walking
        	// fields() and values() together, and their mere presence makes the lookup succeed for
        	// any displayed field.
        	if (ruleObj != null) {

        		itr = ruleObj.values();
	        	Iterator itrF = ruleObj.fields();

        		while (itr.hasNext()) {

	        		colRule.put(itrF.next().toString(), itr.next());

        		}

         		hasColRules = true;

        	}

        	// The sentinel records the miss, so later calls for the same pair skip the rule scan.
        	if (hasColRules == false) {
        	    m_colRulesCache.put(cacheKey, COL_RULE_CACHE_NULL_VALUE);
        		return null;
        	}

            m_colRulesCache.put(cacheKey, colRule);
        	return colRule;

        }

}
