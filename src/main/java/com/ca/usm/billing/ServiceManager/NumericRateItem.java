package com.ca.usm.billing.ServiceManager;

import com.ca.usm.contentInterface.PropertyNotSetException;

import java.io.InvalidObjectException;
import java.util.Properties;
import java.util.Vector;

/**
 *
 * <type>NumericRateItem</type>
 * <package>com.ca.usm.billing.ServiceManager</package>
 * <class>com.ca.usm.billing.ServiceManager.NumericRateItem</class>
 * <parent>
 *      <type>com.ca.usm.billing.ServiceManager.AssociatingRateItem</type>
 * </parent>
 * <description>
 * The Numeric category rate item overrides the
 * AssociatingRateItem to provide for the use of
 * a numeric value as rate data.
 * </description>
 */
public class NumericRateItem extends AssociatingRateItem {
    /**
     * <method>NumericRateItem</method>
     * <description>
     * Initializes the Numeric category rate item.
     * </description>
     */
    public NumericRateItem() {
        super(6);
    }

    /**
     * <method>getExportFields</method>
     * <description>
     * Returns a vector containing the names of all database fields,
     * including the fields of the parent class, needed for data
     * export for the RateItem object.
     * </description>
     * <return>
     * <type>Vector &lt;String&gt;</type>
     * <description>
     * containing the names of all database fields needed for data export
     * for the RateItem object.
     * </description>
     * </return>
     */
    @Override
    public Vector<String> getExportFields() {
        Vector<String> fields = super.getExportFields();
        fields.addElement("numeric_value");
        fields.addElement("quantity_type");
        fields.addElement("show_quantity");
        return fields;
    }

    /**
     * <method>getExportValues</method>
     * <description>
     * Returns a vector containing all values,
     * including the values of the parent class, needed for data
     * export for the RateItem object.
     * </description>
     * <return>
     * <type>Vector&lt;Object&gt;</type>
     * <description>Collection of export values</description>
     * </return>
     * <exception>
     * <type>Exception</type>
     * <description>Thrown to indicate errors in the operation that was attempted.</description>
     * </exception>
     */
    @Override
    public Vector<Object> getExportValues() throws Exception {
        Vector<Object> values = super.getExportValues();
        values.addElement(String.valueOf(getNumericValue()));
        switch (getQuantityType()) {
        case 1: // specify
            values.addElement("SPECIFY");
            break;
        case 3: // user defined
            values.addElement("USER_DEFINED");
            break;
        default:
            values.addElement("");
            break;
        }
        values.addElement(getShowQuantity() ? "1" : "0");
        return values;
    }

    /**
     * <method>importData</method>
     * <description>Imports the specified data into the RateItem object</description>
     *
     * <param>
     * <name>data</name>
     * <description>The property object containing the data.</description>
     * </param>
     *
     * <return>None</return>
     *
     * <exception>
     * <type>Exception</type>
     * <description>Thrown to indicate errors in the operation that was attempted.</description>
     * </exception>
     */
    @Override
    public void importData(Properties data) throws Exception {
        super.importData(data);
        setNumericValue(Double.parseDouble(data.getProperty("numeric_value", "0")));
        String cValue = data.getProperty("quantity_type");
        if ((cValue == null) || (cValue.length() == 0)) {
            throw new InvalidObjectException("rate_item/quantity_type not defined");
        } else {
            if (cValue.equalsIgnoreCase("USER_DEFINED")) {
                setQuantityType(3);
            } else if (cValue.equalsIgnoreCase("SPECIFY")) {
                setQuantityType(1);
            } else {
                throw new InvalidObjectException("Invalid rate_item/quantity_type: " + cValue);
            }
            setShowQuantity(data.getProperty("show_quantity", "0").equals("1") ? true : false);
        }
    }

    /**
     * <method>setNumericValue</method>
     * <description>
     * Sets the numeric data for the NumericRateItem
     * to the indicated value.
     * </description>
     *
     * <param>
     * <name>numericValue</name>
     * <type>double</type>
     * <description>
     * indicating the new plan item numeric data.
     * </description>
     * </param>
     *
     * <return>None.</return>
     */
    public void setNumericValue(double numericValue) {
        put("numeric_1", numericValue);
    }

    /**
     * <method>getNumericValue</method>
     * <description>
     * Gets the numeric value of the NumericRateItem.
     * </description>
     * <return>
     * <type>double</type>
     * <description>
     * indicating the plan item numeric data value.
     * </description>
     * </return>
     */
    public double getNumericValue() {
        return getDouble("numeric_1");
    }

    /**
     * <method>setQuantityType</method>
     * <description>
     * Sets the quantity type of the NumericRateItem
     * to the implied value.
     * </description>
     *
     * <param>
     * <name>quantityType</name>
     * <type>int</type>
     * <description>
     * indicating the new quantity type of the
     * NumericRateItem.
     * </description>
     * </param>
     *
     * <return>
     * <type>None</type>
     * <description>
     * <none/>
     * </description>
     * </return>
     */
    public void setQuantityType(int quantityType) throws PropertyNotSetException {
        if ((quantityType == 1) || (quantityType == 3)) {
            put("enum_1", quantityType);
        } else {
            throw new PropertyNotSetException("invalid argument passed to setQuantityType()");
        }
    }

    /**
     * <method>getQuantityType</method>
     * <description>
     * Gets the type of data to use as the quantity for this NumericRateItem.
     * </description>
     * <return>
     * <type>int</type>
     * <description>
     * indicating the type of quantity tracked, either SPECIFY or USER_DEFINED.
     * </description>
     * </return>
     */
    public int getQuantityType() {
        return getInteger("enum_1");
    }

    /**
     * <method>setShowQuantity</method>
     * <description>Determines if the quantity is to be shown on the Invoice</description>
     *
     * <param>
     * <name>showQuantity</name>
     * <type>boolean</type>
     * <description>if true, the Quantity is will be shown</description>
     * </param>
     *
     * <return>None</return>
     */
    public void setShowQuantity(boolean showQuantity) {
        put("enum_7", showQuantity ? 1 : 0);
    }

    /**
     * <method>getShowQuantity</method>
     * <description>
     * Get's the boolean attribute shoqQuantity,
     * returning the value, determining if the
     * quantity for the purchased Numeric plan item should appear on the Invoice.
     * </description>
     * <return>type: boolean; Returns whether the quantity is shown on the Invoice</return>
     */
    public boolean getShowQuantity() {
        return (getInteger("enum_7") != 0);
    }

    /**
     * <method>isShowInvoiceQuantity</method>
     * <description>
     * Determines if the Plan Item Quantity should appear on the Invoice.
     * </description>
     *
     * <param>
     * <name>info</name>
     * <description>The subscriber for the tiered item</description>
     * </param>
     *
     * <return>if true, the quantity should be shown on the Invoice.</return>
     */
    @Override
    public boolean isShowInvoiceQuantity(ISubscriptionInfo info) {
        return getShowQuantity();
    }

    /**
     * <method>getInvoiceQuantity</method>
     * <description>
     * Get's the number quantity which is actually used
     * for something like a Recurrence charge.
     * </description>
     * <param>
     * <name>info</name>
     * <description>Needed for the subscription details</description>
     * </param>
     * <return>type: double; Returns the quantity</return>
     */
    @Override
    public double getInvoiceQuantity(ISubscriptionInfo info) {
        double numericValue = 1.0;
        switch (getQuantityType()) {
        case 1:
            numericValue = getNumericValue();
            break;
        case 3:
            if (info.getSubscriptionDetails() != null) {
                numericValue = info.getSubscriptionDetails().getNumeric1();
            } else {
                numericValue = getNumericValue(); // to prevent throwing
                // exception
            }
            break;
        case 7:
            if (info.getSubscriptionDetails() != null) {
                numericValue = info.getSubscriptionDetails().getNumeric1();
            } else {
                numericValue = getNumericValue(); // to prevent throwing
                // exception
            }
            break;
        default:
            break;
        }
        return numericValue;
    }

    /**
     * <method>getTierValue</method>
     * <description>
     * Returns the invoice quantity of the NumericRateItem as its tier value.
     * </description>
     * <param>
     * <name>info</name>
     * <description>Needed for the subscription details</description>
     * </param>
     * <return>type: Object; Returns the quantity</return>
     */
    @Override
    public Object getTierValue(ISubscriptionInfo info) {
        return new Double(getInvoiceQuantity(info));
    }

    /**
     * <method>subscribe</method>
     * <description>Subscribes to the Numeric Plan item and stores the
     * requested quantity, or the item's numeric value if none was given,
     * in the subscription details.</description>
     *
     * <param>
     * <name>info</name>
     * <description>Subscription info for the specified user</description>
     * </param>
     *
     * <return>type: boolean; Returns the success of the subscription</return>
     *
     * <exception>
     * <type>Exception</type> <description>Thrown to indicate errors in the operation attempted</description>
     * </exception>
     */
    @Override
    public boolean subscribe(ISubscriptionInfo info) throws Exception {
        if (!super.subscribe(info))
            return (false);
        SubscriptionDetails sd = info.getSubscriptionDetails();
        Object oQty = info.getProperty("quantity");
        if (oQty == null) {
            sd.setNumeric1(getNumericValue());
        } else {
            sd.setNumeric1(Double.parseDouble(((String) oQty)));
        } // if

        return (true);
    } // subscribe
}
