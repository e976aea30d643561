/*
 * ReportObject holds one report row as parallel field-name and value vectors inherited from
 * DBObject, filtered by a display-field list in which "*" admits any field. The constructors
 * create one slot per named display field, so column order is fixed before any data arrives. put
 * matches names case-insensitively and either overwrites a slot or appends a new column when the
 * wildcard allows it. The write methods emit names, data types and values as quoted, delimited
 * lines. onLoad converts date values using the normalization settings, so those must be set before
 * loading.
 */
package com.ca.usm.reporting;

import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.util.Util;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;

import wv.Date;

public class ReportObject extends DBObject
{
	public final static String					CLASS_NAME					= "COLLECTION";
	public final static String					FIELD_INDEX					= "_index";
	/**
	 * Returned by getDataType for a null value, so null cells get an empty type name.
	 */
	public static final String					str							= "";
	/**
	 * After construction this is never null: a null argument is replaced by a list holding only
	 * "*".
	 */
	private Vector								m_displayFields				= null;
	private static final String					m_quote						= "\"";
	/**
	 * A negative value leaves dates untouched in onLoad, 1 sets their time zone, and any other
	 * non-negative value turns them into "MM/dd/yyyy HH:mm:ss" strings.
	 */
	private int									m_normalizeTimeStamp		= -1;
	/**
	 * When null at load time, onLoad uses the default zone and stores it here.
	 */
	private TimeZone							m_normTz					= null;

	/**
	 * Every name ever passed to put, in first-seen order, including names that the display filter
	 * then dropped.
	 */
	private Vector								m_dbFields = new Vector();

	public ReportObject()
	{
		this(CLASS_NAME, null, null);
	}

	public ReportObject(String className)
	{
		this(className, null, null);
	}

	public ReportObject(Vector displayFields)
	{
		this(CLASS_NAME, displayFields, null);
	}

	public ReportObject(Vector displayFields, String defaultValue)
	{
		this(CLASS_NAME, displayFields, defaultValue);
	}

	public ReportObject(String className, Vector displayFields)
	{
		this(className, displayFields, null);
	}

	public ReportObject(String className, Vector displayFields, String defaultValue)
	{
		super(className);
		if (className == null)
		m_name = CLASS_NAME;
		if (displayFields == null)
		{
			displayFields = new Vector();
			displayFields.add("*");
		}
		m_displayFields = displayFields;

		m_dbFields = new Vector();
		if (m_displayFields != null)
		{
			Enumeration e = m_displayFields.elements();
			Object name;

			// i counts only non-wildcard names so each index matches its value slot; for
			// ["A","*","B"], A gets 0 and B gets 1, because the i-- cancels the i++ for "*".
			for (int i = 0; e.hasMoreElements();)
			{
				name = e.nextElement();
				if (name.toString().equals("*") == false)
				{
					m_index.put(name, Integer.valueOf(i));
					m_fields.addElement(name.toString());
					// Each displayed column starts with defaultValue (null if none was given), so
					// writeValues emits every column even if it is never put.
					m_values.addElement(defaultValue);
				}
				else
					i--;
				i++;
			}
		}
	}

	public void putAttribute(String fieldName, String attributeName, String attributeValue)
	{
		super.putAttribute(fieldName, attributeName, attributeValue);
	}

	public String getAttributeValue(String fieldName, String attributeName)
	{
		return (String) super.getAttribute(fieldName, attributeName);
	}

	/* -----------------------------------------------------------------------
	 *	Adds the field through this object's put() method
	 * -----------------------------------------------------------------------
     */
	public void add(String name, Object value)
	{
		put(name, value);
	}

	public Object put(String name, Object value)
	{
		return put((Object)name, value);
	}
	
	/**
	 * The elements must be Strings, because the iterator casts each one.
	 */
	private boolean containsIgnoreCase(Vector l, String s){
		   Iterator<String> it = l.iterator();
		   while(it.hasNext()){
		    if(it.next().equalsIgnoreCase(s))
		      return true;
		   }
		   return false;
		}
	
	/**
	 * Scans the keys linearly so that "Name" and "NAME" resolve to the same slot index.
	 */
	private Integer getValueFromMap(HashMap mapColl, String s)
	{
		for(Object key : mapColl.keySet())
		{
			if(key.toString().equalsIgnoreCase(s)){
				return (Integer) mapColl.get(key);
			}
		}
		return null;
	}

	public Object put(Object name, Object value)
	{
		// The name is recorded before filtering, so getDBFields also lists fields that were
		// rejected.
		if (m_dbFields.contains(name) == false)
			m_dbFields.add(name);
		if (m_displayFields != null)
		{
			// A name missing from the display list, ignoring case, is stored only when the list
			// has "*"; otherwise put returns null and nothing changes.
			if (containsIgnoreCase(m_displayFields, name.toString()) == false)
			{
				if (m_displayFields.contains("*") == false)
				{
					return null;
				}
			}
		}

		// With display ["Name"], put("NAME", v) finds index 0 and overwrites that slot; an unknown
		// name under "*" is appended instead.
		Integer k = getValueFromMap(m_index, name.toString());
		if (k == null)
		{
			// The new index equals the current value count, which keeps m_index, m_fields and
			// m_values aligned.
			m_index.put(name, Integer.valueOf(m_values.size()));
			m_fields.addElement(name.toString());
			m_values.addElement(value);
		}
		else
		{
			int n = k.intValue();
			m_values.setElementAt(value, n);
		}

		return value;
	}

	public Vector getDBFields()
	{
		// Returns the live vector, not a copy.
		return m_dbFields;
	}

	public void setNormalizeTimeStamp(int norm)
	{
		m_normalizeTimeStamp = norm;
	}
	public void setNormalizeTimeZone(TimeZone tz)
	{
		m_normTz = tz;
	}

	protected static String getDataType(Object val)
	{
		if (val == null)
			return str;
		String dt = ((val.getClass().getName()));
		// Keeps the lower-cased simple class name, e.g. java.lang.Integer gives "integer"; CADate
		// is reported as "date".
		dt = dt.substring(dt.lastIndexOf(".") + 1).toLowerCase();
		if (dt.equals("cadate"))
			dt = "date";
		return dt;
	}

	private static String getVectorAsString(Vector v, String delimiter, TimeZone tz)
	{
		StringBuffer s = new StringBuffer();
		Iterator i = v.iterator();
		boolean b;
		String val;

		if (delimiter == null)
			delimiter = ",";

		for (b = true; i.hasNext();)
		{
			Object o = i.next();
			// A null cell is written as an empty quoted string.
			if (o == null)
				o = "";
			if (o instanceof CADate)
			{
				// The zone is set on the date object held in the vector before it is formatted.
				if (tz != null)
					((CADate) o).setTimeZone(tz);
				o = ((CADate) o).toString("yyyy/MM/dd HH:mm:ss");
			}
			// Embedded quotes are doubled, so a"b is written as "a""b".
			val = o.toString().replace(m_quote, m_quote + m_quote);
			// b marks the first cell, so the delimiter appears only between cells.
			if (b)
			{
				s.append(m_quote).append(val).append(m_quote);
				b = false;
			}
			else
				s.append(delimiter).append(m_quote).append(val).append(m_quote);
		}

		return s.toString();
	}

	public void writeFields(OutputStreamWriter os, String delimiter) throws IOException
	{
		os.write(getVectorAsString(m_fields, delimiter, null));
		os.write(ReportDB.getNewLineChar());
	}

	public void writeFieldDataTypes(OutputStreamWriter os, String delimiter) throws IOException
	{
		Vector dataTypes = getDataTypes();
		// Prefixes the first type so the line can be told apart from a value line; with no values,
		// elementAt(0) throws ArrayIndexOutOfBoundsException.
		dataTypes.setElementAt("_datatypes:" + dataTypes.elementAt(0), 0);
		os.write(getVectorAsString(dataTypes, delimiter, null));
		os.write(ReportDB.getNewLineChar());
	}

	public void writeValues(OutputStreamWriter os, String delimiter) throws IOException
	{
		writeValues(os, delimiter, null);
	}

	public void writeValues(OutputStreamWriter os, String delimiter, TimeZone tz) throws IOException
	{
		os.write(getVectorAsString(m_values, delimiter, tz));
		os.write(ReportDB.getNewLineChar());

	}

	/* -----------------------------------------------------------------------
	 *	Creates a string representation of this object in key-value pairs.
	 * -----------------------------------------------------------------------
	 */
	public String toString()
	{
		return toString(false);
	}

	public String toString(boolean returnDatatype)
	{
		String s = "{", n;
		Object v;

		for (int i = 0; i < m_fields.size(); i++)
		{
			n = m_fields.elementAt(i);
			v = m_values.elementAt(i);
			s += n + "=";
			if (v != null)
			{
				// Byte arrays are rendered through Util.getUuiDString rather than by their default
				// toString.
				if (v instanceof byte[])
					v = Util.getUuiDString((byte[]) v);
				s += v.toString();
				if (returnDatatype)
					s += "[" + getDataType(v) + "] ";
			}
			if (i < m_fields.size() - 1)
				s += ",";
		}
		s += "}";

		return s;
	}

	/* -----------------------------------------------------------------------
	 *	Clones the all attribute HashMaps of the other object
	 * -----------------------------------------------------------------------
	 */
	private void cloneAttributes(ReportObject srcObj)
	{
		// HashMap.clone is shallow, so the keys and values of the object-level attribute map are
		// shared with the source.
		m_attrib = srcObj.m_attrib == null ? null : (HashMap) srcObj.m_attrib
			.clone();
		m_fattrib = null;
		if (srcObj.m_fattrib != null)
		{
			m_fattrib = new HashMap();
			Iterator ki = srcObj.m_fattrib.keySet().iterator();
			Iterator vi = srcObj.m_fattrib.values().iterator();
			while (ki.hasNext())
			{
				// Each per-field attribute map is cloned on its own, so adding a field attribute
				// here does not change the source object.
				m_fattrib.put(ki.next(), ((HashMap) vi.next()).clone());
			}
		}
	}

	/* -----------------------------------------------------------------------
	 *	Copies the fields of another ReportObject to this ReportObject
	 * -----------------------------------------------------------------------
	 */
	public void copyFrom(ReportObject obj)
	{
		Iterator fi = obj.fields();
		Iterator vi = obj.values();
		while (fi.hasNext())
		{
			// Values go through put, so this object's display filter decides which fields are
			// copied; the attributes are then replaced wholesale.
			put(fi.next(), vi.next());
		}
		// clone the attributes as well
		cloneAttributes(obj);
	}

	/* -----------------------------------------------------------------------
	 *	Copies the fields of another ReportObject to this ReportObject
	 * -----------------------------------------------------------------------
	 */
	public void copyFrom(ReportObject obj, Object emptyCellValue)
	{
		Iterator fi = obj.fields();
		Iterator vi = obj.values();
		while (fi.hasNext())
		{
			Object val = vi.next();
			if (val == null){
				val = emptyCellValue;
			}
			
			// Empty strings are treated like null: with emptyCellValue "N/A", both null and ""
			// become "N/A", and with a null emptyCellValue, "" becomes null.
			if (val != null && val.toString().length()==0){
				val = emptyCellValue;
			}
			put(fi.next(), val);
		}
		// clone the attributes as well
		cloneAttributes(obj);
	}

	/* -----------------------------------------------------------------------
	 *	Copies the fields of supplied DBObject to newly
	 *	create reportobject
	 * -----------------------------------------------------------------------
	 */
	public static ReportObject copyFrom(DBObject obj, Vector displayFields)
	{
		// The new object applies displayFields, so only the allowed source fields are copied.
		ReportObject rObj = new ReportObject(CLASS_NAME, displayFields);
		Iterator fi = obj.fields();
		Iterator vi = obj.values();
		while (fi.hasNext())
		{
			rObj.put(fi.next(), vi.next());
		}
		return rObj;
	}

	public Vector getDataTypes()
	{
		Vector dataTypes = new Vector();
		Iterator vals = values();
		String dt;

		while (vals.hasNext())
		{
			dt = getDataType(vals.next());
			dataTypes.add(dt);
		}
		return dataTypes;
	}

	public void clear()
	{
		clear(false);
	}

	public void clear(boolean force)
	{
		// Without force, clear does nothing.
		if (force)
		{
			m_index.clear();
			m_fields.clear();
			m_values.clear();
			m_oldVals.clear();
		}
	}

	protected IDataObject onLoad(DBObject dbObj) throws Exception
	{
		// dbObj must be a ReportObject, or the cast throws ClassCastException.
		ReportObject obj = (ReportObject) dbObj;
		Iterator ki = obj.fields();
		Iterator vi = obj.values();

		while (ki.hasNext())
		{
			String name = (String) ki.next();
			Object value = vi.next();

			if (value instanceof CADate || value instanceof Date)
			{
				// A wv.Date is converted to a CADate first, so both kinds follow the same
				// normalization path.
				if (value instanceof Date)
					value = CADate.convert((Date) value);

				if (m_normalizeTimeStamp >= 0)
				{
					if (m_normalizeTimeStamp == 1)
					{
						if (m_normTz == null)
							m_normTz = TimeZone.getDefault();
						((CADate) value).setTimeZone(m_normTz);
					}
					else
					{
						value = ((CADate)value).toString("MM/dd/yyyy HH:mm:ss");
					}
				}
				// The name already exists, so put overwrites its slot instead of appending a
				// column.
				obj.put(name, value);
			}
		}
		return obj;
	}

	public ReportObject rearrangeObject(Iterator newDisplayFields)
	{
		Vector flds = new Vector();
		while (newDisplayFields.hasNext())
			flds.add(newDisplayFields.next());
		return rearrangeObject(flds);
	}
	
	protected ReportObject rearrangeObject(Vector newDisplayFields){
		
		// New fields that are not already listed are inserted right after "*" in the given order,
		// and then "*" is removed; ["A","*","Z"] with ["B","C","A"] becomes ["A","B","C","Z"].
		// Matching here is case-sensitive, unlike put.
		Vector reArrangedFlds = (Vector)m_displayFields.clone();
		int wCharPos = m_displayFields.indexOf("*");
		if( wCharPos != -1){
			Iterator flds = newDisplayFields.iterator();
			while(flds.hasNext()){
				Object fld = flds.next();
				int fldPos = m_displayFields.indexOf(fld);
				if(fldPos == -1){
					wCharPos++;
					reArrangedFlds.add(wCharPos, fld);
				}	
			}
			reArrangedFlds.remove("*");
		}
		
		// The rebuilt object has no wildcard when the old list had one, so copyFrom keeps only the
		// listed fields, in the new order.
		ReportObject newObj = new ReportObject(reArrangedFlds);
		newObj.copyFrom(this);
		return newObj;
	}
	
	/**
	 * Retrieve value of specified field as a double.
	 *
	 * @param  fieldName The name of the field to retrieve.
	 * @param  decimalSep the decimal separator char to use for parsing numbers
	 * @param  negFmt The format for negative numbers,
	 * 	<ul>
	 * 		<li>1 or 3 = bracket format: (xxxx.yy)
	 * 		<li>any other value = minus format: -xxxx.yy
	 *  </ul>
	 *
	 * @return the value of the field.  If the value cannot be converted to
	 * 	a double or the field is not in the collection, then zero is returned.
	 */
	public double getDouble(String fieldName, char decimalSep, int negFmt)
	{
		return getDouble(get(fieldName), decimalSep, negFmt);
	}

	/**
	 * Convert specified value to a double.
	 *
	 * @param  val The value to convert.  If the value is a number then
	 *    it is simply converted to a double.  Otherwise, it is formatted
	 *    using the given decimal separator and negative format:
	 * 	<ul>
	 * 		<li>1 or 3 = bracket format: (xxxx.yy)
	 * 		<li>any other value = minus format: -xxxx.yy
	 *  </ul>
	 *
	 * @param    decimalSep the decimal separator char to use for parsing numbers
	 * @param    negFmt the format for negative numbers
	 *
	 * @return the value of the field.  If the value cannot be converted to
	 *      a double, then zero is returned.
	 */
	public static double getDouble(Object val, char decimalSep, int negFmt)
	{
		if (val == null)
			return 0;
		if (val instanceof Number)
			return ( (Number) val).doubleValue();
		// Uses the default locale's symbols, with only the decimal separator replaced.
		DecimalFormat df = new DecimalFormat();
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		ParsePosition pos = new ParsePosition(0);
		dfs.setDecimalSeparator(decimalSep);
		df.setDecimalFormatSymbols(dfs);
		switch (negFmt)
		{
			case 1:
			case 3:
				// In bracket format, "(5)" parses as -5.
				df.setNegativePrefix("(");
				df.setNegativeSuffix(")");
				break;
			default:
				df.setNegativePrefix("-");
				break;
		}
		int i = 0;
		String valS = val.toString();
		int len = valS.length();
		Number n = null;
		// Tries each start index until one parses, which skips leading text: "USD 12.5" with '.'
		// fails at indices 0 to 3 and yields 12.5 at index 4; text with no number returns 0.
		while (n == null && i < len) {
			pos.setIndex(i);
			n = df.parse(valS, pos);
			i++;
		}
		if (n == null)
			return 0;
		return n.doubleValue();
	}
	
	
	public Vector getDisplayFields(){
		
		// Returns a clone, so callers cannot change this object's filter list, though the elements
		// are shared.
		return (Vector)m_displayFields.clone();
	}
} //end class ReportObject
