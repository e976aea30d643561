package com.ca.usm.plugins.apis.forms;

import com.ca.usm.plugins.apis.CatalogPlugin;
import com.ca.usm.plugins.apis.PluginDataException;

import java.util.List;
import java.util.Map;

/**
 * Plugin that fills a form select field. The host sets the report variables first, then pages
 * through the options.
 */
public interface FDSelectDataProvider extends CatalogPlugin {

  void setInputs(Map<String, Object> inputs) throws PluginDataException;

  /**
   * @param start 0-based offset of the first option
   * @param count number of options wanted
   */
  List<FDOption> getOptions(int start, int count) throws PluginDataException;

  /**
   * Total number of options for the current inputs.
   */
  int totalCount();
}
