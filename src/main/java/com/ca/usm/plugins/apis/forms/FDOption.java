package com.ca.usm.plugins.apis.forms;

import java.util.Map;

/**
 * One option of a form select field supplied by a plugin.
 */
public interface FDOption {

  String getId();

  String getValue();

  /**
   * Extra columns of the option, keyed by column name.
   */
  Map<String, String> getAdditionalValues();
}
