/*
 * Extends a rate item with three range settings stored through the parent's put and get calls: an
 * infinite-upper-bound flag and a median flag, each written as 1 or 0 under an enum key, and a
 * median value written as a decimal string under a text key. Export appends field names and their
 * values in matching order. Import reads them back, defaulting missing entries to "0". Subclasses
 * supply the tier bounds for a subscription.
 */
package com.ca.usm.billing.ServiceManager;

import java.math.BigDecimal;
import java.util.Properties;
import java.util.Vector;

/**
 * Rate item with a range, an optional infinite upper bound and a median value.
 */
public abstract class RangeRateItem extends RateItem {

    /**
     * Constructor
     *
     * @param nTypeID int
     */
    public RangeRateItem(int nTypeID) {
        super(nTypeID);

        // Writes 0 to both flag keys explicitly, so a new item starts with neither flag set.
        setInfiniteUpperBound(false);
        setMedian(false);

    }

    /**
     * getExportFields
     *
     * @return Vector
     */
    public Vector<String> getExportFields() {
        Vector<String> vFields = super.getExportFields();

        // These names must stay in the same order as the values appended in getExportValues,
        // because the two vectors are matched by position.
        vFields.addElement("is_infinite_upperbound");
        vFields.addElement("is_median");
        vFields.addElement("median_value");

        return vFields;
    }

    /**
     * getExportValues
     *
     * @return Vector
     */
    public Vector<Object> getExportValues() throws Exception {
        Vector<Object> vValues = super.getExportValues();

        // Flags are exported as "1" or "0", which is the form importData tests for with
        // equals("1").
        vValues.addElement((isInfiniteUpperBound() ? "1" : "0"));
        vValues.addElement((isMedian() ? "1" : "0"));
        vValues.addElement(String.valueOf(getMedianValue()));

        return vValues;
    }

    /**
     * Import data.
     *
     * @param vData data to import.
     */
    public void importData(Properties vData) throws Exception {

        super.importData(vData);

        String cValue = vData.getProperty("is_infinite_upperbound", "0");
        // Only the exact string "1" sets the flag, so "true" or " 1" both give false.
        setInfiniteUpperBound(cValue.equals("1"));

        cValue = vData.getProperty("is_median", "0");
        setMedian(cValue.equals("1"));

        // A missing median_value gives 0. A non-numeric value throws NumberFormatException after
        // the parent data and both flags have already been set.
        setMedianValue(Double.parseDouble(vData.getProperty("median_value", "0")));
    }

    public void setInfiniteUpperBound(boolean n) {
        put(RateItemConstants.ENUM_1, (n ? 1 : 0));
    }

    public boolean isInfiniteUpperBound() {
        // Any nonzero stored value counts as true here, whereas isMedian needs exactly 1.
        return (getInteger(RateItemConstants.ENUM_1) == 0 ? false : true);
    }

    public void setMedian(boolean median) {
        put(RateItemConstants.ENUM_2, (median ? 1 : 0));
    }

    public boolean isMedian() {
        return (getInteger(RateItemConstants.ENUM_2) == 1 ? true : false);
    }

    public void setMedianValue(double mv) {
        // set median value
        BigDecimal bd = new BigDecimal(mv);
        // new BigDecimal(double) keeps the exact binary value, so 0.1 is stored as
        // 0.1000000000000000055511151231257827021181583404541015625, and getMedianValue's
        // doubleValue turns it back into the same double.
        put(RateItemConstants.TEXT_3, bd.toString());
    }

    public double getMedianValue() {
        // get median value
        String medianValue = getString(RateItemConstants.TEXT_3);

        // An unset or empty value reads as 0.0 instead of failing in the BigDecimal parse.
        if ((medianValue == null) || (medianValue.length() == 0)) {
            return 0.0;
        } else {
            // convert value
            BigDecimal bd = new BigDecimal(medianValue);
            return bd.doubleValue();
        }
    }

    /**
     * Returns Object, so each subclass chooses the bound's type for the given subscription.
     */
    abstract public Object getTierLowerBound(ISubscriptionInfo subsInfo);

    abstract public Object getTierUpperBound(ISubscriptionInfo subsInfo);
}
