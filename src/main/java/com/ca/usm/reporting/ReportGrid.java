/*
 * Pivots a stream of ReportObject records into a grid with one row per distinct combination of
 * row-field values and one column per distinct value of a single column field, aggregating one
 * data field by sum or count. The setters configure the empty and error markers, sort orders,
 * total mode, display fields, time zone and query object, and pivotData reads them. pivotData also
 * leaves behind the column titles, page total, grand total and full row count, which the getters
 * return afterwards. getValue and getDouble turn raw cells into numbers, with the empty and error
 * markers counting as zero. A main method pivots a CSV and writes the result as XML.
 */
package com.ca.usm.reporting;

import com.ca.usm.datasource.CADate;
import com.ca.usm.util.ComparatorImpl;
import com.ca.usm.xmlt.XmltDomImp;

import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
* Class to pivot data
*
*
 */
public class ReportGrid {
	private static final Log log = LogFactory.getLog(ReportGrid.class);
	
    /**
     * Aggregation modes for pivotData; NONE makes it return null without reading any rows.
     */
    public static final int AGGREGATE_FUNCTION_NONE = 0;
    public static final int AGGREGATE_FUNCTION_SUM = 1;
    public static final int AGGREGATE_FUNCTION_COUNT = 2;
	/**
	 * TOTAL_ROWS, TOTAL_ROW_COLUMN and TOTAL_ROWS_GRAND append a Total column, and the three START
	 * modes put it first. TOTAL_COLUMN, the two ROW COLUMN modes and the two GRAND modes build
	 * page and grand total rows, and the GRAND modes blank every per-column sum there, keeping
	 * only Total.
	 */
	public static final int TOTAL_NONE = 0;
	public static final int TOTAL_ROWS = 1;
	public static final int TOTAL_ROW_START = 2;
	public static final int TOTAL_COLUMN = 3;
	public static final int TOTAL_ROW_COLUMN = 4;
	public static final int TOTAL_ROW_START_COLUMN = 5;
	public static final int TOTAL_ROWS_GRAND = 6;
	public static final int TOTAL_ROWS_START_GRAND = 7;
	public static final int SORT_NONE = -1;
	public static final int SORT_ASC = 0;
	public static final int SORT_DESC = 1;
	/**
	 * Key holding each emitted row's 1-based position within the returned page.
	 */
	protected static final String INDEX  = "_index";
	/**
	 * TOTAL_ROW is both the row-total column title and its key; TOTAL_PAGE and TOTAL_GRAND are
	 * written into the first title's cell of the total rows.
	 */
	protected static final String TOTAL_ROW = "Total";
	protected static final String TOTAL_PAGE = "Page Total";
	protected static final String TOTAL_SUB = "Sum";
	protected static final String TOTAL_GRAND = "Grand Total";
	protected static final String SORT_KEY = "sort_key";
	protected static final String EMPTY_STR = "";
	
	/**
	 * Rows counted by the last pivotData call, including those skipped before start and those
	 * after the requested page.
	 */
	private int m_rowCount = 0;
    private String m_emptyCellValue = EMPTY_STR;
    private String m_errorCellValue = "ERROR";
    private int m_rowSortOrder = SORT_NONE;
    private int m_colSortOrder = SORT_NONE;
    private int m_totBy = TOTAL_ROW_COLUMN;
    private TimeZone m_tz = null;
    /**
     * A lone "*" here is expanded by pivotData, which then replaces this vector with the
     * rearranged list.
     */
    private Vector m_displayFlds = null;
    /**
     * Row fields followed by the sorted column titles and any Total column, set by pivotData.
     */
    private Vector m_columnTitleFull = null;
    private ReportObject m_pageTotalObj = null;
    private ReportObject m_grandTotalObj = null;
    /**
     * Supplies the decimal symbol for parsing cells and receives wild fields; pivotData checks it
     * for null, but the parsing helpers call it directly.
     */
    private QueryObject m_qObj = null;

    /**
    * Create a pivot grid
    *
    * @param aggFuncType Aggregate function type
    * @param rows Iterator for ReportObject
    * @param rowFlds Vector of fields for row key columns
    * @param colFlds Vector of column keys columns, only '0' element used
    * @param dataFlds Vector of data column, only '0' element used
    * @param aggFlds Vector of key columns for aggregate function
    * @return Vector containing ReportObject rows for pivot grid
    * @exception Exception an exception
    */
    public Vector pivotData(Iterator rows, Vector rowFlds, Vector colFlds,
							Vector dataFlds, Vector aggFlds,
							int aggFuncType, int start, int count) throws Exception {
    	if (aggFuncType == AGGREGATE_FUNCTION_NONE) {
    		return null;
    	}

    	long startTime = System.currentTimeMillis();
        log.debug("In Pivot Data");

        // Only the first column field and first data field are used; firstElement throws
        // NoSuchElementException on an empty vector.
        String colFld = (String) colFlds.firstElement();
        String dataFld = (String) dataFlds.firstElement();
        if (log.isDebugEnabled()) {
	        log.debug("rowFlds=" + rowFlds.toString());
	        log.debug("colFld=" + colFld);
	        log.debug("dataFld=" + dataFld);
	        log.debug("displayFlds=" + m_displayFlds);
	        log.debug("aggFlds=" + aggFlds.toString());
	        log.debug("aggFuncType=" + aggFuncType);
	        log.debug("Total by=" + m_totBy);
	        log.debug("Row Sort Order=" + m_rowSortOrder);
	        log.debug("Col Sort Order=" + m_colSortOrder);
	        log.debug("Error Cell Value=" + m_errorCellValue);
	        log.debug("Empty Cell Value=" + m_emptyCellValue);
        }

        // Reset so the count reflects only this call.
        m_rowCount = 0;

		ComparatorImpl comparator = new ComparatorImpl(rowFlds, m_rowSortOrder);

		// grid keeps rows sorted by the row fields, while gridIdx finds an existing row by its
		// key; a TreeSet does not add a row its comparator ranks equal to one already present.
		TreeSet grid = new TreeSet(comparator);
		Hashtable gridIdx = new Hashtable();
        Vector columnTitle = new Vector();
        
        // Running per-column sums keyed by the column value string; later it also becomes the
        // grand total row.
        ReportObject colTotObj = new ReportObject();
        ReportDB dbObj = new ReportDB();

		boolean isNewRow = false;
		boolean isColValueDate = false;
		ReportObject rObj = null;
		ReportObject obj = null;
		while (rows.hasNext()) {
			// rowTot is the amount this record adds to its row's Total until the merge below adds
			// the previous Total.
			double rowTot = 0;
			isNewRow = false;
			obj = (ReportObject) rows.next();

            // Each row field adds its length, a colon and its value, or "-" for null, so
            // ("ab","c") gives "2:ab1:c" and ("a","bc") gives "1:a2:bc", keeping them apart.
            String gridID = "";
            Enumeration e = rowFlds.elements();
            while (e.hasMoreElements()) {
            	String rowFld = (String)e.nextElement();
				Object rowValue = obj.get(rowFld);
				gridID += (rowValue == null) ? "-" : String.valueOf(rowValue).length() + ":" + rowValue;
            }

			Object colValue = obj.get(colFld);
			String colValueStr = "";
			// Dates are formatted with a fixed pattern in the grid's time zone; one date value
			// anywhere makes the column titles sort as dates later.
			if (colValue instanceof CADate) {
				CADate dt = (CADate)colValue;
				colValueStr = dt.toString("MM/dd/yyyy HH:mm:ss", getTimeZone());
				isColValueDate = true;
			}
			else {
				colValueStr = obj.getString(colFld);
			}
			Object cellValue = new Double(0.0);
            rObj = (ReportObject) gridIdx.get(gridID);
			// First record for this key: the cell starts at 1 for count or the parsed data value
			// for sum, which may be the empty or error marker and then adds 0 to the total.
			if (rObj == null) {
				isNewRow = true; 
             	rObj = new ReportObject();
                if (aggFuncType == AGGREGATE_FUNCTION_COUNT) {
					cellValue = new Double(1);
                }
                else {
					cellValue = getValue(obj.get(dataFld));
                }
                rowTot = getDouble(cellValue);
			}
			else {
				// A missing cell comes back from getValue as the empty marker, which is not a
				// Double, so the else branch starts that cell afresh. For sum with records
				// (A,Jan,5), (A,Feb,3), (A,Jan,2), the third finds Jan at 5, so the cell becomes 7
				// and rowTot is 2.
				Object prevCellValue = getValue(rObj.get(colValueStr));
				double prevDataValue = 0;
				if (prevCellValue instanceof Double) {
					double agg = 0;
					prevDataValue = getDouble(rObj.get(colValueStr));
					switch (aggFuncType) {
						case AGGREGATE_FUNCTION_SUM :
							double currDataValue = getDouble(obj.get(dataFld));
							agg = prevDataValue + currDataValue;
							rowTot = currDataValue;
							break;
						case AGGREGATE_FUNCTION_COUNT :
							agg = prevDataValue + 1;
							// rowTot is still 0 here, so a count adds exactly 1.
							rowTot = rowTot + 1;
							break;
					}
	                cellValue = new Double(agg);
				}
				else {
                    if (aggFuncType == AGGREGATE_FUNCTION_COUNT) {
						cellValue = new Double(1);
						rowTot = 1;
                    }
                    else {
						cellValue = getValue(obj.get(dataFld));
                		rowTot = getDouble(cellValue);
                    }
				}
			}

            // Records with an empty column value still add to totals under the key "" but get no
            // column title.
            if (colValueStr.length() > 0 && !columnTitle.contains(colValueStr)) {
                columnTitle.add(colValueStr);
            }

			// Adds this record's share to its column sum; in the example Jan ends at 5 + 2 = 7 and
			// Feb at 3.
			double prevColTot = getDouble(colTotObj.get(colValueStr));
			if (prevColTot == 0) {
				colTotObj.put(colValueStr, rowTot);
			}
			else {
				colTotObj.put(colValueStr, prevColTot + rowTot);
			}

			// A new row gets its row-field values copied in, is placed in both grid and gridIdx,
			// and skips the merge below; count mode stores cells and totals as ints.
			if (isNewRow) {
				e = rowFlds.elements();
				while (e.hasMoreElements()) {
					String rowFld = (String)e.nextElement();
					Object rowValue = obj.get(rowFld);
					rObj.put(rowFld, rowValue);
				}
                if (aggFuncType == AGGREGATE_FUNCTION_COUNT) {
					rObj.put(colValueStr, (new Double(cellValue.toString())).intValue());
					rObj.put(TOTAL_ROW, (new Double(rowTot)).intValue());
                }
                else {
					rObj.put(colValueStr, cellValue);
					rObj.put(TOTAL_ROW, rowTot);
                }

				grid.add(rObj);
                gridIdx.put(gridID, rObj);
				isNewRow = false;
				continue;
			}
			// Adds the previous Total: after Jan 5 and Feb 3 the Total is 8, so the second Jan
			// record of 2 makes it 10.
			double prevValue = getDouble(rObj.get(TOTAL_ROW));
			rowTot = rowTot + prevValue;
            if (aggFuncType == AGGREGATE_FUNCTION_COUNT) {
				rObj.put(colValueStr, (new Double(cellValue.toString())).intValue());
				rObj.put(TOTAL_ROW, (new Double(rowTot)).intValue());
            }
            else {
                rObj.put(colValueStr, cellValue);
                rObj.put(TOTAL_ROW, rowTot);
            }
		}

        // A display list of just "*" becomes the row fields followed by "*".
        if (m_displayFlds != null && m_displayFlds.size() == 1 && m_displayFlds.firstElement().toString().equals("*")) {
        	m_displayFlds.clear();
        	m_displayFlds.addAll(rowFlds);
        	m_displayFlds.add("*");
        }

		ComparatorImpl comp = null;
        // Column titles sort as dates if any column value was a CADate, otherwise with the plain
        // comparator, both in the column sort order.
        if (isColValueDate) {
			comp = new ComparatorImpl(4, m_colSortOrder);
			comp.setDateFormat("MM/dd/yyyy HH:mm:ss");
		}
		else {
			comp = new ComparatorImpl(m_colSortOrder);
		}

		Collections.sort(columnTitle, comp);

		m_columnTitleFull = (Vector)rowFlds.clone();

		// Places the Total column last or first; TOTAL_NONE, TOTAL_COLUMN and unknown modes add
		// none.
		switch (m_totBy) {
			case TOTAL_NONE :
				break;
			case TOTAL_ROWS :
			case TOTAL_ROW_COLUMN :
			case TOTAL_ROWS_GRAND :
				columnTitle.add(TOTAL_ROW);
				break;
			case TOTAL_ROW_START :
			case TOTAL_ROW_START_COLUMN :
			case TOTAL_ROWS_START_GRAND :
				columnTitle.add(0, TOTAL_ROW);
				break;
			default :
		}

		m_columnTitleFull.addAll(columnTitle);

		// Sums the column sums over the titles, Jan 7 + Feb 3 = 10 in the example; the GRAND modes
		// blank each per-column sum once it has been read.
		double grandTotal = 0D;
		Enumeration e = columnTitle.elements();
		while (e.hasMoreElements()) {
			String fld = e.nextElement().toString();
			grandTotal += getDouble(colTotObj.get(fld));
			if (m_totBy == TOTAL_ROWS_GRAND || m_totBy == TOTAL_ROWS_START_GRAND) {
				colTotObj.put(fld, "");
			}
		}
		// The grand total label goes in the first title's cell, which is the first row field when
		// there is one.
		colTotObj.put(m_columnTitleFull.firstElement().toString(), TOTAL_GRAND);
		colTotObj.put(TOTAL_ROW, grandTotal);

		int i = 1;
		Vector fullGrid = new Vector();

		// Accumulates only the rows emitted on this page.
		ReportObject colPageTotObj = new ReportObject(m_columnTitleFull);
		colPageTotObj.put(m_columnTitleFull.firstElement().toString(), TOTAL_PAGE);

        // Display fields are rearranged against the full titles before any row is built, so rows
        // and total objects follow that order.
        m_displayFlds = dbObj.rearrangeDisplayFields(m_displayFlds, m_columnTitleFull, null);
        if (m_qObj != null) {
        	m_qObj.setWildFields(dbObj.getWildFields());
        }
        log.debug("Pivot rearranged display fields=" + m_displayFlds);
        
        Iterator itr = grid.iterator();
        log.debug("Pivot Data: Bucket Number:" + start + ";" + " Bucket size=" + count);
        // Rows before start are skipped but counted, so m_rowCount tracks the absolute position.
        if (start > 0) {
        	for (int k=0; k < start && itr.hasNext();k++) {
            	m_rowCount++;
            	itr.next();
        	}
        }
        
		while (itr.hasNext()) {
            // With 25 rows, start 10 and count 10, rows 11 to 20 are emitted and m_rowCount ends
            // at 25; a count of zero or less emits every row from start.
            if (count > 0 && m_rowCount >= (start+count)) {
            	// past the requested bucket: only count the remaining rows
            	do {
            		m_rowCount++;
            		itr.next();
            	} while (itr.hasNext());
            	break;
            }
			rObj = (ReportObject) itr.next();
            // INDEX counts from 1 within each page, not from the first grid row.
            ReportObject rObjNew = new ReportObject(m_displayFlds, m_emptyCellValue);
            rObjNew.copyFrom(rObj);
			rObjNew.put(INDEX, i++);
			// Page totals add up each column of the emitted rows; the GRAND modes keep only Total
			// and blank the rest.
			if (m_totBy == TOTAL_ROW_COLUMN || m_totBy == TOTAL_COLUMN || m_totBy == TOTAL_ROW_START_COLUMN
				|| m_totBy == TOTAL_ROWS_GRAND || m_totBy == TOTAL_ROWS_START_GRAND
			) {
				e = columnTitle.elements();
				while (e.hasMoreElements()) {
					String fld = e.nextElement().toString();
					double cv = getDouble(rObjNew.get(fld));
					double pv = getDouble(colPageTotObj.get(fld));
					if (m_totBy == TOTAL_ROWS_GRAND || m_totBy == TOTAL_ROWS_START_GRAND) {
						if (fld.equals(TOTAL_ROW)) {
							colPageTotObj.put(fld, cv + pv);
						}
						else
							colPageTotObj.put(fld, "");
					}
					else
						colPageTotObj.put(fld, cv + pv);
				}
			}
            if (m_displayFlds != null) {
            	rObjNew = getReturnObject(rObjNew, m_emptyCellValue);
        	}
			fullGrid.add(rObjNew);
			m_rowCount++;
		}

		// Without display fields the total rows keep the full-title layout; otherwise
		// getReturnObject rebuilds them in display order with a null empty value.
		if (m_totBy == TOTAL_ROW_COLUMN || m_totBy == TOTAL_COLUMN || m_totBy == TOTAL_ROW_START_COLUMN
			|| m_totBy == TOTAL_ROWS_GRAND || m_totBy == TOTAL_ROWS_START_GRAND
		) {
			ReportObject colTotObjNew = null;
			if (m_displayFlds == null) {
				m_pageTotalObj = colPageTotObj;
	            colTotObjNew = new ReportObject(m_columnTitleFull, null);
	            colTotObjNew.copyFrom(colTotObj);
	            m_grandTotalObj = colTotObjNew;
			}
			else {
				ReportObject colPageTotObjNew = getReturnObject(colPageTotObj, null);
				m_pageTotalObj = colPageTotObjNew;
	            colTotObjNew = new ReportObject(m_displayFlds);
	            colTotObjNew = getReturnObject(colTotObj, null);
	            m_grandTotalObj = colTotObjNew;
			}
		}

        // The returned page holds new row objects, so the sorted set is released.
        grid.clear();
        grid = null;

        log.debug("Done Pivot Data, rows processed:" + m_rowCount + ", time taken: " + (System.currentTimeMillis()- startTime));

        return fullGrid;
	}

	/**
	 * Rebuilds the object in display-field order with the given empty value, or returns the source
	 * itself when no display fields are set.
	 */
	private ReportObject getReturnObject(ReportObject sourceObject, String emptyCellValue) {
		if (m_displayFlds == null)
			return sourceObject;

		ReportObject rObjNew = new ReportObject(m_displayFlds, emptyCellValue);
		rObjNew.copyFrom(sourceObject);
		return rObjNew;
	}

	/**
	 * Null or empty text becomes the empty marker and a Double passes through. Anything else is
	 * parsed with the query object's decimal symbol, and any exception, including one from a
	 * missing query object, yields the error marker.
	 */
	private Object getValue(Object val) {
		if (val == null) {
			val = m_emptyCellValue;
		}
		else {
			if (val instanceof Double) return val;

			if (val.toString().length() == 0) {
				val = m_emptyCellValue;
			}
			else {
				try {
					val = new Double(ReportObject.getDouble(val, m_qObj.getDecimalSymbol(), 0));
				}
				catch (Exception ignore) {
					val = m_errorCellValue;
				}
			}
		}
		return val;
	}

    /**
     * Null, the empty marker, the error marker and anything that fails to parse all count as 0;
     * count-mode Integer cells go through the parser.
     */
    private double getDouble(Object val) {
		try {
			if (val == null)
				return 0;

			if (val.equals(m_emptyCellValue) || val.equals(m_errorCellValue))
				return 0;

			if (val instanceof Double)
				return ((Number)val).doubleValue();

	        return ReportObject.getDouble(val, m_qObj.getDecimalSymbol(), 0);
		}
		catch (Exception e) {
        	return 0;
		}
    }

    /**
     * Set only by a pivotData call whose mode builds total rows; other modes leave earlier values
     * in place.
     */
    public ReportObject getPageTotal() {
    	return m_pageTotalObj;
    }

	public ReportObject getGrandTotal() {
		return m_grandTotalObj;
	}
	
	/**
	 * All grid rows from the last pivotData call, not just the returned page.
	 */
	public int getTotalCount() {
		return m_rowCount;
	}

  	/**
  	* Sets the value used for empty cells
  	*/
	public void setEmptyCellValue(String emptyCellValue) {
		m_emptyCellValue = emptyCellValue;
	}

	/**
  	* Sets the value used for cells whose value cannot be parsed
  	*/
	public void setErrorCellValue(String errorCellValue) {
		m_errorCellValue = errorCellValue;
	}

	/**
	 * Takes SORT_ASC, SORT_DESC or SORT_NONE and is handed to the row comparator in pivotData.
	 */
	public void setRowSortOrder(int sortOrder) {
		m_rowSortOrder = sortOrder;
	}
	
	public void setColSortOrder(int sortOrder) {
		m_colSortOrder = sortOrder;
	}
	
	public void setTotalBy(int tot) {
		m_totBy = tot;
	}

	public String getEmptyCellValue() {
		return m_emptyCellValue;
	}

	public String getErrorCellValue() {
		return m_errorCellValue;
	}

	/**
	 * Returns the row sort order only.
	 */
	public int getSortOrder() {
		return m_rowSortOrder;
	}

	public int getTotalBy() {
		return m_totBy;
	}

    /**
     * Falls back lazily to TimeZone.getDefault.
     */
    public TimeZone getTimeZone() {
    	if (m_tz == null) m_tz = TimeZone.getDefault();
    	return m_tz;
    }

	/**
	 * Stores a copy; pivotData may replace it with the rearranged list, which getDisplayFields
	 * then returns.
	 */
	public void setDisplayFields(Vector dFlds) {
		m_displayFlds = (Vector) (dFlds.clone());
	}
	
	public Vector getDisplayFields() {
		return m_displayFlds;
	}
	
	/**
	 * Null before the first pivotData call, so calling this earlier throws NullPointerException.
	 */
	public Vector getColumnTitles() {
		return (Vector) m_columnTitleFull.clone();
	}
	
	public void setTimeZone(TimeZone tz) {
    	if (tz == null) 
    		m_tz = TimeZone.getDefault();
    	else
    		m_tz = tz;
	}
	
	protected void setQueryObject(QueryObject qObj) {
		m_qObj = qObj;
	}

	/**
	 * Queries every field ("*") of the named file and returns the iterator of the resulting query
	 * object.
	 */
	private static Iterator getData(String fileName, ReportDB dbObj)  throws
	Exception {
		Vector dFlds = new Vector();
		dFlds.add("*");
		QueryObject qObj = new QueryObject(fileName, 2,
										   -1, 1, dFlds, null);
		dbObj.executeQuery(qObj);
		qObj = dbObj.executeQuery(qObj);
		Iterator rows = qObj.getQueryIterator();

		return rows;
	}

	/**
	 * Serializes the object with XmltDomImp and writes it after an XML declaration and stylesheet
	 * processing instructions.
	 */
	private static void writeToXMLFile(String fileName, Object o) throws
	Exception {
		XmltDomImp x = new XmltDomImp();
		x.initXML(null);
		x.addObject(o);
		String xmlStr = x.getXMLString();
		OutputStreamWriter pOut = ReportDB.getOutputStreamWriter(fileName);
		String xmlHeader = "<?xml version='1.0'?>";
		xmlHeader += "<?xml-stylesheet href='testPT.xsl' type='text/xsl' media='explorer'?>";
		xmlHeader += "<?cocoon-process type='xslt'?>";
		pOut.write(xmlHeader + xmlStr);
		pOut.close();
	}

	/**
	 * Reads a CSV, sums one data field under two row fields with row and column totals, sorts rows
	 * ascending, keeps every row in one page, writes the grid as XML and prints any failure.
	 */
	public static void main(String[] args) throws Exception {
		try {
			String baseFldr = "C:\\Dev\\com\\icanasp\\reporting\\test\\";
			String fileName = baseFldr + "testPT.csv";
			String rowFld1 = "Cust_ID1,Color";
			String colFld = "Name1";
			String dataFld = "Score1";
			String aggFld = "Cust_ID1,Color";
			ReportDB dbObj = new ReportDB();

			dbObj.connect("billingdb");
			Iterator rows = getData(fileName, dbObj);
			dbObj.disconnect();

			Vector rowFlds = ReportUtil.getArgs(rowFld1, ",");
			Vector colFlds = ReportUtil.getArgs(colFld, ",");
			Vector dataFlds = ReportUtil.getArgs(dataFld, ",");
			Vector aggFlds = ReportUtil.getArgs(aggFld, ",");

			Vector displayFlds = new Vector();
			displayFlds.add("Cust_ID1");
			displayFlds.add("Color");
			displayFlds.add("FAKE");
			displayFlds.add("Total");
			displayFlds.add("*");
			displayFlds.add("FAKE1");

			// 1 is AGGREGATE_FUNCTION_SUM.
			int m_dataFldAggType = 1;

			ReportGrid grd = new ReportGrid();

			grd.setEmptyCellValue("EMPTY");
			grd.setTotalBy(ReportGrid.TOTAL_ROW_COLUMN);
			grd.setDisplayFields(displayFlds);
			grd.setRowSortOrder(ReportGrid.SORT_ASC);
			Vector fullGrid = grd.pivotData(rows, rowFlds, colFlds, dataFlds,
											aggFlds, m_dataFldAggType, 0, -1);
			writeToXMLFile(baseFldr + "gridFull.xml", fullGrid.iterator());
		}
		catch (Throwable th) {
			th.printStackTrace();
		}
	}

}
