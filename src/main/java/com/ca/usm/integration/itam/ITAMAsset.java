/*
 * Holds one asset's fields as plain get/set properties with no checks, conversions or links
 * between them; each setter stores its argument as given, null included, and each getter returns
 * it unchanged.
 */
package com.ca.usm.integration.itam;

public class ITAMAsset {

    private String assetID;
    private String costCurrency;
    private String description;
    private String modelDescription;
    private String modelID;
    private String modelName;
    private String name;
    /**
     * An int, so the cost is held in whole units only; the currency it is in sits apart in
     * costCurrency and nothing here ties the two together.
     */
    private int unitCost;
    /**
     * Kept as text exactly as set; nothing here parses or formats it, so its date format is
     * whatever the caller supplies.
     */
    private String assignedDate;

    public String getAssetID() {
        return assetID;
    }

    public void setAssetID(String assetID) {
        this.assetID = assetID;
    }

    public String getCostCurrency() {
        return costCurrency;
    }

    public void setCostCurrency(String costCurrency) {
        this.costCurrency = costCurrency;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getModelDescription() {
        return modelDescription;
    }

    public void setModelDescription(String modelDescription) {
        this.modelDescription = modelDescription;
    }

    public String getModelID() {
        return modelID;
    }

    public void setModelID(String modelID) {
        this.modelID = modelID;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getUnitCost() {
        return unitCost;
    }

    /**
     * Any int is accepted, zero and negative values included.
     */
    public void setUnitCost(int unitCost) {
        this.unitCost = unitCost;
    }

    public String getAssignedDate() {
        return assignedDate;
    }

    public void setAssignedDate(String assignedDate) {
        this.assignedDate = assignedDate;
    }
}
