package com.ca.usm.soap.axisInterfaces;

/**
 * Represents a form object.
 */
public class FormItem {

    /**
     * Default constructor.
     */
    public FormItem() {
    }

    /**
     * The explicit null matches the default a field gets anyway; both names stay null until set.
     */
    private String fileName = null;

    private String formName = null;

    /**
     * The int IDs below default to 0, so 0 cannot be told apart from an unset ID.
     */
    private int rateItemID;

    private int offeringID;

    private int ratePlanID;

    private int subscriptionDetailID;

    /**
     * Stays null until setForm is called, so callers must handle a null array as well as an empty
     * one.
     */
    private FormElement[] form;

    /**
     * Returns the file Name.
     *
     * @return The file Name.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Sets the file Name.
     *
     * @param fileName
     *            The file Name.
     */
    public void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    /**
     * Returns the form's elements.
     *
     * @return the form elements.
     */
    public FormElement[] getForm() {
        // Returns the stored array itself, so a caller that changes its elements changes this
        // object.
        return form;
    }

    /**
     * Sets the form's elements.
     *
     * @param form
     *            The form's elements.
     */
    public void setForm(final FormElement[] form) {
        // Keeps the caller's array reference, not a copy; later changes to that array show through
        // here.
        this.form = form;
    }

    /**
     * Returns the form Name.
     *
     * @return The form Name.
     */
    public String getFormName() {
        return formName;
    }

    /**
     * Sets the form Name.
     *
     * @param formName
     *            The form Name.
     */
    public void setFormName(final String formName) {
        this.formName = formName;
    }

    /**
     * Returns the offering ID.
     *
     * @return The offering ID.
     */
    public int getOfferingID() {
        return offeringID;
    }

    /**
     * Sets the offering ID.
     * 
     * @param offeringID
     *            The offering ID.
     */
    public void setOfferingID(final int offeringID) {
        this.offeringID = offeringID;
    }

    /**
     * Returns the rate item ID.
     *
     * @return The rate item ID.
     */
    public int getRateItemID() {
        return rateItemID;
    }

    /**
     * Sets the rate item ID.
     * 
     * @param rateItemID
     *            The rate item ID.
     */
    public void setRateItemID(final int rateItemID) {
        this.rateItemID = rateItemID;
    }

    /**
     * Returns the rate plan ID.
     *
     * @return The rate plan ID.
     */
    public int getRatePlanID() {
        return ratePlanID;
    }

    /**
     * Sets the rate plan ID.
     * 
     * @param ratePlanID
     *            The rate plan ID.
     */
    public void setRatePlanID(final int ratePlanID) {
        this.ratePlanID = ratePlanID;
    }

    /**
     * Returns the subscription detail ID.
     *
     * @return The subscription detail ID.
     */
    public int getSubscriptionDetailID() {
        return subscriptionDetailID;
    }

    /**
     * Sets the subscription detail ID.
     * 
     * @param subscriptionDetailID
     *            The subscription detail ID.
     */
    public void setSubscriptionDetailID(final int subscriptionDetailID) {
        this.subscriptionDetailID = subscriptionDetailID;
    }
}
