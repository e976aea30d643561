/*
 * Defines a statement line item that extends a periodic transaction to carry rate-item details: an
 * integer type, a show flag, a numeric value, two text fields and a subscribed date, each kept in
 * a generic column of the inherited record. The constructor marks the record as a rate item with
 * its value hidden, type -1 and value 0. Export field names and export values are appended in the
 * same order after the parent's, so the two vectors stay aligned entry for entry.
 */
package com.ca.usm.billing.AccountManager;

import com.ca.usm.datasource.CADate;

import java.util.Vector;

public class StatementTran extends PeriodicTran
{

    public StatementTran()
    {
        // Any exception from the setters is swallowed, so a failed default leaves that field unset
        // rather than failing construction.
        try
        {
            setType(TY_RATE_ITEM);
            setShowValue(false);
            setRateItemType(-1);
            setRateItemValue(0.0D);
        }
        catch(Exception exception) { }
    }

    public Vector<String> getExportFields()
    {
        // The six names added here must match, one for one and in order, the six values appended
        // in getExportValues.
        Vector<String> v = super.getExportFields();
        v.addElement("rate_item_type");
        v.addElement("show_value");
        v.addElement("rate_item_value");
        v.addElement("text_1");
        v.addElement("text_2");
        v.addElement("subscribed_date");
        return v;
    }

    public Vector<String> getExportValues() throws Exception
    {
        Vector<String> v = super.getExportValues();
        v.addElement(String.valueOf(getRateItemType()));
        // The flag is exported as the text true or false, not as the stored 1 or 0.
        v.addElement(String.valueOf(showValue()));
        v.addElement(String.valueOf(getRateItemValue()));
        v.addElement(getString("text_1"));
        v.addElement(getString("text_2"));
        // The subscribed date is read straight from date_3, the same column setSubscribedDate
        // writes.
        wv.Date subDate = (wv.Date)get("date_3");
    CADate icsubDate = CADate.convert(subDate);
    v.addElement(icsubDate.toString());
        return v;
    }

    public void setRateItemType(int rateItemType)
    {
        put("enum_7", rateItemType);
    }

    public int getRateItemType()
    {
        return getInteger("enum_7");
    }

    public void setShowValue(boolean showValue)
    {
        // Stored as 1 or 0; showValue reads any non-zero integer as true.
        put("enum_8", showValue ? 1 : 0);
    }

    public boolean showValue()
    {
        return getInteger("enum_8") != 0;
    }

    public void setRateItemValue(double rateItemValue)
    {
        put("numeric_1", rateItemValue);
    }

    public double getRateItemValue()
    {
        return getDouble("numeric_1");
    }

    public boolean isBudget()
    {
        return false;
    }

    public void setSubscribedDate(wv.Date subDate)
    {
        put("date_3", subDate);
    }

    public wv.Date getSubscribedDate()
    {
        return (wv.Date)get("date_3");
    }
}
