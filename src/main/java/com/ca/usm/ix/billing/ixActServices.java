/*
 * Narrows the parent transaction export to a three-column layout (code, account label, amount),
 * grouped on code and account number, and offers no parameter help of its own.
 */
package com.ca.usm.ix.billing;

import java.util.Vector;

public class ixActServices extends ixActTxns
{
    public Vector<String> getFields()
    {
        Vector<String> fields = new Vector<String>();

        fields.addElement("code");
        fields.addElement("account_label");
        fields.addElement("amount");

        return fields;
    }

    /**
     * Groups on account_no although getFields lists account_label, so rows for different accounts
     * stay separate even when their labels match.
     */
    public Vector<String> getGroupByFields()
    {
        Vector<String> fields = new Vector<String>();

        fields.addElement("code");
        fields.addElement("account_no");

        return fields;
    }

    public String getParamHelp(int command)
    {
        return null;
    }
}
