/*
 * Carries five int fields, the double numeric1 and the String domain as a JavaBean. Each field is
 * read and written directly by its getter and setter, with no checks or conversion, and the ints
 * stay 0 until set.
 */
package com.ca.usm.soap.axisInterfaces;

public class PlanData {

    private int type;

    private int itemID;

    private int fiscalPeriodID;

    private int planningSetID;

    private int costPoolID;

    private double numeric1;

    private String domain;

    public int getCostPoolID() {
        return costPoolID;
    }

    public void setCostPoolID(int costPoolID) {
        this.costPoolID = costPoolID;
    }

    public int getFiscalPeriodID() {
        return fiscalPeriodID;
    }

    public void setFiscalPeriodID(int fiscalPeriodID) {
        this.fiscalPeriodID = fiscalPeriodID;
    }

    public int getItemID() {
        return itemID;
    }

    public void setItemID(int itemID) {
        this.itemID = itemID;
    }

    /**
     * Returns the double exactly as set. It is 0.0 on a new instance, and NaN or infinite values
     * are stored without complaint.
     */
    public double getNumeric1() {
        return numeric1;
    }

    public void setNumeric1(double numeric1) {
        this.numeric1 = numeric1;
    }

    public int getPlanningSetID() {
        return planningSetID;
    }

    public void setPlanningSetID(int planningSetID) {
        this.planningSetID = planningSetID;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

}
