package com.ca.usm.billing.AccountManager;

import com.ca.usm.billing.Currency;
import com.ca.usm.billing.StatementEngine.Statement;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.util.DateTime;

import java.io.InvalidObjectException;
import java.util.Properties;
import java.util.Vector;

import wv.Date;

/**
 * Prepay Payment Method.
 */
public class PrePay extends CPaymentMethod {

    /**
     * Package level constructor.
     */
    PrePay() {
    }

    @Override
    public Vector<String> getExportFields() {
        Vector<String> fields = super.getExportFields();
        // These names are appended after the parent's and must keep the same order as the values
        // in getExportValues.
        fields.addElement("pm_deposited_amount");
        fields.addElement("pm_applied_amount");
        fields.addElement("pm_payment_date");
        return fields;
    }

    @Override
    public Vector<String> getExportValues() throws Exception {
        Vector<String> values = super.getExportValues();
        values.addElement(getDepositedAmount().toString());
        values.addElement(getAppliedAmount().toString());
        // The payment date is converted without a null check.
        values.addElement(DateTime.wvDateToString(getPaymentDate()));
        return values;
    }

    @Override
    public void importData(Properties data) throws Exception {
        super.importData(data);
        // The properties must hold all three keys, because each value is parsed straight into a
        // Currency or a date.
        setDepositedAmount(new Currency(data.getProperty("pm_deposited_amount")));
        setAppliedAmount(new Currency(data.getProperty("pm_applied_amount")));
        setPaymentDate(DateTime.stringToWvDate(data.getProperty("pm_payment_date")));
    }

    /**
     * Sets the deposited amount.
     *
     * @param depositedAmount Currency
     */
    public void setDepositedAmount(Currency depositedAmount) {
        // The amount is kept as a double in the generic "numeric_1" column, so it carries only
        // double precision.
        put("numeric_1", depositedAmount.doubleValue());
    }

    /**
     * Gets the deposited amount.
     *
     * @return Currency
     */
    public Currency getDepositedAmount() {
        return (new Currency(getDouble("numeric_1")));
    }

    /**
     * Sets the applied amount.
     *
     * @param appliedAmount Currency
     */
    public void setAppliedAmount(Currency appliedAmount) {
        put("numeric_2", appliedAmount.doubleValue());
    }

    /**
     * Gets the applied amount.
     *
     * @return Currency
     */
    public Currency getAppliedAmount() {
        return (new Currency(getDouble("numeric_2")));
    }

    /**
     * Sets the payment date.
     *
     * @param paymentDate Date
     */
    public void setPaymentDate(Date paymentDate) {
        put("date_1", paymentDate);
    }

    /**
     * Gets the payment date.
     *
     * @return Date
     */
    public Date getPaymentDate() {
        return ((Date) get("date_1"));
    }

    /**
     * prePersist: Called just prior to Persisting this object.
     *
     * @return IDataObject
     * @throws Exception
     */
    @Override
    protected IDataObject prePersist() throws Exception {
        return super.prePersist();
    }

    /**
     * Apply payment allows for the direct payment of money for this payment
     * method. This method is use as part of the payment process. The provided
     * BillingAccount, Statement and amount are placed on a payment transaction
     * which is returned. If the amount completes this payment method, then
     * the payment method status will be set to "closed".
     *
     * @param ba               BillingAccount The billing account to add the payment
     * @param statement        Statement That statement that is being paid if during commit
     *                         processing other than null
     * @param paymentAmount    Currency payment amount
     * @param paymentResponse  String payment response description
     * @param comment          String Any comments concerning the payment to be added to Payment.
     * @param postDate         Date when the payment will be posted to the StatementEngine.
     * @param chargeType       int charge type of the payment
     * @return PaymentTransaction If the payment amount is the amount of the outstanding balance
     * for this Payment Method, then the Payment Method will be set to "Closed".
     * @throws InvalidObjectException Exception
     */
    @Override
    public PaymentTran
            applyPayment(BillingAccount ba, Statement statement,
                         Currency paymentAmount, String paymentResponse,
                         String comment, Date postDate,
                         int chargeType) throws InvalidObjectException {
        Currency amountDue = paymentAmount;
        Currency newAppliedAmount = null;
        Currency currentAppliedAmt = getAppliedAmount();
        // The open balance is the deposit minus what has already been applied. For example, 100
        // deposited and 30 applied leaves 70.
        Currency balAmt = getDepositedAmount().subtract(currentAppliedAmt);

        // If the amount to be paid equals or exceeds the balance amount,
        // then the balance is applied and the status is set to 'Closed'
        if (amountDue.compareTo(balAmt) == 0) {
            newAppliedAmount = balAmt;
            // Compute total applied amount
            setAppliedAmount(currentAppliedAmt.add(balAmt));
            setStatus(3);
            setClosedDate(postDate);
        } else if (amountDue.compareTo(balAmt) == -1) {
            newAppliedAmount = amountDue;
            // Compute total applied amount
            setAppliedAmount(currentAppliedAmt.add(amountDue));
        } else {
            // A payment of 90 applies only the 70 balance and closes the method. The extra 20 is
            // not recorded here.
            newAppliedAmount = balAmt;
            // Compute total applied amount
            setAppliedAmount(currentAppliedAmt.add(balAmt));
            setStatus(3);
            setClosedDate(postDate);
        }
        // The parent receives the capped amount, not the requested paymentAmount.
        PaymentTran pt = super.applyPayment(ba, statement,
                newAppliedAmount,
                paymentResponse, comment,
                postDate, chargeType);

        // Set the payment date
        if (pt != null) pt.setPaymentDate(getOpenedDate());
        return pt;

    }
}
