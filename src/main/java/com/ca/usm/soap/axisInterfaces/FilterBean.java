/*
 * Carries one filter condition as a field name, an operator string and a value, with no check that
 * the operator or field is known.
 */
package com.ca.usm.soap.axisInterfaces;

public class FilterBean {

    private String field;
    private String operator;
    /**
     * The value is an Object, so any type can be stored and a reader must cast it.
     */
    private Object value;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
