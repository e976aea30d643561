package com.ca.usm.contentInterface;

import java.io.Serializable;

/**
 * Marker interface. Should be extended for plugin contexts.
 */
public interface PluginContext extends Serializable {

}
