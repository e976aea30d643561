package com.ca.usm.soap.axisInterfaces;

/**
 * BillingAccount object
 */
public class BillingAccount {

    /**
     * All fields below are plain holders with no validation. String fields start as null and int
     * fields start as 0, so a 0 read back may mean the value was never set.
     */
    private String accountLabel;

    /**
     * The account ID is held as text, unlike the int identifiers such as lastStatementID, so it
     * must be compared with equals rather than ==.
     */
    private String accountID;

    /**
     * Numeric code with no range check; setAccountType accepts any int.
     */
    private int accountType;

    /**
     * Stored as an int rather than a boolean, so any value, not only 0 or 1, can be set.
     */
    private int activity;

    /**
     * Code value kept as an int; this class does no mapping from codes to names.
     */
    private int aggregationType;

    /**
     * Held as an int flag; setAutomaticInvoicing accepts any int, including negatives.
     */
    private int automaticInvoicing;

    /**
     * Dates in this class are kept as Strings. Nothing here parses or checks their format, so a
     * malformed date only shows up in whatever reads it.
     */
    private String billDate;

    /**
     * Kept as text while billingCycleInterval is an int. The two are set independently and nothing
     * here keeps them consistent.
     */
    private String billingCycle;

    /**
     * Text date, set independently of billDate with no ordering check between them.
     */
    private String billingCycleDate;

    /**
     * Defaults to 0 when unset; no lower bound is enforced.
     */
    private int billingCycleInterval;

    /**
     * Numeric code with no range check.
     */
    private int billingType;

    /**
     * Stays null while unset; nothing here ties it to status.
     */
    private String closedDate;

    /**
     * Free text; may be null or empty.
     */
    private String comments;

    /**
     * Amounts are kept as Strings, so the exact text survives without floating-point rounding. Any
     * arithmetic needs the caller to parse them first.
     */
    private String creditAmountC;

    /**
     * currency, currencySymbol and currencyTypeCode are three separate fields; setting one does
     * not update the others.
     */
    private String currency;

    private String currencySymbol;

    private String currencyTypeCode;

    /**
     * Defaults to 0 when unset; negative values are accepted.
     */
    private int daysDue;

    /**
     * Kept as text, like creditAmountC; no sign or format is checked.
     */
    private String debitAmountC;

    /**
     * domain and parentDomain are independent Strings; nothing checks that they differ or form a
     * chain.
     */
    private String domain;

    /**
     * Defaults to 0; nothing checks it against daysDue.
     */
    private int graceDays;

    private String invoiceMethod;

    private String invoiceSentDate;

    /**
     * The class does not override equals or hashCode, so two instances with the same key are still
     * different objects in sets and maps.
     */
    private String key;

    private String lastInvoiceDate;

    /**
     * Held as an int while notifyStmtID is a String; the two are neither converted nor linked
     * here.
     */
    private int lastStatementID;

    private int notificationDays;

    private String notificationMethod;

    private String notifyStmtID;

    private String notifyStmtMethod;

    /**
     * int rather than boolean; any value is accepted.
     */
    private int notifyStmtSent;

    private int notifyStmtTo;

    private String openedDate;

    private String parentDomain;

    private int paymentAppliedMethod;

    private String paymentMethod;

    private String planSetCode;

    private String purchaseOrderNo;

    /**
     * int rather than boolean; any value is accepted.
     */
    private int revenueSharingAccount;

    /**
     * Paired with statusReason, but each one is set on its own.
     */
    private int status;

    private String statusReason;

    private int summarizeStatements;

    /**
     * int rather than boolean; any value is accepted.
     */
    private int taxable;

    /**
     * Stays null until set; nothing checks it against domain.
     */
    private String tenantID;

    /**
     * Returns the account id of the BillingAccount.
     *
     * @return the accountID
     */
    public String getAccountID() {
        // Returns null if setAccountID was never called.
        return accountID;
    }

    /**
     * Sets the account id of the BillingAccount.
     *
     * @param accountID
     *            the accountID to set
     */
    public void setAccountID(final String accountID) {
        // Stores the reference as passed; null is accepted and replaces any earlier value.
        this.accountID = accountID;
    }

    /**
     * Returns the account label of the BillingAccount.
     *
     * @return the accountLabel
     */
    public String getAccountLabel() {
        return accountLabel;
    }

    /**
     * Sets the account label of the BillingAccount.
     *
     * @param accountLabel
     *            the accountLabel to set
     */
    public void setAccountLabel(final String accountLabel) {
        this.accountLabel = accountLabel;
    }

    /**
     * Returns the account type of the BillingAccount.
     *
     * @return the accountType
     */
    public int getAccountType() {
        return accountType;
    }

    /**
     * Sets the account type of the BillingAccount.
     *
     * @param accountType
     *            the accountType to set
     */
    public void setAccountType(final int accountType) {
        this.accountType = accountType;
    }

    /**
     * Returns the activity of the BillingAccount.
     *
     * @return the activity
     */
    public int getActivity() {
        return activity;
    }

    /**
     * Sets the activity of the BillingAccount.
     *
     * @param activity
     *            the activity to set
     */
    public void setActivity(final int activity) {
        this.activity = activity;
    }

    /**
     * Returns the aggregation type of the BillingAccount.
     *
     * @return the aggregationType
     */
    public int getAggregationType() {
        return aggregationType;
    }

    /**
     * Sets the aggregation type of the BillingAccount.
     *
     * @param aggregationType
     *            the aggregationType to set
     */
    public void setAggregationType(final int aggregationType) {
        this.aggregationType = aggregationType;
    }

    /**
     * Returns the automatic invoicing value of the BillingAccount.
     *
     * @return the automaticInvoicing
     */
    public int getAutomaticInvoicing() {
        return automaticInvoicing;
    }

    /**
     * Sets the automatic invoicing value of the BillingAccount.
     *
     * @param automaticInvoicing
     *            the automaticInvoicing to set
     */
    public void setAutomaticInvoicing(final int automaticInvoicing) {
        this.automaticInvoicing = automaticInvoicing;
    }

    /**
     * Returns the bill date of the BillingAccount.
     *
     * @return the billDate
     */
    public String getBillDate() {
        return billDate;
    }

    /**
     * Sets the bill date of the BillingAccount.
     *
     * @param billDate
     *            the billDate to set
     */
    public void setBillDate(final String billDate) {
        this.billDate = billDate;
    }

    /**
     * Returns the billing cycle of the BillingAccount.
     *
     * @return the billingCycle
     */
    public String getBillingCycle() {
        return billingCycle;
    }

    /**
     * Sets the billing cycle of the BillingAccount.
     *
     * @param billingCycle
     *            the billingCycle to set
     */
    public void setBillingCycle(final String billingCycle) {
        this.billingCycle = billingCycle;
    }

    /**
     * Returns the billing cycle date of the BillingAccount.
     *
     * @return the billingCycleDate
     */
    public String getBillingCycleDate() {
        return billingCycleDate;
    }

    /**
     * Sets the billing cycle date of the BillingAccount.
     *
     * @param billingCycleDate
     *            the billingCycleDate to set
     */
    public void setBillingCycleDate(final String billingCycleDate) {
        this.billingCycleDate = billingCycleDate;
    }

    /**
     * Returns the billing cycle interval of the BillingAccount.
     *
     * @return the billingCycleInterval
     */
    public int getBillingCycleInterval() {
        return billingCycleInterval;
    }

    /**
     * Sets the billing cycle interval of the BillingAccount.
     *
     * @param billingCycleInterval
     *            the billingCycleInterval to set
     */
    public void setBillingCycleInterval(final int billingCycleInterval) {
        this.billingCycleInterval = billingCycleInterval;
    }

    /**
     * Returns the billing type of the BillingAccount.
     *
     * @return the billingType
     */
    public int getBillingType() {
        return billingType;
    }

    /**
     * Sets the billing type of the BillingAccount.
     *
     * @param billingType
     *            the billingType to set
     */
    public void setBillingType(final int billingType) {
        this.billingType = billingType;
    }

    /**
     * Returns the closed date of the BillingAccount.
     *
     * @return the closedDate
     */
    public String getClosedDate() {
        return closedDate;
    }

    /**
     * Sets the closed date of the BillingAccount.
     *
     * @param closedDate
     *            the closedDate to set
     */
    public void setClosedDate(final String closedDate) {
        this.closedDate = closedDate;
    }

    /**
     * Returns the comments of the BillingAccount.
     *
     * @return the comments
     */
    public String getComments() {
        return comments;
    }

    /**
     * Sets the comments of the BillingAccount.
     *
     * @param comments
     *            the comments to set
     */
    public void setComments(final String comments) {
        this.comments = comments;
    }

    /**
     * Returns the credit amount of the BillingAccount.
     *
     * @return the creditAmountC
     */
    public String getCreditAmountC() {
        // Returns the stored text unchanged; it may be null.
        return creditAmountC;
    }

    /**
     * Sets the credit amount of the BillingAccount.
     *
     * @param creditAmountC
     *            the creditAmountC to set
     */
    public void setCreditAmountC(final String creditAmountC) {
        // No number parsing happens here, so a non-numeric value is accepted.
        this.creditAmountC = creditAmountC;
    }

    /**
     * Returns the currency of the BillingAccount.
     *
     * @return the currency
     */
    public String getCurrency() {
        return currency;
    }

    /**
     * Sets the currency of the BillingAccount.
     *
     * @param currency
     *            the currency to set
     */
    public void setCurrency(final String currency) {
        this.currency = currency;
    }

    /**
     * Returns the currency symbol of the BillingAccount.
     *
     * @return the currencySymbol
     */
    public String getCurrencySymbol() {
        return currencySymbol;
    }

    /**
     * Sets the currency symbol of the BillingAccount.
     *
     * @param currencySymbol
     *            the currencySymbol to set
     */
    public void setCurrencySymbol(final String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    /**
     * Returns the currency type code of the BillingAccount.
     *
     * @return the currencyTypeCode
     */
    public String getCurrencyTypeCode() {
        return currencyTypeCode;
    }

    /**
     * Sets the currency type code of the BillingAccount.
     *
     * @param currencyTypeCode
     *            the currencyTypeCode to set
     */
    public void setCurrencyTypeCode(final String currencyTypeCode) {
        this.currencyTypeCode = currencyTypeCode;
    }

    /**
     * Returns the days due of the BillingAccount.
     *
     * @return the daysDue
     */
    public int getDaysDue() {
        return daysDue;
    }

    /**
     * Sets the days due of the BillingAccount.
     *
     * @param daysDue
     *            the daysDue to set
     */
    public void setDaysDue(final int daysDue) {
        this.daysDue = daysDue;
    }

    /**
     * Returns the debit amount of the BillingAccount.
     *
     * @return the debitAmountC
     */
    public String getDebitAmountC() {
        return debitAmountC;
    }

    /**
     * Sets the debit amount of the BillingAccount.
     *
     * @param debitAmountC
     *            the debitAmountC to set
     */
    public void setDebitAmountC(final String debitAmountC) {
        this.debitAmountC = debitAmountC;
    }

    /**
     * Returns the domain of the BillingAccount.
     *
     * @return the domain
     */
    public String getDomain() {
        return domain;
    }

    /**
     * Sets the domain of the BillingAccount.
     *
     * @param domain
     *            the domain to set
     */
    public void setDomain(final String domain) {
        this.domain = domain;
    }

    /**
     * Returns the grace days of the BillingAccount.
     *
     * @return the graceDays
     */
    public int getGraceDays() {
        return graceDays;
    }

    /**
     * Sets the grace days of the BillingAccount.
     *
     * @param graceDays
     *            the graceDays to set
     */
    public void setGraceDays(final int graceDays) {
        this.graceDays = graceDays;
    }

    /**
     * Returns the invoice method of the BillingAccount.
     *
     * @return the invoiceMethod
     */
    public String getInvoiceMethod() {
        return invoiceMethod;
    }

    /**
     * Sets invoice method of the BillingAccount.
     *
     * @param invoiceMethod
     *            the invoiceMethod to set
     */
    public void setInvoiceMethod(final String invoiceMethod) {
        this.invoiceMethod = invoiceMethod;
    }

    /**
     * Returns the invoice sent date of the BillingAccount.
     *
     * @return the invoiceSentDate
     */
    public String getInvoiceSentDate() {
        return invoiceSentDate;
    }

    /**
     * Sets invoice sent date of the BillingAccount.
     *
     * @param invoiceSentDate
     *            the invoiceSentDate to set
     */
    public void setInvoiceSentDate(final String invoiceSentDate) {
        this.invoiceSentDate = invoiceSentDate;
    }

    /**
     * Returns the key of the BillingAccount.
     *
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * Sets key of the BillingAccount.
     *
     * @param key
     *            the key to set
     */
    public void setKey(final String key) {
        this.key = key;
    }

    /**
     * Returns the last invoice date of the BillingAccount.
     *
     * @return the lastInvoiceDate
     */
    public String getLastInvoiceDate() {
        return lastInvoiceDate;
    }

    /**
     * Sets last invoice date of the BillingAccount.
     *
     * @param lastInvoiceDate
     *            the lastInvoiceDate to set
     */
    public void setLastInvoiceDate(final String lastInvoiceDate) {
        this.lastInvoiceDate = lastInvoiceDate;
    }

    /**
     * Returns the last statement ID of the BillingAccount.
     *
     * @return the lastStatementID
     */
    public int getLastStatementID() {
        return lastStatementID;
    }

    /**
     * Sets last statement ID of the BillingAccount.
     *
     * @param lastStatementID
     *            the lastStatementID to set
     */
    public void setLastStatementID(final int lastStatementID) {
        this.lastStatementID = lastStatementID;
    }

    /**
     * Returns the notification days of the BillingAccount.
     *
     * @return the notificationDays
     */
    public int getNotificationDays() {
        return notificationDays;
    }

    /**
     * Sets notification days of the BillingAccount.
     *
     * @param notificationDays
     *            the notificationDays to set
     */
    public void setNotificationDays(final int notificationDays) {
        this.notificationDays = notificationDays;
    }

    /**
     * Returns the notification method of the BillingAccount.
     *
     * @return the notificationMethod
     */
    public String getNotificationMethod() {
        return notificationMethod;
    }

    /**
     * Sets notification method of the BillingAccount.
     *
     * @param notificationMethod
     *            the notificationMethod to set
     */
    public void setNotificationMethod(final String notificationMethod) {
        this.notificationMethod = notificationMethod;
    }

    /**
     * Returns the notify statement ID of the BillingAccount.
     *
     * @return the notifyStmtID
     */
    public String getNotifyStmtID() {
        return notifyStmtID;
    }

    /**
     * Sets notify statement ID of the BillingAccount.
     *
     * @param notifyStmtID
     *            the notifyStmtID to set
     */
    public void setNotifyStmtID(final String notifyStmtID) {
        this.notifyStmtID = notifyStmtID;
    }

    /**
     * Returns the notify statement method of the BillingAccount.
     *
     * @return the notifyStmtMethod
     */
    public String getNotifyStmtMethod() {
        return notifyStmtMethod;
    }

    /**
     * Sets notify statement method of the BillingAccount.
     *
     * @param notifyStmtMethod
     *            the notifyStmtMethod to set
     */
    public void setNotifyStmtMethod(final String notifyStmtMethod) {
        this.notifyStmtMethod = notifyStmtMethod;
    }

    /**
     * Returns the notify statement sent value of the BillingAccount.
     *
     * @return the notifyStmtSent
     */
    public int getNotifyStmtSent() {
        return notifyStmtSent;
    }

    /**
     * Sets notify statement sent value of the BillingAccount.
     *
     * @param notifyStmtSent
     *            the notifyStmtSent to set
     */
    public void setNotifyStmtSent(final int notifyStmtSent) {
        this.notifyStmtSent = notifyStmtSent;
    }

    /**
     * Returns the notify statement to value of the BillingAccount.
     *
     * @return the notifyStmtTo
     */
    public int getNotifyStmtTo() {
        return notifyStmtTo;
    }

    /**
     * Sets notify statement to value of the BillingAccount.
     *
     * @param notifyStmtTo
     *            the notifyStmtTo to set
     */
    public void setNotifyStmtTo(final int notifyStmtTo) {
        this.notifyStmtTo = notifyStmtTo;
    }

    /**
     * Returns the opened date of the BillingAccount.
     *
     * @return the openedDate
     */
    public String getOpenedDate() {
        return openedDate;
    }

    /**
     * Sets opened date of the BillingAccount.
     *
     * @param openedDate
     *            the openedDate to set
     */
    public void setOpenedDate(final String openedDate) {
        this.openedDate = openedDate;
    }

    /**
     * Returns the parent domain of the BillingAccount.
     *
     * @return the parentDomain
     */
    public String getParentDomain() {
        return parentDomain;
    }

    /**
     * Sets parent domain of the BillingAccount.
     *
     * @param parentDomain
     *            the parentDomain to set
     */
    public void setParentDomain(final String parentDomain) {
        this.parentDomain = parentDomain;
    }

    /**
     * Returns the payment applied method of the BillingAccount.
     *
     * @return the paymentAppliedMethod
     */
    public int getPaymentAppliedMethod() {
        return paymentAppliedMethod;
    }

    /**
     * Sets payment applied method of the BillingAccount.
     *
     * @param paymentAppliedMethod
     *            the paymentAppliedMethod to set
     */
    public void setPaymentAppliedMethod(final int paymentAppliedMethod) {
        this.paymentAppliedMethod = paymentAppliedMethod;
    }

    /**
     * Returns the payment method of the BillingAccount.
     *
     * @return the paymentMethod
     */
    public String getPaymentMethod() {
        return paymentMethod;
    }

    /**
     * Sets payment method of the BillingAccount.
     *
     * @param paymentMethod
     *            the paymentMethod to set
     */
    public void setPaymentMethod(final String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    /**
     * Returns the plan set code of the BillingAccount.
     *
     * @return the planSetCode
     */
    public String getPlanSetCode() {
        return planSetCode;
    }

    /**
     * Sets plan set code of the BillingAccount.
     *
     * @param planSetCode
     *            the planSetCode to set
     */
    public void setPlanSetCode(final String planSetCode) {
        this.planSetCode = planSetCode;
    }

    /**
     * Returns the purchase order of the BillingAccount.
     *
     * @return the purchaseOrderNo
     */
    public String getPurchaseOrderNo() {
        return purchaseOrderNo;
    }

    /**
     * Sets purchase order of the BillingAccount.
     *
     * @param purchaseOrderNo
     *            the purchaseOrderNo to set
     */
    public void setPurchaseOrderNo(final String purchaseOrderNo) {
        this.purchaseOrderNo = purchaseOrderNo;
    }

    /**
     * Returns the revenue sharing account of the BillingAccount.
     *
     * @return the revenueSharingAccount
     */
    public int getRevenueSharingAccount() {
        return revenueSharingAccount;
    }

    /**
     * Sets revenue sharing account of the BillingAccount.
     *
     * @param revenueSharingAccount
     *            the revenueSharingAccount to set
     */
    public void setRevenueSharingAccount(final int revenueSharingAccount) {
        this.revenueSharingAccount = revenueSharingAccount;
    }

    /**
     * Returns the status of the BillingAccount.
     *
     * @return the status
     */
    public int getStatus() {
        return status;
    }

    /**
     * Sets status of the BillingAccount.
     *
     * @param status
     *            the status to set
     */
    public void setStatus(final int status) {
        this.status = status;
    }

    /**
     * Returns the status reason of the BillingAccount.
     *
     * @return the statusReason
     */
    public String getStatusReason() {
        return statusReason;
    }

    /**
     * Sets status reason of the BillingAccount.
     *
     * @param statusReason
     *            the statusReason to set
     */
    public void setStatusReason(final String statusReason) {
        this.statusReason = statusReason;
    }

    /**
     * Returns the summarized statements of the BillingAccount.
     *
     * @return the summarizeStatements
     */
    public int getSummarizeStatements() {
        return summarizeStatements;
    }

    /**
     * Sets summarized statements of the BillingAccount.
     *
     * @param summarizeStatements
     *            the summarizeStatements to set
     */
    public void setSummarizeStatements(final int summarizeStatements) {
        this.summarizeStatements = summarizeStatements;
    }

    /**
     * Returns the taxable value of the BillingAccount.
     *
     * @return the taxable
     */
    public int getTaxable() {
        return taxable;
    }

    /**
     * Sets taxable value of the BillingAccount.
     *
     * @param taxable
     *            the taxable to set
     */
    public void setTaxable(final int taxable) {
        // Accepts any int; nothing restricts it to 0 or 1.
        this.taxable = taxable;
    }

    /**
     * Returns the tenant ID of the BillingAccount.
     *
     * @return the tenantID
     */
    public String getTenantID() {
        return tenantID;
    }

    /**
     * Sets tenant ID of the BillingAccount.
     *
     * @param tenantID
     *            the tenantID to set
     */
    public void setTenantID(final String tenantID) {
        this.tenantID = tenantID;
    }

}
