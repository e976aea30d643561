package com.ca.usm.cmdb.util;

import java.util.Iterator;

public class CMDBUtil {

    public static final String CI_NAME = "name";
    public static final String CI_CLASS = "class";
    public static final String CI_FAMILY = "family";
    public static final String ATTRIBUTE_NAME = "AttrName";
    public static final String ATTRIBUTE_VALUE = "AttrValue";
    public static final String ID = "id";
    public static final String CI_ACTIVE = "delete_flag";
    public static final String PERS_ID = "persistent_id";
    public static final String CI_FEDERATED_ASSET_ID = "federated_asset_id";

    /**
     * These codes are negative, so they cannot collide with the positive dbType values 1 and 2
     * tested below.
     */
    public static final int WEBSERIVE_DB_TYPE = -1;
    public static final int DEFAULT_DB_TYPE = -2;

    /**
     * Helper method to create a comma separated list from the given iterator
     * 
     * @param itrCIIDs
     *            contains IDs as Strings (quoted depending on dbType)
     * @param dbType
     *            database type code
     * @return the list in parentheses, or null if the iterator is empty
     */
    public static String commaSeparatedList(Iterator<String> itrCIIDs, int dbType) {

        // Empty input yields null rather than "()".
        if (!itrCIIDs.hasNext()) {
            return null;
        }

        String sCIID;

        StringBuffer sCIList = new StringBuffer("(");
        
        // For ids "a" and "b'c", WEBSERIVE_DB_TYPE gives (U'a',U'b''c') and DEFAULT_DB_TYPE gives
        // ('a','b''c').
        if (dbType == WEBSERIVE_DB_TYPE) {
            while (itrCIIDs.hasNext()) {
                sCIID = itrCIIDs.next();

                // Unicode-prefixed literal
                sCIList.append("U'").append(escapeQuotes(sCIID.trim())).append("'").append(",");
            }
        } else if (dbType == DEFAULT_DB_TYPE) {
            while (itrCIIDs.hasNext()) {
                sCIID = itrCIIDs.next();

                sCIList.append("'").append(escapeQuotes(sCIID.trim())).append("'").append(",");
            }
        } else {
            // Type 2 gives bare hex literals, e.g. (0x1A,0x2B), with no quote escaping. Type 1
            // quotes and escapes each id. Any other type appends the trimmed ids as they are.
            String sPrefixHex = "";
            if (dbType == 2) {
                sPrefixHex = "0x";
            } 
            
            String sQuote = "";
            if (dbType == 1) {
                sQuote = "'";
            }
            while (itrCIIDs.hasNext()) {
                sCIID = itrCIIDs.next();
    
                sCIList.append(sQuote).append(sPrefixHex)
                       .append(sQuote.length() > 0 ? escapeQuotes(sCIID.trim()) : sCIID.trim())
                       .append(sQuote)
                       .append(",");
            }
        }
        // Removes the trailing comma. At least one id was appended, so this comma always exists.
        sCIList.deleteCharAt(sCIList.lastIndexOf(","));
        sCIList.append(")");

        return sCIList.toString();
    }

    /**
     * Helper method to quote the given string. The type of quote depends on the dbType: type 1 uses single quotes,
     * type 2 uses a hex prefix, other positive types are left unquoted.
     * 
     * @param sCIID
     * @param dbType
     * @return
     */
    public static String commaSeparatedList(String sCIID, int dbType) {

        // Formats a single id the same way as the list version, but without parentheses. A null id
        // throws NullPointerException on trim().
        if (dbType == WEBSERIVE_DB_TYPE) {
            sCIID = "U'" + escapeQuotes(sCIID.trim()) + "'";
        } else if (dbType == DEFAULT_DB_TYPE) {
            sCIID = "'" + escapeQuotes(sCIID.trim()) + "'";
        } else {
            String sPrefixHex = "";
            if (dbType == 2) {
                sPrefixHex = "0x";
            } 

            String sQuote = "";
            if (dbType == 1) {
                sQuote = "'";
            }
            String sValue = sQuote.length() > 0 ? escapeQuotes(sCIID.trim()) : sCIID.trim();
            sCIID = sQuote + sPrefixHex + sValue + sQuote;
        }

        return sCIID;
    }

    private static String escapeQuotes(String value) {
        // Doubles each single quote, e.g. O'Neil becomes O''Neil.
        return value.replace("'", "''");
    }

   
}
