package com.ca.usm.datasource;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import wv.Date;

/** A database table row or class specification.
 * <p>
 * A DBObject implements IDataObject. Typically, a DBObject represents a row in a data source or class
 * in a data source. The DBObject API provides a generic representation of changing data, starting new data addition, and
 * loading existing.
 */

public class DBObject implements IDataObject, Cloneable, Serializable {
  /** No time zone conversion. */
  public static final int    TZ_NONE     = 0x00;

  /** User time zone conversion. */
  public static final int    TZ_USER     = 0x01;

  /** Account time zone conversion. */
  public static final int    TZ_ACCOUNT  = 0x02;

  /** Tenant time zone conversion. */
  public static final int    TZ_TENANT   = 0x03;

  /**
   * Returned by getDataPath and used as the default for getString.
   */
  private static final String m_strEmpty = "";

  /**
   * One zero-length array is shared by every instance as the initial key list; it has no elements
   * that could be changed.
   */
  private static final String[] m_keyEmpty = {};

  /** Table or class name as DBO_PACKAGE.PATH.TABLE. */
  protected String           m_name      = null;

  /** Mapping of completed field to value entries. */
  protected HashMap          m_index     = new HashMap();

  /** Vector of completed field names.  See m_index. */
  protected Vector<String>   m_fields    = new Vector<String>();

  /** Vector of completed field values.  See m_index. */
  protected Vector           m_values    = new Vector();

  /** Vector of completed field old values.  See m_index. */
  protected Vector           m_oldVals   = null;

  /** <b>true</b> if this row is still pending database insert. */
  protected boolean          m_newFlag   = true;

  /** <b>true</b> if one or more fields have been modified since creation or last update. */
  protected boolean          m_modFlag   = false;

  /**
   * The primary keys field names which uniquely identify a row.
   */
  protected String[]         m_primkeys  = m_keyEmpty;

  /** The dynamic property map. */
  protected HashMap          m_attrib    = null;

  /** The field specific dynamic property maps. */
  protected HashMap          m_fattrib   = null;

  /**
   * The time zone conversion being performed for this row.
   * TZ_NONE, TZ_USER, TZ_ACCOUNT or TZ_TENANT to determine under what rules this row should be converted.
   */
  protected int              m_tzConversion = TZ_USER;

  /**
   * Construct a DBObject for the supplied class name.
   * Field types and maximum lengths are not known or enforced.
   */
  public DBObject (final String name) {
    // Stored as given; null is accepted.
    m_name = name;
  }

  public String getDataClass () {
    return m_name;
  }

  /** The implementation does not keep a parent reference. */
  public String getDataPath () {
    return m_strEmpty;
  }

  /**
   * Joins the key values with ", ", reading each through getString, so a missing value becomes "".
   * A separator is added before every key after the first. With keys {id, region}, id=7 and
   * region unset gives "7, "; id unset and region "eu" gives ", eu". With no keys the result is "".
   */
  public String getDataID () {
    final String[] keys = getPrimaryKeys();
    final StringBuffer id = new StringBuffer();
    for (int n = 0; n < keys.length; n++) {
      if (n > 0)
        id.append(", ");
      id.append(getString(keys[n]));
    }
    return id.toString();
  }

  /**
   * Returns the stored array itself, not a copy.
   */
  public String[] getPrimaryKeys () {
    return m_primkeys;
  }

  /** Mark the field as being part of the primary key. */
  public void setPrimaryKeys (final String[] keys) {
    // Stores the reference as given. getDataID, clone and equals all read the array's length, so
    // it must not be null.
    m_primkeys = keys;
  }

  /** {@inheritDoc} */
  public Map getAttributes () {
    return m_attrib;
  }

  /** {@inheritDoc} */
  public Map getAttributes (final String field) {
    return m_fattrib == null ? null : (Map) m_fattrib.get(field);
  }

  /** {@inheritDoc} */
  public Object getAttribute (final String name) {
    return m_attrib == null ? null : m_attrib.get(name);
  }

  /** {@inheritDoc} */
  @SuppressWarnings("unchecked")
  public Object getAttribute (final String field, final String name) {
    Map attrib;
    // The assignment inside the condition lets a single lookup serve both the null test and the
    // result.
    return (m_fattrib == null || (attrib = (Map) m_fattrib.get(field)) == null) ? null : attrib.get(name);
  }

  /** {@inheritDoc} */
  public void putAttribute (final String name, final Object value) {
    // Attribute maps are created lazily, so getAttributes returns null until the first put.
    if (m_attrib == null)
      m_attrib = new HashMap();
    m_attrib.put(name, value);
  }

  /** {@inheritDoc} */
  @SuppressWarnings("unchecked")
  public void putAttribute (final String field, final String name, final Object value) {
    if (m_fattrib == null)
      m_fattrib = new HashMap();
    Map attrib = (Map) m_fattrib.get(field);
    if (attrib == null)
      m_fattrib.put(field, attrib = new HashMap());
    attrib.put(name, value);
  }

  /** Creates a copy with its own index, field, value and attribute collections,
   * each duplicated using <code>clone()</code>.
   * The field attributes are not propagated.
   * <P>
   * Note: clone() does not preserve the old values, and the column of the last primary key is removed from the clone.
   */
  @SuppressWarnings("unchecked")
  public Object clone () {
    try {
      // super.clone copies fields shallowly, so the primary key array is shared with the original.
      // The collections below are duplicated, but the values they hold stay shared.
      DBObject dbo = (DBObject) super.clone();
      // The index must be a separate copy because the remove call below rebuilds the clone's
      // index.
      dbo.m_index = (HashMap) m_index.clone();
      dbo.m_fields = (Vector) m_fields.clone();
      dbo.m_values = (Vector) m_values.clone();
      dbo.m_attrib = (m_attrib == null) ? null : (HashMap) m_attrib.clone();
      dbo.m_fattrib = null;
      dbo.m_oldVals = null;
      dbo.m_modFlag = false;
      // The copy starts as a new, unmodified row with no old-value snapshot.
      dbo.m_newFlag = true;

      final String[] keys = dbo.getPrimaryKeys();
      final int n = keys.length;
      // With keys {tenant, id}, the clone keeps tenant but loses the id column.
      if (n > 0)
        dbo.remove(keys[n - 1]);
      return dbo;
    } catch (final CloneNotSupportedException e) {
    }
    // Reached only if super.clone refuses. This class implements Cloneable, so that cannot happen.
    return null;
  }

  /**
   * Display the object in a human readable format as {field=value, ...}.
   * The field value sequence is preserved.
   */
  @Override
  public String toString () {
    final StringBuffer buf = new StringBuffer("{");
    Object value;
    // Walks names and values in step, which relies on both vectors having the same length.
    for (final Iterator fi = fields(), vi = values(); fi.hasNext();) {
      if (buf.length() > 1)
        buf.append(", ");
      if ((value = vi.next()) == null)
        value = "null";
      buf.append(fi.next()).append("=").append(value);
    }
    buf.append("}");
    return buf.toString();
  }

  /** Return true if the row is not yet part of the persistent data store. */
  public boolean isNew () {
    return m_newFlag;
  }

  /** Return true if any fields in the row have changed. */
  public boolean isModified () {
    return m_modFlag;
  }

  /** Always returns false. */
  public boolean isDeleted () {
    return false;
  }

  /** Flush all the elements of the row forcing the addition of new data. */
  public void clear () {
    // Only the row data and its state are reset. The name, primary keys, attributes and time zone
    // mode are kept.
    m_index.clear();
    m_fields.clear();
    m_values.clear();
    m_newFlag = true;
    m_modFlag = false;
    m_oldVals = null;
  }

  /**
   * Mark the row instance as being persistent with a copy of the current values
   * as the original values.
   */
  @SuppressWarnings("unchecked")
  public void setPersistent () {
    // The snapshot is a shallow copy whose positions match m_values. Old values therefore stay
    // indexed by the same column position.
    m_oldVals = (Vector) m_values.clone();
    m_newFlag = false;
    m_modFlag = false;
  }

  /** Replace the row with a copy of the supplied data object. */
  protected void cloneFrom (final IDataObject obj) {
    // clear always leaves m_oldVals null, so the check below creates a fresh vector whenever the
    // source has old values.
    clear();
    final Iterator fi = obj.fields();
    final Iterator vi = obj.values();
    final Iterator oi = obj.oldValues();

    // The vector must exist before the first add, because add then appends a null placeholder that
    // setElementAt fills at the same position.
    if (oi != null && m_oldVals == null)
      m_oldVals = new Vector();

    int n = 0;
    while (fi.hasNext()) {
      // Assumes the source's field, value and old-value iterators all have the same length.
      add((String) fi.next(), vi.next());
      if (oi != null)
        m_oldVals.setElementAt(oi.next(), n++);
    }

    // Copied last, because every add above has set m_modFlag to true.
    m_newFlag = obj.isNew();
    m_modFlag = obj.isModified();
  }

  /** Callback from data manager indicating object has just been fetched from the database. */
  protected IDataObject onLoad () throws Exception {
    return this;
  }

  /**
   * Callback from the data manager to allow DMO to modify field values before storing in the database. An
   * implementation is expected to know and use the correct field name.
   */
  protected IDataObject prePersist () throws Exception {
    return this;
  }

  /** Retrieve a value by row number only. Cast to your desired domain class. */
  public Object get (final int k) {
    // Positional access. An index outside 0 to size-1 throws ArrayIndexOutOfBoundsException.
    return m_values.elementAt(k);
  }

  /**
   * Retrieve a value by field name only. Cast to your desired domain class.
   *
   * @param name
   *          the field name
   */
  public Object get (final String name) {
    final Integer k = (Integer) m_index.get(name);
    // An unknown field and a field stored as null both return null.
    return (k == null) ? null : m_values.elementAt(k);
  }
  
  /**
   * Retrieve an enum value like get but returns -1 if not set.
   *
   * @param name
   *          the field name
   * @return -1 if not set
   */
  public Object getEnum (final String name) {
    Object val = get(name);
    if (val == null)
      return Integer.valueOf(-1);
    return val;
  }
  
  /**
   * Retrieve a value like get but returns 0 if not set.
   *
   * @param name
   *          the field name
   * @return 0 if not set
   */
  public Object getNumeric (final String name) {
    Object val = get(name);
    if (val == null)
      return Integer.valueOf(0);
    return val;
  }

  /** Retrieve the old value by row number only. */
  public Object getOld (final int k) {
    // Requires a prior setPersistent or cloneFrom with old values. Otherwise m_oldVals is null and
    // this throws NullPointerException.
    return m_oldVals.elementAt(k);
  }

  /**
   * Retrieve the old value by field name only. Cast to your desired domain class.
   *
   * @param name
   *          the field name
   */
  public Object getOld (final String name) {
    if (m_oldVals == null)
      return null;
    final Integer k = (Integer) m_index.get(name);
    // A field added after setPersistent has a null placeholder here.
    return (k == null) ? null : m_oldVals.elementAt(k);
  }

  /** A convenience method for retrieving a field with the default value "". */
  public String getString (final String name) {
    return getString(name, m_strEmpty);
  }

  /** Retrieve a field as a String. */
  public String getString (final String name, final String nullValue) {
    final Object val = get(name);
    return (val == null) ? nullValue : val.toString();
  }
  
  /** A convenience method for retrieving a boolean field defaulting to true. Underlying DB is assumed to store booleans as int 0 or 1.*/
  public boolean getBoolean (final String name) {
    return getBoolean(name, true);
  }
  
  /** Retrieve a field as a boolean. Underlying DB is assumed to store booleans as int 0 or 1.*/
  public boolean getBoolean (final String name, final boolean nullValue) {
    final Object val = get(name);
    int valint = 0;
    
    if (val == null)
      return nullValue;
    // Numbers are truncated by intValue, so 1.9 reads as true and 2 or -1 read as false.
    if (val instanceof Number)
      valint = ((Number) val).intValue();
    else
      valint = Integer.parseInt(val.toString());
    if (valint == 1)
      return true;
    return false;
  }

  /** A convenience method for retrieving a integer field defaulting to 0. */
  public int getInteger (final String name) {
    return getInteger(name, 0);
  }

  /** Retrieve a field as a integer defaulting to this number on null. */
  public int getInteger (final String name, final int nullValue) {
    final Object val = get(name);

    if (val == null)
      return nullValue;
    if (val instanceof Number)
      return ((Number) val).intValue();
    // Strings are parsed as whole integers, so "3.0" throws NumberFormatException.
    return Integer.parseInt(val.toString());
  }
  /** A convenience method for retrieving a long field defaulting to 0. */
  public long getLong (final String name) {
    return getLong(name, 0L);
  }

  /** Retrieve a field as a long defaulting to this number on null. */
  public long getLong (final String name, final long nullValue) {
    final Object val = get(name);

    if (val == null)
      return nullValue;
    // Only Long takes the direct path. Integer 5 goes through "5" and parses, but Double 2.5
    // becomes "2.5" and throws NumberFormatException.
    if (val instanceof Long)
      return ((Long) val).longValue();
    return Long.parseLong(val.toString());
  }

  /** A convenience method for retrieving a floating point field defaulting to 0. */
  public double getDouble (final String name) {
    return getDouble(name, 0.0);
  }

  /** Retrieve a field as a double defaulting to this number on null. */
  public double getDouble (final String name, final double nullValue) {
    final Object val = get(name);

    if (val == null)
      return nullValue;
    // Only Double takes the direct path. Integer 3 is parsed from "3" to give 3.0.
    if (val instanceof Double)
      return ((Number) val).doubleValue();
    return Double.parseDouble(val.toString());
  }

  /** A convenience method for retrieving a field as a CADate. Returns null if the field is not set or is not a date.
   */
  public CADate getDate (final String name) {
    final Object val = get(name);
    if (val == null)
      return null;
    if (val instanceof CADate)
      return (CADate) val;
    if (val instanceof Date)
      return CADate.convert((Date) val);
    // Values of any other type, including date strings, yield null rather than an error.
    return null;
  }

  /** Add an field name and value. */
  @SuppressWarnings("unchecked")
  public void add (final String name, final Object value) {
    // No check for an existing name. A second add appends another column, and the index then
    // points at the newest position.
    m_index.put(name, Integer.valueOf(m_values.size()));
    m_fields.addElement(name);
    m_values.addElement(value);
    // A null placeholder keeps the old-value vector aligned with the values.
    if (m_oldVals != null)
      m_oldVals.addElement(null);
    m_modFlag = true;
  }

  /** Add a column to the row and return its value if already added. */
  @SuppressWarnings("unchecked")
  public Object put (final String name, final int value) {
    return put(name, Integer.valueOf(value));
  }

  /** Add a column to the row and return its value if already added. */
  @SuppressWarnings("unchecked")
  public Object put (final String name, final double value) {
    return put(name, new Double(value));
  }
  @SuppressWarnings("unchecked")
  public Object put (final String name, final boolean value) {
    int valint = 0;
    if (value)
        valint = 1;
    else
        valint = 0;
    // Booleans are stored as Integer 1 or 0, the form getBoolean reads back.
    return put(name, Integer.valueOf(valint));
  }

  /** Add a column to the row and return its value if already added. Replacement of an existing value
   * does not change the column position within the row.
   */
  @SuppressWarnings("unchecked")
  public Object put (final String name, final Object value) {
    // Returns null when the column is new. Otherwise it returns the previous value, even when
    // nothing changed.
    Object oldVal = null;
    final Integer k = (Integer) m_index.get(name);
    if (k == null) {
      add(name, value);
    } else {
      final int n = k.intValue();
      // The same reference, or an equal value, leaves both the row and m_modFlag untouched.
      // Integer 1 and Long 1 are not equal, so that pair is replaced.
      if ((oldVal = m_values.elementAt(n)) == value)
        return oldVal;
      if (oldVal != null && oldVal.equals(value))
        return oldVal;
      // The old-value snapshot is not touched, so getOld still reports the value held at
      // setPersistent.
      m_values.setElementAt(value, n);
    }
    m_modFlag = true;
    return oldVal;
  }

  /** Remove a column from the row and return its value. */
  public Object remove (final String name) {
    Object oldVal = null;
    final Integer k = (Integer) m_index.get(name);
    if (k != null) {
      // The column is removed at the same position from all three vectors.
      int n = k.intValue();
      oldVal = m_values.elementAt(n);
      m_fields.removeElementAt(n);
      m_values.removeElementAt(n);
      if (m_oldVals != null)
        m_oldVals.removeElementAt(n);

      // rehash index
      m_index.clear();
      n = 0;
      for (final Iterator i = fields(); i.hasNext();) {
        m_index.put(i.next(), Integer.valueOf(n++));
      }
    }
    return oldVal;
  }

  /** Return an iterator for the column names. */
  public Iterator<String> fields () {
    // Live Vector iterator. Adding or removing a column while iterating throws
    // ConcurrentModificationException.
    return m_fields.iterator();
  }

  /** Return an iterator for the row column values. */
  public Iterator values () {
    return m_values.iterator();
  }

  /** Return a vector of the column names. Caution: the meta data is returned, not a copy. */
  public Vector<String> fieldsAsVector () {
    return m_fields;
  }

  /** Return a vector of the column values. Caution: the internal data is returned, not a copy. */
  public Vector valuesAsVector () {
    return m_values;
  }

  /**
   * Iterator of the row column values prior to replacement by a <code>put(...)</code>.
   * Old values are only available once the row has been marked persistent;
   * otherwise null is returned.
   * A null old value just means either no old value for a column or the old value was actually null.
   */
  public Iterator oldValues () {
    return (m_oldVals == null) ? null : m_oldVals.iterator();
  }
  
  /**
   * Test for significant value equality.
   * Note that this test only compares the primary key names and values of the other object with those of this object.
   */
  @Override
  public boolean equals(final Object dbo) {
    
    if(this == dbo) // presumed to be same object
      return true; 
    
    if (!(dbo instanceof DBObject)) {
      return false;
    }
    
    // Only primary key names, in order, and their values are compared. Rows that differ in any
    // other field are still equal.
    String[] oPrimaryKeys = ((DBObject)dbo).getPrimaryKeys();
    String[] myPrimaryKeys = getPrimaryKeys();
    
    if(oPrimaryKeys.length != myPrimaryKeys.length) {
      return false;
    }
    
    for (int i = 0; i < myPrimaryKeys.length; i++) {
      // A null entry in this row's key array throws NullPointerException.
      if(!myPrimaryKeys[i].equals(oPrimaryKeys[i])) {
        return false;
      }
      if(get(myPrimaryKeys[i]) == null) {
        if(((DBObject)dbo).get(oPrimaryKeys[i]) != null) {
          return false; // if mine is null, only return not equal if other is not null
        }
      } else if(!get(myPrimaryKeys[i]).equals(((DBObject)dbo).get(oPrimaryKeys[i]))) {
        return false;
      }
    }
    
    return true;
  }
 
  public Map<String,Object> toMap() {
      Map<String,Object> map = new HashMap<String, Object>();
      Set<Map.Entry<?,?>> entrySet = m_index.entrySet();
      for(Map.Entry<?, ?> entry: entrySet) {
          // Built from the index, so each name appears once. Null values are kept, and column
          // order is not preserved.
          map.put(String.valueOf(entry.getKey()), m_values.elementAt((Integer)entry.getValue()));
      }
      
      return map;
  }
  
  public void fromMap(Map<String, Object> map) {
      for(Map.Entry<String, Object> entry: map.entrySet()) {
          // Goes through put, so equal values do not mark the row modified. New names are appended
          // in the map's iteration order.
          this.put(entry.getKey(), entry.getValue());
      }
  }
  
  @Override
  public int hashCode() {
    // Uses key names only, not their values. Equal rows therefore share a hash, and all rows of
    // one table collide.
    return Arrays.hashCode(getPrimaryKeys());
  }

  /** {@inheritDoc} */
  public void setTimeZoneConversion (final int bits) {
    // Stored without a range check against the TZ_ constants.
    m_tzConversion = bits;
  }

  /** {@inheritDoc} */
  public int getTimeZoneConversion () {
    return m_tzConversion;
  }

  /** Callback from data manager indicating object has just been stored in the database. */
  protected IDataObject postPersist () throws Exception {
    return this;
  }
}
