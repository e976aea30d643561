package com.ca.usm.datasource;

import com.ca.usm.billing.BillingManager;
import com.ca.usm.soap.axisInterfaces.FilterBean;
import com.ca.usm.util.Util;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * 
 */

public class DBSourceWrapper {

    /**
     * Turns FilterBean lists into parameterised SQL fragments and runs them on the billing data
     * source.
     */
    private static final Log log = LogFactory.getLog(DBSourceWrapper.class);

    private static String QUESTION = "?";
    
    private static String AND = " and ";
    
    private static String WHERE = " where ";

    /**
     * Queries objects of the given table filtered by the provided FilterBean
     * list
     * 
     * @param table
     *            table on which the operation is performed
     * @param fBeanList
     *            FilterBean list with the additional search criteria
     * @return iterator of objects satisfying the criteria
     * @throws Exception
     *             if any error occurs
     */
    public Iterator<IDataObject> queryObjects(String table, List<FilterBean> fBeanList) throws Exception {

        // With no beans, the table is queried with an empty filter and no substitutions.
        String filterQuery = "";
        List<Object> filterSubstitutions = new ArrayList<Object>();
        IDataSource db = BillingManager.getBillingDB();
        // Retrieving meta data for the table.
        Map<String, DBObject> metaData = db.getMetaData(table);
        
        if (fBeanList != null && fBeanList.size() > 0) {
            
            // The filter string and the substitutions skip the same incomplete beans, so
            // placeholders and values stay aligned in order.
            filterQuery = buildFilterString(fBeanList);
            // The metadata variant rejects unknown columns and converts values bound to binary
            // columns.
            filterSubstitutions = buildFilterSubstitutions(metaData,fBeanList);
        }
        
        return db.queryObjects(table, filterQuery, filterSubstitutions);
    }

    /**
     * Executes the query provided. If FilterBean list is provided then `and`
     * AND operations is performed on existing query and FilterBean list.
     * 
     * @param sql
     *            query to execute
     * @param fBeanList
     *            FilterBean list
     * @return iterator of results fetched
     * @throws Exception
     *             is any error occurs
     */
    public Iterator<IDataObject> executeQuery(String sql, List<FilterBean> fBeanList) throws Exception {

        String filterQuery = "";
        List<Object> filterSubstitutions = new ArrayList<Object>();
        if (fBeanList != null && fBeanList.size() > 0) {

            filterQuery = buildFilterString(fBeanList);
            filterSubstitutions = buildFilterSubstitutions(fBeanList);
        }

        IDataSource db = BillingManager.getBillingDB();
        // Only the exact spellings WHERE and where are recognised; if either appears anywhere in
        // sql, the filter is joined with AND instead.
        if(filterQuery != null && sql != null && filterQuery.length() > 0 && sql.length()>0){
        	if(!sql.contains("WHERE") && !sql.contains("where"))
        		sql = sql + WHERE + filterQuery;
        	else
        		sql = sql + AND + filterQuery;
        }
        

        return db.executeQuery(sql, filterSubstitutions);
    }
    
    /**
     * Builds the substitutions for query
     * 
     * @param metaData
     *            column meta data of the table
     * @param fbList
     *            filter list
     * @return list where element at index "n" is the substitution value for "n+1
     *         table" column
     */
    public List<Object> buildFilterSubstitutions(Map<String, DBObject> metaData, List<FilterBean> fbList) throws Exception {
        List<Object> fSubstitutions = new ArrayList<Object>();
        for (FilterBean fBean : fbList) {
            String field = fBean.getField();
            String operatorStr = fBean.getOperator();
            String operator = Operator.translateOperator(operatorStr);
            Object value = fBean.getValue();

            // if field, operator or value is null, the filter string will not
            // be considered
            // in such case all the records will be returned for query
            if (field == null || operatorStr == null || value == null
                || field.length() == 0 || operatorStr.length() == 0) {
                continue;
            }
            
            // The field must match a metadata key exactly, or the whole query fails.
            DBObject data = metaData.get(field);
            if(data == null){
                log.fatal("Table does not contain column with name:" + field);
                throw new Exception("Table does not contain column with name:" + field);
            }
            // BINARY and VARBINARY columns get their String value converted with
            // Util.getUuiDBytes.
            boolean binary = isBinary(data);
            
            
            if (Operator.isSimpleOperator(operator)) {
                if (Operator.hasSuffixOrPrefixVal(operatorStr)) {
                    // For example, CONTAINS with "abc" binds "%abc%".
                    value = Operator.addSuffixAndPrefix(operatorStr,
                        (String) value);
                }
                // Values for pattern operators and binary columns must be Strings, or the cast
                // throws ClassCastException.
                if(binary){
                	fSubstitutions.add(Util.getUuiDBytes((String)value));
                } else
                	fSubstitutions.add(value);
            } else {
                String val = (String) value;
                // Items are not trimmed. "1, 2,x" binds 1, 2.0 and "x": parseInt rejects " 2",
                // parseDouble accepts it. split drops trailing empty items, and buildValueString
                // splits the same way, so the counts match.
                String[] values = val.split(",");

                for (String v : values) {
                    try{
                    	if(binary){
                    		fSubstitutions.add(Util.getUuiDBytes(v));
                    	}else {
                        	int i = Integer.parseInt(v);
                    		fSubstitutions.add(i);
                    	}
                    } catch (NumberFormatException e1) {
                        try{
                            double d = Double.parseDouble(v);
                            fSubstitutions.add(d);
                        } catch (NumberFormatException e2) {
                            fSubstitutions.add(v);
                        }
                    }
                }
            }
        }

        return fSubstitutions;
    }

    /**
     * Compares the column's jType entry with the java.sql.Types binary codes.
     */
    private boolean isBinary(DBObject data) {
        int dataType = data.getInteger("jType");
        if(dataType == Types.BINARY ||
                dataType == Types.VARBINARY)
            return true;
         
        return false;
    }

    /**
     * Builds the substitutions for query
     * 
     * @param fbList
     *            filter list
     * @return list where element at index "n" is the substitution value for "n+1
     *         table" column
     */
    public List<Object> buildFilterSubstitutions(List<FilterBean> fbList) {
        List<Object> fSubstitutions = new ArrayList<Object>();
        for (FilterBean fBean : fbList) {
            String field = fBean.getField();
            String operatorStr = fBean.getOperator();
            String operator = Operator.translateOperator(operatorStr);
            Object value = fBean.getValue();

            // if field, operator or value is null, the filter string will not
            // be considered
            // in such case all the records will be returned for query
            if (field == null || operatorStr == null || value == null
                || field.length() == 0 || operatorStr.length() == 0) {
                continue;
            }
            
            if (Operator.isSimpleOperator(operator)) {
                if (Operator.hasSuffixOrPrefixVal(operatorStr)) {
                    value = Operator.addSuffixAndPrefix(operatorStr,
                        (String) value);
                }
                fSubstitutions.add(value);
            } else {
                String val = (String) value;
                String[] values = val.split(",");
                
                for (String v : values) {
                    try{
                        int i = Integer.parseInt(v);
                        fSubstitutions.add(i);
                    } catch (NumberFormatException e1) {
                        try{
                            double d = Double.parseDouble(v);
                            fSubstitutions.add(d);
                        } catch (NumberFormatException e2) {
                            fSubstitutions.add(v);
                        }
                    }
                }

            }
        }

        return fSubstitutions;
    }

    /**
     * Builds the filter query for an array of FilterBean objects
     * 
     * @param fbList
     *            FilterBean list
     * @return Filter query string
     * @throws Exception
     *             if any error occurs
     */
    public String buildFilterString(List<FilterBean> fbList) throws Exception {
        // Fragments are joined with AND; skipped beans add nothing, so there is never a leading or
        // doubled AND.
        StringBuilder fBuilder = new StringBuilder();
        boolean isFirstElement = true;

        for (FilterBean fBean : fbList) {
            String filterString = buildFilterString(fBean);
            // individual filterString can be empty in case of missing field,
            // operator or value
            if (filterString != null && filterString.length() != 0) {
                if (isFirstElement == false) {
                    fBuilder.append(AND);
                }
                fBuilder.append(filterString);
                isFirstElement = false;
            }
        }

        return fBuilder.toString();
    }

    /**
     * matches() must consume the whole operator, so "<=" still matches despite the earlier "<"
     * branch. LIKE and IN are accepted in any letter case.
     */
    private static final Pattern operandPattern = Pattern
        .compile("(=)|(!=)|([Ll][Ii][Kk][Ee])|(<)|(<=)|(>)|(>=)|([Ii][Nn])");

    /**
     * Builds filter string for an individual FilterBean
     * 
     * @param fBean
     *            individual FilterBean object
     * @return filter string
     * @throws Exception
     *             is any error occurs
     */
    String buildFilterString(FilterBean fBean) throws Exception {
        // Builds e.g. "status = ? " or "id IN (?,?) ". The field and operator are checked against
        // patterns because they are concatenated into the SQL; the value only ever becomes
        // placeholders.
        String field = fBean.getField();
        String operatorStr = fBean.getOperator();
        Object value = fBean.getValue();

        // if field, operator or value is null, an empty filter string will be
        // returned
        if (field == null || operatorStr == null || value == null
            || field.length() == 0 || operatorStr.length() == 0) {
            return "";
        }

        String operator = Operator.translateOperator(operatorStr);
        Matcher fMatcher = Util.SQL_FIELD_PATTERN.matcher(field);

        // match the field
        if (fMatcher.matches() == false) {
            log.error("Illegal field: " + field);
            throw new Exception("Illegal field: " + field);
        }

        // match the operator
        Matcher oMatcher = operandPattern.matcher(operator);
        if (oMatcher.matches() == false) {
            log.error("Illegal operator: " + operator);
            throw new Exception("Illegal operator: " + operator);
        }

        StringBuilder fBuilder = new StringBuilder();
        fBuilder.append(field);
        fBuilder.append(" ");
        fBuilder.append(operator);
        fBuilder.append(" ");
        fBuilder.append(buildValueString(operator, value));
        fBuilder.append(" ");

        return fBuilder.toString();
    }

    /**
     * Builds the string for value in the query
     * 
     * @param operator
     *            operator string
     * @param value
     *            to be added
     * @return constructed string
     */
    private String buildValueString(String operator, Object value) {
        // Non-simple operators get one ? per comma-separated item, with the last comma replaced by
        // ')', e.g. "1,2,3" gives "(?,?,?)" and "" gives "(?)".
        if (Operator.isSimpleOperator(operator)) {
            return QUESTION;
        }

        StringBuilder fBuilder = new StringBuilder();
        String val = (String) value;
        String[] values = val.split(",");

        fBuilder.append("(");
        for (int i = 0; i < values.length; i++) {
            fBuilder.append("?,");
        }
        fBuilder.replace(fBuilder.length() - 1, fBuilder.length(), ")");

        return fBuilder.toString();
    }
}
