package com.ca.usm.datasource;

import java.util.Iterator;
import java.util.Map;

/**
 * 
 * 
 */

public interface IDataObject {

    /**
     * Lets an enum type convert to and from the value stored in the database.
     */
    public interface Enum {
        java.lang.Enum<?> lookup(Object pDbValue);
        
        Object getDbValue();
    }
    
    /**
     * IDataSource.save reads these flags: new objects are inserted and modified ones updated.
     */
    public boolean isNew();

    public boolean isModified();

    public boolean isDeleted();

    public String getDataClass();

    public String getDataID();

    public String getDataPath();

    public String[] getPrimaryKeys();
    
    // attributes are transient objects associated with the
    // actual object, but are never persisted. There are two methods
    // to retrieve attributes. One without a group will return an
    // attribute named by the id. The second form will retrieve an attribute
    // within a named group. In the second form, the group name can be null
    // to represent the top level of the context tree (if necessary).
    public Map getAttributes();

    public Map getAttributes(String group);

    public Object getAttribute(String id);

    public Object getAttribute(String group, String id);

    public void putAttribute(String id, Object data);

    public void putAttribute(String group, String id, Object data);

    public Iterator<String> fields();
    public Iterator values();
    public Iterator oldValues();

    public void clear();

    public Object get(int index);
    public Object get(String field);
    public Object getOld(int index);
    public Object getOld(String field);
    public Object put(String field,Object value);
    public Object remove(String field);

    public String getString(String field,String defaultValue);
    public boolean getBoolean(String field,boolean defaultValue);
    public int getInteger(String field,int defaultValue);
    public double getDouble(String field,double defaultValue);

    public Map<String,Object> toMap();

    /**
     * Objects marked persistent are skipped by IDataSource.save.
     */
    public void setPersistent();
    
    /**
     * Add - pass in a field and its value
     */
    public void add(String fieldname,Object value);

    public void setTimeZoneConversion(int zoneConversion);
    public int getTimeZoneConversion();
}
