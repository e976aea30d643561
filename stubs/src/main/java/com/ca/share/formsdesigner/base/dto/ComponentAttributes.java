// Stand-in for the form-designer shared library: the attribute definitions of one component.
package com.ca.share.formsdesigner.base.dto;

import java.util.LinkedHashMap;
import java.util.Map;

public class ComponentAttributes implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private final Map<String, AttributeDefinition> definitions = new LinkedHashMap<String, AttributeDefinition>();

	public Map<String, AttributeDefinition> getDefintions() {
		return definitions;
	}
}
