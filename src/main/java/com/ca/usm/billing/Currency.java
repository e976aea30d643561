/*
 * Wraps a BigDecimal money amount that is rounded when built to a scale and rounding mode held in
 * static fields and shared by every instance. initialize loads those two values from the type 0
 * policy row of usm_numeric_policy, and setPolicy overrides them. Either change only affects
 * values built afterwards, since each instance fixes its scale when created. Arithmetic results
 * are wrapped through the BigDecimal constructor, so they are rounded to the current policy again.
 * getCurrency reads a policy row by id and caches the row for POLICY_ID.
 */
package com.ca.usm.billing;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;

import java.math.BigDecimal;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Currency {
    final static public String TBL_NAME = "usm_numeric_policy";
    private BigDecimal m_currency = null;
    private static int m_scale = 2;
    /**
     * Passed to BigDecimal.setScale as a rounding mode; 4 is BigDecimal.ROUND_HALF_UP.
     */
    private static int m_roundingMode = 4;
    private static int TYPE=0;
    final static public String POLICY_ID = "sppolicy_cur";
    /**
     * Cached policy row, set by initialize and by getCurrency; it can be null after a lookup that
     * finds nothing.
     */
    private static DBObject m_curObj = null;

    public static void initialize() {
        try {
            IDataSource db = BillingManager.getBillingDB("");
            
            Iterator<?> iter = db.queryObjects(TBL_NAME, "type=" + TYPE + " and policy_id='" + POLICY_ID + "'");            
            
            // With no matching row the current scale and mode stay as they are, either the
            // defaults or an earlier setPolicy.
            if ( iter.hasNext() ) {
                m_curObj = (DBObject) iter.next(); 
                m_scale = m_curObj.getInteger("scale", 2);
                m_roundingMode = m_curObj.getInteger("rounding_mode", 4);                
            }  
        } catch ( Exception ex ) {
            log.error("Exception occurred accessing currency policy... " + ex.getMessage() );
            // A failed query resets both values to scale 2 and half-up, undoing any earlier
            // setPolicy.
            m_scale = 2;
            m_roundingMode = 4;
        }
        if ( log.isDebugEnabled() ) {
            log.debug("Currency policy scale: " + m_scale );
            log.debug("Currency policy rounding mode: " + m_roundingMode );
        }
    }

    public static void setPolicy(int policyScale, int policyRoundingMode ) {
        m_scale = policyScale;
        m_roundingMode = policyRoundingMode;
    }

    public static int getPolicyScale() {
        return m_scale;
    }

    public static int getPolicyRoundingMode() {
        return m_roundingMode;
    }

    public static Currency getZero() {
        // Zero at the policy scale, which is 0.00 with the default scale of 2.
        return new Currency( "0.0" );
    }

    public Currency(double value ) {
        init( String.valueOf(value), false );
    }

    /**
     * Uses the given scale instead of the policy scale, so equals against policy-scaled values is
     * false even when the amounts match.
     */
    public Currency( double value, int scale) {
        init(String.valueOf(value), false, scale);
    }
    
    public Currency(String value ) {
        init( value, false );
    }

    public Currency(BigDecimal bd ) {
        m_currency = bd.setScale( m_scale, m_roundingMode );
    }

    public Currency(double value, boolean calibrate ) {
        init( String.valueOf(value), calibrate );
    }

    public Currency(String value, boolean calibrate ) {
        init( value, calibrate );
    }

    private void init( String value, boolean calibrate ) {
        init( value, calibrate, m_scale );
    }
    
    
    /**
     * Rounds in two steps: first to four extra places with half-up, then to the target scale. For
     * "2.0049999" at scale 2, the first step gives 2.005000 and a half-up second step gives 2.01,
     * where one direct rounding would give 2.00. With calibrate, the second step is always half-up
     * and the policy mode is ignored.
     */
    private void init( String value, boolean calibrate, int scale ) {
        // Throws NumberFormatException for text that is not a decimal number; the double
        // constructors pass String.valueOf, so NaN and infinity fail here too.
        m_currency = new BigDecimal(value);
        m_currency = m_currency.setScale(scale + 4, 4);
        if (calibrate)  {
            m_currency = m_currency.setScale(scale, 4);
        } else {
            m_currency = m_currency.setScale(scale, m_roundingMode);            
        }
    }

    public BigDecimal getAsBigDecimal() {
        return m_currency;
    }

    public Currency add( Currency other ) {
        BigDecimal result = m_currency.add( other.getAsBigDecimal() );
        return new Currency( result );
    }

    public Currency subtract( Currency other ) {
        BigDecimal result = m_currency.subtract( other.getAsBigDecimal() );
        return new Currency( result );
    }

    /**
     * The Currency constructor also rounds the product to the policy scale.
     */
    public Currency multiply( Currency other , boolean bForcePolicyScale) {
        BigDecimal result = m_currency.multiply( other.getAsBigDecimal() );
        if ( bForcePolicyScale ) {
            result = result.setScale(m_scale, m_roundingMode);
        }
        return new Currency( result );
    }

    public Currency divide( Currency other ) {
        // The quotient is rounded straight to the policy scale, so 10.00 / 3.00 gives 3.33 with
        // half-up; a zero divisor throws ArithmeticException.
        BigDecimal result = m_currency.divide( other.getAsBigDecimal(), m_scale, m_roundingMode );
        return new Currency( result );
    }

    /**
     * Ignores scale, so 1.0 and 1.00 compare as 0.
     */
    public int compareTo( Currency other ) {
        return m_currency.compareTo( (other.getAsBigDecimal() ));
    }

    /**
     * Overloads rather than overrides Object.equals, and BigDecimal.equals also compares scale, so
     * 1.0 and 1.00 differ; use compareTo for value equality.
     */
    public boolean equals( Currency other ) {
        return m_currency.equals( other.getAsBigDecimal() );
    }

    public double doubleValue() {
        return m_currency.doubleValue();
    }

    @Override
    public String toString() {
        return m_currency.toString();
    }
    
    final static private Log log = LogFactory.getLog(Currency.class);
    
    public static DBObject getCurrency(String currencyID) {
        log.trace("In Currency.getCurrency: " + currencyID);
        // Because == compares references, the cached row is returned only when the caller passes
        // the POLICY_ID constant itself and a row is already cached.
        if ( Currency.POLICY_ID == currencyID && m_curObj != null ) {
            return m_curObj;
        }
        DBObject currency = null;

        CommonDB db = null;
        try {
            db = CommonDB.getDB();
            // escape quotes so the id cannot break out of the SQL literal
            String escapedID = String.valueOf(currencyID).replace("'", "''");
            Iterator<?> itr = db.queryObjects( TBL_NAME, "policy_id = '" + escapedID + "' and type =" + TYPE);
            if(itr.hasNext()) {
                currency = (DBObject) itr.next();
            }
            db.commit();

        } catch(Exception ex) {
            // On any failure the query is rolled back, the error is logged, and null is returned.
            if(db != null) {
                db.rollback();
            }
            
            log.error("Error occured Currency.getCurrency for policy:"+ currencyID, ex);
        }
        
        // Stores the result for POLICY_ID even when it is null, which replaces the row loaded by
        // initialize.
        if ( Currency.POLICY_ID.equals(currencyID) ) {
            m_curObj = currency;
        }
        
        return currency;
    }
    
}
