// Stand-in for the form-designer shared library: an error of a designer operation.
package com.ca.share.formsdesigner.base.exception;

public class InvalidComponentException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public enum InvalidComponentType {
		FORM_IN_COMPONENTS, FORM_IN_FORM, RADIO_IN_RG, FORM_IN_LAYOUT, FOLDER_IN_LAYOUT, OPTION_IN_SELECT, LAYOUT_NOT_IN_FORM, TABLE_NOT_IN_FORM, TABLE_ROW_FIRST, TABLE_ROW_EMPTY, COLUMN_NOT_IN_COLLAYUOT, FOLDER_IN_COMPONENT_SYSTEM, TABLE_ROW_NOT_IN_TABLE, INVALID_CHILD_IN_TABLE_ROW, INVALID_COMPONENT
	}

	private final InvalidComponentType type;

	public InvalidComponentException(InvalidComponentType type) {
		super(String.valueOf(type));
		this.type = type;
	}

	public InvalidComponentType getType() {
		return type;
	}
}
