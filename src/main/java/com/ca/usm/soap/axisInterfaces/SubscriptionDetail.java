/*
 * Holds one subscription detail: the account, offering, rate plan, request and item it concerns,
 * its charge, dates, status codes and a set of general int, double and text slots. Every property
 * is a plain field behind a getter and setter with no validation and no value derived from
 * another. Int and double fields read 0 and Strings read null until set, so a caller can't tell an
 * unset number from a stored 0. Dates are all Strings, so comparing or ordering them is up to the
 * caller.
 */
package com.ca.usm.soap.axisInterfaces;

public class SubscriptionDetail {

    private String accountLabel;
    /**
     * The account number and account label are separate Strings; nothing here keeps them
     * consistent.
     */
    private String accountNo;
    /**
     * charge is an int, so only whole amounts fit; nothing here computes it from the rate plan or
     * installments.
     */
    private int charge;
    /**
     * chargeDate and lastChargeDate are independent texts, and nothing checks that one follows the
     * other.
     */
    private String chargeDate;
    private String code;
    private String domain;
    /**
     * enum1 to enum3 are three free int slots whose values are only stored here.
     */
    private int enum1;
    private int enum2;
    private int enum3;
    /**
     * groupID, itemID and tieredItemID are ints that nothing here checks against any stored data.
     */
    private int groupID;
    /**
     * installments accepts any int, including 0 or negatives.
     */
    private int installments;
    private String instanceName;
    private int itemID;
    private String lastChargeDate;
    private String lastTiered;
    /**
     * numeric1 and numeric2 are the only double properties, so they are the only general slots
     * that hold fractional values.
     */
    private double numeric1;
    private double numeric2;
    private int offeringID;
    /**
     * parentDomain and domain are two separate Strings; nothing here checks that one contains the
     * other.
     */
    private String parentDomain;
    /**
     * The offering, rate plan and request IDs are free ints that read 0 until set.
     */
    private int ratePlanID;
    private int requestID;
    /**
     * requestType, status and subscriptionType are int codes that are only stored here, never
     * interpreted.
     */
    private int requestType;
    /**
     * sdRowID and subscriptionDetailID are separate ints; neither is assigned or checked for
     * uniqueness here.
     */
    private int sdRowID;
    private int status;
    /**
     * subscribedDate and unsubscribedDate are independent texts, and nothing enforces their order.
     */
    private String subscribedDate;
    private int subscriptionDetailID;
    private int subscriptionType;
    /**
     * text1 to text5 are five general String slots with no length or format check.
     */
    private String text1;
    private String text2;
    private String text3;
    private String text4;
    private String text5;
    private int tieredItemID;
    /**
     * lastTiered and tieredLastDate are two separate Strings, set independently of tieredItemID.
     */
    private String tieredLastDate;
    private String unsubscribedDate;

    public String getAccountLabel() {
        return accountLabel;
    }

    public void setAccountLabel(String accountLabel) {
        this.accountLabel = accountLabel;
    }

    public String getAccountNo() {
        return accountNo;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
    }

    public String getChargeDate() {
        return chargeDate;
    }

    public void setChargeDate(String chargeDate) {
        this.chargeDate = chargeDate;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public int getEnum1() {
        return enum1;
    }

    public void setEnum1(int enum1) {
        this.enum1 = enum1;
    }

    public int getEnum2() {
        return enum2;
    }

    public void setEnum2(int enum2) {
        this.enum2 = enum2;
    }

    public int getEnum3() {
        return enum3;
    }

    public void setEnum3(int enum3) {
        this.enum3 = enum3;
    }

    public int getGroupID() {
        return groupID;
    }

    public void setGroupID(int groupID) {
        this.groupID = groupID;
    }

    public int getInstallments() {
        return installments;
    }

    public void setInstallments(int installments) {
        this.installments = installments;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public int getItemID() {
        return itemID;
    }

    public void setItemID(int itemID) {
        this.itemID = itemID;
    }

    public String getLastChargeDate() {
        return lastChargeDate;
    }

    public void setLastChargeDate(String lastChargeDate) {
        this.lastChargeDate = lastChargeDate;
    }

    public String getLastTiered() {
        return lastTiered;
    }

    public void setLastTiered(String lastTiered) {
        this.lastTiered = lastTiered;
    }

    public double getNumeric1() {
        return numeric1;
    }

    public void setNumeric1(double numeric1) {
        this.numeric1 = numeric1;
    }

    public double getNumeric2() {
        return numeric2;
    }

    public void setNumeric2(double numeric2) {
        this.numeric2 = numeric2;
    }

    public int getOfferingID() {
        return offeringID;
    }

    public void setOfferingID(int offeringID) {
        this.offeringID = offeringID;
    }

    public String getParentDomain() {
        return parentDomain;
    }

    public void setParentDomain(String parentDomain) {
        this.parentDomain = parentDomain;
    }

    public int getRatePlanID() {
        return ratePlanID;
    }

    public void setRatePlanID(int ratePlanID) {
        this.ratePlanID = ratePlanID;
    }

    public int getRequestID() {
        return requestID;
    }

    public void setRequestID(int requestID) {
        this.requestID = requestID;
    }

    public int getRequestType() {
        return requestType;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public int getSdRowID() {
        return sdRowID;
    }

    public void setSdRowID(int sdRowID) {
        this.sdRowID = sdRowID;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getSubscribedDate() {
        return subscribedDate;
    }

    public void setSubscribedDate(String subscribedDate) {
        this.subscribedDate = subscribedDate;
    }

    public int getSubscriptionDetailID() {
        return subscriptionDetailID;
    }

    public void setSubscriptionDetailID(int subscriptionDetailID) {
        this.subscriptionDetailID = subscriptionDetailID;
    }

    public int getSubscriptionType() {
        return subscriptionType;
    }

    public void setSubscriptionType(int subscriptionType) {
        this.subscriptionType = subscriptionType;
    }

    public String getText1() {
        return text1;
    }

    public void setText1(String text1) {
        this.text1 = text1;
    }

    public String getText2() {
        return text2;
    }

    public void setText2(String text2) {
        this.text2 = text2;
    }

    public String getText3() {
        return text3;
    }

    public void setText3(String text3) {
        this.text3 = text3;
    }

    public String getText4() {
        return text4;
    }

    public void setText4(String text4) {
        this.text4 = text4;
    }

    public String getText5() {
        return text5;
    }

    public void setText5(String text5) {
        this.text5 = text5;
    }

    public int getTieredItemID() {
        return tieredItemID;
    }

    public void setTieredItemID(int tieredItemID) {
        this.tieredItemID = tieredItemID;
    }

    public String getTieredLastDate() {
        return tieredLastDate;
    }

    public void setTieredLastDate(String tieredLastDate) {
        this.tieredLastDate = tieredLastDate;
    }

    public String getUnsubscribedDate() {
        return unsubscribedDate;
    }

    /**
     * Setting this date does not change status, and clearing it with null leaves the subscribed
     * date as it was.
     */
    public void setUnsubscribedDate(String unsubscribedDate) {
        this.unsubscribedDate = unsubscribedDate;
    }
}
