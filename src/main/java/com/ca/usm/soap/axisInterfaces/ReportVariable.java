/*
 * Describes one report variable: its name, prompt, description, type, data type, constraints,
 * current value, status and ID, each a plain property with a getter and setter.
 */
package com.ca.usm.soap.axisInterfaces;

public class ReportVariable {

    /**
     * constraints, dataType and type are free Strings; nothing here applies the constraints or
     * checks the value against the data type.
     */
    private String constraints;
    private String dataType;
    private String description;
    private String name;
    private String prompt;
    private String reportVariableID;
    /**
     * status is an int code that reads 0 until set, while the ID next to it is a String.
     */
    private int status;
    private String type;
    /**
     * The value is always held as a String whatever dataType says, so a reader converts it if
     * needed.
     */
    private String value;

    public String getConstraints() {
        return constraints;
    }

    public void setConstraints(String constraints) {
        this.constraints = constraints;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public String getReportVariableID() {
        return reportVariableID;
    }

    public void setReportVariableID(String reportVariableID) {
        this.reportVariableID = reportVariableID;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
