package com.ca.usm.datasource;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An implementation of the dynamic proxy class that wraps a DBObject with a dynamically generated proxy such that getters 
 * and setters are operating on the underlying DBObject to get/set values according to the DBColumns annotation.
 * If a custom DBObject class is used, it must be annotated with DBColumns where each DBColumn annotation has a 
 * correlating getter/setter method pair. 
 * <pre>
 * DBColumns([@DBColumn(value="column_name", prop="propName")])
 * public interface MyUser extends IDataObject {
 *      void setUserName (String name);
 *      String getUserName();
 *      
 *      void setDateCreated (CADate date);
 *      CADate getDateCreated();
 *      
 * }
 * </pre>
 * The interface must extend IDataObject and the getter and setter methods must be provided via the @DBColumn annotations. 
 * If you do not wish to use annotations, the DBColumns must still be specified but have empty arrays.
 * <pre>
 * DBColumns({})
 * public interface MyUser extends IDataObject {
 *    String getUserName();
 *    List&lt;UserAttribute&gt; getAttributes();
 * }
 * </pre>
 * 
 * @see DBColumns
 * @see DBColumn
 * @see IDataObject
 */
public class DBObjectProxy implements InvocationHandler {

    private static final Log log = LogFactory.getLog(DBObjectProxy.class);
    
    private DBObject dbObject;
    private Class<? extends IDataObject> dbObjShell;
    private HashMap<String,String> columns = new HashMap<String, String>();
    
    public DBObjectProxy(final Class<? extends IDataObject> obj, final DBObject dbObject) {
        this.dbObject = dbObject;
        this.dbObjShell = obj;
        
        // The interface must carry DBColumns; without it, columns is null and the loop throws
        // NullPointerException.
        DBColumns columns = obj.getAnnotation(DBColumns.class);
        for (final DBColumn col : columns.value()) {
            String value = col.value();
            // With an empty value, prop maps to col. Otherwise the value serves as both key and
            // column. Keys are lower-cased so property lookup ignores case.
            if ("".equals(value)) {
                this.columns.put(col.prop().toLowerCase(), col.col());
            } else {
                this.columns.put(value.toLowerCase(), value);
            }
        }
    }
    
    public Object invoke(final Object proxy, final Method m, final Object[] args ) throws Throwable {
        final String methodName = m.getName();
        
        /*
         * The interface declares and implements methods.
         */
        if (m.getDeclaringClass().equals(dbObjShell)) {
            /*
             * Only implemented get set details for single argument getter/setter.
             */
            if (methodName.startsWith("get") && args == null) {
                // Introspects the proxy class on every call. If no descriptor matches, pd is null
                // and the name lookup throws NullPointerException.
                PropertyDescriptor pd = getPropertyDescriptor(proxy, methodName);
                return getProperty(pd);
                
            } else if (methodName.startsWith("set") && args != null && args.length == 1) {
                PropertyDescriptor pd = getPropertyDescriptor(proxy, methodName);
                setProperty(pd, args[0]);
                return null;
            
            } else if (methodName.startsWith("is") && args == null) {
                PropertyDescriptor pd = getPropertyDescriptor(proxy, methodName);
                return getProperty(pd);
            }
            
            // Any other method declared on the shell returns null without touching the row.
            return null;
        }
        
        /*
         * Default to implementation of DBObject class.
         */
        if (methodName.equals("getPrimaryKeys")) {
            // Keys come from the DBPrimaryKeys annotation, not from the wrapped row, so the
            // annotation must be present.
            return dbObjShell.getAnnotation(DBPrimaryKeys.class).value();
        }
        
        // Everything else is forwarded reflectively to the wrapped DBObject.
        try {
            return m.invoke(dbObject, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private void setProperty(final PropertyDescriptor pd, final Object arg) {
        String dbColumn = getDbColumn(pd.getName());
        Class<?> propertyType = pd.getPropertyType();
        // Primitive properties unbox the argument, so passing null throws NullPointerException.
        // Booleans are stored as 1 or 0.
        if (propertyType.equals(double.class)) {
            dbObject.put(dbColumn, ((Double)arg).doubleValue());
        
        } else if (propertyType.equals(int.class)) {
            dbObject.put(dbColumn, ((Integer)arg).intValue());
            
        } else if (propertyType.equals(boolean.class)) {
            dbObject.put(dbColumn, ((Boolean)arg).booleanValue());
            
        } else if (propertyType.equals(CADate.class)) {
            dbObject.put(dbColumn, (CADate)arg);
        
        } else if (propertyType.isEnum() && arg instanceof IDataObject.Enum) {
            dbObject.put(dbColumn, ((IDataObject.Enum)arg).getDbValue());
            
        } else {
            dbObject.put(dbColumn, arg);
        }
    }

    private Object getProperty(final PropertyDescriptor pd) {
        String dbColumn = getDbColumn(pd.getName());
        Class<?> propertyType = pd.getPropertyType();
        if (propertyType == String.class) {
            // Missing columns read as "", 0, or true for booleans, following the DBObject getters'
            // defaults.
            return dbObject.getString(dbColumn);
            
        } else if (propertyType.equals(long.class)) {
            return dbObject.getLong(dbColumn);
            
        } else if (propertyType.equals(double.class)) {
            return dbObject.getDouble(dbColumn);
        
        } else if (propertyType.equals(int.class)) {
            return dbObject.getInteger(dbColumn);
            
        } else if (propertyType.equals(boolean.class)) {
            return dbObject.getBoolean(dbColumn);
            
        } else if (propertyType.equals(CADate.class)) {
            return dbObject.getDate(dbColumn);
        
        } else if (propertyType.isEnum()) {
            // Required so that the returned object is of proper type for compare
            final Object val = dbObject.get(dbColumn);
            
            try {
                
                // The first constant only serves as a handle for lookup, so the enum needs at
                // least one constant. An empty enum throws here, and after the catch the value is
                // logged again below and null is returned.
                final Object newInstance = propertyType.getEnumConstants()[0];
                if (newInstance instanceof IDataObject.Enum) {
                    return ((IDataObject.Enum) newInstance).lookup(val);
                } else {
                    log.error("Property is of type enum but does not implement IDataObject.Enum. property:" + pd.getName() + " column:" + dbColumn);
                    return null;
                }
                
            } catch (Exception e) {
                log.error("Exception while trying to construct enum", e);
            } 
        }
        
        // Reached by any type not listed above, such as wrapper classes or collections, and by
        // failed enum lookups.
        log.error("Could not determine value type to return.  property:" + pd.getName() + " column:" + dbColumn);
        return null;
    }

    private String getDbColumn(final String name) {
        String key = name.toLowerCase();
        if (columns.containsKey(key)) {
            return columns.get(key);
        }
        
        // Without a mapping, the property name is used as the column name exactly as given.
        return name;
    }

    private PropertyDescriptor getPropertyDescriptor(final Object proxy, final String methodName) throws IntrospectionException {
        BeanInfo info = Introspector.getBeanInfo(proxy.getClass());
        
        PropertyDescriptor[] desc = info.getPropertyDescriptors();
        for (final PropertyDescriptor tmp : desc) {
            Method readMethod = tmp.getReadMethod();
            Method writeMethod = tmp.getWriteMethod();
            // Returns the first descriptor whose getter or setter has this name, or null when none
            // does.
            if ((readMethod != null && readMethod.getName().equals(methodName)) || 
                    (writeMethod != null && writeMethod.getName().equals(methodName))) {
                return tmp;
            }
        }
        
        return null;
    }
}
