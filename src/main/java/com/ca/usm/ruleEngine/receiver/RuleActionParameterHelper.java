package com.ca.usm.ruleEngine.receiver;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

public class RuleActionParameterHelper {
    private static final String ALL_EVENT_PARAMETER = "$all$"; // special constant to replace all parameters

    /**
     * Replaces any $name$ tokens in the message with the matching parameter values
      
     * @param msg - parameterized message
     * @param params - parameter names and values
     * @return a formated provided parameterized message filling it with parameter values 
     */
    public static String replaceTokens(String msg, Properties params) {
        // Example: "Hi $user$ 50%" with user=bob becomes "Hi %1$s 50%%", which formats to "Hi bob
        // 50%". Values go in through %n$s, so any % or $ inside them is inserted as is.
        ArrayList<String> valuesList = new ArrayList<String>();  // list of values for parameter names
        StringBuilder allVal = new StringBuilder();              // parameter names and values pair
        String tmpMsg = msg.replaceAll("%","%%");            // to consider any special characters, like %s and $ signs
        boolean hasAllKey = msg.indexOf(ALL_EVENT_PARAMETER)>=0; // if all parameters need to be expanded    
        int index = 1;                                           // argument index for the next %<index>$s pattern
        // Keys and values come from two separate enumerations, which are paired by position.
        for (Enumeration<?> e1 = params.keys(), e2 = params.elements(); e1.hasMoreElements();) {
            String key = (String)e1.nextElement();
            String value = (String)e2.nextElement();
            // Each pair becomes key='value' followed by a space and CR, in enumeration order.
            if(hasAllKey) allVal.append(key).append("='").append(value).append("' \r");
            // Percent signs in the key are doubled to match the already doubled message.
            String searchkey = "$"+(key.contains("%")? key.replaceAll("%","%%"):key)+"$";
            // Only keys that occur in the message take an index. Every occurrence of a key shares
            // that key's index.
            if(tmpMsg.indexOf(searchkey) >= 0) {
                tmpMsg = textReplace(tmpMsg, searchkey, "%"+index+"$s"); // replacing $key$ with %<index>$s pattern
                valuesList.add(value);
                index++;
            }    
        }
        if(hasAllKey) {
            // $all$ takes the index after the last matched key.
            tmpMsg = textReplace(tmpMsg, ALL_EVENT_PARAMETER, "%"+index+"$s");
            valuesList.add(allVal.toString());                // replacing $all$ with %<index>$s pattern
        }
        msg = String.format(tmpMsg, valuesList.toArray()); // format parameterized substitution message with values
        return msg;
    }
    
    
    /**
     * Text replace
     * 
     * Replaces occurrences of searched char sequence from text
     * 
     * @param src - source text
     * @param s1 - searched sequence
     * @param s2 - new sequence to replace the searched sequence
     * @return the text with all occurrences replaced
     */
    private static String textReplace(String src, String s1, String s2) {
        // Literal, non-regex replacement that scans left to right without overlap. Example:
        // ("a$x$b$x$", "$x$", "%1$s") gives "a%1$sb%1$s".
        StringBuilder s = new StringBuilder();
        int len = s1.length();
        int n = 0, k;
        for(;(k = src.indexOf(s1, n)) >=0; n = k + len) {
            s.append(src.substring(n, k)).append(s2);
        }
        if(n< src.length()) s.append(src.substring(n,src.length()));
        return s.toString();
    }
}
