/*
 * Collects the key column names of the seed data keys element when dom4j finishes parsing it,
 * trimming each name and skipping missing or blank ones, then detaches the element from the parsed
 * tree.
 */
package com.ca.usm.util.seeddata;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;

public class KeyHandler implements ElementHandler {
    /**
     * Stays a zero-length array until onEnd runs, so a file without a keys element yields no key
     * columns.
     */
    private String[] keyColumns=new String[]{};
	
	public void onEnd(ElementPath path) {
        List<Element> keyElements = path.getCurrent().elements("col");
	    ArrayList<String> keys = new ArrayList<String>();
        for (int i=0;i<keyElements.size();i++) {
            String keyColumnName = keyElements.get(i).attributeValue("name");
            if (keyColumnName != null && keyColumnName.trim().length() > 0) {
                keys.add(keyColumnName.trim());
            }
        }
	    
		// remove the processed keys element from the document
        path.getCurrent().detach();                                

	    keyColumns = keys.toArray(new String[keys.size()]);
	}

	public void onStart(ElementPath path) {}
	
	public String[] getKeyColumns() {
	    return keyColumns;
	}	
}
