// Stand-in for the form-designer shared library: a stored attribute value (a row of usm_form_component_attributes).
package com.ca.share.formsdesigner.base.entity;

public class AbstractAttributeValueEntity implements java.io.Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private String value;
	private String locale;
	private String type = "1";

	public AbstractAttributeValueEntity(String name, String value, String locale) {
		this.name = name;
		this.value = value;
		this.locale = locale;
	}

	public String getName() {
		return name;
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
}
