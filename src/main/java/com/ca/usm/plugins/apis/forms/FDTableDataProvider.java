package com.ca.usm.plugins.apis.forms;

import com.ca.usm.plugins.apis.CatalogPlugin;
import com.ca.usm.plugins.apis.PluginDataException;

import java.util.List;
import java.util.Map;

/**
 * Plugin that fills a form table. The host sets the report variables first, then asks for rows.
 */
public interface FDTableDataProvider extends CatalogPlugin {

  void setInputs(Map<String, Object> inputs) throws PluginDataException;

  /**
   * @param offset 0-based offset of the first row
   * @param count number of rows wanted
   * @param sortField column to sort by, may be null
   * @param sortAscending sort direction
   */
  List<FDTableRow> getTableRows(int offset, int count, String sortField, boolean sortAscending)
      throws PluginDataException;

  /**
   * Total number of rows for the current inputs.
   */
  int totalCount();
}
