/*
 * Immutable serializable holder for an option group id and two string maps, built only from this
 * package; it declares no accessors.
 */
package com.ca.usm.integration.servicepoint.ebl;

import java.io.Serializable;
import java.util.Map;

public class OptionGroups implements Serializable {

    private final String og_id;
    private final Map<String, String> def;
    private final Map<String, String> locale_name;

    OptionGroups(String og_id, Map<String, String> _def, Map<String, String> _locale_name) {
        this.og_id = og_id;
        this.def = _def;
        this.locale_name = _locale_name;
    }
}
