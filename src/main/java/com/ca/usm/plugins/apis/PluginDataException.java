package com.ca.usm.plugins.apis;

/**
 * Thrown when the host cannot supply data a plugin asked for.
 */
public class PluginDataException extends Exception {

  private static final long serialVersionUID = 1L;

  public PluginDataException(String message) {
    super(message);
  }
}
