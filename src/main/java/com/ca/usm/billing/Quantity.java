/*
 * Holds a BigDecimal quantity that is rounded when built to a scale and rounding mode held in
 * static fields and shared by every instance. initialize reads these from the type 1 row of
 * usm_numeric_policy, the same table that holds currency policy, and setPolicy overrides them.
 * Each instance keeps the scale it was built with. Arithmetic results are wrapped through the
 * BigDecimal constructor and so are rounded to the current policy. getQuantity reads a policy row
 * by id and caches it for POLICY_ID.
 */
package com.ca.usm.billing;

import com.ca.usm.datasource.CommonDB;
import com.ca.usm.datasource.DBObject;
import com.ca.usm.datasource.IDataSource;

import java.math.BigDecimal;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Quantity {
    final static public String TBL_NAME = "usm_numeric_policy";
    private BigDecimal m_qty = null;
    private static int m_scale = 2;
    private static int m_roundingMode = 4;
    /**
     * Selects quantity rows in the shared policy table, apart from the type 0 currency rows.
     */
    private static int TYPE = 1;
    final static public String POLICY_ID = "sppolicy_qty";
    private static DBObject m_qtyObj = null;

    public static void initialize() {
        try {
            IDataSource db = BillingManager.getBillingDB("");
            Iterator<?> iter = db.queryObjects(TBL_NAME, "type=" + TYPE + " and policy_id='" + POLICY_ID + "'");
            // With no row the current scale and mode are kept; an exception instead resets them to
            // 2 and half-up.
            if ( iter.hasNext() ) {
                m_qtyObj = (DBObject) iter.next(); 
                m_scale = m_qtyObj.getInteger("scale", 2);
                m_roundingMode = m_qtyObj.getInteger("rounding_mode", 4);        
            }
        } catch ( Exception ex ) {
            log.error("Exception occurred accessing currency policy... " + ex.getMessage() );
            m_scale = 2;
            m_roundingMode = 4;
        }
        if ( log.isDebugEnabled() ) {
            log.debug("Quantity policy scale: " + m_scale );
            log.debug("Quantity policy rounding mode: " + m_roundingMode );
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

    public static Quantity getZero() {
        return new Quantity( "0.0" );
    }

    /**
     * new BigDecimal(double) keeps the exact binary value, so 2.675 becomes 2.67499999... and
     * rounds half-up at scale 2 to 2.67, while the String constructor gives 2.68 for "2.675".
     */
    public Quantity(double value ) {
        m_qty = new BigDecimal(value);
        m_qty = m_qty.setScale( m_scale, m_roundingMode );
    }

    public Quantity(String value ) {
        m_qty = new BigDecimal(value);
        m_qty = m_qty.setScale( m_scale, m_roundingMode );
    }

    public Quantity(BigDecimal value ) {
        // Rounds once to the policy scale, with no extra four-place step first.
        m_qty = value.setScale( m_scale, m_roundingMode );
    }

    /**
     * calibrate forces half-up in place of the policy rounding mode.
     */
    public Quantity(double value, boolean calibrate ) {
        m_qty = new BigDecimal(value);
        if (calibrate )  {
            m_qty = m_qty.setScale(m_scale, 4);
        } else {
            m_qty = m_qty.setScale( m_scale, m_roundingMode );
        }
    }

    public Quantity(String value, boolean calibrate ) {
        m_qty = new BigDecimal(value);
        if (calibrate )  {
            m_qty = m_qty.setScale(m_scale, 4);
        } else {
            m_qty = m_qty.setScale( m_scale, m_roundingMode );
        }
    }

    public BigDecimal getAsBigDecimal() {
        return m_qty;
    }

    public Quantity add( Quantity qty ) {
        BigDecimal result = m_qty.add( qty.getAsBigDecimal() );
        return new Quantity( result );
    }

    public Quantity subtract( Quantity qty ) {
        BigDecimal result = m_qty.subtract( qty.getAsBigDecimal() );
        return new Quantity( result );
    }

    //Calling method specifies whether to round to policy scale.
    public Quantity multiply( Quantity qty , boolean bForcePolicyScale ) {
        // The constructor also rounds the product to the policy scale.
        BigDecimal result = m_qty.multiply( qty.getAsBigDecimal() );
        if ( bForcePolicyScale ) {
            result = result.setScale(m_scale, m_roundingMode);
        }
        return new Quantity( result );
    }

    public Quantity divide( Quantity qty ) {
        // Divides straight to the policy scale, so 10 / 4 at scale 0 with half-up gives 3; a zero
        // divisor throws ArithmeticException.
        BigDecimal result = m_qty.divide( qty.getAsBigDecimal(), m_scale, m_roundingMode );
        return new Quantity( result );
    }

    public int compareTo( Quantity qty ) {
        return m_qty.compareTo( (qty.getAsBigDecimal() ));
    }

    /**
     * An overload of equals that also compares scale, so 1.0 and 1.00 differ, while compareTo
     * treats them as equal.
     */
    public boolean equals( Quantity qty ) {
        return m_qty.equals( qty.getAsBigDecimal() );
    }

    public double doubleValue() {
        return m_qty.doubleValue();
    }

    @Override
    public String toString() {
        return m_qty.toString();
    }
    
    final static private Log log = LogFactory.getLog(Quantity.class);
    
    public static DBObject getQuantity(String quantityID) {
        log.trace("In Quantity.getQuantity: " + quantityID);
        // Because == compares references, the cached row is used only when the POLICY_ID constant
        // itself is passed and a row is already cached.
        if ( Quantity.POLICY_ID == quantityID && m_qtyObj != null ) {
            return m_qtyObj;
        }
        DBObject quantity = null;

        CommonDB db = null;
        try {
            db = CommonDB.getDB();
            // escape quotes so the id cannot break out of the SQL literal
            String escapedID = String.valueOf(quantityID).replace("'", "''");
            Iterator<?> itr = db.queryObjects( TBL_NAME, "policy_id = '" + escapedID + "' and type =" + TYPE);
            if(itr.hasNext()) {
                quantity = (DBObject) itr.next();
            }
            db.commit();

        } catch(Exception ex) {
            // On failure the query is rolled back, the error is logged, and null is returned.
            if(db != null) {
                db.rollback();
            }
            
            log.error("Error occured Quantity.getQuantity for policy:"+ quantityID, ex);
        }
        
        // Caches the result for POLICY_ID even when it is null, which replaces the row from
        // initialize.
        if ( Quantity.POLICY_ID.equals(quantityID) ) {
            m_qtyObj = quantity;
        }
        
        return quantity;
    }
}
