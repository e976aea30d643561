package com.ca.usm.plugins.apis.forms;

import java.io.Serializable;
import java.util.Collection;

/**
 * One row of a form table supplied by a plugin.
 */
public interface FDTableRow {

  Collection<String> getColumns();

  Serializable getColumnValue(String columnId);
}
