// Stand-in for the form-designer shared library: an attribute a component type accepts.
package com.ca.share.formsdesigner.base.dto;

public class AttributeDefinition implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private String type;
	private String defaultValue;

	public AttributeDefinition(String name, String type, String defaultValue) {
		this.name = name;
		this.type = type;
		this.defaultValue = defaultValue;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getDefaultValue() {
		return defaultValue;
	}
}
