package com.ca.usm.util;

import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.DBObject;

import java.text.Collator;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Purpose of Class: this class implements Comparator to support comparison functionality for properties of DBObject or Map instances,
 * or for plain values when no property names are given. Two comparison methods are used:
 *     compareValues(Object,Object,String)
 *     compare(Object,Object)
 * The 'compareValues' method does the actual object and object property comparisons.
 * 
 * This is a member variable overview list:
 *     Vector     m_propNames;
 *     int        m_sortOrder;
 *     int        m_propType;
 *     String     m_dateFormat;
 *     boolean    m_ignoreCase;
 * m_propNames
 *     Set with either a singular or a Vector of property name strings.
 *     The compared objects are expected to be instances of DBObject or Map.
 * m_sortOrder
 *     ComparatorImpl.SORT_ASC, ComparatorImpl.SORT_DESC or ComparatorImpl.SORT_NONE;
 *     Can be set during construction
 * m_propType
 *     Used for datatype casting of each property before property-by-property comparison.
 *     Intended to handle such situations as Integer represented as String object and/or
 *     multiple datatype comparisons. Valid types are:
 *         ComparatorImpl.PT_STRING, PT_INTEGER, PT_DOUBLE, PT_FLOAT, PT_DATE, PT_NONE(default)
 * m_dateFormat
 *     Used only when m_propType = ComparatorImpl.PT_DATE. 
 *     Uses the 'setDateFormat' method if format differs from the default.
 * m_ignoreCase 
 *     Allows the user to ignore case as part of the comparison. Default is false.
 */

public class ComparatorImpl implements Comparator {

    private static final Log log = LogFactory.getLog( ComparatorImpl.class );

    public final static int SORT_NONE = -1;
    public final static int SORT_ASC  = 0;
    public final static int SORT_DESC = 1;

    public final static int PT_NONE    = -1;
    public final static int PT_STRING  =  0;
    public final static int PT_INTEGER =  1;
    public final static int PT_DOUBLE  =  2;
    public final static int PT_FLOAT   =  3;
    public final static int PT_DATE    =  4;

    private Vector  m_propNames = null;
    private int     m_sortOrder = SORT_ASC;
    private int     m_propType  = PT_NONE; 
    private String  m_dateFormat = "yyyy/MM/dd HH:mm:ss";
    private boolean m_ignoreCase = false;

    /**
     * Constructors
     */
   
    public ComparatorImpl( int a_sortOrder ) {
        m_sortOrder = a_sortOrder;
    }

    public ComparatorImpl( int a_propType, int a_sortOrder ) {
        m_sortOrder = a_sortOrder;
        m_propType  = a_propType;
    }

    public ComparatorImpl( String a_propName, int a_sortOrder ) {
        m_propNames = new Vector();
        m_propNames.add( a_propName );
        m_sortOrder = a_sortOrder;
    }

    public ComparatorImpl( String a_propName, int a_sortOrder, boolean ignoreCase ) {
        m_propNames = new Vector();
        m_propNames.add( a_propName );
        m_sortOrder = a_sortOrder;
        m_ignoreCase = ignoreCase;
    }

    public ComparatorImpl( String a_propName, int a_propType, int a_sortOrder ) {
        m_propNames = new Vector();
        m_propNames.add( a_propName );
        m_propType = a_propType;
        m_sortOrder = a_sortOrder;
    }

    public ComparatorImpl( Vector a_propNames, int a_sortOrder ) {
        // The list is cloned so that later changes to the caller's Vector do not change the sort
        // keys.
        m_propNames = (Vector)a_propNames.clone();
        m_sortOrder = a_sortOrder;
    }

    public void setDateFormat( String a_dateFormat ) {
        m_dateFormat = a_dateFormat;
    }

    public void setIgnoreCase( boolean a_ignore ) {
        m_ignoreCase = a_ignore;
    }

    /**
     * Always false, so no two instances compare equal, not even an instance with itself.
     */
    public boolean equals( Object obj ) {
        return false;
    }


    /**
     * For overriding Comparator.compare(Object,Object)
     * 
     * @return int : -1=lessthan;0=equal;1=greaterthan;-2=exception(can only occur from parsing exception or datatype incompatibility).
     *               The sign is inverted for SORT_DESC.
     * @param a : Object
     * @param b : Object 
     */
    public final int compare( Object a, Object b ) {

        int        retValue = -1;

        try {

            boolean doneProcessing = false;

            // With SORT_NONE every pair reports 1, including null inputs and before any property
            // is read, so a sort and a sorted set (the pivot grid's rows) keep the input order.
            if( m_sortOrder == ComparatorImpl.SORT_NONE ) {
                return 1;
            }

            // In ascending order a null object sorts before a non-null one; the sign flip for
            // SORT_DESC is done on exit below.
            if( a == null && b == null ) {
                retValue = 0;
                doneProcessing = true;
            }
            else if( a == null ) {
                retValue = -1;
                doneProcessing = true;
            }
            else if( b == null ) {
                retValue = 1;
                doneProcessing = true;
            }

            if( doneProcessing ) {
                if( m_sortOrder == SORT_DESC ){ retValue *= -1; }
                return retValue;
            }

            if( m_propNames != null ) {

                // Properties are compared in list order and the first non-zero result decides. If
                // a is neither a DBObject nor a Map, both values stay null. b is cast to a's type,
                // so a b of another type raises ClassCastException, which ends as -2.
                retValue = 0;

                for( Enumeration e=m_propNames.elements(); e.hasMoreElements(); ) {
                    String propName = e.nextElement().toString();
                    Object valA = null;
                    Object valB = null;
                    if(a instanceof DBObject){
                		DBObject objA = (DBObject)a;
                		DBObject objB = (DBObject)b;
                		valA = objA.get( propName );
                		valB = objB.get( propName );
                	}else if(a instanceof Map){
                		Map objA = (Map)a;
                		Map objB = (Map)b;
                		valA = objA.get( propName );
                		valB = objB.get( propName );
                	}
                    retValue = compareValues( valA, valB, propName );
                    if( retValue != 0 ) { break; }
                }  
            }     
            else{
            	// Without property names the objects themselves are compared as values.
            	retValue = compareValues( a, b, null );            	
            }
            if( retValue < 0 ){ retValue = -1; }
            if( retValue > 0 ) { retValue =  1; }
        }
        catch( Exception ex ) {
            // Parse errors, cast errors and unsupported types are logged and mapped to -2 instead
            // of escaping the sort. Under SORT_DESC that becomes 2.
            log.error( "CMP000", ex );
            retValue = -2;
        }

        if( m_sortOrder == SORT_DESC ){ retValue *= -1; }
        return retValue;
    }


    /**
     * @param a : Object
     * @param b : Object 
     * @param propName : String
     * @return int : -1, 0 or 1; an Exception is thrown on parsing errors or unsupported datatypes
     * 
     */
    private int compareValues( Object a, Object b, String propName ) throws Exception {

        // The numeric and date branches below set 1 when a is strictly greater and 0 when the
        // values are equal; otherwise this -1 stays.
        int retValue = -1;

        if( a == null && b == null ) {
            retValue = 0;
        }
        else if( a == null ) {
            retValue = -1;
        }
        else if( b == null ) {
            retValue = 1;
        }

        if( a != null && b != null ) {

            // Both values are rebuilt from toString() before comparing. As Strings "10" sorts
            // before "9", but with PT_INTEGER 10 sorts after 9. Text that does not parse throws.
            // PT_STRING compares the toString() text of both values.
            if( m_propType > PT_NONE ) {

                switch( m_propType ) {

                    case PT_STRING:
                        a = a.toString();
                        b = b.toString();
                        break;
                    case PT_INTEGER:
                        a = new Integer( a.toString() );
                        b = new Integer( b.toString() );
                        break;
                    case PT_DOUBLE:
                        a = new Double( a.toString() );
                        b = new Double( b.toString() );
                        break;
                    case PT_FLOAT:
                        a = new Float( a.toString() );
                        b = new Float( b.toString() );
                        break;
                    case PT_DATE:
                        a = new CADate( a.toString(), m_dateFormat );
                        b = new CADate( b.toString(), m_dateFormat );
                        break;
                }
            }

            if( a instanceof String ) {
            	// These two properties use the default-locale Collator, which ignores
            	// m_ignoreCase. Collator.compare casts both arguments to String, so b must also be
            	// a String.
            	if( propName != null && (propName.equals("offering_name") || propName.equals("rate_plan_name")) ){
            		Collator col = Collator.getInstance();    
            		retValue = col.compare( a, b );
            	} else if( m_ignoreCase ) {
                    retValue = a.toString().compareToIgnoreCase( b.toString() );
                }
                else {
                    retValue = a.toString().compareTo( b.toString() );
                }
                // String comparisons return a distance, so it is clamped to -1, 0 or 1.
                if( retValue < 0 ) { retValue = -1; }
                if( retValue > 0 ) { retValue =  1; }
            }
            else if( a instanceof Integer ) {
                int ai = ((Integer)a).intValue();
                int bi = ((Integer)b).intValue();
                if( ai > bi ) { retValue = 1; }
                if( ai == bi ) { retValue = 0; }
            }
            else if( a instanceof Float ) {
                // Unboxing casts b to the same type as a, so a mixed pair throws and compare
                // returns -2.
                float af = (Float)a;
                float bf = (Float)b;
                if( af > bf ) { retValue = 1; }
                if( af == bf ) { retValue = 0; }
            }
            else if( a instanceof Double ) {
                double ad = ((Double)a).doubleValue();
                double bd = ((Double)b).doubleValue();
                if( ad > bd ) { retValue = 1; }
                if( ad == bd ) { retValue = 0; }
            }
            else if( a instanceof java.util.Date ) {
                // after() is strict, so equal instants are checked separately.
                GregorianCalendar calA = new GregorianCalendar();
                calA.setTime( (java.util.Date)a );
                GregorianCalendar calB = new GregorianCalendar();
                calB.setTime( (java.util.Date)b );
                if( calA.after( calB ) ) { retValue = 1; }
                if( calA.compareTo( calB ) == 0 ) { retValue = 0; }
            }
            else if( a instanceof GregorianCalendar ) {
                GregorianCalendar calA = (GregorianCalendar)a;
                GregorianCalendar calB = (GregorianCalendar)b;
                if( calA.after( calB ) ) { retValue = 1; }
                if( calA.compareTo( calB ) == 0 ) { retValue = 0; }
            }
            else if( a instanceof wv.Date ) {
                CADate objA = CADate.convert((wv.Date) a);
                CADate objB = CADate.convert((wv.Date) b);
                retValue = objA.compareTo(objB);
                if( retValue < 0 ) { retValue = -1; }
                if( retValue > 0 ) { retValue =  1; }
            }
            else if( a instanceof CADate ) {
                CADate objA = (CADate) a;
                CADate objB = (CADate) b;
                retValue = objA.compareTo(objB);
                if( retValue < 0 ) { retValue = -1; }
                if( retValue > 0 ) { retValue =  1; }
            }
            else {
                // This reaches compare as -2. A null a or b never gets here.
                throw new Exception( "Error: Object instance not supported of class: " + a.getClass() );
            }
        }

        return retValue;
    }

}
