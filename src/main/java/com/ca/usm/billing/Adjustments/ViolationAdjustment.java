package com.ca.usm.billing.Adjustments;

import com.ca.usm.billing.ServiceManager.RatePlan;
import com.ca.usm.contentInterface.PropertyNotSetException;
import com.ca.usm.datasource.IDataObject;

import java.io.InvalidObjectException;

/**
 * This class represents the adjustment created by the violation that a customer did. Typical examples of this kind of adjustment is that violation added debit 
 * to a customer and paid by the service provider
 */
@SuppressWarnings("serial")
public class ViolationAdjustment extends Adjustment {
    /**This tier type is used to lookup one or multiple entries against an SLO**/
    public static final int TT_LOOKUP = 0;
    /**This tier type is used to lookup one entry against all SLOs under a contract.
     * This is a variation of lookup type**/
    public static final int TT_VARIABLE_LOOKUP = 6;
    /**The is tier type is used for adjusting an amount based on an entire contract violation.**/
    public static final int TT_TOTAL = 11;

    /**
     * Creates a new Violation instance. The adjustment type is set to violation
     */
    public ViolationAdjustment() {
        super();
        try {
            // The order matters: setPerViolation writes enum_1 only while getValueType() is 0.
            // With any other value type at construction, enum_1 stays unset here.
            setAdjustmentType(1);
            setPerViolation(true);
            setAggregated(false);
        } catch (Exception ex) {}
    }

    /**
     * @return true if the adjustment is based on violation, if the adjustment is based on aggregated service, it returns false
     * @see #setPerViolation
     */
    public boolean isPerViolation() {
        // enum_1 is shared. It holds the per-violation flag when the value type is 0 and the calc
        // method otherwise, so any other value type always reads as not per violation.
        if (getValueType() != 0) {
            return false;
        } else {
            return getInteger("enum_1") != 0;
        }
    }

    /**
     * Set if this adjustment will be calculated based on violation occurred
     * @param perViolation True if it will be based on violations. False, will mean that it will be based on the aggregated
     * service usage
     * @see #isPerViolation
     */
    public void setPerViolation(boolean perViolation) {
        if (getValueType() == 0) {
            put("enum_1", (perViolation) ? 1 : 0);
        }
    }

    /**
     * Used for entity value based adjustments
     * @param calcMethod
     */
    public void setCalcMethod(int calcMethod){
        // This is ignored for value type 0, so it cannot overwrite the per-violation flag in
        // enum_1.
        if(getValueType() != 0){
            put("enum_1", calcMethod);
        }
    }

    /**
     * Used for entity value based adjustments
     * @return calcMethod, or -1 for value based adjustments
     */
    public int getCalcMethod(){
        return getValueType() != 0 ? getInteger("enum_1") : -1;
    }

    /**
     * Set whether this adjustment is based on the aggregate service usage.
     *
     * @param aggregate true if the adjustment is based on the aggregate service usage
     * @see #isAggregated
     */
    public void setAggregated(boolean aggregate) {
        put("enum_2", (aggregate) ? 1 : 0);
    }

    /**
     * Whether the violation adjustment is an aggregated adjustment.
     * @return true if the adjustment is aggregated
     */
    public boolean isAggregated() {
        return getInteger("enum_2") != 0;
    }

    /**
     * Whether the adjustment violation is associated to a rate plan. Only when the associatedRatePlanID is provided, or this associatedRatePlan is set, this method
     * will return true
     * @return true if the adjustment is associated to a rate plan
     * @see #setAssociatedRatePlan
     * @see #setAssociatedRatePlanID
     */
    public boolean isAssociatedToRatePlan() {
        // -1 in enum_3 means no rate plan, and any other stored ID counts as associated.
        return getAssociatedRatePlanID() != -1;

    }

    /**
     * @return the rate plan or -1 if none is assigned
     */
    public int getAssociatedRatePlanID() {
        return getInteger("enum_3");
    }

    /**
     * Set the associated rate plan ID. Only when there is a value in this ID, the adjustment is considered to be associated to the rate plan
     * @param ratePlanID  ID of the associated rateplan
     * @see #setAssociatedRatePlan
     * @see #isAssociatedToRatePlan
     */
    public void setAssociatedRatePlanID(int ratePlanID) {
        put("enum_3", ratePlanID);
    }

    /**
     * set the associated rate plan
     * @param ratePlan       rate plan to be set to the violation
     * @throws InvalidObjectException  thrown when the rate plan object was not yet persisted in database
     * @see #setAssociatedRatePlanID
     * @see #isAssociatedToRatePlan
     */
    public void setAssociatedRatePlan(RatePlan ratePlan) throws InvalidObjectException {
        // Only the rate plan's ID is stored, not the object.
        setAssociatedRatePlanID(ratePlan.getRatePlanID());
    }

    /**
     * Severity of the violation. the value of severity is determined by creator.
     * @return severity
     */
    public int getSeverity() {
        return getInteger("enum_4");
    }

    /**
     * Set the severity of the violation.
     * @param severity   value that can predefined in your application to represent the severity level
     */
    public void setSeverity(int severity) {
        put("enum_4", severity);
    }

    public void setTierType(int tierType) throws PropertyNotSetException {
        // Only 0 to 10 inclusive is accepted. Anything else throws and leaves enum_5 unchanged.
        if (tierType >= 0 && tierType < 11) {
            put("enum_5", tierType);
            return;
        }
        throw new PropertyNotSetException("invalid argument passed to setTierType()");
    }

    public int getTierType() {
        return getInteger("enum_5");
    }

    public String getSlaPackageID() {
        return getString("text_1");
    }

    public void setSlaPackageID(String slaPackageID) {
        put("text_1", slaPackageID);
    }

    public String getRatePlanDefID() {
        // This shares text_1 with the SLA package ID, so setting either one replaces the other.
        return getString("text_1");
    }

    public void setRatePlanDefID(String ratePlanDefId) {
        put("text_1", ratePlanDefId);
    }

    public void setSLOID(String sloID) {
        put("text_2", sloID);
    }

    public String getSLOID() {
        return getString("text_2");
    }

    public void setOfferingID(int offeringID) {
        put("enum_6", offeringID);
    }

    public int getOfferingID() {
        return getInteger("enum_6");
    }

    @Override
    protected IDataObject prePersist() throws Exception {
        return super.prePersist();
    }
}
