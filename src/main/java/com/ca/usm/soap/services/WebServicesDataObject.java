/*
 * Implements IDataObject with a fixed identity and no data. getDataClass returns usm_webservice
 * and getDataID returns all, while every other method ignores its arguments, stores nothing and
 * returns null, false or zero.
 */
package com.ca.usm.soap.services;

import com.ca.usm.datasource.IDataObject;

import java.util.Iterator;
import java.util.Map;

public class WebServicesDataObject implements IDataObject {

    /**
     * Public, so other code can name the data class without creating an instance.
     */
    public static final String DATA_CLASS = "usm_webservice";
    private static final String DATA_ID = "all";

    @Override
    public void add(String fieldName, Object value) {

    }

    @Override
    public void clear() {

    }

    /**
     * Returns null rather than an empty iterator, so callers must check before iterating; values
     * and oldValues behave the same way.
     */
    @Override
    public Iterator fields() {
        return null;
    }

    @Override
    public Object get(int ofWhat) {
        return null;
    }

    @Override
    public Object get(String fieldName) {
        return null;
    }

    @Override
    public Object getAttribute(String name) {
        return null;
    }

    @Override
    public Object getAttribute(String field, String name) {
        return null;
    }

    @Override
    public Map getAttributes() {
        return null;
    }

    @Override
    public Map getAttributes(String field) {
        return null;
    }

    /**
     * The nullValue default is ignored and the result is always false; getDouble, getInteger and
     * getString likewise return 0 or null instead of their defaults.
     */
    @Override
    public boolean getBoolean(String fieldName, boolean nullValue) {
        return false;
    }

    @Override
    public String getDataClass() {
        return DATA_CLASS;
    }

    @Override
    public String getDataID() {
        return DATA_ID;
    }

    @Override
    public String getDataPath() {
        return null;
    }

    @Override
    public double getDouble(String fieldName, double nullValue) {
        return 0;
    }

    @Override
    public int getInteger(String fieldName, int nullValue) {
        return 0;
    }

    @Override
    public Object getOld(int nameOfField) {
        return null;
    }

    @Override
    public Object getOld(String fieldName) {
        return null;
    }

    @Override
    public String[] getPrimaryKeys() {
        return null;
    }

    @Override
    public String getString(String fieldName, String nullValue) {
        return null;
    }

    @Override
    public boolean isDeleted() {
        return false;
    }

    @Override
    public boolean isModified() {
        return false;
    }

    @Override
    public boolean isNew() {
        return false;
    }

    @Override
    public Iterator oldValues() {
        return null;
    }

    /**
     * Nothing is stored, so a later get of the same field still returns null.
     */
    @Override
    public Object put(String fieldName, Object value) {
        return null;
    }

    @Override
    public void putAttribute(String name, Object value) {

    }

    @Override
    public void putAttribute(String field, String name, Object value) {

    }

    @Override
    public Object remove(String attributeName) {
        return null;
    }

    @Override
    public Iterator values() {
        return null;
    }

    @Override
    public Map<String, Object> toMap() {
        return null;
    }

    @Override
    public void setPersistent() {

    }

    @Override
    public void setTimeZoneConversion(int toTimeZoneOf) {

    }

    @Override
    public int getTimeZoneConversion() {
        return 0;
    }
}
