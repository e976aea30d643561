package com.ca.usm.billing.AccountManager;

import com.ca.usm.billing.BillingConfig;
import com.ca.usm.billing.BillingConfigObject;
import com.ca.usm.billing.StatementEngine.SEutil;
import com.ca.usm.billing.StatementEngine.StatementEngine;
import com.ca.usm.datasource.CADate;
import com.ca.usm.util.DateTime;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wv.Date;

/**
 * Periodic transactions contained within an Account.
 */
public class PeriodicTran extends Transaction {

    private static final Log log = LogFactory.getLog(PeriodicTran.class);

    /**
     * Period type codes stored in "period_type". A new instance starts as PT_ONETIME.
     */
    public static final int PT_ONETIME = -1;            // for one time fee
    public static final int PT_DAILY = 0;               // for daily period types
    public static final int PT_WEEKLY = 1;              // for weekly period types
    public static final int PT_MONTHLY = 2;             // for monthly period types
    public static final int PT_NA = 3;                  // for period_type_interval none


    /**
     * Defaults describe a one-time fee with interval 1 and no proration, multiplier or periods.
     * Exceptions from the setters are ignored, so a failed default leaves that field unset.
     */
    public PeriodicTran() {
        try {
            setProrateValue(0);
            setNumPeriods(0);
            setAdvancedPeriods(0);
            setPeriodType(PT_ONETIME);
            setPeriodTypeInterval(1);
            setPeriodMultiplier(0.0);

        } catch (Exception e) {
        }
    }

    @Override
    public Vector<String> getExportFields() {
        // Names are appended after the parent's names, and their order must match the values
        // appended in getExportValues.
        Vector<String> fields = super.getExportFields();
        fields.addElement("period_from");
        fields.addElement("period_to");
        fields.addElement("prorate_value");
        fields.addElement("period_multiplier");
        fields.addElement("num_periods");
        fields.addElement("advanced_periods");
        fields.addElement("period_type");
        fields.addElement("period_type_interval");
        return fields;
    }

    @Override
    public Vector<String> getExportValues() throws Exception {
        // Values follow the same order as getExportFields. A null from or to date is exported as
        // an empty string, not skipped, so the columns stay aligned.
        Vector<String> values = super.getExportValues();
        String dateStr = "";
        Date date = getFromDate();
        if (date != null) {
            dateStr = DateTime.wvDateToString(date);
        }
        values.addElement(dateStr);
        dateStr = "";
        date = getToDate();
        if (date != null) {
            dateStr = DateTime.wvDateToString(date);
        }
        values.addElement(dateStr);
        values.addElement(String.valueOf(getProrateValue()));
        values.addElement(String.valueOf(getPeriodMultiplier()));
        values.addElement(String.valueOf(getNumPeriods()));
        values.addElement(String.valueOf(getAdvancedPeriods()));
        values.addElement(String.valueOf(getPeriodType()));
        values.addElement(String.valueOf(getPeriodTypeInterval()));
        return values;
    }

    /**
     * Sets the prorate value.
     *
     * @param prorateValue prorateValue
     */
    public void setProrateValue(int prorateValue) {
        put("prorate_value", prorateValue);
    }

    public int getProrateValue() {
        return getInteger("prorate_value");
    }

    public void setPeriodMultiplier(double periodMultiplier) {
        put("period_multiplier", periodMultiplier);
    }

    public double getPeriodMultiplier() {
        return getDouble("period_multiplier");
    }

    public void setNumPeriods(int numPeriods) {
        put("num_periods", numPeriods);
    }

    public int getNumPeriods() {
        return getInteger("num_periods");
    }

    public void setPeriodType(int periodType) {
        put("period_type", periodType);
    }

    public int getPeriodType() {
        return getInteger("period_type");
    }

    public void setPeriodTypeInterval(int periodTypeInterval) {
        put("period_type_interval", periodTypeInterval);
    }

    public int getPeriodTypeInterval() {
        return getInteger("period_type_interval");
    }

    public void setAdvancedPeriods(int advancedPeriods) {
        put("advanced_periods", advancedPeriods);
    }

    public int getAdvancedPeriods() {
        return getInteger("advanced_periods");
    }

    public void setFromDate(Date fromDate) {
        // The from date lives in the generic "date_1" column and the to date in "date_2".
        put("date_1", fromDate);
    }

    public Date getFromDate() {
        return (Date) get("date_1");
    }

    public void setToDate(Date toDate) {
        put("date_2", toDate);
    }

    public Date getToDate() {
        return (Date) get("date_2");
    }

    /**
     * reverseTransaction: Creates an iterator of Transactions that can be used
     * to reverse this Transaction.
     *
     * @param startDate Date To start the reversal
     * @param endDate   Date - date to end the reversal
     * @param postDate  Date posting date
     * @return Iterator Transactions to reverse this transaction
     */
    @Override
    public Iterator<?> reverseTransaction(CADate startDate, CADate endDate, CADate postDate)
            throws Exception {
        log.trace(">>> Inside reverseTranscation.");
        // Check if the transaction is a Statment Transaction.
        if (getType() == TY_RATE_ITEM) {
            // Check if this is an Installment Total
            StatementTran stxn = (StatementTran) this;
            // An installment total of -1 or more returns an empty iterator, so no reversal is
            // built.
            if (stxn.getInstallmentTotal() > -1) {
                // If this is an Installment Total then the Reversal transactions
                // should not be created.
                return new Vector<Object>().iterator();
            }
        }

        // Both schedule dates are converted to the time zone of startDate, so startDate must not
        // be null.
        CADate fromDate = CADate.convert(this.getFromDate(), startDate.getTimeZone());
        CADate toDate = CADate.convert(this.getToDate(), startDate.getTimeZone());

        if (log.isDebugEnabled()) {
            log.debug("\tTransaction from date: " + fromDate.toString());
            log.debug("\tTransaction to date: " + toDate.toString());
        }

        // revStartDate is the caller's startDate object, not a copy, so setting its time of day
        // below changes the caller's value.
        CADate revStartDate = startDate;
        CADate revEndDate = endDate;
        // If the end date of the reversal is null (indefinite) then the to date of the
        // transaction must be used.
        if (revEndDate == null) {
            log.debug("\tSuspension end date is indefinite, setting to the transaction to date.");
            // With an indefinite end, the reversal runs to the end of the schedule.
            revEndDate = toDate;
        }

        // Set the time of day of the reversal dates to the same time as the
        // transaction from and to dates.
        revStartDate.setTimeOfDay(fromDate);
        revEndDate.setTimeOfDay(toDate);

        if (log.isDebugEnabled()) {
            log.debug("\tSuspension/reverse start date: " + revStartDate.toString());
            log.debug("\tSuspension/reverse end date: " + revEndDate.toString());
        }


        // If the start and end dates for the reverse transactions are prior
        // to the schedule or after the end of the schedule then no reversal
        // transactions are required.
        boolean bUseTime = BillingConfig.useTime();
        // The reversal window must overlap the schedule: it must end on or after the from date and
        // start on or before the to date. For a Jan 1 to Jan 31 schedule and a Jan 20 to Feb 10
        // window, the clamped window is Jan 20 to Jan 31. bUseTime decides whether the time of day
        // is compared.
        if (revEndDate.compareTo(fromDate, bUseTime) >= 0 &&
                revStartDate.compareTo(toDate, bUseTime) <= 0) {
            // If the start or end dates for the revers are outside the range of
            // this charge schedule, set them to the schedule dated.
            if (revStartDate.compareTo(fromDate, bUseTime) < 0) {
                revStartDate = fromDate;
            }
            if (revEndDate.compareTo(toDate, bUseTime) > 0) {
                revEndDate = toDate;
            }

            if (log.isDebugEnabled()) {
                log.debug("\tCalculated reverseTransaction post date: " +
                        postDate);
                log.debug("\tCalculated reverseTransaction start date: " +
                        revStartDate.toString());
                log.debug("\tCalculated reverseTransaction end date: " +
                        revEndDate.toString());
            }

            // Clone this transaction and flip its charge type for the reversal.
            PeriodicTran reverseTran = (PeriodicTran) clone();
            // Charge type 1 becomes 0, and any other value becomes 1.
            int chargeType = (getChargeType() == CT_DEBIT) ? CT_CREDIT : CT_DEBIT;

            reverseTran.setChargeType(chargeType);
            // The reverse count goes one past the original's. The statement id is reset to -1 and
            // the clone points back to this transaction.
            reverseTran.setReverse(getReverse() + 1);
            reverseTran.setStatementID(-1);
            reverseTran.setReverseTran(this);
            // If no posting date is given, use the current GMT time.
            if (postDate == null) {
                // Without a posting date, the reversal is posted at the current GMT time.
                reverseTran.setPostDate(CADate.getGMT().toWvDate());
            } else {
                reverseTran.setPostDate(postDate.toWvDateAndGMT());
            }

            // Convert the information into a SEutil format to be sent to the Util routine.
            int[] billingCycleInfo = SEutil.convertBillingCycleInfo(null, getPeriodType(), getPeriodTypeInterval());

            // Create a Vector of the reverse transactions.
            Hashtable props = StatementEngine.getConfProp();
            // The "prorate_online" entry must exist in the configuration, or getValueAsBoolean
            // throws a NullPointerException.
            BillingConfigObject bProrate = (BillingConfigObject) props.get("prorate_online");
            Vector<?> vReverseTrans = SEutil.buildTransactionList(reverseTran, null, false, bProrate.getValueAsBoolean(), true, revEndDate, revStartDate, false, billingCycleInfo, false, false, 0);

            // Return a vector iterator set to the reverse transactions.
            return (vReverseTrans.iterator());
        }
        // Return a empty vector iterator set if no reverse transactions required.
        return (new Vector<Object>().iterator());
    }
}
