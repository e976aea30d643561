// Stand-in for the form-designer shared library: one attribute value of a component.
package com.ca.share.formsdesigner.base.dto;

public class AttributeValue implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private String value;
	private String locale;
	private String type = "1";

	public AttributeValue() {
	}

	public AttributeValue(String name, String value, String locale, String type) {
		this.name = name;
		this.value = value;
		this.locale = locale;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	AttributeValue copy() {
		return new AttributeValue(name, value, locale, type);
	}
}
