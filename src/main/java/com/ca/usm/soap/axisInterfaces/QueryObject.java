/*
 * Carries query text, field lists, paging numbers, output flags, an error string and a result
 * array as a JavaBean. Every accessor reads or writes one field directly, so no paging number is
 * derived from another: a caller that sets startNum, endNum, bucketSize, bucketNumber and
 * totalBuckets must keep them consistent itself. Booleans start false, ints 0, and the String and
 * array fields null until set.
 */
package com.ca.usm.soap.axisInterfaces;

public class QueryObject {

    private int bucketNumber;

    private int bucketSize;

    private String dataObjectFields;

    private String dataTypes;

    /**
     * Stored as given; nothing in this class uses it to split dataObjectFields, displayFields,
     * queryFields or the entries of resultSet.
     */
    private String delimiter;

    private String displayFields;

    private int endNum;

    private String error;

    /**
     * Because the field is named isPivotData, its getter is isIsPivotData. java.beans
     * introspection maps that getter back to the property isPivotData, and renaming it would
     * change the property name.
     */
    private boolean isPivotData;

    private String query;

    private String queryFields;

    private String queryFunctionsString;

    private int startNum;

    private int totalBuckets;

    private int totalCount;

    private int type;

    private boolean writeDataTypes;

    private boolean writeFieldHeaders;

    /**
     * setResultSet keeps the caller's array itself, not a copy, and getResultSet hands that same
     * array back. Changes to its elements made through either reference show up in the other.
     */
    private String[] resultSet;

    public int getBucketNumber() {
        return bucketNumber;
    }

    /**
     * bucketNumber is not checked against totalBuckets, so a value above it, or a negative one, is
     * kept as given.
     */
    public void setBucketNumber(int bucketNumber) {
        this.bucketNumber = bucketNumber;
    }

    public String[] getResultSet() {
        return resultSet;
    }

    public void setResultSet(String[] resultSetArray) {
        this.resultSet = resultSetArray;
    }

    public int getBucketSize() {
        return bucketSize;
    }

    public void setBucketSize(int bucketSize) {
        this.bucketSize = bucketSize;
    }

    public String getDataObjectFields() {
        return dataObjectFields;
    }

    public void setDataObjectFields(String dataObjectFields) {
        this.dataObjectFields = dataObjectFields;
    }

    public String getDataTypes() {
        return dataTypes;
    }

    public void setDataTypes(String dataTypes) {
        this.dataTypes = dataTypes;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public String getDisplayFields() {
        return displayFields;
    }

    public void setDisplayFields(String displayFields) {
        this.displayFields = displayFields;
    }

    public int getEndNum() {
        return endNum;
    }

    public void setEndNum(int endNum) {
        this.endNum = endNum;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public boolean isIsPivotData() {
        return isPivotData;
    }

    public void setIsPivotData(boolean isPivotData) {
        this.isPivotData = isPivotData;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getQueryFields() {
        return queryFields;
    }

    public void setQueryFields(String queryFields) {
        this.queryFields = queryFields;
    }

    public String getQueryFunctionsString() {
        return queryFunctionsString;
    }

    public void setQueryFunctionsString(String queryFunctionsString) {
        this.queryFunctionsString = queryFunctionsString;
    }

    public int getStartNum() {
        return startNum;
    }

    public void setStartNum(int startNum) {
        this.startNum = startNum;
    }

    public int getTotalBuckets() {
        return totalBuckets;
    }

    public void setTotalBuckets(int totalBuckets) {
        this.totalBuckets = totalBuckets;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isWriteDataTypes() {
        return writeDataTypes;
    }

    public void setWriteDataTypes(boolean writeDataTypes) {
        this.writeDataTypes = writeDataTypes;
    }

    public boolean isWriteFieldHeaders() {
        return writeFieldHeaders;
    }

    public void setWriteFieldHeaders(boolean writeFieldHeaders) {
        this.writeFieldHeaders = writeFieldHeaders;
    }

}
