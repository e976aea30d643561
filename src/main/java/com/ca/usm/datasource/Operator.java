package com.ca.usm.datasource;

import java.util.HashMap;

/**
 * This class is used to decide the substitution values for query
 * 
 * 
 */

public class Operator {

    /**
     * HashMap to decide the operator based on user string for operator
     */
    public static HashMap<String, String> operatorTranslations = new HashMap<String, String>();

    static {
        // Keys are upper case because translateOperator upper-cases its input first. CONTAINS,
        // STARTS WITH and ENDS WITH all become like and differ only in the % added to the value.
        operatorTranslations.put("EQUALS", "=");
        operatorTranslations.put("NOT EQUALS", "!=");
        operatorTranslations.put("CONTAINS", "like");
        operatorTranslations.put("STARTS WITH", "like");
        operatorTranslations.put("ENDS WITH", "like");
    }

    /**
     * HashMap to decide the prefix operator to include in string value
     */
    public static HashMap<String, String> prefixOperators = new HashMap<String, String>();

    /**
     * HashMap to decide the suffix operator to include in string value
     */
    public static HashMap<String, String> suffixOperators = new HashMap<String, String>();

    public static String PERCENTAGE = "%";
    static {
        // The map entries decide where % goes; e.g. CONTAINS turns "abc" into "%abc%".
        prefixOperators.put("CONTAINS", PERCENTAGE);
        prefixOperators.put("ENDS WITH", PERCENTAGE);
        prefixOperators.put("like", PERCENTAGE);
        suffixOperators.put("CONTAINS", PERCENTAGE);
        suffixOperators.put("STARTS WITH", PERCENTAGE);
        suffixOperators.put("like", PERCENTAGE);
    }

    /**
     * Decides if operator is simple i.e. "=,!=,<,>,<=,>=,like".
     * 
     * @param operator
     *            mapped operator
     * @return <code>true</code> if simple, <code>false</code> otherwise
     */
    public static boolean isSimpleOperator(String operator) {
        // Anything else, such as IN, is handled by DBSourceWrapper as a comma-separated list
        // operator.
        return operator.equalsIgnoreCase("=") || operator.equalsIgnoreCase("!=")
            || operator.equalsIgnoreCase(">") || operator.equalsIgnoreCase(">=")
            || operator.equalsIgnoreCase("<") || operator.equalsIgnoreCase("<=")
            || operator.equalsIgnoreCase("like");
    }

    /**
     * This will return the translated operator corresponding to client side value
     * from the mapping.
     * 
     * @param operator
     *            string for operator provided by client side
     * @return mapped operator
     */
    public static String translateOperator(String operator) {
        // operator must not be null; callers skip null operators first. Unknown operators pass
        // through upper-cased, e.g. "in" gives "IN" and "<=" stays "<=".
        operator = operator.toUpperCase();
        String translatedOperator = operatorTranslations.get(operator);
        return (translatedOperator != null) ? translatedOperator : operator;
    }

    /**
     * Appends suffix and prefix (if available) to value for an operator.
     * 
     * @param operator
     *            string for operator
     * @param value
     *            string
     * @return modified value string
     */
    public static String addSuffixAndPrefix(String operator, String value) {
        operator = operator.toUpperCase();
        String suffixStr = suffixOperators.get(operator);
        String prefixStr = prefixOperators.get(operator);
        // The prefix is added first and the suffix after it.
        if (value != null && prefixStr != null) {
            value = prefixStr + value;
        }
        if (value != null && suffixStr != null) {
            value = value + suffixStr;
        }
        return value;
    }

    /**
     * Checks the availability of suffix or prefix
     * 
     * @param operator
     *            string to check
     * @return <code>true</code> if suffix or prfix is available,
     *         <code>false</code> otherwise
     */
    public static boolean hasSuffixOrPrefixVal(String operator) {
        operator = operator.toUpperCase();
        return (suffixOperators.get(operator) != null) || (prefixOperators.get(operator) != null);
    }
}
