/*
 * Implements a tip payment method that records who the tip goes to and a tip type (TT_NORMAL or
 * TT_HOLIDAY) in generic columns of the inherited payment-method record. Export and import add
 * these two fields after the parent's, using the same property names. When a payment is applied,
 * the parent builds the payment transaction and this class then copies the recipient and tip type
 * onto it.
 */
package com.ca.usm.billing.AccountManager;

import com.ca.usm.billing.Currency;
import com.ca.usm.billing.StatementEngine.Statement;

import java.io.InvalidObjectException;
import java.util.Properties;
import java.util.Vector;

public class Tip extends CPaymentMethod
{

    /**
     * Package-private, so only code in this package can create a tip.
     */
    Tip()
    {
    }

    public Vector<String> getExportFields()
    {
        Vector<String> v = super.getExportFields();
        v.addElement("pm_tip_type");
        v.addElement("pm_tip_to");
        return v;
    }

    public Vector<String> getExportValues()
        throws Exception
    {
        Vector<String> v = super.getExportValues();
        // Written as a decimal string so importData can read it back with Integer.parseInt.
        v.addElement(Integer.valueOf(getTipType()).toString());
        v.addElement(getToWho());
        return v;
    }

    public void importData(Properties data)
        throws Exception
    {
        super.importData(data);
        String cvalue = data.getProperty("pm_tip_type");
        // A missing or non-numeric pm_tip_type makes parseInt throw, so import fails before the
        // recipient is set.
        setTipType(Integer.parseInt(cvalue));
        setToWho(data.getProperty("pm_tip_to"));
    }

    public void setToWho(String toWho)
    {
        put("text_1", toWho);
    }

    public String getToWho()
    {
        return getString("text_1");
    }

    public void setTipType(int tipType)
    {
        put("type_2", tipType);
    }

    public int getTipType()
    {
        return getInteger("type_2");
    }

    public PaymentTran applyPayment(BillingAccount ba, Statement statement, Currency paymentAmount, String paymentResponse, String comment, wv.Date postDate, int chargeType)
        throws InvalidObjectException
    {
        // Charge type 3 is passed to the parent as 1; every other value goes through unchanged.
        if(chargeType == 3)
            chargeType = 1;
        // A null response becomes an empty string before the parent sees it.
        if(paymentResponse == null)
            paymentResponse = "";
        PaymentTran pt = super.applyPayment(ba, statement, paymentAmount, paymentResponse, comment, postDate, chargeType);
        // The parent may return null, in which case nothing is copied and null is returned.
        if(pt != null)
        {
            pt.setPaymentIdentifier(getToWho());
            pt.setPaymentType2(getTipType());
        }
        return pt;
    }

    public static final int TT_NORMAL = 0;
    public static final int TT_HOLIDAY = 1;
}
