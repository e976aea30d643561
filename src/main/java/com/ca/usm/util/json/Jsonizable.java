/*
 * Lets an object expose its state as a named map for JSON.
 */
package com.ca.usm.util.json;

import java.util.Map;

public interface Jsonizable {

    public Map<String, Object> toJSONMap();

    public String getJSONMapName();
}
