/*
 * Describes one form element by an ID, a label, a label value, a value and an int type, all kept
 * as independent properties with plain getters and setters.
 */
package com.ca.usm.soap.axisInterfaces;

public class FormElement {

    private String ID;
    private String label;
    private String labelValue;
    /**
     * The type code is only stored here, never interpreted, and reads 0 until set.
     */
    private int type;
    private String value;

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabelValue() {
        return labelValue;
    }

    public void setLabelValue(String labelValue) {
        this.labelValue = labelValue;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
