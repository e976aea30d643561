/*
 * Template subtype storing a node ID in the guinode_id field and a parameter string in params.
 * Each setter raises m_changed before putting the value and returns put's result cast to String.
 */
package com.ca.usm.portal;

import com.ca.usm.datasource.DBObject;

public class NodeHTMLTemplate extends Template {

    public static final int PT_TYPE = 5;

    public NodeHTMLTemplate() throws Exception {
    }

    /**
     * Package-private: runs the no-argument constructor, then fills this template from the given
     * row through cloneFrom.
     */
    NodeHTMLTemplate(DBObject template) throws Exception {
        this();
        cloneFrom(template);
    }

    public String getNodeID() {
        return getString("guinode_id");
    }

    public String setNodeID(String nodeID) {
        m_changed = true;
        return (String) put("guinode_id", nodeID);
    }

    public String getParams() {
        return getString("params");
    }

    public String setParams(String params) {
        m_changed = true;
        return (String) put("params", params);
    }
}
