/*
 * Builds a Row from each row element that dom4j finishes parsing, with one Column per col child,
 * and appends it to a list in document order; each element is then detached from the parsed tree.
 */
package com.ca.usm.util.seeddata;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;

public class RowHandler implements ElementHandler {
        List<Row> rows = new ArrayList<Row>();

	public void onEnd(ElementPath path) {
        Element seedData = path.getCurrent();

	    Row row = new Row();
        for (Element column : seedData.elements("col")) {
            row.addColumn(new Column(column));
            // The flags are read inside the column loop, so a row with no col children keeps Row's
            // defaults.
            row.setDeletable(getBooleanAttribute(
                    seedData, "delete", false));
            row.setForced(getBooleanAttribute(
                    seedData, "force", true));
            row.setUpdatable(getBooleanAttribute(
                    seedData, "update", true));
            row.setIgnored(getBooleanAttribute(
                    seedData, "ignore", false));
        }
        rows.add(row);
        seedData.detach();
	}

	public void onStart(ElementPath path) {}

	/**
	 * A missing attribute gives the default; any present value other than true, ignoring case,
	 * gives false.
	 */
	public static boolean getBooleanAttribute(Element e,
                                              String name,
                                              boolean defaultValue
        ) {
      boolean value = defaultValue;
      if (e.attributeValue(name) != null) {
        value = Boolean.parseBoolean(
                e.attributeValue(name)
        );
      }
      return value;
    }
    public List<Row> getRows() {
        return rows;
    }

}
