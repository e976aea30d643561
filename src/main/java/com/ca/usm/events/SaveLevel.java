/*
 * Lists how much transaction detail is saved, from none to total, plus a separate SYSTEM level.
 * Each constant carries a display label and an integer that is stored in the database. Two static
 * maps, filled once when the class loads, resolve a constant from either the integer or the label.
 */
package com.ca.usm.events;

import com.ca.usm.datasource.IDataObject;

import java.util.HashMap;
import java.util.Map;

public enum SaveLevel implements IDataObject.Enum {

    /** Save transaction with no details */
    NO_DETAILS("NO DETAILS", 0),
    /** Save transaction with partial details */
    PARTIAL_DETAILS("PARTIAL DETAILS", 1),
    /** Save transaction with full details */
    FULL_DETAILS("FULL DETAILS", 2),
    /** Save transaction with total details */
    TOTAL_DETAILS("TOTAL DETAILS", 3),
    /**
     * SYSTEM uses -1, outside the 0 to 3 scale of the detail levels.
     */
    SYSTEM("SYSTEM", -1);

    private static final Map<Integer, SaveLevel> LOOKUP = new HashMap<Integer, SaveLevel>();
    private static final Map<String, SaveLevel> LBL_LOOKUP = new HashMap<String, SaveLevel>();
    private final int value;
    private final String label;

    static {
        // The lookup maps are filled after all constants exist. If two constants shared a value or
        // label, the later one would replace the earlier in the map.
        for (SaveLevel s : SaveLevel.values()) {
            LOOKUP.put(s.value(), s);
            LBL_LOOKUP.put(s.label, s);
        }
    }

    SaveLevel(String label, int value) {
        this.value = value;
        this.label = label;
    }

    public int value() {
        return value;
    }

    public String label() {
        return label;
    }

    public static SaveLevel get(int number) {
        // Returns null for numbers that have no constant, for example 4.
        return LOOKUP.get(number);
    }

    public static SaveLevel get(String label) {
        return LBL_LOOKUP.get(label);
    }
    
    @Override
    public Object getDbValue() {
        return value;
    }
    @Override
    public Enum<SaveLevel> lookup(Object val) {
        // Only an Integer key matches. A Long 1L, for example, finds nothing and returns null.
        return LOOKUP.get(val);
    }    

}
