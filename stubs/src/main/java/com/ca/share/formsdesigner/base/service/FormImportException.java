// Stand-in for the form-designer shared library: a form or folder could not be imported.
package com.ca.share.formsdesigner.base.service;

public class FormImportException extends Exception {
	private static final long serialVersionUID = 1L;

	public FormImportException(String message, Throwable cause) {
		super(message, cause);
	}
}
