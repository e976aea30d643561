// Stand-in for the form-designer shared library: a stored form.
package com.ca.share.formsdesigner.base.entity;

public class FormEntity extends ComponentEntity {
	private static final long serialVersionUID = 1L;
}
