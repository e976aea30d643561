/*
 * Builds maps from placeholder tokens such as __NOW__ or __TODAY_GMT__ to formatted date strings,
 * and finds such tokens in text. getDynamicReplacements picks a replacement array by database
 * type, pairs it with DYNAMIC_PATTERNS by index through getReplacements, then adds a __TIMEZONE__
 * entry from getTimeZone. The date strings are static finals, so they are computed once when the
 * class initializes and hold that moment, not the time of each call.
 */
package com.ca.usm.util.seeddata;

import com.ca.usm.datasource.CADate;
import com.ca.usm.datasource.IDataSource;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TemplateManager {
    private static final Log log = LogFactory.getLog(TemplateManager.class);
    private static final String TIMEZONE_PATTERN = "__TIMEZONE__";
    
    /**
     * Order matters: entry i is paired with entry i of whichever replacement array is chosen.
     */
    private static final String[] DYNAMIC_PATTERNS =
        {"__NOW__", "__TODAY__", "__NOW_GMT__", "__TODAY_GMT__"};

    /**
     * Entries 0 and 1 use a CADate built with no zone argument; entries 2 and 3 use one built with
     * the UTC zone, matching the _GMT patterns.
     */
    private static final String[] MSSQL_DYNAMIC_REPLACEMENTS =
        { new CADate().toString("MM/dd/yyyy HH:mm:ss"), 
          new CADate().toString("MM/dd/yyyy"), 
          new CADate(TimeZone.getTimeZone("UTC")).toString("MM/dd/yyyy HH:mm:ss"), 
          new CADate(TimeZone.getTimeZone("UTC")).toString("MM/dd/yyyy") };

    private static final String[] ORACLE_DYNAMIC_REPLACEMENTS =
        { new CADate().toString("MM/dd/yyyy HH:mm:ss"), 
          new CADate().toString("MM/dd/yyyy"), 
          new CADate(TimeZone.getTimeZone("UTC")).toString("MM/dd/yyyy HH:mm:ss"), 
          new CADate(TimeZone.getTimeZone("UTC")).toString("MM/dd/yyyy") };

    /**
     * Only IDataSource.DB_Oracle and DB_SQLServer are accepted; any other value is logged and
     * raises a RuntimeException.
     */
    public static Map<String,String> getDynamicReplacements(int dbType) {
        String[] dynamicReplacements;        
        // 1 = Oracle, 2 = MSSQL
        if (dbType==IDataSource.DB_Oracle) 
            dynamicReplacements = ORACLE_DYNAMIC_REPLACEMENTS;
        else    if (dbType==IDataSource.DB_SQLServer) 
                dynamicReplacements = MSSQL_DYNAMIC_REPLACEMENTS;
            else {
                log.error("Unsupported database type:" + dbType);
                throw new RuntimeException("Unsupported database type:" + dbType);
            }
        Map<String,String> replacementsMap = getReplacements(DYNAMIC_PATTERNS, dynamicReplacements);
        replacementsMap.put(TIMEZONE_PATTERN, getTimeZone());
        return replacementsMap;
    }
    
    /**
     * replacements must be at least as long as patterns, or an ArrayIndexOutOfBoundsException is
     * thrown; extra replacements are ignored.
     */
    public static Map<String,String> getReplacements(String[] patterns, String[] replacements) {
        Map<String,String> replacementsMap = new ReplacementsMap();
        for (int i=0; i < patterns.length; i++) 
            replacementsMap.put(patterns[i], replacements[i]);
        return replacementsMap;
    }
    
    public static Set<String> findTokens(String str) {

        Set<String> tokens = new HashSet<String>();

        if (str != null && str.length() > 0) {

            // Matches two underscores, then either a single "+" or two uppercase/digit runs with
            // at most one underscore between them, then two underscores. "__NOW_GMT__" and
            // "__TIMEZONE__" match, but a one-character name like "__A__" does not, because the
            // two runs need at least two characters.
            Pattern p = Pattern.compile("(__(\\+|[A-Z0-9]+_?[A-Z0-9]+)__)"); 
            Matcher m = p.matcher(str);

            // A null or empty input returns an empty set; repeated tokens collapse to one entry.
            while (m.find()) {
                tokens.add(m.group());
            }
        }
        return tokens;
    }

    /**
     * Builds "GMT±HH:MM <zone id>" from the default zone's raw offset, so daylight saving is not
     * reflected. For America/New_York, raw offset -18000000 ms gives iOffset -5 and minOffset 0,
     * tid "GMT-5:00" normalizes to "GMT-05:00", and the result is "GMT-05:00 America/New_York".
     */
    private static String getTimeZone() {
        String time_code = "GMT-05:00 America/New_York";

        TimeZone tz = TimeZone.getDefault();
        String defaultTID = tz.getID();
        String tid = "GMT";

        String minOffString = "";
        // Integer division truncates toward zero, so a -3:30 offset gives -3 here and the minutes
        // are handled separately.
        int iOffset = tz.getRawOffset() / (60 * 60 * 1000);

        // +-NN:NN
        int minOffset = (tz.getRawOffset() % (60 * 60 * 1000) * 60) / (60 * 60 * 1000);
        if (minOffset < 0){
            minOffset *= -1;
        }

        if (minOffset < 10) {
            minOffString = "0" + Integer.toString(minOffset);
        } else {
            minOffString = Integer.toString(minOffset);
        }

        // A zero hour offset also gets "+", giving "GMT+0:00".
        if (iOffset >= 0) {
            // positive number needs "+" sign before
            tid += "+";
        }
        tid += Integer.toString(iOffset) + ":" + minOffString;
        // TimeZone normalizes a custom ID, so "GMT+5:30" becomes "GMT+05:30"; an unparseable ID
        // would come back as "GMT".
        tid = TimeZone.getTimeZone(tid).getID();

        // Equality happens when the JVM default zone is itself a custom GMT offset ID.
        if (tid.equalsIgnoreCase(defaultTID)) {
            // tid same as defaultTID (based on offset)
            String sign = "";
            // Etc/GMT IDs invert the sign, so an offset of -5 yields "Etc/GMT+5".
            int etc_iOffset = iOffset * -1;
            if (minOffset == 0) {
                // Try Etc/GMT first
                if (etc_iOffset >= 0)
                    sign = "+";
                time_code = tid + " Etc/GMT" + sign + Integer.toString(etc_iOffset);
            }
            else {
                // there are names (like US/Eastern...)
                String[] stz = TimeZone.getAvailableIDs(tz.getRawOffset());
                if (stz.length > 0)
                    time_code = tid + " " + stz[0];
                else
                    time_code = "GMT-05:00 America/New_York";
            }
        } 
        else {
            // tid differs from defaultTID --> combine tid with the default zone ID
            time_code = tid + " " + tz.getID();
        }
        return time_code;
    }


}
