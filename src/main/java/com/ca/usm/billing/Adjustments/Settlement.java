package com.ca.usm.billing.Adjustments;

import com.ca.usm.billing.BillingObject;
import com.ca.usm.billing.Currency;
import com.ca.usm.contentInterface.PropertyNotSetException;
import com.ca.usm.datasource.IDataObject;
import com.ca.usm.util.DateTime;

import java.io.InvalidObjectException;

import wv.Date;

/**
 * This class is used to represent Settlement table. In many cases, this table is called Settlement slip
 */

public class Settlement extends BillingObject {
    public static final int AS_RECEIVABLE = 0;
    public static final int AS_PAYABLE = 1;
    public static final int ST_DELETED = 0;
    public static final int ST_RECORDED = 1;
    public static final int ST_UNSETTLED = 2;
    public static final int ST_SETTLED = 3;
    public static final int IV_SHOW_SHOWN = 0;
    public static final int IV_SHOW_NO = 1;
    public static final int IV_SHOW_YES = 2;

    /**
     * Creates a new Settlement instance, with table name usm_settlement
     */
    public Settlement() {
        // Starting in ST_RECORDED stamps recorded_date, which prePersist requires. ST_RECORDED is
        // a case setStatus accepts, so the ignored exception does not come from an invalid status.
        super("usm_settlement");
        try {
            setStatus(ST_RECORDED);
        } catch (Exception ex) { }
    }

    public String[] getPrimaryKeys() {
        String[] keys = {"settlement_no"};
        return keys;
    }

    /**
     * returns the primary key
     * @throws InvalidObjectException if the settlement was not yet persisted
     */
    public int getSettlementNo() throws InvalidObjectException {
        // settlement_no exists only after the row is stored, so a new object has no key to return.
        if (isNew()) {
            throw new InvalidObjectException("Cannot call this method on a non-persistent object.");
        }
        return getInteger("settlement_no");
    }

    /**
     * Linking the adjustment back to the Customer Violation or adjustment table
     */
    public int getAdjustmentNo() {
        return getInteger("adjustment_id");
    }

    public void setAdjustmentNo(int adjustmentNo) {
        put("adjustment_id", adjustmentNo);
    }

    /**
     * @return domain
     */
    public String getDomain() {
        return getString("domain");
    }

    public void setDomain(String domain) {
        put("domain", domain);
    }

    public void setAccountNo(String accountNo) {
        put("account_no", accountNo);
    }

    public String getAccountNo() {
        return getString("account_no");
    }

    public String getSettleDomain() {
        return getString("settle_domain");
    }

    public void setSettleDomain(String domain) {
        put("settle_domain", domain);
    }

    public void setSettleAccount(String account) {
        put("settle_account", account);
    }

    public String getSettleAccount() {
        return getString("settle_account");
    }

    public void setSettleUser(String user) {
        put("settle_user", user);
    }

    public String getSettleUser() {
        return getString("settle_user");
    }

    /**
     * Set the nature of the settlement
     * @param type   AS_RECEIVABLE or AS_PAYABLE
     */
    public void setType(int type) {
        put("type", type);
    }

    /**
     * @return  AS_RECEIVABLE or  AS_PAYABLE
     */
    public int getType() {
        return getInteger("type");
    }

    /**
     * Set the status of a settlement
     * @param status  It must be one of ST_RECORDED, ST_UNSETTLED or ST_SETTLED
     * @exception PropertyNotSetException  if <code>status</code> does not match any of above enumeration values
     *
     */
    public void setStatus(int status) throws PropertyNotSetException {
        // Each accepted state stamps its own date field with today's GMT date. Setting the same
        // status again overwrites that date. ST_DELETED is not accepted here and falls to the
        // default branch.
        Date now = DateTime.getTodayAsGMT();
        switch (status) {
            case ST_RECORDED:
                setRecordedDate(now);
                break;
            case ST_UNSETTLED:
                setUnsettledDate(now);
                break;
            case ST_SETTLED:
                setSettledDate(now);
                break;
            default:
                throw new PropertyNotSetException("Invalid status: "+status);
        }
        // The status is written only after the date is stamped. An invalid status throws first and
        // leaves both the status and the dates unchanged.
        put("status", status);
    }

    /**
     *
     * @return status
     */
    public int getStatus() {
        return getInteger("status");
    }

    /**
     *
     * @return Date of the date when settlement is put into recorded state
     */
    public Date getRecordedDate() {
        return (Date)get("recorded_date");
    }

    public void setRecordedDate(Date recordedDate) {
        put("recorded_date", recordedDate);
    }

    /**
     *
     * @return Date of the date when settlement is put into unsettled state
     */
    public Date getUnsettledDate() {
        return (Date)get("unsettled_date");
    }

    public void setUnsettledDate(Date unsettledDate) {
        put("unsettled_date", unsettledDate);
    }

    /**
     *
     * @return Date of Date when settlement is put into settled state
     */
    public Date getSettledDate() {
        return (Date)get("settled_date");
    }

    public void setSettledDate(Date settledDate) {
        put("settled_date", settledDate);
    }

    public double getAmount() {
        return getDouble("amount");
    }

    public void setAmountC(Currency amount) {
        // Every amount change re-derives the status: ST_SETTLED when amount_settled is at least
        // the amount, otherwise ST_RECORDED, which also refreshes recorded_date. Example: amount
        // 100 with 40 settled gives ST_RECORDED, and with 100 settled gives ST_SETTLED. This path
        // never yields ST_UNSETTLED.
        put("amount", amount.doubleValue());
        try {
            Currency amountSettled = new Currency(getAmountSettled());
            if (amountSettled.compareTo(amount)>=0) {
                setStatus(ST_SETTLED);
            }
            else {
                setStatus(ST_RECORDED);
            }
        } catch (Exception ex) {  }
    }

    public void setAmount(double amount) {
        setAmountC(new Currency(amount));
    }

    public double getAmountSettled() {
        return getDouble("amount_settled");
    }

    public void setAmountSettledC(Currency amountSettled) {
        put("amount_settled", amountSettled.doubleValue());
        // Re-applying the current amount re-runs the status check against the new settled value.
        setAmount(getAmount());
    }

    public void setAmountSettled(double amount) {
        setAmountSettledC(new Currency(amount));
    }

    public String getComments() {
        return getString("comments");
    }

    public void setComments(String comments) {
        put("comments", comments);
    }

    public int getStatementID() {
        // The statement ID is kept in the generic enum_1 column.
        return getInteger("enum_1");
    }

    public void setStatementID(int statementID) {
        put("enum_1", statementID);
    }

    @Override
    public IDataObject prePersist() throws Exception{
        // A type of -1 is treated as not set, and the row is not persisted until setType has been
        // called.
        if (getType()==-1) {
            throw new InvalidObjectException("You must first set the type of settlement.");
        }
        if (getRecordedDate()==null) {
            throw new InvalidObjectException("You must first set the recorded date.");
        }
        return super.prePersist();
    }

}
