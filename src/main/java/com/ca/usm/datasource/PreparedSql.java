package com.ca.usm.datasource;

import com.ca.usm.util.Util;

import java.util.ArrayList;
import java.util.List;

/*******************************************************************************
 * 
 * An sql statement together with its substitutions, normalized for the
 * data source type it is executed on.
 * 
 */
public final class PreparedSql {

    /**
     * Ingres string literals longer than 989 characters are moved into substitutions.
     */
    private static final int INGRES_STRING_LENGTH_THRESHOLD = 989;

    private String m_sql;
    private List m_substitutions;
    private List[] m_batchSubstitutions;    
    private final int m_dataSourceType;

    /**
     * 
     * Creates a prepared sql statement with substitutions.
     * 
     * @param sql
     * @param substitutions
     * @param dataSourceType The type of the datasource (like <code>IDataSource.DB_Ingres</code>).
     * Used for some parsing to decide, among other things, whether to convert string constants
     * to placeholders.
     * @throws IllegalArgumentException Thrown if the constructed statement contained a different
     * number of placeholders and substitutions. 
     */

    public PreparedSql(String sql, List substitutions, int dataSourceType) {
        if ((sql == null) || (substitutions == null)) {
            throw new NullPointerException("sql or substitutions can not be null");
        }
        m_sql = sql;
        // The caller's list is kept, not copied, so normalize adds and removes entries in that
        // same list.
        m_substitutions = substitutions;
        m_dataSourceType = dataSourceType;
        // Only Ingres statements are rewritten; for others, sql and substitutions stay exactly as
        // given.
        if (m_dataSourceType == IDataSource.DB_Ingres) {
            normalize();
        }
    }
    
    /**
     * Creates a prepared sql statement with batch substitutions.
     * 
     * @param sql sql statement 
     * @param batchSubstitutions batch substitutions
     * @param dataSourceType The type of the datasource (like <code>IDataSource.DB_Ingres</code>).
     * Used for some parsing to decide, among other things, whether to convert string constants
     * to placeholders.
     * @throws IllegalArgumentException Thrown if the constructed statement contained a different
     * number of placeholders and substitutions. 
     */
    
    public PreparedSql(String sql, List[] batchSubstitutions, int dataSourceType) {
        if ((sql == null) || (batchSubstitutions == null)) {
            throw new NullPointerException("sql or substitutions can not be null");
        }
        m_sql = sql;
        m_batchSubstitutions = batchSubstitutions;
        m_dataSourceType = dataSourceType;
        // normalize works on the single substitution list, which batch statements do not have.
        if (m_dataSourceType == IDataSource.DB_Ingres && m_substitutions != null) {
            normalize();
        }
    }
    

    /**
     * This method goes though the sql statement, replaces string constants that are too
     * long or not ISO-8859 with placeholders and adds the values of those string constants
     * into the substitution list.
     * It also converts null substitutions into "null" string literal. 
     * 
     * @throws IllegalArgumentException  Thrown if the constructed statement contained a different
     * number of placeholders and substitutions. 
     */
    private void normalize() {
        char[] chars = m_sql.toCharArray();
        StringBuffer sb = new StringBuffer();        
        // Counts the placeholders kept in the output; it always indexes the substitution for the
        // next ? still in the output, and must equal the list size at the end.
        int nextSubstitutionIndex = 0;
        int lastStringLiteralStart = -1;
        // Since sql statments will often be modified on a per-character basis,
        // this member holds the index of the next char that needs to be copied
        // into the uedited sql statement.
        int nextCopyPosition = 0;
        
        /*
         * This loop goes through all the characters of the sql statement
         * and adjusts the substitutions as needed, mainly by moving
         * string constant values into the substitutions list.
         */
        for (int i = 0; i < chars.length; i++) {
            // A ? inside a quoted literal is text, not a placeholder. More ? than substitutions
            // makes get throw IndexOutOfBoundsException.
            if (chars[i] == '?' && lastStringLiteralStart == -1) {
                if (m_substitutions.get(nextSubstitutionIndex) == null) {
                    // Copy everything up to the '?' character
                    sb.append(chars, nextCopyPosition, i - nextCopyPosition);
                    
                    // Null substitutions can be handled with a null string,
                    // instead of a placeholder
                    sb.append("null");
                    // For example, "a = ?" with [null] becomes "a = null" with an empty list.
                    nextCopyPosition = i + 1;
                    
                    // Since we've replaced the '?' placeholder with a 'null' string,
                    // we need to remove the substitution value with index 
                    // nextSubstitutionIndex
                    m_substitutions.remove(nextSubstitutionIndex);
                } else {
                    // Note: 'nextCopyPosition' is not incremented, but will be
                    // relative to the the next substitution.
                    nextSubstitutionIndex++;
                }
            } else if (chars[i] == '\'') {
                if (lastStringLiteralStart == -1) {
                    // Copy everything up to the start of the string literal
                    sb.append(chars, nextCopyPosition, i - nextCopyPosition);
                    // Text from here on is not copied until the literal ends and is either kept or
                    // replaced.
                    lastStringLiteralStart = i;
                } else if (i != chars.length - 1 && chars[i + 1] == '\'') {
                    // It's an escape character ('')
                    i++;
                } else {
                    String literal = m_sql.substring(lastStringLiteralStart + 1, i);
                    // && binds tighter than ||, so a literal moves if it is longer than 989
                    // characters or has characters outside ISO-8859.
                    if (m_dataSourceType == IDataSource.DB_Ingres &&
                            literal.length() > INGRES_STRING_LENGTH_THRESHOLD || 
                            !Util.isIso8859xString(literal)){
                        sb.append('?');
                        try {
                            // Inserted at the current index so list order still follows
                            // placeholder order, e.g. "x = ? and y = '<long>'" with [1] gives [1,
                            // "<long>"].
                            m_substitutions.add(nextSubstitutionIndex, literal);
                            nextCopyPosition = i + 1;
                            nextSubstitutionIndex++;
                        } catch (IndexOutOfBoundsException ie) {
                            throw new IllegalArgumentException("Incorrect number of substitutions (too few)");
                        } 
                    } else {
                        // The literal is kept as is, so copying restarts at its opening quote.
                        nextCopyPosition = lastStringLiteralStart;
                    }
                    lastStringLiteralStart = -1;
                }
            }
        }        
        // Copies the text after the last rewrite point, including any kept literal.
        if (nextCopyPosition < chars.length) {
            sb.append(chars, nextCopyPosition, chars.length - nextCopyPosition);
        }
        // More substitutions than placeholders ends here.
        if (nextSubstitutionIndex != m_substitutions.size()) {
            throw new IllegalArgumentException("Incorrect number of substitutions");
        }
        m_sql = sb.toString();
    }

    /**
     * Getter for sql
     * 
     * @return The sql statement
     */
    public String getSql() {
        return m_sql;
    }

    /**
     * Getter for substitutions
     * 
     * @return The substitutions
     */
    public List getSubstitutions() {
        // The live list, after any changes made by normalize.
        return m_substitutions;
    }
    
    public List[] getBatchSubstitutions() {
        return m_batchSubstitutions;
    }

    /**
     * The sql at the end (append to) of this <code>PreparedSql</code>
     * will be appended to the current sql and the substitutions.
     * The two <code>PreparedSql</code> objects need to have the same
     * <code>dataSourceType</code> and the placeholders will be linked
     * in the order of this one (the first of the two) and the one passed
     * as argument.
     * 
     * @param preparedSql The <code>preparedSql</code> to append to
     * the current instance. 
     * @return A new <code>PreparedSql</code> containing the sql and substitutions
     * of the appended instances.
     */
    public PreparedSql append(PreparedSql preparedSql) {
        if (m_dataSourceType != preparedSql.m_dataSourceType) {
            throw new IllegalArgumentException("The statements don't have the same data source type");
        } else {
            // The sql parts are joined with no separator, so each part must carry its own spacing.
            // For Ingres, the combined statement is normalized again.
            List substitutions = new ArrayList();
            substitutions.addAll(m_substitutions);
            substitutions.addAll(preparedSql.m_substitutions);
            return new PreparedSql(
                m_sql + preparedSql.m_sql,
                substitutions,
                m_dataSourceType);
        }
    }

}
