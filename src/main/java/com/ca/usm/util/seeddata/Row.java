/*
 * Holds one seed data row: its columns keyed by column name, plus four flags read from the row
 * element, which default to forced and updatable, not deletable and not ignored.
 */
package com.ca.usm.util.seeddata;

import java.util.LinkedHashMap;
import java.util.Map;

public class Row {

    /**
     * Insertion-ordered, so columns keep document order; adding a second column with the same name
     * replaces the first but keeps its original position.
     */
    private Map<String, Column> columns =
        new LinkedHashMap<String, Column>();
    private boolean deletable=false;
    private boolean forced=true;
    private boolean updatable=true;
    private boolean ignored=false;

    public void addColumn(Column column) {
        columns.put(column.getName(), column);
    }

    /**
     * Returns the live map, so changes made by callers alter this row.
     */
    public Map<String, Column> getColumns() {
        return columns;
    }

    public boolean isDeletable() {
        return deletable;
    }

    public void setDeletable(boolean deletable) {
        this.deletable = deletable;
    }

    public boolean isForced() {
        return forced;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public boolean isIgnored() {
        return ignored;
    }

    public void setIgnored(boolean ignored) {
        this.ignored = ignored;
    }

    public boolean isUpdatable() {
        return updatable;
    }

    public void setUpdatable(boolean updatable) {
        this.updatable = updatable;
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(getColumns());
      sb.append(" deletable=");
      sb.append(isDeletable());
      sb.append(" forced=");
      sb.append(isForced());
      sb.append(" updatable=");
      sb.append(isUpdatable());
      sb.append(" ignored=");
      sb.append(isIgnored());
      return sb.toString();
    }
}
