/*
 * Records the root element's tableName attribute when parsing of the root ends, then detaches it;
 * the name stays empty until then, or becomes null if the attribute is absent.
 */
package com.ca.usm.util.seeddata;

import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;

public class RootHandler implements ElementHandler {
    private String tableName="";
	
	public void onEnd(ElementPath path) {
        Element root = path.getCurrent();
        tableName = root.attributeValue("tableName");
		path.getCurrent().detach();
	}

	public void onStart(ElementPath path) {}
	
	public String getTableName() {
	    return tableName;
	}	

	
	
}
