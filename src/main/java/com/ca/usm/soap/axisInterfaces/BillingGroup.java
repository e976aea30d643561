package com.ca.usm.soap.axisInterfaces;

/**
 * Billing group object.
 */
public class BillingGroup {

    /**
     * Fields below are plain holders with no validation. Strings start as null and ints as 0, so a
     * 0 may mean the value was never set.
     */
    private int automaticInvoicing;

    /**
     * Dates are held as Strings, and nothing here parses them.
     */
    private String billDate;

    private String billingCycle;

    /**
     * Defaults to 0 and has no lower bound; nothing links it to billingCycle.
     */
    private int billingCycleInterval;

    /**
     * This class does not copy it into any BillingAccount daysDue value.
     */
    private int daysDueDefault;

    private String domain;

    /**
     * int identifier that defaults to 0, so 0 cannot be told apart from an unset ID.
     */
    private int groupID;

    private String name;

    /**
     * periodStartDate and periodEndDate are set independently; nothing checks that the start comes
     * before the end.
     */
    private String periodEndDate;

    private String periodStartDate;

    private String reportDataID;

    /**
     * Free text; nothing checks it against a list of time zones.
     */
    private String timeZoneCode;

    /**
     * Numeric code with no range check.
     */
    private int type;

    /**
     * Returns the automatic invoicing value of the BillingGroup.
     *
     * @return the automaticInvoicing
     */
    public int getAutomaticInvoicing() {
        return automaticInvoicing;
    }

    /**
     * Sets the automatic invoicing value of the BillingGroup.
     *
     * @param automaticInvoicing
     *            the automaticInvoicing to set
     */
    public void setAutomaticInvoicing(final int automaticInvoicing) {
        this.automaticInvoicing = automaticInvoicing;
    }

    /**
     * Returns the bill date of the BillingGroup.
     *
     * @return the billDate
     */
    public String getBillDate() {
        return billDate;
    }

    /**
     * Sets the bill date of the BillingGroup.
     *
     * @param billDate
     *            the billDate to set
     */
    public void setBillDate(final String billDate) {
        this.billDate = billDate;
    }

    /**
     * Returns the billing cycle of the BillingGroup.
     *
     * @return the billingCycle
     */
    public String getBillingCycle() {
        return billingCycle;
    }

    /**
     * Sets the billing cycle of the BillingGroup.
     *
     * @param billingCycle
     *            the billingCycle to set
     */
    public void setBillingCycle(final String billingCycle) {
        this.billingCycle = billingCycle;
    }

    /**
     * Returns the billing cycle interval of the BillingGroup.
     *
     * @return the billingCycleInterval
     */
    public int getBillingCycleInterval() {
        return billingCycleInterval;
    }

    /**
     * Sets the billing cycle interval of the BillingGroup.
     *
     * @param billingCycleInterval
     *            the billingCycleInterval to set
     */
    public void setBillingCycleInterval(final int billingCycleInterval) {
        this.billingCycleInterval = billingCycleInterval;
    }

    /**
     * Returns the default days due of the BillingGroup.
     *
     * @return the daysDueDefault
     */
    public int getDaysDueDefault() {
        return daysDueDefault;
    }

    /**
     * Sets the default days due of the BillingGroup.
     *
     * @param daysDueDefault
     *            the daysDueDefault to set
     */
    public void setDaysDueDefault(final int daysDueDefault) {
        this.daysDueDefault = daysDueDefault;
    }

    /**
     * Returns the domain of the BillingGroup.
     *
     * @return the domain
     */
    public String getDomain() {
        return domain;
    }

    /**
     * Sets the domain of the BillingGroup.
     *
     * @param domain
     *            the domain to set
     */
    public void setDomain(final String domain) {
        this.domain = domain;
    }

    /**
     * Returns the group ID of the BillingGroup.
     *
     * @return the groupID
     */
    public int getGroupID() {
        return groupID;
    }

    /**
     * Sets the group ID of the BillingGroup.
     *
     * @param groupID
     *            the groupID to set
     */
    public void setGroupID(final int groupID) {
        this.groupID = groupID;
    }

    /**
     * Returns the name of the BillingGroup.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of the BillingGroup.
     *
     * @param name
     *            the name to set
     */
    public void setName(final String name) {
        this.name = name;
    }

    /**
     * Returns the period end date of the BillingGroup.
     *
     * @return the periodEndDate
     */
    public String getPeriodEndDate() {
        return periodEndDate;
    }

    /**
     * Sets the period end date of the BillingGroup.
     *
     * @param periodEndDate
     *            the periodEndDate to set
     */
    public void setPeriodEndDate(final String periodEndDate) {
        // Stores the value without comparing it to periodStartDate.
        this.periodEndDate = periodEndDate;
    }

    /**
     * Returns the period start date of the BillingGroup.
     *
     * @return the periodStartDate
     */
    public String getPeriodStartDate() {
        return periodStartDate;
    }

    /**
     * Sets the period start date of the BillingGroup.
     *
     * @param periodStartDate
     *            the periodStartDate to set
     */
    public void setPeriodStartDate(final String periodStartDate) {
        this.periodStartDate = periodStartDate;
    }

    /**
     * Returns the report data ID of the BillingGroup.
     *
     * @return the reportDataID
     */
    public String getReportDataID() {
        return reportDataID;
    }

    /**
     * Sets the report data ID of the BillingGroup.
     *
     * @param reportDataID
     *            the reportDataID to set
     */
    public void setReportDataID(final String reportDataID) {
        this.reportDataID = reportDataID;
    }

    /**
     * Returns the time zone code of the BillingGroup.
     *
     * @return the timeZoneCode
     */
    public String getTimeZoneCode() {
        return timeZoneCode;
    }

    /**
     * Sets the time zone code of the BillingGroup.
     *
     * @param timeZoneCode
     *            the timeZoneCode to set
     */
    public void setTimeZoneCode(final String timeZoneCode) {
        this.timeZoneCode = timeZoneCode;
    }

    /**
     * Returns the type of the BillingGroup.
     *
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * Sets the type of the BillingGroup.
     *
     * @param type
     *            the type to set
     */
    public void setType(final int type) {
        this.type = type;
    }

}
