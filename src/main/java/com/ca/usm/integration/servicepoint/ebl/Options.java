/*
 * Immutable serializable holder for an option and its option group, with keywords and two string
 * maps; it declares no accessors.
 */
package com.ca.usm.integration.servicepoint.ebl;

import java.io.Serializable;
import java.util.Map;

public class Options implements Serializable {

    private final String og_id;
    private final String option_id;
    private final Map<String,String> def;
    private final Map<String,String> locale_name;
    private final String keywords;
    
    /**
     * The argument order differs from the field order: keywords comes third, before the def and
     * locale_name maps.
     */
    public Options(String  _og_id,String _option_id, String _keywords, Map<String,String> _def,Map<String,String> _locale_name) {
        this.og_id = _og_id;
        this.option_id = _option_id;
        this.def =  _def;
        this.locale_name = _locale_name;
        this.keywords = _keywords;
    }
}
