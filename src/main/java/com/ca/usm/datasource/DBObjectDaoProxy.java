/*
 * Dispatches calls on a DAO interface proxy to the data source. A method carrying DBSelect runs
 * its SQL as a query against the DBTable table, and the row iterator is adapted to the method's
 * return type. A method carrying DBUpdate has its SQL rewritten from the arguments and run as an
 * update. The table name is read once in the constructor and reused for every query. A method with
 * neither annotation, or a DBSelect with an unhandled return type and no DBUpdate, ends in an
 * exception.
 */
package com.ca.usm.datasource;

import com.ca.usm.util.Util;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.IteratorUtils;

/**
 * Dynamic proxy implementation of DBObjectDao: an simple data access object (DAO) 
 * that utilizes the DBObject data sources and the DBSelect and DBUpdate annotations.
 * 
 * A DAO class must implement DBObjectDao and be annotated with DBTable
 */
public class DBObjectDaoProxy implements InvocationHandler {
    
    /**
     * DAO interface that is being proxied. This must implement DBObjectDao
     */
    private Class<? extends DBObjectDao> obj;
    
    /**
     * The data source
     */
    private IDataSource db;

    /**
     * Name of DB table extracted from DBTable annotation
     */
    private String tableName;
    
    /**
     * Throws IllegalArgumentException when the interface lacks DBTable, so invoke can rely on
     * tableName being set.
     */
    DBObjectDaoProxy(final Class<? extends DBObjectDao> obj, final IDataSource db) {
        this.obj = obj;
        this.db = db;
        DBTable table = obj.getAnnotation(DBTable.class);
        if (table == null) {
            throw new IllegalArgumentException("DBTable annotation is missing for class:" + obj.getCanonicalName());
        }
        tableName = table.value();
    }

    @SuppressWarnings({ "unchecked" })
    public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
      

        DBSelect select = method.getAnnotation(DBSelect.class);
        
        if (select != null) {
            String sql = select.value();
            List<Object> subs;
            // A no-argument method receives args as null, so an empty list is passed instead;
            // otherwise the arguments are bound in declaration order.
            if (args == null) {
                subs = new ArrayList<Object>();
            } else {
                subs = Arrays.asList(args); 
            }
            
            final Class<?> returnType = method.getReturnType();
            // Rows are always requested from offset 0 with count -1; only the return type decides
            // how much of the iterator is consumed.
            Iterator c = db.executeQuery(tableName, sql, subs, 0, -1);
            if (returnType.equals(Iterator.class)) {
                return c;
            } else if(returnType.equals(int.class)) {
                return IteratorUtils.toList(c).size();
            } else if (returnType.equals(List.class)) {
                return toList(c);
            } else if (returnType.equals(Set.class)) {
                return new LinkedHashSet(toList(c));
            } else if (returnType.isArray()) {
                List list = toList(c);
                // For a return type MyUser[], the array is created as MyUser[list.size()], so each
                // row must be assignable to MyUser.
                return list.toArray((Object[])Array.newInstance(returnType.getComponentType(), list.size()));
            } else if (returnType.equals(boolean.class)) {
                return c.hasNext();
            } else if (returnType.equals(IDataObject.class) || Arrays.asList(returnType.getInterfaces()).contains(IDataObject.class)) {
                if (c.hasNext()) {
                    return c.next();
                }
                return null;
            } else if (returnType.equals(void.class)) {
                return null;
            }
        }
        
        DBUpdate update = method.getAnnotation(DBUpdate.class);
        // incounter numbers the array and collection arguments for :in_N markers, while
        // paramCounter is the 1-based position of every argument, used for :?N markers.
        int incounter = 1;
        int paramCounter = 1;
        if (update != null) {
            String sql = update.value();
            ArrayList<Object> sqlArgs = new ArrayList<Object>(args == null ? 0 : args.length);
            for (Object arg : args == null ? new Object[0] : args) {
                // Enum arguments are tested first, so their database value is bound as a parameter
                // even when the SQL holds a matching :?N marker.
                if (arg instanceof IDataObject.Enum) {
                    sqlArgs.add(((IDataObject.Enum)arg).getDbValue());
                    
                } else if (arg != null && arg.getClass().isArray()) {
                    // Example: f(String name, List ids) with ids [4, 9] replaces :in_1 with
                    // Util.buildInQuery's text for [4, 9], then appends 4 and 9 after name in the
                    // bound arguments.
                    sql = sql.replace(":in_" + incounter++, Util.buildInQuery((Object[])arg));
                    sqlArgs.addAll(Arrays.asList((Object[])arg));
                    
                } else if (arg != null && arg instanceof Collection) {
                    sql = sql.replace(":in_" + incounter++, Util.buildInQuery(((Collection)arg).toArray()));
                    sqlArgs.addAll((Collection)arg);
                    
                } else if (sql.indexOf(":?" + paramCounter) != -1) {
                    // An argument whose position has a :?N marker is inlined through getQueryExpr
                    // and is left out of the bound arguments.
                    sql = sql.replace(":?" + paramCounter, db.getQueryExpr(arg));
                    
                } else {
                    sqlArgs.add(arg);
                }
                
                paramCounter++;
            }
            
            return db.executeUpdate(sql, sqlArgs);
        } 
        
        throw new Exception("Query not defined for method: " + method.getName() + " in class:" + obj.getCanonicalName());
    }
    
    /**
     * Copies the remaining rows in iteration order; a null iterator raises NullPointerException.
     */
    private List toList(Iterator iterator) {
        if (iterator == null) {
            throw new NullPointerException("Iterator must not be null");
        }
        List list = new LinkedList();
        while (iterator.hasNext()) {
            list.add(iterator.next());
        }
        return list;
    }

}
